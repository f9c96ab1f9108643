import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenSizeTest {
    @Test
    public void runsOnSixPixelTilesWithItsDemoLevel() throws Exception {
        final Phone phone = Phone.startInMenu("128", "160");
        assertEquals(6, phone.num("tileSize"));
        assertEquals(126, phone.num("boardWidth"));
        assertEquals(phone.num("levelCount"), phone.num("levelIndex"));
    }
}
