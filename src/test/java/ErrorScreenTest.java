import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ErrorScreenTest {
    @Test
    public void refusesAScreenUnder120PixelsAndEndsOnAKey() throws Exception {
        // Both sides are under 120 pixels.
        final Phone phone = Phone.start("100", "119");
        phone.awaitIn("waitForInput");
        assertEquals(true, Phone.in("drawErrorScreen"));
        // no tile size: the error is ERROR 0x0000, not the one for a failed start
        assertEquals(0, phone.num("tileSize"));
        
        // Any key on the error screen ends the MIDlet.
        phone.tap(Canvas.FIRE);
        Phone.awaitEnded();
    }
}
