import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main-menu key sequence 6 2 4 4 2 unlocks every level and hero: the level list keeps all
 * levels but the bonus one (166) enabled, and a hero can then be chosen, which loads its stage.
 */
public class UnlockCheatTest {
    @Test
    public void theCheatUnlocksLevelsAndHeroes() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.unlock();
        assertEquals(6, GameCanvas.gameMode);
        GameHarness.choose(74);
        assertTrue(GameHarness.waitForMode(9));
        int[] items = (int[]) GameHarness.get(GameCanvas.class, "itemFlags");
        assertEquals("the bonus level is left out", 11, GameHarness.getInt("menuCount"));
        for (int i = 0; i < 11; i++) {
            assertEquals("level " + (items[i] & 0xfffffff) + " open", 0, items[i] & 0x20000000);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitForMode(6));

        GameHarness.choose(186);
        assertTrue(GameHarness.waitForMode(23));
        GameHarness.choose(191);
        assertTrue("the chosen hero's stage loads", GameHarness.waitFor(() -> GameCanvas.gameMode == 4, 3000));
        assertEquals("hero 5 (text 191)", 4, GameHarness.getInt("pressedKey"));
        assertEquals("stage of list row 1", 11, GameHarness.getInt("stage"));
    }
}
