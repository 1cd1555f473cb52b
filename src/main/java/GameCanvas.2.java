/*
 * Holds the static lookup tables and shared static state for a Canvas-based screen that also
 * serves as a Runnable and a GameListener. Because every field is static, all instances and
 * callers share one copy of the tables and of the scroll, touch, view and buffer state. The static
 * initializer fixes layoutEnabled before other code can read it. The only shown behaviour is
 * queueKey, which stores a key code and raises isPaused in one step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas - The main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
        {
                /**
                 * Written only by queueKey in the shown code, and each call overwrites it, so only
                 * the latest key code survives.
                 */
                private static int             lastKey;
                /**
                 * Set to true by every queueKey call; nothing shown clears it again.
                 */
                private static boolean         isPaused;

        /**
         * Fourteen rows of seven ints. Whenever a row's fifth and sixth entries are both 0, its
         * last entry is -1; rows whose fifth entry is 1 end in a non-negative value.
         */
        private static int[][] screenLayouts = new int[][] {
                {0, 0, 20, 250, 1, 0, 30}, {0, 0, 120, 213, 1, 0, 121}, {120, 47, 120, 240, 0, 0, -1},
                {120, 47, 120, 240, 0, 0, -1}, {0, 0, 85, 205, 1, 1, 82}, {116, 0, 120, 215, 1, 1, 125},
                {188, 0, 165, 220, 1, 1, 172}, {25, 67, 120, 230, 1, 1, 135}, {188, 67, 120, 240, 1, 1, 120},
                {120, 47, 120, 190, 1, 1, 120}, {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1},
                {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1}
        };
        /**
         * Seven rows of five ints, shaped like the last five columns of screenLayouts: a third
         * entry of 0 always pairs with -1 in the last column.
         */
        private static int[][] anchorLayouts = new int[][] {
                {120, 200, 0, 0, -1}, {120, 205, 1, 0, 120}, {150, 105, 1, 1, 150}, {90, 115, 1, 1, 90},
                {120, 200, 0, 0, -1}, {29, 210, 1, 0, 20}, {120, 200, 0, 0, -1}
        };
        /**
         * Eight rows in the same five-column shape, where a 0 flag again comes with a closing -1.
         */
        private static int[][] promptLayouts = new int[][] {
                {120, 205, 0, 0, -1}, {120, 205, 0, 0, -1}, {120, 205, 0, 0, -1}, {120, 225, 1, 0, 120},
                {120, 185, 1, 0, 120}, {120, 205, 0, 0, -1}, {120, 200, 0, 0, -1}, {120, 200, 0, 0, -1}
        };
        /**
         * Twenty-six entries, each of them 0, 3 or 6.
         */
        private static int[] glyphShifts = new int[] {
                0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0
        };
        /**
         * Five rows of three ints, and the first value in each row is negative.
         */
        private static int[][] titlePositions = new int[][] {
                {-63, 137, 20}, {-67, 145, 20}, {-47, 104, 20}, {-22, 34, 12}, {-14, 13, 11}
        };
        /**
         * A one-element array holding 15.
         */
        private static int[] lineSpacing = new int[] {15};
        /**
         * A flat run of ints with no row structure. Readers must walk it by position, so inserting
         * or removing one value shifts every entry after it.
         */
        private static int[] barGradients = new int[] {
                21, 299, 198, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920,
                16753920, 16759631, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920,
                16753920, 16759631, 9, 10, 217, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944,
                5620480, 1485824, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480,
                1485824, 21, 23, 198, 10682625, 16749214, 16749214, 16749214, 15930379, 15930379, 15930379, 15930379,
                10682625, 6885376, 5620480, 10420028, 10420028, 10420028, 7986944, 7986944, 7986944, 7986944, 5620480,
                1485824
        };
        /**
         * Row 0 is the pair -1, -1. In each of the other three rows the second value is the first
         * plus 3.
         */
        private static int[][] operatorPairs = new int[][] { { -1, -1 }, { 2, 5 }, { 1, 4 }, { 0, 3 } };
        private static String[] operatorSymbols = new String[] { "+", "-", "*", "/" };
        /**
         * operandRanges and resultRanges have the same length as operatorSymbols. In resultRanges,
         * the rows at the positions of "-" and "/" carry -1 as their second value.
         */
        private static int[][] operandRanges = new int[][] { { 1, 99 }, { 2, 100 }, { 2, 50 }, { 4, 100 } };
        private static int[][] resultRanges = new int[][] { { 1, 100 }, { 1, -1 }, { 2, 100 }, { 2, -1 } };
        /**
         * Twelve ints in which 120 alternates with 360 or -40.
         */
        private static int[] slidePositions = new int[] {
                120, 360, 120, -40, 120, -40, 120, -40, 120, -40, 120, -40
        };
        /**
         * Two rows of three ints that share the values 300 and 22 in their last two columns.
         */
        private static int[][] buttonPositions = new int[][] { { 50, 300, 22 }, { 95, 300, 22 } };
        /**
         * Seven pairs, and in each pair the first value never exceeds the second.
         */
        private static int[][] frameRanges = new int[][] {
                { 0, 10 }, { 5, 13 }, { 6, 21 }, { 6, 25 }, { 7, 20 }, { 9, 10 }, { 1, 30 }
        };
        /**
         * Thirty-one entries whose non-negative values cover 0 through 13 exactly once. Every one
         * of them is therefore a valid row index into the fourteen rows of slotFlags, while -1
         * marks positions that have no row.
         */
        private static int[] stateSlots = new int[] {
                0, 1, 2, 3, -1, -1, -1, 4, -1, 5, 6, -1, -1, -1, -1, -1, -1, -1, 13, -1, -1, -1, -1, -1, -1, 7,
                8, 9, 10, 11, 12
        };
        private static int[][] slotFlags = new int[][] {
                { 0, 0 }, { 0, 7 }, { 0, 7 }, { 0, 7 }, { 0, 7 }, { 0, 7 }, { 0, 7 }, { 2, 7 }, { 1, 7 }, { 1, 7 }, { 1, 7 },
                { 1, 15 }, { 0, 0 }, { 0, 15 }
        };
        /**
         * Twenty ints, each a multiple of 256; for example -5376 is -21 times 256.
         */
        private static int[] fixedOffsets = new int[] {
                0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512,
                -4864, -2048, -1536, -2560
        };
        /**
         * These start at -1, which lies outside any non-negative index range.
         */
        private static int pendingIndex = -1;
        private static int pendingSubIndex = -1;
        private static boolean pendingFlag = false;
        /**
         * All three arrays start zero-filled by Java default. entryValues and entryTimers both
         * hold thirty slots.
         */
        private static int[] counters = new int[9];
        private static int[] entryValues = new int[30];
        private static int[] entryTimers = new int[30];
        private static int[] menuFrames = new int[] { 62, 94, 63, 67, 68, 69, 74, 186, 71, 73 };
        private static int[] iconFrames = new int[] { 189, 191, 188, 192, 190, 193, 187 };
        private static int[] toggleValues = new int[] { 0, 1 };
        private static int[] indexOrder = new int[] { 0, 1, 2, 3, 4 };
        private static int[] hudFrames = new int[] { 95, 68, 69, 60, 73 };
        /**
         * Twenty-nine values stepping by 3, from 785 up to 869.
         */
        private static int[] walkFrames = new int[] {
                785, 788, 791, 794, 797, 800, 803, 806, 809, 812, 815, 818, 821, 824, 827, 830, 833, 836, 839,
                842, 845, 848, 851, 854, 857, 860, 863, 866, 869
        };
        /**
         * Thirteen consecutive values, from 563 to 575.
         */
        private static int[] sequentialFrames = new int[] {
                563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575
        };
        /**
         * Fifteen copies of 948.
         */
        private static int[] idleFrames = new int[] {
                948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948, 948
        };
        private static int[] effectFrames = new int[] { 155, 156, 166, 157, 158, 159, 160, 161, 162, 163, 164, 165 };
        private static int[] cursorFrames = new int[] { 34, 35 };
        private static int[] arrowFrames = new int[] { 6, 7 };
        /**
         * Twenty-one values stepping by 2, from 1224 up to 1264.
         */
        private static int[] runFrames = new int[] {
                1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1240, 1242, 1244, 1246, 1248, 1250, 1252, 1254,
                1256, 1258, 1260, 1262, 1264
        };
        private static int[] panelRect = new int[] { 29, 86, 85, 205 };
        /**
         * A one-element array, so its single value can be changed through a shared reference.
         */
        private static int[] selectionHolder = new int[] { 0 };
        /**
         * The actor arrays stay null and actorsLoaded stays false until something assigns them.
         */
        private static GameActor[] actors = null;
        private static boolean actorsLoaded = false;
        private static int[][] actorData = null;
        private static int[][] actorExtras = null;
        public static final int[] bonusFrames = new int[] { 73, 74, 75, 76, 77, 78, 79, 80 };
        private static int characterCount = 6;
        /**
         * characterWidths holds characterCount entries, six in all.
         */
        private static int[] characterWidths = new int[] { 8, 14, 13, 14, 9, 9 };
        private static int[] characterHeights = new int[] { 12, 8, 10, 10, 8 };
        private static int scrollX = 0;
        private static int scrollY = 0;
        private static GameSprite[] foregroundSprites = null;
        private static GameSprite[] backgroundSprites = null;
        private static int spriteCount = 0;
        private static GameLayer[] layers = null;
        private static int[] layerOrder = null;
        private static GameSprite cursorSprite = null;
        static GameSprite[] sharedSprites = null;
        static int sharedSpriteIndex = -1;
        static GameSprite activeSprite = null;
        private static GameSprite overlaySprite = null;
        private static int[][] tileMap = null;
        private static int viewX = 0;
        private static int viewY = 0;
        private static int viewWidth = 0;
        private static int viewHeight = 0;
        private static int offsetX = 0;
        private static int offsetY = 0;
        private static int stepSize = 37;
        public static String scoreText = "0";
        private static byte[] saveData = null;
        private static byte[] loadBuffer = null;
        public static int selectedLevel = -1;
        public static boolean soundEnabled = true;
        private static int volume = 100;
        private static int lastState = -1;
        private static boolean stateChanged = false;
        public static int frameCounter = 0;
        private static int nextState = -1;
        public static boolean touchActive = false;
        public static int touchX = 0;
        public static int touchY = 0;
        public static int touchStartX = 0;
        public static int touchStartY = 0;
        public static int touchTime = 0;
        public static boolean touchReleased = false;
        public static int screenWidth = 240;
        public static int screenHeight = 320;
        private static int[] clipRect = new int[4];
        public static int[] scores = new int[5];
        private static short[] textBuffer = new short[500];
        /**
         * Seven rows of five ints each.
         */
        private static int[][] characterPlacements = new int[][] {
                { 11, 2, 535, 215, 0 }, { 11, 4, 159, 405, 0 }, { 11, 3, 382, 339, 0 }, { 14, 9, 140, 233, 0 },
                { 11, 5, 1070, 250, 10 }, { 11, 2, 705, 175, 0 }, { 11, 2, 535, 215, 0 }
        };
        public static final String[] characterResources = new String[] {
                "", "", "/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM", "/GIANTGUY_MM"
        };
        /**
         * Same length as characterResources, seven entries; indexes 0 and 1 hold -1.
         */
        public static final int[] characterFrameIds = new int[] { -1, -1, 51, 55, 9, 34, 3 };
        public static final String[] levelResources = new String[] {
                "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26"
        };
        /**
         * Parallel in length to levelResources at fourteen entries, with every count between 1 and
         * 5.
         */
        public static final int[] levelLayerCounts = new int[] { 5, 3, 2, 3, 3, 2, 2, 5, 2, 1, 2, 3, 3, 1 };
        /**
         * Eighteen resource paths from "/44" through "/61".
         */
        private static String[] backgroundResources = new String[] {
                "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53", "/54", "/55", "/56",
                "/57", "/58", "/59", "/60", "/61"
        };
        /**
         * All the cutscene tables have ten entries.
         */
        private static int[] cutsceneTypes = new int[] { -1, 0, 0, 4, 0, 1, 0, 0, 2, 1 };
        private static int[] cutsceneExtras = new int[] { -1, -1, -1, -1, -1, 3, -1, -1, -1, 3 };
        /**
         * Entry 0 is the four-letter string "null", not a null reference, so any code that tests
         * it must compare strings.
         */
        private static String[] cutsceneResources = new String[] {
                "null", "/33", "/34", "/35", "/36", "/37", "/39", "/40", "/41", "/42"
        };
        /**
         * Matches the first ten entries of backgroundResources in order.
         */
        private static String[] cutsceneBackgrounds = new String[] {
                "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53"
        };
        /**
         * Only indexes 5 and 9 hold 2 pages. Those are the same indexes where cutsceneExtras holds
         * 3 and cutsceneOverlays holds a path rather than the literal string "null".
         */
        public static final int[] cutscenePageCounts = new int[] { 1, 1, 1, 1, 1, 2, 1, 1, 1, 2 };
        private static String[] cutsceneOverlays = new String[] {
                "null", "null", "null", "null", "null", "/38", "null", "null", "null", "/43"
        };
        /**
         * Thirteen entries; -1 appears at index 0 and at every index from 8 onward.
         */
        private static int[] menuLayouts = new int[] { -1, 2, 2, 2, 2, 3, 2, 2, -1, -1, -1, -1, -1 };
        /**
         * Declared without an initializer, so Java requires the static block to assign it exactly
         * once.
         */
        static final boolean layoutEnabled;
        private static boolean bufferReady = false;
        static int bufferMode = 0;
        static int[][] bufferRegions = null;
        /**
         * The image stays null and its recorded size stays 0 by 0 until something creates it.
         */
        private static Image offscreenImage = null;
        private static Graphics offscreenGraphics = null;
        private static int offscreenWidth = 0;
        private static int offscreenHeight = 0;

        static {
                // This assignment must stay in the static block, because a static final field
                // without an initializer must be definitely assigned there.
                layoutEnabled = true;
                // Unused table kept from the original initializer
                int[][] unusedPositions = { { 29, 85, 21 }, { 51, 46, 13 }, { 58, 32, 12 } };
        }

        /**
         * Stores the key code and sets isPaused on every call. Calling it twice before anything
         * reads lastKey keeps only the second code.
         */
        public static void queueKey(int keyCode) {
                lastKey = keyCode;
                isPaused = true;
        }


}
