import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starting a level saves the game to RMS ("HUHS", 591 bytes) and marks that a game can be
 * continued; leaving play for the main menu through the pause menu saves the level objects
 * ("HUHSOD") with world positions; Continue then reloads the saved stage, area, name and character
 * and puts the player back where it was saved.
 */
public class SaveContinueTest {
    @Test
    public void playSavesAndContinueRestoresTheSavedGame() {
        GameHarness.startToPlay();
        assertEquals("world screen", 0, GameCanvas.screenState);

        byte[] saved = GameHarness.record("HUHS");
        assertNotNull("saved at the start of the level", saved);
        assertEquals(591, saved.length);
        assertEquals("record tag", 21, saved[0]);
        assertEquals("a game to continue", 1, saved[6]);
        assertEquals("stage", 11, saved[8]);
        assertEquals("area", 1, saved[13]);
        assertEquals("name", "ALEX", new String(saved, 585, 4));
        assertEquals("spawn point: the player record's x", 120, readInt(saved, 238));

        // The player walks right; leaving for the main menu saves where it stands.
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "player");
        int startX = player.posX;
        GameHarness.display().keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor(() -> player.posX > startX + (16 << 8), 3000);
        GameHarness.display().keyReleased(GameHarness.RIGHT);
        GameHarness.sleep(300);
        int walkedX = player.posX;
        int walkedY = player.posY;
        assertTrue("the player walked", walkedX > startX);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause", GameHarness.waitForMode(12));
        GameHarness.choose(60);
        assertTrue("main menu question", GameHarness.waitForMode(25));
        GameHarness.choose(6);
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameMode == 6, 10000));
        byte[] slots = GameHarness.record("HUHSOD");
        assertNotNull("level objects saved", slots);
        assertEquals("player (slot 0) saved at its world x", walkedX, readInt(slots, 4));
        assertEquals("player (slot 0) saved at its world y", walkedY, readInt(slots, 8));

        // A different state in memory; Continue must bring back the saved one.
        GameCanvas.stage = 12;
        Actor.mode = 1;
        GameHarness.sleep(300);
        GameHarness.choose(94);
        GameHarness.loadIntoPlay();
        assertEquals("world screen", 0, GameCanvas.screenState);
        assertEquals("stage", 11, GameCanvas.stage);
        assertEquals("area", 1, GameHarness.getInt("mapIndex"));
        assertEquals("name", "ALEX", ((String) GameHarness.get(GameCanvas.class, "charName")).trim());
        assertEquals("a game to continue", 1, GameHarness.record("HUHS")[6]);
        assertEquals("character (byte 220)", 0, Actor.mode);
        assertEquals("the player stands where it was saved", walkedX,
                ((Actor) GameHarness.get(GameCanvas.class, "player")).posX);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
