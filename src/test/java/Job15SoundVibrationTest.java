import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: sound and vibration. The sound question is answered "yes", so the menu music starts
 * through Widget's channels and SoundPlayer; the options then switch sound and vibration off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job15SoundVibrationTest {
    @BeforeClass
    public static void startWithSoundOn() {
        GameHarness.start();
        assertTrue("sound question", GameHarness.waitFor(() -> GameCanvas.gameMode == 25, 20000));
        GameHarness.sleep(400);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("title", GameHarness.waitFor(() -> GameCanvas.gameMode == 3, 20000));
        GameHarness.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameMode == 6, 5000));
        GameHarness.sleep(300);
    }

    static int currentClip() {
        return ((Number) GameHarness.get(SoundPlayer.class, "currentSound")).intValue();
    }

    static int item() {
        return ((int[]) GameHarness.get(GameCanvas.class, "itemFlags"))[GameHarness.getInt("cursor")] & 0xfffffff;
    }

    static void choose(int textId) {
        for (int i = 0; i < 14 && item() != textId; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(textId, item());
        GameHarness.press(GameHarness.FIRE);
    }

    /** Options (mode 8), then the on/off screen (mode 11) of one setting, answered with item on/off. */
    static void setOption(int settingId, int answerId) {
        if (GameCanvas.gameMode != 8) {
            choose(68);
            assertTrue("options", GameHarness.waitFor(() -> GameCanvas.gameMode == 8, 5000));
            GameHarness.sleep(300);
        }
        choose(settingId);
        assertTrue("on/off screen", GameHarness.waitFor(() -> GameCanvas.gameMode == 11, 5000));
        GameHarness.sleep(300);
        for (int i = 0; i < 3 && item() != answerId; i++) {
            GameHarness.press(answerId == 34 ? GameHarness.UP : GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back to options", GameHarness.waitFor(() -> GameCanvas.gameMode == 8, 5000));
        GameHarness.sleep(300);
    }

    @Test
    public void a_soundOnPlaysTheMenuMusicAndAClickDoesNotCutIt() {
        assertTrue((Boolean) GameHarness.get(GameCanvas.class, "soundEnabled"));
        assertEquals("menu music (clip 0)", 0, currentClip());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("a click does not cut off clips 0-6", 0, currentClip());
    }

    @Test
    public void b_soundOffStopsTheMusicAndSilencesClicks() {
        setOption(29, 35);
        assertFalse((Boolean) GameHarness.get(GameCanvas.class, "soundEnabled"));
        assertEquals("music stopped", -1, currentClip());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.UP);
        assertEquals("no click with sound off", -1, currentClip());
    }

    @Test
    public void c_vibrationOffSuppressesVibrate() {
        setOption(86, 35);
        long before = ((Number) GameHarness.get(GameCanvas.class, "lastVibrateTime")).longValue();
        GameCanvas.vibrate(300);
        assertEquals("no vibration while off", before,
                ((Number) GameHarness.get(GameCanvas.class, "lastVibrateTime")).longValue());
        setOption(86, 34);
        assertTrue("switching vibration on vibrates once",
                ((Number) GameHarness.get(GameCanvas.class, "lastVibrateTime")).longValue() > before);
    }
}
