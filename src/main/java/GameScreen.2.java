/**
 * Handles touch input and hit testing for a 640x360 game screen. The pointer callbacks record raw
 * positions and forward them to Device. The static helpers test two points kept in fields against
 * {left, top, width, height} rectangles: curX/curY for a completed tap and cursorX2/cursorY2 for
 * hover. Most button and list helpers build their rectangle table lazily, update a highlight flag
 * or cursor from the hover point, then report whether the tap landed inside; stage, subState and
 * the dialog fields decide which controls respond. layoutDialog and layoutList must run before
 * checkDialogTap and checkListTap, which return false while their tables are null.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

    /**
     * Read by isPointerInBottomBar to place its 21-pixel bottom strip; with a height of 360 the
     * strip covers y 340 to 359.
     */
    private static int screenWidth = 640;
    private static int screenHeight = 360;
    /**
     * Horizontal limits of the bottom strip: left edge leftBound, right edge screenWidth -
     * pendingIndex, so the starting -1 values give a band from -1 to 641.
     */
    private static int leftBound = -1;
    private static int pendingIndex = -1;
    /**
     * Tap point tested by tapInRect, pointInRect and gridCellAt; the pair (-1, -1) means no tap
     * and makes every test return false.
     */
    private static int curX = -1;
    private static int curY = -1;
    private static int pendingCursorX = -1;
    private static int pendingCursorY = -1;
    /**
     * Hover point tested by pointInArea and pointInRectArray to drive highlights, with the same
     * (-1, -1) sentinel.
     */
    static int cursorX2 = -1;
    static int cursorY2 = -1;
    private static int lastX = -1;
    private static int lastY = -1;
    private static boolean cursorQueued = false;
    /**
     * battleTick and clipY form the point pointerInScreen tests; setClip sets them and resetClip
     * parks them at -1.
     */
    static int battleTick;
    static int clipY;
    static int clipWidth;
    static int frameCount;
    static int clipRight;
    static int clipBottom;
    /**
     * Rectangle tables in this class hold rows of {left, top, width, height} and are built on
     * first use.
     */
    static int[][] backButtonRect = null;
    private static int[][] bonusTable = null;
    private static int[][] cellRects = null;
    private static int[][] inputTable = null;
    private static int[][] arrowRects = null;
    /**
     * Holds the grid index last hovered or tapped in gridCellAt, and stays -1 until one of those
     * happens.
     */
    private static int countdownTimer = -1;
    private static int[] closeButtonRect = null;
    private static int[][] auxRects = null;
    private static int cursorIndex = 0;
    private static int[][] auxTable = null;
    public static int stage;
    private static int[] introValues;
    private static int[] gradientData;
    private static int[][] operandPairs;
    private static String[] operatorSymbols;
    private static int[][] operandRanges;
    private static int[][] resultRanges;
    private static int[] slidePositions;
    private static int[][] barSpecs;
    private static int[][] frameRanges;
    private static int[][] stateFlags;
    private static int[] fixedOffsets;
    private static int popupParam;
    private static int activePopup;
    private static boolean overlayFlag;
    /**
     * backPressed and leftScroll are 1 while the hover point is over the back or menu button, else
     * 0.
     */
    private static int backPressed;
    private static int leftScroll;
    private static int[] slotValues;
    private static int[] historyX;
    private static int[] historyY;
    private static int alternateCount;
    /**
     * Selection index written by checkDialogTap, checkListTap and the stage 7 branch of
     * listScrollDirection.
     */
    private static int cursor;
    /**
     * Index of the first visible list entry; checkListTap adds the tapped row to it, and
     * listScrollDirection allows scrolling up only while it is above zero.
     */
    private static int lastState;
    private static int dialogIndex;
    /**
     * The number of list rows laid out and tested is the smaller of dialogIndex and visibleCount.
     */
    private static int visibleCount;
    private static int dialogType;
    /**
     * Once this falls to zero or below, checkListTap ignores taps outside stage 12.
     */
    private static int delayTimer;
    private static int delayStep;
    private static int[] menuFrameIds;
    private static int[] portraitFrameIds;
    private static int[] toggleValues;
    private static int[] slotOrder;
    private static int[] hudFrameIds;
    private static int[] storyTextIds;
    private static int[] hintTextIds;
    private static int[] repeatedTextIds;
    private static int[] itemTextIds;
    private static int[] tabFrameIds;
    private static int[] tabIndices;
    private static int[] dialogueTextIds;
    private static int[] extraFrameIds;
    private static int[] defaultIds;
    public static Widget[] widgets;
    /**
     * In stage 12, pass 0 sets the row step to 46, and passes 0 and 1 turn off the scroll arrows.
     */
    private static int layoutPass;
    private static boolean layoutDirty;
    static int offsetX;
    static int offsetY;
    private static int[][] primaryGrid;
    private static int[][] secondaryGrid;
    public static int dialogVariant;
    public static final int[] sequenceIds;
    private static int entryLimit;
    private static int stepCount;
    private static int stepLimit;
    private static Actor[] activeActors;
    private static Actor[] queuedActors;
    private static int actorCount;
    private static Element[] elements;
    private static int[] elementOrder;
    private static Actor focusActor;
    static Actor[] actors;
    static int selectedActor;
    static Actor playerActor;
    private static Actor targetActor;
    private static int[][] actorTable;
    private static int regionLeft;
    private static int regionTop;
    private static int regionRight;
    private static int regionBottom;
    static boolean regionActive;
    private static boolean helpShown;
    private static String playerName;
    private static int inputCursor;
    private static int inputOffset;
    private static int inputCapacity;
    private static boolean inputLocked;
    private static int inputTimeout;
    public static boolean pendingSave;
    public static String scoreText;
    private static byte[] saveData;
    private static byte[] saveBackup;
    public static int pendingAction;
    public static boolean firstRun;
    public static Sprite[] sprites;
    private static int progressMax;
    private static int inputMode;
    private static int lastMode;
    private static boolean modeChanged;
    public static int subState;
    private static int previousSubState;
    public static boolean subStateChanged;
    public static int scoreValue;
    public static int bestScore;
    public static int coinCount;
    public static int gemCount;
    public static int lifeCount;
    public static boolean scoresLoaded;
    public static int viewportWidth;
    public static int viewportHeight;
    private static int[] rectBuffer;
    public static int[] statusValues;
    private static short[] pathBuffer;
    private static int[][] spawnPoints;
    public static final String[] miniMapPaths;
    public static final int[] miniMapFrames;
    public static final String[] levelPaths;
    public static final int[] levelCounts;
    private static String[] bgPaths;
    private static int[] layerKinds;
    private static int[] layerOverlays;
    private static String[] layerPaths;
    private static String[] layerAltPaths;
    public static final int[] layerCounts;
    private static String[] overlayPaths;
    private static int[] layerModes;

    static {
        int[][] baseTriples = {{29, 85, 21}, {51, 46, 13}, {58, 32, 12}};
        introValues = new int[]{15};
        gradientData = new int[]{170, 328, 300, 16770651, 16770651, 16770651, 16770651, 16770651, 16770651, 16770651, 16770651,
                16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 16770651, 16770651, 16770651,
                16770651, 16770651, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920,
                16753920, 16759631, 16, 15, 235, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944,
                7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 1485824, 7986944, 10420028,
                7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480,
                1485824, 170, 36, 298, 10682625, 16749214, 16749214, 16749214, 16749214, 15930379, 15930379, 15930379,
                15930379, 15930379, 15930379, 15930379, 15930379, 10682625, 6885376, 5620480, 10420028, 10420028,
                10420028, 10420028, 7986944, 7986944, 7986944, 7986944, 5620480, 7986944, 7986944, 7986944, 7986944,
                5620480, 1485824};
        // operatorSymbols, operandRanges and resultRanges hold four entries each, so one index can
        // address all three.
        operandPairs = new int[][]{{-1, -1}, {2, 5}, {1, 4}, {0, 3}};
        operatorSymbols = new String[]{"+", "-", "*", "/"};
        operandRanges = new int[][]{{1, 99}, {2, 100}, {2, 50}, {4, 100}};
        resultRanges = new int[][]{{1, 100}, {1, -1}, {2, 100}, {2, -1}};
        slidePositions = new int[]{320, 360, 320, -40, 320, -40, 320, -40, 320, -40, 320, -40};
        barSpecs = new int[][]{{75, 450, 22}, {142, 450, 22}};
        frameRanges = new int[][]{{0, 10}, {5, 13}, {6, 21}, {6, 25}, {7, 20}, {9, 10}, {1, 30}};
        stateFlags = new int[][]{{0, 0}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {2, 7},
                {1, 7}, {1, 7}, {1, 7}, {2, 7}, {1, 7}, {1, 0}, {1, 7}, {1, 7}, {2, 7}, {1, 7}, {1, 15}, {1, 7}, {1, 7},
                {0, 0}, {1, 0}, {1, 7}, {1, 7}, {1, 7}, {1, 0}};
        fixedOffsets = new int[]{0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512,
                -4864, -2048, -1536, -2560};
        byte[][] byteTable = {new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {73, -80}, new byte[0]};
        popupParam = -1;
        activePopup = -1;
        overlayFlag = false;
        backPressed = 0;
        leftScroll = 0;
        slotValues = new int[9];
        historyX = new int[30];
        historyY = new int[30];
        delayTimer = 300;
        delayStep = 0;
        menuFrameIds = new int[]{63, 95, 64, 68, 69, 70, 75, 187, 72, 74};
        portraitFrameIds = new int[]{190, 192, 189, 193, 191, 194, 188};
        toggleValues = new int[]{0, 1};
        slotOrder = new int[]{0, 1, 2, 3, 4, 5};
        hudFrameIds = new int[]{96, 69, 70, 61, 74};
        storyTextIds = new int[]{785, 788, 791, 794, 797, 800, 803, 806, 809, 812, 815, 818, 821, 824, 827, 830, 833, 836, 839,
                842, 845, 848, 851, 854, 857, 860, 863, 866, 869};
        hintTextIds = new int[]{563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575};
        repeatedTextIds = new int[]{948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948};
        itemTextIds = new int[]{156, 157, 167, 158, 159, 160, 161, 162, 163, 164, 165, 166};
        tabFrameIds = new int[]{34, 35};
        tabIndices = new int[]{6, 7};
        dialogueTextIds = new int[]{1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1240, 1242, 1244, 1246, 1248, 1250, 1252, 1254,
                1256, 1258, 1260, 1262, 1264};
        extraFrameIds = new int[]{29, 87, 86, 206};
        defaultIds = new int[]{0};
        widgets = null;
        layoutDirty = false;
        offsetX = 0;
        offsetY = 0;
        primaryGrid = null;
        secondaryGrid = null;
        sequenceIds = new int[]{73, 74, 75, 76, 77, 78, 79, 80};
        entryLimit = 6;
        int[] rowWidths = {8, 14, 13, 14, 9, 9};
        int[] columnWidths = {12, 8, 10, 10, 8};
        stepCount = 0;
        stepLimit = 0;
        activeActors = null;
        queuedActors = null;
        actorCount = 0;
        elements = null;
        elementOrder = null;
        focusActor = null;
        actors = null;
        selectedActor = -1;
        playerActor = null;
        targetActor = null;
        actorTable = null;
        regionLeft = 0;
        regionTop = 0;
        regionRight = 0;
        regionBottom = 0;
        regionActive = false;
        inputCursor = 0;
        inputOffset = 0;
        inputCapacity = 37;
        inputLocked = false;
        inputTimeout = 300;
        pendingSave = false;
        scoreText = "0";
        saveData = null;
        saveBackup = null;
        pendingAction = -1;
        firstRun = true;
        progressMax = 100;
        lastMode = -1;
        modeChanged = false;
        subState = 0;
        previousSubState = -1;
        subStateChanged = false;
        scoreValue = 0;
        bestScore = 0;
        coinCount = 0;
        gemCount = 0;
        lifeCount = 0;
        scoresLoaded = false;
        viewportWidth = 640;
        viewportHeight = 360;
        rectBuffer = new int[4];
        statusValues = new int[5];
        pathBuffer = new short[500];
        // Seven rows of five values each; the first and last rows are identical.
        spawnPoints = new int[][]{{11, 2, 535, 215, 0}, {11, 4, 159, 405, 0}, {11, 3, 573, 508, 0}, {14, 9, 330, 233, 0},
                {11, 5, 1605, 375, 10}, {11, 2, 705, 175, 0}, {11, 2, 535, 215, 0}};
        // miniMapPaths and miniMapFrames run in parallel over seven entries, and the first two
        // entries carry frame -1.
        miniMapPaths = new String[]{"", "", "/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM",
                "/GIANTGUY_MM"};
        miniMapFrames = new int[]{-1, -1, 51, 55, 9, 34, 3};
        // levelPaths and levelCounts are parallel tables of fourteen entries each.
        levelPaths = new String[]{"/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25",
                "/26"};
        levelCounts = new int[]{5, 3, 2, 3, 3, 2, 2, 5, 2, 1, 2, 3, 3, 1};
        bgPaths = new String[]{"/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53", "/54", "/55", "/56",
                "/57", "/58", "/59", "/60", "/61"};
        // layerKinds through overlayPaths each have ten entries. Only indices 5 and 9 pair an
        // overlay value of 3 with a real path in overlayPaths and a layer count of 2. The other
        // overlayPaths entries, and layerPaths[0], are the four-letter text "null" rather than a
        // null reference. layerModes has thirteen entries.
        layerKinds = new int[]{-1, 0, 0, 4, 0, 1, 0, 0, 2, 1};
        layerOverlays = new int[]{-1, -1, -1, -1, -1, 3, -1, -1, -1, 3};
        layerPaths = new String[]{"null", "/33", "/34", "/35", "/36", "/37", "/39", "/40", "/41", "/42"};
        layerAltPaths = new String[]{"/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53"};
        layerCounts = new int[]{1, 1, 1, 1, 1, 2, 1, 1, 1, 2};
        overlayPaths = new String[]{"null", "null", "null", "null", "null", "/38", "null", "null", "null", "/43"};
        layerModes = new int[]{-1, 2, 2, 2, 2, 3, 2, 2, 4, 4, -1, -1, -1};
    }

    /**
     * Updates lastX/lastY before forwarding, so those fields always follow the latest press, drag
     * or release; curX and cursorX2 are not changed here.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {
        lastX = pointerX;
        lastY = pointerY;
        Device.onPointerPressed(lastX, lastY);
    }

    protected final void pointerReleased(int pointerX, int pointerY) {
        lastX = pointerX;
        lastY = pointerY;
        // A release also copies the point into the pending cursor fields and sets cursorQueued,
        // which neither press nor drag does.
        pendingCursorX = pointerX;
        pendingCursorY = pointerY;
        cursorQueued = true;
        Device.onPointerReleased(pendingCursorX, pendingCursorY);
    }

    protected final void pointerDragged(int pointerX, int pointerY) {
        lastX = pointerX;
        lastY = pointerY;
        Device.onPointerDragged(lastX, lastY);
    }

    /**
     * Unpacks a {left, top, width, height} row and tests it against the tap point curX/curY.
     */
    private static boolean tapInRect(int[] rect) {
        return pointInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    static boolean pointInRect(int left, int top, int width, int height) {
        return pointInBox(curX, curY, left, top, width, height);
    }

    private static boolean isPointerInBottomBar() {
        // No tap recorded, so nothing is in the bar.
        if (curX == -1 && curY == -1) {
            return false;
        }
        // While a popup is open a tap on the back button is not counted; calling isBackPressed
        // here also refreshes the backPressed highlight as a side effect.
        if (activePopup != -1 && isBackPressed()) {
            return false;
        }
        // With the default fields, a tap at (320, 350) passes the first clause (y 340 to 359
        // inside the x band) and a tap at (100, 200) passes the second (y 0 to 339). A tap at y
        // 360 or below zero fails both clauses.
        if (curX >= leftBound && curX <= screenWidth - pendingIndex && curY > screenHeight - 21 && curY < screenHeight
                || curY >= 0 && curY <= screenHeight - 21) {
            return true;
        }
        return false;
    }

    /**
     * Same unpacking as tapInRect, but tested against the hover point cursorX2/cursorY2.
     */
    static boolean pointInRectArray(int[] rect) {
        return pointInArea(rect[0], rect[1], rect[2], rect[3]);
    }

    static boolean pointInArea(int left, int top, int width, int height) {
        return pointInBox(cursorX2, cursorY2, left, top, width, height);
    }

    /**
     * Bounds are inclusive on every edge, so a box covers width + 1 by height + 1 pixels; the (-1,
     * -1) sentinel is rejected even when the box contains it.
     */
    private static boolean pointInBox(int x, int y, int left, int top, int width, int height) {
        if (x == -1 && y == -1) {
            return false;
        }
        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
        }
        return false;
    }

    /**
     * The four arguments are ignored: this always tests battleTick/clipY against the full 640x360
     * screen.
     */
    static boolean pointerInScreen(int x, int y, int w, int h) {
        return pointInBox(battleTick, clipY, 0, 0, 640, 360);
    }

    /**
     * clipRight and clipBottom are stored as sums, so setClip(0, 0, 100, 50, 20, 30) gives
     * clipRight 120 and clipBottom 80.
     */
    static void setClip(int tickIn, int topIn, int widthIn, int frameIn, int rightIn, int bottomIn) {
        battleTick = tickIn;
        clipY = topIn;
        clipWidth = widthIn;
        frameCount = frameIn;
        clipRight = rightIn + widthIn;
        clipBottom = bottomIn + frameIn;
    }

    /**
     * Only the tested point is cleared, which makes pointerInScreen return false; the width, frame
     * and edge fields keep their values.
     */
    static void resetClip() {
        battleTick = -1;
        clipY = -1;
    }

    /**
     * Refreshes the backPressed hover flag and returns true when the tap hits the 90x50 back
     * button at x 547.
     */
    private static boolean isBackPressed() {
        // Returns before the highlight update, so backPressed keeps whatever value it had.
        if (stage == 15 && subState == 27) {
            return false;
        }
        if (backButtonRect == null) {
            backButtonRect = new int[1][4];
            backButtonRect[0][0] = 547;
            backButtonRect[0][2] = 90;
            backButtonRect[0][3] = 50;
        }
        // The top edge is recomputed on every call because it depends on state: 3 puts the button
        // at the top for stage 15 subState 1, and 307 puts its bottom at 357 everywhere else.
        if (stage == 15 && subState == 1) {
            backButtonRect[0][1] = 3;
        } else {
            backButtonRect[0][1] = 307;
        }
        if (pointInRectArray(backButtonRect[0])) {
            backPressed = 1;
        } else {
            backPressed = 0;
        }
        if (tapInRect(backButtonRect[0])) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isBackPressed for the 90x50 button at the bottom-left corner (3, 307), tracking
     * hover in leftScroll.
     */
    private static boolean isMenuPressed() {
        if (bonusTable == null) {
            bonusTable = new int[1][4];
            bonusTable[0][0] = 3;
            bonusTable[0][1] = 307;
            bonusTable[0][2] = 90;
            bonusTable[0][3] = 50;
        }
        // The highlight is updated before the stage 7 guard, so the button still lights under
        // hover while its taps are refused.
        if (pointInRectArray(bonusTable[0])) {
            leftScroll = 1;
        } else {
            leftScroll = 0;
        }
        // In stage 7 with helpShown set, taps are refused until playerName has at least two
        // characters; playerName must be non-null on this path.
        if (stage == 7 && helpShown && playerName.length() < 2) {
            return false;
        }
        if (tapInRect(bonusTable[0])) {
            return true;
        }
        return false;
    }

    /**
     * Lays out two stacked 290x45 buttons in cellRects, centred horizontally, with the second row
     * directly below the first.
     */
    private static void layoutDialog() {
        if (cellRects == null) {
            cellRects = new int[2][4];
        }
        int topOffset = 24;
        if (dialogType == 6) {
            topOffset = 38;
        }
        cellRects[0][2] = 290;
        cellRects[0][3] = 45;
        // (640 - 290) >> 1 gives x 175. With dialogType 6 the top becomes 38 + 180 - 45 = 173 plus
        // getBottomEdge().
        cellRects[0][0] = (640 - cellRects[0][2]) >> 1;
        cellRects[0][1] = topOffset + 180 + getBottomEdge() - 45;
        // Variant 5 replaces the computed top with a fixed 207, so the second row starts at 252.
        if (dialogVariant == 5) {
            cellRects[0][1] = 207;
        }
        cellRects[1][0] = cellRects[0][0];
        cellRects[1][1] = cellRects[0][1] + 45;
        cellRects[1][2] = cellRects[0][2];
        cellRects[1][3] = cellRects[0][3];
    }

    private static boolean checkDialogTap() {
        // Works only in stage 25, or in stage 15 with dialogVariant 5, and only after layoutDialog
        // has built cellRects.
        if (cellRects == null || stage != 25 && (stage != 15 || dialogVariant != 5)) {
            return false;
        }
        // The rows share the edge at top + 45 because bounds are inclusive. A hover there ends on
        // row 1, which is checked later; a tap there resolves to row 0, which returns first.
        if (pointInRectArray(cellRects[0])) {
            cursor = 0;
        }
        if (pointInRectArray(cellRects[1])) {
            cursor = 1;
        }
        if (tapInRect(cellRects[0])) {
            cursor = 0;
            return true;
        }
        if (tapInRect(cellRects[1])) {
            cursor = 1;
            return true;
        }
        return false;
    }

    /**
     * Builds inputTable, one 45- or 46-pixel row per visible entry, stacked vertically and centred
     * on x; stages 11 and 25 keep their old table.
     */
    private static void layoutList() {
        if (stage == 11 || stage == 25) {
            return;
        }
        int min = Math.min(dialogIndex, visibleCount);
        // An existing table is reused whenever it is long enough, so rows beyond min can hold
        // stale values. Row 0 is written unconditionally, so the table needs at least one row.
        if (inputTable == null || inputTable.length < min) {
            inputTable = new int[min][4];
        }
        if (stage == 12) {
            if (cursorIndex == 0) {
                inputTable[0][2] = sprites[16].getFrameWidth(8);
                inputTable[0][3] = 46;
                inputTable[0][0] = (640 - sprites[16].getFrameWidth(8)) / 2;
                // The block is centred around y 174; for example, three rows give 174 - 3 * 46 / 2
                // = 105.
                inputTable[0][1] = 174 - min * 46 / 2;
            } else {
                inputTable[0][2] = sprites[16].getFrameWidth(8);
                inputTable[0][3] = 55;
                inputTable[0][0] = (640 - sprites[16].getFrameWidth(8)) / 2;
                switch (cursorIndex) {
                    case 2:
                        // The first write of 24 is overwritten by 80, so cases 2 and 3 end the
                        // same: four rows starting at y 80.
                        inputTable[0][1] = 24;
                        // min is raised after the table was sized, so the loop below fills four
                        // rows whatever dialogIndex and visibleCount are.
                        min = 4;
                        inputTable[0][1] = 80;
                        break;
                    case 3:
                        min = 4;
                        inputTable[0][1] = 80;
                        break;
                    case 4:
                    case 5:
                        min = 3;
                        inputTable[0][1] = 91;
                        break;
                    default:
                        inputTable[0][1] = 174 - min * 46 / 2;
                        break;
                }
            }
        } else {
            inputTable[0][2] = 290;
            inputTable[0][3] = 45;
            inputTable[0][0] = (640 - inputTable[0][2]) >> 1;
            // The block is centred on 150 + getBottomEdge(); four rows give a top of 150 - 90 = 60
            // plus that edge.
            inputTable[0][1] = 180 + getBottomEdge() - 30 - min * 45 / 2;
        }
        for (int row = 1; row < min; row++) {
            inputTable[row][0] = inputTable[0][0];
            inputTable[row][2] = inputTable[0][2];
            inputTable[row][3] = inputTable[0][3];
            // Rows step 46 pixels only in stage 12 pass 0; every other case steps 45, which is
            // less than the 55-pixel height used when cursorIndex is not 0.
            if (stage == 12 && layoutPass == 0) {
                inputTable[row][1] = inputTable[row - 1][1] + 46;
            } else {
                inputTable[row][1] = inputTable[row - 1][1] + 45;
            }
        }
    }

    /**
     * Returns true when a tap hits a list row and sets cursor to that entry's absolute index;
     * hover alone moves the cursor without returning true.
     */
    private static boolean checkListTap() {
        if (inputTable == null || stage == 7 || stage == 11 || stage == 25) {
            return false;
        } else if (inputMode != 0 || delayTimer <= 0 && stage != 12) {
            return false;
        } else if (stage == 12 && cursorIndex == 1) {
            return false;
        } else {
            int min;
            // The loop bound is also capped at the table length, so a table built for fewer rows
            // is never read past its end.
            int min1 = Math.min(min = Math.min(dialogIndex, visibleCount), inputTable.length);
            for (int row = 0; row < min1; row++) {
                if (pointInRectArray(inputTable[row])) {
                    // With lastState 5, hovering or tapping row 2 sets cursor to 7.
                    cursor = lastState + row;
                }
                if (tapInRect(inputTable[row])) {
                    cursor = lastState + row;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns -1 for an up tap, 1 for a down tap, 0 for nothing, and in stage 7 returns 2 to
     * confirm the option already selected.
     */
    private static int listScrollDirection() {
        if (arrowRects == null) {
            return 0;
        }
        // Stage 12 shows no arrows in passes 0 and 1, nor in pass 2 while dialogIndex is at most
        // visibleCount.
        if (stage == 12 && (layoutPass == 0 || layoutPass == 1 || layoutPass == 2 && dialogIndex < visibleCount + 1)) {
            return 0;
        }
        // In stage 7 the two arrow rectangles act as two options: the first tap selects one, and a
        // tap on the option already under the cursor returns 2.
        if (stage == 7) {
            if (helpShown) {
                return 0;
            }
            if (pointInRectArray(arrowRects[0])) {
                cursor = 0;
            }
            if (pointInRectArray(arrowRects[1])) {
                cursor = 1;
            }
            if (tapInRect(arrowRects[0])) {
                if (cursor == 0) {
                    return 2;
                }
                cursor = 0;
            }
            if (tapInRect(arrowRects[1])) {
                if (cursor == 1) {
                    return 2;
                }
                cursor = 1;
            }
            return 0;
        }
        // Scrolling up needs entries above the window, except in stage 12, where it is always
        // allowed.
        if (tapInRect(arrowRects[0]) && (lastState > 0 || stage == 12)) {
            return -1;
        }
        // Scrolling down needs alternateCount 1 and entries past the window: with dialogIndex 10
        // and visibleCount 4, lastState 5 gives 5 > 4 and scrolls, while lastState 6 gives 4 > 4
        // and stops.
        if (tapInRect(arrowRects[1]) && (alternateCount == 1 && dialogIndex - lastState > visibleCount || stage == 12)) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws a 9-column, 3-row grid of cells from sprite 37, loading it on first use. Cells are
     * spaced by frame size plus 8, and each cell uses the highlighted frame while hovered.
     */
    private static void drawGrid() {
        if (null == sprites[37]) {
            sprites[37] = loadSprite(47, 1, true, true);
        }
        int cellW = sprites[37].getFrameWidth(0);
        int cellH = sprites[37].getFrameHeight(0);
        int startX = 80;
        // Difficulty 1 moves the grid's left edge from x 80 to x 5.
        if (Actor.difficulty == 1) {
            startX = 5;
        }
        for (int row = 0; row < 3; row++) {
            int frameY = 10 + row * (cellH + 8) + 8;
            for (int col = 0; col < 9; col++) {
                int frameX = startX + col * (cellW + 8) + 8;
                // The grid has 26 cells (indices 0 to 25), so row 2 stops after eight; the break
                // leaves only the inner loop.
                if (row * 9 + col >= 26) {
                    break;
                }
                // The hover box starts at the cell's origin and is 6 pixels larger than the frame,
                // while the frame itself is drawn 8 pixels in.
                if (pointInArea(startX + (cellW + 8) * col, 10 + (cellH + 8) * row, cellW + 8 - 2, cellH + 8 - 2)) {
                    // Each cell owns two frames: 2 * index is normal and 2 * index + 1 is
                    // highlighted. Cell 10 (row 1, column 1) uses frames 20 and 21.
                    sprites[37].drawFrame(GameCanvas.canvasGraphics, 0 + 2 * (row * 9 + col) + 1, frameX, frameY, 0, 0, 0);
                } else {
                    sprites[37].drawFrame(GameCanvas.canvasGraphics, 0 + 2 * (row * 9 + col), frameX, frameY, 0, 0, 0);
                }
            }
        }
    }

    // Maps the tapped grid cell to a letter code starting at 'A', or -1 when no cell is tapped.
    private static byte gridCellAt() {
        int row;
        int col;
        if (null == sprites[37]) {
            sprites[37] = loadSprite(47, 1, true, true);
        }
        int cellW = sprites[37].getFrameWidth(0);
        int cellH = sprites[37].getFrameHeight(0);
        int startX = 80;
        if (Actor.difficulty == 1) {
            startX = 5;
        }
        // Hover records the cell index without the 26 check, so pointing at the empty last slot of
        // row 2 stores 26.
        if (pointInArea(startX, 10, (cellW + 8) * 9, (cellH + 8) * 3)) {
            col = (cursorX2 - startX) / (cellW + 8);
            row = (cursorY2 - 10) / (cellH + 8);
            countdownTimer = row * 9 + col;
        }
        // A tap at row 1, column 3 gives index 12 and returns 65 + 12 = 77, the code for 'M';
        // index 25 yields 'Z'.
        if (pointInRect(startX, 10, (cellW + 8) * 9, (cellH + 8) * 3)) {
            col = (curX - startX) / (cellW + 8);
            row = (curY - 10) / (cellH + 8);
            countdownTimer = row * 9 + col;
            // Index 26 is the empty slot after the last letter.
            if (row * 9 + col >= 26) {
                return -1;
            }
            return (byte) (65 + countdownTimer);
        }
        return -1;
    }

    /**
     * Tests the tap against a hit area at the left edge, built once from frame 135 of widgets[10],
     * which must be loaded before the first call.
     */
    static boolean isCloseTapped() {
        if (closeButtonRect == null) {
            closeButtonRect = new int[4];
            int width = widgets[10].image.getFrameWidth(135);
            int height = widgets[10].image.getFrameHeight(135);
            closeButtonRect[0] = 0;
            closeButtonRect[1] = 360 - height - 20;
            // The hit area is double the frame size and sits 20 pixels above the bottom: a 30x20
            // frame gives the rectangle (0, 320, 60, 40).
            closeButtonRect[2] = width << 1;
            closeButtonRect[3] = height << 1;
        }
        if (tapInRect(closeButtonRect)) {
            return true;
        }
        return false;
    }

}
