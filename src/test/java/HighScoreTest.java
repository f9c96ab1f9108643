import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest {
    // continues a saved game with this score and leaves it at once through the pause menu
    private static void playFor(final Phone phone, final int score) throws Exception {
        // Level index 1, 5 lives and the given score.
        phone.resume(1, 5, score);
        phone.tap(Canvas.UP);
        phone.openPauseMenu();
        // Item 2 ends the game and shows the high scores.
        phone.choose(2);
    }
    
    @Test
    public void asksForANameAndInsertsItAtItsRank() throws Exception {
        final Phone phone = Phone.startInMenu();
        playFor(phone, 1200);
        
        phone.awaitIn("enterName");
        // This key series enters the name CA.
        phone.tap(Canvas.UP);
        phone.tap(Canvas.RIGHT);
        phone.tap(Canvas.DOWN);
        phone.tap(Canvas.LEFT);
        phone.tap(Canvas.UP);
        phone.tap(Canvas.FIRE);
        
        phone.awaitIn("showHighScores");
        // The name is padded to 8 columns and the score to 6 digits; 1200 ranks first and the
        // lowest default, 100, drops out.
        final String[] expected = {"CA      001200", "ACMELAB 000600", "ACMELAB 000500", "ACMELAB 000400", "ACMELAB 000300", "ACMELAB 000200"};
        assertArrayEquals(expected, Phone.texts("HighScores"));
        
        // a score equal to the last entry beats none: no name is asked
        phone.awaitMenu("NEW GAME");
        // 200 ties the last entry, so the table must stay as it is.
        playFor(phone, 200);
        phone.awaitIn("showHighScores");
        assertFalse(Phone.in("enterName"));
        assertArrayEquals(expected, Phone.texts("HighScores"));
        
        // HIGH SCORES shows the table
        phone.awaitMenu("NEW GAME");
        phone.choose(2);
        phone.awaitIn("showHighScores");
        // One frame drawn before reading the lines the screen shows.
        phone.frames(1);
        assertEquals(expected[0], ((String[]) phone.field("highScoreLines"))[0]);
        assertEquals(expected[5], ((String[]) phone.field("highScoreLines"))[5]);
    }
}
