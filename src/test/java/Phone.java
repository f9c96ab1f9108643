import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game's jar in MicroEmulator headless, in this JVM, and plays it with key presses
final class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }
    
    static final long TIMEOUT = 120000L;
    
    final Canvas canvas;
    
    private Phone(final Canvas canvas) {
        this.canvas = canvas;
    }
    
    // screen: none, or width and height of a resizable device
    static Phone start(final String... screen) throws Exception {
        final String[] args = new String[screen.length == 0 ? 3 : 6];
        args[0] = "--rms";
        args[1] = "memory";
        if( screen.length != 0 ) {
            args[2] = "--resizableDevice";
            args[3] = screen[0];
            args[4] = screen[1];
        }
        args[args.length - 1] = System.getProperty("game.jar", "target/goldrush.jar");
        
        final Thread phone = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        phone.setDaemon(true);
        phone.start();
        
        final Displayable[] found = new Displayable[1];
        await("the game's canvas", new Condition() {
            public boolean holds() {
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
        return access == null ? null : access.getDisplayAccess();
    }
    
    static Displayable current() {
        final DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }
    
    static void await(final String what, final Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT;
        while( !condition.holds() ) {
            if( System.currentTimeMillis() > end )
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5L);
        }
    }
    
    // ----- the canvas's own fields -----
    Object field(final String name) throws Exception {
        final Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }
    
    int num(final String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }
    
    int[] actor(final int i) throws Exception {
        return ((int[][]) field("actors"))[i];
    }
    
    int tile(final int col, final int row) throws Exception {
        return ((int[][]) field("tileGrid"))[row][col] & 0xff;
    }
    
    // the pixel at the centre of a cell
    int centre(final int cell) throws Exception {
        return cell * num("tileSize") + num("tileHalf");
    }
    
    // true while the game's thread runs the given method of the canvas
    static boolean in(final String method) {
        final Thread[] threads = new Thread[Thread.activeCount() + 8];
        final int count = Thread.enumerate(threads);
        for( int i = 0; i < count; ++i )
            for( final StackTraceElement e : threads[i].getStackTrace() )
                if( e.getClassName().equals("BinLifeCanvas") && e.getMethodName().equals(method) )
                    return true;
        return false;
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
                if( items != null && items[0].equals(first) && (in("handleMenuInput") || in("throttleFrame")) )
                    return true;
                if( in("waitForDelay") || in("waitForInput") )
                    tap(Canvas.UP);
                return false;
            }
        });
        frames(2);
    }
    
    // waits until the game has drawn the given number of frames
    void frames(final int count) throws Exception {
        for( int i = 0; i < count; ++i ) {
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
        display().keyPressed(canvas.getKeyCode(action));
    }
    
    void release(final int action) {
        display().keyReleased(canvas.getKeyCode(action));
    }
    
    // a press and a release that the game sees once
    void tap(final int action) throws Exception {
        press(action);
        release(action);
        Thread.sleep(150L);
    }
    
    // holds the key until the condition holds
    void hold(final int action, final String what, final Condition until) throws Exception {
        press(action);
        try {
            await(what, until);
        } finally {
            release(action);
        }
    }
    
    // holds the key until the player stands still in the centre of a cell
    void walk(final int action) throws Exception {
        press(action);
        try {
            int[] last = null;
            for( int still = 0; still < 6; ) {
                frames(1);
                final int[] now = {actor(0)[0], actor(0)[1]};
                still = last != null && now[0] == last[0] && now[1] == last[1] ? still + 1 : 0;
                last = now;
            }
        } finally {
            release(action);
        }
    }
    
    // chooses a menu item with DOWN and FIRE
    void choose(final int item) throws Exception {
        while( num("menuSelection") != item ) {
            tap(Canvas.DOWN);
            frames(1);
        }
        tap(Canvas.FIRE);
    }
    
    // ----- record stores -----
    static byte[][] records(final String name) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            final byte[][] records = new byte[store.getNumRecords()][];
            for( int i = 0; i < records.length; ++i )
                records[i] = store.getRecord(i + 1);
            return records;
        } finally {
            store.closeRecordStore();
        }
    }
}
