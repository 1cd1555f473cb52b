/*
 * Drives one play session shared by all the tests: startToPlay runs once, and NAME_ASCENDING runs
 * the tests a to f in order, each leaving the game in play (mode 15) for the next. The tests
 * depend on one another. c needs the player to hold no item yet, d walks into the cinematic that
 * gives item 1, e reads that item on the items page, and f walks on from where d left the player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In play the right soft key opens the pause menu (mode 12), whose status page lists
 * resume, options, help, restart and quit; options opens the in-game settings (13) and a setting
 * its on/off list (14); the left soft key opens the level map (21) once the player holds an item.
 * Left and right move along the page list and open the page under it (0 status, 1 items, 2-4).
 * Walking into the tutorial zone runs op 161: confirm steps the tutorial, which opens the map at
 * step 2, and the pause menu returns to the map until the last step hands back to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Read once after play starts and reused by every test; posX and posY are 8.8 fixed point, so
     * posX >> 8 is the pixel x.
     */
    static Actor player;

    @BeforeClass
    public static void startToPlay() {
        GameHarness.startToPlay();
        player = (Actor) GameHarness.get(GameCanvas.class, "player");
    }

    /**
     * Returns the text ids of the current menu's first menuCount entries, so a whole menu can be
     * compared with assertArrayEquals.
     */
    static int[] items() {
        int[] flags = (int[]) GameHarness.get(GameCanvas.class, "itemFlags");
        int[] items = new int[GameHarness.getInt("menuCount")];
        for (int i = 0; i < items.length; i++) {
            // The mask keeps the low 28 bits, the text id, and drops the flag bits above them.
            items[i] = flags[i] & 0xfffffff;
        }
        return items;
    }

    @Test
    public void a_pauseOpensAndResumes() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause menu", GameHarness.waitForMode(12));
        assertArrayEquals("status page", new int[] {95, 68, 69, 60, 73}, items());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the cursor moves", 68, GameHarness.item());
        GameHarness.press(GameHarness.UP);
        GameHarness.choose(95);
        assertTrue("resumed", GameHarness.waitForMode(15));
        // Holding left for 300 ms must lower posX, which shows the game loop moves the player
        // again after resume.
        int x = player.posX;
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("play goes on", player.posX < x);
    }

    @Test
    public void b_settingsToggleTheSound() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause menu", GameHarness.waitForMode(12));
        GameHarness.choose(68);
        assertTrue("settings", GameHarness.waitForMode(13));
        assertArrayEquals("sound, vibration, demo", new int[] {29, 86, 205}, items());
        // The current value sets both the expected preselected entry (34 on, 35 off) and the
        // opposite answer chosen, so the test toggles whichever way the setting starts.
        boolean sound = (Boolean) GameHarness.get(GameCanvas.class, "soundEnabled");
        GameHarness.choose(29);
        assertTrue("on/off list", GameHarness.waitForMode(14));
        assertEquals("the current value is preselected", sound ? 34 : 35, GameHarness.item());
        GameHarness.choose(sound ? 35 : 34);
        assertTrue("back to the settings", GameHarness.waitForMode(13));
        assertEquals("sound toggled", !sound, GameHarness.get(GameCanvas.class, "soundEnabled"));
        // Two back presses are needed: the first leaves the settings for the pause menu, the
        // second leaves pause for play.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back to the pause menu", GameHarness.waitForMode(12));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back in play", GameHarness.waitForMode(15));
    }

    @Test
    public void c_theLevelMapNeedsAnItem() {
        // Relies on running before d: until d's cinematic hands over item 1, the left soft key is
        // ignored and the mode stays 15.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.sleep(500);
        assertEquals("no item held: play goes on", 15, GameCanvas.gameMode);
    }

    @Test
    public void d_levelMapOpensAndReturns() {
        // The log is compared with its value at the start, so an error from an earlier test does
        // not fail this one while a new one does.
        String log = GameCanvas.errorLog;
        // The cinematic of the zone at 192, 240 ends by giving the player item 1.
        for (int n = 0; n < 40 && player.posX < 200 << 8; n++) {
            GameHarness.hold(GameHarness.RIGHT, 150);
        }
        for (int n = 0; n < 40 && GameCanvas.screenState != 2; n++) {
            GameHarness.hold(GameHarness.DOWN, 150);
        }
        assertTrue("cinematic over", GameHarness.waitFor(() -> GameCanvas.screenState == 0
                && GameHarness.getInt("busyCount") == 0, 6000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("level map", GameHarness.waitForMode(21));
        assertEquals("3-pixel tiles", 3, GameHarness.getInt("paletteSteps"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back in play", GameHarness.waitForMode(15));
        assertEquals("the walk and the map threw nothing", log, GameCanvas.errorLog);
    }

    @Test
    public void e_pagesOpenFromThePageList() {
        String log = GameCanvas.errorLog;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause menu", GameHarness.waitForMode(12));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("items page", 1, GameHarness.getInt("menuPage"));
        assertArrayEquals("the entry of item 1, which the player holds", new int[] {788}, items());
        // From page 1, five left presses give 0, then 4, 3, 2 and 1, so each of the five pages is
        // opened and left wraps from 0 to 4.
        for (int page : new int[] {0, 4, 3, 2, 1}) {
            GameHarness.press(GameHarness.LEFT);
            assertEquals("page list moved left", page, GameHarness.getInt("menuPage"));
        }
        assertEquals("no page threw", log, GameCanvas.errorLog);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back in play", GameHarness.waitForMode(15));
    }

    @Test
    public void f_tutorialMapRunsFromItsZone() {
        String log = GameCanvas.errorLog;
        // The zone at 96, 256 (32 x 24) below the start runs script 6, whose op 161 runs the tutorial.
        for (int n = 0; n < 40 && Math.abs((player.posX >> 8) - 112) > 3; n++) {
            int d = 112 - (player.posX >> 8);
            GameHarness.hold(d > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.abs(d) > 40 ? 200 : 60);
        }
        // busyCount turns non-zero once the zone's script starts, which ends the walk down.
        for (int n = 0; n < 40 && GameHarness.getInt("busyCount") == 0; n++) {
            GameHarness.hold(GameHarness.DOWN, 100);
        }
        assertTrue("op 161 holds the script", (Boolean) GameHarness.get(GameCanvas.class, "canUseTokens"));
        // The two confirms advance the tutorial to step 2, where the map opens; the third, in the
        // map, moves it to step 3.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("step 2 opens the map", GameHarness.waitForMode(21));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("confirm steps on", 3, GameHarness.getInt("stageIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("pause menu", GameHarness.waitForMode(12));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back to the map", GameHarness.waitForMode(21));
        // Confirm is pressed until the map closes, at most 20 times, so the test ends in the
        // assertion if the map never closes.
        for (int n = 0; n < 20 && GameCanvas.gameMode == 21; n++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("play after the last step", GameHarness.waitForMode(15));
        assertTrue("the script ends", GameHarness.waitFor(() -> GameHarness.getInt("busyCount") == 0, 2000));
        assertEquals("tutorial off", false, GameHarness.get(GameCanvas.class, "canUseTokens"));
        int x = player.posX;
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("the player walks again", player.posX < x);
        assertEquals("the tutorial threw nothing", log, GameCanvas.errorLog);
    }
}
