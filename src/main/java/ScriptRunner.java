/**
 * Runs the game's trigger scripts and drives the in-game HUD, all through static fields inherited
 * from GameState. loadScript indexes the trigger bytes into per-entry arrays, activateScript arms
 * one entry, and executeScript interprets action ops from actionData at cursor, using callStack to
 * return from jumped-to blocks. setGameState picks a HUD mode, updateState advances it each frame
 * and renderState draws it; the three share the sliding name panel, the effects label table and
 * the gauge fields. buildCollisionMap fills a per-tile flag map that setTileFlag, markTiles and
 * clearTiles then edit and isBlocked reads.
 */
public final class ScriptRunner extends GameState {

    // ── Script slot management ─────────────────────────────────────────────────

    static void refreshSlots() {
        // Each of the three slots is a row of 28 ints, and column 0 above zero marks it live;
        // resetSlots writes -1 there so idle rows are skipped. Five source points sit at columns
        // 2–4 and then in triples from column 6 (j=1→6, j=2→9, j=3→12, j=4→15), each holding x, y
        // and a map number. Resolved point j goes to columns 18+2j and 19+2j, so j=4 fills 26 and
        // 27, the last two of the 28.
        for (int i = 0; i < 3; i++) {
            if (slotTable[i][0] > 0) {
                for (int j = 0; j < 5; j++) {
                    int pos = 2;
                    if (j > 0) pos = 6 + (j - 1) * 3;
                    // A point whose x is zero or less counts as unused, and its resolved columns
                    // keep what they held.
                    if (slotTable[i][pos] > 0) {
                        int refType;
                        // A point on the map now loaded is copied as is. Otherwise it is replaced
                        // by the centre of a linking actor on this map that refers to the point's
                        // map.
                        if ((refType = slotTable[i][pos + 2]) == currentMap) {
                            slotTable[i][18 + (j << 1)]      = slotTable[i][pos];
                            slotTable[i][18 + (j << 1) + 1]  = slotTable[i][pos + 1];
                        } else {
                            int exactId = 0;
                            int otherId = 0;
                            int exitId = 0;
                            Actor actor = Actor.actorLists[1];
                            // Scans actor list 1 for type-56 actors with params[8] equal to 1 and
                            // sorts them into three kinds. One kind has params[3] equal to the
                            // wanted map, and map 2 also accepts 1; another has params[3] equal to
                            // 5; the third is any other. Within each kind the last match in the
                            // list wins, since later hits overwrite the id.
                            while (actor != null) {
                                if (actor.type == 56 && actor.params[8] == 1) {
                                    if (actor.params[3] == refType || (refType == 2 && actor.params[3] == 1))
                                        exactId = actor.id;
                                    else if (actor.params[3] == 5)
                                        exitId = actor.id;
                                    else
                                        otherId = actor.id;
                                }
                                actor = actor.next;
                            }
                            // The order of preference is exact match, then the params[3]==5 actor,
                            // then any other. When none was found, the resolved columns stay
                            // unchanged.
                            if (exactId == 0) exactId = exitId;
                            if (exactId == 0) exactId = otherId;
                            if (exactId != 0) {
                                Actor dep = Actor.byId(exactId);
                                int m = 0;
                                // On maps 5 and 8 the y gets a further params[2] on top of the
                                // half-height added below. Example: posX 40, params[1] 20, posY
                                // 100 and params[2] 16 on map 5 give x 40+10=50 and y
                                // 16+100+8=124.
                                if (currentMap == 5 || currentMap == 8) m = dep.params[2];
                                slotTable[i][18 + (j << 1)]     = Bytes.toInt(dep.posX) + (dep.params[1] >> 1);
                                slotTable[i][18 + (j << 1) + 1]  = m + Bytes.toInt(dep.posY) + (dep.params[2] >> 1);
                            }
                        }
                    }
                }
            }
        }
    }


    public static void resetSlots() {
        // The table is created only once. Later calls just mark every row idle and reset the slot
        // counters, so a resolved point left in a row survives until refreshSlots rewrites it.
        if (slotTable == null) slotTable = new int[3][28];
        for (int i = 0; i < 3; i++) slotTable[i][0] = -1;
        slotCount = 0;
        currentSlot = -1;
    }


    /**
     * Byte 0 is the section count. Each section header is a little-endian 16-bit id and a signed
     * size byte, and all entries then follow back to back in section order. An entry is a type
     * byte, a flags byte, two more bytes for types 2 and 3, a little-endian 16-bit group count,
     * and then the groups. entryTotal is the sum of the sizes, so sizes 3 and 2 give five entries.
     */
    static void loadScript(byte[] data) {
        entryTotal = 0;
        // Offsets are held in shorts, which limits the positions this walk can reach to 32767.
        short pos = 1;
        sectionIds = new short[sectionCount = data[0] & 0xff];
        sectionSizes   = new byte[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sectionIds[i] = (short) (((data[pos + 1] & 0xff) << 8) | (data[pos] & 0xff));
            pos += 2;
            sectionSizes[i] = data[pos++];
            entryTotal += sectionSizes[i];
        }
        // One extra offset slot holds the end of the data. Entry i therefore spans entryOffsets[i]
        // up to entryOffsets[i+1], which activateScript uses as the entry's end.
        entryOffsets  = new short[entryTotal + 1];
        entryActive   = new boolean[entryTotal];
        entryState    = new short[entryTotal];
        entryTypes    = new byte[entryTotal];
        entryFlags    = new byte[entryTotal];
        entryStep     = new short[entryTotal];
        entryCursor   = new short[entryTotal];
        entryEnd      = new short[entryTotal];
        entryTimer    = new short[entryTotal];
        entryCounter  = new short[entryTotal];
        entryActors   = new Actor[entryTotal];
        entryTargets  = new Actor[entryTotal];
        // Keeps a reference to the raw bytes; activateScript and maxScriptParam read operands
        // straight from it at the stored offsets.
        triggerData   = data;
        int fi = 0;
        for (int a = 0; a < sectionCount; a++) {
            for (int id = 0; id < sectionSizes[a]; id++) {
                entryOffsets[fi] = pos;
                byte opType = data[pos];
                entryTypes[fi] = opType;
                entryFlags[fi] = data[pos + 1];
                pos += 2;
                // Types 2 and 3 carry an extra 16-bit field before the group count; for type 2,
                // activateScript reads it as an actor id.
                if (opType == 2 || opType == 3) pos += 2;
                short count = (short) (((data[pos + 1] & 0xff) << 8) | (data[pos] & 0xff));
                pos += 2;
                // Groups are only skipped here, to find where the next entry starts. Each group
                // has two leading bytes and an op count byte, then ops made of an opcode byte plus
                // a fixed operand length set by the switch. Opcodes not listed take no operand
                // bytes, so the table must match the data, or every later offset shifts.
                for (int g = 0; g < count; g++) {
                    pos += 2; // skip 2
                    int op = data[pos++];
                    for (int i3 = 0; i3 < op; i3++) {
                        byte opcode = data[pos++];
                        switch (opcode) {
                            case 21: case 24:                   pos += 4; break;
                            case 22:                            pos++;    break;
                            case 23:                            pos += 4; break;
                            case 34: case 43: case 44:          pos += 4; break;
                            case 35: case 60: case 61:          pos += 6; break;
                            case 39:                            pos += 6; break;
                            case 11: case 12:                   pos += 4; break;
                            case 13:                            pos += 5; break;
                            case 36: case 63:                   pos += 8; break;
                            case 31: case 41: case 50:          pos += 4; break;
                            case 32: case 62: case 64:          pos += 2; break;
                            case 37:                            pos += 2; break;
                            case 38:                            pos += 4; break;
                            case 65: case 66:                   pos += 6; break;
                            case 42:                            pos++;    break;
                        }
                    }
                }
                fi++;
            }
        }
        // This is the end sentinel. With zero entries it is the position right after the section
        // headers.
        entryOffsets[entryTotal] = pos;
    }


    /**
     * Arms one entry by its global index. The old binding is released first, so its actor gets
     * action 23. State and step go to -1, the timer and counter restart, and entryEnd is the next
     * entry's start.
     */
    static void activateScript(int slot, boolean enabled) {
        clearScriptSlot(slot);
        entryActive[slot] = true;
        entryState[slot] = (short) -1;
        entryStep[slot] = (short) -1;
        entryEnd[slot]  = entryOffsets[slot + 1]; // next script data offset (ends current)
        entryTimer[slot]  = 0;
        entryCounter[slot]  = 0;
        // Operands start after the type and flags bytes. Type 1 queues a placeholder actor with id
        // -1 on spawnQueue. Type 2 reads a little-endian actor id and binds that actor; for a
        // type-4 actor it also clears bit 2 of the actor's tile through setTileFlag mode 1. Other
        // types bind nothing.
        short pos = (short)(entryOffsets[slot] + 2);
        switch (entryTypes[slot]) {
            case 1:
                Actor byLoc = new Actor();
                byLoc.id = -1;
                spawnQueue.append(byLoc);
                break;
            case 2:
                int id = (int)((((triggerData[pos + 1] & 0xff) << 8) | (triggerData[pos] & 0xff)));
                pos += 2;
                Actor actor;
                if ((actor = Actor.byId(id)) != null) {
                    entryActors[slot] = actor;
                    if (actor.type == 4) setTileFlag(actor, 1);
                }
                break;
        }
        entryCursor[slot] = (short)(pos + 2);
        // The flag value 2 carries the enabled state. -3 is every bit except that one, so the
        // other flag bits are kept.
        if (enabled) entryFlags[slot] |= (byte) 2;
        else         entryFlags[slot] &= (byte) -3;
    }


    /**
     * Returns the largest group count among the entries of the section whose id equals lineNum, or
     * 0 when no section has that id. Entry indices are global, so baseIndex sums the sizes of the
     * sections before the match. The count is read where loadScript read it, two bytes later for
     * types 2 and 3. executeScript treats a result of 1 or less as a single-entry group.
     */
    private static int maxScriptParam(int lineNum) {
        int baseIndex = 0;
        int result = 0;
        for (int section = 0; section < sectionCount; section++) {
            if (sectionIds[section] != lineNum) {
                baseIndex += sectionSizes[section];
            } else {
                byte count = sectionSizes[section];
                for (int j = 0; j < count; j++) {
                    int entryIndex = baseIndex + j;
                    short pos = (short)(entryOffsets[entryIndex] + 2);
                    byte type = entryTypes[entryIndex];
                    if (type == 3 || type == 2) pos += 2;
                    int max = (int)((((triggerData[pos + 1] & 0xff) << 8) | (triggerData[pos] & 0xff)));
                    if (result < max) result = max;
                }
            }
        }
        return result;
    }


    /**
     * Releases an entry: it marks the entry inactive, gives its bound actor action 23 with -1, and
     * drops both actor references.
     */
    static void clearScriptSlot(int slot) {
        entryActive[slot] = false;
        Actor actor;
        if ((actor = entryActors[slot]) != null) actor.setAction(23, -1);
        entryActors[slot] = null;
        entryTargets[slot]  = null;
    }


    /**
     * Switches the HUD mode. Mode 0 hides the HUD, 1 shows a health gauge, and 2 and 3 show the
     * experience gauge (2 with the neighbour focus and labels, 3 without). Modes 4 and 5 show the
     * boss gauge with a gradient. Each branch clears the focus pointers and panel as needed and
     * centres the sprites that its mode draws.
     */
    static void setGameState(int state) {
        hudMode = state;
        if (hudMode == 0) {
            // The fade is requested only when spawnQueue exists.
            if (spawnQueue != null) Actor.setFade(0, 0, 0, 24);
            Actor.clearSelection();
            focusActor = null;
            lastFocusActor = null;
            panelState = 0;
            if (hudActor != null) hudActor.hidden = true;
        } else if (hudMode == 1) {
            Actor.clearSelection();
            gaugeStyle = 0;
            gaugeGradient = false;
            focusActor = null;
            lastFocusActor = null;
            panelState = 0;
            switch (gameMode) {
                case 1: case 3: case 4:
                    // Game modes 1, 3 and 4 play the hero's animation, 8 plus that hero's offset,
                    // once; other modes leave sprite 0 alone.
                    sprites[0].play(8 + heroAnimOffsets[heroId], 1);
                    break;
            }
        } else if (hudMode == 2) {
            Actor.setFade(0, 0, 0, 24);
            sprites[5].setPosition((Bytes.screenWidth() >> 1) - 2, Bytes.screenHeight() >> 1);
            sprites[6].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            sprites[3].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            gaugeStyle = 1;
            gaugeGradient = false;
            hudActor.hidden = false;
        } else if (hudMode == 3) {
            Actor.clearSelection();
            Actor.setFade(0, 0, 0, 24);
            sprites[5].setPosition((Bytes.screenWidth() >> 1) - 2, Bytes.screenHeight() >> 1);
            sprites[6].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            panelState  = 0;
            gaugeStyle  = 1;
            gaugeGradient = false;
            hudActor.hidden = true;
        } else if (hudMode == 4) {
            Actor.setFade(0, 0, 0, 24);
            sprites[7].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            sprites[8].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            Actor.clearSelection();
            focusActor = null;
            lastFocusActor = null;
            panelState  = 0;
            gaugeStyle  = 2;
            gaugeGradient = true;
            hudActor.hidden = true;
        } else if (hudMode == 5) {
            sprites[7].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            sprites[8].setPosition(Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            focusActor = null;
            lastFocusActor = null;
            panelState  = 0;
            gaugeStyle  = 2;
            gaugeGradient = true;
        }
        // Each gauge style is a row of 21 ints in gaugeStyles. The row holds x, y and width, then
        // nine row colours at 3–11 and nine gradient end colours at 12–20, which drawGauge uses.
        // Style 2 therefore starts at index 42. Mode 0 keeps the old geometry.
        if (hudMode != 0) {
            gaugeX = gaugeStyles[21 * gaugeStyle];
            gaugeY = gaugeStyles[21 * gaugeStyle + 1];
            gaugeWidth = gaugeStyles[21 * gaugeStyle + 2];
        }
    }


    /**
     * Per-frame HUD update for the current mode. It sets gaugeValue and gaugeMax for drawGauge. In
     * mode 2 it also picks the focused neighbour, steps the name panel and moves the effect
     * labels.
     */
    static void updateState() {
        if (hudMode == 0) return;
        if (hudMode == 1) {
            gaugeValue = playerHp;
            gaugeMax = playerHpMax;
            return;
        }
        if (hudMode == 2) {
            if (player != null) {
                // With an overlay open, a visible panel is sent to slide out.
                if (overlayMode != 0 && panelState != 0) panelState = 1;
                lastFocusActor = focusActor;
                focusActor = null;
                // Looks through the player's eight neighbour slots in order and stops at the first
                // case that ends in break scan. A plain break only leaves the switch and moves on
                // to the next slot. For most kinds, a neighbour before Actor.neighborIndex is
                // passed over when the neighbour at that index is not type 56 and canReach says
                // the player cannot reach it.
                scan:
                for (int i = 0; i < 8; i++) {
                    if (player.neighbors[i] == null) continue;
                    int idx = Actor.neighborType(i);
                    Actor other = player.neighbors[i];
                    switch (idx) {
                        // Kind 4 shows a name panel. It is also passed over while the panel is
                        // sliding in for another type-4 focus.
                        case 4: {
                            if (panelState == 3 && focusActor != null && focusActor.type == 4
                                    || i < Actor.neighborIndex && Actor.neighborType(Actor.neighborIndex) != 56
                                    && !Actor.canReach(player, other)) break;
                            focusActor = other;
                            // The same actor as last frame, with the panel already shown, needs no
                            // new text.
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id && panelState == 2) break scan;
                            sprites[2].play(25, -1);
                            sprites[2].setPosition(focusActor.screenX, focusActor.screenY - 62);
                            // Text ids start at 563. For textId 14 to 33 with params[3] equal to
                            // 1, a second set 36 ids further on is used, so textId 20 gives 619.
                            int txtId = 563 + focusActor.textId;
                            if (focusActor.textId > 13 && focusActor.textId < 34 && focusActor.params[3] == 1)
                                txtId += 36;
                            panelText = GameStateRunner.formatText(Bytes.text(txtId));
                            atlases[2].measure(panelText);
                            panelWidth = TextMetrics.lastWidth() + 2;
                            panelTimer = 0;
                            // Panel states are 0 hidden, 1 sliding out, 2 shown and 3 sliding in.
                            // A panel that was leaving is turned back to shown, with its old
                            // on-screen width as the target, so scrollPanel resizes it. A hidden
                            // panel starts at the right screen edge and slides in.
                            if (panelState == 1) {
                                panelTargetWidth = Bytes.screenWidth() - panelX;
                                panelState = 2;
                            }
                            if (panelState == 0) {
                                panelState = 3;
                                panelTargetWidth = panelWidth;
                                panelX  = Bytes.screenWidth();
                            }
                            break scan;
                        }
                        case 16:
                            if (i < Actor.neighborIndex && Actor.neighborType(Actor.neighborIndex) != 56
                                    && !Actor.canReach(player, other)) break;
                            focusActor = other;
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id) break scan;
                            sprites[2].play(27, -1);
                            if (panelState == 2) panelState = 1;
                            break scan;
                        case 17:
                            if (i < Actor.neighborIndex && Actor.neighborType(Actor.neighborIndex) != 56
                                    && !Actor.canReach(player, other)) break;
                            focusActor = other;
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id) break scan;
                            sprites[2].play(27, -1);
                            if (panelState == 2) panelState = 1;
                            break scan;
                        // Unlike the other kinds, kind 26 leaves with a plain break. The scan
                        // therefore goes on, and a later neighbour can replace it as the focus.
                        case 26:
                            focusActor = other;
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id) break scan;
                            sprites[2].play(27, -1);
                            if (panelState == 2) panelState = 1;
                            break;
                        case 55:
                            focusActor = other;
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id) break scan;
                            sprites[2].play(27, -1);
                            if (panelState == 2) panelState = 1;
                            break scan;
                        // Kind 56 opens label slot 0. State 3 means growing; column 2 holds
                        // params[3] as the label kind, column 4 the text width plus 8, and column
                        // 5 the width shown so far. Column 0 is the right end, so it moves right
                        // by half the width to centre the label.
                        case 56: {
                            focusActor = other;
                            if (lastFocusActor != null && lastFocusActor.id == focusActor.id) break scan;
                            resetEffects();
                            int x = focusActor.screenX + (focusActor.params[1] >> 1) + focusActor.params[6];
                            int y = focusActor.screenY + focusActor.params[7];
                            int refType = focusActor.params[3];
                            effects[0][3] = 3;
                            effects[0][0] = x;
                            effects[0][1] = y;
                            effects[0][2] = refType;
                            atlases[2].measure(Bytes.text(1108 + refType));
                            effects[0][4] = TextMetrics.lastWidth() + 8;
                            effects[0][5] = 0;
                            effects[0][0] += effects[0][4] >> 1;
                            sprites[3].play(43, -1);
                            break scan;
                        }
                        default:
                            break;
                    }
                }
            }

            scrollPanel();

            // When the focus is neither type 56 nor type 22, every label that is growing or fully
            // open is set to state 1 so it shrinks away. Cleared slots and slots already shrinking
            // are left alone.
            if (focusActor == null || focusActor.type != 56 && focusActor.type != 22) {
                for (int i = 0; i < 8; i++) {
                    if (effects[i][3] == 0 || effects[i][3] == 1) continue;
                    effects[i][3] = 1;
                }
            }

            // Label columns are 0 right-end x, 1 y, 2 kind (-1 meaning empty), 3 state (0 clear, 1
            // shrinking, 2 open, 3 growing), 4 full width and 5 width shown. Occupied labels
            // follow a type-56 or type-22 focus each frame.
            for (int i = 0; i < 8; i++) {
                if (effects[i][2] == -1) continue;

                if (focusActor != null) {
                    if (focusActor.type == 56) {
                        effects[i][0] = focusActor.screenX + (focusActor.params[1] >> 1) + (effects[i][4] >> 1) + focusActor.params[6];
                        effects[i][1] = focusActor.screenY + focusActor.params[7] + 25;
                    } else if (focusActor.type == 22) {
                        int[] xy = GameState.effectOffset(focusActor.posX, focusActor.posY, effects[i][2]);
                        effects[i][0] = focusActor.screenX + xy[0] + (effects[i][4] >> 1);
                        effects[i][1] = focusActor.screenY + xy[1] - 30;
                    }
                }

                // A shrinking label loses 350*frameTime>>10 pixels per frame, 13 at a 40 ms frame.
                // Once it reaches 24 or less it becomes state 0 and is cleared on the next frame.
                // A growing label gains the same amount until it reaches full width, where it is
                // clamped and marked open.
                if (effects[i][3] == 0) {
                    clearEffect(i);
                } else if (effects[i][3] == 1) {
                    if (effects[i][5] > 24) {
                        effects[i][5] -= 350 * Bytes.frameTime >> 10;
                    } else {
                        effects[i][3] = 0;
                    }
                } else if (effects[i][3] != 2 && effects[i][3] == 3) {
                    sprites[3].play(43, -1);
                    if (effects[i][5] >= effects[i][4]) {
                        effects[i][5] = effects[i][4];
                        effects[i][3] = 2;
                    } else {
                        effects[i][5] += 350 * Bytes.frameTime >> 10;
                    }
                }
            }

            if (focusActor != null) sprites[2].update(Bytes.frameTime);
            if (panelState != 0) sprites[3].update(Bytes.frameTime);
            // The gauge shows progress within the current level, with base as the previous
            // threshold, or 0 at level 0. With thresholds 100 and 250, level 1 and xp 160, the
            // gauge shows 60 of 150.
            int base = Actor.level == 0 ? 0 : Actor.levelThresholds[Actor.level - 1];
            gaugeValue = Actor.xp - base;
            gaugeMax = Actor.levelThresholds[Actor.level] - base;
            sprites[10].update(Bytes.frameTime);
            // A pending message advances only when the game is not paused and no portrait is up.
            if (messageText != null && !paused && !portraitShown) {
                GameLogic.updateMessage();
                return;
            }
        } else if (hudMode == 3) {
            // Mode 3 keeps the panel and gauge moving but has no neighbour scan or labels. It
            // advances messages even while a portrait is shown.
            scrollPanel();
            if (focusActor != null) sprites[2].update(Bytes.frameTime);
            if (panelState != 0) sprites[3].update(Bytes.frameTime);
            int base = Actor.level == 0 ? 0 : Actor.levelThresholds[Actor.level - 1];
            gaugeValue = Actor.xp - base;
            gaugeMax = Actor.levelThresholds[Actor.level] - base;
            if (messageText != null && !paused) {
                GameLogic.updateMessage();
                return;
            }
        } else if (hudMode == 4 || hudMode == 5) {
            // Boss modes read the boss's health and let Actor advance the boss each frame.
            gaugeValue = Actor.bossHp;
            gaugeMax = Actor.bossHpMax;
            Actor.updateBoss();
        }
    }


    /**
     * Draws the HUD for the current mode. Mode 1 draws only the gauge, and modes 3 to 5 return
     * after their own layout. Mode 2 falls through to the end, where the level badge, gauge, score
     * and player overlay are drawn even while paused.
     */
    static void renderState() {
        if (hudMode == 0 && !hudForced) return;
        if (hudMode == 1) {
            drawGauge();
            return;
        }
        if (hudMode != 2) {
            if (hudMode == 3) {
                int x = sprites[5].x;
                int y = sprites[5].y + 8 + 5;
                sprites[5].sprite().drawFrame(Bytes.graphics, 67, x, y, 0);
                int gx = drawGauge();
                drawScore(gx, y);
                if (messageText == null || paused) return;
                GameLogic.drawProgressBar();
                return;
            }
            if (hudMode == 4 || hudMode == 5) {
                int x = sprites[7].x;
                int y = sprites[7].y + 8;
                // Two widths are used. shownX comes from bossHpShown and places frames 106 and
                // 105, while valueX comes from gaugeValue and places frame 68 below the bar.
                // drawGauge paints the bar itself for gaugeValue.
                int ratio = Bytes.toFixed(Actor.bossHpShown) / gaugeMax;
                int shownX = Bytes.toInt(ratio * gaugeWidth);
                sprites[7].sprite().drawFrame(Bytes.graphics, 103, x, y + 1 - 2, 0);
                sprites[7].sprite().drawFrame(Bytes.graphics, 104, x, y + 1, 0);
                sprites[7].sprite().drawFrame(Bytes.graphics, 106, gaugeX + shownX, y + 1, 0);
                drawGauge();
                int valueX = Bytes.toInt(Bytes.toFixed(gaugeValue) / gaugeMax * gaugeWidth);
                sprites[7].sprite().drawFrame(Bytes.graphics, 105, gaugeX + shownX, y + 1 + 1, 0);
                sprites[6].sprite().drawFrame(Bytes.graphics, 68, gaugeX + valueX, y + 9 + 1, 0);
                if (hudTitle != null)
                    GameState.drawText(1, 0, hudTitle, Bytes.screenWidth() >> 1, 5, 3);
                // bannerTimer counts down by frame time, and ty = 70 - 55*t/1500 moves the banner
                // from y 15 at 1500 ms to y 70 at 0; at 750 ms it is at 43. The text is drawn
                // twice, one pixel off each way diagonally, under a third copy in another palette.
                // A repaint is forced on each frame while the timer runs.
                if (bannerTimer > 0) {
                    bannerTimer -= Bytes.frameTime;
                    int ty = 70 - 55 * bannerTimer / 1500;
                    if (bannerTimer > 0) {
                        GameState.drawText(3, 0, bannerText, (Bytes.screenWidth() >> 1) + 1, ty + 1, 17);
                        GameState.drawText(3, 0, bannerText, (Bytes.screenWidth() >> 1) - 1, ty - 1, 17);
                        GameState.drawText(3, 4, bannerText, Bytes.screenWidth() >> 1, ty, 17);
                    }
                    needsRepaint = true;
                    Bytes.flushGraphics();
                }
            }
            return;
        }
        // While paused in mode 2, only the common gauge part at the end is drawn.
        if (!paused) {
            if (focusActor != null) {
                // The focus marker sits 62 pixels above a type-4 actor, or 35 when it plays
                // animation 63 or 64. Type 55 is placed from its world position minus the scroll
                // offsets plus half of params[3]. Types 16, 17 and 26 get 20 pixels.
                if (focusActor.type == 4) {
                    int offy = 62;
                    if (focusActor.anim.animId() == 63 || focusActor.anim.animId() == 64) offy = 35;
                    sprites[2].setPosition(focusActor.screenX, focusActor.screenY - offy);
                } else if (focusActor.type == 55) {
                    sprites[2].setPosition(Bytes.toInt(focusActor.posX) - Menu.scrollX(0) + (focusActor.params[3] >> 1),
                        Bytes.toInt(focusActor.posY) - Menu.scrollY(0) - 20);
                } else if (focusActor.type == 16 || focusActor.type == 17 || focusActor.type == 26) {
                    sprites[2].setPosition(focusActor.screenX, focusActor.screenY - 20);
                }
            }
            // The panel is a black 20-pixel strip with an 18-pixel white strip inset by one pixel,
            // running from panelX to the right screen edge, with frame 139 as its left cap.
            if (panelState != 0) {
                atlases[9].drawFrame(Bytes.graphics, 139, panelX, 190, 0);
                Bytes.setColor(0);
                Bytes.fillRect(panelX, 180, Bytes.screenWidth() - panelX, 20);
                Bytes.setColor(16777215);
                Bytes.fillRect(panelX, 181, Bytes.screenWidth() - panelX, 18);
                GameState.drawText(2, 0, panelText, panelX, 190, 6);
            }
            // The clip is saved and set to a fixed rectangle while labels draw, then restored, so
            // labels cannot draw outside that area.
            int cx = Bytes.graphics.getClipX();
            int cy = Bytes.graphics.getClipY();
            int cw = Bytes.graphics.getClipWidth();
            int ch = Bytes.graphics.getClipHeight();
            Bytes.setClip(0, 24, 128, 80);
            if (overlayMode == 0) {
                for (int i = 0; i < 8; i++) {
                    if (effects[i][3] != 0) {
                        // Keeps the label on screen. Since x is the right end, an x smaller than
                        // the shown width moves to width+6, and an x past the screen is pulled
                        // back to 6 pixels inside.
                        if (effects[i][0] < effects[i][5]) effects[i][0] = effects[i][5] + 6;
                        if (effects[i][0] > Bytes.screenWidth()) effects[i][0] = Bytes.screenWidth() - 6;
                        atlases[9].drawFrame(Bytes.graphics, 139, effects[i][0] - effects[i][5], effects[i][1], 0);
                        Bytes.setColor(0);
                        Bytes.fillRect(effects[i][0] - effects[i][5], effects[i][1] - 10, effects[i][5], 20);
                        Bytes.setColor(16777215);
                        Bytes.fillRect(effects[i][0] - effects[i][5], effects[i][1] - 9, effects[i][5], 18);
                        atlases[9].drawFrame(Bytes.graphics, 149, effects[i][0], effects[i][1], 0);
                    }
                    // Text appears only once a label is fully open. The id 1109+kind-1 is the same
                    // 1108+kind that was measured when the label opened.
                    if (effects[i][3] == 2)
                        GameState.drawText(2, 0, Bytes.text(1109 + effects[i][2] - 1),
                            effects[i][0] - 4, effects[i][1], 10);
                }
            }
            Bytes.setClip(cx, cy, cw, ch);
            if (messageText != null)
                GameLogic.drawProgressBar();
        }
        int x = sprites[5].x;
        int y = sprites[5].y + 8 + 5;
        sprites[5].sprite().drawFrame(Bytes.graphics, 67, x, y, 0);
        int gx = drawGauge();
        drawScore(gx, y);
        player.drawOverlay();
    }


    /**
     * Moves the name panel according to panelState. Both slides move panelX each frame by
     * fixed(timer)/400 times panelWidth, so the step grows with elapsed time. Each slide ends
     * after 400 ms or when the panel passes its end position, and the panel snaps there.
     */
    private static void scrollPanel() {
        if (panelState == 0) {
            panelText = null;
            return;
        }
        if (panelState == 1) {
            panelTimer += Bytes.frameTime;
            panelX += Bytes.toInt(Bytes.toFixed(panelTimer) / 400 * panelWidth);
            if (panelTimer > 400 || panelX > Bytes.screenWidth()) { panelX = Bytes.screenWidth(); panelState = 0; }
        } else if (panelState == 2) {
            // Losing the focus restarts the timer and sets state 1, but the checks below still run
            // this frame.
            if (focusActor == null) { panelState = 1; panelTimer = 0; }
            // In state 2 the panel rests at screenWidth - panelWidth. A panel that is not at rest
            // gets a target that differs from its width, which starts the move. The move steps
            // toward the rest position by an amount proportional to the width difference and the
            // elapsed time, snaps there after 100 ms, and then sets panelTargetWidth equal to
            // panelWidth again.
            if (panelWidth == panelTargetWidth && panelX != Bytes.screenWidth() - panelWidth) {
                panelTargetWidth = Bytes.screenWidth() - panelWidth;
            } else if (panelWidth != panelTargetWidth) {
                int delta = Bytes.toInt(Bytes.toFixed(panelTimer += Bytes.frameTime) / 100
                        * (panelWidth - panelTargetWidth < 0 ? -(panelWidth - panelTargetWidth) : panelWidth - panelTargetWidth));
                if (panelX > Bytes.screenWidth() - panelWidth) {
                    panelX -= delta;
                    if (panelTimer > 100 || panelX < Bytes.screenWidth() - panelWidth) { panelX = Bytes.screenWidth() - panelWidth; panelTargetWidth = panelWidth; }
                } else if (panelX < Bytes.screenWidth() - panelWidth) {
                    panelX += delta;
                    if (panelTimer > 100 || panelX > Bytes.screenWidth() - panelWidth) { panelX = Bytes.screenWidth() - panelWidth; panelTargetWidth = panelWidth; }
                }
            } else if (focusActor == null || focusActor.type != 4) {
                panelState = 1;
                panelTimer = 0;
            }
        } else if (panelState == 3) {
            panelTimer += Bytes.frameTime;
            panelX -= Bytes.toInt(Bytes.toFixed(panelTimer) / 400 * panelWidth);
            if (panelTimer > 400 || panelX < Bytes.screenWidth() - panelWidth) { panelX = Bytes.screenWidth() - panelWidth; panelState = 2; }
        }
    }


    /**
     * Fills the gauge as nine one-pixel rows from gaugeX and gaugeY. barWidth is
     * gaugeValue/gaugeMax of gaugeWidth, computed in fixed point, and a zero bar draws nothing.
     * The method returns the bar's right-end x, which drawScore uses to place its marker, and
     * resets the clip to the full screen.
     */
    private static int drawGauge() {
        int ratio = Bytes.toFixed(gaugeValue) / gaugeMax;
        int barWidth = Bytes.toInt(ratio * gaugeWidth);
        if (barWidth > 0) {
            for (int i = 0; i < 9; i++) {
                if (!gaugeGradient) {
                    Bytes.setColor(gaugeStyles[21 * gaugeStyle + 3 + i]);
                } else {
                    int start = gaugeStyles[21 * gaugeStyle + 3 + i];
                    int end   = gaugeStyles[21 * gaugeStyle + 12 + i];
                    int startHsv = GameStateRunner.rgbToHsv(start);
                    int startH  = startHsv >> 16 & 0x1ff;
                    int startS  = startHsv >> 8  & 0xff;
                    int startV  = startHsv       & 0xff;
                    int endHsv  = GameStateRunner.rgbToHsv(end);
                    int endH = endHsv >> 16 & 0x1ff;
                    int endS = endHsv >> 8  & 0xff;
                    int endV = endHsv       & 0xff;
                    // Hue takes the short way round the circle. For start 350 and end 10, the
                    // start becomes -10, so a half fill gives 0; any negative result is brought
                    // back by adding 360.
                    if (startH > endH && startH - endH > 180) startH -= 360;
                    else if (startH < endH && endH - startH > 180) endH -= 360;
                    int hue = startH + Bytes.toInt(Bytes.mul(Bytes.toFixed(endH - startH), ratio));
                    int sat = startS + Bytes.toInt(Bytes.mul(Bytes.toFixed(endS - startS), ratio));
                    int val = startV + Bytes.toInt(Bytes.mul(Bytes.toFixed(endV - startV), ratio));
                    if (hue < 0) hue += 360;
                    int hsv = (hue & 511) << 16 | (sat & 255) << 8 | (val & 255);
                    int color;
                    // Zero saturation gives a gray whose three channels all equal the value byte.
                    if ((hsv >> 8 & 255) == 0) {
                        int gray = hsv & 255;
                        color = (gray & 255) << 16 | (gray & 255) << 8 | (gray & 255);
                    } else {
                        // HSV to RGB in fixed point
                        int r  = 0, g2 = 0, b  = 0;
                        int h2 = Bytes.toFixed(hsv >> 16 & 511);
                        int s2 = Bytes.div(Bytes.toFixed(hsv >> 8 & 255), MathConst.maxChannel);
                        int v2 = Bytes.div(Bytes.toFixed(hsv      & 255), MathConst.maxChannel);
                        if (h2 == 360) h2 = 0;
                        // Dividing by hueScale splits the hue into a sector number (the integer
                        // part) and a fraction hRem. low, falling and rising are v(1-s), v(1-s*f)
                        // and v(1-s*(1-f)). Each sector assigns these, together with v, to red,
                        // green and blue in the usual HSV order, and multiplies them by
                        // maxChannel.
                        int scaled = Bytes.div(h2, MathConst.hueScale);
                        int sector = scaled >> 8;
                        int hRem = scaled - Bytes.toFixed(sector);
                        int low     = Bytes.mul(v2, Bytes.sub(Bytes.ONE, s2));
                        int falling = Bytes.mul(v2, Bytes.sub(Bytes.ONE, Bytes.mul(s2, hRem)));
                        int rising  = Bytes.mul(v2, Bytes.sub(Bytes.ONE, Bytes.mul(s2, Bytes.sub(Bytes.ONE, hRem))));
                        switch (sector) {
                            case 0: r = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      g2 = Bytes.toInt(Bytes.mul(rising, MathConst.maxChannel));  b = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     break;
                            case 1: r = Bytes.toInt(Bytes.mul(falling, MathConst.maxChannel)); g2 = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      b = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     break;
                            case 2: r = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     g2 = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      b = Bytes.toInt(Bytes.mul(rising, MathConst.maxChannel));  break;
                            case 3: r = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     g2 = Bytes.toInt(Bytes.mul(falling, MathConst.maxChannel)); b = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      break;
                            case 4: r = Bytes.toInt(Bytes.mul(rising, MathConst.maxChannel));  g2 = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     b = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      break;
                            case 5: r = Bytes.toInt(Bytes.mul(v2, MathConst.maxChannel));      g2 = Bytes.toInt(Bytes.mul(low, MathConst.maxChannel));     b = Bytes.toInt(Bytes.mul(falling, MathConst.maxChannel)); break;
                        }
                        color = (r & 255) << 16 | (g2 & 255) << 8 | (b & 255);
                    }
                    Bytes.setColor(color);
                }
                Bytes.fillRect(gaugeX, gaugeY + i, barWidth, 1);
            }
        }
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        return gaugeX + barWidth;
    }

    // ── Effect management ─────────────────────────────────────────────────────

    public static void resetEffects() {
        // Allocates the eight label slots of six ints on first use and empties every one of them.
        if (effects == null) effects = new int[8][6];
        for (int i = 0; i < 8; i++) clearEffect(i);
    }


    /**
     * Empties a label slot. Kind -1 makes updateState skip the slot, state 0 stops renderState
     * drawing it, and shown width 0 lets a new grow start from nothing. Slots outside 0–7, or a
     * missing table, are ignored.
     */
    private static void clearEffect(int slot) {
        if (effects == null || slot < 0 || slot >= 8) return;
        effects[slot][3] = 0;
        effects[slot][0] = -1;
        effects[slot][1] = -1;
        effects[slot][2] = -1;
        effects[slot][4] = -1;
        effects[slot][5] = 0;
    }


    /**
     * Draws frame 68 at the gauge's end, never left of x 6, and draws the level number near the
     * top-right corner, one higher when overlayMode is 9. The xp animation on sprite 22 starts
     * once at the gauge end, and only while xp differs from targetXp and that sprite slot is
     * empty.
     */
    private static void drawScore(int barEnd, int y) {
        int tx = Bytes.max(barEnd, 6);
        sprites[6].sprite().drawFrame(Bytes.graphics, 68, tx, y, 0);
        if (Actor.targetXp != Actor.xp && sprites[22].sprite() == null) {
            sprites[22].setSprite(atlases[9]);
            sprites[22].play(64, 1);
            sprites[22].setPosition(tx, gaugeY + 4);
        }
        int displayLevel = Actor.level;
        if (overlayMode == 9) ++displayLevel;
        atlases[3].setPalette(2);
        atlases[3].drawString(Bytes.graphics, displayLevel + "", Bytes.screenWidth() - 4, 8, 17);
    }


    /**
     * Builds one flag byte per map tile from its tile type: types 4 and 5 give 8, type 8 gives 9,
     * and types 12 and 13 give 1. Tiles 255 and above, and all other types, give 0. Bits 1, 2 and
     * 4 block movement in isBlocked, while 8 alone does not. setTileFlag later sets bit 2 for
     * single actors, and markTiles sets bit 4.
     */
    public static void buildCollisionMap() {
        int width = Menu.mapWidth(0);
        int height = Menu.mapHeight(0);
        collisionBuffer = new byte[(height + 1) * (width + 1)];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int tile = Menu.tileAt(0, x, y);
                byte flag;
                if (tile >= 255) {
                    flag = 0;
                } else if (tile < 65535) {
                    switch (tileTypes[tile]) {
                        case 0:           flag = 0; break;
                        case 4: case 5:   flag = 8; break;
                        case 8:           flag = 9; break;
                        case 12: case 13: flag = 1; break;
                        default:          flag = 0; break;
                    }
                } else {
                    flag = 0;
                }
                collisionBuffer[y * width + x] = flag;
            }
        }
        // collisionMap is the array that the other tile routines read and write.
        collisionMap = collisionBuffer;
    }

    // Collision query on the tile map
    static boolean isBlocked(int x, int y) {
        // Anything outside the map counts as blocked, and so do row 0 and column 0, because the
        // test uses <= 0. A cell is blocked when any of its low three flag bits is set.
        if (x <= 0 || x >= Menu.mapWidth(0) || y <= 0 || y >= Menu.mapHeight(0)) return true;
        if (x >= Menu.mapWidth(0) || x < 0 || y >= Menu.mapHeight(0) || y < 0) return false;
        int n = x + Menu.mapWidth(0) * y;
        return (collisionMap[n] & 7) != 0;
    }


    /**
     * Tiles are 9 pixels square, so posX 40 is column 4. Only a type-4 actor with params[8] equal
     * to 1, and inside the map, is handled. Mode 0 sets bit 2 under it, mode 1 clears the bit, and
     * other modes do nothing. Callers clear the bit before moving the actor and set it afterwards,
     * as case 115 does.
     */
    static void setTileFlag(Actor actor, int mode) {
        if (actor == null || actor.type != 4 || actor.params[8] != 1) return;
        int x = Bytes.toInt(actor.posX) / 9;
        int y = Bytes.toInt(actor.posY) / 9;
        if (x < 0 || x >= Menu.mapWidth(0) || y < 0 || y >= Menu.mapHeight(0)) return;
        int n = x + Menu.mapWidth(0) * y;
        switch (mode) {
            case 0: collisionMap[n] |= 2;  break;
            case 1: collisionMap[n] &= -3; break;
        }
    }


    /**
     * Sets bit 4 on every tile under the actor's current frame box. The guard lets through only a
     * type-16 actor with params[1] nonzero or a type-17 actor with params[0] nonzero. Type 16 also
     * needs stateCode 100.
     */
    static void markTiles(Actor actor) {
        if (actor == null) return;
        if ((actor.type != 16 || actor.params[1] == 0) && (actor.type != 17 || actor.params[0] == 0)) return;
        switch (actor.type) {
            case 6:
                boundsTmp[0] = actor.posX;        boundsTmp[1] = actor.posY;
                boundsTmp[2] = actor.posX + 10;   boundsTmp[3] = actor.posY + 15;
                break;
            case 16:
                if (actor.stateCode != 100) return;
                actor.anim.sprite().frameBounds(boundsTmp, actor.params[0], 0, 0 - actor.params[4], 0);
                break;
            case 17:
                actor.anim.sprite().frameBounds(boundsTmp, actor.anim.frame(), 0, 0, 0);
                break;
            default: return;
        }
        // The box in boundsTmp is relative to the actor's position, and an empty box marks
        // nothing. Rows start one below the row of the top edge. Example: x 40 with box left -5
        // and right 12 gives col0 35/9=3 and cols 52/9-3+1=3, so columns 3 to 5; cells off the map
        // are skipped.
        int left = boundsTmp[0], top = boundsTmp[1];
        int w = boundsTmp[2] - left, h = boundsTmp[3] - top;
        if (w <= 0 || h <= 0) return;
        int col0 = (Bytes.toInt(actor.posX) + left) / 9;
        int row0 = (Bytes.toInt(actor.posY) + top) / 9 + 1;
        int cols = (Bytes.toInt(actor.posX) + boundsTmp[2]) / 9 - col0 + 1;
        int rows = (Bytes.toInt(actor.posY) + boundsTmp[3]) / 9 - row0 + 1;
        for (int x = 0; x < cols; ++x)
            for (int y = 0; y < rows; ++y) {
                if (col0 + x < 0 || row0 + y < 0
                        || col0 + x >= Menu.mapWidth(0) || row0 + y >= Menu.mapHeight(0)) continue;
                int cell = col0 + x + Menu.mapWidth(0) * (row0 + y);
                collisionMap[cell] |= 4;
            }
    }


    /**
     * Clears bit 4 over the box that markTiles would compute now. It must therefore run while the
     * actor still has the frame and position it was marked with, as case 115 does before moving.
     * It has no params guard, and type 6 gets a fixed 10 by 15 box.
     */
    static void clearTiles(Actor actor) {
        if (actor == null) return;
        switch (actor.type) {
            case 16:
                if (actor.stateCode != 100) return;
                actor.anim.sprite().frameBounds(boundsTmp, actor.params[0], 0, 0 - actor.params[4], 0);
                break;
            case 6:
                boundsTmp[0] = actor.posX;        boundsTmp[1] = actor.posY;
                boundsTmp[2] = actor.posX + 10;   boundsTmp[3] = actor.posY + 15;
                break;
            case 17:
                actor.anim.sprite().frameBounds(boundsTmp, actor.anim.frame(), 0, 0, 0);
                break;
            default:
                return;
        }
        int left = boundsTmp[0], top = boundsTmp[1];
        int w = boundsTmp[2] - left, h = boundsTmp[3] - top;
        if (w <= 0 || h <= 0) return;
        int col0 = (Bytes.toInt(actor.posX) + left) / 9;
        int row0 = (Bytes.toInt(actor.posY) + top) / 9 + 1;
        int cols = (Bytes.toInt(actor.posX) + boundsTmp[2]) / 9 - col0 + 1;
        int rows = (Bytes.toInt(actor.posY) + boundsTmp[3]) / 9 - row0 + 1;
        for (int x = 0; x < cols; ++x)
            for (int y = 0; y < rows; ++y) {
                if (col0 + x < 0 || row0 + y < 0
                        || col0 + x >= Menu.mapWidth(0) || row0 + y >= Menu.mapHeight(0)) continue;
                int cell = col0 + x + Menu.mapWidth(0) * (row0 + y);
                // -5 clears only bit 4, so the blocking bits 1 and 2 and the tile-type bit 8 stay.
                collisionMap[cell] &= -5;
            }
    }


    /**
     * Feeds one key per call to two sequence matchers. A key of -1 neither advances nor resets
     * progress. A wrong key resets progress to 0 without counting as a new first key. Completing
     * the first sequence shows a white message and returns true. The second sequence counts only
     * while heroId is 6 and sets secretUnlocked. Some keys also flip debug flags.
     */
    public static boolean checkCheatCode() {
        int key;
        if ((key = Bytes.readKey()) == cheatSequence[cheatProgress]) {
            if (++cheatProgress == cheatSequence.length) { cheatProgress = 0; messageColor = 16777215; messageTimer = 0; messageText = "CHEATER! All Achievements unlocked!"; return true; }
        } else if (key != -1) { cheatProgress = 0; }
        if (key == secretSequence[secretProgress] && heroId == 6) {
            if (++secretProgress == secretSequence.length) { secretProgress = 0; secretUnlocked = true; return true; }
        } else if (key != -1) { secretProgress = 0; }
        if (key == 7)  debugKey7  = !debugKey7;
        if (key == 9)  debugKey9  = !debugKey9;
        if (key == 13) debugKey13 = !debugKey13;
        if (key == 17) debugKey17 = !debugKey17;
        if (key == 16) debugKey16 = !debugKey16;
        return false;
    }

    // ── Script parser helpers ────────────────────────────────────────────────

    static void resetCounters() {
        // Zeroes the two totals that skipScriptOps adds to; branchOpCount and cutsceneOpCount are
        // not reset here.
        labelCount = 0;
        paramBytes = 0;
    }

    /**
     * Walks a run of ops with opcode 101 or above and returns the offset of the first opcode below
     * 101, or the array end. Opcode 101 has two extra bytes, then a count byte and that many
     * single bytes, and adds to labelCount. Every other op has a count byte and count shorts, and
     * adds 2*count+2 to paramBytes. Example: opcode 129 with count 4 moves 10 bytes and adds 10.
     */
    static int skipScriptOps(byte[] script, int offset) {
        boolean inBlock = true;
        while (inBlock && offset < script.length) {
            int opcode = Bytes.readByte(script, offset) & 255;
            ++offset;
            if (opcode < 101) {
                inBlock = false;
                --offset;
                continue;
            }
            if (opcode == 101) offset += 2;
            int count = Bytes.readByte(script, offset) & 255;
            ++offset;

            switch (opcode) {
                case 101:
                    ++labelCount;
                    offset += count;
                    continue;
                case 129:
                    ++branchOpCount;
                    paramBytes += (count << 1) + 2;
                    offset += count << 1;
                    continue;
                case 154:
                    ++cutsceneOpCount;
                    paramBytes += (count << 1) + 2;
                    offset += count << 1;
                    continue;
                default:
                    paramBytes += (count << 1) + 2;
                    offset += count << 1;
                    continue;
            }
        }
        return offset;
    }

    /**
     * Replaces parameter number paramBase of the op at idx with its position in choices, or with
     * -1 when it is absent. The value is read unsigned, so choices {10, 20, 30} turn 20 into 1.
     */
    static void setSlotIndex(int idx, int paramBase, int[] choices) {
        int paramOffset = idx + 2 + (paramBase << 1);
        int val = Bytes.readShort(actionData, paramOffset) & 65535;
        int i;
        for (i = 0; i < choices.length && val != choices[i]; ++i) {}
        if (i < choices.length) {
            Bytes.writeShort(actionData, paramOffset, (short) i);
        } else {
            Bytes.writeShort(actionData, paramOffset, (short) -1);
        }
    }

    /**
     * Each frame packs the cursor in the high 32 bits, the remaining op count in bits 16–31 and
     * the block in the low 16 bits. The loop keeps popping while the restored count is also zero,
     * so several nested blocks that end together unwind in one call.
     */
    static void popScriptStack() {
        while (stackTop >= 0 && opsLeft == 0) {
            cursor = (int)(callStack[stackTop] >> 32);
            opsLeft = (int)(callStack[stackTop] >> 16 & 65535L);
            currentBlock = (int)(callStack[stackTop] & 65535L);
            --stackTop;
        }
    }

    /** Main script interpreter — runs up to {@code opsLeft} ops from the cursor; returns true once no ops are left. */
    static boolean executeScript() {
        // Each op is an opcode byte and an argument count byte, followed by that many shorts
        // starting at cursor+2, so the next op starts 2+2*count bytes on. Ops below 150 run in
        // this loop within one call. The first op of 150 or above runs once after the loop, and
        // the call returns false with scriptBusy 1, leaving cursor and opsLeft on that op.
        int opcode = actionData[cursor] & 255;
        boolean finished = false;

        // Both branches ask maxScriptParam about the id in the first argument. Turning a 153 into
        // 119 runs it inside the loop, where lastEntry makes case 119 close the group at once.
        if (opsLeft > 0 && (opcode == 153 || opcode == 119)) {
            lastEntry = false;
            // A group with at most one entry is run as opcode 119 and then closed.
            int keyLevel = opcode == 153
                    ? maxScriptParam(Bytes.readShort(actionData, cursor + 2))
                    : maxScriptParam(Bytes.readShort(actionData, cursor + 2));
            if (keyLevel <= 1) {
                opcode = 119;
                lastEntry = true;
            }
        }

        while (opsLeft > 0 && opcode < 150) {
            switch (opcode) {
                // Plays animation frameIndex on the actor with id cmdId, looping with -1. A
                // type-15 actor is first set idle, and a type-17 actor also stores the frame. An
                // unknown id skips the op.
                case 110: {
                    short cmdId = Bytes.readShort(actionData, cursor + 2);
                    short frameIndex = Bytes.readShort(actionData, cursor + 2 + 2);
                    short tgtId  = cmdId;
                    Actor cmdTarget;
                    if ((cmdTarget = Actor.byId(cmdId)) == null) {
                        new StringBuffer().append("Script_ActionSF_SetAnim: No actor with id (").append(tgtId).append(")");
                        break;
                    }
                    if (cmdTarget.anim != null) {
                        if (cmdTarget.type == 15) Actor.setIdle(0, cmdTarget);
                        if (cmdTarget.type == 17) cmdTarget.frame = frameIndex;
                        cmdTarget.anim.play(frameIndex, -1);
                    }
                    break;
                }
                case 111: {
                    short linkId = Bytes.readShort(actionData, cursor + 2);
                    short velocity = Bytes.readShort(actionData, cursor + 2 + 2);
                    short lid = linkId;
                    // A negative link id skips the op.
                    if (linkId >= 0) movers[lid].params[0] = velocity;
                    break;
                }
                case 112: {
                    short doorId = Bytes.readShort(actionData, cursor + 2);
                    short state = Bytes.readShort(actionData, cursor + 2 + 2);
                    short did = doorId;
                    if (doorId >= 0 && state >= 0) {
                        // The param that holds the state depends on the device type: 53 uses
                        // params[3], and 54 and 55 use params[2]. Other types and negative values
                        // are ignored.
                        switch (devices[did].type) {
                            case 53: devices[did].params[3] = state; break;
                            case 54: devices[did].params[2] = state; break;
                            case 55: devices[did].params[2] = state; break;
                        }
                    }
                    break;
                }
                case 113: {
                    short spawnerId = Bytes.readShort(actionData, cursor + 2);
                    short maxAlive   = Bytes.readShort(actionData, cursor + 2 + 2);
                    short sid = spawnerId;
                    if (spawnerId >= 0) {
                        // For type 54, a value of 1 activates the device instead of storing the
                        // value.
                        switch (devices[sid].type) {
                            case 53: devices[sid].params[0] = maxAlive; break;
                            case 54:
                                if (maxAlive == 1) Actor.activate(devices[sid]);
                                else devices[sid].params[0] = maxAlive;
                                break;
                            case 55: devices[sid].params[0] = maxAlive; break;
                            case 56: devices[sid].params[0] = maxAlive; break;
                        }
                    }
                    break;
                }
                case 115: {
                    short moverId = Bytes.readShort(actionData, cursor + 2);
                    short tx      = Bytes.readShort(actionData, cursor + 2 + 2);
                    short ty      = Bytes.readShort(actionData, cursor + 2 + 4);
                    short extra   = Bytes.readShort(actionData, cursor + 2 + 6);
                    short collision = Bytes.readShort(actionData, cursor + 2 + 8);
                    // A collision argument of 1 moves the actor here, in fixed point, and
                    // refreshes its tile flags. Any other value hands the move to
                    // CommandDispatcher as command 115.
                    if (collision == 1) {
                        Actor mover;
                        if ((mover = Actor.byId(moverId)) != null) {
                            // The flags are cleared at the old tiles before the move and set at
                            // the new ones after it.
                            if (mover.type == 4) setTileFlag(mover, 1);
                            else                 clearTiles(mover);
                            mover.posX = Bytes.toFixed(tx);
                            mover.posY = Bytes.toFixed(ty);
                            if (mover.type == 4) setTileFlag(mover, 0);
                            else                 markTiles(mover);
                            Actor.relocate(mover);
                        }
                    } else {
                        CommandDispatcher.dispatchCommand(115, moverId, tx, ty, extra);
                    }
                    break;
                }
                case 118: CommandDispatcher.raiseLimit(Bytes.readShort(actionData, cursor + 2));        break;
                case 119: {
                    // lastEntry is set by the single-entry check, so the three follow-up calls run
                    // only for such a group. Clearing the flag means the next 119 starts unmarked.
                    GameLogic.selectGroup(Bytes.readShort(actionData, cursor + 2), false);
                    if (lastEntry) {
                        CommandDispatcher.refreshMarked();
                        CommandDispatcher.handleBackInput();
                        CommandDispatcher.tickCountdown();
                        lastEntry = false;
                    }
                    break;
                }
                case 120: {
                    // Arguments 1, 3 and 4 are skipped. Mode 1 writes point 0 (x, y) of the
                    // current slot and column 5, then resolves every slot; other modes just set
                    // column 5 to 1. currentSlot must not be -1, the value resetSlots leaves.
                    short mode   = Bytes.readShort(actionData, cursor + 2);
                    short px     = Bytes.readShort(actionData, cursor + 2 + 4);
                    short py     = Bytes.readShort(actionData, cursor + 2 + 6);
                    short p4     = Bytes.readShort(actionData, cursor + 2 + 10);
                    if (mode == 1) {
                        slotTable[currentSlot][2] = px;
                        slotTable[currentSlot][3] = py;
                        slotTable[currentSlot][5] = p4;
                        refreshSlots();
                    } else {
                        slotTable[currentSlot][5] = 1;
                    }
                    break;
                }
                case 121: CommandDispatcher.dispatchCommand(108, 7 + Bytes.readShort(actionData, cursor + 2), 0, -1, -1);    break;
                case 122: {
                    Actor tgt = Actor.byId(Bytes.readShort(actionData, cursor + 2));
                    if (tgt != null) {
                        // An argument of 1 shows the actor and any other value hides it. A type-16
                        // actor's bit-4 tile marks follow its visibility.
                        tgt.hidden = Bytes.readShort(actionData, cursor + 2 + 2) != 1;
                        if (tgt.type == 16) {
                            if (tgt.hidden) clearTiles(tgt);
                            else            markTiles(tgt);
                        }
                    }
                    break;
                }
                case 123: CommandDispatcher.dispatchCommand(120, Bytes.readShort(actionData, cursor + 2), -1, -1, -1);   break;
                case 124: gameMode = 2; pendingMode = 6; GameStateRunner.setState(4); break;
                case 126: CommandDispatcher.addScheduledAction(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4), Bytes.readShort(actionData, cursor + 2 + 6), Bytes.readShort(actionData, cursor + 2 + 8), Bytes.readShort(actionData, cursor + 2 + 10), Bytes.readShort(actionData, cursor + 2 + 12), Bytes.readShort(actionData, cursor + 2 + 14), Bytes.readShort(actionData, cursor + 2 + 16), Bytes.readShort(actionData, cursor + 2 + 18), Bytes.readShort(actionData, cursor + 2 + 20), Bytes.readShort(actionData, cursor + 2 + 22), Bytes.readShort(actionData, cursor + 2 + 24), Bytes.readShort(actionData, cursor + 2 + 26), Bytes.readShort(actionData, cursor + 2 + 28), Bytes.readShort(actionData, cursor + 2 + 30), Bytes.readShort(actionData, cursor + 2 + 32), Bytes.readShort(actionData, cursor + 2 + 34)); break;
                case 127: GameState.playMusic(Bytes.readShort(actionData, cursor + 2));                              break;
                case 128: CommandDispatcher.startStage(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4), Bytes.readShort(actionData, cursor + 2 + 6), Bytes.readShort(actionData, cursor + 2 + 8), Bytes.readShort(actionData, cursor + 2 + 10)); break;
                case 129: {
                    // choiceResult 0 applies the first four arguments and 1 applies the next four;
                    // any other result applies nothing.
                    if (Actor.choiceResult == 0) {
                        CommandDispatcher.applyAction(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4), Bytes.readShort(actionData, cursor + 2 + 6), false);
                    } else if (Actor.choiceResult == 1) {
                        CommandDispatcher.applyAction(Bytes.readShort(actionData, cursor + 2 + 8), Bytes.readShort(actionData, cursor + 2 + 10), Bytes.readShort(actionData, cursor + 2 + 12), Bytes.readShort(actionData, cursor + 2 + 14), false);
                    }
                    break;
                }
                case 132: CommandDispatcher.dispatchCommand(116, Bytes.readShort(actionData, cursor + 2), -1, -1, -1);   break;
                // Op 0 sets, 1 adds and 2 subtracts; other ops write the variable back unchanged.
                // Setting variable 7 to 1 or 0 also switches specialMode.
                case 133: { short varIndex = Bytes.readShort(actionData, cursor + 2); short op = Bytes.readShort(actionData, cursor + 2 + 2); short value = Bytes.readShort(actionData, cursor + 2 + 4);
                            int val = scriptVars[varIndex];
                            switch (op) { case 0: val = value; break; case 1: val += value; break; case 2: val -= value; break; }
                            scriptVars[varIndex] = val;
                            if (varIndex == 7 && op == 0) { if (value == 1) specialMode = true; else if (value == 0) specialMode = false; } break; }
                case 134: CommandDispatcher.dispatchCommand(125, Bytes.readShort(actionData, cursor + 2), -1, -1, -1);     break;
                case 135: { short actId = Bytes.readShort(actionData, cursor + 2); short flag = Bytes.readShort(actionData, cursor + 2 + 2); short id = actId; Actor actor2; if ((actor2 = Actor.byId(actId)) == null) { new StringBuffer().append("Script_ActionSF_SetDoorState: No door with id (").append(id).append(")"); break; } actor2.params[2] = flag; break; }
                case 136: CommandDispatcher.finishEntry(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4)); break;
                case 137: Actor.remove(Bytes.readShort(actionData, cursor + 2));                    break;
                case 138: GameLogic.saveSettings();                           break;
                case 139: CommandDispatcher.addStatusFlag(Bytes.readShort(actionData, cursor + 2));     break;
                case 140: { short npcId = Bytes.readShort(actionData, cursor + 2); Actor npc; if ((npc = Actor.byId(npcId)) != null && npc.type == 26) GameLogic.learnSkill(npc); break; }
                // Commits the pending xp, saves and requests exit, returning false at once without
                // counting the op.
                case 142: Actor.xp = Actor.targetXp; GameLogic.saveSettings(); Bytes.requestExit(); return false;
                case 143: CommandDispatcher.updateHotbar(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2)); break;
                case 144: CommandDispatcher.dispatchCommand(108, Bytes.readShort(actionData, cursor + 2), 1, -1, -1);            break;
                case 147: GameState.changeState(27);                                            break;
                case 148: {
                    short px    = Bytes.readShort(actionData, cursor + 2);
                    short py    = Bytes.readShort(actionData, cursor + 2 + 2);
                    short flag  = Bytes.readShort(actionData, cursor + 2 + 4);
                    // Flag 1 gives the camera back; any other value pins it to (px, py) converted
                    // to fixed point.
                    if (flag == 1) { cameraOverride = false; }
                    else           { cameraOverride = true; cameraTargetX = Bytes.toFixed(px); cameraTargetY = Bytes.toFixed(py); }
                    break;
                }
                case 149: ambientId = Bytes.readShort(actionData, cursor + 2);                         break;
                default:   break;
            }

            // Op 114 has no case above; it is the jump, and it is handled after the count is
            // taken.
            --opsLeft;
            boolean isJump = opcode == 114;

            // For a jump, the cursor first moves past it when ops remain. That position, the
            // remaining count and the current block are then pushed so popScriptStack can resume
            // there; a frame with no ops left is later popped straight through. The stack holds at
            // most ten frames, and when it is full the jump still happens but no return point is
            // kept. The target block's start and length come from blockOffsets and blockLengths.
            if (opsLeft > 0 || isJump) {
                int savedCursor = cursor;
                if (opsLeft > 0) cursor += 2 + ((actionData[cursor + 1] & 255) << 1);
                if (isJump) {
                    if (stackTop < 9) {
                        ++stackTop;
                        callStack[stackTop] = (long) cursor << 32 | (opsLeft & 0xffff) << 16 | currentBlock & 0xffff;
                    }
                    currentBlock = Bytes.readShort(actionData, savedCursor + 2);
                    cursor = blockOffsets[currentBlock];
                    opsLeft = blockLengths[currentBlock] & 255;
                }
            } else if (stackTop >= 0) {
                // When a block runs out, the caller's saved position is restored.
                popScriptStack();
            }

            // Fetches the next opcode and repeats the single-entry check, so a 153 reached in the
            // middle of a block can still run inside the loop.
            if (opsLeft > 0 && ((opcode = actionData[cursor] & 255) == 153 || opcode == 119)) {
                lastEntry = false;
                int kl = opcode == 153
                        ? maxScriptParam(Bytes.readShort(actionData, cursor + 2))
                        : maxScriptParam(Bytes.readShort(actionData, cursor + 2));
                if (kl <= 1) {
                    opcode = 119;
                    lastEntry = true;
                }
            }
        }

        // Opcodes of 150 and above stop the loop and run here, one per call.
        if (opsLeft > 0) {
            switch (opcode) {
                case 150: {
                    short actId = Bytes.readShort(actionData, cursor + 2);
                    short act   = Bytes.readShort(actionData, cursor + 2 + 2);
                    Actor actor3;
                    if ((actor3 = Actor.byId(actId)) != null && actor3.anim != null) {
                        // Plays the action once; animWait is set only for the player or a type-17
                        // actor.
                        actor3.anim.playNow(act, 1, true);
                        if (actor3 == player) animWait = true;
                        else if (actor3.type == 17) animWait = true;
                    }
                    break;
                }
                case 151: CommandDispatcher.sendCommand(Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4), Bytes.readShort(actionData, cursor + 2 + 6)); break;
                case 152: {
                    short cbId = Bytes.readShort(actionData, cursor + 2);
                    // Spawns the player at cbId with a 500 ms respawn delay and a restarted fade,
                    // and plays animation 16 on sprite 0 once at a fixed point.
                    setTransition(7);
                    Actor.spawnAt(cbId);
                    Actor.setIdle(0, player);
                    Actor.respawnDelay = 500;
                    fadeTimer = 0;
                    transitionActive = true;
                    sprites[0].play(16, 1);
                    sprites[0].setPosition(64, 48);
                    break;
                }
                case 153: CommandDispatcher.dispatchCommand(100, 0, Bytes.readShort(actionData, cursor + 2), -1, -1);                     break;
                case 154: { short cutsceneA = Bytes.readShort(actionData, cursor + 2); short cutsceneB = Bytes.readShort(actionData, cursor + 2 + 2); cutsceneId = cutsceneA; cutsceneArg = cutsceneB; GameState.changeState(7); break; }
                // Only the second argument is used.
                case 155: CommandDispatcher.showMessageBox(Bytes.readShort(actionData, cursor + 2 + 2));                 break;
                case 157: {
                    short targetId = Bytes.readShort(actionData, cursor + 2);
                    short param2   = Bytes.readShort(actionData, cursor + 2 + 2);
                    short param3   = Bytes.readShort(actionData, cursor + 2 + 4);
                    short param4   = Bytes.readShort(actionData, cursor + 2 + 6);
                    CommandDispatcher.dispatchCommand(115, targetId, param2, param3, param4);
                    followTarget = true;
                    Actor.cameraFollow = false;
                    Actor.followId = targetId;
                    break;
                }
                case 158: {
                    // Counts the positive shorts among arguments 4 to 9 and picks one of them to
                    // send along with arguments 0–2. With a type-4 focus the pick rotates instead
                    // of being random: count 3 with dialogRotation 4 gives index 1, and the
                    // rotation then advances.
                    int count = 0;
                    for (int i = 0; i < 6; ++i)
                        if (Bytes.readShort(actionData, cursor + 2 + (i + 4 << 1)) > 0) ++count;
                    int rIdx = Bytes.random(0, count);
                    if (focusActor != null && focusActor.type == 4) {
                        rIdx = dialogRotation % count;
                        ++dialogRotation;
                    }
                    CommandDispatcher.sendCommand(Bytes.readShort(actionData, cursor + 2 + (rIdx + 4 << 1)), Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4));
                    break;
                }
                case 159: {
                    int rIdx = Bytes.random(0, 2);
                    // With a type-4 focus, the choice between arguments 4 and 5 depends on the
                    // actor id plus dialogRotation, which this op does not advance.
                    if (focusActor != null && focusActor.type == 4) rIdx = (focusActor.id + dialogRotation) % 2;
                    CommandDispatcher.sendCommand(Bytes.readShort(actionData, cursor + 2 + (rIdx + 4 << 1)), Bytes.readShort(actionData, cursor + 2), Bytes.readShort(actionData, cursor + 2 + 2), Bytes.readShort(actionData, cursor + 2 + 4));
                    break;
                }
                case 160: {
                    // Arguments 0 and 5 go to command 103 after the player is set idle and the
                    // menu fields are reset; op 164 does the same.
                    short ownerId = Bytes.readShort(actionData, cursor + 2);
                    short sfxId   = Bytes.readShort(actionData, cursor + 2 + 10);
                    Actor.setIdle(0, player);
                    menuIndex = 0;
                    menuType = 3;
                    menuTitle = 117;
                    menuAccepted = false;
                    menuOffset = 0;
                    CommandDispatcher.dispatchCommand(103, ownerId, sfxId, 0, -1);
                    break;
                }
                case 161: { gameOver = true; endingType = 2; GameStateRunner.setState(21); break; }
                case 162: CommandDispatcher.dispatchCommand(120, Bytes.readShort(actionData, cursor + 2), -1, -1, -1); break;
                case 163: {
                    short camId  = Bytes.readShort(actionData, cursor + 2);
                    short animId = Bytes.readShort(actionData, cursor + 2 + 2);
                    portraitOffset = -64;
                    portraitTimer = 0;
                    portraitStep = 0;
                    // The actor must exist, since its sprite sheet and text id are read directly.
                    // The portrait starts 64 pixels off, and portraitShown also holds back message
                    // updates in mode 2.
                    Actor npc = Actor.byId(camId);
                    sprites[19] = new Menu(Actor.spriteSheets[npc.spriteIndex], 112, 40);
                    sprites[19].play(animId, -1);
                    GameLogic.unlockAchievement(npc.textId);
                    portraitShown = true;
                    break;
                }
                case 164: {
                    short owner = Bytes.readShort(actionData, cursor + 2);
                    short sfx   = Bytes.readShort(actionData, cursor + 2 + 10);
                    Actor.setIdle(0, player);
                    menuIndex = 0;
                    menuType = 3;
                    menuTitle = 117;
                    menuAccepted = false;
                    menuOffset = 0;
                    CommandDispatcher.dispatchCommand(103, owner, sfx, 0, -1);
                    break;
                }
                case 165: {
                    short ownerId2 = Bytes.readShort(actionData, cursor + 2);
                    followTarget = true;
                    Actor.followId = ownerId2;
                    Actor ownerAct = Actor.byId(ownerId2);
                    // Unlike op 157, no move is sent; the owner becomes the follow target and its
                    // bit-4 marks are cleared.
                    clearTiles(ownerAct);
                    break;
                }
                // Records the player's current position as the warp origin and arms the warp
                // toward target with a zeroed timer.
                case 166: { short target = Bytes.readShort(actionData, cursor + 2); Actor.warpX = Bytes.toInt(player.posX); Actor.warpY = Bytes.toInt(player.posY); warpPending = true; warpDone = false; warpTarget = target; warpTimer = 0; break; }
                default: break;
            }
            // scriptBusy is 1 while a call stops on such an op, and 0 once no ops are left.
            scriptBusy = 1;
        } else {
            scriptBusy = 0;
            // Once the script has ended with no pending mode, no dialog, no warp target,
            // findFreeSlot returning 0 and no remaining delay, the controls are unlocked and both
            // settings and progress are saved.
            if (pendingMode == -1 && !inDialog && warpTarget == 0 && CommandDispatcher.findFreeSlot() == 0 && pendingDelay <= 0) {
                autosaveDue = true;
                lockMove = false;
                lockAttack = false;
                lockMenu = false;
                GameLogic.saveSettings();
                GameLogic.saveProgress();
            }
            finished = true;
        }
        return finished;
    }
}
