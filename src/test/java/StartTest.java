/*
 * Starts the game and checks that the HighScores store holds six default text records, scores 600
 * down to 100.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheMainMenuWithDefaultHighScores() throws Exception {
        Phone.startInMenu();
        
        final String[] expected = {"ACMELAB 000600", "ACMELAB 000500", "ACMELAB 000400", "ACMELAB 000300", "ACMELAB 000200", "ACMELAB 000100"};
        assertArrayEquals(expected, Phone.texts("HighScores"));
    }
}
