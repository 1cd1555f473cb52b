import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play of the test level. The player walks with the keys and stops at the walls; confirm
 * next to the NPC runs its script: a text box (op 151), then a dialogue (op 154) that steps through
 * its texts and ends in the result panel; walking into the cinematic zone runs script 2, whose op
 * 115 moves a blocker and its tiles and whose op 153 waits while cinematic 1 walks the NPC to its
 * last keyframe and then hands back to the script's next op and the camera back to the player;
 * confirm at a pickup collects it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Actor player;
    static Actor npc;

    @BeforeClass
    public static void startToPlay() {
        GameHarness.startToPlay();
        player = (Actor) GameHarness.get(GameCanvas.class, "player");
        npc = Actor.findById(2);
    }

    static int px() {
        return player.posX + 128 >> 8;
    }

    static int py() {
        return player.posY + 128 >> 8;
    }

    /** Walks the player with short key holds to within 3 pixels of x, y. */
    static void walkTo(int x, int y) {
        for (int n = 0; n < 60 && (Math.abs(x - px()) > 3 || Math.abs(y - py()) > 3); n++) {
            int dx = x - px();
            int dy = y - py();
            boolean horizontal = Math.abs(dx) > 3;
            int d = Math.abs(horizontal ? dx : dy);
            GameHarness.hold(horizontal ? (dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT)
                    : (dy > 0 ? GameHarness.DOWN : GameHarness.UP), d > 40 ? 200 : 60);
        }
    }

    /**
     * Faces the NPC above, lets the player stop and confirms until its script opens the text box.
     * Fire is held until the box has measured its page (maxWait). A release in the first frame after
     * the box has opened comes before that; the script's wait takes it as the last page read and
     * closes the box. Slow frames can hit that frame.
     */
    static void talk() {
        GameHarness.hold(GameHarness.UP, 100);
        GameHarness.sleep(400);
        for (int i = 0; i < 3 && GameCanvas.screenState != 1; i++) {
            GameHarness.display().keyPressed(GameHarness.FIRE);
            GameHarness.waitFor(() -> GameCanvas.screenState == 1 && GameHarness.getInt("maxWait") > 0, 1000);
            GameHarness.display().keyReleased(GameHarness.FIRE);
            GameHarness.sleep(160);
        }
        assertEquals("text box", 1, GameCanvas.screenState);
    }

    static String text() {
        return (String) GameHarness.get(GameCanvas.class, "appTag");
    }

    /** Confirms once the shown text has faded in (400 ms) and waits for the dialogue to show the text. */
    static void confirmUntil(String expected) {
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("text " + expected + ", shown " + text(),
                GameHarness.waitFor(() -> expected.equals(text()), 3000));
    }

    /** Confirms the dialogue's last line, then the result panel it opens, back to the world. */
    static void closeResultPanel() {
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("result panel", GameHarness.waitFor(() -> GameCanvas.screenState == 8, 3000));
        GameHarness.sleep(600);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back in the world", GameHarness.waitFor(() -> GameCanvas.screenState == 0, 3000));
    }

    /** Pixels of the screen row y that are not the colour of pixel (x0, y). */
    static int inkInRow(int x0, int y) {
        int[] row = new int[240];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                .getRGB(row, 0, 240, 0, y, 240, 1);
        int n = 0;
        for (int i = 0; i < 240; i++) {
            n += row[i] != row[x0] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_playerWalksWithTheKeys() {
        assertEquals("world screen", 0, GameCanvas.screenState);
        int x = px();
        int y = py();
        GameHarness.hold(GameHarness.RIGHT, 300);
        assertTrue("walked right", px() > x);
        assertEquals("on the same row", y, py());
        GameHarness.hold(GameHarness.UP, 300);
        assertTrue("walked up", py() < y);
        assertEquals("drawn where it stands (the camera shows the whole map)", px(), player.x);
    }

    @Test
    public void b_aWallStopsThePlayer() {
        GameHarness.hold(GameHarness.RIGHT, 2500);
        int x = px();
        assertTrue("at the wall column (224), at " + x, x < 224 && x > 200);
        // Pushing on bumps the player back and forth but never into the wall.
        GameHarness.display().keyPressed(GameHarness.RIGHT);
        int max = 0;
        for (int i = 0; i < 20; i++) {
            GameHarness.sleep(50);
            max = Math.max(max, px());
        }
        GameHarness.display().keyReleased(GameHarness.RIGHT);
        assertTrue("never inside the wall, at most " + max, max < 224);
        x = px();
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("walks away from the wall", px() < x);
    }

    @Test
    public void c_npcDialogueStepsThroughItsTexts() {
        walkTo(120, 112);
        talk();
        assertEquals("op 151 shows its text", "T5639", text());
        GameHarness.sleep(800);
        assertTrue("the text is painted in the box", inkInRow(3, 271) > 0);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("dialogue screen", GameHarness.waitFor(() -> GameCanvas.screenState == 7, 3000));
        assertTrue("the first line", GameHarness.waitFor(() -> "T5634".equals(text()), 3000));
        assertEquals("the header", "T5633", GameHarness.get(GameCanvas.class, "subtitle"));
        GameHarness.sleep(500);
        assertTrue("the line is painted in the text box", inkInRow(8, 231) > 0);
        confirmUntil("T5635");
        Node dialogue = (Node) GameHarness.get(GameCanvas.class, "assetStore");
        assertEquals("a question with two answers", 2, dialogue.size());
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the answer list", GameHarness.waitFor(() -> GameHarness.getInt("dialogStep") == 2, 2000));
        confirmUntil("T5638");
        assertEquals("the script waits in op 154", 1, GameHarness.getInt("busyCount"));
        closeResultPanel();
        assertTrue("the script has ended",
                GameHarness.waitFor(() -> GameHarness.getInt("busyCount") == 0, 2000));
    }

    @Test
    public void d_theAnswerChosenDecidesTheRating() {
        int best = GameHarness.getInt("choiceC");
        int wrong = GameHarness.getInt("choiceA");
        assertEquals("the first talk rated one answer", 1, best + wrong);
        talk();
        GameHarness.sleep(800);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("dialogue again", GameHarness.waitFor(() -> "T5634".equals(text()), 3000));
        confirmUntil("T5635");
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the answer list", GameHarness.waitFor(() -> GameHarness.getInt("dialogStep") == 2, 2000));
        GameHarness.sleep(300);
        // Answer 0 scores 10 (the best), answer 1 scores -5; the list shows them in shuffled order.
        int[] order = (int[]) GameHarness.get(GameCanvas.class, "order");
        int want = best == 1 ? 1 : 0;
        if (order[0] != want) {
            GameHarness.press(GameHarness.DOWN);
        }
        confirmUntil("T5638");
        assertEquals("the other answer took the other branch", 1, GameHarness.getInt("choiceC"));
        assertEquals(1, GameHarness.getInt("choiceA"));
        assertEquals("its rating", want == 0 ? "T1706" : "T1705",
                GameHarness.get(GameCanvas.class, "message"));
        closeResultPanel();
    }

    @Test
    public void e_cinematicRunsToItsEndAndHandsBackToTheScript() {
        assertEquals("NPC at its record position", 80, npc.posY >> 8);
        assertEquals("the blocker holds its tile", 4, blockerTile(2));
        walkTo(208, 228);
        for (int n = 0; n < 10 && GameCanvas.screenState != 2; n++) {
            GameHarness.hold(GameHarness.DOWN, 150);
        }
        assertTrue("cut-scene screen at " + px() + ", " + py(),
                GameHarness.waitFor(() -> GameCanvas.screenState == 2, 2000));
        assertTrue("the NPC walks between its keyframes",
                GameHarness.waitFor(() -> (npc.posY >> 8) > 90 && (npc.posY >> 8) < 110, 3000));
        assertEquals("op 153 holds the script", 1, GameHarness.getInt("busyCount"));
        assertTrue("the op after it has not run", npc.widget.animation != 3);
        assertTrue("cinematic over", GameHarness.waitFor(() -> GameCanvas.screenState != 2, 5000));
        assertEquals("NPC at the last keyframe", 120, npc.posY >> 8);
        assertEquals("the type-3 track's NPC at its last keyframe", 56, Actor.findById(3).posY >> 8);
        assertTrue("script went on", GameHarness.waitFor(() -> GameHarness.getInt("busyCount") == 0, 2000));
        assertEquals("op 115 frees the blocker's old tile", 0, blockerTile(2));
        assertEquals("and marks its new one", 4, blockerTile(3));
        assertEquals("the op after 153 set the NPC's animation", 3, npc.widget.animation);
        Actor camera = (Actor) GameHarness.get(GameCanvas.class, "cameraActor");
        assertSame("the camera follows the player again", player, camera.target);
        assertTrue("world screen", GameHarness.waitFor(() -> GameCanvas.screenState == 0, 2000));
        int x = px();
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue("control is back", px() < x);
    }

    /** The occupancy bit of the blocker's column (tile 9) in the given row of the 15-tile map. */
    static int blockerTile(int row) {
        return ((byte[]) GameHarness.get(GameCanvas.class, "saveBuffer"))[9 + 15 * row] & 4;
    }

    @Test
    public void f_aPickupIsCollected() {
        Actor pickup = Actor.findById(21);
        walkTo(176, 152);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("collected", GameHarness.waitFor(() -> pickup.hidden, 1000));
        assertEquals("its bit in group 0", 1, ((int[]) GameHarness.get(GameCanvas.class, "equipFlags"))[0] & 1);
        assertEquals("nothing logged", null, GameCanvas.errorLog);
    }

    @Test
    public void g_theLevelCardRaisesTheLevel() {
        walkTo(176, 244);
        walkTo(32, 244);
        walkTo(32, 292);
        assertEquals("script 4: the points climb by 100", 100, Actor.cursorTarget);
        assertTrue("level card", GameHarness.waitFor(() -> GameCanvas.screenState == 9, 5000));
        Widget card = ((Widget[]) GameHarness.get(GameCanvas.class, "widgets"))[18];
        assertTrue("played in, waits for confirm", GameHarness.waitFor(() -> card.animation == 1, 3000));
        GameHarness.sleep(500);
        assertEquals("not raised before confirm", 0, Actor.level);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back in the world", GameHarness.waitFor(() -> GameCanvas.screenState == 0, 3000));
        assertEquals("level raised", 1, Actor.level);
        assertEquals("nothing logged", null, GameCanvas.errorLog);
    }

    @Test
    public void h_theEndingRunsToItsEndAndHandsOnToTheMainMenu() {
        walkTo(176, 292);
        for (int n = 0; n < 10 && GameCanvas.screenState != 27; n++) {
            GameHarness.hold(GameHarness.RIGHT, 150);
        }
        assertEquals("ending screen", 27, GameCanvas.screenState);
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("confirm ends the version text", (Boolean) GameHarness.get(GameCanvas.class, "creditsDone"));
        assertTrue("the player runs out and lands, then waits for confirm",
                GameHarness.waitFor(() -> GameHarness.getInt("endingStep") == 4, 15000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the extras message", GameHarness.waitFor(() -> GameCanvas.gameMode == 26, 5000));
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("main menu", GameHarness.waitForMode(6));
        // Continue reloads the level with the pickup collected (loading step 105).
        GameHarness.choose(94);
        assertTrue("level loaded", GameHarness.waitFor(() -> (Boolean) GameHarness.get(GameCanvas.class, "loadDone"), 20000));
        Actor pickup = Actor.findById(21);
        assertTrue("the collected pickup is taken out (step 105 reads its item row)", pickup == null || pickup.type == -1);
        assertEquals("nothing logged", null, GameCanvas.errorLog);
    }

    @Test
    public void i_theReachOfActorsCountsDistancesFarOnBothAxes() {
        // 30 by 40 pixels (8.8 fixed point) is 50 pixels; the squared term must not overflow.
        int d = Actor.distance(0, 0, 30 << 8, 40 << 8) >> 8;
        assertTrue("distance " + d, d >= 48 && d <= 50);
    }
}
