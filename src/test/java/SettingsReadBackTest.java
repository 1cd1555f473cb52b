import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The on/off settings go to the "HUHS" record when chosen and come back from it through
 * loadConfig (here run by the Levels item), and the on/off screen starts on the stored answer.
 */
public class SettingsReadBackTest {
    private static void setField(String name, boolean value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    @Test
    public void savedSettingsAreReadBack() throws ReflectiveOperationException {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(68);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.choose(29);
        assertTrue(GameHarness.waitForMode(11));
        GameHarness.choose(34);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.choose(86);
        assertTrue(GameHarness.waitForMode(11));
        GameHarness.choose(35);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitForMode(6));

        // Forget both in memory; the record still holds sound on, vibration off.
        setField("soundEnabled", false);
        setField("hasExtraFlag", true);
        GameHarness.choose(74);
        assertTrue(GameHarness.waitForMode(9));
        assertTrue("sound read back", (Boolean) GameHarness.get(GameCanvas.class, "soundEnabled"));
        assertFalse("vibration read back", (Boolean) GameHarness.get(GameCanvas.class, "hasExtraFlag"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitForMode(6));

        GameHarness.choose(68);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.choose(86);
        assertTrue(GameHarness.waitForMode(11));
        assertEquals("the vibration screen starts on off", 35, GameHarness.item());
    }
}
