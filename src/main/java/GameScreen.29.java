/*
 * Runs the scripted side of a game screen: event lookup and queuing, on-screen objective messages,
 * moves between maps and levels, a sliding character info panel, paged dialog and a result screen.
 * All state is static and shared, so every method reads and writes the same fields rather than
 * passing objects around. Events are found by id in three parallel tables and either run at once
 * through runEvent or parked in a ten-slot queue. The panel and dialog are started by one call
 * (openInfoPanel, showDialog), then polled every frame by their update method, which reports when
 * they are finished. The info panel is drawn by drawInfoPanel and the result screen is set up by
 * prepareResult and drawn by drawResult.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements ScreenHandler {
    static int sharedCounter;
    static int sharedIndex;
    static int sharedMode;
    static int[][] gridData = null;
    private static int[][] hitRects = null;
    private static int[][] buttonRects = null;
    private static int[][] menuRects = null;
    private static int[][] listRects = null;
    private static boolean inputLocked;
    private static int[][] panelLayouts = {{320, 150, 0, 0, -1}, {320, 155, 1, 0, 425}, {320, 95, 1, 1, 345}, {320, 95, 1, 1, 290},
            {320, 140, 0, 0, -1}, {29, 210, 1, 0, 40}, {320, 140, 0, 0, -1}};
    private static int[][] panelBounds;
    private static int transitionMode;
    private static int transitionSteps;
    private static int cursorIndex;
    private static int[] menuValues;
    public static Sprite[] widgets;
    /**
     * Horizontal centre of the sliding portrait box: 325 when fully shown, 975 once slid out, and
     * -325 when it first opens.
     */
    private static int panelX;
    /**
     * Milliseconds accumulated from BaseCanvas.frameTime since the current slide began; reset to 0
     * whenever a new slide starts.
     */
    private static int panelElapsed;
    /**
     * Which page of the info panel is shown; pages 0, 1 and 2 each show two entries, and reaching
     * 3 closes the panel.
     */
    private static int panelPage;
    private static int[] messageOrder;
    private static int[] messageHeights;
    private static int dialogElapsed;
    public static byte[] saveBytes;
    private static boolean backdropLoaded;
    private static byte[] scriptBytes;
    /**
     * eventIds, eventOffsets and eventLengths are parallel: the same index gives an event's id,
     * its start in scriptBytes and its length.
     */
    private static int[] eventIds;
    private static int[] eventOffsets;
    private static byte[] eventLengths;
    private static int scriptPos;
    private static int currentEvent;
    private static int scriptLength;
    static Actor player;
    private static int messageCount;
    static int primaryMessage;
    /**
     * Each row holds id, kind, five target groups of (target, value, map) in columns 2-4, 6-8,
     * 9-11, 12-14 and 15-17, with column 5 holding the extra value; an id of -1 marks a free row.
     */
    static int[][] messages;
    private static int pageCount;
    private static int pageIndex;
    private static int dialogMode;
    private static int pageMinTime;
    private static int textCursor;
    private static int textLine;
    private static int textOffset;
    private static int textTimer;
    private static int dialogLeft;
    private static int dialogRight;
    private static boolean dialogSkipped;
    private static int opponentScore;
    private static int playerScore;
    private static int dialogStyle;
    private static boolean panelActive;
    private static boolean fadePending;
    public static boolean levelChanged;
    public static int unlockFlags;
    private static int unlockTimer;
    private static String unlockText;
    public static SpriteSheet[] sprites;
    private static int levelVisits;
    private static boolean returning;
    private static int areaIndex;
    /**
     * Ten event ids filled from slot 0 upward, with -1 marking an empty slot.
     */
    private static int[] eventQueue;
    private static boolean showPortrait;
    public static int menuIndex;
    public static boolean resultSkippable;
    private static int returnParam;
    private static int returnTarget;
    private static int progressStep;
    public static int maxProgress;
    public static int currentLevel;
    public static int currentMap;
    private static boolean transitionBlocked;
    private static boolean levelReset;
    private static boolean mapReloaded;
    public static boolean eventAborted;
    /**
     * Allocated on first use; 0 marks a free slot, so an id of 0 cannot be told apart from an
     * empty slot.
     */
    private static int[] watchedIds;
    /**
     * Five actor-id slots, with -1 marking a free one.
     */
    public static int[] activeNpcs;
    /**
     * Scratch copy of the first 500 entries of SpriteSheet.glyphWidths, taken before text layout
     * and copied back afterwards.
     */
    private static short[] glyphBackup;

    /**
     * Looks the id up in eventIds and returns false only when it is unknown. With runNow it loads
     * the script window for that index and runs it straight away; otherwise it only queues the id.
     */
    private static boolean triggerEvent(int eventId, boolean runNow) {
        for (int index = 0; index < eventIds.length; index++) {
            if (eventId == eventIds[index]) {
                if (!runNow) {
                    // queue the event for later; it is dropped when the queue is full
                    for (int slot = 0; slot < 10; slot++) {
                        if (eventQueue[slot] == -1) {
                            eventQueue[slot] = eventId;
                            return true;
                        }
                    }
                    // Still reports true, so callers cannot tell a dropped event from a queued
                    // one.
                    return true;
                }
                eventAborted = false;
                currentEvent = index;
                // The event's index, not its id, is stored in currentEvent; for example, id 40
                // found at index 3 runs from eventOffsets[3].
                scriptPos = eventOffsets[index];
                // The length is stored as a byte, so masking reads it as 0..255 instead of a
                // negative number.
                scriptLength = eventLengths[index] & 0xff;
                runEvent();
                return true;
            }
        }
        return false;
    }

    /**
     * Empties all ten slots; nothing in this code fills or drains the queue except triggerEvent
     * and popEventQueue.
     */
    private static void clearEventQueue() {
        for (int slot = 0; slot < 10; slot++) {
            eventQueue[slot] = -1;
        }
    }

    /**
     * Counts the filled slots before the first -1. This is correct only because pushes fill the
     * first free slot and pops empty the last filled one, which keeps the entries contiguous from
     * slot 0.
     */
    private static int queuedEventCount() {
        for (int slot = 0; slot < 10; slot++) {
            if (eventQueue[slot] == -1) {
                return slot;
            }
        }
        return 10;
    }

    // removes and returns the most recently queued event
    private static int popEventQueue() {
        // Finds the last filled slot by looking for a -1 just after it. On an empty queue, slot 0
        // is chosen and -1 is returned; when all ten are full, slot 9 is taken after the loop.
        for (int slot = 0; slot < 9; slot++) {
            if (eventQueue[slot + 1] == -1) {
                int eventId = eventQueue[slot];
                eventQueue[slot] = -1;
                return eventId;
            }
        }
        int eventId = eventQueue[9];
        eventQueue[9] = -1;
        return eventId;
    }

    /**
     * Keeps the highest progress value seen; a lower value leaves maxProgress unchanged.
     */
    private static void updateMaxProgress(int progress) {
        if (maxProgress <= progress) {
            maxProgress = progress;
        }
    }

    /**
     * Adds an objective message with up to five target groups, refusing it once two messages are
     * active. A kind of 1 or -1 makes the new message the primary one and replaces the previous
     * primary. It then resets the message timer, flags the messages for redraw and lays them out
     * again.
     */
    private static void addMessage(int id, int kind, int target0, int value0, int map0, int extra, int target1,
            int value1, int map1, int target2, int value2, int map2, int target3, int value3, int map3,
            int target4, int value4, int map4) {
        if (messageCount >= 2) {
            return;
        }
        int slot;
        // Takes the first row whose id is -1; the count limit of 2 leaves at least one of the
        // three rows free.
        for (slot = 0; slot < 3 && messages[slot][0] != -1; slot++) {}
        // a negative map means the current map
        if (map0 < 0) {
            map0 = currentMap;
        }
        if (map1 < 0) {
            map1 = currentMap;
        }
        if (map2 < 0) {
            map2 = currentMap;
        }
        if (map3 < 0) {
            map3 = currentMap;
        }
        if (map4 < 0) {
            map4 = currentMap;
        }
        messageCount++;
        messages[slot][0] = id;
        messages[slot][1] = kind;
        messages[slot][2] = target0;
        messages[slot][3] = value0;
        messages[slot][4] = map0;
        messages[slot][5] = extra;
        messages[slot][6] = target1;
        messages[slot][7] = value1;
        messages[slot][8] = map1;
        messages[slot][9] = target2;
        messages[slot][10] = value2;
        messages[slot][11] = map2;
        messages[slot][12] = target3;
        messages[slot][13] = value3;
        messages[slot][14] = map3;
        messages[slot][15] = target4;
        messages[slot][16] = value4;
        messages[slot][17] = map4;
        // A kind of -1 is stored as given but treated as 1 here, so it also becomes the primary
        // message.
        if (kind == -1) {
            kind = 1;
        }
        if (kind == 1) {
            // The old primary is removed only after the new row is written, so both briefly count
            // toward messageCount.
            if (primaryMessage >= 0) {
                removeMessage(-1, primaryMessage);
            }
            primaryMessage = slot;
        }
        // Every addition restarts the display timer at 150 and sets the dirty flag, so the message
        // list is redrawn.
        Actor.messageTimer = 150;
        Actor.messagesDirty = true;
        layoutMessages();
        showMessages(true);
    }

    /**
     * A slot of -1 means search the three rows for the id; when a slot is given, the id is not
     * checked. An unknown id or an empty list changes nothing.
     */
    private static void removeMessage(int id, int slot) {
        if (messageCount > 0) {
            if (slot == -1) {
                for (int index = 0; index < 3; index++) {
                    if (messages[index][0] == id) {
                        slot = index;
                        break;
                    }
                }
            }
            if (slot == -1) {
                return;
            }
            messageCount--;
            messages[slot][0] = -1;
            if (primaryMessage == slot) {
                primaryMessage = -1;
            }
        }
    }

    /**
     * Finds the message by id, optionally clears one target and removes the message once all five
     * targets are -1. Only the first matching row is handled.
     */
    private static void clearMessageTarget(int id, int group, int clear) {
        if (messageCount > 0) {
            for (int slot = 0; slot < 3; slot++) {
                if (messages[slot][0] == id) {
                    int column = 2;
                    if (group > 0) {
                        // Group 0 selects column 2; group 1 gives column 6 and group 4 gives 6 +
                        // 3*3 = 15, which is the target column of each triple.
                        column = 6 + 3 * (group - 1);
                    }
                    if (clear == 1) {
                        messages[slot][column] = -1;
                    }
                    // the message is done once all of its targets are cleared
                    if (messages[slot][2] == -1 && messages[slot][6] == -1 && messages[slot][9] == -1 && messages[slot][12] == -1
                            && messages[slot][15] == -1) {
                        removeMessage(id, slot);
                    }
                    // The refresh runs even when clear is not 1, so calling with clear 0 only
                    // re-checks completion and redraws.
                    Actor.messageTimer = 150;
                    Actor.messagesDirty = true;
                    layoutMessages();
                    return;
                }
            }
        }
    }

    /**
     * Chooses one of five paths in order: a blocked transition, a new level (level != -1), a
     * return (returnTo > 0), a different map and, last, the same map. Each path sets its own flags
     * and returns, so only one applies per call. The spawn point is stored first, whatever path is
     * taken.
     */
    static void enterMap(int map, int spawnX, int spawnY, int level, int returnTo, int returnArg) {
        Actor.spawnX = spawnX;
        Actor.spawnY = spawnY;
        levelReset = false;
        mapReloaded = false;
        returning = false;
        // While transitions are blocked, level changes and returns only start transition 4 with
        // mode 2 and six steps; map and spawn state are not touched.
        if (transitionBlocked && (level != -1 || returnTo > 0)) {
            transitionMode = 2;
            transitionSteps = 6;
            startTransition(4);
            return;
        }
        if (level != -1) {
            Actor.clearAll();
            fadePending = true;
            if (map != -1) {
                currentMap = map;
            }
            currentLevel = level;
            // The visit count skips 2: going from 1 to 2 jumps straight to 3, so later visits
            // count 3, 4 and so on.
            if (++levelVisits == 2) {
                levelVisits = 3;
            }
            resetLevelState();
            resetActors();
            maxProgress = 0;
            progressStep = 0;
            levelReset = true;
            mapReloaded = true;
            loadLevel(false);
            Actor.resetCamera();
            Actor.setMode(0);
            // Bit 0 takes priority, then bit 13 (0x2000), then bit 3; when none is set the mode
            // stays 0.
            if ((unlockFlags & 1) == 1) {
                Actor.setMode(4);
            } else if ((unlockFlags & 0x2000) == 8192) {
                Actor.setMode(5);
            } else if ((unlockFlags & 8) == 8) {
                Actor.setMode(2);
            }
            applyLevelSettings();
            transitionMode = 4;
            transitionSteps = 15;
            startTransition(4);
            return;
        }
        // A return reloads the level with loadLevel(true) and records where to return to in
        // returnTarget and returnParam, without starting a transition.
        if (returnTo > 0) {
            levelVisits++;
            Actor.clearAll();
            loadLevel(true);
            mapReloaded = true;
            returning = true;
            returnTarget = returnTo;
            returnParam = returnArg;
            fadePending = true;
            resetActors();
            menuIndex = 0;
            setMenuIndex(0);
            levelChanged = true;
            currentMap = map;
            // Levels 11 to 15 map to areaIndex 0 to 4; other levels leave areaIndex as it was.
            switch (currentLevel) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    areaIndex = currentLevel - 11;
                    break;
                default:
                    break;
            }
            applyLevelSettings();
            return;
        }
        // A change of map within the level fades with transition mode 4 over 15 steps; levelVisits
        // and actors are left alone.
        if (currentMap != map) {
            mapReloaded = true;
            fadePending = true;
            currentMap = map;
            levelChanged = true;
            transitionMode = 4;
            transitionSteps = 15;
            applyLevelSettings();
            startTransition(4);
            return;
        }
        // Same map: only a fade through fadeTo(0, 6) runs; the spawn point set above still
        // applies.
        if (currentMap == map) {
            fadeTo(0, 6);
        }
    }

    /**
     * Resolves the animation slot from the actor's model and the portrait slot from characterId.
     * It then either only marks them unlocked, or applies them to an actor in state 4 or state 15.
     * Nothing happens when the actor id is not found.
     */
    private static void setActorAnimation(int actorId, int anim, int characterId, int portrait, boolean unlockOnly) {
        Actor actor;
        if ((actor = Actor.findById(actorId)) != null) {
            int animSlot = Actor.animIndex(actor.modelId, anim);
            int portraitSlot = Actor.portraitIndex(characterId, portrait);
            // In unlock-only mode the animation is marked unlocked even when no portrait slot
            // exists; the portrait flag is set only for a slot other than -1.
            if (unlockOnly) {
                Actor.animUnlocked[actor.modelId][animSlot] = true;
                if (portraitSlot != -1) {
                    Actor.portraitUnlocked[characterId][portraitSlot] = true;
                    return;
                }
            } else if (actor.state == 4) {
                actor.attributes[1] = animSlot;
                actor.characterId = characterId;
                if (portraitSlot >= 0) {
                    actor.attributes[4] = portraitSlot;
                    actor.portrait.setSheet(Actor.portraitSheets[characterId]);
                    actor.portrait.sheet.setVariant(portraitSlot);
                    actor.portrait.setAnimation(0, -1);
                    return;
                }
            } else if (actor.state == 15) {
                actor.attributes[1] = animSlot;
                actor.characterId = characterId;
                if (Actor.bodyDirty) {
                    actor.body.setSheet(Actor.modelSheets[actor.modelId]);
                    Actor.registerSprite(actor.body);
                    Actor.attach(0, actor);
                }
                Actor.bodyLoading = false;
                Actor.bodyDirty = false;
                if (portraitSlot >= 0) {
                    actor.attributes[4] = portraitSlot;
                    actor.portrait.setSheet(Actor.portraitSheets[characterId]);
                    actor.portrait.sheet.setVariant(portraitSlot);
                    actor.portrait.setAnimation(0, -1);
                }
            }
        }
    }

    /**
     * Does nothing when the entry is already unlocked (unlockState returns 1). Otherwise it sets
     * bit index in unlockFlags and builds the notice text, restarting its timer at 0.
     */
    private static void unlock(int index) {
        if (Actor.unlockState(index) == 1) {
            return;
        }
        unlockFlags |= 1 << index;
        // The notice joins text 1267 with an entry at a stride of two; for index 3 that is text
        // 1224 + 6 = 1230.
        unlockText = formatText(new StringBuffer().append(BaseCanvas.text(1267)).append(BaseCanvas.text(1224 + (index << 1))).toString());
        unlockTimer = 0;
    }

    /**
     * With on == 1 the first free slot gets the id and the actor, if it is in state 4, gets
     * attribute 23 set to 1. With on == 0 every slot holding the id is freed and the attribute is
     * reset to 0. Turning an id on does not check whether it is already present.
     */
    private static void setNpcActive(int actorId, int on) {
        for (int slot = 0; slot < 5; slot++) {
            if (activeNpcs[slot] == -1 && on == 1) {
                activeNpcs[slot] = actorId;
                Actor actor = Actor.findById(actorId);
                new StringBuffer().append("npcTurnOn: ").append(actor);
                if (actor != null && actor.state == 4) {
                    actor.attributes[23] = 1;
                }
                return;
            }
            // There is no return here, so the loop keeps going and clears the id from every slot
            // that holds it.
            if (activeNpcs[slot] == actorId && on == 0) {
                activeNpcs[slot] = -1;
                Actor actor;
                if ((actor = Actor.findById(actorId)) != null && actor.state == 4) {
                    actor.attributes[23] = 0;
                }
            }
        }
    }

    /**
     * Adding puts the id in the first slot holding 0 and silently drops it when all ten are full.
     * Removing clears only the first slot that matches.
     */
    private static void setWatched(int id, int on) {
        if (on == 1) {
            if (watchedIds == null) {
                watchedIds = new int[10];
            }
            for (int slot = 0; slot < 10; slot++) {
                if (watchedIds[slot] == 0) {
                    watchedIds[slot] = id;
                    return;
                }
            }
        } else if (watchedIds != null) {
            for (int slot = 0; slot < 10; slot++) {
                if (watchedIds[slot] == id) {
                    watchedIds[slot] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Resets the slide and the page, then sets up either an actor panel with a model sprite in
     * widgets[19] and its portrait, or a screen switch with the box already at 975. In the second
     * case only the text pages are shown.
     */
    private static void openInfoPanel(int actorId, int anim, boolean withoutActor) {
        panelX = -325;
        panelElapsed = 0;
        panelPage = 0;
        if (!withoutActor) {
            Actor actor = Actor.findById(actorId);
            widgets[19] = new Sprite(Actor.modelSheets[actor.modelId], 440, 110);
            widgets[19].setAnimation(anim, -1);
            loadPortrait(actor.characterId);
            panelActive = true;
            return;
        }
        // No actor here, so panelActive stays as it was and widgets[19] is not created.
        switchScreen(-4, -1, false);
        panelX = 975;
    }

    // slides the panel in to x = 325 and out to x = 975; returns true once it is closed
    private static boolean updateInfoPanel(boolean withoutActor) {
        if (!withoutActor) {
            widgets[19].update(BaseCanvas.frameTime);
        }
        if (panelX != 325) {
            // Progress is the elapsed fraction of 800 ms in 8-bit fixed point, scaled by 650,
            // which is the distance between 325 and 975. It is added to the current position each
            // frame and clamped at the end of the slide.
            int elapsed = panelElapsed + BaseCanvas.frameTime;
            panelElapsed = elapsed;
            int step = BaseCanvas.fromFixed((elapsed << 8) / 800 * 650);
            if (panelX < 325) {
                panelX += step;
                if (panelElapsed > 800 || panelX > 325) {
                    panelX = 325;
                }
            } else if (panelX > 325) {
                panelX += step;
                if (panelElapsed > 800 || panelX > 975) {
                    panelX = 975;
                }
            }
        }
        // Confirm, the second key or a tap first starts the slide-out (x 326 moves it past 325).
        // Once the box is at 975, each further press advances a page.
        if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11) || isScreenTapped()) {
            if (panelX == 325) {
                panelX = 326;
                panelElapsed = 0;
            } else if (panelX == 975 && ++panelPage >= 3) {
                if (!withoutActor) {
                    widgets[19] = null;
                }
                panelActive = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the background, an optional model, the character name, two headed entries for the
     * current page, a blinking prompt and, for actors, the portrait box clipped at panelX. For an
     * actor panel the id is looked up as an actor; without one it is used directly as the
     * character number.
     */
    private static void drawInfoPanel(int id, boolean withoutActor) {
        Actor actor = null;
        if (!withoutActor) {
            actor = Actor.findById(id);
        }
        int halfLine = sprites[2].getLineHeight() >> 1;
        int character;
        // Character 13 is drawn with character 12's texts.
        if ((character = withoutActor ? id : actor.characterId) == 13) {
            character--;
        }
        sprites[9].drawFrame(BaseCanvas.graphics, 250, 320, 180, 0, 0, 0);
        if (!withoutActor) {
            widgets[19].sheet.setPalette(Actor.paletteFor(actor.modelId, actor.attributes[1]));
            widgets[19].sheet.setVariant(actor.attributes[1]);
            widgets[19].draw();
        }
        // Each character owns seven consecutive texts from 1128; entry 0 is the name, shown with
        // spaces turned into line breaks.
        drawText(3, 0, BaseCanvas.text(1128 + character * 7).replace(' ', '\n').toUpperCase(), 231, 60, 6);
        // measure the entries shown on this page to centre them vertically
        int totalHeight = 0;
        for (int line = 0; line < 7; line++) {
            // Page 0 keeps entries 1-2, page 1 keeps 3-4 and page 2 keeps 5-6; entry 0 never
            // appears in the list.
            if ((panelPage != 0 || line >= 1 && line <= 2) && (panelPage != 1 || line >= 3 && line <= 4) && (panelPage != 2 || line >= 5 && line <= 6)) {
                totalHeight += 24;
                String entry = BaseCanvas.text(line + 1128 + character * 7);
                // The glyph width table is saved before layoutText and restored after it, so
                // changes made during layout do not carry over to other text drawing. Copy
                // failures are ignored.
                try {
                    BaseCanvas.copyArray(SpriteSheet.glyphWidths, 0, glyphBackup, 0, 500);
                } catch (Exception e) {}
                layoutText(sprites[2], entry, 260, 136);
                try {
                    BaseCanvas.copyArray(glyphBackup, 0, SpriteSheet.glyphWidths, 0, 500);
                } catch (Exception e) {}
                sprites[2].measure(wrapText(sprites[2], entry, 260), null);
                // Each entry adds 24 for its heading, its wrapped height rounded down to a
                // multiple of 24, and 48. A 50-pixel text gives 24 + 48 + 48 = 120.
                totalHeight += SpriteSheet.lastTextHeight / 24 * 24 + 48;
            }
        }
        // Centres the block on y = 245; two entries totalling 240 start at 120 + 125 - 120 = 125.
        int y = 120 + (125 - totalHeight / 2);
        for (int line = 0; line < 7; line++) {
            if ((panelPage != 0 || line >= 1 && line <= 2) && (panelPage != 1 || line >= 3 && line <= 4) && (panelPage != 2 || line >= 5 && line <= 6)) {
                String heading = BaseCanvas.text(line + 1121);
                sprites[2].measure(heading, null);
                drawText(2, 4, heading, 325, y, 17);
                // Decorations sit 20 pixels beyond each side of the measured heading, held between
                // x 195 and 452.
                sprites[9].drawFrame(BaseCanvas.graphics, 74, Math.max(195, 325 - (SpriteSheet.lastTextWidth >> 1) - 20), y + halfLine - 3, 0, 0, 0);
                sprites[9].drawFrame(BaseCanvas.graphics, 74, Math.min(452, 325 + (SpriteSheet.lastTextWidth >> 1) + 20), y + halfLine - 3, 0, 0, 0);
                y += 24;
                String entry = BaseCanvas.text(line + 1128 + character * 7);
                try {
                    BaseCanvas.copyArray(SpriteSheet.glyphWidths, 0, glyphBackup, 0, 500);
                } catch (Exception e) {}
                short[] layout = layoutText(sprites[2], entry, 260, 136);
                sprites[2].setPalette(4);
                drawWrappedText(sprites[2], BaseCanvas.graphics, entry, layout, 325, y, 0, 10, 17, -1, false);
                try {
                    BaseCanvas.copyArray(glyphBackup, 0, SpriteSheet.glyphWidths, 0, 500);
                } catch (Exception e) {}
                sprites[2].measure(wrapText(sprites[2], entry, 260), null);
                y += SpriteSheet.lastTextHeight / 24 * 24 + 48;
            }
        }
        // Bit 8 of the clock flips every 256 ms, alternating frames 37 and 38 to blink the prompt.
        sprites[36].drawFrame(BaseCanvas.graphics, (System.currentTimeMillis() & 0x100L) != 0L ? 37 : 38, 468, 340, 0, 0, 0);
        if (panelX < 975 && !withoutActor) {
            sprites[9].drawFrame(BaseCanvas.graphics, 212, panelX, 198, 0, 0, 0);
            drawText(3, 0, formatText(BaseCanvas.text(character + 563)).toUpperCase(), panelX, 295, 3);
            BaseCanvas.graphics.setColor(0);
            // The 224 by 136 box centred on panelX is blacked out and clipped, so the portrait
            // cannot draw outside it; afterwards the clip returns to the whole 640 by 360 screen.
            BaseCanvas.fillRect(BaseCanvas.graphics, panelX - 112, 138, 224, 136);
            BaseCanvas.setClip(BaseCanvas.graphics, panelX - 112, 138, 224, 136);
            int flip = 0;
            if (Actor.costume == 1 && character == 0) {
                flip = 1;
            }
            int frameWidth = actor.portrait.sheet.getFrameWidth(0);
            int frameOffset = actor.portrait.sheet.getFrameOffsetX(0);
            // Subtracting the frame's x offset and half its width centres frame 0 on panelX.
            actor.portrait.sheet.drawFrame(BaseCanvas.graphics, 0, panelX - (frameOffset + (frameWidth >> 1)), 276, flip, 0, 0);
            BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
        }
    }

    /**
     * An actor id of -2 stands for the player. It sets the dialog style and the 6-620 margins,
     * then queues action 103 rather than showing the dialog directly.
     */
    static void showDialog(int messageId, int actorId, int posX, int posY) {
        if (actorId == -2) {
            actorId = player.id;
        }
        dialogStyle = 3;
        dialogLeft = 6;
        dialogRight = 620;
        dialogSkipped = false;
        queueAction(103, messageId, actorId, posX, posY);
    }

    // returns true when the dialog is finished
    private static boolean updateDialog(int actorId, int endAnim) {
        if (actorId == -2) {
            actorId = player.id;
        }
        // With no confirm, second key or allowed tap, a dialog in mode 0 is finished and mode 2 is
        // closed. A press first jumps the timer to pageMinTime, then advances pages, and on the
        // last page decides how to end.
        if (!BaseCanvas.isKeyPressed(5) && !BaseCanvas.isKeyPressed(11) && (!isScreenTapped() || isTapBlocked())) {
            if (dialogMode == 0) {
                if (endAnim != -1) {
                    Actor.findById(actorId).body.setAnimation(endAnim, -1);
                }
                return true;
            }
            if (dialogMode == 2) {
                closeDialog();
            }
        } else if (dialogElapsed < pageMinTime) {
            dialogElapsed = pageMinTime;
        } else if (pageIndex != pageCount - 1) {
            pageIndex++;
            pageMinTime = -1;
            dialogElapsed = 0;
            textTimer = 0;
            textLine = 0;
            textOffset = 0;
            textCursor = 0;
        } else {
            if (scriptLength - 1 > 0) {
                // Each script instruction takes two bytes plus two per argument, with the argument
                // count at scriptPos + 1; three arguments put the next opcode at scriptPos + 8.
                int next = scriptPos + (2 + (scriptBytes[scriptPos + 1] << 1));
                int opcode;
                // When the next instruction is opcode 151, 160 or 164, a mode-2 dialog ends
                // without entering sub-state 24, leaving that instruction to carry on.
                if (((opcode = scriptBytes[next] & 0xff) == 151 || opcode == 160 || opcode == 164) && dialogMode == 2) {
                    if (endAnim != -1) {
                        Actor.findById(actorId).body.setAnimation(endAnim, -1);
                    }
                    return true;
                }
            }
            // Otherwise a mode-2 dialog enters sub-state 24 and drops to mode 1, returning false
            // so the caller keeps polling.
            if (dialogMode == 2) {
                enterSubState(24, false);
                dialogMode = 1;
                if (endAnim != -1) {
                    Actor.findById(actorId).body.setAnimation(endAnim, -1);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The text appears only after the banner in widgets[0] has finished animating. The result's
     * hundreds pick a text block and its remainder picks an entry within it, at a stride of three.
     */
    private static void drawResult(int result) {
        drawBackdrop();
        widgets[0].draw();
        if (widgets[0].isFinished()) {
            drawText(2, 0, BaseCanvas.text(169), 320, 92, 3);
            int textBase = -1;
            // Result 205 picks base 815; its title is text 815 + 5*3 = 830 and its body is 831.
            switch (result / 100) {
                case 0:
                    textBase = 785;
                    break;
                case 1:
                    textBase = 803;
                    break;
                case 2:
                    textBase = 815;
                    break;
                case 3:
                    textBase = 821;
                    break;
                case 4:
                    textBase = 833;
                    break;
                case 5:
                    textBase = 845;
                    break;
                case 6:
                    textBase = 863;
                    break;
                default:
                    break;
            }
            try {
                BaseCanvas.copyArray(SpriteSheet.glyphWidths, 0, glyphBackup, 0, 500);
            } catch (Exception e) {}
            // The glyph widths are saved before both layouts and restored only after both are
            // drawn.
            String title = formatText(BaseCanvas.text(textBase + result % 100 * 3)).toUpperCase();
            short[] titleLayout = layoutText(sprites[3], title, 290, 136);
            sprites[3].setPalette(0);
            drawWrappedText(sprites[3], BaseCanvas.graphics, title, titleLayout, 320, 106, 0, 10, 17, -1, false);
            String body = formatText(BaseCanvas.text(textBase + 1 + result % 100 * 3));
            short[] bodyLayout = layoutText(sprites[2], body, 290, 136);
            sprites[2].setPalette(0);
            drawWrappedText(sprites[2], BaseCanvas.graphics, body, bodyLayout, 320, 197, 0, 10, 33, -1, false);
            try {
                BaseCanvas.copyArray(glyphBackup, 0, SpriteSheet.glyphWidths, 0, 500);
            } catch (Exception e) {}
            sprites[36].drawFrame(BaseCanvas.graphics, (System.currentTimeMillis() & 0x100L) != 0L ? 37 : 38, 460, 225, 0, 0, 0);
        }
    }

    /**
     * Plays banner animation 13 at 320,172, optionally makes a player model that is posed by the
     * score, and enters sub-state 21.
     */
    private static void prepareResult(int mode) {
        // A skippable result in mode 1 without a portrait is not shown at all.
        if (resultSkippable && !showPortrait && mode == 1) {
            return;
        }
        widgets[0].setAnimation(13, 1);
        Sprite banner;
        (banner = widgets[0]).posX = 320;
        banner.posY = 172;
        if (showPortrait) {
            widgets[19] = new Sprite(Actor.modelSheets[player.modelId], 185, 220);
            // Animation 36 plays only when the player's score is strictly higher; a tie uses
            // animation 24.
            if (playerScore > opponentScore) {
                widgets[19].setAnimation(36, -1);
            } else {
                widgets[19].setAnimation(24, -1);
            }
        }
        enterSubState(21, false);
    }
}
