/*
 * Checks that pausing the MIDlet through the emulator's bridge freezes the game: with RIGHT held,
 * neither the player's actor nor frameCounter changes for a second. After another screen is shown
 * and startApp is called, frames go on and the held key moves the player right again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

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
        // The array is cloned because actor returns the canvas's own array, which would change
        // along with the game.
        final int[] player = phone.actor(0).clone();
        final int frame = phone.num("frameCounter");
        Thread.sleep(1000L);
        assertArrayEquals(player, phone.actor(0));
        assertEquals(frame, phone.num("frameCounter"));
        
        // the phone shows its own screen, as for a call, and then the game again
        final Form call = new Form("Call");
        Phone.display().setCurrent(call);
        Phone.await("the phone's screen", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == call;
            }
        });
        midlet.startApp();
        phone.frames(3);
        phone.release(Canvas.RIGHT);
        assertEquals(true, phone.actor(0)[0] > player[0]);
    }
}
