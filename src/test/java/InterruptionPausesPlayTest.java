import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * An interruption during play (another screen shown over the canvas) suspends the loop; when the
 * canvas is shown again the game resumes into the pause menu (mode 12), not straight into play.
 */
public class InterruptionPausesPlayTest {
    @Test
    public void returningFromAnInterruptionOpensThePauseMenu() {
        GameHarness.startToPlay();
        Canvas canvas = GameHarness.canvas();
        GameHarness.display().setCurrent(new Form("call"));
        assertTrue("suspended", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "suspended"), 2000));
        GameHarness.sleep(300);
        assertEquals("still in play while hidden", 15, GameCanvas.gameMode);
        GameHarness.display().setCurrent(canvas);
        assertTrue("pause menu", GameHarness.waitFor(() -> GameCanvas.gameMode == 12, 5000));
    }
}
