import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheMainMenuWithDefaultHighScores() throws Exception {
        Phone.startInMenu();
        
        final byte[][] scores = Phone.records("HighScores");
        final String[] expected = {"ACMELAB 000600", "ACMELAB 000500", "ACMELAB 000400", "ACMELAB 000300", "ACMELAB 000200", "ACMELAB 000100"};
        final String[] actual = new String[scores.length];
        for( int i = 0; i < scores.length; ++i )
            actual[i] = new String(scores[i]);
        assertArrayEquals(expected, actual);
    }
}
