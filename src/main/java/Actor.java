/*
 * Holds every placed world object in five static doubly linked lists kept in sortKey order.
 * createFromData builds each object from an int record, updateActors ticks them, updateActorStates
 * draws them, and dirtyFlags asks for a re-sort. Kind-15 actors are player driven: update turns
 * keys into heading bits, picks one interactable actor per slot into neighbors, and moves in
 * slices checked against blocked tiles. heading, attackState, speed and lastHeading are static
 * state shared with setMode and applySpriteFrame. Sprite and body sets load one index per call
 * after allocArrays. Also kept here: an item queue with a ring view, volume and meter smoothing,
 * script triggers and camera follow.
 */
import javax.microedition.lcdui.Image;

final class Actor implements Constants {
    /**
     * Sprite sets for non-body actors, indexed by spriteIndex 0 to 20. An entry stays null until
     * loadSprite finds its spriteLoaded mark, and unloadInactiveSprites clears unmarked entries
     * again.
     */
    static Font[] spriteSets = null;
    /**
     * Set by createFromData for every kind except 15 and 4 whose spriteIndex lies in 0..20.
     * loadSprite loads only marked indices, so an actor created after the loading pass has no
     * sprite set until loadSprite runs for its index again.
     */
    static boolean[] spriteLoaded = null;
    /**
     * Seven body sets used by kind-15 and kind-4 actors through spriteIndex. initActorSprites
     * wraps them in Menu objects without a null check, so the bodies those actors use must be
     * loaded first.
     */
    static Font[] bodySprites = null;
    /**
     * One flag per body (7) and part (55) telling animateBody which parts to bind and decode.
     * loadBody loads a body only when at least one of its flags is set.
     */
    static boolean[][] animFlags = null;
    static boolean[][] slotFlags = null;
    /**
     * Second set used when a body is already loaded. loadBody creates it as a copy of the current
     * body, animateBody decodes into it and copies the result back, then sets the slot to null.
     */
    private static Font[] pendingBodySprites = null;
    public static int direction;
    static int lastRecentId;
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
    static int variant;
    /**
     * Ids of kind-4 actors created with attributes[25] below 0 and attributes[7] above 0, capped
     * at 30 entries. flushRecentIds samples them and then drops the array.
     */
    private static short[] recentIds;
    private static int recentCount;
    static boolean hitFlag = false;
    /**
     * Counter for the kind-18 marker, kept between 0 and 150. staminaLow is true while it counts
     * down and false while it counts up.
     */
    static int stamina;
    static boolean staminaLow;

    /**
     * Only the row lengths are read in this class: allocImages gives image row i one slot for each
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
    static Image[][] images;
    static Image[][] extraImages;
    /**
     * Heads of the five lists. An actor sits in at most one list, recorded in listIndex, and is
     * linked through next and prev. insertActor keeps each list ascending by sortKey, so a list
     * walk visits actors from lowest to highest key.
     */
    static Actor[] actorLists = new Actor[5];
    private static int[][] scratchRects = new int[20][4];
    public Actor owner = null;
    /**
     * Camera easing phase used by updateCamera. 0 folds the camera jump into offsetX/offsetY, and
     * 1 lets those offsets decay at a fixed rate. setOwner starts in 1.
     */
    private int moveState;
    /**
     * Pixel lag subtracted from the camera position. Each updateCamera call moves it toward 0 and
     * never past it.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Left, top, right and bottom camera margins in pixels. The array is allocated only when a
     * kind-13 actor is created, so clampCamera and resetCameraMargins need such an actor to exist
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
     * the tile stored in attributes[5] and attributes[6].
     */
    static int attackState = 0;
    // Heading bits: 1028 up, 2304 down, 4242 left, 8776 right.
    private static int heading = 2304;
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
    static int maxSlot;
    private static boolean cornerSnapped;
    /**
     * Set when the current slice moved on both axes. It keeps the first-slice corner logic from
     * starting a wall follow.
     */
    private static boolean diagonalMove;
    /**
     * Both hasTarget and altMode are cleared by initActorSprites for kind 15. While hasTarget is
     * set, the kind-15 draw swaps its part through pairTable; otherwise altMode forces a pose from
     * body 2.
     */
    static boolean hasTarget;
    static boolean altMode;
    /**
     * Eight slots, one per interactable kind as given by slotForKind. Refilled on every unscripted
     * kind-15 update with the actor the player may act on.
     */
    public Actor[] neighbors;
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
    public static int playerId;
    /**
     * Movement bits from bitFor for the current pressed key; 0 when no key is pressed.
     */
    private static int pressedBits;
    private static int heldBits;
    Actor next;
    private Actor prev;
    /**
     * Index into actorLists of the list holding this actor, or -1 when it is not linked.
     */
    private int listIndex = -1;
    /**
     * Selects behaviour in update and drawing. -1 marks an actor that its next update unlinks.
     */
    int kind;
    int id;
    /**
     * Hidden or inactive actors are skipped by drawing and by the neighbor scan but stay linked.
     */
    boolean dead;
    /**
     * Up to 15 item ids packed from the front and ended by -1, so ids must be 0 or more. initSlots
     * must run before any item call.
     */
    private static short[] queue;
    /**
     * Seven hotbar entries rebuilt around queueIndex by rebuildHotbar; -1 marks an empty cell.
     */
    private static short[] queueView;
    /**
     * Index in queue of the item shown in queueView[0].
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
     * Index into spriteSets or bodySprites depending on kind; -1 when the actor has none.
     */
    int spriteIndex;
    /**
     * Animation index used when the actor's sprite is first created, and for kind 17 rewritten
     * from attributes[5] every update.
     */
    int defaultFrame;
    int groupId;
    int lifeTicks;
    /**
     * Top field of sortKey: a higher depth always sorts after every lower depth, whatever the
     * position.
     */
    int depth;
    /**
     * World position in toFixed units. Screen, tile and sort math convert it with Bytes.fromFixed.
     */
    int posY;
    int posX;
    /**
     * Position on screen from updateScreenPos; drawing code may clamp it further.
     */
    int screenX;
    int screenY;
    /**
     * Hold posX and posY from the previous update and are used only to detect movement.
     */
    private int lastScreenX;
    private int lastScreenY;
    /**
     * Bit 1 asks resortList to move this actor to its sorted place. Position changes and depth
     * events set it.
     */
    int dirtyFlags;
    /**
     * Per-kind data whose layout createFromData fixes. Its length differs by kind, from 1 to 27
     * entries.
     */
    int[] attributes;
    /**
     * volume climbs by 2 per updateVolume call toward maxVolume. volumeIndex selects the next
     * threshold in volumeSteps.
     */
    public static int maxVolume;
    public static int volume;
    public static int volumeIndex;
    /**
     * Rising thresholds for volume. updateVolume caps growth at entry 19 (2000), so the last entry
     * is only compared against.
     */
    public static int[] volumeSteps = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 9999};

    /**
     * Pairs of part codes, each side passed through remapKind for the actor's body. Rows 0 to 4
     * apply when variant is not 0 and rows 5 to 9 when it is 0.
     */
    public static int[][] pairTable = {
            {0, 41}, {11, 42}, {12, 43}, {13, 44}, {27, 45}, {0, 45}, {12, 46}, {13, 52}, {14, 53}, {27, 47}
    };
    /**
     * meter eases toward targetMeter in smoothMeter. meterMax and meterThreshold set the range
     * updateMeterBar maps to a bar height.
     */
    public static int targetMeter;
    public static int meter;
    public static int meterMax;
    public static int meterThreshold;
    /**
     * Drawable wrapper around a sprite or body set. It holds animation, frame and draw position,
     * and is created lazily by initActorSprites or the draw pass.
     */
    Menu sprite;
    /**
     * Shared left, top, right, bottom scratch rectangle. isOnScreen and the draw pass both
     * overwrite it, so a value is good only until the next call that uses it.
     */
    private static int[] clipRect = new int[4];
    /**
     * While set, updateCamera returns at once and the layers keep their last scroll.
     */
    public static boolean paused;

    static {
        int[] is = {-1, -1, -1, -1, -1};
    }

    /**
     * Allocates the loader tables. Sizes must match their users: 21 sprite sets, 7 bodies with 55
     * parts each, and 14 by 8 slot flags. It must run before loadSprite, loadBody or
     * createFromData, because createFromData writes spriteLoaded.
     */
    static void allocArrays() {
        spriteSets = new Font[21];
        spriteLoaded = new boolean[21];
        bodySprites = new Font[7];
        pendingBodySprites = new Font[7];
        animFlags = new boolean[7][55];
        slotFlags = new boolean[14][8];
    }

    /**
     * Clears load marks and animation flags for a new area. spriteSets and any existing
     * bodySprites are kept, so loaded graphics survive. pendingBodySprites is not reallocated, so
     * allocArrays must have run at some point before.
     */
    static void resetAnimArrays() {
        spriteLoaded = new boolean[21];
        if (bodySprites == null) {
            bodySprites = new Font[7];
        }
        animFlags = new boolean[7][55];
        slotFlags = new boolean[14][8];
    }

    /**
     * Drops all loader tables. Afterwards loadSprite, loadBody and any createFromData that marks
     * spriteLoaded throw a NullPointerException until allocArrays runs again.
     */
    static void releaseArrays() {
        spriteSets = null;
        spriteLoaded = null;
        bodySprites = null;
        animFlags = null;
        slotFlags = null;
        pendingBodySprites = null;
    }

    /**
     * Loads one marked sprite set per call and returns false when it did load work, or true when
     * the index needed nothing. A caller can therefore spread loading across frames. A failed load
     * leaves the entry null, so the next call for that index tries again.
     */
    static boolean loadSprite(int index) {
        if (spriteLoaded[index] && spriteSets[index] == null) {
            int flags = 0;
            // Only set 6 is tied to GameState.paletteIndex. With paletteIndex 2 the load mask is 1
            // << 2 = 4 and the group is 2; every other index loads with mask 1 and group 0.
            if (index == 6) {
                flags = GameState.paletteIndex;
            }
            spriteSets[index] = GameState.loadSpriteSet(index, 1 << flags, true, true);
            if (spriteSets[index] != null) {
                spriteSets[index].setGroup(flags);
            }
            return false;
        }
        return true;
    }

    /**
     * Binds two resources to parts 0 and 1 of a loaded set, taken at 2*index and 2*index+1; index
     * 3 uses resources 6 and 7. Part 0 is left active.
     */
    static void applySpriteParts(int index) {
        if (spriteSets[index] != null && index < 21) {
            spriteSets[index].setPart(0, Bytes.resourceAt(0 + (index << 1)));
            spriteSets[index].setPart(1, Bytes.resourceAt(1 + (index << 1)));
            spriteSets[index].setActivePart(0);
        }
    }

    /**
     * Frees sets that are not marked. Set 6 is always freed because loadSprite rebuilds it for the
     * current paletteIndex.
     */
    static void unloadInactiveSprites() {
        for (int i = 0; i < 21; i++) {
            if (!spriteLoaded[i] || i == 6) {
                spriteSets[i] = null;
            }
        }
    }

    /**
     * Loads body i when any of its 55 part flags is set and returns false; returns true when no
     * part is flagged. A body that is already loaded is not replaced: a new copy goes to
     * pendingBodySprites, starting from the current contents, for animateBody to decode into.
     */
    static boolean loadBody(int i) {
        for (int j = 0; j < 55; j++) {
            if (animFlags[i][j]) {
                if (bodySprites[i] == null) {
                    bodySprites[i] = new Font();
                    // hitRadiusFor supplies the load mask. Its values 1, 3, 7, 63 and 255 each set
                    // a run of low bits, unlike the single bit loadSprite passes.
                    bodySprites[i] = GameState.loadSpriteSet(i, hitRadiusFor(i), false, false);
                } else {
                    pendingBodySprites[i] = new Font();
                    pendingBodySprites[i] = GameState.loadSpriteSet(i, hitRadiusFor(i), false, false);
                    pendingBodySprites[i].copyFrom(bodySprites[i]);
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
     * reopened by name first because parts are read with Bytes.resourceAt.
     */
    static boolean animateBody(int index, boolean flag, boolean flag1) {
        if (bodySprites[index] != null) {
            Bytes.closeResource();
            Bytes.openResource(GameState.spriteSetNames[index]);
            // Group loop: count() gives the number of groups, and part j joins group i only when
            // mapCode(index, j) equals i. For body 4, parts 0 and 4 go to group 0 and parts 1 to 3
            // and 5 to 8 go to group 1.
            for (int i = 0; i < bodySprites[index].count(); i++) {
                if (pendingBodySprites[index] == null) {
                    bodySprites[index].reset();
                } else {
                    pendingBodySprites[index].reset();
                }
                for (int j = 0; j < GameState.partCounts[index]; j++) {
                    if (mapCode(index, j) == i && animFlags[index][j]) {
                        // Without a pending copy, parts bind straight into the live set. With one,
                        // they bind into both so the later copyFrom keeps part bindings the same.
                        if (pendingBodySprites[index] == null) {
                            bodySprites[index].setGroup(mapCode(index, j));
                            bodySprites[index].setPart(j, Bytes.resourceAt(j));
                            continue;
                        }
                        bodySprites[index].setGroup(mapCode(index, j));
                        bodySprites[index].setPart(j, Bytes.resourceAt(j));
                        pendingBodySprites[index].setGroup(mapCode(index, j));
                        pendingBodySprites[index].setPart(j, Bytes.resourceAt(j));
                    }
                }

                // The pending path decodes off to the side and copies into the live set after each
                // group, so a Menu already drawing the live set never sees a half-reset group.
                if (pendingBodySprites[index] == null) {
                    bodySprites[index].decode(i);
                    bodySprites[index].load(i);
                    bodySprites[index].commit();
                } else {
                    pendingBodySprites[index].decode(i);
                    pendingBodySprites[index].load(i);
                    pendingBodySprites[index].commit();
                    bodySprites[index].copyFrom(pendingBodySprites[index]);
                }
            }

            // Clearing the pending slot here makes the next loadBody for this index create a fresh
            // copy.
            pendingBodySprites[index] = null;
            return false;
        }
        return true;
    }

    /**
     * Allocates empty image rows shaped like frameTable and extraFrameTable; no image is loaded
     * here.
     */
    public static void allocImages() {
        images = new Image[frameTable.length][];
        for (int i = 0; i < frameTable.length; i++) {
            images[i] = new Image[frameTable[i].length];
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
    static void updateActors() {
        for (int i = 0; i < 5; i++) {
            Actor a1 = actorLists[i];
            while (a1 != null) {
                // next is read before update because a kind -1 actor unlinks itself, which clears
                // its next link.
                Actor a2 = a1.next;
                if (a1.kind == 16 || a1.kind == 4 || a1.kind == 6 || a1.kind == 17 || a1.kind == 25 || a1.kind == 26 || a1.kind == 27 || a1.kind == 14 || a1.kind == 5 || a1.kind == 19 || a1.kind == 22 || a1.kind == 23 || a1.kind == 2) {
                    a1.updateScreenPos();
                    if (!a1.isOnScreen()) {
                        a1 = a2;
                        continue;
                    }
                }
                a1.update();
                a1 = a2;
            }
        }

    }

    /**
     * -2 always means GameState.player. Otherwise lists 0 to 4 are searched in order and the first
     * actor with that id is returned, or null when none matches.
     */
    static Actor findActorById(int i) {
        if (i == -2) {
            return GameState.player;
        }
        Actor a1 = null;
        // The empty loop body is intended: the condition stores each list's result and stops at
        // the first non-null one.
        for (int j = 0; j < 5 && (a1 = findActorInList(i, j)) == null; j++) ;
        return a1;
    }

    /**
     * Searches one list only; the -2 shortcut matches findActorById.
     */
    static Actor findActorInList(int i, int j) {
        if (i == -2) {
            return GameState.player;
        }
        for (Actor a1 = actorLists[j]; a1 != null; a1 = a1.next) {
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
    static void updateActorStates() {
        for (int i = 0; i < 5; i++) {
            for (Actor a1 = actorLists[i]; a1 != null; a1 = a1.next) {
                // Kind 10 first calls drawLayer with a null graphics for every layer of the
                // current room, then draws layer 0 with Bytes.graphics in the switch below.
                if (a1.kind == 10) {
                    for (int j = 0; j < GameState.layerCounts[GameState.roomId]; j++) {
                        Menu.drawLayer(null, 0, 24, j);
                    }

                }
                // Kinds listed here are never drawn by this pass. Kind 24 is skipped only when
                // attributes[0] is not 0.
                if (a1.kind != 52 && a1.kind != 13 && a1.kind != 55 && a1.kind != 53 && a1.kind != 54 && a1.kind != 5 && a1.kind != 3 && a1.kind != 20 && a1.kind != 1 && a1.kind != -1 && (a1.kind != 24 || a1.attributes[0] == 0) && a1.kind != 23 && a1.kind != 25 && a1.kind != 100 && a1.kind != 101 && a1.kind != 102 && a1.kind != 200 && a1.kind != 201 && a1.kind != 2 && a1.kind != 7 && a1.kind != 27 && a1.kind != 19) {
                    if (a1.kind != 18) {
                        a1.updateScreenPos();
                    }
                    // A marker without the on-screen animation 28 is pinned inside x 10..118 and y
                    // 64..140, with the lower-left corner cut off. For example, screen (5, 130)
                    // becomes (10, 108). update applies the same box, so both places must change
                    // together.
                    if (a1.kind == 18) {
                        a1.updateScreenPos();
                        if (a1.sprite == null || a1.sprite.getAnimation() != 28) {
                            if (a1.screenX < 10) {
                                a1.screenX = 10;
                            } else if (a1.screenX > 118) {
                                a1.screenX = 118;
                            }
                            if (a1.screenY < 64) {
                                a1.screenY = 64;
                            } else if (a1.screenY > 140) {
                                a1.screenY = 140;
                            }
                            if (a1.screenX < 53 && a1.screenY > 108) {
                                a1.screenY = 108;
                            }
                        }
                        a1.sprite.setPosition(a1.screenX, a1.screenY);
                    }
                    if ((a1.kind == 10 || a1.kind == 18 || a1.kind == 100 || a1.isOnScreen()) && !a1.dead) {
                        switch (a1.kind) {
                            default:
                                break;

                            // Player draw. It picks a part and its group from the body's mapCode,
                            // places the sprite at the actor's feet and tests a 20 by 52 pixel box
                            // around it against the HUD.
                            case 15: // '\017'
                                if (a1.sprite == null) {
                                    a1.sprite = new Menu(bodySprites[a1.spriteIndex], a1.screenX, a1.screenY);
                                    applySpriteFrame(a1.sprite);
                                    setMode(0, a1);
                                }
                                if (a1.sprite != null) {
                                    int j = a1.attributes[1];
                                    int l = a1.spriteIndex;
                                    // pairTable substitution. With variant 1 and spriteIndex 2,
                                    // row 0 gives from = remapKind(2, 0) = 0 and to = remapKind(2,
                                    // 41) = 41. A current part 0 is drawn as part 41, in group
                                    // mapCode(2, 41) = 0. Only the first matching row applies.
                                    if (hasTarget) {
                                        int start = 0;
                                        int end = 5;
                                        if (variant == 0) {
                                            start += 5;
                                            end += 5;
                                        }
                                        for (int row = start; row < end; row++) {
                                            int from = pairTable[row][0];
                                            int to = pairTable[row][1];
                                            int mappedFrom = remapKind(l, from);
                                            int mappedTo = remapKind(l, to);
                                            if (mappedFrom == j) {
                                                j = mappedTo;
                                                break;
                                            }
                                        }

                                    } else if (altMode) {
                                        l = 2;
                                        int pose = 0;
                                        if (variant == 0) {
                                            pose = 26;
                                        } else {
                                            pose = 25;
                                        }
                                        j = remapKind(2, pose);
                                    }
                                    a1.sprite.getSpriteSet().setGroup(mapCode(l, j));
                                    a1.sprite.getSpriteSet().setActivePart(j);
                                    a1.sprite.setPosition(a1.screenX, a1.screenY);
                                    clipRect[0] = a1.screenX - 10;
                                    clipRect[1] = a1.screenY - 50;
                                    clipRect[2] = a1.screenX + 10;
                                    clipRect[3] = a1.screenY + 2;
                                    a1.sprite.draw();
                                    boolean flag2 = false;
                                    if (GameLogic.overlapsHud(clipRect, false)) {
                                        flag2 = true;
                                    }
                                    if (GameLogic.overlapsHud(clipRect, true)) {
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
                                // In gameMode 24, NPCs with a positive id that stand below the
                                // player are not drawn.
                                if (GameState.gameMode == 24 && a1.posY > GameState.player.posY && a1.id > 0) {
                                    break;
                                }
                                if (a1.sprite == null) {
                                    break;
                                }
                                // State 6 keeps the sprite's own group instead of the one derived
                                // from attributes[1].
                                if (a1.attributes[9] != 6) {
                                    a1.sprite.getSpriteSet().setGroup(mapCode(a1.spriteIndex, a1.attributes[1]));
                                    a1.sprite.getSpriteSet().setActivePart(a1.attributes[1]);
                                } else {
                                    a1.sprite.getSpriteSet().setGroup(a1.sprite.getGroup());
                                }
                                a1.sprite.setPosition(a1.screenX, a1.screenY);
                                // Only gameMode 2 goes through Menu.draw and the HUD overlap test.
                                // Other modes draw the current animation's frame 0 straight from
                                // the sprite set.
                                if (GameState.gameMode == 2) {
                                    clipRect[0] = a1.screenX - 10;
                                    clipRect[1] = a1.screenY - 50;
                                    clipRect[2] = a1.screenX + 12;
                                    clipRect[3] = a1.screenY + 5;
                                    GameLogic.overlapsHud(clipRect, false);
                                }
                                if (GameState.gameMode == 2) {
                                    a1.sprite.draw();
                                } else {
                                    a1.sprite.getSpriteSet().draw(Bytes.graphics, a1.sprite.getAnimation(), 0, a1.sprite.drawX, a1.sprite.drawY, a1.sprite.drawFlags);
                                }
                                if (GameState.gameMode == 2) {
                                    if (GameLogic.overlapsHud(clipRect, false) || GameLogic.overlapsHud(clipRect, true)) {
                                        clipRect[0] -= 8;
                                        clipRect[1] -= 8;
                                        clipRect[2] += 8;
                                        clipRect[3] += 8;
                                    }
                                }
                                break;

                            // createFromData moved posY down by attributes[4] so depth sorting
                            // uses the base. Drawing subtracts it again, so the image appears at
                            // the record's original y.
                            case 16: // '\020'
                                if (a1.sprite != null) {
                                    a1.sprite.getSpriteSet().setActivePart(0);
                                    a1.sprite.getSpriteSet().draw(Bytes.graphics, a1.attributes[0], a1.screenX, a1.screenY - a1.attributes[4], 0);
                                }
                                break;

                            case 10: // '\n'
                                Menu.drawLayer(Bytes.graphics, 0, 24, 0);
                                break;

                            case 51: // '3'
                                if (a1.attributes[0] == 1) {
                                    a1.sprite.setPosition(a1.screenX, a1.screenY);
                                    a1.sprite.draw();
                                }
                                break;

                            // Draws raised by attributes[5] pixels.
                            case 26: // '\032'
                                if (a1.sprite != null) {
                                    a1.sprite.setPosition(a1.screenX, a1.screenY - a1.attributes[5]);
                                    a1.sprite.draw();
                                }
                                break;

                            case 18: // '\022'
                                // The marker is drawn only when the indicator is not hidden and
                                // GameState.indicatorLevel is above 1.
                                if (!GameState.indicatorHidden && a1.sprite != null && GameState.indicatorLevel > 1) {
                                    a1.sprite.draw();
                                }
                                break;
                        }
                    }
                }
            }

        }

    }

    /**
     * Empties all lists. unlink moves each head to its successor, so the inner loop ends when the
     * list is empty. Sprites are released first so dropped actors hold no Menu.
     */
    static void clearActors() {
        for (int i = 0; i < 5; i++) {
            while (actorLists[i] != null) {
                actorLists[i].sprite = null;
                actorLists[i].unlink();
            }

            actorLists[i] = null;
        }

    }

    /**
     * Links a1 into list i before the first actor whose key is greater than or equal to a1's. For
     * keys 5, 7, 7, 9, inserting key 7 places it between 5 and the first 7, ahead of actors with
     * the same key.
     */
    private static void insertActor(Actor a1, int i) {
        a1.listIndex = i;
        Actor a2 = null;
        Actor a3;
        for (a3 = actorLists[i]; a3 != null; a3 = a3.next) {
            if (a1.sortKey() > a3.sortKey()) {
                a2 = a3;
                continue;
            }
            break;
        }

        a1.prev = a2;
        a1.next = a3;
        if (a2 == null) {
            actorLists[i] = a1;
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
    static void resortList(int i) {
        for (Actor a1 = actorLists[1]; a1 != null; a1 = a1.next) {
            if ((a1.dirtyFlags & 1) != 0) {
                resortActor(a1);
                // Masking with -2 clears only bit 1 and keeps any other dirty bits.
                a1.dirtyFlags &= -2;
            }
        }

    }

    /**
     * Re-links only when the actor is out of order with an immediate neighbor, so a small move
     * that keeps the order costs just two key comparisons.
     */
    static void resortActor(Actor a1) {
        if (a1.next != null && a1.sortKey() > a1.next.sortKey() || a1.prev != null && a1.sortKey() < a1.prev.sortKey()) {
            int i = a1.listIndex;
            a1.unlink();
            insertActor(a1, i);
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
            actorLists[listIndex] = next;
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
     * screenX and screenY.
     */
    static void initActorSprites() {
        for (int i = 0; i < 5; i++) {
            for (Actor a1 = actorLists[i]; a1 != null; a1 = a1.next) {
                a1.updateScreenPos();
                switch (a1.kind) {
                    default:
                        break;

                    case 16: // '\020'
                        if (a1.sprite == null) {
                            // A kind-16 actor whose set is not loaded is left without a sprite and
                            // does not occupy tiles on this pass.
                            if (spriteSets[a1.spriteIndex] == null) {
                                break;
                            }
                            a1.sprite = new Menu(spriteSets[a1.spriteIndex], a1.screenX, a1.screenY);
                        }
                        // attributes[5] == 1 starts the actor hidden; update shows it again once
                        // the player comes within 30 units.
                        if (a1.attributes[5] == 1) {
                            a1.dead = true;
                        }
                        if (!a1.dead) {
                            ScriptRunner.occupyTiles(a1);
                        }
                        break;

                    case 51: // '3'
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(GameState.sharedSprites[6], Bytes.fromFixed(a1.posX), Bytes.fromFixed(a1.posY));
                        }
                        break;

                    // Blockers start in phase 0 with attributes[6] cleared. A new sprite shows the
                    // last frame of its default animation, played once, so it rests in its end
                    // pose.
                    case 6: // '\006'
                        a1.attributes[5] = 0;
                        a1.attributes[6] = 0;
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(spriteSets[a1.spriteIndex], a1.screenX, a1.screenY);
                            a1.sprite.setAnimation(a1.defaultFrame, 1);
                            a1.sprite.setFrame(a1.sprite.frameCount() - 1);
                        }
                        ScriptRunner.occupyTiles(a1);
                        break;

                    case 17: // '\021'
                        if (a1.sprite == null) {
                            if (spriteSets[a1.spriteIndex] == null) {
                                break;
                            }
                            // A value other than -1 in attributes[5] replaces the default
                            // animation before the sprite is made.
                            if (a1.attributes[5] != -1) {
                                a1.defaultFrame = a1.attributes[5];
                            }
                            a1.sprite = new Menu(spriteSets[a1.spriteIndex], a1.screenX, a1.screenY);
                            a1.sprite.setAnimation(a1.defaultFrame, -1);
                        }
                        ScriptRunner.occupyTiles(a1);
                        break;

                    // Player setup: resets mode and substitution flags. Only in stage 16, rooms 5
                    // and 3, it copies the carried part and height from GameState so the look
                    // survives the room change.
                    case 15: // '\017'
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(bodySprites[a1.spriteIndex], a1.screenX, a1.screenY);
                            a1.sprite.setAnimation(a1.defaultFrame, -1);
                            bodySprites[a1.spriteIndex].selectVariant(0);
                        }
                        setMode(0, a1);
                        hasTarget = false;
                        altMode = false;
                        if (GameState.playerPart != a1.attributes[1] && GameState.stageId == 16 && (GameState.roomId == 5 || GameState.roomId == 3)) {
                            a1.attributes[1] = GameState.playerPart;
                            a1.attributes[4] = GameState.playerHeight;
                        }
                        break;

                    case 4: // '\004'
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(bodySprites[a1.spriteIndex], a1.screenX, a1.screenY);
                            a1.sprite.setAnimation(a1.defaultFrame, -1);
                            bodySprites[a1.spriteIndex].selectVariant(0);
                        }
                        break;

                    case 18: // '\022'
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(GameState.sharedSprites[9], 0, 0);
                        }
                        break;

                    case 53: // '5'
                        a1.attributes[4] = 1;
                        break;

                    case 26: // '\032'
                        if (a1.sprite == null) {
                            a1.sprite = new Menu(spriteSets[a1.spriteIndex], a1.screenX, a1.screenY);
                            a1.sprite.setAnimation(a1.defaultFrame, -1);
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
        if (sprite != null) {
            if (kind == 15) {
                // The player animates faster than real time by scaleFactor percent. frameTime 50
                // at 110 advances 55.
                sprite.update(Bytes.frameTime * scaleFactor / 100);
            } else {
                sprite.update(Bytes.frameTime);
            }
        }
        // Kinds 27 and 102 never request a re-sort when they move.
        if (lastScreenX != posX || lastScreenY != posY) {
            boolean flag = false;
            if (kind == 27 || kind == 102) {
                flag = true;
            }
            if (!flag) {
                dirtyFlags |= 1;
            }
        }
        lastScreenX = posX;
        lastScreenY = posY;
        switch (kind) {
            default:
                break;

            // Kind -1 unlinks here. updateActors already read next, so its loop goes on with the
            // following actor.
            case -1:
                unlink();
                // fall through

            case 10: // '\n'
            case 13: // '\r'
                break;

            // NPC. When gameMode is 0 its tiles are set with 1 before moving and with 0 afterwards
            // unless the actor is dead. The actor currently talking in gameMode 1 does not move.
            case 4: { // '\004'
                if (GameState.gameMode == 0) {
                    ScriptRunner.setTiles(this, 1);
                }
                if (GameState.gameMode != 1 || GameState.talkingActorId != id) {
                    switch (attributes[9]) {
                        case 0:
                            // State 0: an NPC turned toward the player (attributes[13] == 1) goes
                            // back to its default animation once the player is more than 45 units
                            // away.
                            if (attributes[13] == 1 && approxDistance(posX, posY, GameState.player.posX, GameState.player.posY) > Bytes.toFixed(45)) {
                                sprite.setAnimation(attributes[0], -1);
                                attributes[13] = 0;
                            }
                            break;

                        case 1:
                        case 2: {
                            // States 1 and 2 walk in tile steps toward the tile at pixel position
                            // attributes[10], attributes[11].
                            int tileX = Tools.toTile(Bytes.fromFixed(posX));
                            int tileY = Tools.toTile(Bytes.fromFixed(posY));
                            int playerTileX = Tools.toTile(Bytes.fromFixed(GameState.player.posX));
                            int playerTileY = Tools.toTile(Bytes.fromFixed(GameState.player.posY));
                            int targetTileX = Tools.toTile(attributes[10]);
                            int targetTileY = Tools.toTile(attributes[11]);
                            // On arrival the NPC switches to state 0. In multiControl mode,
                            // reaching the target as the controlled actor sets hitFlag.
                            if (tileX == targetTileX && tileY == targetTileY) {
                                if (GameState.multiControl && id == playerId) {
                                    hitFlag = true;
                                }
                                setState(0);
                                break;
                            }
                            // Walk speed is 75 pixels per 1024 ms and run speed 150. At frameTime
                            // 64 that is 4800 >> 10 = 4 pixels or 9600 >> 10 = 9 pixels.
                            int walkStep = -1;
                            if (attributes[9] == 1) {
                                walkStep = 75 * Bytes.frameTime >> 10;
                            } else if (attributes[9] == 2) {
                                walkStep = 150 * Bytes.frameTime >> 10;
                            }
                            ScriptRunner.setTiles(this, 1);
                            dirtyFlags |= 1;
                            // The column is matched first and the row only after it, so paths are
                            // L-shaped with the horizontal leg first.
                            if (tileX != targetTileX) {
                                if (targetTileX < tileX) {
                                    // When the player stands 1 or 2 tiles ahead on the walking
                                    // axis and at most one tile off it, the NPC stops in state 4
                                    // instead of walking into them.
                                    if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) < 2 && playerTileX < tileX
                                            && tileX - playerTileX <= 2 && (!GameState.multiControl || playerId != id)) {
                                        setState(4);
                                        break;
                                    }
                                    posX -= Bytes.toFixed(walkStep);
                                    // attributes[12] records direction: 0 for decreasing y, 1 for
                                    // increasing y, 2 for decreasing x, 3 for increasing x.
                                    attributes[12] = 2;
                                } else {
                                    if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) < 2 && playerTileX > tileX
                                            && playerTileX - tileX <= 2 && (!GameState.multiControl || playerId != id)) {
                                        setState(4);
                                        break;
                                    }
                                    posX += Bytes.toFixed(walkStep);
                                    attributes[12] = 3;
                                }
                            } else if (targetTileY < tileY) {
                                if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 2 && playerTileY < tileY
                                        && tileY - playerTileY <= 2 && (!GameState.multiControl || playerId != id)) {
                                    setState(4);
                                    break;
                                }
                                posY -= Bytes.toFixed(walkStep);
                                attributes[12] = 0;
                            } else {
                                if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 2 && playerTileY > tileY
                                        && playerTileY - tileY <= 2 && (!GameState.multiControl || playerId != id)) {
                                    setState(4);
                                    break;
                                }
                                posY += Bytes.toFixed(walkStep);
                                attributes[12] = 1;
                            }
                            // Walking uses animation 4 plus direction and running uses 8 plus
                            // direction. Each is restarted only when a different animation is
                            // playing.
                            if (attributes[9] == 1 && sprite.getAnimation() != 4 + attributes[12]) {
                                playAnim(4 + attributes[12], -1);
                                break;
                            }
                            if (attributes[9] == 2 && sprite.getAnimation() != 8 + attributes[12]) {
                                playAnim(8 + attributes[12], -1);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                if (GameState.gameMode == 0 && !dead) {
                    ScriptRunner.setTiles(this, 0);
                    return;
                }
                break;
            }

            // Blocker phases in attributes[5]: 0 waiting, 1 triggered, 2 playing the recovery
            // animation.
            case 6: // '\006'
                switch (attributes[5]) {
                    default:
                        break;

                    case 0: // '\0'
                        // Triggers when no script runs, the player is near, volumeIndex has
                        // reached attributes[4], and attributes[2] is not 1.
                        if (!GameState.scriptActive && isNearPlayer() && volumeIndex >= attributes[4] && attributes[2] != 1) {
                            beginAttack();
                        }
                        break;

                    case 1: // '\001'
                        // Recovers only after attributes[6] is 0 and the player has left the near
                        // box.
                        if (attributes[6] == 0 && !isNearPlayer()) {
                            beginRecover();
                        }
                        break;

                    case 2: // '\002'
                        // When the recovery animation ends, the blocker returns to waiting and
                        // takes its tiles again.
                        if (sprite.isFinished()) {
                            GameState.playSound(-1);
                            attributes[5] = 0;
                            ScriptRunner.occupyTiles(this);
                        }
                        break;
                }
                break;

            // Player. It stays idle during cutscenes, menus, single-control dialogs and when
            // another actor is the multiControl target; only the cooldown countdown runs before
            // those checks.
            case 15: { // '\017'
                if ((cooldown -= Bytes.frameTime) < 0) {
                    cooldown = 0;
                }
                if (GameState.cutsceneActive) {
                    break;
                }
                if (GameState.dialogState != 0 && !GameState.multiControl) {
                    break;
                }
                if (GameState.menuState != 0) {
                    break;
                }
                if (GameState.multiControl && playerId != id && playerId != -2) {
                    break;
                }
                // Neighbor scan over list 1. Kinds 16 and 4 keep the closest candidate in their
                // slot, while every other kind lets a later match overwrite an earlier one.
                if (!GameState.scriptActive) {
                    maxSlot = 0;
                    for (int i = 0; i < 8; i++) {
                        neighbors[i] = null;
                    }

                    Actor a1 = actorLists[1];
                    while (a1 != null) {
                        int k = slotForKind(a1.kind);
                        if (k < 0) {
                            a1 = a1.next;
                        } else if (a1.dead) {
                            a1 = a1.next;
                        } else {
                            switch (a1.kind) {
                                case 16: // '\020'
                                    // Kind 16 is usable when attributes[3] is positive or
                                    // attributes[2] holds a script id on its id's side of 10000.
                                    // It must be within 45 units. spriteIndex 12 counts only when
                                    // the player is at or below it.
                                    if ((a1.attributes[3] > 0 || (a1.attributes[2] > 0 && a1.id < 10000 || a1.attributes[2] > 10000 && a1.id >= 10000)) && approxDistance(posX, posY, a1.posX, a1.posY) <= Bytes.toFixed(45) && (a1.spriteIndex != 12 || posY >= a1.posY)) {
                                        if (neighbors[k] == null || approxDistance(posX, posY, neighbors[k].posX, neighbors[k].posY) >= approxDistance(posX, posY, a1.posX, a1.posY)) {
                                            neighbors[k] = a1;
                                        }
                                    }
                                    break;

                                case 17: // '\021'
                                    if ((a1.attributes[3] > 0 || (a1.attributes[2] > 0 && a1.id < 10000 || a1.attributes[2] > 10000 && a1.id >= 10000)) && approxDistance(posX, posY, a1.posX, a1.posY) <= Bytes.toFixed(45)) {
                                        neighbors[k] = a1;
                                    }
                                    break;

                                case 4: // '\004'
                                    // An NPC counts only when it has something to say, is within
                                    // 45 units on both axes and lies ahead of the current heading.
                                    if (a1.attributes[5] > 0 || a1.attributes[6] > 0) {
                                        int dx = posX - a1.posX < 0 ? -(posX - a1.posX) : posX - a1.posX;
                                        int dy = posY - a1.posY < 0 ? -(posY - a1.posY) : posY - a1.posY;
                                        if (dx <= Bytes.toFixed(45) && dy <= Bytes.toFixed(45) && isAhead(GameState.player, a1)) {
                                            int distance = approxDistance(posX, posY, a1.posX, a1.posY);
                                            if (neighbors[k] == null || approxDistance(posX, posY, neighbors[k].posX, neighbors[k].posY) >= distance) {
                                                neighbors[k] = a1;
                                            }
                                        }
                                    }
                                    break;

                                case 6: // '\006'
                                    // A blocker is offered when it is near and either flagged by
                                    // attributes[2] or asks for more than the current volumeIndex.
                                    if (a1.isNearPlayer() && (a1.attributes[2] != 0 || a1.attributes[4] > volumeIndex)) {
                                        neighbors[k] = a1;
                                    }
                                    break;

                                case 56: // '8'
                                    // Exits count while the player is within 40 units horizontally
                                    // and 60 vertically of the rectangle from posX, posY with size
                                    // attributes[1] by attributes[2], and attributes[3] is not -1.
                                    if ((a1.posX - GameState.player.posX <= Bytes.toFixed(40) && GameState.player.posX - (a1.posX + Bytes.toFixed(a1.attributes[1])) <= Bytes.toFixed(40) ? a1.posY - GameState.player.posY <= Bytes.toFixed(60) && GameState.player.posY - (a1.posY + Bytes.toFixed(a1.attributes[2])) <= Bytes.toFixed(60) : false) && (a1.kind != 56 || a1.attributes[3] != -1)) {
                                        neighbors[k] = a1;
                                    }
                                    break;

                                case 55: // '7'
                                    // Active areas count only while the player's pixel lies inside
                                    // the area's rectangle of attributes[3] by attributes[4].
                                    if (a1.attributes[0] != 0) {
                                        int left = Bytes.fromFixed(a1.posX);
                                        int top = Bytes.fromFixed(a1.posY);
                                        int right = left + a1.attributes[3];
                                        int bottom = top + a1.attributes[4];
                                        if (Bytes.fromFixed(posY) >= top && bottom > Bytes.fromFixed(posY) && Bytes.fromFixed(posX) >= left && right > Bytes.fromFixed(posX)) {
                                            neighbors[k] = a1;
                                        }
                                    }
                                    break;

                                case 26: // '\032'
                                    // Pickups count within 45 units until they are marked
                                    // collected in attributes[7].
                                    if (a1.attributes[7] != 1 && approxDistance(posX, posY, a1.posX, a1.posY) <= Bytes.toFixed(45)) {
                                        neighbors[k] = a1;
                                    }
                                    break;
                            }
                            // maxSlot follows every live kind with a slot, even when that actor
                            // did not qualify.
                            if (maxSlot < k) {
                                maxSlot = k;
                            }
                            a1 = a1.next;
                        }
                    }
                }
                Actor a2 = this;
                scaleFactor = 110;
                Menu menu = a2.sprite;

                // Only the newest pressed and held keys are kept, each turned into one bit set by
                // bitFor.
                if (Bytes.pressedKey() != -1) {
                    pressedBits = bitFor(Bytes.pressedKey());
                } else {
                    pressedBits = 0;
                }
                if (Bytes.heldKey() != -1) {
                    heldBits = bitFor(Bytes.heldKey());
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
                if ((k & heading) != 0) {
                    k &= heading;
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
                switch (attackState) {
                    default:
                        break;

                    // Scripted walk: X first, then Y, to the tile in attributes[5], attributes[6].
                    // On arrival it returns at once, skipping the movement slices below.
                    case 6: { // '\006'
                        int tileX = Tools.toTile(Bytes.fromFixed(a2.posX));
                        int tileY = Tools.toTile(Bytes.fromFixed(a2.posY));
                        int targetX = Tools.toTile(a2.attributes[5]);
                        int targetY = Tools.toTile(a2.attributes[6]);
                        if (tileX == targetX && tileY == targetY) {
                            setMode(0, a2);
                            hitFlag = true;
                            return;
                        }
                        // frameTime is capped at 75, so a 100 ms frame moves 75 * 75 >> 10 = 5
                        // pixels.
                        int walkStep = Bytes.min(75, Bytes.frameTime);
                        walkStep = walkStep * 75 >> 10;
                        if (tileX != targetX) {
                            if (targetX < tileX) {
                                a2.posX -= Bytes.toFixed(walkStep);
                                heading = 4242;
                            } else {
                                a2.posX += Bytes.toFixed(walkStep);
                                heading = 8776;
                            }
                        } else if (targetY < tileY) {
                            a2.posY -= Bytes.toFixed(walkStep);
                            heading = 1028;
                        } else {
                            a2.posY += Bytes.toFixed(walkStep);
                            heading = 2304;
                        }
                        applySpriteFrame(a2.sprite);
                        break;
                    }

                    // Idle. With no direction pressed, the action keys interact and the inventory
                    // key opens action 21; a direction press turns and starts walking.
                    case 0: // '\0'
                        if (!GameState.movementLocked) {
                            if (l1 == 0) {
                                // Keys 5 and 11 map to bits outside 16350, so they reach this
                                // branch with l1 still 0.
                                if (Bytes.isKeyPressed(5) || Bytes.isKeyPressed(11)) {
                                    Actor self = a2;
                                    if (GameState.scriptActive) {
                                        break;
                                    }
                                    // Slots are tried from 0 up and the first one that handles the
                                    // press wins. When none does, the quest bubble is shown for
                                    // 2000 ms.
                                    for (int slot = 0; slot < 8; slot++) {
                                        if (self.neighbors[slot] == null) {
                                            continue;
                                        }
                                        int slotKind = kindForSlot(slot);
                                        Actor other = self.neighbors[slot];
                                        // A pickup already marked collected is treated as having
                                        // no action.
                                        if (other.kind == 26 && other.attributes[7] == 1) {
                                            slotKind = -1;
                                        }
                                        switch (slotKind) {
                                            default:
                                                break;

                                            case 16: // '\020'
                                                // A lower slot is skipped when a higher slot is
                                                // occupied, unless the highest slot holds an exit or
                                                // this actor lies ahead of the player.
                                                if (slot < maxSlot && kindForSlot(maxSlot) != 56 && !isAhead(self, other)) {
                                                    break;
                                                }
                                                faceToward(self, other);
                                                // The first branch matches the way createFromData
                                                // offsets attributes[2] by 10000 for high ids. A
                                                // script id takes priority over command 103 with
                                                // attributes[3].
                                                if (other.attributes[2] > 0 && other.id < 10000 || other.attributes[2] > 10000 && other.id >= 10000) {
                                                    CommandDispatcher.dispatchCommand(116, other.attributes[2], -1, -1, -1);
                                                } else if (other.attributes[3] > 0) {
                                                    CommandDispatcher.dispatchCommand(103, other.attributes[3], self.id, -1, -1);
                                                }
                                                break modeSwitch;

                                            case 17: // '\021'
                                                if (slot < maxSlot && kindForSlot(maxSlot) != 56 && !isAhead(self, other)) {
                                                    break;
                                                }
                                                faceToward(self, other);
                                                if (other.attributes[2] > 0 && other.id < 10000 || other.attributes[2] > 10000 && other.id >= 10000) {
                                                    CommandDispatcher.dispatchCommand(116, other.attributes[2], -1, -1, -1);
                                                } else if (other.attributes[3] > 0) {
                                                    CommandDispatcher.dispatchCommand(103, other.attributes[3], self.id, -1, -1);
                                                }
                                                break modeSwitch;

                                            case 4: // '\004'
                                                if (slot < maxSlot && kindForSlot(maxSlot) != 56 && !isAhead(self, other)) {
                                                    break;
                                                }
                                                // State-6 NPCs ignore the press. Otherwise the
                                                // player turns to the NPC, the NPC turns back
                                                // through faceHeading, and the NPC's id is kept in
                                                // lastRecentId.
                                                if (other.attributes[9] != 6) {
                                                    faceToward(self, other);
                                                    if (other.attributes[6] > 0) {
                                                        other.attributes[13] = 1;
                                                        other.faceHeading();
                                                        lastRecentId = other.id;
                                                        int line = other.attributes[6];
                                                        // With a skill bit in attributes[25], a known skill
                                                        // switches to the second line in attributes[7]; an
                                                        // unknown one is taught now. attributes[18] == 1
                                                        // also forces the second line.
                                                        if (other.attributes[25] >= 0) {
                                                            if (GameLogic.isBitSet(4, other.attributes[25])) {
                                                                line = other.attributes[7];
                                                            } else {
                                                                other.attributes[17] = 0;
                                                                GameLogic.learnSkill(other);
                                                            }
                                                        }
                                                        if (other.attributes[18] == 1) {
                                                            line = other.attributes[7];
                                                        }
                                                        CommandDispatcher.dispatchCommand(116, line, -1, -1, -1);
                                                    } else if (other.attributes[5] > 0) {
                                                        other.attributes[13] = 1;
                                                        other.faceHeading();
                                                        CommandDispatcher.dispatchCommand(103, other.attributes[5], other.id, -1, -1);
                                                    }
                                                }
                                                break modeSwitch;

                                            // Areas run attributes[5] when attributes[1] is
                                            // positive, or attributes[2] when attributes[1] is -1.
                                            // Otherwise command 782 is sent and the player goes
                                            // back to idle.
                                            case 55: { // '7'
                                                int script = -1;
                                                int areaSlot = slotForKind(55);
                                                Actor area = self.neighbors[areaSlot];
                                                if (area != null) {
                                                    if (area.attributes[5] > 0 && area.attributes[1] > 0 && area.attributes[1] != -1) {
                                                        script = area.attributes[5];
                                                        CommandDispatcher.dispatchCommand(116, script, -1, -1, -1);
                                                        break modeSwitch;
                                                    }
                                                    if (area.attributes[2] > 0 && area.attributes[1] == -1) {
                                                        script = area.attributes[2];
                                                        CommandDispatcher.dispatchCommand(116, script, -1, -1, -1);
                                                        break modeSwitch;
                                                    }
                                                }
                                                CommandDispatcher.sendCommand(782, self.id, 0, 0);
                                                setMode(0, self);
                                                break modeSwitch;
                                            }

                                            // Blockers only turn the player toward them; no
                                            // command is sent.
                                            case 6: // '\006'
                                                if (other.attributes[2] == 1 || other.attributes[4] > volumeIndex) {
                                                    faceToward(self, other);
                                                }
                                                break modeSwitch;

                                            case 26: // '\032'
                                                GameLogic.learnSkill(other);
                                                break modeSwitch;
                                        }
                                    }

                                    bubbleTimer = 2000;
                                    break;
                                }
                                // 0x10000 is the bit bitFor gives key 18. With items in the queue,
                                // holding it runs action 21.
                                if ((heldBits & 0x10000) != 0 && !isInventoryEmpty()) {
                                    Tools.runAction(21);
                                    break;
                                } else {
                                    idleTicks += Bytes.frameTime;
                                    break;
                                }
                            }
                            // The heading changes only when the pressed direction is new.
                            // setMode(1) then also applies the matching walk animation.
                            if ((heading & l1) == 0) {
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
                        if (l1 != 0 && (heading & lastHeading) != 0) {
                            if ((heading & l1) == 0) {
                                if ((l1 | heading) != 3332 && (l1 | heading) != 13018) {
                                    setHeading(l1);
                                    break;
                                }
                            } else {
                                if (holdTimer > 150) {
                                    setMode(1, a2);
                                    holdTimer = 0;
                                    break;
                                }
                                holdTimer += Bytes.frameTime;
                            }
                        } else if ((heading & l1) != 0) {
                            if (holdTimer > 150) {
                                setMode(1, a2);
                                holdTimer = 0;
                                break;
                            }
                            holdTimer += Bytes.frameTime;
                        }
                        // Keeps decelerating; when speed reaches 0 the player drops to idle.
                        setMode(3, a2);
                        if (speed == 0) {
                            setMode(0, a2);
                        }
                        break;

                    // Mode 4 ends when its animation finishes or is no longer one of 12 to 15.
                    case 4: // '\004'
                        switch (menu.getAnimation()) {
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
                        if ((heading & l1) == 0) {
                            setHeading(l1);
                            stateTicks = 0;
                        } else {
                            idleTicks += Bytes.frameTime;
                            stateTicks += Bytes.frameTime;
                        }
                        if (stateTicks >= 100) {
                            setMode(1, a2);
                        } else {
                            setMode(1, a2);
                        }
                        break;
                }
                int moveSpeed = speed;
                int dir = heading;
                switch (attackState) {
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
                int capped = Bytes.min(75, Bytes.frameTime);
                // During a mode-3 turn the distance is halved until heading matches lastHeading
                // again.
                if (attackState == 3 && (heading & lastHeading) == 0) {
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
                    int startX = Bytes.fromFixed(a3.posX);
                    int startY = Bytes.fromFixed(a3.posY);
                    // Each slice covers at most toFixed(8), so no single probe can jump past a
                    // whole blocked tile.
                    if (remaining > Bytes.toFixed(8)) {
                        step = Bytes.toFixed(8);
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
                            if (Bytes.isKeyDown(7) || Bytes.isKeyDown(3) || Bytes.isKeyDown(10)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - (diag + Bytes.toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX -= diag;
                            } else if (Bytes.isKeyDown(9) || Bytes.isKeyDown(4) || Bytes.isKeyDown(12)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - (diag + Bytes.toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX += diag;
                            } else {
                                // Straight moves set startY to just inside the current tile, tile
                                // origin plus clearance plus 1, which is where a blocked slice is
                                // put back.
                                a3.posY -= step;
                                startY = Tools.tileOrigin(Tools.toTile(startY)) + clearance + 1;
                                movedY = true;
                            }
                            break;

                        case 2304:
                            // While moving down, keys 15, 4 and 12 slant right and keys 13, 3 and
                            // 10 slant left. The same per-axis tile tests apply.
                            if (Bytes.isKeyDown(15) || Bytes.isKeyDown(4) || Bytes.isKeyDown(12)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + (diag + Bytes.toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX += diag;
                            } else if (Bytes.isKeyDown(13) || Bytes.isKeyDown(3) || Bytes.isKeyDown(10)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + (diag + Bytes.toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX -= diag;
                            } else {
                                a3.posY += step;
                                startY = Tools.tileOrigin(Tools.toTile(startY)) + clearance + 1;
                                movedY = true;
                            }
                            break;

                        case 8776:
                            // While moving right, keys 9, 1 and 8 slant up and keys 15, 2 and 14
                            // slant down.
                            if (Bytes.isKeyDown(9) || Bytes.isKeyDown(1) || Bytes.isKeyDown(8)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - (diag + Bytes.toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX += diag;
                            } else if (Bytes.isKeyDown(15) || Bytes.isKeyDown(2) || Bytes.isKeyDown(14)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + (diag + Bytes.toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX += diag;
                            } else {
                                a3.posX += step;
                                movedX = true;
                            }
                            // 0xd04 is 3332, up|down. startX is set for the put-back only while
                            // the heading is horizontal.
                            if ((heading & 0xd04) == 0) {
                                startX = Tools.tileOrigin(Tools.toTile(startX)) + clearance + 1;
                            }
                            break;

                        case 4242:
                            // While moving left, keys 7, 1 and 8 slant up and keys 13, 2 and 14
                            // slant down.
                            if (Bytes.isKeyDown(7) || Bytes.isKeyDown(1) || Bytes.isKeyDown(8)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - (diag + Bytes.toFixed(clearance))))))
                                    a3.posY -= diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX -= diag;
                            } else if (Bytes.isKeyDown(13) || Bytes.isKeyDown(2) || Bytes.isKeyDown(14)) {
                                diagonalMove = true;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + (diag + Bytes.toFixed(clearance))))))
                                    a3.posY += diag;
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - (diag + Bytes.toFixed(clearance)))), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                    a3.posX -= diag;
                            } else {
                                a3.posX -= step;
                                movedX = true;
                            }
                            if ((heading & 0xd04) == 0) {
                                startX = Tools.tileOrigin(Tools.toTile(startX)) + clearance + 1;
                            }
                            break;

                        default:
                            break;
                    }
                    // In mode 3 the player also drifts one step along the pre-turn direction. The
                    // drift is undone when any of five probe points around the new position is
                    // blocked.
                    if (attackState == 3) {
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
                        int probeX = Bytes.fromFixed(a3.posX);
                        int probeY = Bytes.fromFixed(a3.posY);
                        // 0xd04 tests up|down and 0x32da (13018) tests left|right. The probe sits
                        // clearance pixels toward the old direction, spread by clearance minus
                        // slideStep across it.
                        if ((side & 0xd04) != 0) {
                            spreadX = clearance - Bytes.fromFixed(Tuning.slideStep);
                            if ((side & 0x404) != 0)
                                probeY -= reach;
                            else
                                probeY += reach - 1;
                        } else if ((side & 0x32da) != 0) {
                            spreadY = clearance - Bytes.fromFixed(Tuning.slideStep);
                            if ((side & 0x2248) != 0)
                                probeX += reach - 1;
                            else
                                probeX -= reach;
                        }
                        if (ScriptRunner.isBlocked(Tools.toTile(probeX), Tools.toTile(probeY)) || ScriptRunner.isBlocked(Tools.toTile(probeX + spreadX), Tools.toTile(probeY + spreadY)) || ScriptRunner.isBlocked(Tools.toTile(probeX - spreadX), Tools.toTile(probeY - spreadY)) || ScriptRunner.isBlocked(Tools.toTile(probeX + spreadX), Tools.toTile(probeY - spreadY)) || ScriptRunner.isBlocked(Tools.toTile(probeX - spreadX), Tools.toTile(probeY - spreadY))) {
                            a3.posX = savedX;
                            a3.posY = savedY;
                        }
                    }
                    // Mode 4 probes behind the player instead of ahead.
                    int edge = clearance;
                    switch (attackState) {
                        case 4: // '\004'
                            edge = -edge;
                            break;
                        default:
                            break;
                    }
                    boolean pushing = false;
                    int spread = 0;
                    int px = Bytes.fromFixed(a3.posX);
                    int py = Bytes.fromFixed(a3.posY);
                    int frontEdge = edge;
                    if (firstStep)
                        cornerSnapped = false;
                    if (pushing) {
                        int frame = Bytes.min(75, Bytes.frameTime);
                        frontEdge = edge + Bytes.fromFixed(speed * frame);
                    }
                    // Vertical heading: probe the row at the front edge, upward for up (0x404) and
                    // one pixel short downward for down.
                    if ((k2 & 0xd04) != 0) {
                        spread = clearance - Bytes.fromFixed(Tuning.slideStep);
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
                            if (ScriptRunner.isBlocked(Tools.toTile(px + clearance), Tools.toTile(py)) && (!ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) || !ScriptRunner.isBlocked(Tools.toTile(px - spread), Tools.toTile(py)))) {
                                if (!ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(Bytes.fromFixed(GameState.player.posY)))) {
                                    a3.posX -= Tuning.slideStep;
                                    px = Bytes.fromFixed(a3.posX);
                                } else {
                                    a3.posX = Bytes.toFixed(Tools.tileOrigin(Tools.toTile(px)) + clearance);
                                    spread = 0;
                                }
                                cornerSnapped = true;
                            } else if (ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) && ScriptRunner.isBlocked(Tools.toTile(px + spread), Tools.toTile(py)) || !ScriptRunner.isBlocked(Tools.toTile(px - clearance), Tools.toTile(py))) {
                                // Left edge and front both blocked and not moving diagonally:
                                // slide along the wall. A previous slide direction is kept while
                                // its probe tile is free. Otherwise left is tried when right of
                                // the map's middle column and right when left of it; wallFollow
                                // becomes 0 when neither is free.
                                if (ScriptRunner.isBlocked(Tools.toTile(px - clearance), Tools.toTile(py)) && !diagonalMove) {
                                    if (wallFollow == 3 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - Tuning.probeOffset)), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                        a3.posX -= Tuning.slideStep;
                                    else if (wallFollow == 4 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + Tuning.probeOffset)), Tools.toTile(Bytes.fromFixed(a3.posY))))
                                        a3.posX += Tuning.slideStep;
                                    else if (Tools.toTile(Bytes.fromFixed(a3.posX)) > Menu.tileColumns(0) >> 1 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX - Tuning.probeOffset)), Tools.toTile(Bytes.fromFixed(a3.posY)))) {
                                        wallFollow = 3;
                                        a3.posX -= Tuning.slideStep;
                                    } else if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX + Tuning.probeOffset)), Tools.toTile(Bytes.fromFixed(a3.posY)))) {
                                        wallFollow = 4;
                                        a3.posX += Tuning.slideStep;
                                    } else {
                                        wallFollow = 0;
                                    }
                                    px = Bytes.fromFixed(a3.posX);
                                }
                            } else {
                                // Only the left edge is blocked: nudge right, or set to the tile
                                // origin plus clearance when the player's row is blocked.
                                if (!ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(Bytes.fromFixed(GameState.player.posY)))) {
                                    a3.posX += Tuning.slideStep;
                                    px = Bytes.fromFixed(a3.posX);
                                } else {
                                    a3.posX = Bytes.toFixed(Tools.tileOrigin(Tools.toTile(px)) + clearance);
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
                            if (ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) && (!ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py - 8)) || !ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)))) {
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(GameState.player.posX)), Tools.toTile(py - 8))) {
                                    a3.posY -= Tuning.slideStep;
                                    py = Bytes.fromFixed(a3.posY);
                                } else {
                                    a3.posY = Bytes.toFixed(Tools.tileOrigin(Tools.toTile(py)) + clearance) + 1;
                                }
                                cornerSnapped = true;
                            } else if (ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) && ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) || !ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py - clearance))) {
                                // Front blocked and not diagonal: slide up or down along the wall,
                                // with the same preference rules based on the map's middle row.
                                if (ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py - clearance)) && !diagonalMove) {
                                    if (wallFollow == 1 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - Tuning.probeOffset))))
                                        a3.posY -= Tuning.slideStep;
                                    else if (wallFollow == 2 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + Tuning.probeOffset))))
                                        a3.posY += Tuning.slideStep;
                                    else if (Tools.toTile(Bytes.fromFixed(a3.posY)) > Menu.tileRows(0) >> 1 && !ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY - Tuning.probeOffset)))) {
                                        wallFollow = 1;
                                        a3.posY -= Tuning.slideStep;
                                    } else if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(a3.posX)), Tools.toTile(Bytes.fromFixed(a3.posY + Tuning.probeOffset)))) {
                                        wallFollow = 2;
                                        a3.posY += Tuning.slideStep;
                                    } else {
                                        wallFollow = 0;
                                    }
                                    py = Bytes.fromFixed(a3.posY);
                                }
                            } else {
                                // Otherwise nudge down by slideStep, or set to the tile origin
                                // plus clearance.
                                if (!ScriptRunner.isBlocked(Tools.toTile(Bytes.fromFixed(GameState.player.posX)), Tools.toTile(py))) {
                                    a3.posY += Tuning.slideStep;
                                    py = Bytes.fromFixed(a3.posY);
                                } else {
                                    a3.posY = Bytes.toFixed(Tools.tileOrigin(Tools.toTile(py)) + clearance);
                                }
                                cornerSnapped = true;
                            }
                        }
                    }
                    // Final test of the front points. A hit puts back only the axis moved by a
                    // straight step, to the start tile position, and ends this frame's slices.
                    // Diagonal moves stay, since they were tested per axis.
                    if (ScriptRunner.isBlocked(Tools.toTile(px), Tools.toTile(py)) || ScriptRunner.isBlocked(Tools.toTile(px + spread), Tools.toTile(py)) || ScriptRunner.isBlocked(Tools.toTile(px - spread), Tools.toTile(py)) || ScriptRunner.isBlocked(Tools.toTile(px + spread), Tools.toTile(py)) || ScriptRunner.isBlocked(Tools.toTile(px - spread), Tools.toTile(py))) {
                        if (movedX) {
                            a3.posX = Bytes.toFixed(startX);
                        }
                        if (movedY) {
                            a3.posY = Bytes.toFixed(startY);
                        }
                        break;
                    }
                    // Later slices skip the corner help and only run the final front test.
                    firstStep = false;
                }
                return;
            }

            // Quest marker. It is hidden outside gameMode 0, without an active quest, or when the
            // quest's column 5 is 1. fixedMarker always shows it.
            case 18: // '\022'
                if (GameState.gameMode != 0)
                    dead = true;
                else if (GameState.questIndex < 0)
                    dead = true;
                else if (GameState.quests[GameState.questIndex][5] == 1)
                    dead = true;
                else
                    dead = false;
                if (GameState.fixedMarker)
                    dead = false;
                if (!dead) {

                    // While within 40 screen pixels of the player on both axes, stamina counts up
                    // to 150 and back down to 0, over and over. Farther away it is held at 150,
                    // counting down.
                    if ((screenX - GameState.player.screenX < 0 ? -(screenX - GameState.player.screenX) : screenX - GameState.player.screenX) < 40 && (screenY - GameState.player.screenY < 0 ? -(screenY - GameState.player.screenY) : screenY - GameState.player.screenY) < 40) {
                        if (staminaLow) {
                            if ((stamina -= Bytes.frameTime) < 0) {
                                stamina = 0;
                                staminaLow = false;
                            }
                        } else if ((stamina += Bytes.frameTime) > 150) {
                            stamina = 150;
                            staminaLow = true;
                        }
                    } else {
                        stamina = 150;
                        staminaLow = true;
                    }
                    if (!GameState.fixedMarker) {
                        // Goes to the first of five objectives whose check column is 0 or more,
                        // using columns 2, 6, 9, 12 and 15. Objective 2 checks column 9 and reads
                        // its position from columns 22 and 23.
                        for (int i1 = 0; i1 < 5; i1++) {
                            int column = 2;
                            if (i1 > 0)
                                column = 6 + 3 * (i1 - 1);
                            if (GameState.quests[GameState.questIndex][column] >= 0) {
                                posX = Bytes.toFixed(GameState.quests[GameState.questIndex][18 + (i1 << 1)]);
                                posY = Bytes.toFixed(GameState.quests[GameState.questIndex][18 + (i1 << 1) + 1]);
                                break;
                            }
                        }

                    } else {
                        // fixedMarker uses GameState.markerX and markerY as given, with no toFixed
                        // conversion.
                        posX = GameState.markerX;
                        posY = GameState.markerY;
                    }
                    updateScreenPos();
                    // An on-screen marker shows animation 28 and sits in list 1 with other world
                    // actors.
                    if (isOnScreen()) {
                        sprite.setAnimation(28, -1);
                        if (listIndex != 1) {
                            unlink();
                            insertActor(this, 1);
                        }
                    } else if (GameState.player != null) {
                        // Off screen, one of eight arrow animations is chosen by the side the
                        // marker lies on: 29 and 33 above or below, 31 and 35 right or left, and
                        // 30, 32, 36, 34 for the corners. The marker is clamped into the same box
                        // the draw pass uses and moved to list 2.
                        if (screenX > 10 && screenX < 118) {
                            if (screenY < GameState.player.screenY)
                                sprite.setAnimation(29, -1);
                            else
                                sprite.setAnimation(33, -1);
                        } else if (screenY > 64 && screenY < 140) {
                            if (screenX > GameState.player.screenX)
                                sprite.setAnimation(31, -1);
                            else
                                sprite.setAnimation(35, -1);
                        } else if (screenX > GameState.player.screenX) {
                            if (screenY < GameState.player.screenY)
                                sprite.setAnimation(30, -1);
                            else
                                sprite.setAnimation(32, -1);
                        } else if (screenY < GameState.player.screenY)
                            sprite.setAnimation(36, -1);
                        else
                            sprite.setAnimation(34, -1);
                        if (screenX < 10)
                            screenX = 10;
                        else if (screenX > 118)
                            screenX = 118;
                        if (screenY < 64)
                            screenY = 64;
                        else if (screenY > 140)
                            screenY = 140;
                        if (screenX < 53 && screenY > 108)
                            screenY = 108;
                        if (listIndex != 2) {
                            unlink();
                            insertActor(this, 2);
                        }
                    }
                    sprite.setPosition(screenX, screenY);
                }
                break;

            case 16: // '\020'
                // A hidden kind-16 actor appears once the player comes within 30 units.
                if (attributes[5] == 1 && approxDistance(posX, posY, GameState.player.posX, GameState.player.posY) <= Bytes.toFixed(30)) {
                    dead = false;
                    attributes[5] = 0;
                }
                break;

            case 17: // '\021'
                // Copies defaultFrame into attributes[5], where initActorSprites reads it.
                attributes[5] = defaultFrame;
                break;

            case 56: // '8'
                // Exits are checked only while active.
                if (attributes[0] == 1)
                    updateTrigger(this);
                break;
        }
    }

    /**
     * Visibility test. Kinds 56, 27 and 102 always pass, and an actor without a sprite or sprite
     * set never does. Kinds 4 and 15 are drawn upward from their feet, so they may be up to 50
     * pixels below the view and 15 pixels past either side.
     */
    private boolean isOnScreen() {
        if (kind == 56 || kind == 27 || kind == 102)
            return true;
        if (sprite == null)
            return false;
        if (sprite.getSpriteSet() == null)
            return false;
        if (kind != 16) {
            if (kind == 4 || kind == 15) {
                if (screenY < 24 || screenY - 50 > GameState.viewBottom || screenX + 15 < 0 || screenX - 15 > GameState.viewRight)
                    return false;
            } else if (screenY < 24 || screenY > GameState.viewBottom || screenX < 0 || screenX > GameState.viewRight)
                return false;
        }
        // Kinds 16 and 18 use a padded box instead: 40 by 50 pixels for 16 and 27 pixels for 18,
        // which only has to overlap the view widened by 9 pixels. 15 is the 24-pixel top band
        // minus that padding.
        if (kind == 16) {
            clipRect[0] = screenX - 40;
            clipRect[1] = screenY - 50;
            clipRect[2] = screenX + 40;
            clipRect[3] = screenY + 50;
        } else {
            if (kind != 18)
                return true;
            clipRect[0] = screenX - 27;
            clipRect[1] = screenY - 27;
            clipRect[2] = screenX + 27;
            clipRect[3] = screenY + 27;
        }
        if (clipRect[3] < 15 || clipRect[1] > GameState.viewBottom + 9 || clipRect[2] < -9 || clipRect[0] > GameState.viewRight + 9)
            return false;
        return true;
    }

    /**
     * World to screen: subtract layer 0's scroll and add 24 for the band at the top of the screen.
     */
    final void updateScreenPos() {
        screenX = Bytes.fromFixed(posX) - Menu.layerScrollX(0);
        screenY = Bytes.fromFixed(posY) - Menu.layerScrollY(0) + 24;
    }

    // Orders actors by depth, then by row, then by column.
    private int sortKey() {
        // Depth takes bits from 20 up, y bits 10 to 19 and x the low 10 bits, so pixel x and y
        // must stay in 0..1023 for the order to hold. Depth 100, y 50, x 30 gives 104857600 +
        // 51200 + 30 = 104908830.
        return (depth << 20) + (Bytes.fromFixed(posY) << 10) + Bytes.fromFixed(posX);
    }

    /**
     * Script events: 24 removes the actor on its next update, 21 hides it and frees its tiles, 20
     * shows it, and 25 sets depth and asks for a re-sort.
     */
    final void handleEvent(int i, int value) {
        switch (i) {
            default:
                break;

            case 24: // '\030'
                kind = -1;
                break;

            case 21: // '\025'
                dead = true;
                ScriptRunner.clearTiles(this);
                break;

            case 20: // '\024'
                dead = false;
                break;

            case 22: // '\026'
                break;

            case 25: // '\031'
                depth = value;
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
    private static int approxDistance(int i, int j, int k, int l) {
        // Equals the larger delta plus smaller squared times 110 / 256 / larger. Deltas 400 and
        // 300 give 400 + (90000 * 110 / 400 >> 8) = 400 + 96 = 496 against a true 500. The squared
        // term stays within int only while the smaller delta is at most 4418.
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
                return j1 + (i1 * i1 * 110 / j1 >> 8);
            }
        }
        if (i1 == 0) {
            return 0;
        } else {
            return i1 + (j1 * j1 * 110 / i1 >> 8);
        }
    }

    /**
     * Both arrays are filled with -1, which marks empty slots for every item method.
     */
    public static void initSlots() {
        queue = new short[15];
        queueView = new short[7];
        for (int i = 0; i < 15; i++) {
            queue[i] = -1;
        }

        for (int j = 0; j < 7; j++) {
            queueView[j] = -1;
        }

    }

    /**
     * Selects an item already held, or appends it at the first -1 slot and selects it. With all 15
     * slots full and no match, nothing changes.
     */
    public static void addItem(int i) {
        int j;
        for (j = 0; queue[j] > -1; j++) {
            if (queue[j] == i) {
                queueIndex = j;
                rebuildHotbar();
                return;
            }
            if (j + 1 >= 15) {
                return;
            }
        }

        queue[j] = (short) i;
        queueIndex = j;
        rebuildHotbar();
    }

    /**
     * Shifts later items left over the removed one and selects index 0 again. When the id is not
     * present, j ends at 15 and nothing shifts.
     */
    public static void removeItem(int i) {
        int j;
        for (j = 0; j < 15 && queue[j] != i; j++) ;
        for (int k = j; k < 14; k++) {
            queue[k] = queue[k + 1];
        }

        queueIndex = 0;
        rebuildHotbar();
    }

    /**
     * Reports whether item 5 is in the queue.
     */
    public static boolean hasKey(int i) {
        for (int j = 0; j < 15; j++) {
            if (queue[j] == 5) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInventoryEmpty() {
        for (int i = 0; i < 15; i++) {
            if (queue[i] > -1) {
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
            queueView[i] = -1;
        }

        int j = 0;
        int k;
        while (true) {
            // Counts the items before the first -1 among the first 14 slots, or takes 15 when none
            // of them is -1.
            if (j >= 14) {
                k = 15;
                break;
            }
            if (queue[j] == -1) {
                k = j;
                break;
            }
            j++;
        }

        if (k == 0) {
            return;
        }
        queueView[0] = queue[queueIndex];
        if (k == 1) {
            return;
        }
        // Indices wrap modulo the item count, so the previous of index 0 is the last item.
        queueView[1] = queue[(queueIndex + 1) % k];
        if (k == 2) {
            return;
        }
        queueView[6] = queue[((queueIndex + k) - 1) % k];
        if (k == 3) {
            return;
        }
        queueView[2] = queue[(queueIndex + 2) % k];
        if (k == 4) {
            return;
        }
        queueView[5] = queue[((queueIndex + k) - 2) % k];
        if (k == 5) {
            return;
        }
        queueView[3] = queue[(queueIndex + 3) % k];
        if (k == 6) {
            return;
        } else {
            queueView[4] = queue[((queueIndex + k) - 3) % k];
            return;
        }
    }

    /**
     * Raises volume over time and fires event 9 when it reaches the threshold for volumeIndex. It
     * does nothing while the current state byte is 152 or 155, in gameMode 9, or when
     * GameState.volumeActive is false.
     */
    public static void updateVolume() {
        int i = GameState.stateBytes[GameState.stateIndex] & 0xff;
        if (i == 152 || i == 155)
            return;
        if (GameState.gameMode == 9)
            return;
        if (!GameState.volumeActive)
            return;
        // The pending sound 14 plays once, on the first active call.
        if (GameState.volumePending) {
            GameState.volumePending = false;
            GameState.playSound(14);
        }
        // Each call adds 2 up to maxVolume. Passing volumeSteps[19] (2000) pins both values there.
        if (volume < maxVolume) {
            volume += 2;
            if (volume > volumeSteps[19]) {
                volume = volumeSteps[19];
                maxVolume = volumeSteps[19];
            }
        }
        if (volume > maxVolume)
            volume = maxVolume;
        // volume is pinned at the current threshold, and event 9 fires again on each call until
        // volumeIndex moves on.
        if (volume >= volumeSteps[volumeIndex] && volumeIndex < 20) {
            volume = volumeSteps[volumeIndex];
            GameState.triggerEvent(9);
        }
    }

    /**
     * Empties the meter and sets its maximum to 100. With targetMeter now 0, the threshold is
     * cleared only when it was 0 or less.
     */
    public static void resetMeter() {
        targetMeter = 0;
        meter = 0;
        meterMax = 100;
        if (targetMeter >= meterThreshold)
            meterThreshold = 0;
    }

    /**
     * Moves meter toward targetMeter by 40 per 1024 ms without overshooting. A 50 ms frame moves
     * 1, and frames under 26 ms move 0.
     */
    public static void smoothMeter() {
        if (meter < targetMeter) {
            meter += (40 * Bytes.frameTime) >> 10;
            if (meter > targetMeter)
                meter = targetMeter;
        } else if (meter > targetMeter) {
            meter -= (40 * Bytes.frameTime) >> 10;
            if (meter < targetMeter)
                meter = targetMeter;
        }
    }

    /**
     * Below the threshold the bar shrinks at 75 per 1024 ms until it hides. At or above it, the
     * bar grows to 50 plus half the percentage of the range above the threshold.
     */
    public static void updateMeterBar() {
        if (meter < meterThreshold) {
            if (!GameState.barVisible)
                return;
            GameState.barHeight -= (Bytes.frameTime * 75) >> 10;
            if (GameState.barHeight < 0) {
                GameState.barHeight = 0;
                GameState.barVisible = false;
            }
        } else {
            GameState.barVisible = true;
            // Meter 75, threshold 50, max 100: 100 * 25 / 50 = 50, halved to 25, plus 50 gives a
            // target height of 75. max(1, ...) avoids dividing by zero when the max equals the
            // threshold.
            int j = 50 + ((100 * (meter - meterThreshold)) / Bytes.max(1, (meterMax - meterThreshold)) >> 1);
            GameState.barHeight += (Bytes.frameTime * 75) >> 10;
            if (GameState.barHeight > j)
                GameState.barHeight = j;
        }
    }

    /**
     * Must run before creating kind-4 actors that record their id, since flushRecentIds sets the
     * array to null.
     */
    public static void initRecentIds() {
        if (recentIds == null) {
            recentIds = new short[30];
        }
        for (int i = 0; i < 30; i++) {
            recentIds[i] = 0;
        }
        recentCount = 0;
    }

    /**
     * Picks recentCount / 5 random entries; 12 recorded ids give 2 picks. Picks that are not NPCs,
     * or that already have attributes[18] == 1, are retried.
     */
    public static void flushRecentIds() {
        int i = recentCount / 5;

        for (int j = 0; j < i; j++) {
            int k = Bytes.random(0, recentCount);
            Actor a1 = findActorById(recentIds[k]);

            if (a1.kind != 4) {
                j--;

                continue;
            }

            if (a1.attributes[18] == 1) {
                j--;

                continue;
            }
            // attributes[18] is set to 1 when it names a kind-3 or kind-5 actor or an id in
            // GameState.keepIds. Other picks still use up one of the picks.
            Actor a2 = findActorById(a1.attributes[18]);

            if (a2 == null || a2.kind != 3 && a2.kind != 5) {
                int l = a1.attributes[18];
                boolean flag = false;

                for (int i1 = 0; i1 < GameState.keepIds.length; i1++) {
                    if (l == GameState.keepIds[i1]) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    continue;
                }
            }
            a1.attributes[18] = 1;
        }

        // Drops the array. Creating a recording NPC afterwards needs initRecentIds first.
        recentIds = null;
        recentCount = 0;
    }

    public static void clearBubble() {
        bubbleTimer = -1;
    }

    /**
     * Counts the bubble down by frameTime and, while time is left and a quest is active, draws
     * that quest's icon 42 pixels above the actor.
     */
    public final void drawBubble() {
        if (bubbleTimer >= 0) {
            bubbleTimer -= Bytes.frameTime;
            if (GameState.questIndex >= 0)
                if (bubbleTimer >= 0)
                    GameLogic.drawIcon(GameState.quests[GameState.questIndex][0] + 1, screenX, screenY - 42, false, false, 0, true);
        }
    }

    /**
     * Bit set of held items. flag true takes ids below 100 as bit id; flag false takes ids of 100
     * or more as bit id % 100. With ids 3 and 205 that gives 8 and 32.
     */
    public static int itemMask(boolean flag) {
        int i = 0;
        for (int j = 0; j < 15; j++) {
            if (queue[j] == -1)
                continue;
            if (flag ? queue[j] < 100 : queue[j] >= 100) {
                int k = flag ? queue[j] : queue[j] % 100;
                i |= 1 << k;
            }
        }

        return i;
    }

    /**
     * Reverse of itemMask for bits 0 to 29. Without flag, bit j becomes item j + 100 * (stageId -
     * 10): in stage 12, bit 4 adds item 204.
     */
    public static void addItems(int i, boolean flag) {
        for (int j = 0; j < 30; j++) {
            if ((i >> j & 1) == 1)
                addItem(flag ? j : j + 100 * (GameState.stageId - 11 + 1));
        }

    }

    /**
     * Marks all five pending slots empty with -1.
     */
    public static void resetPending() {
        for (int i = 0; i < 5; i++) {
            GameState.pendingSlots[i] = -1;
        }

    }

    /**
     * Turns selected states into 0 for a given body and returns every other state unchanged. Body
     * 1, for example, maps states 1 and 2 to 0.
     */
    public static int remapState(int i, int j) {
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
     * Per-body part substitution; pairs with no case come back unchanged. remapKind(5, 33) is 19,
     * and remapKind(2, 45) is 41.
     */
    public static int remapKind(int i, int j) {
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
     * Group holding part j of body i, as used by setGroup and by animateBody's grouping. Bodies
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
    public final void setOwner(Actor actor) {
        if (actor != null) {
            owner = actor;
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
        if (owner != null) {
            // gameMode 2 centres on the owner with no zone clamp and no easing. When the result
            // goes negative, the layers are not scrolled this frame.
            if (GameState.gameMode == 2) {
                if (!GameState.freeCamera && owner.id == -1) {
                    posX = owner.posX - Bytes.toFixed(Bytes.screenWidth() >> 1);
                    posY = owner.posY - Bytes.toFixed(Bytes.screenHeight() >> 1);
                } else {
                    posX = owner.posX - Bytes.toFixed(Bytes.screenWidth() >> 1);
                    posY = owner.posY - Bytes.toFixed(Bytes.screenHeight() >> 1);
                    if (owner.id == GameState.player.id) {
                        posY -= Bytes.toFixed(0);
                    }
                }
                if (posX < 0 || posY < 0) {
                    return;
                }
                for (int i = 0; i < GameState.layerCounts[GameState.roomId]; i++) {
                    if (!GameState.layersFrozen) {
                        Menu.scrollLayer(i, Bytes.fromFixed(posX), Bytes.fromFixed(posY));
                    }
                }
                return;
            }
            int i = 0;
            int j = 0;
            int oldx = Bytes.fromFixed(posX) + offsetX;
            int oldy = Bytes.fromFixed(posY) + offsetY;

            // Centres within the area below the 24-pixel top band.
            posX = owner.posX - Bytes.toFixed(Bytes.screenWidth() >> 1);
            posY = owner.posY - Bytes.toFixed((Bytes.screenHeight() - 24) >> 1);
            if (owner == GameState.player) {
                posY -= Bytes.toFixed(0);
            }
            posX -= Bytes.toFixed(0);
            posY -= Bytes.toFixed(0);

            clampCamera();

            posX += Bytes.toFixed(0);
            posY += Bytes.toFixed(0);

            int elapsed = Bytes.frameTime;
            // In state 0 the decay equals the whole offset, so the lag is cleared in the same
            // call.
            switch (moveState) {
                case 0: // '\0'
                    offsetX = offsetX + Bytes.fromFixed(posX) - oldx;
                    offsetY += (Bytes.fromFixed(posY)) - oldy;

                    if (moveTimer >= 0 && moveTimer < 0) {
                        int divisor = 0 - moveTimer > 0 ? 0 - moveTimer : 1;
                        i = (elapsed * Bytes.abs(0 - Bytes.fromFixed(posX))) / divisor;
                        j = (elapsed * Bytes.abs(0 - Bytes.fromFixed(posY))) / divisor;
                    } else {
                        i = Bytes.abs(offsetX);
                        j = Bytes.abs(offsetY);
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
            posX -= Bytes.toFixed(offsetX);
            posY -= Bytes.toFixed(offsetY);
            if (GameState.shakeTicks > 0) {
                GameState.shakeTicks--;
                GameState.shakeX = Bytes.toFixed(Bytes.random(0, 0));
                GameState.shakeY = Bytes.toFixed(Bytes.random(0, 0));
            } else {
                GameState.shakeX = 0;
                GameState.shakeY = 0;
            }
            posX += GameState.shakeX;
            posY += GameState.shakeY;
            if (moveState == 1) {
                clampCamera();
            }
            // Final clamp: x to 0..mapWidth - screenWidth, y from 0 at the top.
            if (posX < 0) {
                posX = 0;
            }
            if (posX + Bytes.toFixed(Bytes.screenWidth()) > Bytes.toFixed(Menu.mapWidth(0))) {
                posX = Bytes.toFixed(Menu.mapWidth(0) - Bytes.screenWidth());
            }
            if (posY < 0) {
                posY = 0;
            }
            if (posY + Bytes.toFixed(Bytes.screenHeight()) > Bytes.toFixed(Menu.mapHeight(0))) {
                posY = Bytes.toFixed(Menu.mapHeight(0) - Bytes.screenHeight() + 24);
            }
        }
        // Scroll failures are appended to GameState.errorLog instead of stopping the frame.
        for (int k = 0; k < GameState.layerCounts[GameState.roomId]; k++) {
            try {
                if (!GameState.layersFrozen) {
                    Menu.scrollLayer(k, Bytes.fromFixed(posX), Bytes.fromFixed(posY));
                }
            } catch (Exception exception) {
                GameState.errorLog = GameState.errorLog + " " + exception;
            }
        }

    }

    /**
     * Sets fixed margins with only a 24-pixel bottom. The array must have been allocated by
     * creating a kind-13 actor.
     */
    public static void resetCameraMargins(int i, int j, int k, int l) {
        cameraMargins[0] = 0;
        cameraMargins[1] = 0;
        cameraMargins[2] = 0;
        cameraMargins[3] = 24;
    }

    /**
     * Keeps the view inside the active zone's rectangle. An inactive zone (attributes[10] == 0) is
     * replaced by GameState.fallbackZone, which is written back; -1 means no clamp.
     */
    private void clampCamera() {
        if (GameState.cameraZone != -1) {
            if (GameState.zones[GameState.cameraZone].attributes[10] == 0) {
                if ((GameState.cameraZone = GameState.fallbackZone) == -1)
                    return;
            }
            int i = Bytes.fromFixed(GameState.zones[GameState.cameraZone].posX) + GameState.zones[GameState.cameraZone].attributes[2];
            int i1 = Bytes.fromFixed(GameState.zones[GameState.cameraZone].posY) + GameState.zones[GameState.cameraZone].attributes[3] - cameraMargins[1];
            int j1 = GameState.zones[GameState.cameraZone].attributes[0];
            int k1 = GameState.zones[GameState.cameraZone].attributes[1] + cameraMargins[1];
            int j = Bytes.screenWidth() - cameraMargins[2];
            int k = Bytes.screenHeight() - cameraMargins[3];
            // On an axis where the view is at least as large as the zone, the view is centred on
            // the zone: zone top 100, height 80, view 120 gives 100 + (-40 >> 1) = 80.
            if (k >= k1) {
                posY = Bytes.toFixed(i1 + (k1 - k >> 1));
            } else if (posY < Bytes.toFixed(i1)) {
                posY = Bytes.toFixed(i1);
            } else if (posY + Bytes.toFixed(k) > Bytes.toFixed(i1 + k1)) {
                posY = Bytes.toFixed((i1 + k1) - k);
            }
            if (j >= j1) {
                posX = Bytes.toFixed(i + (j1 - j >> 1));
            } else if (posX < Bytes.toFixed(i)) {
                posX = Bytes.toFixed(i);
            } else if (posX + Bytes.toFixed(j) > Bytes.toFixed(i + j1)) {
                posX = Bytes.toFixed((i + j1) - j);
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
    public static final int kindForSlot(int i) {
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
        if (attackState != i || (lastHeading & heading) == 0) {
            attackState = i;
            if (i != 3)
                lastHeading = heading;
            if (actor.sprite != null)
                applySpriteFrame(actor.sprite);
        }
        int j = Bytes.min(75, Bytes.frameTime);
        // Speed cap. At a 70 ms frame each mode-1 call adds toFixed(210) / 4900, about half of
        // toFixed(6) / 70, so top speed comes after roughly two such frames.
        int k = (Bytes.toFixed(6)) / 70;
        switch (attackState) {
            default:
                break;

            case 6: // '\006'
            case 0: // '\0'
                stateTicks = 0;
                speed = 0;
                break;

            case 1: // '\001'
                speed += Bytes.toFixed(j * 3) / 4900;
                if (speed > k) {
                    speed = k;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                stateTicks = 0;
                speed -= Bytes.toFixed(j * 3) / 4900;
                if (speed < 0) {
                    speed = 0;
                }
                break;
        }
    }

    private static void setHeading(int i) {
        heading = i;
    }

    /**
     * Animation index is the direction (0 up, 1 down, 2 left, 3 right) plus an offset for the
     * mode. Walking left in mode 1 gives 6, and mode 4 plays 12 to 15 once.
     */
    static void applySpriteFrame(Menu menu) {
        int i = 0;
        int j = -1;
        if (attackState != 3)
            lastHeading = heading;
        switch (heading) {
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
        switch (attackState) {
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
        if (i != menu.getAnimation()) {
            if (menu.getSpriteSet() == null || i < menu.animationCount()) {
                if (!GameState.cutsceneActive) {
                    menu.setAnimation(i, j);
                }
            }
        }
    }

    /**
     * Uses the static player heading, not a1's own. True when a2 lies strictly further along that
     * heading than a1.
     */
    public static final boolean isAhead(Actor a1, Actor a2) {
        switch (heading) {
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
            heading = i;
        } else if (a1.posX > a2.posX) {
            int i = 4242;
            heading = i;
        } else if (a1.posY < a2.posY) {
            int i = 2304;
            heading = i;
        } else if (a1.posX < a2.posX) {
            int i = 8776;
            heading = i;
        }
        applySpriteFrame(a1.sprite);
    }

    /**
     * Moves the actor to the pixel position saved in attributes[5] and attributes[6].
     */
    public final void placeAtSaved() {
        posX = Bytes.toFixed(attributes[5]);
        posY = Bytes.toFixed(attributes[6]);
    }

    /**
     * Ignores a repeat of the current state. Keeps the previous state in attributes[26]; entering
     * state 0 plays the idle animation for direction attributes[12].
     */
    public final void setState(int i) {
        if (attributes[9] == i)
            return;
        switch (i) {
            default:
                break;

            case 0:
                playAnim(0 + attributes[12], -1);
                break;
        }
        attributes[26] = attributes[9];
        attributes[9] = i;
    }

    /**
     * Moves the actor to the pixel position in attributes[10] and attributes[11], the same cell
     * used as the walk target.
     */
    public final void placeAtStart() {
        posX = Bytes.toFixed(attributes[10]);
        posY = Bytes.toFixed(attributes[11]);
    }

    /**
     * Makes the NPC face the player's opposite direction: a player heading up sets NPC animation
     * 1, which matches the walk direction code for increasing y.
     */
    private void faceHeading() {
        int i = 0;
        switch (heading) {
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
        sprite.setAnimation(i, -1);
    }

    /**
     * The loop argument is not forwarded; the animation always loops (-1).
     */
    private void playAnim(int i, int j) {
        sprite.setAnimation(i, -1);
    }

    public final int getRange() {
        if (kind == 15)
            return attributes[3];
        else
            return attributes[3];
    }

    /**
     * Runs one of the scripts in attributes[1..12]. Mode 0 picks at random among the leading
     * non-zero ids, or by the last selected NPC's id modulo that count. Other modes read a value
     * and use the highest non-zero script at or below it.
     */
    public final void triggerAction() {
        if (attributes[0] == 0) {
            int i = 0;
            for (int l = 1; l < 13 && attributes[l] != 0; l++) {
                i++;
            }

            int j = Bytes.random(0, i);
            // Script ids 7, 8, 9 with NPC id 10 selected give 10 % 3 = 1, so attributes[2] runs.
            if (GameState.lastSelected != null && GameState.lastSelected.kind == 4) {
                j = GameState.lastSelected.id % i;
            }
            CommandDispatcher.dispatchCommand(116, attributes[j + 1], -1, -1, -1);
            return;
        }
        int k = 0;
        switch (attributes[0]) {
            default:
                break;

            case 3: // '\003'
                k = GameState.counters[0];
                break;

            case 4: // '\004'
                k = GameState.counters[1];
                break;

            case 5: // '\005'
                k = GameState.counters[2];
                break;

            case 6: // '\006'
                k = GameState.counters[3];
                break;

            case 7: // '\007'
                k = GameState.counters[4];
                break;

            case 8: // '\b'
                k = GameState.counters[5];
                break;

            case 9: // '\t'
                k = GameState.counters[6];
                break;

            case 11: // '\013'
                k = GameState.counters[7];
                break;

            case 12: // '\f'
                k = GameState.counters[8];
                break;

            case 13: // '\r'
                k = GameState.counters[9];
                break;

            case 14: // '\016'
                k = GameState.counters[10];
                break;

            case 15: // '\017'
                k = GameState.counters[11];
                break;

            case 16: // '\020'
                k = GameState.counters[12];
                break;

            case 17: // '\021'
                k = GameState.counters[13];
                break;

            case 18: // '\022'
                k = GameState.counters[14];
                break;

            case 19: // '\023'
                k = GameState.stageId - 11 + 1;
                break;

            case 20: // '\024'
                k = 1;
                break;

            case 21: // '\025'
                k = GameState.counters[15];
                break;

            case 22: // '\026'
                k = GameState.counters[16];
                break;

            case 2: // '\002'
                k = variant;
                break;

            case 1: // '\001'
                k = GameState.choiceValue;
                break;

            case 0: // '\0'
                k = Bytes.random(0, 100);
                break;
        }
        // Steps down from k past empty slots. A negative value, or no non-zero slot at or below
        // it, dispatches nothing.
        for (; k >= 0; ) {
            if (attributes[k + 1] == 0) {
                k--;

                continue;
            }
            // In stage 15, actor 675 always runs attributes[1] while a script is active.
            if (GameState.stageId == 15 && id == 675 && GameState.scriptActive)
                k = 0;
            CommandDispatcher.dispatchCommand(116, attributes[k + 1], -1, -1, -1);
            break;
        }

    }

    /**
     * Compares the source value from attributes[0] with attributes[2] using operator attributes[1]
     * (0 equal, 1 not equal, 2 less, 3 greater). True runs attributes[3] and false runs
     * attributes[4]. With operator 2, limit 5 and value 3, attributes[3] runs.
     */
    public final void checkTrigger() {
        int i = 0;
        int j = attributes[1];
        int k = attributes[2];
        int l = attributes[3];
        int i1 = attributes[4];
        int j1 = 0;
        switch (attributes[0]) {
            default:
                break;

            case 3: // '\003'
                i = GameState.counters[0];
                break;

            case 4: // '\004'
                i = GameState.counters[1];
                break;

            case 5: // '\005'
                i = GameState.counters[2];
                break;

            case 6: // '\006'
                i = GameState.counters[3];
                break;

            case 7: // '\007'
                i = GameState.counters[4];
                break;

            case 8: // '\b'
                i = GameState.counters[5];
                break;

            case 9: // '\t'
                i = GameState.counters[6];
                break;

            case 11: // '\013'
                i = GameState.counters[7];
                break;

            case 12: // '\f'
                i = GameState.counters[8];
                break;

            case 13: // '\r'
                i = GameState.counters[9];
                break;

            case 14: // '\016'
                i = GameState.counters[10];
                break;

            case 15: // '\017'
                i = GameState.counters[11];
                break;

            case 16: // '\020'
                i = GameState.counters[12];
                break;

            case 17: // '\021'
                i = GameState.counters[13];
                break;

            case 18: // '\022'
                i = GameState.counters[14];
                break;

            case 19: // '\023'
                i = GameState.stageId - 11 + 1;
                break;

            case 20: // '\024'
                i = 1;
                break;

            case 21: // '\025'
                i = GameState.counters[15];
                break;

            case 22: // '\026'
                i = GameState.counters[16];
                break;

            case 10: // '\n'
                // Source 10 reads the flag bit numbered by attributes[5].
                int bit = attributes[5];
                i = (GameState.flagBits >> bit) & 1;
                break;

            case 2: // '\002'
                i = variant;
                break;

            case 1: // '\001'
                i = GameState.choiceValue;
                break;

            case 0: // '\0'
                i = Bytes.random(0, 100);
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
            CommandDispatcher.dispatchCommand(116, j1, -1, -1, -1);
        }
    }

    /**
     * Returns bit i of GameState.flagBits as 0 or 1.
     */
    public static int bitOf(int i) {
        return GameState.flagBits >> i & 1;
    }

    /**
     * Near box: within 30 units horizontally, and up to 40 units when the actor is below the
     * player or 45 when it is above.
     */
    private boolean isNearPlayer() {
        if ((posX - GameState.player.posX < 0 ? -(posX - GameState.player.posX) : posX - GameState.player.posX) > Bytes.toFixed(30)) {
            return false;
        }
        if (posY > GameState.player.posY) {
            if (posY - GameState.player.posY > Bytes.toFixed(40)) {
                return false;
            }
        } else if (GameState.player.posY - posY > Bytes.toFixed(45)) {
            return false;
        }
        return true;
    }

    /**
     * Starts phase 1: plays attributes[0] once and frees the blocker's tiles so the player can
     * pass.
     */
    public final void beginAttack() {
        GameState.playSound(-1);
        attributes[5] = 1;
        sprite.setAnimation(attributes[0], 1);
        ScriptRunner.clearTiles(this);
    }

    /**
     * Starts phase 2 by playing attributes[1] once; update returns to phase 0 when it ends.
     */
    public final void beginRecover() {
        attributes[5] = 2;
        sprite.setAnimation(attributes[1], 1);
    }

    /**
     * Arms a trigger: exits set attributes[9] to 1, zones set attributes[4] to 1, and timers set
     * attributes[4] to -1, which stops their countdown.
     */
    static void triggerSwitch(Actor a1) {
        if (a1 == null) {
            return;
        }
        Actor a2;
        switch (a1.kind) {
            default:
                break;

            case 56: // '8'
                a2 = a1;
                if (a1 != null) {
                    a2.attributes[9] = 1;
                }
                break;

            case 54: // '6'
                a2 = a1;
                if (a1 != null) {
                    a2.attributes[4] = -1;
                }
                break;

            case 53: // '5'
                a2 = a1;
                if (a1 != null) {
                    a2.attributes[4] = 1;
                }
                break;
        }
    }

    /**
     * Per-frame check for exits, zones and timers. While a script runs, only a fixed set of ids,
     * some only in certain stages, keeps working; nothing runs in gameMode 2.
     */
    static void updateTrigger(Actor a1) {
        if (a1 == null) {
            return;
        }
        if (GameState.scriptActive) {
            if (a1.id != 10201 && a1.id != 10202 && a1.id != 10203 && a1.id != 10204 && a1.id != 10299 && a1.id != 10300) {
                if (GameState.stageId != 11 || a1.id != 283) {
                    if (GameState.stageId != 12 || a1.id != 701) {
                        if (GameState.stageId != 13 || a1.id != 701) {
                            if (GameState.stageId != 15 || a1.id != 711) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        if (GameState.gameMode == 2) {
            return;
        }
        Actor a2;
        switch (a1.kind) {
            default:
                break;

            case 53: // '5'
            case 56: // '8'
                a2 = a1;
                if (a1 != null && GameState.menuState == 0) {
                    // Only active entries (attributes[0] == 1) are checked.
                    if (a2.kind != 53 || a2.attributes[0] != 1)
                        if (a2.kind != 56 || a2.attributes[0] != 1)
                            return;
                    int i;
                    int j;
                    int k;
                    if (a2.kind == 56) {
                        i = a2.attributes[1];
                        j = a2.attributes[2];
                        k = a2.attributes[9];
                    } else {
                        i = a2.attributes[1];
                        j = a2.attributes[2];
                        k = a2.attributes[4];
                    }
                    int l = Bytes.fromFixed(GameState.player.posX);
                    int i1 = Bytes.fromFixed(GameState.player.posY);
                    int j1 = Bytes.fromFixed(a2.posX);
                    int k1 = Bytes.fromFixed(a2.posY);
                    // Player pixel inside the rectangle at the trigger's position, attributes[1]
                    // wide and attributes[2] high.
                    boolean flag = i1 >= k1 && k1 + j > i1 && l >= j1 && j1 + i > l;
                    boolean flag1 = false;
                    if (k == 1)
                        flag1 = true;
                    // Fires only when armed and the player is inside. An exit starts the stage in
                    // attributes[3], where -1 means the current room, written back; a zone runs
                    // script attributes[3] when it is 0 or more.
                    if (flag1 && flag) {
                        if (a2.kind == 56) {
                            if (a2.attributes[3] == -1)
                                a2.attributes[3] = GameState.roomId;
                            CommandDispatcher.startStage(a2.attributes[3], a2.attributes[4], a2.attributes[5], -1, 0, 0);
                        } else if (a2.attributes[3] >= 0)
                            CommandDispatcher.dispatchCommand(116, a2.attributes[3], -1, -1, -1);
                    }
                    // The arm flag becomes 0 while the player is inside and 1 once outside, so
                    // each entry fires once.
                    if (a2.kind == 56)
                        a2.attributes[9] = !flag ? 1 : 0;
                    else
                        a2.attributes[4] = !flag ? 1 : 0;
                }
                break;

            // Counts attributes[4] down by frameTime. At 0 or below it stops, turns itself off and
            // runs attributes[2] when that is 0 or more.
            case 54: // '6'
                a2 = a1;
                if (a1 != null && a2.attributes[0] == 1 && a2.attributes[4] >= 0) {
                    a2.attributes[4] -= Bytes.frameTime;
                    if (a2.attributes[4] <= 0) {
                        a2.attributes[4] = -1;
                        a2.attributes[0] = 0;
                        if (a2.attributes[2] >= 0) {
                            CommandDispatcher.dispatchCommand(116, a2.attributes[2], -1, -1, -1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Starts a timer: attributes[1] is seconds, so 3 gives 3000 ms in attributes[4].
     */
    static void activate(Actor a1) {
        if (a1 == null) {
            return;
        } else {
            a1.attributes[0] = 1;
            a1.attributes[4] = a1.attributes[1] * 1000;

            return;
        }
    }

    /**
     * Creates into list 1, which the neighbor scan and resortList use.
     */
    public static Actor create(int[] ai) {
        return createFromData(1, ai);
    }

    /**
     * Builds an actor from a record laid out as kind, id, x, y, then per-kind fields, and links it
     * into list i. Unknown kinds become -1 and are removed on their first update. Creating a
     * recording NPC needs initRecentIds, and any marked sprite needs allocArrays.
     */
    public static Actor createFromData(int i, int[] ai) {
        Actor a1 = new Actor();
        Actor a2 = a1;
        a2.kind = ai[0];
        a2.id = ai[1];
        a2.posX = Bytes.toFixed(ai[2]);
        a2.posY = Bytes.toFixed(ai[3]);
        a2.spriteIndex = -1;
        a2.groupId = -1;
        switch (a2.kind) {
            default:
                a2.kind = -1;
                break;

            case 53: // '5'
                // A record flagged off becomes a kind -1 placeholder, linked without attributes
                // and removed on its first update.
                if (ai[8] == 1) {
                    a2.kind = -1;
                    insertActor(a1, i);
                    return a1;
                }
                a2.attributes = new int[5];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                break;

            case 54: // '6'
                a2.attributes = new int[5];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                break;

            case 20: // '\024'
                a2.attributes = new int[17];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.attributes[4] = ai[8];
                a2.attributes[5] = ai[9];
                a2.attributes[6] = ai[10];
                a2.attributes[7] = ai[11];
                a2.attributes[8] = ai[12];
                a2.attributes[9] = ai[13];
                a2.attributes[10] = ai[14];
                a2.attributes[11] = ai[15];
                a2.attributes[12] = ai[16];
                a2.attributes[13] = ai[17];
                a2.attributes[14] = ai[18];
                a2.attributes[15] = ai[19];
                a2.attributes[16] = ai[20];
                break;

            case 1: // '\001'
            case 21: // '\025'
                break;

            case 5: // '\005'
                a2.attributes = new int[6];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.attributes[4] = ai[8];
                a2.attributes[5] = ai[9];
                break;

            case 52: // '4'
                a2.attributes = new int[11];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.attributes[4] = ai[8];
                a2.attributes[5] = ai[9];
                a2.attributes[6] = ai[10];
                a2.attributes[7] = ai[11];
                a2.attributes[8] = ai[12];
                a2.attributes[9] = ai[13];
                a2.attributes[10] = ai[14];
                break;

            case 56: // '8'
                a2.attributes = new int[10];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.attributes[4] = ai[8];
                a2.attributes[5] = ai[9];
                a2.attributes[6] = ai[10];
                a2.attributes[7] = ai[11];
                a2.attributes[8] = ai[12];
                break;

            case 55: // '7'
                a2.attributes = new int[6];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.attributes[4] = ai[8];
                a2.attributes[5] = ai[9];
                break;

            case 16: // '\020'
                if (ai[13] == 1) {
                    a2.kind = -1;
                    insertActor(a1, i);
                    return a1;
                }
                a2.spriteIndex = ai[5];
                a2.depth = ai[8];
                a2.dead = ai[4] == 0;
                a2.attributes = new int[7];
                a2.attributes[0] = ai[6];
                a2.attributes[1] = ai[7];
                // Ids above 10000 get 10000 added to their script id, which the neighbor scan
                // tests for. Id 10500 with script 7 stores 10007.
                a2.attributes[2] = ai[9] + (a2.id <= 10000 ? 0 : 10000);
                a2.attributes[3] = ai[10];
                a2.attributes[4] = ai[11];
                a2.attributes[5] = ai[12];
                a2.attributes[6] = ai[14];
                // Depth over 100 forces attributes[6] to 1.
                if (a2.depth > 100)
                    a2.attributes[6] = 1;
                // Shifting posY down by attributes[4] makes the sort key use the base, and drawing
                // subtracts it again.
                a2.posY += Bytes.toFixed(a2.attributes[4]);
                break;

            case 23: // '\027'
                a2.attributes = new int[1];
                a2.attributes[0] = ai[4];
                a2.depth = 1000;
                break;

            case 51: // '3'
                a2.attributes = new int[2];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.dead = false;
                a2.depth = 100;
                break;

            case 19: // '\023'
                a2.attributes = new int[2];
                a2.attributes[1] = ai[5];
                a2.attributes[0] = ai[4];
                break;

            case 13: // '\r'
                a2.depth = 100;
                // Margins are allocated here, so only areas with a kind-13 actor may clamp the
                // camera.
                cameraMargins = new int[4];
                a2.setOwner(GameState.player);
                break;

            case 17: // '\021'
                if (ai[13] == 1) {
                    a2.kind = -1;
                    insertActor(a1, i);
                    return a1;
                }
                a2.depth = ai[8];
                a2.spriteIndex = ai[5];
                a2.defaultFrame = ai[6];
                a2.dead = ai[4] == 0;
                a2.attributes = new int[7];
                a2.attributes[0] = ai[7];
                a2.attributes[2] = ai[10] + (a2.id <= 10000 ? 0 : 10000);
                a2.attributes[3] = ai[11];
                // attributes[1] always lies above 10000 for this kind.
                a2.attributes[1] = ai[9] + 10000;
                a2.attributes[4] = ai[12];
                a2.attributes[5] = -1;
                a2.posY += Bytes.toFixed(a2.attributes[4]);
                break;

            case 26: // '\032'
                a2.depth = ai[11];
                a2.spriteIndex = ai[5];
                a2.defaultFrame = ai[8];
                a2.dead = ai[4] == 0;
                a2.attributes = new int[8];
                a2.attributes[0] = ai[6];
                a2.attributes[1] = ai[7] - 1;
                a2.attributes[2] = ai[8];
                a2.attributes[3] = ai[9];
                a2.attributes[4] = ai[10];
                a2.attributes[5] = ai[12];
                a2.attributes[6] = ai[13];
                // An item already owned turns the pickup into its collected frame attributes[3]
                // when itemTable column 8 is 1; otherwise the pickup is removed.
                if (GameLogic.isBitSet(a2.attributes[0], a2.attributes[1])) {
                    if (GameState.itemTable[a2.attributes[0]][8] == 1) {
                        a2.attributes[7] = 1;
                        a2.defaultFrame = a2.attributes[3];
                    } else {
                        a2.kind = -1;
                        a2.dead = true;
                    }
                }
                break;

            case 15: // '\017'
                a2.attributes = new int[7];
                a2.depth = 100;
                a2.defaultFrame = 0;
                a2.lifeTicks = 0;
                a2.dead = false;
                // Variant selects record columns 4 to 8 or 9 to 13. Any other variant leaves
                // spriteIndex at -1 and the fields at 0.
                if (variant == 0) {
                    a2.attributes[1] = ai[5];
                    a2.attributes[2] = ai[6];
                    a2.attributes[3] = ai[7];
                    a2.attributes[4] = ai[8];
                    a2.spriteIndex = ai[4];
                } else if (variant == 1) {
                    a2.attributes[1] = ai[10];
                    a2.attributes[2] = ai[11];
                    a2.attributes[3] = ai[12];
                    a2.attributes[4] = ai[13];
                    a2.spriteIndex = ai[9];
                }
                a2.groupId = a2.attributes[2];
                a2.neighbors = new Actor[8];
                break;

            case 4: // '\004'
                a2.attributes = new int[27];
                a2.attributes[13] = 0;
                // Variant 0 or 1 picks its columns only when that variant's part column is not -1.
                if (variant == 0 && ai[6] != -1) {
                    a2.attributes[1] = ai[6];
                    a2.attributes[2] = ai[7];
                    a2.attributes[3] = ai[8];
                    a2.attributes[0] = ai[5];
                    a2.attributes[4] = ai[24];
                    a2.spriteIndex = ai[4];
                } else if (variant == 1 && ai[11] != -1) {
                    a2.attributes[1] = ai[11];
                    a2.attributes[2] = ai[12];
                    a2.attributes[3] = ai[13];
                    a2.attributes[0] = ai[10];
                    a2.attributes[4] = ai[25];
                    a2.spriteIndex = ai[9];
                }
                a2.attributes[24] = ai[22];
                a2.attributes[5] = ai[19];
                a2.attributes[6] = ai[14];
                a2.attributes[7] = ai[15];
                a2.attributes[8] = ai[16];
                a2.attributes[15] = ai[17];
                a2.attributes[17] = ai[18];
                a2.defaultFrame = a2.attributes[0];
                a2.groupId = a2.attributes[2];
                a2.attributes[18] = 0;
                if (a2.attributes[24] == 1)
                    a2.attributes[18] = 1;
                // Direction comes from the default animation modulo 4, so default animation 6
                // faces direction 2.
                a2.attributes[12] = a2.attributes[0] % 4;
                a2.depth = 100;
                a2.lifeTicks = 0;
                a2.dead = false;
                a2.attributes[20] = -1;
                a2.attributes[21] = ai[20];
                a2.attributes[22] = ai[21];
                // attributes[25] is the record value minus 1. A known skill hides the NPC; an
                // unknown one sets attributes[17] for teaching.
                a2.attributes[25] = ai[23] - 1;
                if (a2.attributes[25] >= 0)
                    if (GameLogic.isBitSet(4, a2.attributes[25]))
                        a2.dead = true;
                    else
                        a2.attributes[17] = 1;
                if (a2.attributes[25] < 0 && a2.attributes[7] > 0) {
                    int l = a2.id;
                    if (recentCount < 30) {
                        recentIds[recentCount++] = (short) l;
                    }
                }
                break;

            case 6: // '\006'
                a2.depth = 100;
                a2.spriteIndex = ai[4];
                a2.dead = false;
                a2.attributes = new int[7];
                a2.attributes[0] = ai[5];
                a2.attributes[1] = ai[6];
                a2.attributes[2] = ai[7];
                a2.attributes[3] = ai[8];
                a2.attributes[4] = ai[9];
                a2.attributes[5] = 0;
                a2.defaultFrame = a2.attributes[1];
                break;

            case 10: // '\n'
                a2.depth = 0;
                // Scrolls every layer to this actor's position at creation.
                for (int i1 = 0; i1 < GameState.layerCounts[GameState.roomId]; i1++) {
                    Menu.scrollLayer(i1, Bytes.fromFixed(a2.posX), Bytes.fromFixed(a2.posY));
                }
                break;

            case 18: // '\022'
                a2.depth = 100;
                a2.attributes = new int[6];
                a2.attributes[0] = ai[4];
                a2.attributes[1] = ai[5];
                a2.attributes[2] = ai[6];
                a2.attributes[3] = ai[7];
                a2.dead = false;
                // Each new marker restarts the stamina pulse at 150, counting down.
                stamina = 150;
                staminaLow = true;
                break;

            case 3: // '\003'
                Actor actor = a1;
                a2.attributes = new int[13];
                actor.attributes[0] = ai[4];
                actor.attributes[1] = ai[5];
                actor.attributes[2] = ai[6];
                actor.attributes[3] = ai[7];
                actor.attributes[4] = ai[8];
                actor.attributes[5] = ai[9];
                actor.attributes[6] = ai[10];
                actor.attributes[7] = ai[11];
                actor.attributes[8] = ai[12];
                actor.attributes[9] = ai[13];
                actor.attributes[10] = ai[14];
                actor.attributes[11] = ai[15];
                actor.attributes[12] = ai[16];
                break;
        }
        // Marks the sprite set for loading for every kind except the body kinds 15 and 4.
        if (a2.spriteIndex > -1)
            if (a2.kind != 15 && a2.kind != 4)
                if (a2.spriteIndex < 21)
                    spriteLoaded[a2.spriteIndex] = true;
        // The dirty mark lets the first resort place the actor again after it moves.
        a2.dirtyFlags |= 1;
        insertActor(a1, i);

        return a1;
    }

}
