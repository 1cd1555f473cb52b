/*
 * Plays into the level, leaves through pause items 60 and 6 to the main menu, resets from options
 * 68 and 85, then answers a setting with 29 and 35, reading the "HUHS" record after each stage.
 * Byte 585, the first byte of the name, serves as the probe for deleted progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A reset after play deletes the saved progress; a setting toggled afterwards saves the record's
 * header again, and must not write the deleted progress (here the name, bytes 585-590) back.
 */
public class ResetAfterPlayTest {
    @Test
    public void aSettingSavedAfterTheResetKeepsTheProgressDeleted() {
        GameHarness.startToPlay();
        assertEquals("name", "ALEX", new String(GameHarness.record("HUHS"), 585, 4));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause", GameHarness.waitForMode(12));
        GameHarness.choose(60);
        assertTrue(GameHarness.waitForMode(25));
        GameHarness.choose(6);
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameMode == 6, 10000));
        GameHarness.sleep(300);

        GameHarness.choose(68);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.choose(85);
        assertTrue("the reset question", GameHarness.waitForMode(25));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // The second fire is held back until hasChoice is set, and only then closes the screen
        // that returns to the options (mode 8).
        assertTrue(GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "hasChoice"), 2000));
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitForMode(8));
        assertEquals("name deleted", 0, GameHarness.record("HUHS")[585]);

        GameHarness.choose(29);
        assertTrue(GameHarness.waitForMode(11));
        // Answering 35 makes the setting write the record again, which is the save that must leave
        // byte 585 at 0.
        GameHarness.choose(35);
        assertTrue(GameHarness.waitForMode(8));
        assertEquals("name still deleted", 0, GameHarness.record("HUHS")[585]);
        assertEquals(null, GameCanvas.errorLog);
    }
}
