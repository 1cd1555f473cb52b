/*
 * Runs a menu screen on a Canvas and prepares per-map data in static state shared with other
 * classes. runPhase is called with a phase number to set up, update, save or draw the menu. A
 * confirmed selection sets a fade mode and an action code, and updateTransition then acts on them.
 * runScript fills the inventory and frameTable rows from script bytes and hands every other opcode
 * to parseInstructions. buildPalette averages the colours of the tiles used on the current map and
 * merges close averages. findFocusedObject records which sprite lies under the active object's
 * target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    public static final int[] gridSizes;

    private static int fadeAlpha;
    public static int stage;
    private static int stage2;
    private static boolean dirtyFlag;
    private static boolean debug;

    static boolean isLocked;
    private static boolean isSoundPending;

    public static int chapterOffset;

    private static int actorIds[];
    static int lastRoom;

    private static SpriteSheet fontSheet;
    private static boolean loadFromMenu;
    private static boolean paused2;

    public static int paletteSteps;
    private static int lastTickMs;
    private static int frameSkip;
    /**
     * One averaged 0xRRGGBB colour per frame of fontSheet. -1 (0xffffffff) means not computed or
     * unused; a real average never equals it, because its top byte is always masked to zero.
     */
    private static int avgColors[];
    /**
     * Same layout as avgColors, for the frames of enemyImage on map layer 1. Only built when
     * gridSizes[chapterOffset] is 2.
     */
    private static int alternateColors[];

    private static int angleStep;
    private static boolean menuEntered;
    private static boolean menuRefresh;

    private static int cellY[];

    private static Image markImage;
    private static SpriteSheet enemyImage;

    private static boolean autoPlay;
    private static boolean fullVersion;

    private static int[][] gridCells;

    private static int[] colorIndices;

    private static int gameSpeed;

    private static int tileMap[][];
    private static int commandTables[][];
    private static int animFrames[][];
    private static int animFrames2[][];

    private static String labels2[];

    private static int scoreTable[][];

    private static int miniGameId;

    private static boolean readyFlag;
    private static boolean activeFlag;
    private static boolean visibleFlag;
    private static int actionTimer;
    /**
     * Index 0 keeps the cursor saved in phase 3, and index 2 is reset to 0 when item 68 is chosen.
     */
    private static int[] menuPositions;
    /**
     * Indexed by cursor. Selection tests compare only the low 28 bits (mask 0xfffffff) against
     * item ids, so any higher flag bits do not affect which item matches.
     */
    private static int[] itemFlags;
    private static int cursor;
    private static int anchorIndex;
    private static int frameCounter4;
    private static boolean paused3;
    private static int choiceIndex;
    private static int blinkTimer;
    private static boolean soundEnabled;
    private static Widget[] widgets;
    private static int counter;
    private static int timer;
    private static int delay;
    private static boolean[] stateFlags;
    public static Actor currentActor;
    private static Node[] nodes;
    private static Actor activeObject2;
    static Actor[] sprites;
    /**
     * Set by findFocusedObject; stays -1 when no sprite contains the target or the target is null.
     */
    static int activeSpriteIndex;
    public static int pressedKey;
    public static SpriteSheet[] spriteSheets;
    private static int menuDepth;
    private static int direction2;
    private static long deadline;
    public static int[][] inventory;
    private static int[][] frameTable;
    private static boolean cleared;
    private static int lastEvent;
    private static boolean needsRedraw;
    private static boolean canvasDirty;
    /**
     * Stays null until assigned elsewhere, and phase 2 draws through it, so it must be set before
     * the menu is drawn.
     */
    public static Graphics screenGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;

    /**
     * Finds the sprite whose bounds contain the target of the active object and stores its index.
     */
    private static void findFocusedObject() {
        // Reset first so that a failed search leaves -1 rather than a stale index.
        activeSpriteIndex = -1;
        for (int idx = 0; idx < sprites.length; idx++) {
            final int spriteLeft = fixedToInt(sprites[idx].posX);
            // attributes[0] and attributes[1] act as the sprite's width and height here, so the
            // hit box runs from posX to posX plus width.
            final int spriteRight = spriteLeft + sprites[idx].attributes[0];
            final int spriteTop = fixedToInt(sprites[idx].posY);
            final int spriteBottom = spriteTop + sprites[idx].attributes[1];
            // With a null target the loop still runs over every sprite, but it never matches.
            if (activeObject2.target != null) {
                final int targetX = fixedToInt(activeObject2.target.posX);
                final int targetY = fixedToInt(activeObject2.target.posY);
                // All four edges are inclusive. For a sprite at 10 with width 16, target x values
                // 10 through 26 hit, and the first matching sprite in array order wins.
                if (targetY >= spriteTop && spriteBottom >= targetY && targetX >= spriteLeft && spriteRight >= targetX) {
                    activeSpriteIndex = idx;
                    return;
                }
            }
        }
    }

    /**
     * Parses a script: opcodes 200 and 201 fill the two tables with their operands, all other
     * opcodes are handed to the instruction parser.
     */
    private static void runScript(final byte[] code) {
        int pos = 0;
        while (pos < code.length) {
            // Masking with 0xFF makes the byte unsigned, so 0xC8 (200) and 0xC9 (201) compare
            // correctly instead of as negative values.
            final int value = code[pos] & 0xFF;
            pos++;
            if (value == 0xC8 || value == 0xC9) {
                // Layout is opcode, a two-byte count, then count two-byte operands. A negative
                // count makes the array allocation throw.
                final short count = readShortLe(code, pos);
                pos += 2;
                final int[] args = new int[count];
                for (int k = 0; k < count; k++) {
                    args[k] = readShortLe(code, pos);
                    pos += 2;
                }
                switch (value) {
                    // The first operand picks the inventory row and the rest fill it from column
                    // 0. Bytes C8, count 3, operands 2, 7, 9 give inventory[2][0] = 7 and
                    // inventory[2][1] = 9.
                    case 0xC8:
                        for (int k = 0; k < count - 1; k++) {
                            inventory[args[0]][k] = args[k + 1];
                        }
                        break;
                    case 0xC9:
                        // Here the row operand is 1-based, so args[0] = 1 writes frameTable[0]. A
                        // count of 0 or 1 writes nothing.
                        for (int k = 0; k < count - 1; k++) {
                            frameTable[args[0] - 1][k] = args[k + 1];
                        }
                        break;
                }
            } else {
                // Steps back one byte so parseInstructions sees the opcode itself. Its return
                // value must be the position after the instruction, or the loop will stall or skip
                // data.
                pos = parseInstructions(code, pos - 1, commandTables[2], true);
            }
        }
    }

    /**
     * Computes the average colour of every tile used on the map, skipping tiles of the second layer
     * that are mostly magenta (transparent), and merges averages that are close to each other.
     */
    private static void buildPalette() {
        // lastTickMs and frameSkip serve as the map width and height in tiles. They are then
        // reduced to the smallest extent (attributes[8] and attributes[9], divided by 16) among
        // sprites whose attributes[10] is 1.
        lastTickMs = Widget.mapInfo[0][2];
        frameSkip = Widget.mapInfo[0][3];
        for (int idx = 0; idx < sprites.length; idx++) {
            if (sprites[idx].attributes[10] == 1) {
                lastTickMs = Math.min(lastTickMs, sprites[idx].attributes[8] / 16);
                frameSkip = Math.min(frameSkip, sprites[idx].attributes[9] / 16);
            }
        }
        paletteSteps = 3;
        // Every entry starts at -1, so each frame is averaged at most once however many map cells
        // reuse it.
        avgColors = new int[fontSheet.frameCount];
        for (int idx = 0; idx < avgColors.length; idx++) {
            avgColors[idx] = 0xffffffff;
        }
        for (int j = 0; j < frameSkip; j++) {
            for (int k = 0; k < lastTickMs; k++) {
                int tile;
                // Values of 255 and above are skipped as empty cells.
                if ((tile = Widget.tileAt(0, k, j)) < 255) {
                    final int img = fontSheet.frameIndex(tile, 0);
                    if (avgColors[img] == 0xffffffff) {
                        final int data[] = (int[]) fontSheet.frameData(img);
                        int total[] = {0, 0, 0};
                        // Sums 256 pixels per frame, one channel at a time, then divides each sum
                        // by 256 to get an 8-bit average.
                        for (int l = 0; l < 256; l++) {
                            total[0] += (data[l] >> 16) & 0xff;
                            total[1] += (data[l] >> 8) & 0xff;
                            total[2] += data[l] & 0xff;
                        }
                        total[0] = ((total[0] / 256) << 16) & 0xff0000;
                        total[1] = ((total[1] / 256) << 8) & 0xff00;
                        total[2] = (total[2] / 256) & 0xff;
                        avgColors[img] = total[0] | total[1] | total[2];
                    }
                }
            }
        }
        // Compares every computed pair, including an entry with itself, which has distance 0 and
        // averages to the same colour. Merges happen in place, so later comparisons already see
        // the merged values.
        for (int i = 0; i < avgColors.length; i++) {
            if (avgColors[i] != 0xffffffff) {
                for (int l = 0; l < avgColors.length; l++) {
                    if (avgColors[l] != 0xffffffff) {
                        int nvi1;
                        // The expression is the sum of the absolute channel differences, written
                        // as max minus min per channel. For 0x102030 and 0x142030 it is 4 + 0 + 0
                        // = 4.
                        if ((nvi1 = ((((avgColors[i] >> 16) & 0xff) > (avgColors[l] >> 16 & 0xff) ? (avgColors[i] >> 16) & 0xff
                                : (avgColors[l] >> 16) & 0xff) - (((avgColors[i] >> 16) & 0xff) < (avgColors[l] >> 16 & 0xff) ? (avgColors[i] >> 16) & 0xff :
                                (avgColors[l] >> 16) & 0xff) + (((avgColors[i] >> 8) & 0xff) > (avgColors[l] >> 8 & 0xff)
                                ? (avgColors[i] >> 8) & 0xff : (avgColors[l] >> 8) & 0xff) - (((avgColors[i] >> 8) & 0xff) < (avgColors[l] >> 8 & 0xff)
                                ? (avgColors[i] >> 8) & 0xff : (avgColors[l] >> 8) & 0xff) + ((avgColors[i] & 0xff) > (avgColors[l] & 0xff)
                                ? avgColors[i] & 0xff : avgColors[l] & 0xff) - ((avgColors[i] & 0xff) < (avgColors[l] & 0xff)
                                ? avgColors[i] & 0xff : avgColors[l] & 0xff))) < 15) {
                            // Because the distance is below 15, both entries get the channel-wise
                            // mean. The example pair becomes 0x122030.
                            avgColors[i] = (((((avgColors[i] >> 16) & 0xff) + ((avgColors[l] >> 16) & 0xff)) >> 1) << 16)
                                    | (((((avgColors[i] >> 8) & 0xff) + ((avgColors[l] >> 8) & 0xff)) >> 1) << 8)
                                    | (((avgColors[i] & 0xff) + (avgColors[l] & 0xff)) >> 1);
                            avgColors[l] = avgColors[i];
                        }
                    }
                }
            }
        }
        if (gridSizes[chapterOffset] == 2) {
            alternateColors = new int[enemyImage.frameCount];
            for (int idx = 0; idx < alternateColors.length; idx++) {
                alternateColors[idx] = 0xffffffff;
            }
            for (int j = 0; j < frameSkip; j++) {
                for (int k = 0; k < lastTickMs; k++) {
                    int tile;
                    // Layer 1 cells of -1 or at least 255 are treated as empty.
                    if ((tile = Widget.tileAt(1, k, j)) != 0xffffffff && tile < 255) {
                        final int img = enemyImage.frameIndex(tile, 0);
                        if (alternateColors[img] == 0xffffffff) {
                            final int data[] = (int[]) enemyImage.frameData(img);
                            int total[] = {0, 0, 0};
                            int count = 0;
                            for (int l = 0; l < 256; l++) {
                                int red = (data[l] >> 16) & 0xff;
                                int green = (data[l] >> 8) & 0xff;
                                int blue = data[l] & 0xff;
                                // Pure magenta (255, 0, 255) pixels are counted instead of summed,
                                // so they add nothing to the colour totals.
                                if (red != 255 || green != 0 || blue != 255) {
                                    total[0] += red;
                                    total[1] += green;
                                    total[2] += blue;
                                } else {
                                    count++;
                                }
                            }
                            // Share of magenta pixels as a whole percentage. With 128 such pixels,
                            // p is 50; with gameSpeed at 40, the frame is left at -1 and takes no
                            // part in merging.
                            final int p = (count * 100) / 256;
                            total[0] = ((total[0] / 256) << 16) & 0xff0000;
                            total[1] = ((total[1] / 256) << 8) & 0xff00;
                            total[2] = (total[2] / 256) & 0xff;
                            if (p > gameSpeed) {
                                alternateColors[img] = 0xffffffff;
                            } else {
                                alternateColors[img] = total[0] | total[1] | total[2];
                            }
                        }
                    }
                }
            }
            // Same pairwise merge as for avgColors, with the same distance limit of 15.
            for (int i = 0; i < alternateColors.length; i++) {
                if (alternateColors[i] != 0xffffffff) {
                    for (int l = 0; l < alternateColors.length; l++) {
                        if (alternateColors[l] != 0xffffffff) {
                            int nvi1;
                            if (((nvi1 = ((((alternateColors[i] >> 16) & 0xff) > (alternateColors[l] >> 16 & 0xff) ? (alternateColors[i] >> 16) & 0xff
                                    : (alternateColors[l] >> 16) & 0xff) - (((alternateColors[i] >> 16) & 0xff) < (alternateColors[l] >> 16 & 0xff)
                                    ? (alternateColors[i] >> 16) & 0xff : (alternateColors[l] >> 16) & 0xff) + (((alternateColors[i] >> 8) & 0xff)
                                    > (alternateColors[l] >> 8 & 0xff) ? (alternateColors[i] >> 8) & 0xff : (alternateColors[l] >> 8) & 0xff)
                                    - (((alternateColors[i] >> 8) & 0xff) < (alternateColors[l] >> 8 & 0xff) ? (alternateColors[i] >> 8) & 0xff :
                                            (alternateColors[l] >> 8) & 0xff) + ((alternateColors[i] & 0xff) > (alternateColors[l] & 0xff)
                                    ? alternateColors[i] & 0xff : alternateColors[l] & 0xff) - ((alternateColors[i] & 0xff) < (alternateColors[l] & 0xff)
                                    ? alternateColors[i] & 0xff : alternateColors[l] & 0xff)))) < 15) {
                                alternateColors[i] = (((((alternateColors[i] >> 16) & 0xff) + ((alternateColors[l] >> 16) & 0xff)) >> 1) << 16)
                                        | (((((alternateColors[i] >> 8) & 0xff) + ((alternateColors[l] >> 8) & 0xff)) >> 1) << 8)
                                        | (((alternateColors[i] & 0xff) + (alternateColors[l] & 0xff)) >> 1);
                                alternateColors[l] = alternateColors[i];
                            }
                        }
                    }
                }
            }
        }
        widgets[21].setItem(65, -1);
    }

    /**
     * Sets two device flags when the platform string names a SonyEricsson K660.
     */
    private static void checkPlatform() {
        String platform;
        try {
            // Guarded because reading a system property may throw on some devices. A failure is
            // treated like a missing property.
            platform = System.getProperty("microedition.platform");
        } catch (Exception ex) {
            platform = null;
        }
        // The flags are set only when the property is present and starts with the final prefix
        // tested.
        if (platform != null && !platform.startsWith("SonyEricssonK800") && !platform.startsWith("SonyEricssonK850")
                && !platform.startsWith("SonyEricssonW980") && !platform.startsWith("SonyEricssonW705")
                && !platform.startsWith("SonyEricssonZ780") && !platform.startsWith("SonyEricssonC903")
                && !platform.startsWith("SonyEricssonG502") && !platform.startsWith("SonyEricssonT700")
                && !platform.startsWith("SonyEricssonK790") && !platform.startsWith("SonyEricssonW760")
                && !platform.startsWith("SonyEricssonW890") && !platform.startsWith("SonyEricssonK770")
                && !platform.startsWith("SonyEricssonK810") && !platform.startsWith("SonyEricssonS500")
                && !platform.startsWith("SonyEricssonW580") && !platform.startsWith("SonyEricssonW850")
                && !platform.startsWith("SonyEricssonW880") && !platform.startsWith("SonyEricssonW995")
                && !platform.startsWith("SonyEricssonC901") && platform.startsWith("SonyEricssonK660")) {
            isLocked = true;
            isSoundPending = true;
        }
    }

    /**
     * Runs one phase of the menu screen: 0 sets up its items, 1 handles a selection, 2 draws it,
     * 3 stores the cursor and 4 draws the game scene.
     */
    private static void runPhase(final int phase) {
        // Each phase is a separate if, so a single call runs only the block that matches its phase
        // number.
        if (phase == 0) {
            setItemList(-1, cellY, 5);
            setSoftKeys(-1, -3, false);
            // The menu sound is restarted only when sound is on and lastEvent is non-zero.
            if (soundEnabled && lastEvent != 0) {
                setCurrentSound(0, true);
            }
            blinkTimer = 0;
            menuEntered = true;
            menuRefresh = true;
            direction2 = 1;
            deadline = 0;
            needsRedraw = true;
            pressedKey = -1;
            miniGameId = -1;
            fullVersion = false;
            loadFromMenu = false;
            cleared = false;
            // Without autoPlay, item 94 is disabled. With autoPlay, the cursor and anchor start at
            // index 1 instead.
            if (!autoPlay) {
                disableItem(94, true);
            } else {
                cursor = 1;
                anchorIndex = 1;
            }
            int state;
            // The state from ImageUtil picks the label item 63 shows, and a state of -1 removes
            // the item.
            switch (state = ImageUtil.getState()) {
                case -1:
                    disableItem(63, true);
                    break;
                case 0:
                    replaceItem(63, 1073741887);
                    break;
                case 1:
                    replaceItem(63, 1073741889);
                    break;
                case 2:
                    replaceItem(63, 1073741888);
                    break;
            }
            if (!ImageUtil.isSupported()) {
                disableItem(67, true);
            } else {
                replaceItem(67, 1073741891);
            }
        }
        if (phase == 3) {
            // Saves the cursor so the menu position survives leaving this screen.
            menuPositions[0] = cursor;
        }
        if (phase == 1) {
            // The first update after a pause only clears the pause and resets the timing fields.
            // If angleStep is 39 and choiceIndex is 1, it sets lastRoom to -1 and returns before
            // updateTransition runs.
            if (paused3) {
                paused3 = false;
                deadline = 0;
                direction2 = 1;
                if (angleStep == 39 && choiceIndex == 1) {
                    lastRoom = -1;
                    return;
                }
            } else {
                checkCheat();
                handleNavigation();
                final int kind;
                // Only key codes 18, 5 and 11 confirm the highlighted item. Other keys only move
                // the cursor through handleNavigation.
                if ((kind = highestHeldBit()) == 18 || kind == 5 || kind == 11) {
                    if ((itemFlags[cursor] & 0xfffffff) == 94) {
                        // Item 94 is the only choice that uses fade mode 1 and sets stage2; every
                        // other choice uses fade mode 4.
                        fadeAlpha = 1;
                        actionTimer = 15;
                        stage2 = 1;
                        fullVersion = true;
                        loadConfig();
                        loadRecords();
                    } else if ((itemFlags[cursor] & 0xfffffff) == 62) {
                        if (autoPlay) {
                            fadeAlpha = 4;
                            actionTimer = 25;
                            frameCounter4 = 6;
                        } else {
                            fadeAlpha = 4;
                            actionTimer = 7;
                            // loadFromMenu is raised only around loadConfig here. For items 186,
                            // 74 and 86 it stays true until phase 0 clears it again.
                            loadFromMenu = true;
                            loadConfig();
                            loadFromMenu = false;
                            stage = 11;
                            menuDepth = 0;
                            Actor.resetAll();
                        }
                    } else if ((itemFlags[cursor] & 0xfffffff) == 63 || (itemFlags[cursor] & 0xfffffff) == 64 || (itemFlags[cursor] & 0xfffffff) == 65) {
                        fadeAlpha = 4;
                        actionTimer = 26;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 67) {
                        // The toggle takes effect immediately, and canvasDirty records that the
                        // screen must be rebuilt.
                        ImageUtil.toggle();
                        canvasDirty = true;
                        fadeAlpha = 4;
                        actionTimer = 26;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 68) {
                        fadeAlpha = 4;
                        actionTimer = 8;
                        menuPositions[2] = 0;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 186) {
                        fadeAlpha = 4;
                        actionTimer = 23;
                        loadFromMenu = true;
                        loadConfig();
                        loadRecords();
                    } else if ((itemFlags[cursor] & 0xfffffff) == 130) {
                        fadeAlpha = 4;
                        actionTimer = 18;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 69) {
                        fadeAlpha = 4;
                        actionTimer = 24;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 71) {
                        fadeAlpha = 4;
                        actionTimer = 16;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 73) {
                        fadeAlpha = 4;
                        actionTimer = 25;
                        frameCounter4 = 2;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 74) {
                        fadeAlpha = 4;
                        actionTimer = 9;
                        loadFromMenu = true;
                        loadConfig();
                    } else if ((itemFlags[cursor] & 0xfffffff) == 86) {
                        fadeAlpha = 4;
                        actionTimer = 22;
                        loadFromMenu = true;
                    }
                }
            }
            // Runs on every update that does not return early, so a pending fade keeps advancing
            // even with no key pressed.
            updateTransition(true);
        }
        if (phase == 2) {
            // dirtyFlag is consumed here, and it is cleared only on this path.
            if (dirtyFlag) {
                needsRedraw = true;
                dirtyFlag = false;
            }
            needsRedraw = true;
            if (true != false || debug) {
                final SpriteSheet sprite = spriteSheets[9];
                final Graphics gfx = screenGraphics;
                // Sprite sheet 9 is drawn first as the background, so everything after it draws on
                // top.
                sprite.draw(gfx, 80, 0, 0, 0, 0, 0);
                if (!paused2) {
                    final int centerX = screenWidth >> 1;
                    final int centerY = screenHeight >> 1;
                    setViewOffset(centerX, centerY);
                    String label;
                    // Draws text 60 in upper case, placed around the screen centre, which is
                    // passed to setViewOffset first.
                    drawFormattedText(3, 0, (label = decodeString(60)).toUpperCase(), centerX, centerY + getCursorCenterX(), 3);
                    final int gaugeRow = centerY + getCursorRight();
                    final int width = getCursorWidth();
                    // Clips to a band 195 pixels wide starting 97 left of centre, about centred,
                    // with a height from getCursorWidth. This keeps drawTextBox inside it.
                    setClipRegion(GameCanvas.screenGraphics, centerX - 97, gaugeRow, 195, width);
                    drawTextBox(centerY + getCursorCenterY(), 1);
                    final int screenW = screenWidth;
                    final int screenH = screenHeight;
                    // Restores the full-screen clip so that the side markers and later drawing are
                    // not cut off by the band.
                    setClipRegion(GameCanvas.screenGraphics, 0, 0, screenW, screenH);
                    drawSideMarkers(0, centerY + getCursorCenterX());
                }
                // Cleared after drawing, so other code sees that this frame's menu is complete.
                needsRedraw = false;
            }
        }
        if (phase == 4) {
            drawGameScene();
        }
    }
}
