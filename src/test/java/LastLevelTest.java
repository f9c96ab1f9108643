/*
 * Resumes the last level from a save and climbs out at column 0 to finish it. It then checks the
 * congratulations, the final score, and that CONTINUE finds nothing left to resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LastLevelTest {
    @Test
    public void finishingTheLastLevelCongratulatesAndLeavesNothingToContinue() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.resume(1, 5, 0);
        
        phone.move(Canvas.LEFT, 0, 19);
        assertEquals(7, phone.tile(0, 0));
        phone.hold(Canvas.UP, "the level's end", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Holding UP ends once levelIndex passes the resumed index 1.
                return phone.num("levelIndex") == 2;
            }
        });
        phone.awaitIn("showCongratulations");
        // Twenty points earned on the way, plus the bonus 1*1/2 = 0 by integer division and 5
        // lives x 10.
        assertEquals(20 + 5 * 10, phone.num("score"));
        
        phone.awaitMenu("NEW GAME");
        phone.choose(1);
        phone.frames(5);
        assertFalse(Phone.in("playLevel"));
        phone.awaitMenu("NEW GAME");
    }
}
