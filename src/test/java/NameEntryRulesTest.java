import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Name entry rules (character select, mode 7): the first letter key replaces the default name;
 * repeated presses of one key cycle its letters and a pause commits the letter; a letter after the
 * first is lower case; back deletes the last letter; the name stops at six letters; select accepts
 * the typed name once its prompt is shown, and play starts with that name saved.
 */
public class NameEntryRulesTest {
    private static String name() {
        return (String) GameHarness.get(GameCanvas.class, "charName");
    }

    @Test
    public void multiTapLettersDeleteCapAndConfirm() {
        GameHarness.startToMainMenu();
        GameHarness.sleep(300);
        GameHarness.choose(62);
        assertTrue("character select", GameHarness.waitForMode(7));
        for (int i = 0; i < 3 && !(Boolean) GameHarness.get(GameCanvas.class, "nameEntered"); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("name entry", (Boolean) GameHarness.get(GameCanvas.class, "nameEntered"));
        // Key 2 holds A, B, C: the key that clears the default name also starts its first letter.
        for (int i = 0; i < 2 && (Boolean) GameHarness.get(GameCanvas.class, "hasInput"); i++) {
            GameHarness.press('2');
        }
        assertEquals("default name cleared", "", name());
        GameHarness.press('2');
        GameHarness.sleep(1000);
        assertEquals("second press of key 2, committed after the pause", "B", name());
        GameHarness.press('3');
        GameHarness.press('2');
        assertEquals("another key commits the pending letter, in lower case", "Bd", name());
        GameHarness.sleep(1000);
        assertEquals("Bda", name());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("back deletes the last letter", "Bd", name());
        for (int i = 0; i < 6; i++) {
            GameHarness.press(i % 2 == 0 ? '4' : '5');
        }
        GameHarness.sleep(1000);
        assertEquals("six letters at most", "Bdgjgj", name());
        // The prompt reveals the typed name; select accepts it only when the reveal is done.
        for (int i = 0; i < 5 && GameCanvas.gameMode == 7; i++) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.sleep(300);
        }
        GameHarness.loadIntoPlay();
        assertEquals("no exception logged on the way", null, GameCanvas.errorLog);
        assertEquals("typed name kept", "Bdgjgj", name());
        assertEquals("typed name saved", "Bdgjgj", new String(GameHarness.record("HUHS"), 585, 6));
    }
}
