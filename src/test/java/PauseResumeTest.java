import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    @Test
    public void nothingMovesWhileThePhonePausesTheMidlet() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.choose(0);
        phone.awaitIn("waitForKey");
        phone.press(Canvas.RIGHT);
        phone.frames(3);
        
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        // the frame under way ends
        Thread.sleep(500L);
        final int[] player = phone.actor(0).clone();
        final int frame = phone.num("frameCounter");
        Thread.sleep(1000L);
        assertArrayEquals(player, phone.actor(0));
        assertEquals(frame, phone.num("frameCounter"));
        
        midlet.startApp();
        phone.frames(3);
        phone.release(Canvas.RIGHT);
        assertEquals(true, phone.actor(0)[0] > player[0]);
    }
}
