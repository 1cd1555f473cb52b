/*
 * Starts the game to the main menu, opens help, and turns pages with simulated key presses,
 * reading the page index and shown text through GameHarness reflection after each press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help (mode 24) pages through texts 913-923 with left and right, stops at the first and
 * the last page, and back returns to the main menu.
 */
public class HelpTest {
    /**
     * Reads GameCanvas's static displayText, the text of the page now shown.
     */
    private static String page() {
        return (String) GameHarness.get(GameCanvas.class, "displayText");
    }

    @Test
    public void helpPagesTurnWithinElevenPagesAndGoBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        // 69 is the text id of the help item in the main menu list.
        GameHarness.choose(69);
        assertTrue("help", GameHarness.waitForMode(24));
        assertEquals(0, GameHarness.getInt("pageIndex"));
        assertEquals("HELP PAGE 1", page());
        GameHarness.press(GameHarness.LEFT);
        assertEquals("no page before the first", 0, GameHarness.getInt("pageIndex"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.getInt("pageIndex"));
        assertEquals("HELP PAGE 2", page());
        // Eleven presses from index 1 would reach 12 without a stop, two past the last index 10,
        // so the check below shows the index holds at the end.
        for (int i = 0; i < 11; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals("no page after the last", 10, GameHarness.getInt("pageIndex"));
        assertEquals("HELP PAGE 11", page());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back", GameHarness.waitForMode(6));
    }
}
