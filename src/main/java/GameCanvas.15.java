/*
 * Keeps the game's HUD state in static fields and paints the in-game overlay each frame.
 * drawActiveMode chooses what to paint from cursorNum: a ten-row progress bar, a bubble widget
 * placed over playerActor, a status panel whose left edge is animated by updateTransition, up to
 * eight label slots held in gridCells2, and a level and percentage counter. drawProgressBar
 * returns the bar's right edge so that the counter sprites line up with the fill. Values shifted
 * left by 8 are fixed-point numbers, with fixedOne = 256 as 1.0. initSlots must run before a frame
 * with screenState 0 reads gridCells2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
  private static boolean keyLocked;
  private static boolean repaintPending;
  private static int[][] layoutTable;
  private static int[] angles;
  private static String[] textLines;
  private static int[] valueList;
  private static boolean running;
  private static boolean pausedState;
  private static byte[] rawData;
  private static byte[] packData;
  private static int[] offsets;
  private static byte[] levelData;
  private static Widget[] widgets;
  private static boolean fullScreen;
  private static boolean[] slotFlags;
  private static byte[] mapData;
  /**
   * Selects the overlay mode in drawActiveMode: 0 draws nothing unless drawWhenIdle is set, 1
   * draws the bar only, 2 and 3 draw the bar and counter, and 4 and 5 draw the gauge layout.
   */
  private static int cursorNum;
  public static Actor playerActor;
  /**
   * Status panel state used by updateTransition: 0 hidden, 1 sliding out, 2 shown or resizing, 3
   * sliding in.
   */
  private static int selectionPhase;
  private static String statusText;
  private static int battlePhase;
  private static int battleTimer;
  private static int hintX;
  private static int paletteIndex;
  /**
   * progressMax is used as a divisor in every bar and gauge width, so it must be nonzero whenever
   * a mode other than 0 is drawn.
   */
  private static int progressCurrent;
  private static int progressMax;
  private static int barX;
  private static int barY;
  private static int barWidth;
  private static int fadeOffset;
  private static boolean blinkOn;
  private static boolean layoutOverride;
  private static Image bufferImage;
  /**
   * Left edge of the status panel. The panel always extends to the right screen edge, so its width
   * is screenWidth - dragStartX.
   */
  private static int dragStartX;
  private static int dragOffset;
  private static int dragTargetX;
  private static int dragAnchor;
  /**
   * Each of the eight rows holds x, y, text id, state, a size set from the font height, and the
   * drawn box width, in that order.
   */
  private static int[][] gridCells2;
  public static boolean finished;
  private static boolean overlayVisible;
  static Actor targetActor;
  private static boolean soundOn;
  private static boolean musicOn;
  private static boolean vibrateOn;
  private static boolean autoPlay;
  public static final int[] lookupTable;
  private static DataEntry[] entries;
  static Actor player;
  static int busyCount;
  static int activeAction;
  static int[][] actionQueue;
  private static Image logoImage;
  private static int countdown2;
  private static String message;
  private static String subtitle;
  private static boolean hintShown;
  private static String message2;
  private static byte[] nibbles;
  public static Sprite[] sprites2;
  public static boolean hasExtra;
  public static int touchMode;
  public static int screenState;
  public static boolean demoMode;
  public static int[] scoreTable;
  private static boolean drawWhenIdle;
  public static Graphics screenGraphics = null;
  static int screenWidth = 240;
  static int screenHeight = 320;
  private static MIDlet midlet;
  /**
   * Elapsed time per frame. It is added to dragOffset and subtracted from countdown2.
   */
  static int frameDelta;
  private static int fixedOne = 256;
  static int dirtyFlags;
  static int[][] colorTable2;

  private static void drawActiveMode() {
    if (cursorNum == 0 && !drawWhenIdle)
      return;
    if (cursorNum == 1) {
      drawProgressBar();
      return;
    }
    if (cursorNum == 2) {
      if (!hintShown) {
        if (playerActor != null) {
          if (playerActor.kind == 4) {
            // The bubble normally sits 62 pixels above the actor, and 35 above it for animations
            // 63 and 64.
            int yOff = 62;
            if (playerActor.portrait.animationId == 63 || playerActor.portrait.animationId == 64)
              yOff = 35;
            widgets[2].posX = playerActor.x;
            widgets[2].posY = playerActor.y - yOff;
            if (playerActor.params[9] != 6)
              widgets[2].layout();
          } else if (playerActor.kind == 55) {
            // Kind 55 is placed from its fixed-point target position, shifted by a frame offset
            // and centred by half of params[3].
            widgets[2].posX = fixedToInt(playerActor.targetX)
                - Widget.frameData[0][13]
                + (playerActor.params[3] >> 1);
            widgets[2].posY = fixedToInt(playerActor.targetY)
                - Widget.getCellWidth(0) - 20;
            widgets[2].layout();
          } else if (playerActor.kind == 16 || playerActor.kind == 17
              || playerActor.kind == 26) {
            widgets[2].posX = playerActor.x;
            widgets[2].posY = playerActor.y - 20;
            widgets[2].layout();
          }
        }
        // A black 20-pixel-high box with a white 18-pixel box drawn inside it gives the panel a
        // one-pixel border at top and bottom.
        if (selectionPhase != 0) {
          sprites2[9].draw(screenGraphics, 227, dragStartX, 294, 0, 0, 0);
          screenGraphics.setColor(0);
          fillRectAt(screenGraphics, dragStartX, 284, screenWidth - dragStartX, 20);
          screenGraphics.setColor(16777215);
          fillRectAt(screenGraphics, dragStartX, 285, screenWidth - dragStartX, 18);
          drawFormattedText(2, 0, statusText, dragStartX, 294, 6);
        }
        if (screenState == 0)
          for (int i = 0; i < 8; i++) {
            // Any non-zero state draws the box, which grows leftward from x by the width stored in
            // index 5. Only state 2 also draws the text.
            if (gridCells2[i][3] != 0) {
              sprites2[9].draw(screenGraphics, 227, gridCells2[i][0]
                  - gridCells2[i][5], gridCells2[i][1], 0, 0, 0);
              screenGraphics.setColor(0);
              fillRectAt(screenGraphics, gridCells2[i][0] - gridCells2[i][5],
                  gridCells2[i][1] - 10, gridCells2[i][5], 20);
              screenGraphics.setColor(16777215);
              fillRectAt(screenGraphics, gridCells2[i][0] - gridCells2[i][5],
                  gridCells2[i][1] - 9, gridCells2[i][5], 18);
              sprites2[9].draw(screenGraphics, 248, gridCells2[i][0],
                  gridCells2[i][1], 0, 0, 0);
            }
            if (gridCells2[i][3] == 2) {
              // Uses the same 1109 + id - 1 string index as setSlotLabel, so a slot's text id
              // starts at 1.
              drawFormattedText(2, 0, decodeString(1109 + gridCells2[i][2] - 1),
                  gridCells2[i][0] - 4, gridCells2[i][1], 10);
            }
          } // for
        // The hint text needs a queued action, a non-zero battle phase, no demo mode and no busy
        // actors.
        if (activeAction >= 0 && battlePhase != 0 && !demoMode && busyCount == 0) {
          if (battlePhase != 0)
            widgets[20].layout();
          if (battlePhase == 1 || battlePhase == 3 || battlePhase == 2) {
            String str = expandTextMarkup(decodeString(actionQueue[activeAction][0]));
            // Draws the same string twice, one pixel apart in two styles, which layers one copy
            // over the other.
            drawFormattedText(2, 5, str, hintX, 256, 6);
            drawFormattedText(2, 4, str, hintX, 255, 6);
          }
        }
        if (message2 != null)
          drawTitle();
      }
      widgets[5].sprite.draw(screenGraphics, 96, widgets[5].posX, widgets[5].posY, 0, 0,
          0);
      drawCounter(drawProgressBar(), widgets[5].posY);
      player.update();
    } else if (cursorNum == 3) {
      widgets[5].sprite.draw(screenGraphics, 96, widgets[5].posX, widgets[5].posY, 0, 0,
          0);
      drawCounter(drawProgressBar(), widgets[5].posY);
      if (message2 != null && !hintShown) {
        drawTitle();
        return;
      }
    } else if (cursorNum == 4 || cursorNum == 5) {
      int startX = widgets[7].posX;
      int startY = widgets[7].posY;
      // The gauge fraction is kept in 1/256 units before scaling. For example, gaugeValue 50,
      // progressMax 200 and barWidth 100 give 12800 / 200 = 64, then 6400, which is 25 pixels.
      int gaugeW = fixedToInt((Actor.gaugeValue << 8) / progressMax * barWidth);
      widgets[7].sprite.draw(screenGraphics, 154, startX, startY, 0, 0, 0);
      widgets[7].sprite.draw(screenGraphics, 155, startX, startY, 0, 0, 0);
      widgets[7].sprite.draw(screenGraphics, 157, barX + gaugeW, startY, 0, 0, 0);
      drawProgressBar();
      int barW = fixedToInt((progressCurrent << 8) / progressMax * barWidth);
      widgets[7].sprite.draw(screenGraphics, 156, barX + gaugeW, startY, 0, 0, 0);
      // Effect 11 is switched on only around widget 25's layout, with touchMode written into its
      // parameter, so later drawing in the frame is not affected.
      if (hasExtra) {
        enableEffect(11, false);
        colorTable2[11][1] = touchMode;
        widgets[25].posX = barX + barW - 1;
        widgets[25].posY = 29;
        widgets[25].layout();
        disableEffect(11, false);
      }
      widgets[6].sprite.draw(screenGraphics, 97, barX + barW, startY + 10 + 4, 0, 0, 0);
      drawSprites();
      if (subtitle != null)
        drawFormattedText(1, 0, subtitle, screenWidth >> 1, 13, 3);
      if (countdown2 > 0) {
        // Over a countdown of 1500, alpha falls from 255 to 0 while the text moves down from y 40
        // to y 95.
        int alpha = (countdown2 * 255) / 1500;
        enableEffect(10, false);
        colorTable2[10][1] = alpha; // save alpha
        int y = 95 - (55 * countdown2) / 1500;
        drawFormattedText(3, 0, message, screenWidth >> 1, y, 17);
        dirtyFlags &= ~0x1de0;
        // The fade stops once countdown2 drops to zero or below, because of the check above.
        countdown2 = countdown2 - frameDelta;
      }
    }
  }

  private static void updateTransition() {
    // Clearing statusText in the hidden state means a new panel must set its text again.
    if (selectionPhase == 0) { // hidden
      statusText = null;
    } else if (selectionPhase == 1) { // sliding out
      // dragOffset accumulates time, so the step per frame grows and the slide speeds up until 400
      // is passed or the panel is off screen.
      dragOffset = dragOffset + frameDelta;
      dragStartX += fixedToInt((dragOffset << 8) / 400 * dragTargetX);
      if (dragOffset > 400 || dragStartX > screenWidth) {
        dragStartX = screenWidth;
        selectionPhase = 0;
      }
      return;
    } else if (selectionPhase == 2) { // shown, resizing to the target width
      // A missing actor starts the slide-out, but the rest of this frame's resize checks still
      // run.
      if (playerActor == null) {
        selectionPhase = 1;
        dragOffset = 0;
      }
      // When the recorded width matches the target but the panel is not at the matching edge, the
      // anchor is changed so that the next frame starts a resize animation.
      if (dragTargetX == dragAnchor
          && dragStartX != screenWidth - dragTargetX) {
        dragAnchor = screenWidth - dragTargetX;
        return;
      }
      if (dragTargetX != dragAnchor) {
        dragOffset = dragOffset + frameDelta;
        // The speed ramps over 100 time units in proportion to the width change. With dragOffset
        // 50 and a change of 40, (50 << 8) / 100 = 128, times 40 gives 5120, which is 20 pixels.
        int spd = fixedToInt((dragOffset << 8) / 100
            * (dragTargetX - dragAnchor < 0 ? -(dragTargetX - dragAnchor)
                : dragTargetX - dragAnchor));
        // If the panel is narrower than the target it moves left, and if it is wider it moves
        // right. Either way it clamps to the exact edge and records the target as reached.
        if (dragStartX > screenWidth - dragTargetX) {
          dragStartX -= spd;
          if (dragOffset > 100 || dragStartX < screenWidth - dragTargetX) {
            dragStartX = screenWidth - dragTargetX;
            dragAnchor = dragTargetX;
          }
        } else if (dragStartX < screenWidth - dragTargetX) {
          dragStartX += spd;
          if (dragOffset > 100 || dragStartX > screenWidth - dragTargetX) {
            dragStartX = screenWidth - dragTargetX;
            dragAnchor = dragTargetX;
          }
        }
      } else if (playerActor == null || playerActor.kind != 4) {
        selectionPhase = 1;
        dragOffset = 0;
      }
      return;
    } else if (selectionPhase == 3) { // sliding in
      // The mirror of the slide-out: the panel moves left with growing steps and settles into
      // state 2 at its target width.
      dragOffset = dragOffset + frameDelta;
      dragStartX -= fixedToInt((dragOffset << 8) / 400 * dragTargetX);
      if (dragOffset > 400 || dragStartX < screenWidth - dragTargetX) {
        dragStartX = screenWidth - dragTargetX;
        selectionPhase = 2;
      }
      return;
    }
  }

  private static int drawProgressBar() {
    // ratio is the fill fraction in 1/256 units. It is used for both the width and the colour
    // blend.
    int ratio = (progressCurrent << 8) / progressMax;
    int width = fixedToInt(ratio * barWidth);
    // Ten one-pixel rows. Each palette uses 23 entries in angles, with row colours at offsets 3 to
    // 12 and the alternate colours at 13 to 22.
    for (int i = 0; i < 10; i++) {
      if (!layoutOverride) {
        screenGraphics.setColor(angles[23 * paletteIndex + 3 + i]);
      } else if (layoutOverride) {
        // blend the row's two colours in HSV by the fill ratio
        int c1 = angles[23 * paletteIndex + 3 + i];
        int c2 = angles[23 * paletteIndex + 13 + i];
        // The packed result holds hue in bits 16 to 24, saturation in bits 8 to 15 and value in
        // bits 0 to 7, as the masks below read it.
        int H1h = rgbToHsv(c1);
        int h1 = (H1h >> 16) & 0x01ff;
        int s1 = (H1h >> 8) & 0x00ff;
        int v1 = H1h & 0x00ff;
        int H1h2 = rgbToHsv(c2);
        int h2 = (H1h2 >> 16) & 0x01ff;
        int s2 = (H1h2 >> 8) & 0x00ff;
        int v2 = H1h2 & 0x00ff;
        // Blends the hue the short way round the colour circle. For example, with hues 350 and 10,
        // 350 becomes -10, so the blend passes through 0 instead of through 180.
        if (h1 > h2 && h1 - h2 > 180)
          h1 -= 360;
        else if (h1 < h2 && h2 - h1 > 180)
          h2 -= 360;
        int h = h1 + fixedToInt(fixedMultiply((h2 - h1) << 8, ratio));
        int s = s1 + fixedToInt(fixedMultiply((s2 - s1) << 8, ratio));
        int v = v1 + fixedToInt(fixedMultiply((v2 - v1) << 8, ratio));
        // Brings a blended hue below zero back into the range 0 to 359.
        if (h < 0)
          h += 360;
        int h1h = (h & 0x01ff) << 16 | (s & 0x00ff) << 8 | (v & 0x00ff);
        // Zero saturation means grey, so red, green and blue all take the value component.
        if (((h1h >> 8) & 0x00ff) == 0) {
          int ccc = h1h & 0x00ff;
          h1h = (ccc & 0x00ff) << 16 | (ccc & 0x00ff) << 8
              | (ccc & 0x00ff);
        } else {
          // HSV back to RGB
          int r = 0, g = 0, b2 = 0;
          int hc = ((h1h >> 16) & 0x01ff) << 8;
          int sc = fixedDivide(((h1h >> 8) & 0x00ff) << 8, GameConstants.COLOR_SCALE);
          int vc = fixedDivide((h1h & 0x00ff) << 8, GameConstants.COLOR_SCALE);
          if (hc == 360)
            hc = 0;
          // The integer part of hue / HUE_SECTOR selects the sector 0 to 5, and f keeps the
          // fractional position within that sector.
          int f = fixedDivide(hc, GameConstants.HUE_SECTOR);
          hc = f >> 8;
          f -= hc << 8;
          // p, q and t are the usual HSV intermediate channel levels, computed in fixed point from
          // value, saturation and f.
          int p = fixedMultiply(vc, fixedOne - sc);
          int q = fixedMultiply(vc, fixedOne - fixedMultiply(sc, f));
          int t = fixedMultiply(vc, fixedOne - fixedMultiply(sc, fixedOne - f));
          // Each sector assigns value, p, q or t to red, green and blue, then scales the result
          // back to 0 to 255.
          switch (hc) {
          case 0:
            r = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(t, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            break;
          case 1:
            r = fixedToInt(fixedMultiply(q, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            break;
          case 2:
            r = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(t, GameConstants.COLOR_SCALE));
            break;
          case 3:
            r = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(q, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            break;
          case 4:
            r = fixedToInt(fixedMultiply(t, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            break;
          case 5:
            r = fixedToInt(fixedMultiply(vc, GameConstants.COLOR_SCALE));
            g = fixedToInt(fixedMultiply(p, GameConstants.COLOR_SCALE));
            b2 = fixedToInt(fixedMultiply(q, GameConstants.COLOR_SCALE));
            break;
          }
          h1h = (r & 0x00ff) << 16 | (g & 0x00ff) << 8
              | (b2 & 0x00ff);
        }
        int col = h1h;
        screenGraphics.setColor(col);
      }
      fillRectAt(screenGraphics, barX, barY + i, width, 1);
    }
    // The shine image travels from barX - 80 to the bar's right end as fadeOffset falls from 1000
    // to 0. It is clipped to the filled part of the bar.
    if (blinkOn) {
      int ppp = (barX - 80);
      int fff = (barX + barWidth) - ppp;
      int gg = 1000 - fadeOffset;
      ppp = ppp + fixedToInt((gg << 8) / 1000 * (fff));
      setClipRegion(screenGraphics, barX, barY, width, 10);
      drawImageSafe(screenGraphics, bufferImage, ppp, barY + 5, 6);
    }
    // Restores the full-screen clip so later drawing is not cut to the bar.
    setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
    return barX + width;
  }

  private static void initSlots() {
    // The array is allocated only once. Later calls just reset the eight slots.
    if (gridCells2 == null)
      gridCells2 = new int[8][6];
    for (int i = 0; i < 8; i++)
      clearSlot(i);
  }

  private static void clearSlot(int id) {
    // Out-of-range ids and a missing array are ignored. A reset slot has state 0, so it is not
    // drawn, and -1 marks its other fields as unset.
    if (gridCells2 == null || id < 0 || id > 7)
      return;
    gridCells2[id][3] = 0;
    gridCells2[id][0] = -1;
    gridCells2[id][1] = -1;
    gridCells2[id][2] = -1;
    gridCells2[id][4] = -1;
    gridCells2[id][5] = 0;
  }

  private static void setSlotLabel(int id, int x, int y, int txt,
      boolean f2) {
    // State 3 draws only the box, not the text, and the box width starts at 0 so nothing is
    // visible until index 5 grows. There is no range check on id here.
    gridCells2[id][3] = 3;
    gridCells2[id][0] = x;
    gridCells2[id][1] = y;
    gridCells2[id][2] = txt;
    sprites2[2].setText(decodeString(txt + 1109 - 1), null);
    gridCells2[id][4] = Sprite.fontHeight + 8;
    gridCells2[id][5] = 0;
    // Moves x right by half of the font-based size. The f2 flag raises the slot by 40 pixels.
    gridCells2[id][0] += gridCells2[id][4] >> 1;
    if (f2)
      gridCells2[id][1] -= 40;
  }

  private static int[] computeDirection(int x, int y, int kind) {
    int[] result = new int[2];
    int px = 0;
    int py = 0;
    // Walks the actor list from actors[1]. The last kind 56 actor whose params[3] equals kind sets
    // the target, and with no match the target stays at (0, 0).
    for (Actor a = Actor.actors[1]; a != null; a = a.next) {
      if (a.kind != 56)
        continue;
      if (a.params[3] != kind)
        continue;
      px = a.targetX;
      py = a.targetY;
    }
    int dx = px - x;
    int dy = py - y;
    // Scales the offset by its Manhattan length, so |dx| + |dy| maps to 60 horizontally and 70
    // vertically. For example, dx 30 and dy -10 give 45 and -17.
    result[0] = dx * 60 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
    result[1] = dy * 70 / ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy));
    return result;
  }

  private static void drawCounter(int x, int y) {
    // Keeps the counter at least 12 pixels from the left edge.
    x = Math.max(x, 12);
    widgets[6].sprite.draw(screenGraphics, 97, x, y, 0, 0, 0);
    // The points animation starts only while widget 22 has no sprite, so it is not restarted every
    // frame while the shown points lag behind.
    if (Actor.shownPoints != Actor.points && widgets[22].sprite == null) {
      widgets[22].setSprite(sprites2[9]);
      widgets[22].setAnimation(64, 1);
      widgets[22].posX = x;
      widgets[22].posY = barY + 5;
    }
    int level = Actor.level;
    // State 9 shows the next level number and returns before the percentage is drawn.
    if (screenState == 9)
      level = level + 1;
    int i = level / 10;
    int j = level % 10;
    // Two-digit levels put the tens digit 4 pixels left of centre and the ones digit 1 pixel right
    // of centre. Digit frames start at 112.
    if (i != 0) {
      widgets[6].sprite.draw(screenGraphics, 112 + i, (screenWidth >> 1) - 4,
          screenHeight >> 1, 0, 0, 0);
      widgets[6].sprite.draw(screenGraphics, 112 + j, (screenWidth >> 1) + 1,
          screenHeight >> 1, 0, 0, 0);
    } else {
      widgets[6].sprite.draw(screenGraphics, 112 + j, screenWidth >> 1,
          screenHeight >> 1, 0, 0, 0);
    }
    if (screenState == 9)
      return;
    widgets[6].sprite.draw(screenGraphics, 100, x, y, 0, 0, 0);
    widgets[6].sprite.draw(screenGraphics, 111, x, y, 0, 0, 0);
    // Measures progress within the current level's band. For example, thresholds 100 and 250 at
    // level 1 with 175 points give 75 / 150, which is 50 percent.
    int m = Actor.thresholds[Actor.level];
    int n = Actor.points;
    if (Actor.level > 0) {
      m -= Actor.thresholds[Actor.level - 1];
      n -= Actor.thresholds[Actor.level - 1];
    }
    // percentage of the way to the next level
    int k = fixedToInt(fixedDivide(n, m) * 100);
    // Only the last two digits are drawn. The tens digit is drawn at x - 8 and skipped when it is
    // zero.
    int tens = k % 100 / 10;
    if (tens != 0)
      widgets[6].sprite.draw(screenGraphics, 101 + tens, x - 8, y, 0, 0, 0);
    widgets[6].sprite.draw(screenGraphics, 101 + k % 10, x, y, 0, 0, 0);
  }

  private static void startHint(boolean flag) {
    battlePhase = 0;
    // Resets the hint to phase 0 at the screen centre, with a timer of 4500 when flag is set and
    // 20000 otherwise.
    battleTimer = flag ? 4500 : 20000;
    hintX = screenWidth >> 1;
  }

  private static void expandNibbles(byte[] buf) {
    nibbles = new byte[buf.length << 1];
    int k = 0;
    for (int j = 0; j < buf.length; j++) {
      // Stores the high nibble before the low one. The mask removes sign extension, so byte 0xFA
      // gives 15 then 10.
      nibbles[k++] = (byte) ((buf[j] >> 4) & 0x0000000F);
      nibbles[k++] = (byte) (buf[j] & 0x0000000F);
    }
  }

}
