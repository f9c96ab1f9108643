import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoseLifeTest {
    @Test
    public void caughtTwiceWithTwoLivesIsGameOver() throws Exception {
        // 128x128: no status bar
        final Phone phone = Phone.startInMenu("128", "128");
        // Level index 1, 2 lives, 600 points.
        phone.resume(1, 2, 600);
        assertEquals(600, phone.num("score"));
        
        // walk at the enemy until it catches the player
        phone.hold(Canvas.RIGHT, "the player caught", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("lives") == 1;
            }
        });
        // Being caught costs 500 points: 600 becomes 100.
        assertEquals(100, phone.num("score"));
        
        // the level starts again
        phone.awaitIn("waitForKey");
        // The player is back at column 3 and the enemy at column 18.
        assertEquals(phone.centre(3), phone.actor(0)[0]);
        assertEquals(phone.centre(18), phone.actor(1)[0]);
        
        phone.hold(Canvas.RIGHT, "the player caught", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.num("lives") == 0;
            }
        });
        // The last life lost ends the game; 100 minus 500 would be -400.
        phone.awaitIn("showGameOver");
        // the score never goes below 0, with or without a status bar
        assertEquals(0, phone.num("score"));
    }
}
