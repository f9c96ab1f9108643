import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void continueRestartMainMenuAndExit() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.resume(1, 5, 600);
        phone.tap(Canvas.UP);
        
        phone.openPauseMenu();
        phone.choose(0);
        phone.move(Canvas.LEFT, 2, 19);
        
        phone.openPauseMenu();
        phone.choose(1);
        phone.awaitIn("waitForKey");
        assertEquals(4, phone.num("lives"));
        assertEquals(100, phone.num("score"));
        assertEquals(phone.centre(3), phone.actor(0)[0]);
        
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        phone.choose(2);
        phone.awaitIn("showHighScores");
        assertFalse(Phone.in("playLevel"));
        
        phone.awaitMenu("NEW GAME");
        phone.choose(0);
        phone.awaitIn("waitForKey");
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        phone.choose(3);
        Phone.awaitEnded();
    }
}
