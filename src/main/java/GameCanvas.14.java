/*
 * Runs the game's script commands and its heads-up display, keeping all shared state in static
 * fields that the methods read and write directly. runCommand takes a numbered command and its
 * arguments and hands it to actor lookups, cinematic and group starts, sound, text-box setup, flag
 * changes and movement orders. setState2 picks a HUD mode in hudState, clears or keeps the scene,
 * centres that mode's widgets and loads bar geometry for the chosen palette row. updateFrame is
 * then called each frame and advances whatever that mode needs, scaled by frameDelta: slot focus
 * and label animation, the battle hint panel, progress values and a blink timer. setState2 must
 * run before updateFrame relies on a mode, because updateFrame only reads the widgets, phases and
 * bar values that setState2 set up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    public static int gameMode;
    private static int[][] tileMap;
    private static int[] baseOffsets;
    private static int[] tileIndex;
    private static int[][] animFrames2;
    private static int[][] columnOffsets;
    private static int[][] cellFlags;
    /**
     * Maps a runCommand target to a sound slot; a negative entry means the target plays nothing.
     */
    private static int[] indexMap;
    private static int stage;
    private static int scrollY;
    private static int commandCount;
    private static int[] itemFlags;
    private static Sprite sprite;
    private static int[] cellY;
    private static int[] actorFlags;
    private static int[] cellSizes;
    private static int[] cellStates;
    private static int[] aboutMenu;
    private static String statsText;
    private static int[] bonusX;
    private static int[] bonusY;
    private static Widget[] widgets;
    private static boolean dirty;
    private static int cinematicCount;
    /**
     * Keys that case 101 of runCommand matches against its target; the position of the first match
     * picks a block of track entries.
     */
    private static short[] charWidths;
    /**
     * Number of consecutive flags entries in each block; a block starts at the sum of all earlier
     * counts.
     */
    private static byte[] cinematicFrameCounts;
    private static short[] commandOffsets;
    /**
     * Per-track flags that case 101 sets or clears one block at a time.
     */
    private static boolean[] flags;
    private static Actor[] actors3;
    private static int blockCount;
    private static int cinematicStartIndex;
    /**
     * Set by case 100 to target % 1000 when the target is 1000 or more.
     */
    private static int pendingCinematicId;
    /**
     * HUD mode 0 to 5, written only by setState2 and used by updateFrame to choose its per-frame
     * work.
     */
    private static int hudState;
    public static Actor playerActor;
    private static Actor currentTile;
    /**
     * Focus phase 0 to 3 used in hudState 2: 0 is idle, 1 and 2 alternate as focus changes, and 3
     * follows the first focus from idle.
     */
    private static int selectionPhase;
    private static String statusText;
    /**
     * Hint panel cycle: 0 waits, 3 plays the show animation, 2 scrolls, 1 plays the hide animation
     * and then calls startHint.
     */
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
    /**
     * Countdown for the blink toggle, in the same units as frameDelta; at most 200 is taken off
     * per frame.
     */
    private static int fadeOffset;
    private static boolean blinkOn;
    private static boolean gradientOn;
    private static int dragStartX;
    private static int dragOffset;
    private static int dragTargetX;
    private static int dragAnchor;
    /**
     * One row per label slot (eight are read here): [0] x, [1] y, [2] direction or -1 when unused,
     * [3] state 0 to 3, [4] full width and [5] current width.
     */
    private static int[][] gridCells2;
    private static byte[] animData3;
    private static boolean paused;
    private static boolean finishReady;
    static Actor focusSprite;
    private static boolean exploded;
    private static boolean collided;
    public static final int[] colorPalette;
    private static boolean autoAdvance;
    private static Actor activeObject2;
    static Actor[] sprites;
    static Actor player;
    static int busyCount;
    static int activeAction;
    /**
     * Rows whose [0] is a text id shown on the hint panel; activeAction indexes a row, and a
     * negative value means no action.
     */
    static int[][] actionQueue;
    private static Actor backgroundSprite;
    public static int selectedItem;
    private static int battleState;
    private static int boxX;
    private static int boxY;
    private static String appTag;
    private static Image image;
    private static Actor cameraState;
    private static boolean dialogOpen;
    private static boolean hintShown;
    private static String message2;
    public static Sprite[] sprites2;
    private static boolean cinematicActive;
    public static int cinematicPhase;
    public static boolean demoMode;
    private static int cooldown;
    public static boolean cinematicStarted;
    /**
     * Default screen size; the widgets are centred at half of it, 120 by 160 with these values.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Time step for the current frame; rates such as 350 * frameDelta >> 10 scale with it, so 40
     * gives 14000 >> 10 = 13 per frame.
     */
    static int frameDelta;

    // Executes one script command; target, value, extra and option are its arguments
    static void runCommand(int code, int target, int value, int extra, int option) {
        switch (code) {
            // Only moves the cursor while it is below segmentSizes[19]; the new target is
            // relative, cursor plus target.
            case 120:
                if (Actor.cursor < Actor.segmentSizes[19]) {
                    cinematicStarted = true;
                    Actor.cursorTarget = Actor.cursor + target;
                    break;
                } else {
                    break;
                }
            case 124:
                Actor.removeActor(target);
                break;
            case 116:
                // A script queued or run by queueOrRunScript takes priority; the actor fallback
                // below only applies when it returns false.
                if (!queueOrRunScript(target, false)) {
                    Actor actor;
                    actor = Actor.findActorById(target);
                    // No actor has this id, so the id is treated as a cinematic to start.
                    if (actor == null) {
                        startCinematic(target, false);
                        break;
                    }
                    if (actor.type == 3) {
                        actor.playIntro();
                        break;
                    }
                    if (actor.type == 5) {
                        actor.playOutro();
                        break;
                    }
                }
                // Actors of types other than 3 and 5 get no action from this command.
                break;
            case 100:
                // target selects the action and value is its argument; targets from 3 to 999 and
                // negative targets do nothing.
                switch (target) {
                    case 0:
                        startCinematic(value, false);
                        break;
                    case 1:
                        setGroupActive(value, false);
                        break;
                    case 2:
                        setGroupActive(value, true);
                        break;
                    default:
                        // For example, target 1042 stores 42 as the pending cinematic and then
                        // starts cinematic value with the flag set.
                        if (target >= 1000) {
                            pendingCinematicId = target % 1000;
                            startCinematic(value, true);
                        }
                        break;
                }
                break;
            case 105:
                break;
            case 106:
                break;
            case 113:
                break;
            case 108:
                int slot;
                // target must be a valid index into indexMap; value 1 calls setCurrentSound, any
                // other value calls startSound.
                slot = indexMap[target];
                if (slot >= 0)
                    if (value == 1) {
                        setCurrentSound(slot, false);
                    } else {
                        startSound(slot, false);
                    }
                break;
            case 121:
                Actor actor1;
                // These actors are looked up under target + 10000, and a missing actor is ignored.
                actor1 = Actor.findActorById(target + 10000);
                if (actor1 != null) {
                    // attrs[6] becomes 1 when opening (value 0) and 0 when closing; closing also
                    // clears attrs[5] and reports a collision.
                    actor1.attrs[6] = value != 0 ? 0 : 1;
                    if (value == 0) {
                        actor1.open();
                        break;
                    } else {
                        actor1.close();
                        actor1.attrs[5] = 0;
                        markCollision(actor1);
                        break;
                    }
                }
                break;
            case 104:
                break;
            case 102:
                clearTrackFlags(target);
                break;
            case 103:
                Actor actor;
                // Sets up the text box: target -1 blanks the text, -2 keeps the previous text, and
                // any other target is decoded as new text at box position 6, 212.
                cinematicActive = false;
                if (target == -1) {
                    appTag = " ";
                } else if (target != -2) {
                    appTag = decodeString(target);
                    appTag = expandTextMarkup(appTag);
                    boxX = 6;
                    boxY = 212;
                }
                // A value of 0 means "use Actor.camera" and uses it up by resetting camera to -1;
                // if camera was already -1, value stays 0.
                if (value == 0)
                    if (Actor.camera == -1) {
                        Actor.camera = 0;
                        value = Actor.camera;
                        Actor.camera = -1;
                    } else {
                        value = Actor.camera;
                        Actor.camera = -1;
                    }
                // A value of -2 means the player's own id.
                if (value == -2) {
                    selectedItem = player.id;
                } else {
                    selectedItem = value;
                }
                // Only when an actor matches does the state switch to 1 and widget 4 take the
                // actor's animation; an extra or option of -1 leaves yPositions and the palette
                // unchanged.
                if ((cameraState = actor = Actor.findActor(value, 1)) != null) {
                    setState(1);
                    widgets[4].setAnim(animFrames2[battleState][cameraState.getAnimIndex()], 1);
                    if (extra != -1 && cameraState.playerUnit != null) {
                        cameraState.yPositions = extra;
                    }
                    if (option != -1) {
                        cameraState.palette.setPalette(option, -1);
                    }
                }
                break;
            case 123:
                Actor.setVar(target, value);
                break;
            case 122:
                // Only a type-4 mover heading to a type-20 destination is accepted; other pairs
                // are ignored silently.
                Actor mover = Actor.findActor(target, 1);
                Actor destination = Actor.findActor(value, 1);
                if (mover != null && mover.type == 4 && destination != null && destination.type == 20) {
                    // Stores the destination's id in attrs[15], resets attrs[14] and copies the
                    // destination's attrs[0] and attrs[1] into the mover's target fields attrs[10]
                    // and attrs[11].
                    mover.attrs[15] = value;
                    mover.attrs[14] = 0;
                    mover.attrs[10] = destination.attrs[0];
                    mover.attrs[11] = destination.attrs[1];
                    mover.setMode(1);
                }
                break;
            case 101: {
                int mode = value;
                int key = target;

                int idx = 0;
                // Only the first matching key is used, and no match does nothing; the blockCount
                // and cinematicStartIndex globals keep the last block found.
                while (idx < cinematicCount) {
                    if (charWidths[idx] == key) {
                        int m = mode;
                        int t = idx;

                        int start = 0;
                        // Sums the earlier block sizes; with counts {3, 2, 4} and a match at index
                        // 2, start is 5 and entries 5 to 8 are changed.
                        for (int k = 0; k < t; k++) {
                            start += cinematicFrameCounts[k];
                        }

                        cinematicStartIndex = start;
                        blockCount = cinematicFrameCounts[t];
                        for (int k = 0; k < blockCount; k++) {
                            // Mode 0 releases each track, 1 clears its flag and 2 sets it; other
                            // modes leave the block untouched.
                            switch (m) {
                                case 0:
                                    releaseTrack(cinematicStartIndex + k);
                                    break;
                                case 1:
                                    flags[cinematicStartIndex + k] = false;
                                    break;
                                case 2:
                                    flags[cinematicStartIndex + k] = true;
                                    break;
                            }
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("Stop Cinematic Track ").append(idx);

                        break;
                    }
                    idx++;
                }
                break;
            }
            case 117:
                raiseEnergyCap(target);
                break;
            case 109:
                break;
            case 110:
                break;
            case 111:
                break;
            case 118:
                Actor.setFlag(target);
                break;
            case 125:
                // Target 0 turns autoPlay on; any other target turns it off.
                if (target == 0) {
                    Actor.autoPlay = true;
                } else {
                    Actor.autoPlay = false;
                }
                break;
            case 119:
                Actor.clearFlag(target);
                break;
            case 115:
                // Reuses the actor local declared under case 103, since all cases share one switch
                // block scope in Java.
                if ((actor = Actor.findActor(target, 1)) != null && actor.type == 4) {
                    // A type-4 actor gets a plain destination point (value, extra); option 0
                    // selects mode 1 and any other option selects mode 2.
                    actor.attrs[10] = value;
                    actor.attrs[11] = extra;
                    if (option == 0) {
                        actor.setMode(1);
                    } else {
                        actor.setMode(2);
                    }
                    // -1 in attrs[15] marks a point destination, where case 122 stores a
                    // destination actor's id instead.
                    actor.attrs[15] = -1;
                } else if (actor != null && actor.type == 15) {
                    // A type-15 actor stores the two values in attrs[5] and attrs[6] and then
                    // receives event 6.
                    actor.attrs[5] = value;
                    actor.attrs[6] = extra;
                    Actor.sendEvent(6, actor);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Forwards the command code itself as moveTo's first argument, with -1 as the
                // second.
                applyToActor(target, code, -1, -1);
                break;
        }
    }

    // Counts the cooldown down and returns to normal play once it runs out
    private static void tickCountdown() {
        // Pre-decrement, so a call made while cooldown is already 0 also fires, because -1 is
        // clamped back to 0.
        if (--cooldown <= 0) {
            cooldown = 0;
            Actor.updateAll();
            // The cooldown test is repeated because it only differs from the first test if
            // something during Actor.updateAll set cooldown again.
            if (cooldown <= 0 && !autoAdvance) {
                setState(0);
                // activeObject2 and its target must be non-null here; an actor with no target (id
                // -1) is set to engage the player.
                if (activeObject2.target.id == -1)
                    activeObject2.engage(player);
            }
        }
    }

    private static void applyToActor(int id, int x, int y, int extra) {
        Actor actor;
        // An unknown id is ignored.
        if ((actor = Actor.findActorById(id)) != null) {
            actor.moveTo(x, y);
        }
    }

    // Switches the HUD mode and resets the widgets it uses
    private static void setState2(int state) {
        hudState = state;

        // Mode 0 checks activeObject2 and backgroundSprite for null, while modes 2 to 4
        // dereference backgroundSprite without a check.
        if (hudState == 0) {
            if (activeObject2 != null) {
                Actor.resetView(0, 0, 0, 0);
            }
            Actor.clearScene();
            playerActor = null;
            currentTile = null;
            selectionPhase = 0;
            if (backgroundSprite != null)
                backgroundSprite.frozen = true;
        } else if (hudState == 1) {
            Actor.clearScene();
            paletteIndex = 0;
            blinkOn = false;
            gradientOn = false;
            playerActor = null;
            currentTile = null;
            selectionPhase = 0;
            // Only stages 1, 3 and 4 set widget 0's animation, offset by baseOffsets[gameMode].
            switch (stage) {
                case 1:
                case 3:
                case 4:
                    widgets[0].setAnim(8 + baseOffsets[gameMode], 1);
            }
        } else {
            // Mode 2 keeps the scene and the focused actors, unfreezes the background and centres
            // widgets 5, 6 and 3.
            if (hudState == 2) {
                Actor.resetView(0, 0, 0, 0);
                Widget w5;
                w5 = widgets[5];
                int centerX1 = screenWidth >> 1;
                int centerY1 = screenHeight >> 1;
                int x5 = centerX1;
                w5.posX = x5;
                w5.posY = centerY1;
                Widget w6;
                w6 = widgets[6];
                int centerX2 = screenWidth >> 1;
                int centerY2 = screenHeight >> 1;
                int x6 = centerX2;
                w6.posX = x6;
                w6.posY = centerY2;
                Widget w3;
                w3 = widgets[3];
                int centerX3 = screenWidth >> 1;
                int centerY3 = screenHeight >> 1;
                int x3 = centerX3;
                w3.posX = x3;
                w3.posY = centerY3;
                paletteIndex = 1;
                blinkOn = false;
                gradientOn = false;
                backgroundSprite.frozen = false;
            } else if (hudState == 3) {
                Actor.clearScene();
                Actor.resetView(0, 0, 0, 0);
                Widget w5;
                w5 = widgets[5];
                int centerX1 = screenWidth >> 1;
                int centerY1 = screenHeight >> 1;
                int x5 = centerX1;
                w5.posX = x5;
                w5.posY = centerY1;
                Widget w6;
                w6 = widgets[6];
                int centerX2 = screenWidth >> 1;
                int centerY2 = screenHeight >> 1;
                int x6 = centerX2;
                w6.posX = x6;
                w6.posY = centerY2;
                selectionPhase = 0;
                paletteIndex = 1;
                blinkOn = false;
                gradientOn = false;
                backgroundSprite.frozen = true;
            } else if (hudState == 4) {
                Actor.resetView(0, 0, 0, 0);
                Widget w7;
                w7 = widgets[7];
                int centerX1 = screenWidth >> 1;
                int centerY1 = screenHeight >> 1;
                int x7 = centerX1;
                w7.posX = x7;
                w7.posY = centerY1;
                Widget w8;
                w8 = widgets[8];
                int centerX2 = screenWidth >> 1;
                int centerY2 = screenHeight >> 1;
                int x8 = centerX2;
                w8.posX = x8;
                w8.posY = centerY2;
                Actor.clearScene();
                playerActor = null;
                currentTile = null;
                selectionPhase = 0;
                paletteIndex = 2;
                blinkOn = false;
                gradientOn = true;
                backgroundSprite.frozen = true;
            } else if (hudState == 5) {
                Widget w7;
                w7 = widgets[7];
                int centerX1 = screenWidth >> 1;
                int centerY1 = screenHeight >> 1;
                int x7 = centerX1;
                w7.posX = x7;
                w7.posY = centerY1;
                Widget w8;
                w8 = widgets[8];
                int centerX2 = screenWidth >> 1;
                int centerY2 = screenHeight >> 1;
                int x8 = centerX2;
                w8.posX = x8;
                w8.posY = centerY2;
                playerActor = null;
                currentTile = null;
                selectionPhase = 0;
                paletteIndex = 2;
                blinkOn = false;
                gradientOn = true;
            }
        }
        // Each palette row holds 23 ints in tileIndex, so palette 2 reads bar x, y and width from
        // indices 46, 47 and 48; a mode outside 0 to 5 keeps the previous paletteIndex.
        if (hudState != 0) {
            barX      = tileIndex[23 * paletteIndex];
            barY      = tileIndex[23 * paletteIndex + 1];
            barWidth  = tileIndex[23 * paletteIndex + 2];
            // Starts the blink countdown that the end of updateFrame consumes.
            fadeOffset = randomRange(3000, 5000);
        }
    }

    /**
     * Does nothing in hudState 0 and uses a separate branch for each other mode; the blink timer
     * at the end runs in every non-zero mode.
     */
    private static void updateFrame() {
        if (hudState != 0) {
            if (hudState == 1) {
                progressCurrent = scrollY;
                progressMax     = commandCount;
            }

            else if (hudState == 2) {
                if (player != null) {
                    // A running cinematic, or Actor.mode 2, sends any active focus phase back to
                    // 1.
                    if ((Actor.mode == 2 || cinematicPhase != 0) && selectionPhase != 0)
                        selectionPhase = 1;
                    // The previous focus moves to currentTile before the rescan, so matching ids
                    // below mean the focus did not change and its setup is skipped.
                    currentTile = playerActor;
                    playerActor = null;
                    int slot;
                    // Focus the first slot of the player's table that accepts it
                    scan:
                    for ( slot = 0; slot < 8; slot++) {
                        if (player.shortTable[slot] != null) {
                            int kind;
                            kind = Actor.getUnitType(slot);
                            Actor actor;
                            actor = player.shortTable[slot];
                            switch (kind) {
                                case 22:
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    widgets[3].setAnim(43, -1);
                                    initSlots();
                                    int slotIndex = 0;
                                    // Directions 1 to 9 take label slots in order when bit dir - 1
                                    // of attrs[1] is set; attrs[1] = 5 (binary 101) labels
                                    // directions 1 and 3 in slots 0 and 1.
                                    for (int dir = 1; dir < 10; dir++) {
                                        if ((playerActor.attrs[1] >> dir - 1 & 0x1) != 0) {
                                            int[] offsets = computeDirection(playerActor.width, playerActor.height, dir);
                                            setSlotLabel(slotIndex++, playerActor.x + offsets[0], playerActor.y + offsets[1], dir, true);
                                        }
                                    }
                                    break scan;
                                case 55:
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    widgets[2].setAnim(27, -1);
                                    if (selectionPhase == 2)
                                        selectionPhase = 1;
                                    break scan;
                                case 56:
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    initSlots();
                                    setSlotLabel(0, playerActor.x + (playerActor.attrs[1] >> 1) + playerActor.attrs[6],
                                            playerActor.y + playerActor.attrs[7], playerActor.attrs[3], false);
                                    widgets[3].setAnim(43, -1);
                                    break scan;
                                case 4:
                                    // && binds tighter than ||, so the slot is skipped either when
                                    // a type-4 actor is already focused in phase 3, or when it
                                    // lies before Actor.selectedIndex, that slot is not kind 56
                                    // and the player can't reach it.
                                    if (selectionPhase == 3 && playerActor != null && playerActor.type == 4
                                            || slot < Actor.selectedIndex && Actor.getUnitType(Actor.selectedIndex) != 56 && !Actor.canReach(player, actor))
                                        continue;
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id && selectionPhase == 2)
                                        break scan;
                                    widgets[2].setAnim(25, -1);
                                    Widget widget = widgets[2];
                                    int x1 = playerActor.x;
                                    int y2;
                                    y2 = playerActor.y - 62;
                                    int x2;
                                    x2 = x1;
                                    widget.posX = x2;
                                    widget.posY = y2;
                                    // Text id is 563 plus size, plus 36 more for sizes 14 to 33
                                    // with attrs[3] == 1; size 20 gives 583 and then 619.
                                    int textId = 563 + playerActor.size;
                                    if (playerActor.size > 13 && playerActor.size < 34 && playerActor.attrs[3] == 1)
                                        textId += 36;
                                    int id;
                                    id = textId;
                                    statusText = decodeString(textId);
                                    statusText = expandTextMarkup(statusText);
                                    sprites2[2].setText(statusText, null);
                                    dragTargetX = Sprite.fontHeight + 2;
                                    dragOffset = 0;
                                    // Phase 1 moves to 2 with the anchor at the remaining width,
                                    // and idle phase 0 moves to 3 starting from the screen's right
                                    // edge.
                                    if (selectionPhase == 1) {
                                        dragAnchor = screenWidth - dragStartX;
                                        selectionPhase = 2;
                                    }
                                    if (selectionPhase == 0) {
                                        selectionPhase = 3;
                                        dragAnchor = dragTargetX;
                                        dragStartX = screenWidth;
                                    }
                                    break scan;
                                case 16:
                                    if (slot < Actor.selectedIndex && Actor.getUnitType(Actor.selectedIndex) != 56 && !Actor.canReach(player, actor))
                                        continue;
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    widgets[2].setAnim(27, -1);
                                    if (selectionPhase == 2)
                                        selectionPhase = 1;
                                    break scan;
                                case 17:
                                    if (slot < Actor.selectedIndex && Actor.getUnitType(Actor.selectedIndex) != 56 && !Actor.canReach(player, actor))
                                        continue;
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    widgets[2].setAnim(27, -1);
                                    if (selectionPhase == 2)
                                        selectionPhase = 1;
                                    break scan;
                                case 26:
                                    playerActor = actor;
                                    if (currentTile != null && currentTile.id == playerActor.id)
                                        break scan;
                                    widgets[2].setAnim(27, -1);
                                    if (selectionPhase == 2)
                                        selectionPhase = 1;
                                    // Unlike the other kinds, kind 26 keeps scanning, so a later
                                    // slot can still take the focus.
                                    continue;
                            }
                        }
                    }
                }
                updateTransition();
                // The empty branch keeps labels for focus types 56 and 22; any other focus sends
                // every label not in state 0 or 1 into state 1, which shrinks it.
                if (playerActor != null && (playerActor.type == 56 || playerActor.type == 22)) ;
                else
                    for (int slot = 0; slot < 8; slot++) {
                        if (gridCells2[slot][3] != 0 && gridCells2[slot][3] != 1)
                            gridCells2[slot][3] = 1;
                    }
                for (int slot = 0; slot < 8; slot++) {
                    // Slots whose direction is -1 are unused and skipped; the others follow the
                    // focused actor's position every frame.
                    if (gridCells2[slot][2] != -1) {
                        if (playerActor != null)
                            if (playerActor.type == 56) {
                                gridCells2[slot][0] = playerActor.x + (playerActor.attrs[1] >> 1) +
                                        (gridCells2[slot][4] >> 1) +
                                        playerActor.attrs[6];
                                gridCells2[slot][1] = playerActor.y + playerActor.attrs[7];
                            } else if (playerActor.type == 22) {
                                int[] offsets = computeDirection(playerActor.width, playerActor.height, gridCells2[slot][2]);
                                gridCells2[slot][0] = playerActor.x + offsets[0] + (gridCells2[slot][4] >> 1);
                                // Type-22 labels sit 40 above the direction offset and are shifted
                                // right by half their full width.
                                gridCells2[slot][1] = playerActor.y + offsets[1] - 40;
                            }
                        // Label states: 0 is cleared, 1 shrinks by 350 * frameDelta >> 10 until 24
                        // or less and then becomes 0, 2 holds, and 3 grows to the full width in
                        // [4] and then becomes 2.
                        if (gridCells2[slot][3] == 0) {
                            clearSlot(slot);
                            continue;
                        }
                        if (gridCells2[slot][3] == 1) {
                            if (gridCells2[slot][5] > 24) {
                                gridCells2[slot][5] -= 350 * frameDelta >> 10;
                                continue;
                            }
                            gridCells2[slot][3] = 0;
                            continue;
                        }
                        if (gridCells2[slot][3] == 2)
                            continue;
                        if (gridCells2[slot][3] == 3) {
                            widgets[3].setAnim(43, -1);
                            if (gridCells2[slot][5] >= gridCells2[slot][4]) {
                                gridCells2[slot][5] = gridCells2[slot][4];
                                gridCells2[slot][3] = 2;
                                continue;
                            }
                            gridCells2[slot][5] += 350 * frameDelta >> 10;
                            continue;
                        }
                    }
                }
                // battleTimer keeps counting down every frame, but it only matters in phase 0.
                battleTimer -= frameDelta;
                if (battlePhase == 0) {
                    // The panel only opens once the timer has run out and an action is queued;
                    // sound 10 is skipped in demo mode or while busyCount is non-zero.
                    if (battleTimer <= 0 && activeAction >= 0) {
                        battlePhase = 3;
                        widgets[20].setAnim(63, 1);
                        if (!demoMode && busyCount == 0) {
                            int delay = 10;
                            startSound(10, false);
                        }
                        int textId;
                        String text;
                        String upper = (text = expandTextMarkup(decodeString(textId = actionQueue[activeAction][0]))).toUpperCase();
                        sprites2[2].setText(upper, null);
                        panelWidth = Sprite.fontHeight;
                    }
                } else if (battlePhase == 1) {
                    if (widgets[20].isAnimDone())
                        startHint(false);
                } else if (battlePhase == 2) {
                    // Precedence makes this hintX + panelWidth < (screenWidth >> 1), so the panel
                    // hides once its text has scrolled past the centre or the action is gone.
                    if (activeAction < 0 || hintX + panelWidth < screenWidth >> 1) {
                        battlePhase = 1;
                        widgets[20].setAnim(61, 1);
                    }
                } else if (battlePhase == 3 &&
                        widgets[20].isAnimDone()) {
                    battlePhase = 2;
                }
                if (battlePhase != 0) {
                    // In every phase other than 0 the hint slides left by 90 * frameDelta >> 10
                    // per frame.
                    hintX -= 90 * frameDelta >> 10;
                    widgets[20].update(frameDelta);
                }
                if (playerActor != null)
                    widgets[2].update(frameDelta);
                if (selectionPhase != 0)
                    widgets[3].update(frameDelta);
                // segmentSizes holds cumulative ends, so with sizes {10, 25, 40}, segment 1 and
                // cursor 18, the progress is 8 of 15.
                int segStart = (Actor.segment == 0) ? 0 : Actor.segmentSizes[Actor.segment - 1];
                progressCurrent = Actor.cursor - segStart;
                progressMax     = Actor.segmentSizes[Actor.segment] - segStart;
                widgets[10].update(frameDelta);
                // Messages wait while a hint or dialog is showing; mode 3 below ignores
                // dialogOpen.
                if (message2 != null && !hintShown && !dialogOpen)
                    updateMessage();
            } else if (hudState == 3) {
                updateTransition();
                if (playerActor != null)
                    widgets[2].update(frameDelta);
                if (selectionPhase != 0)
                    widgets[3].update(frameDelta);
                int segStart = (Actor.segment == 0) ? 0 : Actor.segmentSizes[Actor.segment - 1];
                progressCurrent = Actor.cursor - segStart;
                progressMax     = Actor.segmentSizes[Actor.segment] - segStart;
                if (message2 != null && !hintShown)
                    updateMessage();
            } else if (hudState == 4 || hudState == 5) {
                progressCurrent = Actor.budgetUsed;
                progressMax     = Actor.budgetMax;
                Actor.tickTimers();
            }
        }
        if (hudState != 0) {
            int step;
            // Capping the step at 200 stops one long frame from cutting the blink countdown by
            // more than 200.
            if ((step = frameDelta) > 200)
                step = 200;
            if ((fadeOffset -= step) < 0) {
                // The condition assigns the toggled value and then tests it: turning on gives an
                // on-time of 1000, and turning off waits a random 3000 to 5000.
                if (blinkOn = !blinkOn) {
                    fadeOffset = 1000;
                }
                else
                    fadeOffset = randomRange(3000, 5000);
            }
        }
    }
}
