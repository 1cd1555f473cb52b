import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels opens the level select (mode 9) with the level list (text ids 155-166); on a fresh
 * save every level is locked, so select keeps the screen, and back returns to the main menu.
 */
public class LevelSelectTest {
    @Test
    public void levelSelectListsLockedLevelsAndGoesBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(74);
        assertTrue("level select", GameHarness.waitForMode(9));
        int[] items = (int[]) GameHarness.get(GameCanvas.class, "itemFlags");
        assertEquals(12, GameHarness.getInt("menuCount"));
        assertEquals("first level", 155, items[0] & 0xfffffff);
        for (int i = 0; i < 12; i++) {
            assertTrue("level " + i + " locked", (items[i] & 0x20000000) != 0);
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(500);
        assertEquals("a locked level is not started", 9, GameCanvas.gameMode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back", GameHarness.waitForMode(6));
    }
}
