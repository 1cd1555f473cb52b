import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The extras item (More Games, text 63) opens the extras view (mode 26), which shows
 * message 36 and closes on select, also when an interruption came in between.
 */
public class ExtrasTest {
    @Test
    public void extrasShowsItsMessageAndClosesOnSelect() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(63);
        assertTrue("extras", GameHarness.waitForMode(26));
        assertEquals("LOADING", GameHarness.get(ExtrasView.class, "message"));
        Canvas canvas = GameHarness.canvas();
        GameHarness.display().setCurrent(new Form("call"));
        assertTrue("suspended", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "suspended"), 2000));
        GameHarness.display().setCurrent(canvas);
        assertTrue("resumed", GameHarness.waitFor(() -> !(Boolean) GameHarness.get(GameCanvas.class, "suspended"), 2000));
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("select closes it", GameHarness.waitForMode(6));
    }
}
