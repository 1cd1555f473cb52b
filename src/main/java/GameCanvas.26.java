/*
 * Runs the scripted event layer of the game canvas. startMinigame switches to screen state 20 plus
 * the minigame id, and tryFinishMinigame later waits for that state to end before it reports a win
 * or loss command. runScript is called once per frame. When busyCount is 1 it runs the command at
 * scriptPos in scriptBytes, and each opcode reports through stepDone whether it has finished. Only
 * a finished command moves on to the next one, pops the call stack or, when nothing is left, saves
 * the game. Dialog opcodes 160 and 164 share animState, choice and the answer-list layout fields,
 * and showScreen and useItem are linked through isLoading and Actor.done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// One part of the GameCanvas class. It holds the minigame start and finish checks and the
// step loop of the event script with its dialog and sprite commands; the members it uses
// that are not declared here are declared in the other parts.
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * While true, runScript skips the save when a script runs out of commands.
     */
    private static boolean paused;
    private static boolean paused2;
    private static int[][] tileMap;
    private static String[] messages;
    private static int stage2;
    /**
     * Set to 6 when a minigame ends with returnMode set; any value other than -1 also blocks the
     * save at the end of a script.
     */
    private static int actionTimer;
    private static byte[] auxBytes;
    private static int[] slotIds;
    private static Sprite headerSprite;
    private static Sprite footerSprite;
    private static Actor[] activeObjects;
    private static int[] cellStates;
    private static int[] bonusX;
    private static int[] bonusY;
    private static int[] counts;
    private static Image background;
    private static Widget[] widgets;
    private static int waitTimer;
    private static int comboCount;
    private static int scoreTotal;
    private static int levelCount;
    private static boolean active2;
    private static Actor[] npcs;
    private static Actor[] props;
    private static int cursorIndex;
    private static byte[] animData3;
    private static byte[] stateBytes;
    private static int[][] dialogTable;
    /**
     * Id given to startMinigame; it picks which screen checks tryFinishMinigame makes, and it is
     * set to -1 once a result has been reported.
     */
    private static int miniGameId;
    /**
     * Compared with bonusTimer at finish: reaching it selects winTarget, falling short selects
     * loseTarget.
     */
    private static int stageLimit;
    private static int winTarget;
    private static int loseTarget;
    /**
     * Bit mask of finished minigames, one bit per id, so id 3 sets the bit worth 8.
     */
    private static int bonusCount;
    private static int bonusTimer;
    private static int[][] levelTable;
    private static Image[] iconImages;
    private static Widget cursorWidget;
    public static final int[] colorPalette;
    /**
     * Grid size for minigame 5, taken from the option or 6 when the option is zero or negative.
     */
    private static int gridSize;
    /**
     * Command stream for runScript: each command is an opcode byte, a count byte, then that many
     * two-byte arguments starting at offset 2 from the opcode.
     */
    private static byte[] scriptBytes;
    private static int[] jumpTargets;
    private static byte[] opCounts;
    private static long[] callStack;
    /**
     * When the current command list runs out, a value of zero or more makes runScript call
     * popStack and carry on instead of ending the script.
     */
    private static int activeObject;
    /**
     * Byte offset of the current command in scriptBytes.
     */
    private static int scriptPos;
    /**
     * Commands left in the current list, including the one at scriptPos; the idle branch of
     * runScript does nothing while it is positive.
     */
    private static int pendingSteps;
    /**
     * Actors stepped on every idle frame of runScript and reset by resetObjects; both index it
     * without a null check.
     */
    private static Actor[] ballObjects;
    private static Actor[] cellSlots;
    private static Node[] nodes;
    private static Actor activeObject2;
    static Actor[] sprites;
    static Actor player;
    /**
     * runScript treats 0 as idle and 1 as running a command; other values do nothing there.
     */
    static int busyCount;
    private static int bonusValue;
    private static int battleState;
    private static int maxWait;
    /**
     * Current position of the answer list, eased toward barTarget while barVisible is set.
     */
    private static int listY;
    /**
     * Dialog box position: 23, 195 while an answer is being chosen, and 6, 212 once opcode 160
     * shows the reply.
     */
    private static int boxX;
    private static int boxY;
    /**
     * Where the answer list should rest: it starts at 246 and shifts by an answer's width when the
     * choice changes.
     */
    private static int barTarget;
    /**
     * Time added up since the last change of choice, capped at 1000; it scales how far listY moves
     * each frame.
     */
    private static int barTimer;
    /**
     * Set when both answers together are wider than 57, so the list must slide; otherwise it is
     * centred once and stays still.
     */
    private static boolean barVisible;
    private static String appTag;
    private static Image overlay;
    /**
     * Its first element is copied into bonusValue whenever cursorIndex has reached maxWait.
     */
    private static short[] bonusValues;
    /**
     * Combined width of both answers, leftWidth plus rightWidth.
     */
    private static int barWidth2;
    /**
     * Dialog phase for opcodes 160 and 164: 0 lays out the answers, 1 takes input, 2 means an
     * answer was taken.
     */
    private static int animState;
    /**
     * Selected answer: 0 for the first line, 1 for the second.
     */
    private static int choice;
    /**
     * Measured widths of the first and second answer lines, read from Sprite.width after showText.
     */
    private static int leftWidth;
    private static int rightWidth;
    /**
     * Countdown in frameDelta units before the chapter sound is replayed while the script is idle.
     */
    private static int idleTimer2;
    /**
     * Set by showScreen and cleared by useItem or by opcode 165 when its wait ends.
     */
    public static boolean isLoading;
    public static int returnMode;
    public static Sprite[] sprites2;
    private static boolean fadeOut;
    private static int fadeTimer;
    private static boolean gamePaused;
    private static long timeMark;
    private static boolean cleared;
    private static boolean screenBusy;
    public static int screenState;
    public static int heldKey;
    /**
     * Press counter for opcode 161; the command ends when it reaches 12.
     */
    private static int stageIndex;
    private static boolean canUseTokens;
    public static boolean hudVisible;
    private static int cooldown;
    private static boolean screenLocked;
    public static int chapterOffset;
    /**
     * Opcode 166 holds the script for as long as this is true.
     */
    private static boolean holdScript;
    private static boolean eventPending;
    private static boolean eventQueued;
    public static boolean isCharging;
    public static boolean forceRedraw;
    public static int idleTicks;
    private static int[] itemCounts;
    /**
     * Default screen size, used to keep random widget and sprite placement inside the screen.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Time since the last frame; it scales movement, easing and countdowns in runScript.
     */
    static int frameDelta;

    /**
     * Stores the minigame parameters and switches to screen state 20 plus id. Ids 0, 1 and 6 go
     * there directly only when returnMode is not -1, and otherwise through startTransition with 8,
     * 4 or 8. An id outside 0 to 6 changes no state but still leaves miniGameId, the targets and
     * gamePaused set.
     */
    private static void startMinigame(int id, int limit, int win, int lose, int option) {
        miniGameId = id;
        stageLimit = limit;
        winTarget = win;
        loseTarget = lose;
        // Cleared first so that only ids 3 and 4 can leave the minigame paused, and only for an
        // option of 1 or a negative option.
        gamePaused = false;
        switch (id) {
            case 0: {
                if (returnMode != -1) {
                    GameCanvas.setState(20);
                    return;
                }
                GameCanvas.startTransition(20, 8);
                return;
            }
            case 1: {
                if (returnMode != -1) {
                    GameCanvas.setState(21);
                    return;
                }
                GameCanvas.startTransition(21, 4);
                return;
            }
            case 2: {
                GameCanvas.setState(22);
                return;
            }
            case 3: {
                if (option == 1 || option < 0) {
                    gamePaused = true;
                }
                GameCanvas.setState(23);
                return;
            }
            case 4: {
                if (option == 1 || option < 0) {
                    gamePaused = true;
                }
                GameCanvas.setState(24);
                return;
            }
            case 5: {
                // Example: an option of 0 or -3 gives a grid of 6, while an option of 8 gives 8.
                gridSize = option <= 0 ? 6 : option;
                GameCanvas.setState(25);
                return;
            }
            case 6: {
                if (returnMode != -1) {
                    GameCanvas.setState(26);
                    return;
                }
                GameCanvas.startTransition(26, 8);
                return;
            }
        }
        new StringBuffer().append("INVALID MINIGAME ID: ").append(id);
    }

    /**
     * Returns false while the minigame screen is still current, and true on the call that reports
     * the result.
     */
    private static boolean tryFinishMinigame() {
        // each minigame's check falls through to the checks below it
        switch (miniGameId) {
            case 0:
                if (screenState == 20 || heldKey != 0) return false;
                // fall through
            case 6:
                if (screenState == 26 || heldKey != 0) return false;
                // fall through
            case 1:
                if (screenState == 21 || heldKey != 0) return false;
                // fall through
            case 2:
                if (screenState == 22) return false;
                // fall through
            case 3:
                if (screenState == 23) return false;
                // fall through
            case 5:
                if (screenState == 25) return false;
                // fall through
            case 4:
                if (screenState == 24) return false;
        }
        // With returnMode set no result command runs: stage2 becomes 2, actionTimer 6, and key 4
        // is queued.
        if (returnMode != -1) {
            stage2 = 2;
            actionTimer = 6;
            GameCanvas.queueKey(4);
        } else {
            // Otherwise the id's bit is recorded and command 116 runs with the win or lose target.
            // Example: with stageLimit 5, a bonusTimer of 5 wins and a bonusTimer of 4 loses.
            bonusCount |= 1 << miniGameId;
            GameCanvas.runCommand(116, bonusTimer >= stageLimit ? winTarget : loseTarget, -1, -1, -1);
        }
        // With the id cleared, a later call skips straight to the result step.
        miniGameId = -1;
        return true;
    }

    /**
     * Opens the screen through command 115 and marks a load in progress. isLoading stays true and
     * Actor.done false until useItem sees Actor.done, or until opcode 165 brings its actor onto
     * its tile.
     */
    private static void showScreen(int screen, int firstArg, int secondArg, int thirdArg) {
        GameCanvas.runCommand(115, screen, firstArg, secondArg, thirdArg);
        isLoading = true;
        Actor.done = false;
        Actor.pendingScreen = screen;
    }

    /**
     * Script wait for one actor. It returns true only on the frame Actor.done is seen, after
     * clearing isLoading and putting the soft keys back to (-2, -1). Each call first sets them to
     * (-2, 5), so they keep that setting while the wait lasts. Key 18 advances the player for a
     * type 15 actor, and the actor itself otherwise.
     */
    private static boolean useItem(int id) {
        Actor actor = Actor.find(id);
        int key = GameCanvas.readKey();
        GameCanvas.setSoftKeys(-2, 5, false);
        if (actor.type == 15) {
            if (key == 18) {
                player.update();
            }
            if (Actor.done) {
                isLoading = false;
                // The player is returned to animation 0 before the wait ends.
                Actor.setAnim(0, player);
                GameCanvas.setSoftKeys(-2, -1, false);
                return true;
            }
            // While the wait lasts, a type 15 actor keeps the player in animation 6; setAnim runs
            // only when Actor.mode differs, so the animation is not restarted each frame.
            if (Actor.mode != 6) {
                Actor.setAnim(6, player);
                return false;
            }
        } else {
            if (key == 18) {
                actor.update2();
            }
            if (Actor.done) {
                isLoading = false;
                GameCanvas.setSoftKeys(-2, -1, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the script and object arrays. runScript and resetObjects index ballObjects and
     * scriptBytes, so they must not run again until these are set.
     */
    private static void releaseBuffers() {
        cellSlots = null;
        sprites = null;
        ballObjects = null;
        activeObject2 = null;
        scriptBytes = null;
        jumpTargets = null;
        opCounts = null;
        callStack = null;
    }

    /**
     * Marks the script idle and resets every ball object; ballObjects must not be null.
     */
    private static void resetObjects() {
        GameCanvas.busyCount = 0;
        int index = 0;
        do {
            if (index >= ballObjects.length) return;
            Actor.reset(ballObjects[index]);
            ++index;
        } while (true);
    }

    /**
     * Called once per frame. In state 0 it moves objects and replays the chapter sound on a timer.
     * In state 1 it runs the current command, and that command's stepDone result alone decides
     * whether the script moves on.
     */
    private static void runScript() {
        switch (GameCanvas.busyCount) {
            case 0: {
                // Idle work is skipped while commands are still counted as pending.
                if (pendingSteps > 0) break;
                for (int index = 0; index < ballObjects.length; index++) {
                    Actor.step(ballObjects[index]);
                }
                // In these screen states objects still move, but the sound timer is frozen.
                switch (screenState) {
                    case 6:
                    case 9:
                    case 20:
                    case 21:
                    case 25:
                    case 26:
                    case 27: {
                        return;
                    }
                }
                // Counts down by frameDelta. At zero or below the chapter sound plays again and
                // the timer restarts at 40000, so with a frameDelta of 50 the sound repeats every
                // 800 frames.
                if ((idleTimer2 -= frameDelta) > 0) break;
                GameCanvas.setCurrentSound(itemCounts[chapterOffset], false);
                idleTimer2 = 40000;
                break;
            }
            case 1: {
                // Screen state 9 pauses the script: the command is neither run nor advanced.
                if (GameCanvas.screenState == 9) break;
                boolean stepDone;
                // The opcode is read unsigned so that values above 127 match the cases below.
                int opcode = scriptBytes[scriptPos] & 255;
                switch (opcode) {
                    // An unknown opcode finishes at once, so the script steps past it.
                    default: {
                        stepDone = true;
                        break;
                    }
                    case 162: {
                        GameCanvas.forceRedraw = true;
                        // Finishes only once Actor.hits equals Actor.maxHits and idleTicks has run
                        // out; forceRedraw is set on every frame of the wait.
                        stepDone = Actor.hits == Actor.maxHits && GameCanvas.idleTicks <= 0;
                        break;
                    }
                    case 163: {
                        stepDone = GameCanvas.updateDialog(false);
                        break;
                    }
                    case 164: {
                        // two-line dialog; the chosen answer runs its command and ends the dialog
                        short textA = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 2);
                        // Arguments 1 to 4 are the two text ids and the command targets for each
                        // answer; argument 0 is not read by this command.
                        short textB = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 4);
                        short targetA = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 6);
                        short targetB = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 8);
                        switch (GameCanvas.animState) {
                            case 0: {
                                // Setup waits until handleSelect(-1, -1) returns true or
                                // battleState is 1.
                                if (!GameCanvas.handleSelect(-1, -1) && GameCanvas.battleState != 1) {
                                    stepDone = false;
                                    break;
                                }
                                // Each line is wrapped at 195 and then drawn through showText so
                                // its width can be read from Sprite.width.
                                String firstLine = GameCanvas.formatText(sprites2[2], GameCanvas.expandTextMarkup(GameCanvas.decodeString(textA)), 195);
                                String secondLine = GameCanvas.formatText(sprites2[2], GameCanvas.expandTextMarkup(GameCanvas.decodeString(textB)), 195);
                                GameCanvas.showText(sprites2[2], firstLine);
                                GameCanvas.leftWidth = Sprite.width;
                                GameCanvas.showText(sprites2[2], secondLine);
                                GameCanvas.rightWidth = Sprite.width;
                                GameCanvas.battleState = 2;
                                GameCanvas.animState = 1;
                                // appTag ends up holding both raw lines joined by a newline, then
                                // expanded.
                                GameCanvas.appTag = GameCanvas.expandTextMarkup(GameCanvas.appTag = new StringBuffer().append(GameCanvas.decodeString(textA)).append("\n").append(GameCanvas.decodeString(textB)).toString());
                                GameCanvas.boxX = 23;
                                GameCanvas.boxY = 195;
                                GameCanvas.barTarget = 246;
                                GameCanvas.listY = GameCanvas.barTarget;
                                // The list starts at 246 and fits if it ends by 303, meaning a
                                // total width of 57 or less. Widths 20 and 17 total 37, so the
                                // list is centred at 246 + (57 - 37) / 2 = 256. Widths 40 and 30
                                // total 70, so barVisible is set and the list slides instead.
                                GameCanvas.barWidth2 = GameCanvas.leftWidth + GameCanvas.rightWidth;
                                if (GameCanvas.barTarget + GameCanvas.barWidth2 > 303) {
                                    barVisible = true;
                                } else {
                                    barVisible = false;
                                    GameCanvas.listY += 57 - GameCanvas.barWidth2 >> 1;
                                }
                                // Command 103 runs with -2 and the player's facing, and
                                // vibrate(300) is called; input is handled from the next frame on.
                                GameCanvas.runCommand(103, -2, GameCanvas.player.facing, -1, -1);
                                GameCanvas.vibrate(300);
                                stepDone = false;
                                break;
                            }
                            case 1: {
                                // enemies(5) or enemies(11) confirms, enemies(1) or enemies(8)
                                // picks the first answer, and enemies(2) or enemies(14) picks the
                                // second. With none of these, only the dialog box is ticked, and
                                // only while battleState is 2.
                                if (!GameCanvas.enemies(5) && !GameCanvas.enemies(11)) {
                                    if (!GameCanvas.enemies(1) && !GameCanvas.enemies(8)) {
                                        if (!GameCanvas.enemies(2) && !GameCanvas.enemies(14)) {
                                            if (GameCanvas.battleState == 2) {
                                                GameCanvas.boxX = 23;
                                                GameCanvas.boxY = 195;
                                                GameCanvas.tickDialog();
                                            }
                                        } else if (GameCanvas.cursorIndex < GameCanvas.maxWait) {
                                            GameCanvas.cursorIndex = GameCanvas.maxWait;
                                        } else {
                                            GameCanvas.choice = 1;
                                            if (barVisible) {
                                                // The second answer slides the list left by its
                                                // width, but never so far that its end falls left of
                                                // 303. Example: widths 40 and 30 from 246 give 216,
                                                // which ends at 286, so 17 is added back and
                                                // barTarget becomes 233.
                                                GameCanvas.barTarget -= GameCanvas.rightWidth;
                                                GameCanvas.barTimer = 0;
                                                if (GameCanvas.barTarget + GameCanvas.barWidth2 < 303) {
                                                    GameCanvas.barTarget += 303 - (GameCanvas.barTarget + GameCanvas.barWidth2);
                                                }
                                            }
                                        }
                                    } else if (GameCanvas.cursorIndex < GameCanvas.maxWait) {
                                        GameCanvas.cursorIndex = GameCanvas.maxWait;
                                    } else {
                                        GameCanvas.choice = 0;
                                        if (barVisible) {
                                            // The first answer slides the list back right by its
                                            // width, capped at the start position 246.
                                            GameCanvas.barTarget += GameCanvas.leftWidth;
                                            GameCanvas.barTimer = 0;
                                            if (GameCanvas.barTarget > 246) {
                                                GameCanvas.barTarget = 246;
                                            }
                                        }
                                    }
                                } else {
                                    // A confirm acts only once cursorIndex has reached maxWait; an
                                    // earlier confirm only jumps cursorIndex there.
                                    if (GameCanvas.cursorIndex >= GameCanvas.maxWait) {
                                        short target;
                                        if (GameCanvas.choice == 0) {
                                            target = targetA;
                                        } else {
                                            target = targetB;
                                        }
                                        GameCanvas.animState = 2;
                                        // The chosen target runs as command 116, the screen goes
                                        // back to state 0, and the step finishes in the same
                                        // frame.
                                        GameCanvas.runCommand(116, target, -1, -1, -1);
                                        GameCanvas.setState(0);
                                        stepDone = true;
                                        break;
                                    }
                                    GameCanvas.cursorIndex = GameCanvas.maxWait;
                                }
                                // Whenever cursorIndex has reached a non-negative maxWait, it is
                                // set to 9999999 and bonusValue is reloaded from bonusValues[0];
                                // this repeats on later frames while cursorIndex stays at that
                                // value.
                                if (GameCanvas.cursorIndex >= GameCanvas.maxWait && GameCanvas.maxWait >= 0) {
                                    GameCanvas.cursorIndex = 9999999;
                                    GameCanvas.bonusValue = bonusValues[0];
                                }
                                // ease the answer list toward its target position
                                if (barVisible) {
                                    widgets[9].update(frameDelta);
                                    // While the list is away from barTarget, barTimer grows by
                                    // frameDelta up to 1000. The move is the gap times
                                    // barTimer/1000, formed in 256ths and passed through
                                    // fixedToInt, so it grows the longer the slide lasts. A zero
                                    // move still steps one unit toward the target, and passing the
                                    // target snaps listY onto it.
                                    if (GameCanvas.listY != GameCanvas.barTarget) {
                                        GameCanvas.barTimer += frameDelta;
                                        if (GameCanvas.barTimer > 1000) {
                                            GameCanvas.barTimer = 1000;
                                        }
                                        int direction = GameCanvas.barTarget - GameCanvas.listY < 0 ? -1 : 1;
                                        int step = GameCanvas.fixedToInt((GameCanvas.barTimer << 8) / 1000 * (GameCanvas.barTarget - GameCanvas.listY));
                                        GameCanvas.listY += step != 0 ? step : direction;
                                        if (direction != (GameCanvas.barTarget - GameCanvas.listY < 0 ? -1 : 1)) {
                                            GameCanvas.listY = GameCanvas.barTarget;
                                        }
                                    }
                                }
                                stepDone = false;
                                break;
                            }
                            case 2: {
                                stepDone = true;
                                break;
                            }
                            default: {
                                stepDone = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 165: {
                        // moves an actor toward a tile at the given speed
                        short actorId = GameCanvas.readShortLe(scriptBytes, scriptPos + 2);
                        // Positions share the scale of targetX << 8. The speed is split between
                        // the axes by each axis's share of the total distance: speed 100 with 3
                        // tiles to go in x and 1 in y gives stepX 100*768/1024 = 75 and stepY 25.
                        short targetX = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 2);
                        short targetY = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 4);
                        short speed = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 6);
                        Actor actor = Actor.find(actorId);
                        // On arrival a collision is marked and the load begun by showScreen is
                        // cleared, which finishes the step.
                        if (targetX == GameCanvas.fixedToInt(actor.x) && targetY == GameCanvas.fixedToInt(actor.y)) {
                            GameCanvas.markCollision(actor);
                            isLoading = false;
                            Actor.pendingScreen = -1;
                            stepDone = true;
                            break;
                        }
                        int moveX = speed * ((targetX << 8) - actor.x);
                        int distanceX = (targetX << 8) - actor.x < 0 ? -((targetX << 8) - actor.x) : (targetX << 8) - actor.x;
                        int stepX = moveX / (distanceX + ((targetY << 8) - actor.y < 0 ? -((targetY << 8) - actor.y) : (targetY << 8) - actor.y));
                        int moveY = speed * ((targetY << 8) - actor.y);
                        int distanceX2 = (targetX << 8) - actor.x < 0 ? -((targetX << 8) - actor.x) : (targetX << 8) - actor.x;
                        int stepY = moveY / (distanceX2 + ((targetY << 8) - actor.y < 0 ? -((targetY << 8) - actor.y) : (targetY << 8) - actor.y));
                        // Each frame adds step * 256 * frameDelta / 1024 to the position, so stepX
                        // 75 with a frameDelta of 40 adds 750 scaled units.
                        actor.x += (stepX << 8) * frameDelta >> 10;
                        actor.y += (stepY << 8) * frameDelta >> 10;
                        int offset = GameCanvas.fixedToInt(actor.x) - targetX < 0 ? -(GameCanvas.fixedToInt(actor.x) - targetX) : GameCanvas.fixedToInt(actor.x) - targetX;
                        // Within 8 of the target on an axis, the actor is set exactly onto the
                        // target on that axis.
                        if (offset < 8) {
                            actor.x = targetX << 8;
                        }
                        if ((offset = GameCanvas.fixedToInt(actor.y) - targetY < 0 ? -(GameCanvas.fixedToInt(actor.y) - targetY) : GameCanvas.fixedToInt(actor.y) - targetY) < 8) {
                            actor.y = targetY << 8;
                        }
                        stepDone = false;
                        break;
                    }
                    case 166: {
                        // Waits for as long as holdScript is set.
                        stepDone = !holdScript;
                        break;
                    }
                    case 159: {
                        // Opcodes 158 and 159 both pass arguments 0 and 3 to handleSelect, whose
                        // result ends the step.
                        stepDone = GameCanvas.handleSelect(GameCanvas.readShortLe(scriptBytes, scriptPos + 2), GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 6));
                        break;
                    }
                    case 158: {
                        stepDone = GameCanvas.handleSelect(GameCanvas.readShortLe(scriptBytes, scriptPos + 2), GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 6));
                        break;
                    }
                    case 157: {
                        // Waits on useItem for the actor whose id is argument 0.
                        stepDone = GameCanvas.useItem(GameCanvas.readShortLe(scriptBytes, scriptPos + 2));
                        break;
                    }
                    case 161: {
                        // stageIndex counts presses of key 11 or 5, and of key 18 only while it is
                        // 0. At 1 the HUD is shown, and while it stays at 2 input is cleared and
                        // key 21 queued every frame. At 12 key 15 is queued, tokens and HUD are
                        // turned off, and the step ends.
                        if (GameCanvas.readKey() == 11 || GameCanvas.readKey() == 5 || stageIndex == 0 && GameCanvas.readKey() == 18) {
                            ++stageIndex;
                        }
                        if (stageIndex >= 12) {
                            GameCanvas.queueKey(15);
                            canUseTokens = false;
                            hudVisible = false;
                            stepDone = true;
                            break;
                        }
                        if (stageIndex == 1) {
                            hudVisible = true;
                        }
                        if (stageIndex == 2) {
                            GameCanvas.clearInputState();
                            GameCanvas.queueKey(21);
                        }
                        stepDone = false;
                        break;
                    }
                    case 151: {
                        // Opcode 151 passes arguments 1 and 4, not arguments 0 and 3.
                        stepDone = GameCanvas.handleSelect(GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 2), GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 8));
                        break;
                    }
                    case 152: {
                        // While Actor.waitCount is positive, a sprite is added every frame at the
                        // horizontal centre, with random values from -20 to 20 and from -70 to 0.
                        if (Actor.waitCount > 0) {
                            GameCanvas.addSprite(9, 49, screenWidth >> 1, 430, GameCanvas.randomRange(-20, 20), GameCanvas.randomRange(-70, 0), 2000, 20, -1, -1, -1);
                        }
                        GameCanvas.updateSprites();
                        // fadeTimer gains frameDelta * 100 / 1024 per frame, capped at 100, so a
                        // frameDelta of 512 adds 50.
                        if ((fadeTimer += frameDelta * 100 >> 10) > 100) {
                            fadeTimer = 100;
                        }
                        // The state is read before setFrame and update run, so the finish test
                        // needs widget 0 to have been in state 16 already when this frame began.
                        int state = widgets[0].state;
                        if (active2) {
                            widgets[0].setFrame(16, 1);
                            GameCanvas.widgets[0].x = 120;
                            GameCanvas.widgets[0].y = 70;
                        }
                        widgets[0].update(frameDelta);
                        // The step ends only on a confirm press after widget 0 has finished and
                        // once Actor.waitCount is 0 or less.
                        if ((GameCanvas.enemies(5) || GameCanvas.enemies(11)) && state == 16 && widgets[0].isFinished()) {
                            if (Actor.waitCount <= 0) {
                                GameCanvas.hudVisible = false;
                                fadeOut = false;
                                GameCanvas.releaseLocks();
                                stepDone = true;
                                break;
                            }
                            stepDone = false;
                            break;
                        }
                        stepDone = false;
                        break;
                    }
                    case 154: {
                        // Waits while the screen is in state 7 or screenBusy is set.
                        stepDone = GameCanvas.screenState != 7 && !screenBusy;
                        break;
                    }
                    case 153: {
                        // Waits while in state 2, or while in state 1 with screenLocked set.
                        stepDone = GameCanvas.screenState != 2 && (screenState != 1 || !screenLocked);
                        break;
                    }
                    case 150: {
                        short actorId = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 0);
                        Actor actor = Actor.find(actorId);
                        // A missing actor or sprite keeps the step waiting.
                        if (actor != null && actor.sprite != null && actor.sprite.isDone()) {
                            GameCanvas.isCharging = false;
                            stepDone = true;
                            break;
                        }
                        stepDone = false;
                        break;
                    }
                    case 156: {
                        // Waits until tryFinishMinigame reports a result.
                        stepDone = GameCanvas.tryFinishMinigame();
                        break;
                    }
                    case 155: {
                        // updatePanel gets argument 1, and its result ends the step.
                        stepDone = GameCanvas.updatePanel(GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 2));
                        break;
                    }
                    case 167: {
                        // Each time its animation finishes, widget 26 moves to a random spot at
                        // least 30 and 50 in from the screen edges, and widget 27 at least 5 and
                        // 15 in; then the animation replays.
                        if (widgets[26] != null && widgets[27] != null) {
                            if (widgets[26].isFinished()) {
                                int x = GameCanvas.randomRange(30, screenWidth - 30);
                                int y = GameCanvas.randomRange(50, screenHeight - 50);
                                widgets[26].x = x;
                                widgets[26].y = y;
                                widgets[26].setFrame(17, 1);
                            }
                            if (widgets[27].isFinished()) {
                                int x = GameCanvas.randomRange(5, screenWidth - 5);
                                int y = GameCanvas.randomRange(15, screenHeight - 15);
                                widgets[27].x = x;
                                widgets[27].y = y;
                                widgets[27].setFrame(17, 1);
                            }
                            widgets[26].update(frameDelta);
                            widgets[27].update(frameDelta);
                        }
                        // Widget 18 runs a sequence. State 3 plays and then switches to frame 4,
                        // state 4 loops until a confirm press sets frame 5, and state 5 ends the
                        // step when it finishes; any other state waits.
                        if (widgets[18].state == 3) {
                            widgets[18].update(frameDelta);
                            if (widgets[18].isFinished()) {
                                widgets[18].setFrame(4, -1);
                            }
                            stepDone = false;
                            break;
                        }
                        if (widgets[18].state == 4) {
                            widgets[18].update(frameDelta);
                            if (GameCanvas.enemies(5) || GameCanvas.enemies(11)) {
                                widgets[18].setFrame(5, 1);
                            }
                            stepDone = false;
                            break;
                        }
                        if (widgets[18].state != 5) {
                            stepDone = false;
                            break;
                        }
                        widgets[18].update(frameDelta);
                        if (widgets[18].isFinished()) {
                            stepDone = true;
                            break;
                        }
                        stepDone = false;
                        break;
                    }
                    case 160: {
                        // two-line dialog; the chosen answer runs its own command, an extra one for the rewarded answer
                        short textA = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 2);
                        // Arguments 1 and 2 are the texts and argument 3 is the answer that earns
                        // command 120 with argument 4. Argument 5 is the reply facing, and
                        // arguments 6 to 9 are the target and argument pairs for each answer.
                        short textB = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 4);
                        short rewardChoice = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 6);
                        short rewardTarget = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 8);
                        short replyFacing = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 10);
                        short targetA = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 12);
                        short argA = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 14);
                        short targetB = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 16);
                        short argB = GameCanvas.readShortLe(scriptBytes, scriptPos + 2 + 18);
                        switch (GameCanvas.animState) {
                            case 0: {
                                if (!GameCanvas.handleSelect(-1, -1) && GameCanvas.battleState != 1) {
                                    stepDone = false;
                                    break;
                                }
                                String firstLine = GameCanvas.formatText(sprites2[2], GameCanvas.expandTextMarkup(GameCanvas.decodeString(textA)), 195);
                                String secondLine = GameCanvas.formatText(sprites2[2], GameCanvas.expandTextMarkup(GameCanvas.decodeString(textB)), 195);
                                GameCanvas.showText(sprites2[2], firstLine);
                                GameCanvas.leftWidth = Sprite.width;
                                GameCanvas.showText(sprites2[2], secondLine);
                                GameCanvas.rightWidth = Sprite.width;
                                GameCanvas.battleState = 2;
                                GameCanvas.animState = 1;
                                GameCanvas.appTag = GameCanvas.expandTextMarkup(GameCanvas.appTag = new StringBuffer().append(GameCanvas.decodeString(textA)).append("\n").append(GameCanvas.decodeString(textB)).toString());
                                GameCanvas.boxX = 23;
                                GameCanvas.boxY = 195;
                                GameCanvas.barTarget = 246;
                                GameCanvas.listY = GameCanvas.barTarget;
                                GameCanvas.barWidth2 = GameCanvas.leftWidth + GameCanvas.rightWidth;
                                if (GameCanvas.barTarget + GameCanvas.barWidth2 > 303) {
                                    barVisible = true;
                                } else {
                                    barVisible = false;
                                    GameCanvas.listY += 57 - GameCanvas.barWidth2 >> 1;
                                }
                                GameCanvas.runCommand(103, -2, GameCanvas.player.facing, -1, -1);
                                GameCanvas.vibrate(300);
                                stepDone = false;
                                break;
                            }
                            case 1: {
                                if (!GameCanvas.enemies(5) && !GameCanvas.enemies(11)) {
                                    if (!GameCanvas.enemies(1) && !GameCanvas.enemies(8)) {
                                        if (!GameCanvas.enemies(2) && !GameCanvas.enemies(14)) {
                                            if (GameCanvas.battleState == 2) {
                                                GameCanvas.boxX = 23;
                                                GameCanvas.boxY = 195;
                                                GameCanvas.tickDialog();
                                            }
                                        } else if (GameCanvas.cursorIndex < GameCanvas.maxWait) {
                                            GameCanvas.cursorIndex = GameCanvas.maxWait;
                                        } else {
                                            GameCanvas.choice = 1;
                                            if (barVisible) {
                                                GameCanvas.barTarget -= GameCanvas.rightWidth;
                                                GameCanvas.barTimer = 0;
                                                if (GameCanvas.barTarget + GameCanvas.barWidth2 < 303) {
                                                    GameCanvas.barTarget += 303 - (GameCanvas.barTarget + GameCanvas.barWidth2);
                                                }
                                            }
                                        }
                                    } else if (GameCanvas.cursorIndex < GameCanvas.maxWait) {
                                        GameCanvas.cursorIndex = GameCanvas.maxWait;
                                    } else {
                                        GameCanvas.choice = 0;
                                        if (barVisible) {
                                            GameCanvas.barTarget += GameCanvas.leftWidth;
                                            GameCanvas.barTimer = 0;
                                            if (GameCanvas.barTarget > 246) {
                                                GameCanvas.barTarget = 246;
                                            }
                                        }
                                    }
                                } else {
                                    // Here an early confirm also ends this frame's handling, so
                                    // the cursor and list updates below are skipped.
                                    if (GameCanvas.cursorIndex < GameCanvas.maxWait) {
                                        GameCanvas.cursorIndex = GameCanvas.maxWait;
                                        stepDone = false;
                                        break;
                                    }
                                    // rewardChoice is compared with choice + 1, so 1 means the
                                    // first answer and 2 the second; any other value never runs
                                    // command 120.
                                    if (GameCanvas.choice + 1 == rewardChoice) {
                                        GameCanvas.runCommand(120, rewardTarget, -1, -1, -1);
                                    }
                                    short target;
                                    short argument;
                                    if (GameCanvas.choice == 0) {
                                        target = targetA;
                                        argument = argA;
                                    } else {
                                        target = targetB;
                                        argument = argB;
                                    }
                                    GameCanvas.animState = 2;
                                    // The reply box moves to 6, 212 and the list stops sliding,
                                    // while command 103 shows the reply with the chosen target,
                                    // replyFacing and argument.
                                    GameCanvas.boxX = 6;
                                    GameCanvas.boxY = 212;
                                    barVisible = false;
                                    GameCanvas.runCommand(103, target, replyFacing, argument, -1);
                                }
                                if (GameCanvas.cursorIndex >= GameCanvas.maxWait && GameCanvas.maxWait >= 0) {
                                    GameCanvas.cursorIndex = 9999999;
                                    GameCanvas.bonusValue = bonusValues[0];
                                }
                                // ease the answer list toward its target position
                                if (barVisible) {
                                    widgets[9].update(frameDelta);
                                    if (GameCanvas.listY != GameCanvas.barTarget) {
                                        GameCanvas.barTimer += frameDelta;
                                        if (GameCanvas.barTimer > 1000) {
                                            GameCanvas.barTimer = 1000;
                                        }
                                        int direction = GameCanvas.barTarget - GameCanvas.listY < 0 ? -1 : 1;
                                        int step = GameCanvas.fixedToInt((GameCanvas.barTimer << 8) / 1000 * (GameCanvas.barTarget - GameCanvas.listY));
                                        GameCanvas.listY += step != 0 ? step : direction;
                                        if (direction != (GameCanvas.barTarget - GameCanvas.listY < 0 ? -1 : 1)) {
                                            GameCanvas.listY = GameCanvas.barTarget;
                                        }
                                    }
                                }
                                stepDone = false;
                                break;
                            }
                            case 2: {
                                // After the reply, the step waits for handleSelect(-1, -1) before
                                // finishing.
                                if (GameCanvas.handleSelect(-1, -1)) {
                                    stepDone = true;
                                    break;
                                }
                                stepDone = false;
                                break;
                            }
                            default: {
                                stepDone = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                // An unfinished command runs again next frame at the same scriptPos.
                if (!stepDone) break;
                // Input is cleared so that the press which finished this command is not seen by
                // the next one.
                GameCanvas.clearInputState();
                if (--pendingSteps > 0) {
                    // The next command starts after the opcode byte, the count byte and count
                    // two-byte arguments, so a count of 5 moves scriptPos on by 12.
                    scriptPos += 2 + (scriptBytes[scriptPos + 1] << 1);
                    GameCanvas.runScript2();
                    break;
                }
                // With no commands left, a non-negative activeObject returns to the caller's list
                // through popStack.
                if (activeObject >= 0) {
                    GameCanvas.popStack();
                    GameCanvas.runScript2();
                    break;
                }
                // The script is over. The game is saved only if actionTimer is -1, nothing is
                // paused or held, findFreeScriptSlot returns 0 and cooldown has run out. Since
                // busyCount is now 0, a later frame does not try the save again.
                GameCanvas.busyCount = 0;
                if (actionTimer != -1 || paused || GameCanvas.heldKey != 0 || GameCanvas.findFreeScriptSlot() != 0 || cooldown > 0) break;
                // Before saving, a redraw is forced and the event flags are cleared.
                forceRedraw = true;
                eventPending = false;
                eventQueued = false;
                cleared = false;
                GameCanvas.saveGame();
                GameCanvas.saveSlots();
                break;
            }
        }
    }

}
