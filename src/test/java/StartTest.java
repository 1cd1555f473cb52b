import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The MIDlet starts, asks the sound question (mode 25, dialog 1), and "no" leads through
 * the title (3) to the main menu (6), whose first item is New Game; one key press moves one item.
 */
public class StartTest {
    @Test
    public void startReachesMainMenuAndAKeyMovesOneItem() {
        GameHarness.startToMainMenu();
        assertEquals(6, GameCanvas.gameMode);
        assertFalse("the default answer to the sound question is no",
                (Boolean) GameHarness.get(GameCanvas.class, "soundEnabled"));
        GameHarness.sleep(300);
        assertEquals("New Game first", 62, GameHarness.item());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("one press, one item", 1, GameHarness.getInt("cursor"));
    }
}
