/*
 * Resumes level 1 with 99 lives and 16500 points and finishes it. It checks that lives stay at 99
 * and that the saved score is split into seven-bit bytes, lowest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedGameRulesTest {
    @Test
    public void livesStopAt99AndTheScoreIsSavedSevenBitsAByte() throws Exception {
        final Phone phone = Phone.startInMenu();
        phone.resume(0, 99, 16500);
        assertEquals(16500, phone.num("score"));
        
        phone.playLevelOne();
        assertEquals(99, phone.num("lives"));
        assertEquals(16500 + 60 + 99 * 10, phone.num("score"));
        phone.awaitIn("waitForKey");
        // 17550 = 1 << 14 | 9 << 7 | 14
        assertArrayEquals(new byte[] {1, 99, 14, 9, 1}, Phone.records("AutoSave")[0]);
    }
}
