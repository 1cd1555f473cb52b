import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Credits (mode 16) shows text 99 with the version filled in, scrolls up by itself, and
 * back returns to the main menu.
 */
public class CreditsTest {
    @Test
    public void creditsScrollAndGoBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(71);
        assertTrue("credits", GameHarness.waitForMode(16));
        String text = (String) GameHarness.get(GameCanvas.class, "versionText");
        assertTrue(text, text.startsWith("PLACEHOLDER CREDITS. VERSION ") && text.indexOf('%') < 0);
        int y = GameHarness.getInt("scrollY");
        assertTrue("scrolls up", GameHarness.waitFor(() -> GameHarness.getInt("scrollY") < y - 10, 2000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back", GameHarness.waitForMode(6));
    }
}
