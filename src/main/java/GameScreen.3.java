/**
 * Hit-tests the current pointer or tap against fixed screen rectangles for the game's buttons,
 * menus and pagers, each stored as an int array of x, y, width and height and sized from sprite
 * frame dimensions. Some tables are built once on first use and then reused, while others are
 * recomputed on every call because they follow changing state such as an actor's position or the
 * bottom edge. Results come back as booleans, a -1/0/1 direction or a row index, and a few checks
 * also update shared selection fields such as choiceIndex, lastHit and pageIndex.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    static int frameCount;
    private static int[][] panelRects = null;
    private static int[][] tabRects = null;
    private static int[] closeButtonRect = null;
    private static int[] retryZones = null;
    private static int[][] listRects = null;
    // Index of the row tapped last; a second tap on the same row confirms it
    private static int lastHit = -1;
    private static int[][] inputTable = null;
    /**
     * Origin that checkSlotTap adds the sprite frame offsets to.
     */
    private static int baseX = 520;
    private static int baseY = 180;
    private static int[][] altHitBoxes = null;
    private static int[][] hitRects = null;
    private static int[] badgeRect = null;
    /**
     * Preallocated five cells of x, y, width and height that findGridHit refills on each call.
     */
    private static int[][] cellGrid2 = new int[5][4];
    private static int[] exitZone;
    private static int[][] spawnTable = null;
    private static int[][] frameTable = null;
    private static int[][] answerFlags = null;
    private static int[][] applyTheme = null;
    private static int[][] backZones = null;
    private static int lastTick;
    private static boolean dirty;
    public static Sprite[] widgets;
    /**
     * checkSlotTap only reports a hit when this is not 0, 1 or 2.
     */
    private static int layoutPass;
    /**
     * Kept in the range 0 to 1 by checkOkTap.
     */
    private static int pageIndex;
    private static Actor inputState;
    private static boolean cameraLocked2;
    private static int choiceIndex;
    public static SpriteSheet[] sprites;

    static boolean isHighlighted() {
        // Built once at the bottom-left, twice the frame size; y uses the undoubled height, so a
        // 30-pixel frame gives y = 360 - 30 - 20 = 310.
        if (closeButtonRect == null) {
            closeButtonRect = new int[4];
            Sprite widget;
            int width = (widget = widgets[10]).image.frameWidth(135);
            Sprite widget1;
            int height = (widget1 = widgets[10]).image.frameHeight(135);
            closeButtonRect[0] = 0;
            closeButtonRect[1] = 360 - height - 20;
            closeButtonRect[2] = width << 1;
            closeButtonRect[3] = height << 1;
        }
        if (pointInRectArray(closeButtonRect)) return true;
        return false;
    }

    static boolean isRetryTapped() {
        if (retryZones == null) {
            retryZones = new int[4];
        }
        int size = sprites[9].frameHeight(13);
        // Shift binds looser than subtraction, so this is (640 - size) / 2, centring the square; a
        // size of 40 gives x = 300.
        retryZones[0] = 640 - size >> 1;
        retryZones[1] = 360 - size - 20;
        retryZones[2] = size;
        retryZones[3] = size;
        if (inRect(retryZones)) {
            return true;
        }
        return false;
    }

    private static boolean checkStartTap() {
        if (inputTable == null) {
            // Rows are rebuilt each call; row 1 sits the row height plus 2 below row 0, at y = 246
            // + 44 + 2 = 292.
            inputTable = new int[2][4];
        }
        inputTable[0][0] = 23;
        inputTable[0][1] = 246;
        inputTable[0][2] = 600;
        inputTable[0][3] = 44;
        inputTable[1][0] = inputTable[0][0];
        inputTable[1][1] = inputTable[0][1] + inputTable[0][3] + 2;
        inputTable[1][2] = inputTable[0][2];
        inputTable[1][3] = inputTable[0][3];
        // choiceIndex follows the pointer; the double-tap confirmation below is tracked separately
        // through lastHit.
        if (pointInRectArray(inputTable[0])) {
            choiceIndex = 0;
        }
        if (pointInRectArray(inputTable[1])) {
            choiceIndex = 1;
        }
        // A first tap on a row only records it in lastHit; a later tap on the same row returns
        // true. lastHit is not cleared on confirm, so further taps on that row keep returning
        // true.
        if (inRect(inputTable[0])) {
            if (lastHit == 0) {
                return true;
            } else lastHit = 0;
        }
        if (inRect(inputTable[1])) {
            if (lastHit == 1) {
                int effect = 13;
                // Only the second row starts effect 13 before confirming.
                startEffect(13, false);
                return true;
            } else lastHit = 1;
        }
        return false;
    }

    private static boolean checkSlotTap() {
        if (altHitBoxes == null) {
            altHitBoxes = new int[1][4];
        }
        // Recomputed each call so the rect follows the frame's offset from baseX and baseY.
        altHitBoxes[0][0] = baseX + sprites[36].frameOffsetX(55, 0);
        altHitBoxes[0][1] = baseY + sprites[36].frameOffsetY(55, 0);
        altHitBoxes[0][2] = sprites[36].frameWidth(55);
        altHitBoxes[0][3] = sprites[36].frameHeight(55);
        if (layoutPass != 0 && layoutPass != 1 && layoutPass != 2) if (inRect(altHitBoxes[0])) {
            return true;
        }
        return false;
    }

    private static int findMenuHit() {
        // Cached after the first call, so later frame size changes are not picked up. Rect 0 ends
        // at x = 205, rect 1 starts at 435, both on a row centred near y = 160; rects 2 and 3 are
        // centred on x = 320.
        if (hitRects == null) {
            (hitRects = new int[4][4])[0][0] = 205 - sprites[36].frameWidth(63);
            hitRects[0][1] = 160 - (sprites[36].frameHeight(63) >> 1);
            hitRects[0][2] = sprites[36].frameWidth(63);
            hitRects[0][3] = sprites[36].frameHeight(63);
            hitRects[1][0] = 435;
            hitRects[1][1] = hitRects[0][1];
            hitRects[1][2] = sprites[36].frameWidth(61);
            hitRects[1][3] = sprites[36].frameHeight(61);
            hitRects[2][0] = 320 - (sprites[36].frameWidth(57) >> 1);
            hitRects[2][1] = 93 + sprites[36].frameOffsetY(57, 0);
            hitRects[2][2] = sprites[36].frameWidth(57);
            hitRects[2][3] = sprites[36].frameHeight(57);
            hitRects[3][0] = hitRects[2][0];
            hitRects[3][1] = 235 + sprites[36].frameOffsetY(59, 0);
            hitRects[3][2] = sprites[36].frameWidth(59);
            hitRects[3][3] = sprites[36].frameHeight(59);
        }
        // The first matching rect wins; -1 means no hit.
        for (int i = 0; i < 4; ++i) {
            if (inRect(hitRects[i])) return i;
        }
        return -1;
    }

    private static int findGridHit() {
        int x = inputState.sprite.x;
        int y = inputState.sprite.y;
        // Five 41-pixel cells in a plus shape around the actor: 0 above, 1 left, 2 centre, 3
        // right, 4 below.
        cellGrid2[0][0] = x - 20;
        cellGrid2[0][1] = y - 61;
        cellGrid2[1][0] = x - 61;
        cellGrid2[1][1] = y - 20;
        cellGrid2[2][0] = x - 20;
        cellGrid2[2][1] = y - 20;
        cellGrid2[3][0] = x + 20;
        cellGrid2[3][1] = y - 20;
        cellGrid2[4][0] = x - 20;
        cellGrid2[4][1] = y + 20;
        for (int i = 0; i < 5; ++i) {
            cellGrid2[i][2] = 41;
            cellGrid2[i][3] = 41;
        }
        // The centre cell's edges touch its neighbours, so the lower index is returned where two
        // cells meet.
        for (int i = 0; i < 5; ++i) if (inRect(cellGrid2[i])) return i;
        return -1;
    }

    private static boolean checkExitTap() {
        if (exitZone == null) {
            (exitZone = new int[4])[2] = sprites[36].frameWidth(53) << 1;
            exitZone[3] = exitZone[2];
            exitZone[0] = 580 - (exitZone[2] >> 1);
            exitZone[1] = 190 - (exitZone[2] >> 1);
        }
        if (inRect(exitZone)) return true;
        return false;
    }

    private static int checkPagerTap() {
        if (spawnTable == null) {
            spawnTable = new int[2][4];
        }
        spawnTable[0][2] = sprites[36].frameWidth(63) << 1;
        spawnTable[0][3] = sprites[36].frameHeight(63) << 1;
        // The left rect reaches three quarters of its width left of x = 100 and the right one
        // three quarters right of 540; a width of 80 gives 40 to 120 and 520 to 600.
        spawnTable[0][0] = 100 - (spawnTable[0][2] * 3 / 4);
        spawnTable[0][1] = 160 - (spawnTable[0][3] >> 1);
        spawnTable[1][0] = 540 - (spawnTable[0][2] / 4);
        spawnTable[1][1] = spawnTable[0][1];
        spawnTable[1][2] = spawnTable[0][2];
        spawnTable[1][3] = spawnTable[0][3];
        // Returns -1 for left, 1 for right, 0 for neither; the left rect is tested first.
        if (inRect(spawnTable[0])) return -1;
        if (inRect(spawnTable[1])) {
            return 1;
        }
        return 0;
    }

    private static boolean checkOkTap() {
        if (frameTable == null) {
            (frameTable = new int[2][4])[0][0] = 320 - (sprites[16].frameWidth(9) / 2);
            frameTable[0][1] = 143 - (sprites[16].frameHeight(9) / 2);
            frameTable[0][2] = sprites[16].frameWidth(9);
            frameTable[0][3] = sprites[16].frameHeight(9);
            frameTable[1][0] = frameTable[0][0];
            // The second button is the same size, 58 pixels below the first, which is centred on
            // (320, 143).
            frameTable[1][1] = frameTable[0][1] + 58;
            frameTable[1][2] = frameTable[0][2];
            frameTable[1][3] = frameTable[0][3];
        }
        // Both buttons report true even when pageIndex is already at its limit and does not
        // change.
        if (inRect(frameTable[0])) {
            if (pageIndex > 0) {
                --pageIndex;
            }
            return true;
        }
        if (inRect(frameTable[1])) {
            if (pageIndex < 1) {
                ++pageIndex;
            }
            return true;
        }
        return false;
    }

    private static int checkSettingsTap() {
        if (answerFlags == null) {
            (answerFlags = new int[2][4])[0][2] = sprites[36].frameWidth(63) << 1;
            answerFlags[0][3] = sprites[36].frameHeight(63) << 1;
            answerFlags[0][0] = 205 - answerFlags[0][2];
            answerFlags[1][0] = 435;
            answerFlags[1][2] = answerFlags[0][2];
            answerFlags[1][3] = answerFlags[0][3];
        }
        // Only y is refreshed each call: the rect is centred on 180 + getBottomEdge() + 82, so an
        // edge of 40 and height 60 give y = 272.
        answerFlags[0][1] = 180 + getBottomEdge() + 82 - (answerFlags[0][3] >> 1);
        answerFlags[1][1] = answerFlags[0][1];
        if (inRect(answerFlags[0])) return -1;
        if (inRect(answerFlags[1])) {
            return 1;
        }
        return 0;
    }

    private static boolean checkConfirmTap(int index) {
        if (applyTheme == null) {
            (applyTheme = new int[3][4])[0][2] = 40;
            applyTheme[0][3] = sprites[36].frameHeight(76);
        }
        // Sizes of rects 1 and 2 are refreshed only while cameraLocked2 is set.
        if (cameraLocked2) {
            applyTheme[1][2] = sprites[36].frameWidth(70) << 1;
            applyTheme[1][3] = sprites[36].frameHeight(70) << 1;
            applyTheme[2][2] = sprites[36].frameWidth(70) << 1;
            applyTheme[2][3] = 40;
        }
        // Only the rect chosen by index is tested, so a hit on another rect returns false.
        if (inRect(applyTheme[0]) && index == 0) return true;
        if (pointInRectArray(applyTheme[1]) && index == 1) return true;
        if (pointInRectArray(applyTheme[2]) && index == 2) return true;
        return false;
    }

    static int checkBackTap() {
        if (backZones == null) {
            (backZones = new int[2][4])[0][2] = sprites[36].frameWidth(63);
            backZones[0][3] = sprites[36].frameHeight(63);
            backZones[1][2] = backZones[0][2];
            backZones[1][3] = backZones[0][3];
            // Two frame-sized buttons centred on y = 298, one ending at x = 270 and one starting
            // at 370, leaving a 100-pixel gap.
            backZones[0][0] = 270 - backZones[0][2];
            backZones[0][1] = 298 - (backZones[0][3] >> 1);
            backZones[1][0] = 370;
            backZones[1][1] = backZones[0][1];
        }
        if (pointInRectArray(backZones[0])) return -1;
        if (pointInRectArray(backZones[1])) {
            return 1;
        }
        return 0;
    }

    /**
     * Stores the given tick in lastTick and sets the dirty flag.
     */
    public static void setSelectedIndex(int tick) {
        lastTick = tick;
        dirty = true;
    }

}
