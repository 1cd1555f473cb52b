/*
 * Holds every placed world object in five static doubly linked lists kept in sortKey order.
 * create builds each object from an int record, updateAll ticks them, drawAll
 * draws them, and dirtyFlags asks for a re-sort. Kind-15 actors are player driven: update turns
 * keys into heading bits, picks one interactable actor per slot into shortTable, and moves in
 * slices checked against blocked tiles. heading, moveMode, speed and lastHeading are static
 * state shared with setMode and applySpriteFrame. Sprite and body sets load one index per call
 * after allocArrays. Also kept here: an item queue with a ring view, volume and meter smoothing,
 * script triggers and camera follow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor implements ColorMasks {
    /**
     * Sprite sets for non-body actors, indexed by spriteIndex 0 to 20. An entry stays null until
     * loadEffectSet finds its spriteLoaded mark, and freeSprites clears unmarked entries
     * again.
     */
    static Sprite[] effectSprites = null;
    /**
     * Set by create for every kind except 15 and 4 whose spriteIndex lies in 0..20.
     * loadEffectSet loads only marked indices, so an actor created after the loading pass has no
     * sprite set until loadEffectSet runs for its index again.
     */
    static boolean[] spriteLoaded = null;
    /**
     * Seven body sets used by kind-15 and kind-4 actors through spriteIndex. resetEffects
     * wraps them in Menu objects without a null check, so the bodies those actors use must be
     * loaded first.
     */
    static Sprite[] sprites = null;
    /**
     * One flag per body (7) and part (55) telling prepareEffect which parts to bind and decode.
     * loadCharacter loads a body only when at least one of its flags is set.
     */
    static boolean[][] typeFlags = null;
    static boolean[][] variantFlags = null;
    /**
     * Second set used when a body is already loaded. loadCharacter creates it as a copy of the current
     * body, prepareEffect decodes into it and copies the result back, then sets the slot to null.
     */
    static Sprite[] sortedList = null;
    public static int direction;
    static int camera;
    /**
     * Counted down by frameTime on each kind-15 update and floored at 0.
     */
    static int cooldown = 0;
    /**
     * Milliseconds the same direction has been held while in mode 3. Above 150 the player goes
     * back to walking and the timer restarts at 0.
     */
    private static int holdTimer = 0;
    static int spawnTimer = 0;
    static int pendingTimer = 0;
    static int mode;
    /**
     * Ids of kind-4 actors created with params[25] below 0 and params[7] above 0, capped
     * at 30 entries. refreshAll samples them and then drops the array.
     */
    static short[] visibleList;
    private static int recentCount;
    static boolean done = false;
    /**
     * Counter for the kind-18 marker, kept between 0 and 150. staminaLow is true while it counts
     * down and false while it counts up.
     */
    static int stamina;
    static boolean staminaLow;

    /**
     * Only the row lengths are read in this class: finishLoading gives image row i one slot for each
     * entry of row i.
     */
    private static int[][] frameTable = {
            {6, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 20, 21, 43, 44, 45, 46, 47, 48, 48, 50, 51, 52, 53, 56, 57, 58, 59},
            {4, 0, 15, 4, 16, 23},
            {5, 0, 10, 3},
            {15, 17, 38, 4},
            {7, 0},
            {8, 0, 3, 5, 8},
            {11, 0, 1, 2, 3, 6},
            {16, 0, 3, 4},
            {10, 0, 1, 9},
            {12, 1, 2, 3, 4, 5, 12},
            {13, 0},
            {3, 0, 1, 3, 12, 38, 9, 20, 49, 30, 57, 2, 32, 22, 52, 54, 21, 14, 15, 51, 10, 35, 13}
    };

    private static int[][] extraFrameTable = {
            {6, 7}
    };
    static Image[][] frames;
    static Image[][] extraImages;
    /**
     * Heads of the five lists. An actor sits in at most one list, recorded in listIndex, and is
     * linked through next and prev. addToLayer keeps each list ascending by sortKey, so a list
     * walk visits actors from lowest to highest key.
     */
    static Actor[] lists = new Actor[5];
    private static int[][] scratchRects = new int[20][4];
    public Actor target = null;
    /**
     * Camera easing phase used by updateCamera. 0 folds the camera jump into offsetX/offsetY, and
     * 1 lets those offsets decay at a fixed rate. engage starts in 1.
     */
    private int moveState;
    /**
     * Pixel lag subtracted from the camera position. Each updateCamera call moves it toward 0 and
     * never past it.
     */
    int offsetX;
    int offsetY;
    /**
     * Left, top, right and bottom camera margins in pixels. The array is allocated only when a
     * kind-13 actor is created, so clampCamera and resetView need such an actor to exist
     * first.
     */
    private static int[] cameraMargins = null;
    /**
     * Accumulates frameTime while moveState is 0. Reaching 0 or more switches the camera to
     * moveState 1.
     */
    private int moveTimer;
    /**
     * Movement mode of the player actor, shared with setMode and applySpriteFrame. 1 accelerates;
     * 3 and 4 decelerate, and 4 also negates speed; 0 and 6 set speed to zero. Mode 6 walks toward
     * the tile stored in params[5] and params[6].
     */
    static int moveMode = 0;
    // Heading bits: 1028 up, 2304 down, 4242 left, 8776 right.
    static int lastAction = 2304;
    /**
     * Heading stored by setMode and applySpriteFrame whenever the mode is not 3. During mode 3 it
     * keeps the direction from before the turn, so the player drifts that way while slowing down.
     */
    private static int lastHeading = 0;
    /**
     * Player speed per millisecond in toFixed units, scaled later by scaleFactor. setMode raises
     * it in mode 1 up to toFixed(6)/70 and lowers it in modes 3 and 4 down to 0.
     */
    private static int speed = 0;
    private static int idleTicks;
    private static int stateTicks;
    /**
     * Highest neighbor slot of any live kind seen in the last scan, whether or not that actor was
     * chosen. The interaction code uses it to decide whether a lower slot must also be ahead of
     * the player.
     */
    static int selectedIndex;
    private static boolean cornerSnapped;
    /**
     * Set when the current slice moved on both axes. It keeps the first-slice corner logic from
     * starting a wall follow.
     */
    private static boolean diagonalMove;
    /**
     * Both hasTarget and altMode are cleared by resetEffects for kind 15. While hasTarget is
     * set, the kind-15 draw swaps its part through paletteLinks; otherwise altMode forces a pose from
     * body 2.
     */
    static boolean hasTarget;
    static boolean altMode;
    /**
     * Eight slots, one per interactable kind as given by slotForKind. Refilled on every unscripted
     * kind-15 update with the actor the player may act on.
     */
    public Actor[] shortTable;
    /**
     * Remembered slide direction along a wall. 1 and 2 slide up and down past a horizontal
     * blocker, 3 and 4 slide left and right past a vertical one, and 0 means none.
     */
    private static int wallFollow;
    /**
     * Pixel margin between the player's position and the tile probes. Movement tests tiles this
     * far ahead of the position before accepting a step.
     */
    private static int clearance = 2;
    /**
     * With GameState.multiControl set, only the kind-15 actor whose id matches, or any when this
     * is -2, processes input. Kind-4 walkers with this id also skip the "player in the way" stop.
     */
    public static int pendingScreen;
    /**
     * Movement bits from bitFor for the current pressed key; 0 when no key is pressed.
     */
    private static int pressedBits;
    private static int heldBits;
    Actor next;
    private Actor prev;
    /**
     * Index into lists of the list holding this actor, or -1 when it is not linked.
     */
    private int listIndex = -1;
    /**
     * Selects behaviour in update and drawing. -1 marks an actor that its next update unlinks.
     */
    int type;
    int id;
    /**
     * Hidden or inactive actors are skipped by drawing and by the neighbor scan but stay linked.
     */
    boolean hidden;
    /**
     * Flag word of cinematic ops 23, 24, 43 and 44, kept in the saved level state.
     */
    int flags;
    /**
     * Up to 15 item ids packed from the front and ended by -1, so ids must be 0 or more. prepareAll
     * must run before any item call.
     */
    static short[] itemQueue;
    /**
     * Seven hotbar entries rebuilt around queueIndex by rebuildHotbar; -1 marks an empty cell.
     */
    static short[] hotbarItems;
    /**
     * Index in queue of the item shown in hotbarItems[0].
     */
    private static int queueIndex;
    /**
     * Percent multiplier applied to kind-15 animation time and movement distance. Every player
     * update sets it to 110, so 100 holds only before the first one.
     */
    private static int scaleFactor = 100;
    /**
     * Milliseconds left for the quest icon drawn by drawBubble. A negative value hides it.
     */
    public static int bubbleTimer;
    /**
     * Index into effectSprites or sprites depending on kind; -1 when the actor has none.
     */
    int spriteIndex;
    /**
     * Animation index used when the actor's sprite is first created, and for kind 17 rewritten
     * from params[5] every update.
     */
    int animId;
    int groupId;
    int lifeTicks;
    /**
     * Top field of sortKey: a higher depth always sorts after every lower depth, whatever the
     * position.
     */
    int layer;
    /**
     * World position in toFixed units. Screen, tile and sort math convert it with GameCanvas.fixedToInt.
     */
    int posY;
    int posX;
    /**
     * Position on screen from updateScreenPosition; drawing code may clamp it further.
     */
    int x;
    int y;
    /**
     * Hold posX and posY from the previous update and are used only to detect movement.
     */
    private int lastScreenX;
    private int lastScreenY;
    /**
     * Bit 1 asks startAll to move this actor to its sorted place. Position changes and depth
     * events set it.
     */
    int dirtyFlags;
    /**
     * Per-kind data whose layout create fixes. Its length differs by kind, from 1 to 27
     * entries.
     */
    int[] params;
    /**
     * volume climbs by 2 per updateVolume call toward cursorTarget. level selects the next
     * threshold in thresholds.
     */
    public static int cursorTarget;
    public static int points;
    public static int level;
    /**
     * Rising thresholds for volume. updateVolume caps growth at entry 19 (2000), so the last entry
     * is only compared against.
     */
    public static int[] thresholds = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 9999};

    /**
     * Pairs of part codes, each side passed through typeIndex for the actor's body. Rows 0 to 4
     * apply when variant is not 0 and rows 5 to 9 when it is 0.
     */
    public static int[][] paletteLinks = {
            {0, 41}, {11, 42}, {12, 43}, {13, 44}, {27, 45}, {0, 45}, {12, 46}, {13, 52}, {14, 53}, {27, 47}
    };
    /**
     * meter eases toward budgetUsed in tickTimers. budgetMax and meterThreshold set the range
     * updateMeterBar maps to a bar height.
     */
    public static int budgetUsed;
    public static int gaugeValue;
    public static int budgetMax;
    public static int meterThreshold;
    /**
     * Drawable wrapper around a sprite or body set. It holds animation, frame and draw position,
     * and is created lazily by resetEffects or the draw pass.
     */
    Widget widget;
    /**
     * Shared left, top, right, bottom scratch rectangle. isOnScreen and the draw pass both
     * overwrite it, so a value is good only until the next call that uses it.
     */
    private static int[] clipRect = new int[4];
    /**
     * While set, updateCamera returns at once and the layers keep their last scroll.
     */
    public static boolean paused;
    /*
     * Values the other build kept in GameState that this program has no field for; Actor holds
     * them. counters are the script variables setVar writes.
     */
    static int[] counters = new int[17];
    static int paletteIndex;
    static int cameraZone = -1;
    static int fallbackZone = -1;
    static Actor[] zones;
    static boolean barVisible;
    static int barHeight;
    static int shakeX;
    static int shakeY;
    static int shakeTicks;
    static Actor lastSelected;
    static int[] keepIds = {};
    static int menuState;
    static int markerX;
    static int markerY;
    static boolean fixedMarker;
    static boolean layersFrozen;
    static int indicatorLevel;
    static boolean indicatorHidden;
    static int choiceValue;
    static int talkingActorId;
    static int[] pendingSlots = new int[5];
    static boolean movementLocked;
    static int dialogState;
    static boolean freeCamera;
    /**
     * Wall slide per frame and the probe distance ahead of the player, in 8.8 fixed point.
     */
    private static final int slideStep = 1 << 8;
    private static final int probeOffset = 8 << 8;
    /*
     * Plain values the menus, the save record and the HUD read and write.
     */
    static Sprite[] portraits = new Sprite[14];
    static int killCount;
    static boolean frozen;
    static boolean mirrored;
    static int timer;
    static int hintTimer;
    static boolean hintVisible;
    static int focusId;
    static boolean reloadPending;
    static boolean swapPending;
    static int altPortrait;
    static boolean redrawPending;
    static boolean popupVisible;
    static boolean labelVisible;
    static int requiredPoints;
    /**
     * Dialogue score limits: function 9 sets maxPoints, function 10 points and startPoints.
     */
    static int maxPoints;
    static int startPoints;
    static int goal;
    static int stageIndex;
    static int stageCount;
    static boolean autoPlay;
    /** The spawn point (y, x): where the level placed the player or a door sent it. */
    static int gold;
    static int exp;
    static int maxExp;
    static int hits;
    static int maxHits;
    /**
     * Left, top, right, bottom boxes; collidesWith fills hitBox and targetBox.
     */
    static int[] bounds = new int[4];
    static int[] hitBox = new int[4];
    static int[] targetBox = new int[4];
    int portraitId = -1;
    Widget view;
    Widget portrait;
    Widget indicator;
    int speechId;
    int speechX;
    int speechY;
    int speechWidth;
    int lastAnim;
    int slotIndex;
    int slotId;
    int slotFlags;
    Actor playerUnit;
    int yPositions;
    int facing;
    int isAnimating;
    int state;

    static {
        int[] is = {-1, -1, -1, -1, -1};
    }

    /**
     * Allocates the loader tables. Sizes must match their users: 21 sprite sets, 7 bodies with 55
     * parts each, 14 portraits with 8 slot flags each. It must run before loadEffectSet,
     * loadCharacter or create, because create writes spriteLoaded.
     */
    static void allocArrays() {
        effectSprites = new Sprite[21];
        spriteLoaded = new boolean[21];
        sprites = new Sprite[7];
        sortedList = new Sprite[7];
        typeFlags = new boolean[7][55];
        variantFlags = new boolean[14][8];
        portraits = new Sprite[14];
    }

    /**
     * Clears load marks and animation flags for a new area. effectSprites and any existing
     * sprites are kept, so loaded graphics survive. sortedList is not reallocated, so
     * allocArrays must have run at some point before.
     */
    static void resetAnimArrays() {
        spriteLoaded = new boolean[21];
        if (sprites == null) {
            sprites = new Sprite[7];
        }
        typeFlags = new boolean[7][55];
        variantFlags = new boolean[14][8];
    }

    /**
     * Drops all loader tables. Afterwards loadEffectSet, loadCharacter and any create that marks
     * spriteLoaded throw a NullPointerException until allocArrays runs again.
     */
    static void releaseArrays() {
        effectSprites = null;
        spriteLoaded = null;
        sprites = null;
        typeFlags = null;
        variantFlags = null;
        sortedList = null;
    }

    /**
     * Loads one marked sprite set per call and returns false when it did load work, or true when
     * the index needed nothing. A caller can therefore spread loading across frames. A failed load
     * leaves the entry null, so the next call for that index tries again.
     */
    static boolean loadEffectSet(int index) {
        if (spriteLoaded[index] && effectSprites[index] == null) {
            int flags = 0;
            // Only set 6 is tied to GameState.paletteIndex. With paletteIndex 2 the load mask is 1
            // << 2 = 4 and the group is 2; every other index loads with mask 1 and group 0.
            if (index == 6) {
                flags = paletteIndex;
            }
            effectSprites[index] = GameCanvas.createSprite(index, 1 << flags, true, true);
            if (effectSprites[index] != null) {
                effectSprites[index].setVariant(flags);
            }
            return false;
        }
        return true;
    }

    /**
     * Binds two resources to parts 0 and 1 of a loaded set, taken at 2*index and 2*index+1; index
     * 3 uses resources 6 and 7. Part 0 is left active.
     */
    static void loadEnemy(int index) {
        if (effectSprites[index] != null && index < 21) {
            effectSprites[index].loadPalette(0, GameCanvas.readBlock(0 + (index << 1)));
            effectSprites[index].loadPalette(1, GameCanvas.readBlock(1 + (index << 1)));
            effectSprites[index].setPalette(0);
        }
    }

    /**
     * Frees sets that are not marked. Set 6 is always freed because loadEffectSet rebuilds it for the
     * current paletteIndex.
     */
    static void freeSprites() {
        for (int i = 0; i < 21; i++) {
            if (!spriteLoaded[i] || i == 6) {
                effectSprites[i] = null;
            }
        }
    }

    /**
     * Loads body i when any of its 55 part flags is set and returns false; returns true when no
     * part is flagged. A body that is already loaded is not replaced: a new copy goes to
     * sortedList, starting from the current contents, for prepareEffect to decode into.
     */
    static boolean loadCharacter(int i) {
        for (int j = 0; j < 55; j++) {
            if (typeFlags[i][j]) {
                if (sprites[i] == null) {
                    sprites[i] = new Sprite();
                    // hitRadiusFor supplies the load mask. Its values 1, 3, 7, 63 and 255 each set
                    // a run of low bits, unlike the single bit loadEffectSet passes.
                    sprites[i] = GameCanvas.createSprite(i, hitRadiusFor(i), false, false);
                } else {
                    sortedList[i] = new Sprite();
                    sortedList[i] = GameCanvas.createSprite(i, hitRadiusFor(i), false, false);
                    sortedList[i] = sprites[i];
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes every group of a loaded body. For each group it resets the target set, binds every
     * flagged part that mapCode places in that group, then decodes, loads and commits the group.
     * Returns false when work was done and true when the body is absent. The resource must be
     * reopened by name first because parts are read with GameCanvas.readBlock.
     */
    static boolean prepareEffect(int index, boolean flag, boolean flag1) {
        if (sprites[index] != null) {
            GameCanvas.closeArchive();
            GameCanvas.openArchive(GameCanvas.characterPacks[index]);
            // Group loop: count() gives the number of groups, and part j joins group i only when
            // mapCode(index, j) equals i. For body 4, parts 0 and 4 go to group 0 and parts 1 to 3
            // and 5 to 8 go to group 1.
            for (int i = 0; i < groupCount(index); i++) {
                if (sortedList[index] == null) {
                    sprites[index].setCached(false);
                } else {
                    sortedList[index].setCached(false);
                }
                for (int j = 0; j < GameCanvas.characterFrameIds[index]; j++) {
                    if (mapCode(index, j) == i && typeFlags[index][j]) {
                        // Without a pending copy, parts bind straight into the live set. With one,
                        // they bind into both so the later copyFrom keeps part bindings the same.
                        if (sortedList[index] == null) {
                            sprites[index].setVariant(mapCode(index, j));
                            sprites[index].loadPalette(j, GameCanvas.readBlock(j));
                            continue;
                        }
                        sprites[index].setVariant(mapCode(index, j));
                        sprites[index].loadPalette(j, GameCanvas.readBlock(j));
                        sortedList[index].setVariant(mapCode(index, j));
                        sortedList[index].loadPalette(j, GameCanvas.readBlock(j));
                    }
                }

                // The pending path decodes off to the side and copies into the live set after each
                // group, so a Menu already drawing the live set never sees a half-reset group.
                if (sortedList[index] == null) {
                    prepareGroup(sprites[index], index, i);
                    sprites[index].setCached(true);
                } else {
                    prepareGroup(sortedList[index], index, i);
                    sortedList[index].setCached(true);
                    sprites[index] = sortedList[index];
                }
            }

            // Clearing the pending slot here makes the next loadCharacter for this index create a fresh
            // copy.
            sortedList[index] = null;
            return false;
        }
        return true;
    }

    /**
     * Allocates empty image rows shaped like frameTable and extraFrameTable; no image is loaded
     * here.
     */
    public static void finishLoading() {
        frames = new Image[frameTable.length][];
        for (int i = 0; i < frameTable.length; i++) {
            frames[i] = new Image[frameTable[i].length];
        }

        extraImages = new Image[extraFrameTable.length][];
        for (int j = 0; j < extraFrameTable.length; j++) {
            extraImages[j] = new Image[extraFrameTable[j].length];
        }

    }

    /**
     * Ticks every actor in list order. Kinds that only matter on screen are refreshed for position
     * and skipped while off screen; all other kinds update every frame wherever they are.
     */
    static void updateGroup(int i) {
        Actor a1 = lists[i];
        while (a1 != null) {
            // next is read before update because a kind -1 actor unlinks itself, which clears
            // its next link.
            Actor a2 = a1.next;
            if (a1.type == 16 || a1.type == 4 || a1.type == 6 || a1.type == 17 || a1.type == 25 || a1.type == 26 || a1.type == 27 || a1.type == 14 || a1.type == 5 || a1.type == 19 || a1.type == 22 || a1.type == 23 || a1.type == 2) {
                a1.updateScreenPosition();
                if (!a1.isOnScreen()) {
                    a1 = a2;
                    continue;
                }
            }
            a1.update();
            a1 = a2;
        }
    }

    /**
     * -2 always means GameCanvas.player. Otherwise lists 0 to 4 are searched in order and the first
     * actor with that id is returned, or null when none matches.
     */
    static Actor findById(int i) {
        if (i == -2) {
            return GameCanvas.player;
        }
        Actor a1 = null;
        // The empty loop body is intended: the condition stores each list's result and stops at
        // the first non-null one.
        for (int j = 0; j < 5 && (a1 = findActor(i, j)) == null; j++) ;
        return a1;
    }

    /**
     * Searches one list only; the -2 shortcut matches findById.
     */
    static Actor findActor(int i, int j) {
        if (i == -2) {
            return GameCanvas.player;
        }
        for (Actor a1 = lists[j]; a1 != null; a1 = a1.next) {
            if (a1.id == i) {
                return a1;
            }
        }

        return null;
    }

    /**
     * Draw pass. It walks every list in sort order and draws each visible, live actor by kind, so
     * lower sortKey values are painted first and end up underneath.
     */
    static void drawAll() {
        for (int i = 0; i < 4; i++) {
            drawLayer(i);
        }
    }

    /**
     * One actor of the draw pass. Actors of list 4 (the minigames) have no map under them: their
     * widget is drawn at their position.
     */
    final void draw() {
        Actor a1 = this;
        if (listIndex == 4) {
            if (widget != null) {
                x = GameCanvas.fixedToInt(posX);
                y = GameCanvas.fixedToInt(posY);
                setPosition(widget, x, y);
                widget.draw();
            }
            return;
        }
        // Kind 10 first calls drawLayer with a null graphics for every layer of the
        // current room, then draws layer 0 with GameCanvas.screenGraphics in the switch below.
        if (a1.type == 10) {
            for (int j = 0; j < GameCanvas.mapLayerCounts[GameCanvas.mapIndex]; j++) {
                drawMap(null, j);
            }

        }
        // Kinds listed here are never drawn by this pass. Kind 24 is skipped only when
        // params[0] is not 0.
        if (a1.type != 52 && a1.type != 13 && a1.type != 55 && a1.type != 53 && a1.type != 54 && a1.type != 5 && a1.type != 3 && a1.type != 20 && a1.type != 1 && a1.type != -1 && (a1.type != 24 || a1.params[0] == 0) && a1.type != 23 && a1.type != 25 && a1.type != 100 && a1.type != 101 && a1.type != 102 && a1.type != 200 && a1.type != 201 && a1.type != 2 && a1.type != 7 && a1.type != 27 && a1.type != 19) {
            if (a1.type != 18) {
                a1.updateScreenPosition();
            }
            // A marker without the on-screen animation 28 is pinned inside x 10..118 and y
            // 64..140, with the lower-left corner cut off. For example, screen (5, 130)
            // becomes (10, 108). update applies the same box, so both places must change
            // together.
            if (a1.type == 18) {
                a1.updateScreenPosition();
                if (a1.widget == null || a1.widget.animation != 28) {
                    if (a1.x < 10) {
                        a1.x = 10;
                    } else if (a1.x > 118) {
                        a1.x = 118;
                    }
                    if (a1.y < 64) {
                        a1.y = 64;
                    } else if (a1.y > 140) {
                        a1.y = 140;
                    }
                    if (a1.x < 53 && a1.y > 108) {
                        a1.y = 108;
                    }
                }
                setPosition(a1.widget, a1.x, a1.y);
            }
            if ((a1.type == 10 || a1.type == 18 || a1.type == 100 || a1.isOnScreen()) && !a1.hidden) {
                switch (a1.type) {
                    default:
                        break;

                    // Player draw. It picks a part and its group from the body's mapCode,
                    // places the sprite at the actor's feet and tests a 20 by 52 pixel box
                    // around it against the HUD.
                    case 15: // '\017'
                        if (a1.widget == null) {
                            a1.widget = new Widget(sprites[a1.spriteIndex], a1.x, a1.y);
                            applySpriteFrame(a1.widget);
                            setMode(0, a1);
                        }
                        if (a1.widget != null) {
                            int j = a1.params[1];
                            int l = a1.spriteIndex;
                            // paletteLinks substitution. With variant 1 and spriteIndex 2,
                            // row 0 gives from = typeIndex(2, 0) = 0 and to = typeIndex(2,
                            // 41) = 41. A current part 0 is drawn as part 41, in group
                            // mapCode(2, 41) = 0. Only the first matching row applies.
                            if (hasTarget) {
                                int start = 0;
                                int end = 5;
                                if (mode == 0) {
                                    start += 5;
                                    end += 5;
                                }
                                for (int row = start; row < end; row++) {
                                    int from = paletteLinks[row][0];
                                    int to = paletteLinks[row][1];
                                    int mappedFrom = typeIndex(l, from);
                                    int mappedTo = typeIndex(l, to);
                                    if (mappedFrom == j) {
                                        j = mappedTo;
                                        break;
                                    }
                                }

                            } else if (altMode) {
                                l = 2;
                                int pose = 0;
                                if (mode == 0) {
                                    pose = 26;
                                } else {
                                    pose = 25;
                                }
                                j = typeIndex(2, pose);
                            }
                            a1.widget.sprite.setVariant(mapCode(l, j));
                            a1.widget.sprite.setPalette(j);
                            setPosition(a1.widget, a1.x, a1.y);
                            clipRect[0] = a1.x - 10;
                            clipRect[1] = a1.y - 50;
                            clipRect[2] = a1.x + 10;
                            clipRect[3] = a1.y + 2;
                            a1.widget.draw();
                            boolean flag2 = false;
                            if (GameCanvas.checkCollision(clipRect, false)) {
                                flag2 = true;
                            }
                            if (GameCanvas.checkCollision(clipRect, true)) {
                                flag2 = true;
                            }
                            if (flag2) {
                                clipRect[0] -= 14;
                                clipRect[1] -= 14;
                                clipRect[2] += 14;
                                clipRect[3] += 14;
                            }
                        }
                        break;

                    case 4: // '\004'
                        // In screenState 24, NPCs with a positive id that stand below the
                        // player are not drawn.
                        if (GameCanvas.screenState == 24 && a1.posY > GameCanvas.player.posY && a1.id > 0) {
                            break;
                        }
                        if (a1.widget == null) {
                            break;
                        }
                        // State 6 keeps the sprite's own group instead of the one derived
                        // from params[1].
                        if (a1.params[9] != 6) {
                            a1.widget.sprite.setVariant(mapCode(a1.spriteIndex, a1.params[1]));
                            a1.widget.sprite.setPalette(a1.params[1]);
                        } else {
                            a1.widget.sprite.setVariant(a1.widget.sprite.getIndex());
                        }
                        setPosition(a1.widget, a1.x, a1.y);
                        // Only screenState 2 goes through Menu.draw and the HUD overlap test.
                        // Other modes draw the current animation's frame 0 straight from
                        // the sprite set.
                        if (GameCanvas.screenState == 2) {
                            clipRect[0] = a1.x - 10;
                            clipRect[1] = a1.y - 50;
                            clipRect[2] = a1.x + 12;
                            clipRect[3] = a1.y + 5;
                            GameCanvas.checkCollision(clipRect, false);
                        }
                        if (GameCanvas.screenState == 2) {
                            a1.widget.draw();
                        } else {
                            a1.widget.sprite.drawFrame(GameCanvas.screenGraphics, a1.widget.animation, 0, a1.widget.x, a1.widget.y, a1.widget.mode, 0, 0);
                        }
                        if (GameCanvas.screenState == 2) {
                            if (GameCanvas.checkCollision(clipRect, false) || GameCanvas.checkCollision(clipRect, true)) {
                                clipRect[0] -= 8;
                                clipRect[1] -= 8;
                                clipRect[2] += 8;
                                clipRect[3] += 8;
                            }
                        }
                        break;

                    // create moved posY down by params[4] so depth sorting
                    // uses the base. Drawing subtracts it again, so the image appears at
                    // the record's original y.
                    case 16: // '\020'
                        if (a1.widget != null) {
                            a1.widget.sprite.setPalette(0);
                            a1.widget.sprite.drawFrame(GameCanvas.screenGraphics, a1.params[0], a1.x, a1.y - a1.params[4], 0, 0, 0);
                        }
                        break;

                    case 10: // '\n'
                        drawMap(GameCanvas.screenGraphics, 0);
                        if (GameCanvas.mapLayerCounts[GameCanvas.mapIndex] == 2) {
                            drawMap(GameCanvas.screenGraphics, 1);
                        }
                        break;

                    case 51: // '3'
                        if (a1.params[0] == 1) {
                            setPosition(a1.widget, a1.x, a1.y);
                            a1.widget.draw();
                        }
                        break;

                    // Draws raised by params[5] pixels.
                    case 26: // '\032'
                        if (a1.widget != null) {
                            setPosition(a1.widget, a1.x, a1.y - a1.params[5]);
                            a1.widget.draw();
                        }
                        break;

                    case 18: // '\022'
                        // The marker is drawn only when the indicator is not hidden and
                        // GameState.indicatorLevel is above 1.
                        if (!indicatorHidden && a1.widget != null && indicatorLevel > 1) {
                            a1.widget.draw();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Empties all lists. unlink moves each head to its successor, so the inner loop ends when the
     * list is empty. Sprites are released first so dropped actors hold no Menu.
     */
    static void releaseAll() {
        for (int i = 0; i < 5; i++) {
            while (lists[i] != null) {
                lists[i].widget = null;
                lists[i].unlink();
            }

            lists[i] = null;
        }

    }

    /**
     * Links a1 into list i before the first actor whose key is greater than or equal to a1's. For
     * keys 5, 7, 7, 9, inserting key 7 places it between 5 and the first 7, ahead of actors with
     * the same key.
     */
    static void addToLayer(Actor a1, int i) {
        a1.listIndex = i;
        Actor a2 = null;
        Actor a3;
        for (a3 = lists[i]; a3 != null; a3 = a3.next) {
            if (a1.sortKey() > a3.sortKey()) {
                a2 = a3;
                continue;
            }
            break;
        }

        a1.prev = a2;
        a1.next = a3;
        if (a2 == null) {
            lists[i] = a1;
        } else {
            a2.next = a1;
        }
        if (a3 != null) {
            a3.prev = a1;
        }
    }

    /**
     * Walks list 1 and moves each actor marked with dirty bit 1 to its sorted place.
     */
    static void startAll() {
        for (Actor a1 = lists[1]; a1 != null; a1 = a1.next) {
            if ((a1.dirtyFlags & 1) != 0) {
                refresh(a1);
                // Masking with -2 clears only bit 1 and keeps any other dirty bits.
                a1.dirtyFlags &= -2;
            }
        }

    }

    /**
     * Re-links only when the actor is out of order with an immediate neighbor, so a small move
     * that keeps the order costs just two key comparisons.
     */
    static void refresh(Actor a1) {
        if (a1.next != null && a1.sortKey() > a1.next.sortKey() || a1.prev != null && a1.sortKey() < a1.prev.sortKey()) {
            int i = a1.listIndex;
            a1.unlink();
            addToLayer(a1, i);
        }
    }

    /**
     * Removes this actor from its list and resets listIndex to -1. The actor must be linked: when
     * prev is null, listIndex names the list head to replace.
     */
    private void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            lists[listIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Creates Menu sprites for actors whose graphics are now loaded and resets per-area state by
     * kind. Every actor's screen position is refreshed first, because sprites are created at
     * x and y.
     */
    static void resetEffects() {
        for (int i = 0; i < 5; i++) {
            for (Actor a1 = lists[i]; a1 != null; a1 = a1.next) {
                a1.updateScreenPosition();
                switch (a1.type) {
                    default:
                        break;

                    case 16: // '\020'
                        if (a1.widget == null) {
                            // A kind-16 actor whose set is not loaded is left without a sprite and
                            // does not occupy tiles on this pass.
                            if (effectSprites[a1.spriteIndex] == null) {
                                break;
                            }
                            a1.widget = new Widget(effectSprites[a1.spriteIndex], a1.x, a1.y);
                        }
                        // params[5] == 1 starts the actor hidden; update shows it again once
                        // the player comes within 30 units.
                        if (a1.params[5] == 1) {
                            a1.hidden = true;
                        }
                        if (!a1.hidden) {
                            GameCanvas.markCollision(a1);
                        }
                        break;

                    case 51: // '3'
                        if (a1.widget == null) {
                            a1.widget = new Widget(GameCanvas.spriteSheets[6], GameCanvas.fixedToInt(a1.posX), GameCanvas.fixedToInt(a1.posY));
                        }
                        break;

                    // Blockers start in phase 0 with params[6] cleared. A new sprite shows the
                    // last frame of its default animation, played once, so it rests in its end
                    // pose.
                    case 6: // '\006'
                        a1.params[5] = 0;
                        a1.params[6] = 0;
                        if (a1.widget == null) {
                            a1.widget = new Widget(effectSprites[a1.spriteIndex], a1.x, a1.y);
                            a1.widget.setAnimation(a1.animId, 1);
                            a1.widget.setFrame(a1.widget.sprite.getFrameCount(a1.widget.animation) - 1);
                        }
                        GameCanvas.markCollision(a1);
                        break;

                    case 17: // '\021'
                        if (a1.widget == null) {
                            if (effectSprites[a1.spriteIndex] == null) {
                                break;
                            }
                            // A value other than -1 in params[5] replaces the default
                            // animation before the sprite is made.
                            if (a1.params[5] != -1) {
                                a1.animId = a1.params[5];
                            }
                            a1.widget = new Widget(effectSprites[a1.spriteIndex], a1.x, a1.y);
                            a1.widget.setAnimation(a1.animId, -1);
                        }
                        GameCanvas.markCollision(a1);
                        break;

                    // Player setup: resets mode and substitution flags. Only in stage 16, rooms 5
                    // and 3, it copies the carried part and height from GameState so the look
                    // survives the room change.
                    case 15: // '\017'
                        if (a1.widget == null) {
                            a1.widget = new Widget(sprites[a1.spriteIndex], a1.x, a1.y);
                            a1.widget.setAnimation(a1.animId, -1);
                            sprites[a1.spriteIndex].setVariant(0);
                            a1.portrait = new Widget(a1.portraitId > -1 ? portraits[a1.portraitId] : null, 0, 0);
                            // The dialogue screens draw the portrait as the view.
                            a1.view = a1.portrait;
                        }
                        setMode(0, a1);
                        hasTarget = false;
                        altMode = false;
                        if (GameCanvas.playerSkin != a1.params[1] && GameCanvas.stage == 16 && (GameCanvas.mapIndex == 5 || GameCanvas.mapIndex == 3)) {
                            a1.params[1] = GameCanvas.playerSkin;
                            a1.params[4] = GameCanvas.playerPortraitSkin;
                        }
                        break;

                    case 4: // '\004'
                        if (a1.widget == null) {
                            a1.widget = new Widget(sprites[a1.spriteIndex], a1.x, a1.y);
                            a1.widget.setAnimation(a1.animId, -1);
                            sprites[a1.spriteIndex].setVariant(0);
                            a1.portrait = new Widget(a1.portraitId > -1 ? portraits[a1.portraitId] : null, 0, 0);
                            a1.view = a1.portrait;
                        }
                        break;

                    case 18: // '\022'
                        if (a1.widget == null) {
                            a1.widget = new Widget(GameCanvas.spriteSheets[9], 0, 0);
                        }
                        break;

                    case 53: // '5'
                        a1.params[4] = 1;
                        break;

                    case 24:
                    case 26: // '\032'
                        if (a1.widget == null) {
                            a1.widget = new Widget(effectSprites[a1.spriteIndex], a1.x, a1.y);
                            a1.widget.setAnimation(a1.animId, -1);
                        }
                        break;
                }
            }

        }

    }

    /**
     * Per-frame logic. It advances the sprite, marks moved actors for re-sorting, then runs the
     * kind-specific behaviour. The player branch returns straight from its movement code.
     */
    final void update() {
        if (widget != null) {
            if (type == 15) {
                // The player animates faster than real time by scaleFactor percent. frameTime 50
                // at 110 advances 55.
                widget.update(GameCanvas.frameDelta * scaleFactor / 100);
            } else {
                widget.update(GameCanvas.frameDelta);
            }
        }
        // Kinds 27 and 102 never request a re-sort when they move.
        if (lastScreenX != posX || lastScreenY != posY) {
            boolean flag = false;
            if (type == 27 || type == 102) {
                flag = true;
            }
            if (!flag) {
                dirtyFlags |= 1;
            }
        }
        lastScreenX = posX;
        lastScreenY = posY;
        switch (type) {
            default:
                break;

            // Kind -1 unlinks here. updateAll already read next, so its loop goes on with the
            // following actor.
            case -1:
                unlink();
                // fall through

            case 10: // '\n'
                break;

            case 13: // '\r'
                updateCamera();
                break;

            // Minigame movers: 100 goes to params[3], params[4] while params[2] is 0 and then sets
            // it to 1; a 101 shot covers params[1] in params[4] ms and then clears params[3].
            case 100:
                // A piece its game has marked defeated (params[9] 0) is gone on its next update:
                // params[9] and params[10] then read -1, and the game frees it.
                if (params[9] == 0) {
                    params[9] = -1;
                    params[10] = -1;
                }
                if (params[2] == 0) {
                    int stepLen = toFixed(150 * GameCanvas.frameDelta >> 10);
                    int dx = params[3] - posX;
                    int dy = params[4] - posY;
                    int far = Math.max(Math.abs(dx), Math.abs(dy));
                    if (far <= stepLen) {
                        posX = params[3];
                        posY = params[4];
                        params[2] = 1;
                    } else {
                        posX += dx * stepLen / far;
                        posY += dy * stepLen / far;
                    }
                }
                break;

            case 101:
                if (params[3] != 0) {
                    posY += params[1] * GameCanvas.frameDelta / params[4];
                    if ((params[0] += GameCanvas.frameDelta) >= params[4]) {
                        params[3] = 0;
                    }
                }
                break;

            // Target-shooting shot: params[6] counts the flight time toward params[7], and while the
            // shot can hit (params[10] 1) it covers the offset params[4], params[5] from its start
            // params[2], params[3] as scaleCost gives the distance; at the end it is spent.
            case 201:
                params[6] += GameCanvas.frameDelta;
                if (params[10] == 1) {
                    int run = GameCanvas.scaleCost(Widget.baseSpeed, 300, Math.min(params[6], params[7]));
                    posX = params[2] + (params[5] == 0 ? 0 : params[4] * run / params[5]);
                    posY = params[3] + run;
                    if (params[6] >= params[7]) {
                        params[10] = 0;
                    }
                }
                break;

            // NPC. When screenState is 0 its tiles are set with 1 before moving and with 0 afterwards
            // unless the actor is dead. The actor currently talking in screenState 1 does not move.
            case 4: { // '\004'
                if (GameCanvas.screenState == 0) {
                    GameCanvas.setWallFlag(this, 1);
                }
                if (GameCanvas.screenState != 1 || talkingActorId != id) {
                    switch (params[9]) {
                        case 0:
                            // State 0: an NPC turned toward the player (params[13] == 1) goes
                            // back to its default animation once the player is more than 45 units
                            // away.
                            if (params[13] == 1 && distance(posX, posY, GameCanvas.player.posX, GameCanvas.player.posY) > toFixed(45)) {
                                widget.setAnimation(params[0], -1);
                                params[13] = 0;
                            }
                            break;

                        case 1:
                        case 2: {
                            // States 1 and 2 walk in tile steps toward the tile at pixel position
                            // params[10], params[11].
                            int tileX = toTile(GameCanvas.fixedToInt(posX));
                            int tileY = toTile(GameCanvas.fixedToInt(posY));
                            int playerTileX = toTile(GameCanvas.fixedToInt(GameCanvas.player.posX));
                            int playerTileY = toTile(GameCanvas.fixedToInt(GameCanvas.player.posY));
                            int targetTileX = toTile(params[10]);
                            int targetTileY = toTile(params[11]);
                            // On arrival the NPC switches to state 0. In multiControl mode,
                            // reaching the target as the controlled actor sets done.
                            if (tileX == targetTileX && tileY == targetTileY) {
                                if (GameCanvas.isLoading && id == pendingScreen) {
                                    done = true;
                                }
                                setMode(0);
                                break;
                            }
                            // Walk speed is 75 pixels per 1024 ms and run speed 150. At frameTime
                            // 64 that is 4800 >> 10 = 4 pixels or 9600 >> 10 = 9 pixels.
                            int walkStep = -1;
                            if (params[9] == 1) {
                                walkStep = 75 * GameCanvas.frameDelta >> 10;
                            } else if (params[9] == 2) {
                                walkStep = 150 * GameCanvas.frameDelta >> 10;
                            }
                            GameCanvas.setWallFlag(this, 1);
                            dirtyFlags |= 1;
                            // The column is matched first and the row only after it, so paths are
                            // L-shaped with the horizontal leg first.
                            if (tileX != targetTileX) {
                                if (targetTileX < tileX) {
                                    // When the player stands 1 or 2 tiles ahead on the walking
                                    // axis and at most one tile off it, the NPC stops in state 4
                                    // instead of walking into them.
                                    if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) < 2 && playerTileX < tileX
                                            && tileX - playerTileX <= 2 && (!GameCanvas.isLoading || pendingScreen != id)) {
                                        setMode(4);
                                        break;
                                    }
                                    posX -= toFixed(walkStep);
                                    // params[12] records direction: 0 for decreasing y, 1 for
                                    // increasing y, 2 for decreasing x, 3 for increasing x.
                                    params[12] = 2;
                                } else {
                                    if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) < 2 && playerTileX > tileX
                                            && playerTileX - tileX <= 2 && (!GameCanvas.isLoading || pendingScreen != id)) {
                                        setMode(4);
                                        break;
                                    }
                                    posX += toFixed(walkStep);
                                    params[12] = 3;
                                }
                            } else if (targetTileY < tileY) {
                                if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 2 && playerTileY < tileY
                                        && tileY - playerTileY <= 2 && (!GameCanvas.isLoading || pendingScreen != id)) {
                                    setMode(4);
                                    break;
                                }
                                posY -= toFixed(walkStep);
                                params[12] = 0;
                            } else {
                                if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 2 && playerTileY > tileY
                                        && playerTileY - tileY <= 2 && (!GameCanvas.isLoading || pendingScreen != id)) {
                                    setMode(4);
                                    break;
                                }
                                posY += toFixed(walkStep);
                                params[12] = 1;
                            }
                            // Walking uses animation 4 plus direction and running uses 8 plus
                            // direction. Each is restarted only when a different animation is
                            // playing.
                            if (params[9] == 1 && widget.animation != 4 + params[12]) {
                                playAnim(4 + params[12], -1);
                                break;
                            }
                            if (params[9] == 2 && widget.animation != 8 + params[12]) {
                                playAnim(8 + params[12], -1);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                if (GameCanvas.screenState == 0 && !hidden) {
                    GameCanvas.setWallFlag(this, 0);
                    return;
                }
                break;
            }

            // Blocker phases in params[5]: 0 waiting, 1 triggered, 2 playing the recovery
            // animation.
            case 6: // '\006'
                switch (params[5]) {
                    default:
                        break;

                    case 0: // '\0'
                        // Triggers when no script runs, the player is near, level has
                        // reached params[4], and params[2] is not 1.
                        if (GameCanvas.busyCount == 0 && isNearPlayer() && level >= params[4] && params[2] != 1) {
                            open();
                        }
                        break;

                    case 1: // '\001'
                        // Recovers only after params[6] is 0 and the player has left the near
                        // box.
                        if (params[6] == 0 && !isNearPlayer()) {
                            close();
                        }
                        break;

                    case 2: // '\002'
                        // When the recovery animation ends, the blocker returns to waiting and
                        // takes its tiles again.
                        if (widget.isFinished()) {
                            GameCanvas.playSound(-1);
                            params[5] = 0;
                            GameCanvas.markCollision(this);
                        }
                        break;
                }
                break;

            // Player. It stays idle during cutscenes, menus, single-control dialogs and when
            // another actor is the multiControl target; only the cooldown countdown runs before
            // those checks.
            case 15: { // '\017'
                if ((cooldown -= GameCanvas.frameDelta) < 0) {
                    cooldown = 0;
                }
                if (GameCanvas.cutsceneActive) {
                    break;
                }
                if (dialogState != 0 && !GameCanvas.isLoading) {
                    break;
                }
                if (menuState != 0) {
                    break;
                }
                if (GameCanvas.isLoading && pendingScreen != id && pendingScreen != -2) {
                    break;
                }
                // Neighbor scan over list 1. Kinds 16 and 4 keep the closest candidate in their
                // slot, while every other kind lets a later match overwrite an earlier one.
                if (GameCanvas.busyCount == 0) {
                    selectedIndex = 0;
                    for (int i = 0; i < 8; i++) {
                        shortTable[i] = null;
                    }

                    Actor a1 = lists[1];
                    while (a1 != null) {
                        int k = slotForKind(a1.type);
                        if (k < 0) {
                            a1 = a1.next;
                        } else if (a1.hidden) {
                            a1 = a1.next;
                        } else {
                            switch (a1.type) {
                                case 16: // '\020'
                                    // Kind 16 is usable when params[3] is positive or
                                    // params[2] holds a script id on its id's side of 10000.
                                    // It must be within 45 units. spriteIndex 12 counts only when
                                    // the player is at or below it.
                                    if ((a1.params[3] > 0 || (a1.params[2] > 0 && a1.id < 10000 || a1.params[2] > 10000 && a1.id >= 10000)) && distance(posX, posY, a1.posX, a1.posY) <= toFixed(45) && (a1.spriteIndex != 12 || posY >= a1.posY)) {
                                        if (shortTable[k] == null || distance(posX, posY, shortTable[k].posX, shortTable[k].posY) >= distance(posX, posY, a1.posX, a1.posY)) {
                                            shortTable[k] = a1;
                                        }
                                    }
                                    break;

                                case 17: // '\021'
                                    if ((a1.params[3] > 0 || (a1.params[2] > 0 && a1.id < 10000 || a1.params[2] > 10000 && a1.id >= 10000)) && distance(posX, posY, a1.posX, a1.posY) <= toFixed(45)) {
                                        shortTable[k] = a1;
                                    }
                                    break;

                                case 4: // '\004'
                                    // An NPC counts only when it has something to say, is within
                                    // 45 units on both axes and lies ahead of the current heading.
                                    if (a1.params[5] > 0 || a1.params[6] > 0) {
                                        int dx = posX - a1.posX < 0 ? -(posX - a1.posX) : posX - a1.posX;
                                        int dy = posY - a1.posY < 0 ? -(posY - a1.posY) : posY - a1.posY;
                                        if (dx <= toFixed(45) && dy <= toFixed(45) && canReach(GameCanvas.player, a1)) {
                                            int distance = distance(posX, posY, a1.posX, a1.posY);
                                            if (shortTable[k] == null || distance(posX, posY, shortTable[k].posX, shortTable[k].posY) >= distance) {
                                                shortTable[k] = a1;
                                            }
                                        }
                                    }
                                    break;

                                case 6: // '\006'
                                    // A blocker is offered when it is near and either flagged by
                                    // params[2] or asks for more than the current level.
                                    if (a1.isNearPlayer() && (a1.params[2] != 0 || a1.params[4] > level)) {
                                        shortTable[k] = a1;
                                    }
                                    break;

                                case 56: // '8'
                                    // Exits count while the player is within 40 units horizontally
                                    // and 60 vertically of the rectangle from posX, posY with size
                                    // params[1] by params[2], and params[3] is not -1.
                                    if ((a1.posX - GameCanvas.player.posX <= toFixed(40) && GameCanvas.player.posX - (a1.posX + toFixed(a1.params[1])) <= toFixed(40) ? a1.posY - GameCanvas.player.posY <= toFixed(60) && GameCanvas.player.posY - (a1.posY + toFixed(a1.params[2])) <= toFixed(60) : false) && (a1.type != 56 || a1.params[3] != -1)) {
                                        shortTable[k] = a1;
                                    }
                                    break;

                                case 55: // '7'
                                    // Active areas count only while the player's pixel lies inside
                                    // the area's rectangle of params[3] by params[4].
                                    if (a1.params[0] != 0) {
                                        int left = GameCanvas.fixedToInt(a1.posX);
                                        int top = GameCanvas.fixedToInt(a1.posY);
                                        int right = left + a1.params[3];
                                        int bottom = top + a1.params[4];
                                        if (GameCanvas.fixedToInt(posY) >= top && bottom > GameCanvas.fixedToInt(posY) && GameCanvas.fixedToInt(posX) >= left && right > GameCanvas.fixedToInt(posX)) {
                                            shortTable[k] = a1;
                                        }
                                    }
                                    break;

                                case 26: // '\032'
                                    // Pickups count within 45 units until they are marked
                                    // collected in params[7].
                                    if (a1.params[7] != 1 && distance(posX, posY, a1.posX, a1.posY) <= toFixed(45)) {
                                        shortTable[k] = a1;
                                    }
                                    break;
                            }
                            // selectedIndex follows every live kind with a slot, even when that actor
                            // did not qualify.
                            if (selectedIndex < k) {
                                selectedIndex = k;
                            }
                            a1 = a1.next;
                        }
                    }
                }
                Actor a2 = this;
                scaleFactor = 110;
                Widget menu = a2.widget;

                // Only the newest pressed and held keys are kept, each turned into one bit set by
                // bitFor.
                if (GameCanvas.highestDownBit() != -1) {
                    pressedBits = bitFor(GameCanvas.highestDownBit());
                } else {
                    pressedBits = 0;
                }
                if (GameCanvas.highestHeldBit() != -1) {
                    heldBits = bitFor(GameCanvas.highestHeldBit());
                } else {
                    heldBits = 0;
                }
                int k = pressedBits;
                // 16350 is 1028 + 2304 + 4242 + 8776, the union of the four heading values. Keys
                // whose bits fall outside, such as 5 and 11, never move the player.
                k &= 16350;
                // A key inside the current heading keeps it; otherwise up, down, left, right is
                // the priority. Facing down (2304) and pressing key 13 gives bit 128: 128 & 2304 =
                // 0, it is not in up or down, and 128 & 4242 is not 0, so l1 becomes 4242.
                if ((k & lastAction) != 0) {
                    k &= lastAction;
                } else if ((k & 1028) != 0) {
                    k = 1028;
                } else if ((k & 2304) != 0) {
                    k = 2304;
                } else if ((k & 4242) != 0) {
                    k = 4242;
                } else if ((k & 8776) != 0) {
                    k = 8776;
                }
                int l1 = k;
                // Mode dispatch. Interaction branches leave it through break modeSwitch, and a
                // plain break in the slot switch only moves on to the next slot.
                modeSwitch:
                switch (moveMode) {
                    default:
                        break;

                    // Scripted walk: X first, then Y, to the tile in params[5], params[6].
                    // On arrival it returns at once, skipping the movement slices below.
                    case 6: { // '\006'
                        int tileX = toTile(GameCanvas.fixedToInt(a2.posX));
                        int tileY = toTile(GameCanvas.fixedToInt(a2.posY));
                        int targetX = toTile(a2.params[5]);
                        int targetY = toTile(a2.params[6]);
                        if (tileX == targetX && tileY == targetY) {
                            setMode(0, a2);
                            done = true;
                            return;
                        }
                        // frameTime is capped at 75, so a 100 ms frame moves 75 * 75 >> 10 = 5
                        // pixels.
                        int walkStep = Math.min(75, GameCanvas.frameDelta);
                        walkStep = walkStep * 75 >> 10;
                        if (tileX != targetX) {
                            if (targetX < tileX) {
                                a2.posX -= toFixed(walkStep);
                                lastAction = 4242;
                            } else {
                                a2.posX += toFixed(walkStep);
                                lastAction = 8776;
                            }
                        } else if (targetY < tileY) {
                            a2.posY -= toFixed(walkStep);
                            lastAction = 1028;
                        } else {
                            a2.posY += toFixed(walkStep);
                            lastAction = 2304;
                        }
                        applySpriteFrame(a2.widget);
                        break;
                    }

                    // Idle. With no direction pressed, the action keys interact and the inventory
                    // key opens action 21; a direction press turns and starts walking.
                    case 0: // '\0'
                        if (!movementLocked) {
                            if (l1 == 0) {
                                // Keys 5 and 11 map to bits outside 16350, so they reach this
                                // branch with l1 still 0.
                                if (GameCanvas.isPressedBit(5) || GameCanvas.isPressedBit(11)) {
                                    Actor self = a2;
                                    if (GameCanvas.busyCount != 0) {
                                        break;
                                    }
                                    // Slots are tried from 0 up and the first one that handles the
                                    // press wins. When none does, the quest bubble is shown for
                                    // 2000 ms.
                                    for (int slot = 0; slot < 8; slot++) {
                                        if (self.shortTable[slot] == null) {
                                            continue;
                                        }
                                        int slotKind = getUnitType(slot);
                                        Actor other = self.shortTable[slot];
                                        // A pickup already marked collected is treated as having
                                        // no action.
                                        if (other.type == 26 && other.params[7] == 1) {
                                            slotKind = -1;
                                        }
                                        switch (slotKind) {
                                            default:
                                                break;

                                            case 16: // '\020'
                                                // A lower slot is skipped when a higher slot is
                                                // occupied, unless the highest slot holds an exit or
                                                // this actor lies ahead of the player.
                                                if (slot < selectedIndex && getUnitType(selectedIndex) != 56 && !canReach(self, other)) {
                                                    break;
                                                }
                                                faceToward(self, other);
                                                // The first branch matches the way create
                                                // offsets params[2] by 10000 for high ids. A
                                                // script id takes priority over command 103 with
                                                // params[3].
                                                if (other.params[2] > 0 && other.id < 10000 || other.params[2] > 10000 && other.id >= 10000) {
                                                    GameCanvas.runCommand(116, other.params[2], -1, -1, -1);
                                                } else if (other.params[3] > 0) {
                                                    GameCanvas.runCommand(103, other.params[3], self.id, -1, -1);
                                                }
                                                break modeSwitch;

                                            case 17: // '\021'
                                                if (slot < selectedIndex && getUnitType(selectedIndex) != 56 && !canReach(self, other)) {
                                                    break;
                                                }
                                                faceToward(self, other);
                                                if (other.params[2] > 0 && other.id < 10000 || other.params[2] > 10000 && other.id >= 10000) {
                                                    GameCanvas.runCommand(116, other.params[2], -1, -1, -1);
                                                } else if (other.params[3] > 0) {
                                                    GameCanvas.runCommand(103, other.params[3], self.id, -1, -1);
                                                }
                                                break modeSwitch;

                                            case 4: // '\004'
                                                if (slot < selectedIndex && getUnitType(selectedIndex) != 56 && !canReach(self, other)) {
                                                    break;
                                                }
                                                // State-6 NPCs ignore the press. Otherwise the
                                                // player turns to the NPC, the NPC turns back
                                                // through faceHeading, and the NPC's id is kept in
                                                // camera.
                                                if (other.params[9] != 6) {
                                                    faceToward(self, other);
                                                    if (other.params[6] > 0) {
                                                        other.params[13] = 1;
                                                        other.faceHeading();
                                                        camera = other.id;
                                                        int line = other.params[6];
                                                        // With a skill bit in params[25], a known skill
                                                        // switches to the second line in params[7]; an
                                                        // unknown one is taught now. params[18] == 1
                                                        // also forces the second line.
                                                        if (other.params[25] >= 0) {
                                                            if (GameCanvas.hasSkill(4, other.params[25])) {
                                                                line = other.params[7];
                                                            } else {
                                                                other.params[17] = 0;
                                                                GameCanvas.learnSkill(other);
                                                            }
                                                        }
                                                        if (other.params[18] == 1) {
                                                            line = other.params[7];
                                                        }
                                                        GameCanvas.runCommand(116, line, -1, -1, -1);
                                                    } else if (other.params[5] > 0) {
                                                        other.params[13] = 1;
                                                        other.faceHeading();
                                                        GameCanvas.runCommand(103, other.params[5], other.id, -1, -1);
                                                    }
                                                }
                                                break modeSwitch;

                                            // Areas run params[5] when params[1] is
                                            // positive, or params[2] when params[1] is -1.
                                            // Otherwise command 782 is sent and the player goes
                                            // back to idle.
                                            case 55: { // '7'
                                                int script = -1;
                                                int areaSlot = slotForKind(55);
                                                Actor area = self.shortTable[areaSlot];
                                                if (area != null) {
                                                    if (area.params[5] > 0 && area.params[1] > 0 && area.params[1] != -1) {
                                                        script = area.params[5];
                                                        GameCanvas.runCommand(116, script, -1, -1, -1);
                                                        break modeSwitch;
                                                    }
                                                    if (area.params[2] > 0 && area.params[1] == -1) {
                                                        script = area.params[2];
                                                        GameCanvas.runCommand(116, script, -1, -1, -1);
                                                        break modeSwitch;
                                                    }
                                                }
                                                GameCanvas.showMessage(782, self.id, 0, 0);
                                                setMode(0, self);
                                                break modeSwitch;
                                            }

                                            // Blockers only turn the player toward them; no
                                            // command is sent.
                                            case 6: // '\006'
                                                if (other.params[2] == 1 || other.params[4] > level) {
                                                    faceToward(self, other);
                                                }
                                                break modeSwitch;

                                            case 26: // '\032'
                                                GameCanvas.learnSkill(other);
                                                break modeSwitch;
                                        }
                                    }

                                    bubbleTimer = 2000;
                                    break;
                                }
                                // 0x10000 is the bit bitFor gives key 18. With items in the queue,
                                // holding it runs action 21.
                                if ((heldBits & 0x10000) != 0 && !hasNoItems()) {
                                    GameCanvas.queueKey(21);
                                    break;
                                } else {
                                    idleTicks += GameCanvas.frameDelta;
                                    break;
                                }
                            }
                            // The heading changes only when the pressed direction is new.
                            // setMode(1) then also applies the matching walk animation.
                            if ((lastAction & l1) == 0) {
                                setHeading(l1);
                            }
                            setMode(1, a2);
                            break;
                        }
                        break;

                    // Turning or slowing. A turn to a side direction applies at once. A reversal
                    // on the same axis (l1 | heading equal to 3332 up|down or 13018 left|right)
                    // keeps decelerating, and holding the new direction for over 150 ms resumes
                    // walking.
                    case 3: // '\003'
                        stateTicks = 0;
                        if (l1 != 0 && (lastAction & lastHeading) != 0) {
                            if ((lastAction & l1) == 0) {
                                if ((l1 | lastAction) != 3332 && (l1 | lastAction) != 13018) {
                                    setHeading(l1);
                                    break;
                                }
                            } else {
                                if (holdTimer > 150) {
                                    setMode(1, a2);
                                    holdTimer = 0;
                                    break;
                                }
                                holdTimer += GameCanvas.frameDelta;
                            }
                        } else if ((lastAction & l1) != 0) {
                            if (holdTimer > 150) {
                                setMode(1, a2);
                                holdTimer = 0;
                                break;
                            }
                            holdTimer += GameCanvas.frameDelta;
                        }
                        // Keeps decelerating; when speed reaches 0 the player drops to idle.
                        setMode(3, a2);
                        if (speed == 0) {
                            setMode(0, a2);
                        }
                        break;

                    // Mode 4 ends when its animation finishes or is no longer one of 12 to 15.
                    case 4: // '\004'
                        switch (menu.animation) {
                            case 12: // '\f'
                            case 13: // '\r'
                            case 14: // '\016'
                            case 15: // '\017'
                                break;

                            default:
                                setMode(0, a2);
                                break;
                        }
                        if (menu.isFinished()) {
                            setMode(0, a2);
                            break;
                        }
                        setMode(4, a2);
                        break;

                    // Walking. Releasing the keys stops at once and ends any wall follow. A new
                    // direction turns and restarts stateTicks, and every frame accelerates through
                    // setMode(1).
                    case 1: // '\001'
                        if (l1 == 0) {
                            stateTicks = 0;
                            wallFollow = 0;
                            setMode(0, a2);
                            break;
                        }
                        if ((lastAction & l1) == 0) {
                            setHeading(l1);
                            stateTicks = 0;
                        } else {
                            idleTicks += GameCanvas.frameDelta;
                            stateTicks += GameCanvas.frameDelta;
                        }
                        if (stateTicks >= 100) {
                            setMode(1, a2);
                        } else {
                            setMode(1, a2);
                        }
                        break;
                }
                int moveSpeed = speed;
                int dir = lastAction;
                switch (moveMode) {
                    case 4: // '\004'
                        // Mode 4 negates speed, which makes remaining negative, so the slice loop
                        // below does not run in that mode.
                        moveSpeed = -moveSpeed;
                        break;

                    default:
                        break;
                }
                int j2 = moveSpeed;
                int k2 = dir;
                Actor a3 = a2;
                int capped = Math.min(75, GameCanvas.frameDelta);
                // During a mode-3 turn the distance is halved until heading matches lastHeading
                // again.
                if (moveMode == 3 && (lastAction & lastHeading) == 0) {
                    j2 >>= 1;
                }
                diagonalMove = false;
                // Distance for this frame is speed times capped frameTime times scaleFactor
                // percent. A 50 ms frame at scale 110 gives speed * 55.
                int remaining = (j2 * capped * scaleFactor) / 100;
                boolean firstStep = true;
                int step;
                // Moves in slices of at most 8 pixels, checking collisions after each slice.
                for (; remaining > 0; remaining -= step) {
                    boolean movedX = false;
                    boolean movedY = false;
                    int startX = GameCanvas.fixedToInt(a3.posX);
                    int startY = GameCanvas.fixedToInt(a3.posY);
                    // Each slice covers at most toFixed(8), so no single probe can jump past a
                    // whole blocked tile.
                    if (remaining > toFixed(8)) {
                        step = toFixed(8);
                    } else {
                        step = remaining;
                    }
                    // 71/100 is close to 1/sqrt(2), so a diagonal slice covers about the same
                    // distance as a straight one.
                    int diag = step * 71 / 100;
                    switch (k2) {
                        case 1028:
                            // While moving up, keys 7, 3 and 10 (bits inside the left heading)
                            // slant the move up-left and keys 9, 4 and 12 slant it up-right. Each
                            // axis moves only if the tile diag plus clearance ahead is not
                            // blocked.
                            if (GameCanvas.isBitSet(7) || GameCanvas.isBitSet(3) || GameCanvas.isBitSet(10)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - (diag + toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX -= diag;
                            } else if (GameCanvas.isBitSet(9) || GameCanvas.isBitSet(4) || GameCanvas.isBitSet(12)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - (diag + toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX += diag;
                            } else {
                                // Straight moves set startY to just inside the current tile, tile
                                // origin plus clearance plus 1, which is where a blocked slice is
                                // put back.
                                a3.posY -= step;
                                startY = tileOrigin(toTile(startY)) + clearance + 1;
                                movedY = true;
                            }
                            break;

                        case 2304:
                            // While moving down, keys 15, 4 and 12 slant right and keys 13, 3 and
                            // 10 slant left. The same per-axis tile tests apply.
                            if (GameCanvas.isBitSet(15) || GameCanvas.isBitSet(4) || GameCanvas.isBitSet(12)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + (diag + toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX += diag;
                            } else if (GameCanvas.isBitSet(13) || GameCanvas.isBitSet(3) || GameCanvas.isBitSet(10)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + (diag + toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX -= diag;
                            } else {
                                a3.posY += step;
                                startY = tileOrigin(toTile(startY)) + clearance + 1;
                                movedY = true;
                            }
                            break;

                        case 8776:
                            // While moving right, keys 9, 1 and 8 slant up and keys 15, 2 and 14
                            // slant down.
                            if (GameCanvas.isBitSet(9) || GameCanvas.isBitSet(1) || GameCanvas.isBitSet(8)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - (diag + toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX += diag;
                            } else if (GameCanvas.isBitSet(15) || GameCanvas.isBitSet(2) || GameCanvas.isBitSet(14)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + (diag + toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX += diag;
                            } else {
                                a3.posX += step;
                                movedX = true;
                            }
                            // 0xd04 is 3332, up|down. startX is set for the put-back only while
                            // the heading is horizontal.
                            if ((lastAction & 0xd04) == 0) {
                                startX = tileOrigin(toTile(startX)) + clearance + 1;
                            }
                            break;

                        case 4242:
                            // While moving left, keys 7, 1 and 8 slant up and keys 13, 2 and 14
                            // slant down.
                            if (GameCanvas.isBitSet(7) || GameCanvas.isBitSet(1) || GameCanvas.isBitSet(8)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - (diag + toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX -= diag;
                            } else if (GameCanvas.isBitSet(13) || GameCanvas.isBitSet(2) || GameCanvas.isBitSet(14)) {
                                diagonalMove = true;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + (diag + toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - (diag + toFixed(clearance)))), toTile(GameCanvas.fixedToInt(a3.posY))))
                                    a3.posX -= diag;
                            } else {
                                a3.posX -= step;
                                movedX = true;
                            }
                            if ((lastAction & 0xd04) == 0) {
                                startX = tileOrigin(toTile(startX)) + clearance + 1;
                            }
                            break;

                        default:
                            break;
                    }
                    // In mode 3 the player also drifts one step along the pre-turn direction. The
                    // drift is undone when any of five probe points around the new position is
                    // blocked.
                    if (moveMode == 3) {
                        int savedX = a3.posX;
                        int savedY = a3.posY;
                        switch (k2) {
                            default:
                                break;

                            case 1028:
                            case 2304:
                                // 0x2248 is 8776 (right) and 0x1092 is 4242 (left), so a vertical
                                // turn keeps sliding sideways the old way.
                                if ((lastHeading & 0x2248) != 0)
                                    a3.posX += step;
                                if ((lastHeading & 0x1092) != 0)
                                    a3.posX -= step;
                                break;

                            case 8776:
                            case 4242:
                                // 0x404 is 1028 (up) and 0x900 is 2304 (down), for turns made
                                // while heading sideways.
                                if ((lastHeading & 0x404) != 0)
                                    a3.posY -= step;
                                if ((lastHeading & 0x900) != 0)
                                    a3.posY += step;
                                break;
                        }
                        int side = lastHeading;
                        int reach = clearance;
                        int spreadX = 0;
                        int spreadY = 0;
                        int probeX = GameCanvas.fixedToInt(a3.posX);
                        int probeY = GameCanvas.fixedToInt(a3.posY);
                        // 0xd04 tests up|down and 0x32da (13018) tests left|right. The probe sits
                        // clearance pixels toward the old direction, spread by clearance minus
                        // slideStep across it.
                        if ((side & 0xd04) != 0) {
                            spreadX = clearance - GameCanvas.fixedToInt(slideStep);
                            if ((side & 0x404) != 0)
                                probeY -= reach;
                            else
                                probeY += reach - 1;
                        } else if ((side & 0x32da) != 0) {
                            spreadY = clearance - GameCanvas.fixedToInt(slideStep);
                            if ((side & 0x2248) != 0)
                                probeX += reach - 1;
                            else
                                probeX -= reach;
                        }
                        if (GameCanvas.isBlocked(toTile(probeX), toTile(probeY)) || GameCanvas.isBlocked(toTile(probeX + spreadX), toTile(probeY + spreadY)) || GameCanvas.isBlocked(toTile(probeX - spreadX), toTile(probeY - spreadY)) || GameCanvas.isBlocked(toTile(probeX + spreadX), toTile(probeY - spreadY)) || GameCanvas.isBlocked(toTile(probeX - spreadX), toTile(probeY - spreadY))) {
                            a3.posX = savedX;
                            a3.posY = savedY;
                        }
                    }
                    // Mode 4 probes behind the player instead of ahead.
                    int edge = clearance;
                    switch (moveMode) {
                        case 4: // '\004'
                            edge = -edge;
                            break;
                        default:
                            break;
                    }
                    boolean pushing = false;
                    int spread = 0;
                    int px = GameCanvas.fixedToInt(a3.posX);
                    int py = GameCanvas.fixedToInt(a3.posY);
                    int frontEdge = edge;
                    if (firstStep)
                        cornerSnapped = false;
                    if (pushing) {
                        int frame = Math.min(75, GameCanvas.frameDelta);
                        frontEdge = edge + GameCanvas.fixedToInt(speed * frame);
                    }
                    // Vertical heading: probe the row at the front edge, upward for up (0x404) and
                    // one pixel short downward for down.
                    if ((k2 & 0xd04) != 0) {
                        spread = clearance - GameCanvas.fixedToInt(slideStep);
                        if ((k2 & 0x404) != 0)
                            py -= frontEdge;
                        else
                            py += frontEdge - 1;
                        // Corner help is applied on the first slice of a frame only. When one side
                        // of the front row is blocked and the other is open, the player is nudged
                        // sideways by slideStep, or set to the tile origin plus clearance when the
                        // player's own row is blocked there.
                        if (firstStep) {
                            // Blocked at the right edge but open at the center or left: nudge
                            // left.
                            if (GameCanvas.isBlocked(toTile(px + clearance), toTile(py)) && (!GameCanvas.isBlocked(toTile(px), toTile(py)) || !GameCanvas.isBlocked(toTile(px - spread), toTile(py)))) {
                                if (!GameCanvas.isBlocked(toTile(px), toTile(GameCanvas.fixedToInt(GameCanvas.player.posY)))) {
                                    a3.posX -= slideStep;
                                    px = GameCanvas.fixedToInt(a3.posX);
                                } else {
                                    a3.posX = toFixed(tileOrigin(toTile(px)) + clearance);
                                    spread = 0;
                                }
                                cornerSnapped = true;
                            } else if (GameCanvas.isBlocked(toTile(px), toTile(py)) && GameCanvas.isBlocked(toTile(px + spread), toTile(py)) || !GameCanvas.isBlocked(toTile(px - clearance), toTile(py))) {
                                // Left edge and front both blocked and not moving diagonally:
                                // slide along the wall. A previous slide direction is kept while
                                // its probe tile is free. Otherwise left is tried when right of
                                // the map's middle column and right when left of it; wallFollow
                                // becomes 0 when neither is free.
                                if (GameCanvas.isBlocked(toTile(px - clearance), toTile(py)) && !diagonalMove) {
                                    if (wallFollow == 3 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - probeOffset)), toTile(GameCanvas.fixedToInt(a3.posY))))
                                        a3.posX -= slideStep;
                                    else if (wallFollow == 4 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + probeOffset)), toTile(GameCanvas.fixedToInt(a3.posY))))
                                        a3.posX += slideStep;
                                    else if (toTile(GameCanvas.fixedToInt(a3.posX)) > tileColumns(0) >> 1 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX - probeOffset)), toTile(GameCanvas.fixedToInt(a3.posY)))) {
                                        wallFollow = 3;
                                        a3.posX -= slideStep;
                                    } else if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX + probeOffset)), toTile(GameCanvas.fixedToInt(a3.posY)))) {
                                        wallFollow = 4;
                                        a3.posX += slideStep;
                                    } else {
                                        wallFollow = 0;
                                    }
                                    px = GameCanvas.fixedToInt(a3.posX);
                                }
                            } else {
                                // Only the left edge is blocked: nudge right, or set to the tile
                                // origin plus clearance when the player's row is blocked.
                                if (!GameCanvas.isBlocked(toTile(px), toTile(GameCanvas.fixedToInt(GameCanvas.player.posY)))) {
                                    a3.posX += slideStep;
                                    px = GameCanvas.fixedToInt(a3.posX);
                                } else {
                                    a3.posX = toFixed(tileOrigin(toTile(px)) + clearance);
                                    spread = 0;
                                }
                                cornerSnapped = true;
                            }
                        }
                    } else if ((k2 & 0x32da) != 0) {
                        if ((k2 & 0x2248) != 0)
                            px += frontEdge - 1;
                        else
                            px -= frontEdge;
                        if (firstStep) {
                            // Corner help on the vertical axis: move up by slideStep, or set to
                            // the tile origin when the tile 8 pixels up is blocked at the player's
                            // column.
                            if (GameCanvas.isBlocked(toTile(px), toTile(py)) && (!GameCanvas.isBlocked(toTile(px), toTile(py - 8)) || !GameCanvas.isBlocked(toTile(px), toTile(py)))) {
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(GameCanvas.player.posX)), toTile(py - 8))) {
                                    a3.posY -= slideStep;
                                    py = GameCanvas.fixedToInt(a3.posY);
                                } else {
                                    a3.posY = toFixed(tileOrigin(toTile(py)) + clearance) + 1;
                                }
                                cornerSnapped = true;
                            } else if (GameCanvas.isBlocked(toTile(px), toTile(py)) && GameCanvas.isBlocked(toTile(px), toTile(py)) || !GameCanvas.isBlocked(toTile(px), toTile(py - clearance))) {
                                // Front blocked and not diagonal: slide up or down along the wall,
                                // with the same preference rules based on the map's middle row.
                                if (GameCanvas.isBlocked(toTile(px), toTile(py - clearance)) && !diagonalMove) {
                                    if (wallFollow == 1 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - probeOffset))))
                                        a3.posY -= slideStep;
                                    else if (wallFollow == 2 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + probeOffset))))
                                        a3.posY += slideStep;
                                    else if (toTile(GameCanvas.fixedToInt(a3.posY)) > tileRows(0) >> 1 && !GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY - probeOffset)))) {
                                        wallFollow = 1;
                                        a3.posY -= slideStep;
                                    } else if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(a3.posX)), toTile(GameCanvas.fixedToInt(a3.posY + probeOffset)))) {
                                        wallFollow = 2;
                                        a3.posY += slideStep;
                                    } else {
                                        wallFollow = 0;
                                    }
                                    py = GameCanvas.fixedToInt(a3.posY);
                                }
                            } else {
                                // Otherwise nudge down by slideStep, or set to the tile origin
                                // plus clearance.
                                if (!GameCanvas.isBlocked(toTile(GameCanvas.fixedToInt(GameCanvas.player.posX)), toTile(py))) {
                                    a3.posY += slideStep;
                                    py = GameCanvas.fixedToInt(a3.posY);
                                } else {
                                    a3.posY = toFixed(tileOrigin(toTile(py)) + clearance);
                                }
                                cornerSnapped = true;
                            }
                        }
                    }
                    // Final test of the front points. A hit puts back only the axis moved by a
                    // straight step, to the start tile position, and ends this frame's slices.
                    // Diagonal moves stay, since they were tested per axis.
                    if (GameCanvas.isBlocked(toTile(px), toTile(py)) || GameCanvas.isBlocked(toTile(px + spread), toTile(py)) || GameCanvas.isBlocked(toTile(px - spread), toTile(py)) || GameCanvas.isBlocked(toTile(px + spread), toTile(py)) || GameCanvas.isBlocked(toTile(px - spread), toTile(py))) {
                        if (movedX) {
                            a3.posX = toFixed(startX);
                        }
                        if (movedY) {
                            a3.posY = toFixed(startY);
                        }
                        break;
                    }
                    // Later slices skip the corner help and only run the final front test.
                    firstStep = false;
                }
                return;
            }

            // Quest marker. It is hidden outside screenState 0, without an active quest, or when the
            // quest's column 5 is 1. fixedMarker always shows it.
            case 18: // '\022'
                if (GameCanvas.screenState != 0)
                    hidden = true;
                else if (GameCanvas.activeAction < 0)
                    hidden = true;
                else if (GameCanvas.actionQueue[GameCanvas.activeAction][5] == 1)
                    hidden = true;
                else
                    hidden = false;
                if (fixedMarker)
                    hidden = false;
                if (!hidden) {

                    // While within 40 screen pixels of the player on both axes, stamina counts up
                    // to 150 and back down to 0, over and over. Farther away it is held at 150,
                    // counting down.
                    if ((x - GameCanvas.player.x < 0 ? -(x - GameCanvas.player.x) : x - GameCanvas.player.x) < 40 && (y - GameCanvas.player.y < 0 ? -(y - GameCanvas.player.y) : y - GameCanvas.player.y) < 40) {
                        if (staminaLow) {
                            if ((stamina -= GameCanvas.frameDelta) < 0) {
                                stamina = 0;
                                staminaLow = false;
                            }
                        } else if ((stamina += GameCanvas.frameDelta) > 150) {
                            stamina = 150;
                            staminaLow = true;
                        }
                    } else {
                        stamina = 150;
                        staminaLow = true;
                    }
                    if (!fixedMarker) {
                        // Goes to the first of five objectives whose check column is 0 or more,
                        // using columns 2, 6, 9, 12 and 15. Objective 2 checks column 9 and reads
                        // its position from columns 22 and 23.
                        for (int i1 = 0; i1 < 5; i1++) {
                            int column = 2;
                            if (i1 > 0)
                                column = 6 + 3 * (i1 - 1);
                            if (GameCanvas.actionQueue[GameCanvas.activeAction][column] >= 0) {
                                posX = toFixed(GameCanvas.actionQueue[GameCanvas.activeAction][18 + (i1 << 1)]);
                                posY = toFixed(GameCanvas.actionQueue[GameCanvas.activeAction][18 + (i1 << 1) + 1]);
                                break;
                            }
                        }

                    } else {
                        // fixedMarker uses GameState.markerX and markerY as given, with no toFixed
                        // conversion.
                        posX = markerX;
                        posY = markerY;
                    }
                    updateScreenPosition();
                    // An on-screen marker shows animation 28 and sits in list 1 with other world
                    // actors.
                    if (isOnScreen()) {
                        widget.setAnimation(28, -1);
                        if (listIndex != 1) {
                            unlink();
                            addToLayer(this, 1);
                        }
                    } else if (GameCanvas.player != null) {
                        // Off screen, one of eight arrow animations is chosen by the side the
                        // marker lies on: 29 and 33 above or below, 31 and 35 right or left, and
                        // 30, 32, 36, 34 for the corners. The marker is clamped into the same box
                        // the draw pass uses and moved to list 2.
                        if (x > 10 && x < 118) {
                            if (y < GameCanvas.player.y)
                                widget.setAnimation(29, -1);
                            else
                                widget.setAnimation(33, -1);
                        } else if (y > 64 && y < 140) {
                            if (x > GameCanvas.player.x)
                                widget.setAnimation(31, -1);
                            else
                                widget.setAnimation(35, -1);
                        } else if (x > GameCanvas.player.x) {
                            if (y < GameCanvas.player.y)
                                widget.setAnimation(30, -1);
                            else
                                widget.setAnimation(32, -1);
                        } else if (y < GameCanvas.player.y)
                            widget.setAnimation(36, -1);
                        else
                            widget.setAnimation(34, -1);
                        if (x < 10)
                            x = 10;
                        else if (x > 118)
                            x = 118;
                        if (y < 64)
                            y = 64;
                        else if (y > 140)
                            y = 140;
                        if (x < 53 && y > 108)
                            y = 108;
                        if (listIndex != 2) {
                            unlink();
                            addToLayer(this, 2);
                        }
                    }
                    setPosition(widget, x, y);
                }
                break;

            case 16: // '\020'
                // A hidden kind-16 actor appears once the player comes within 30 units.
                if (params[5] == 1 && distance(posX, posY, GameCanvas.player.posX, GameCanvas.player.posY) <= toFixed(30)) {
                    hidden = false;
                    params[5] = 0;
                }
                break;

            case 17: // '\021'
                // Copies animId into params[5], where resetEffects reads it.
                params[5] = animId;
                break;

            case 56: // '8'
                // Exits are checked only while active.
                if (params[0] == 1)
                    step(this);
                break;
        }
    }

    /**
     * Visibility test. Kinds 56, 27 and 102 always pass, and an actor without a sprite or sprite
     * set never does. Kinds 4 and 15 are drawn upward from their feet, so they may be up to 50
     * pixels below the view and 15 pixels past either side.
     */
    private boolean isOnScreen() {
        if (type == 56 || type == 27 || type == 102)
            return true;
        if (widget == null)
            return false;
        if (widget.sprite == null)
            return false;
        if (type != 16) {
            if (type == 4 || type == 15) {
                if (y < 0 || y - 50 > GameCanvas.screenHeight || x + 15 < 0 || x - 15 > GameCanvas.screenWidth)
                    return false;
            } else if (y < 0 || y > GameCanvas.screenHeight || x < 0 || x > GameCanvas.screenWidth)
                return false;
        }
        // Kinds 16 and 18 use a padded box instead: 40 by 50 pixels for 16 and 27 pixels for 18,
        // which only has to overlap the view widened by 9 pixels. 15 is the 24-pixel top band
        // minus that padding.
        if (type == 16) {
            clipRect[0] = x - 40;
            clipRect[1] = y - 50;
            clipRect[2] = x + 40;
            clipRect[3] = y + 50;
        } else {
            if (type != 18)
                return true;
            clipRect[0] = x - 27;
            clipRect[1] = y - 27;
            clipRect[2] = x + 27;
            clipRect[3] = y + 27;
        }
        if (clipRect[3] < 15 || clipRect[1] > GameCanvas.screenHeight + 9 || clipRect[2] < -9 || clipRect[0] > GameCanvas.screenWidth + 9)
            return false;
        return true;
    }

    /**
     * World to screen: subtract layer 0's scroll.
     */
    final void updateScreenPosition() {
        x = GameCanvas.fixedToInt(posX) - layerScrollX(0);
        y = GameCanvas.fixedToInt(posY) - layerScrollY(0);
    }

    // Orders actors by depth, then by row, then by column.
    private int sortKey() {
        // Depth takes bits from 20 up, y bits 10 to 19 and x the low 10 bits, so pixel x and y
        // must stay in 0..1023 for the order to hold. Depth 100, y 50, x 30 gives 104857600 +
        // 51200 + 30 = 104908830.
        return (layer << 20) + (GameCanvas.fixedToInt(posY) << 10) + GameCanvas.fixedToInt(posX);
    }

    /**
     * Script events: 24 removes the actor on its next update, 21 hides it and frees its tiles, 20
     * shows it, and 25 sets depth and asks for a re-sort.
     */
    final void moveTo(int i, int value) {
        switch (i) {
            default:
                break;

            case 24: // '\030'
                type = -1;
                break;

            case 21: // '\025'
                hidden = true;
                GameCanvas.clearCollision(this);
                break;

            case 20: // '\024'
                hidden = false;
                break;

            case 22: // '\026'
                break;

            case 25: // '\031'
                layer = value;
                dirtyFlags |= 1;
                break;

            case 23: // '\027'
                break;
        }
    }

    /**
     * Maps a key code to one bit, with some codes sharing a bit: 1 and 8 both give 1024, which is
     * part of the up heading. Codes with no case give 0, so they have no effect.
     */
    private static int bitFor(int i) {
        switch (i) {
            default:
                return 0;

            case 6: // '\006'
                return 1;

            case 7: // '\007'
                return 2;

            case 3: // '\003'
            case 10: // '\n'
                return 4096;

            case 9: // '\t'
                return 8;

            case 4: // '\004'
            case 12: // '\f'
                return 8192;

            case 1: // '\001'
            case 8: // '\b'
                return 1024;

            case 13: // '\r'
                return 128;

            case 2: // '\002'
            case 14: // '\016'
                return 2048;

            case 11: // '\013'
                return 32;

            case 5: // '\005'
                return 16384;

            case 15: // '\017'
                return 512;

            case 18: // '\022'
                return 65536;

            case 16: // '\020'
                return 262144;

            case 17: // '\021'
                return 524288;

            case 19: // '\023'
                return 32768;
        }
    }

    // Distance estimate without a square root.
    static int distance(int i, int j, int k, int l) {
        // Equals the larger delta plus smaller squared times 110 / 256 / larger. Deltas 400 and
        // 300 give 400 + (90000 * 110 / 400 >> 8) = 400 + 96 = 496 against a true 500. The squared
        // term is worked out in long arithmetic.
        int i1 = i - k;
        int j1 = j - l;
        if (i1 < 0) {
            i1 = -i1;
        }
        if (j1 < 0) {
            j1 = -j1;
        }
        if (j1 >= i1) {
            if (j1 == 0) {
                return 0;
            } else {
                return j1 + (int) ((long) i1 * i1 * 110 / j1 >> 8);
            }
        }
        if (i1 == 0) {
            return 0;
        } else {
            return i1 + (int) ((long) j1 * j1 * 110 / i1 >> 8);
        }
    }

    /**
     * Both arrays are filled with -1, which marks empty slots for every item method.
     */
    public static void prepareAll() {
        itemQueue = new short[15];
        hotbarItems = new short[7];
        for (int i = 0; i < 15; i++) {
            itemQueue[i] = -1;
        }

        for (int j = 0; j < 7; j++) {
            hotbarItems[j] = -1;
        }

    }

    /**
     * Selects an item already held, or appends it at the first -1 slot and selects it. With all 15
     * slots full and no match, nothing changes.
     */
    public static void addItem(int i) {
        int j;
        for (j = 0; itemQueue[j] > -1; j++) {
            if (itemQueue[j] == i) {
                queueIndex = j;
                rebuildHotbar();
                return;
            }
            if (j + 1 >= 15) {
                return;
            }
        }

        itemQueue[j] = (short) i;
        queueIndex = j;
        rebuildHotbar();
    }

    /**
     * Shifts later items left over the removed one and selects index 0 again. When the id is not
     * present, j ends at 15 and nothing shifts.
     */
    public static void removeItem(int i) {
        int j;
        for (j = 0; j < 15 && itemQueue[j] != i; j++) ;
        for (int k = j; k < 14; k++) {
            itemQueue[k] = itemQueue[k + 1];
        }
        if (j < 15) {
            itemQueue[14] = -1;
        }

        queueIndex = 0;
        rebuildHotbar();
    }

    /**
     * Reports whether item i is in the queue.
     */
    public static boolean hasItem(int i) {
        for (int j = 0; j < 15; j++) {
            if (itemQueue[j] == i) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasNoItems() {
        for (int i = 0; i < 15; i++) {
            if (itemQueue[i] > -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lays out up to seven items around the selection: view[0] holds the current item, with next
     * and previous items outward. Queue [10, 11, 12, 13] with queueIndex 0 gives view[0] = 10,
     * view[1] = 11, view[6] = 13, view[2] = 12.
     */
    private static void rebuildHotbar() {
        for (int i = 0; i < 7; i++) {
            hotbarItems[i] = -1;
        }

        int j = 0;
        int k;
        while (true) {
            // Counts the items before the first -1 among the 15 slots, or takes 15 when none
            // of them is -1.
            if (j >= 15) {
                k = 15;
                break;
            }
            if (itemQueue[j] == -1) {
                k = j;
                break;
            }
            j++;
        }

        if (k == 0) {
            return;
        }
        hotbarItems[0] = itemQueue[queueIndex];
        if (k == 1) {
            return;
        }
        // Indices wrap modulo the item count, so the previous of index 0 is the last item.
        hotbarItems[1] = itemQueue[(queueIndex + 1) % k];
        if (k == 2) {
            return;
        }
        hotbarItems[6] = itemQueue[((queueIndex + k) - 1) % k];
        if (k == 3) {
            return;
        }
        hotbarItems[2] = itemQueue[(queueIndex + 2) % k];
        if (k == 4) {
            return;
        }
        hotbarItems[5] = itemQueue[((queueIndex + k) - 2) % k];
        if (k == 5) {
            return;
        }
        hotbarItems[3] = itemQueue[(queueIndex + 3) % k];
        if (k == 6) {
            return;
        } else {
            hotbarItems[4] = itemQueue[((queueIndex + k) - 3) % k];
            return;
        }
    }

    /**
     * Raises volume over time and fires event 9 when it reaches the threshold for level. It
     * does nothing while the current state byte is 152 or 155, in screenState 9, or when
     * GameCanvas.forceRedraw is false, which it is while a script runs.
     */
    public static void updateVolume() {
        int i = GameCanvas.scriptBytes[GameCanvas.scriptPos] & 0xff;
        if (i == 152 || i == 155)
            return;
        if (GameCanvas.screenState == 9)
            return;
        if (!GameCanvas.forceRedraw)
            return;
        // The pending sound 14 plays once, on the first active call.
        if (GameCanvas.cinematicStarted) {
            GameCanvas.cinematicStarted = false;
            GameCanvas.playSound(14);
        }
        // Each call adds 2 up to cursorTarget. Passing thresholds[19] (2000) pins both values there.
        if (points < cursorTarget) {
            points += 2;
            if (points > thresholds[19]) {
                points = thresholds[19];
                cursorTarget = thresholds[19];
            }
        }
        if (points > cursorTarget)
            points = cursorTarget;
        // volume is pinned at the current threshold, and event 9 fires again on each call until
        // level moves on.
        if (points >= thresholds[level] && level < 20) {
            points = thresholds[level];
            GameCanvas.setState(9);
        }
    }

    /**
     * Empties the meter and sets its maximum to 100. With budgetUsed now 0, the threshold is
     * cleared only when it was 0 or less.
     */
    public static void clearMessages() {
        budgetUsed = 0;
        gaugeValue = 0;
        budgetMax = 100;
        if (budgetUsed >= meterThreshold)
            meterThreshold = 0;
    }

    /**
     * Moves meter toward budgetUsed by 40 per 1024 ms without overshooting. A 50 ms frame moves
     * 1, and frames under 26 ms move 0.
     */
    public static void tickTimers() {
        if (gaugeValue < budgetUsed) {
            gaugeValue += (40 * GameCanvas.frameDelta) >> 10;
            if (gaugeValue > budgetUsed)
                gaugeValue = budgetUsed;
        } else if (gaugeValue > budgetUsed) {
            gaugeValue -= (40 * GameCanvas.frameDelta) >> 10;
            if (gaugeValue < budgetUsed)
                gaugeValue = budgetUsed;
        }
    }

    /**
     * Below the threshold the bar shrinks at 75 per 1024 ms until it hides. At or above it, the
     * bar grows to 50 plus half the percentage of the range above the threshold.
     */
    public static void updateMeterBar() {
        if (gaugeValue < meterThreshold) {
            if (!barVisible)
                return;
            barHeight -= (GameCanvas.frameDelta * 75) >> 10;
            if (barHeight < 0) {
                barHeight = 0;
                barVisible = false;
            }
        } else {
            barVisible = true;
            // Meter 75, threshold 50, max 100: 100 * 25 / 50 = 50, halved to 25, plus 50 gives a
            // target height of 75. max(1, ...) avoids dividing by zero when the max equals the
            // threshold.
            int j = 50 + ((100 * (gaugeValue - meterThreshold)) / Math.max(1, (budgetMax - meterThreshold)) >> 1);
            barHeight += (GameCanvas.frameDelta * 75) >> 10;
            if (barHeight > j)
                barHeight = j;
        }
    }

    /**
     * Must run before creating kind-4 actors that record their id, since refreshAll sets the
     * array to null.
     */
    public static void initRecentIds() {
        if (visibleList == null) {
            visibleList = new short[30];
        }
        for (int i = 0; i < 30; i++) {
            visibleList[i] = 0;
        }
        recentCount = 0;
    }

    /**
     * Picks recentCount / 5 random entries; 12 recorded ids give 2 picks. Picks that are not NPCs,
     * or that already have params[18] == 1, are retried.
     */
    public static void refreshAll() {
        int i = recentCount / 5;

        for (int j = 0; j < i; j++) {
            int k = GameCanvas.randomRange(0, recentCount);
            Actor a1 = findById(visibleList[k]);

            if (a1.type != 4) {
                j--;

                continue;
            }

            if (a1.params[18] == 1) {
                j--;

                continue;
            }
            // params[18] is set to 1 when it names a kind-3 or kind-5 actor or an id in
            // GameState.keepIds. Other picks still use up one of the picks.
            Actor a2 = findById(a1.params[18]);

            if (a2 == null || a2.type != 3 && a2.type != 5) {
                int l = a1.params[18];
                boolean flag = false;

                for (int i1 = 0; i1 < keepIds.length; i1++) {
                    if (l == keepIds[i1]) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    continue;
                }
            }
            a1.params[18] = 1;
        }

        // Drops the array. Creating a recording NPC afterwards needs initRecentIds first.
        visibleList = null;
        recentCount = 0;
    }

    public static void clearScene() {
        bubbleTimer = -1;
    }

    /**
     * Counts the bubble down by frameTime and, while time is left and a quest is active, draws
     * that quest's icon 42 pixels above the actor.
     */
    public final void drawBubble() {
        if (bubbleTimer >= 0) {
            bubbleTimer -= GameCanvas.frameDelta;
            if (GameCanvas.activeAction >= 0)
                if (bubbleTimer >= 0)
                    GameCanvas.spriteSheets[9].drawFrame(GameCanvas.screenGraphics, GameCanvas.actionQueue[GameCanvas.activeAction][0] + 1, x, y - 42, 0, 0, 0);
        }
    }

    /**
     * Bit set of held items. flag true takes ids below 100 as bit id; flag false takes ids of 100
     * or more as bit id % 100. With ids 3 and 205 that gives 8 and 32.
     */
    public static int getStat(boolean flag) {
        int i = 0;
        for (int j = 0; j < 15; j++) {
            if (itemQueue[j] == -1)
                continue;
            if (flag ? itemQueue[j] < 100 : itemQueue[j] >= 100) {
                int k = flag ? itemQueue[j] : itemQueue[j] % 100;
                i |= 1 << k;
            }
        }

        return i;
    }

    /**
     * Reverse of getStat for bits 0 to 29. Without flag, bit j becomes item j + 100 * (stageId -
     * 10): in stage 12, bit 4 adds item 204.
     */
    public static void addItems(int i, boolean flag) {
        for (int j = 0; j < 30; j++) {
            if ((i >> j & 1) == 1)
                addItem(flag ? j : j + 100 * (GameCanvas.stage - 11 + 1));
        }

    }

    /**
     * Marks all five pending slots empty with -1.
     */
    public static void activateAll() {
        for (int i = 0; i < 5; i++) {
            pendingSlots[i] = -1;
        }

    }

    /**
     * Turns selected states into 0 for a given body and returns every other state unchanged. Body
     * 1, for example, maps states 1 and 2 to 0.
     */
    public static int variantIndex(int i, int j) {
        switch (i) {
            default:
                return j;
            case 0:
                switch (j) {
                    case 2:
                        return 0;
                }
                return j;
            case 1:
                switch (j) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                }
                return j;
            case 2:
                switch (j) {
                    case 1:
                        return 0;
                }
                return j;
            case 3:
                switch (j) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                }
                return j;
            case 4:
                switch (j) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                }
                return j;
            case 5:
                switch (j) {
                    case 1:
                        return 0;
                }
                return j;
            case 6:
                switch (j) {
                    case 1:
                        return 0;
                }
                return j;
            case 7:
                switch (j) {
                    case 2:
                        return 0;
                }
                return j;
            case 8:
                switch (j) {
                    case 1:
                        return 0;
                }
                return j;
            case 9:
                return j;
            case 10:
                switch (j) {
                    case 1:
                        return 0;
                }
                return j;
            case 11:
                switch (j) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                }
                return j;
            case 12:
                switch (j) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                }
                return j;
            case 13:
                break;
        }
        return j;
    }

    /**
     * Per-body part substitution; pairs with no case come back unchanged. typeIndex(5, 33) is 19,
     * and typeIndex(2, 45) is 41.
     */
    public static int typeIndex(int i, int j) {
        switch (i) {
            default:
                return j;
            case 4:
                switch (j) {
                    case 7:
                        return 1;
                    case 8:
                        return 1;
                }
                return j;
            case 6:
                switch (j) {
                    case 2:
                        return 0;
                }
                return j;
            case 2:
                switch (j) {
                    default:
                        return j;
                    case 8:
                        return 3;
                    case 26:
                        return 25;
                    case 22:
                        return 17;
                    case 23:
                        return 20;
                    case 38:
                        return 11;
                    case 49:
                        return 12;
                    case 47:
                        return 0;
                    case 27:
                        return 0;
                    case 28:
                        return 1;
                    case 29:
                        return 2;
                    case 48:
                        return 0;
                    case 35:
                        return 3;
                    case 30:
                        return 3;
                    case 31:
                        return 4;
                    case 32:
                        return 5;
                    case 33:
                        return 6;
                    case 34:
                        return 7;
                    case 37:
                        return 10;
                    case 36:
                        return 9;
                    case 46:
                        return 42;
                    case 45:
                        return 41;
                }
            case 3:
                switch (j) {
                    case 51:
                        return 10;
                    case 50:
                        return 8;
                    case 28:
                        return 12;
                    case 49:
                        return 45;
                    case 29:
                        return 1;
                    case 30:
                        return 2;
                    case 31:
                        return 3;
                    case 32:
                        return 4;
                    case 33:
                        return 5;
                    case 34:
                        return 6;
                    case 35:
                        return 7;
                    case 36:
                        return 8;
                    case 37:
                        return 9;
                    case 38:
                        return 10;
                    case 47:
                        return 45;
                    case 27:
                        return 0;
                    case 48:
                        return 46;
                    case 39:
                        return 11;
                    case 52:
                        return 13;
                    case 53:
                        return 14;
                }
                return j;
            case 5:
                switch (j) {
                    case 21:
                        return 0;
                    case 22:
                        return 1;
                    case 23:
                        return 2;
                    case 24:
                        return 3;
                    case 25:
                        return 4;
                    case 26:
                        return 5;
                    case 27:
                        return 6;
                    case 28:
                        return 7;
                    case 29:
                        return 8;
                    case 30:
                        return 9;
                    case 31:
                        return 10;
                    case 32:
                        return 11;
                    case 33:
                        return 19;
                }
                return j;
        }
    }

    /**
     * Group holding part j of body i, as used by setGroup and by prepareEffect's grouping. Bodies
     * other than 2 to 6 always give group 0; mapCode(3, 30) is 1.
     */
    public static int mapCode(int i, int j) {
        switch (i) {
            default:
                return 0;
            case 2:
                switch (j) {
                    case 0:
                    case 27:
                    case 39:
                    case 40:
                    case 41:
                    case 45:
                    case 47:
                    case 48:
                        return 0;
                    case 1:
                    case 14:
                    case 28:
                        return 1;
                    case 2:
                    case 15:
                    case 16:
                    case 29:
                        return 2;
                    case 3:
                    case 5:
                    case 9:
                    case 17:
                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 30:
                    case 32:
                    case 34:
                    case 36:
                        return 5;
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 31:
                    case 33:
                    case 35:
                    case 37:
                        return 6;
                    case 11:
                    case 38:
                    case 42:
                    case 46:
                        return 3;
                    case 12:
                    case 13:
                    case 43:
                    case 44:
                    case 49:
                        return 4;
                    default:
                        return 0;
                }
            case 3:
                switch (j) {
                    case 0:
                    case 27:
                    case 45:
                    case 47:
                    case 49:
                        return 8;
                    case 1:
                    case 15:
                    case 29:
                        return 0;
                    case 2:
                    case 16:
                    case 17:
                    case 30:
                        return 1;
                    case 3:
                    case 18:
                    case 31:
                        return 2;
                    case 4:
                    case 19:
                    case 32:
                        return 3;
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 33:
                    case 35:
                    case 37:
                    case 39:
                    case 50:
                        return 4;
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 23:
                    case 25:
                    case 34:
                    case 36:
                    case 38:
                    case 51:
                        return 5;
                    case 12:
                    case 28:
                    case 46:
                    case 48:
                        return 7;
                    case 13:
                    case 14:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 52:
                    case 53:
                        return 6;
                    default:
                        return 0;
                }
            case 4:
                switch (j) {
                    case 0:
                    case 4:
                        return 0;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return 1;
                    default:
                        return 0;
                }
            case 5:
                switch (j) {
                    case 0:
                    case 14:
                    case 21:
                        return 1;
                    case 1:
                    case 15:
                    case 22:
                        return 2;
                    default:
                        return 0;
                }
            case 6:
                switch (j) {
                    case 0:
                    case 2:
                        return 1;
                    case 1:
                        return 0;
                    default:
                        return 0;
                }
        }
    }

    private static int hitRadiusFor(int i) {
        switch (i) {
            case 0:
            case 1:
            default:
                return 1;

            case 4: // '\004'
                return 3;

            case 5: // '\005'
                return 7;

            case 2: // '\002'
                return 63;

            case 6: // '\006'
                return 3;

            case 3: // '\003'
                return 255;
        }
    }

    /**
     * A null owner is ignored. Otherwise the camera follows it at once, in moveState 1.
     */
    public final void engage(Actor actor) {
        if (actor != null) {
            target = actor;
            moveState = 1;
        }
    }

    /**
     * Camera for a kind-13 actor. It centres on the owner, keeps inside the active zone and map,
     * eases out jumps, then scrolls every layer of the room to posX, posY.
     */
    public final void updateCamera() {
        if (paused) {
            return;
        }
        if (target != null) {
            // screenState 2 centres on the owner with no zone clamp and no easing. When the result
            // goes negative, the layers are not scrolled this frame.
            if (GameCanvas.screenState == 2) {
                if (!freeCamera && target.id == -1) {
                    posX = target.posX - toFixed(GameCanvas.screenWidth >> 1);
                    posY = target.posY - toFixed(GameCanvas.screenHeight >> 1);
                } else {
                    posX = target.posX - toFixed(GameCanvas.screenWidth >> 1);
                    posY = target.posY - toFixed(GameCanvas.screenHeight >> 1);
                    if (target.id == GameCanvas.player.id) {
                        posY -= toFixed(0);
                    }
                }
                if (posX < 0 || posY < 0) {
                    return;
                }
                for (int i = 0; i < GameCanvas.mapLayerCounts[GameCanvas.mapIndex]; i++) {
                    if (!layersFrozen) {
                        scrollLayer(i, GameCanvas.fixedToInt(posX), GameCanvas.fixedToInt(posY));
                    }
                }
                return;
            }
            int i = 0;
            int j = 0;
            int oldx = GameCanvas.fixedToInt(posX) + offsetX;
            int oldy = GameCanvas.fixedToInt(posY) + offsetY;

            // Centres on the target.
            posX = target.posX - toFixed(GameCanvas.screenWidth >> 1);
            posY = target.posY - toFixed(GameCanvas.screenHeight >> 1);
            if (target == GameCanvas.player) {
                posY -= toFixed(0);
            }
            posX -= toFixed(0);
            posY -= toFixed(0);

            clampCamera();

            posX += toFixed(0);
            posY += toFixed(0);

            int elapsed = GameCanvas.frameDelta;
            // In state 0 the decay equals the whole offset, so the lag is cleared in the same
            // call.
            switch (moveState) {
                case 0: // '\0'
                    offsetX = offsetX + GameCanvas.fixedToInt(posX) - oldx;
                    offsetY += (GameCanvas.fixedToInt(posY)) - oldy;

                    if (moveTimer >= 0 && moveTimer < 0) {
                        int divisor = 0 - moveTimer > 0 ? 0 - moveTimer : 1;
                        i = (elapsed * Math.abs(0 - GameCanvas.fixedToInt(posX))) / divisor;
                        j = (elapsed * Math.abs(0 - GameCanvas.fixedToInt(posY))) / divisor;
                    } else {
                        i = Math.abs(offsetX);
                        j = Math.abs(offsetY);
                    }
                    moveTimer += elapsed;
                    if ((offsetX == 0 && offsetY == 0) || moveTimer >= 0) {
                        moveState = 1;
                    }
                    break;

                case 1: // '\001'
                    // State 1 decays 2 pixels across and 3 down per 70 ms; a 30 ms frame gives 0
                    // and 1.
                    i = (2 * elapsed) / 70;
                    j = (3 * elapsed) / 70;
                    break;
            }
            if (offsetY > 0) {
                offsetY = offsetY - j > 0 ? offsetY - j : 0;
            }
            if (offsetY < 0) {
                offsetY = offsetY + j < 0 ? offsetY + j : 0;
            }
            if (offsetX > 0) {
                offsetX = offsetX - i > 0 ? offsetX - i : 0;
            }
            if (offsetX < 0) {
                offsetX = offsetX + i < 0 ? offsetX + i : 0;
            }
            posX -= toFixed(offsetX);
            posY -= toFixed(offsetY);
            if (shakeTicks > 0) {
                shakeTicks--;
                shakeX = toFixed(GameCanvas.randomRange(0, 0));
                shakeY = toFixed(GameCanvas.randomRange(0, 0));
            } else {
                shakeX = 0;
                shakeY = 0;
            }
            posX += shakeX;
            posY += shakeY;
            if (moveState == 1) {
                clampCamera();
            }
            // Final clamp: x to 0..mapWidth - screenWidth, y from 0 at the top.
            if (posX < 0) {
                posX = 0;
            }
            if (posX + toFixed(GameCanvas.screenWidth) > toFixed(mapWidth(0))) {
                posX = toFixed(mapWidth(0) - GameCanvas.screenWidth);
            }
            if (posY < 0) {
                posY = 0;
            }
            if (posY + toFixed(GameCanvas.screenHeight) > toFixed(mapHeight(0))) {
                posY = toFixed(mapHeight(0) - GameCanvas.screenHeight);
            }
        }
        // Scroll failures are appended to GameCanvas.errorLog instead of stopping the frame.
        for (int k = 0; k < GameCanvas.mapLayerCounts[GameCanvas.mapIndex]; k++) {
            try {
                if (!layersFrozen) {
                    scrollLayer(k, GameCanvas.fixedToInt(posX), GameCanvas.fixedToInt(posY));
                }
            } catch (Exception exception) {
                GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append(" ").append(exception).toString();
            }
        }

    }

    /**
     * Sets fixed margins with only a 24-pixel bottom. The array must have been allocated by
     * creating a kind-13 actor.
     */
    public static void resetView(int i, int j, int k, int l) {
        cameraMargins[0] = 0;
        cameraMargins[1] = 0;
        cameraMargins[2] = 0;
        cameraMargins[3] = 24;
    }

    /**
     * Keeps the view inside the active zone's rectangle. An inactive zone (params[10] == 0) is
     * replaced by GameState.fallbackZone, which is written back; -1 means no clamp.
     */
    private void clampCamera() {
        if (cameraZone != -1) {
            if (zones[cameraZone].params[10] == 0) {
                if ((cameraZone = fallbackZone) == -1)
                    return;
            }
            int i = GameCanvas.fixedToInt(zones[cameraZone].posX) + zones[cameraZone].params[2];
            int i1 = GameCanvas.fixedToInt(zones[cameraZone].posY) + zones[cameraZone].params[3] - cameraMargins[1];
            int j1 = zones[cameraZone].params[0];
            int k1 = zones[cameraZone].params[1] + cameraMargins[1];
            int j = GameCanvas.screenWidth - cameraMargins[2];
            int k = GameCanvas.screenHeight - cameraMargins[3];
            // On an axis where the view is at least as large as the zone, the view is centred on
            // the zone: zone top 100, height 80, view 120 gives 100 + (-40 >> 1) = 80.
            if (k >= k1) {
                posY = toFixed(i1 + (k1 - k >> 1));
            } else if (posY < toFixed(i1)) {
                posY = toFixed(i1);
            } else if (posY + toFixed(k) > toFixed(i1 + k1)) {
                posY = toFixed((i1 + k1) - k);
            }
            if (j >= j1) {
                posX = toFixed(i + (j1 - j >> 1));
            } else if (posX < toFixed(i)) {
                posX = toFixed(i);
            } else if (posX + toFixed(j) > toFixed(i + j1)) {
                posX = toFixed((i + j1) - j);
            }
        }
    }

    /**
     * Slot for each interactable kind; -1 means no slot. The order matters because lower slots are
     * tried first when the player interacts.
     */
    private static int slotForKind(int i) {
        switch (i) {
            default:
                return -1;

            case 17: // '\021'
                return 4;

            case 16: // '\020'
                return 5;

            case 26: // '\032'
                return 2;

            case 56: // '8'
                return 6;

            case 6: // '\006'
                return 7;

            case 4: // '\004'
                return 3;

            case 55: // '7'
                return 0;
        }
    }

    /**
     * Inverse of slotForKind, except that slot 1 maps to kind 22, which slotForKind never assigns,
     * so the scan never fills slot 1.
     */
    public static final int getUnitType(int i) {
        switch (i) {
            case 0:
                return 55;
            case 1:
                return 22;
            case 2:
                return 26;
            case 3:
                return 4;
            case 4:
                return 17;
            case 5:
                return 16;
            case 6:
                return 56;
            case 7:
                return 6;
        }
        return -1;
    }

    /**
     * Sets the player's mode and adjusts speed. The animation is reapplied only when the mode
     * changes or heading differs from lastHeading. Mode 3 leaves lastHeading alone so the turn
     * drift can use it.
     */
    static void setMode(int i, Actor actor) {
        if (moveMode != i || (lastHeading & lastAction) == 0) {
            moveMode = i;
            if (i != 3)
                lastHeading = lastAction;
            if (actor.widget != null)
                applySpriteFrame(actor.widget);
        }
        int j = Math.min(75, GameCanvas.frameDelta);
        // Speed cap. At a 70 ms frame each mode-1 call adds toFixed(210) / 4900, about half of
        // toFixed(6) / 70, so top speed comes after roughly two such frames.
        int k = (toFixed(6)) / 70;
        switch (moveMode) {
            default:
                break;

            case 6: // '\006'
            case 0: // '\0'
                stateTicks = 0;
                speed = 0;
                break;

            case 1: // '\001'
                speed += toFixed(j * 3) / 4900;
                if (speed > k) {
                    speed = k;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                stateTicks = 0;
                speed -= toFixed(j * 3) / 4900;
                if (speed < 0) {
                    speed = 0;
                }
                break;
        }
    }

    private static void setHeading(int i) {
        lastAction = i;
    }

    /**
     * Animation index is the direction (0 up, 1 down, 2 left, 3 right) plus an offset for the
     * mode. Walking left in mode 1 gives 6, and mode 4 plays 12 to 15 once.
     */
    static void applySpriteFrame(Widget menu) {
        int i = 0;
        int j = -1;
        if (moveMode != 3)
            lastHeading = lastAction;
        switch (lastAction) {
            case 1028:
                i = 0;
                break;
            case 2304:
                i = 1;
                break;
            case 4242:
                i = 2;
                break;
            case 8776:
                i = 3;
                break;
        }
        switch (moveMode) {
            case 1:
            case 6:
                i += 4;
                break;
            case 3:
                i += 16;
                break;
            case 4:
                j = 1;
                i += 12;
                break;
        }
        // The animation is set only when it differs, exists in the loaded set, and no cutscene is
        // running.
        if (i != menu.animation) {
            if (menu.sprite == null || i < menu.sprite.animationCount()) {
                if (!GameCanvas.cutsceneActive) {
                    menu.setAnimation(i, j);
                }
            }
        }
    }

    /**
     * Uses the static player heading, not a1's own. True when a2 lies strictly further along that
     * heading than a1.
     */
    public static final boolean canReach(Actor a1, Actor a2) {
        switch (lastAction) {
            case 1028:
                if (a1.posY > a2.posY) {
                    return true;
                }
                break;
            case 2304:
                if (a1.posY < a2.posY) {
                    return true;
                }
                break;
            case 4242:
                if (a1.posX > a2.posX) {
                    return true;
                }
                break;
            case 8776:
                if (a1.posX < a2.posX) {
                    return true;
                }
        }
        return false;
    }

    /**
     * The vertical test runs first: any target above gives up; otherwise left, down and right in
     * that order. Equal positions keep the heading.
     */
    private static void faceToward(Actor a1, Actor a2) {
        if (a1.posY > a2.posY) {
            int i = 1028;
            lastAction = i;
        } else if (a1.posX > a2.posX) {
            int i = 4242;
            lastAction = i;
        } else if (a1.posY < a2.posY) {
            int i = 2304;
            lastAction = i;
        } else if (a1.posX < a2.posX) {
            int i = 8776;
            lastAction = i;
        }
        applySpriteFrame(a1.widget);
    }

    /**
     * Moves the actor to the pixel position saved in params[5] and params[6].
     */
    public final void placeAtSaved() {
        posX = toFixed(params[5]);
        posY = toFixed(params[6]);
    }

    /**
     * Ignores a repeat of the current state. Keeps the previous state in params[26]; entering
     * state 0 plays the idle animation for direction params[12].
     */
    public final void setMode(int i) {
        if (params[9] == i)
            return;
        switch (i) {
            default:
                break;

            case 0:
                playAnim(0 + params[12], -1);
                break;
        }
        params[26] = params[9];
        params[9] = i;
    }

    /**
     * Moves the actor to the pixel position in params[10] and params[11], the same cell
     * used as the walk target.
     */
    public final void placeAtStart() {
        posX = toFixed(params[10]);
        posY = toFixed(params[11]);
    }

    /**
     * Makes the NPC face the player's opposite direction: a player heading up sets NPC animation
     * 1, which matches the walk direction code for increasing y.
     */
    private void faceHeading() {
        int i = 0;
        switch (lastAction) {
            case 1028:
                i = 1;
                break;
            case 2304:
                i = 0;
                break;
            case 4242:
                i = 3;
                break;
            case 8776:
                i = 2;
                break;
        }
        widget.setAnimation(i, -1);
    }

    /**
     * The loop argument is not forwarded; the animation always loops (-1).
     */
    private void playAnim(int i, int j) {
        widget.setAnimation(i, -1);
    }

    public final int getRange() {
        if (type == 15)
            return params[3];
        else
            return params[3];
    }

    /**
     * Runs one of the scripts in params[1..12]. Mode 0 picks at random among the leading
     * non-zero ids, or by the last selected NPC's id modulo that count. Other modes read a value
     * and use the highest non-zero script at or below it.
     */
    public final void playIntro() {
        if (params[0] == 0) {
            int i = 0;
            for (int l = 1; l < 13 && params[l] != 0; l++) {
                i++;
            }

            int j = GameCanvas.randomRange(0, i);
            // Script ids 7, 8, 9 with NPC id 10 selected give 10 % 3 = 1, so params[2] runs.
            if (lastSelected != null && lastSelected.type == 4) {
                j = lastSelected.id % i;
            }
            GameCanvas.runCommand(116, params[j + 1], -1, -1, -1);
            return;
        }
        int k = 0;
        switch (params[0]) {
            default:
                break;

            case 3: // '\003'
                k = counters[0];
                break;

            case 4: // '\004'
                k = counters[1];
                break;

            case 5: // '\005'
                k = counters[2];
                break;

            case 6: // '\006'
                k = counters[3];
                break;

            case 7: // '\007'
                k = counters[4];
                break;

            case 8: // '\b'
                k = counters[5];
                break;

            case 9: // '\t'
                k = counters[6];
                break;

            case 11: // '\013'
                k = counters[7];
                break;

            case 12: // '\f'
                k = counters[8];
                break;

            case 13: // '\r'
                k = counters[9];
                break;

            case 14: // '\016'
                k = counters[10];
                break;

            case 15: // '\017'
                k = counters[11];
                break;

            case 16: // '\020'
                k = counters[12];
                break;

            case 17: // '\021'
                k = counters[13];
                break;

            case 18: // '\022'
                k = counters[14];
                break;

            case 19: // '\023'
                k = GameCanvas.stage - 11 + 1;
                break;

            case 20: // '\024'
                k = 1;
                break;

            case 21: // '\025'
                k = counters[15];
                break;

            case 22: // '\026'
                k = counters[16];
                break;

            case 2: // '\002'
                k = mode;
                break;

            case 1: // '\001'
                k = choiceValue;
                break;

            case 0: // '\0'
                k = GameCanvas.randomRange(0, 100);
                break;
        }
        // Steps down from k past empty slots. A negative value, or no non-zero slot at or below
        // it, dispatches nothing.
        for (; k >= 0; ) {
            if (params[k + 1] == 0) {
                k--;

                continue;
            }
            // In stage 15, actor 675 always runs params[1] while a script is active.
            if (GameCanvas.stage == 15 && id == 675 && GameCanvas.busyCount != 0)
                k = 0;
            GameCanvas.runCommand(116, params[k + 1], -1, -1, -1);
            break;
        }

    }

    /**
     * Compares the source value from params[0] with params[2] using operator params[1]
     * (0 equal, 1 not equal, 2 less, 3 greater). True runs params[3] and false runs
     * params[4]. With operator 2, limit 5 and value 3, params[3] runs.
     */
    public final void playOutro() {
        int i = 0;
        int j = params[1];
        int k = params[2];
        int l = params[3];
        int i1 = params[4];
        int j1 = 0;
        switch (params[0]) {
            default:
                break;

            case 3: // '\003'
                i = counters[0];
                break;

            case 4: // '\004'
                i = counters[1];
                break;

            case 5: // '\005'
                i = counters[2];
                break;

            case 6: // '\006'
                i = counters[3];
                break;

            case 7: // '\007'
                i = counters[4];
                break;

            case 8: // '\b'
                i = counters[5];
                break;

            case 9: // '\t'
                i = counters[6];
                break;

            case 11: // '\013'
                i = counters[7];
                break;

            case 12: // '\f'
                i = counters[8];
                break;

            case 13: // '\r'
                i = counters[9];
                break;

            case 14: // '\016'
                i = counters[10];
                break;

            case 15: // '\017'
                i = counters[11];
                break;

            case 16: // '\020'
                i = counters[12];
                break;

            case 17: // '\021'
                i = counters[13];
                break;

            case 18: // '\022'
                i = counters[14];
                break;

            case 19: // '\023'
                i = GameCanvas.stage - 11 + 1;
                break;

            case 20: // '\024'
                i = 1;
                break;

            case 21: // '\025'
                i = counters[15];
                break;

            case 22: // '\026'
                i = counters[16];
                break;

            case 10: // '\n'
                // Source 10 reads the flag bit numbered by params[5].
                int bit = params[5];
                i = (GameCanvas.bgColor >> bit) & 1;
                break;

            case 2: // '\002'
                i = mode;
                break;

            case 1: // '\001'
                i = choiceValue;
                break;

            case 0: // '\0'
                i = GameCanvas.randomRange(0, 100);
                break;
        }
        switch (j) {
            default:
                break;

            case 0: // '\0'
                if (i == k)
                    j1 = l;
                else
                    j1 = i1;
                break;

            case 1: // '\001'
                if (i != k)
                    j1 = l;
                else
                    j1 = i1;
                break;

            case 2: // '\002'
                if (i < k)
                    j1 = l;
                else
                    j1 = i1;
                break;

            case 3: // '\003'
                if (i > k)
                    j1 = l;
                else
                    j1 = i1;
                break;
        }
        // A selected script id of 0 means nothing is dispatched.
        if (j1 != 0) {
            GameCanvas.runCommand(116, j1, -1, -1, -1);
        }
    }

    /**
     * Returns bit i of GameState.flagBits as 0 or 1.
     */
    public static int skillState(int i) {
        return GameCanvas.bgColor >> i & 1;
    }

    /**
     * Near box: within 30 units horizontally, and up to 40 units when the actor is below the
     * player or 45 when it is above.
     */
    private boolean isNearPlayer() {
        if ((posX - GameCanvas.player.posX < 0 ? -(posX - GameCanvas.player.posX) : posX - GameCanvas.player.posX) > toFixed(30)) {
            return false;
        }
        if (posY > GameCanvas.player.posY) {
            if (posY - GameCanvas.player.posY > toFixed(40)) {
                return false;
            }
        } else if (GameCanvas.player.posY - posY > toFixed(45)) {
            return false;
        }
        return true;
    }

    /**
     * Starts phase 1: plays params[0] once and frees the blocker's tiles so the player can
     * pass.
     */
    public final void open() {
        GameCanvas.playSound(-1);
        params[5] = 1;
        widget.setAnimation(params[0], 1);
        GameCanvas.clearCollision(this);
    }

    /**
     * Starts phase 2 by playing params[1] once; update returns to phase 0 when it ends.
     */
    public final void close() {
        params[5] = 2;
        widget.setAnimation(params[1], 1);
    }

    /**
     * Arms a trigger: exits set params[9] to 1, zones set params[4] to 1, and timers set
     * params[4] to -1, which stops their countdown.
     */
    static void reset(Actor a1) {
        if (a1 == null) {
            return;
        }
        Actor a2;
        switch (a1.type) {
            default:
                break;

            case 56: // '8'
                a2 = a1;
                if (a1 != null) {
                    a2.params[9] = 1;
                }
                break;

            case 54: // '6'
                a2 = a1;
                if (a1 != null) {
                    a2.params[4] = -1;
                }
                break;

            case 53: // '5'
                a2 = a1;
                if (a1 != null) {
                    a2.params[4] = 1;
                }
                break;
        }
    }

    /**
     * Per-frame check for exits, zones and timers. While a script runs, only a fixed set of ids,
     * some only in certain stages, keeps working; nothing runs in screenState 2.
     */
    static void step(Actor a1) {
        if (a1 == null) {
            return;
        }
        if (GameCanvas.busyCount != 0) {
            if (a1.id != 10201 && a1.id != 10202 && a1.id != 10203 && a1.id != 10204 && a1.id != 10299 && a1.id != 10300) {
                if (GameCanvas.stage != 11 || a1.id != 283) {
                    if (GameCanvas.stage != 12 || a1.id != 701) {
                        if (GameCanvas.stage != 13 || a1.id != 701) {
                            if (GameCanvas.stage != 15 || a1.id != 711) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        if (GameCanvas.screenState == 2) {
            return;
        }
        Actor a2;
        switch (a1.type) {
            default:
                break;

            case 53: // '5'
            case 56: // '8'
                a2 = a1;
                if (a1 != null && menuState == 0) {
                    // Only active entries (params[0] == 1) are checked.
                    if (a2.type != 53 || a2.params[0] != 1)
                        if (a2.type != 56 || a2.params[0] != 1)
                            return;
                    int i;
                    int j;
                    int k;
                    if (a2.type == 56) {
                        i = a2.params[1];
                        j = a2.params[2];
                        k = a2.params[9];
                    } else {
                        i = a2.params[1];
                        j = a2.params[2];
                        k = a2.params[4];
                    }
                    int l = GameCanvas.fixedToInt(GameCanvas.player.posX);
                    int i1 = GameCanvas.fixedToInt(GameCanvas.player.posY);
                    int j1 = GameCanvas.fixedToInt(a2.posX);
                    int k1 = GameCanvas.fixedToInt(a2.posY);
                    // Player pixel inside the rectangle at the trigger's position, params[1]
                    // wide and params[2] high.
                    boolean flag = i1 >= k1 && k1 + j > i1 && l >= j1 && j1 + i > l;
                    boolean flag1 = false;
                    if (k == 1)
                        flag1 = true;
                    // Fires only when armed and the player is inside. An exit starts the stage in
                    // params[3], where -1 means the current room, written back; a zone runs
                    // script params[3] when it is 0 or more.
                    if (flag1 && flag) {
                        if (a2.type == 56) {
                            if (a2.params[3] == -1)
                                a2.params[3] = GameCanvas.mapIndex;
                            GameCanvas.enterState(a2.params[3], a2.params[4], a2.params[5], -1, 0, 0);
                        } else if (a2.params[3] >= 0)
                            GameCanvas.runCommand(116, a2.params[3], -1, -1, -1);
                    }
                    // The arm flag becomes 0 while the player is inside and 1 once outside, so
                    // each entry fires once.
                    if (a2.type == 56)
                        a2.params[9] = !flag ? 1 : 0;
                    else
                        a2.params[4] = !flag ? 1 : 0;
                }
                break;

            // Counts params[4] down by frameTime. At 0 or below it stops, turns itself off and
            // runs params[2] when that is 0 or more.
            case 54: // '6'
                a2 = a1;
                if (a1 != null && a2.params[0] == 1 && a2.params[4] >= 0) {
                    a2.params[4] -= GameCanvas.frameDelta;
                    if (a2.params[4] <= 0) {
                        a2.params[4] = -1;
                        a2.params[0] = 0;
                        if (a2.params[2] >= 0) {
                            GameCanvas.runCommand(116, a2.params[2], -1, -1, -1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Starts a timer: params[1] is seconds, so 3 gives 3000 ms in params[4].
     */
    static void trigger(Actor a1) {
        if (a1 == null) {
            return;
        } else {
            a1.params[0] = 1;
            a1.params[4] = a1.params[1] * 1000;

            return;
        }
    }

    /**
     * Creates into list 1, which the neighbor scan and startAll use.
     */
    public static Actor create(int[] ai) {
        return create(1, ai);
    }

    /**
     * Builds an actor from a record laid out as kind, id, x, y, then per-kind fields, and links it
     * into list i. Unknown kinds become -1 and are removed on their first update. Creating a
     * recording NPC needs initRecentIds, and any marked sprite needs allocArrays.
     */
    public static Actor create(int i, int[] ai) {
        Actor a1 = new Actor();
        Actor a2 = a1;
        a2.type = ai[0];
        a2.id = ai[1];
        a2.posX = toFixed(ai[2]);
        a2.posY = toFixed(ai[3]);
        a2.spriteIndex = -1;
        a2.groupId = -1;
        switch (a2.type) {
            default:
                a2.type = -1;
                break;

            case 53: // '5'
                // A record flagged off becomes a kind -1 placeholder, linked without attributes
                // and removed on its first update.
                if (ai[8] == 1) {
                    a2.type = -1;
                    addToLayer(a1, i);
                    return a1;
                }
                a2.params = new int[5];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                break;

            case 54: // '6'
                a2.params = new int[5];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                break;

            case 20: // '\024'
                a2.params = new int[17];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.params[4] = ai[8];
                a2.params[5] = ai[9];
                a2.params[6] = ai[10];
                a2.params[7] = ai[11];
                a2.params[8] = ai[12];
                a2.params[9] = ai[13];
                a2.params[10] = ai[14];
                a2.params[11] = ai[15];
                a2.params[12] = ai[16];
                a2.params[13] = ai[17];
                a2.params[14] = ai[18];
                a2.params[15] = ai[19];
                a2.params[16] = ai[20];
                break;

            case 1: // '\001'
            case 21: // '\025'
                break;

            case 5: // '\005'
                a2.params = new int[6];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.params[4] = ai[8];
                a2.params[5] = ai[9];
                break;

            case 52: // '4'
                a2.params = new int[11];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.params[4] = ai[8];
                a2.params[5] = ai[9];
                a2.params[6] = ai[10];
                a2.params[7] = ai[11];
                a2.params[8] = ai[12];
                a2.params[9] = ai[13];
                a2.params[10] = ai[14];
                break;

            case 56: // '8'
                a2.params = new int[10];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.params[4] = ai[8];
                a2.params[5] = ai[9];
                a2.params[6] = ai[10];
                a2.params[7] = ai[11];
                a2.params[8] = ai[12];
                break;

            case 55: // '7'
                a2.params = new int[6];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.params[4] = ai[8];
                a2.params[5] = ai[9];
                break;

            case 16: // '\020'
                if (ai[13] == 1) {
                    a2.type = -1;
                    addToLayer(a1, i);
                    return a1;
                }
                a2.spriteIndex = ai[5];
                a2.layer = ai[8];
                a2.hidden = ai[4] == 0;
                a2.params = new int[7];
                a2.params[0] = ai[6];
                a2.params[1] = ai[7];
                // Ids above 10000 get 10000 added to their script id, which the neighbor scan
                // tests for. Id 10500 with script 7 stores 10007.
                a2.params[2] = ai[9] + (a2.id <= 10000 ? 0 : 10000);
                a2.params[3] = ai[10];
                a2.params[4] = ai[11];
                a2.params[5] = ai[12];
                a2.params[6] = ai[14];
                // Depth over 100 forces params[6] to 1.
                if (a2.layer > 100)
                    a2.params[6] = 1;
                // Shifting posY down by params[4] makes the sort key use the base, and drawing
                // subtracts it again.
                a2.posY += toFixed(a2.params[4]);
                break;

            case 23: // '\027'
                a2.params = new int[1];
                a2.params[0] = ai[4];
                a2.layer = 1000;
                break;

            case 51: // '3'
                a2.params = new int[2];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.hidden = false;
                a2.layer = 100;
                break;

            case 19: // '\023'
                a2.params = new int[2];
                a2.params[1] = ai[5];
                a2.params[0] = ai[4];
                break;

            case 13: // '\r'
                a2.layer = 100;
                // Margins are allocated here, so only areas with a kind-13 actor may clamp the
                // camera.
                cameraMargins = new int[4];
                a2.engage(GameCanvas.player);
                break;

            case 17: // '\021'
                if (ai[13] == 1) {
                    a2.type = -1;
                    addToLayer(a1, i);
                    return a1;
                }
                a2.layer = ai[8];
                a2.spriteIndex = ai[5];
                a2.animId = ai[6];
                a2.hidden = ai[4] == 0;
                a2.params = new int[7];
                a2.params[0] = ai[7];
                a2.params[2] = ai[10] + (a2.id <= 10000 ? 0 : 10000);
                a2.params[3] = ai[11];
                // params[1] always lies above 10000 for this kind.
                a2.params[1] = ai[9] + 10000;
                a2.params[4] = ai[12];
                a2.params[5] = -1;
                a2.posY += toFixed(a2.params[4]);
                break;

            // Place of the shot game (screenState 22): params[0] 1 is a spot the player shoots
            // from, 0 a target; params[1] is set once the game has used it, and params[2] 14 gives
            // a target its second pair of animations.
            case 24:
                a2.layer = 100;
                a2.spriteIndex = ai[4];
                a2.animId = 5;
                a2.params = new int[3];
                a2.params[0] = ai[5];
                a2.params[2] = ai[6];
                break;

            case 26: // '\032'
                a2.layer = ai[11];
                a2.spriteIndex = ai[5];
                a2.animId = ai[8];
                a2.hidden = ai[4] == 0;
                a2.params = new int[8];
                a2.params[0] = ai[6];
                a2.params[1] = ai[7] - 1;
                a2.params[2] = ai[8];
                a2.params[3] = ai[9];
                a2.params[4] = ai[10];
                a2.params[5] = ai[12];
                a2.params[6] = ai[13];
                // An item already owned turns the pickup into its collected frame params[3]
                // when itemTable column 8 is 1; otherwise the pickup is removed.
                if (GameCanvas.hasSkill(a2.params[0], a2.params[1])) {
                    if (GameCanvas.inventory[a2.params[0]][8] == 1) {
                        a2.params[7] = 1;
                        a2.animId = a2.params[3];
                    } else {
                        a2.type = -1;
                        a2.hidden = true;
                    }
                }
                break;

            case 15: // '\017'
                a2.params = new int[7];
                a2.layer = 100;
                a2.animId = 0;
                a2.lifeTicks = 0;
                a2.hidden = false;
                // Variant selects record columns 4 to 8 or 9 to 13. Any other variant leaves
                // spriteIndex at -1 and the fields at 0.
                if (mode == 0) {
                    a2.params[1] = ai[5];
                    a2.params[2] = ai[6];
                    a2.params[3] = ai[7];
                    a2.params[4] = ai[8];
                    a2.spriteIndex = ai[4];
                } else if (mode == 1) {
                    a2.params[1] = ai[10];
                    a2.params[2] = ai[11];
                    a2.params[3] = ai[12];
                    a2.params[4] = ai[13];
                    a2.spriteIndex = ai[9];
                }
                a2.groupId = a2.params[2];
                a2.shortTable = new Actor[8];
                // The heroes' portraits are 7 and 0; the record position is where the level starts
                // (the spawn point, exp and gold, which the save keeps).
                a2.portraitId = mode == 0 ? 7 : 0;
                exp = ai[2];
                gold = ai[3];
                break;

            case 4: // '\004'
                a2.params = new int[27];
                a2.params[13] = 0;
                // Variant 0 or 1 picks its columns only when that variant's part column is not -1.
                if (mode == 0 && ai[6] != -1) {
                    a2.params[1] = ai[6];
                    a2.params[2] = ai[7];
                    a2.params[3] = ai[8];
                    a2.params[0] = ai[5];
                    a2.params[4] = ai[24];
                    a2.spriteIndex = ai[4];
                } else if (mode == 1 && ai[11] != -1) {
                    a2.params[1] = ai[11];
                    a2.params[2] = ai[12];
                    a2.params[3] = ai[13];
                    a2.params[0] = ai[10];
                    a2.params[4] = ai[25];
                    a2.spriteIndex = ai[9];
                }
                a2.params[24] = ai[22];
                a2.params[5] = ai[19];
                a2.params[6] = ai[14];
                a2.params[7] = ai[15];
                a2.params[8] = ai[16];
                a2.params[15] = ai[17];
                a2.params[17] = ai[18];
                a2.animId = a2.params[0];
                a2.groupId = a2.params[2];
                a2.params[18] = 0;
                if (a2.params[24] == 1)
                    a2.params[18] = 1;
                // Direction comes from the default animation modulo 4, so default animation 6
                // faces direction 2.
                a2.params[12] = a2.params[0] % 4;
                a2.layer = 100;
                a2.lifeTicks = 0;
                a2.hidden = false;
                a2.params[20] = -1;
                a2.params[21] = ai[20];
                a2.params[22] = ai[21];
                // params[25] is the record value minus 1. A known skill hides the NPC; an
                // unknown one sets params[17] for teaching.
                a2.params[25] = ai[23] - 1;
                if (a2.params[25] >= 0)
                    if (GameCanvas.hasSkill(4, a2.params[25]))
                        a2.hidden = true;
                    else
                        a2.params[17] = 1;
                if (a2.params[25] < 0 && a2.params[7] > 0) {
                    int l = a2.id;
                    if (recentCount < 30) {
                        visibleList[recentCount++] = (short) l;
                    }
                }
                break;

            case 6: // '\006'
                a2.layer = 100;
                a2.spriteIndex = ai[4];
                a2.hidden = false;
                a2.params = new int[7];
                a2.params[0] = ai[5];
                a2.params[1] = ai[6];
                a2.params[2] = ai[7];
                a2.params[3] = ai[8];
                a2.params[4] = ai[9];
                a2.params[5] = 0;
                a2.animId = a2.params[1];
                break;

            case 10: // '\n'
                a2.layer = 0;
                // Scrolls every layer to this actor's position at creation.
                for (int i1 = 0; i1 < GameCanvas.mapLayerCounts[GameCanvas.mapIndex]; i1++) {
                    scrollLayer(i1, GameCanvas.fixedToInt(a2.posX), GameCanvas.fixedToInt(a2.posY));
                }
                break;

            case 18: // '\022'
                a2.layer = 100;
                a2.params = new int[6];
                a2.params[0] = ai[4];
                a2.params[1] = ai[5];
                a2.params[2] = ai[6];
                a2.params[3] = ai[7];
                a2.hidden = false;
                // Each new marker restarts the stamina pulse at 150, counting down.
                stamina = 150;
                staminaLow = true;
                break;

            // Minigame pieces and particles: their game code fills params.
            case 27:
            case 100:
            case 101:
            case 102:
            case 200:
            case 201:
                a2.params = new int[12];
                a2.layer = 100;
                break;

            case 3: // '\003'
                Actor actor = a1;
                a2.params = new int[13];
                actor.params[0] = ai[4];
                actor.params[1] = ai[5];
                actor.params[2] = ai[6];
                actor.params[3] = ai[7];
                actor.params[4] = ai[8];
                actor.params[5] = ai[9];
                actor.params[6] = ai[10];
                actor.params[7] = ai[11];
                actor.params[8] = ai[12];
                actor.params[9] = ai[13];
                actor.params[10] = ai[14];
                actor.params[11] = ai[15];
                actor.params[12] = ai[16];
                break;
        }
        // Marks the sprite set for loading for every kind except the body kinds 15 and 4.
        if (a2.spriteIndex > -1)
            if (a2.type != 15 && a2.type != 4)
                if (a2.spriteIndex < 21)
                    spriteLoaded[a2.spriteIndex] = true;
        // The dirty mark lets the first resort place the actor again after it moves.
        a2.dirtyFlags |= 1;
        addToLayer(a1, i);

        return a1;
    }

    private static int toFixed(int v) {
        return v << 8;
    }

    // Tiles are 16 pixels square.
    private static int toTile(int px) {
        return px >> 4;
    }

    private static int tileOrigin(int tile) {
        return tile << 4;
    }

    private static void setPosition(Widget w, int x, int y) {
        w.x = x;
        w.y = y;
    }

    private static void scrollLayer(int layer, int x, int y) {
        Widget.mapData[layer][13] = x;
        Widget.mapData[layer][14] = y;
    }

    private static int mapWidth(int layer) {
        return Widget.mapData[layer][2] << 4;
    }

    private static int mapHeight(int layer) {
        return Widget.mapData[layer][3] << 4;
    }

    private static int tileColumns(int layer) {
        return Widget.mapData[layer][2];
    }

    private static int tileRows(int layer) {
        return Widget.mapData[layer][3];
    }

    private static int layerScrollX(int layer) {
        return Widget.mapData[layer][13];
    }

    private static int layerScrollY(int layer) {
        return Widget.scrollOffset(layer);
    }

    /**
     * Draws the tiles of map layer 0 or 1 that are on screen, with the tileset loaded for that
     * layer; tiles 255 and up are empty. Flag bits 1 and 2 mirror a tile and move it one tile, as
     * the redraw of over-tiles does. A null graphics draws nothing.
     */
    private static void drawMap(Graphics g, int layer) {
        if (g == null) {
            return;
        }
        Sprite tileset = layer == 0 ? GameCanvas.tilesetSprite : GameCanvas.overlayTilesetSprite;
        int sx = layerScrollX(layer);
        int sy = layerScrollY(layer);
        for (int j = sy >> 4; j <= sy + GameCanvas.screenHeight >> 4 && j < tileRows(layer); j++) {
            for (int k = sx >> 4; k <= sx + GameCanvas.screenWidth >> 4 && k < tileColumns(layer); k++) {
                int tile = Widget.tileAt(layer, k, j);
                if (tile < 255) {
                    int f = Widget.flagAt(layer, k, j);
                    tileset.drawFrame(g, tile, (k << 4) - sx + ((f & 1) != 0 ? 16 : 0), (j << 4) - sy + ((f & 2) != 0 ? 16 : 0), f, 0, 0);
                }
            }
        }
    }

    /**
     * Number of part groups of a body: one more than the highest group mapCode gives.
     */
    private static int groupCount(int body) {
        int n = 0;
        for (int j = 0; j < GameCanvas.characterFrameIds[body]; j++) {
            n = Math.max(n, mapCode(body, j) + 1);
        }
        return n;
    }

    /**
     * Builds the pixels of every flagged part of a body that mapCode places in group.
     */
    private static void prepareGroup(Sprite s, int body, int group) {
        for (int j = 0; j < GameCanvas.characterFrameIds[body]; j++) {
            if (typeFlags[body][j] && mapCode(body, j) == group) {
                s.prepareLayer(j, 0, -1, -1);
            }
        }
    }

    /**
     * Empties every list and starts new loader tables and a new id record, so a level can be
     * built.
     */
    static void resetAll() {
        releaseAll();
        allocArrays();
        initRecentIds();
    }

    static void updateAll() {
        for (int i = 0; i < 4; i++) {
            updateGroup(i);
        }
    }

    /**
     * The player's quest bubble.
     */
    static void drawPopups() {
        GameCanvas.player.drawBubble();
    }

    static void drawLayer(int i) {
        for (Actor a1 = lists[i]; a1 != null; a1 = a1.next) {
            a1.draw();
        }
    }

    /**
     * Empties list i; its actors drop their widgets.
     */
    static void clearAll(int i) {
        while (lists[i] != null) {
            lists[i].widget = null;
            lists[i].unlink();
        }
        lists[i] = null;
    }

    /**
     * Moves a1 from its list into list i.
     */
    static void release(Actor a1, int i) {
        a1.unlink();
        addToLayer(a1, i);
    }

    static void release(int id) {
        Actor a1 = findById(id);
        if (a1 != null) {
            a1.release();
        }
    }

    /**
     * The actor with this id is removed on its next update.
     */
    static void removeActor(int id) {
        Actor a1 = findById(id);
        if (a1 != null) {
            a1.moveTo(24, 0);
        }
    }

    static void freeEffects() {
        for (int i = 0; i < 21; i++) {
            effectSprites[i] = null;
        }
    }

    static void freeCharacters() {
        for (int i = 0; i < 7; i++) {
            sprites[i] = null;
        }
        portraits = new Sprite[14];
    }

    /**
     * Loads portrait i from the open "/PORTRAITS" pack when any of its palettes is used; false
     * means work was done.
     */
    static boolean loadPortrait(int i) {
        for (int j = 0; j < variantFlags[i].length; j++) {
            if (variantFlags[i][j]) {
                portraits[i] = GameCanvas.createSprite(i, 1, false, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the used palettes of portrait index from its pack, "/13" for portrait 0, and builds
     * their pixels.
     */
    static boolean prepareCharacter(int index, boolean flag, boolean flag1) {
        if (portraits[index] != null) {
            GameCanvas.closeArchive();
            GameCanvas.openArchive(new StringBuffer().append("/").append(13 + index).toString());
            for (int j = 0; j < variantFlags[index].length; j++) {
                if (variantFlags[index][j]) {
                    portraits[index].loadPalette(j, GameCanvas.readBlock(j));
                    portraits[index].prepareLayer(j, 0, -1, -1);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A stage starts with no sprite set marked; loadGroup marks set g for the next loading pass.
     */
    static void initStage() {
        resetAnimArrays();
    }

    static void loadGroup(int g) {
        spriteLoaded[g] = true;
    }

    /**
     * Number of items before the first empty slot, at most 15.
     */
    static int getSlotCount() {
        int k = 0;
        while (k < 15 && itemQueue[k] != -1) {
            k++;
        }
        return k;
    }

    /**
     * Turns actor a1 to heading h (1028 up, 2304 down, 4242 left, 8776 right).
     */
    static void assignAction(Actor a1, int h) {
        lastAction = h;
        applySpriteFrame(a1.widget);
    }

    /**
     * Frame of value v in row group of frameTable, as laid out in frames; 0 when absent.
     */
    static int frameIndex(int group, int v) {
        for (int k = 1; k < frameTable[group].length; k++) {
            if (frameTable[group][k] == v) {
                return k;
            }
        }
        return 0;
    }

    /**
     * Row of frameTable for sprite set id, or -1.
     */
    static int getFrameGroup(int id) {
        for (int i = 0; i < frameTable.length; i++) {
            if (frameTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Map pixels to screen pixels for a left, top, right, bottom box.
     */
    static void toScreen(int[] b) {
        b[0] -= layerScrollX(0);
        b[1] -= layerScrollY(0);
        b[2] -= layerScrollX(0);
        b[3] -= layerScrollY(0);
    }

    static void setVar(int i, int value) {
        counters[i] = value;
    }

    /**
     * Adds counter i to points, kept within 0 to maxPoints as dialogue function 7 keeps its delta.
     */
    static void applyChange(int i) {
        points += counters[i];
        points = points < 0 ? 0 : points < maxPoints ? points : maxPoints;
    }

    /**
     * Shakes the camera for the given number of updates.
     */
    static void setProperty(int ticks, int amount) {
        shakeTicks = ticks;
    }

    /**
     * Links a1 after this actor.
     */
    final void addChild(Actor a1) {
        a1.next = next;
        next = a1;
    }

    /**
     * Gives the actor its widget, on the set its type uses (bodies for 4 and 15), at its position,
     * playing animId.
     */
    final void init() {
        x = GameCanvas.fixedToInt(posX);
        y = GameCanvas.fixedToInt(posY);
        if (widget == null) {
            widget = new Widget(type == 4 || type == 15 ? sprites[spriteIndex] : spriteIndex > -1 ? effectSprites[spriteIndex] : GameCanvas.spriteSheets[9], x, y);
        }
        widget.setAnimation(animId, -1);
    }

    /**
     * Takes the actor out of its list; it keeps no widget.
     */
    final void release() {
        widget = null;
        if (listIndex > -1) {
            unlink();
        }
    }

    final void detach() {
        unlink();
    }

    /**
     * Goes back to the default animation.
     */
    final void stop() {
        widget.setAnimation(animId, -1);
    }

    /**
     * A camera actor starts following the player.
     */
    final void activate() {
        engage(GameCanvas.player);
        updateCamera();
    }

    /**
     * Holds the current animation frame.
     */
    final void freeze() {
        if (widget != null) {
            widget.setAnimation(widget.animation, 0);
        }
    }

    /**
     * Compares the boxes of both actors' current frames at their positions.
     */
    final boolean collidesWith(Actor a1) {
        widget.sprite.getFrameBounds(hitBox, widget.frameIndex(), GameCanvas.fixedToInt(posX), GameCanvas.fixedToInt(posY), widget.mode);
        a1.widget.sprite.getFrameBounds(targetBox, a1.widget.frameIndex(), GameCanvas.fixedToInt(a1.posX), GameCanvas.fixedToInt(a1.posY), a1.widget.mode);
        return hitBox[0] < targetBox[2] && hitBox[2] > targetBox[0] && hitBox[1] < targetBox[3] && hitBox[3] > targetBox[1];
    }

    /**
     * 0 for the player, 1 for anyone else.
     */
    final int getAnimIndex() {
        return type == 15 ? 0 : 1;
    }

    /**
     * Graphics anchor of the speech box: BOTTOM | LEFT on the left half of the screen, BOTTOM |
     * RIGHT on the right half.
     */
    final int speechAnchor() {
        return x < GameCanvas.screenWidth >> 1 ? 36 : 40;
    }

    /**
     * True when the actor's sprite set is marked for loading.
     */
    final boolean isMarked() {
        return spriteIndex > -1 && spriteIndex < 21 && spriteLoaded[spriteIndex];
    }

}
