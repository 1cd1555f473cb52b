import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * An interruption (another screen shown over the canvas, or the host pausing the MIDlet)
 * suspends the loop and the return resumes it. Exit (EXIT answered "yes" ends the MIDlet) is
 * QuitDialogRulesTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuspendResumeExitTest {
    @BeforeClass
    public static void startToMainMenu() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
    }

    static boolean suspended() {
        return (Boolean) GameHarness.get(GameCanvas.class, "suspended");
    }

    /** True when the loop runs frames during the given time. */
    static boolean framesRun(long ms) {
        int before = GameCanvas.animTick;
        GameHarness.sleep(ms);
        return GameCanvas.animTick != before;
    }

    @Test
    public void a_hideNotifyPausesTheLoopAndShowNotifyResumesIt() {
        Canvas canvas = GameHarness.canvas();
        GameHarness.display().setCurrent(new Form("call"));
        assertTrue("hidden", GameHarness.waitFor(() -> suspended(), 2000));
        GameHarness.sleep(100);
        assertFalse("no frames while hidden", framesRun(300));
        GameHarness.display().setCurrent(canvas);
        assertTrue("shown again", GameHarness.waitFor(() -> !suspended(), 2000));
        assertTrue("frames run again", framesRun(300));
        assertEquals(6, GameCanvas.gameMode);
    }

    @Test
    public void b_pauseAppSuspendsAndStartAppResumes() {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(suspended());
        GameHarness.sleep(100);
        assertFalse("no frames while paused", framesRun(300));
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertFalse(suspended());
        assertTrue("frames run again", framesRun(300));
    }
}
