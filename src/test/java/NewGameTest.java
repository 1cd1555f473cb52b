import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game opens the character select (mode 7); confirming there opens the name entry, and
 * confirming a name loads the first level (mode 4, load mode 1) and starts play (mode 15) in the
 * world screen (screenState 0) with the player actor placed from the level's record.
 */
public class NewGameTest {
    @Test
    public void newGameGoesThroughNameEntryAndLoadingIntoPlay() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(62);
        assertTrue("character select", GameHarness.waitForMode(7));
        assertEquals("the text box of the character select", 1, GameCanvas.screenState);
        // The first confirm finishes the description text, the next one opens the name entry.
        for (int i = 0; i < 3 && !(Boolean) GameHarness.get(GameCanvas.class, "nameEntered"); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("name entry", (Boolean) GameHarness.get(GameCanvas.class, "nameEntered"));
        assertEquals("default name of character 0", "ALEX", GameHarness.get(GameCanvas.class, "charName"));
        // Select finishes the prompt, then accepts the name of two or more letters.
        for (int i = 0; i < 3 && GameCanvas.gameMode == 7; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.sleep(300);
        }
        assertTrue("loading", GameHarness.waitFor(() -> GameCanvas.gameMode == 4, 5000));
        assertEquals("level load", 1, GameHarness.getInt("loadMode"));
        assertTrue("level loaded", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "loadDone"), 20000));
        assertEquals("first level", 11, GameCanvas.stage);
        assertEquals("start area of the level header", 1, GameHarness.getInt("mapIndex"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("play", GameHarness.waitForMode(15));
        assertEquals("world screen", 0, GameCanvas.screenState);
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "player");
        assertNotNull("player actor", player);
        assertEquals("player type", 15, player.type);
        assertEquals("player x of its record, 8.8 fixed", 120 << 8, player.posX);
        assertEquals("player y of its record, 8.8 fixed", 200 << 8, player.posY);
        assertSame("slot 0 of the level actors", player, ((Actor[]) GameHarness.get(GameCanvas.class, "cellSlots"))[0]);
        assertEquals("player drawn at its world position", 120, player.x);
        assertTrue("the map's wall column is solid", GameCanvas.isBlocked(14, 5));
        assertTrue("the floor is free", !GameCanvas.isBlocked(5, 5));
    }
}
