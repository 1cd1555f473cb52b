/*
 * Drives one session through the harness from launch, in a fixed order where each step waits for
 * the mode the step before leads to. It answers the sound question with fire, passes the title
 * with key 5, then opens the yes/no dialog from main-menu item 73 twice: first left with the right
 * soft key, then answered yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The yes/no dialog (mode 25): the sound question ignores back; the quit question goes back to
 * the main menu on back, and "yes" ends the game (lastRoom -1) and destroys the MIDlet.
 */
public class QuitDialogRulesTest {
    @Test
    public void backLeavesOnlyTheQuitQuestionAndYesEndsTheGame() {
        GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameMode == 25, 20000));
        GameHarness.sleep(300);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.sleep(300);
        assertEquals("back does not answer the sound question", 25, GameCanvas.gameMode);
        // Fire takes the preselected answer here, which leads on to the title (mode 3).
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameMode == 3, 20000));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForMode(6));

        GameHarness.choose(73);
        assertTrue(GameHarness.waitForMode(25));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameHarness.waitForMode(6));
        // lastRoom still reads 0 after back, so only the yes answer below moves it to -1.
        assertEquals(0, GameHarness.getInt("lastRoom"));

        GameHarness.choose(73);
        assertTrue(GameHarness.waitForMode(25));
        // The dialog does not open on yes, so UP must move the selection to item 6 before fire
        // confirms it.
        GameHarness.press(GameHarness.UP);
        assertEquals("yes", 6, GameHarness.item());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("yes ends the game", GameHarness.waitFor(() -> GameHarness.getInt("lastRoom") == -1, 3000));
        assertTrue("the MIDlet is destroyed",
                GameHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftHUHS), 3000));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GloftHUHS);
    }
}
