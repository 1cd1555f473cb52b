import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reset (options item 85) is offered only while a save exists; "yes" clears the save flag in the
 * "HUHS" record, shows message 89, and closing the message returns to the options list.
 */
public class OptionsResetTest {
    @Test
    public void resetClearsTheSaveAndReturnsToTheOptions() throws ReflectiveOperationException {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(68);
        assertTrue(GameHarness.waitForMode(8));
        assertEquals("no reset without a save", 3, GameHarness.getInt("menuCount"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitForMode(6));

        // A save exists from here on; choosing a setting writes it with the save flag (byte 6).
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("autoPlay");
        f.setAccessible(true);
        f.setBoolean(null, true);
        GameHarness.choose(68);
        assertTrue(GameHarness.waitForMode(8));
        GameHarness.choose(29);
        assertTrue(GameHarness.waitForMode(11));
        GameHarness.choose(35);
        assertTrue(GameHarness.waitForMode(8));
        assertEquals(1, GameHarness.record("HUHS")[6]);

        GameHarness.choose(85);
        assertTrue("the reset question", GameHarness.waitForMode(25));
        assertEquals(5, GameHarness.getInt("dialogType"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("message shown", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "hasChoice"), 2000));
        assertEquals("save flag cleared", 0, GameHarness.record("HUHS")[6]);
        assertFalse((Boolean) GameHarness.get(GameCanvas.class, "autoPlay"));
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back to the options", GameHarness.waitForMode(8));
        assertEquals("reset gone with the save", 3, GameHarness.getInt("menuCount"));
    }
}
