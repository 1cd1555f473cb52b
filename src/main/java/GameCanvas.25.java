/*
 * Runs the game's main Canvas and keeps nearly all of its state in static fields shared by every
 * method. Actions go into a three-row queue, at most two of them at once. queueAction fills a row,
 * updateAction clears its entries one at a time, and removeAction frees the row. enterState resets
 * the scene on each entry and then takes one of four paths: a deferred key, a new stage, a battle,
 * or a chapter change or transition. The dialog and panel screens each follow an open, update,
 * draw sequence, and the three steps share widgets[19], bonusTimer, comboCount and counterA.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    private static boolean paused;

    private static int[][] cameraLayouts;

    private static int[][] frameLayouts;

    private static int[] tileIndex;

    private static String[] labels2;

    private static int[][] columnOffsets;

    private static int[][] tileMap;

    private static int stage2;

    private static int actionTimer;

    private static byte[] packedData;

    private static byte[] packedData2;

    private static boolean paused3;

    private static int[] itemFlags;

    private static int[] itemCounts;

    private static Sprite font;

    private static Sprite smallFont;

    private static Sprite iconSheet;

    private static Sprite panelSheet;

    private static int[] animFrames3;

    private static Actor[] actors;

    private static int[] actorIds;

    private static int[] bonusX;

    private static Widget[] widgets;

    /**
     * Horizontal centre of the sliding dialog panel. openDialog starts it at -125, it rests at
     * 125, and the outward slide ends at 375.
     */
    private static int bonusTimer;

    /**
     * Time summed from frameDelta since the current slide began. updateDialog clamps the slide
     * once this passes 800.
     */
    private static int comboCount;

    /**
     * Counts confirm presses made while the panel sits at 375; drawDialog reads it as the page
     * number (0 or 1). The dialog closes when it reaches 2.
     */
    private static int counterA;

    private static boolean active2;

    private static Actor[] enemies;

    private static short[] charWidths;

    private static byte[] charData;

    private static int[] layerOffsets;

    private static int[] layerSpeeds;

    private static String statusText;

    private static int cursorIndex;

    private static byte[] animData3;

    private static int[][] cellFlags;

    static Actor selectedActor;

    private static boolean finished;

    private static byte[] scriptBytes;

    private static int scriptPos;

    private static int pendingSteps;

    private static Node[] hudItems;

    static Actor player;

    /**
     * Number of occupied rows in actionQueue; queueAction refuses new actions once it reaches 2.
     */
    private static int actionCount;

    /**
     * Row index of the action marked active, or -1 when no action is active.
     */
    static int activeAction;

    /**
     * Three rows of at least 18 ints. Index 0 holds the type (-1 means the row is free) and index
     * 1 the target; updateAction clears the entries at 2, 6, 9, 12 and 15.
     */
    static int[][] actionQueue;

    private static int pageCount;

    private static int pageIndex;

    private static int battleState;

    private static int maxWait;

    private static int charPhase;

    private static int charIndexA;

    private static int charIndexB;

    private static int charIndexC;

    private static int boxX;

    private static int boxY;

    private static boolean barVisible;

    private static Image overlayImage;

    private static int choiceA;

    private static int choiceB;

    private static int choiceC;

    private static int boxStyle;

    private static boolean dialogOpen;

    private static boolean sceneChanged;

    public static boolean isBattle;

    /**
     * Holds one bit per skill set by unlockSkill; enterState tests these bits to pick an extra
     * actor group.
     */
    public static int bgColor;

    private static int cheatLevel;

    private static String message2;

    public static Sprite[] sprites2;

    private static int menuDepth;

    private static boolean cleared;

    private static int currentRoom;

    /**
     * Ten entries used as a stack: filled entries run from index 0, and -1 marks the free ones.
     */
    private static int[] cooldowns;

    private static boolean confirmOpen;

    public static int cinematicPhase;

    public static boolean demoMode;

    private static int experience;

    private static int level;

    private static int resultTimer;

    /**
     * Set back to 0 by enterState and only raised by raiseEnergyCap.
     */
    public static int cameraX;

    public static int stage;

    public static int chapterOffset;

    private static boolean entryBlocked;

    private static boolean newStageEntered;

    private static boolean sceneEntered;

    /**
     * Ten ids where 0 marks an empty slot; setRecentItem creates the array on first use.
     */
    private static int[] itemIds;

    /**
     * Five actor ids where -1 marks an empty slot; kept in step with params[23] of mode-4 actors.
     */
    public static int[] npcActiveList;

    /**
     * Holds a 500-entry backup of Sprite.lineBreaks while another layout runs, so the shared table
     * can be put back afterwards.
     */
    private static short[] fontTable;

    public static Graphics screenGraphics = null;

    static int screenWidth = 240;

    static int screenHeight = 320;

    /**
     * Time step passed to every widget update and added to comboCount.
     */
    static int frameDelta;

    // Returns the entry just before the first free (-1) slot and frees it.
    private static int pollFreeSlot() {
        // Finds the top of the stack: for example, with [a, b, -1, ...] the scan stops at slot 1,
        // returns b and leaves [a, -1, ...]. On an empty stack cooldowns[1] is -1, so
        // cooldowns[0], itself -1, is returned.
        for (int slot = 0; slot < 9; slot++) {
            if (cooldowns[slot + 1] != -1)
                continue;
            int value = cooldowns[slot];
            cooldowns[slot] = -1;
            return value;
        }
        // All ten entries are filled, so the last one is popped.
        int value = cooldowns[9];
        cooldowns[9] = -1;
        return value;
    }

    private static void raiseEnergyCap(int cap) {
        // Leaves cameraX at the larger of its value and cap.
        if (cameraX <= cap)
            cameraX = cap;
    }

    // Stores an action in the first free of the three queue slots (a slot is free when its type is -1).
    private static void queueAction(int type, int target, int arg3, int arg4, int arg5, int arg6,
            int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14,
            int arg15, int arg16, int arg17, int arg18) {
        // Because actionCount is below two here, at most two rows are taken, and the scan below
        // stops on a free row before index 3.
        if (actionCount >= 2)
            return;
        int slot;
        for (slot = 0; slot < 3 && actionQueue[slot][0] != -1; slot++)
            ;
        // The last value of each entry group (indices 4, 8, 11, 14 and 17) falls back to the
        // current chapterOffset when it is negative.
        if (arg5 < 0)
            arg5 = chapterOffset;
        if (arg9 < 0)
            arg9 = chapterOffset;
        if (arg12 < 0)
            arg12 = chapterOffset;
        if (arg15 < 0)
            arg15 = chapterOffset;
        if (arg18 < 0)
            arg18 = chapterOffset;
        actionCount++;
        actionQueue[slot][0] = type;
        actionQueue[slot][1] = target;
        actionQueue[slot][2] = arg3;
        actionQueue[slot][3] = arg4;
        actionQueue[slot][4] = arg5;
        actionQueue[slot][5] = arg6;
        actionQueue[slot][6] = arg7;
        actionQueue[slot][7] = arg8;
        actionQueue[slot][8] = arg9;
        actionQueue[slot][9] = arg10;
        actionQueue[slot][10] = arg11;
        actionQueue[slot][11] = arg12;
        actionQueue[slot][12] = arg13;
        actionQueue[slot][13] = arg14;
        actionQueue[slot][14] = arg15;
        actionQueue[slot][15] = arg16;
        actionQueue[slot][16] = arg17;
        actionQueue[slot][17] = arg18;
        // The row has already stored the original -1; only the choice of active action treats -1
        // as 1.
        if (target == -1)
            target = 1;
        if (target == 1) {
            // Only one action may be active, so the previous one is freed before this row takes
            // over.
            if (activeAction >= 0)
                removeAction(-1, activeAction);
            activeAction = slot;
        }
        // Every change to the queue shows the hint for 150 ticks and moves the slot display to
        // match.
        Actor.hintTimer = 150;
        Actor.hintVisible = true;
        updateSlotPositions();
        startHint(true);
    }

    // A slot of -1 means: look the slot up by the action type.
    private static void removeAction(int type, int slot) {
        if (actionCount <= 0) {
            return;
        }
        // Only the first row with a matching type is chosen.
        if (slot == -1) {
            for (int index = 0; index < 3; index++)
                if (actionQueue[index][0] == type) {
                    slot = index;
                    break;
                }

        }
        // When no row matched, the count and the rows stay unchanged.
        if (slot == -1)
            return;
        actionCount--;
        actionQueue[slot][0] = -1;
        if (activeAction == slot)
            activeAction = -1;
    }

    // Clears one entry of the action; the action is removed once all its entries are cleared.
    private static void updateAction(int type, int field, int mode) {
        if (actionCount > 0) {
            for (int slot = 0; slot < 3; slot++) {
                if (actionQueue[slot][0] == type) {
                    int index = 2;
                    // Field 0 maps to index 2, and field n maps to 6 + 3(n-1): field 2 gives index
                    // 9, field 4 gives index 15.
                    if (field > 0)
                        index = 6 + 3 * (field - 1);
                    // Any mode other than 1 clears nothing but still runs the removal check and
                    // refreshes the hint.
                    if (mode == 1)
                        actionQueue[slot][index] = -1;
                    // The row is freed only after all five entries are -1, which also drops
                    // actionCount and clears activeAction if this row was active.
                    if (actionQueue[slot][2] == -1 && actionQueue[slot][6] == -1 && actionQueue[slot][9] == -1 && actionQueue[slot][12] == -1 && actionQueue[slot][15] == -1)
                        removeAction(type, slot);
                    Actor.hintTimer = 150;
                    Actor.hintVisible = true;
                    updateSlotPositions();
                    return;
                }
            }

        }
    }

    static void enterState(int chapter, int stageId, int extra, int target, int levelValue,
            int expValue) {
        Actor.entryStage = stageId;
        Actor.entryExtra = extra;
        newStageEntered = false;
        sceneEntered = false;
        cleared = false;
        // While entry is blocked, a stage or battle entry is not carried out; instead a key is
        // queued with stage2 set to 2 and a timer of 6.
        if (entryBlocked) {
            if (target != -1 || levelValue > 0) {
                stage2 = 2;
                actionTimer = 6;
                queueKey(4);
                return;
            }
        }
        if (target != -1) {
            Actor.resetActors();
            sceneChanged = true;
            if (chapter != -1)
                chapterOffset = chapter;
            stage = target;
            // The counter skips the value 2: going from 1 it lands on 3.
            if (++menuDepth == 2)
                menuDepth = 3;
            clearCooldowns();
            resetSlots();
            cameraX = 0;
            resultTimer = 0;
            newStageEntered = true;
            sceneEntered = true;
            updateUnlockLevel(false);
            Actor.initStage();
            Actor.loadGroup(0);
            // Group 0 is always loaded, plus at most one more, chosen from the skill bits in this
            // order: bit 0 gives group 4, bit 13 gives group 5, bit 3 gives group 2.
            if ((bgColor & 1) == 1)
                Actor.loadGroup(4);
            else if ((bgColor & 0x2000) == 8192)
                Actor.loadGroup(5);
            else if ((bgColor & 8) == 8)
                Actor.loadGroup(2);
            saveGame();
            stage2 = 4;
            actionTimer = 15;
            queueKey(4);
            return;
        }
        if (levelValue > 0) {
            menuDepth++;
            Actor.resetActors();
            updateUnlockLevel(true);
            sceneEntered = true;
            cleared = true;
            level = levelValue;
            experience = expValue;
            sceneChanged = true;
            resetSlots();
            cinematicPhase = 0;
            setState(0);
            isBattle = true;
            chapterOffset = chapter;
            // The room comes from the stage held before this call, since this branch does not set
            // stage; stage 13, for example, gives room 2.
            switch (stage) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    currentRoom = stage - 11;
                    break;
                default:
                    break;
            }
            saveGame();
            return;
        }
        // The else test is always true here, so when the chapter is unchanged a transition starts
        // instead of a reload.
        if (chapterOffset != chapter) {
            sceneEntered = true;
            sceneChanged = true;
            chapterOffset = chapter;
            isBattle = true;
            stage2 = 4;
            actionTimer = 15;
            saveGame();
            queueKey(4);
        } else if (chapterOffset == chapter)
            startTransition(0, 6);
    }

    private static void placeUnit(int id, int x, int variant, int y, boolean flag) {
        Actor actor;
        if ((actor = Actor.findById(id)) != null) {
            int typeSlot = Actor.typeIndex(actor.type, x);
            int variantSlot = Actor.variantIndex(variant, y);
            // With flag set, the type slot and (when found) the variant slot are only marked in
            // the shared flag tables, and the actor is left as it is.
            if (flag) {
                Actor.typeFlags[actor.type][typeSlot] = true;
                if (variantSlot != -1)
                    Actor.variantFlags[variant][variantSlot] = true;
            } else if (actor.mode == 4) {
                actor.params[1] = typeSlot;
                actor.variant = variant;
                if (variantSlot >= 0) {
                    actor.params[4] = variantSlot;
                    actor.portrait.load(Actor.portraitData[variant]);
                    Widget widget;
                    (widget = actor.portrait).sprite.select(variantSlot);
                    actor.portrait.play(0, -1);
                }
            } else if (actor.mode == 15) {
                actor.params[1] = typeSlot;
                actor.variant = variant;
                // A pending reload rebuilds the body animation and puts the actor back in slot 0;
                // both pending flags are cleared whether or not that happened.
                if (Actor.reloadPending) {
                    actor.animation.load(Actor.bodyData[actor.type]);
                    Actor.attach(actor.animation);
                    Actor.assignSlot(0, actor);
                }
                Actor.swapPending = false;
                Actor.reloadPending = false;
                if (variantSlot >= 0) {
                    actor.params[4] = variantSlot;
                    actor.portrait.load(Actor.portraitData[variant]);
                    Widget widget;
                    (widget = actor.portrait).sprite.select(variantSlot);
                    actor.portrait.play(0, -1);
                }
            }
        }
    }

    private static void unlockSkill(int skill) {
        // A skill whose state is already 1 keeps bgColor and the message unchanged.
        if (Actor.skillState(skill) == 1)
            return;
        // The message joins a shared prefix string with the skill's own string at 1224 + 2·skill.
        bgColor |= 1 << skill;
        message2 = expandTextMarkup((new StringBuffer()).append(decodeString(1267))
                .append(decodeString(1224 + (skill << 1))).toString());
        cheatLevel = 0;
    }

    private static void setNpcActive(int id, int on) {
        // Turning on fills the first empty slot and stops, without checking whether the id is
        // already listed, and does nothing when all five are taken; turning off clears every slot
        // holding the id.
        for (int slot = 0; slot < 5; slot++)
            if (npcActiveList[slot] == -1 && on == 1) {
                npcActiveList[slot] = id;
                Actor actor = Actor.findById(id);
                (new StringBuffer()).append("npcTurnOn: ").append(actor);
                if (actor != null && actor.mode == 4)
                    actor.params[23] = 1;
                return;
            }
            else
                if (npcActiveList[slot] == id && on == 0) {
                    npcActiveList[slot] = -1;
                    Actor actor;
                    if ((actor = Actor.findById(id)) != null && actor.mode == 4)
                        actor.params[23] = 0;
                }

    }

    private static void setRecentItem(int id, int on) {
        if (on == 1) {
            // Because 0 marks an empty slot, an id of 0 cannot be told apart from a free slot.
            if (itemIds == null)
                itemIds = new int[10];
            for (int slot = 0; slot < 10; slot++)
                if (itemIds[slot] == 0) {
                    itemIds[slot] = id;
                    return;
                }

        } else {
            // Only the first matching slot is cleared.
            for (int slot = 0; slot < 10; slot++)
                if (itemIds[slot] == id) {
                    itemIds[slot] = 0;
                    return;
                }

        }
    }

    private static void openDialog(int id, int text, boolean skip) {
        // The panel starts off screen at -125 and slides in to 125; counterA restarts at page 0.
        bonusTimer = -125;
        comboCount = 0;
        counterA = 0;
        if (!skip) {
            Actor actor = Actor.findById(id);
            widgets[19] = new Widget(Actor.bodyData[actor.type], 195, 75);
            widgets[19].play(text, -1);
            markLearned(actor.variant);
            dialogOpen = true;
        } else {
            // The skip path starts the panel at its outer rest position 375, so two presses close
            // it without any slide.
            setSoftKeys(-4, -1, false);
            bonusTimer = 375;
        }
    }

    // Slides the panel in to 125 and, after two presses, out to 375; returns true once it is closed.
    private static boolean updateDialog(boolean skip) {
        if (!skip)
            widgets[19].update(frameDelta);
        // Each frame adds a step that grows with the accumulated time, so the slide speeds up;
        // past 800, or on overshooting its target, it snaps to 125 or 375.
        if (bonusTimer != 125) {
            int elapsed = comboCount + frameDelta;
            comboCount = elapsed;
            int total = elapsed;
            int step = fixedToInt((elapsed << 8) / 800 * 250);
            if (bonusTimer < 125) {
                bonusTimer += step;
                if (comboCount > 800 || bonusTimer > 125)
                    bonusTimer = 125;
            }
            else if (bonusTimer > 125) {
                bonusTimer += step;
                if (comboCount > 800 || bonusTimer > 375)
                    bonusTimer = 375;
            }
        }
        // A press counts only at a rest position. At 125, moving to 126 and resetting the timer
        // starts the outward slide; at 375, each press advances counterA. Presses made while the
        // panel is moving are ignored.
        if (isFireBitSet(5) || isFireBitSet(11))
            if (bonusTimer == 125) {
                bonusTimer = 126;
                comboCount = 0;
            }
            else
                if (bonusTimer == 375) {
                    if (++counterA >= 2) {
                        if (!skip)
                            widgets[19] = null;
                        dialogOpen = false;
                        return true;
                    }
                }
        return false;
    }

    private static void drawDialog(int id, boolean noActor) {
        Actor actor = null;
        if (!noActor)
            actor = Actor.findById(id);
        fillPalette(-2144851936);
        drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
        int halfHeight = sprites2[2].getHeight() >> 1;
        int group;
        if (noActor)
            group = id;
        else
            group = actor.variant;
        // Group 13 uses the texts of group 12.
        if (group == 13)
            group--;
        sprites2[9].drawFrame(screenGraphics, 249, 120, 160, 0, 0, 0);
        if (!noActor) {
            Widget widget;
            (widget = widgets[19]).sprite.setPalette(Actor.paletteFor(actor.type, actor.params[1]));
            Widget widget1;
            (widget1 = widgets[19]).sprite.select(actor.params[1]);
            widgets[19].draw();
        }
        String text;
        // Each group owns a block of seven strings from 1128 + 7·group. Entry 0 is the title, and
        // its spaces become line breaks so each word sits on its own line.
        drawFormattedText(3, 0, (text = decodeString(1128 + group * 7).replace(' ', '\n')).toUpperCase(), 31, 52, 6);
        int y = 90;
        int lineStep = 14;
        // Page 0 shows lines 1-3, page 1 shows lines 4-6.
        for (int line = 0; line < 7; line++)
            if ((counterA != 0 || line >= 1 && line <= 3) && (counterA != 1 || line >= 4 && line <= 6)) {
                String title = decodeString(line + 1121);
                sprites2[2].measure(title, null);
                drawFormattedText(2, 4, title, 125, y, 17);
                // Ornaments sit 20 pixels beyond each side of the centred heading, kept between 35
                // and 212.
                sprites2[9].drawFrame(screenGraphics, 74, Math.max(35, 125 - (Sprite.textWidth >> 1) - 20), (y + halfHeight) - 3, 0, 0, 0);
                sprites2[9].drawFrame(screenGraphics, 74, Math.min(212, 125 + (Sprite.textWidth >> 1) + 20), (y + halfHeight) - 3, 0, 0, 0);
                int textY = y + lineStep;
                String body = decodeString(line + 1128 + group * 7);
                // Laying out the body overwrites the shared Sprite.lineBreaks, so it is backed up
                // into fontTable first and copied back after drawing.
                try {
                    copyArray(Sprite.lineBreaks, 0, fontTable, 0, 500);
                }
                catch (Exception exception) {}
                short[] lines = layoutLines(sprites2[2], body, 164, 103);
                sprites2[2].setPalette(4);
                drawText(sprites2[2], screenGraphics, body, lines, 125, textY, 0, 10, 17, -1, false);
                try {
                    copyArray(fontTable, 0, Sprite.lineBreaks, 0, 500);
                }
                catch (Exception exception1) {}
                String formatted = formatText(sprites2[2], body, 164);
                sprites2[2].measure(formatted, null);
                if (counterA == 1 && group == 0)
                    lineStep = 11;
                // The next heading goes below the body, with its height rounded down to whole
                // lines plus two line steps. With a textHeight of 30 and a step of 14: 30/14·14 =
                // 28, and 28 + 28 = 56 is added to textY. Group 0's second page uses a tighter
                // step of 11.
                y = textY + (Sprite.textHeight / lineStep * lineStep + (lineStep << 1));
                if (counterA == 1 && group == 0)
                    lineStep = 14;
            }

        // Bit 8 of the clock flips every 256 ms, so the prompt alternates between frames 40 and
        // 41.
        sprites2[9].drawFrame(screenGraphics, (System.currentTimeMillis() & 256L) == 0L ? 41 : 40, 218, 284, 0, 0, 0);
        if (bonusTimer < 375 && !noActor) {
            sprites2[9].drawFrame(screenGraphics, 213, bonusTimer, 160, 0, 0, 0);
            String name;
            drawFormattedText(3, 0, (name = expandTextMarkup(decodeString(group + 563))).toUpperCase(), bonusTimer, 224, 3);
            screenGraphics.setColor(0);
            fillRectAt(screenGraphics, bonusTimer - 74, 107, 150, 103);
            // The portrait is clipped to a 150×103 box centred on the sliding panel, and the clip
            // is then reset to the full screen for later drawing.
            setClipRegion(screenGraphics, bonusTimer - 74, 107, 150, 103);
            int transform = 0;
            // The portrait is centred on bonusTimer using its frame offset and half its width, and
            // is drawn with transform 1 when altPortrait is 1 for group 0.
            if (Actor.altPortrait == 1 && group == 0)
                transform = 1;
            int width = actor.portrait.sprite.frameWidth(0);
            int offset = actor.portrait.sprite.frameOffset(0);
            actor.portrait.sprite.drawFrame(screenGraphics, 0, bonusTimer - (offset + (width >> 1)), 211, transform, 0, 0);
            setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
    }

    // An actor id of -2 stands for the player.
    static void showMessage(int messageId, int actorId, int arg1, int arg2) {
        if (actorId == -2)
            actorId = player.id;
        // Fixes the text box style and position before command 103 runs with the same arguments.
        boxStyle = 3;
        boxX = 6;
        boxY = 212;
        barVisible = false;
        runCommand(103, messageId, actorId, arg1, arg2);
    }

    private static boolean handleSelect(int actorId, int anim) {
        if (actorId == -2)
            actorId = player.id;
        int count = 0;
        int nextAnim = anim;
        int target = actorId;
        if (actorId == -2)
            target = player.id;
        if (isFireBitSet(5) || isFireBitSet(11)) {
            // The first press completes the current page's reveal; later presses turn pages.
            // Turning a page resets every character counter and sets maxWait to -1.
            if (cursorIndex < maxWait) {
                cursorIndex = maxWait;
            } else if (pageIndex != pageCount - 1) {
                pageIndex++;
                maxWait = -1;
                cursorIndex = 0;
                charIndexC = 0;
                charIndexA = 0;
                charIndexB = 0;
                charPhase = 0;
            } else {
                if (pendingSteps - 1 > 0) {
                    int next;
                    // Peeks at the next script instruction: the byte after the current opcode is
                    // read as a count of two-byte arguments, so a count of 3 puts the next opcode
                    // at scriptPos + 8.
                    int opcode = scriptBytes[next = scriptPos + (2 + (scriptBytes[scriptPos + 1] << 1))] & 0xff;
                    // When the next instruction is 151, 160 or 164 during state 2, the text is not
                    // closed; the method returns true so the script carries on.
                    if (((opcode == 151 || opcode == 160 || opcode == 164) && battleState == 2)) {
                        if (nextAnim != -1) {
                            Actor actor;
                            (actor = Actor.findById(target)).animation.play(nextAnim, -1);
                        }
                        return true;
                    }
                }
                // On the last page of state 2, the sound stops and the state drops to 1.
                if (battleState == 2) {
                    startSound(-1, false);
                    battleState = 1;
                    if (nextAnim != -1) {
                        Actor actor;
                        (actor = Actor.findById(target)).animation.play(nextAnim, -1);
                    }
                    return false;
                }
            }
        } else if (battleState == 0) {
            // In state 0 the method returns true at once, after starting the optional animation.
            if (nextAnim != -1) {
                Actor actor;
                (actor = Actor.findById(target)).animation.play(nextAnim, -1);
            }
            return true;
        } else if (battleState == 2)
            updateTextScroll();
        return false;
    }

    // The hundreds of the score pick the text block, the rest picks the entry within it.
    private static void drawResult(int score) {
        drawSprites();
        widgets[0].draw();
        if (widgets[0].isFinished()) {
            drawFormattedText(2, 0, decodeString(168), 120, 108, 3);
            int base = -1;
            int block;
            // Blocks beyond 6 leave base at -1.
            switch (block = score / 100) {
                case 0:
                    base = 785;
                    break;

                case 1:
                    base = 803;
                    break;

                case 2:
                    base = 815;
                    break;

                case 3:
                    base = 821;
                    break;

                case 4:
                    base = 833;
                    break;

                case 5:
                    base = 845;
                    break;

                case 6:
                    base = 863;
                    break;
            }
            try {
                copyArray(Sprite.lineBreaks, 0, fontTable, 0, 500);
            }
            catch (Exception exception) {}
            String title;
            // Each entry takes three strings, title first and description second. A score of 412,
            // for example, uses block 4 (base 833), title 833 + 12·3 = 869 and description 870.
            String upperTitle = (title = expandTextMarkup(decodeString(base + score % 100 * 3))).toUpperCase();
            short[] titleLines = layoutLines(sprites2[3], upperTitle, 195, 103);
            sprites2[3].setPalette(0);
            drawText(sprites2[3], screenGraphics, upperTitle, titleLines, 120, 121, 0, 10, 17, -1, false);
            String description = expandTextMarkup(decodeString(base + 1 + score % 100 * 3));
            short[] descriptionLines = layoutLines(sprites2[2], description, 195, 103);
            sprites2[2].setPalette(0);
            drawText(sprites2[2], screenGraphics, description, descriptionLines, 120, 182, 0, 10, 33, -1, false);
            try {
                copyArray(fontTable, 0, Sprite.lineBreaks, 0, 500);
            }
            catch (Exception exception1) {}
            sprites2[9].drawFrame(screenGraphics, (System.currentTimeMillis() & 256L) == 0L ? 41 : 40, 205, 204, 0, 0, 0);
        }
    }

    private static void openPanel(int state) {
        // In demo mode, state 1 shows nothing unless a confirmation is open; updatePanel and
        // drawPanel apply the same test.
        if (demoMode && !confirmOpen && state == 1)
            return;
        widgets[0].play(13, 1);
        Widget widget;
        (widget = widgets[0]).x = 120;
        widget.y = 157;
        if (confirmOpen) {
            widgets[19] = new Widget(Actor.bodyData[player.type], 185, 220);
            // The player's body plays animation 36 when choiceC exceeds choiceB, and 24 otherwise.
            if (choiceC > choiceB)
                widgets[19].play(36, -1);
            else
                widgets[19].play(24, -1);
        }
        int sound = 10;
        startSound(10, false);
    }

    private static boolean updatePanel(int state) {
        if (demoMode && !confirmOpen && state == 1)
            return true;
        Widget widget;
        // The animation is read before the update, so a press counts only if the panel was already
        // in its looping animation 14 at the start of the frame.
        int anim = (widget = widgets[0]).anim;
        // While active2 is set, the opening animation restarts every frame, which keeps the panel
        // from settling into animation 14.
        if (active2) {
            widgets[0].play(13, 1);
        } else if (anim == 13 && widgets[0].isFinished()) {
            widgets[0].play(14, -1);
        }
        if (confirmOpen)
            widgets[19].update(frameDelta);
        widgets[0].update(frameDelta);
        // Closing also drops the confirmation widget and stops sound 0, and returns true to end
        // the panel.
        if ((isFireBitSet(5) || isFireBitSet(11)) && anim == 14) {
            if (confirmOpen) {
                widgets[19] = null;
                stopSound(0);
            }
            confirmOpen = false;
            return true;
        }
        return false;
    }

    private static void drawPanel(int id, int state) {
        if (demoMode && !confirmOpen && state == 1)
            return;
        fillPalette(-2144851936);
        drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
        widgets[0].draw();
        Widget widget;
        if ((widget = widgets[0]).anim == 14) {
            // Id 960 always shows its plain message, even while a confirmation is open; otherwise
            // the confirmation lists choiceC, choiceB and choiceA under their labels.
            if (confirmOpen && id != 960) {
                drawFormattedText(2, 0, decodeString(1711), 120, 121, 3);
                drawFormattedText(2, 0, (new StringBuffer()).append(decodeString(1712)).append(" ").append(choiceC).toString(), 23, 166, 20);
                drawFormattedText(2, 0, (new StringBuffer()).append(decodeString(1713)).append(" ").append(choiceB).toString(), 23, 180, 20);
                drawFormattedText(2, 0, (new StringBuffer()).append(decodeString(1714)).append(" ").append(choiceA).toString(), 23, 194, 20);
                Widget widget1;
                (widget1 = widgets[19]).sprite.setPalette(Actor.paletteFor(player.type, player.params[1]));
                Widget widget2;
                (widget2 = widgets[19]).sprite.select(player.params[1]);
                widgets[19].draw();
            } else {
                int textId = id;
                String message = expandTextMarkup(decodeString(id));
                drawFormattedText(2, 0, formatText(sprites2[2], message, 195), 120, 152, 17);
            }
            // The blinking prompt appears only once the panel has reached animation 14.
            sprites2[9].drawFrame(screenGraphics, (System.currentTimeMillis() & 256L) == 0L ? 41 : 40, 215, 255, 0, 0, 0);
        }
    }

}
