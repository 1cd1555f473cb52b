/**
 * Runs a menu screen and builds minimap colours, with all state held in static fields shared by
 * its methods. initMinimap clips the map size to the active actors. It then averages every used
 * 24x24 tile of tile set A, and of tile set B when the layer mode is 2, into one colour each, and
 * merges colours that are nearly equal. checkPlatform sets the device quirk flags from the
 * platform property. stepState does one menu step for a state: 0 resets menu state and status
 * entries, 1 lays out the list, reads input and sends the chosen entry to a mode and animation
 * frame, 2 draws the panel, 3 saves the cursor and 4 retries a pending action.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    static int frameCount;
    static int animStep;
    private static int[][] layoutTable = null;
    private static int[][] offsetTable = null;
    private static int[][] frameTable = null;
    private static int[][] pathTable = null;
    private static boolean actionPending;
    private static int[][] choiceGrid;
    private static int animIndex;
    private static int animFrame;
    private static int[] bonusCounts;
    /**
     * Per-entry values whose low 28 bits are the entry id that stepState matches on; indexed by
     * cursor.
     */
    private static int[] itemFlags;
    // Highlighted menu entry; -1 = none.
    private static int cursor;
    private static int cursorBase;
    private static int menuTop;
    private static int menuBottom;
    private static int mode;
    private static int dialogType;
    private static boolean configLoaded;
    private static int[] buffer;
    private static boolean hasBonus;
    /**
     * Read by state 1, which clears it and resets idle time and input mode for that step instead
     * of reading keys.
     */
    private static boolean pauseRequested;
    /**
     * Checked together with keyRepeat in state 1; 39 with 1 makes that step set pendingResult to
     * -1 and return before updateTransition.
     */
    private static int confirmCode;
    private static int keyRepeat;
    private static int listOffset;
    private static boolean effectsEnabled;
    public static Sprite[] widgets;
    private static int minigameId;
    /**
     * params[10] of 1 marks an actor that limits the minimap; params[8] and params[9] are divided
     * by 24 to give its extent in tiles.
     */
    static Actor[] enemyActors;
    // Minimap scale in pixels per tile.
    public static int tileScale;
    // Average colour per tile of tile set A; -1 = unused.
    private static int[] palette;
    // Average colour per tile of tile set B; -1 = unused or mostly transparent.
    private static int[] overlayPalette;
    // Map size in tiles, clipped to the area of active actors.
    private static int mapCols;
    private static int mapHeight;
    // Highest share of transparent pixels, in percent, for an overlay tile to get a colour.
    private static int maxBlankPercent;
    /**
     * Set together with deviceQuirkActive by checkPlatform.
     */
    static boolean deviceQuirk;
    private static boolean deviceQuirkActive;
    private static boolean demoMode2;
    private static boolean startChosen;
    public static int selectedIndex;
    public static Sprite2[] sprites;
    private static int phaseTimer;
    private static int inputMode;
    private static long idleTicks;
    private static boolean bossPhase;
    private static int activeEffect;
    private static Sprite2 tileSetA;
    private static Sprite2 tileSetB;
    private static boolean redrawNeeded;
    private static boolean iconDrawn;
    private static boolean introShown;
    public static int phase;
    public static int defaultOrder;
    private static boolean autoBattle;
    private static boolean refreshMenu;
    private static boolean refreshList;
    /**
     * Indexed by defaultOrder; a value of 2 makes initMinimap also build overlayPalette from tile
     * set B.
     */
    public static final int[] layerModes;

    /**
     * Reads tileSetA, enemyActors and Sprite.tileLayers, so these must be set before it runs.
     */
    private static void initMinimap() {
        // Starts from the full size of layer 0 and shrinks to the smallest extent among active
        // actors; an actor with params[8] = 480 limits the columns to 480 / 24 = 20.
        mapCols = Sprite.tileLayers[0][2];
        mapHeight = Sprite.tileLayers[0][3];

        for (int actorIdx = 0; actorIdx < enemyActors.length; actorIdx++) {
            if (enemyActors[actorIdx].params[10] == 1) {
                mapCols = Math.min(mapCols, enemyActors[actorIdx].params[8] / 24);
                mapHeight = Math.min(mapHeight, enemyActors[actorIdx].params[9] / 24);
            }
        }

        tileScale = 4;
        palette = new int[tileSetA.tileCount];

        for (int idx = 0; idx < palette.length; idx++) {
            // 0xffffffff (-1) marks a tile with no colour computed yet; tiles not met on the
            // clipped map keep it.
            palette[idx] = 0xffffffff;
        }

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapCols; col++) {
                int tileId;

                // Ids of 255 and above are skipped, so they get no colour.
                if ((tileId = Sprite.tileAt(0, col, row)) < 255) {
                    int tileIdx = tileSetA.tileIndex(tileId, 0);

                    // Each tile is averaged once, however many map cells use it.
                    if (palette[tileIdx] == 0xffffffff) {
                        int[] pixels;
                        
                        pixels = (int[]) tileSetA.getTile(tileIdx);
                        
                        int sumR;
                        int sumG;
                        int sumB;
                        
                        sumR = sumG = sumB = 0;
                        
                        // Average over the 24x24 pixels of the tile.
                        for (int pixIdx = 0; pixIdx < 576; pixIdx++) {
                            sumR += pixels[pixIdx] >> 16 & 0xff;
                            sumG += pixels[pixIdx] >> 8 & 0xff;
                            sumB += pixels[pixIdx] & 0xff;
                        }

                        // Integer division by the pixel count; the sums fit in an int since 576 *
                        // 255 = 146880. A tile whose pixels are all 0x804020 yields 0x804020
                        // again.
                        palette[tileIdx] = (sumR / 576 << 16 & 0xff0000) | (sumG / 576 << 8 & 0xff00) | (sumB / 576 & 0xff);
                    }
                }
            }
        }

        // Merge colours whose summed channel distance is below 15.
        for (int idxA = 0; idxA < palette.length; idxA++) {
            if (palette[idxA] != 0xffffffff) {
                for (int idxB = 0; idxB < palette.length; idxB++) {
                    // Each max-minus-min pair is the absolute difference of one channel. For
                    // example, 0x102030 and 0x122434 differ by 2 + 4 + 4 = 10, so both become the
                    // channel-wise halved sum 0x112232. 0x102030 and 0x142834 differ by 16 and
                    // stay apart.
                    if (palette[idxB] != 0xffffffff
                            && ((palette[idxA] >> 16 & 0xff) > (palette[idxB] >> 16 & 0xff) ? palette[idxA] >> 16 & 0xff : palette[idxB] >> 16 & 0xff)
                            - ((palette[idxA] >> 16 & 0xff) < (palette[idxB] >> 16 & 0xff) ? palette[idxA] >> 16 & 0xff : palette[idxB] >> 16 & 0xff)
                            + ((palette[idxA] >> 8 & 0xff) > (palette[idxB] >> 8 & 0xff) ? palette[idxA] >> 8 & 0xff : palette[idxB] >> 8 & 0xff)
                            - ((palette[idxA] >> 8 & 0xff) < (palette[idxB] >> 8 & 0xff) ? palette[idxA] >> 8 & 0xff : palette[idxB] >> 8 & 0xff)
                            + ((palette[idxA] & 0xff) > (palette[idxB] & 0xff) ? palette[idxA] & 0xff : palette[idxB] & 0xff)
                            - ((palette[idxA] & 0xff) < (palette[idxB] & 0xff) ? palette[idxA] & 0xff : palette[idxB] & 0xff) < 15) {
                        // idxA's colour changes as it merges, so later comparisons use the blended
                        // value and the result depends on index order; when idxB equals idxA the
                        // colour is averaged with itself and stays the same.
                        palette[idxA] = (palette[idxA] >> 16 & 0xff) + (palette[idxB] >> 16 & 0xff) >> 1 << 16
                                | (palette[idxA] >> 8 & 0xff) + (palette[idxB] >> 8 & 0xff) >> 1 << 8
                                | (palette[idxA] & 0xff) + (palette[idxB] & 0xff) >> 1;
                        palette[idxB] = palette[idxA];
                    }
                }
            }
        }

        // Overlay colours are built only for layer mode 2; otherwise overlayPalette is not
        // touched.
        if (layerModes[defaultOrder] == 2) {
            overlayPalette = new int[tileSetB.tileCount];

            for (int row = 0; row < overlayPalette.length; row++) {
                overlayPalette[row] = 0xffffffff;
            }

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapCols; col++) {
                    int tileId;

                    // Layer 1 may hold -1 for empty cells as well as ids of 255 and above; both
                    // are skipped.
                    if ((tileId = Sprite.tileAt(1, col, row)) != -1 && tileId < 255) {
                        int tileIdx = tileSetB.tileIndex(tileId, 0);

                        if (overlayPalette[tileIdx] == 0xffffffff) {
                            int[] pixels;
                            
                            pixels = (int[]) tileSetB.getTile(tileIdx);
                            
                            int sumR;
                            int sumG;
                            int sumB;
                            
                            sumR = sumG = sumB = 0;
                            
                            int countMagenta;
                            
                            countMagenta = 0;
                            
                            for (int pixIdx = 0; pixIdx < 576; pixIdx++) {
                                int r = pixels[pixIdx] >> 16 & 0xff;
                                int g = pixels[pixIdx] >> 8 & 0xff;
                                int b = pixels[pixIdx] & 0xff;

                                // Magenta marks transparent pixels.
                                if (r == 255 && g == 0 && b == 255) {
                                    // Transparent pixels are counted but left out of the sums.
                                    countMagenta++;
                                    continue;
                                }

                                sumR += r;
                                sumG += g;
                                sumB += b;
                            }

                            // Share of transparent pixels, rounded down; 288 of 576 gives 50.
                            int magentaPercent = countMagenta * 100 / 576;

                            // The sums are still divided by all 576 pixels, so each transparent
                            // pixel pulls the average toward black; a tile that is half magenta
                            // and half 0x804020 averages to 0x402010.
                            sumR = sumR / 576 << 16 & 0xff0000;
                            sumG = sumG / 576 << 8 & 0xff00;
                            sumB = sumB / 576 & 0xff;

                            // Tiles above the limit keep the -1 marker and get no minimap colour.
                            if (magentaPercent > maxBlankPercent) {
                                overlayPalette[tileIdx] = 0xffffffff;
                            } else {
                                overlayPalette[tileIdx] = sumR | sumG | sumB;
                            }
                        }
                    }
                }
            }

            // Same merge pass as for palette, applied to the overlay colours.
            for (int idxA = 0; idxA < overlayPalette.length; idxA++) {
                if (overlayPalette[idxA] != 0xffffffff) {
                    for (int idxB = 0; idxB < overlayPalette.length; idxB++) {
                        if (overlayPalette[idxB] != 0xffffffff
                                && ((overlayPalette[idxA] >> 16 & 0xff) > (overlayPalette[idxB] >> 16 & 0xff) ? overlayPalette[idxA] >> 16 & 0xff : overlayPalette[idxB] >> 16 & 0xff)
                                - ((overlayPalette[idxA] >> 16 & 0xff) < (overlayPalette[idxB] >> 16 & 0xff) ? overlayPalette[idxA] >> 16 & 0xff : overlayPalette[idxB] >> 16 & 0xff)
                                + ((overlayPalette[idxA] >> 8 & 0xff) > (overlayPalette[idxB] >> 8 & 0xff) ? overlayPalette[idxA] >> 8 & 0xff : overlayPalette[idxB] >> 8 & 0xff)
                                - ((overlayPalette[idxA] >> 8 & 0xff) < (overlayPalette[idxB] >> 8 & 0xff) ? overlayPalette[idxA] >> 8 & 0xff : overlayPalette[idxB] >> 8 & 0xff)
                                + ((overlayPalette[idxA] & 0xff) > (overlayPalette[idxB] & 0xff) ? overlayPalette[idxA] & 0xff : overlayPalette[idxB] & 0xff)
                                - ((overlayPalette[idxA] & 0xff) < (overlayPalette[idxB] & 0xff) ? overlayPalette[idxA] & 0xff : overlayPalette[idxB] & 0xff) < 15) {
                            overlayPalette[idxA] = (overlayPalette[idxA] >> 16 & 0xff) + (overlayPalette[idxB] >> 16 & 0xff) >> 1 << 16
                                    | (overlayPalette[idxA] >> 8 & 0xff) + (overlayPalette[idxB] >> 8 & 0xff) >> 1 << 8
                                    | (overlayPalette[idxA] & 0xff) + (overlayPalette[idxB] & 0xff) >> 1;
                            overlayPalette[idxB] = overlayPalette[idxA];
                        }
                    }
                }
            }
        }

        widgets[21].setParam(65, -1);
    }

    /**
     * Reads the platform property and sets both quirk flags when it matches; a property that is
     * missing or can't be read leaves them unchanged.
     */
    private static void checkPlatform() {
        String platform;
        // getProperty may throw, for example a SecurityException, and that case is treated like a
        // missing property.
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception error) {
            platform = null;
        }

        // The flags are set only when the string begins with the last prefix listed and with none
        // of the earlier ones.
        if (platform != null && !platform.startsWith("SonyEricssonK800") && !platform.startsWith("SonyEricssonK850") && !platform.startsWith("SonyEricssonW980") && !platform.startsWith("SonyEricssonW705") && !platform.startsWith("SonyEricssonZ780") && !platform.startsWith("SonyEricssonC903") && !platform.startsWith("SonyEricssonG502") && !platform.startsWith("SonyEricssonT700") && !platform.startsWith("SonyEricssonK790") && !platform.startsWith("SonyEricssonW760") && !platform.startsWith("SonyEricssonW890") && !platform.startsWith("SonyEricssonK770") && !platform.startsWith("SonyEricssonK810") && !platform.startsWith("SonyEricssonS500") && !platform.startsWith("SonyEricssonW580") && !platform.startsWith("SonyEricssonW850") && !platform.startsWith("SonyEricssonW880") && !platform.startsWith("SonyEricssonW995") && !platform.startsWith("SonyEricssonC901") && platform.startsWith("SonyEricssonK660")) {
            deviceQuirk = true;
            deviceQuirkActive = true;
        }
    }

    /**
     * States other than 0 to 4 do nothing.
     */
    private static void stepState(int state) {
        switch (state) {
        case 0:
            fillBuffer(-1, buffer, 4);
            setCursorPos(-1, -1, false);

            // A non-zero active effect is switched back to 0 only when effects are enabled.
            if (effectsEnabled && activeEffect != 0) {
                selectEffect(0, true);
            }

            listOffset = 0;
            refreshMenu = true;
            refreshList = true;
            inputMode = 1;
            idleTicks = 0L;
            redrawNeeded = true;
            selectedIndex = -1;
            minigameId = -1;
            startChosen = false;
            autoBattle = false;
            bossPhase = false;

            // Cursor ends up -1 below whichever branch runs; only cursorBase keeps the 1 set in
            // demo mode 2.
            if (!demoMode2) {
                setStatusIcon(95, true);
            } else {
                cursor = 1;
                cursorBase = 1;
            }

            cursor = -1;

            // Entry 64 shows the device status: -1 goes through setStatusIcon, while 0, 1 and 2
            // replace it with values whose low 28 bits are 64, 66 and 65 and which also have bit
            // 30 set. State 1 masks those bits off and treats 64, 65 and 66 alike.
            switch (Device.getStatus()) {
            case -1:
                setStatusIcon(64, true);
                break;
            case 0:
                replaceItem(64, 1073741888);
                break;
            case 1:
                replaceItem(64, 1073741890);
                break;
            case 2:
                replaceItem(64, 1073741889);
                break;
            }

            // Entry 68 works the same way: setStatusIcon without a pointer, otherwise a
            // replacement whose low 28 bits are 68.
            if (!Device.hasPointer()) {
                setStatusIcon(68, true);
            } else {
                replaceItem(68, 1073741892);
            }
            break;

        case 3:
            // Saves the current cursor, which may be -1, into the first bonus count.
            bonusCounts[0] = cursor;
            break;

        case 1:
            layoutList();

            // A pending pause takes this step instead of key handling.
            if (pauseRequested) {
                pauseRequested = false;
                idleTicks = 0L;
                inputMode = 1;

                // Returning here skips updateTransition for this step.
                if (confirmCode == 39 && keyRepeat == 1) {
                    GameCanvas.pendingResult = -1;
                    return;
                }
            } else {
                checkCheatTaps();
                updateSelection();

                int key;

                // checkListTap runs only when the polled key is not 18, 5 or 11, because ||
                // short-circuits. itemFlags[cursor] is read next, so the entries are only matched
                // while cursor is not -1, the value set in state 0.
                if (((key = GameCanvas.pollKey()) == 18 || key == 5 || key == 11 || checkListTap()) && cursor >= 0) {
                    // Entries are compared by their low 28 bits (268435455 = 0x0FFFFFFF), so the
                    // high bits set by replaceItem don't affect the match; an id that matches no
                    // branch does nothing.
                    if ((itemFlags[cursor] & 268435455) == 95) {
                        mode = 1;
                        animFrame = 15;
                        animIndex = 1;
                        startChosen = true;
                        loadConfig();
                        loadCounters();
                    } else if ((itemFlags[cursor] & 268435455) == 63) {
                        // In demo mode 2 this entry opens dialog type 6 instead of loading the
                        // configuration and clearing actor slots.
                        if (demoMode2) {
                            mode = 4;
                            animFrame = 25;
                            dialogType = 6;
                        } else {
                            mode = 4;
                            animFrame = 7;
                            // autoBattle is true only while loadConfig runs here and is then
                            // reset, unlike entries 187, 75 and 87, which leave it set.
                            autoBattle = true;
                            loadConfig();
                            autoBattle = false;
                            phase = 11;
                            phaseTimer = 0;
                            Actor.clearSlots();
                        }
                    } else if ((itemFlags[cursor] & 268435455) == 64 || (itemFlags[cursor] & 268435455) == 65 || (itemFlags[cursor] & 268435455) == 66) {
                        mode = 4;
                        animFrame = 26;
                    } else if ((itemFlags[cursor] & 268435455) == 68) {
                        // Same mode and frame as entries 64 to 66, but input is reset and
                        // introShown is set first.
                        Device.resetInput();
                        introShown = true;
                        mode = 4;
                        animFrame = 26;
                    } else if ((itemFlags[cursor] & 268435455) == 69) {
                        mode = 4;
                        animFrame = 8;
                        bonusCounts[2] = 0;
                    } else if ((itemFlags[cursor] & 268435455) == 187) {
                        mode = 4;
                        animFrame = 23;
                        autoBattle = true;
                        loadConfig();
                        loadCounters();
                    } else if ((itemFlags[cursor] & 268435455) == 131) {
                        mode = 4;
                        animFrame = 18;
                    } else if ((itemFlags[cursor] & 268435455) == 70) {
                        mode = 4;
                        animFrame = 24;
                    } else if ((itemFlags[cursor] & 268435455) == 72) {
                        mode = 4;
                        animFrame = 16;
                    } else if ((itemFlags[cursor] & 268435455) == 74) {
                        mode = 4;
                        animFrame = 25;
                        dialogType = 2;
                    } else if ((itemFlags[cursor] & 268435455) == 75) {
                        mode = 4;
                        animFrame = 9;
                        autoBattle = true;
                        loadConfig();
                    } else if ((itemFlags[cursor] & 268435455) == 87) {
                        mode = 4;
                        animFrame = 22;
                        // Unlike the other auto-battle entries, this one sets autoBattle without
                        // calling loadConfig.
                        autoBattle = true;
                    }
                }
            }
            // Runs on every state-1 step except the early return above.
            updateTransition(true);
            break;

        case 2:
            // redrawNeeded is set true whether or not the icon was drawn, and false again once
            // drawing finishes, so this step leaves it false.
            if (iconDrawn) {
                redrawNeeded = true;
                iconDrawn = false;
            }

            redrawNeeded = true;

            if (true != false || GameCanvas.repaintPending) {
                // The background frame is drawn first, then the panel on top of it when there is
                // no bonus.
                sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
                
                if (!hasBonus) {
                    // The edge offsets are added to the same base y of 150 given to setPanelY, so
                    // the text, fill and label line up with the panel.
                    setPanelY(320, 150);
                    drawMarkupText(3, 0, GameCanvas.getString(61).toUpperCase(), 320, 150 + getLeftEdge(), 3);
                    GameCanvas.fillArea(GameCanvas.graphics, 175, 150 + getRightEdge(), 290, getPanelHeight());
                    showPanel(150 + getBottomEdge(), 1);
                    GameCanvas.fillArea(GameCanvas.graphics, 0, 0, 640, 360);
                    drawLabel(0, 150 + getLeftEdge());
                }
                redrawNeeded = false;
            }
            break;

        case 4:
            // State 4 only retries the pending action.
            retryPendingAction();
            break;
        }
    }
}
