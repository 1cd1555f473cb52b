/*
 * Brings the MIDlet to the main menu once with sound on, then runs three tests in name order on
 * that one session. They read SoundPlayer's current clip and the canvas's last vibration time
 * through the harness. The second test leaves sound off for the third. setOption reaches the
 * options list from the main menu that the first test stays on, and skips that step when a
 * previous call has already left the list open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound and vibration. The sound question is answered "yes", so the menu music reaches
 * SoundPlayer through Widget's channels; the options then switch sound and vibration off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundVibrationTest {
    @BeforeClass
    public static void startWithSoundOn() {
        GameHarness.start();
        assertTrue("sound question", GameHarness.waitFor(() -> GameCanvas.gameMode == 25, 20000));
        GameHarness.sleep(300);
        // UP moves the selection to yes; fire alone would take the default answer and start with
        // sound off.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("title", GameHarness.waitFor(() -> GameCanvas.gameMode == 3, 20000));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue("main menu", GameHarness.waitForMode(6));
    }

    /** The clip SoundPlayer has started, or -1. */
    static int currentClip() {
        // Read as a Number so the result does not depend on the field's exact integer type.
        return ((Number) GameHarness.get(SoundPlayer.class, "currentSound")).intValue();
    }

    static long lastVibration() {
        return ((Number) GameHarness.get(GameCanvas.class, "lastVibrateTime")).longValue();
    }

    /** From the main menu or the options list, answers the on/off screen of one setting. */
    static void setOption(int setting, int answer) {
        // Reopening the options is skipped when the list (mode 8) is already shown, as it is after
        // an earlier setOption.
        if (GameCanvas.gameMode != 8) {
            GameHarness.choose(68);
            assertTrue("options", GameHarness.waitForMode(8));
        }
        GameHarness.choose(setting);
        assertTrue("on/off screen", GameHarness.waitForMode(11));
        GameHarness.choose(answer);
        assertTrue("back to the options", GameHarness.waitForMode(8));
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
        long before = lastVibration();
        GameCanvas.vibrate(300);
        assertEquals("no vibration while off", before, lastVibration());
        // before was taken while vibration was off, and the direct vibrate call left it unchanged,
        // so any later timestamp can only come from switching vibration on with answer 34.
        setOption(86, 34);
        assertTrue("switching vibration on vibrates once", lastVibration() > before);
    }
}
