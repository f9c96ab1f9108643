import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DiggingRulesTest {
    @Test
    public void noHoleBesideTreasureAndAnEnemyClimbsOutOfAnEarlyHole() throws Exception {
        final Phone phone = Phone.startInMenu();
        // Level index 1, 5 lives, no points.
        phone.resume(1, 5, 0);
        
        // the treasure beside the brick keeps it from being dug
        phone.move(Canvas.LEFT, 2, 19);
        phone.tap(Canvas.FIRE);
        // The cell keeps its value 1, so no hole opened.
        assertEquals(1, phone.tile(1, 20));
        
        phone.tap(Canvas.RIGHT);
        phone.trapEnemy(5);
        
        // out before the brick grows back, and then it catches the player
        Phone.await("the enemy out", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Bit 2 of the enemy's element 5 is set only while it is trapped.
                return (phone.actor(1)[5] & 2) == 0;
            }
        });
        // The second hole is still opening, in frames 56-63.
        assertTrue(phone.tile(3, 20) >= 56 && phone.tile(3, 20) <= 63);
        // One point for the trap and none for a kill.
        assertEquals(1, phone.num("score"));
        // Caught once: 5 lives become 4.
        phone.awaitField("lives", 4);
    }
}
