/**
 * Runs the numbered commands that game scripts issue and keeps the shared tables those commands
 * touch, all as static state inherited from GameState. dispatchCommand sends each command code to
 * a handler. Item ids go through pickItem, which either queues the item in the ten itemSlots
 * (emptied by popQueue or clearQueue) or runs its script from the tables that parseOpcodes filled.
 * Entry groups are cleared, enabled or disabled, and refreshMarked then re-evaluates entries
 * outside the last group range. addScheduledAction and finishEntry maintain a three-row schedule,
 * startStage switches level, bonus round or stage, and openMenu, prepareTransition and
 * showMessageBox cooperate through items 13 and 14 of menus[0].
 */
public final class CommandDispatcher extends GameState {

    /**
     * Looks itemId up in itemIds and returns false only when it is absent. With select false the
     * item goes into the ten-slot queue. With select true the item's stored op range, from
     * scriptStarts and scriptCounts at the matching index, is loaded and run at once.
     */
    static boolean pickItem(int itemId, boolean select) {
        for(int index = 0; index < itemIds.length; ++index) {
            if(itemId == itemIds[index]) {
                if(!select) {
                    // queue the item in the first free slot; a full queue still counts as handled
                    for(int slot = 0; slot < 10; ++slot) {
                        if(GameState.itemSlots[slot] == -1) {
                            GameState.itemSlots[slot] = itemId;
                            return true;
                        }
                    }

                    return true;
                }

                // scriptPos is set to the item's first stored op and scriptOpCount to its op
                // count, masked to 0..255, before ScriptRunner.executeScript is called; itemIndex
                // keeps the index found in itemIds, which scriptStarts and scriptCounts share.
                selectingItem = false;
                itemIndex = index;
                scriptPos = scriptStarts[itemIndex];
                scriptOpCount = scriptCounts[itemIndex] & 255;
                ScriptRunner.executeScript();
                return true;
            }
        }

        return false;
    }

    /**
     * Marks all ten queue slots empty with -1, the value that pickItem, findFreeSlot and popQueue
     * treat as free.
     */
    static void clearQueue() {
        for(int slot = 0; slot < 10; ++slot) {
            GameState.itemSlots[slot] = -1;
        }

    }

    /**
     * Returns the index of the first empty slot, or 10 (one past the last slot) when the queue is
     * full, so callers test the result against 10 rather than -1.
     */
    static int findFreeSlot() {
        for(int slot = 0; slot < 10; ++slot) {
            if(GameState.itemSlots[slot] == -1) {
                return slot;
            }
        }

        return 10;
    }

    /**
     * Takes the item from the last filled slot of a queue that is filled from slot 0, clearing
     * that slot, so the newest item leaves first. For [7, 3, -1, ...] the scan stops at slot 1
     * because slot 2 is empty, and it returns 3. When slots 0 and 1 are both empty it returns the
     * -1 in slot 0 and changes nothing.
     */
    static int popQueue() {
        for(int slot = 0; slot < 9; ++slot) {
            if(GameState.itemSlots[slot + 1] == -1) {
                int item = GameState.itemSlots[slot];
                GameState.itemSlots[slot] = -1;
                return item;
            }
        }

        // Reached only when slots 1 to 9 are all occupied, so the tenth slot holds the newest
        // item.
        int item = GameState.itemSlots[9];
        GameState.itemSlots[9] = -1;
        return item;
    }

    /**
     * Raises maxProgress to value when value is at least as large and otherwise leaves it
     * unchanged; startStage resets it to 0 on a level change, and command 117 calls this.
     */
    static void raiseLimit(int value) {
        if(GameState.maxProgress <= value) {
            GameState.maxProgress = value;
        }

    }

    /**
     * Stores a schedule row of eighteen values and refreshes the slots. It does nothing once
     * scheduledCount reaches 2, so at most two rows are used through this method. Column 0 is the
     * entry id that finishEntry matches and column 1 the mode; columns 2, 6, 9, 12 and 15 start
     * the five parts that finishEntry clears.
     */
    static void addScheduledAction(int entryId, int entryMode, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10, int value11, int value12, int value13, int value14, int value15, int value16, int value17) {
        if(GameState.scheduledCount < 2) {
            int slot;
            // Finds the first of the three rows whose id column is -1; the loop body is empty and
            // only slot advances.
            for(slot = 0; slot < 3 && GameState.scheduled[slot][0] != -1; ++slot) {
                ;
            }

            // A negative value in column 4, 8, 11, 14 or 17 stands for the current stage and is
            // replaced by GameState.stageId: with value8 -1 and stageId 7, column 8 stores 7.
            if(value4 < 0) {
                value4 = GameState.stageId;
            }

            if(value8 < 0) {
                value8 = GameState.stageId;
            }

            if(value11 < 0) {
                value11 = GameState.stageId;
            }

            if(value14 < 0) {
                value14 = GameState.stageId;
            }

            if(value17 < 0) {
                value17 = GameState.stageId;
            }

            // The count is raised as the row is written; finishEntry scans rows only while the
            // count is above zero.
            ++GameState.scheduledCount;
            GameState.scheduled[slot][0] = entryId;
            GameState.scheduled[slot][1] = entryMode;
            GameState.scheduled[slot][2] = value2;
            GameState.scheduled[slot][3] = value3;
            GameState.scheduled[slot][4] = value4;
            GameState.scheduled[slot][5] = value5;
            GameState.scheduled[slot][6] = value6;
            GameState.scheduled[slot][7] = value7;
            GameState.scheduled[slot][8] = value8;
            GameState.scheduled[slot][9] = value9;
            GameState.scheduled[slot][10] = value10;
            GameState.scheduled[slot][11] = value11;
            GameState.scheduled[slot][12] = value12;
            GameState.scheduled[slot][13] = value13;
            GameState.scheduled[slot][14] = value14;
            GameState.scheduled[slot][15] = value15;
            GameState.scheduled[slot][16] = value16;
            GameState.scheduled[slot][17] = value17;
            // Mode -1 is treated as mode 1. A mode 1 row becomes activeEntry, and a row that was
            // already active is first released through releaseEntry with id -1, so activeEntry
            // names a single row.
            int mode = entryMode == -1?1:entryMode;
            if(mode == 1) {
                if(GameState.activeEntry >= 0) {
                    GameState.releaseEntry(-1, GameState.activeEntry);
                }

                GameState.activeEntry = slot;
            }

            // Actor.timer restarts at 150 and a refresh is flagged; finishEntry does the same
            // after each change it makes to the table.
            Actor.timer = 150;
            Actor.needsRefresh = true;
            ScriptRunner.refreshSlots();
        }

    }

    /**
     * Works on the first schedule row whose id equals entryId. part picks a column: 0 gives column
     * 2, and part p above 0 gives 6 + 3(p - 1), so part 3 gives 12. With clear 1 that column
     * becomes -1; any other clear value only rechecks the row. Once columns 2, 6, 9, 12 and 15 are
     * all -1 the row is released. With no matching row nothing changes and no refresh happens.
     */
    static void finishEntry(int entryId, int part, int clear) {
        if(GameState.scheduledCount > 0) {
            for(int slot = 0; slot < 3; ++slot) {
                if(GameState.scheduled[slot][0] == entryId) {
                    int column = 2;
                    if(part > 0) {
                        column = 6 + 3 * (part - 1);
                    }

                    if(clear == 1) {
                        GameState.scheduled[slot][column] = -1;
                    }

                    if(GameState.scheduled[slot][2] == -1 && GameState.scheduled[slot][6] == -1 && GameState.scheduled[slot][9] == -1 && GameState.scheduled[slot][12] == -1 && GameState.scheduled[slot][15] == -1) {
                        GameState.releaseEntry(entryId, slot);
                    }

                    Actor.timer = 150;
                    Actor.needsRefresh = true;
                    ScriptRunner.refreshSlots();
                    break;
                }
            }
        }

    }

    /**
     * Moves the player to (newX, newY) and then takes one of five paths. In battle, a level or
     * bonus request only switches to screen 2/6; a level id other than -1 loads a new level; a
     * positive bonus level starts a bonus round; a different stage id swaps the stage; the same
     * stage shows a prompt. levelChanged, stageChanged and bonusStarted are cleared first, so they
     * report only what this call did.
     */
    static void startStage(int newStageId, int newX, int newY, int newLevelId, int newBonusLevel, int newBonusMode) {
        Actor.posX = newX;
        Actor.posY = newY;
        levelChanged = false;
        stageChanged = false;
        bonusStarted = false;
        // In battle the requested level or bonus is not applied here; stageId, levelId and the
        // bonus fields keep their values.
        if(GameState.inBattle && (newLevelId != -1 || newBonusLevel > 0)) {
            GameState.screenId = 2;
            GameState.screenSub = 6;
            GameStateRunner.setState(4);
        } else if(newLevelId != -1) {
            Actor.clearActors();
            GameState.dirtyStage = true;
            if(newStageId != -1) {
                GameState.stageId = newStageId;
            }

            GameState.levelId = newLevelId;
            // stageVisits skips the value 2 on this path: a count of 1 becomes 3 after a level
            // change, while 0 becomes 1.
            ++GameState.stageVisits;
            if(GameState.stageVisits == 2) {
                GameState.stageVisits = 3;
            }

            // Per-level state is reset before updateStage(false) runs, so the new level starts
            // with cleared counters, reset script slots, zero progress and no scroll.
            GameLogic.clearCounters();
            ScriptRunner.resetSlots();
            GameState.maxProgress = 0;
            GameState.scrollOffset = 0;
            levelChanged = true;
            stageChanged = true;
            GameLogic.updateStage(false);
            Actor.refreshActors();
            // Animation 0 is the default. Bits 0, 13 and 3 of unlockFlags, which addStatusFlag
            // sets, override it in that order of priority, so with bits 0 and 3 both set,
            // animation 4 wins.
            Actor.setAnimation(0);
            if((GameState.unlockFlags & 1) == 1) {
                Actor.setAnimation(4);
            } else if((GameState.unlockFlags & 8192) == 8192) {
                Actor.setAnimation(5);
            } else if((GameState.unlockFlags & 8) == 8) {
                Actor.setAnimation(2);
            }

            GameLogic.saveSettings();
            GameState.screenId = 4;
            GameState.screenSub = 15;
            GameStateRunner.setState(4);
        } else if(newBonusLevel > 0) {
            // On the bonus path levelId is left as it is, and stageId takes newStageId even when
            // that is -1. Turn and mode are reset to 0 and both dirty flags are raised.
            ++GameState.stageVisits;
            Actor.clearActors();
            GameLogic.updateStage(true);
            stageChanged = true;
            bonusStarted = true;
            GameState.bonusLevel = newBonusLevel;
            GameState.bonusMode = newBonusMode;
            GameState.dirtyStage = true;
            ScriptRunner.resetSlots();
            GameState.turn = 0;
            GameState.setMode(0);
            GameState.dirtyBonus = true;
            GameState.stageId = newStageId;
            // Levels 11 to 15 map to bonusIndex 0 to 4 (level 13 gives 2); for any other level
            // bonusIndex keeps its old value.
            switch(GameState.levelId) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                GameState.bonusIndex = GameState.levelId - 11;
            }

            GameLogic.saveSettings();
        } else if(GameState.stageId != newStageId) {
            // On a stage-only change actors, counters and level are kept; only the stage id and
            // the dirty flags change before the state switch.
            stageChanged = true;
            GameState.dirtyStage = true;
            GameState.stageId = newStageId;
            GameState.dirtyBonus = true;
            GameState.screenId = 4;
            GameState.screenSub = 15;
            GameLogic.saveSettings();
            GameStateRunner.setState(4);
        } else if(GameState.stageId == newStageId) {
            // Requesting the stage already shown reloads nothing and shows prompt (0, 6) instead.
            GameState.showPrompt(0, 6);
        }

    }

    /**
     * Applies ownership or placement to the actor with actorId and ignores a missing actor. slot
     * comes from the actor's type and ownerSlot, and groupIndex from page and groupSlot. With
     * markOwned the two flag tables are set; otherwise only actors of kind 4 and kind 15 change,
     * and other kinds are left as they are.
     */
    static void applyAction(int actorId, int ownerSlot, int page, int groupSlot, boolean markOwned) {
        Actor actor;
        if((actor = Actor.findActor(actorId)) != null) {
            int slot = Actor.slotIndex(actor.typeId, ownerSlot);
            int groupIndex = Actor.findSlot(page, groupSlot);
            if(markOwned) {
                Actor.ownerFlags[actor.typeId][slot] = true;
                if(groupIndex != -1) {
                    Actor.groupFlags[page][groupIndex] = true;
                }
            } else if(actor.kind == 4) {
                // Kind 4 stores the slot in stats[1] and the page in curPage. stats[4] is written
                // only for a non-negative groupIndex, so -1 keeps the old group.
                actor.stats[1] = slot;
                actor.curPage = page;
                if(groupIndex >= 0) {
                    actor.stats[4] = groupIndex;
                }
            } else if(actor.kind == 15) {
                actor.stats[1] = slot;
                // A pending menu is relabelled with the name of the actor's type and applied
                // before the menu flags are cleared; without a pending menu only the flags are
                // cleared.
                if(Actor.menuPending) {
                    actor.menu.setText(Actor.names[actor.typeId]);
                    Actor.applyMenu(actor.menu);
                    Actor.updateActor(0, actor);
                }

                Actor.isMenuOpen = false;
                Actor.menuPending = false;
                if(groupIndex >= 0) {
                    actor.stats[4] = groupIndex;
                }
            }
        }

    }

    /**
     * Sets bit flag of unlockFlags and builds a status line from string 1267 followed by string
     * 1224 + 2 * flag; flag 3, for example, uses string 1230. When Actor.prepareStatus returns 1,
     * nothing is set or shown. Java uses only the low five bits of a shift count, so flag 32 would
     * set bit 0.
     */
    static void addStatusFlag(int flag) {
        if(Actor.prepareStatus(flag) == 1) {
            return;
        }

        GameState.unlockFlags |= 1 << flag;
        StringBuffer buffer = new StringBuffer();
        GameState.statusText = GameStateRunner.formatText(buffer.append(Bytes.getString(1267)).append(Bytes.getString(1224 + (flag << 1))).toString());
        GameState.statusTicks = 0;
    }

    /**
     * Adds or removes actorId in the five activeSlots. With add 1 the id goes into the first empty
     * slot and the loop stops; an id already present is not looked for, so adding it twice uses
     * two slots. With add 0 every slot holding the id is emptied. Kind 4 actors mirror their
     * membership in stats[23] as 1 or 0. A full bar, or any other add value, changes nothing.
     */
    static void updateHotbar(int actorId, int add) {
        for(int slot = 0; slot < 5; ++slot) {
            if(GameState.activeSlots[slot] == -1 && add == 1) {
                GameState.activeSlots[slot] = actorId;
                Actor actor;
                if((actor = Actor.findActor(actorId)) != null && actor.kind == 4) {
                    actor.stats[23] = 1;
                }

                return;
            }

            if(GameState.activeSlots[slot] == actorId && add == 0) {
                GameState.activeSlots[slot] = -1;
                Actor actor;
                if((actor = Actor.findActor(actorId)) != null && actor.kind == 4) {
                    actor.stats[23] = 0;
                }
            }
        }

    }

    /**
     * Routes to command 103 after setting the screen kind, text mode and text size and turning
     * input off. targetId -2 is replaced by the player's id first, so command 103 receives the
     * actual id.
     */
    static void sendCommand(int textId, int targetId, int arg3, int arg4) {
        if(targetId == -2) {
            targetId = GameState.player.id;
        }

        GameState.screenKind = 3;
        GameState.textMode = 3;
        GameState.textSize = 117;
        GameState.allowInput = false;
        dispatchCommand(103, textId, targetId, arg3, arg4);
    }

    /**
     * Draws the level title card once menus[0] reports done after its reset. The text comes from
     * levelCode: the hundreds digit picks a base string, and each level within that base has a
     * stride of three strings, of which the first two are drawn. For levelCode 205 the base is 815
     * and the offset is 5 * 3 = 15, so string 830 is drawn upper-cased and string 831 below it.
     */
    static void drawLevelHeader(int levelCode) {
        GameState.menus[0].reset();
        if(GameState.menus[0].isDone()) {
            String title = Bytes.getString(168);
            GameState.drawLabel(2, 0, title, 64, 70, 3);
            int baseString;
            switch(levelCode / 100) {
            case 0:
                baseString = 785;
                break;
            case 1:
                baseString = 803;
                break;
            case 2:
                baseString = 815;
                break;
            case 3:
                baseString = 821;
                break;
            case 4:
                baseString = 833;
                break;
            case 5:
                baseString = 845;
                break;
            case 6:
                baseString = 863;
                break;
            default:
                baseString = -1;
            }

            String text;
            try {
                // Saves the first 500 entries of Font.glyphBuffer, and the copy back after drawing
                // restores those contents. A failed copy is ignored and the drawing still goes on.
                Bytes.copy(Font.glyphBuffer, 0, GameState.backupBuffer, 0, 500);
            } catch (Exception e) {
                ;
            }

            text = GameStateRunner.formatText(Bytes.getString(baseString + levelCode % 100 * 3)).toUpperCase();
            short[] layout = GameState.layoutText(GameState.textures[3], text, 98, 85);
            GameState.textures[3].setAlpha(0);
            GameState.drawText(GameState.textures[3], Bytes.graphics, text, layout, 64, 78, 0, 10, 17);
            text = GameStateRunner.formatText(Bytes.getString(baseString + 1 + levelCode % 100 * 3));
            layout = GameState.layoutText(GameState.textures[2], text, 98, 85);
            GameState.textures[2].setAlpha(0);
            GameState.drawText(GameState.textures[2], Bytes.graphics, text, layout, 64, 87, 0, 10, 17);

            try {
                Bytes.copy(GameState.backupBuffer, 0, Font.glyphBuffer, 0, 500);
            } catch (Exception e) {
                ;
            }

            // currentTimeMillis() & 256 flips every 256 ms, so the sprite alternates between
            // frames 40 and 41.
            GameState.textures[9].drawSprite(Bytes.graphics, (System.currentTimeMillis() & 256L) != 0L?40:41, 120, 121, 0);
        }

    }

    /**
     * Drops the references to the script and actor tables. Until these are filled again,
     * findHoveredEntry, resetAndRefresh and the select path of pickItem would hit null tables.
     */
    static void releaseResources() {
        GameState.scriptBuffer = null;
        GameState.actors = null;
        GameState.actorIds = null;
        GameState.cursor = null;
        GameState.scriptBytes = null;
        GameState.scriptStarts = null;
        GameState.scriptCounts = null;
        GameState.dialogTable = null;
    }

    static void setFocusIndex(int index) {
        GameState.focusIndex = index;
    }

    static void resetAndRefresh() {
        // Focus returns to 0, and Actor.resetActor is called for each id in actorIds in array
        // order.
        GameState.focusIndex = 0;

        for(int index = 0; index < GameState.actorIds.length; ++index) {
            Actor.resetActor(GameState.actorIds[index]);
        }

    }

    /**
     * Sets selectedActor to the index of the first actor whose rectangle contains the top-left
     * point of the cursor target, or to -1. Each rectangle spans top to top + stats[0] and left to
     * left + stats[1] with both edges inclusive: top 10 with stats[0] 20 covers rows 10 through
     * 30. Without a cursor target nothing is selected.
     */
    static void findHoveredEntry() {
        GameState.selectedActor = -1;

        for(int index = 0; index < GameState.actors.length; ++index) {
            int top = Bytes.unsigned(GameState.actors[index].top);
            int bottom = top + GameState.actors[index].stats[0];
            int left = Bytes.unsigned(GameState.actors[index].left);
            int right = left + GameState.actors[index].stats[1];
            if(GameState.cursor.target != null) {
                int cursorTop = Bytes.unsigned(GameState.cursor.target.top);
                int cursorLeft = Bytes.unsigned(GameState.cursor.target.left);
                boolean insideHorizontally = cursorLeft >= left && right >= cursorLeft;
                boolean insideVertically = cursorTop >= top && bottom >= cursorTop;
                if(insideHorizontally && insideVertically) {
                    GameState.selectedActor = index;
                    return;
                }
            }
        }

    }

    /**
     * Walks a byte stream of records. Tags 200 and 201 carry a short count followed by that many
     * shorts. The first short is a row number, and the rest fill that row of flagTable (tag 200)
     * or counterTable (tag 201). Any other tag is put back and handed to parseOpcodes, which
     * returns the position where it stopped.
     */
    static void parseScript(byte[] data) {
        int pos = 0;

        while(pos < data.length) {
            int tag = Bytes.readByte(data, pos) & 255;
            ++pos;
            if(tag == 200 || tag == 201) {
                short count = Bytes.readShort(data, pos);
                pos += 2;
                int[] values = new int[count];

                for(int i = 0; i < count; ++i) {
                    values[i] = Bytes.readShort(data, pos);
                    pos += 2;
                }

                // A 200 record with count 3 and shorts 5, 7, 9 gives flagTable[5][0] = 7 and
                // flagTable[5][1] = 9; a count of 0 or 1 writes nothing.
                switch(tag) {
                case 200:
                    for(int i = 0; i < count - 1; ++i) {
                        GameState.flagTable[values[0]][i] = values[i + 1];
                    }
                    break;
                case 201:
                    for(int i = 0; i < count - 1; ++i) {
                        // Row numbers are 1-based for this table, so row value 1 fills
                        // counterTable[0].
                        GameState.counterTable[values[0] - 1][i] = values[i + 1];
                    }
                }
            } else {
                // Passing pos - 1 makes parseOpcodes read the tag byte as an opcode.
                // opcodeBuffers[2] receives the group ids, and store is true, so the script tables
                // are filled.
                int[] ids = opcodeBuffers[2];
                pos = parseOpcodes(data, pos - 1, ids, true);
            }
        }

    }

    /**
     * Derives one average colour for each cached tile that appears on map 0 and then blends
     * colours that are close. The scanned area starts as the map size and, for each actor with
     * stats[10] equal to 1, is passed through Bytes.min with stats[8] / 9 and stats[9] / 9; for
     * example, stats[8] = 180 gives 20. palette has one slot per colorCache entry, with -1 meaning
     * not computed. Packed colours lie in 0..0xFFFFFF, so -1 never matches a real colour.
     */
    public static void computeColorPalette() {
        GameState.mapWidth = Menu.mapWidth(0);
        GameState.mapHeight = Menu.mapHeight(0);

        for(int index = 0; index < GameState.actors.length; ++index) {
            if(GameState.actors[index].stats[10] == 1) {
                GameState.mapWidth = Bytes.min(GameState.mapWidth, GameState.actors[index].stats[8] / 9);
                GameState.mapHeight = Bytes.min(GameState.mapHeight, GameState.actors[index].stats[9] / 9);
            }
        }

        paletteMode = 3;
        GameState.palette = new int[GameState.colorCache.size()];

        for(int index = 0; index < GameState.palette.length; ++index) {
            GameState.palette[index] = -1;
        }

        // average colour of each 9x9 tile used on the map
        for(int y = 0; y < GameState.mapHeight; ++y) {
            for(int x = 0; x < GameState.mapWidth; ++x) {
                int tile;
                int entry;
                // Tile values of 255 and above are skipped, and a cache entry is averaged only the
                // first time it is met, while its palette slot still holds -1.
                if((tile = Menu.tileAt(0, x, y)) < 255 && GameState.palette[entry = GameState.colorCache.indexOf(tile, 0)] == -1) {
                    int[] pixels = (int[])GameState.colorCache.get(entry);
                    int red = 0;
                    int green = 0;
                    int blue = 0;

                    for(int i = 0; i < 81; ++i) {
                        red += pixels[i] >> 16 & 255;
                        green += pixels[i] >> 8 & 255;
                        blue += pixels[i] & 255;
                    }

                    // Each channel sum over the 81 pixels is divided by 81 and repacked as
                    // 0xRRGGBB, so a tile of uniform 0x102030 keeps exactly that colour.
                    int redPart = red / 81 << 16 & 16711680;
                    int greenPart = green / 81 << 8 & '\uff00';
                    int bluePart = blue / 81 & 255;
                    GameState.palette[entry] = redPart | greenPart | bluePart;
                }
            }
        }

        // merge colours that are close to each other
        for(int first = 0; first < GameState.palette.length; ++first) {
            if(GameState.palette[first] != -1) {
                for(int second = 0; second < GameState.palette.length; ++second) {
                    if(GameState.palette[second] != -1) {
                        // distance adds up the per-channel differences, each taken as the larger
                        // value minus the smaller. The pair 0x102030 and 0x142432 differs by 4 + 4
                        // + 2 = 10, which is under 15, so both become the channel-wise floor
                        // average 0x122231. first can change during its own pass, so the result
                        // depends on scan order; pairing an entry with itself gives distance 0 and
                        // leaves it unchanged.
                        int distance = (GameState.palette[first] >> 16 & 255) > (GameState.palette[second] >> 16 & 255)?GameState.palette[first] >> 16 & 255:GameState.palette[second] >> 16 & 255;
                        int low = (GameState.palette[first] >> 16 & 255) < (GameState.palette[second] >> 16 & 255)?GameState.palette[first] >> 16 & 255:GameState.palette[second] >> 16 & 255;
                        distance -= low;
                        int high = (GameState.palette[first] >> 8 & 255) > (GameState.palette[second] >> 8 & 255)?GameState.palette[first] >> 8 & 255:GameState.palette[second] >> 8 & 255;
                        low = (GameState.palette[first] >> 8 & 255) < (GameState.palette[second] >> 8 & 255)?GameState.palette[first] >> 8 & 255:GameState.palette[second] >> 8 & 255;
                        distance += high - low;
                        high = (GameState.palette[first] & 255) > (GameState.palette[second] & 255)?GameState.palette[first] & 255:GameState.palette[second] & 255;
                        low = (GameState.palette[first] & 255) < (GameState.palette[second] & 255)?GameState.palette[first] & 255:GameState.palette[second] & 255;
                        distance += high - low;
                        if(distance < 15) {
                            GameState.palette[first] = (GameState.palette[first] >> 16 & 255) + (GameState.palette[second] >> 16 & 255) >> 1 << 16 | (GameState.palette[first] >> 8 & 255) + (GameState.palette[second] >> 8 & 255) >> 1 << 8 | (GameState.palette[first] & 255) + (GameState.palette[second] & 255) >> 1;
                            GameState.palette[second] = GameState.palette[first];
                        }
                    }
                }
            }
        }

        GameState.menus[21].setItem(65, -1);
    }

    /**
     * Expands each byte into two values 0..15, high nibble first, so the output is twice as long:
     * 0xA7 yields 10 and then 7. The & 15 removes the sign bits that >> shifts in from a negative
     * byte.
     */
    public static void splitNibbles(byte[] data) {
        GameState.nibbles = new byte[data.length << 1];
        int pos = 0;

        for(int i = 0; i < data.length; ++i) {
            GameState.nibbles[pos++] = (byte)(data[i] >> 4 & 15);
            GameState.nibbles[pos++] = (byte)(data[i] & 15);
        }

    }

    /**
     * Sets attribute key to value on the actor with actorId and ignores a missing actor.
     * dispatchCommand passes the command number as key and -1 as value.
     */
    static void setEntryValue(int actorId, int key, int value, int extra) {
        Actor actor;
        if((actor = Actor.findActor(actorId)) != null) {
            actor.setAttr(key, value);
        }

    }

    /**
     * Counts GameState.timer down by one per call. At zero or below it is clamped to 0 and
     * Actor.tick runs. The timer is then read again, and only if it is still not positive and no
     * dialog is pending does the mode go back to 0, with the cursor falling back to the player
     * when its target has id -1.
     */
    static void tickCountdown() {
        --GameState.timer;
        if(GameState.timer <= 0) {
            GameState.timer = 0;
            Actor.tick();
            if(GameState.timer <= 0 && !GameState.hasPendingDialog) {
                GameState.setMode(0);
                if(GameState.cursor.target.id == -1) {
                    GameState.cursor.select(GameState.player);
                }
            }
        }

    }

    /**
     * Runs one script command: command picks the handler, and arg1 to arg4 mean different things
     * for each command. Codes 104 to 106, 109 to 111 and 113 are accepted and ignored, as are
     * codes with no case. Codes 10 to 12 and 20 to 25 become actor attribute writes through
     * setEntryValue.
     */
    static void dispatchCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        switch(command) {
        // Group command: arg1 0 selects group arg2, 1 disables it and 2 enables it. A value of
        // 1000 or more also stores arg1 % 1000 as selectedOption, so 1003 stores option 3, which
        // handleBackInput reuses. Any other arg1 does nothing.
        case 100:
            if(arg1 == 0) {
                GameLogic.selectGroup(arg2, false);
                return;
            }

            if(arg1 == 1) {
                GameLogic.setGroupEnabled(arg2, false);
                return;
            }

            if(arg1 == 2) {
                GameLogic.setGroupEnabled(arg2, true);
                return;
            }

            if(arg1 >= 1000) {
                GameState.selectedOption = arg1 % 1000;
                GameLogic.selectGroup(arg2, true);
                return;
            }
            break;
        // Entries are laid out group after group, so a group's first entry index is the sum of the
        // sizes of the groups before it: with sizes 4, 3 and 5, group 2 covers entries 7 to 11.
        // arg2 picks the action: 0 clears each script slot, 1 disables the entries and 2 enables
        // them. An unknown group id changes nothing.
        case 101: {
            int mode = arg2;
            int groupId = arg1;
            int group = 0;
            while(group < GameState.entryGroupCount) {
                if(GameState.entryGroupIds[group] != groupId) {
                    ++group;
                    continue;
                }

                int start = 0;
                for(int i = 0; i < group; ++i) {
                    start += GameState.entryGroupSizes[i];
                }

                // The range stays in rangeStart and rangeCount, and refreshMarked skips these
                // entries afterwards.
                GameState.rangeStart = start;
                GameState.rangeCount = GameState.entryGroupSizes[group];
                for(int i = 0; i < GameState.rangeCount; ++i) {
                    switch(mode) {
                    case 0:
                        ScriptRunner.clearScriptSlot(GameState.rangeStart + i);
                        break;
                    case 1:
                        GameState.entryEnabled[GameState.rangeStart + i] = false;
                        break;
                    case 2:
                        GameState.entryEnabled[GameState.rangeStart + i] = true;
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            return;
        }
        // Finds the group the same way as command 101 but clears flag bit value 2 on each of its
        // entries, so a later refreshMarked clears their slots instead of activating them.
        // rangeStart and rangeCount are left alone.
        case 102: {
            int groupId = arg1;
            int group = 0;
            while(group < GameState.entryGroupCount) {
                if(GameState.entryGroupIds[group] != groupId) {
                    ++group;
                    continue;
                }

                int start = 0;
                for(int i = 0; i < group; ++i) {
                    start += GameState.entryGroupSizes[i];
                }

                for(int i = 0; i < GameState.entryGroupSizes[group]; ++i) {
                    GameState.entryFlags[start + i] &= ~2;
                }
                break;
            }
            return;
        }
        // Opens a dialog for an actor. arg1 -1 blanks the title, -2 keeps the current one, and any
        // other value loads and formats that string. arg2 0 takes Actor.pendingActor, or 0 when
        // none is pending, and consumes it by resetting it to -1. For -2, targetId records the
        // player's id while findActorFor still receives -2. An arg4 other than -1 sets an item on
        // the target's menu.
        case 103: {
            GameState.isOpening = false;
            if(arg1 == -1) {
                GameState.titleText = " ";
            } else if(arg1 != -2) {
                GameState.titleText = Bytes.getString(arg1);
                GameState.titleText = GameStateRunner.formatText(GameState.titleText);
                GameState.textMode = 3;
                GameState.textSize = 117;
            }

            int actorId = arg2;
            if(arg2 == 0) {
                if(Actor.pendingActor == -1) {
                    Actor.pendingActor = 0;
                }

                actorId = Actor.pendingActor;
                Actor.pendingActor = -1;
            }

            if(actorId == -2) {
                GameState.targetId = GameState.player.id;
            } else {
                GameState.targetId = actorId;
            }

            GameState.target = Actor.findActorFor(actorId, 1);
            if(GameState.target != null) {
                GameState.setMode(1);
                // The icon for menus[4] comes from spriteIds, indexed by the current mode and the
                // target's sprite index.
                GameState.menus[4].setItem(spriteIds[GameState.mode][GameState.target.spriteIndex()], 1);
                if(arg4 != -1) {
                    GameState.target.menu.setItem(arg4, -1);
                }
            }
            return;
        }
        case 104:
            return;
        case 105:
            return;
        case 106:
            return;
        case 108: {
            int actionIndex;
            // arg1 indexes actionMap, and a negative entry means nothing happens. Otherwise the
            // dialog is cleared, then arg2 1 enters the group and any other arg2 changes the
            // state.
            if((actionIndex = GameState.actionMap[arg1]) >= 0) {
                GameState.clearDialog();
                if(arg2 == 1) {
                    GameLogic.enterGroup(actionIndex, false);
                } else {
                    GameState.changeState(actionIndex);
                }

                return;
            }
            break;
        }
        case 109:
            return;
        case 110:
            return;
        case 111:
            return;
        case 113:
            return;
        case 115: {
            Actor actor;
            // Kind 4 actors get stats[10] and stats[11] from arg2 and arg3, behavior 1 when arg4
            // is 0 and 2 otherwise, and stats[15] reset to -1. Kind 15 actors get stats[5] and
            // stats[6] and an update of type 6. Other kinds and missing actors are ignored.
            if((actor = Actor.findActorFor(arg1, 1)) != null && actor.kind == 4) {
                actor.stats[10] = arg2;
                actor.stats[11] = arg3;
                if(arg4 == 0) {
                    actor.setBehavior(1);
                } else {
                    actor.setBehavior(2);
                }

                actor.stats[15] = -1;
                return;
            }

            if(actor != null && actor.kind == 15) {
                actor.stats[5] = arg2;
                actor.stats[6] = arg3;
                Actor.updateActor(6, actor);
                return;
            }
            break;
        }
        case 116:
            // An id found in itemIds is queued and ends the command. Otherwise the id names an
            // actor: with no such actor the id is selected as a group, kind 3 actors are tapped,
            // and kind 5 actors are held.
            if(!pickItem(arg1, false)) {
                Actor actor;
                if((actor = Actor.findActor(arg1)) == null) {
                    GameLogic.selectGroup(arg1, false);
                    return;
                }

                if(actor.kind == 3) {
                    actor.onTap();
                    return;
                }

                if(actor.kind == 5) {
                    actor.onHold();
                    return;
                }
            }
            break;
        case 117:
            raiseLimit(arg1);
            return;
        case 118:
            Actor.setAnimation(arg1);
            return;
        case 119:
            Actor.hideActor(arg1);
            return;
        case 120:
            // Schedules a jump arg1 turns ahead, but only while turnCount is below turnLimits[19]:
            // turnCount 4 with arg1 3 sets nextTurn to 7.
            if(Actor.turnCount < Actor.turnLimits[19]) {
                GameState.pendingJump = true;
                Actor.nextTurn = Actor.turnCount + arg1;
                return;
            }
            break;
        case 121: {
            Actor actor;
            // Actor ids here are offset by 10000, the same amount parseOpcodes adds to group ids
            // when useOffset is set. arg2 0 enables the actor and sets stats[6] to 1; any other
            // value disables it, zeroes stats[5] and stats[6] and marks its tiles.
            if((actor = Actor.findActor(arg1 + 10000)) != null) {
                actor.stats[6] = arg2 == 0?1:0;
                if(arg2 == 0) {
                    actor.enable();
                } else {
                    actor.disable();
                    actor.stats[5] = 0;
                    ScriptRunner.markTiles(actor);
                }

                return;
            }
            break;
        }
        case 125:
            // Only arg1 0 pauses; any other value resumes.
            if(arg1 == 0) {
                Actor.paused = true;
            } else {
                Actor.paused = false;
            }

            return;
        case 10:
        case 11:
        case 12:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            // Each of these codes goes to setEntryValue as the attribute key, with value -1.
            setEntryValue(arg1, command, -1, -1);
        }

    }

    /**
     * When back is allowed and key 18 is pressed, the selection is cleared and selectGroup runs
     * again with selectedOption, which command 100 stored. Otherwise pending input only clears the
     * selection.
     */
    static void handleBackInput() {
        if(GameState.backAllowed && Bytes.isKeyPressed(18)) {
            GameLogic.clearSelection();
            GameLogic.selectGroup(GameState.selectedOption, false);
        } else if(GameState.hasPendingInput()) {
            GameLogic.clearSelection();
        }

    }

    /**
     * Re-evaluates each enabled entry outside the range last set by command 101. An entry that
     * isEntryValid accepts is activated when flag bit value 2 is set and has its script slot
     * cleared otherwise. Entries that are not valid are left untouched.
     */
    static void refreshMarked() {
        for(int entry = 0; entry < GameState.entryCount; ++entry) {
            if(GameState.entryEnabled[entry] && (entry < GameState.rangeStart || entry >= GameState.rangeStart + GameState.rangeCount)) {
                boolean valid = isEntryValid(entry);
                if(valid) {
                    if((GameState.entryFlags[entry] & 2) != 0) {
                        ScriptRunner.activateScript(entry, true);
                    } else {
                        ScriptRunner.clearScriptSlot(entry);
                    }
                }
            }
        }

    }

    /**
     * Handles the confirm step of a dialog, with actorId -2 standing for the player. It returns
     * true in mode 0 when no confirm key is down, or when a key on the last cursor position is
     * followed by op 151, 160 or 164 in mode 2. In every other case it returns false.
     */
    static boolean handleKeyInput(int actorId, int itemId) {
        if(actorId == -2) {
            actorId = GameState.player.id;
        }

        boolean handled = false;
        int item = itemId;
        int target = actorId;
        if(actorId == -2) {
            target = GameState.player.id;
        }

        // Key 5 or 11 advances the cursor; only on the last position, cursorMax - 1, does the code
        // look at the script.
        if(Bytes.isKeyDown(5) || Bytes.isKeyDown(11)) {
            GameState.acted = true;
            if(GameState.cursorIndex != GameState.cursorMax - 1) {
                ++GameState.cursorIndex;
            } else {
                if(GameState.scriptOpCount - 1 > 0) {
                    // Each stored op is an opcode byte, a length byte and length shorts, as
                    // parseOpcodes writes them, so the next op starts at scriptPos + 2 + 2 *
                    // length: scriptPos 40 with length 3 gives 48.
                    int next = GameState.scriptPos + (2 + (GameState.scriptBytes[GameState.scriptPos + 1] << 1));
                    int opcode;
                    // When that next op is 151, 160 or 164 in mode 2, the mode is left at 2 and
                    // the call reports true.
                    if(((opcode = GameState.scriptBytes[next] & 255) == 151 || opcode == 160 || opcode == 164) && GameState.mode == 2) {
                        if(item != -1) {
                            Actor actor;
                            (actor = Actor.findActor(target)).menu.setItem(item, -1);
                        }

                        return true;
                    }
                }

                // Otherwise mode 2 ends: the state is changed with -1, mode is set to 1 directly,
                // and the call returns false.
                if(GameState.mode == 2) {
                    GameState.changeState(-1);
                    GameState.mode = 1;
                    if(item != -1) {
                        Actor actor;
                        (actor = Actor.findActor(target)).menu.setItem(item, -1);
                    }

                    return false;
                }
            }
        } else if(GameState.mode != 0) {
            ;
        } else {
            // In mode 0 with no confirm key, the item goes on the target's menu and the input
            // counts as handled.
            if(item != -1) {
                Actor actor = Actor.findActor(target);
                actor.menu.setItem(item, -1);
            }

            handled = true;
        }

        return handled;
    }

    static void showUnitInfo(int actorId, boolean flag) {
        String text = null;
        Actor actor = Actor.findActor(actorId);
        int halfHeight = GameState.textures[2].getHeight() >> 1;
        int page = actor.curPage;
        if(page == 13) {
            --page;
        }

        GameState.textures[9].drawSprite(Bytes.graphics, 150, 64, 80, 0);
        GameState.menus[19].getPanel().setIcon(Actor.getIcon(actor.typeId, actor.stats[1]));
        GameState.menus[19].getPanel().setFrame(actor.stats[1]);
        GameState.menus[19].reset();
        text = Bytes.getString(1128 + page * 7).replace(' ', '\n');
        GameState.drawLabel(3, 0, text.toUpperCase(), 14, 20, 6);
        int y = 43;

        for(int line = 0; line < 7; ++line) {
            if((GameState.difficulty != 0 || line >= 1 && line <= 2) && (GameState.difficulty != 1 || line >= 3 && line <= 4) && (GameState.difficulty != 2 || line >= 5 && line <= 6)) {
                text = Bytes.getString(line + 1121);
                GameState.textures[2].setText(text);
                GameState.drawLabel(2, 4, text, 64, y, 17);
                // Sprite 59 is drawn on both sides of the heading, offset from x 64 by half of
                // Font.getCharWidth() plus 10; the right one is capped at x 111 through Bytes.min.
                GameState.textures[9].drawSprite(Bytes.graphics, 59, Bytes.leftEdge(17, 64 - (Font.getCharWidth() >> 1) - 10), y + halfHeight - 3, 0);
                GameState.textures[9].drawSprite(Bytes.graphics, 59, Bytes.min(111, 64 + (Font.getCharWidth() >> 1) + 10), y + halfHeight - 3, 0);
                y += 14;
                text = Bytes.getString(line + 1128 + page * 7);

                try {
                    Bytes.copy(Font.glyphBuffer, 0, GameState.backupBuffer, 0, 500);
                } catch (Exception e) {
                    ;
                }

                short[] layout = GameState.layoutText(GameState.textures[2], text, 104, 85);
                GameState.textures[2].setAlpha(4);
                GameState.drawText(GameState.textures[2], Bytes.graphics, text, layout, 64, y, 0, 10, 17);

                try {
                    Bytes.copy(GameState.backupBuffer, 0, Font.glyphBuffer, 0, 500);
                } catch (Exception e) {
                    ;
                }

                text = GameLogic.formatMessage(GameState.textures[2], text, 104);
                GameState.textures[2].setText(text);
                // The next heading starts below the body: the line height is rounded down to a
                // multiple of 14 and 18 is added, so a height of 30 moves y by 46.
                y += Font.getLineHeight() / 14 * 14 + 18;
            }
        }

        GameState.textures[9].drawSprite(Bytes.graphics, (System.currentTimeMillis() & 256L) != 0L?40:41, 123, 151, 0);
    }

    /**
     * Runs one step of the message-box transition driven by items 13 and 14 of menus[0], and
     * returns true once it is finished. With canSkip set outside the tutorial, origin 1 returns
     * true at once. The current item is read before the menus update, so a confirm key finishes
     * only when item 14 was already current at the start of the call.
     */
    static boolean prepareTransition(int origin) {
        if(GameState.canSkip && !GameState.isTutorial && origin == 1) {
            return true;
        } else {
            int current = GameState.menus[0].getCurrent();
            // A requested transition keeps item 13 set; once item 13 is done it is replaced by
            // item 14, which showMessageBox draws.
            if(GameState.transitionRequested) {
                GameState.menus[0].setItem(13, 1);
            } else if(current == 13 && GameState.menus[0].isDone()) {
                GameState.menus[0].setItem(14, -1);
            }

            if(GameState.isTutorial) {
                GameState.menus[19].update(Bytes.noKey);
            }

            GameState.menus[0].update(Bytes.noKey);
            if((Bytes.isKeyDown(5) || Bytes.isKeyDown(11)) && current == 14) {
                // Finishing a tutorial box drops menus[19], which openMenu built, and removes the
                // dialog before the tutorial flag is cleared.
                if(GameState.isTutorial) {
                    GameState.menus[19] = null;
                    GameState.removeDialog();
                }

                GameState.isTutorial = false;
                GameState.transitionDone = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Draws the message box while menus[0] shows item 14, with the same skip rule as
     * prepareTransition. In the tutorial, for any textId except 955, it shows a heading, the hp,
     * mp and gold bonuses and the player's icon. Otherwise it shows string textId, formatted and
     * wrapped at 98, with texture 3 switched to colour 8 for the label and then restored.
     */
    static void showMessageBox(int textId, int origin) {
        if(GameState.canSkip && !GameState.isTutorial && origin == 1) {
            return;
        }

        GameState.menus[0].setPos(64, 77);
        GameState.menus[0].reset();
        if(GameState.menus[0].getCurrent() == 14) {
            if(GameState.isTutorial && textId != 955) {
                GameState.drawLabel(2, 0, Bytes.getString(1711), 64, 56, 3);
                GameState.drawLabel(2, 0, new StringBuffer().append(Bytes.getString(1712)).append(" ").append(GameState.hpBonus).toString(), 15, 81, 20);
                GameState.drawLabel(2, 0, new StringBuffer().append(Bytes.getString(1713)).append(" ").append(GameState.mpBonus).toString(), 15, 89, 20);
                GameState.drawLabel(2, 0, new StringBuffer().append(Bytes.getString(1714)).append(" ").append(GameState.goldBonus).toString(), 15, 97, 20);
                GameState.menus[19].getPanel().setIcon(Actor.getIcon(GameState.player.typeId, GameState.player.stats[1]));
                GameState.menus[19].getPanel().setFrame(GameState.player.stats[1]);
                GameState.menus[19].reset();
            } else {
                String text = Bytes.getString(textId);
                text = GameStateRunner.formatText(text);
                text = GameLogic.formatMessage(GameState.textures[2], text, 98);
                int previousColor = GameState.textures[3].getColor();
                GameState.textures[3].setColor(8);
                GameState.drawLabel(2, 0, text, 64, 73, 17);
                GameState.textures[3].setColor(previousColor);
            }

            GameState.textures[9].drawSprite(Bytes.graphics, (System.currentTimeMillis() & 256L) != 0L?40:41, 120, 132, 0);
        }

    }

    /**
     * Starts the message-box sequence by putting item 13 on menus[0] at (64, 77). In the tutorial
     * it builds menus[19] with the name of the player's type and item 36 when hpBonus exceeds
     * mpBonus, else 24, so ties give 24. It then changes to state 11; prepareTransition later
     * moves item 13 to 14, which showMessageBox draws.
     */
    static void openMenu(int origin) {
        if(GameState.canSkip && !GameState.isTutorial && origin == 1) {
            return;
        }

        GameState.menus[0].setItem(13, 1);
        GameState.menus[0].setPos(64, 77);
        if(GameState.isTutorial) {
            GameState.menus[19] = new Menu(Actor.names[GameState.player.typeId], 112, 111);
            if(GameState.hpBonus > GameState.mpBonus) {
                GameState.menus[19].setItem(36, -1);
            } else {
                GameState.menus[19].setItem(24, -1);
            }
        }

        GameState.changeState(11);
    }

    // Reads opcodes starting at pos; when store is set they are copied into the script tables.
    static int parseOpcodes(byte[] data, int pos, int[] ids, boolean store) {
        // A null array returns pos unchanged. Otherwise the result is the index of the first byte
        // not consumed: either the stopping opcode below 101 or the end of data.
        if(data != null) {
            boolean running = true;

            while(running && pos < data.length) {
                int opcode = Bytes.readByte(data, pos) & 255;
                ++pos;
                // An opcode below 101 ends the block, and pos is stepped back so the caller sees
                // that byte.
                if(opcode < 101) {
                    running = false;
                    --pos;
                    continue;
                }

                int id = 0;
                // Opcode 101 opens a group and carries an unsigned 16-bit id before its length
                // byte. With useOffset set the id gets 10000 added, so 25 becomes 10025, which
                // matches the arg1 + 10000 lookup of command 121.
                if(opcode == 101) {
                    id = Bytes.readShort(data, pos) & '\uffff';
                    if(useOffset) {
                        id += 10000;
                    }

                    pos += 2;
                }

                // For opcode 101 the length counts bytes to skip; for every other opcode it counts
                // 16-bit values, so length << 1 payload bytes follow.
                int length = Bytes.readByte(data, pos) & 255;
                ++pos;
                switch(opcode) {
                case 101:
                    // Storing a group records its id, where its ops begin in scriptBytes, and an
                    // op count of 0. Later ops increment scriptCounts[groupCount - 1], so a 101
                    // must come before any other op when store is true.
                    if(store) {
                        ids[groupCount] = id;
                        scriptStarts[groupCount] = scriptWritePos;
                        scriptCounts[groupCount] = 0;
                        ++groupCount;
                    }

                    pos += length;
                    break;
                case 129: {
                    int start = 0;
                    if(store) {
                        // Each stored op is written as opcode byte, length byte and raw payload,
                        // the layout handleKeyInput uses to step from one op to the next.
                        ++scriptCounts[groupCount - 1];
                        start = scriptWritePos;
                        scriptBytes[scriptWritePos] = (byte)opcode;
                        ++scriptWritePos;
                        scriptBytes[scriptWritePos] = (byte)length;
                        ++scriptWritePos;
                    }

                    for(int i = 0; i < length << 1; ++i) {
                        if(store) {
                            scriptBytes[scriptWritePos] = data[pos];
                            ++scriptWritePos;
                        }

                        ++pos;
                    }

                    // Opcode 129 also copies the first eight shorts of its payload into frameData
                    // at frameCount * 8; the op stored while frameCount is 2 fills frameData[16]
                    // to frameData[23].
                    if(store) {
                        int frame = frameCount << 3;
                        ++frameCount;
                        frameData[frame] = Bytes.readShort(scriptBytes, start + 2);
                        frameData[frame + 1] = Bytes.readShort(scriptBytes, start + 2 + 2);
                        frameData[frame + 2] = Bytes.readShort(scriptBytes, start + 2 + 4);
                        frameData[frame + 3] = Bytes.readShort(scriptBytes, start + 2 + 6);
                        frameData[frame + 4] = Bytes.readShort(scriptBytes, start + 2 + 8);
                        frameData[frame + 5] = Bytes.readShort(scriptBytes, start + 2 + 10);
                        frameData[frame + 6] = Bytes.readShort(scriptBytes, start + 2 + 12);
                        frameData[frame + 7] = Bytes.readShort(scriptBytes, start + 2 + 14);
                    }
                    break;
                }
                case 154: {
                    int start = 0;
                    if(store) {
                        ++scriptCounts[groupCount - 1];
                        start = scriptWritePos;
                        scriptBytes[scriptWritePos] = (byte)opcode;
                        ++scriptWritePos;
                        scriptBytes[scriptWritePos] = (byte)length;
                        ++scriptWritePos;
                    }

                    for(int i = 0; i < length << 1; ++i) {
                        if(store) {
                            scriptBytes[scriptWritePos] = data[pos];
                            ++scriptWritePos;
                        }

                        ++pos;
                    }

                    // Opcode 154 allocates a Conversation, keeps the payload's first short in
                    // conversationLinks, and overwrites that short in scriptBytes with the
                    // conversation's index, so the stored script refers to conversations by index.
                    // The op stored while conversationCount is 2 gets 2.
                    if(store) {
                        conversations[conversationCount] = new Conversation();
                        conversationLinks[conversationCount] = Bytes.readShort(scriptBytes, start + 2);
                        Bytes.writeShort(scriptBytes, start + 2, (short)conversationCount);
                        ++conversationCount;
                    }
                    break;
                }
                default:
                    // Other opcodes from 102 up are copied with no side tables. With store false
                    // every branch only advances pos, so the block is skipped.
                    if(opcode >= 102) {
                        if(store) {
                            ++scriptCounts[groupCount - 1];
                            scriptBytes[scriptWritePos] = (byte)opcode;
                            ++scriptWritePos;
                            scriptBytes[scriptWritePos] = (byte)length;
                            ++scriptWritePos;
                        }

                        for(int i = 0; i < length << 1; ++i) {
                            if(store) {
                                scriptBytes[scriptWritePos] = data[pos];
                                ++scriptWritePos;
                            }

                            ++pos;
                        }
                    } else {
                        running = false;
                    }
                }
            }
        }

        return pos;
    }

}
