/*
 * Runs a MIDP game loop in which run() re-posts itself through Display.callSerially. Each pass
 * forces a synchronous repaint, applies any queued mode switch through handleState, advances
 * timers and widgets, and sleeps out the rest of the frame budget. Key callbacks only accumulate
 * bitmasks; paint() latches them once per frame so the input query methods see a stable snapshot.
 * Beside the loop sit 8.8 fixed-point and table-driven trigonometry helpers, and an archive reader
 * that indexes entries from a resource stream and decodes LZMA-compressed blocks. Almost all state
 * is static, so the whole engine is shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// A Canvas subclass that drives the game loop through Display.callSerially,
// with timing, input and painting state handled here.
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    // ---- Mode / state machine ----
    private static int previousMode;
    // Current top-level screen / menu state
    public static int gameMode;
    /**
     * Mode that run() switches to when modeChangePending is set; reset to -1 once the switch is
     * applied.
     */
    private static int nextMode;
    /**
     * Set to request a switch; run() handles it only after the current frame has been painted.
     */
    private static boolean modeChangePending;
    /**
     * Set after a switch so that run() re-enters the new mode with handleState(0) and zeroed
     * counters.
     */
    private static boolean rewindMode;
    /**
     * Counts run() passes since the current mode was entered.
     */
    public static int animTick;
    /**
     * Milliseconds since the current mode was entered, summed from the clamped frameDelta.
     */
    private static int elapsedTicks;

    private static int[][] gridValues;
    private static int[][] layoutValues;
    private static String[] texts;
    private static byte[] dataBytes;
    private static byte[] extraBytes;

    // ---- Soft-key state ----
    private static int frameCounter2;
    /**
     * Saved and restored around the temporary soft-key override in paint().
     */
    private static int lastHover;
    private static boolean paused3;

    /**
     * Set to 3 by run() when one of the checked key releases arrives during the choice screen.
     */
    private static int fadeAlpha;
    private static BitmapFont titleFont;
    private static BitmapFont bodyFont;
    private static BitmapFont smallFont;
    private static Actor[] actors;
    /**
     * While true, run() drives updateTransition and paint() draws the bar screen instead of the
     * normal soft keys.
     */
    private static boolean hasChoice;
    private static boolean isPendingAction;
    private static String statusText;
    private static Image backgroundImage;
    private static byte[] stateBytes;
    private static Widget[] widgets;
    public static int offsetX;
    public static int offsetY;
    private static Actor[] actorQueue;
    private static Actor[] actorPool;
    private static Actor[] actorCache;
    private static int listIndex;
    private static int listSize;
    private static int listOffset;
    private static short[] shortTable;
    private static byte[] flagBytes;
    private static boolean[] flags;
    private static Actor focusActor;
    private static String titleText;
    private static Image overlayImage;
    private static byte[] saveBytes;
    public static int currentLevel;
    public static int currentStage;
    private static boolean[] unlocked;
    private static Actor[] actorSlots;
    private static Actor[] actorBuffer;
    private static Actor selectedActor;
    public static boolean optionEnabled;
    static Actor sharedActor;
    private static int[][] pathTable;
    private static Layer[] layers;
    static Actor[] sceneActors;
    static int[][] sceneTable;
    private static String messageText;
    private static byte languageIndex;
    private static int delayFrames;
    private static Image[] images;
    public static BitmapFont[] sprites2;
    private static String versionText;
    /**
     * run() reacts to key releases on the choice screen only when this is 0; paint() reverses the
     * bar direction when it is negative.
     */
    private static int renderPhase;
    /**
     * Together with debug, this gates the choice-screen redraw so that the bar is not repainted
     * every frame.
     */
    private static boolean needsRedraw;

    // Shared Graphics contexts
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;

    static boolean suspended;     // loop paused flag
    /**
     * Loop status: run() keeps rescheduling itself only while this is non-negative, and any caught
     * exception sets it to -1.
     */
    static int lastRoom;

    // Timing
    private static long currentTime;      // current frame time (ms)
    private static boolean debug;         // forces full screen redraw

    // ---- Screen dimensions ----
    static int screenWidth = 240;
    static int screenHeight = 320;

    // Loop control
    private static Display display;
    private static boolean painting;      // true while paint() is executing
    private static MIDlet midlet;

    // ---- Target frame delay in ms. ----
    private static int frameDelay = 40;
    /**
     * Start time of the current frame window; run() measures the work time from here to decide how
     * long to sleep.
     */
    private long lastFrameTime;           // wall clock for sleep
    // Fixed sleep override: negative uses frameDelay, 0 yields
    private static int lastTouch = -1;
    /**
     * Always between 0 and 1000 after paint() clamps it.
     */
    static int frameDelta;                // elapsed ms since last frame
    private static long prevTime;         // previous frame time (ms)
    /**
     * Running sum of frameDelta; it can wrap after about 24 days of accumulated frames.
     */
    private static int totalMillis;
    private static int frameCount2;

    // ---- Input tracking (one bit per mapped key) ----
    private static int pressedBits;      // latched key-down bits of the frame
    private static int fireBits;         // latched key-up bits of the frame
    private static int heldBits;         // latched held state of the frame
    // Held state: bit is set on key-down, cleared on key-up
    private static int releasedBits;
    private static int newPressBits;     // bits set on key-down since last paint
    private static int newReleaseBits;   // bits set on key-up since last paint
    private static int holdTicks;

    /**
     * Maps Integer key codes to Integer bit indexes; it is checked before defaultKeyMap.
     */
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    /**
     * Only bits 0 to 23 are scanned by the highest-bit queries.
     */
    private static int GC_BIT_COUNT = 24;
    /**
     * 1.0 in 8.8 fixed point; half of it (128) is the rounding bias used by the fixed-point
     * helpers.
     */
    private static int fixedOne = 256;

    // ---- Random number generator ----
    private static Random random;
    /**
     * Quarter-wave table indexed from 0 to angle90 inclusive, so it needs angle90 + 1 entries.
     */
    private static int[] sineTable;

    // ---- Angle constants (derived from angleScale) ----
    private static int angle90 = 90 * angleScale / 360;
    private static int angle180 = 180 * angleScale / 360;
    private static int angle270 = 270 * angleScale / 360;
    private static int angle360 = 360 * angleScale / 360;

    // ---- Archive reading state ----
    private static String archiveName;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] sourceBytes;
    /**
     * Start offset inside sourceBytes when the archive is read from memory (sourceType 3).
     */
    private static int sourceOffset;
    private static int bytesRead;
    /**
     * End offset used to size the last entry's value list.
     */
    private static short archiveEnd;
    private static int[] entryValues;
    private static short entryCount;
    /**
     * Start offset of each entry; the difference between neighbours gives an entry's value count.
     */
    private static short[] entryOffsets;
    private static int currentEntry;
    /**
     * Selects the range-decoder path in readBlock instead of a plain byte copy.
     */
    private static boolean compressed;

    // ---- Cache and decompression state ----
    private static byte[][] cache;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long code;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] bitModels;

    /**
     * When true, paint() draws into offscreenImage if hasOffscreenBuffer() reports one, and then
     * blits it.
     */
    private static boolean useBuffer = true;
    private static boolean bufferDrawn;
    /**
     * paint() reads colorTable2[1][4] as a one-frame flag: when it is nonzero the blit is skipped,
     * and it is always reset to 0.
     */
    static int[][] colorTable2;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int effectTimer;

    /**
     * Proceeds only while lastRoom is negative, so a running loop is never started twice. Setting
     * lastRoom to 0 is what lets run() keep going.
     */
    protected final void startLoop() {
        if (lastRoom >= 0) return;
        screenWidth = 240;
        screenHeight = 320;

        // Initialize random generator
        long now = System.currentTimeMillis();
        // The generator is reseeded from the clock on every start instead of being replaced, so
        // existing references to random stay valid.
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }

        lastRoom = 0;
        if (display != null) {
            // Without a Display nothing schedules run(), so the loop does not start until display
            // is set.
            display.callSerially(this);
        }
    }

    /**
     * Despite its name, this suspends the loop: it sets suspended, which makes run() idle and
     * paint() return early, and pauses all widgets. Repeated calls do nothing.
     */
    protected static void startEngine() {
        if (!suspended) {
            suspended = true;
            Widget.pauseAll();
        }
    }

    /**
     * Resetting currentTime, prevTime and lastFrameTime to now makes the first frameDelta after a
     * pause close to 0, not the length of the pause. debug forces a full redraw, and clearing
     * input discards keys pressed while suspended.
     */
    protected final void resumeLoop() {
        if (suspended) {
            long now = System.currentTimeMillis();
            currentTime = now;
            prevTime = now;
            lastFrameTime = now;
            suspended = false;
            enterFullScreen();
            debug = true;
            // When paint() is already running, a second repaint request is skipped; the next run()
            // pass repaints anyway.
            if (!painting) {
                this.repaint();
            }
            clearInputState();
        }
    }

    /**
     * Later frames read these values, so layout follows the new canvas size after a rotation or a
     * full-screen change.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void enterFullScreen() {
        this.setFullScreenMode(true);

        // Make this canvas current if it is not yet on screen
        if (display != null) {
            if (display.getCurrent() != this) {
                display.setCurrent(this);
            }
        }
    }

    /**
     * One loop step per call. serviceRepaints() makes paint() finish before the state logic runs,
     * and the method re-posts itself at the end. When lastRoom is negative, or any exception
     * escapes, it falls through to drop the cache and destroy the MIDlet.
     */
    public final void run() {
        try {
            // Clears a painting flag that could be left set if paint() threw before resetting it,
            // so that later paints are not skipped.
            painting = false;
            if (lastRoom >= 0) {
                if (!suspended) {
                    this.repaint();
                    this.serviceRepaints();

                    // Order matters: handleState(3) runs while gameMode still holds the outgoing
                    // mode, and the new mode is only entered via rewindMode in the same pass.
                    if (modeChangePending) {
                        handleState(3);
                        modeChangePending = false;
                        rewindMode = true;
                        previousMode = gameMode;
                        gameMode = nextMode;
                        nextMode = -1;
                    }

                    if (rewindMode) {
                        rewindMode = false;
                        animTick = 0;
                        handleState(0);
                        elapsedTicks = 0;
                    }

                    if (hasChoice) {
                        int navKey;
                        // highestPressedBit() reads the key-up latch, so this fires on the release
                        // of mapped bit 18, 5 or 11, and only when renderPhase is 0.
                        if (renderPhase == 0 && ((navKey = highestPressedBit()) == 18 || navKey == 5 || navKey == 11)) {
                            fadeAlpha = 3;
                            isPendingAction = true;
                        }
                        updateTransition(true);

                        // updateTransition may clear hasChoice; input is then cleared so the
                        // closing key press does not leak into the next handleState(1).
                        if (!hasChoice) {
                            clearInputState();
                            handleState(1);
                        }
                    } else {
                        // Outside the choice screen, sprites2 entries 2 and 1 are deactivated
                        // every frame before normal update.
                        if (sprites2 != null) {
                            if (sprites2[2] != null) sprites2[2].active = false;
                            if (sprites2[1] != null) sprites2[1].active = false;
                        }
                        handleState(1);
                    }

                    animTick++;
                    elapsedTicks += frameDelta;

                    Widget.updateAll();

                    // A pending value other than -1 on channel 0 causes it to be stopped, reloaded
                    // and restarted within the same frame.
                    if (Widget.pending(0) != -1) {
                        Widget.stop(0);
                        Widget.load(0);
                        Widget.start(0);
                    }

                    debug = false;

                    // Sleep for remaining frame budget
                    long frameEnd = System.currentTimeMillis();
                    // Clamping guards against the clock moving backwards, so the elapsed time
                    // below is never negative.
                    lastFrameTime = Math.min(lastFrameTime, frameEnd);
                    if (lastTouch >= 0) {
                        if (lastTouch == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastTouch);
                        }
                    } else {
                        // Example: with frameDelay 40 and 15 ms of work, it sleeps 25 ms. With 55
                        // ms of work the result is negative and it sleeps the 1 ms minimum, so
                        // other threads still get time.
                        long sleepMs = frameDelay - (frameEnd - lastFrameTime);
                        Thread.sleep(Math.max(1L, sleepMs));
                    }

                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended it only polls every millisecond and keeps lastFrameTime from
                    // running ahead of the clock.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            lastRoom = -1;
        }
        // Clean up resource cache
        cache = null;
        midlet.notifyDestroyed();
    }

    /**
     * The painting flag blocks re-entrant calls. All key bits gathered since the last paint are
     * moved into the per-frame latches before any drawing, and the timers are then advanced.
     */
    public final void paint(Graphics g) {
        if (suspended || painting) {
            return;
        }
        painting = true;

        // Latch the bits accumulated by the key callbacks so the game code
        // sees a stable snapshot for the entire frame.
        pressedBits = newPressBits;
        fireBits = newReleaseBits;
        // heldBits copies the live held mask, so a key pressed and released within one frame
        // appears only in pressedBits and fireBits.
        heldBits = releasedBits;
        newPressBits = 0;
        newReleaseBits = 0;

        // holdTicks blocks input for a time span. It is reduced by the previous frame's
        // frameDelta, because frameDelta is recomputed below. Integer.MAX_VALUE means it never
        // runs out.
        if (holdTicks > 0) {
            // Count down the hold time and clear input while it runs.
            if (holdTicks != Integer.MAX_VALUE) holdTicks -= frameDelta;
            clearInputState();
        }

        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - prevTime);
        // Clamp on timer wrap or long pauses
        if (frameDelta < 0) frameDelta = 0;
        // The cap keeps a long stall, such as a slow frame or a clock jump, from pushing timers
        // forward by more than one second.
        if (frameDelta > 1000) frameDelta = 1000;
        prevTime = currentTime;
        totalMillis += frameDelta;
        frameCount2++;

        try {

        if (useBuffer && hasOffscreenBuffer()) {
            // Draw into the offscreen buffer.
            screenGraphics = activeGraphics = offscreenGraphics;
        } else {
            // Fallback: draw directly to the canvas Graphics.
            activeGraphics = g;
            screenGraphics = g;
        }

        if (hasChoice) {
            // The choice screen is only redrawn when something requested it, which saves work
            // while the screen is static.
            if (needsRedraw || debug) {

                handleState(2);

                // Bar whose height follows the widget's scroll position
                widgets[0].update();
                int scrollPos = widgets[0].scrollPos;
                int lastItem = widgets[0].getItemCount() - 1;
                int line = widgets[0].content.lineAt(widgets[0].contentId, scrollPos);
                int lineHeight = widgets[0].content.lineHeight(line);
                int lineTop = widgets[0].content.lineTop(line);
                // A negative renderPhase reverses the fill, so the bar shrinks as the scroll
                // position grows.
                if (renderPhase < 0) {
                    scrollPos = lastItem - scrollPos;
                }
                // An empty list would divide by zero; forcing 1/1 draws the bar at full height.
                if (lastItem == 0) {
                    scrollPos = 1;
                    lastItem = 1;
                }
                // Example: lineHeight 20, scrollPos 3 and lastItem 4 give fillHeight 15, and fillY
                // is centerY + lineTop + 2, which centres the fill in the line.
                int fillHeight = lineHeight * scrollPos / lastItem;
                int centerY = screenHeight >> 1;
                int fillY = centerY + lineTop + ((lineHeight - fillHeight) >> 1);
                // The clip confines versionText to the filled strip, so only the part of the text
                // inside the bar becomes visible.
                setClipRegion(screenGraphics, 0, fillY, screenWidth, fillHeight);
                sprites2[3].setPalette(0);
                sprites2[3].drawString(screenGraphics, versionText, screenWidth >> 1, 190, 3);

                // Restore full-screen clip before paintSoftKeys().
                setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);

                int markState = getCursorCenterX();
                drawSideMarkers(0, centerY + markState);

                // Soft-key bar with temporary settings.
                int savedChoice = frameCounter2;
                int savedCursor = lastHover;
                boolean savedRewind = paused3;
                setSoftKeys(-1, -3, true);
                paintSoftKeys();
                setSoftKeys(savedCursor, savedChoice, savedRewind);

                needsRedraw = false;
            }
        } else {
            handleState(2);

            // While delayFrames is positive, the normal soft-key bar is not drawn.
            if (delayFrames <= 0) {
                paintSoftKeys();
            }
        }

            // Blit buffer to screen if the offscreen path was used.
            if (useBuffer && bufferDrawn) {
                boolean convertColors = false;
                if (colorTable2[1][4] != 0) {
                    convertColors = true;
                }
                colorTable2[1][4] = 0;

                if (hasOffscreenBuffer()) {
                    if (!convertColors) {
                        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // effectTimer is reset whenever a buffer exists, even on a frame whose blit
                    // was skipped.
                    effectTimer = 0;
                }
            }
        } catch (Exception e) {
            // A drawing failure does not throw out of paint(); the negative lastRoom makes the
            // next run() pass shut down.
            lastRoom = -1;
        }


        painting = false;
    }

    // ---- Key-event callbacks ----

    protected final void keyPressed(int keyCode) {
        // Unmapped keys map to bit 0. newPressBits records the edge until the next paint, and
        // releasedBits is the live held mask.
        int bit = 1 << (getKeyMapping(keyCode));
        newPressBits |= bit;
        releasedBits |= bit;
    }

    /**
     * Setting the release edge and clearing the held bit are both needed: the first lets a quick
     * tap be seen, and the second ends the hold.
     */
    protected final void keyReleased(int keyCode) {
        int bit = 1 << (getKeyMapping(keyCode));
        newReleaseBits |= bit;
        releasedBits &= ~bit;
    }

    /**
     * Any existing entry for the key is replaced, so a key code maps to at most one bit; varArgs
     * is not read.
     */
    private static void putKeyMapping(boolean varArgs, int key, int action) {
        Integer k = new Integer(key);
        // Remove existing entry if present
        Integer existing = (Integer) keyMap.get(k);
        if (existing != null) {
            keyMap.remove(k);
        }
        keyMap.put(k, new Integer(action));
    }

    /**
     * Lookup order is keyMap, then defaultKeyMap, then 0. A null keyMap returns 0 before
     * defaultKeyMap is consulted.
     */
    private static byte getKeyMapping(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMap == null) {
        	return 0;
        }
        Integer val = (Integer) keyMap.get(key);
        if (val != null) {
            return val.byteValue();
        }
        val = (Integer) defaultKeyMap.get(key);
        if (val != null) {
            return val.byteValue();
        }
        return 0;
    }

    /**
     * Clears both the latched and the pending masks, so nothing from before this call appears in
     * the next frame.
     */
    public static void clearInputState() {
        pressedBits = 0;
        fireBits = 0;
        heldBits = 0;
        releasedBits = 0;
        newPressBits = 0;
        newReleaseBits = 0;
    }

    // ---- Input-state accessors ----
    //
    // These functions read the bitmasks latched once per frame in paint().

    /** Returns the bit index of the highest set bit in the held state, or -1. */
    public static int highestHeldBit() {
    	// Scans from bit 23 down, so when several keys are held the highest mapped index wins.
    	int bit = GC_BIT_COUNT;
        while (--bit >= 0) {
            if ((heldBits & (1 << bit)) != 0) return bit;
        }
        return -1;
    }

    /** Returns true if bit {@code bit} is set in held state. */
    public static boolean isBitSet(int bit) {
        return (heldBits & (1 << bit)) != 0;
    }

    /** Returns the bit index of the highest set bit in the pressed state, or -1. */
    public static int highestFireBit() {
        // The zero check skips the scan on the common no-input frame.
        if (pressedBits == 0) return -1;
    	int bit = GC_BIT_COUNT;
        while (--bit >= 0) {
            if ((pressedBits & (1 << bit)) != 0) return bit;
        }
        return -1;
    }

    /** Returns the bit index of the highest set bit in the released state, or -1. */
    private static int highestPressedBit() {
        // Reads fireBits, the key-up latch, despite its name.
        if (fireBits == 0) return -1;
    	int bit = GC_BIT_COUNT;
        while (--bit >= 0) {
            if ((fireBits & (1 << bit)) != 0) return bit;
        }
        return -1;
    }

    /** Returns true if bit {@code bit} is set in pressed state. */
    public static boolean isPressedBit(int bit) {
        return (pressedBits & (1 << bit)) != 0;
    }

    /** Returns true if bit {@code bit} is set in released state. */
    public static boolean isFireBit(int bit) {
        return (fireBits & (1 << bit)) != 0;
    }

    // ========================================================================
    //  Fixed-point math (8.8 format, fixedOne = 256)
    // ========================================================================

    /** Convert 8.8 fixed-point to integer, rounding to nearest. */
    static final int fixedToInt(int fixed) {
        // Example: 384 (1.5) becomes (384 + 128) >> 8 = 2, and 320 (1.25) becomes 1.
        return (fixed + (fixedOne >> 1)) >> 8;
    }

    /** Integer log2 of a value. */
    static final int log2Floor(int value) {
        // Counts right shifts until the value drops to 1 or less. Example: 10 gives 3, since 10, 5
        // and 2 are each above 1. Zero or negative input gives 0.
        int bits = 0;
        while ((value >> bits) > 1) {
            bits++;
        }
        return bits;
    }

    /** Returns a random integer in the range [min, max). */
    static int randomRange(int min, int max) {
        // Example: randomRange(3, 7) takes a non-negative value modulo 4 and returns 3 to 6. When
        // min equals max, it returns max without drawing a number.
        if (max != min) {
            int val = random.nextInt();
            if (val < 0) val = -val;
            return min + (val % (max - min));
        }
        return max;
    }

    // ---- Sine table lookup ----

    /**
     * Returns the sine of an angle index, read from the quarter-wave
     * table using quadrant symmetry.
     */
    private static int sineValue(int degree) {
        // The absolute value is taken first, then the angle is masked into one turn and folded
        // into the first quadrant to index the table.
        if (degree < 0) {
            degree = -degree;
        }
        // Example with angleScale 256: angle90 is 64, so an angle of 100 mirrors to index 28 and
        // an angle of 200 mirrors to index 72 - 64 = 8.
        int angle = degree & (angle360 - 1);
        if (angle <= angle90) {
            return sineTable[angle];
        }
        if (angle < angle180) {
            int mirror = (angle180 - angle);
            return -sineTable[mirror];
        }
        if (angle <= angle270) {
            int mirror = (angle - angle180);

            return -sineTable[mirror];
        }
        int mirror = angle360 - angle;
        return sineTable[mirror];
    }

    /**
     * Returns cos(angle) / sin(angle) scaled by 256, or Integer.MAX_VALUE
     * when the sine is zero.
     */
    private static int tangentValue(int degree) {
        int sin = sineValue(degree);
        // Integer.MAX_VALUE is a sentinel that keeps the division from failing at angles where the
        // sine table gives 0.
        if (sin == 0) return Integer.MAX_VALUE;
        // When degree is above angle90 the argument is negative; sineValue turns it positive
        // before the lookup.
        int cosVal = sineValue(angle90 - degree); // cos(d) via complementary angle
        return (cosVal << 8) / sin;
    }

    /**
     * Finds the angle in [from, to) whose ratio range holds {@code target};
     * otherwise returns angle90, angle270 or 0 depending on the bounds.
     */
    private static int findAngleIndex(int from, int to, int target) {
        // A linear scan that calls tangentValue twice per step. It matches when target lies
        // between consecutive ratios, lower bound inclusive.
        for (int i = from; i < to; i++) {
            if (tangentValue(i) <= target && target < tangentValue(i + 1)) {
                return i;
            }
        }
        // The fallback is chosen from the bounds alone: a range touching angle90 gives angle90,
        // otherwise one touching angle270 gives angle270, and otherwise 0.
        if (from != angle90 && to != angle90) {
            if (from != angle270 && to != angle270) {
                return 0;
            }
            return angle270;
        }
        return angle90;
    }

    /**
     * Returns true if two axis-aligned bounding boxes overlap.
     * Each box is defined by its min/max coordinates.
     *
     * @return true if boxes overlap, false if they don't.
     */
    static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
                                 int bx1, int by1, int bx2, int by2) {
        // Edges are inclusive, so boxes that only touch, such as ax2 = 10 and bx1 = 10, count as
        // overlapping.
        if ((bx1 > ax2) || (ax1 > bx2)
            || (by1 > ay2) || (ay1 > by2))
            return false;
        return true;
    }

    /**
     * Same as the 8-arg version but boxes are passed
     * as int[4] = {minX, minY, maxX, maxY}.
     */
    static boolean boundsOverlap(int[] a, int[] b) {
        // Indexes 0 and 2 are x bounds and 1 and 3 are y bounds, compared in the same inclusive
        // way as rectsOverlap.
        if ((b[0] > a[2]) || (a[0] > b[2])
            || (b[1] > a[3]) || (a[1] > b[3]))
            return false;
        return true;
    }

    /** Multiplies two 8.8 fixed-point values, rounding to nearest. */
    static int fixedMul(int a, int b) {
        // The long product avoids overflow before the shift. Example: 384 × 512 = 196608, and
        // adding 128 then shifting gives 768, which is 1.5 × 2.0 = 3.0.
        long product = (long) a * b + (fixedOne >> 1) >> 8;
        return (int) product;
    }

    /** Divides two 8.8 fixed-point values, rounding to nearest. */
    static int fixedDiv(int a, int b) {
        // Shifting one extra bit, adding 1 and halving rounds to nearest. Example: 256 / 512 gives
        // 256, plus 1 is 257, and >> 1 gives 128, which is 0.5.
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }

    // ---- Archive reading ----

    /**
     * Reads one archive entry. Compressed entries carry LZMA-style
     * properties and the unpacked size in a 13-byte header and are decoded
     * with a range coder; returns null if decoding fails.
     */
    private static byte[] readBlock(int index) {
        // On any exception in the compressed path, data stays null and bytesRead is not advanced.
        int size = entrySize(index);
        byte[] data = null;
        if (compressed) {
            try {
                // One spare byte is allocated past the packed data; it is set to 0xFF below so the
                // range coder has a byte to read if it normalises past the end.
                byte[] packed = new byte[size + 1];
                readFully(resourceStream, packed, 0, size);
                int outSize = 0;
                for (int i = 0; i < 4; i++) {
                    // Bytes 5 to 8 of the header hold the unpacked size, least significant byte
                    // first. Bytes 1 to 4 are skipped, and decoding starts after the 13-byte
                    // header.
                    outSize += (packed[i + 5] & 0xff) << (i << 3);
                }
                // The properties byte packs (posBits × 5 + literalPosBits) × 9 +
                // literalContextBits. Example: 93 gives posBits 2, literalPosBits 0 and
                // literalContextBits 3, so modelCount is 1846 + 6144 = 7990.
                int props = packed[0] & 0xff;
                int posBits = props / 45;
                int rest = props % 45;
                int literalPosBits = rest / 9;
                int literalContextBits = rest % 9;
                int modelCount = 1846 + (768 << literalContextBits + literalPosBits);
                outputBuffer = new byte[outSize];
                bitModels = new short[modelCount];
                int modelBytes = modelCount << 1;
                int neededModels = 1846 + (768 << literalContextBits + literalPosBits);
                short[] models = bitModels;
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int pos = 0;
                int posMask = (1 << posBits) - 1;
                int literalPosMask = (1 << literalPosBits) - 1;
                if (modelBytes >= neededModels << 1) {
                    for (int i = 0; i < neededModels; i++) {
                        // 1024 is half of the 2048 probability scale, so every bit starts out
                        // equally likely.
                        models[i] = 1024;
                    }
                    inputBuffer = packed;
                    inputLength = packed.length;
                    inputPos = 13;
                    code = 0L;
                    range = 4294967295L;
                    packed[inputLength - 1] = -1;
                    // The first five input bytes prime the 32-bit code register. range starts at
                    // its maximum, 2^32 − 1.
                    for (int i = 0; i < 5; i++) {
                        code = code << 8 | inputBuffer[inputPos++] & 0xff;
                    }
                    while (pos < outSize) {
                        int posState = pos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // Literal
                            int probs = 1846 + 768 * (((pos & literalPosMask) << literalContextBits)
                                    + ((prevByte & 0xff) >> 8 - literalContextBits));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // After a match, the literal is decoded against the byte at distance
                            // rep0, bit by bit from its top, until a decoded bit differs. From
                            // then on it continues as a plain 8-bit tree.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[pos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probs + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(probs + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(probs + symbol)) < 256) {}
                                prevByte = symbol & 0xff;
                            }
                            outputBuffer[pos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int length;
                        if (decodeBit(state + 192) == 1) {
                            // Repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A zero here is a one-byte repeat at distance rep0, which needs
                                // no length decoding.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[pos - rep0] & 0xff;
                                    outputBuffer[pos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                // Picking rep1, rep2 or rep3 moves that distance to the front and
                                // shifts the others back, keeping the four most recent distances
                                // in use order.
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            length = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // New match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            length = decodeLength(818, posState);
                            int slot;
                            // The distance slot tree is chosen by min(length, 3), where length
                            // here is still the decoded value before the +2 below.
                            if ((slot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                                int footerBits = (slot >> 1) - 1;
                                // Example: slot 9 gives footerBits 3 and base (2 | 1) << 3 = 24,
                                // so the reverse-bit tree adds 0 to 7 for a distance of 24 to 31
                                // before the +1.
                                int base = (2 | slot & 1) << footerBits;
                                if (slot < 14) {
                                    rep0 = base + decodeReverseBits(base + 688 - slot - 1, footerBits);
                                } else {
                                    // Large slots read their middle bits directly from the range
                                    // coder, without models, then take the last four bits from the
                                    // align tree at 802.
                                    int directBits = footerBits - 4;
                                    long localRange = range;
                                    long localCode = code;
                                    int direct = 0;
                                    for (int i = directBits; i > 0; i--) {
                                        localRange >>= 1;
                                        direct <<= 1;
                                        if (localCode >= localRange) {
                                            localCode -= localRange;
                                            direct |= 1;
                                        }
                                        // This renormalises whenever the range drops below 2^24,
                                        // pulling in one more input byte, the same way the
                                        // modelled decoder keeps range in bounds.
                                        if (localRange < 16777216L) {
                                            localRange <<= 8;
                                            localCode = localCode << 8 | inputBuffer[inputPos++] & 0xff;
                                        }
                                    }
                                    range = localRange;
                                    code = localCode;
                                    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            // Distances are coded zero-based, so 1 is added; a distance of 1
                            // copies the previous byte.
                            rep0++;
                        }
                        // The minimum match length is 2. The copy stops at outSize even if some of
                        // the length is left, so output never overruns.
                        length += 2;
                        do {
                            prevByte = outputBuffer[pos - rep0] & 0xff;
                            outputBuffer[pos++] = (byte) prevByte;
                        } while (--length > 0 && pos < outSize);
                    }
                }
                // The large temporary buffers are released and the output is handed to the caller,
                // leaving no shared reference behind.
                bitModels = null;
                inputBuffer = null;
                bytesRead += size;
                data = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            // Uncompressed entries are copied as they are, using the size from the entry table.
            readBytes(data = new byte[size], 0, data.length);
        }
        return data;
    }

    /** Reads the values of the current entry from the stream. */
    private static void loadEntryValues() {
        int count;
        // Example: offsets {0, 4, 10} with archiveEnd 16 give entry 1 a count of 6, so 7 ints are
        // read, one more than the difference.
        if (currentEntry == entryCount - 1) {
            count = archiveEnd - entryOffsets[currentEntry];
        } else {
            count = entryOffsets[currentEntry + 1] - entryOffsets[currentEntry];
        }
        entryValues = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            entryValues[i] = readInt();
        }
    }

    /** Opens the named resource archive unless it is already open. */
    static final void openArchive(String name) {
        // sourceType is forced to 1, so archives opened here always come from class resources.
        sourceType = 1;
        // Opening the same name again is a no-op that keeps the stream position. A null name
        // always reopens.
        if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
            closeArchive();
            archiveName = name;
            sourceBytes = null;
            sourceOffset = 0;
            resourceStream = openStream(archiveName);
            // Header layout: the end offset, the entry count, one offset per entry, then the
            // values of entry 0, all read in that order.
            archiveEnd = (short) readShort();
            entryOffsets = new short[entryCount = (short) readShort()];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = (short) readShort();
            }
            currentEntry = 0;
            loadEntryValues();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        // Type 3 wraps the in-memory bytes from sourceOffset to the end, and type 1 loads a class
        // resource. Any other type returns null, and later reads then fail.
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(sourceBytes, sourceOffset, sourceBytes.length - sourceOffset);
        } else if (sourceType != 2 && sourceType == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void closeArchive() {
        closeStream();
        // Only the memory source owns sourceBytes, so it is released only for that type.
        if (sourceType == 3) {
            sourceBytes = null;
        }
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            // Close errors are ignored so that closing can never stop a new archive from being
            // opened.
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
        // bytesRead counts bytes consumed from the current stream, so it starts again at 0 for
        // each one.
        bytesRead = 0;
    }
}
