/*
 * Walks the main menu's HELP, ABOUT and EXIT items. In help, held RIGHT and LEFT step scrollSpeed
 * up and down, held DOWN and UP move scrollPosition, and FIRE returns to the menu. ABOUT shows the
 * credit lines, and EXIT ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    @Test
    public void helpAboutAndExit() throws Exception {
        final Phone phone = Phone.startInMenu();
        
        phone.choose(3);
        phone.awaitIn("showHelp");
        // Two frames let the help screen set its starting scroll values before they are read.
        phone.frames(2);
        assertEquals(0, phone.num("scrollPosition"));
        assertEquals(2, phone.num("scrollSpeed"));
        phone.hold(Canvas.RIGHT, "a faster scroll", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("scrollSpeed") == 3;
            }
        });
        phone.hold(Canvas.LEFT, "a slower scroll", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("scrollSpeed") == 2;
            }
        });
        phone.hold(Canvas.LEFT, "the slowest scroll", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("scrollSpeed") == 1;
            }
        });
        // The position goes negative as the text moves down; -20 is only far enough to prove it
        // moved.
        phone.hold(Canvas.DOWN, "the text scrolled down", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("scrollPosition") <= -20;
            }
        });
        // Holding UP until the position is back at 0 or more shows that the scroll reverses.
        phone.hold(Canvas.UP, "the text scrolled up", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("scrollPosition") >= 0;
            }
        });
        phone.tap(Canvas.FIRE);
        phone.awaitMenu("NEW GAME");
        
        phone.choose(4);
        phone.awaitIn("showAbout");
        assertEquals("GOLD RUSH 1.0", ((String[]) phone.field("creditLines"))[0]);
        phone.tap(Canvas.FIRE);
        phone.awaitMenu("NEW GAME");
        
        phone.choose(5);
        // EXIT leaves the emulator running some other MIDlet instead of the game.
        Phone.awaitEnded();
    }
}
