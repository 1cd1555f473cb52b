import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the unlock sequence, the level list starts a level other than the first: its fourth entry
 * (text 158) loads stage 12 at checkpoint 2, whose row of the global tables names the map, and
 * play starts there with a player who walks.
 */
public class UnlockedLevelLoadTest {
    @Test
    public void aLaterLevelOfTheListLoadsAndPlays() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.unlock();
        GameHarness.choose(74);
        assertTrue(GameHarness.waitForMode(9));
        GameHarness.choose(158);
        GameHarness.loadIntoPlay();
        assertEquals(12, GameCanvas.stage);
        assertEquals("map of checkpoint 2", 1, GameHarness.getInt("mapIndex"));
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "player");
        int x = player.posX;
        GameHarness.hold(GameHarness.LEFT, 400);
        assertTrue("the player walks left", player.posX < x);
    }
}
