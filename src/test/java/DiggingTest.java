import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DiggingTest {
    @Test
    public void digsHolesThatTrapAndKillAnEnemy() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.resume(1, 5, 0);
        phone.tap(Canvas.UP);
        
        // facing left: the brick below on the left; brick 2 opens as frames 48-55
        phone.tap(Canvas.LEFT);
        phone.tap(Canvas.FIRE);
        assertTrue(phone.tile(2, 20) >= 48 && phone.tile(2, 20) <= 55);
        // The brick on the right keeps its value 4 until it is dug.
        assertEquals(4, phone.tile(4, 20));
        
        // facing right, when the enemy is eight cells from the next hole
        phone.tap(Canvas.RIGHT);
        phone.trapEnemy(12);
        // A brick of value 4 opens as frames 64-71.
        assertTrue(phone.tile(4, 20) >= 64 && phone.tile(4, 20) <= 71);
        // One point for trapping the enemy.
        assertEquals(1, phone.num("score"));
        // The first hole closes first and shows value 2 again.
        phone.await("the first hole grown back", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.tile(2, 20) == 2;
            }
        });
        
        // the brick grows back around it: it dies and comes back in row 0
        phone.awaitField("score", 6);
        // The second hole has closed too.
        assertEquals(4, phone.tile(4, 20));
        // Element 1 is y: above row 2's centre, the enemy is back near the top.
        assertTrue(phone.actor(1)[1] < phone.centre(2));
        // The kill costs the player no life.
        assertEquals(5, phone.num("lives"));
    }
}
