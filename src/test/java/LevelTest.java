/*
 * Plays level 1 from NEW GAME along a fixed route. It checks the starting values, 20 points per
 * treasure, and tile (20,5) turning from 30 into 7 once treasureCount reaches 0. It also checks
 * the move to level 2 with its bonus, and the auto-save written for the new level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {
    @Test
    public void playsLevelOneThroughToLevelTwo() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.choose(0);
        phone.awaitIn("waitForKey");
        assertEquals(0, phone.num("levelIndex"));
        assertEquals(5, phone.num("lives"));
        assertEquals(0, phone.num("score"));
        assertEquals(3, phone.num("treasureCount"));
        
        phone.move(Canvas.RIGHT, 7, 19);
        assertEquals(20, phone.num("score"));
        phone.move(Canvas.UP, 7, 14);
        phone.move(Canvas.RIGHT, 16, 14);
        assertEquals(40, phone.num("score"));
        assertEquals(30, phone.tile(20, 5));
        phone.move(Canvas.DOWN, 16, 19);
        assertEquals(60, phone.num("score"));
        assertEquals(0, phone.num("treasureCount"));
        assertEquals(7, phone.tile(20, 5));
        phone.move(Canvas.RIGHT, 20, 19);
        // UP is pressed and held rather than moved to a cell, because the climb ends in the level
        // change and not at a cell centre.
        phone.press(Canvas.UP);
        phone.awaitField("levelIndex", 1);
        phone.release(Canvas.UP);
        // bonus: levelIndex^2/2 + lives x 10, and a life more
        assertEquals(60 + 0 + 5 * 10, phone.num("score"));
        assertEquals(6, phone.num("lives"));
        
        phone.awaitIn("waitForKey");
        assertEquals(1, phone.num("treasureCount"));
        // The record holds level 1, 6 lives and 110 split into seven-bit bytes: 110, 0, 0.
        assertArrayEquals(new byte[] {1, 6, 110, 0, 0}, Phone.records("AutoSave")[0]);
    }
}
