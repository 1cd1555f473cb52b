/*
 * Runs two screens of the game canvas as staged state machines that share static fields.
 * updateViewport shows a scrollable minimap of the current level: stage 0 sizes the map and sets
 * the first scroll, stage 1 reads keys each frame, stage 2 draws terrain, buildings, actors,
 * action markers and HUD, and stage 4 retries a pending skill. processState does the same for a
 * conversation screen: phase 0 loads portraits, dialogue nodes and actors, phase 1 ticks, phase 2
 * draws, and phase 3 nulls what phase 0 built. Phase or stage 0 must run before the others,
 * because they index the arrays and dimensions it sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * updateViewport is an instance method but processState is static, and every field either one
 * touches is static, so both screens share one copy of this state.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    /**
     * Each stage value selects one block, and a value with no block does nothing; several stages
     * are never handled in the same call.
     */
    private void updateViewport(int stage) {
        // Initialise state for the current map
        if (stage == 0) {
            // The first soft key is -2 when tokens are in use and -4 otherwise; it is also
            // switched to -4 later when the step sequence reaches its last steps.
            if (canUseTokens) {
                setSoftKeys(-2, -1, false);
            } else {
                setSoftKeys(-4, -1, false);
            }
            needsRedraw = true;

            // lastTickMs and frameSkip end up as the map width and height in tiles. They start
            // from entries 2 and 3 of the layer 0 header and shrink to the smallest
            // statusText[8]/16 and [9]/16 of any flagged sprite, since positions use 16 units per
            // tile.
            lastTickMs = Widget.layerHeaders[0][2];
            frameSkip = Widget.layerHeaders[0][3];
            // Every entry in sprites must be non-null and have a statusText of at least 11
            // entries, or this loop throws.
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].statusText[10] == 1) {
                    lastTickMs = Math.min(lastTickMs, sprites[i].statusText[8] / 16);
                    frameSkip = Math.min(frameSkip, sprites[i].statusText[9] / 16);
                }
            }
            // The view panel is 208 by 185 pixels and the map is frameSkip * paletteSteps pixels
            // tall. For example, 20 rows at 8 pixels is 160 < 185, so the map is pinned at scroll
            // 0 and centred later in stage 2.
            if (frameSkip * paletteSteps < 185) {
                scrollY2 = 0;
                fitsHeight = true;
            } else {
                // A taller map starts centred on focusSprite: its Y minus half the screen height,
                // divided by 16, floored at 0.
                scrollY2 = Math.max(0, (fixedToInt(focusSprite.posY) - (screenHeight >> 1)) / 16);
                fitsHeight = false;
            }
            // The largest vertical scroll is map height minus 185. For example, 40 rows at 8
            // pixels gives 320 - 185 = 135.
            if (scrollY2 > frameSkip * paletteSteps - 185) {
                scrollY2 = Math.max(0, frameSkip * paletteSteps - 185);
            }
            if (lastTickMs * paletteSteps < 208) {
                scrollX = 0;
                fitsWidth = true;
            } else {
                fitsWidth = false;
                // The horizontal start is computed from focusSprite's X plus half the screen
                // width, divided by 16, and the next check caps it at map width minus 208.
                scrollX = Math.max(0, (fixedToInt(focusSprite.posX) + (screenWidth >> 1)) / 16);
            }
            if (scrollX > lastTickMs * paletteSteps - 208) {
                scrollX = Math.max(0, lastTickMs * paletteSteps - 208);
            }
        }

        // Update map state each frame
        if (stage == 1) {
            // In tutorial mode the view follows the scripted step
            if (canUseTokens) {
                // Each tileMap row is one step: columns 0 and 1 are the fixed scroll X and Y, and
                // columns 2 to 6 feed the hint box in stage 2. stageIndex stays within 0..12, so
                // tileMap needs 13 rows.
                scrollX = tileMap[stageIndex][0];
                scrollY2 = tileMap[stageIndex][1];
            }
            // pressedKey drives the step and exit decisions below, and heldKey drives continuous
            // scrolling.
            int pressedKey = highestHeldBit();
            int heldKey = highestPressedBit();

            if (canUseTokens) {
                needsRedraw = true;
                // Because && binds tighter than ||, key 19 advances only at step 12; keys 11 and 5
                // advance at any step. highestHeldBit is called a second time here rather than
                // reusing pressedKey.
                if (pressedKey == 11 || pressedKey == 5 || stageIndex == 12 && highestHeldBit() == 19) {
                    stageIndex++;
                    // Advancing past step 12 pins the index at 12, clears input, queues key 15 and
                    // hides the HUD. This leaves the screen the same way key 19 does outside token
                    // mode.
                    if (stageIndex > 12) {
                        stageIndex = 12;
                        clearInputState();
                        queueKey(15);
                        hudVisible = false;
                    } else if (stageIndex == 12) {
                        setSoftKeys(-4, -1, false);
                    } else if (stageIndex == 9 && demoMode) {
                        stageIndex += 3;
                        setSoftKeys(-4, -1, false);
                    }
                } else if (pressedKey == 19 || debug && stageIndex != 12) {
                    hintShown = true;
                    queueKey(12);
                }
            } else {
                // Only one direction scrolls per frame because of the else-if chain. Keys 12/4
                // scroll right, 10/3 left, 14/2 down and 8/1 up.
                if (heldKey == 12 || heldKey == 4) {
                    // Speed is (175 * frameDelta) >> 10 pixels, because * binds tighter than >>.
                    // For example, frameDelta 50 gives 8750 >> 10 = 8 pixels.
                    scrollX += 175 * frameDelta >> 10;
                    // When the map is narrower than the view this bound is negative, and the
                    // fitsWidth check below then forces the scroll back to 0.
                    if (scrollX > lastTickMs * paletteSteps - 208) {
                        scrollX = lastTickMs * paletteSteps - 208;
                    }
                } else if (heldKey == 10 || heldKey == 3) {
                    scrollX -= 175 * frameDelta >> 10;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                } else if (heldKey == 14 || heldKey == 2) {
                    scrollY2 += 175 * frameDelta >> 10;
                    if (scrollY2 > frameSkip * paletteSteps - 185) {
                        scrollY2 = frameSkip * paletteSteps - 185;
                    }
                } else if (heldKey == 8 || heldKey == 1) {
                    scrollY2 -= 175 * frameDelta >> 10;
                    if (scrollY2 < 0) {
                        scrollY2 = 0;
                    }
                }
                // A map that fits on an axis never scrolls on it, whatever key moved it above.
                if (fitsWidth) {
                    scrollX = 0;
                }
                if (fitsHeight) {
                    scrollY2 = 0;
                }
                if (pressedKey == 19) {
                    queueKey(15);
                    hudVisible = false;
                }
            }
            // widgets[21] animates every frame even when no action markers are drawn, so its
            // animation keeps advancing between renders.
            widgets[21].advance(frameDelta);
        }

        // Render map each frame
        if (stage == 2) {
            // The full-screen backdrop is repainted only when needsRedraw is set, or every frame
            // in debug mode; the end of this stage clears the flag.
            if (needsRedraw || debug) {
                clearScreen();
                fillPalette(Integer.MIN_VALUE);
                drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
            // The map panel's top-left corner is at (17, 57) on screen.
            int baseX = 17;
            int baseY = 57;
            if (fitsWidth) {
                // This is baseX += (208 - width) >> 1, which centres a narrow map. For example, a
                // 160-pixel-wide map gives 24, so baseX becomes 41.
                baseX += 208 - lastTickMs * paletteSteps >> 1;
            }
            if (fitsHeight) {
                baseY += 185 - frameSkip * paletteSteps >> 1;
            }
            // The clip keeps tiles, actors and markers inside the 208x185 panel until it is reset
            // for the HUD.
            setClipRegion(screenGraphics, 17, 57, 208, 185);
            sprites2[3].drawLabel(screenGraphics, decodeString(785).toUpperCase(), screenWidth >> 1, baseY - 20, 17);
            screenGraphics.setColor(0);
            // The panel is filled black first, so any area without a tile stays black.
            fillRectAt(screenGraphics, 17, 57, 208, 185);

            // Draw tile layer 0 as horizontal runs of one colour
            int previousACol = -1;
            // The visible tile range starts at scroll / paletteSteps and spans the panel size /
            // paletteSteps, plus one tile for a partly shown edge while scrolling, capped at the
            // map size. For example, with 8-pixel tiles and scrollY2 20, rows run from 2 up to but
            // excluding 2 + 23 + 1 = 26.
            int y = Math.max(0, scrollY2 / paletteSteps);
            int yEnd = Math.min(scrollY2 / paletteSteps + 185 / paletteSteps + (fitsHeight ? 0 : 1), frameSkip);
            int startX = Math.max(0, scrollX / paletteSteps);
            int endX = Math.min(scrollX / paletteSteps + 208 / paletteSteps + (fitsWidth ? 0 : 1), lastTickMs);
            while (y < yEnd) {
                int runColor = -1;
                int runStart = startX;
                int x1 = runStart;
                int n = endX;
                while (x1 < n) {
                    int tile;
                    // Tile values of 255 and above are drawn as tile 0.
                    if ((tile = Widget.getTile(0, x1, y)) >= 255) {
                        tile = 0;
                    }
                    // The terrain sheet maps a tile to a palette index, and alternateColors maps
                    // that index to an RGB colour.
                    int paletteIndex = terrainSheet.lookupColor(tile, 0);
                    previousACol = alternateColors[paletteIndex];
                    // Adjacent tiles of one colour in a row are merged into a single rectangle,
                    // which is flushed only when the colour changes.
                    if (runColor == -1) {
                        runColor = previousACol;
                    } else if (previousACol != runColor) {
                        int width = x1 - runStart;
                        screenGraphics.setColor(runColor);
                        fillRectAt(screenGraphics, baseX + runStart * paletteSteps - scrollX, baseY + y * paletteSteps - scrollY2, paletteSteps * width, paletteSteps);
                        runColor = previousACol;
                        runStart = x1;
                    }
                    x1++;
                }
                // The last run of each row is drawn here. After a non-empty row previousACol
                // equals runColor, because runColor is reassigned on every colour change.
                if (previousACol == runColor) {
                    int width = n - runStart;
                    screenGraphics.setColor(runColor);
                    fillRectAt(screenGraphics, baseX + runStart * paletteSteps - scrollX, baseY + y * paletteSteps - scrollY2, paletteSteps * width, paletteSteps);
                }
                y++;
            }
            if (hasSecondLayer) {
                // Draw tile layer 1, skipping transparent tiles
                y = Math.max(0, scrollY2 / paletteSteps);
                yEnd = Math.min(scrollY2 / paletteSteps + 185 / paletteSteps + (fitsHeight ? 0 : 1), frameSkip);
                startX = Math.max(0, scrollX / paletteSteps);
                endX = Math.min(scrollX / paletteSteps + 208 / paletteSteps + (fitsWidth ? 0 : 1), lastTickMs);
                int y1 = y;
                int n1 = yEnd;
                while (y1 < n1) {
                    int x = startX;
                    int x1 = endX;
                    while (x < x1) {
                        int tile;
                        // Building tiles of 255 and above are skipped, and an avgColors entry of
                        // -1 leaves that cell showing the layer below.
                        if ((tile = Widget.getTile(1, x, y1)) < 255) {
                            int paletteIndex = buildingSheet.lookupColor(tile, 0);
                            int col;
                            if ((col = avgColors[paletteIndex]) != -1) {
                                screenGraphics.setColor(col);
                                fillRectAt(screenGraphics, baseX + x * paletteSteps - scrollX, baseY + y1 * paletteSteps - scrollY2, paletteSteps, paletteSteps);
                            }
                        }
                        x++;
                        x1 = endX;
                    }
                    y1++;
                    n1 = yEnd;
                }
            }

            // Position and draw actors
            int i = 1;
            // Actors are walked as a linked list via next, starting at Actor.actors[1], so slot 0
            // is never drawn here.
            Actor lb = Actor.actors[i];
            while (lb != null) {
                // Bounds are in position units of 16 per tile, compared against the layer 0 header
                // width and height shifted left by 4.
                if (lb.posX >= 0 && lb.posY >= 0 && fixedToInt(lb.posX) <= Widget.layerHeaders[0][2] << 4 && fixedToInt(lb.posY) <= Widget.layerHeaders[0][3] << 4 && !lb.hidden) {
                    // Item 10271 is hidden once bonusValues[11] > 0, and item 10270 once it
                    // exceeds 1.
                    if (lb.itemId == 10271 && bonusValues[11] > 0) {
                        lb = lb.next;
                    } else if (lb.itemId == 10270 && bonusValues[11] > 1) {
                        lb = lb.next;
                    } else {
                        boolean frameAvailable = false;
                        // A marked actor enables effect 11 with a bar value scaled to the tile
                        // size; for example, paletteSteps 8 gives 100 * 8 / 16 = 50. Unmarked
                        // actors draw only if their kind is 4, 15 or 23.
                        if (lb.isMarked()) {
                            enableEffect(11, false);
                            int barValue = 100 * paletteSteps / 16;
                            colorTable2[11][1] = barValue;
                            frameAvailable = true;
                        } else if (lb.kind != 4 && lb.kind != 15 && lb.kind != 23) {
                            lb = lb.next;
                            continue;
                        }
                        // Positions become panel pixels as (units * paletteSteps) >> 4. For
                        // example, 40 units with 8-pixel tiles gives 20 pixels past baseX.
                        int x = baseX + (fixedToInt(lb.posX) * paletteSteps >> 4);
                        int y2 = baseY + (fixedToInt(lb.posY) * paletteSteps >> 4);
                        // Kinds 15, 4 and 23 are tested first. The frameAvailable branch is
                        // reached only for marked actors of other kinds, and only that branch
                        // calls disableEffect.
                        if (lb.kind == 15) {
                            sprites2[9].drawFrame(screenGraphics, 70, x - scrollX, y2 - scrollY2, 0, 0, 0);
                        } else if (lb.kind == 4) {
                            // The kind 4 marker is drawn only when statusText[17] is 1, outside
                            // demo mode, and either outside token mode or after step 9.
                            if (lb.statusText[17] == 1 && !demoMode && (!canUseTokens || stageIndex > 9)) {
                                sprites2[9].drawFrame(screenGraphics, 68, x - scrollX, y2 - scrollY2, 0, 0, 0);
                            }
                        } else if (lb.kind == 23) {
                            if (!canUseTokens) {
                                drawFormattedText(3, 1, decodeString(lb.statusText[0]).toUpperCase(), x - scrollX, y2 - scrollY2, 3);
                            }
                        } else if (frameAvailable) {
                            if (lb.kind == 17) {
                                lb.widget.posX = x - scrollX;
                                lb.widget.posY = y2 - scrollY2;
                                lb.widget.refresh();
                            } else if (lb.kind == 16) {
                                int groupIndex;
                                // The frame group comes from slotIndex and the frame within it
                                // from statusText[0]; getFrameOffsets fills the four-entry array,
                                // of which only the X and Y offsets are used.
                                int frameIndex = Actor.frameIndex(groupIndex = Actor.getFrameGroup(lb.slotIndex), lb.statusText[0]);
                                int[] offsets = new int[]{0, 0, 0, 0};
                                lb.widget.animator.getFrameOffsets(offsets, lb.statusText[0], 0, 0, 0);
                                int offsetX = offsets[0];
                                int offsetY = offsets[1];

                                // Draw the frame image at its offset
                                screenGraphics.drawImage(Actor.frames[groupIndex][frameIndex], x - scrollX + offsetX, y2 - scrollY2 + offsetY, 20);
                            }
                            disableEffect(11, false);
                        }
                        lb = lb.next;
                    }
                } else {
                    lb = lb.next;
                }
            }

            // Draw action markers
            if (!demoMode) {
                // Each actionQueue row is one of three slots, and column 0 above 0 means the slot
                // has actions. Its five waypoints are valid when column 2 (for k = 0) or 6, 9, 12
                // or 15 is non-negative. Their X and Y sit in columns 18+2k and 19+2k, so a row
                // needs at least 28 entries.
                int playerSlot;
                for (playerSlot = 0; playerSlot < 3; playerSlot++) {
                    // Inactive slots draw a static frame at each waypoint, while the active slot
                    // uses the animated widgets[21] below.
                    if (playerSlot != activeAction && actionQueue[playerSlot][0] > 0) {
                        for (int k = 0; k < 5; k++) {
                            int col = 2;
                            if (k > 0) {
                                col = 6 + 3 * (k - 1);
                            }
                            if (actionQueue[playerSlot][col] >= 0) {
                                int x = baseX + (actionQueue[playerSlot][18 + (k << 1)] * paletteSteps >> 4);
                                int y2 = baseY + (actionQueue[playerSlot][18 + (k << 1) + 1] * paletteSteps >> 4);
                                x -= scrollX;

                                y2 -= scrollY2;
                                sprites2[9].drawFrame(screenGraphics, 62, x, y2, 0, 0, 0);
                            }
                        }
                    }
                }
                playerSlot = activeAction;
                // In token mode the active slot's markers appear only after step 8.
                if (activeAction >= 0 && (!canUseTokens || stageIndex > 8)) {
                    for (int k = 0; k < 5; k++) {
                        int col = 2;
                        if (k > 0) {
                            col = 6 + 3 * (k - 1);
                        }
                        if (actionQueue[playerSlot][col] >= 0) {
                            int x = baseX + (actionQueue[playerSlot][18 + (k << 1)] * paletteSteps >> 4);
                            int y2 = baseY + (actionQueue[playerSlot][18 + (k << 1) + 1] * paletteSteps >> 4);
                            x -= scrollX;

                            y2 -= scrollY2;
                            // The same widget is moved and refreshed for each valid waypoint, so
                            // it is drawn up to five times per frame.
                            widgets[21].posX = x;
                            widgets[21].posY = y2;
                            widgets[21].refresh();
                        }
                    }
                }
            }

            // Draw HUD elements
            setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites2[9].drawFrame(screenGraphics, 67, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
            // The chapter title text id is 1109 + chapterOffset - 1.
            drawFormattedText(3, 0, decodeString(1109 + chapterOffset - 1).toUpperCase(), screenWidth >> 1, 263, 3);
            if (!canUseTokens) {
                // Scroll arrows appear only in free mode and only toward remaining map: left at x
                // 20, right at x 220, up at y 60, down at y 238.
                if (scrollX > 0) {
                    sprites2[9].drawFrameVariant(screenGraphics, 35, 0, 20, 160, 0, 0, 0);
                }
                if (scrollX < lastTickMs * paletteSteps - 208) {
                    sprites2[9].drawFrameVariant(screenGraphics, 31, 0, 220, 160, 0, 0, 0);
                }
                if (scrollY2 > 0) {
                    int x = screenWidth >> 1;
                    sprites2[9].drawFrameVariant(screenGraphics, 29, 0, x, 60, 0, 0, 0);
                }
                if (scrollY2 < frameSkip * paletteSteps - 185) {
                    int x = screenWidth >> 1;
                    sprites2[9].drawFrameVariant(screenGraphics, 33, 0, x, 238, 0, 0, 0);
                }
            }
            needsRedraw = false;

            if (canUseTokens) {
                showHintBox(1024 + stageIndex, tileMap[stageIndex][2], tileMap[stageIndex][3], tileMap[stageIndex][4] == 1, tileMap[stageIndex][5] == 1, tileMap[stageIndex][6]);
                // Bit 8 of the millisecond clock flips every 256 ms, alternating frames 40 and 41
                // as a blinking prompt.
                int frame = (System.currentTimeMillis() & 256L) != 0L ? 40 : 41;
                sprites2[9].drawFrame(screenGraphics, frame, 228, 276, 0, 0, 0);
            }
        }

        if (stage == 4) {
            retryPendingSkill();
        }
    }

    /**
     * Phases 0 to 3 select load, tick, render and free; the tick and render phases index arrays
     * that only phase 0 creates.
     */
    private static void processState(int phase) {
        // One-time initialisation: load assets and build state
        if (phase == 0) {
            setSoftKeys(-4, -3, false);
            direction2 = 1;
            deadline = 0L;
            needsRedraw = true;

            // Player portraits
            closeResource();
            // Only one resource is open at a time, so each load is preceded by closeResource.
            // Entry i of /PORTRAITS becomes the base image of portrait i.
            loadResource("/PORTRAITS");
            Actor.portraits = new Sprite[14];
            for (int i = 0; i < 14; i++) {
                Actor.portraits[i] = new Sprite();
                Actor.portraits[i].setImage(decompressResource(i), 0);
            }

            for (int i = 0; i < 14; i++) {
                closeResource();
                loadResource(folderNames[i]);
                // Portrait i then gets frameCounts[i] extra frames from the resource named
                // folderNames[i], so both arrays need 14 entries.
                for (int j = 0; j < frameCounts[i]; j++) {
                    Actor.portraits[i].addFrame(j, decompressResource(j));
                }
                drawBackdrop(Actor.portraits[i], 0, 1);
                Actor.portraits[i].setFrameRange(0, 1, 0, false, false);
            }

            // Load dialogue
            closeResource();
            loadResource("/DIA");
            // Each of the 26 dialogue nodes records fileSize as read at that iteration, with
            // fileSize / 512 as the slot to check below.
            hudItems = new Node[26];
            cellY = new int[26];
            int[] dialogSlots = new int[26];
            for (int i = 0; i < 26; i++) {
                hudItems[i] = new Node();
                hudItems[i].setId(i);
                hudItems[i].setState(0);
                dialogSlots[i] = fileSize / 512;
                cellY[i] = fileSize;
            }
            setItemListWithMode(-1, cellY, 5, 1);
            // The locale path is "/" followed by the locale code for tickCounter; any slot not
            // already present is reloaded from it.
            String dialogName = new StringBuffer().append("/").append(getLocaleCode(tickCounter)).toString();
            for (int i = 0; i < 26; i++) {
                if (!hasSlot(dialogSlots[i])) {
                    reloadSlot(dialogName, dialogSlots[i]);
                }
            }

            actors = new Actor[14];
            for (int i = 0; i < 14; i++) {
                actors[i] = new Actor();
                actors[i].slotIndex = i;
                actors[i].slotId = i;
                actors[i].slotFlags = 0;
                // Actor 7 when rowData is 0, or actor 0 when it is 1, becomes kind 15 at x 0 with
                // 7 status ints. All others are kind 4 at the right edge with 27. rowData is reset
                // to 0 afterwards, and the tick reassigns sides when a conversation starts.
                if (i == 7 && Actor.rowData == 0 || i == 0 && Actor.rowData == 1) {
                    actors[i].view = new Widget(Actor.portraits[i], 0, screenHeight >> 1);
                    actors[i].kind = 15;
                    actors[i].statusText = new int[7];
                    actors[i].statusText[4] = 0;
                } else {
                    actors[i].view = new Widget(Actor.portraits[i], screenWidth, screenHeight >> 1);
                    actors[i].kind = 4;
                    actors[i].statusText = new int[27];
                    actors[i].statusText[4] = 0;
                }
            }

            closeResource();
            loadResource("/7");
            // Entries 30 and 31 of /7 fill sprite sheets 14 and 15.
            sprites2[14] = createSprite(30, 1, true, true);
            sprites2[15] = createSprite(31, 1, true, true);

            dialogTable = new int[50][15];
            order = new int[5];
            initEffects();
            Actor.rowData = 0;
            active = false;
            setState2(0);
        }

        // One-time shutdown: free resources
        if (phase == 3) {
            // Everything phase 0 allocated is dropped, so phase 1 or 2 must not run again before
            // another phase 0.
            Actor.portraits = null;

            dialogTable = null;
            order = null;
            hudItems = null;
            cellY = null;
            actors = null;
        }

        // Per-frame tick
        if (phase == 1) {
            int keyState;
            if (!active) {
                handleNavigation();
            }
            // Keys 18, 5 and 11 start a conversation, 19 goes back, and 13 switches which
            // character is played, all only while no conversation is active except 19.
            if ((keyState = highestHeldBit()) == 18 || keyState == 5 || keyState == 11) {
                if (!active) {
                    // For side 0, actor 7 speaks from the left (kind 15, x 0) and actor 0 waits at
                    // the right edge; side 1 swaps them. Both camera fields start on the speaker.
                    if (Actor.rowData == 0) {
                        cameraTarget = actors[7];
                        cameraNext = actors[7];
                        actors[7].kind = 15;
                        actors[7].view.posX = 0;
                        actors[0].kind = 4;
                        actors[0].view.posX = screenWidth;
                    } else if (Actor.rowData == 1) {
                        cameraTarget = actors[0];
                        cameraNext = actors[0];
                        actors[0].kind = 15;
                        actors[0].view.posX = 0;
                        actors[7].kind = 4;
                        actors[7].view.posX = screenWidth;
                    }
                    cinematicPhase = 7;
                    battleState = 3;
                    widgets[4].setFrame(animFrames2[battleState][1], 1);
                    active = true;
                    setSoftKeys(-4, -1, false);
                    Actor.resetActors();
                    clearSprites();
                    (assetStore = hudItems[conversationIndex]).setState(0);
                    assetStore.setPosition(0, 0);

                    dialogStep = 3;
                    dialogStarting = true;
                    dialogEnded = false;
                    choiceA = 0;
                    choiceB = 0;
                    choiceC = 0;
                    dialogSeed = assetStore.getValue(13);
                    invalidSlot = assetStore.getAttr(1, Actor.rowData);
                    bestScore2 = -1;

                    int attr17;
                    // A valid attribute 17 (non-negative and not 99) picks a second actor. It
                    // becomes cameraNext unless it equals invalidSlot, in which case it becomes
                    // cameraTarget. For example, attr17 3 with invalidSlot 5 sets cameraNext to
                    // actors[3]. The value must be below 14.
                    if ((attr17 = assetStore.getAttr(17, Actor.rowData)) >= 0 && attr17 != 99 && attr17 != invalidSlot) {
                        cameraNext = actors[attr17];
                    } else if (attr17 >= 0 && attr17 != 99) {
                        cameraTarget = actors[attr17];
                    }
                    setState2(5);
                }
            } else if (keyState == 19) {
                // Key 19 during a conversation returns to the list; otherwise it requests screen 4
                // with actionTimer 6.
                if (active) {
                    active = false;
                    setSoftKeys(-4, -3, false);
                    setState2(0);
                } else {
                    pendingScreen = 4;
                    actionTimer = 6;
                }
            } else if (keyState == 13 && !active) {
                // The masked value is either 0 or Integer.MIN_VALUE, so switching from side 0 to 1
                // is allowed only while the top bit of actorFlags[1] is clear; switching back is
                // always allowed.
                if (Actor.rowData == 0 && (actorFlags[1] & 0x80000000) != Integer.MIN_VALUE) {
                    Actor.rowData = 1;
                } else if (Actor.rowData == 1) {
                    Actor.rowData = 0;
                }
            }
            // Input, screen and actor updates run only during a conversation, while updateFrame
            // and updateTransition run on every tick.
            if (active) {
                handleInput(1);
                updateScreen();
                Actor.updateActors();
            }
            updateFrame();
            updateTransition(true);
        }

        // Render frame
        if (phase == 2) {
            needsRedraw = true;
            // The condition is constant true, so this block runs on every render call.
            if (true != false || debug) {
                sprites2[9].drawFrame(screenGraphics, 80, 0, 0, 0, 0, 0);
                int cx;
                int midY;
                if (active) {
                    paintHud();
                    drawBanner();
                } else {
                    cx = screenWidth >> 1;
                    int cy = screenHeight >> 1;
                    midY = cy;
                    // Both header lines sit at midY - midY/2 - midY/4. For example, cy 160 gives
                    // 160 - 80 - 40 = 40.
                    drawFormattedText(3, 0, new StringBuffer().append("Playing as ").append(Actor.rowData == 0 ? expandTextMarkup(decodeString(570)) : expandTextMarkup(decodeString(563))).toString(), cx, midY - (midY >> 1) - (midY >> 2), 33);
                    drawFormattedText(3, 0, "Press 7 to change", cx, midY - (midY >> 1) - (midY >> 2), 17);
                    setViewOffset(cx, cy);
                    drawFormattedText(3, 0, "Conversations", cx, cy + getCursorCenterX(), 3);
                    // The conversation list is clipped to a 195-pixel-wide band starting 97 pixels
                    // left of centre, with its top and height taken from the cursor metrics.
                    setClipRegion(screenGraphics, cx - 97, cy + getCursorRight(), 195, getCursorWidth());
                    drawTextBox(cy + getCursorCenterY(), 1);
                }
                // The clip is restored to the full screen so later drawing is not cut to the list
                // band.
                setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                needsRedraw = false;
            }
        }
    }
    private static boolean dirty;
    private static boolean ready;
    /**
     * Rows are step indices 0..12. Columns 0 and 1 hold a fixed scroll X and Y, and columns 2 to 6
     * hold the hint box arguments.
     */
    private static int[][] tileMap;
    private static int[][] layoutTable;
    private static int[][] offsetTable;
    private static int[] valueList;
    private static int[][] animFrames2;
    private static String[] textLines;
    private static int[][] gridTable;
    private static int[] slotTable;
    private static int[][] levelTable;
    private static int actionTimer;
    private static boolean isPaused;
    private static boolean finishReady;
    private static byte[] fileBuffer;
    private static byte[] dataBuffer;
    private static int[] keyMap;
    private static int conversationIndex;
    private static int pendingScreen;
    private static Sprite currentSprite;
    private static boolean active;
    private static int[] cellY;
    /**
     * The 14 conversation actors, indexed the same as the portraits; attribute 17 and the side
     * switch index into this array.
     */
    private static Actor[] actors;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] actorFlags;
    private static int[] drawOrder;
    private static int[] groupIds;
    private static Image backgroundImage;
    private static Widget[] widgets;
    private static boolean highlighted;
    private static Actor[] extraActors;
    private static short[] textOffsets;
    private static short[] textLengths;
    private static boolean[] unlocked;
    private static byte[] flagBytes;
    private static int effectCount;
    public static Actor selectedActor;
    private static String statusMessage;
    private static int[][] dialogTable;
    public static boolean optionEnabled;
    private static boolean[] visitedFlags;
    private static Actor[] partyActors;
    private static boolean queued;
    private static boolean refreshPending;
    static Actor targetActor;
    private static int[][] questTable;
    private static Image[] images;
    public static final int[] palette;
    private static Node[] hudItems;
    static Actor[] sprites;
    static Actor focusSprite;
    static int activeAction;
    static int[][] actionQueue;
    private static int battleState;
    private static Image frameImage;
    private static short[] localeTable;
    public static int fileSize;
    private static int dialogStep;
    private static int dialogSeed;
    private static int bestScore2;
    private static int choiceA;
    private static int choiceB;
    private static int choiceC;
    private static int invalidSlot;
    private static boolean dialogStarting;
    private static boolean dialogEnded;
    private static int[] order;
    private static Node assetStore;
    private static Actor cameraTarget;
    private static Actor cameraNext;
    /**
     * Pixels per map tile in the minimap, used to scale tile indices and positions.
     */
    public static int paletteSteps;
    private static int[] alternateColors;
    private static int[] avgColors;
    private static boolean fitsWidth;
    private static boolean fitsHeight;
    /**
     * Map width in tiles after stage 0 sizing.
     */
    private static int lastTickMs;
    /**
     * Map height in tiles after stage 0 sizing.
     */
    private static int frameSkip;
    private static int tickCounter;
    private static boolean hintShown;
    private static Image[] iconImages;
    public static Sprite[] sprites2;
    private static int direction2;
    private static long deadline;
    private static Sprite terrainSheet;
    private static Sprite buildingSheet;
    private static boolean hasSecondLayer;
    public static int cinematicPhase;
    /**
     * The current step, kept within 0..12 by stage 1.
     */
    private static int stageIndex;
    private static boolean canUseTokens;
    public static boolean demoMode;
    public static boolean hudVisible;
    /**
     * Horizontal pixel offset into the map, kept between 0 and map width minus 208 unless the map
     * fits.
     */
    private static int scrollX;
    /**
     * Vertical pixel offset into the map, kept between 0 and map height minus 185 unless the map
     * fits.
     */
    private static int scrollY2;
    public static int[] bonusValues;
    /**
     * Set when the full backdrop must be repainted; stage 2 clears it after drawing.
     */
    private static boolean needsRedraw;
    public static int chapterOffset;
    public static final String[] folderNames;
    public static final int[] frameCounts;
    public static Graphics screenGraphics = null;
    private static boolean debug;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static MIDlet midlet;
    static int frameDelta;
    static int[][] colorTable2;

}
