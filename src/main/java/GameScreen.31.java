/**
 * Runs the per-frame scene script and the game state it drives, all held in static fields, so
 * every caller shares one copy. updateScript branches on menuState. In state 0 it updates actors
 * and replays the room track on a timer. In state 1 it interprets the command at scriptPos: each
 * opcode reports through a flag whether it has finished this frame, and a finished command moves
 * on to the next command or block, or hands control back. The two choice commands share the dialog
 * fields and lay their options out in a 90-pixel band starting at y 246. updateHoveredHotspot
 * matches the player's target against hotspot rectangles, and loadTables fills sceneTable and
 * linkTable from a byte stream.
 */
public final class GameScreen extends GameCanvas implements ColorMasks{
    private static boolean sceneReady = false;
    static int sceneId;
    static int sceneStep;
    static int sceneTimer;
    private static int[][] spawnTable = null;
    private static int[][] pathTable = null;
    private static int[][] hitTable = null;
    private static int[][] zoneTable = null;
    private static boolean sceneLocked;
    private static boolean hudHidden = false;
    private static int[][] viewPresets = {
            {320, 205, 0, 0, -1},
            {320, 205, 0, 0, -1},
            {320, 205, 0, 0, -1},
            {320, 225, 1, 0, 180},
            {320, 185, 1, 0, 180},
            {320, 205, 0, 0, -1},
            {320, 200, 0, 0, -1},
            {320, 200, 0, 0, -1}
    };
    private static int[] eventFlags;
    private static int[][] triggerTable;
    private static int[][] exitTable;
    private static int[][] itemTable;
    private static int pendingScene;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int[] dialogIds;
    public static Sprite[] sprites;
    private static boolean introRestart;
    public static int selectedItem;
    public static int flagValue;
    /**
     * Counts toward inputDelayLimit during a choice. After the first qualifying press it is set to
     * 9999999, so every later comparison against the limit passes.
     */
    private static int inputDelay;
    public static int puzzleState;
    private static byte[] script;
    private static int nextBlock;
    /**
     * Byte offset of the current command in script. Each command is an opcode byte, a count byte,
     * then that many 16-bit arguments starting at scriptPos + 2, as the advance in updateScript
     * shows.
     */
    private static int scriptPos;
    /**
     * Number of commands still to run in the loaded block. While it is above zero in menu state 0,
     * actors are not updated at all.
     */
    private static int commandsLeft;
    private static Actor[] actors;
    private static Actor player;
    static Actor[] hotspots;
    static int hoveredHotspot;
    static Actor speaker;
    static int menuState;
    private static int[][] commandTable;
    private static int dialogCursor;
    private static int dialogPhase;
    private static int inputDelayLimit;
    /**
     * Current top y of the choice text. It eases toward scrollTargetY when the options are too
     * tall for the band.
     */
    private static int scrollY;
    private static int dialogStyle;
    private static int dialogWidth;
    /**
     * Where scrollY should settle. It is kept between 246 and the value that puts the bottom of
     * the options at y 336.
     */
    private static int scrollTargetY;
    /**
     * Time spent on the current scroll, capped at 1000. The easing step grows with it.
     */
    private static int scrollTime;
    private static boolean dialogScrolls;
    private static String dialogText;
    private static short[] cursorFrames;
    private static int dialogHeight;
    /**
     * Step of a choice command: 0 lays out the options, 1 takes input, 2 waits or finishes. Both
     * choice opcodes use it.
     */
    private static int choiceState;
    /**
     * Zero-based option under the cursor. It is compared against the script's one-based option
     * number when an extra event is chosen.
     */
    private static int choiceIndex;
    private static int firstOptionHeight;
    private static int secondOptionHeight;
    /**
     * Counts down by frameDelta in menu state 0. It is reset to 40000 after each replay of the
     * room track.
     */
    private static int ambientTimer;
    public static boolean actorMoving;
    public static Sprite2[] tsprites;
    private static boolean introActive;
    private static int introProgress;
    public static int[][] sceneTable;
    private static int[][] linkTable;
    private static boolean menuOpen;
    private static boolean transitionActive;
    public static int gameState;
    public static int pendingEvents;
    private static int tutorialStep;
    private static boolean tutorialActive;
    public static boolean inputLocked;
    private static int fadeTimer;
    private static boolean loadingDone;
    public static int currentRoom;
    private static boolean puzzleActive;
    private static boolean inventoryOpen;
    private static boolean mapOpen;
    public static boolean actorBusy;
    public static boolean hudEnabled;
    public static int countdown;
    private static int[] roomTracks;

    /**
     * Called once per frame. menuState 0 is free play. menuState 1 runs the script command at
     * scriptPos until its opcode sets flag, then advances.
     */
    private static void updateScript() {
        switch (menuState) {
            case 0 -> {
                // Actor updates and ambient music are skipped entirely while a loaded block still
                // has commands, even in free play.
                if (commandsLeft > 0) {
                    break;
                }
                for (int i = 0; i < actors.length; i++) {
                    Actor.update(actors[i]);
                }
                // These game states suppress the ambient replay. The timer is not decremented in
                // them either, so it resumes where it stopped.
                switch (gameState) {
                    case 6, 9, 20, 21, 25, 26, 27:
                        break;
                    default:
                        // replay the room's track once the timer runs out
                        if ((ambientTimer -= GameCanvas.frameDelta) <= 0) {
                            playTrack(roomTracks[currentRoom], false);
                            ambientTimer = 40000;
                        }
                        break;
                }
            }
            case 1 -> {
                // In game state 9 the current command is neither checked nor advanced. It simply
                // waits for the next frame.
                if (gameState == 9) {
                    break;
                }
                boolean flag;
                // The opcode is the unsigned first byte. Each case sets flag to true only when its
                // command is complete. An opcode not listed completes at once through the default
                // branch.
                switch (script[scriptPos] & 255) {
                    case 150: {
                        // The first argument is an actor id. The command finishes when that
                        // actor's sprite animation reports finished, and stays pending if the
                        // actor or its sprite is missing.
                        Actor actor = Actor.findById(GameCanvas.readShort(script, scriptPos + 2));
                        if (actor != null && actor.sprite != null) {
                            if (actor.sprite.isFinished()) {
                                actorBusy = false;
                                flag = true;
                            } else {
                                flag = false;
                            }
                        } else {
                            flag = false;
                        }
                        break;
                    }
                    case 151:
                        // Arguments two and five are passed on. waitFor decides completion, so
                        // this command takes as many frames as that call needs.
                        flag = waitFor(GameCanvas.readShort(script, scriptPos + 2 + 2), GameCanvas.readShort(script, scriptPos + 2 + 8));
                        break;
                    case 152: {
                        // While any actor is active, one particle is spawned every frame near
                        // (320, 430) with a random drift, and existing particles are advanced.
                        if (Actor.activeCount > 0) {
                            spawnEffect(9, 49, 320, 430, GameCanvas.randomRange(-20, 20), GameCanvas.randomRange(-70, 0), 2000, 20, -1, -1, -1);
                        }
                        updateParticles();
                        // Progress rises by frameDelta * 100 >> 10 each frame and is capped at
                        // 100. For a frameDelta of 50, that is 5000 >> 10, which gives 4 per
                        // frame.
                        if ((introProgress += (GameCanvas.frameDelta * 100) >> 10) > 100) {
                            introProgress = 100;
                        }
                        // The animation is read before a restart can reset it. A restart in this
                        // frame therefore cannot count as a completed animation 16 on the same
                        // frame.
                        int i = sprites[0].animation;
                        if (introRestart) {
                            sprites[0].setAnimation(16, 1);
                            sprites[0].x = 320;
                            sprites[0].y = 30;
                        }
                        sprites[0].update(GameCanvas.frameDelta);
                        // Completion needs a confirm key or tap, animation 16 already finished,
                        // and no active actors. A press while actors remain is ignored.
                        if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isTapped()) && i == 16 && sprites[0].isFinished()) {
                            if (Actor.activeCount <= 0) {
                                inputLocked = false;
                                introActive = false;
                                finishSequence();
                                flag = true;
                            } else {
                                flag = false;
                            }
                        } else {
                            flag = false;
                        }
                        break;
                    }
                    case 153:
                        // Finishes unless the game is in state 2, or in state 1 with loading not
                        // yet done.
                        flag = gameState != 2 && (gameState != 1 || !loadingDone);
                        break;
                    case 154:
                        // Finishes once the game has left state 7 and no transition is running.
                        flag = gameState != 7 && !transitionActive;
                        break;
                    case 155:
                        flag = hasItem(GameCanvas.readShort(script, scriptPos + 2 + 2));
                        break;
                    case 156:
                        flag = isSolved();
                        break;
                    case 157:
                        flag = checkFlag(GameCanvas.readShort(script, scriptPos + 2));
                        break;
                    case 158:
                        flag = waitFor(GameCanvas.readShort(script, scriptPos + 2), GameCanvas.readShort(script, scriptPos + 2 + 6));
                        break;
                    case 159:
                        flag = waitFor(GameCanvas.readShort(script, scriptPos + 2), GameCanvas.readShort(script, scriptPos + 2 + 6));
                        break;
                    case 160: {
                        // two-option choice: texts, the choice that triggers an extra event, then an event per option
                        short s0, s1, s2, s3, s4, s5, s6, s7, s8;
                        s0 = GameCanvas.readShort(script, scriptPos + 2 + 2);
                        s1 = GameCanvas.readShort(script, scriptPos + 2 + 4);
                        s2 = GameCanvas.readShort(script, scriptPos + 2 + 6);
                        s3 = GameCanvas.readShort(script, scriptPos + 2 + 8);
                        s4 = GameCanvas.readShort(script, scriptPos + 2 + 10);
                        s5 = GameCanvas.readShort(script, scriptPos + 2 + 12);
                        s6 = GameCanvas.readShort(script, scriptPos + 2 + 14);
                        s7 = GameCanvas.readShort(script, scriptPos + 2 + 16);
                        s8 = GameCanvas.readShort(script, scriptPos + 2 + 18);
                        switch (choiceState) {
                            case 0: {
                                // Layout waits until the previous dialog is done, either through
                                // waitFor or because the dialog is already in phase 1.
                                if (!waitFor(-1, -1) && dialogPhase != 1) {
                                    flag = false;
                                    break;
                                }
                                Sprite2 Jprite2 = tsprites[2];
                                // Each option is wrapped to 600 pixels and measured on its own.
                                // Sprite2.lineHeight after each measure is that option's height,
                                // which the scroll steps use later.
                                String toms = wrapText(Jprite2, formatText(GameCanvas.numberToText(s0)), 600);
                                Jprite2 = tsprites[2];
                                String toms2 = wrapText(Jprite2, formatText(GameCanvas.numberToText(s1)), 600);
                                measureText(tsprites[2], toms);
                                firstOptionHeight = Sprite2.lineHeight;
                                measureText(tsprites[2], toms2);
                                secondOptionHeight = Sprite2.lineHeight;
                                dialogPhase = 2;
                                choiceState = 1;
                                // The displayed text is both options joined by a newline. The
                                // separate wrapped copies above are only used for measuring.
                                dialogText = GameCanvas.numberToText(s0) + "\n" + GameCanvas.numberToText(s1);
                                dialogText = formatText(dialogText);
                                dialogStyle = 23;
                                dialogWidth = 600;
                                scrollTargetY = 246;
                                scrollY = 246;
                                dialogHeight = firstOptionHeight + secondOptionHeight;
                                // The band runs from 246 to 336. With heights 30 and 30 the total
                                // is 60, which fits, so the text is centred: scrollY becomes 246 +
                                // (90 - 60) / 2 = 261. With 50 and 60 the total is 110, and 356 >
                                // 336, so the options scroll instead.
                                if (246 + dialogHeight > 336) {
                                    dialogScrolls = true;
                                } else {
                                    dialogScrolls = false;
                                    scrollY += (90 - dialogHeight) >> 1;
                                }
                                // Event 103 with -2 is queued for the current speaker when the
                                // choice opens. speaker must be set before this command runs.
                                queueEvent(103, -2, speaker.actorId, -1, -1);
                                setVolume(300);
                                flag = false;
                                break;
                            }
                            case 1: {
                                // Confirm is checked first, then option 1, then option 2. Only one
                                // input is handled per frame, and with no input the dialog is
                                // redrawn in style 23 while in phase 2.
                                if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && !isConfirmTapped()) {
                                    if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(8) && !isOptionTapped(1)) {
                                        if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) && !isOptionTapped(2)) {
                                            if (dialogPhase == 2) {
                                                dialogStyle = 23;
                                                dialogWidth = 600;
                                                refreshDialog();
                                            }
                                        } else if (inputDelay < inputDelayLimit) {
                                            inputDelay = inputDelayLimit;
                                        } else {
                                            // For options of 50 and 60, selecting the second moves
                                            // the target from 246 to 186. Since 186 + 110 = 296 is
                                            // below 336, the target is raised by 40 to 226, so the
                                            // text's bottom meets the band's bottom.
                                            choiceIndex = 1;
                                            if (dialogScrolls) {
                                                scrollTargetY -= secondOptionHeight;
                                                scrollTime = 0;
                                                if (scrollTargetY + dialogHeight < 336) {
                                                    scrollTargetY += 336 - (scrollTargetY + dialogHeight);
                                                }
                                            }
                                        }
                                    } else if (inputDelay < inputDelayLimit) {
                                        inputDelay = inputDelayLimit;
                                    } else {
                                        // Selecting the first option scrolls back down by its
                                        // height. The target is clamped at 246 so the first line
                                        // never drops below the band's top.
                                        choiceIndex = 0;
                                        if (dialogScrolls) {
                                            scrollTargetY += firstOptionHeight;
                                            scrollTime = 0;
                                            if (scrollTargetY > 246) {
                                                scrollTargetY = 246;
                                            }
                                        }
                                    }
                                } else {
                                    // As with navigation, an early confirm only ends the delay and
                                    // does not pick an option.
                                    if (inputDelay < inputDelayLimit) {
                                        inputDelay = inputDelayLimit;
                                        flag = false;
                                        break;
                                    }
                                    // s2 is one-based, so choiceIndex + 1 is compared. When it
                                    // matches, event 120 with s3 is queued in addition to the
                                    // option's own event.
                                    if (choiceIndex + 1 == s2) {
                                        queueEvent(120, s3, -1, -1, -1);
                                    }
                                    short s12;
                                    short s13;
                                    // The chosen option's two arguments go into event 103 together
                                    // with s4. The dialog then switches to style 6 at width 620
                                    // for the reply.
                                    if (choiceIndex == 0) {
                                        s12 = s5;
                                        s13 = s6;
                                    } else {
                                        s12 = s7;
                                        s13 = s8;
                                    }
                                    choiceState = 2;
                                    dialogStyle = 6;
                                    dialogWidth = 620;
                                    dialogScrolls = false;
                                    queueEvent(103, s12, s4, s13, -1);
                                }

                                // Once the delay is satisfied it is parked at 9999999 and the
                                // cursor restarts at its first frame. A negative limit skips this
                                // reset.
                                if (inputDelay >= inputDelayLimit && inputDelayLimit >= 0) {
                                    inputDelay = 9999999;
                                    dialogCursor = cursorFrames[0];
                                }
                                // Scrolling and the sprite 9 animation only run when the options
                                // overflow the band.
                                if (dialogScrolls) {
                                    sprites[9].update(GameCanvas.frameDelta);
                                    if (scrollY != scrollTargetY) {
                                        if ((scrollTime += GameCanvas.frameDelta) > 1000) {
                                            scrollTime = 1000;
                                        }
                                        // The step is the remaining distance times (scrollTime <<
                                        // 8) / 1000, converted back from fixed point. At
                                        // scrollTime 100 that is 25/256 of the distance, about 4
                                        // of 40 pixels. A zero step becomes one pixel toward the
                                        // target, and a change of sign means an overshoot, which
                                        // snaps to the target.
                                        int i2 = scrollTargetY - scrollY < 0 ? -1 : 1;
                                        int i3 = GameCanvas.fromFixed((scrollTime << 8) / 1000 * (scrollTargetY - scrollY));
                                        scrollY += i3 != 0 ? i3 : i2;
                                        if (i2 != (scrollTargetY - scrollY < 0 ? -1 : 1)) {
                                            scrollY = scrollTargetY;
                                        }
                                    }
                                }
                                flag = false;
                                break;
                            }
                            case 2: {
                                flag = waitFor(-1, -1);
                                break;
                            }
                            default:
                                flag = false;
                                break;
                        }
                        break;
                    }
                    case 0xA1:
                        if (tutorialStep == 0 && isStartPressed() || tutorialStep == 1 && isNextPressed()) {
                            tutorialStep++;
                        }
                        if (tutorialStep >= 12) {
                            setSelectedIndex(15);
                            tutorialActive = false;
                            inputLocked = false;
                            flag = true;
                        } else {
                            if (tutorialStep == 1) {
                                inputLocked = true;
                            }
                            if (tutorialStep == 2) {
                                GameCanvas.resetInput();
                                setSelectedIndex(21);
                            }
                            flag = false;
                        }
                        break;
                    case 0xA2:
                        hudEnabled = true;
                        flag = Actor.progress == Actor.progressGoal && countdown <= 0;
                        break;
                    case 0xA3:
                        flag = runMinigame(false);
                        break;
                    case 0xA4: {
                        // two-option choice that ends the script with one event per option
                        short q1, q2, q3, q4;
                        q1 = GameCanvas.readShort(script, scriptPos + 2 + 2);
                        q2 = GameCanvas.readShort(script, scriptPos + 2 + 4);
                        q3 = GameCanvas.readShort(script, scriptPos + 2 + 6);
                        q4 = GameCanvas.readShort(script, scriptPos + 2 + 8);
                        // The steps match opcode 160, except that confirming ends the command at
                        // once with a single event per option.
                        switch (choiceState) {
                            case 0: {
                                if (!waitFor(-1, -1) && dialogPhase != 1) {
                                    flag = false;
                                    break;
                                }
                                Sprite2 Jprite2 = tsprites[2];
                                String toms = wrapText(Jprite2, formatText(GameCanvas.numberToText(q1)), 600);
                                Jprite2 = tsprites[2];
                                String toms2 = wrapText(Jprite2, formatText(GameCanvas.numberToText(q2)), 600);
                                measureText(tsprites[2], toms);
                                firstOptionHeight = Sprite2.lineHeight;
                                measureText(tsprites[2], toms2);
                                secondOptionHeight = Sprite2.lineHeight;
                                dialogPhase = 2;
                                choiceState = 1;
                                dialogText = GameCanvas.numberToText(q1) + "\n" + GameCanvas.numberToText(q2);
                                dialogText = formatText(dialogText);
                                dialogStyle = 23;
                                dialogWidth = 600;
                                scrollTargetY = 246;
                                scrollY = 246;
                                dialogHeight = firstOptionHeight + secondOptionHeight;
                                if (246 + dialogHeight > 336) {
                                    dialogScrolls = true;
                                } else {
                                    dialogScrolls = false;
                                    scrollY += (90 - dialogHeight) >> 1;
                                }
                                queueEvent(103, -2, speaker.actorId, -1, -1);
                                setVolume(300);
                                flag = false;
                                break;
                            }
                            case 1: {
                                if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && !isConfirmTapped()) {
                                    if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(8) && !isOptionTapped(1)) {
                                        if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) && !isOptionTapped(2)) {
                                            if (dialogPhase == 2) {
                                                dialogStyle = 23;
                                                dialogWidth = 600;
                                                refreshDialog();
                                            }
                                        } else if (inputDelay < inputDelayLimit) {
                                            inputDelay = inputDelayLimit;
                                        } else {
                                            choiceIndex = 1;
                                            if (dialogScrolls) {
                                                scrollTargetY -= secondOptionHeight;
                                                scrollTime = 0;
                                                if (scrollTargetY + dialogHeight < 336) {
                                                    scrollTargetY += 336 - (scrollTargetY + dialogHeight);
                                                }
                                            }
                                        }
                                    } else if (inputDelay < inputDelayLimit) {
                                        inputDelay = inputDelayLimit;
                                    } else {
                                        choiceIndex = 0;
                                        if (dialogScrolls) {
                                            scrollTargetY += firstOptionHeight;
                                            scrollTime = 0;
                                            if (scrollTargetY > 246) {
                                                scrollTargetY = 246;
                                            }
                                        }
                                    }
                                } else {
                                    // A confirm after the delay queues event 116 with the chosen
                                    // option's argument, resets the state to 0 and completes in
                                    // the same frame.
                                    if (inputDelay >= inputDelayLimit) {
                                        short s12;
                                        if (choiceIndex == 0) {
                                            s12 = q3;
                                        } else {
                                            s12 = q4;
                                        }
                                        choiceState = 2;
                                        queueEvent(116, s12, -1, -1, -1);
                                        setState(0);
                                        flag = true;
                                        break;
                                    }
                                    inputDelay = inputDelayLimit;
                                }

                                // The same delay parking and scroll easing as in the other choice
                                // command.
                                if (inputDelay >= inputDelayLimit && inputDelayLimit >= 0) {
                                    inputDelay = 9999999;
                                    dialogCursor = cursorFrames[0];
                                }
                                if (dialogScrolls) {
                                    sprites[9].update(GameCanvas.frameDelta);
                                    if (scrollY != scrollTargetY) {
                                        if ((scrollTime += GameCanvas.frameDelta) > 1000) {
                                            scrollTime = 1000;
                                        }
                                        int i2 = scrollTargetY - scrollY < 0 ? -1 : 1;
                                        int i3 = GameCanvas.fromFixed((scrollTime << 8) / 1000 * (scrollTargetY - scrollY));
                                        scrollY += i3 != 0 ? i3 : i2;
                                        if (i2 != (scrollTargetY - scrollY < 0 ? -1 : 1)) {
                                            scrollY = scrollTargetY;
                                        }
                                    }
                                }
                                flag = false;
                                break;
                            }
                            // A leftover step 2 completes immediately. No extra wait is needed
                            // because the confirm branch already finished the command.
                            case 2: {
                                flag = true;
                                break;
                            }
                            default:
                                flag = false;
                                break;
                        }
                        break;
                    }
                    case 0xA5: {
                        // move an actor towards a target tile at the given speed
                        short q1 = GameCanvas.readShort(script, scriptPos + 2);
                        short q2 = GameCanvas.readShort(script, scriptPos + 2 + 2);
                        short q3 = GameCanvas.readShort(script, scriptPos + 2 + 4);
                        short q4 = GameCanvas.readShort(script, scriptPos + 2 + 6);
                        Actor actor2 = Actor.findById(q1);
                        // Arrival is tested on whole units of y and x against arguments two and
                        // three. Positions are stored with 8 fractional bits, as the << 8 writes
                        // below show.
                        if (q2 == GameCanvas.fromFixed(actor2.y) && q3 == GameCanvas.fromFixed(actor2.x)) {
                            onActorArrived(actor2);
                            actorMoving = false;
                            Actor.focusedId = -1;
                            flag = true;
                        } else {
                            // The speed q4 is shared between the axes by each axis's share of the
                            // Manhattan distance. For a target straight down with q4 = 64, stepY
                            // is 64 and stepX is 0. At a frameDelta of 32, y gains (64 << 8) * 32
                            // >> 10 = 512, which is 2 whole units.
                            int yDiff = (q2 << 8) - actor2.y;
                            int xDiff = (q3 << 8) - actor2.x;
                            int aDiff = Math.abs(yDiff) + Math.abs(xDiff);
                            int stepY = q4 * yDiff / aDiff;
                            int stepX = q4 * xDiff / aDiff;
                            actor2.y += (stepY << 8) * GameCanvas.frameDelta >> 10;
                            actor2.x += (stepX << 8) * GameCanvas.frameDelta >> 10;
                            // Each axis snaps to its target once within 8 units, so the equality
                            // test above succeeds on a later frame instead of the actor
                            // oscillating around the target.
                            if (Math.abs(GameCanvas.fromFixed(actor2.y) - q2) < 8) {
                                actor2.y = q2 << 8;
                            }
                            if (Math.abs(GameCanvas.fromFixed(actor2.x) - q3) < 8) {
                                actor2.x = q3 << 8;
                            }
                            flag = false;
                        }
                        break;
                    }
                    case 0xA6:
                        // Finishes as soon as no puzzle is active.
                        flag = !puzzleActive;
                        break;
                    case 0xA7: {
                        // When sprites 26 and 27 exist, each is placed at a new random spot and
                        // replays animation 17 every time it finishes. This runs on every frame
                        // the command is pending.
                        if (sprites[26] != null && sprites[27] != null) {
                            if (sprites[26].isFinished()) {
                                int i = GameCanvas.randomRange(30, 610);
                                int i2 = GameCanvas.randomRange(50, 310);
                                sprites[26].x = i;
                                sprites[26].y = i2;
                                sprites[26].setAnimation(17, 1);
                            }

                            if (sprites[27].isFinished()) {
                                int i = GameCanvas.randomRange(5, 635);
                                int i2 = GameCanvas.randomRange(15, 345);
                                sprites[27].x = i;
                                sprites[27].y = i2;
                                sprites[27].setAnimation(17, 1);
                            }
                            sprites[26].update(GameCanvas.frameDelta);
                            sprites[27].update(GameCanvas.frameDelta);
                        }
                        // Sprite 18 goes from animation 3, played once, to animation 4 on loop
                        // (-1) until input, then to 5 played once. The command completes only when
                        // animation 5 ends.
                        if (sprites[18].animation == 3) {
                            sprites[18].update(GameCanvas.frameDelta);
                            if (sprites[18].isFinished()) {
                                sprites[18].setAnimation(4, -1);
                            }
                            flag = false;
                        } else if (sprites[18].animation == 4) {
                            sprites[18].update(GameCanvas.frameDelta);
                            // The drag test binds only to the tap, so either confirm key advances
                            // even while dragging.
                            if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isTapped() && !isDragging()) {
                                sprites[18].setAnimation(5, 1);
                            }
                            flag = false;
                        } else if (sprites[18].animation == 5) {
                            sprites[18].update(GameCanvas.frameDelta);
                            if (sprites[18].isFinished()) {
                                flag = true;
                            } else {
                                flag = false;
                            }
                        } else {
                            flag = false;
                        }
                        break;
                    }
                    default:
                        flag = true;
                }
                // Input is cleared on completion so the press that finished one command cannot
                // also satisfy the next.
                if (flag) {
                    GameCanvas.resetInput();
                    if (--commandsLeft > 0) {
                        // Skips the opcode and count bytes plus two bytes per argument. A count of
                        // 4 moves 10 bytes ahead.
                        scriptPos += 2 + ((script[scriptPos + 1]) << 1);
                        startCommand();
                    } else if (nextBlock >= 0) {
                        loadNextBlock();
                        startCommand();
                    } else {
                        setMenuState(0);
                        // script finished: give control back once nothing else is pending
                        if (pendingScene == -1 && !sceneLocked && pendingEvents == 0 && pendingCount() == 0 && fadeTimer <= 0) {
                            hudEnabled = true;
                            inventoryOpen = false;
                            mapOpen = false;
                            menuOpen = false;
                            restoreControls();
                            showHud();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a linear scan and keeps the first hotspot whose rectangle holds the player's target. It
     * stays -1 when there is no target or no hit.
     */
    private static void updateHoveredHotspot() {
        hoveredHotspot = -1;
        for (int i = 0; i < hotspots.length; i++) {
            // size[0] extends the rectangle down from y and size[1] extends it right from x. Edges
            // are inclusive, so a hotspot at y 100, x 50 with size {20, 40} contains a target at
            // (60, 110) and also one exactly at (90, 120).
            int yt = GameCanvas.fromFixed(hotspots[i].y);
            int yb = yt + hotspots[i].size[0];
            int xl = GameCanvas.fromFixed(hotspots[i].x);
            int xr = xl + hotspots[i].size[1];
            if (player.target != null) {
                int y = GameCanvas.fromFixed(player.target.y);
                int x = GameCanvas.fromFixed(player.target.x);
                boolean hit = x >= xl && xr >= x && y >= yt && yb >= y;
                if (hit) {
                    hoveredHotspot = i;
                    return;
                }
            }
        }
    }

    /**
     * Reads the stream until its end. Each entry starts with a one-byte tag.
     */
    private static void loadTables(byte[] data) {
        int index = 0;
        while (index < data.length) {
            int num = GameCanvas.readByte(data, index) & 0xFF;
            index++;
            // anything other than a table row is a regular script instruction
            if (num != 0xC8 && num != 0xC9) {
                // The index is moved back one byte so walkInstructions sees the tag byte again. It
                // returns the offset just past what it consumed.
                index = walkInstructions(data, index - 1, commandTable[2], true);
                continue;
            }
            // A row is a 16-bit count followed by that many 16-bit values. The first value selects
            // the row and the rest fill it from column 0.
            int length = GameCanvas.readShort(data, index);
            index += 2;
            int[] inputs = new int[length];
            for (int i = 0; i < length; i++) {
                inputs[i] = GameCanvas.readShort(data, index);
                index += 2;
            }
            switch (num) {
                case 0xC8:
                    // For example, tag 0xC8 with count 3 and values 4, 7, 9 sets sceneTable[4][0]
                    // = 7 and sceneTable[4][1] = 9.
                    for (int i = 0; i < length - 1; i++) {
                        sceneTable[inputs[0]][i] = inputs[i + 1];
                    }
                    break;
                case 0xC9:
                    for (int i = 0; i < length - 1; i++) {
                        // Link rows are numbered from 1 in the data, so row value 1 fills
                        // linkTable[0].
                        linkTable[inputs[0] - 1][i] = inputs[i + 1];
                    }
                    break;
            }
        }
    }
}
