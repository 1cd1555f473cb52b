/*
 * Drives the main menu through the harness. Each item is chosen by its text id, the mode it opens
 * is awaited, and the back key must lead to mode 6 again. The quit item comes last because its
 * dialog is answered with confirm instead of back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every main-menu item opens its screen and back (or "no" in the quit dialog) returns to
 * the main menu with the game still running.
 */
public class MainMenuQuitTest {
    /**
     * Each call starts and ends on the main menu (mode 6), so the calls can follow one another in
     * this sequence without extra steps between them.
     */
    private static void openAndBack(int item, int mode, int backKey) {
        GameHarness.choose(item);
        assertTrue("item " + item + " opens mode " + mode, GameHarness.waitForMode(mode));
        GameHarness.press(backKey);
        assertTrue("back from mode " + mode, GameHarness.waitForMode(6));
    }

    @Test
    public void eachItemOpensItsScreenAndComesBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        openAndBack(63, 26, GameHarness.SOFT_RIGHT);
        openAndBack(68, 8, GameHarness.SOFT_RIGHT);
        openAndBack(69, 24, GameHarness.SOFT_RIGHT);
        openAndBack(74, 9, GameHarness.SOFT_RIGHT);
        openAndBack(186, 23, GameHarness.SOFT_RIGHT);
        openAndBack(71, 16, GameHarness.SOFT_RIGHT);
        openAndBack(86, 22, GameHarness.SOFT_RIGHT);
        GameHarness.choose(73);
        assertTrue("exit asks", GameHarness.waitForMode(25));
        assertEquals("the quit question", 2, GameHarness.getInt("dialogType"));
        // Because the cursor starts on no (item 7), the single confirm below answers no without
        // moving it.
        assertEquals("the cursor starts on no", 7, GameHarness.item());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("no returns to the main menu", GameHarness.waitForMode(6));
        assertEquals("still running", 0, GameHarness.getInt("lastRoom"));
    }
}
