import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game's jar in MicroEmulator headless, in this JVM, and plays it with key presses
final class Phone {
    /**
     * Polled by await until it returns true.
     */
    interface Condition {
        boolean holds() throws Exception;
    }
    
    /**
     * The longest any single wait may take: 60 seconds.
     */
    static final long TIMEOUT = 60000L;
    
    final Canvas canvas;
    
    private Phone(final Canvas canvas) {
        this.canvas = canvas;
    }
    
    // screen: none, or width and height of a resizable device
    static Phone start(final String... screen) throws Exception {
        // Three arguments, or six with a screen size; the jar is always the last.
        final String[] args = new String[screen.length == 0 ? 3 : 6];
        // Record stores are kept in memory.
        args[0] = "--rms";
        args[1] = "memory";
        if( screen.length != 0 ) {
            args[2] = "--resizableDevice";
            args[3] = screen[0];
            args[4] = screen[1];
        }
        // The jar comes from the game.jar system property, or else from target/goldrush.jar.
        args[args.length - 1] = System.getProperty("game.jar", "target/goldrush.jar");
        
        final Thread phone = new Thread(new Runnable() {
            public void run() {
                // The emulator runs on its own thread, so this thread can press keys and poll.
                Headless.main(args);
            }
        });
        // A daemon thread, so the JVM can end while the emulator is still running.
        phone.setDaemon(true);
        phone.start();
        
        final Displayable[] found = new Displayable[1];
        await("the game's canvas", new Condition() {
            public boolean holds() {
                // The canvas class is matched by name only.
                return (found[0] = current()) != null && found[0].getClass().getName().equals("BinLifeCanvas");
            }
        });
        return new Phone((Canvas) found[0]);
    }
    
    // starts the game and waits for its main menu, pressing a key to pass the splash screens
    static Phone startInMenu(final String... screen) throws Exception {
        final Phone phone = start(screen);
        phone.awaitMenu("NEW GAME");
        return phone;
    }
    
    static DisplayAccess display() {
        final MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null when no MIDlet is running; callers must check for it.
        return access == null ? null : access.getDisplayAccess();
    }
    
    static Displayable current() {
        final DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }
    
    static void await(final String what, final Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is tested before the deadline, so one that already holds returns at once;
        // it is polled every 5 ms.
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end )
                throw new AssertionError("timed out waiting for " + what + " in " + where());
            Thread.sleep(5L);
        }
    }
    
    // ----- the canvas's own fields -----
    Object field(final String name) throws Exception {
        // Only fields declared on the canvas's own class, not inherited ones.
        final Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }
    
    int num(final String name) throws Exception {
        // Only for int fields; any other type fails the cast.
        return ((Integer) field(name)).intValue();
    }
    
    int[] actor(final int i) throws Exception {
        // Actor 0 is the player and actor 1 the first enemy; elements 0 and 1 are x and y in
        // pixels.
        return ((int[][]) field("actors"))[i];
    }
    
    int tile(final int col, final int row) throws Exception {
        // The grid is indexed row first; only the low 8 bits are kept.
        return ((int[][]) field("tileGrid"))[row][col] & 0xff;
    }
    
    // the pixel at the centre of a cell
    int centre(final int cell) throws Exception {
        // With tileSize 6 and tileHalf 3, cell 2 is at pixel 15.
        return cell * num("tileSize") + num("tileHalf");
    }
    
    // true while the game's thread runs the given method of the canvas
    static boolean in(final String method) {
        // The spaces keep a name from matching part of a longer one.
        return where().contains(" " + method + " ");
    }
    
    // the canvas's methods that the game's thread is in, each between spaces
    static String where() {
        final StringBuilder methods = new StringBuilder(" ");
        // Every thread is searched, so a canvas method on any thread counts.
        for( final Thread thread : Thread.getAllStackTraces().keySet() )
            for( final StackTraceElement e : thread.getStackTrace() )
                if( e.getClassName().equals("BinLifeCanvas") )
                    methods.append(e.getMethodName()).append(' ');
        return methods.toString();
    }
    
    void awaitIn(final String method) throws Exception {
        await(method, new Condition() {
            public boolean holds() {
                return in(method);
            }
        });
    }
    
    void awaitField(final String name, final int value) throws Exception {
        await(name + " " + value, new Condition() {
            public boolean holds() throws Exception {
                return num(name) == value;
            }
        });
    }
    
    // waits for a menu whose first item is given, pressing UP to pass what shows before it
    void awaitMenu(final String first) throws Exception {
        await("the menu " + first, new Condition() {
            public boolean holds() throws Exception {
                final String[] items = (String[]) field("menuItems");
                // The items alone are not enough: the game's thread must also be in the menu's
                // input or frame loop.
                if( items != null && items[0].equals(first) && (in("handleMenuInput") || in("throttleFrame")) )
                    return true;
                // UP passes delays and prompts, and FIRE leaves the high score table, until the
                // menu shows.
                if( in("waitForDelay") || in("waitForInput") )
                    tap(Canvas.UP);
                else if( in("showHighScores") )
                    tap(Canvas.FIRE);
                return false;
            }
        });
        // Two more frames before the caller's first key.
        frames(2);
    }
    
    // the phone's soft key for the game's Menu command
    void openPauseMenu() throws Exception {
        // Sends the command straight to the display, as the soft key does.
        display().commandAction((Command) field("menuCommand"), canvas);
        awaitMenu("CONTINUE GAME");
    }
    
    // waits until the phone shows its launcher instead of the game
    static void awaitEnded() throws Exception {
        await("the MIDlet's end", new Condition() {
            public boolean holds() {
                final Object midlet = MIDletBridge.getCurrentMIDlet();
                // Ended once another MIDlet is current; while there is none it keeps waiting.
                return midlet != null && !midlet.getClass().getName().equals("BinLifeMidlet");
            }
        });
    }
    
    // waits until the game has drawn the given number of frames
    void frames(final int count) throws Exception {
        for( int i = 0; i < count; ++i ) {
            // One change of lastFrameTime counts as one frame; equals is used because the value is
            // boxed.
            final Object last = field("lastFrameTime");
            await("a frame", new Condition() {
                public boolean holds() throws Exception {
                    return !field("lastFrameTime").equals(last);
                }
            });
        }
    }
    
    // ----- keys -----
    void press(final int action) {
        // Keys are given as game actions and mapped to the device's key code.
        display().keyPressed(canvas.getKeyCode(action));
    }
    
    // releases the key and lets the game see it released before the next press
    void release(final int action) throws Exception {
        // the MIDlet may have ended on the press
        final DisplayAccess display = display();
        if( display != null )
            display.keyReleased(canvas.getKeyCode(action));
        // Waits until the game has read the key states, so a short press is not lost and the next
        // press is seen as new.
        final Field latched = GameCanvas.class.getDeclaredField("latchedKeyState");
        latched.setAccessible(true);
        await("the key's release read", new Condition() {
            public boolean holds() throws Exception {
                // A screen other than the canvas never reads the keys, so that ends the wait too.
                return latched.getInt(canvas) == 0 || current() != canvas;
            }
        });
        // 100 ms more between keys.
        Thread.sleep(100L);
    }
    
    // a short press, as a thumb gives it
    void tap(final int action) throws Exception {
        press(action);
        // Held for 100 ms, so the game's loop sees the press.
        Thread.sleep(100L);
        release(action);
    }
    
    // holds the key until the condition holds
    void hold(final int action, final String what, final Condition until) throws Exception {
        press(action);
        // Released even on a timeout, so no key stays held into the next step.
        try {
            await(what, until);
        } finally {
            release(action);
        }
    }
    
    // holds the key until the player stands in the centre of the cell
    void move(final int action, final int col, final int row) throws Exception {
        hold(action, "the player at " + col + "," + row, new Condition() {
            public boolean holds() throws Exception {
                // Both coordinates must hit the cell's centre exactly.
                return actor(0)[0] == centre(col) && actor(0)[1] == centre(row);
            }
        });
    }
    
    // chooses a menu item with DOWN and FIRE
    void choose(final int item) throws Exception {
        // Only DOWN is pressed, and this loop has no limit of its own; one frame after each tap.
        while( num("menuSelection") != item ) {
            tap(Canvas.DOWN);
            frames(1);
        }
        tap(Canvas.FIRE);
    }
    
    // from the start of level 1 to its end, by one fixed series of moves
    void playLevelOne() throws Exception {
        // The stops fit level index 0's layout and take its three treasures.
        awaitIn("waitForKey");
        move(Canvas.RIGHT, 7, 19);
        move(Canvas.UP, 7, 14);
        move(Canvas.RIGHT, 16, 14);
        move(Canvas.DOWN, 16, 19);
        move(Canvas.RIGHT, 20, 19);
        hold(Canvas.UP, "the level's end", new Condition() {
            public boolean holds() {
                return in("showLevelComplete");
            }
        });
    }
    
    // saves a game and continues it from the main menu, up to the level's first key
    void resume(final int level, final int lives, final int score) throws Exception {
        // Item 1, CONTINUE, reads the save written just before.
        save(level, lives, score);
        choose(1);
        awaitIn("waitForKey");
    }
    
    // fire when the first enemy is at the column, and wait until it falls in the hole
    void trapEnemy(final int col) throws Exception {
        await("the enemy at " + col, new Condition() {
            public boolean holds() throws Exception {
                // The enemy walks left, so it is there once its x is at or left of the column's
                // centre.
                return actor(1)[0] <= centre(col);
            }
        });
        tap(Canvas.FIRE);
        await("the enemy trapped", new Condition() {
            public boolean holds() throws Exception {
                return (actor(1)[5] & 2) != 0;
            }
        });
    }
    
    // ----- record stores -----
    // the saved game, as the game writes it: level, lives, score in 7 bits a byte
    static void save(final int level, final int lives, final int score) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("AutoSave", true);
        // 7 bits a byte, lowest first: 600 = 4 << 7 | 88 gives 88, 4, 0; three bytes hold scores
        // below 2097152.
        final byte[] record = {(byte) level, (byte) lives, (byte) (score & 0x7f), (byte) (score >> 7 & 0x7f), (byte) (score >> 14 & 0x7f)};
        // Only one record, id 1, is ever written.
        if( store.getNumRecords() == 0 )
            store.addRecord(record, 0, record.length);
        else
            store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }
    
    static byte[][] records(final String name) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Record ids run from 1 to the count, so none may have been deleted.
            final byte[][] records = new byte[store.getNumRecords()][];
            for( int i = 0; i < records.length; ++i )
                records[i] = store.getRecord(i + 1);
            return records;
        } finally {
            store.closeRecordStore();
        }
    }
    
    // the records of a store as text
    static String[] texts(final String name) throws Exception {
        final byte[][] records = records(name);
        final String[] texts = new String[records.length];
        for( int i = 0; i < records.length; ++i )
            texts[i] = new String(records[i]);
        return texts;
    }
}
