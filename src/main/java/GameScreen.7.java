/**
 * Drives a scrolling list screen. Each frame, updateSelection reads key actions and taps, lays out
 * two arrow touch areas and moves a cursor through the entries, while updateTransition plays
 * widget 0's opening and closing panel animations. The two share static state: a nonzero inputMode
 * blocks list input while a transition runs, and mode holds the action run when closing ends,
 * which can start a new opening. The edge helpers read widget 0's current frame and look up its
 * geometry in jumpTable.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

    static int frameCount;

    static int clipRight;

    static int clipBottom;

    static int clipTop;

    // Two touch areas, each as {x, y, width, height}
    private static int[][] arrowRects = null;

    // Panel origin on screen
    private static int baseX = 520;

    private static int baseY = 180;

    // Current screen state
    public static int stage;

    // Set when back is pressed as a closing transition starts
    private static boolean blinkDisabled;

    // Animation offset for each stage
    private static int[] menuOffsets = new int[]{0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};

    // Per panel frame: {top, height, header height}
    private static int[][] jumpTable = new int[][]{{-92, 236, 30}, {-92, 236, 30}, {-70, 186, 30}, {-22, 34, 12}, {-14, 13, 11}};

    /**
     * Entry index passed to setSelectedIndex when a closing transition with mode 4 ends.
     */
    private static int animFrame;

    // Per-entry flags; the sign bit marks an entry that the cursor skips
    private static int[] itemFlags;

    /**
     * When 1, up and down come from actions 1/8 and 2/14 and the arrow areas sit above and below
     * the list; otherwise actions 3/10 and 4/12 are used.
     */
    private static int alternateCount;

    // Selected entry
    private static int cursor;

    // Selected entry before the last move
    private static int cursorBase;

    // First visible entry
    private static int lastState;

    // Number of entries
    private static int dialogIndex;

    // Number of entries visible at once
    private static int visibleCount;

    // control
    public static Sprite[] widgets;

    // 0 while no transition runs; the sign gives its direction
    private static int inputMode;

    // Action to run once the closing transition ends
    private static int mode;

    // Delay before the closing animation starts
    private static int delayTimer;

    /**
     * Selects resting animation 14 instead of 8 plus the stage offset; mode 2 sets it and mode 3
     * clears it.
     */
    private static boolean hasBonus;

    private static boolean waitingInput;

    /**
     * Lets a closing transition end before its animation finishes; cleared once it does.
     */
    private static boolean exitRequested;

    private static boolean helpShown;

    public static Sprite2[] sprites;

    /**
     * Grows by the frame time while opening and shrinks while closing; reset to 300 when opening
     * ends and to 0 when closing ends.
     */
    private static long idleTicks;

    private static boolean redrawNeeded;


    private static void updateSelection() {
        widgets[11].update(GameCanvas.frameTime);

        // While a transition runs, the rest of the frame is skipped, including touch-area layout.
        if (inputMode != 0) {
            return;
        }
        int action;
        // Confirm comes from action 5, 11 or 18 or a list or dialog tap; the assignment in the
        // first test gives action its value for every later check.
        if ((action = GameCanvas.getKeyAction()) == 5 || action == 11 || action == 18 || checkListTap() || checkDialogTap()) {
            int effect = 13;
            startEffect(13, false);
        } else if ((action == 19 || isBackPressed()) && stage != 6) {
            int effect = 12;
            startEffect(12, false);

        }

        // Allocated once, then refilled in place each frame.
        if (arrowRects == null) {
            arrowRects = new int[2][4];
        }

        if (alternateCount == 1) {
            // Stage 12 takes both areas from sprite 36 frames 57 and 59, offset by the panel
            // origin.
            if (stage == 12) {
                arrowRects[0][0] = baseX + sprites[36].getX(57, 0);
                arrowRects[0][1] = baseY + sprites[36].getY(57, 0);
                arrowRects[0][2] = sprites[36].getWidth(57);
                arrowRects[0][3] = sprites[36].getHeight(57);
                arrowRects[1][0] = baseX + sprites[36].getX(59, 0);
                arrowRects[1][1] = baseY + sprites[36].getY(59, 0);
                arrowRects[1][2] = sprites[36].getWidth(59);
                arrowRects[1][3] = sprites[36].getHeight(59);
            } else {
                arrowRects[0][2] = sprites[36].getWidth(72);
                arrowRects[0][3] = sprites[36].getHeight(72) << 1;
                arrowRects[1][2] = arrowRects[0][2];
                arrowRects[1][3] = arrowRects[0][3];
                // Both areas are centred on a 640-wide screen, e.g. width 40 gives x (640-40)>>1 =
                // 300, and are twice frame 72's height.
                arrowRects[0][0] = (640 - arrowRects[0][2]) >> 1;
                // Rows are 22 apart and counted as min(entries, visible). With panel frame 17 the
                // bottom edge is 56, so 180+56-30 = 206; three rows give 206-44 = 162, so the top
                // area ends at y 132 and the bottom area starts at 162+165 = 327.
                arrowRects[0][1] = (180 + getBottomEdge() - 30) - ((dialogIndex < visibleCount ? dialogIndex : visibleCount) - 1) * 22 - 30 - arrowRects[0][3];
                arrowRects[1][0] = arrowRects[0][0];
                arrowRects[1][1] = (180 + getBottomEdge() - 30) - ((dialogIndex < visibleCount ? dialogIndex : visibleCount) - 1) * 22 + 135 + 30;
            }
        } else if (stage == 7) {
            arrowRects[0][2] = widgets[13].sheet.getWidth(0);
            arrowRects[0][3] = widgets[13].sheet.getHeight(0);
            // Stage 7 puts two equal areas 96 apart, the first centred on x 272, both ending at y
            // 180.
            arrowRects[0][0] = 272 - (arrowRects[0][2] >> 1);
            arrowRects[0][1] = 180 - arrowRects[0][3];
            arrowRects[1][2] = arrowRects[0][2];
            arrowRects[1][3] = arrowRects[0][3];
            arrowRects[1][0] = arrowRects[0][0] + 96;
            arrowRects[1][1] = arrowRects[0][1];
        }

        widgets[30].update(GameCanvas.frameTime);

        widgets[31].update(GameCanvas.frameTime);

        // A scroll direction of -1 also moves up, even without a key.
        if ((alternateCount == 1 ? (action == 1) || (action == 8) : (action == 3) || (action == 10)) || (listScrollDirection() == -1)) {
            cursorBase = cursor;

            // Move up, wrapping to the last entry and skipping flagged entries
            do {
                // Stepping above the first visible entry scrolls the window up by one.
                if (--cursor < lastState) {
                    lastState--;
                }
                // Wrapping puts the last entry on the bottom row, e.g. 10 entries with 4 visible
                // make entry 6 the first visible, clamped to 0 when all fit.
                if (cursor < 0) {
                    cursor = dialogIndex - 1;
                    lastState = (0 > dialogIndex - visibleCount) ? 0 : dialogIndex - visibleCount;
                }
            } while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);

            // The effect and cursor animation play only if the cursor changed; a redraw is
            // requested either way.
            if (cursorBase != cursor) {
                int effect = 12;
                startEffect(12, false);
                widgets[11].setAnimation(1, 1);
            }

            redrawNeeded = true;
        }

        if ((alternateCount == 1 ? (action == 2) || (action == 14) : (action == 4) || (action == 12)) || (listScrollDirection() == 1)) {
            cursorBase = cursor;

            // Move down, wrapping to the first entry and skipping flagged entries
            do {
                // Passing the last visible row scrolls down; reaching the entry count wraps both
                // cursor and window to 0.
                if (++cursor > lastState + visibleCount - 1) {
                    lastState++;
                }
                if (cursor == dialogIndex) {
                    cursor = 0;
                    lastState = 0;
                }
            } while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);

            if (cursorBase != cursor) {
                int effect = 12;
                startEffect(12, false);
                widgets[11].setAnimation(1, 1);
            }

            redrawNeeded = true;
        }

    }

    private static boolean updateTransition(boolean instant) {
        // A queued action starts closing only when no transition runs; mode 3 uses animation 15
        // instead of the stage's closing animation.
        if (mode != 0 && inputMode == 0) {
            inputMode = -1;
            if (isBackPressed()) {
                blinkDisabled = true;
            }

            widgets[0].setAnimation(9 + menuOffsets[stage], 1);
            if (mode == 3) {
                widgets[0].setAnimation(15, 1);
            }
        }

        // Columns 8 and 14 are the looping resting animations, so any other column means the panel
        // is still moving.
        if (widgets[0].col != 8 && widgets[0].col != 14) {
            redrawNeeded = true;
        }

        if (inputMode > 0) {
            // Stored for the next closing transition: a 300 frame-time delay, or none on stage 12.
            if (stage != 12) {
                delayTimer = 300;
            } else {
                delayTimer = 0;
            }

            idleTicks += GameCanvas.frameTime;
            redrawNeeded = true;
            widgets[0].update(GameCanvas.frameTime);
            // Opening ends on a looping resting animation; true tells the caller that a phase
            // finished.
            if (widgets[0].isAnimationDone()) {
                idleTicks = 300;
                inputMode = 0;
                waitingInput = false;
                widgets[0].setAnimation(8 + menuOffsets[stage], -1);
                if (hasBonus) {
                    widgets[0].setAnimation(14, -1);
                }

                return true;
            }
        } else if (inputMode < 0) {
            idleTicks -= GameCanvas.frameTime;
            // Until the delay runs out, closing returns false without advancing the animation.
            if ((delayTimer -= GameCanvas.frameTime) <= 0) {
                redrawNeeded = true;

                widgets[0].update(GameCanvas.frameTime);
                if (widgets[0].isAnimationDone() || exitRequested) {
                    idleTicks = 0;
                    inputMode = 0;
                    exitRequested = false;
                    // Modes 2 and 3 start a new opening by setting inputMode to 1; modes 1 and 4
                    // leave the screen at rest.
                    if (mode == 4) {
                        setSelectedIndex(animFrame);
                        widgets[0].setAnimation(7 + menuOffsets[stage], 1);
                    } else if (mode == 1) {
                        setSelectedIndex(4);
                        helpShown = false;
                    } else if (mode == 2) {
                        hasBonus = true;
                        inputMode = 1;
                        widgets[0].setAnimation(13, 1);
                    } else if (mode == 3) {
                        hasBonus = false;
                        inputMode = 1;
                    }

                    mode = 0;
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }


    // screen coordinate
    private static void setPanelY(int panel, int y) {
        (widgets[0]).x = 320;
        (widgets[0]).y = y;
        // Applies the x of 320 and the new y set above.
        widgets[0].applyPosition();
    }

    private static int getLeftEdge() {
        // Frame ids 17 to 21 map to jumpTable rows 0 to 4.
        int index = (widgets[0].sheet.getFrameId((widgets[0]).col, (widgets[0]).row)) - 17;
        // Top plus half the header, e.g. -92 + 15 = -77 for frame 17.
        return jumpTable[index][0] + (jumpTable[index][2] >> 1);
    }

    private static int getBottomEdge() {
        int index = (widgets[0].sheet.getFrameId((widgets[0]).col, (widgets[0]).row)) - 17;
        // Top plus header plus half the height, e.g. -92 + 30 + 118 = 56 for frame 17.
        return jumpTable[index][0] + jumpTable[index][2] + (jumpTable[index][1] >> 1);
    }

    private static int getRightEdge() {
        int index = (widgets[0].sheet.getFrameId((widgets[0]).col, (widgets[0]).row)) - 17;
        // Top plus header, e.g. -92 + 30 = -62 for frame 17.
        return jumpTable[index][0] + jumpTable[index][2];
    }

    private static int getPanelHeight() {
        int index = (widgets[0].sheet.getFrameId((widgets[0]).col, (widgets[0]).row)) - 17;
        return jumpTable[index][1];
    }


    private static void showPanel(int y, int panel) {
        // Draws the entries at x 320 and the given y; the other drawEntries arguments are fixed.
        drawEntries(320, y, 3, 1, 0, 45);
    }

}
