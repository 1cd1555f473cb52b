/*
 * Builds a per-tile collision buffer for a two-layer 16-pixel tile map, redraws tiles that must
 * appear over other drawing, runs a pool of 50 timed sprite effects, and loads or frees sprite
 * groups on demand. buildCollisionMap must run once the map and the nibble tables are loaded; it
 * fills saveBuffer and auxBytes, which isBlocked, setWallFlag, markCollision, clearCollision and
 * drawTilesInRect then read and change. addSprite fills the effect pool, updateSprites steps it
 * each frame and drawSprites paints it into screenGraphics. toggleLayer loads or frees sprites by
 * comparing requested bits in bitFlags with loaded bits in activeFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method works on one shared map, one collision buffer, one effect
 * pool and one sprite table.
 */
public final class GameCanvas extends Canvas
  implements Runnable, GameConstants {
  private static int[][] tileMap;
  private static String[] labels;
  /**
   * Per-tile collision flags, row-major with the map width as stride: 0x1 solid terrain, 0x2 set
   * by setWallFlag, 0x4 covered by an actor's bounds, 0x8 layer-0 tile drawn over other drawing.
   * Aliased to animData3 by buildCollisionMap.
   */
  private static byte[] packedTable;
  private static int[] coordX;
  private static Image backgroundImage;
  private static Image overlayImage;
  public static Actor playerActor;
  private static String statusText;
  private static byte[] saveBuffer;
  private static byte[] animData3;
  /**
   * Layer-1 counterpart of saveBuffer's 0x8 bit, aliased to compressedData; only read when
   * hasSecondLayer is set.
   */
  private static byte[] auxBytes;
  private static byte[] compressedData;
  /**
   * Effect pool of 50 slots: [0] sheet index into sprites2, [1] animation, [2] frame counter,
   * [3],[4] position and [5],[6] previous position in 8.8 fixed point, [7],[8] velocity, [9]
   * remaining life (a slot is free when this is 0 or less), [10] vertical acceleration, [11],[12]
   * target (-1 for none), [13] delay, [14] time accumulator.
   */
  private static int[][] dialogTable;
  /**
   * Sprite groups that are requested, one bit per group number given to toggleLayer; activeFlags
   * holds the groups whose sprites are currently loaded.
   */
  private static int bitFlags;
  private static int activeFlags;
  public static int bonusTimer2;
  public static boolean gameOver;
  static Actor playerUnit;
  private static Image[] iconImages;
  private static boolean isFacingRight;
  private static Widget cursorWidget;
  private static boolean finished;
  private static Node[] hudItems;
  public static String errorLog;
  private static boolean hintShown;
  private static byte[] nibbles;
  private static byte[] expandedNibbles;
  public static Sprite[] sprites2;
  private static Sprite fontSheet;
  private static Sprite enemyImage;
  private static boolean hasSecondLayer;
  /**
   * Scratch array filled by fillBounds with x offset, y offset, width and height; shared, so
   * markCollision and clearCollision each use it for one call at a time.
   */
  private static int[] boundsBuffer;
  public static int chapterOffset;
  public static final int[] gridSizes;
  public static Graphics screenGraphics = null;
  private static boolean debug;
  static int frameDelta;
  /**
   * 1.0 and 0.5 in the 8.8 fixed-point format used by positions; fixedHalf rounds the squared
   * distance in updateSprites.
   */
  private static int fixedOne = 256;
  private static int fixedHalf = 256 >> 1;

  private static void unpackNibbles(byte[] paramArrayOfByte)
  {
    // Each input byte yields two entries, high nibble first. For example 0x3A gives 3 then 10.
    // Masking after the shift drops the sign bits a negative byte would carry.
    expandedNibbles = new byte[paramArrayOfByte.length << 1];
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      expandedNibbles[(i << 1)] = ((byte)(paramArrayOfByte[i] >> 4 & 0xF));
      expandedNibbles[((i << 1) + 1)] = ((byte)(paramArrayOfByte[i] & 0xF));
    }
  }

  private static void buildCollisionMap()
  {
    // Map width and height in tiles; the arrays get one spare row and column, but cells are
    // indexed m * width + k.
    int i = Widget.mapData[0][2];
    int j = Widget.mapData[0][3];
    animData3 = new byte[(j + 1) * (i + 1)];
    compressedData = new byte[(j + 1) * (i + 1)];
    for (int k = 0; k < i; k++) {
      for (int m = 0; m < j; m++) {
        int n = Widget.tileAt(0, k, m);
        // Layer-0 tiles keep their whole mapped flag (0, 1, 8 or 9), so a single cell can be both
        // solid and drawn over.
        animData3[(m * i + k)] = ((byte)(n >= 255 ? 0 : n >= 65535 ? 0 : mapTileFlag(nibbles[n])));
        if ((gridSizes[chapterOffset] == 2) && ((n = Widget.tileAt(1, k, m)) < 255)) {
          if (n >= 65535) {
            animData3[(m * i + k)] = 0;
            compressedData[(m * i + k)] = 0;
          } else {
            // Layer-1 tiles are mapped through expandedNibbles and split: the solid bit joins the
            // main buffer, the draw-over bit goes to the aux buffer.
            int i1 = mapTileFlag(expandedNibbles[n]);
            if ((i1 == 1) || (i1 == 9)) animData3[(m * i + k)] = ((byte)(animData3[(m * i + k)] | 0x1));
            if ((i1 == 8) || (i1 == 9)) compressedData[(m * i + k)] = ((byte)(compressedData[(m * i + k)] | 0x8));
          }
        }
      }
    }
    // Aliases, not copies, so later writes through saveBuffer also change animData3.
    saveBuffer = animData3;
    auxBytes = compressedData;
  }

  private static byte mapTileFlag(int paramInt) {
    // Maps a tile code to collision bits: 0xC/0xD give solid (1), 0x4/0x5 give draw-over (8), 0x8
    // falls out of the switch to both (9), and every other code gives 0.
    switch (paramInt)
    {
    case 0x0:
    default:
      return 0;
    case 0xC:
    case 0xD:
      return 1;
    case 0x4:
    case 0x5:
      return 8;
    case 0x8:
    }
    return 9;
  }

  static boolean isBlocked(int paramInt1, int paramInt2)
  {
    // Cells on or beyond the map edge, including row and column 0, count as blocked, so movement
    // never reaches the border.
    if ((paramInt1 <= 0) || (paramInt1 >= Widget.mapData[0][2]) || (paramInt2 <= 0) || (paramInt2 >= Widget.mapData[0][3])) return true;
    if ((paramInt1 >= Widget.mapData[0][2]) || (paramInt1 < 0) || (paramInt2 >= Widget.mapData[0][3]) || (paramInt2 < 0)) return false;
    int i = paramInt1 + Widget.mapData[0][2] * paramInt2;
    // Any of solid, the setWallFlag bit or actor occupancy (0x1 | 0x2 | 0x4) blocks the cell; the
    // draw-over bit 0x8 does not.
    return (saveBuffer[i] & 0x7) != 0;
  }

  static void setWallFlag(Actor paramActor, int paramInt)
  {
    if (paramActor == null) return;
    // Only kind-4 actors with params[8] equal to 1 affect the wall bit.
    if ((paramActor.kind != 4) || (paramActor.params[8] != 1)) return;
    int i = fixedToInt(paramActor.posX) / 16;
    int j = fixedToInt(paramActor.posY) / 16;
    if (i < 0) return;
    if (i >= Widget.mapData[0][2]) return;
    if (j < 0) return;
    if (j >= Widget.mapData[0][3]) return;
    int k = i + Widget.mapData[0][2] * j;
    // Mode 0 sets bit 0x2 in the actor's cell and mode 1 clears it; any other mode changes
    // nothing.
    switch (paramInt)
    {
    case 1:
      saveBuffer[k] = ((byte)(saveBuffer[k] & 0xFFFFFFFD));
      return;
    case 0:
      saveBuffer[k] = ((byte)(saveBuffer[k] | 0x2));
    }
  }

  static void markCollision(Actor paramActor)
  {
    if (paramActor == null) return;
    // Accepts kind 16 with params[1] nonzero, kind 17 with params[0] nonzero, and kinds 6, 25 and
    // 22; all others return without marking.
    if (((paramActor.kind != 16) || (paramActor.params[1] == 0)) && ((paramActor.kind != 17) || (paramActor.params[0] == 0)) && (paramActor.kind != 6) && (paramActor.kind != 25) && (paramActor.kind != 22)) return;
    switch (paramActor.kind)
    {
    case 16:
      if (paramActor.widget.packedData.countOf(paramActor.params[0]) < 1) return;
      paramActor.widget.packedData.fillBounds(paramActor.params[0], 0, boundsBuffer, 0);
      break;
    case 17:
    case 25:
      paramActor.widget.packedData.fillBounds(paramActor.widget.currentIndex(), 0, boundsBuffer, 0);
      break;
    case 6:
      paramActor.widget.packedData.fillBounds(paramActor.params[0], 0, 0, boundsBuffer, 0, true);
      break;
    case 22:
      paramActor.widget.packedData.fillBounds(paramActor.params[0], 0, boundsBuffer, 0);
    }

    int i = boundsBuffer[0];
    int j = boundsBuffer[1];
    int k = boundsBuffer[0] + boundsBuffer[2];
    int m = boundsBuffer[1] + boundsBuffer[3];
    // An empty or inverted box marks nothing. The tile range includes both edges: with posX 40, x
    // offset -8 and width 16, columns (40-8)/16 = 2 through (40+8)/16 = 3 are marked.
    if ((boundsBuffer[2] <= 0) || (boundsBuffer[3] <= 0)) return;
    int n = (fixedToInt(paramActor.posX) + i) / 16;
    int i1 = (fixedToInt(paramActor.posY) + j) / 16;
    int i2 = (fixedToInt(paramActor.posX) + k) / 16;
    int i3 = (fixedToInt(paramActor.posY) + m) / 16;
    for (int i4 = 0; i4 < i2 - n + 1; i4++)
      for (int i5 = 0; i5 < i3 - i1 + 1; i5++) {
        // Tiles outside the map are skipped one by one, so a box hanging over the edge still marks
        // its in-map part.
        if (n + i4 < 0) {
        } else if (i1 + i5 < 0) {
        } else if (n + i4 >= Widget.mapData[0][2]) {
        } else if (i1 + i5 >= Widget.mapData[0][3]) {
        } else {
          int i6 = n + i4 + Widget.mapData[0][2] * (i1 + i5);
          saveBuffer[i6] |= 4;
        }
      }
  }

  static void clearCollision(Actor paramActor)
  {
    if (paramActor == null) return;
    // Only kinds 16, 17, 25 and 6 are cleared, with the same bounds as markCollision; other kinds
    // return at once.
    switch (paramActor.kind)
    {
    default:
      return;
    case 16:
      if (paramActor.widget.packedData.countOf(paramActor.params[0]) < 1) return;
      paramActor.widget.packedData.fillBounds(paramActor.params[0], 0, boundsBuffer, 0);
      break;
    case 17:
    case 25:
      paramActor.widget.packedData.fillBounds(paramActor.widget.currentIndex(), 0, boundsBuffer, 0);
      break;
    case 6:
      paramActor.widget.packedData.fillBounds(paramActor.params[0], 0, 0, boundsBuffer, 0, true);
    }

    int i = boundsBuffer[0];
    int j = boundsBuffer[1];
    int k = boundsBuffer[0] + boundsBuffer[2];
    int m = boundsBuffer[1] + boundsBuffer[3];
    if ((boundsBuffer[2] <= 0) || (boundsBuffer[3] <= 0)) return;
    int n = (fixedToInt(paramActor.posX) + i) / 16;
    int i1 = (fixedToInt(paramActor.posY) + j) / 16;
    int i2 = (fixedToInt(paramActor.posX) + k) / 16;
    int i3 = (fixedToInt(paramActor.posY) + m) / 16;
    for (int i4 = 0; i4 < i2 - n + 1; i4++)
      for (int i5 = 0; i5 < i3 - i1 + 1; i5++) {
        if (n + i4 < 0) {
        } else if (i1 + i5 < 0) {
        } else if (n + i4 >= Widget.mapData[0][2]) {
        } else if (i1 + i5 >= Widget.mapData[0][3]) {
        } else {
          int i6 = n + i4 + Widget.mapData[0][2] * (i1 + i5);
          // -5 is ~4, so only the occupancy bit is removed and solid or wall bits stay.
          saveBuffer[i6] &= -5;
        }
      }
  }

  public static boolean checkCollision(int[] paramArrayOfInt, boolean paramBoolean)
  {
    // The array holds left, top, right and bottom screen coordinates; the result is true when a
    // tile in the bottom row of the area was redrawn.
    return drawTilesInRect(paramArrayOfInt[0], paramArrayOfInt[1], paramArrayOfInt[2], paramArrayOfInt[3], paramBoolean);
  }

  private static boolean drawTilesInRect(int x1, int y1, int x2, int y2, boolean paramBoolean)
  {
    boolean bool1 = false;
    // Camera offsets turn screen pixels into map pixels before the shift by 4 turns them into tile
    // indices.
    int i4 = Widget.mapData[0][13];
    int i5 = Widget.scrollOffset(0);
    int i6 = x1 + i4 >> 4;
    int i7 = y1 + i5 >> 4;
    int i8 = x2 + i4 >> 4;
    int i9 = y2 + i5 >> 4;
    // Each tile index is clamped to 0..width-1 or 0..height-1, so rectangles partly off the map
    // still give a valid range.
    i6 = 0 > (Widget.mapData[0][2] - 1 < i6 ? Widget.mapData[0][2] - 1 : i6) ? 0 : Widget.mapData[0][2] - 1 < i6 ? Widget.mapData[0][2] - 1 : i6;
    i7 = 0 > (Widget.mapData[0][3] - 1 < i7 ? Widget.mapData[0][3] - 1 : i7) ? 0 : Widget.mapData[0][3] - 1 < i7 ? Widget.mapData[0][3] - 1 : i7;
    i8 = 0 > (Widget.mapData[0][2] - 1 < i8 ? Widget.mapData[0][2] - 1 : i8) ? 0 : Widget.mapData[0][2] - 1 < i8 ? Widget.mapData[0][2] - 1 : i8;
    i9 = 0 > (Widget.mapData[0][3] - 1 < i9 ? Widget.mapData[0][3] - 1 : i9) ? 0 : Widget.mapData[0][3] - 1 < i9 ? Widget.mapData[0][3] - 1 : i9;
    int i10 = Widget.mapData[0][2];
    // In forced mode the rectangle is clipped to the first kind-19 actor, taken in list order from
    // actorList[1], whose area (x, y, params[0] wide, params[1] high) overlaps it; with no such
    // actor nothing is drawn and false is returned.
    if (paramBoolean) {
      Actor localActor = Actor.actorList[1];
      while (localActor != null) {
        if (localActor.kind != 19)
          localActor = localActor.next;
        else {
          int i11 = localActor.x + i4 >> 4;
          int i12 = localActor.y + i5 >> 4;
          int i13 = localActor.x + localActor.params[0] + i4 >> 4;
          int i14 = localActor.y + localActor.params[1] + i5 >> 4;
          i11 = 0 > (Widget.mapData[0][2] - 1 < i11 ? Widget.mapData[0][2] - 1 : i11) ? 0 : Widget.mapData[0][2] - 1 < i11 ? Widget.mapData[0][2] - 1 : i11;
          i12 = 0 > (Widget.mapData[0][3] - 1 < i12 ? Widget.mapData[0][3] - 1 : i12) ? 0 : Widget.mapData[0][3] - 1 < i12 ? Widget.mapData[0][3] - 1 : i12;
          i13 = 0 > (Widget.mapData[0][2] - 1 < i13 ? Widget.mapData[0][2] - 1 : i13) ? 0 : Widget.mapData[0][2] - 1 < i13 ? Widget.mapData[0][2] - 1 : i13;
          i14 = 0 > (Widget.mapData[0][3] - 1 < i14 ? Widget.mapData[0][3] - 1 : i14) ? 0 : Widget.mapData[0][3] - 1 < i14 ? Widget.mapData[0][3] - 1 : i14;
          // skip areas that do not overlap the requested rectangle
          if ((i6 > i13) || (i8 < i11) || (i7 > i14) || (i9 < i12) || (i9 > i14 - 1)) {
            localActor = localActor.next;
            continue;
          }
          i6 = i6 > i11 ? i6 : i11;
          i8 = i8 < i13 ? i8 : i13;
          i7 = i7 > i12 ? i7 : i12;
          i9 = i9 < i14 ? i9 : i14;
          break;
        }
      }
      if (localActor == null) return false;
    }
    int i = i6 + i7 * i10;
    for (int j = i7; j <= i9; j++) {
      int n = i6;
      int i1 = i8;
      int i2 = i;
      for (int k = n; k <= i1; k++) {
        int m = 0;
        int i3 = 0;
        int i16 = 0;
        int i17 = 0;
        int i18 = 0;
        int i20 = 0;
        // Bit 0x1 of a tile's flags moves its draw x by one tile and bit 0x2 moves draw y; the
        // same flags are passed on to paint.
        i18 = Widget.flagAt(0, k, j);
        if (hasSecondLayer)
          i20 = Widget.flagAt(1, k, j);
        if ((i18 & 0x1) != 0)
          i16 = 16;
        if ((i18 & 0x2) != 0)
          m = 16;
        if ((i20 & 0x1) != 0)
          i17 = 16;
        if ((i20 & 0x2) != 0)
          i3 = 16;
        if (i2 > saveBuffer.length) return false;
        // Outside forced mode, only tiles flagged draw-over are repainted; forced mode repaints
        // every tile in the range.
        if (((saveBuffer[i2] & 0x8) != 0) || (paramBoolean))
        {
          // A repaint in the last row sets Actor.redrawPending and the return value.
          if (j == i9) {
            Actor.redrawPending = true;

            bool1 = true;
          }
          try
          {
            // Errors from paint are caught, so one bad tile does not stop the rest of the area.
            fontSheet.paint(screenGraphics, Widget.tileAt(0, k, j), (k << 4) - i4 + i16, (j << 4) - i5 + m, i18, 0, 0);
          }
          catch (Exception localException1) {
          }
        }
        if ((hasSecondLayer) && (((auxBytes[i2] & 0x8) != 0) || (paramBoolean)))
        {
          if (j == i9) {
            Actor.redrawPending = true;

            bool1 = true;
          }
          try
          {
            enemyImage.paint(screenGraphics, Widget.tileAt(1, k, j), (k << 4) - i4 + i17, (j << 4) - i5 + i3, i20, 0, 0);
          }
          catch (Exception localException2) {
          }
        }
        i2++;
      }
      // i moves to the start of the next row; i2 steps along the row in step with k.
      i += i10;
    }
    return bool1;
  }

  public static final void clearSprites()
  {
    // Marking every slot's life as -1 frees the whole effect pool.
    for (int i = 0; i < 50; i++)
      dialogTable[i][9] = -1;
  }

  private static void addSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, int paramInt11)
  {
    int i = -1;
    // The loop does not stop at the first free slot, so the highest-numbered free slot is used;
    // when all 50 are live the effect is dropped.
    for (int j = 0; j < 50; j++) {
      if (dialogTable[j][9] <= 0)
        i = j;
    }
    if (i == -1)
      return;
    int[] arrayOfInt = dialogTable[i];
    arrayOfInt[0] = paramInt1;
    arrayOfInt[1] = paramInt2;
    arrayOfInt[2] = 0;
    // Pixel positions become 8.8 fixed point, e.g. 10 becomes 2560.
    arrayOfInt[3] = (paramInt3 << 8);
    arrayOfInt[4] = (paramInt4 << 8);
    arrayOfInt[5] = arrayOfInt[3];
    arrayOfInt[6] = arrayOfInt[4];
    // Velocities and acceleration go through fixedDivide of the 8.8 value by 1000.
    arrayOfInt[7] = fixedDivide(paramInt5 << 8, 1000);
    arrayOfInt[8] = fixedDivide(paramInt6 << 8, 1000);
    arrayOfInt[9] = paramInt7;
    arrayOfInt[10] = fixedDivide(paramInt8 << 8, 1000);
    // No target and no delay, so updateSprites applies only acceleration until a target is set.
    arrayOfInt[11] = -1;
    arrayOfInt[12] = -1;
    arrayOfInt[13] = -1;
    arrayOfInt[14] = 0;
  }

  private static boolean updateSprites()
  {
    // Debug mode freezes every effect and reports activity.
    if (debug) return true;

    boolean bool1 = false;
    for (int i = 0; i < 50; i++) {
      int[] arrayOfInt = dialogTable[i];
      if (arrayOfInt[9] <= 0) continue;

      // Elapsed time is capped at 250 per frame, so a long stall cannot run an unbounded number of
      // steps; the remainder carries to the next frame.
      arrayOfInt[14] += (frameDelta > 250 ? 250 : frameDelta);

      // Each fixed Timing.step advances life, velocity and position once, keeping motion
      // independent of the frame rate.
      while (arrayOfInt[14] >= Timing.step)
      {
        arrayOfInt[14] -= Timing.step;
        if (arrayOfInt[9] > 0) {
          arrayOfInt[9] -= Timing.step;
        }

        arrayOfInt[5] = arrayOfInt[3];
        arrayOfInt[6] = arrayOfInt[4];

        int i1 = arrayOfInt[11] - arrayOfInt[3];
        int i2 = arrayOfInt[12] - arrayOfInt[4];
        int i3 = arrayOfInt[11] - arrayOfInt[5];
        int i4 = arrayOfInt[12] - arrayOfInt[6];

        // The squared distance in 8.8 units is shifted back to 8.8 scale, with fixedHalf rounding
        // it.
        long l = ((long)i1 * i1 + (long)i2 * i2 + fixedHalf) >> 8;

        // fixed-point square root of the squared distance to the target
        int m;
        // 0 and fixedOne are their own roots and skip the loop; values past int range use the long
        // loop below.
        if ((l == 0L) || (l == fixedOne)) {
          m = (int)l;
        } else if (l < 2147483647L) {
          int n = (int)l;
          if ((n == 0) || (n == fixedOne)) {
            m = n;
          } else {
            long rem = n;
            long root = 0L;
            for (long bit = 1 << 30; bit >= 256L; bit >>= 1) {
              long trial = root + bit;
              if (rem >= trial) {
                rem -= trial;
                root = trial + bit;
              }
              rem <<= 1;
            }
            m = (int)(root >> 12);
          }
        } else {
          int shift = 22;
          int bit = 1073741824;
          int root = 0;
          long rem = l;
          do {
            long trial = (long)(root + root + bit) << shift;
            if (rem >= trial) {
              root += bit;
              rem -= trial;
            }
            bit >>= 1;
          } while (shift-- >= 0);
          m = root;
        }

        // With a target and no delay left, velocity is steered until the distance falls to
        // Timing.limit or below, and then the effect ends.
        if ((arrayOfInt[11] != -1) && (arrayOfInt[13] <= 0)) {
          if (m > Timing.limit)
          {
            int i5 = fixedDivide(fixedMultiply(i1, (fixedDivide(i3 - i1, i3) < 0 ? -fixedDivide(i3 - i1, i3) : fixedDivide(i3 - i1, i3))), 1000);
            int i6 = fixedDivide(fixedMultiply(i2, (fixedDivide(i4 - i2, i4) < 0 ? -fixedDivide(i4 - i2, i4) : fixedDivide(i4 - i2, i4))), 1000);
            arrayOfInt[7] += i5;
            arrayOfInt[8] += i6;
          } else {
            arrayOfInt[9] = -1;
          }
        } else {
          // Otherwise the delay counts down; when it expires with a target set, velocity is set
          // from the offset to the target, and before that acceleration is added to vertical
          // velocity.
          arrayOfInt[13] -= Timing.step;
          if ((arrayOfInt[11] != -1) && (arrayOfInt[13] <= 0))
          {
            arrayOfInt[7] = fixedDivide(i3, 1000);
            arrayOfInt[8] = fixedDivide(i4, 1000);
          } else {
            arrayOfInt[8] += fixedMultiply(arrayOfInt[10], Timing.step);
          }
        }
        arrayOfInt[3] += fixedMultiply(arrayOfInt[7], Timing.step);

        arrayOfInt[4] += fixedMultiply(arrayOfInt[8], Timing.step);
      }
      // True whenever a slot was live at the start of this call, even if it expired during the
      // steps.
      bool1 = true;
    }
    return bool1;
  }

  private static void drawSprites()
  {
    for (int i = 0; i < 50; i++) {
      int[] arrayOfInt = dialogTable[i];
      if (arrayOfInt[9] <= 0) continue;
      // The frame counter is wrapped by the animation's frame count, so it can grow without bound.
      sprites2[arrayOfInt[0]].paint(screenGraphics, arrayOfInt[1], arrayOfInt[2] % sprites2[arrayOfInt[0]].frameCount(arrayOfInt[1]), fixedToInt(arrayOfInt[3]), fixedToInt(arrayOfInt[4]), 0, 0, 0);

      // The counter advances once per draw, not per time step, and stays paused in debug mode or
      // while hintShown is set.
      if ((debug) || (hintShown)) continue;
      arrayOfInt[2] += 1;
    }
  }

  private static boolean toggleLayer(int paramInt)
  {
    // Groups 0, 5 and 6 share sprites 32 and 33, so only one of them is loaded at a time and the
    // test uses mask 0x61.
    if ((paramInt == 0) || (paramInt == 5) || (paramInt == 6))
    {
      if (((bitFlags & 0x61) == 0) && ((activeFlags & 0x61) != 0))
      {
        sprites2[32] = null;
        sprites2[33] = null;
        // -2 << n clears bit n and every lower bit; for n = 5 it clears bits 0 to 5.
        activeFlags &= (-2 << paramInt);
        // Returns true after freeing, or when nothing changed, and false only right after loading.
        return true;
      }if (((bitFlags & 1 << paramInt) != 0) && ((activeFlags & 0x61) == 0))
      {
        // Sprite 32 is built with id 34 and sprite 33 with id 36, and sprite 33's frames come from
        // the short[] read at 35.
        sprites2[32] = createSprite(34, 1, true, true);
        sprites2[33] = createSprite(36, 1, false, false);
        short[] arrayOfShort = (short[])readObjectAt(35);
        sprites2[33].loadFrames(arrayOfShort);
        activeFlags |= 1 << paramInt;
        return false;
      }
    } else if (paramInt == 1)
    {
      if (((bitFlags & 1 << paramInt) == 0) && ((activeFlags & 1 << paramInt) != 0))
      {
        sprites2[30] = null;
        sprites2[31] = null;
        activeFlags &= (-2 << paramInt);
        return true;
      }if (((bitFlags & 1 << paramInt) != 0) && ((activeFlags & 1 << paramInt) == 0))
      {
        // Group 1 uses sprites 30 and 31; sprite 31 gets layers 0 to 3 and sprite 30 only layer 0.
        sprites2[30] = createSprite(37, 1, true, false);
        sprites2[30].addLayer(0, -1, 0, false, true);
        sprites2[31] = createSprite(38, 1, true, false);
        sprites2[31].addLayer(0, -1, 0, false, true);
        sprites2[31].addLayer(1, -1, 0, false, true);
        sprites2[31].addLayer(2, -1, 0, false, true);
        sprites2[31].addLayer(3, -1, 0, false, true);
        activeFlags |= 1 << paramInt;
        return false;
      }
    } else if (paramInt == 3)
    {
      if (((bitFlags & 1 << paramInt) == 0) && ((activeFlags & 1 << paramInt) != 0))
      {
        sprites2[34] = null;
        // Freeing group 3 also drops both images made by createImages, so they are rebuilt on the
        // next load.
        backgroundImage = null;
        overlayImage = null;
        activeFlags &= (-2 << paramInt);
        return true;
      }if (((bitFlags & 1 << paramInt) != 0) && ((activeFlags & 1 << paramInt) == 0))
      {
        sprites2[34] = createSprite(39, 1, true, true);
        createImages();
        activeFlags |= 1 << paramInt;
        return false;
      }
    } else if (paramInt == 4)
    {
      if (((bitFlags & 1 << paramInt) == 0) && ((activeFlags & 1 << paramInt) != 0))
      {
        // Group 4 owns only sprite 35.
        sprites2[35] = null;
        activeFlags &= (-2 << paramInt);
        return true;
      }if (((bitFlags & 1 << paramInt) != 0) && ((activeFlags & 1 << paramInt) == 0))
      {
        sprites2[35] = createSprite(40, 1, true, true);
        activeFlags |= 1 << paramInt;
        return false;
      }
    }
    // Groups 2 and 7 and above have no sprites and always report true.
    return true;
  }
}
