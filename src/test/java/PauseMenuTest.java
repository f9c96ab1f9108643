/*
 * Tries each pause menu item in turn. CONTINUE resumes play, RESTART restarts the level for a life
 * and 500 points, item 2 leaves for the high scores and main menu, and item 3 ends the MIDlet. A
 * second game with one life checks a RESTART that coincides with a catch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void continueRestartMainMenuAndExit() throws Exception {
        final Phone phone = Phone.startInMenu();
        // level 1, whose enemies are walled off: only the menu costs a life
        phone.resume(0, 5, 580);
        phone.tap(Canvas.UP);
        
        phone.openPauseMenu();
        phone.choose(0);
        phone.move(Canvas.RIGHT, 7, 19);
        // 580 plus the 20-point treasure at column 7 shows that play went on with the score kept.
        assertEquals(600, phone.num("score"));
        
        phone.openPauseMenu();
        phone.choose(1);
        phone.awaitIn("waitForKey");
        assertEquals(4, phone.num("lives"));
        // RESTART costs a life and 500 points, so 600 becomes 100, and the player is back at
        // column 1.
        assertEquals(100, phone.num("score"));
        assertEquals(phone.centre(1), phone.actor(0)[0]);
        
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        phone.choose(2);
        phone.awaitIn("showHighScores");
        assertFalse(Phone.in("playLevel"));
        
        phone.awaitMenu("NEW GAME");
        
        // RESTART chosen in the frame in which an enemy catches the player costs one life
        phone.resume(1, 1, 600);
        phone.tap(Canvas.UP);
        final int half = phone.num("tileHalf");
        // The gap of tileHalf plus one pixel and an odd frameCounter mark the frame just before
        // the enemy's step onto the player.
        Phone.await("the enemy a step from the player, moving next frame", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.actor(1)[0] - phone.actor(0)[0] == half + 1 && (phone.num("frameCounter") & 1) == 1;
            }
        });
        phone.openPauseMenu();
        phone.choose(1);
        phone.awaitIn("showGameOver");
        assertEquals(0, phone.num("lives"));
        // The score falls by 500 only once, from 600 to 100, so the catch and the RESTART are
        // charged as one loss.
        assertEquals(100, phone.num("score"));
        
        phone.awaitMenu("NEW GAME");
        phone.choose(0);
        phone.awaitIn("waitForKey");
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        phone.choose(3);
        Phone.awaitEnded();
    }
}
