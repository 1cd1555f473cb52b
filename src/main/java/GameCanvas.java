/*
 * Declares the whole state of a MIDP game screen: a final Canvas that is also a Runnable and a
 * GameListener. Apart from lastFrameTime every field is static, so one copy of the game state is
 * shared by every GameCanvas, and each non-private field is shared with the rest of the package;
 * the static instance field refers to a single canvas. The fields cover play and menu state,
 * sprite and actor tables, key bit masks, fixed-point and angle constants, stream and buffer
 * bookkeeping for loading resources, localized text tables and a RecordStore handle. Fields with
 * initializers get their values in declaration order when the class is first initialized; all
 * others start at zero, false or null.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Being final, the class cannot be subclassed, and as a concrete Canvas that implements Runnable
 * it supplies paint and run itself. Creating another GameCanvas resets no static field below; each
 * one keeps whatever value the earlier instance left in it.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    private static int frameCounter;
    /**
     * Public and writable from any class, so its value can change outside this class between two
     * frames; like every int field without an initializer it starts at 0.
     */
    public static int gameMode;
    private static int lastKey;
    private static boolean paused;
    private static boolean paused2;
    public static int animTick;
    private static int elapsedTicks;
    /**
     * The array fields from here on are null until assigned. Each row of an int[][] is a separate
     * array, so rows may differ in length and any single row may itself be null; a loop over a row
     * should use that row's own length rather than the first row's.
     */
    private static int[][] tileMap;
    private static int[][] sceneLayouts;
    private static int[][] cameraLayouts;
    private static int[] baseOffsets;
    private static int[][] animFrames;
    private static int[] spriteIndex;
    private static int[] tileIndex;
    private static int[][] animFrames2;
    private static String[] labels2;
    private static int[][] gridCells;
    private static int[][] columnOffsets;
    private static int[] colorIndices;
    private static int[][] buttonRects;
    private static int[][] cellFlags;
    private static int[] indexMap;
    private static int[][] soundTable;
    private static int[] angles;
    private static int stage2;
    private static int actionTimer;
    private static int scrollY;
    private static int commandCount;
    private static boolean busy;
    private static boolean ready;
    /**
     * Java bytes are signed and hold -128 to 127, so a stored value above 127 reads back negative:
     * a byte written as 200 reads as -56, and (b & 0xFF) is needed to get 200 back.
     */
    private static byte[] packedData;
    private static byte[] packedData2;
    private static int frameCounter2;
    private static int lastHover;
    private static boolean paused3;
    private static int[] bonusCounts;
    private static int[] lengthTable;
    private static int[] itemFlags;
    private static int[] cellFlags2;
    private static int frameCounter3;
    private static int cursor;
    private static int anchorIndex;
    private static int scrollOffset;
    private static int count2;
    private static int phase;
    private static int fadeAlpha;
    private static int frameCounter4;
    private static Sprite font;
    private static Sprite camera;
    private static Sprite cursorSprite;
    private static Sprite bgSprite;
    private static boolean active;
    private static int[] animFrames3;
    private static Actor[] actors;
    private static int menuIndex;
    private static int menuOffset;
    private static int focusRow;
    private static int focusIconId;
    private static int altIconId;
    private static int animIndex;
    private static int[] cellY;
    private static int[] actorIds;
    private static int[] actorFlags;
    private static int[] itemCounts;
    private static int[] introMenu;
    private static int[] frameIds;
    private static int[] armorMenu;
    private static int[] accessoryMenu;
    private static int[] enemyTypes;
    private static int[] optionsMenu;
    private static int[] cellSizes;
    private static int[] cellStates;
    private static int[] bannerIds;
    private static int[] aboutMenu;
    private static boolean hasChoice;
    private static boolean isPendingAction;
    private static boolean animating;
    private static boolean pendingAction;
    private static int bonusY2;
    private static int angleStep;
    private static String titleText;
    private static int choiceIndex;
    private static int gridOffsetY;
    private static int cursorX;
    private static int[] bonusX;
    private static int[] bonusY;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static byte[] animData;
    private static int blinkTimer;
    private static boolean soundEnabled;
    private static boolean hasExtraFlag;
    private static Widget[] widgets;
    private static int waitTimer;
    private static boolean dirty;
    private static int slotWidth;
    private static int bonusTimer;
    private static int comboCount;
    private static int counterA;
    private static int counterB;
    private static int eventCount;
    private static int counterC;
    private static boolean active2;
    public static int charClass;
    public static int cursorY2;
    private static Actor[] actors2;
    private static Actor[] enemies;
    private static Actor[] activeObjects;
    private static int difficulty;
    private static int cinematicCount;
    /**
     * Short elements hold -32768 to 32767, so a larger value stored here wraps negative; for
     * example, 40000 becomes 40000 - 65536 = -25536.
     */
    private static short[] charWidths;
    private static byte[] cinematicFrameCounts;
    private static int pendingSkip;
    private static short[] commandOffsets;
    private static byte[] byteTable;
    /**
     * A newly created boolean[] has every element false, so only the entries that must be true
     * need writing.
     */
    private static boolean[] flags;
    private static int[] intTable;
    private static byte[] animData2;
    private static byte[] charData;
    private static int[] objectStates;
    private static int[] blockSizes;
    private static int[] colorTable;
    private static int[] keyStates;
    private static int[] objectTimers;
    private static Actor[] actors3;
    private static Actor[] altSprites;
    private static int blockCount;
    private static int cinematicStartIndex;
    private static boolean isTouchMode;
    private static int pendingCinematicId;
    private static int cursorNum;
    public static Actor playerActor;
    private static Actor currentTile;
    private static int selectionPhase;
    private static String cellText;
    private static int cursorIndex;
    private static int battlePhase;
    private static int battleTimer;
    private static int hintX;
    private static int panelWidth;
    private static int paletteIndex;
    private static int progressCurrent;
    private static int progressMax;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int fadeOffset;
    private static boolean blinkOn;
    private static boolean gradientOn;
    private static Image bufferImage;
    private static int dragStartX;
    private static int dragOffset;
    private static int dragTargetX;
    private static int dragAnchor;
    private static int[][] gridCells2;
    private static byte[] collisionFlags;
    private static byte[] animData3;
    private static byte[] auxBytes;
    private static byte[] compressedData;
    private static int[][] dialogTable;
    private static int miniGameId;
    private static int stageLimit;
    private static int winTarget;
    private static int loseTarget;
    private static int bonusCount;
    private static int score2;
    private static int bitFlags;
    private static int activeFlags;
    private static int gameState;
    private static int stateTimer;
    private static int totalTimer;
    private static int moveTimer;
    private static int phaseTimer;
    private static int idleTimer;
    private static int leftOperand;
    private static int rightOperand;
    private static int opType;
    private static int resultValue;
    private static int currentRow;
    private static int lockedCount;
    private static int matchCount;
    private static int divisorCount;
    private static int trackId;
    private static int musicPhase;
    private static String hintText;
    private static String lineText;
    private static boolean hasAnswered;
    private static boolean isTouchActive;
    private static int[][] boardCells;
    public static int phase2;
    private static int comboCount2;
    private static int bonusPoints;
    public static int cursorX3;
    private static int comboLevel;
    private static int startIndex;
    private static int difficulty2;
    public static int bonusCounter;
    public static int bonusTimer2;
    private static int activeEnemyCount;
    public static boolean gameOver;
    private static boolean[] flags2;
    private static Actor[] actorPool;
    private static Actor[] actorQueue;
    private static Actor[] actorBuffer;
    private static Actor[] actorList;
    private static Actor dialogActor;
    private static Actor boss;
    private static Actor bonusItem2;
    private static boolean gameWon;
    private static boolean halted;
    public static int sceneType;
    private static int countdown;
    private static int direction;
    private static int killCounter;
    private static int missCounter;
    private static int endX;
    private static int endY;
    private static int progress;
    public static boolean musicStarted;
    private static boolean finishReady;
    private static int lifeCount;
    private static int angle;
    private static boolean isTouched;
    private static int score;
    private static int ammoCount;
    private static int gear;
    private static int boostTimer;
    private static int messageTimer;
    private static int bombCount;
    private static int camY;
    private static int multiplier;
    private static int bonusTotal;
    private static int difficultyLevel2;
    private static int hiScoreShown;
    private static int distance;
    private static int flashTimer;
    static Actor playerUnit;
    private static int tempX;
    private static int screenShakeTimer;
    private static int[][] scoreTable;
    private static Image[] iconImages;
    private static Actor selectedActor;
    private static int[] lanesX;
    private static int[] lanesY;
    private static int[] lanesW;
    private static int beatTimer;
    private static int lastPickup;
    private static int cooldownMs;
    private static int fuel;
    private static int currentPattern;
    private static int phaseTimer2;
    private static int bonus;
    private static int boostLimit;
    private static int heat;
    private static int nitro;
    private static int introStage;
    private static int fadeAlpha3;
    private static int cursorX2;
    private static int cursorY;
    private static int columnX;
    private static int hitCount;
    private static int bestScore;
    private static int bestStreak;
    private static int streak;
    private static int avgScore;
    private static int pendingScore;
    private static int totalScore;
    private static boolean exploded;
    private static boolean collided;
    private static boolean isFacingRight;
    private static Widget cursorWidget;
    private static int introAccum;
    private static boolean finished;
    private static int finishDelay;
    private static Actor[] opponents;
    /**
     * Final fixes only the reference, which is assigned once during class initialization. The
     * elements stay writable, and because the array is public any class can change them.
     */
    public static final int[] colorPalette;
    private static int levelStep;
    private static int levelSub;
    private static int routeTimer;
    private static int activeEnemies;
    private static int leftSpawnCountdown;
    private static int rightSpawnCountdown;
    private static int lastCount;
    private static int laneIndex;
    private static int prevLane;
    private static int aimAngle;
    private static int colorR;
    private static int aimLimit;
    private static int colorBase;
    private static int endPhase;
    private static int killTotal;
    private static int escapeCount;
    private static int fadeAlpha2;
    private static int textX;
    private static int hintTimer;
    private static Actor[] enemyList;
    private static Actor[] arrows;
    private static Actor cursor2;
    private static boolean isSwapping;
    private static int loadStep;
    private static int subState;
    private static int subTimer;
    private static int movementAccum;
    private static int spawnTimer;
    private static int moveDelta;
    private static int cooldownTimer;
    private static int gridSize;
    private static int[][] gridPositions;
    private static int gridIndex;
    private static int[] cursorPos;
    private static int colorMask;
    private static boolean blinkHint;
    private static boolean pendingWin;
    private static int[] cheatCodeOne;
    private static int[] armorCosts;
    private static int cheatIndexOne;
    private static int cheatIndexTwo;
    private static boolean cheatActivated;
    private static byte[] scriptBytes;
    private static int[] eventTable;
    private static int[] spawnIndex;
    private static int[] jumpTargets;
    private static byte[] opCounts;
    private static long[] callStack;
    private static int activeObject;
    private static int entryCount;
    private static int dataSize;
    private static int scriptPos;
    private static int currentScriptId;
    private static int pendingSteps;
    private static int[] frameData;
    private static boolean autoAdvance;
    private static Actor[] ballObjects;
    private static Actor[] cellSlots;
    private static int diaCount;
    private static Node[] hudItems;
    private static int[] cellAnimIds;
    private static Actor activeObject2;
    static Actor[] sprites;
    static int spawnCounter;
    static int exitIndex;
    static Actor player;
    static int busyCount;
    private static int actionStep;
    static int activeAction;
    static int[][] actionQueue;
    private static Actor backgroundSprite;
    private static int[][] commandTables;
    private static int elapsedTicks2;
    private static int cellCount;
    private static int comboCount3;
    private static int frameCount;
    private static int pageCount;
    private static int pageIndex;
    private static int bonusValue;
    public static int selectedItem;
    private static int battleState;
    private static int maxWait;
    private static int imageHeight;
    private static int imageWidth;
    private static int charPhase;
    private static int charIndexA;
    private static int charIndexB;
    private static int charIndexC;
    private static int listY;
    private static int boxX;
    private static int boxY;
    private static int barTarget;
    private static int delayTimer;
    private static int barTimer;
    private static int charTimer;
    private static int pendingX;
    private static int pendingY;
    public static int fileSize;
    private static int selectedEntry;
    private static int dialogStep;
    private static int dialogSeed;
    private static int bestScore2;
    private static int barWidth2;
    private static int choiceA;
    private static int choiceB;
    private static int choiceC;
    private static int countdown2;
    private static int invalidSlot;
    private static boolean barVisible;
    private static String appTag;
    private static Image backgroundImage2;
    private static short[] charWidths2;
    private static Actor gameBoard;
    private static boolean blockInput;
    private static boolean isNameEntry;
    private static String charName;
    private static byte mode;
    private static boolean updated;
    private static boolean confirmed;
    private static boolean cancelled;
    private static int[] labelIds;
    private static int[] order;
    private static String message;
    private static String subtitle;
    private static Node assetStore;
    private static Actor cameraTarget;
    private static Actor cameraNext;
    private static int animState;
    private static int choice;
    private static int leftWidth;
    private static int rightWidth;
    /**
     * An int count of milliseconds passes 2,147,483,647 after about 24.8 days and wraps negative.
     * A difference of two such readings taken with int subtraction still comes out right across
     * one wrap.
     */
    public static int lastTickMs;
    private static int[] avgColors;
    private static int[] alternateColors;
    private static boolean fitsWidth;
    private static boolean fitsHeight;
    private static int marginX;
    private static int marginY;
    private static int spacing;
    static boolean isLocked;
    private static boolean isSoundPending;
    private static boolean dialogOpen;
    private static int idleTimer2;
    private static boolean loopEnabled;
    private static int gameMode2;
    private static boolean autoPlay;
    private static boolean fullVersion;
    public static Actor bonusItem;
    private static boolean bonusActive;
    private static int cooldown2;
    private static boolean needsRedraw2;
    public static boolean isBattle;
    /**
     * Strings are immutable, so each append to this public log builds a new String and leaves the
     * old one for collection.
     */
    public static String errorLog;
    private static int[] recentIds;
    private static boolean hintShown;
    private static boolean dataError;
    private static boolean abortFlag;
    private static boolean pendingReset;
    public static boolean cutscene;
    private static int attemptCount;
    public static int bgColor;
    public static boolean cameraLocked;
    public static int cameraX2;
    public static int cameraY2;
    private static int cheatLevel;
    private static int messageX;
    private static String message2;
    private static int choiceCounter;
    /**
     * A byte can hold two 4-bit values, and the mask must follow the shift because bytes
     * sign-extend. For (byte)0xA3, which is -93, the expression -93 >> 4 gives -6, and -6 & 15
     * gives 10 for the high half; -93 & 15 gives 3 for the low half.
     */
    private static byte[] nibbles;
    private static byte[] expandedNibbles;
    public static int pressedKey;
    public static boolean soundEnabled2;
    private static Image[] images;
    public static Sprite[] sprites2;
    private static boolean loaded;
    private static boolean cinematicActive;
    private static boolean fadeOut;
    private static int fadeTimer;
    private static boolean autoAdvance2;
    private static int menuDepth;
    private static String versionText;
    private static int direction2;
    private static long deadline;
    private static short[] versionChars;
    public static int[][] inventory;
    private static int[] equipFlags;
    private static int[][] frameTable;
    private static boolean tableReady;
    private static int currentRoom;
    private static int[] cooldowns;
    private static int pendingSound;
    private static int eventIndex;
    private static int bonusLevel;
    private static int lastEvent;
    private static boolean autoRepeat;
    private static boolean repeatHeld;
    private static Sprite fontSheet;
    private static Sprite enemyImage;
    public static boolean hasTimer;
    public static boolean isCountingDown;
    private static int countdown3;
    private static int countdownTarget;
    public static boolean hasExtra;
    public static int touchMode;
    public static boolean infinite;
    private static boolean hasSecondLayer;
    public static int cinematicPhase;
    private static int nextId;
    private static int lastSelection;
    public static int heldKey;
    private static int tickCount;
    private static int tickLimit;
    private static int tickStep;
    public static boolean cameraLocked2;
    private static int stageIndex;
    private static boolean canUseTokens;
    public static int touchX;
    public static int touchY;
    public static int dragX;
    public static int dragY;
    public static int selectedCount;
    public static boolean isDragging;
    public static boolean demoMode;
    public static boolean hudVisible;
    private static int experience;
    private static int level;
    private static int resultTimer;
    private static int scrollX;
    private static int scrollY2;
    public static int[] bonusValues;
    private static boolean waiting;
    private static int cameraY;
    public static int playerWidth;
    public static int playerHeight;
    public static int cameraX;
    private static int cooldown;
    private static int cooldownLimit;
    private static boolean cameraDirty;
    private static boolean needsRedraw;
    private static boolean dirtyFlag;
    private static boolean canvasDirty;
    private static int[] boundsBuffer;
    private static boolean boundsValid;
    private static boolean clipEnabled;
    public static int stage;
    public static int chapterOffset;
    private static int eventRoom;
    public static int difficultyLevel;
    private static boolean extendedFlag;
    private static int currentRoomIndex;
    private static boolean roomChanged;
    private static boolean choiceMode;
    private static boolean selectionMade;
    private static boolean selectionLocked;
    private static boolean cursorMoved;
    private static int cursorIndex2;
    private static int cursorRowTarget;
    private static int cursorColTarget;
    private static int cursorRow;
    private static int cursorCol;
    private static int cursorLimit;
    private static int cursorZone;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    public static boolean isCharging;
    public static boolean cinematicStarted;
    public static boolean forceRedraw;
    private static int[] itemIds;
    private static int proximityLevel;
    private static int proximityY;
    private static boolean nearTarget;
    public static int shakeFrames;
    public static int[] npcActiveList;
    private static short[] fontTable;
    private static int[][] unitTable;
    public static final String[] labels;
    public static final int[] skinCosts;
    public static final String[] folderNames;
    public static final int[] frameCounts;
    private static String[] spritePaths;
    private static int[] parentIndices;
    private static int[] linkIndices;
    private static String[] itemPaths;
    private static String[] menuPaths;
    public static final int[] gridSizes;
    private static String[] iconPaths;
    private static int[] levelIds;
    /**
     * Public and explicitly null. A Graphics passed to Canvas.paint is meant to be drawn with only
     * during that paint call, so a copy kept here cannot be relied on after paint returns.
     */
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    static boolean suspended;
    static int lastRoom;
    private static long currentTime;
    private static boolean debug;
    /**
     * The starting size is 240 by 320, which is 76,800 pixels. Both fields are package-visible and
     * non-final, so they keep these values only until a real size is assigned to them.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Read as milliseconds per frame, 40 gives 1000 / 40 = 25 frames a second, and setting it to
     * 20 would ask for 50.
     */
    private static int frameDelay = 40;
    /**
     * The only instance field: each GameCanvas object keeps its own lastFrameTime, while all other
     * timing state is static and shared.
     */
    private long lastFrameTime;
    /**
     * Starts at -1 instead of 0, so before anything is assigned it differs from the zero that
     * every other uninitialized int field holds.
     */
    private static int lastTouch = -1;
    private static Image tempImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * One of the few booleans that start true; every boolean field without an initializer starts
     * false.
     */
    private static boolean firstFrame = true;
    static int frameDelta;
    private static long prevTime;
    private static int totalMillis;
    private static int frameCount2;
    /**
     * Static, so it refers to at most one canvas; assigning a second GameCanvas here replaces the
     * first for all callers.
     */
    static GameCanvas instance;
    /**
     * Each mask holds up to 32 independent flags. A flag is tested with (mask & bit) != 0, and &
     * or | combine two masks bit by bit without disturbing the other bits.
     */
    private static int pressedBits;
    private static int fireBits;
    private static int heldBits;
    private static int releasedBits;
    private static int newPressBits;
    private static int newReleaseBits;
    /**
     * Although it starts at -9999, the field is not final, so any comparison against it uses
     * whatever value it holds at that moment.
     */
    private static int noValue = -9999;
    private static int holdTicks;
    /**
     * java.util.Hashtable is synchronized and throws NullPointerException for a null key or value.
     * A missing entry therefore shows up as a null from get, and null itself can never be stored
     * as a value.
     */
    private static Hashtable resourceCache;
    private static Hashtable imageCache;
    private static int bitCount = 24;
    /**
     * With 256 standing for one, a value carries eight fractional bits, so 2.5 is stored as 640.
     * Multiplying two such values needs a right shift by 8: 640 * 640 = 409600, and 409600 >> 8 =
     * 1600, which is 6.25 * 256.
     */
    private static int fixedOne = 256;
    /**
     * This is the literal 256 >> 1, which is 128, not a value computed from fixedOne. If fixedOne
     * changes, this field keeps 128 unless it is edited as well.
     */
    private static int fixedHalf = 256 >> 1;
    /**
     * java.util.Random is deterministic for a given seed: two instances built with the same seed
     * return the same sequence, so a fixed seed makes play repeatable.
     */
    private static Random random;
    private static int[] precomputedValues;
    private static int[] scaledValues;
    private static int[] offsetValues;
    // angles are measured in angleUnits steps per full turn
    private static int angleUnits = 256;
    /**
     * The multiplication comes first: 90 * 256 = 23040, and 23040 / 360 = 64. Dividing first would
     * give 90 / 360 = 0 in integer math. Static initializers run top to bottom, and naming
     * angleUnits before its declaration is a compile error, so these lines must stay below it.
     */
    private static int quarterTurn = 90 * angleUnits / 360;
    /**
     * With 256 units, halfTurn is 128, threeQuarterTurn 192 and fullTurn 256, all exact. With an
     * angleUnits of 90, quarterTurn would truncate 22.5 to 22 while halfTurn stays 45, so two
     * quarter turns would no longer make a half.
     */
    private static int halfTurn = 180 * angleUnits / 360;
    private static int threeQuarterTurn = 270 * angleUnits / 360;
    private static int fullTurn = 360 * angleUnits / 360;
    /**
     * Measured against fixedOne, this is 804 / 256 = 3.140625.
     */
    private static int fixedPi = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static byte[] readBuffer;
    private static int bufferIndex;
    private static int bufferLength;
    /**
     * Shorts hold -32768 to 32767; assigning a larger int needs a (short) cast, which keeps only
     * the low 16 bits.
     */
    private static short packedShort;
    private static int[] unpackedValues;
    private static short lastShortRead;
    private static short[] shortBuffer;
    private static int shortCount;
    static int loadProgress;
    private static boolean streamOpen;
    private static byte[] dataBuffer;
    private static byte[][] dataChunks;
    private static byte[] chunkBuffer;
    private static int chunkCount;
    /**
     * Kept as long because a millisecond count passes the int limit of 2,147,483,647 after about
     * 24.8 days; an int timestamp would wrap where a long keeps counting.
     */
    private static long timerStart;
    private static long timerEnd;
    private static byte[] byteBuffer;
    private static int byteCount;
    private static short[] charMap;
    private static long lastTimestamp;
    private static int textOffset = 0;
    /**
     * Non-final, so it can be changed at run time. In UTF-8 one character takes one to four bytes,
     * so a byte length and the character count of the same text can differ.
     */
    private static String encoding = "UTF-8";
    private static int[] stringOffsets;
    private static byte[][] stringData;
    private static int[] stringLengths;
    private static int[][] textIndices;
    private static String[][] textTable;
    /**
     * Fifteen two-letter tags, each a non-final static that can be reassigned. A String built from
     * bytes is a new object, so == against these literals is false even when the letters match,
     * and comparisons need equals.
     */
    private static String languageEn = "EN";
    private static String languageDe = "DE";
    private static String languageFr = "FR";
    private static String languageIt = "IT";
    private static String languageEs = "ES";
    private static String languageBr = "BR";
    private static String languagePt = "PT";
    private static String languageJp = "JP";
    private static String languageCn = "CN";
    private static String languageKr = "KR";
    private static String languageRu = "RU";
    private static String languageTr = "TR";
    private static String languagePl = "PL";
    private static String languageCz = "CZ";
    private static String languageNl = "NL";
    /**
     * RecordStore record IDs start at 1, so the default 0 in recordId refers to no record until a
     * real ID is assigned.
     */
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] savedValues;
    private static Image cachedImage;
    /**
     * Starts true, unlike the other flags, so it reads as set from the moment the class is
     * initialized.
     */
    private static boolean needsInit = true;
    /**
     * Having no initializer, this field is not a compile-time constant. Its value is read at run
     * time rather than copied into other classes, and it can be assigned exactly once during class
     * initialization.
     */
    static final boolean featureEnabled;
    private static boolean initialized;
    static int displayMode;
    static int[][] regionTable;
    static boolean optionFlag;
    static int offsetX;
    static int offsetY;
    /**
     * An Image used as a drawing target must be mutable, as one made with Image.createImage(width,
     * height) is. An image loaded from a resource is immutable, and calling getGraphics on it
     * throws IllegalStateException.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * All three start at 0, so a view built from them before they are assigned covers no area.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
}
