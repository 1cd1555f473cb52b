import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The options list (mode 8) opens the on/off screen (mode 11) of sound and vibration; the
 * choice is saved at once in the "HUHS" record (byte 2 sound, byte 4 vibration).
 */
public class OptionsTest {
    private static void set(int setting, int answer) {
        GameHarness.choose(setting);
        assertTrue("on/off screen", GameHarness.waitForMode(11));
        GameHarness.choose(answer);
        assertTrue("back to the options", GameHarness.waitForMode(8));
    }

    @Test
    public void soundAndVibrationChoicesAreSaved() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(68);
        assertTrue("options", GameHarness.waitForMode(8));
        set(29, 34);
        set(86, 35);
        byte[] saved = GameHarness.record("HUHS");
        assertNotNull("settings record", saved);
        assertEquals("sound on", 1, saved[2]);
        assertEquals("vibration off", 0, saved[4]);
    }
}
