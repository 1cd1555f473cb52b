/*
 * Runs the game's screen state machine on a MIDP canvas. update() moves nextState into state when
 * stateChangePending is set, then drives handleState with a mode: 0 enters a state, 1 updates a
 * frame, 2 paints, 3 exits, and 4 and 5 come from showNotify and hideNotify. Most states forward
 * to ScreenHandler; state 4 draws an interstitial with a tip pick and an animated calendar, and
 * state 15 runs gameplay. In gameplay, the command buffer filled by parseScriptBlock blocks on
 * wait opcodes, while per-actor keyframe timelines are stepped by runScriptCommand and
 * advanceActors. changeStage switches the in-game sub-stage. Nearly everything is static and
 * shared with the other game classes, so the order of calls within a frame matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends ResourceLoader implements ColorBands {
   /**
    * previousState, state and nextState use -1 for "none". update() copies nextState into state
    * only when stateChangePending is set, and keeps the old value in previousState. Some handlers
    * use that, for example state 15 skips a phase reset when it was entered from state 12.
    */
   public static int previousState;
   public static int state;
   public static int nextState;
   public static boolean stateChangePending;
   /**
    * Set when a state becomes current (initially by the constructor). The next update() clears it,
    * zeroes frameCount and runs handleState(0) exactly once before that frame's other work.
    */
   public static boolean stateEntered;
   public static int frameCount;
   /**
    * Time spent in the current state, summed from frameDelta. It is zeroed right after
    * handleState(0), so a state's first update already sees one frame's worth. State 2 compares it
    * with 4000 to leave.
    */
   public static int stateTime;
   /**
    * Both start true so the first frames treat input as latched and the screen as dirty. A forced
    * repaint, showNotify and several handlers set them again.
    */
   public static boolean inputLatch = true;
   public static boolean redrawFlag = true;
   /**
    * Stays false until handleState has finished one call without an exception. The forced-repaint
    * block at the top of handleState is skipped until then.
    */
   private static boolean initDone;
   public static final int[][] regions = GameConstants.regionTable;
   public static int[] stepTable = {0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
   public static final int[][] offsets = GameConstants.offsetTable;
   public static final int[] colors;
   public static final int[][] choiceTable;
   /**
    * Pairs read as {month, day} into the calendar fields, indexed by chapter - 11, so chapters 11
    * through 17 map onto the seven rows. State 4 packs a pair as month * 32 + day to step between
    * two dates.
    */
   public static final int[][] positionTable;
   /**
    * Lookup table with -1 for unmapped positions; nothing in the shown code reads it.
    */
   public static final int[] indexMap;
   /**
    * Selects the state-4 variant: 0 and 2 set their own menu top and skip the calendar, 1 and 3
    * show the progress bar, caption and date, and 4 draws only the frame. Exiting state 4 always
    * leaves it at 5, and state 15 also sets 5 on entry.
    */
   public static int subState;
   /**
    * Level handed to GameFlow.setRequestedLevel once the state-4 prompt is confirmed; -1 means
    * nothing is queued. State 15 only resets its free-play flags after a finished script while
    * this is -1.
    */
   public static int pendingScreen;
   public static int textY;
   public static int menuTop;
   public static boolean popupPending;
   public static boolean scrolling;
   public static byte[] dataA;
   public static byte[] dataB;
   static boolean useFastPath;
   public static int savedLevel;
   public static int savedIndex;
   public static boolean savedFlag;
   public static int[] slotValues;
   /**
    * The array most recently passed to setMenuEntries. drawMenuList compares it by reference with
    * defaultLengths to decide on row numbering, and falls back to generated labels when it is
    * null.
    */
   public static int[] menuEntries;
   /**
    * Fixed 30-slot copies of the menu words, so a menu may hold at most 30 items. In each word the
    * low 28 bits are a string id, and bits 29, 30 and 31 choose palette, case and marker handling
    * in drawMenuList.
    */
   public static int[] entries;
   public static int[] entryFlags;
   public static int listStyle;
   public static int listPos;
   /**
    * listPos is the selected list index, listHighlight an extra row drawn with the alternate end
    * frame, and listBase the first index on screen. drawMenuList compares each of them with row +
    * listBase.
    */
   public static int listHighlight;
   public static int listBase;
   public static int listCount;
   /**
    * Maximum number of rows drawn at once. When listCount exceeds it, drawMenuList adds scroll
    * arrows above or below.
    */
   public static int visibleRows;
   public static int menuTransition;
   public static int startMode;
   public static Panel panelA;
   public static Panel panelB;
   public static boolean hasPanel;
   public static int[] panelIds;
   public static int panelCount;
   private static int cursorCol;
   private static int cursorRow;
   private static int selectedX;
   private static int selectedEndX;
   private static int baseX;
   static boolean useSprites;
   private static int cursorW;
   private static int cursorH;
   public static final int[] iconIdsA;
   public static final int[] iconIdsB;
   public static final int[] iconIdsC;
   public static final int[] iconIdsD;
   private static int[] defaultLengths;
   public static final int[] tierIds;
   public static final int[] tierIdsB;
   public static final int[] skinIds;
   public static final int[] sfxIds;
   public static final int[] zeroArray;
   public static boolean loaded;
   public static boolean exitRequested;
   public static boolean menuOpen;
   public static boolean pauseFlag;
   public static int titleIndex;
   public static int menuPos;
   private static String titleText;
   public static int gameTimer;
   public static int titleWidth;
   public static byte[] levelData;
   public static int waveOffset;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static SoundPlayer soundPlayer;
   public static Sprite[] screenViews;
   public static int elapsedTime;
   public static boolean hasShown;
   public static int menuCursor;
   public static int sliderPos;
   public static int sliderSum;
   public static int sliderHits;
   public static int extraValue;
   public static int bonusValue;
   public static int rewardValue;
   public static boolean forceHide;
   public static int hudX;
   public static int hudY;
   public static boolean hudVisible;
   public static int dropIndex;
   static int keyLock;
   static short[] scriptWords;
   static byte[] scriptBytes;
   static int scriptCount;
   static short[] scriptShorts;
   /**
    * Keyframe timelines stepped by runScriptCommand. scriptCode holds the records, and the arrays
    * below are indexed by actor index. scriptPos is the offset of the next keyframe (-1 once
    * finished) and scriptEnd the end offset. actorTick counts calls, actorType chooses what moves
    * (1 camera, 2 actors, 3 actorsB), actorFlags bit 0 enables in-between motion, and actorVelX/Y
    * hold the fixed-point step per tick.
    */
   static byte[] scriptCode;
   static boolean[] actorDone;
   static int[] actorTick;
   static byte[] actorType;
   static byte[] actorFlags;
   static int[] prevScriptPos;
   static int[] scriptPos;
   static int[] scriptEnd;
   static int[] actorVelX;
   static int[] actorVelY;
   static Actor[] actors;
   static Actor[] actorsB;
   /**
    * advanceActors runs the timelines for indices actorBase through actorBase + actorCount - 1.
    */
   static int actorCount;
   static int actorBase;
   static boolean waitingEvent;
   static int tickCounter;
   public static int pendingDialog;
   public static Actor playerActor;
   public static Actor dialogActor;
   public static int dialogIndex;
   public static String dialogText;
   public static int maxCoins;
   public static int selectedSlot;
   public static int barX;
   public static int barY;
   public static int barW;
   public static int barH;
   public static int fillAmount;
   public static int fillMax;
   public static int iconOffset;
   public static int iconY;
   public static int barScale;
   public static boolean timeExpired;
   public static int selectedRow;
   public static int selectedCol;
   public static int lastSelection;
   public static int bonusCount;
   public static int[][] tileMap;
   public static byte[] tileDataA;
   public static byte[] tileDataB;
   public static byte[] tileDataC;
   public static final int[] leftPads;
   public static final int[] topPads;
   public static int scrollStep;
   public static int scrollTarget;
   public static boolean showHud;
   public static boolean showMap;
   public static boolean showLogo;
   public static boolean showFrame;
   public static boolean lockInput;
   public static boolean forceClear;
   /**
    * Compacted command records written by parseScriptBlock at scriptWritePos and consumed by state
    * 15 at scriptReadPos. Each record is an opcode byte, a count byte and count little 16-bit
    * values, so a record spans 2 + count * 2 bytes.
    */
   static byte[] scriptBuf;
   static int[] argBufA;
   static int[] argBufB;
   /**
    * Per parsed block (index pendingCount): argIndexB holds the block's start offset in scriptBuf,
    * and argCounts the number of records appended to it.
    */
   static int[] argIndexB;
   static byte[] argCounts;
   static long[] timestamps;
   static int scriptStack;
   static int pendingCount;
   static int scriptWritePos;
   static int scriptReadPos;
   static int scriptDepth;
   /**
    * Records still to run in the active block. State 15 decrements it each time a wait opcode
    * completes, and moves to the next record while it stays above zero.
    */
   static int actionCount;
   /**
    * Eight shorts copied from every opcode-129 record, stored in groups of eight starting at
    * argGroupCount * 8.
    */
   static int[] argValues;
   static boolean scriptLocked;
   static Actor[] sortedA;
   static Actor[] sortedB;
   static int runnerCount;
   /**
    * One ScriptRunner per opcode-154 record, created in parse order. scriptIds keeps the id that
    * parseScriptBlock replaces in scriptBuf with the runner index.
    */
   static ScriptRunner[] scripts;
   static int[] scriptIds;
   static Actor playerCursor;
   static Actor[] chainActors;
   static int chainIndex;
   static int chainStart;
   static Actor playerCur;
   /**
    * 0 while no script record is blocking (triggers run), 1 while state 15 waits on the opcode at
    * scriptReadPos to report done.
    */
   static int phaseType;
   /**
    * Counter decremented by releaseSlotById when a three-row slotTable entry is cleared by id; the
    * column-0 value -1 marks a cleared row.
    */
   static int freeSlots;
   static int lastSlot;
   static int[][] slotTable;
   static Actor targetActor;
   static int[][] slotTable2;
   static int waitCount;
   static int waitStep;
   static int menuStep;
   static int argGroupCount;
   /**
    * Paging of the current message: changeStage(1) computes linesPerPage and pageCount, and
    * checkConditionPair advances pageIndex on each confirm.
    */
   public static int pageCount;
   public static int pageIndex;
   public static int linesPerPage;
   public static int viewAlpha;
   /**
    * Message/choice phase used by checkConditionPair and the choice opcodes. 2 means a text is
    * showing, 1 is set when the last page is confirmed, 3 is set on entering stage 1 or 7, and 0
    * lets checkConditionPair finish without a key.
    */
   public static int choiceState;
   public static int lineIndex;
   public static int lineOffset;
   /**
    * Vertical layout of the two-option prompt (opcodes 160 and 164). The options occupy the band
    * from y 246 to 303; textPosition eases toward textTarget at a rate set by textSpeed.
    */
   public static int textPosition;
   public static int textHeightA;
   public static int textLeft;
   public static int textTarget;
   public static int textStep;
   public static int textSpeed;
   public static boolean textOverflow;
   public static String messageBody;
   public static short[] fontWidths;
   public static Actor focusActor;
   public static boolean bonusFlag;
   public static boolean doneFlag;
   public static String nameText;
   public static byte lastMenuByte;
   public static int barFillA;
   public static int levelIndex;
   public static int stageIndex;
   public static int slotCoins;
   public static int livesLeft;
   public static int mapMode;
   public static int targetCoins;
   public static int pickupIndex;
   public static int textTotal;
   public static int coinsA;
   public static int coinsB;
   public static int coinsC;
   public static int menuCoins;
   public static int rangeMax;
   public static boolean selectionA;
   public static boolean selectionB;
   public static boolean selectionC;
   public static int[] barPositions;
   public static int[] barValues;
   public static String titleTextB;
   public static String infoText;
   public static ScriptRunner currentScript;
   /**
    * Step of the active choice opcode: 0 builds the prompt, 1 reads keys, 2 waits for the reply.
    * Timeline opcode 60 sets it to 3.
    */
   public static int subPhase;
   public static int selectedIndex;
   public static int itemWidthA;
   public static int itemWidthB;
   public static int itemTotal;
   public static int[] itemOffsets;
   public static boolean itemReady;
   public static boolean itemLocked;
   public static int itemScroll;
   public static int itemCursor;
   static boolean enteringName;
   public static boolean dialogOpen;
   public static int holdTimer;
   public static boolean hintShown;
   public static int musicVolume;
   public static boolean creditsPending;
   public static boolean optionLocked;
   public static boolean skipUpdate;
   public static int overlayCount;
   public static boolean blockMenu;
   public static String errorLog;
   /**
    * The last five tip picks of state 4, oldest first, with -1 in unused slots.
    */
   public static int[] recentIds;
   public static boolean suppressFrame;
   public static boolean waitKey;
   public static boolean saveRequested;
   public static boolean dirtyActors;
   public static boolean walkActive;
   public static int menuFrame;
   public static boolean loadingDone;
   public static int animTick;
   public static int animFrame;
   public static int animMax;
   public static int levelSeed;
   public static String levelName;
   public static int exitCode;
   public static byte[] saveData;
   public static boolean pauseHeld;
   public static Image[] images;
   public static Panel[] sprites;
   public static boolean creditsStopped;
   public static boolean fastForward;
   public static int hpValue;
   public static int manaValue;
   public static String messageA;
   public static int mirrorDir;
   public static long startTime;
   public static short[] textWidths;
   public static int[][] paletteA;
   public static int[] paletteB;
   public static int[][] paletteC;
   public static boolean replayMode;
   public static int selectedPrice;
   public static int[] priceList;
   public static int pendingItem;
   public static int moveX;
   public static int moveY;
   public static int currentTrack;
   public static boolean trackPlaying;
   public static boolean bossMode;
   public static Panel panelC;
   public static int lastTileX;
   public static int lastTileY;
   public static boolean resetOnEnter;
   public static int sessionBest;
   public static boolean stageLocked;
   /**
    * In-game sub-stage of state 15. Only changeStage assigns it, and only after running the old
    * stage's exit work.
    */
   public static int gameStage;
   /**
    * The stage left by the latest changeStage call, except when the target is 3 or unchanged.
    * Stage 9 returns here when its animation ends.
    */
   public static int lastStageArg;
   public static int pendingStage;
   /**
    * Timed stage switch: even modes 2, 4, 6 and 8 call changeStage(pendingStage) after 1200 time
    * units, then switch to the matching odd mode, which ends after another 1200. pendingStage
    * stays -1 when no switch is queued.
    */
   public static int transitionMode;
   public static int stageTime;
   public static int creditsPhase;
   public static int creditsOffset;
   public static boolean cameraFollow;
   public static int hitCount;
   public static boolean failFlag;
   public static int tallyFirst;
   public static int tallySecond;
   public static int tallyThird;
   public static int tallyFourth;
   public static int tallyFifth;
   public static boolean overlayShown;
   public static boolean skipResultScreen;
   public static boolean skipPressed;
   public static int storyTextId;
   public static int extraStage;
   public static int extraOffset;
   public static int extraCount;
   public static int extraTimer;
   public static int[] extraFlags;
   public static boolean extraUnlocked;
   public static int viewOffset;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewScroll;
   public static int pendingMessages;
   /**
    * Remainder of frame time toward the next 66-unit tick in state 15.
    */
   public static int tickAccumulator;
   /**
    * Set by runScriptCommand whenever it moves the camera, which already calls
    * ActorList.renderAll, so advanceActors skips its own call that frame.
    */
   private static boolean cameraMoved;
   public static boolean needsRepaint;
   public static boolean checkDrawn;
   public static boolean promptShown;
   public static int[] cornerValues;
   public static boolean hasSecond;
   public static boolean stageCleared;
   public static int chapter;
   public static int characterIndex;
   public static int chapterScore;
   public static int chapterBest;
   public static boolean altScriptSet;
   public static int altCount;
   public static boolean creditsSeen;
   public static boolean cancelTransition;
   public static boolean transitionCancelled;
   public static boolean freePlay;
   public static boolean freePlayPending;
   /**
    * Calendar dates for the state-4 interstitial, each kept as a separate month and day.
    * currentDay and currentMonth are what gets painted between the start and target dates.
    */
   public static int targetDay;
   public static int targetMonth;
   public static int startDay;
   public static int startMonth;
   public static int currentDay;
   public static int currentMonth;
   public static boolean dateAnimating;
   public static boolean showCalendar;
   public static boolean waitingAnim;
   public static boolean levelUpSound;
   public static boolean progressActive;
   public static int[] calendarMarks;
   public static boolean calendarShown;
   public static int[] recentScores;
   /**
    * 500-entry backup of Panel.lineBuffer used by showItemDialog around each measurement.
    */
   public static short[] savedWidths;
   public static short savedLineCount;
   public static final String[] characterPaths;
   public static final int[] characterIds;
   public static final String[] resourcePaths;
   public static final int[] resourceKinds;
   public static final String[] iconPaths;
   public static final String[] iconPathsB;
   public static final int[] partyCount;
   public static final int[] selectionIds;

   static {
      int[][] paletteRows = {{29, 85, 21}, {51, 46, 13}, {58, 32, 12}};
      int[] singleValue = {15};
      // Tables shared with GameConstants are taken by reference, not copied.
      colors = GameConstants.colorTable;
      choiceTable = new int[][] {{-1, -1}, {2, 5}, {1, 4}, {0, 3}};
      positionTable = new int[][] {{0, 10}, {5, 13}, {6, 21}, {6, 25}, {7, 20}, {9, 10}, {1, 30}};
      indexMap = new int[] {0, 1, 2, 3, -1, -1, -1, 4, -1, 5, 6, -1, -1, -1, -1, 10, -1, -1, 14, -1, -1, -1, -1, -1, -1, 7, 8, 9, 11, 12, 13};
      int[][] frameRanges = {{0, 0}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {2, 7}, {1, 7}, {1, 7}, {1, 7}, {1, 15}, {0, 0}, {0, 15}};
      int[] angleOffsets = {0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512, -4864, -2048, -1536, -2560};
      useFastPath = true;
      savedLevel = -1;
      savedIndex = -1;
      savedFlag = false;
      slotValues = new int[9];
      entries = new int[30];
      entryFlags = new int[30];
      useSprites = true;
      // Size of the plain rectangle drawn behind a menu row when useSprites is false. It is
      // centred on x 120 and the row's y.
      cursorW = 104;
      cursorH = 15;
      iconIdsA = new int[] {62, 94, 63, 67, 68, 69, 74, 71, 73};
      iconIdsB = new int[] {0, 1};
      iconIdsC = new int[] {0, 1, 2, 3, 4};
      iconIdsD = new int[] {95, 68, 69, 60, 73};
      int[] rowStringIds = {785, 788, 791, 794, 797, 800, 803, 806, 809, 812, 815, 818, 821, 824, 827, 830, 833, 836, 839, 842, 845, 848, 851, 854, 857, 860, 863, 866, 869};
      int[] columnStringIds = {563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575};
      // Fifteen equal ids. drawMenuList checks this array's identity, not its content, to append
      // or insert the 1-based row number into each label.
      defaultLengths = new int[] {943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943, 943};
      tierIds = new int[] {155, 156, 158, 163, 164, 165};
      tierIdsB = new int[] {34, 35};
      skinIds = new int[] {6, 7};
      int[] levelStringIds = {1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1240, 1242, 1244, 1246, 1248, 1250, 1252, 1254, 1256, 1258, 1260, 1262, 1264};
      sfxIds = new int[] {29, 85, 205};
      zeroArray = new int[] {0};
      screenViews = null;
      waitingEvent = false;
      leftPads = new int[] {8, 14, 13, 14, 9, 9};
      topPads = new int[] {12, 8, 10, 10, 8};
      showMap = false;
      showLogo = false;
      showFrame = false;
      lockInput = false;
      forceClear = false;
      pendingCount = 0;
      scriptWritePos = 0;
      sortedA = null;
      sortedB = null;
      runnerCount = 0;
      scripts = null;
      scriptIds = null;
      playerCursor = null;
      chainActors = null;
      chainIndex = -1;
      playerCur = null;
      targetActor = null;
      slotTable2 = null;
      waitCount = 0;
      waitStep = 0;
      menuStep = 0;
      argGroupCount = 0;
      itemScroll = 0;
      itemCursor = 0;
      enteringName = false;
      // Exceptions caught in handleState are appended to this text after a space, so it starts
      // with a single "0".
      errorLog = "0";
      saveData = null;
      pauseHeld = false;
      hpValue = 100;
      currentTrack = -1;
      trackPlaying = false;
      gameStage = 0;
      pendingStage = -1;
      cameraFollow = false;
      tallyFirst = 0;
      tallySecond = 0;
      tallyThird = 0;
      tallyFourth = 0;
      tallyFifth = 0;
      overlayShown = false;
      // Copied from the ResourceLoader screen size once, at class initialisation. Later changes to
      // screenWidth or screenHeight do not reach these fields.
      viewWidth = ResourceLoader.screenWidth;
      viewHeight = ResourceLoader.screenHeight;
      cornerValues = new int[4];
      recentScores = new int[5];
      // Sized 500 to match the 500-element copies made in showItemDialog.
      savedWidths = new short[500];
      savedLineCount = 0;
      // Indexed by characterIndex, in parallel with characterIds. Entries 0 and 1 have no path and
      // id -1.
      characterPaths = new String[] {"", "", "/SKINNYGUY_MM", "/SKINNYGIRL_MM", "/CHUBBYGIRL_MM", "/STRONGGUY_MM", "/GIANTGUY_MM"};
      characterIds = new int[] {-1, -1, 51, 55, 9, 34, 3};
      String[] spriteNames = {"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25"};
      int[] spriteCounts = {5, 3, 2, 3, 3, 2, 2, 5, 2, 1, 2, 3, 3, 1};
      resourcePaths = new String[] {"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53", "/54", "/55", "/56", "/57"};
      resourceKinds = new int[] {-1, 0, 0, 4, 0, 1, 0, 0, 2, 1};
      int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1};
      iconPaths = new String[] {"null", "/32", "/33", "/34", "/35", "/36", "/37", "/38", "/39"};
      iconPathsB = new String[] {"/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/49"};
      // Indexed by characterIndex. Timeline opcode 11 places that many party members with
      // Sprite.spawnAt.
      partyCount = new int[] {1, 1, 1, 1, 1, 1, 1, 2};
      String[] blankNames = {"null", "null", "null", "null", "null", "null", "null", "null"};
      // Indexed by characterIndex and passed to Items.drawSelection in states 4 and 15; index 0
      // holds -1.
      selectionIds = new int[] {-1, 2, 2, 2, 2, 3, 2, 2, -1, -1, -1, -1, -1};
   }

   /**
    * Runs one step of the current state for the given mode. The caller is update() for 0, 1 and 3,
    * updateLoading for 2, and showNotify and hideNotify for 4 and 5. Any exception is caught,
    * appended to errorLog and printed, so a failing frame does not stop the loop. In that case
    * initDone is not set for that call.
    */
   private static void handleState(int mode) {
      try {
         // A forced repaint, once initialisation has run, marks every repaint and input flag
         // dirty; state 24 also moves its selection back to index 1.
         if (forceRepaint && initDone) {
            if (state == 24) {
               listPos = 1;
            }

            needsRepaint = true;
            redrawFlag = true;
            inputLatch = true;
         }

         switch(state) {
         case 1:
            // Entry to state 1, the state the constructor starts in. It allocates the image and
            // panel tables and sets sound defaults; its first update then requests level 2.
            if (mode == 0) {
               encoding = "ISO-8859-1";
               images = new Image[3];
               sprites = new Panel[36];
               soundEnabled = false;
               musicEnabled = true;
               suppressFrame = false;
               musicVolume = zeroArray[0];
            }

            if (mode == 1) {
               GameFlow.setRequestedLevel(2);
            }
            break;
         case 2:
            if (mode == 0) {
               // The loader is reset before each resource is loaded, and the two panels land in
               // slots 0 and 9, where later code expects them.
               resetLoader();
               loadResource("/5");
               sprites[0] = loadSprite(0, 1, true, true);
               resetLoader();
               loadResource("/6");
               sprites[9] = loadSprite(21, 1, true, true);
               resetLoader();
               ScriptRunner2.setPhase(0);
               ScriptRunner2.initEffects();
               needsRepaint = true;
               soundEnabled = false;
            }

            // Leaves after 4000 time units in the state, queueing state-4 variant 0 with
            // pendingScreen 24.
            if (mode == 1 && stateTime > 4000) {
               startMode = 1;
               pendingScreen = 24;
               subState = 0;
               GameFlow.setRequestedLevel(4);
            }

            if (mode == 2 && (needsRepaint || forceRepaint)) {
               screenGraphics.setColor(-1);
               fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               // Panel 0 is centred because the subtraction binds before the shift. For example, a
               // width of 240 and a frame 100 wide give x = 140 >> 1 = 70.
               sprites[0].paint(screenGraphics, 0, screenWidth - sprites[0].frameWidth(0) >> 1, screenHeight - sprites[0].frameHeight(0) >> 1, 0, 0, 0);
               needsRepaint = false;
            }

            if (mode == 3) {
               // On exit, only the panel 0 reference is dropped; slot 9 stays loaded.
               sprites[0] = null;
            }
            break;
         case 3:
            ScreenHandler.drawGameBackground(mode);
            break;
         case 4:
            if (mode == 0) {
               // Entry to the interstitial: overlay cleared, scrolling off, prompt armed, then a
               // subState-specific menu top.
               GameFlow.setPendingOverlay(-1, -1, false);
               scrolling = false;
               popupPending = true;
               textY = 0;
               ScriptRunner2.setPhase(1);
               switch(subState) {
               case 0:
                  menuTop = 16;
                  break;
               case 1:
               case 4:
                  menuTop = 107;
                  break;
               case 2:
                  menuTop = 13;
                  break;
               default:
                  break;
               }

               stopSound();
               // Created lazily and filled with -1, which a non-negative pick never equals, so the
               // first picks are never rejected.
               if (recentIds == null) {
                  recentIds = new int[5];

                  for(int i = 0; i < 5; ++i) {
                     recentIds[i] = -1;
                  }
               }

               // pick a tip that was not among the last five shown
               boolean duplicate;
               // The do-while draws again whenever any of the five remembered slots equals the
               // pick.
               int pick;
               do {
                  duplicate = false;
                  pick = randomInt(0, 33);

                  for(int i = 0; i < 5; ++i) {
                     if (recentIds[i] == pick) {
                        duplicate = true;
                     }
                  }
               } while(duplicate);

               // Shifting drops the oldest entry and frees index 4. Index 4 was just set to -1, so
               // the downward search always stops there and the newest pick always ends last. For
               // example, [-1,-1,-1,-1,7] becomes [-1,-1,-1,7,12] after picking 12.
               for(int i = 0; i < 4; ++i) {
                  recentIds[i] = recentIds[i + 1];
               }

               recentIds[4] = -1;

               for(int i = 4; i >= 0; --i) {
                  if (recentIds[i] == -1) {
                     recentIds[i] = pick;
                     break;
                  }
               }

               // Variant 1 copies the view matching Actor.playerVariant into slot 15 and applies
               // hudX as its palette index.
               if (subState == 1) {
                  if (Actor.playerVariant == 0) {
                     screenViews[15] = screenViews[13];
                  } else if (Actor.playerVariant == 1) {
                     screenViews[15] = screenViews[12];
                  }

                  screenViews[15].frame.setPaletteIndex(hudX);
               }

               // Every subState other than 0 and 2 sets up the calendar. The calendar is hidden
               // only for chapter 11 outside an extra stage.
               if (subState != 0 && subState != 2) {
                  if (extraStage <= 0) {
                     screenViews[16].setAnim(26, -1);
                  }

                  showCalendar = chapter != 11 || extraStage > 0;
                  dateAnimating = true;
                  // The target date comes from row chapter - 11, so chapter must lie between 11
                  // and 17 or the index goes out of range.
                  targetDay = positionTable[chapter - 11][1];
                  targetMonth = positionTable[chapter - 11][0];
                  // Start dates: chapter 17 starts at row 0, and chapter 12 outside replay at row
                  // 6. Replay starts at its own target, and any other chapter starts the day after
                  // the previous row. For example, chapter 13 starts at month 5, day 14 (row 1 is
                  // {5,13}) and runs to month 6, day 21.
                  if (chapter != 11) {
                     if (chapter == 17) {
                        startDay = positionTable[0][1];
                        startMonth = positionTable[0][0];
                     } else if (chapter == 12 && !replayMode) {
                        startDay = positionTable[6][1];
                        startMonth = positionTable[6][0];
                     } else if (replayMode) {
                        startDay = positionTable[chapter - 11][1];
                        startMonth = positionTable[chapter - 11][0];
                     } else {
                        startDay = positionTable[chapter - 11 - 1][1] + 1;
                        startMonth = positionTable[chapter - 11 - 1][0];
                     }

                     currentDay = startDay;
                     currentMonth = startMonth;
                  } else {
                     // Chapter 11 starts on its target date, so there is nothing to step through.
                     startDay = targetDay;
                     startMonth = targetMonth;
                     currentDay = targetDay;
                     currentMonth = targetMonth;
                  }

                  // extraOffset moves the start and shown day forward, and extraStage moves the
                  // target day, both in days.
                  startDay += extraOffset;
                  currentDay += extraOffset;
                  targetDay += extraStage;
                  // The calendar view's animation is cleared and restarted at 66 so the date step
                  // below fires again.
                  screenViews[24].setAnim(-1, 1);
                  screenViews[24].setAnim(66, 1);
               }

               scrollPos = 0;
               if (screenViews != null && screenViews[15] != null) {
                  screenViews[15] = null;
               }
            }

            // Exit from variants 1 and 3 plays the character's selection when sound is on and arms
            // holdTimer for 40000. An extra stage or free play moves extraStage into extraOffset
            // and copies Actor.points into Actor.speedBase. subState always ends at 5.
            if (mode == 3) {
               if (subState == 1 || subState == 3) {
                  if (soundEnabled) {
                     Items.drawSelection(selectionIds[characterIndex], false);
                     holdTimer = 40000;
                  }

                  if (extraStage > 0 || freePlay) {
                     extraOffset = extraStage;
                     extraStage = 0;
                     Actor.speedBase = Actor.points;
                  }
               }

               subState = 5;
            }

            if (mode == 1) {
               GameFlow.tickOverlay();
               ScriptRunner2.updateEffects();
               switch(subState) {
               case 1:
               case 3: {
                  // The bar fraction is taken in 1/256 units, then scaled by barScale. For
                  // example, a fill of 30 of 120 gives (30 << 8) / 120 = 64, a quarter. The icon
                  // then sits at iconOffset plus that length, 70 pixels above iconY.
                  int progress = fixedToInt(((fillAmount << 8) / fillMax) * barScale);
                  screenViews[16].update(frameDelta);
                  screenViews[16].x = iconOffset + progress;
                  screenViews[16].y = iconY - 8 - 62;
                  break;
               }
               default:
                  break;
               }

               // The prompt closes only while popupPending and scrolling are both set, either on
               // confirm key 11 or 5, or at once for variants without a bar. pendingScreen is
               // requested a single time and then cleared.
               if ((isKeyDown(11) || isKeyDown(5) || subState != 1 && subState != 3) && (popupPending && scrolling)) {
                  if (pendingScreen != -1) {
                     GameFlow.setRequestedLevel(pendingScreen);
                  }

                  popupPending = false;
                  pendingScreen = -1;
               }

               if (scrolling) {
                  fillAmount = fillMax;
               }

               if (showCalendar) {
                  // The calendar animation advances by at most 75 time units per frame.
                  screenViews[24].update(Math.min(frameDelta, 75));
               }

               // Dates are packed as month * 32 + day. Once the animation passes step 3, the shown
               // date jumps to the start date plus the filled share of the span; above 75 percent
               // it takes the whole span. For example, 5/14 to 6/21 is 174 to 213, a span of 39.
               // At half fill that is 19, so 193 gives month 6 and day 193 % 32 = 1.
               if (showCalendar && screenViews[24].step > 3 && dateAnimating) {
                  dateAnimating = false;
                  int span = (targetMonth - startMonth << 5) + (targetDay - startDay);
                  int done = span * fillAmount / fillMax;
                  if (100 * fillAmount / fillMax > 75) {
                     done = span;
                  }

                  int date = startDay + (startMonth << 5) + done;
                  currentMonth = date / 32;
                  currentDay = Math.max(date % 32, 1);
               } else if (showCalendar && screenViews[24].isFinished() && (currentMonth != targetMonth || currentDay != targetDay)) {
                  // After the animation ends, the date is recomputed. If the shown date no longer
                  // matches, the animation restarts, which lets the branch above apply the new
                  // value.
                  int span = (targetMonth - startMonth << 5) + (targetDay - startDay);
                  int done = span * fillAmount / fillMax;
                  if (100 * fillAmount / fillMax > 75) {
                     done = span;
                  }

                  int date = startDay + (startMonth << 5) + done;
                  if (currentMonth != date / 32 || currentDay != Math.max(date % 32, 1)) {
                     dateAnimating = true;
                     screenViews[24].setAnim(66, 1);
                  }
               }
            }

            if (mode == 2) {
               drawRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               drawBackgroundGrid();
               // Variant 4, and any variant without a bar, paints only the frame view and the
               // effects; break leaves the whole state switch.
               if (subState == 4) {
                  screenViews[5].frame.paint(screenGraphics, 126, screenWidth >> 1, screenHeight, 0, 0, 0);
                  ScriptRunner2.drawEffects();
                  break;
               }

               if (subState != 1 && subState != 3) {
                  screenViews[5].frame.paint(screenGraphics, 126, screenWidth >> 1, screenHeight, 0, 0, 0);
                  ScriptRunner2.drawEffects();
                  break;
               }

               // Outside free play and extra stages, a caption is chosen by characterIndex: string
               // 1109 + index - 1, 1113 for -1, and a template string for character 6 in chapter
               // 16. It is painted in a white band centred on y 168, twice the text height, with
               // 2-pixel bars above and below.
               if (!freePlay && extraStage <= 0) {
                  String caption;
                  if (characterIndex == 6 && chapter == 16) {
                     caption = GameFlow.expandTemplate(getString(1114));
                  } else if (characterIndex == -1) {
                     caption = getString(1113);
                  } else {
                     caption = getString(1109 + characterIndex - 1);
                  }

                  sprites[1].setText(caption, null);
                  int captionHeight = sprites[1].getTextHeight();
                  screenGraphics.setColor(9746124);
                  fillRect(screenGraphics, 0, 168 - captionHeight - 2, screenWidth, 2);
                  fillRect(screenGraphics, 0, captionHeight + 168, screenWidth, 2);
                  screenGraphics.setColor(16777215);
                  fillRect(screenGraphics, 0, 168 - captionHeight, screenWidth, captionHeight << 1);
                  drawPanelText(1, 0, caption, screenWidth >> 1, 168, 3);
               } else {
                  // Story variant: the white box spans y 74 to 169, and the day is clamped per
                  // month value before painting. The text is storyTextId during an extra stage,
                  // otherwise 519 + chapter - 11, wrapped to 215 pixels.
                  screenGraphics.setColor(9746124);
                  fillRect(screenGraphics, 0, 72, screenWidth, 2);
                  fillRect(screenGraphics, 0, 169, screenWidth, 2);
                  screenGraphics.setColor(16777215);
                  fillRect(screenGraphics, 0, 74, screenWidth, 95);
                  if (currentMonth == 5) {
                     currentDay = Math.min(currentDay, 28);
                  } else if (currentMonth == 1) {
                     currentDay = Math.min(currentDay, 31);
                  } else {
                     currentDay = Math.min(currentDay, 30);
                  }

                  int textId;
                  if (extraStage > 0) {
                     textId = storyTextId;
                  } else {
                     textId = 519 + (chapter - 11);
                  }

                  String story = GameLogic.wrapText(sprites[2], GameFlow.expandTemplate(getString(textId)), 215);
                  drawRect(screenGraphics, 0, 74, screenWidth, 95);
                  drawPanelText(2, 0, story, 10, 122, 6);
                  drawRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               }

               // The prompt sits 30 pixels above the bottom, or at a fixed y of 290 when the story
               // box is shown.
               int promptY = screenHeight - 30;
               if (freePlay || extraStage > 0) {
                  promptY = 290;
               }

               // While scrolling, prompt 38 blinks on bit 8 of the clock, so it flips every 256
               // ms. The break also skips the frame and effects painting in that case.
               if (scrolling) {
                  if ((System.currentTimeMillis() & 256L) != 0L) {
                     drawPanelText(3, 0, getString(38).toUpperCase(), screenWidth >> 1, promptY, 3);
                  }
                  break;
               }

               if (!scrolling) {
                  drawPanelText(3, 0, getString(36).toUpperCase(), screenWidth >> 1, promptY, 3);
               }

               screenViews[5].frame.paint(screenGraphics, 126, screenWidth >> 1, screenHeight, 0, 0, 0);
               ScriptRunner2.drawEffects();
            }
            break;
         case 6:
            ScreenHandler.showMainMenu(mode);
            break;
         case 7:
            ScreenHandler.showNameEntry(mode);
            break;
         case 8:
            ScreenHandler.showOptionsMenu(mode);
            break;
         case 9:
            ScreenHandler.showDialogMenu(mode);
            break;
         case 11:
            ScreenHandler.showHelpScreen(mode);
            break;
         case 12:
            ScreenHandler.showItemList(mode);
            break;
         case 13:
            ScreenHandler.showStartPrompt(mode);
            break;
         case 14:
            ScreenHandler.showSettingsMenu(mode);
            break;
         case 15:
            // Entry to gameplay: forces a redraw and sets subState 5. The effect phase is reset
            // unless state 12 was the previous state, and a queued pendingItem is applied once
            // through command 116.
            if (mode == 0) {
               redrawFlag = true;
               inputLatch = true;
               GameFlow.setPendingOverlay(-2, -1, false);
               subState = 5;
               if (previousState != 12) {
                  ScriptRunner2.setPhase(2);
               }

               if (pendingItem != -1) {
                  GameLogic2.runCommand(116, pendingItem, -1, -1, -1);
                  pendingItem = -1;
               }
            }

            if (mode == 1) {
               ScriptRunner2.checkCheatCodes();
               switch(phaseType) {
               // With no script record blocking and no actions left, every sorted actor's triggers
               // run. Outside stages 6, 9, 20, 21 and 25 to 27, holdTimer counts down and replays
               // the character selection every 40000.
               case 0:
                  if (actionCount <= 0) {
                     for(int i = 0; i < sortedA.length; ++i) {
                        TriggerLogic.updateTriggers(sortedA[i]);
                     }

                     switch(gameStage) {
                     case 6:
                     case 9:
                     case 20:
                     case 21:
                     case 25:
                     case 26:
                     case 27:
                        break;
                     default:
                        if ((holdTimer -= frameDelta) <= 0) {
                           Items.drawSelection(selectionIds[characterIndex], false);
                           holdTimer = 40000;
                        }
                        break;
                     }
                  }
                  break;
               case 1:
                  if (gameStage != 9) {
                     boolean done;
                     // Opcode byte at scriptReadPos, count at +1, 16-bit arguments from +2. Each
                     // case sets done, and done only advances the script.
                     switch(scriptBuf[scriptReadPos] & 255) {
                     case 150: {
                        // 150 waits until the actor's sprite animation finishes; a missing actor
                        // or sprite keeps waiting.
                        Actor target = Actor.findById(readShort(scriptBuf, scriptReadPos + 2));
                        if (target != null && target.sprite != null) {
                           if (target.sprite.isFinished()) {
                              waitingAnim = false;
                              done = true;
                           } else {
                              done = false;
                           }
                        } else {
                           done = false;
                        }
                        break;
                     }
                     case 151:
                        // 151 passes its second and fifth arguments to checkConditionPair as actor
                        // id and animation.
                        done = checkConditionPair(readShort(scriptBuf, scriptReadPos + 2 + 2), readShort(scriptBuf, scriptReadPos + 2 + 8));
                        break;
                     case 152: {
                        // 152 refills hpValue by frameDelta * 100 >> 10 up to 100. It completes
                        // only when view 0 was already on finished animation 16, a confirm key is
                        // down and Actor.cooldown is not positive. anim is read before forceHide
                        // restarts the view, so a restart cannot complete the wait in the same
                        // frame.
                        if ((hpValue += frameDelta * 100 >> 10) > 100) {
                           hpValue = 100;
                        }

                        int anim = screenViews[0].animId;
                        if (forceHide) {
                           screenViews[0].setAnim(16, 1);
                           screenViews[0].x = 120;
                           screenViews[0].y = 70;
                        }

                        screenViews[0].update(frameDelta);
                        if (!isKeyDown(5) && !isKeyDown(11) || anim != 16 || !screenViews[0].isFinished()) {
                           done = false;
                        } else if (Actor.cooldown <= 0) {
                           skipPressed = false;
                           done = true;
                        } else {
                           done = false;
                        }
                        break;
                     }
                     case 153:
                        // 153 holds while stage 2 runs, or while stage 1 runs after being entered
                        // from stage 2.
                        done = gameStage != 2 && (gameStage != 1 || !hasSecond);
                        break;
                     case 154:
                        // 154 holds while stage 7 runs or bossMode is set.
                        done = gameStage != 7 && !bossMode;
                        break;
                     case 155:
                        done = waitForConfirm(readShort(scriptBuf, scriptReadPos + 2 + 2));
                        break;
                     case 157: {
                        Actor target = Actor.findById(readShort(scriptBuf, scriptReadPos + 2));
                        // 157 walks toward an actor: key 18 calls prepare on the player (type 15
                        // target) or unlinks the target. It completes once Actor.arrived is set;
                        // for a type 15 target the scroll mode is 6 while walking and 0
                        // afterwards.
                        int key = getKeyCode();
                        GameFlow.setPendingOverlay(-2, 5, false);
                        if (target.type == 15) {
                           if (key == 18) {
                              playerCur.prepare();
                           }

                           if (Actor.arrived) {
                              walkActive = false;
                              ScrollController.updateMode(0, playerCur);
                              GameFlow.setPendingOverlay(-2, -1, false);
                              done = true;
                           } else {
                              if (Actor.motion != 6) {
                                 ScrollController.updateMode(6, playerCur);
                              }

                              done = false;
                           }
                        } else {
                           if (key == 18) {
                              target.unlink();
                           }

                           if (Actor.arrived) {
                              walkActive = false;
                              GameFlow.setPendingOverlay(-2, -1, false);
                              done = true;
                           } else {
                              done = false;
                           }
                        }
                        break;
                     }
                     case 158:
                        done = checkConditionPair(readShort(scriptBuf, scriptReadPos + 2), readShort(scriptBuf, scriptReadPos + 2 + 6));
                        break;
                     case 159:
                        done = checkConditionPair(readShort(scriptBuf, scriptReadPos + 2), readShort(scriptBuf, scriptReadPos + 2 + 6));
                        break;
                     case 160: {
                        // 160 carries nine arguments, read from offsets 4 to 20. specialChoice is
                        // 1-based: when it equals selectedIndex + 1, specialCommand runs through
                        // command 120 before the chosen reply.
                        short firstText = readShort(scriptBuf, scriptReadPos + 2 + 2);
                        short secondText = readShort(scriptBuf, scriptReadPos + 2 + 4);
                        short specialChoice = readShort(scriptBuf, scriptReadPos + 2 + 6);
                        short specialCommand = readShort(scriptBuf, scriptReadPos + 2 + 8);
                        short replyArg = readShort(scriptBuf, scriptReadPos + 2 + 10);
                        short firstReply = readShort(scriptBuf, scriptReadPos + 2 + 12);
                        short firstReplyTarget = readShort(scriptBuf, scriptReadPos + 2 + 14);
                        short secondReply = readShort(scriptBuf, scriptReadPos + 2 + 16);
                        short secondReplyTarget = readShort(scriptBuf, scriptReadPos + 2 + 18);
                        switch(subPhase) {
                        case 0: {
                           // subPhase 0 waits until the previous text has closed
                           // (checkConditionPair true, or choiceState 1). It then measures both
                           // options at 195 pixels wide and lays them out in the 57-pixel band
                           // from y 246.
                           if (!checkConditionPair(-1, -1) && choiceState != 1) {
                              done = false;
                              break;
                           }

                           String first = GameLogic.wrapText(sprites[2], GameFlow.expandTemplate(getString(firstText)), 195);
                           String second = GameLogic.wrapText(sprites[2], GameFlow.expandTemplate(getString(secondText)), 195);
                           setPanelText(sprites[2], first);
                           itemWidthA = Panel.textHeight;
                           setPanelText(sprites[2], second);
                           itemWidthB = Panel.textHeight;
                           choiceState = 2;
                           subPhase = 1;
                           messageBody = GameFlow.expandTemplate((new StringBuffer()).append(getString(firstText)).append("\n").append(getString(secondText)).toString());
                           textHeightA = 23;
                           textLeft = 195;
                           textTarget = 246;
                           textPosition = 246;
                           textTotal = itemWidthA + itemWidthB;
                           // If both options do not fit between 246 and 303 they scroll; otherwise
                           // they are centred. For example, heights 20 and 15 give 35, and
                           // textPosition 246 + (57 - 35 >> 1) = 257.
                           if (246 + textTotal > 303) {
                              textOverflow = true;
                           } else {
                              textOverflow = false;
                              textPosition += 57 - textTotal >> 1;
                           }

                           GameLogic2.runCommand(103, -2, playerCur.id, -1, -1);
                           done = false;
                           break;
                        }
                        case 1:
                           // Keys 1 or 8 select the first option and keys 2 or 14 the second.
                           // Confirm key 5 or 11 commits, and with no key the text metrics are
                           // restored while choiceState is 2.
                           if (!isKeyDown(5) && !isKeyDown(11)) {
                              if (!isKeyDown(1) && !isKeyDown(8)) {
                                 if (!isKeyDown(2) && !isKeyDown(14)) {
                                    if (choiceState == 2) {
                                       textHeightA = 23;
                                       textLeft = 195;
                                    }
                                 } else {
                                    // When scrolling, choosing the second option lifts the target
                                    // by its height, but never so far that the block ends above
                                    // 303. For example, heights 50 and 30 give 246 - 30 = 216; 216
                                    // + 80 = 296, so the target is pushed down to 223.
                                    selectedIndex = 1;
                                    if (textOverflow) {
                                       textTarget -= itemWidthB;
                                       textSpeed = 0;
                                       if (textTarget + textTotal < 303) {
                                          textTarget += 303 - (textTarget + textTotal);
                                       }
                                    }
                                 }
                              } else {
                                 // Choosing the first option lowers the target by its height, but
                                 // never below the band top of 246.
                                 selectedIndex = 0;
                                 if (textOverflow) {
                                    textTarget += itemWidthA;
                                    textSpeed = 0;
                                    if (textTarget > 246) {
                                       textTarget = 246;
                                    }
                                 }
                              }
                           } else {
                              if (selectedIndex + 1 == specialChoice) {
                                 GameLogic2.runCommand(120, specialCommand, -1, -1, -1);
                              }

                              short reply;
                              short replyTarget;
                              if (selectedIndex == 0) {
                                 reply = firstReply;
                                 replyTarget = firstReplyTarget;
                              } else {
                                 reply = secondReply;
                                 replyTarget = secondReplyTarget;
                              }

                              // Committing switches to the reply layout and hands the chosen reply
                              // id, replyArg and the target to command 103.
                              subPhase = 2;
                              textHeightA = 6;
                              textLeft = 212;
                              textOverflow = false;
                              GameLogic2.runCommand(103, reply, replyArg, replyTarget, -1);
                           }

                           // textSpeed is reset to 0 on each selection and grows by frameDelta up
                           // to 1000. Each frame the position covers textSpeed / 1000 of the
                           // remaining gap, at least one pixel. For example, at 500 a 20-pixel gap
                           // closes by 10 pixels, with fixedToInt undoing the << 8 as it does for
                           // positions.
                           if (textOverflow) {
                              screenViews[9].update(frameDelta);
                              if (textPosition != textTarget) {
                                 if ((textSpeed += frameDelta) > 1000) {
                                    textSpeed = 1000;
                                 }

                                 int direction = textTarget - textPosition < 0 ? -1 : 1;
                                 int step = fixedToInt((textSpeed << 8) / 1000 * (textTarget - textPosition));
                                 textPosition += step != 0 ? step : direction;
                                 // If the step crossed the target, the sign of the remaining gap
                                 // flips and the position snaps onto it.
                                 if (direction != (textTarget - textPosition < 0 ? -1 : 1)) {
                                    textPosition = textTarget;
                                 }
                              }
                           }

                           done = false;
                           break;
                        case 2:
                           // subPhase 2 completes when the reply text is dismissed.
                           done = checkConditionPair(-1, -1);
                           break;
                        default:
                           done = false;
                           break;
                        }
                        break;
                     }
                     case 161:
                        // 161 counts presses of 11 or 5, and of key 18 only as the first press.
                        // Press 1 sets skipPressed, press 2 clears keys and requests level 21, and
                        // reaching 8 requests level 15 and completes.
                        if (getKeyCode() == 11 || getKeyCode() == 5 || hitCount == 0 && getKeyCode() == 18) {
                           ++hitCount;
                        }

                        if (hitCount >= 8) {
                           GameFlow.setRequestedLevel(15);
                           failFlag = false;
                           skipPressed = false;
                           done = true;
                        } else {
                           if (hitCount == 1) {
                              skipPressed = true;
                           }

                           if (hitCount == 2) {
                              clearKeys();
                              GameFlow.setRequestedLevel(21);
                           }

                           done = false;
                        }
                        break;
                     case 162:
                        // 162 lets stage 0 animate points and completes once they equal
                        // Actor.targetPoints.
                        progressActive = true;
                        done = Actor.targetPoints == Actor.points;
                        break;
                     case 163: {
                        screenViews[19].update(frameDelta);
                        if (sliderPos != 125) {
                           // 163 moves the slider toward its stop at 125, or from above 125 toward
                           // 375. Each frame adds a step that grows with total elapsed time, and
                           // after 800 units or on passing the stop it snaps there. For example,
                           // 400 units elapsed gives (400 << 8) / 800 = 128, and 128 * 250 =
                           // 32000, about 125 pixels.
                           int elapsed = sliderSum + frameDelta;
                           sliderSum = elapsed;
                           int step = fixedToInt((elapsed << 8) / 800 * 250);
                           if (sliderPos < 125) {
                              sliderPos += step;
                              if (sliderSum > 800 || sliderPos > 125) {
                                 sliderPos = 125;
                              }
                           } else if (sliderPos > 125) {
                              sliderPos += step;
                              if (sliderSum > 800 || sliderPos > 375) {
                                 sliderPos = 375;
                              }
                           }
                        }

                        // Because of short-circuiting, sliderHits increases only on a confirm
                        // while the slider rests on a stop. The first such press sets it to 1 and
                        // keeps waiting, which makes showItemDialog switch to its second page. The
                        // second press drops the view and completes.
                        if (!isKeyDown(5) && !isKeyDown(11) || sliderPos != 375 && sliderPos != 125 || ++sliderHits < 2) {
                           done = false;
                        } else {
                           screenViews[19] = null;
                           dialogOpen = false;
                           done = true;
                        }
                        break;
                     }
                     case 164: {
                        // 164 builds the same two-option prompt as 160, but committing runs the
                        // chosen command through 116 and returns to stage 0 at once.
                        short firstText = readShort(scriptBuf, scriptReadPos + 2 + 2);
                        short secondText = readShort(scriptBuf, scriptReadPos + 2 + 4);
                        short firstCommand = readShort(scriptBuf, scriptReadPos + 2 + 6);
                        short secondCommand = readShort(scriptBuf, scriptReadPos + 2 + 8);
                        switch(subPhase) {
                        case 0: {
                           if (!checkConditionPair(-1, -1) && choiceState != 1) {
                              done = false;
                              break;
                           }

                           String first = GameLogic.wrapText(sprites[2], GameFlow.expandTemplate(getString(firstText)), 195);
                           String second = GameLogic.wrapText(sprites[2], GameFlow.expandTemplate(getString(secondText)), 195);
                           setPanelText(sprites[2], first);
                           itemWidthA = Panel.textHeight;
                           setPanelText(sprites[2], second);
                           itemWidthB = Panel.textHeight;
                           choiceState = 2;
                           subPhase = 1;
                           messageBody = GameFlow.expandTemplate((new StringBuffer()).append(getString(firstText)).append("\n").append(getString(secondText)).toString());
                           textHeightA = 23;
                           textLeft = 195;
                           textTarget = 246;
                           textPosition = 246;
                           textTotal = itemWidthA + itemWidthB;
                           if (246 + textTotal > 303) {
                              textOverflow = true;
                           } else {
                              textOverflow = false;
                              textPosition += 57 - textTotal >> 1;
                           }

                           GameLogic2.runCommand(103, -2, playerCur.id, -1, -1);
                           done = false;
                           break;
                        }
                        case 1: {
                           if (!isKeyDown(5) && !isKeyDown(11)) {
                              if (!isKeyDown(1) && !isKeyDown(8)) {
                                 if (!isKeyDown(2) && !isKeyDown(14)) {
                                    if (choiceState == 2) {
                                       textHeightA = 23;
                                       textLeft = 195;
                                    }
                                 } else {
                                    selectedIndex = 1;
                                    if (textOverflow) {
                                       textTarget -= itemWidthB;
                                       textSpeed = 0;
                                       if (textTarget + textTotal < 303) {
                                          textTarget += 303 - (textTarget + textTotal);
                                       }
                                    }
                                 }
                              } else {
                                 selectedIndex = 0;
                                 if (textOverflow) {
                                    textTarget += itemWidthA;
                                    textSpeed = 0;
                                    if (textTarget > 246) {
                                       textTarget = 246;
                                    }
                                 }
                              }

                              // Here the easing only runs on frames without a confirm key, because
                              // confirming ends the opcode right away.
                              if (textOverflow) {
                                 screenViews[9].update(frameDelta);
                                 if (textPosition != textTarget) {
                                    if ((textSpeed += frameDelta) > 1000) {
                                       textSpeed = 1000;
                                    }

                                    int direction = textTarget - textPosition < 0 ? -1 : 1;
                                    int step = fixedToInt((textSpeed << 8) / 1000 * (textTarget - textPosition));
                                    textPosition += step != 0 ? step : direction;
                                    if (direction != (textTarget - textPosition < 0 ? -1 : 1)) {
                                       textPosition = textTarget;
                                    }
                                 }
                              }

                              done = false;
                              break;
                           }

                           short command;
                           if (selectedIndex == 0) {
                              command = firstCommand;
                           } else {
                              command = secondCommand;
                           }

                           subPhase = 2;
                           GameLogic2.runCommand(116, command, -1, -1, -1);
                           changeStage(0);
                           done = true;
                           break;
                        }
                        case 2:
                           done = true;
                           break;
                        default:
                           done = false;
                           break;
                        }
                        break;
                     }
                     case 165: {
                        // 165 moves an actor toward a target pixel at the given speed, then
                        // releases walking and clears Actor.leaderId.
                        short actorId = readShort(scriptBuf, scriptReadPos + 2);
                        short targetX = readShort(scriptBuf, scriptReadPos + 2 + 2);
                        short targetY = readShort(scriptBuf, scriptReadPos + 2 + 4);
                        short speed = readShort(scriptBuf, scriptReadPos + 2 + 6);
                        Actor mover = Actor.findById(actorId);
                        if (targetX == fixedToInt(mover.xPos) && targetY == fixedToInt(mover.yPos)) {
                           ScriptRunner2.setActorBlock(mover);
                           walkActive = false;
                           Actor.leaderId = -1;
                           done = true;
                        } else {
                           // Speed is split by Manhattan distance, so the larger axis gets the
                           // larger share. For example, a distance of 30 and 10 pixels at speed 80
                           // gives steps of 60 and 20.
                           int stepX = speed * ((targetX << 8) - mover.xPos) / (((targetX << 8) - mover.xPos < 0 ? -((targetX << 8) - mover.xPos) : (targetX << 8) - mover.xPos) + ((targetY << 8) - mover.yPos < 0 ? -((targetY << 8) - mover.yPos) : (targetY << 8) - mover.yPos));
                           int stepY = speed * ((targetY << 8) - mover.yPos) / (((targetX << 8) - mover.xPos < 0 ? -((targetX << 8) - mover.xPos) : (targetX << 8) - mover.xPos) + ((targetY << 8) - mover.yPos < 0 ? -((targetY << 8) - mover.yPos) : (targetY << 8) - mover.yPos));
                           // Steps are per 1024 frameDelta units in fixed point. For example, 60
                           // at frameDelta 50 adds (60 << 8) * 50 >> 10 = 750, a little under 3
                           // pixels.
                           mover.xPos = mover.xPos + ((stepX << 8) * frameDelta >> 10);
                           mover.yPos = mover.yPos + ((stepY << 8) * frameDelta >> 10);
                           // Within 8 pixels an axis snaps exactly onto the target, so the
                           // equality test above can become true.
                           if ((fixedToInt(mover.xPos) - targetX < 0 ? -(fixedToInt(mover.xPos) - targetX) : fixedToInt(mover.xPos) - targetX) < 8) {
                              mover.xPos = targetX << 8;
                           }

                           if ((fixedToInt(mover.yPos) - targetY < 0 ? -(fixedToInt(mover.yPos) - targetY) : fixedToInt(mover.yPos) - targetY) < 8) {
                              mover.yPos = targetY << 8;
                           }

                           done = false;
                        }
                        break;
                     }
                     case 166:
                        // 166 completes unless cancelTransition is set.
                        done = !cancelTransition;
                        break;
                     default:
                        // An opcode without a wait rule completes immediately.
                        done = true;
                        break;
                     }

                     // A completed wait clears keys. If records remain, it skips this record (2 +
                     // count * 2 bytes) and runs the next; otherwise it pops a stacked script or,
                     // at the outermost level, returns to phase 0. It resets free-play state only
                     // when no screen, state change, transition, slot or message is pending.
                     if (done) {
                        clearKeys();
                        if (--actionCount > 0) {
                           scriptReadPos += 2 + (scriptBuf[scriptReadPos + 1] << 1);
                           ScriptRunner2.runScript();
                        } else if (scriptStack >= 0) {
                           ScriptRunner2.popScriptStack();
                           ScriptRunner2.runScript();
                        } else {
                           GameLogic2.setPhase(0);
                           if (pendingScreen == -1 && !stateChangePending && transitionMode == 0 && GameLogic2.findFreeSlot() == 0 && pendingMessages <= 0) {
                              progressActive = true;
                              freePlay = false;
                              freePlayPending = false;
                              replayMode = false;
                              GameLogic.resetTimers();
                              GameLogic.findCollision();
                           }
                        }
                     }
                  }
                  break;
               default:
                  break;
               }

               // fixed 66 ms tick for periodic updates
               boolean tick = false;
               // The modulo keeps only the remainder, so a long frame produces one tick, not
               // several. For example, 150 accumulated units leave 18 and tick once.
               if ((tickAccumulator += frameDelta) >= 66) {
                  tickAccumulator %= 66;
                  tick = true;
               }

               switch(gameStage) {
               case 0: {
                  if (tick) {
                     GameLogic2.refreshFlags();
                  }

                  ActorList.renderAll();
                  int command;
                  // Points only animate while the blocking record is not 152 or 155 and
                  // progressActive is set.
                  if ((command = scriptBuf[scriptReadPos] & 255) != 152 && command != 155 && gameStage != 9 && progressActive) {
                     if (levelUpSound) {
                        levelUpSound = false;
                        refreshScreen(14);
                     }

                     // Points climb 2 per frame toward targetPoints, and both are capped at
                     // thresholds[19].
                     if (Actor.points < Actor.targetPoints && (Actor.points += 2) > Actor.thresholds[19]) {
                        Actor.points = Actor.thresholds[19];
                        Actor.targetPoints = Actor.thresholds[19];
                     }

                     if (Actor.points > Actor.targetPoints) {
                        Actor.points = Actor.targetPoints;
                     }

                     // Reaching the current level's threshold below level 20 clamps points to it
                     // and enters stage 9.
                     if (Actor.points >= Actor.thresholds[Actor.level] && Actor.level < 20) {
                        Actor.points = Actor.thresholds[Actor.level];
                        changeStage(9);
                     }
                  }

                  if (screenViews[22].frame != null) {
                     screenViews[22].update(frameDelta);
                     // The view-22 animation rewinds once it ends and the points have caught up.
                     if (screenViews[22].isFinished() && Actor.targetPoints == Actor.points) {
                        screenViews[22].reset();
                     }
                  }
                  break;
               }
               case 1:
                  if (isKeyDown(11) && !inputLatch) {
                     inputLatch = true;
                  }

                  GameLogic.setCounter(focusActor.facing());
                  ActorList.renderAll();
                  break;
               case 2:
                  GameFlow.setPendingOverlay(-2, 5, false);
                  if (tick) {
                     GameLogic2.refreshFlags();
                     GameLogic2.handleInput();
                  }

                  // Key 18 in stage 2 sets fastForward, which makes advanceActors run whole
                  // timelines in one frame.
                  if (getLastKey() == 18) {
                     fastForward = true;
                  }
                  break;
               case 3:
                  if (tick) {
                     GameLogic2.tickWait();
                  }
                  break;
               case 5:
                  if (tick) {
                     GameLogic2.refreshFlags();
                  }
                  break;
               case 6:
                  if (tick) {
                     GameLogic2.refreshFlags();
                  }
                  break;
               case 7:
                  GameLogic.setCounter(1);
                  GameLogic.clearItems();
                  HudHelper.approachTarget();
                  break;
               case 8:
                  // After confirming, stage 8 goes to stage 0 if scoreCurrent reached scoreNeeded,
                  // otherwise to stage 7.
                  if (waitForConfirm(1)) {
                     if (Actor.scoreCurrent >= Actor.scoreNeeded) {
                        changeStage(0);
                     } else {
                        changeStage(7);
                     }
                  }
                  break;
               case 9:
                  // Stage 9 plays animation 0, then loops animation 1 until a confirm, then plays
                  // animation 2. Then level rises by one and play returns to lastStageArg;
                  // reaching level 18 sets flag 20.
                  if (screenViews[18].animId == 0) {
                     ActorList.renderAll();
                     screenViews[18].update(frameDelta);
                     if (screenViews[18].isFinished()) {
                        screenViews[18].setAnim(1, -1);
                        stageTime = 0;
                     }
                  } else if (screenViews[18].animId == 1) {
                     screenViews[18].update(frameDelta);
                     screenViews[19].update(frameDelta);
                     if (isKeyDown(5) || isKeyDown(11)) {
                        screenViews[18].setAnim(2, 1);
                     }
                  } else if (screenViews[18].animId == 2) {
                     ActorList.renderAll();
                     screenViews[18].update(frameDelta);
                     if (screenViews[18].isFinished()) {
                        ++Actor.level;
                        changeStage(lastStageArg);
                        if (Actor.level == 18) {
                           GameLogic2.setFlag(20);
                        }
                     }
                  }
                  break;
               case 27: {
                  // Stage 27 first scrolls messageA upward. Keys 14 or 2 speed it to 4 per frame
                  // and keys 8 or 1 reverse it. Keys 18, 5 or 11 stop the scroll, and it also
                  // stops once the text has passed the top.
                  playerCur.sprite.update(frameDelta);
                  int speed = 2;
                  if (creditsPhase > 0) {
                     screenViews[20].update(frameDelta);
                  }

                  if (!creditsStopped) {
                     int key;
                     if ((key = peekKey()) != 18 && key != 5 && key != 11) {
                        if (key != 14 && key != 2) {
                           if (key == 8 || key == 1) {
                              speed = -2;
                           }
                        } else {
                           speed = 4;
                        }
                     } else {
                        creditsStopped = true;
                     }

                     textY -= speed;
                     sprites[2].setText(messageA, null);
                     if (textY < -Panel.textHeight) {
                        creditsStopped = true;
                     }
                     break;
                  }

                  switch(creditsPhase) {
                  case 0:
                     sprites[3].speed = 6;
                     GameFlow.setPendingOverlay(-1, -1, false);
                     // Phase 0 slides creditsOffset from -screenWidth to 0 at frameDelta * 160 >>
                     // 10 per frame. For example, at frameDelta 50 that is 7 per frame, so 240
                     // pixels take about 35 frames.
                     if ((creditsOffset += frameDelta * 160 >> 10) >= 0) {
                        creditsOffset = 0;
                        creditsPhase = 1;
                        playerCur.sprite.setAnim(6, -1);
                     }
                     break;
                  case 1:
                     playerCur.drawX -= frameDelta * 75 >> 10;
                     if (playerCur.drawX <= -50) {
                        playerCur.sprite.setAnim(7, -1);
                        // dropIndex is random in 1 to 4 for levels 3 and 4, random in 4 to 6 for
                        // levels 5 to 20, and 0 otherwise.
                        switch(Actor.level) {
                        case 3:
                        case 4:
                           dropIndex = randomInt(1, 4);
                           break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                           dropIndex = randomInt(4, 6);
                           break;
                        default:
                           dropIndex = 0;
                           break;
                        }

                        // Each dropIndex step raises the row by 24, and the walk back stops 40
                        // pixels further left per step. For example, dropIndex 4 gives drawY 101
                        // and a stop at x 58.
                        playerCur.drawY = 197 - 24 * dropIndex;
                        creditsPhase = 2;
                     }
                     break;
                  case 2:
                     playerCur.drawX += frameDelta * 75 >> 10;
                     if (playerCur.drawX >= 18 + (5 - dropIndex) * 40) {
                        playerCur.sprite.setAnim(37, -1);
                        creditsPhase = 3;
                     }
                     break;
                  case 3:
                     GameFlow.setPendingOverlay(-1, 4, false);
                     creditsPhase = 4;
                     break;
                  case 4: {
                     int key;
                     // Phase 4 waits for key 18, 5 or 11, then disposes panel 3, resets timers and
                     // queues state-4 variant 2 with pendingScreen 25.
                     if ((key = peekKey()) != 18 && key != 5 && key != 11) {
                        break;
                     }

                     sprites[3].dispose();
                     GameLogic.resetTimers();
                     subState = 2;
                     pendingScreen = 25;
                     GameFlow.setRequestedLevel(4);
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               }
               default:
                  break;
               }

               // Per-frame work for every stage: actor processing, game logic (skipped in stage 2)
               // and effects.
               ActorList.process(1);
               if (gameStage != 2) {
                  GameLogic2.updateAll();
               }

               ScriptRunner2.updateEffects();
               if (transitionMode != 0) {
                  if (!suppressFrame) {
                     // Transition time grows by at most 200 per frame and is frozen while
                     // suppressFrame is set.
                     elapsedTime += frameDelta < 200 ? frameDelta : 200;
                  }

                  ScrollController.updateMode(0, playerCur);
                  switch(transitionMode) {
                  // Second halves: the wave offset cycles through 0 to 255 in steps of 3,
                  // cancellation flags are cleared, and the transition ends after 1200.
                  case 1:
                  case 3:
                  case 7:
                     if ((waveOffset += 3) > 255) {
                        waveOffset = 0;
                     }

                     transitionCancelled = false;
                     cancelTransition = false;
                     if (elapsedTime > 1200) {
                        transitionMode = 0;
                        pendingStage = -1;
                     }
                     break;
                  case 2:
                  // First halves: after 1200 the transition is either cancelled (setting
                  // transitionCancelled) or switches stage. Time then restarts, and 8, 2 and 4
                  // continue as 7, 1 and 3.
                  case 4:
                  case 8:
                     if ((waveOffset += 3) > 255) {
                        waveOffset = 0;
                     }

                     if (elapsedTime > 1200) {
                        elapsedTime = 0;
                        if (cancelTransition) {
                           transitionMode = 0;
                           cancelTransition = false;
                           transitionCancelled = true;
                        } else {
                           changeStage(pendingStage);
                           if (transitionMode == 8) {
                              transitionMode = 7;
                           } else if (transitionMode == 2) {
                              transitionMode = 1;
                           } else if (transitionMode == 4) {
                              transitionMode = 3;
                           }
                        }
                     }
                     break;
                  case 5:
                     if (elapsedTime > 1200) {
                        cancelTransition = false;
                        transitionCancelled = false;
                        transitionMode = 0;
                        pendingStage = -1;
                     }
                     break;
                  case 6:
                     // Mode 6 works like the even modes but without the wave and continues as mode
                     // 5; it is the mode triggerAlert starts.
                     if (elapsedTime > 1200) {
                        elapsedTime = 0;
                        if (cancelTransition) {
                           transitionMode = 0;
                           cancelTransition = false;
                           transitionCancelled = true;
                        } else {
                           changeStage(pendingStage);
                           transitionMode = 5;
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }

               stageTime += frameDelta;
               if (playerCursor != null) {
                  // skipUpdate suppresses the playerCursor update for exactly one frame.
                  if (skipUpdate) {
                     skipUpdate = false;
                  } else {
                     playerCursor.update();
                  }
               }

               int key;
               // Key 19, or a forced repaint, leaves for level 12 unless the credits run or
               // blockMenu is set. suppressFrame freezes transition time meanwhile.
               if (((key = getLastKey()) == 19 || forceRepaint) && gameStage != 27 && !blockMenu) {
                  suppressFrame = true;
                  GameFlow.setRequestedLevel(12);
                  resetSound();
                  clearKeys();
               }

               // When no script blocks and GameLogic2 reports a free slot count above 0, the next
               // queued slot is flagged.
               if (phaseType == 0 && GameLogic2.findFreeSlot() > 0) {
                  GameLogic2.setSlotFlag(GameLogic2.popQueue(), true);
               }

               // forceHide lasts for one update frame only.
               forceHide = false;
            }

            if (mode == 2) {
               // Painting gameplay draws items, then the overlay belonging to the opcode the
               // script is waiting on.
               Items.drawAll();
               if (phaseType == 1) {
                  switch(scriptBuf[scriptReadPos] & 255) {
                  case 152:
                     GameLogic2.updateItem(readShort(scriptBuf, scriptReadPos + 2));
                     break;
                  case 155:
                     drawInfoText(readShort(scriptBuf, scriptReadPos + 2), readShort(scriptBuf, scriptReadPos + 2 + 2));
                     break;
                  case 161:
                     GameLogic2.drawHint();
                     break;
                  case 163:
                     showItemDialog(readShort(scriptBuf, scriptReadPos + 2), false);
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         case 16:
            ScreenHandler.showSplash(mode);
            break;
         case 21:
            ScreenHandler.showTutorial(mode);
            break;
         case 22:
            ScreenHandler.showAboutScreen(mode);
            break;
         case 23:
            ScreenHandler.showLevelSelect(mode);
            break;
         case 24:
            ScreenHandler.showSoundPrompt(mode);
            break;
         case 25:
            handleSoundCommand(mode);
            break;
         default:
            break;
         }

         int key;
         // Key 19 or 18 left unread after an update is discarded so it cannot act on the next
         // state.
         if (mode == 1 && ((key = peekKey()) == 19 || key == 18)) {
            clearKeys();
         }

         initDone = true;
      } catch (Exception ex) {
         errorLog = (new StringBuffer()).append(errorLog).append(" ").append(ex).toString();
         ex.printStackTrace();
      }

   }

   /**
    * Loads panel data for resource resId. It returns null when the panel holds no data; otherwise,
    * when flagA is set, it marks one frame per set bit of frameMask, and with both flags it also
    * enables looping.
    */
   public static Panel loadSprite(int resId, int frameMask, boolean flagA, boolean flagB) {
      Panel lg = new Panel();
      lg.load(getResourceBytes(resId), 0);
      if (lg.data == null) {
         return null;
      } else {
         // The loop stops once no higher bits remain. For example, a mask of 5 marks frames 0 and
         // 2.
         for(int bit = 0; frameMask >> bit != 0; ++bit) {
            if ((frameMask >> bit & 1) != 0 && flagA) {
               lg.setFrame(bit, 0, -1, -1);
            }
         }

         if (flagA && flagB) {
            lg.setLoop(true);
         }

         return lg;
      }
   }

   /**
    * Installs a menu of entriesIn: copies the words into the 30-slot entries, clears each
    * entryFlag to -1 and sets listStyle 1. It then passes id and flags to GameFlow. More than 30
    * items would overflow entries.
    */
   public static final void setMenuEntries(int id, int[] entriesIn, int flags) {
      menuEntries = entriesIn;
      listCount = entriesIn.length;
      listStyle = 1;

      for(int i = 0; i < listCount; ++i) {
         entries[i] = entriesIn[i];
         entryFlags[i] = -1;
      }

      GameFlow.setRequestedLevelList(id, flags);
   }

   /**
    * Same copy as setMenuEntries but with a chosen listStyle, and GameFlow always receives -1
    * instead of an id.
    */
   public static final void setMenuEntriesWithCount(int id, int[] entriesIn, int flags, int style) {
      menuEntries = entriesIn;
      listCount = entriesIn.length;
      listStyle = style;

      for(int i = 0; i < listCount; ++i) {
         entries[i] = entriesIn[i];
         entryFlags[i] = -1;
      }

      GameFlow.setRequestedLevelList(-1, flags);
   }

   /**
    * Draws the list centred vertically on a with the background flag and 23-pixel spacing; b is
    * not used.
    */
   public static final void showMenuA(int a, int b) {
      drawMenuList(120, a, 3, 1, 0, 23);
   }

   /**
    * Draws the list at a fixed centre of 259 with flags 6 (shadow pass and cursor arrows) and
    * 14-pixel spacing, whatever the arguments are.
    */
   public static final void showMenuB(int a, int b, int c) {
      drawMenuList(120, 259, 3, 6, 0, 14);
   }

   /**
    * Draws up to visibleRows entries, starting at listBase and wrapping around, centred on
    * centerY. Flag bits: 1 row background, 2 shadow copy, 4 and 16 cursor arrows, 8 side icon, 32
    * no scroll arrows, 64 keep case, 128 template expansion. x and both unused parameters are
    * ignored; every row is centred on x 120.
    */
   private static void drawMenuList(int x, int centerY, int unusedA, int flags, int unusedB, int spacing) {
      boolean shadowPass = false;
      // The sprite frames for the normal, selected and highlighted row backgrounds come from view
      // 11's current animation and step.
      if (useSprites && (flags & 1) == 1) {
         cursorCol = screenViews[11].animId;
         cursorRow = screenViews[11].step;
         selectedX = screenViews[11].frame.paletteIndex(cursorCol, cursorRow);
         selectedEndX = screenViews[11].frame.paletteIndex(3, cursorRow);
         baseX = screenViews[11].frame.paletteIndex(0, 0);
      }

      // bit 2 draws every row twice: an offset shadow pass, then the label itself
      if ((flags & 2) != 0) {
         shadowPass = true;
      }

      int rowY;
      // The block is centred on centerY. For example, 4 rows at spacing 23 step by 11 on each
      // side: 100 - 3 * 11 = 67, then 90, 113 and 136.
      int firstY = rowY = centerY - ((listCount < visibleRows ? listCount : visibleRows) - 1) * (spacing >> 1);

      for(int row = 0; row < (listCount < visibleRows ? listCount : visibleRows); ++row) {
         int index = (listBase + row) % listCount;
         // The background palette cycles through five variants by absolute list position.
         int frameVariant = (listBase + row) % 5;
         if (useSprites && (flags & 1) == 1) {
            screenViews[11].frame.setPalette(frameVariant);
         }

         if (index >= 0) {
            String label;
            if (menuEntries != null) {
               label = getString(entries[index] & 268435455);
            } else {
               // Without menuEntries each label is string 0 followed by the 1-based index.
               label = (new StringBuffer()).append(getString(0)).append(" ").append(index + 1).toString();
            }

            // For the numbered list, "%i" in a label is replaced by the 1-based index, or the
            // index is appended. For example, "Slot %i" on index 2 becomes "Slot 3".
            if (menuEntries != null && menuEntries == defaultLengths) {
               int marker;
               if ((marker = label.indexOf("%i")) < 0) {
                  label = (new StringBuffer()).append(label).append(" ").append(index + 1).toString();
               } else {
                  label = (new StringBuffer()).append(label.substring(0, marker)).append(index + 1).append(label.substring(marker + 2, label.length())).toString();
               }
            }

            if ((entries[index] & 268435455) == 86 && state == 6) {
               label = "Conversations";
            }

            if ((flags & 128) == 128) {
               label = GameFlow.expandTemplate(label);
            }

            // Labels are uppercased unless flag 64 is set or the entry carries bit 30.
            if ((flags & 64) != 64 && (entries[index] & 1073741824) != 1073741824) {
               label = label.toUpperCase();
            }

            sprites[2].setText(label, null);
            int labelWidth = Panel.textWidth;
            // Palette order: a top-bit entry uses 2 (0 on the shadow copy when flag 2 is set).
            // Otherwise bit 30 uses 3, the shadow flag uses 0 on the copy and 2 or 4 on the label,
            // bit 29 uses 2, and the rest use 0 when selected or 1 when not.
            if ((entries[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               if ((flags & 2) == 2) {
                  sprites[2].setPalette(shadowPass ? 0 : 2);
               } else {
                  sprites[2].setPalette(2);
               }
            } else if (row + listBase == listPos) {
               if ((entries[index] & 1073741824) == 1073741824) {
                  sprites[2].setPalette(3);
               } else if ((flags & 2) == 2) {
                  sprites[2].setPalette(shadowPass ? 0 : 2);
               } else if ((entries[index] & 536870912) == 536870912) {
                  sprites[2].setPalette(2);
               } else {
                  sprites[2].setPalette(0);
               }
            } else if ((entries[index] & 1073741824) == 1073741824) {
               sprites[2].setPalette(3);
            } else if ((flags & 2) == 2) {
               sprites[2].setPalette(shadowPass ? 0 : 4);
            } else if ((entries[index] & 536870912) == 536870912) {
               sprites[2].setPalette(2);
            } else {
               sprites[2].setPalette(1);
            }

            // Background by row kind: a sprite frame when useSprites, else a filled rectangle. The
            // selected row also gets its palette overlay and optional arrows.
            if ((entries[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               if (useSprites) {
                  if ((flags & 1) == 1) {
                     screenViews[11].frame.paint(screenGraphics, baseX, 120, rowY, 0, 0, 0);
                  }
               } else if ((flags & 1) == 1) {
                  screenGraphics.setColor(13553358);
                  screenGraphics.fillRect(120 - cursorW / 2, rowY - cursorH / 2, cursorW, cursorH);
               }

               if ((flags & 8) == 8) {
                  sprites[9].paint(screenGraphics, 11, 120 - (labelWidth >> 1) - 10, rowY, 0, 0, 0);
               }
            } else if (row + listBase == listPos) {
               if (useSprites) {
                  if ((flags & 1) == 1) {
                     screenViews[11].frame.paint(screenGraphics, selectedX, 120, rowY, 0, 0, 0);
                     screenViews[11].frame.paint(screenGraphics, frameVariant + 3, 120, rowY, 0, 0, 0);
                  }
               } else if ((flags & 1) == 1) {
                  screenGraphics.setColor(16751001);
                  screenGraphics.fillRect(120 - cursorW / 2, rowY - cursorH / 2, cursorW, cursorH);
               }

               if ((flags & 4) == 4) {
                  // Arrow frames step by two with menuCursor. The flag-16 variant is centred on
                  // the screen and uses a fixed frame when the list has a single item.
                  sprites[9].paint(screenGraphics, 177 + (menuCursor << 1), 120, rowY, 0, 0, 0);
               }

               if ((flags & 16) == 16) {
                  sprites[9].paint(screenGraphics, listCount > 1 ? 177 + (menuCursor << 1) : 175, screenWidth >> 1, rowY, 0, 0, 0);
               }

               if ((flags & 8) == 8) {
                  sprites[9].paint(screenGraphics, (entries[index] & 536870912) == 536870912 ? 11 : 10, 120 - (labelWidth >> 1) - 10, rowY, 0, 0, 0);
               }
            } else {
               if (useSprites) {
                  if ((flags & 1) == 1) {
                     screenViews[11].frame.paint(screenGraphics, row + listBase == listHighlight ? selectedEndX : baseX, 120, rowY, 0, 0, 0);
                  }
               } else if ((flags & 1) == 1) {
                  screenGraphics.setColor(13553358);
                  screenGraphics.fillRect(120 - cursorW / 2, rowY - cursorH / 2, cursorW, cursorH);
               }

               if ((flags & 8) == 8) {
                  sprites[9].paint(screenGraphics, (entries[index] & 536870912) == 536870912 ? 11 : 10, 120 - (labelWidth >> 1) - 10, rowY, 0, 0, 0);
               }
            }

            // Entries with bit 30 get a check mark at x 218, except entry 67; checkDrawn keeps the
            // last result.
            if ((entries[index] & 1073741824) == 1073741824 && (entries[index] & 268435455) != 67) {
               checkDrawn = Popup.paintCheck(screenGraphics, images[2], 218, rowY - 8, 24);
            }

            sprites[2].drawText(screenGraphics, label, 120 + (shadowPass ? 1 : 0), rowY + (shadowPass ? 1 : 0), 3, true);
         }

         // With flag 2 every row is drawn twice: first the copy shifted by one pixel, then, by
         // stepping row back without moving rowY, the label itself.
         if (shadowPass) {
            shadowPass = false;
            --row;
         } else {
            if ((flags & 2) == 2) {
               shadowPass = true;
            }

            rowY += spacing;
         }
      }

      int lastY = rowY - spacing;
      drawRect(screenGraphics, 0, 0, 240, 320);
      if ((flags & 32) == 32) {
         return;
      } else {
         // Scroll arrows show only for lists longer than the window while no transition or state
         // change is running. The up arrow shows when rows are hidden above, the down arrow when
         // rows remain below.
         if (listCount > visibleRows && menuTransition == 0 && mirrorDir == 0 && !stateChangePending) {
            if (listBase > 0) {
               screenViews[14].frame.paintFrame(screenGraphics, 39, 0, 120, firstY - 10 - 2, 0, 0, 0);
            }

            if (listCount - listBase > visibleRows) {
               screenViews[14].frame.paintFrame(screenGraphics, 38, 0, 120, lastY + 10, 0, 0, 0);
            }
         }

      }
   }

   /**
    * Always loads title string 89, whatever id is, and wraps it to 150 pixels in panel 3. The
    * wrapped height goes to titleWidth and a repaint is marked.
    */
   public static void setMessage(int id) {
      titleIndex = 0;
      menuPos = 89;
      titleText = getString(89);
      messageA = GameLogic.wrapText(sprites[3], titleText, 150);
      sprites[3].setText(messageA, null);
      titleWidth = Panel.textHeight;
      needsRepaint = true;
   }

   /**
    * Like setMessage but with caller text; menuPos becomes -1 to show it came from no string id.
    */
   public static void setMessageText(String text) {
      titleIndex = 0;
      menuPos = -1;
      titleText = text;
      messageA = GameLogic.wrapText(sprites[3], titleText, 150);
      sprites[3].setText(messageA, null);
      titleWidth = Panel.textHeight;
      needsRepaint = true;
   }

   /**
    * Writes c into entry b of sprite a's spriteValues; an out-of-range a or b throws.
    */
   public static final void setSpriteValue(int a, int b, int c) {
      (new StringBuffer()).append("Attempting module access on an invalid sprite index: ").append(a);
      Actor.sprites[a].spriteValues[b] = c;
   }

   /**
    * Measures s at the given width after GameFlow.resolveText; null is measured as an empty
    * string, and b is ignored.
    */
   public static final short[] measureText(Panel lg, String s, int width, int b) {
      return s != null ? lg.measure(GameFlow.resolveText(lg, s), width, false) : lg.measure("", width, false);
   }

   public static final void setPanelText(Panel lg, String s) {
      s = GameFlow.resolveText(lg, s);
      lg.setText(s, null);
   }

   /**
    * Draws s with panel id in palette anim. Text without a "\[" tag, or a font without a space
    * glyph, is drawn directly. Tagged text is scanned line by line first and then drawn once after
    * resolveText; an empty or null string draws nothing.
    */
   public static void drawPanelText(int id, int anim, String s, int x, int y, int anchor) {
      sprites[id].setPalette(anim);
      int i = s != null ? s.indexOf("\\[") : -1;
      int spaceWidth = sprites[id].getCharWidth(' ') << 8;
      if (i != -1 && spaceWidth > 0) {
         Panel lg = sprites[id];
         Graphics gr = screenGraphics;
         if (s != null && !s.equals("")) {
            int marker = s.indexOf("\\[");
            int placeholderWidth = sprites[id].getCharWidth('?') << 8;
            if (marker != -1 && placeholderWidth > 0) {
               int lineStart = 0;
               boolean savedWrap;
               boolean wrap = savedWrap = lg.wrap;
               setPanelText(lg, s);
               int lineEnd;
               if ((lineEnd = s.indexOf(10)) == -1) {
                  lineEnd = s.length();
               }

               while(lineEnd != -1) {
                  String line;
                  int tag = (line = s.substring(lineStart, lineEnd)).indexOf("\\[");
                  lg.wrap = wrap;

                  // A backslash escapes the next character; the sequence "\^" toggles wrapping for
                  // the following lines.
                  for(int c = 0; c < line.length(); ++c) {
                     if (line.charAt(c) == '\\') {
                        ++c;
                        if (line.charAt(c) == '^') {
                           wrap = !wrap;
                        }
                     }
                  }

                  // Each tag needs three '|'-separated integers before ']'. A malformed tag throws
                  // NumberFormatException, which reaches the caller, for example handleState's
                  // catch.
                  for(; tag != -1; tag = line.indexOf("\\[")) {
                     int sep1 = line.indexOf(124, tag + 2);
                     int sep2 = line.indexOf(124, sep1 + 1);
                     int close = line.indexOf(93, sep2 + 1);
                     Integer.parseInt(line.substring(tag + 2, sep1));
                     Integer.parseInt(line.substring(sep1 + 1, sep2));
                     Integer.parseInt(line.substring(sep2 + 1, close));
                     String prefix = line.substring(0, tag);
                     lg.setText(prefix, null);

                     for(int k = 0; k < 5; ++k) {
                        line = (new StringBuffer()).append(line.substring(0, tag + k)).append('?').append(line.substring(close + 1 + k)).toString();
                        close = tag - 1;
                     }
                  }

                  lineStart = lineEnd + 1;
                  // The last line ends at the string end; once lineStart has passed it, lineEnd
                  // stays -1 and the scan stops.
                  if ((lineEnd = s.indexOf(10, lineStart)) == -1 && lineStart - 1 != s.length()) {
                     lineEnd = s.length();
                  }
               }

               // The panel's own wrap setting is restored before the final draw, whatever the
               // escapes toggled.
               lg.wrap = savedWrap;
               String resolved = GameFlow.resolveText(lg, s);
               lg.drawText(gr, resolved, x, y, anchor, true);
               return;
            }

            lg.drawText(gr, s, x, y, anchor, true);
            return;
         }
         return;
      }

      sprites[id].drawText(screenGraphics, s, x, y, anchor, true);
   }

   /**
    * Fills the screen with 32-pixel tiles, inset with a 29 by 30 outline. Colours alternate along
    * each row and swap every row, giving a checkerboard. One extra column and row cover a partial
    * tile; for example, 240 / 32 + 1 = 8 columns span 256 pixels.
    */
   public static void drawBackgroundGrid() {
      int fillA = 15323593;
      int fillB = 10999012;
      int borderA = 16777215;
      int borderB = 9746124;
      int cols = screenWidth / 32 + 1;
      int rows = screenHeight / 32 + 1;
      int y = 0;

      for(int j = 0; j < rows; ++j) {
         int x = 0;
         int t1 = fillA;
         fillA = fillB;
         fillB = t1;
         int t2 = borderA;
         borderA = borderB;
         borderB = t2;

         for(int i = 0; i < cols; ++i) {
            int fillColor = i % 2 == 0 ? fillA : fillB;
            screenGraphics.setColor(fillColor);
            fillRect(screenGraphics, x, y, 32, 32);
            int borderColor = i % 2 == 0 ? borderA : borderB;
            screenGraphics.setColor(borderColor);
            drawOutline(x + 1, y + 1, 29, 30);
            x += 32;
         }

         y += 32;
      }

   }

   /**
    * Queues sound id through showScreenAt without the flag.
    */
   public static void refreshScreen(int id) {
      showScreenAt(id, false);
   }

   /**
    * Queues sound id on soundPlayer only when sound is enabled and id is not -1, passing 100 when
    * flag is set and 1 otherwise.
    */
   public static void showScreenAt(int id, boolean flag) {
      if (soundEnabled && id != -1) {
         soundPlayer.queuePlay(id, flag ? 100 : 1, false);
      }

   }

   public static void stopSound() {
      soundPlayer.queueStop();
   }

   /**
    * Clears the remembered track and queues a stop.
    */
   public static void resetSound() {
      trackPlaying = false;
      currentTrack = -1;
      soundPlayer.queueStop();
   }

   /**
    * Starts a timed switch to stage 0 through transition mode 6. It does nothing while another
    * stage switch is queued, and both arguments are ignored.
    */
   public static final void triggerAlert(int a, int b) {
      if (pendingStage != -1) {
         return;
      }

      pendingStage = 0;
      transitionMode = 6;
      elapsedTime = 0;
   }

   /**
    * Switches the gameplay sub-stage. The exit work for the current gameStage runs first, then the
    * entry work for newStage, and only then is gameStage assigned, stageTime zeroed and keys
    * cleared. Entry code that reads gameStage still sees the old stage.
    */
   public static final void changeStage(int newStage) {
      if (newStage != 3 && gameStage != newStage) {
         lastStageArg = gameStage;
      }

      fastForward = false;
      switch(gameStage) {
      case 0:
         // Returning to stage 0 from stage 0 puts the player back at the spawn point in fixed
         // point. Leaving stage 0 during an extra stage queues state-4 variant 4 with
         // pendingScreen 15.
         if (newStage == 0) {
            playerCur.xPos = Actor.spawnX << 8;
            playerCur.yPos = Actor.spawnY << 8;
         }

         if (extraStage > 0) {
            subState = 4;
            pendingScreen = 15;
            GameFlow.setRequestedLevel(4);
         }
         break;
      case 2:
      case 3:
         // Leaving stages 2 or 3 with no messages, actions or queued slots resets the free-play
         // flags and timers and re-runs collision, just as a finished script does.
         if (pendingMessages <= 0 && actionCount <= 0 && GameLogic2.findFreeSlot() == 0) {
            progressActive = true;
            freePlay = false;
            freePlayPending = false;
            replayMode = false;
            GameLogic.resetTimers();
            GameLogic.findCollision();
         }

         GameFlow.setPendingOverlay(-2, -1, false);
         break;
      case 7:
         menuCoins = 0;
         sessionBest = 0;
         resetOnEnter = false;
         soundPlayer.queueStop();
         choiceState = 0;
         if (Actor.scoreCurrent >= Actor.scoreNeeded) {
         }
         break;
      case 9:
         screenViews[18] = null;
         screenViews[19] = null;
         break;
      default:
         break;
      }

      switch(newStage) {
      case 0:
         ScriptRunner2.setPhase(2);
         fastForward = false;
         break;
      case 1:
         GameFlow.setPendingOverlay(-2, -1, false);
         // hasSecond records whether stage 1 was entered from stage 2, which the 153 wait checks.
         if (gameStage == 2) {
            hasSecond = true;
         } else {
            hasSecond = false;
         }

         if (choiceState == 0) {
            showScreenAt(-1, false);
            choiceState = 3;
         }

         if (choiceState == 3 && focusActor != null) {
            screenViews[4].setAnim(choiceTable[choiceState][focusActor.facing()], 1);
         }

         sprites[2].setPalette(0);
         // Measuring fills Panel.lineBuffer, and the copy into fontWidths is what supplies
         // fontWidths[0] below; a failed copy is ignored.
         measureText(sprites[2], messageBody, textLeft, 57);
         messageBody = GameFlow.resolveText(sprites[2], messageBody);

         try {
            copyArray(Panel.lineBuffer, 0, fontWidths, 0, 500);
         } catch (Exception ex) {
         }

         // Lines per page fit into the 57-pixel text band, and pageCount rounds up. For example, 7
         // lines with 19 pixels per line give 3 per page and (7 - 1) / 3 + 1 = 3 pages.
         linesPerPage = 57 / (sprites[2].height() + sprites[2].width());
         pageCount = (fontWidths[0] - 1) / linesPerPage + 1;
         pageIndex = 0;
         ScriptRunner2.setPhase(3);
         break;
      case 2:
         GameFlow.setPendingOverlay(-2, 5, false);
         ScriptRunner2.setPhase(0);
         break;
      case 7:
         // Stage 7 selects the level's ScriptRunner by levelIndex and remaps it by stageIndex. It
         // stores the current score in slot 0 and resets the coin counters, then reads the coin
         // target and range from the runner.
         Items.drawSelection(1, false);
         choiceState = 3;
         screenViews[4].setAnim(choiceTable[choiceState][playerCur.facing()], 1);
         ScrollController.resetScroll();
         sessionBest = 0;
         currentScript = scripts[levelIndex];
         currentScript.remapAltIndex(stageIndex);
         currentScript.storeSlot(0, Actor.scoreCurrent);
         mapMode = 3;
         selectionB = true;
         selectionC = false;
         coinsA = 0;
         coinsB = 0;
         coinsC = 0;
         targetCoins = currentScript.getCount(13);
         rangeMax = currentScript.getSlotValueAt(1, Actor.playerVariant);
         pickupIndex = -1;
         ScriptRunner2.setPhase(4);
         break;
      case 8:
         openMenu(1);
         break;
      case 9:
         // Stage 9 builds views 18 and 19 at the screen centre; leaving stage 9 drops both again.
         ScriptRunner2.setPhase(0);
         Items.drawSelection(5, false);
         screenViews[18] = new Sprite(sprites[17], screenWidth >> 1, screenHeight >> 1);
         screenViews[18].setAnim(0, 1);
         screenViews[19] = new Sprite(Actor.altSpriteSheets[playerCur.sheetIndex], screenWidth >> 1, screenHeight >> 1);
         screenViews[19].setAnim(40, 1);
         break;
      case 27:
         // Stage 27 starts the credits: the player starts just off the right edge at y 290, and
         // messageA is string 99 formatted with the MIDlet-Version property. Scrolling starts 32
         // pixels above the bottom.
         transitionMode = 0;
         pendingDialog = 0;
         if (!creditsSeen) {
            hintShown = true;
         }

         creditsPending = false;
         GameLogic.resetTimers();
         transitionCancelled = false;
         creditsOffset = -screenWidth;
         creditsPhase = 0;
         playerCur.drawX = screenWidth + 50;
         playerCur.drawY = 290;
         playerCur.sprite.x = playerCur.drawX;
         playerCur.sprite.y = playerCur.drawY;
         playerCur.sprite.frame.setPaletteIndex(playerCur.params[1]);
         screenViews[20].setAnim(63, 1);
         creditsStopped = false;
         sprites[2].setPalette(0);
         sprites[2].setPalette(0);
         messageA = getString(99);
         String appProperty;
         // The version falls back to "0.0.1" when the property is missing or empty.
         if ((appProperty = midlet.getAppProperty("MIDlet-Version")) == null) {
            appProperty = "0.0.1";
         }

         if (appProperty.equals("")) {
            appProperty = "0.0.1";
         }

         messageA = format(messageA, appProperty);
         textWidths = measureText(sprites[2], messageA, screenWidth - 20, 9999);
         sprites[2].setText(messageA, null);
         textY = screenHeight - 32;
         GameFlow.setPendingOverlay(-1, 5, false);
         soundPlayer.queueStop();
         showScreenAt(0, true);
         break;
      default:
         break;
      }

      stageTime = 0;
      gameStage = newStage;
      clearKeys();
   }

   /**
    * Steps one actor's timeline by one tick and returns true once it has ended (scriptPos -1).
    * When the tick count reaches the next keyframe, its commands run and the velocities toward the
    * following keyframe are computed. Between keyframes, flagged actors move by those velocities.
    */
   static boolean runScriptCommand(int actorIndex) {
      if (scriptPos[actorIndex] == -1) {
         return true;
      } else {
         ++actorTick[actorIndex];
         // Keyframe ticks and operands are little-endian shorts. For example, bytes 44 and 1 read
         // as 1 * 256 + 44 = 300.
         short tick = (short)((scriptCode[scriptPos[actorIndex] + 1] & 255) << 8 | scriptCode[scriptPos[actorIndex]] & 255);
         if (actorTick[actorIndex] == tick) {
            int pos = scriptPos[actorIndex] + 2;
            int count = scriptCode[pos++] & 255;

            // Each command is an opcode byte followed by its own fixed-size operands, so pos has
            // to step past exactly what each case reads.
            for(int n = 0; n < count; ++n) {
               switch(scriptCode[pos++] & 255) {
               // 11 places the party at a point and detaches the camera. If the cursor follows a
               // real actor, it is given a fresh anchor with id -1, and the anchor is put at the
               // point plus half a screen in fixed point.
               case 11: {
                  cameraFollow = false;
                  short x = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short y = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;

                  for(int member = 0; member < partyCount[characterIndex]; ++member) {
                     Sprite.spawnAt(member, x, y);
                  }

                  if (playerCursor.owner.id != -1) {
                     Actor anchor = new Actor();
                     anchor.id = -1;
                     playerCursor.setOwner(anchor);
                  }

                  playerCursor.owner.xPos = x + (screenWidth >> 1) << 8;
                  playerCursor.owner.yPos = y + (screenHeight >> 1) << 8;
                  ActorList.renderAll();
                  cameraMoved = true;
                  break;
               }
               // 12 detaches the camera and skips two shorts unused here; its target is recomputed
               // when velocities are prepared.
               case 12:
                  cameraFollow = false;
                  pos += 2;
                  pos += 2;
                  break;
               case 13: {
                  // 13 makes the camera follow the actor in the byte operand, then skips two
                  // unused shorts.
                  int id = scriptCode[pos++] & 255;
                  playerCursor.setOwner(actors[id]);
                  cameraFollow = true;
                  pos += 2;
                  pos += 2;
                  break;
               }
               case 21: {
                  // Actor types 16, 17 and 6 clear their footprint before the jump and mark their
                  // block after it, keeping the occupancy data current.
                  if (actors[actorIndex].type == 16 || actors[actorIndex].type == 17 || actors[actorIndex].type == 6) {
                     ScriptRunner2.markFootprint(actors[actorIndex]);
                  }

                  short x = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short y = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  actors[actorIndex].xPos = x << 8;
                  actors[actorIndex].yPos = y << 8;
                  Actor.reorderSlot(actors[actorIndex]);
                  if (actors[actorIndex].type == 16 || actors[actorIndex].type == 17 || actors[actorIndex].type == 6) {
                     ScriptRunner2.setActorBlock(actors[actorIndex]);
                  }
                  break;
               }
               case 22: {
                  // 22 sets the animation from a byte operand; type-4 actors also have params[13]
                  // reset.
                  int anim = scriptCode[pos++] & 255;
                  if (actors[actorIndex].type == 4) {
                     actors[actorIndex].params[13] = 0;
                  }

                  actors[actorIndex].sprite.setAnim(anim, -1);
                  actors[actorIndex].currentAnim = anim;
                  break;
               }
               case 23: {
                  // 23 replaces the actor's flags with a little-endian int; bit 23 additionally
                  // hides it. 24 clears the given bits, and bit 23 unhides.
                  int flags = (scriptCode[pos + 3] & 255) << 24 | (scriptCode[pos + 2] & 255) << 16 | (scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255;
                  pos += 4;
                  if ((flags & 8388608) != 0) {
                     actors[actorIndex].hidden = true;
                  }

                  actors[actorIndex].flags = flags;
                  break;
               }
               case 24: {
                  int flags = (scriptCode[pos + 3] & 255) << 24 | (scriptCode[pos + 2] & 255) << 16 | (scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255;
                  pos += 4;
                  if ((flags & 8388608) != 0) {
                     actors[actorIndex].hidden = false;
                  }

                  actors[actorIndex].flags &= ~flags;
                  break;
               }
               case 31:
                  // 31 and 32 carry operands that are skipped here.
                  pos += 2;
                  pos += 2;
                  break;
               case 32:
                  pos += 2;
                  break;
               case 34: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  // 34 to 36 pass two to four shorts to GameLogic2.queueEffect, padded with -1.
                  GameLogic2.queueEffect(first, second, -1, -1);
                  break;
               }
               case 35: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.queueEffect(first, second, third, -1);
                  break;
               }
               case 36: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short fourth = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.queueEffect(first, second, third, fourth);
                  break;
               }
               case 37: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  // 37 to 39 run a command given directly by their first short, with the remaining
                  // shorts as arguments.
                  GameLogic2.runCommand(first, -1, -1, -1, -1);
                  break;
               }
               case 38: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(first, second, -1, -1, -1);
                  break;
               }
               case 39: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(first, second, third, -1, -1);
                  break;
               }
               case 41: {
                  // 41 to 44 act on actorsB. Unlike 23, in 43 and 44 bit 23 only toggles
                  // visibility and the other bits are OR-ed in or cleared.
                  short x = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short y = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  actorsB[actorIndex].xPos = x << 8;
                  actorsB[actorIndex].yPos = y << 8;
                  break;
               }
               case 42: {
                  int anim = scriptCode[pos++] & 255;
                  actorsB[actorIndex].sprite.setAnim(anim, -1);
                  actorsB[actorIndex].currentAnim = anim;
                  break;
               }
               case 43: {
                  int flags = (scriptCode[pos + 3] & 255) << 24 | (scriptCode[pos + 2] & 255) << 16 | (scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255;
                  pos += 4;
                  if ((flags & 8388608) != 0) {
                     actorsB[actorIndex].hidden = true;
                  } else {
                     actorsB[actorIndex].flags |= flags;
                  }
                  break;
               }
               case 44: {
                  int flags = (scriptCode[pos + 3] & 255) << 24 | (scriptCode[pos + 2] & 255) << 16 | (scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255;
                  pos += 4;
                  if ((flags & 8388608) != 0) {
                     actorsB[actorIndex].hidden = false;
                  } else {
                     actorsB[actorIndex].flags &= ~flags;
                  }
                  break;
               }
               case 50: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  // 50 and 61 to 66 map onto fixed GameLogic2 commands (100, 104, 105, 108, 110,
                  // 111), except 63, which names its own command.
                  GameLogic2.runCommand(100, first, second, -1, -1);
                  break;
               }
               case 60: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  // 60 switches to the reply layout, like committing a choice, before running
                  // command 103.
                  subPhase = 3;
                  textHeightA = 6;
                  textLeft = 212;
                  textOverflow = false;
                  GameLogic2.runCommand(103, first, second, third, -1);
                  break;
               }
               case 61: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(104, first, second, third, -1);
                  break;
               }
               case 62: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(105, first, -1, -1, -1);
                  break;
               }
               case 63: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short fourth = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(first, second, third, fourth, -1);
                  break;
               }
               case 64: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(108, first, -1, -1, -1);
                  break;
               }
               case 65: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(110, first, second, third, -1);
                  break;
               }
               case 66: {
                  short first = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short second = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  short third = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
                  pos += 2;
                  GameLogic2.runCommand(111, first, second, third, -1);
                  break;
               }
               // An opcode not listed consumes no operands, so the stream must hold only the
               // opcodes handled above.
               default:
                  break;
               }
            }

            // Velocities are zeroed first, so a following keyframe without a move keeps flagged
            // actors still.
            actorVelX[actorIndex] = 0;
            actorVelY[actorIndex] = 0;
            prevScriptPos[actorIndex] = scriptPos[actorIndex];
            if (pos >= scriptEnd[actorIndex]) {
               scriptPos[actorIndex] = -1;
            } else {
               scriptPos[actorIndex] = pos;
               int currentTick = actorTick[actorIndex];
               short nextTick = (short)((scriptCode[pos + 1] & 255) << 8 | scriptCode[pos] & 255);
               // velocities spread the move of the next keyframe over the ticks until it
               switch(actorType[actorIndex]) {
               case 1:
                  // The first opcode of the next keyframe sits at pos + 3 (after the 2-byte tick
                  // and the count byte), and its x and y at pos + 4 and pos + 6. For example, a
                  // 40-pixel move 10 ticks away gives a per-tick step of one tenth of 40 pixels in
                  // the same fixed-point units.
                  if (scriptCode[pos + 3] == 11) {
                     short x = (short)((scriptCode[pos + 4 + 1] & 255) << 8 | scriptCode[pos + 4] & 255);
                     short y = (short)((scriptCode[pos + 6 + 1] & 255) << 8 | scriptCode[pos + 6] & 255);
                     actorVelX[actorIndex] = fixedDiv(x - Sprite.frameTable[0][12] << 8, nextTick - currentTick << 8);
                     actorVelY[actorIndex] = fixedDiv(y - Sprite.getFrameOffset(0) << 8, nextTick - currentTick << 8);
                     break;
                  }

                  if (scriptCode[pos + 3] == 12) {
                     // For opcode 12 the target is the current camera frame offset plus half the
                     // view.
                     int x = Sprite.frameTable[0][12] + viewWidth / 2;
                     int y = Sprite.getFrameOffset(0) + viewHeight / 2;
                     actorVelX[actorIndex] = fixedDiv(x - Sprite.frameTable[0][12] << 8, nextTick - currentTick << 8);
                     actorVelY[actorIndex] = fixedDiv(y - Sprite.getFrameOffset(0) << 8, nextTick - currentTick << 8);
                  }
                  break;
               case 2:
                  if (scriptCode[pos + 3] == 21) {
                     short x = (short)((scriptCode[pos + 4 + 1] & 255) << 8 | scriptCode[pos + 4] & 255);
                     short y = (short)((scriptCode[pos + 6 + 1] & 255) << 8 | scriptCode[pos + 6] & 255);
                     actorVelX[actorIndex] = fixedDiv((x << 8) - actors[actorIndex].xPos, nextTick - currentTick << 8);
                     actorVelY[actorIndex] = fixedDiv((y << 8) - actors[actorIndex].yPos, nextTick - currentTick << 8);
                  }
                  break;
               case 3:
                  if (scriptCode[pos + 3] == 41) {
                     short x = (short)((scriptCode[pos + 4 + 1] & 255) << 8 | scriptCode[pos + 4] & 255);
                     short y = (short)((scriptCode[pos + 6 + 1] & 255) << 8 | scriptCode[pos + 6] & 255);
                     actorVelX[actorIndex] = fixedDiv((x << 8) - actorsB[actorIndex].xPos, nextTick - currentTick << 8);
                     actorVelY[actorIndex] = fixedDiv((y << 8) - actorsB[actorIndex].yPos, nextTick - currentTick << 8);
                  }
                  break;
               default:
                  break;
               }
            }
         } else if ((actorFlags[actorIndex] & 1) != 0) {
            // Only actors with bit 0 of actorFlags move between keyframes. A camera that follows
            // an actor is left where it is.
            switch(actorType[actorIndex]) {
            case 1:
               if (!cameraFollow) {
                  playerCursor.owner.xPos = (Sprite.frameTable[0][12] << 8) + (screenWidth >> 1 << 8) + actorVelX[actorIndex];
                  playerCursor.owner.yPos = (Sprite.getFrameOffset(0) << 8) + (screenHeight >> 1 << 8) + actorVelY[actorIndex];
               }

               ActorList.renderAll();
               cameraMoved = true;
               break;
            case 2:
               if (actors[actorIndex].type == 16) {
                  ScriptRunner2.markFootprint(actors[actorIndex]);
               }

               actors[actorIndex].xPos += actorVelX[actorIndex];
               actors[actorIndex].yPos += actorVelY[actorIndex];
               actors[actorIndex].computeScreenPos();
               if (actors[actorIndex].type == 16) {
                  ScriptRunner2.setActorBlock(actors[actorIndex]);
               }
               break;
            case 3:
               actorsB[actorIndex].xPos += actorVelX[actorIndex];
               actorsB[actorIndex].yPos += actorVelY[actorIndex];
               break;
            default:
               break;
            }
         }

         return false;
      }
   }

   /**
    * Runs one tick of every timeline in the actor range. With fastForward in stage 2 it repeats
    * until every timeline has ended. renderAll runs once at the end unless a camera command
    * already rendered.
    */
   static boolean advanceActors() {
      boolean allDone = true;
      cameraMoved = false;
      if (fastForward) {
         while(true) {
            boolean finished = true;

            for(int i = 0; i < actorCount; ++i) {
               if (!runScriptCommand(actorBase + i)) {
                  finished = false;
               }
            }

            if (!finished && fastForward) {
               if (fastForward && gameStage == 2 && !finished) {
                  continue;
               }
               break;
            }

            allDone = finished;
            break;
         }
      } else {
         for(int i = 0; i < actorCount; ++i) {
            allDone &= runScriptCommand(actorBase + i);
         }
      }

      if (!cameraMoved) {
         ActorList.renderAll();
      }

      return allDone;
   }

   /**
    * Returns the bytes following the keyframe count when that keyframe fires on the very next
    * tick. It returns null for an ended or missing timeline, for a later keyframe, or for one
    * without commands.
    */
   static int[] getActorData(int actorIndex) {
      if (scriptPos != null && actorIndex != -1 && scriptPos[actorIndex] != -1) {
         short tick = (short)((scriptCode[scriptPos[actorIndex] + 1] & 255) << 8 | scriptCode[scriptPos[actorIndex]] & 255);
         if (actorTick[actorIndex] + 1 != tick) {
            return null;
         } else {
            int pos = scriptPos[actorIndex] + 2;
            int count;
            if ((count = scriptCode[pos++] & 255) < 1) {
               return null;
            } else {
               int[] commands = new int[count];

               for(int i = 0; i < count; ++i) {
                  commands[i] = scriptCode[pos++] & 255;
               }

               return commands;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Scans the actor chain in slot 1 for type-56 actors whose params[3] equals target; the last
    * match wins, and the origin is used if none is found. The result scales the Manhattan-split
    * direction to 60 horizontally and 70 vertically. For example, dx 30 and dy -10 give 45 and
    * -700 / 40 = -17.
    */
   public static int[] computeDirection(int x, int y, int target) {
      int[] result = new int[2];
      int targetX = 0;
      int targetY = 0;
      Actor lc = Actor.slots[1];

      while(lc != null) {
         if (lc.type != 56) {
            lc = lc.nextInSlot;
         } else if (lc.params[3] != target) {
            lc = lc.nextInSlot;
         } else {
            targetX = lc.xPos;
            targetY = lc.yPos;
            lc = lc.nextInSlot;
         }
      }

      int dx = targetX - x;
      int dy = targetY - y;
      result[0] = dx * 60 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
      result[1] = dy * 70 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
      return result;
   }

   /**
    * Parses and stores records starting at pos, returning the first unconsumed position.
    */
   static int parseScript(byte[] bs, int pos, int[] ids) {
      return parseScriptBlock(bs, pos, ids, true);
   }

   /**
    * Reads records (opcode byte, count byte, operands) from bs until an opcode below 101 or the
    * end of the array; that opcode's byte is left unread. With store false it only skips, which
    * gives the block's end. With store true, blocks and records are appended to the shared
    * buffers.
    */
   static int parseScriptBlock(byte[] bs, int pos, int[] ids, boolean store) {
      if (bs != null) {
         boolean more = true;

         while(more && pos < bs.length) {
            int command = readByte(bs, pos) & 255;
            ++pos;
            if (command < 101) {
               more = false;
               --pos;
               continue;
            }

            int scriptId = 0;
            // 101 opens a block with a 16-bit id, offset by 10000 while altScriptSet is set. Its
            // count is a byte length, skipped whole rather than as shorts.
            if (command == 101) {
               scriptId = readShort(bs, pos) & '\uffff';
               if (altScriptSet) {
                  scriptId += 10000;
               }

               pos += 2;
            }

            int count = readByte(bs, pos) & 255;
            ++pos;
            switch(command) {
            case 101:
               if (store) {
                  ids[pendingCount] = scriptId;
                  argIndexB[pendingCount] = scriptWritePos;
                  argCounts[pendingCount] = 0;
                  ++pendingCount;
               }

               pos += count;
               break;
            case 129: {
               int start = 0;
               if (store) {
                  // Every other record bumps the record count of the latest block, so a 101 header
                  // must come before it when storing.
                  ++argCounts[pendingCount - 1];
                  start = scriptWritePos;
                  scriptBuf[scriptWritePos] = (byte)command;
                  ++scriptWritePos;
                  scriptBuf[scriptWritePos] = (byte)count;
                  ++scriptWritePos;
               }

               for(int i = 0; i < count << 1; ++i) {
                  if (store) {
                     scriptBuf[scriptWritePos] = bs[pos];
                     ++scriptWritePos;
                  }

                  ++pos;
               }

               if (store) {
                  // Each 129 record keeps its first eight shorts in argValues, eight slots per
                  // record, so its count must be at least 8.
                  int base = argGroupCount << 3;
                  ++argGroupCount;
                  argValues[base] = readShort(scriptBuf, start + 2);
                  argValues[base + 1] = readShort(scriptBuf, start + 2 + 2);
                  argValues[base + 2] = readShort(scriptBuf, start + 2 + 4);
                  argValues[base + 3] = readShort(scriptBuf, start + 2 + 6);
                  argValues[base + 4] = readShort(scriptBuf, start + 2 + 8);
                  argValues[base + 5] = readShort(scriptBuf, start + 2 + 10);
                  argValues[base + 6] = readShort(scriptBuf, start + 2 + 12);
                  argValues[base + 7] = readShort(scriptBuf, start + 2 + 14);
               }
               break;
            }
            case 154: {
               int start = 0;
               if (store) {
                  ++argCounts[pendingCount - 1];
                  start = scriptWritePos;
                  scriptBuf[scriptWritePos] = (byte)command;
                  ++scriptWritePos;
                  scriptBuf[scriptWritePos] = (byte)count;
                  ++scriptWritePos;
               }

               for(int i = 0; i < count << 1; ++i) {
                  if (store) {
                     scriptBuf[scriptWritePos] = bs[pos];
                     ++scriptWritePos;
                  }

                  ++pos;
               }

               if (store) {
                  // Each 154 record gets a new ScriptRunner. Its first short is saved in scriptIds
                  // and then overwritten in scriptBuf with the runner index, so later reads see
                  // the index.
                  scripts[runnerCount] = new ScriptRunner();
                  scriptIds[runnerCount] = readShort(scriptBuf, start + 2);
                  copyShort(scriptBuf, start + 2, (short)runnerCount);
                  ++runnerCount;
               }
               break;
            }
            default:
               if (command < 102) {
                  more = false;
                  break;
               }

               if (store) {
                  ++argCounts[pendingCount - 1];
                  scriptBuf[scriptWritePos] = (byte)command;
                  ++scriptWritePos;
                  scriptBuf[scriptWritePos] = (byte)count;
                  ++scriptWritePos;
               }

               for(int i = 0; i < count << 1; ++i) {
                  if (store) {
                     scriptBuf[scriptWritePos] = bs[pos];
                     ++scriptWritePos;
                  }

                  ++pos;
               }
               break;
            }
         }
      }

      return pos;
   }

   static void releaseSlot(int id) {
      releaseSlotById(id, -1);
   }

   /**
    * Clears the slotTable row whose column 0 equals id, searching three rows when slot is -1, and
    * decrements freeSlots. An unknown id, or freeSlots at zero, leaves everything unchanged;
    * lastSlot is reset if it pointed at that row.
    */
   static void releaseSlotById(int id, int slot) {
      if (freeSlots > 0) {
         if (slot == -1) {
            for(int i = 0; i < 3; ++i) {
               if (slotTable[i][0] == id) {
                  slot = i;
                  break;
               }
            }
         }

         if (slot == -1) {
            return;
         }

         --freeSlots;
         slotTable[slot][0] = -1;
         if (lastSlot == slot) {
            lastSlot = -1;
         }
      }

   }

   /**
    * Opens the slider dialog used by wait opcode 163: the slider starts at -125 with no time or
    * presses counted. It builds view 19 from the actor's sheet at (195, 75) and sets the scroll
    * state from the actor's lane.
    */
   static void openDialog(int actorId, int value) {
      sliderPos = -125;
      sliderSum = 0;
      sliderHits = 0;
      Actor lc = Actor.findById(actorId);
      screenViews[19] = new Sprite(Actor.altSpriteSheets[lc.sheetIndex], 195, 75);
      screenViews[19].setAnim(value, -1);
      GameLogic.setScrollState(lc.lane);
      dialogOpen = true;
   }

   /**
    * Paints the slider dialog for an actor. Lane 13 shares the text of lane 12, and each lane owns
    * seven strings starting at 1128 + lane * 7, one title and six bodies. flag is not used.
    */
   private static void showItemDialog(int actorId, boolean flag) {
      Actor lc = Actor.findById(actorId);
      int halfSpacing = sprites[2].width() >> 1;
      int tab;
      if ((tab = lc.lane) == 13) {
         --tab;
      }

      sprites[9].paint(screenGraphics, 198, 120, 160, 0, 0, 0);
      screenViews[19].frame.setPalette(Renderer.getColor(lc.sheetIndex, lc.params[1]));
      screenViews[19].frame.setPaletteIndex(lc.params[1]);
      screenViews[19].resetFrame();
      // The title is stacked one word per line by turning spaces into line breaks.
      drawPanelText(3, 0, getString(1128 + tab * 7).replace(' ', '\n').toUpperCase(), 31, 52, 6);
      int rowY = 90;

      // page 0 shows entries 1-3, page 1 shows entries 4-6
      for(int i = 0; i < 7; ++i) {
         // sliderHits 0 shows entries 1 to 3, 1 shows entries 4 to 6, and any other value shows
         // all seven.
         if ((sliderHits != 0 || i >= 1 && i <= 3) && (sliderHits != 1 || i >= 4 && i <= 6)) {
            String heading = getString(i + 1121);
            sprites[2].setText(heading, null);
            drawPanelText(2, 4, heading, 125, rowY, 17);
            // Decorations flank each heading 20 pixels beyond its text, kept between x 35 and x
            // 212.
            sprites[9].paint(screenGraphics, 74, Math.max(35, 125 - (Panel.textWidth >> 1) - 20), rowY + halfSpacing - 3, 0, 0, 0);
            sprites[9].paint(screenGraphics, 74, Math.min(212, 125 + (Panel.textWidth >> 1) + 20), rowY + halfSpacing - 3, 0, 0, 0);
            rowY += 14;
            String body = getString(i + 1128 + tab * 7);

            try {
               // Panel.lineBuffer is saved before measuring and restored after, so the shared
               // buffer keeps its earlier contents through the loop; failed copies are ignored.
               copyArray(Panel.lineBuffer, 0, savedWidths, 0, 500);
            } catch (Exception ex) {
            }

            short[] lines = measureText(sprites[2], body, 164, 103);
            sprites[2].setPalette(4);
            Painter.drawWrapped(sprites[2], screenGraphics, body, lines, 125, rowY, 0, 10, 17, -1, false);

            try {
               copyArray(savedWidths, 0, Panel.lineBuffer, 0, 500);
            } catch (Exception ex) {
            }

            sprites[2].setText(GameLogic.wrapText(sprites[2], body, 164), null);
            // Rows advance by whole 14-pixel lines plus a gap. For example, a body 30 pixels high
            // adds 28 + 13 = 41.
            rowY += Panel.textHeight / 14 * 14 + 13;
         }
      }

      sprites[9].paint(screenGraphics, (System.currentTimeMillis() & 256L) != 0L ? 40 : 41, 218, 284, 0, 0, 0);
   }

   /**
    * Reports whether the current message is finished. Actor id -2 means the player, and anim,
    * unless -1, is applied to that actor when the message ends or chains into a following choice.
    * With no confirm key it is true only when choiceState is 0; a confirm turns the page, and on
    * the last page either chains into a choice (true) or closes the text (false, choiceState 1).
    */
   static boolean checkConditionPair(int actorId, int anim) {
      if (actorId == -2) {
         actorId = playerCur.id;
      }

      int targetId = actorId;
      if (actorId == -2) {
         targetId = playerCur.id;
      }

      if (!isKeyDown(5) && !isKeyDown(11)) {
         if (choiceState == 0) {
            if (anim != -1) {
               Actor.findById(targetId).sprite.setAnim(anim, -1);
            }

            return true;
         }
      } else {
         inputLatch = true;
         // Each confirm before the last page only turns the page and keeps waiting.
         if (pageIndex != pageCount - 1) {
            ++pageIndex;
         } else {
            if (actionCount - 1 > 0) {
               int next = scriptReadPos + (2 + (scriptBuf[scriptReadPos + 1] << 1));
               int command;
               // If the next record is another message or choice (151, 160 or 164) while text
               // shows, the wait ends at once without closing, so the next text opens straight
               // away.
               if (((command = scriptBuf[next] & 255) == 151 || command == 160 || command == 164) && choiceState == 2) {
                  if (anim != -1) {
                     Actor.findById(targetId).sprite.setAnim(anim, -1);
                  }

                  return true;
               }
            }

            if (choiceState == 2) {
               showScreenAt(-1, false);
               choiceState = 1;
               if (anim != -1) {
                  Actor.findById(targetId).sprite.setAnim(anim, -1);
               }

               return false;
            }
         }
      }

      return false;
   }

   /**
    * Starts result view 0 on animation 13 at (120, 157), with a character view when bossMode is
    * set. Mode 1 outside boss mode does nothing while skipResultScreen is set.
    */
   static void openMenu(int mode) {
      if (skipResultScreen && !bossMode && mode == 1) {
         return;
      }

      screenViews[0].setAnim(13, 1);
      screenViews[0].x = 120;
      screenViews[0].y = 157;
      if (bossMode) {
         screenViews[19] = new Sprite(Actor.altSpriteSheets[playerCur.sheetIndex], 205, 220);
         if (coinsC > coinsB) {
            screenViews[19].setAnim(36, -1);
         } else {
            screenViews[19].setAnim(24, -1);
         }
      }

      showScreenAt(11, false);
   }

   /**
    * Waits for the result view: animation 13 plays, then loops as 14, and only a confirm during 14
    * returns true, which also ends bossMode. Mode 1 outside boss mode returns true at once while
    * skipResultScreen is set.
    */
   static boolean waitForConfirm(int mode) {
      if (skipResultScreen && !bossMode && mode == 1) {
         return true;
      } else {
         int anim = screenViews[0].animId;
         if (forceHide) {
            screenViews[0].setAnim(13, 1);
         } else if (anim == 13 && screenViews[0].isFinished()) {
            screenViews[0].setAnim(14, -1);
         }

         if (bossMode) {
            screenViews[19].update(frameDelta);
         }

         screenViews[0].update(frameDelta);
         if ((isKeyDown(5) || isKeyDown(11)) && anim == 14) {
            if (bossMode) {
               screenViews[19] = null;
               soundPlayer.queueStop();
            }

            bossMode = false;
            redrawFlag = true;
            return true;
         } else {
            return false;
         }
      }
   }

   static void showInfo(int id) {
      drawInfoText(id, 1);
   }

   /**
    * Paints the result box once view 0 is on animation 14: boss mode shows three coin totals
    * (except for text 955), otherwise string id is wrapped to 195 pixels. The blinking icon flips
    * every 256 ms.
    */
   static void drawInfoText(int id, int mode) {
      if (skipResultScreen && !bossMode && mode == 1) {
         return;
      }

      screenViews[0].x = 120;
      screenViews[0].y = 157;
      screenViews[0].resetFrame();
      if (screenViews[0].animId == 14) {
         if (bossMode && id != 955) {
            drawPanelText(2, 0, getString(1711), 120, 121, 3);
            drawPanelText(2, 0, (new StringBuffer()).append(getString(1712)).append(" ").append(coinsC).toString(), 23, 166, 20);
            drawPanelText(2, 0, (new StringBuffer()).append(getString(1713)).append(" ").append(coinsB).toString(), 23, 180, 20);
            drawPanelText(2, 0, (new StringBuffer()).append(getString(1714)).append(" ").append(coinsA).toString(), 23, 194, 20);
            screenViews[19].frame.setPalette(Renderer.getColor(playerCur.sheetIndex, playerCur.params[1]));
            screenViews[19].frame.setPaletteIndex(playerCur.params[1]);
            screenViews[19].resetFrame();
         } else {
            String s = GameFlow.expandTemplate(getString(id));
            drawPanelText(2, 0, GameLogic.wrapText(sprites[2], s, 195), 120, 152, 17);
         }

         sprites[9].paint(screenGraphics, (System.currentTimeMillis() & 256L) != 0L ? 40 : 41, 215, 255, 0, 0, 0);
      }
   }

   /**
    * Drives state 25 through Popup: entry stops sound and shows string 36 unless promptShown.
    * Updates translate key pairs into command codes 21 to 26, and paint and pause follow modes 2,
    * 4 and 5.
    */
   private static void handleSoundCommand(int mode) {
      if (mode == 0) {
         GameFlow.setPendingOverlay(-1, -1, false);
         soundPlayer.queueStop();
         if (!promptShown) {
            Popup.showSplashText(getString(36), 0);
         }
      }

      if (mode == 1) {
         int key = getLastKey();
         int command = 0;
         switch(key) {
         case 1:
         case 8:
            command = 21;
            break;
         case 2:
         case 14:
            command = 32;
            break;
         case 3:
         case 10:
            command = 23;
            break;
         case 4:
         case 12:
            command = 24;
            break;
         case 5:
         case 11:
         case 18:
            // Keys 5, 11 and 18 all map to the same command.
            command = 25;
            break;
         case 19:
            command = 26;
            break;
         default:
            break;
         }

         // When Popup accepts the command, level 6 is requested.
         if (Popup.checkCommand(command)) {
            GameFlow.setRequestedLevel(6);
         }
      }

      if (mode == 2) {
         Popup.paintAll(screenGraphics);
      }

      if (mode == 4) {
         Popup.setPaused(false);
      }

      if (mode == 5) {
         Popup.setPaused(true);
      }

   }

   /**
    * Number keys 2, 4, 6, 8 and 5 (MIDP key codes 50 to 56) are mapped to the internal codes 8,
    * 10, 12, 14 and 11. The input switches pair these with 1, 3, 4, 2 and 5. The machine then
    * starts in state 1 with nothing pending.
    */
   GameState(Object parent, Object context) {
      super(parent, context);
      setKeyMap(false, 50, 8);
      setKeyMap(false, 52, 10);
      setKeyMap(false, 54, 12);
      setKeyMap(false, 56, 14);
      setKeyMap(false, 53, 11);
      state = 1;
      previousState = -1;
      nextState = -1;
      stateChangePending = false;
      stateEntered = true;
      frameCount = 0;
      stateTime = 0;
      Panel.init(1);
   }

   /**
    * Paints the frame. Once loaded, it repaints only when needed, then clips to the part of result
    * view 0 its animation step has revealed before drawing messageA. Before loading, it paints the
    * state and runs the transition unless overlays are open.
    */
   final void updateLoading() {
      useSprites = true;
      if (loaded) {
         if (needsRepaint || forceRepaint) {
            handleState(2);
            screenViews[0].resetFrame();
            int step = screenViews[0].step;
            int lastStep = screenViews[0].frameCount() - 1;
            int frame = screenViews[0].frame.paletteIndex(screenViews[0].animId, step);
            int frameHeight = screenViews[0].frame.frameHeight(frame);
            int frameTop = screenViews[0].frame.frameOffsetY(frame);
            if (mirrorDir < 0) {
               step = lastStep - step;
            }

            // A single-step animation would divide by zero, so it counts as fully revealed.
            if (lastStep == 0) {
               step = 1;
               lastStep = 1;
            }

            // The visible height grows with the step and is centred in the frame. For example, 80
            // pixels at step 1 of 4 shows 20, starting 30 pixels into it; a negative mirrorDir
            // counts the steps backwards.
            int visibleHeight = frameHeight * step / lastStep;
            int clipY = (screenHeight >> 1) + frameTop + (frameHeight - visibleHeight >> 1);
            drawRect(screenGraphics, 0, clipY, screenWidth, visibleHeight);
            sprites[3].setPalette(0);
            sprites[3].draw(screenGraphics, messageA, screenWidth >> 1, 170, 3);
            drawRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            // The overlay settings are saved, replaced for the transition update and restored, so
            // this paint does not change them.
            int sLevel = savedLevel;
            int sIndex = savedIndex;
            boolean sFlag = savedFlag;
            GameFlow.setPendingOverlay(-1, -3, true);
            GameFlow.updateTransition();
            GameFlow.setPendingOverlay(sIndex, sLevel, sFlag);
            needsRepaint = false;
         }
      } else {
         handleState(2);
         if (overlayCount <= 0) {
            GameFlow.updateTransition();
         }
      }

   }

   /**
    * One frame: the pending state change runs exit mode 3 and swaps states, then the entered state
    * runs mode 0. The normal per-frame update runs only before loading or when loading ends this
    * frame. The sound player is created on first use and started every frame.
    */
   public final void update() {
      int keyCode;
      if (stateChangePending) {
         handleState(3);
         stateChangePending = false;
         stateEntered = true;
         previousState = state;
         state = nextState;
         nextState = -1;
      }

      if (stateEntered) {
         stateEntered = false;
         frameCount = 0;
         handleState(0);
         stateTime = 0;
      }

      if (loaded) {
         // While loading and not mirrored, key 18, 5 or 11 requests leaving the loading view.
         if (mirrorDir == 0 && ((keyCode = getLastKey()) == 18 || keyCode == 5 || keyCode == 11)) {
            menuTransition = 3;
            exitRequested = true;
         }

         GameFlow.updateGameState(true);
         if (!loaded) {
            clearKeys();
            handleState(1);
         }
      } else {
         if (sprites != null) {
            if (sprites[2] != null) {
               sprites[2].wrap = false;
            }

            if (sprites[1] != null) {
               sprites[1].wrap = false;
            }
         }

         handleState(1);
      }

      ++frameCount;
      stateTime += frameDelta;
      if (soundPlayer == null) {
         soundPlayer = new SoundPlayer(15, false);
      }

      soundPlayer.start();
   }

   public void hideNotify() {
      super.hideNotify();
      // Mode 5 is sent after the parent's handling, then sound stops.
      handleState(5);
      soundPlayer.stop();
   }

   public void showNotify() {
      // Returning to view repaints the checkerboard unless state 12 is current. The state gets
      // mode 4, and all repaint and input flags are set.
      if (screenGraphics != null && state != 12) {
         drawBackgroundGrid();
      }

      super.showNotify();
      handleState(4);
      needsRepaint = true;
      redrawFlag = true;
      inputLatch = true;
   }
}
