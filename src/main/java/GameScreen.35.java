/**
 * Runs a scrollable overview map of the level's tile layers in three phases, chosen by the mode
 * passed to updateScene: mode 0 sizes the map and places the camera, mode 1 reads input each frame
 * to scroll or to step a guided sequence, and mode 2 draws. All three phases share static state:
 * scrollX and scrollY in pixels, the map size in tiles, the fit flags, and introStep. Mode 0 must
 * run before modes 1 and 2, because they clamp and draw against the sizes and fit flags it
 * computes. While canSkip is set, the camera follows backButtonRect rows indexed by introStep
 * instead of user input, and a tooltip is shown for each step.
 */
public final class GameScreen extends GameCanvas implements ColorMasks
{ 
    
    static int frameCount;
    static int[][] cellFlags2 = null;
    private static int[][] rectTable = null;
    private static int[][] hitRects = null;
    private static boolean active;
    static int activeWindow;
    static int[][] choiceTable2;
    public static int tileScale;
    /**
     * Set in mode 0 when the map's pixel width is under the 323-pixel viewport width; mode 1 then
     * pins scrollX to 0, and mode 2 centres the map horizontally.
     */
    private static boolean fitsHorizontally;
    private static boolean fitsVertically;
    /**
     * Map width in tiles as set by mode 0, possibly reduced by enemy actors' bounds; every scroll
     * clamp and tile loop depends on it.
     */
    private static int mapCols;
    private static int mapHeight;
    private static Sprite2 tileSetA;
    private static Sprite2 tileSetB;
    private static boolean hasOverlay;
    private static boolean canSkip;
    public static boolean active2;
    /**
     * Horizontal camera offset in screen pixels, kept in the range 0 to mapCols * tileScale - 323
     * by the clamps in modes 0 and 1.
     */
    private static int scrollX;
    private static int scrollY;
    public static int[] counters;
    /**
     * Forces refreshLayers on the next mode 2 draw; modes 0 and 1 set it, and the end of mode 2
     * clears it.
     */
    private static boolean redrawNeeded;
    /**
     * Set when the guided sequence is skipped through selection index 12.
     */
    private static boolean actionLatch;
    public static Sprite[] widgets;
    static Actor[] enemyActors;
    static Actor player;

    /** Maps tile frame index to the color drawn for that tile on the map. */
    private static int[] palette;
    
    /** Maps overlay tile index to color values for map decoration tiles; -1 leaves the cell undrawn. */
    private static int[] overlayPalette;

    private static int[] choiceTable;
    public static Sprite2[] sprites;
    
    public static boolean hasCheckpoint;
    
    /** Current intro step (0..12) while {@link #canSkip} is active. */
    private static int introStep;

    public static int defaultOrder;
    
    /** Map screen: mode 0 sets up the view, mode 1 handles input and scrolling, mode 2 draws. */
    private static void updateScene(int mode)
    {
        // Setup phase: mapCols and mapHeight start at layer 0's size and shrink to the tightest
        // bounds of flagged enemies, then each axis is tested against the viewport to choose
        // between a fixed, centred layout and a scrollable one.
        if (mode == 0)
        {
            if (canSkip)
            {
                // The guided mode and the free mode pass different first arguments to scrollCamera
                // before the map is measured.
                scrollCamera(-2, -1, false);
            }
            else
            {
                scrollCamera(-4, -1, false);
            }

            redrawNeeded = true;
            mapCols = Sprite.layerInfo[0][2];
            mapHeight = Sprite.layerInfo[0][3];

            // An enemy whose params[10] is 1 limits the map to params[8] and params[9] divided by
            // 24. For example, params[8] = 480 caps mapCols at 20 when the layer is wider.
            for (int i = 0; i < enemyActors.length; i++)
            {
                if (enemyActors[i].params[10] == 1)
                {
                    mapCols = Math.min(mapCols, enemyActors[i].params[8] / 24);
                    mapHeight = Math.min(mapHeight, enemyActors[i].params[9] / 24);
                }
            }

            if (mapHeight * tileScale < 274)
            {
                scrollY = 0;
                fitsVertically = true;
            }
            else
            {
                // Starts scrollY at the player's position less 180 pixels, divided by 24 and
                // floored at 0; the vertical axis uses player.x as the code stands.
                scrollY = 0 > (toPixels(player.x) - 180) / 24 ? 0 : (toPixels(player.x) - 180) / 24;
                fitsVertically = false;
            }

            // Clamps to the largest valid offset, which is never negative. For example, mapHeight
            // 30 and tileScale 12 give 360 - 274 = 86.
            if (scrollY > mapHeight * tileScale - 274)
            {
                scrollY = 0 > mapHeight * tileScale - 274 ? 0 : mapHeight * tileScale - 274;
            }

            if (mapCols * tileScale < 323)
            {
                scrollX = 0;
                fitsHorizontally = true;
            }
            else
            {
                fitsHorizontally = false;
                // Starts scrollX from player.y less 320 pixels divided by 24, floored at 0, and
                // the next clamp caps it the same way as the vertical axis.
                scrollX = 0 > (toPixels(player.y) - 320) / 24 ? 0 : (toPixels(player.y) - 320) / 24;
            }

            if (scrollX > mapCols * tileScale - 323)
            {
                scrollX = 0 > mapCols * tileScale - 323 ? 0 : mapCols * tileScale - 323;
            }
        }

        // Input phase. In guided mode the camera jumps to the current step's stored position, and
        // input only advances or skips steps; otherwise one held direction per frame scrolls the
        // map.
        if (mode == 1)
        {
            if (canSkip)
            {
                scrollX = backButtonRect[introStep][0];
                scrollY = backButtonRect[introStep][1];
            }

            int triggerMode;
            triggerMode = getKeyPressed();
            int input = getKeyHeld();

            if (canSkip)
            {
                redrawNeeded = true;

                // The step stays put, and may be skipped, unless the pointer is in the bottom bar
                // without pressing the cellFlags2[0] rect, or triggerMode is 11 or 5, or step 12
                // is reached with key 19 or back. Any of these falls through to the advance
                // branch.
                if ((!isPointerInBottomBar() || isRectPressed(cellFlags2[0])) && triggerMode != 11 && triggerMode != 5 && (introStep != 12 || getKeyPressed() != 19 && !isBackPressed()))
                {
                    // A skip request, or a screen invalidation before the last step, latches the
                    // action and selects index 12.
                    if (triggerMode == 19 || isBackPressed() || GameCanvas.screenInvalidated && introStep != 12)
                    {
                        actionLatch = true;
                        setSelectedIndex(12);
                    }
                }
                else
                {
                    introStep++;

                    if (introStep <= 12)
                    {
                        // Step 12 re-centres the camera. With active2 set, reaching step 9 jumps
                        // straight to 12, so steps 10 and 11 are never shown.
                        if (introStep == 12)
                        {
                            scrollCamera(-4, -1, false);
                        }
                        else if (introStep == 9 && active2)
                        {
                            introStep += 3;
                            scrollCamera(-4, -1, false);
                        }
                    }
                    else
                    {
                        // Advancing past 12 ends the sequence: the step is clamped back to 12,
                        // pending input is cleared, index 15 is selected and the checkpoint flag
                        // drops.
                        introStep = 12;
                        GameCanvas.clearInput();
                        setSelectedIndex(15);
                        hasCheckpoint = false;
                    }
                }
            }
            else
            {
                // Only the first matching direction applies each frame, in the order right, left,
                // down, up. Each one is a held key code, an alternate code, or a hit on the
                // matching menu arrow from findMenuHit.
                if (input == 12 || input == 4 || findMenuHit() == 1)
                {
                    // Speed is scaled by frame time: 175 * frameDelta is computed before the shift
                    // by 10, so a frameDelta of 1024 moves 175 pixels and 512 moves 87.
                    scrollX += 175 * GameCanvas.frameDelta >> 10;

                    if (scrollX > mapCols * tileScale - 323)
                    {
                        scrollX = mapCols * tileScale - 323;
                    }
                }
                else
                {
                    if (input == 10 || input == 3 || findMenuHit() == 0)
                    {
                        scrollX -= 175 * GameCanvas.frameDelta >> 10;

                        if (scrollX < 0)
                        {
                            scrollX = 0;
                        }
                    }
                    else
                    {
                        if (input == 14 || input == 2 || findMenuHit() == 3)
                        {
                            scrollY += 175 * GameCanvas.frameDelta >> 10;

                            if (scrollY > mapHeight * tileScale - 274)
                            {
                                scrollY = mapHeight * tileScale - 274;
                            }
                        }
                        else
                        {
                            if (input == 8 || input == 1 || findMenuHit() == 2)
                            {
                                scrollY -= 175 * GameCanvas.frameDelta >> 10;

                                if (scrollY < 0)
                                {
                                    scrollY = 0;
                                }
                            }
                        }
                    }
                }

                // An axis that fits the viewport never scrolls, whatever input was applied above.
                if (fitsHorizontally)
                {
                    scrollX = 0;
                }

                if (fitsVertically)
                {
                    scrollY = 0;
                }

                if (triggerMode == 19 || isBackPressed())
                {
                    setSelectedIndex(15);
                    hasCheckpoint = false;
                }
            }

            // Widget 21 is the marker drawn for the active window's slots in mode 2, so it
            // animates here once per frame.
            widgets[21].animate(GameCanvas.frameDelta);
        }

        if (mode == 2)
        {
            // Layers are refreshed only when marked dirty or when the whole screen was
            // invalidated.
            if (redrawNeeded || GameCanvas.screenInvalidated)
            {
                refreshLayers();
            }

            int originX = ColorMasks.COLOR_MASK_T;
            int originY = 27;

            if (fitsHorizontally)
            {
                // Centres a narrow map inside the viewport. For example, mapCols 20 and tileScale
                // 12 give 240 pixels, so originX moves right by (323 - 240) >> 1 = 41.
                originX += (323 - mapCols * tileScale) >> 1;
            }

            if (fitsVertically)
            {
                originY += (274 - mapHeight * tileScale) >> 1;
            }

            int colorRun = -1;

            // Clip to game viewport during tile rendering
            GameCanvas.setClip(screenGraphics, ColorMasks.COLOR_MASK_T, 27, 323, 274);

            screenGraphics.setColor(0x000000);
            GameCanvas.fillRect(screenGraphics, ColorMasks.COLOR_MASK_T, 27, 323, 274);

            // Narrows the clip to the centred map width, so edge runs cannot paint into the
            // margins.
            if (323 > mapCols * tileScale)
            {
                GameCanvas.setClip(screenGraphics, ColorMasks.COLOR_MASK_T + (323 - mapCols * tileScale) / 2,
                             27, mapCols * tileScale, 274);
            }
            
            int paletteIndex = -1;
            int c = 0;
            // Visible tile range: start at the first tile under the scroll offset, and end after
            // one viewport of tiles plus one extra partial tile when scrolling, capped at the map
            // size.
            int startY = 0 > scrollY / tileScale ? 0 : scrollY / tileScale;
            int endY = (scrollY / tileScale + 274 / tileScale + (fitsVertically ? 0 : 1)) < mapHeight ? scrollY / tileScale + 274 / tileScale + (fitsVertically ? 0 : 1) : mapHeight;
            int startX = 0 > scrollX / tileScale ? 0 : scrollX / tileScale;
            int endX = (scrollX / tileScale + 323 / tileScale + (fitsHorizontally ? 0 : 1)) < mapCols ? scrollX / tileScale + 323 / tileScale + (fitsHorizontally ? 0 : 1) : mapCols;

            // Each row is drawn as horizontal runs of equal colour, so consecutive tiles sharing a
            // palette colour become one fillRect. For example, colours A A B produce a two-tile A
            // rectangle when B is met, and then a one-tile B rectangle after the row.
            for (int y = startY; y < endY; y++)
            {
                int runStartX = startX;
                int runColor = -1;
                
                for (int x = startX; x < endX; x++)
                {
                    c = Sprite.getTile(0, x, y);

                    // Tile values of 255 and above are drawn as tile 0 on the base layer; on the
                    // overlay layer the same values are skipped.
                    if (c >= 255)
                    {
                        c = 0;
                    }

                    paletteIndex = tileSetA.getFrameIndex(c, 0);
                    // The tile's frame index in tileSetA selects the palette colour, so tiles with
                    // different frame numbers can share a colour and merge into one run.
                    colorRun = palette[paletteIndex];
                    
                    if (runColor == -1)
                    {
                        runColor = colorRun;
                    }
                    else if (colorRun != runColor)
                    {
                        int runLength = x - runStartX;
                        screenGraphics.setColor(runColor);
                        GameCanvas.fillRect(screenGraphics, originX + runStartX * tileScale - scrollX,
                                     originY + y * tileScale - scrollY,
                                     tileScale * runLength, tileScale);
                        
                        runStartX = x;
                        runColor = colorRun;
                    }
                }

                // Flushes the run still open when the row ends; the loop only draws a run when the
                // colour changes.
                if (colorRun == runColor)
                {
                    int runLength = endX - runStartX;
                    screenGraphics.setColor(runColor);
                    GameCanvas.fillRect(screenGraphics, originX + runStartX * tileScale - scrollX,
                                 originY + y * tileScale - scrollY, tileScale * runLength,
                                 tileScale);
                }
            }

            if (hasOverlay)
            {
                // The overlay scan uses the same extents as the base layer, 274 by 323 pixels'
                // worth of tiles past the scroll position, matching the viewport size.
                startY = 0 > scrollY / tileScale ? 0 : scrollY / tileScale;
                endY = (scrollY / tileScale + 274 / tileScale + (fitsVertically ? 0 : 1)) < mapHeight ? scrollY / tileScale + 274 / tileScale + (fitsVertically ? 0 : 1) : mapHeight;
                startX = 0 > scrollX / tileScale ? 0 : scrollX / tileScale;
                endX = (scrollX / tileScale + 323 / tileScale + (fitsHorizontally ? 0 : 1)) < mapCols ? scrollX / tileScale + 323 / tileScale + (fitsHorizontally ? 0 : 1) : mapCols;

                for (int y = startY; y < endY; y++)
                {
                    for (int x = startX; x < endX; x++)
                    {
                        if ((c = Sprite.getTile(1, x, y)) < 255)
                        {
                            c = tileSetB.getFrameIndex(c, 0);

                            // An overlay palette entry of -1 means nothing is drawn over the base
                            // colour in that cell.
                            if ((paletteIndex = overlayPalette[c]) != -1)
                            {
                                screenGraphics.setColor(paletteIndex);
                                GameCanvas.fillRect(screenGraphics, originX + x * tileScale - scrollX,
                                             originY + y * tileScale - scrollY, tileScale,
                                             tileScale);
                            }
                        }
                    }
                }
            }

            // Walks the linked actor list from actorList[1]. Actors outside layer 0's pixel
            // extent, activated actors, and the two action codes gated by counters[11] are
            // skipped.
            for (Actor p = Actor.actorList[1]; p != null; p = p.nextActor)
            {
                // Actor y maps to screen X and actor x maps to screen Y. Both are checked in
                // pixels against the layer size times 24.
                if (p.y >= 0 && p.x >= 0 && toPixels(p.y) <= Sprite.layerInfo[0][2] * 24 && toPixels(p.x) <= Sprite.layerInfo[0][3] * 24)
                {
                    if (p.activated)
                    {
                        continue;
                    }

                    if (p.actionCode == 10271 && counters[11] > 0)
                    {
                        continue;
                    }

                    if (p.actionCode == 10270 && counters[11] > 1)
                    {
                        continue;
                    }

                    boolean b = false;

                    // When prepareStageImage succeeds, effect 11 is enabled with a strength scaled
                    // by tileScale / 24, so tileScale 12 gives 50. Otherwise only types 4, 15 and
                    // 23 are drawn.
                    if (p.prepareStageImage())
                    {
                        GameCanvas.enableEffect(11, false);
                        b = true;
                        effectParams[11][1] = 100 * tileScale / 24;
                    }
                    else if (p.type != 4 && p.type != 15 && p.type != 23)
                    {
                        continue;
                    }

                    // Converts pixel coordinates at 24 pixels per tile to map scale. For example,
                    // 240 pixels at tileScale 12 lands 120 pixels from the origin.
                    int actualX = originX + toPixels(p.y) * tileScale / 24;
                    int actualY = originY + toPixels(p.x) * tileScale / 24;

                    if (p.type == 15)
                    {
                        sprites[9].drawFrame(screenGraphics, 70, actualX - scrollX,
                                     actualY - scrollY, 0, 0, 0);
                    }
                    else if (p.type == 4)
                    {
                        // A type 4 marker appears only when its params[17] is 1 and active2 is
                        // off; during the guided sequence it also waits until after step 9.
                        if (p.params[17] == 1 && !active2 && (!canSkip || introStep > 9))
                        {
                            sprites[9].drawFrame(screenGraphics, 68, actualX - scrollX,
                                         actualY - scrollY, 0, 0, 0);
                        }
                    }
                    else if (p.type == 23)
                    {
                        if (!canSkip)
                        {
                            drawMarkupText(3, 1, getText(p.params[0]).toUpperCase(), actualX - scrollX,
                                               actualY - scrollY, 3);
                        }
                    }
                    else if (b)
                    {
                        if (p.type == 17)
                        {
                            p.sprite.drawX = actualX - scrollX;
                            p.sprite.drawY = actualY - scrollY;
                            p.sprite.draw();
                        }
                        else if (p.type == 16)
                        {
                            // Type 16 draws a cached stage image picked by animation stage and
                            // sub-index, shifted by the frame offset returned in dx[0] and dx[1].
                            int i2 = Actor.findStageIndex(p.animFrame);
                            int j2 = Actor.findSubIndex(i2, (int)p.params[0]);
                            int dx[] =
                            {
                                0, 0, 0, 0
                            };
                            p.sprite.frames.getFrameOffset(dx, p.params[0], 0, 0, 0);
                            screenGraphics.drawImage(Actor.images[i2][j2], actualX - scrollX + dx[0],
                                           actualY - scrollY + dx[1], 20);
                        }

                        // Turns effect 11 back off after a type 17 or type 16 draw, so later
                        // drawing is not affected by it.
                        GameCanvas.disableEffect(11, false);
                    }
                }
            }

            // Each choiceTable2 row holds five slots. Slot 0 is present when column 2 is
            // non-negative, and slot j from 1 to 4 when column 6 + (j - 1) * 3 (6, 9, 12 or 15)
            // is. Slot positions sit at columns 18 + 2j and 19 + 2j in 24-per-tile pixels.
            if (!active2)
            {
                for (int i = 0; i < 3; i++)
                {
                    // Rows with a positive first column, other than the active window, show a
                    // static marker at each present slot.
                    if (i != activeWindow && choiceTable2[i][0] > 0)
                    {
                        for (int j = 0; j < 5; j++)
                        {
                            int k = 2;

                            if (j > 0)
                            {
                                k = 6 + (j - 1) * 3;
                            }

                            if (choiceTable2[i][k] >= 0)
                            {
                                int actualX = originX + choiceTable2[i][18 + (j << 1)] * tileScale / 24;
                                int actualY = originY + choiceTable2[i][18 + (j << 1) + 1] * tileScale / 24;
                                sprites[9].drawFrame(screenGraphics, 62, actualX - scrollX,
                                             actualY - scrollY, 0, 0, 0);
                            }
                        }
                    }
                }

                // The active window's slots use the animated widget instead. In guided mode they
                // appear only after step 8.
                if (activeWindow >= 0 && (!canSkip || introStep > 8))
                {
                    for (int j = 0; j < 5; j++)
                    {
                        int k = 2;

                        if (j > 0)
                        {
                            k = 6 + (j - 1) * 3;
                        }

                        if (choiceTable2[activeWindow][k] >= 0)
                        {
                            int actualX = originX + choiceTable2[activeWindow][18 + (j << 1)] * tileScale / 24;
                            int actualY = originY + choiceTable2[activeWindow][18 + (j << 1) + 1] * tileScale / 24;
                            widgets[21].drawX = actualX - scrollX;
                            widgets[21].drawY = actualY - scrollY;
                            widgets[21].draw();
                        }
                    }
                }
            }

            // Restores the full-screen clip before drawing the frame, the title, the caption and
            // the arrows outside the map viewport.
            GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);

            sprites[9].drawFrame(screenGraphics, 67, 320, 180, 0, 0, 0);
            // The caption text id is 1109 offset by defaultOrder - 1.
            drawMarkupText(3, 0, getText(1109 + defaultOrder - 1).toUpperCase(), 320, 325, 3);
            sprites[3].drawString(screenGraphics, getText(785).toUpperCase(), 320, originY - 20, 17, true);

            // In free mode an arrow is drawn only in directions where more scrolling is possible.
            // Each arrow uses its highlighted frame while the pointer is inside the matching
            // hitRects entry: 0 left, 1 right, 2 up, 3 down.
            if (!canSkip)
            {
                if (scrollX > 0)
                {
                    if (pointInRectArray(hitRects[0]))
                    {
                        sprites[36].drawFrame(screenGraphics, 64, 205, 160, 0, 0, 0);
                    }
                    else
                    {
                        sprites[36].drawFrame(screenGraphics, 63, 205, 160, 0, 0, 0);
                    }
                }

                if (scrollX < mapCols * tileScale - 323)
                {
                    if (pointInRectArray(hitRects[1]))
                    {
                        sprites[36].drawFrame(screenGraphics, 62, 435, 160, 0, 0, 0);
                    }
                    else
                    {
                        sprites[36].drawFrame(screenGraphics, 61, 435, 160, 0, 0, 0);
                    }
                }

                if (scrollY > 0)
                {
                    if (pointInRectArray(hitRects[2]))
                    {
                        sprites[36].drawFrame(screenGraphics, 58, 320, 93, 0, 0, 0);
                    }
                    else
                    {
                        sprites[36].drawFrame(screenGraphics, 57, 320, 93, 0, 0, 0);
                    }
                }

                if (scrollY < mapHeight * tileScale - 274)
                {
                    if (pointInRectArray(hitRects[3]))
                    {
                        sprites[36].drawFrame(screenGraphics, 60, 320, 235, 0, 0, 0);
                    }
                    else
                    {
                        sprites[36].drawFrame(screenGraphics, 59, 320, 235, 0, 0, 0);
                    }
                }
            }

            redrawNeeded = false;

            if (canSkip)
            {
                // The guided tooltip uses text 1024 + introStep. Its layout comes from columns 2
                // to 6 of that step's backButtonRect row, and columns 0 and 1 set the camera
                // position in mode 1.
                showTooltip(1024 + introStep, backButtonRect[introStep][2],
                            backButtonRect[introStep][3], backButtonRect[introStep][4] == 1,
                            backButtonRect[introStep][5] == 1, backButtonRect[introStep][6]);
                // Bit 0x100 of the millisecond clock flips every 256 ms, alternating frames 37 and
                // 38 to make the prompt blink.
                sprites[36].drawFrame(screenGraphics, (System.currentTimeMillis() & 0x100) != 0 ? 37 : 38, 480, 335, 0, 0, 0);
            }
        }
    }


}
