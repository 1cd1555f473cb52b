/*
 * Keeps a per-cell flag grid for the current tile map and draws the HUD and a pool of up to 50
 * moving effects. buildCollisionMap turns layer 0 tile indices, and layer 1 ones when merged, into
 * flag bytes via the nibble tables that unpackNibblesA/B must fill first. Actors then set or clear
 * bits in that grid, isBlocked reads the low three bits, and drawTilesInRect repaints tiles whose
 * 0x8 bit is set. Effects live in cellStates rows: spawnEffect claims a free row, updateEffects
 * steps it in fixed physics steps, and drawEffects paints it and advances its frame. All state is
 * static and shared, and cells are 24 pixels square.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements ColorMasks
{
    static int frameCount;
    private static int[] drawBuffer;
    public static Sprite[] widgets;
    private static short[] canvasBuffer;
    private static int scrollPhase;
    private static int frameTimeout;
    private static int itemScrollX;
    private static int barY;
    /**
     * Flag byte per map cell, indexed ix + width * iy: 0x1 comes from the tile table, 0x2 from
     * setEntityCollisionFlag, 0x4 from markEntityArea, and 0x8 marks tiles that drawTilesInRect
     * repaints.
     */
    private static byte[] tileFlags;
    public static byte[] cellFlags;
    private static byte[] effectFlags;
    private static byte[] overlayFlags;
    static int mapWidth;
    static int mapHeight2;
    /**
     * Effect slots: 0 sprite index, 1 sequence, 2 frame counter, 3/4 position and 5/6 previous
     * position shifted left by 8, 7/8 velocity, 9 remaining lifetime (0 or less means free), 10
     * gravity, 11/12 target (-1 for none), 13 delay, 14 unspent time.
     */
    private static int[][] cellStates;
    private static boolean isFinishing;
    private static boolean hasMessage;
    private static boolean actionLatch;
    /**
     * Per-tile lookup values for layer 0, two entries per source byte; musicBytes plays the same
     * role for layer 1.
     */
    private static byte[] soundBytes;
    private static byte[] musicBytes;
    public static Sprite2[] sprites;
    private static Sprite2 tileSetA;
    private static Sprite2 tileSetB;
    private static boolean hasOverlay;
    public static int subState;
    /**
     * Scratch rectangle filled by the frame set as x, y, width, height; reused by markEntityArea
     * and clearEntityArea.
     */
    private static int[] rectBuffer;
    public static int defaultOrder;
    public static final int[] layerModes;

    /**
     * Paints the bar background, the level number and the experience percentage from widgets[6]'s
     * frame set.
     */
    private static void drawHud(int top, int bottom)
    {
        // The tens digit of the percentage is painted at top - 12, so clamping top to 12 keeps
        // that digit from getting a negative coordinate.
        top = Math.max(top, 12);
        widgets[6].frameSet.paint(GameCanvas.screenGraphics, 97, top, bottom, 0, 0, 0);
        // Arms widget 22 with frame 64 of sprites[9] only while displayed experience lags the real
        // value and the widget has no frame set yet, so it is not restarted every frame.
        if (Actor.displayedExperience != Actor.experience && widgets[22].frameSet == null) {
            widgets[22].setFrameSet(sprites[9]);
            widgets[22].setFrame(64, 1);
            widgets[22].x = top;
            widgets[22].y = barY + 7;
        }

        int level = Actor.level;
        if (subState == 9)
            ++level;
        // Level digits use frames 112 + digit: level 7 paints frame 119 at x 320, while level 12
        // paints frame 113 at x 316 and frame 114 at x 321.
        int leftDigit = level / 10;
        int rightDigit = level % 10;
        if (leftDigit != 0) {
            widgets[6].frameSet.paint(GameCanvas.screenGraphics, 112 + leftDigit, 316, 180, 0, 0, 0);
            widgets[6].frameSet.paint(GameCanvas.screenGraphics, 112 + rightDigit, 321, 180, 0, 0, 0);
        } else {
            widgets[6].frameSet.paint(GameCanvas.screenGraphics, 112 + rightDigit, 320, 180, 0, 0, 0);
        }
        // With subState 9 the next level is shown and the percentage is left out.
        if (subState == 9)
            return;
        widgets[6].frameSet.paint(GameCanvas.screenGraphics, 100, top, bottom, 0, 0, 0);
        widgets[6].frameSet.paint(GameCanvas.screenGraphics, 111, top, bottom, 0, 0, 0);
        // progress towards the next level in percent
        int pct = GameCanvas.fromFixed(GameCanvas.divide(Actor.experience - (Actor.level > 0 ? Actor.levelXpTable[Actor.level-1] : 0), Actor.levelXpTable[Actor.level] - (Actor.level > 0 ? Actor.levelXpTable[Actor.level-1] : 0)) * 100);
        // For 75 this gives tens 7 and ones 5, so frames 108 and 106. The % 100 makes a value of
        // 100 paint as a single 0, because a zero tens digit is skipped.
        int tens = (pct % 100) / 10;
        int ones = pct % 10;
        if (tens != 0) {
            widgets[6].frameSet.paint(GameCanvas.screenGraphics, 101 + tens, top - 12, bottom, 0, 0, 0);
        }
        widgets[6].frameSet.paint(GameCanvas.screenGraphics, 101 + ones, top, bottom, 0, 0, 0);
    }

    /**
     * Restarts the scrolling item text: phase 0, x at 320, and a timeout of 4500 when rewinding or
     * 20000 otherwise.
     */
    private static void resetScroll(boolean rewind)
    {
        scrollPhase = 0;
        frameTimeout = rewind ? 4500 : 20000;
        itemScrollX = 320;
    }

    // splits every byte into its high and low nibble
    private static void unpackNibblesA(byte[] arr)
    {
        // The output is twice as long, with the high nibble first: a byte 0x3C yields entries 3
        // and 12, and the tile index val reads entry val.
        soundBytes = new byte[arr.length << 1];
        int idx,i = 0;
        for (i=0,idx=0; idx < arr.length; ++idx) {
            soundBytes[i++] = (byte)(arr[idx] >> 4 & 15);
            soundBytes[i++] = (byte)(arr[idx] & 15);
        }
    }

    // splits every byte into its high and low nibble
    private static void unpackNibblesB(byte[] arr)
    {
        musicBytes = new byte[arr.length << 1];
        int idx,i = 0;
        for (i=0,idx=0; idx < arr.length; ++idx) {
            musicBytes[i++] = (byte)(arr[idx] >> 4 & 15);
            musicBytes[i++] = (byte)(arr[idx] & 15);
        }
    }

    /**
     * Rebuilds both flag arrays from the tile maps. It must run after the nibble tables are
     * filled, because it indexes them with raw tile values.
     */
    private static void buildCollisionMap()
    {
        int w = Sprite.layerInfo[0][2];
        int h = Sprite.layerInfo[0][3];
        mapWidth = w;
        mapHeight2 = h;
        // Arrays get one spare row and column beyond width * height; cells are addressed iy * w +
        // ix.
        cellFlags    = new byte[(h+1) * (w+1)];
        overlayFlags = new byte[(h+1) * (w+1)];

        for (int ix = 0; ix < w; ++ix) {
            for (int iy = 0; iy < h; ++iy) {
                int val = Sprite.tileAt(0, ix, iy);
                // Tile values of 0xFF or more count as empty cells.
                if (val >= 0xFF)
                    cellFlags[iy * w + ix] = 0;
                else
                    cellFlags[iy * w + ix] = (val >= 0xFFFF)
                            ? (byte)0 : mapTileToFlag(soundBytes[val]);
                // Layer 1 is merged only when the current order's layer mode is 2; otherwise
                // overlayFlags stays all zero.
                if (layerModes[defaultOrder] != 2)
                    continue;
                val = Sprite.tileAt(1, ix, iy);
                if (val >= 0xFF)
                    continue;
                if (val >= 0xFFFF) {
                    cellFlags[iy * w + ix] = 0;
                    overlayFlags[iy * w + ix] = 0;
                    continue;
                }
                byte flag = mapTileToFlag(musicBytes[val]);
                // Layer 1 adds bits and never clears them: flag 1 or 9 makes the cell solid, and 8
                // or 9 marks it for overlay repaint.
                if (flag == 1 || flag == 9)
                    cellFlags[iy * w + ix] = (byte)(cellFlags[iy * w + ix] | 0x1);
                if (flag == 8 || flag == 9)
                    overlayFlags[iy * w + ix] = (byte)(overlayFlags[iy * w + ix] | 0x8);
            }
        }
        // Aliases, not copies: bits later set through tileFlags are visible through cellFlags too.
        tileFlags    = cellFlags;
        effectFlags  = overlayFlags;
    }

    /**
     * Table values 12 and 13 give solid (1), 4 and 5 give repaint (8), 8 gives both (9), and
     * anything else gives 0.
     */
    private static byte mapTileToFlag(int value)
    {
        switch (value) {
            case 13: case 12: return (byte)1;
            case 8:           return (byte)9;
            case 5:  case 4:  return (byte)8;
            case 0:           return (byte)0;
        }
        return (byte)0;
    }

    /**
     * Cells on the map border or outside it count as blocked, so ix 0 or ix equal to the width
     * returns true. Inside, any of bits 0x1, 0x2 or 0x4 blocks, while 0x8 alone does not.
     */
    static boolean isBlocked(int ix, int iy)
    {
        if (ix <= 0 || ix >= Sprite.layerInfo[0][2] || iy <= 0 || iy >= Sprite.layerInfo[0][3])
            return true;
        if (ix >= Sprite.layerInfo[0][2] || ix < 0 || iy >= Sprite.layerInfo[0][3] || iy < 0)
            return false;
        int idx = ix + Sprite.layerInfo[0][2] * iy;
        return (tileFlags[idx] & 0x7) != 0;
    }

    /**
     * Only type 4 actors with params[8] equal to 1 take part. Op 0 sets bit 0x2 on the actor's
     * cell, op 1 clears it, and any other op does nothing.
     */
    static void setEntityCollisionFlag(Actor actor, int op)
    {
        if (actor == null || actor.type != 4)
            return;
        if (actor.params[8] != 1)
            return;
        // Converts fixed-point position to pixels and then to cells; 50 pixels gives cell 2.
        int iy = GameCanvas.fromFixed(actor.posY) / 24;
        int ix = GameCanvas.fromFixed(actor.posX) / 24;
        if (iy < 0 || iy >= Sprite.layerInfo[0][2] || ix < 0 || ix >= Sprite.layerInfo[0][3])
            return;
        int idx = iy + Sprite.layerInfo[0][2] * ix;
        switch (op) {
            case 0: tileFlags[idx] = (byte)( tileFlags[idx] | 0x2); break;
            case 1: tileFlags[idx] = (byte)( tileFlags[idx] & ~0x2); break;
        }
    }

    /**
     * Sets bit 0x4 on every cell covered by the actor's first frame rectangle. Type 16 needs
     * params[1] nonzero and type 17 needs params[0] nonzero; types 6, 22 and 25 always qualify.
     */
    static void markEntityArea(Actor actor)
    {
        if (actor == null)
            return;
        if ((actor.type != 16 || actor.params[1] == 0)
                && (actor.type != 17 || actor.params[0] == 0)
                && actor.type != 6 && actor.type != 25 && actor.type != 22)
            return;
        switch (actor.type) {
            case 16: {
                if (actor.sprite.frameSet.rectCount(actor.params[0]) < 1)
                    return;
                actor.sprite.frameSet.collectRect(actor.params[0], 0, rectBuffer, 0);
                break;
            }
            case 25:
            case 17: {
                actor.sprite.frameSet.collectRect(actor.sprite.currentFrame(), 0, rectBuffer, 0);
                break;
            }
            case 6:  actor.sprite.frameSet.collectRects(actor.params[0], 0, 0, rectBuffer, 0, true); break;
            case 22: actor.sprite.frameSet.collectRect(actor.params[0], 0, rectBuffer, 0); break;
        }
        int x0 = rectBuffer[0];
        int y0 = rectBuffer[1];
        int x1 = rectBuffer[0] + rectBuffer[2];
        int y1 = rectBuffer[1] + rectBuffer[3];
        // An empty or inverted rectangle marks nothing.
        if (rectBuffer[2] <= 0 || rectBuffer[3] <= 0)
            return;
        // The rectangle is offset by the actor's pixel position and divided by 24. A rect at -10
        // with width 30 and an offset of 100 spans pixels 90 to 120, which is cells 3 to 5, both
        // inclusive.
        int x0i = (x0 + GameCanvas.fromFixed(actor.posY)) / 24;
        int y0i = (y0 + GameCanvas.fromFixed(actor.posX)) / 24;
        int x1i = (x1 + GameCanvas.fromFixed(actor.posY)) / 24;
        int y1i = (y1 + GameCanvas.fromFixed(actor.posX)) / 24;
        for (int cx = 0; cx < x1i - x0i + 1; ++cx) {
            for (int cy = 0; cy < y1i - y0i + 1; ++cy) {
                // Off-map cells are skipped one by one, so a rectangle partly off the map still
                // marks its in-map cells.
                if (x0i + cx < 0 || y0i + cy < 0 || x0i + cx >= Sprite.layerInfo[0][2] || y0i + cy >= Sprite.layerInfo[0][3])
                    continue;
                int idx = x0i + cx + Sprite.layerInfo[0][2] * (y0i + cy);
                tileFlags[idx] = (byte) (tileFlags[idx] | 0x4);
            }
        }
    }

    /**
     * Clears bit 0x4 over the same rectangle markEntityArea would use. Type 22 falls to default
     * and returns, so its marks are never cleared here, and a cell shared by two actors loses the
     * bit when either is cleared.
     */
    static void clearEntityArea(Actor actor)
    {
        if (actor == null)
            return;
        switch (actor.type) {
            case 16: {
                if (actor.sprite.frameSet.rectCount(actor.params[0]) < 1)
                    return;
                actor.sprite.frameSet.collectRect(actor.params[0], 0, rectBuffer, 0);
                break;
            }
            case 25:
            case 17: {
                actor.sprite.frameSet.collectRect(actor.sprite.currentFrame(), 0, rectBuffer, 0);
                break;
            }
            case 6: actor.sprite.frameSet.collectRects(actor.params[0], 0, 0, rectBuffer, 0, true); break;
            default: return;
        }
        int x0 = rectBuffer[0];
        int y0 = rectBuffer[1];
        int x1 = rectBuffer[0] + rectBuffer[2];
        int y1 = rectBuffer[1] + rectBuffer[3];
        if (rectBuffer[2] <= 0 || rectBuffer[3] <= 0)
            return;
        int x0i = (x0 + GameCanvas.fromFixed(actor.posY)) / 24;
        int y0i = (y0 + GameCanvas.fromFixed(actor.posX)) / 24;
        int x1i = (x1 + GameCanvas.fromFixed(actor.posY)) / 24;
        int y1i = (y1 + GameCanvas.fromFixed(actor.posX)) / 24;
        for (int cx = 0; cx < x1i - x0i + 1; ++cx) {
            for (int cy = 0; cy < y1i - y0i + 1; ++cy) {
                if (x0i + cx < 0 || y0i + cy < 0 || x0i + cx >= Sprite.layerInfo[0][2] || y0i + cy >= Sprite.layerInfo[0][3])
                    continue;
                int idx = x0i + cx + Sprite.layerInfo[0][2] * (y0i + cy);
                tileFlags[idx] = (byte) (tileFlags[idx] & ~0x4);
            }
        }
    }

    /**
     * rect holds the corners x1, y1, x2, y2 in screen pixels, not width and height.
     */
    public static boolean checkRectCollision(int[] rect, boolean force)
    {
        return drawTilesInRect(rect[0], rect[1], rect[2], rect[3], force);
    }

    /**
     * Repaints the map tiles under a screen rectangle and returns true when a tile in its bottom
     * cell row was painted, also setting Actor.blocked then.
     */
    private static boolean drawTilesInRect(int x1, int y1, int x2, int y2, boolean force)
    {
        int scrollX = Sprite.layerInfo[0][13];
        int scrollY = Sprite.layerOffsetY(0);
        int ix1 = (x1 + scrollX) / 24;
        int iy1 = (y1 + scrollY) / 24;
        int ix2 = (x2 + scrollX) / 24;
        int iy2 = (y2 + scrollY) / 24;
        // Clamps each cell index to 0 .. size - 1: with width 40, a pixel of 1000 gives 41, which
        // becomes 39, and -30 gives -1, which becomes 0.
        int cx0 = 0 > (Sprite.layerInfo[0][2] - 1 < ix1 ? Sprite.layerInfo[0][2] - 1 : ix1) ? 0 : (Sprite.layerInfo[0][2] - 1 < ix1 ? Sprite.layerInfo[0][2] - 1 : ix1);
        int cy0 = 0 > (Sprite.layerInfo[0][3] - 1 < iy1 ? Sprite.layerInfo[0][3] - 1 : iy1) ? 0 : (Sprite.layerInfo[0][3] - 1 < iy1 ? Sprite.layerInfo[0][3] - 1 : iy1);
        int cx1 = 0 > (Sprite.layerInfo[0][2] - 1 < ix2 ? Sprite.layerInfo[0][2] - 1 : ix2) ? 0 : (Sprite.layerInfo[0][2] - 1 < ix2 ? Sprite.layerInfo[0][2] - 1 : ix2);
        int cy1 = 0 > (Sprite.layerInfo[0][3] - 1 < iy2 ? Sprite.layerInfo[0][3] - 1 : iy2) ? 0 : (Sprite.layerInfo[0][3] - 1 < iy2 ? Sprite.layerInfo[0][3] - 1 : iy2);
        int tileOrient, orientation0;
        int mapW = Sprite.layerInfo[0][2];
        boolean redraw = false;

        // In forced mode every tile in the range is painted, but only if a type 19 actor's area
        // qualifies; with none, nothing is drawn and false is returned.
        if (force) {
            // narrow the area to the first type-19 actor it overlaps
            for (Actor actor = Actor.actorList[1]; ; actor = actor.nextActor) {
                if (actor == null)
                    return false;
                if (actor.type != 19)
                    continue;

                int tileX1 = (actor.baseX + scrollX) / 24;
                int tileY1 = (actor.altitude + scrollY) / 24;
                int tileX2 = (actor.baseX + actor.params[0] + scrollX) / 24;
                int tileY2 = (actor.altitude + actor.params[1] + scrollY) / 24;
                int ax0 = 0 > (Sprite.layerInfo[0][2] - 1 < tileX1 ? Sprite.layerInfo[0][2] - 1 : tileX1) ? 0
                        : (Sprite.layerInfo[0][2] - 1 < tileX1 ? Sprite.layerInfo[0][2] - 1 : tileX1);
                int ay0 = 0 > (Sprite.layerInfo[0][3] - 1 < tileY1 ? Sprite.layerInfo[0][3] - 1 : tileY1) ? 0
                        : (Sprite.layerInfo[0][3] - 1 < tileY1 ? Sprite.layerInfo[0][3] - 1 : tileY1);
                int ax1 = 0 > (Sprite.layerInfo[0][2] - 1 < tileX2 ? Sprite.layerInfo[0][2] - 1 : tileX2) ? 0
                        : (Sprite.layerInfo[0][2] - 1 < tileX2 ? Sprite.layerInfo[0][2] - 1 : tileX2);
                int ay1 = 0 > (Sprite.layerInfo[0][3] - 1 < tileY2 ? Sprite.layerInfo[0][3] - 1 : tileY2) ? 0
                        : (Sprite.layerInfo[0][3] - 1 < tileY2 ? Sprite.layerInfo[0][3] - 1 : tileY2);

                // The actor qualifies only if it overlaps the range and its area reaches at least
                // one row below the range's bottom row; the range is then cut to the overlap.
                if (cx0 > ax1 || cx1 < ax0 || cy0 > ay1 || cy1 < ay0 || cy1 > ay1 - 1)
                    continue;

                cx0 = cx0 > ax0 ? cx0 : ax0;
                cx1 = cx1 < ax1 ? cx1 : ax1;
                cy0 = cy0 > ay0 ? cy0 : ay0;
                cy1 = cy1 < ay1 ? cy1 : ay1;

                break;
            }
        }
        for (int iy = cy0; iy <= cy1; ++iy) {
            // Row-major walk; mapIdx starts at the row's first column and steps by one per column.
            int mapIdx = cx0 + iy * mapW;
            for (int ix = cx0; ix <= cx1; ++ix) {
                int dy1 = 0, dx1 = 0;
                int dy2 = 0, dx2 = 0;
                tileOrient = Sprite.cellValue(0, ix, iy);
                orientation0 = 0;
                if (hasOverlay)
                    orientation0 = Sprite.cellValue(1, ix, iy);

                // Bits 1 and 2 of the cell value shift the draw position by one cell in x and y,
                // and the value is also passed to paint as the orientation.
                if ((tileOrient & 1) != 0)
                    dx1 = 24;
                if ((tileOrient & 2) != 0)
                    dy1 = 24;
                if ((orientation0 & 1) != 0)
                    dx2 = 24;
                if ((orientation0 & 2) != 0)
                    dy2 = 24;
                if (mapIdx > tileFlags.length)
                    return false;

                // Only cells marked 0x8 are repainted unless forced, and only bottom-row hits make
                // the result true.
                if ((tileFlags[mapIdx] & 0x8) != 0 || force) {
                    if (iy == cy1) {
                        redraw = true;
                        Actor.blocked = true;
                    }
                    try {
                        tileSetA.paint(GameCanvas.screenGraphics, Sprite.tileAt(0, ix, iy),
                                ix * 24 - scrollX + dx1,
                                iy * 24 - scrollY + dy1, tileOrient, 0, 0);
                    } catch (Exception ignore) {
                        // hier sind absichtlich alle Fehler zu ignorieren
                    }
                }
                // Layer 1 is painted the same way, using its own flags and orientation, and only
                // when hasOverlay is set.
                if (hasOverlay && ((effectFlags[mapIdx] & 0x8) != 0 || force)) {
                    if (iy == cy1) {
                        redraw = true;
                        Actor.blocked = true;
                    }
                    try {
                        tileSetB.paint(GameCanvas.screenGraphics, Sprite.tileAt(1, ix, iy),
                                ix * 24 - scrollX + dx2,
                                iy * 24 - scrollY + dy2, orientation0, 0, 0);
                    } catch (Exception ignore) {
                        // hier sind absichtlich alle Fehler zu ignorieren
                    }
                }
                ++mapIdx;
            }
        }
        return redraw;
    }

    /**
     * Frees all 50 slots by setting their lifetime to -1; the rows must already exist.
     */
    public static final void clearEffectSlots()
    {
        for (int i = 0; i < 50; ++i)
            cellStates[i][9] = -1;
    }

    private static void spawnEffect(int typeId, int spriteId, int srcX, int srcY, int fixedX, int fixedY, int lifetime, int gravity, int flags, int targetX, int targetY)
    {
        int slot = -1;
        // Takes the highest-index free slot because the loop does not stop at the first one; when
        // all 50 are busy the effect is dropped silently.
        for (int i = 0; i < 50; ++i) {
            if (cellStates[i][9] <= 0)
                slot = i;
        }
        if (slot == -1)
            return;

        int[] slotData = cellStates[slot];
        slotData[0] = typeId;
        slotData[1] = spriteId;
        slotData[2] = 0;
        // Positions are shifted left by 8, so srcX 10 is stored as 2560; slots 5/6 start equal to
        // the position so the first step has a valid previous point.
        slotData[3] = srcX << 8;
        slotData[4] = srcY << 8;
        slotData[5] = slotData[3];
        slotData[6] = slotData[4];
        // Velocity and gravity are converted the same way, shifted left by 8 and then divided by
        // 1000 through GameCanvas.divide.
        slotData[7] = GameCanvas.divide(fixedX << 8, 1000);
        slotData[8] = GameCanvas.divide(fixedY << 8, 1000);
        slotData[9] = lifetime;
        slotData[10] = GameCanvas.divide(gravity << 8, 1000);
        slotData[11] = -1;
        slotData[12] = -1;
        slotData[13] = -1;
        slotData[14] = 0;
    }

    /**
     * Advances all live effects. While paused it returns true without moving anything.
     */
    private static boolean updateEffects()
    {
        if (GameCanvas.paused)
            return true;
        boolean active = false;
        for (int i = 0; i < 50; ++i) {
            int[] slot = cellStates[i];
            if (slot[9] <= 0)
                continue;
            // Frame time is capped at 250, so a long stall runs at most 250 / Physics.timeStep
            // fixed steps.
            slot[14] += GameCanvas.frameDelta > 250 ? 250 : GameCanvas.frameDelta;
            while (slot[14] >= Physics.timeStep) {
                slot[14] -= Physics.timeStep;
                if (slot[9] > 0)
                    slot[9] -= Physics.timeStep;
                // Saves the previous position before this step's move.
                slot[5] = slot[3];
                slot[6] = slot[4];
                int deltaX = slot[11] - slot[3];
                int deltaY = slot[12] - slot[4];
                int _deltaX = slot[11] - slot[5];
                int _deltaY = slot[12] - slot[6];
                int distance = GameCanvas.length(deltaX, deltaY);
                // Once a target is set and the delay has run out, the effect homes: it adjusts
                // velocity while farther than Physics.arriveDistance and dies on arrival.
                if (slot[11] != -1 && slot[13] <= 0) {
                    if (distance > Physics.arriveDistance) {
                        int xChange = GameCanvas.divide(GameCanvas.multiply(deltaX, GameCanvas.divide(_deltaX - deltaX, _deltaX) < 0 ? -GameCanvas.divide(_deltaX - deltaX, _deltaX) : GameCanvas.divide(_deltaX - deltaX, _deltaX)), 1000);
                        int yChange = GameCanvas.divide(GameCanvas.multiply(deltaY, GameCanvas.divide(_deltaY - deltaY, _deltaY) < 0 ? -GameCanvas.divide(_deltaY - deltaY, _deltaY) : GameCanvas.divide(_deltaY - deltaY, _deltaY)), 1000);
                        slot[7] += xChange;
                        slot[8] += yChange;
                    } else {
                        slot[9] = -1;
                    }
                } else {
                    // While the delay is still running, gravity accumulates in the y velocity. The
                    // step where the delay reaches zero instead aims the velocity at the target.
                    slot[13] -= Physics.timeStep;
                    if (slot[11] != -1 && slot[13] <= 0) {
                        slot[7] = GameCanvas.divide(_deltaX, 1000);
                        slot[8] = GameCanvas.divide(_deltaY, 1000);
                    } else {
                        slot[8] += GameCanvas.multiply(slot[10], Physics.timeStep);
                    }
                }
                slot[3] += GameCanvas.multiply(slot[7], Physics.timeStep);
                slot[4] += GameCanvas.multiply(slot[8], Physics.timeStep);
            }
            // True for any slot that was live at the start, even if it expired during this update.
            active = true;
        }
        return active;
    }

    private static void drawEffects()
    {
        for (int i = 0; i < 50; ++i) {
            int[] slot = cellStates[i];
            if (slot[9] <= 0)
                continue;
            // Paints frame slot[2], wrapped by the sequence length, at the pixel position.
            sprites[slot[0]].paintSequence(
                    GameCanvas.screenGraphics, slot[1], slot[2] % sprites[slot[0]].sequenceLength(slot[1]), GameCanvas.fromFixed(
                            slot[3]), GameCanvas.fromFixed(slot[4]), 0, 0, 0);
            // The frame counter stands still while paused or while actionLatch is set, so frozen
            // effects keep their frame.
            if (GameCanvas.paused || actionLatch)
                continue;
            slot[2]++;
        }
    }
}
