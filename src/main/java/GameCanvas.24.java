/*
 * Interprets compact event scripts that drive actors, HUD widgets, timers and the camera, with all
 * state held in static fields. Each op sits in scriptBytes as an opcode byte, an argument-count
 * byte, then that many little-endian shorts, so the next op starts 2 + 2 × count bytes later.
 * runScript2 carries out ops below 150 one after another. The first op of 150 or more is started,
 * busyCount is set, and the interpreter stops without consuming that op. Op 114 calls another
 * script by pushing a packed return frame onto callStack. Scripts are started by event id through
 * queueOrRunScript, which either runs one at once or parks its id in the ten-slot cooldowns queue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the script position, the call stack and the queue are shared by all
 * instances rather than owned by one canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    private static boolean isPaused;
    private static boolean running;
    private static int[][] tileMap;
    private static int[][] cellFlags;
    private static int[] itemCounts;
    private static String[] labels;
    private static int[][] cameraLayouts;
    private static int[][] columnOffsets;
    private static int stage2;
    private static int actionTimer;
    private static int[] cellStates;
    private static Sprite bgSprite;
    private static Sprite cursorSprite;
    private static Sprite portraitSprite;
    private static int[] blockSizes;
    private static int[] cellSizes;
    private static int[] cellY;
    private static int[] itemFlags;
    private static int[] tileIndex;
    private static String statusText;
    private static Widget[] widgets;
    private static int heldKey2;
    private static int slotWidth;
    private static byte[] saveBuffer;
    private static int[] animFrames;
    public static Actor targetActor;
    private static String titleText;
    private static byte[] animData;
    private static int[][] layoutTable;
    private static boolean hudVisible;
    private static boolean showTouch;
    private static boolean boxScroll;
    private static Image[] iconImages;
    public static final int[] colorPalette;
    /**
     * One flat op stream holds all scripts. A script's ops begin at jumpTargets[n] and run for
     * opCounts[n] ops, where n is the script number.
     */
    private static byte[] scriptBytes;
    /**
     * Event ids in script order. The index where an id is found is the script number used with
     * jumpTargets and opCounts.
     */
    private static int[] eventTable;
    /**
     * Byte offset into scriptBytes of each script's first op.
     */
    private static int[] jumpTargets;
    /**
     * Op count of each script, read unsigned with & 255, so a script holds at most 255 ops.
     */
    private static byte[] opCounts;
    /**
     * Return frames for op 114 calls. Each frame packs the resume offset in the high 32 bits, the
     * remaining op count in bits 16–31 and the caller's script number in bits 0–15.
     */
    private static long[] callStack;
    /**
     * Index of the top call frame. A negative value means no caller is waiting, and pushes stop
     * once it reaches 9.
     */
    private static int activeObject;
    /**
     * Byte offset in scriptBytes of the op being run.
     */
    private static int scriptPos;
    private static int currentScriptId;
    /**
     * Ops still to run in the current script, counting the one at scriptPos.
     */
    private static int pendingSteps;
    /**
     * Set when op 153 or 119 is rerouted onto the immediate 119 path. It tells case 119 to tick
     * the tracks, the cinematics and the countdown once, right away.
     */
    private static boolean autoAdvance;
    private static Actor[] ballObjects;
    private static Actor[] cellSlots;
    private static Node[] hudItems;
    static Actor[] sprites;
    static Actor player;
    /**
     * 1 while the interpreter is parked on a blocking op, 0 once the script has run out.
     */
    static int busyCount;
    static int activeAction;
    static int[][] actionQueue;
    private static int boxX;
    private static int boxY;
    private static boolean hasDialog;
    private static int pendingY2;
    private static int pendingX2;
    private static int animState;
    private static int choice;
    public static boolean cutscene;
    public static boolean cameraLocked;
    /**
     * Locked camera target in 8.8 fixed point, set by op 148 from whole-unit arguments shifted
     * left by 8.
     */
    public static int cameraX2;
    public static int cameraY2;
    private static int choiceCounter;
    public static Sprite[] sprites2;
    private static boolean fadeOut;
    private static int fadeTimer;
    private static long deadline;
    private static boolean cleared;
    /**
     * Ten-slot queue of event ids waiting to run; -1 marks a free slot.
     */
    private static int[] cooldowns;
    public static boolean isCountingDown;
    public static boolean showTimer;
    /**
     * Remaining countdown. Op 141 mode 0 loads it as (arg1 + 1) × 1000, and mode 3 zeroes it.
     */
    private static int countdown3;
    private static int countdownTarget;
    public static boolean infinite;
    public static int waitTimer;
    private static int stageIndex;
    private static boolean canUseTokens;
    public static boolean gameWon;
    public static int[] bonusValues;
    private static int cooldown;
    public static int difficultyLevel;
    private static boolean choiceMode;
    private static boolean choiceConfirmed;
    private static boolean menuVisible;
    private static boolean promptVisible;
    public static boolean waitingForAnim;
    public static boolean forceRedraw;
    private static boolean showIcon;
    /**
     * Default screen size. Op 167 centres widget 18 at screenWidth >> 1 and screenHeight >> 1
     * (120, 160 at these values) and keeps its random widget positions inside margins taken from
     * these sizes.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;

    // Runs the current script's ops in order. Returns true once the script has no ops left,
    // false while a blocking op (150 and up) is waiting.
    private static boolean runScript2() {
        // Only set true when the script has no ops left. A return on a blocking op or through op
        // 142 reports false.
        boolean consumed = false;
        // Scratch slots for up to eighteen arguments; each case reads only the ones its op uses.
        short arg0;
        short arg1;
        short arg2;
        short arg3;
        short arg4;
        short arg5;
        short arg6;
        short arg7;
        short arg8;
        short arg9;
        short arg10;
        short arg11;
        short arg12;
        short arg13;
        short arg14;
        short arg15;
        short arg16;
        short arg17;
        Actor actor;
        // Read as unsigned so that opcodes 128 to 255 aren't taken as negative bytes.
        int opPeek = scriptBytes[scriptPos] & 255;
        // An op 153 or 119 is checked before it runs: if maxFrameValue of its first argument is 1
        // or less, it is rerouted to the immediate 119 path with autoAdvance set. For example, a
        // 153 for which maxFrameValue returns 1 becomes 119 and no longer blocks, while one that
        // returns 3 stays blocking.
        if (pendingSteps > 0 && (opPeek == 153 || opPeek == 119)) {
            int args = 2;
            autoAdvance = false;
            if (opPeek == 153) args = maxFrameValue(readShortLe(scriptBytes, scriptPos + 2));
            else if (opPeek == 119) args = maxFrameValue(readShortLe(scriptBytes, scriptPos + 2));
            if (args <= 1) {
                opPeek = 119;
                autoAdvance = true;
            }
        }
        // Immediate ops run back to back until the script ends or the next op is 150 or more.
        while (pendingSteps > 0 && opPeek < 150) {
            switch (opPeek) {
                case 110:
                    // Argument k is always the short at scriptPos + 2 + 2k.
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    actor = Actor.findById(arg0);
                    if (actor != null) {
                        if (actor.anim != null) {
                            // Type 15 actors have their mode reset to 0 before the new animation
                            // starts, and type 17 actors record it in lastAnim.
                            if (actor.type == 15) Actor.setMode(0, actor);
                            if (actor.type == 17) actor.lastAnim = arg1;
                            actor.anim.setAnimation(arg1, -1);
                            break;
                        }
                        break;
                    }
                    new StringBuffer().append("Script_ActionSF_SetAnim: No actor with id (").append(arg0).append(")");
                    break;
                case 111:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    // A negative slot index does nothing.
                    if (arg0 >= 0) cellSlots[arg0].params[0] = arg1;
                    break;
                case 112:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    // Both values must be non-negative. The params entry that receives the value
                    // depends on the object's type: 3 for type 53, 2 for types 54 and 55. Other
                    // types are left alone.
                    if (arg0 >= 0 && arg1 >= 0) {
                        switch (ballObjects[arg0].type) {
                            case 53:
                                ballObjects[arg0].params[3] = arg1;
                                break;
                            case 54:
                                ballObjects[arg0].params[2] = arg1;
                                break;
                            case 55:
                                ballObjects[arg0].params[2] = arg1;
                                break;
                        }
                        break;
                    }
                    break;
                case 113:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    if (arg0 >= 0) {
                        switch (ballObjects[arg0].type) {
                            case 53:
                                ballObjects[arg0].params[0] = arg1;
                                break;
                            case 54:
                                // For type 54, a value of 1 fires Actor.trigger instead of being
                                // stored; any other value goes to params[0] as for the other
                                // types.
                                if (arg1 == 1) {
                                    Actor.trigger(ballObjects[arg0]);
                                    break;
                                }
                                else {
                                    ballObjects[arg0].params[0] = arg1;
                                    break;
                                }
                            case 55:
                                ballObjects[arg0].params[0] = arg1;
                                break;
                            case 56:
                                ballObjects[arg0].params[0] = arg1;
                                break;
                        }
                        break;
                    }
                    break;
                case 115:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    arg4 = readShortLe(scriptBytes, scriptPos + 2 + 8);
                    // Mode 1 moves the actor at once, shifting the whole-unit coordinates into 8.8
                    // fixed point, so arg1 = 10 gives posX 2560. Any other mode hands the first
                    // four arguments to runCommand(115, ...).
                    if (arg4 == 1) {
                        actor = Actor.findById(arg0);
                        // The position write is bracketed by a call before it and a matching call
                        // after it: learnSkill with 1 then 0 for type 4, otherwise markCollision
                        // then clearCollision. Keep this order, so that the first call sees the
                        // old position and the second sees the new one.
                        if (actor.type == 4) learnSkill(actor, 1);
                        else markCollision(actor);
                        actor.posX = arg1 << 8;
                        actor.posY = arg2 << 8;
                        if (actor.type == 4) learnSkill(actor, 0);
                        else clearCollision(actor);
                        Actor.refresh(actor);
                        break;
                    }
                    runCommand(115, arg0, arg1, arg2, arg3);
                    break;
                case 118:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    raiseEnergyCap(arg0);
                    break;
                case 119:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    startCinematic(arg0, false);
                    // Only a rerouted op sets autoAdvance, so a plain 119 just starts the
                    // cinematic. The flag is cleared so the next op starts clean.
                    if (autoAdvance) {
                        updateBackgroundTracks();
                        updateCinematics();
                        tickCountdown();
                        autoAdvance = false;
                        break;
                    }
                    break;
                case 120:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Reads arguments 0, 2, 3 and 5; arguments 1 and 4 are skipped.
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                    // Mode 1 rewrites entries 2, 3 and 5 of the active action and then repositions
                    // the slots. Any other mode only sets entry 5 to 1.
                    if (arg0 == 1) {
                        actionQueue[activeAction][2] = arg1;
                        actionQueue[activeAction][3] = arg2;
                        actionQueue[activeAction][5] = arg3;
                        updateSlotPositions();
                        break;
                    }
                    actionQueue[activeAction][5] = 1;
                    break;
                case 121:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Uses the same command 108 as op 144, but with the id offset by 7 and 0 in
                    // place of 1.
                    runCommand(108, 7 + arg0, 0, -1, -1);
                    break;
                case 122:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    actor = Actor.findById(arg0);
                    if (actor != null) {
                        arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                        // A value of 1 deactivates the actor and anything else activates it. Type
                        // 16 actors also switch between clearCollision when active and
                        // markCollision when inactive.
                        actor.active = arg1 != 1;
                        if (actor.type == 16) {
                            if (actor.active) clearCollision(actor);
                            else markCollision(actor);
                            break;
                        }
                        break;
                    }
                    break;
                case 123:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    runCommand(120, arg0, -1, -1, -1);
                    break;
                // Takes no arguments: it sets stage2 and actionTimer, then queues key 4.
                case 124: {
                    stage2 = 2;
                    actionTimer = 6;
                    queueKey(4);
                    break;
                }
                case 125:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    runCommand(122, arg0, arg1, -1, -1);
                    break;
                case 126:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    arg4 = readShortLe(scriptBytes, scriptPos + 2 + 8);
                    arg5 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                    arg6 = readShortLe(scriptBytes, scriptPos + 2 + 12);
                    arg7 = readShortLe(scriptBytes, scriptPos + 2 + 14);
                    arg8 = readShortLe(scriptBytes, scriptPos + 2 + 16);
                    arg9 = readShortLe(scriptBytes, scriptPos + 2 + 18);
                    arg10 = readShortLe(scriptBytes, scriptPos + 2 + 20);
                    arg11 = readShortLe(scriptBytes, scriptPos + 2 + 22);
                    arg12 = readShortLe(scriptBytes, scriptPos + 2 + 24);
                    arg13 = readShortLe(scriptBytes, scriptPos + 2 + 26);
                    arg14 = readShortLe(scriptBytes, scriptPos + 2 + 28);
                    arg15 = readShortLe(scriptBytes, scriptPos + 2 + 30);
                    arg16 = readShortLe(scriptBytes, scriptPos + 2 + 32);
                    arg17 = readShortLe(scriptBytes, scriptPos + 2 + 34);
                    // All eighteen arguments pass to queueAction unchanged and in order.
                    queueAction(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17);
                    break;
                case 127:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    removeAction(arg0, -1);
                    break;
                case 128:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    arg4 = readShortLe(scriptBytes, scriptPos + 2 + 8);
                    arg5 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                    enterState(arg0, arg1, arg2, arg3, arg4, arg5);
                    break;
                case 129:
                    // Actor.rowData chooses which half of the eight arguments is used: 0 takes
                    // arguments 0–3, 1 takes 4–7, and any other value does nothing.
                    if (Actor.rowData == 0) {
                        arg0 = readShortLe(scriptBytes, scriptPos + 2);
                        arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                        arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                        arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                        placeUnit(arg0, arg1, arg2, arg3, false);
                        break;
                    }
                    else if (Actor.rowData == 1) {
                        arg0 = readShortLe(scriptBytes, scriptPos + 2 + 8);
                        arg1 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                        arg2 = readShortLe(scriptBytes, scriptPos + 2 + 12);
                        arg3 = readShortLe(scriptBytes, scriptPos + 2 + 14);
                        placeUnit(arg0, arg1, arg2, arg3, false);
                        break;
                    }
                    else {
                        break;
                    }
                case 130:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    Actor.setProperty(arg0, arg1);
                    break;
                case 131:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    Actor.release(arg0);
                    break;
                case 132:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    runCommand(116, arg0, -1, -1, -1);
                    break;
                case 133:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    int value = bonusValues[arg0];
                    // Mode 0 sets, 1 adds, 2 subtracts, and any other mode writes the old value
                    // back. For example, a value of 5 with mode 2 and arg2 = 3 becomes 2.
                    switch (arg1) {
                        case 0:
                            value = arg2;
                            break;
                        case 1:
                            value += arg2;
                            break;
                        case 2:
                            value -= arg2;
                            break;
                    }
                    bonusValues[arg0] = value;
                    // Setting entry 7 with mode 0 also drives infinite: 1 turns it on, 0 turns it
                    // off, and other values leave it as it was.
                    if (arg0 == 7 && arg1 == 0) {
                        if (arg2 == 1) {
                            infinite = true;
                            break;
                        }
                        if (arg2 == 0) {
                            infinite = false;
                            break;
                        }
                        break;
                    }
                    break;
                case 134:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    runCommand(125, arg0, -1, -1, -1);
                    break;
                case 135:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    actor = Actor.findById(arg0);
                    if (actor != null) {
                        actor.params[2] = arg1;
                        break;
                    }
                    else {
                        new StringBuffer().append("Script_ActionSF_SetDoorState: No door with id (").append(arg0).append(")");
                        break;
                    }
                case 136:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    updateAction(arg0, arg1, arg2);
                    break;
                case 137:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    Actor.spawn(arg0);
                    break;
                case 138:
                    saveGame();
                    break;
                case 139:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    unlockSkill(arg0);
                    break;
                case 140:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    actor = Actor.findById(arg0);
                    if (actor != null && actor.type == 26) useActor(actor);
                    break;
                case 141:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    // Timer modes: 0 loads a hidden countdown with a target and starts it; 1 hides
                    // it without stopping it; 2 resumes it visible; 3 stops it and zeroes it; 4
                    // resumes it with visibility unchanged. Other modes do nothing.
                    switch (arg0) {
                        case 0:
                            // For example, arg1 = 29 gives 30000.
                            countdown3 = (arg1 + 1) * 1000;
                            isCountingDown = true;
                            showTimer = false;
                            countdownTarget = arg2;
                            widgets[23].setAnimation(67, -1);
                            break;
                        case 1:
                            showTimer = false;
                            break;
                        case 2:
                            isCountingDown = true;
                            showTimer = true;
                            widgets[23].setAnimation(67, -1);
                            break;
                        case 3:
                            showTimer = false;
                            isCountingDown = false;
                            countdown3 = 0;
                            break;
                        case 4:
                            isCountingDown = true;
                            widgets[23].setAnimation(67, -1);
                            break;
                    }
                    break;
                case 142:
                    // Returns at once without decrementing pendingSteps or moving scriptPos, so
                    // this op is still the current one and busyCount keeps its earlier value.
                    Actor.savedProgress = Actor.progress;
                    saveGame();
                    return false;
                case 143:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    setNpcActive(arg0, arg1);
                    break;
                case 144:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    runCommand(108, arg0, 1, -1, -1);
                    break;
                case 145:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    if (arg0 == 1) {
                        showIcon = true;
                        break;
                    }
                    else {
                        showIcon = false;
                        break;
                    }
                case 146:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    setRecentItem(arg0, arg1);
                    break;
                case 147:
                    setState(27);
                    break;
                case 148:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    // A third argument of 1 releases the camera and keeps the old target. Any
                    // other value locks the camera on the given point, converted to 8.8 fixed
                    // point.
                    if (arg2 == 1) {
                        cameraLocked = false;
                    }
                    else {
                        cameraLocked = true;
                        cameraX2 = arg0 << 8;
                        cameraY2 = arg1 << 8;
                    }
                    break;
                case 149:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    difficultyLevel = arg0;
                    break;
            }
            // Every op below 150 counts as one step, including unknown ones and op 114, which has
            // no case above.
            --pendingSteps;
            // Op 114 is a call, and its first argument is the number of the script to enter.
            boolean resumeTurnWait = opPeek == 114;
            if (pendingSteps > 0 || resumeTurnWait) {
                int prevScriptInstruction = scriptPos;
                if (pendingSteps > 0) {
                    // Skips the opcode byte, the count byte and the 2 × count argument bytes. On a
                    // script's last op scriptPos stays where it is.
                    scriptPos += (scriptBytes[scriptPos + 1] & 255) * 2 + 2;
                }
                if (resumeTurnWait) {
                    // Remember the return position, remaining ops and script id before entering the sub-script.
                    if (activeObject < 9) {
                        ++activeObject;
                        // pendingSteps comes from a byte, so it fits its 16 bits. scriptPos
                        // already points at the op after the call, or at the call itself when the
                        // call was the caller's last op; in that case the frame carries zero
                        // remaining ops.
                        callStack[activeObject] = (long)scriptPos << 32 | (long)((pendingSteps & 0xFFFF) << 16) | (long)(currentScriptId & 0xFFFF);
                    }
                    // Reads the argument through prevScriptInstruction because scriptPos has
                    // already moved past the call.
                    currentScriptId = readShortLe(scriptBytes, prevScriptInstruction + 2);
                    scriptPos = jumpTargets[currentScriptId];
                    pendingSteps = opCounts[currentScriptId] & 255;
                }
            }
            else if (activeObject >= 0) {
                // The current script has run out, so control goes to popStack while a caller frame
                // is waiting. If popStack leaves pendingSteps above zero, the loop carries on.
                popStack();
            }
            // opPeek is reread only while steps remain, and the check made at the start is then
            // repeated for the new op.
            if (pendingSteps <= 0 || (opPeek = scriptBytes[scriptPos] & 255) != 153 && opPeek != 119) continue;
            int args = 2;
            autoAdvance = false;
            if (opPeek == 153) args = maxFrameValue(readShortLe(scriptBytes, scriptPos + 2));
            else if (opPeek == 119) args = maxFrameValue(readShortLe(scriptBytes, scriptPos + 2));
            if (args <= 1) {
                opPeek = 119;
                autoAdvance = true;
            }
        }
        // Steps remain here only when the loop stopped at an op of 150 or more. That op is started
        // but not consumed, so pendingSteps and scriptPos still point at it.
        if (pendingSteps > 0) {
            switch (opPeek) {
                default: {
                    break;
                }
                case 154:
                    // The first argument goes to pendingY2 and the second to pendingX2.
                    pendingY2 = arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    pendingX2 = arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    setState(7);
                    break;
                case 163:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    openDialog(arg0, arg1, false);
                    break;
                case 158: {
                    int count = 0;
                    for (int i = 0; i < 6; ++i) {
                        // (4 + i << 1) equals (4 + i) × 2 because + binds tighter than <<, so slot
                        // i is argument 4 + i; i = 0 reads scriptPos + 10. Slots that aren't
                        // positive aren't counted.
                        if (!(readShortLe(scriptBytes, scriptPos + 2 + (4 + i << 1)) > 0)) continue;
                        ++count;
                    }
                    // count is the number of positive slots, while pick indexes the slots from the
                    // first one. The choice therefore lines up with the filled entries only when
                    // they are packed at the front.
                    int pick = randomRange(0, count);
                    // A type 4 target cycles through the choices in order instead, advancing
                    // choiceCounter each time.
                    if (targetActor != null && targetActor.type == 4) {
                        pick = choiceCounter % count;
                        ++choiceCounter;
                    }
                    // The chosen entry is shown together with the first three arguments.
                    showMessage(readShortLe(scriptBytes, scriptPos + 2 + (4 + pick << 1)), readShortLe(scriptBytes, scriptPos + 2), readShortLe(scriptBytes, scriptPos + 2 + 2), readShortLe(scriptBytes, scriptPos + 2 + 4));
                    break;
                }
                case 159: {
                    // Two fixed alternatives sit in arguments 4 and 5. A type 4 target alternates
                    // by its variant plus choiceCounter, which this op leaves unchanged.
                    int pick = randomRange(0, 2);
                    if (targetActor != null && targetActor.type == 4) {
                        pick = (targetActor.variant + choiceCounter) % 2;
                    }
                    showMessage(readShortLe(scriptBytes, scriptPos + 2 + (4 + pick << 1)), readShortLe(scriptBytes, scriptPos + 2), readShortLe(scriptBytes, scriptPos + 2 + 2), readShortLe(scriptBytes, scriptPos + 2 + 4));
                    break;
                }
                case 160:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Uses argument 0 and argument 5 (offset 10); ops 160 and 164 behave the same
                    // way.
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                    Actor.setMode(0, player);
                    animState = 0;
                    // Resets the player's mode and the dialog state, and places the box at (6,
                    // 212), before command 103 runs.
                    boxX = 6;
                    boxY = 212;
                    hasDialog = false;
                    choice = 0;
                    runCommand(103, arg0, arg1, 0, -1);
                    break;
                case 164:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 10);
                    Actor.setMode(0, player);
                    animState = 0;
                    boxX = 6;
                    boxY = 212;
                    hasDialog = false;
                    choice = 0;
                    runCommand(103, arg0, arg1, 0, -1);
                    break;
                case 151:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    showMessage(arg0, arg1, arg2, arg3);
                    break;
                case 150:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    actor = Actor.findById(arg0);
                    // Only the player and type 17 actors make the script wait on the animation
                    // through waitingForAnim.
                    if (actor != null && actor.anim != null) {
                        actor.anim.playAnimation(arg1, 1, true);
                        if (actor == player) {
                            waitingForAnim = true;
                            break;
                        }
                        if (actor.type == 17) {
                            waitingForAnim = true;
                        }
                    }
                    break;
                case 155:
                    // Passes the second argument, not the first.
                    openPanel(readShortLe(scriptBytes, scriptPos + 2 + 2));
                    break;
                case 166:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Converts the player's position from fixed point back into whole units for
                    // the anchor.
                    Actor.anchorX = fixedToInt(player.posX);
                    Actor.anchorY = fixedToInt(player.posY);
                    choiceMode = true;
                    choiceConfirmed = false;
                    waitTimer = arg0;
                    heldKey2 = 0;
                    break;
                case 165:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    cutscene = true;
                    Actor.focusId = arg0;
                    clearCollision(Actor.findById(arg0));
                    break;
                case 161:
                    canUseTokens = true;
                    stageIndex = 0;
                    break;
                case 152:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    startSound(7, false);
                    Actor.prepareScene(arg0);
                    Actor.setMode(0, player);
                    Actor.fadeDelay = 500;
                    fadeTimer = 0;
                    fadeOut = true;
                    gameWon = true;
                    widgets[0].setAnimation(16, 1);
                    // x = 120 is the horizontal centre of the default 240-wide screen.
                    widgets[0].x = 120;
                    widgets[0].y = 70;
                    clearSprites();
                    break;
                case 153:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Reached only when maxFrameValue gave more than 1, because smaller values
                    // were rerouted to op 119 above.
                    runCommand(100, 0, arg0, -1, -1);
                    break;
                case 162:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    // Same command as immediate op 123, but this form holds the script until the
                    // command finishes.
                    runCommand(120, arg0, -1, -1, -1);
                    break;
                case 157:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    showScreen(arg0, arg1, arg2, arg3);
                    break;
                case 156:
                    arg0 = readShortLe(scriptBytes, scriptPos + 2);
                    arg1 = readShortLe(scriptBytes, scriptPos + 2 + 2);
                    arg2 = readShortLe(scriptBytes, scriptPos + 2 + 4);
                    arg3 = readShortLe(scriptBytes, scriptPos + 2 + 6);
                    arg4 = readShortLe(scriptBytes, scriptPos + 2 + 8);
                    showScreenTimed(arg0, arg1, arg2, arg3, arg4);
                    break;
                case 167:
                    setState2(0);
                    playSound(5, false);
                    widgets[18] = new Widget(sprites2[17], screenWidth >> 1, screenHeight >> 1);
                    widgets[18].setAnimation(3, 1);
                    if (widgets[26] != null && widgets[27] != null) {
                        // Widgets 26 and 27 land at random between margins of 30 × 50 and 5 × 15
                        // from the screen edges. With 240 × 320, widget 26 falls between x 30 and
                        // 210 and between y 50 and 270.
                        widgets[26].x = randomRange(30, screenWidth - 30);
                        widgets[26].y = randomRange(50, screenHeight - 50);
                        widgets[26].setAnimation(17, 1);
                        widgets[27].x = randomRange(5, screenWidth - 5);
                        widgets[27].y = randomRange(15, screenHeight - 15);
                        widgets[27].setAnimation(17, 1);
                        widgets[27].setFrame(3);
                        break;
                    }
                    break;
            }
            // Marks the interpreter as parked on the blocking op.
            busyCount = 1;
        } else {
            busyCount = 0;
            // The prompt flags are reset and the game and slots saved only when the timer, pause,
            // wait and cooldown are all clear and slot 0 of the queue is free.
            if (actionTimer == -1 && isPaused == false && waitTimer == 0 && findFreeScriptSlot() == 0 && cooldown <= 0) {
                forceRedraw = true;
                menuVisible = false;
                promptVisible = false;
                cleared = false;
                saveGame();
                saveSlots();
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Linear search of eventTable; true when id is one of the script event ids.
     */
    static boolean containsScriptId(int id) {
        for (int i = 0; i < eventTable.length; ++i) {
            if (id != eventTable[i]) continue;
            return true;
        }
        return false;
    }

    /**
     * With queued false, the id goes into the first free queue slot and nothing runs; with queued
     * true, the matching script starts at once. Returns true whenever id is in eventTable, even
     * when the queue was full and the id wasn't stored.
     */
    private static boolean queueOrRunScript(int id, boolean queued) {
        for (int i = 0; i < eventTable.length; ++i) {
            if (id != eventTable[i]) continue;
            if (!queued) {
                int queueIndex = findFreeScriptSlot();
                // The queue stores the event id, not the script index i.
                if (queueIndex < 10) cooldowns[queueIndex] = id;
                return true;
            }
            forceRedraw = false;
            // The script number is the table index, so jumpTargets and opCounts are indexed by i.
            currentScriptId = i;
            scriptPos = jumpTargets[currentScriptId];
            pendingSteps = opCounts[currentScriptId] & 255;
            // The result is ignored. If the script stops on a blocking op, its place stays in
            // scriptPos and pendingSteps.
            runScript2();
            return true;
        }
        return false;
    }

    /**
     * Marks all ten queue slots free with -1.
     */
    private static void clearScriptQueue() {
        for (int i = 0; i < 10; ++i) {
            cooldowns[i] = -1;
        }
    }

    /**
     * Returns the first free slot index, or 10 when all ten are taken. Callers test for < 10, or
     * for == 0 meaning the first slot is free.
     */
    private static int findFreeScriptSlot() {
        for (int i = 0; i < 10; ++i) {
            if (cooldowns[i] != -1) continue;
            return i;
        }
        return 10;
    }

}
