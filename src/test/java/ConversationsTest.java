import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Conversations (mode 22) lists the 26 dialogues by title (text 5632 + 8 i), plays the
 * chosen one line by line on confirm, returns to the list on back and to the main menu on a
 * second back; a new game then loads and plays.
 */
public class ConversationsTest {
    @Test
    public void conversationsListPlaysTheChosenDialogueAndGoesBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(86);
        assertTrue("conversations", GameHarness.waitForMode(22));
        assertEquals(26, GameHarness.getInt("menuCount"));
        GameHarness.choose(5632 + 8);
        assertTrue("playing", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "active"), 2000));
        Object[] dialogues = (Object[]) GameHarness.get(GameCanvas.class, "hudItems");
        assertSame("the second dialogue", dialogues[1], GameHarness.get(GameCanvas.class, "assetStore"));
        GameHarness.sleep(600);
        Object firstLine = GameHarness.get(GameCanvas.class, "appTag");
        GameHarness.press(GameHarness.FIRE);
        assertTrue("confirm shows the next line",
                GameHarness.waitFor(() -> !firstLine.equals(GameHarness.get(GameCanvas.class, "appTag")), 1000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("back to the list", (Boolean) GameHarness.get(GameCanvas.class, "active"));
        assertEquals(22, GameCanvas.gameMode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back to the main menu", GameHarness.waitForMode(6));
        assertEquals("the main menu list is intact", 62, GameHarness.item());
        GameHarness.newGameToPlay();
        assertEquals("a level loads after the viewer freed its portraits", null, GameCanvas.errorLog);
    }
}
