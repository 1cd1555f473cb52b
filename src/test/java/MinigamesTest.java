import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each minigame of the test level starts when the player walks into its zone (scripts
 * 10-16 run op 156 with minigame ids 0-6), takes keys to its end and returns to the world screen,
 * where tryFinishMinigame ends the op and records the id's bit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigamesTest {
    @BeforeClass
    public static void startToPlay() {
        GameHarness.startToPlay();
    }

    static int get(String field) {
        return GameHarness.getInt(field);
    }

    /** Sets a static int field of GameCanvas on the game's thread. */
    static void set(String field, int value) {
        GameHarness.display().getDisplay().callSerially(() -> {
            try {
                java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(field);
                f.setAccessible(true);
                f.setInt(null, value);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        GameHarness.sleep(100);
    }

    /**
     * Walks as a player does into the minigame's zone (32 x 16 at the left wall, y 24 + 32 id):
     * along the free column at x 72 to the zone's row, then left until its script starts.
     */
    static void startMinigame(int id) {
        assertEquals("world screen", 0, GameCanvas.screenState);
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "player");
        for (int n = 0; n < 60 && Math.abs((player.posX >> 8) - 72) > 3; n++) {
            int d = 72 - (player.posX >> 8);
            GameHarness.hold(d > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.abs(d) > 40 ? 200 : 60);
        }
        for (int n = 0; n < 60 && Math.abs((player.posY >> 8) - 32 - 32 * id) > 3; n++) {
            int d = 32 + 32 * id - (player.posY >> 8);
            GameHarness.hold(d > 0 ? GameHarness.DOWN : GameHarness.UP, Math.abs(d) > 40 ? 200 : 60);
        }
        int screen = 20 + id;
        for (int n = 0; n < 40 && GameCanvas.screenState == 0 && get("busyCount") == 0; n++) {
            GameHarness.hold(GameHarness.LEFT, 100);
        }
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

    /**
     * Plays the quiz of minigame id (0 sums, 6 topics) to its end: every row is answered, right
     * when right(row) holds and wrong otherwise, or with the first answer when right is null;
     * returns the number of right answers.
     */
    static int playQuiz(int id, java.util.function.IntPredicate right) {
        startMinigame(id);
        assertTrue("intro texts", GameHarness.waitFor(() -> get("gameState") == 1, 5000));
        while (get("trackId") <= 1485) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("answering", GameHarness.waitFor(() -> get("gameState") == 2, 5000));
        int rightCount = 0;
        // Once a row has slid in, up and down move the highlight over the four answers and
        // confirm picks one; the row moves on when its animation ends.
        while (get("gameState") == 2) {
            int row = get("currentRow");
            int[] cells = ((int[][]) GameHarness.get(GameCanvas.class, "boardCells"))[row];
            int answer = 0;
            while ((cells[4 + answer] & 0x8000000) == 0) {
                answer++;
            }
            int pick = right == null ? 0 : right.test(row) ? answer : answer == 0 ? 1 : 0;
            rightCount += pick == answer ? 1 : 0;
            GameHarness.waitFor(() -> get("moveTimer") >= 500, 2000);
            while (get("resultValue") < pick) {
                GameHarness.press(GameHarness.DOWN);
            }
            while (get("resultValue") > pick) {
                GameHarness.press(GameHarness.UP);
            }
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
        assertBackInPlay(id);
        return rightCount;
    }

    @Test
    public void a_quiz() {
        int right = playQuiz(0, row -> row % 2 == 0);
        assertEquals(5, right);
        assertEquals("only right answers count", 5, get("matchCount"));
        assertEquals("the score is the number of right answers", 5, get("minigameScore"));
    }

    @Test
    public void b_shooter() {
        startMinigame(1);
        assertTrue("flight in", GameHarness.waitFor(() -> get("dialogType") == 1, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("ready", GameHarness.waitFor(() -> get("dialogType") == 2, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("play", GameHarness.waitFor(() -> get("dialogType") == 4, 5000));
        for (int i = 0; i < 40 && get("lastRank") == 0; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("a shot kills an enemy and scores", get("lastRank") > 0);
        Actor player = (Actor) GameHarness.get(GameCanvas.class, "activeItem");
        int x = player.posX;
        GameHarness.press(GameHarness.LEFT);
        assertTrue("left moves the player", player.posX < x);
        // Reaching 3500 points takes minutes of play: the test sets them and beats the enemies
        // left on screen, then the boss comes down; beating it ends the game.
        set("lastRank", 3500);
        GameHarness.display().getDisplay().callSerially(() -> {
            for (Actor enemy : (Actor[]) GameHarness.get(GameCanvas.class, "actorsH")) {
                if (enemy != null) {
                    enemy.params[9] = 0;
                }
            }
        });
        assertTrue("the boss comes at 3500 points", GameHarness.waitFor(() -> get("activeEnemyCount") == -1, 3000));
        Actor boss = (Actor) GameHarness.get(GameCanvas.class, "boss");
        assertEquals(2, boss.params[1]);
        GameHarness.display().getDisplay().callSerially(() -> boss.params[9] = 0);
        assertTrue("end menu", GameHarness.waitFor(() -> get("dialogType") == 5, 3000));
        GameHarness.sleep(1300);
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(1);
        assertEquals("the points are the score", 3500, get("minigameScore"));
    }

    @Test
    public void c_tapGrid() {
        startMinigame(3);
        int hits = 0;
        long end = System.currentTimeMillis() + 6000;
        // A lit cell (state 2) is hit with the number key of its place on the keypad.
        while (System.currentTimeMillis() < end) {
            int[] cells = (int[]) GameHarness.get(GameCanvas.class, "slotStates");
            for (int i = 0; i < 9; i++) {
                if (cells[i] == 2) {
                    GameHarness.press(Canvas.KEY_NUM1 + i);
                    hits++;
                }
            }
            GameHarness.sleep(50);
        }
        assertTrue("hits counted", get("hitCount") > 0 && get("hitCount") <= hits);
        assertTrue("a hit turns the dance to one of animations 73-80 (a miss to 33)", get("bestScore") > 0
                || get("currentPattern") >= 73 && get("currentPattern") <= 80);
        set("roundTimer", 0);
        assertTrue("results", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "collided"), 5000));
        assertTrue("results shown", GameHarness.waitFor(() -> get("introStage") == 5 && get("columnX") == 120, 8000));
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(3);
    }

    @Test
    public void d_targetShooting() {
        startMinigame(4);
        assertTrue("aiming", GameHarness.waitFor(() -> get("levelStep") == 2, 5000));
        int angle = get("aimAngle");
        GameHarness.press(GameHarness.LEFT);
        assertTrue("left turns the aim", get("aimAngle") > angle);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a shot is fired", GameHarness.waitFor(() -> get("missedShots") == 1, 1000));
        // Sixteen enemies cross in about half a minute: the test lets the last spawn be due now.
        set("spawnedEnemies", 16);
        assertTrue("results", GameHarness.waitFor(() -> get("levelStep") == 5 && get("cinematicPhase") == 3
                && get("typeInc") == 120, 20000));
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(4);
    }

    @Test
    public void e_queens() {
        startMinigame(5);
        assertEquals("six by six", 6, get("gridSize"));
        assertTrue("intro texts", GameHarness.waitFor(() -> get("puzzleState") == 1, 3000));
        while (get("puzzleMessageId") <= 1495) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("board", GameHarness.waitFor(() -> get("puzzleState") == 2, 5000));
        // Two queens on a diagonal attack each other (state 2); confirm lifts them again.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        int[][] queens = (int[][]) GameHarness.get(GameCanvas.class, "blockInfo");
        assertEquals("attacked", 2, queens[0][0]);
        assertEquals("attacked", 2, queens[1][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("lifted", 0, queens[0][0] | queens[1][0]);
        // One queen a row, in columns 1, 3, 5, 0, 2 and 4: no two share a line.
        int[] columns = {1, 3, 5, 0, 2, 4};
        for (int row = 0; row < 6; row++) {
            int[] cell = (int[]) GameHarness.get(GameCanvas.class, "cursorCell");
            while (cell[1] < row) {
                GameHarness.press(GameHarness.DOWN);
            }
            while (cell[0] < columns[row]) {
                GameHarness.press(GameHarness.RIGHT);
            }
            while (cell[0] > columns[row]) {
                GameHarness.press(GameHarness.LEFT);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("solved", (Boolean) GameHarness.get(GameCanvas.class, "isWon"));
        assertTrue("result", GameHarness.waitFor(() -> get("puzzleState") == 5, 5000));
        GameHarness.sleep(1100);
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(5);
        assertEquals("solved scores 1", 1, get("minigameScore"));
    }

    @Test
    public void f_aimedShot() {
        startMinigame(2);
        // The player walks to the first free spot; then the gauge sweeps up and down.
        assertTrue("aiming", GameHarness.waitFor(() -> get("sceneType") == 3
                && (Boolean) GameHarness.get(GameCanvas.class, "musicStarted"), 8000));
        // Released while the gauge reads 70 to 85, the shot hits the target.
        assertTrue(GameHarness.waitFor(() -> get("sweepDirection") == 0
                && get("progress") >= 600 && get("progress") <= 650, 4000));
        GameHarness.display().keyPressed(GameHarness.FIRE);
        GameHarness.display().keyReleased(GameHarness.FIRE);
        assertTrue("the shot flies", GameHarness.waitFor(() -> get("sceneType") == 4, 1000));
        int outcome = get("lifeCount");
        assertTrue("shot done", GameHarness.waitFor(() -> get("ammoCount") == 1, 8000));
        assertEquals("a hit scores 3, any other outcome nothing", outcome == 2 ? 3 : 0, get("score"));
        // A game is fifteen shots: the test lets the next one be the last.
        set("ammoCount", 14);
        assertTrue("next shot", GameHarness.waitFor(() -> get("sceneType") == 3
                && (Boolean) GameHarness.get(GameCanvas.class, "musicStarted"), 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("summary", GameHarness.waitFor(() -> get("sceneType") == 6, 8000));
        GameHarness.press(GameHarness.FIRE);
        assertBackInPlay(2);
        assertEquals("the points are the score", get("score"), get("minigameScore"));
    }

    @Test
    public void g_topicQuiz() {
        int right = playQuiz(6, null);
        assertTrue("topic questions", (Boolean) GameHarness.get(GameCanvas.class, "pendingWin"));
        assertEquals(right, get("minigameScore"));
    }
}
