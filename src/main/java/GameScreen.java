/*
 * Keeps all of a screen class's state in static fields: screen and layout geometry, touch and drag
 * input, fixed layout tables, and values for menus, battle, map, dialog, effects, sound, options
 * and progress. Every field is static, so there is one copy per loaded class, shared by all
 * instances and by any class that can reach the public or package-private members. A change made
 * anywhere is seen everywhere. Only a few fields have initializers: the screen size, the -1 layout
 * placeholders, some counts and sizes, the constant tables and the slot array. Every other field
 * starts at Java's default of zero, false or null until it is assigned.
 */
import javax.microedition.lcdui.Image;

/**
 * GameCanvas is named without an import, so it must resolve to a class in this same package, not
 * the javax.microedition.lcdui.game class of the same name. The class is final, so nothing can
 * extend it.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
   /**
    * The screen size defaults to 640 by 360. These fields are private and not final, so only this
    * class can replace them, and any value derived from them has to be recomputed after a change.
    */
   private static int screenWidth = 640;
   private static int screenHeight = 360;
   /**
    * The layout bounds start at -1 instead of the default 0, so an unset value can be told apart
    * from a real zero coordinate. layoutReady starts false to mark the same unset state.
    */
   private static int layoutLeft = -1;
   private static int layoutTop = -1;
   private static int layoutRight = -1;
   private static int layoutBottom = -1;
   private static int panelX = -1;
   private static int panelY = -1;
   /**
    * viewOriginX and viewOriginY have package access, unlike the private fields around them. Other
    * classes in this package can read and write them directly, and they also start at -1 rather
    * than 0.
    */
   static int viewOriginX = -1;
   static int viewOriginY = -1;
   private static int panelWidth = -1;
   private static int panelHeight = -1;
   private static boolean layoutReady = false;
   /**
    * These view and centre values have package access and no initializer, so they hold 0 until
    * assigned, unlike the -1 layout fields above them.
    */
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static int centerX;
   static int centerY;
   /**
    * touchZones has package access, while the rectangle tables below it are private. All of them
    * start null, so indexing any of them before an array is assigned throws NullPointerException.
    */
   static int[][] touchZones = null;
   private static int[][] buttonRects = null;
   private static int[][] menuRects = null;
   private static int[][] listRects = null;
   private static int[][] tabRects = null;
   private static int[][] iconRects = null;
   /**
    * pressedZone starts at -1 while pressedRect and hoverRect start null, so in the initial state
    * no zone index or rectangle is recorded, and index 0 stays a real index rather than the empty
    * value.
    */
   private static int pressedZone = -1;
   private static int[] pressedRect = null;
   private static int[] hoverRect = null;
   private static int[][] softkeyRects = null;
   /**
    * softkeyCount starts at 0 beside a null softkeyRects table, and activeSoftkey starts at -1, so
    * at first there are no softkey entries and no active index.
    */
   private static int softkeyCount = 0;
   private static int activeSoftkey = -1;
   /**
    * arrowCount likewise starts at 0 while arrowRects is null, so the count and the table agree in
    * the initial state.
    */
   private static int[][] arrowRects = null;
   private static int arrowCount = 0;
   /**
    * The dialog size defaults to 520 by 180. Inside the 640 by 360 default screen this leaves 640
    * - 520 = 120 spare horizontally and 360 - 180 = 180 vertically.
    */
   private static int dialogWidth = 520;
   private static int dialogHeight = 180;
   private static int[][] dialogButtonRects = null;
   private static int[][] scrollBarRects = null;
   private static int[] scrollTrack = null;
   private static int[] scrollThumb = null;
   private static int[] closeButtonRect = null;
   /**
    * slotRects is allocated up front, unlike the other rectangle tables here, which start null. It
    * has five rows of four zeroed ints, so rows 0 to 4 can be indexed at once without a null
    * check, while row 5 throws ArrayIndexOutOfBoundsException.
    */
   private static int[][] slotRects = new int[5][4];
   /**
    * backButtonRect has no initializer, but as a reference field it still starts null, the same as
    * the tables set to null explicitly.
    */
   private static int[] backButtonRect;
   private static int[][] optionRects = null;
   private static int[][] choiceRects = null;
   private static int[][] inventoryRects = null;
   private static int[][] shopRects = null;
   private static int[][] mapRects = null;
   private static int[][] statusRects = null;
   private static int[][] partyRects = null;
   /**
    * dragX and dragY are public, while the drag start points, dragging, dragMoved and dragDistance
    * are private. Outside classes can read and write only those two drag values, and all of the
    * drag fields start at 0 or false.
    */
   private static int dragStartX;
   public static int dragX;
   private static int dragStartY;
   private static boolean dragging;
   private static boolean dragMoved;
   public static int dragY;
   private static int dragDistance;
   /**
    * touchLocked is set to false explicitly, which is the same value Java would give the field by
    * default.
    */
   private static boolean touchLocked = false;
   /**
    * Fourteen rows of seven ints. In every row whose fifth column is 0 the last column is -1, and
    * in every row whose fifth column is 1 the last column is positive. Rows 2, 3 and 10 to 13 hold
    * the same values, so those indexes return the same row contents. Index 14 or higher throws
    * ArrayIndexOutOfBoundsException.
    */
   private static int[][] panelLayouts = {{0, 0, 20, 210, 1, 0, 50}, {0, 0, 320, 180, 1, 0, 320}, {120, 47, 320, 300, 0, 0, -1},
           {120, 47, 320, 300, 0, 0, -1}, {0, 0, 250, 245, 1, 1, 250}, {116, 0, 346, 245, 1, 1, 346},
           {188, 0, 400, 240, 1, 1, 432}, {25, 67, 326, 290, 1, 1, 326}, {188, 67, 360, 290, 1, 1, 360},
           {120, 47, 346, 290, 1, 1, 346}, {120, 47, 320, 300, 0, 0, -1}, {120, 47, 320, 300, 0, 0, -1},
           {120, 47, 320, 300, 0, 0, -1}, {120, 47, 320, 300, 0, 0, -1}};
   /**
    * Seven rows of five ints. Rows with 0 in the third column end in -1, and rows with 1 there end
    * in a positive value, for example row 1 ends in 425. Rows 4 and 6 are identical, and every row
    * except row 5 begins with 320.
    */
   private static int[][] titleLayouts = {{320, 150, 0, 0, -1}, {320, 155, 1, 0, 425}, {320, 95, 1, 1, 345}, {320, 95, 1, 1, 290},
           {320, 140, 0, 0, -1}, {29, 210, 1, 0, 40}, {320, 140, 0, 0, -1}};
   /**
    * Eight rows of five ints, every one beginning with 320, with the same pairing as titleLayouts:
    * a 0 in the third column goes with a final -1, and a 1 goes with 180. Rows 0, 1, 2 and 5 are
    * identical, and so are rows 6 and 7.
    */
   private static int[][] messageLayouts = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180},
           {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
   /**
    * Twenty-six entries, each 0, 3 or 6. The value 3 appears only at indexes 9 and 20, and index
    * 26 or higher throws ArrayIndexOutOfBoundsException.
    */
   private static int[] menuIconOffsets = {0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
   /**
    * Five rows of three ints. The first column is negative in every row, and rows 0 and 1 are
    * identical.
    */
   private static int[][] gaugeLayouts = {{-92, 236, 30}, {-92, 236, 30}, {-70, 186, 30}, {-22, 34, 12}, {-14, 13, 11}};
   /**
    * gaugeValues and gaugeMaxValues start null. They must be allocated before any element is read.
    */
   private static int[] gaugeValues;
   private static int[] gaugeMaxValues;
   private static int[][] textLines;
   private static String[] menuLabels;
   private static int[][] menuItemRects;
   private static int[][] subMenuRects;
   private static int[] menuSelection;
   private static int[][] itemTable;
   private static int[][] equipTable;
   private static int[][] skillTable;
   private static int[] statValues;
   private static int menuState;
   private static int menuIndex;
   private static int menuCount;
   private static int menuScroll;
   private static boolean menuOpen;
   private static boolean menuChanged;
   /**
    * Java bytes are signed, so each element of these byte arrays holds -128 to 127, and a stored
    * value above 127 reads back as negative unless it is masked with 0xFF.
    */
   private static byte[] saveData;
   private static byte[] settingsData;
   private static int saveSlot;
   private static int loadSlot;
   private static boolean saving;
   private static int soundVolume;
   private static int musicTrack;
   private static int[] enemyX;
   private static int[] enemyY;
   private static int[] enemyType;
   private static int[] enemyState;
   private static int enemyCount;
   private static int targetIndex;
   private static int turnIndex;
   private static int turnCount;
   private static int battlePhase;
   private static int battleTimer;
   private static int battleResult;
   private static int battleReward;
   /**
    * All of the AnimationClip references start null, as do every Entity, Actor, Overlay and Image
    * field in this class.
    */
   private static AnimationClip attackAnimation;
   private static AnimationClip hitAnimation;
   private static AnimationClip effectAnimation;
   private static AnimationClip cursorAnimation;
   private static boolean battleActive;
   private static int[] damageValues;
   private static Entity[] damageSprites;
   private static int damageTimer;
   private static int comboCount;
   private static int comboTimer;
   private static int shakeX;
   private static int shakeY;
   private static int shakeTimer;
   private static int flashTimer;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleSpeedX;
   private static int[] particleSpeedY;
   private static int[] particleLife;
   private static int[] particleColor;
   private static int[] particleSize;
   private static int[] starX;
   private static int[] starY;
   private static int[] starSpeed;
   private static int[] cloudX;
   private static int[] cloudY;
   private static int[] cloudSpeed;
   private static int[] cloudType;
   private static boolean particlesEnabled;
   private static boolean starsEnabled;
   private static boolean cloudsEnabled;
   private static boolean weatherEnabled;
   private static int weatherType;
   private static int weatherTimer;
   /**
    * The String fields start null, so calling a method on one before it is assigned throws
    * NullPointerException.
    */
   private static String messageText;
   private static int messageTimer;
   private static int messageLine;
   private static int messageLineCount;
   private static int[] messageLineStarts;
   private static int[] messageLineEnds;
   private static Image backgroundImage;
   private static Image foregroundImage;
   private static byte[] mapData;
   private static int mapWidth;
   private static boolean mapLoaded;
   private static boolean mapDirty;
   /**
    * characters is public and not final, so any class can replace the whole array as well as its
    * elements.
    */
   public static Actor[] characters;
   private static int characterCount;
   private static boolean followerVisible;
   private static int playerX;
   private static int playerY;
   private static int playerDirection;
   private static int playerSpeed;
   private static int playerFrame;
   private static int playerTargetX;
   private static int playerTargetY;
   private static boolean playerMoving;
   public static int cameraX;
   public static int cameraY;
   private static Entity[] npcSprites;
   private static int npcCount;
   private static Image tilesetImage;
   private static int tileSize;
   /**
    * tileLayer, objectLayer and the other short arrays hold signed 16-bit values from -32768 to
    * 32767.
    */
   private static short[] tileLayer;
   private static byte[] tileFlags;
   private static int mapHeight;
   private static short[] objectLayer;
   private static byte[] collisionData;
   private static boolean[] eventFlags;
   private static int[] eventX;
   private static byte[] eventTypes;
   private static byte[] eventStates;
   private static int[] eventY;
   private static int[] doorX;
   private static int[] doorY;
   private static int[] doorTargets;
   private static int[] doorDirections;
   private static Entity[] itemSprites;
   private static Entity[] chestSprites;
   private static int itemCount;
   private static int chestCount;
   private static boolean chestOpened;
   private static int goldAmount;
   private static int goldDisplay;
   public static Entity playerSprite;
   private static Entity shadowSprite;
   private static int dialogState;
   private static String speakerName;
   private static int dialogIndex;
   private static int dialogCount;
   private static int dialogScroll;
   private static int dialogTimer;
   private static int dialogCharCount;
   private static int dialogSpeed;
   private static int choiceIndex;
   private static int choiceCount;
   private static int choiceResult;
   private static int portraitIndex;
   private static int portraitX;
   private static int portraitY;
   private static boolean dialogVisible;
   private static boolean dialogWaiting;
   private static Image portraitImage;
   private static int fadeLevel;
   private static int fadeTarget;
   private static int fadeSpeed;
   private static int fadeColor;
   private static int[][] questTable;
   private static byte[] questStates;
   /**
    * gameFlags is a public byte array, so any class can change its elements. It starts null like
    * the private flag arrays beside it.
    */
   public static byte[] gameFlags;
   private static byte[] switchFlags;
   private static byte[] variableData;
   static int worldX;
   static int worldY;
   private static int[][] worldMap;
   private static int areaIndex;
   private static int areaCount;
   private static int areaX;
   private static int areaY;
   private static int areaWidth;
   private static int areaHeight;
   private static int scrollX;
   private static int scrollY;
   private static int scrollTargetX;
   private static int scrollTargetY;
   private static int scrollSpeed;
   private static int scrollMinX;
   private static int scrollMinY;
   private static int scrollMaxX;
   private static int scrollMaxY;
   private static int zoomLevel;
   private static int minimapX;
   private static int minimapY;
   private static int minimapWidth;
   private static int minimapHeight;
   private static int markerX;
   private static int markerY;
   private static int markerBlink;
   private static int markerType;
   private static String areaName;
   private static String regionName;
   private static boolean showAreaName;
   private static boolean showMinimap;
   private static int[][] encounterTable;
   /**
    * encounterRate and stepCount are public ints that start at 0, while the other encounter fields
    * stay private.
    */
   public static int encounterRate;
   private static int encounterSteps;
   private static int encounterGroup;
   public static int stepCount;
   private static int playTimeSeconds;
   private static int playTimeMinutes;
   private static int playTimeHours;
   /**
    * gameState and previousState are public, but nextState is private, so only this class can
    * write nextState. All three start at 0.
    */
   public static int gameState;
   public static int previousState;
   private static int nextState;
   public static boolean paused;
   private static boolean[] keyStates;
   private static Entity[] buttonSprites;
   private static Entity[] iconSprites;
   private static Entity[] arrowSprites;
   private static Entity[] frameSprites;
   private static Entity cursorSprite;
   private static Entity selectorSprite;
   private static Entity pointerSprite;
   private static boolean cursorVisible;
   private static boolean pointerVisible;
   public static int frameCount;
   private static int animationFrame;
   private static int animationTimer;
   private static int blinkTimer;
   private static int idleTimer;
   private static int loadProgress;
   private static int loadStep;
   private static int loadTotal;
   public static boolean loading;
   private static boolean loadFailed;
   private static int resourceIndex;
   private static int resourceCount;
   private static boolean resourcesReady;
   private static int shopIndex;
   private static int shopCount;
   private static int shopScroll;
   private static int shopPrice;
   private static int buyQuantity;
   private static int sellQuantity;
   private static int shopMode;
   private static int inventoryIndex;
   private static int inventoryCount;
   private static int inventoryScroll;
   private static int inventoryTab;
   private static int equipSlot;
   private static int equipIndex;
   static Entity highlightSprite;
   private static int highlightX;
   private static int highlightY;
   private static int[][] inventoryItems;
   private static Image[] itemIcons;
   private static Entity itemIconSprite;
   private static int[] partyMembers;
   private static int[] partyLevels;
   private static int[] partyExperience;
   private static int memberIndex;
   private static int memberCount;
   private static int statusPage;
   private static int statusScroll;
   private static int skillIndex;
   private static int skillCount;
   private static int skillScroll;
   private static int skillCost;
   private static int targetMode;
   private static int targetCount;
   private static int healAmount;
   private static int hpBefore;
   private static int hpAfter;
   private static int mpBefore;
   private static int mpAfter;
   private static int levelUpIndex;
   private static int levelUpTimer;
   private static int experienceGained;
   private static int goldGained;
   private static int itemGained;
   private static int dropChance;
   private static int escapeChance;
   private static boolean escaped;
   private static boolean victory;
   private static boolean defeat;
   private static Actor currentCharacter;
   private static int actionIndex;
   private static boolean actionSelected;
   private static int actionTimer;
   private static Entity[] effectSprites;
   /**
    * levelThresholds is a blank public static final. Java requires it to be assigned exactly once
    * during class initialization, so its reference cannot change afterwards, but its elements stay
    * writable by any class.
    */
   public static final int[] levelThresholds;
   private static int effectIndex;
   private static int effectCount;
   private static int effectX;
   private static int effectY;
   private static int effectTimer;
   private static int effectFrame;
   private static int effectType;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   private static int popupTimer;
   private static int popupState;
   private static int popupIndex;
   private static int popupCount;
   private static int popupScroll;
   private static int popupResult;
   private static int popupType;
   private static int popupDelay;
   private static Entity[] popupSprites;
   private static Entity[] badgeSprites;
   private static Entity badgeSprite;
   private static boolean popupVisible;
   private static int titleIndex;
   private static int titleCount;
   private static int titleTimer;
   private static int titleState;
   private static int logoX;
   private static int logoY;
   private static int logoAlpha;
   private static int logoTimer;
   private static int[][] creditsLines;
   private static int creditsScroll;
   private static int[] creditsColors;
   private static int creditsTimer;
   private static boolean creditsDone;
   private static boolean introDone;
   private static int introIndex;
   private static int introTimer;
   private static boolean skipIntro;
   private static int tutorialIndex;
   private static boolean tutorialShown;
   private static byte[] tutorialFlags;
   private static int[] achievementIds;
   private static int[] achievementProgress;
   private static int[] achievementTargets;
   private static byte[] achievementFlags;
   /**
    * recordTimes uses long elements, unlike the int scores around it, so each entry can exceed the
    * int limit of 2147483647.
    */
   private static long[] recordTimes;
   private static int recordIndex;
   private static int recordCount;
   private static int bestScore;
   private static int currentScore;
   private static int scoreDisplay;
   private static int scoreTimer;
   private static int[] highScores;
   private static boolean newRecord;
   private static Entity[] digitSprites;
   private static Entity[] letterSprites;
   private static int letterIndex;
   private static Overlay[] layers;
   private static int[] layerOffsets;
   private static Entity titleSprite;
   static Entity[] monsterSprites;
   static int monsterIndex;
   static int monsterCount;
   static Entity bossSprite;
   static int bossHp;
   private static int bossPhase;
   static int bossMaxHp;
   static int[][] monsterStats;
   private static Entity bossShadow;
   private static int[][] spawnPoints;
   private static int spawnIndex;
   private static int spawnCount;
   private static int spawnTimer;
   private static int spawnDelay;
   static boolean spawning;
   private static int waveIndex;
   private static int waveCount;
   private static int waveTimer;
   public static int difficulty;
   private static int lives;
   private static int maxLives;
   private static int bonusTimer;
   private static int bonusCount;
   private static int bonusType;
   private static int bonusX;
   private static int bonusY;
   private static int warpIndex;
   private static int warpTimer;
   private static int warpTargetX;
   private static int warpTargetY;
   private static int warpArea;
   private static int warpDirection;
   private static int warpState;
   private static boolean warping;
   private static String statusText;
   private static Image statusImage;
   private static short[] statusIcons;
   private static Entity statusSprite;
   private static boolean statusVisible;
   private static boolean statusChanged;
   private static String hintText;
   /**
    * hintType is a single signed byte, limited to -128 to 127.
    */
   private static byte hintType;
   private static int hintTimer;
   private static int hintX;
   private static int hintY;
   public static int language;
   private static int textColor;
   private static int shadowColor;
   private static int highlightColor;
   private static int disabledColor;
   private static int borderColor;
   private static int fillColor;
   private static int lineSpacing;
   private static int fontHeight;
   private static int textWidth;
   private static int textOffset;
   private static boolean textScrolling;
   private static boolean textFinished;
   private static boolean textSkipped;
   private static int[] textColors;
   private static int[] textPositions;
   private static String confirmText;
   private static String cancelText;
   private static Overlay overlayLayer;
   private static Entity confirmSprite;
   private static Entity cancelSprite;
   private static int confirmX;
   private static int confirmY;
   private static int cancelX;
   private static int cancelY;
   /**
    * confirmResult is public and starts at 0, so 0 is the value any reader sees before it is first
    * assigned.
    */
   public static int confirmResult;
   private static int[] menuHistory;
   private static int[] cursorHistory;
   private static boolean historyEnabled;
   private static boolean backPressed;
   private static int historyDepth;
   private static int historyIndex;
   private static int historySize;
   static boolean soundEnabled;
   private static boolean musicEnabled;
   private static boolean vibrationEnabled;
   private static int vibrationTimer;
   public static boolean soundPlaying;
   private static boolean musicPlaying;
   private static int soundIndex;
   private static boolean soundQueued;
   private static int musicIndex;
   private static boolean musicLooping;
   private static boolean musicPaused;
   public static Entity loadingSprite;
   private static boolean loadingVisible;
   private static int loadingFrame;
   private static boolean loadingDone;
   public static boolean interrupted;
   public static String errorMessage;
   private static int[] optionValues;
   private static boolean optionsChanged;
   private static boolean autoSave;
   private static boolean showHints;
   private static boolean showDamage;
   public static boolean fullScreen;
   private static int optionIndex;
   public static int optionCount;
   public static boolean confirmExit;
   public static int exitTimer;
   public static int resumeState;
   private static int resumeTimer;
   private static int resumeIndex;
   private static String playerName;
   private static int nameIndex;
   private static byte[] nameChars;
   private static byte[] nameBuffer;
   public static int nameLength;
   public static boolean nameEntered;
   private static Image[] faceImages;
   public static AnimationClip[] animations;
   private static boolean animationsLoaded;
   private static boolean animationPaused;
   private static boolean animationLooping;
   private static int animationSpeed;
   private static boolean cutsceneActive;
   private static int cutsceneIndex;
   private static String cutsceneText;
   private static int cutsceneTimer;
   /**
    * lastTickTime is a long that starts at 0. Subtracting it from a later long reading gives the
    * whole elapsed amount, not a value counted from a recent base.
    */
   private static long lastTickTime;
   private static short[] cutsceneCommands;
   public static int[][] cutsceneActors;
   private static int[] actorX;
   private static int[][] actorPaths;
   private static boolean actorsMoving;
   private static int actorCount;
   private static int[] actorY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static int cameraSpeed;
   private static int cameraState;
   private static boolean cameraLocked;
   private static boolean cameraShaking;
   private static AnimationClip fireAnimation;
   private static AnimationClip waterAnimation;
   public static boolean firstLaunch;
   public static boolean tutorialActive;
   private static int tutorialStep;
   private static int tutorialTimer;
   public static boolean demoMode;
   public static int demoTimer;
   public static boolean trialMode;
   private static boolean trialExpired;
   public static int trialLevel;
   private static int unlockIndex;
   private static int unlockCount;
   public static int chapter;
   private static int chapterTimer;
   private static int chapterProgress;
   private static int chapterCount;
   public static boolean chapterComplete;
   private static int endingIndex;
   private static boolean endingShown;
   public static int keyCode;
   public static int keyRepeat;
   public static int lastKeyPressed;
   public static int lastKeyReleased;
   public static int keyHeld;
   public static boolean pointerDown;
   public static boolean pointerUp;
   public static boolean pointerDragging;
   private static int pointerX;
   private static int pointerY;
   private static int pointerStartX;
   private static int pointerStartY;
   private static int pointerTimer;
   public static int[] pointerHistory;
   private static boolean longPress;
   private static int longPressTimer;
   public static int swipeX;
   public static int swipeY;
   public static int swipeDirection;
   private static int swipeTimer;
   private static int swipeSpeed;
   private static boolean swipeEnabled;
   private static boolean swiped;
   private static boolean tapped;
   private static boolean doubleTapped;
   private static int[] tapPosition;
   private static boolean softkeyLeft;
   private static boolean softkeyRight;
   public static int leftSoftkeyId;
   public static int rightSoftkeyId;
   private static int middleSoftkeyId;
   public static int softkeyMode;
   private static boolean softkeysVisible;
   private static int softkeyTimer;
   private static boolean orientationChanged;
   private static boolean landscape;
   private static boolean screenResized;
   private static boolean repaintNeeded;
   private static boolean fullRepaint;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int repaintX;
   private static int repaintY;
   private static int repaintCount;
   private static boolean shown;
   private static boolean hidden;
   /**
    * running, exiting and restarting are public booleans that start false, and any class may set
    * them.
    */
   public static boolean running;
   public static boolean exiting;
   public static boolean restarting;
   private static int[] timers;
   private static int timerIndex;
   private static int timerCount;
   private static boolean timersRunning;
   public static int stageIndex;
   public static int[] stageScores;
   private static short[] stageFlags;
   private static int[][] stageLayouts;
   /**
    * itemNames, itemPrices, skillNames and skillCosts are blank public static finals. Each
    * reference is fixed once class initialization assigns it, but their elements can still be
    * overwritten by any class.
    */
   public static final String[] itemNames;
   public static final int[] itemPrices;
   public static final String[] skillNames;
   public static final int[] skillCosts;
   /**
    * enemyNames, enemyHp and enemyAttack are private and not final, so unlike the public final
    * tables above, this class alone can replace the arrays themselves.
    */
   private static String[] enemyNames;
   private static int[] enemyHp;
   private static int[] enemyAttack;
   private static String[] areaNames;
   private static String[] characterNames;
   /**
    * characterStats follows the same blank public static final rule: it is assigned once during
    * class initialization, and its int elements remain writable.
    */
   public static final int[] characterStats;
   /**
    * menuTitles and menuIds are private, non-final and start null. The class ends here, and no
    * other fields follow them.
    */
   private static String[] menuTitles;
   private static int[] menuIds;
}
