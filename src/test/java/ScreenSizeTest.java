/*
 * On a 128x160 screen, checks for 6-pixel tiles, a 126-pixel board, and a menu running a level
 * whose index equals levelCount.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ScreenSizeTest {
    @Test
    public void runsOnSixPixelTilesWithItsDemoLevel() throws Exception {
        final Phone phone = Phone.startInMenu("128", "160");
        assertEquals(6, phone.num("tileSize"));
        assertEquals(126, phone.num("boardWidth"));
        assertEquals(phone.num("levelCount"), phone.num("levelIndex"));
        
        // its enemies move behind the menu
        final int[] enemy = phone.actor(1).clone();
        phone.frames(20);
        // Packing x and y into one number compares both coordinates in a single assertion.
        assertNotEquals(enemy[0] * 1000 + enemy[1], phone.actor(1)[0] * 1000 + phone.actor(1)[1]);
    }
}
