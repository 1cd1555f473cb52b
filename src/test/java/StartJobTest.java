import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts and reaches the main menu; a key moves through it. */
public class StartJobTest {
    @Test
    public void startReachesMainMenuAndKeysMoveThroughIt() {
        GameHarness.startToMainMenu();
        assertEquals(6, GameCanvas.gameMode);
        int before = GameHarness.getInt("cursor");
        GameHarness.press(GameHarness.DOWN);
        assertTrue("cursor moved", GameHarness.waitFor(() -> GameHarness.getInt("cursor") != before, 2000));
    }
}
