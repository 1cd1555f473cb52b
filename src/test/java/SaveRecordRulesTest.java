import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Save record rules: loadConfig accepts only a 591-byte "HUHS" record tagged 21. A short record is
 * rejected, the options are reset and a fresh record is written, so New game starts fresh with no
 * game to continue.
 */
public class SaveRecordRulesTest {
    @Test
    public void shortRecordIsRejectedAndReplacedByAFreshOne() throws Exception {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        RecordStore store = RecordStore.openRecordStore("HUHS", true);
        byte[] corrupt = {21, 1, 1, 0, 1, 0, 1, 0};
        if (store.getNumRecords() > 0) {
            store.setRecord(1, corrupt, 0, corrupt.length);
        } else {
            store.addRecord(corrupt, 0, corrupt.length);
        }
        store.closeRecordStore();

        GameHarness.choose(62);
        GameHarness.waitForMode(7);
        byte[] saved = GameHarness.record("HUHS");
        assertEquals("fresh record", 591, saved.length);
        assertEquals("record tag", 21, saved[0]);
        assertEquals("sound reset", 0, saved[2]);
        assertEquals("no game to continue", 0, saved[6]);
        assertFalse("no game to continue", (Boolean) GameHarness.get(GameCanvas.class, "autoPlay"));
        assertFalse("sound reset", (Boolean) GameHarness.get(GameCanvas.class, "soundEnabled"));
    }
}
