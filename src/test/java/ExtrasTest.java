import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The extras item (More Games, text 63) opens the extras view (mode 26), which shows
 * message 36 and closes on select.
 */
public class ExtrasTest {
    @Test
    public void extrasShowsItsMessageAndClosesOnSelect() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(63);
        assertTrue("extras", GameHarness.waitForMode(26));
        assertEquals("LOADING", GameHarness.get(ExtrasView.class, "message"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("select closes it", GameHarness.waitForMode(6));
    }
}
