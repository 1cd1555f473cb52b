import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Heroes opens the hero select (mode 23) with the seven heroes (text ids 187-193); heroes
 * not unlocked cannot be chosen, and back returns to the main menu. Once unlocked, hero 191 loads
 * its map (5), play starts at the hero's start point and the player walks.
 */
public class HeroSelectTest {
    @Test
    public void heroSelectListsTheHeroesAndGoesBack() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(186);
        assertTrue("hero select", GameHarness.waitForMode(23));
        int[] items = (int[]) GameHarness.get(GameCanvas.class, "itemFlags");
        int[] ids = new int[GameHarness.getInt("menuCount")];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items[i] & 0xfffffff;
            assertTrue("hero " + ids[i] + " locked", (items[i] & 0x20000000) != 0);
        }
        assertArrayEquals(new int[] {189, 191, 188, 192, 190, 193, 187}, ids);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(500);
        assertEquals("a locked hero is not started", 23, GameCanvas.gameMode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back", GameHarness.waitForMode(6));

        GameHarness.unlock();
        GameHarness.choose(186);
        assertTrue(GameHarness.waitForMode(23));
        GameHarness.choose(191);
        GameHarness.loadIntoPlay();
        assertEquals("map of hero 5", 5, GameHarness.getInt("mapIndex"));
        // Hero 191 is hero 4: its row of the start points (x, y in columns 2 and 3).
        int[] start = ((int[][]) GameHarness.get(GameCanvas.class, "teleports"))[4];
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "player");
        assertArrayEquals("the hero's start point", new int[] {start[2], start[3]}, new int[] {player.posX >> 8, player.posY >> 8});
        GameHarness.hold(GameHarness.LEFT, 600);
        assertTrue("the player walks left", player.posX >> 8 < start[2] - 30);
        assertEquals("nothing logged", null, GameCanvas.errorLog);
    }
}
