import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: each minigame of the test level starts from its script (scripts 10-16 run op 156 with
 * minigame ids 0-6, as the level's pickups do through command 116), takes keys to its end and
 * returns to the world screen, where tryFinishMinigame ends the op and records the id's bit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job14MinigamesTest {
    @BeforeClass
    public static void startToPlay() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(62);
        assertTrue("character select", GameHarness.waitForMode(7));
        for (int i = 0; i < 3 && !(Boolean) GameHarness.get(GameCanvas.class, "nameEntered"); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        for (int i = 0; i < 3 && GameCanvas.gameMode == 7; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.sleep(300);
        }
        assertTrue("level loaded", GameHarness.waitFor(() -> GameCanvas.gameMode == 4
                && (Boolean) GameHarness.get(GameCanvas.class, "loadDone"), 20000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("play", GameHarness.waitForMode(15));
    }

    static int get(String field) {
        return GameHarness.getInt(field);
    }

    /** Runs a static GameCanvas method on the game's own thread, between two frames. */
    static void onGameThread(String name, Object... args) {
        GameHarness.display().getDisplay().callSerially(() -> {
            try {
                for (Method m : GameCanvas.class.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        m.invoke(null, args);
                        return;
                    }
                }
                throw new AssertionError("no method " + name);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        GameHarness.sleep(100);
    }

    /** Command 116 with the minigame's script, as its pickup runs it; waits for the minigame screen. */
    static void startMinigame(int id) {
        assertEquals("world screen", 0, GameCanvas.screenState);
        onGameThread("runCommand", 116, 10 + id, -1, -1, -1);
        int screen = 20 + id;
        assertTrue("minigame screen " + screen, GameHarness.waitFor(() -> GameCanvas.screenState == screen, 5000));
        assertEquals(id, get("miniGameId"));
    }

    /** Waits for the world screen and the end of op 156, which records the id's bit. */
    static void assertBackInPlay(int id) {
        assertTrue("back in the world", GameHarness.waitFor(() -> GameCanvas.screenState == 0
                && get("transitionType") == 0 && get("miniGameId") == -1, 8000));
        assertEquals(15, GameCanvas.gameMode);
        assertTrue("id bit recorded", (get("bonusCount") & 1 << id) != 0);
    }

    @Test
    public void a_quiz() {
        startMinigame(0);
        assertTrue("intro texts", GameHarness.waitFor(() -> get("gameState") == 1, 5000));
        while (get("trackId") <= 1485) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("answering", GameHarness.waitFor(() -> get("gameState") == 2, 5000));
        // Once a row has slid in, confirm picks the highlighted answer; the row moves on when its
        // animation ends.
        while (get("gameState") == 2) {
            int row = get("currentRow");
            GameHarness.waitFor(() -> get("moveTimer") >= 500, 2000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor(() -> get("currentRow") != row || get("gameState") != 2, 3000);
        }
        assertEquals("confirm menu", 3, get("gameState"));
        assertEquals("ten rows answered", 10, get("lockedCount"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("reveal", 4, get("gameState"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("score count-up", 5, get("gameState"));
        assertTrue(GameHarness.waitFor(() -> get("idleTimer") >= 3850, 8000));
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(0);
        assertEquals("the score is the number of right answers", get("matchCount"), get("score2"));
    }
}
