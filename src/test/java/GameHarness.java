import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftHUHS the way the host does (MicroEmulator, headless, RMS in memory) and drives it
 * with key presses. The game keeps its state in statics, so each test class runs in its own JVM.
 */
final class GameHarness {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private GameHarness() {
    }

    static void start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GloftHUHS"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Canvas canvas() {
        return (Canvas) display().getCurrent();
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(160);
        display().keyReleased(keyCode);
        sleep(160);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field of GameCanvas (or another class), private ones too. */
    static Object get(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(GameCanvas.class, name)).intValue();
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ms for the condition; true when it holds. */
    static boolean waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(20);
        }
        return c.holds();
    }

    /** Starts the game and waits for the main menu (mode 6). */
    static void startToMainMenu() {
        start();
        if (!waitFor(() -> GameCanvas.gameMode == 25, 20000)) {
            throw new AssertionError("sound question not reached, mode " + GameCanvas.gameMode);
        }
        press(FIRE);
        if (!waitFor(() -> GameCanvas.gameMode == 3, 20000)) {
            throw new AssertionError("title screen not reached, mode " + GameCanvas.gameMode);
        }
        press(Canvas.KEY_NUM5);
        if (!waitFor(() -> GameCanvas.gameMode == 6, 5000)) {
            throw new AssertionError("main menu not reached, mode " + GameCanvas.gameMode);
        }
    }

    /** New game from the main menu with the default name, through the level load into play (mode 15). */
    static void startToPlay() {
        startToMainMenu();
        newGameToPlay();
    }

    /** New game from the main menu, through the level load into play. */
    static void newGameToPlay() {
        sleep(300);
        choose(62);
        waitForMode(7);
        for (int i = 0; i < 3 && !(Boolean) get(GameCanvas.class, "nameEntered"); i++) {
            press(FIRE);
        }
        for (int i = 0; i < 3 && GameCanvas.gameMode == 7; i++) {
            press(SOFT_LEFT);
            sleep(300);
        }
        loadIntoPlay();
    }

    /** Waits for the level load (mode 4) to finish, confirms and waits for play (mode 15). */
    static void loadIntoPlay() {
        if (!waitFor(() -> GameCanvas.gameMode == 4 && (Boolean) get(GameCanvas.class, "loadDone"), 20000)) {
            throw new AssertionError("level not loaded, mode " + GameCanvas.gameMode);
        }
        press(FIRE);
        if (!waitForMode(15)) {
            throw new AssertionError("play not reached, mode " + GameCanvas.gameMode);
        }
    }

    /** The main menu's unlock key sequence, 6 2 4 4 2. */
    static void unlock() {
        for (int key : new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM2}) {
            press(key);
        }
    }

    /** Holds a key down for ms, then releases it. */
    static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(100);
    }

    /** Waits up to 5 s for gameMode to become mode, then lets its panel open; true when it did. */
    static boolean waitForMode(int mode) {
        boolean reached = waitFor(() -> GameCanvas.gameMode == mode, 5000);
        sleep(300);
        return reached;
    }

    /** Text id of the list item under the cursor. */
    static int item() {
        return ((int[]) get(GameCanvas.class, "itemFlags"))[getInt("cursor")] & 0xfffffff;
    }

    /** Moves the cursor the short way round the current list to the item textId and selects it. */
    static void choose(int textId) {
        int[] items = (int[]) get(GameCanvas.class, "itemFlags");
        int count = getInt("menuCount");
        int down = 0;
        while (down < count && (items[(getInt("cursor") + down) % count] & 0xfffffff) != textId) {
            down++;
        }
        boolean vertical = getInt("menuOrientation") == 1;
        for (int i = 0; i < 30 && item() != textId; i++) {
            press(down <= count / 2 ? (vertical ? DOWN : RIGHT) : (vertical ? UP : LEFT));
        }
        if (item() != textId) {
            throw new AssertionError("no item " + textId + " in the list of mode " + GameCanvas.gameMode);
        }
        press(FIRE);
    }

    /** Record 1 of the RMS store name, or null when the store has none. */
    static byte[] record(String name) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
    }
}
