/*
 * Checks that CONTINUE GAME does nothing before any save exists, and that after level 1 is
 * finished and left through the pause menu it restores the auto-saved state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void resumesTheSavedLevelLivesAndScore() throws Exception {
        final Phone phone = Phone.startInMenu();
        
        // nothing saved yet: it stays in the main menu
        phone.choose(1);
        // Five frames give the game time to act on the choice before the test checks that no level
        // started.
        phone.frames(5);
        assertFalse(Phone.in("playLevel"));
        phone.awaitMenu("NEW GAME");
        
        phone.choose(0);
        phone.playLevelOne();
        phone.awaitIn("waitForKey");
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        phone.choose(2);
        // 110 beats the last high score: confirm the name
        phone.awaitIn("enterName");
        phone.tap(Canvas.FIRE);
        
        phone.awaitMenu("NEW GAME");
        phone.choose(1);
        phone.awaitIn("waitForKey");
        // Level 1 done: index 1, five lives plus the bonus one, and 60 plus a 50 bonus.
        assertEquals(1, phone.num("levelIndex"));
        assertEquals(6, phone.num("lives"));
        assertEquals(110, phone.num("score"));
    }
}
