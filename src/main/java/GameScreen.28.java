/**
 * Runs the game's event scripts: a byte buffer of instructions, each an opcode byte, a byte count
 * of 16-bit arguments and then those arguments, is stepped through by executeScriptOps, which
 * changes actors, doors, counters, widgets, camera and bonus state through the game's other
 * methods. Scripts are found by id through codeOffsets (start position) and refCounts (instruction
 * count). scriptPos, delayTimer3, currentScriptId and the packed callStack with callDepth hold the
 * interpreter's place between calls. All state is static and shared with the rest of the game.
 * executeScriptOps is meant to be called again and again, one batch per call, and it reports when
 * the current script has run out.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    private static boolean isPaused = false;
    static int clipWidth;
    static int frameCount;
    private static int[][] actorTable = null;
    private static int[] layerIndices = null;
    private static int[][] cellGrid2 = new int[5][4];
    private static int[][] spawnTable = null;
    private static int[][] answerFlags = null;
    private static int[][] foregroundLayers = null;
    private static boolean dirty;
    private static boolean blinkDisabled = false;
    private static int[][] buttonLayoutB = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180}, {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
    private static int[][] tileMap;
    private static int[][] choiceGrid;
    private static int[][] effectTable;
    private static int animIndex;
    /**
     * Set to 6 by opcode 124; the end-of-script wrap-up in executeScriptOps runs only while this
     * is -1.
     */
    private static int animFrame;
    private static int backPressed;
    private static Sprite2 charImageA;
    public static Sprite[] widgets;
    private static int cursorStep;
    private static int[] actorIndexes;
    public static Actor activeActor;
    public static byte[] cellFlags;
    private static boolean bonusActive;
    private static boolean firstRunDone;
    private static boolean crashed;
    /**
     * Script bytecode: at scriptPos an opcode byte, then the number of 16-bit arguments, then the
     * arguments, read with readShort from scriptPos + 2. An instruction with n arguments takes 2 +
     * 2n bytes, so one with 3 arguments is 8 bytes long.
     */
    private static byte[] codeBuffer;
    /**
     * Ids searched by containsId with a linear scan.
     */
    private static int[] jumpTargets;
    /**
     * Start offset in codeBuffer of each script, indexed by the script id that opcode 114 calls.
     */
    private static int[] codeOffsets;
    /**
     * Instruction count of each script, read unsigned with & 0xff, so at most 255; it seeds
     * delayTimer3 when a script is called.
     */
    private static byte[] refCounts;
    /**
     * Saved caller frames: the bits from 32 up hold the return scriptPos, bits 16 to 31 the
     * remaining instruction count and bits 0 to 15 the script id.
     */
    private static long[] callStack;
    /**
     * Index of the top frame in callStack; executeScriptOps treats a value below 0 as no saved
     * caller.
     */
    private static int callDepth;
    /**
     * Byte offset of the current instruction in codeBuffer.
     */
    private static int scriptPos;
    private static int currentScriptId;
    /**
     * Instructions left in the current script, counted down once for each executed opcode below
     * 150; zero means the script has ended.
     */
    private static int delayTimer3;
    /**
     * Set when a wait instruction turns out short (findMaxDuration at most 1), so that case 119
     * runs its follow-up updates at once.
     */
    private static boolean endRequested;
    /**
     * Door-like actors addressed directly by script index in opcodes 112 and 113, not through
     * findActorById.
     */
    private static Actor[] actors2;
    /**
     * Indexed by the first argument of opcode 111, which sets the entry's params[0].
     */
    private static Actor[] minigameCache;
    static Actor player;
    static int activeWindow;
    /**
     * One row per window; opcode 120 writes columns 2, 3 and 5 of the row chosen by activeWindow.
     */
    static int[][] choiceTable2;
    private static int cameraDelay;
    private static int cameraRange;
    private static boolean cameraLocked2;
    private static int lastSceneId;
    private static int lastSceneArg;
    private static int cameraType;
    private static int choiceIndex;
    public static boolean isRouteSolid;
    public static boolean isRouteHidden2;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Round-robin counter that replaces the random pick in opcodes 158 and 159 when the active
     * actor has type 4.
     */
    private static int randSeed;
    public static Sprite2[] sprites;
    private static boolean cameraLocked;
    private static int fadeAlpha3;
    private static boolean bossPhase;
    public static boolean bonusActive2;
    public static boolean bonusPending;
    private static int bonusScore;
    private static int bossHealth;
    public static boolean flagM;
    /**
     * Set by opcode 166; while it is non-zero the end-of-script wrap-up does not run.
     */
    public static int pendingCount;
    private static int introStep;
    private static boolean canSkip;
    public static boolean hasCheckpoint;
    /**
     * Script-controlled counters written by opcode 133; entry 7 is mirrored into flagM.
     */
    public static int[] counters;
    private static int cooldown2;
    public static int selectedItem;
    private static boolean hasTrigger;
    private static boolean fadeOutDone;
    private static boolean autoFire;
    private static boolean bonusCollected;
    public static boolean actorMoved;
    public static boolean advanceFlag;
    private static boolean flagAZ;

    /**
     * Runs one batch of the current script and returns true only when the script has no
     * instructions left. A batch-ending opcode runs once and is not stepped past, so scriptPos
     * still points at it on return. Opcode 114 is handled after the switch as a call. When a
     * script runs out and a caller frame is saved, popRange takes over.
     */
    private static boolean executeScriptOps()
    {
        // Read unsigned so that opcodes above 127 compare correctly against 150 and up.
        int opcode = codeBuffer[scriptPos] & 0xff;
        boolean result = false;
        // a wait whose duration is at most 1 is run as opcode 119
        if(delayTimer3 > 0 && (opcode == 153 || opcode == 119)) {
            // Cleared first, so a wait that proves long does not carry an earlier short-wait flag
            // into case 119.
            endRequested = false;
            // Starts above the threshold so that nothing is rewritten unless findMaxDuration says
            // otherwise; both branches read the first argument in the same way.
            int waitState = 2;
            if(opcode == 153)
                waitState = findMaxDuration(GameCanvas.readShort(codeBuffer, scriptPos + 2));
            else
            if(opcode == 119)
                waitState = findMaxDuration(GameCanvas.readShort(codeBuffer, scriptPos + 2));
            // With this rewrite, a short 153 runs inside the loop as 119 instead of ending the
            // batch. A 119 whose wait exceeds 1 still runs inside the loop, but without the
            // immediate updates.
            if(waitState <= 1) {
                opcode = 119;
                endRequested = true;
            }
        }
        // opcodes below 150 run back to back; the first one at or above 150 ends the batch
        while (delayTimer3 > 0 && opcode < 150) {
            switch(opcode) {
            // Sets an actor's animation frame: the first argument is the actor id, the second the
            // frame. A missing actor, or one without a sprite, changes nothing.
            case 110: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short actorId = arg1;
                Actor actor;
                if((actor = Actor.findActorById(arg1)) == null) {
                    new StringBuffer().append("Script_ActionSF_SetAnim: No actor with id (").append(actorId)
                            .append(")");
                    break;
                }
                if(actor.sprite != null) {
                    // Type 15 actors are put into mode 0, and type 17 actors remember the frame in
                    // animIndex, before the frame is played.
                    if(actor.type == 15)
                        Actor.updateMode(0, actor);
                    if(actor.type == 17)
                        actor.animIndex = arg2;
                    actor.sprite.playFrame(arg2, -1);
                }
                break;
            }

            // Sets params[0] of a minigameCache entry: the first argument is the index, the second
            // the value; a negative index is ignored.
            case 111: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short actorId = arg2;
                short quizId = arg1;
                if(arg1 >= 0)
                    minigameCache[quizId].params[0] = actorId;
                break;
            }

            // Sets a door parameter whose slot depends on the actor type: 53 uses params[3], 54
            // and 55 use params[2], and other types are left alone. A negative index or value
            // skips the instruction.
            case 112: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short actorId = arg2;
                short doorId = arg1;
                if(doorId >= 0) {
                    if(actorId >= 0)
                        switch(actors2[doorId].type) {
                        case 53:
                            actors2[doorId].params[3] = actorId;
                            break;

                        case 54:
                            actors2[doorId].params[2] = actorId;
                            break;

                        case 55:
                            actors2[doorId].params[2] = actorId;
                            break;

                        default:
                            break;
                        }
                }
                break;
            }

            // Sets params[0] for types 53 to 56, except that value 1 on a type 54 calls
            // Actor.activate instead of storing it. Unlike opcode 112, a negative value is still
            // stored.
            case 113: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short actorId = arg2;
                short doorId = arg1;
                if(doorId >= 0)
                    switch(actors2[doorId].type) {
                    case 53:
                        actors2[doorId].params[0] = actorId;
                        break;

                    case 54:
                        if(actorId == 1)
                            Actor.activate(actors2[doorId]);
                        else
                            actors2[doorId].params[0] = actorId;
                        break;

                    case 55:
                        actors2[doorId].params[0] = actorId;
                        break;

                    case 56:
                        actors2[doorId].params[0] = actorId;
                        break;

                    default:
                        break;
                    }
                break;
            }

            // Moves an actor itself when the fifth argument is 1; otherwise it forwards the first
            // four arguments to runCommand(115, ...).
            case 115: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short arg3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short arg4 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6);
                short arg5 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 8);
                short playX = arg4;
                short playY = arg3;
                short route = arg2;
                short actorId = arg1;
                // Direct move: the old footprint is updated, the position is set, then the new
                // footprint is updated. Type 4 uses the collision flag, other types the area
                // marks, and relinkActor runs last. Coordinates are shifted into 8-bit fixed
                // point, so an argument of 12 becomes 3072; posY comes from the second argument
                // and posX from the third.
                if(arg5 == 1) {
                    Actor actor;
                    if((actor = Actor.findActorById(actorId)).type == 4)
                        setEntityCollisionFlag(actor, 1);
                    else
                        markEntityArea(actor);
                    actor.posY = route << 8;
                    actor.posX = playY << 8;
                    if(actor.type == 4)
                        setEntityCollisionFlag(actor, 0);
                    else
                        clearEntityArea(actor);
                    Actor.relinkActor(actor);
                } else {
                    runCommand(115, actorId, route, playY, playX);
                }
                break;
            }

            case 118:
                updateMaxOrder(GameCanvas.readShort(codeBuffer, scriptPos + 2));
                break;

            // endRequested is true only when the wait check found a duration of at most 1. Then
            // the updates, the track check and the pause tick run in this same call, and the flag
            // is cleared so a later 119 does not repeat them.
            case 119:
                startCinematic(GameCanvas.readShort(codeBuffer, scriptPos + 2), false);
                if(endRequested) {
                    updateAll();
                    checkTrackDone();
                    tickPause();
                    endRequested = false;
                }
                break;

            // Window update for the activeWindow row. With a first argument of 1, arguments three,
            // four and six go to columns 2, 3 and 5 and the layout is refreshed; arguments two and
            // five are not read. Any other first argument only sets column 5 to 1.
            case 120: {
                short flag = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short value2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short value3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6);
                short value5 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10);
                if(flag == 1) {
                    choiceTable2[activeWindow][2] = value2;
                    choiceTable2[activeWindow][3] = value3;
                    choiceTable2[activeWindow][5] = value5;
                    updateWindowLayout();
                } else {
                    choiceTable2[activeWindow][5] = 1;
                }
                break;
            }

            // Sends command 108 with the argument raised by 11, so an argument of 2 sends 13;
            // opcode 144 sends its id unchanged, with 1 as the second value.
            case 121:
                runCommand(108, 11 + GameCanvas.readShort(codeBuffer, scriptPos + 2), 0, -1, -1);
                break;

            // A second argument of 1 disables the actor and any other value enables it. Type 16
            // actors also have their area cleared when enabled and marked when disabled.
            case 122: {
                Actor actor;
                if((actor = Actor.findActorById(GameCanvas.readShort(codeBuffer, scriptPos + 2))) != null) {
                    actor.enabled = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2) != 1;
                    if(actor.type == 16) {
                        if(actor.enabled)
                            clearEntityArea(actor);
                        else
                            markEntityArea(actor);
                    }
                }
                break;
            }

            case 123:
                runCommand(120, GameCanvas.readShort(codeBuffer, scriptPos + 2), -1, -1, -1);
                break;

            // Fixed animation setup. Setting animFrame to 6 holds back the end-of-script wrap-up
            // until animFrame is set to -1 again.
            case 124:
                animIndex = 2;
                animFrame = 6;
                setSelectedIndex(4);
                break;

            case 125:
                runCommand(122, GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), -1, -1);
                break;

            // Hands eighteen consecutive arguments to enqueueAction, so the instruction must carry
            // at least eighteen.
            case 126:
                enqueueAction(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 8), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 12), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 14), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 16), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 18), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 20), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 22), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 24), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 26), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 28), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 30), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 32), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 34));
                break;

            case 127: {
                short gfxId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                removeAction(gfxId, -1);
                break;
            }

            case 128:
                startBattle(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 8), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10));
                break;

            // Difficulty 0 uses arguments one to four and difficulty 1 arguments five to eight;
            // any other difficulty opens nothing.
            case 129:
                if(Actor.difficulty == 0)
                    openMenu(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6), false);
                else
                if(Actor.difficulty == 1)
                    openMenu(GameCanvas.readShort(codeBuffer, scriptPos + 2 + 8), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 12), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 14), false);
                break;

            case 130: {
                short duration = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short pitch = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                Actor.setShake(duration, pitch);
                break;
            }

            case 131: {
                short arg1;
                Actor.setPhase(arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2));
                break;
            }

            case 132:
                runCommand(116, GameCanvas.readShort(codeBuffer, scriptPos + 2), -1, -1, -1);
                break;

            // Counter update: mode 0 sets the counter to the third argument, mode 1 adds it and
            // mode 2 subtracts it; other modes write the value back unchanged. For example,
            // counters[3] = 5 with mode 2 and delta 2 becomes 3.
            case 133: {
                short counterId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short cmd = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short delta = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short mode = cmd;
                short idx = counterId;
                int value = counters[idx];
                switch(mode) {
                default:
                    break;

                case 1:
                    value += delta;
                    break;

                case 2:
                    value -= delta;
                    break;

                case 0:
                    value = delta;
                    break;
                }
                counters[idx] = value;
                // Only a direct set of counter 7 to 1 or 0 changes flagM; adding to counter 7
                // leaves flagM as it was.
                if(idx == 7 && mode == 0)
                    if(delta == 1) {
                        flagM = true;
                    } else
                    if(delta == 0)
                        flagM = false;
                break;
            }

            case 134:
                runCommand(125, GameCanvas.readShort(codeBuffer, scriptPos + 2), -1, -1, -1);
                break;

            // Sets params[2] of the door found by id; an unknown id skips the instruction.
            case 135: {
                short doorId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short state = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short actorId = doorId;
                Actor actor;
                if((actor = Actor.findActorById(doorId)) == null) {
                    new StringBuffer().append("Script_ActionSF_SetDoorState: No door with id (").append(actorId)
                            .append(")");
                    break;
                }
                actor.params[2] = state;
                break;
            }

            case 136:
                updateActionSlot(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4));
                break;

            case 137: {
                short slotId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                Actor.removeSlot(slotId);
                break;
            }

            case 138:
                saveSettings();
                break;

            case 139: {
                short flagIdx = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                setStatusFlag(flagIdx);
                break;
            }

            // Only type 26 actors reach unlockSkill; a missing actor or any other type is ignored.
            case 140: {
                short arg1;
                Actor actor;
                if((actor = Actor.findActorById(arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2))) != null && actor.type == 26)
                    unlockSkill(actor);
                break;
            }

            // Bonus control by mode. Mode 0 starts a bonus with score (second argument + 1) *
            // 1000, so 2 gives 3000, and takes bossHealth from the third argument. Mode 1 clears
            // pending, mode 2 marks the bonus active and pending, mode 3 ends it and zeroes the
            // score, and mode 4 marks it active. Modes 0, 2 and 4 also start animation 67 on
            // widgets[23].
            case 141: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short arg3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short arg2Val = arg2;
                int mode = arg1;
                switch(mode) {
                default:
                    break;

                case 0:
                    bonusScore = (arg2Val + 1) * 1000;
                    bonusActive2 = true;
                    bonusPending = false;
                    bossHealth = arg3;
                    widgets[23].setAnim(67, -1);
                    break;

                case 1:
                    bonusPending = false;
                    break;

                case 2:
                    bonusActive2 = true;
                    bonusPending = true;
                    widgets[23].setAnim(67, -1);
                    break;

                case 3:
                    bonusPending = false;
                    bonusActive2 = false;
                    bonusScore = 0;
                    break;

                case 4:
                    bonusActive2 = true;
                    widgets[23].setAnim(67, -1);
                    break;
                }
                break;
            }

            // Returns before the count-down and advance below, so scriptPos and delayTimer3 still
            // refer to this instruction and the batch ends with false.
            case 142:
                Actor.resumeState = Actor.currentState;
                saveSettings();
                return false;

            case 143: {
                short npcId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short turnIdx = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                setNpcTurn(npcId, turnIdx);
                break;
            }

            case 144: {
                short gfxId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                runCommand(108, gfxId, 1, -1, -1);
                break;
            }

            // flagAZ becomes true only for the value 1.
            case 145: {
                short arg1;
                if((arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2)) == 1)
                    flagAZ = true;
                else
                    flagAZ = false;
                break;
            }

            case 146: {
                short queueIdx = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short actionId = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                updateQueue(queueIdx, actionId);
                break;
            }

            case 147:
                setState(27);
                break;

            // A third argument of 1 turns isRouteHidden2 off. Any other value turns it on and sets
            // the camera target, in 8-bit fixed point, from the first two arguments.
            case 148: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short arg3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short y = arg2;
                short x = arg1;
                if(arg3 == 1)
                    isRouteHidden2 = false;
                else
                {
                    isRouteHidden2 = true;
                    cameraTargetX = x << 8;
                    cameraTargetY = y << 8;
                }
                break;
            }

            case 149: {
                short arg1;
                selectedItem = arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                break;
            }

            default:
                break;
            }
            // The count-down comes before the advance, so the last instruction of a script does
            // not move scriptPos.
            delayTimer3--;
            // opcode 114 calls another script; the return position is pushed on the call stack
            boolean isCall = opcode == 114;
            if(delayTimer3 > 0 || isCall) {
                // Keeps the call instruction's offset, because scriptPos may already be past it
                // when the target id is read.
                int prevPos = scriptPos;
                if(delayTimer3 > 0)
                    scriptPos += 2 + ((codeBuffer[scriptPos + 1] & 0xff) << 1);
                if(isCall) {
                    short arg1;
                    // A frame is pushed only while the depth is below 9, but the jump happens
                    // either way. When instructions remain, the saved scriptPos already points
                    // past the call, so the caller resumes at the next instruction.
                    if(callDepth < 9) {
                        callDepth++;
                        callStack[callDepth] = (long)scriptPos << 32 | (delayTimer3 & 0xffff) << 16 | currentScriptId & 0xffff;
                    }
                    // The callee's start comes from codeOffsets and its instruction count from
                    // refCounts.
                    currentScriptId = arg1 = GameCanvas.readShort(codeBuffer, prevPos + 2);
                    scriptPos = codeOffsets[arg1];
                    delayTimer3 = refCounts[arg1] & 0xff;
                }
            } else
            if(callDepth >= 0)
                popRange();
            // The next opcode is read only while instructions remain, and the same short-wait
            // rewrite as at the start is applied so that the loop condition sees it.
            if(delayTimer3 > 0 && ((opcode = codeBuffer[scriptPos] & 0xff) == 153 || opcode == 119)) {
                endRequested = false;
                int waitState = 2;
                if(opcode == 153)
                    waitState = findMaxDuration(GameCanvas.readShort(codeBuffer, scriptPos + 2));
                else
                if(opcode == 119)
                    waitState = findMaxDuration(GameCanvas.readShort(codeBuffer, scriptPos + 2));
                if(waitState <= 1) {
                    opcode = 119;
                    endRequested = true;
                }
            }
        }
        // The opcode is now 150 or above. It runs once and ends the batch, leaving scriptPos and
        // delayTimer3 on it.
        if(delayTimer3 > 0) {
            switch(opcode) {
            default:
                break;

            // Plays an animation once on the actor; the player or a type 17 actor also sets
            // actorMoved.
            case 150: {
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short animId = arg2;
                short actorId = arg1;
                Actor actor;
                if((actor = Actor.findActorById(actorId)) != null && actor.sprite != null) {
                    actor.sprite.playAnimation(animId, 1, true);
                    if(actor == player)
                        actorMoved = true;
                    else
                    if(actor.type == 17)
                        actorMoved = true;
                }
                break;
            }

            case 151:
                queueEvent(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6));
                break;

            // Starts effect 11, adds the given slot, resets the player's mode, and sets the
            // cooldown, camera lock and checkpoint. widgets[0] gets animation 16 at position 320,
            // 30 before the effect slots are cleared.
            case 152: {
                short magicId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                startEffect(11, false);
                Actor.addSlot(magicId);
                Actor.updateMode(0, player);
                Actor.cooldownTimer = 500;
                fadeAlpha3 = 0;
                cameraLocked = true;
                hasCheckpoint = true;
                widgets[0].setAnim(16, 1);
                Sprite lh;
                (lh = widgets[0]).positionX = 320;
                lh.positionY = 30;
                clearEffectSlots();
                break;
            }

            // Forwards the first argument to runCommand(100, 0, ...); it is reached only when the
            // wait check did not rewrite the opcode to 119.
            case 153: {
                short magicId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                runCommand(100, 0, magicId, -1, -1);
                break;
            }

            // The scene id and argument are stored before setState(7) is called.
            case 154: {
                short effId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short effArg = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                lastSceneId = effId;
                lastSceneArg = effArg;
                setState(7);
                break;
            }

            // Only the second argument is read; the first is skipped.
            case 155: {
                short duration = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                resetBattleView(duration);
                break;
            }

            case 156: {
                short arg0 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short arg1 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short arg2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short arg3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6);
                short arg4 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 8);
                startMinigame(arg0, arg1, arg2, arg3, arg4);
                break;
            }

            case 157: {
                short minigameId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short carryCount = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                short total = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                short maxTier = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 6);
                startTransition(minigameId, carryCount, total, maxTier);
                break;
            }

            // Picks one of up to six action ids held in arguments five to ten. The count covers
            // every positive entry, but the pick indexes the first validCount slots, so positive
            // ids must come first. With a type 4 active actor the pick is round robin: randSeed 7
            // and three entries give 7 % 3 = 1, and randSeed then rises to 8. The chosen id and
            // the first three arguments go to queueEvent.
            case 158: {
                int validCount = 0;
                for(int k = 0; k < 6; k++)
                    if(GameCanvas.readShort(codeBuffer, scriptPos + 2 + ((k + 4) << 1)) > 0)
                        validCount++;

                int pick = GameCanvas.randomRange(0, validCount);
                if(activeActor != null && activeActor.type == 4) {
                    pick = randSeed % validCount;
                    randSeed++;
                }
                int actId = GameCanvas.readShort(codeBuffer, scriptPos + 2 + ((pick + 4) << 1));
                int cb1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                int cb2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                int cb3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                queueEvent(actId, cb1, cb2, cb3);
                break;
            }

            // Two-way form of opcode 158 that chooses argument five or six. For a type 4 actor the
            // choice is (queueOffset + randSeed) % 2, and randSeed is not advanced.
            case 159: {
                int pick = GameCanvas.randomRange(0, 2);
                if(activeActor != null && activeActor.type == 4)
                    pick = (activeActor.queueOffset + randSeed) % 2;
                int actId = GameCanvas.readShort(codeBuffer, scriptPos + 2 + ((pick + 4) << 1));
                int cb1 = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                int cb2 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                int cb3 = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 4);
                queueEvent(actId, cb1, cb2, cb3);
                break;
            }

            // Resets the camera values (type 0, delay 6, range 620, unlocked) and the choice
            // index, then calls runCommand(103) with the first and sixth arguments; opcode 164
            // does the same.
            case 160: {
                short noteId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short flags = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10);
                Actor.updateMode(0, player);
                cameraType = 0;
                cameraDelay = 6;
                cameraRange = 620;
                cameraLocked2 = false;
                choiceIndex = 0;
                runCommand(103, noteId, flags, 0, -1);
                break;
            }

            case 161:
                canSkip = true;
                introStep = 0;
                break;

            // Sends the same command as opcode 123.
            case 162:
                runCommand(120, GameCanvas.readShort(codeBuffer, scriptPos + 2), -1, -1, -1);
                break;

            case 163: {
                short menuId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short menuArg = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2);
                openMenuPage(menuId, menuArg, false);
                break;
            }

            case 164: {
                short noteId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                short npcId = GameCanvas.readShort(codeBuffer, scriptPos + 2 + 10);
                Actor.updateMode(0, player);
                cameraType = 0;
                cameraDelay = 6;
                cameraRange = 620;
                cameraLocked2 = false;
                choiceIndex = 0;
                runCommand(103, noteId, npcId, 0, -1);
                break;
            }

            // Marks the route solid, records the id in Actor.counter2 and clears the area of the
            // actor with that id.
            case 165: {
                short tileId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                isRouteSolid = true;
                Actor.counter2 = tileId;
                clearEntityArea(Actor.findActorById(tileId));
                break;
            }

            // Records the player's position through toFixed, arms the trigger and stores the id in
            // pendingCount; while pendingCount is non-zero, the end-of-script wrap-up does not
            // run.
            case 166: {
                short poiId = GameCanvas.readShort(codeBuffer, scriptPos + 2);
                Actor.dialogState = GameCanvas.toFixed(player.posY);
                Actor.activeCount = GameCanvas.toFixed(player.posX);
                hasTrigger = true;
                fadeOutDone = false;
                pendingCount = poiId;
                cursorStep = 0;
                break;
            }

            // Resets the stage and shows a new widget 18 at 320, 180. Widgets 26 and 27 are placed
            // only when both exist, at random points within 30-610 by 50-310 and within 5-635 by
            // 15-345.
            case 167:
                setStage(0);
                selectEffect(9, false);
                widgets[18] = new Sprite(sprites[17], 320, 180);
                widgets[18].setAnim(3, 1);
                if(widgets[26] != null && widgets[27] != null) {
                    Sprite widget = widgets[26];
                    widget.positionX = GameCanvas.randomRange(30, 610);
                    widget.positionY = GameCanvas.randomRange(50, 310);
                    widgets[26].setAnim(17, 1);
                    Sprite widget2 = widgets[27];
                    widget2.positionX = GameCanvas.randomRange(5, 635);
                    Sprite widget3=widget2;
                    widget3.positionY = GameCanvas.randomRange(15, 345);
                    widgets[27].setAnim(17, 1);
                    widgets[27].setMode(3);
                }
                break;
            }
            // Menu state 1 while the script still has instructions.
            setMenuState(1);
        } else {
            setMenuState(0);
            // The wrap-up runs only when nothing is pending: animFrame is -1, dirty is false,
            // pendingCount is 0, findFreeSlot returns 0 and cooldown2 is not positive. It clears
            // the bonus flags, sets advanceFlag and saves.
            if(animFrame == -1 && !dirty && pendingCount == 0 && findFreeSlot() == 0 && cooldown2 <= 0) {
                advanceFlag = true;
                autoFire = false;
                bonusCollected = false;
                bossPhase = false;
                saveSettings();
                serializeRecords();
            }
            // True tells the caller that the script has no instructions left, whether or not the
            // wrap-up ran.
            result = true;
        }
        return result;
    }

    /**
     * Linear search of jumpTargets for id; an empty array gives false.
     */
    static boolean containsId(int id)
    {
        for(int index = 0; index < jumpTargets.length; index++)
            if(id == jumpTargets[index])
                return true;

        return false;
    }

}
