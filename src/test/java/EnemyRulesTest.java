import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyRulesTest {
    @Test
    public void anEnemyIsBlockedByAnother() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.choose(0);
        phone.awaitIn("waitForKey");
        phone.tap(Canvas.UP);
        
        // the two enemies walled in together pace to and fro, never through each other
        int closest = Integer.MAX_VALUE;
        // Keeps the least x distance between the two enemies over the first 200 frames of level
        // index 0.
        while( phone.num("frameCounter") < 200 ) {
            closest = Math.min(closest, Math.abs(phone.actor(1)[0] - phone.actor(2)[0]));
            Thread.sleep(5L);
        }
        // Less than one tile apart would mean they overlapped.
        assertTrue(closest >= phone.num("tileSize"));
    }
}
