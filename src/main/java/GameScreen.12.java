/*
 * Draws parts of the game screen onto the shared graphics context and wraps sound-effect playback.
 * drawPanel reads Actor state (difficulty, directionTable, rank, isDone, isBlocked) to lay out up
 * to seven slot sprites around the centre. It also drives the animation of widgets[10].
 * drawBackground tiles bgImage around overlayImage, drawTitle draws a bar with optional text, and
 * drawShape blacks out everything outside a rotated ten-point outline. The effect methods keep
 * activeEffect and actionFlag in step with channel 0, and drawCachedScene renders all actors once
 * into an off-screen image that later calls reuse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas implements GameConstants {
    static int frameCount;
    /**
     * Height of the bar drawn by drawTitle; its text is drawn only when this is exactly 20.
     */
    private static int cheatFlag;
    /**
     * X position handed to drawMarkupText for the title text.
     */
    private static int popupOffset;
    /**
     * Text shown in the title bar; null draws the bar alone.
     */
    private static String pendingText;
    
    /**
     * Left edge of overlayImage; drawBackground resets it to 294 on every call and tiles around
     * it.
     */
    private static int panelWidth;
    /**
     * Touch areas tested by pointInRectArray; null skips the blinking highlight in drawPanel.
     */
    private static int[] hitRects = null;

    /**
     * Draws nothing and leaves widgets[10] untouched when Actor reports its slots empty.
     */
    private static void drawPanel() {
      if (!Actor.isSlotsEmpty())
      {
        // Without a checkpoint the widget animation base is 57 (difficulty 0) or 53 (difficulty
        // 1). An offset of 2 or more switches to base+1, and once base+1 finishes it switches to
        // base with argument -1. For example, frame 59 becomes 58, then 57.
        if (!hasCheckpoint) {
          if (Actor.difficulty == 0) {
            if (widgets[10].frame - 57 >= 2) {
              widgets[10].setAnimation(58, 1);
            } else if (widgets[10].frame - 57 == 1 && widgets[10].isFinished()) {
              widgets[10].setAnimation(57, -1);
            }
          } else if (Actor.difficulty == 1) {
            if (widgets[10].frame - 53 >= 2) {
              widgets[10].setAnimation(54, 1);
            } else if (widgets[10].frame - 53 == 1 && widgets[10].isFinished()) {
              widgets[10].setAnimation(53, -1);
            }
          }
        } else {
          // The result is used below as a count: it picks the transition layout and how many
          // static slots are drawn.
          int slotCount = Actor.findFreeSlot();
          
          // Transition branch: every slot slides by rank, while one slot fades out and another
          // fades in.
          if ((Actor.isDone) || (Actor.isBlocked))
          {
            sprites[(7 + 2)].drawFrame(graphics, 13, 320, 180, 0, 0, 0);
            // fadeAlpha falls from 100 at rank 0 to 0 at rank 120, and swapAlpha is its
            // complement; rank 30 gives 75 and 25.
            int fadeAlpha = 100 * (120 - Actor.rank) / 120;
            int swapAlpha = 100 - fadeAlpha;
            
            // Slides right while done and left while blocked.
            int scrollOffset = Actor.rank;
            if (Actor.isBlocked) {
              scrollOffset = -Actor.rank;
            }
            int swapSlot = 0;
            int fadeSlot = 0;
            int swapSource = 0;
            // When blocked, counts of 5 or more first take defaults, then the switch overrides
            // them. Counts 2 to 4 replace all three values, and 5 changes only swapSource, giving
            // 3, 5, 5. Counts below 2 leave every value at 0.
            if (Actor.isBlocked) {
              if (slotCount >= 5) {
                swapSlot = 3;
                fadeSlot = 5;
                swapSource = 3;
              }
              switch (slotCount) {
              case 2: 
                swapSlot = 2;
                fadeSlot = 0;
                swapSource = 0;
                break;
              case 3: 
                swapSlot = 2;
                fadeSlot = 6;
                swapSource = 6;
                break;
              case 4: 
                swapSlot = 3;
                fadeSlot = 6;
                swapSource = 6;
                break;
              case 5: 
                swapSource = 5;
              }
              
            } else {
              // Same pattern when done: a count of 6 keeps fadeSlot 2 and swapSlot 4 but takes
              // swapSource 3.
              if (slotCount >= 5) {
                fadeSlot = 2;
                swapSlot = 4;
                swapSource = 4;
              }
              switch (slotCount) {
              case 2: 
                fadeSlot = 1;
                swapSlot = 6;
                swapSource = 1;
                break;
              case 3: 
                fadeSlot = 1;
                swapSlot = 5;
                swapSource = 1;
                break;
              case 4: 
                fadeSlot = 2;
                swapSlot = 5;
                swapSource = 2;
                break;
              case 5: 
                swapSource = 2;
                break;
              case 6: 
                swapSource = 3;
              }
              
            }
            
            for (int slot = 0; slot < 7; slot++)
            {
              // Slot 3 is skipped while done and slot 4 while blocked.
              if (((slot != 3) || (!Actor.isDone)) && ((slot != 4) || (!Actor.isBlocked)))
              {

                // Slots 0 to 3 sit at 320, 440, 560 and 680; slots 4 to 6 sit at -40, 80 and 200.
                int x = slot <= 3 ? 320 + 120 * slot : 320 - 120 * (7 - slot);
                // The swap slot is drawn even when its own entry is empty, because it shows
                // swapSource's image.
                if ((Actor.directionTable[slot] > -1) || (slot == swapSlot))
                {

                  if (slot == swapSlot) {
                    MainCanvas.beginEffect(11, false);
                    MainCanvas.effectParams[11][1] = swapAlpha;
                    // Entries below 100 come from sprites[7] and the rest from sprites[8], with
                    // the frame taken modulo 100; 205 means sheet 8, frame 5.
                    int sheet = Actor.directionTable[swapSource] < 100 ? 7 : 8;
                    int frame = Actor.directionTable[swapSource] % 100;
                    sprites[sheet].drawFrame(graphics, frame, x + scrollOffset, 298, 0, 0, 0);
                    MainCanvas.endEffect(11, false);
                  } else {
                    if (slot == fadeSlot) {
                      MainCanvas.beginEffect(11, false);
                      MainCanvas.effectParams[11][1] = fadeAlpha;
                    }
                    int sheet = Actor.directionTable[slot] < 100 ? 7 : 8;
                    int frame = Actor.directionTable[slot] % 100;
                    sprites[sheet].drawFrame(graphics, frame, x + scrollOffset, 298, 0, 0, 0);
                    if ((slot == swapSlot) || (slot == fadeSlot))
                    {
                      MainCanvas.endEffect(11, false);
                    }
                  }
                }
              }
            }
            // The two sprites[36] frames at 370 and 270 swap depending on direction.
            if (Actor.isBlocked) {
              sprites[36].drawFrame(graphics, 62, 370, 298, 0, 0, 0);
              sprites[36].drawFrame(graphics, 63, 270, 298, 0, 0, 0);
            } else {
              sprites[36].drawFrame(graphics, 61, 370, 298, 0, 0, 0);
              sprites[36].drawFrame(graphics, 64, 270, 298, 0, 0, 0);
            }
            
          } else
          {
            // Static branch: the slots are drawn at rest with no sliding.
            sprites[(7 + 2)].drawFrame(graphics, 13, 320, 180, 0, 0, 0);
            if (hitRects != null)
            {
              // Bit 6 of the clock flips every 64 ms, so the highlight alternates between frames
              // 81 and 80.
              if (pointInRectArray(hitRects)) {
                sprites[36].drawFrame(graphics, 
                  (System.currentTimeMillis() & 0x40) != 0L ? 81 : 80, 320, 180 + sprites[(7 + 2)].frameOffsetY(13), 0, 0, 0);
              }
            }
            if (!Actor.isSlotsEmpty())
            {
              // Only slot 0 is dimmed, using fadeAlpha3, while cameraLocked is set.
              if (cameraLocked) {
                MainCanvas.beginEffect(11, false);
                MainCanvas.effectParams[11][1] = fadeAlpha3;
              }
              
              int sheet = Actor.directionTable[0] < 100 ? 7 : 8;
              int frame = Actor.directionTable[0] % 100;
              sprites[sheet].drawFrame(graphics, frame, 320, 298, 0, 0, 0);
              
              if (cameraLocked) {
                MainCanvas.endEffect(11, false);
              }
            }
            // Slots fill alternately to the right and left of centre, in the order 1, 6, 2, 5. A
            // count of 3 draws slots 0, 1 and 6.
            if (slotCount > 1) {
              int sheet = Actor.directionTable[1] < 100 ? 7 : 8;
              int frame = Actor.directionTable[1] % 100;
              sprites[sheet].drawFrame(graphics, frame, 440, 298, 0, 0, 0);
              if (slotCount > 2) {
                sheet = Actor.directionTable[6] < 100 ? 7 : 8;
                frame = Actor.directionTable[6] % 100;
                sprites[sheet].drawFrame(graphics, frame, 200, 298, 0, 0, 0);
                if (slotCount > 3) {
                  sheet = Actor.directionTable[2] < 100 ? 7 : 8;
                  frame = Actor.directionTable[2] % 100;
                  sprites[sheet].drawFrame(graphics, frame, 560, 298, 0, 0, 0);
                  if (slotCount > 4) {
                    sheet = Actor.directionTable[5] < 100 ? 7 : 8;
                    frame = Actor.directionTable[5] % 100;
                    sprites[sheet].drawFrame(graphics, frame, 80, 298, 0, 0, 0);
                  }
                }
              }
            }
            if (slotCount > 1) {
              sprites[36].drawFrame(graphics, 61, 370, 298, 0, 0, 0);
              sprites[36].drawFrame(graphics, 63, 270, 298, 0, 0, 0);
            }
          }
          
          // With a checkpoint the animation moves the other way. An offset below 2 switches to
          // base+3, and once base+3 finishes it switches to base+2; for difficulty 0 that is 60,
          // then 59.
          if (Actor.difficulty == 0) {
            if (widgets[10].frame - 57 < 2) {
              widgets[10].setAnimation(60, 1);
            } else if (widgets[10].frame - 57 == 3 && widgets[10].isFinished()) {
              widgets[10].setAnimation(59, -1);
            }
          } else if (Actor.difficulty == 1) {
            if (widgets[10].frame - 53 < 2) {
              widgets[10].setAnimation(56, 1);
            } else if (widgets[10].frame - 53 == 3 && widgets[10].isFinished()) {
              widgets[10].setAnimation(55, -1);
            }
          }
        }
        // The blinking overlay appears only while the widget rests at base or base+2; transitional
        // frames get none.
        if ((isHighlighted()) && (Actor.difficulty == 0))
        {
          if (widgets[10].frame - 57 == 0)
          {

            sprites[7 + 2].drawFrame(graphics, 
              (System.currentTimeMillis() & 0x40) != 0L ? 139 : 264, 320, 180, 0, 0, 0);
          }
          else if (widgets[10].frame - 57 == 2)
          {
            sprites[36].drawFrame(graphics, 
              (System.currentTimeMillis() & 0x40) != 0L ? 84 : 85, 320 + sprites[(7 + 2)].frameOffsetX(145), 180 + sprites[(7 + 2)].frameOffsetY(145), 0, 0, 0);
          }
          
        }
        else if ((isHighlighted()) && (Actor.difficulty == 1))
        {
          if (widgets[10].frame - 53 == 0)
          {
            sprites[7 + 2].drawFrame(graphics, 
              (System.currentTimeMillis() & 0x40) != 0L ? 135 : 263, 320, 180, 0, 0, 0);
          }
          else if (widgets[10].frame - 53 == 2)
          {
            sprites[36].drawFrame(graphics, 
              (System.currentTimeMillis() & 0x40) != 0L ? 82 : 83, 320 + sprites[(7 + 2)].frameOffsetX(138), 180 + sprites[(7 + 2)].frameOffsetY(138), 0, 0, 0);
          }
          
        }
        else
        {
          // Resetting on every unhighlighted frame means the overlay logic always starts from a
          // fresh animation state.
          widgets[10].resetAnimation();
        }
      } }

    private static void drawLabel(int index, int y) {
      // Frame 78 is drawn first, so frame 4 of sprites[10] lands on top at the same anchor.
      sprites[7 + 2].drawFrame(graphics, 78, 100, y, 0, 0, 0);
      sprites[10].drawFrame(graphics, 4, 100, y, 0, 0, 0);
    }

    private static void drawBackground() {
      panelWidth = 294;
      
      // Anchor 20 is TOP|LEFT in MIDP Graphics, so every image here is placed by its top-left
      // corner.
      clipRect(graphics, 0, 0, 640, 222);
      drawImage(graphics, overlayImage, panelWidth, 0, 20);
      clipRect(graphics, 0, 0, panelWidth, 222);
      // Starts at 280, which is a multiple of 14, so tiles step down to x 0 and line up with the
      // left edge. Rows past 222 are cut by the clip.
      for (int y = 0; y < 360; y += 14)
        for (int x = panelWidth - 14; x > -14; x -= 14) {
          drawImage(graphics, bgImage, x, y, 20);
        }
      clipRect(graphics, panelWidth + 60, 0, 640 - panelWidth + 60, 222);
      for (int y = 0; y < 360; y += 14)
        for (int x = panelWidth + 60; x < 654; x += 14) {
          drawImage(graphics, bgImage, x, y, 20);
        }
      clipRect(graphics, 0, 222, 640, 138);
      int x = 0;
      // Fills rows 222 to 360 across the full width, resetting x for each row.
      for (int y = 222; y <= 360; y += 14) {
        while (x <= 640) {
          drawImage(graphics, bgImage, x, y, 20);
          x += 14;
        }
        x = 0;
      }
      
      clipRect(graphics, 0, 0, 640, 0);
      int left = 0;
      for (int y = 0; y <= 14; y += 14) {
        while (left <= 640) {
          drawImage(graphics, bgImage, left, y, 20);
          left += 14;
        }
        left = 0;
      }
      
      // Restores the full-screen clip so later drawing is not cut to the last strip.
      clipRect(graphics, 0, 0, 640, 360);
    }

    private static void drawTitle() {
      graphics.setColor(0);
      // The black fill is two pixels taller and starts one row higher, leaving a one-pixel border
      // above and below the coloured bar.
      fillRect(graphics, 0, 49, 640, cheatFlag + 2);
      graphics.setColor(1052784);
      fillRect(graphics, 0, 50, 640, cheatFlag);
      // The text is drawn only once the bar reaches height 20.
      if ((cheatFlag == 20) && (pendingText != null)) {
        drawMarkupText(1, 4, pendingText, popupOffset, 60, 6);
      }
    }

    // Fills the screen outside a rotated, scaled ten-point outline with black.
    private static void drawShape(int scale, int angle, int extra1, int extra2, int extra3)
    {
      int points[] = Sprite2.allocBuffer(null);
      int cosValue = cos(angle);
      // Sine is taken as the cosine of the complement, so a single table lookup serves both.
      int sinValue = cos(quarterTurn - angle);
      for (int n = 0; n < 10; n++) {
        // offsets holds ten fixed-point x,y pairs. Each is scaled, rotated by the standard matrix,
        // converted to an integer and centred on 320,180.
        int px = fixedMul(offsets[(n << 1)], scale);
        int py = fixedMul(offsets[(n << 1) + 1], scale);
        points[(n << 1)] = (fixedToInt(fixedMul(px, cosValue) - fixedMul(py, sinValue)) + 320);
        points[((n << 1) + 1)] = (fixedToInt(fixedMul(px, sinValue) + fixedMul(py, cosValue)) + 180);
      }
      
      points[20] = points[0];
      points[21] = points[1];
      // indices of the left-, top-, right- and bottom-most points; the last entry closes the loop
      int extremes[] = { 0, 0, 0, 0, 0 };
      // Only point 0 and indices 4, 8, 12 and 16 are compared, so the extremes are always
      // multiples of 4 and hold x indices.
      for (int k = 2; k < 10; k += 2) {
        if (points[(k << 1)] < points[extremes[0]]) {
          extremes[0] = (k << 1);
        }
        if (points[(k << 1)] > points[extremes[2]]) {
          extremes[2] = (k << 1);
        }
        if (points[(k << 1) + 1] < points[extremes[1] + 1]) {
          extremes[1] = (k << 1);
        }
        if (points[(k << 1) + 1] > points[extremes[3] + 1]) {
          extremes[3] = (k << 1);
        }
      }
      graphics.setColor(0);
      int mid = 0;
      // Each corner pairs the x of one extreme with the y of another, giving top-left, top-right,
      // bottom-right and bottom-left of the bounding box.
      int corners[][] = {
        {
          extremes[0], extremes[1]
        }, {
          extremes[2], extremes[1]
        }, {
          extremes[2], extremes[3]
        }, {
          extremes[0], extremes[3]
        }
      };

      // Copying the left extreme into slot 4 lets side 3 wrap from the bottom extreme back to the
      // left.
      extremes[4] = extremes[0];
      for (int side = 0; side < 4; side++) {
        // mid is the compared point after extremes[side], wrapping 16+4 to 0. If it is already the
        // next extreme, two triangles cover the gap: corner-edge and edge-inner. Otherwise the
        // outer point mid lies between them and needs four triangles. Left 0 with top 4 takes two;
        // left 0 with top 8 takes four.
        if ((mid = (extremes[side] + 4) % 20) == extremes[(side + 1)]) {
          int cornerX = points[corners[side][0]];
          int cornerY = points[corners[side][1] + 1];
          int fromX = points[extremes[side]];
          int fromY = points[extremes[side] + 1];
          int toX = points[extremes[(side + 1)]];
          int toY = points[extremes[(side + 1)] + 1];
          graphics.fillTriangle(cornerX, cornerY, fromX, fromY, toX, toY);
          // The point at +2 lies between two compared points, and its triangle closes the notch
          // between them.
          int innerX = points[extremes[side] + 2];
          int innerY = points[extremes[side] + 2 + 1];
          int fromX2 = points[extremes[side]];
          int fromY2 = points[extremes[side] + 1];
          int toX2 = points[extremes[(side + 1)]];
          int toY2 = points[extremes[(side + 1)] + 1];
          graphics.fillTriangle(innerX, innerY, fromX2, fromY2, toX2, toY2);
          continue;
        }
        int cornerX = points[corners[side][0]];
        int cornerY = points[corners[side][1] + 1];
        int fromX = points[extremes[side]];
        int fromY = points[extremes[side] + 1];
        int midX = points[mid];
        int midY = points[mid + 1];
        graphics.fillTriangle(cornerX, cornerY, fromX, fromY, midX, midY);
        int innerX = points[extremes[side] + 2];
        int innerY = points[extremes[side] + 2 + 1];
        int fromX2 = points[extremes[side]];
        int fromY2 = points[extremes[side] + 1];
        int midX2 = points[mid];
        int midY2 = points[mid + 1];
        graphics.fillTriangle(innerX, innerY, fromX2, fromY2, midX2, midY2);
        int cornerX2 = points[corners[side][0]];
        int cornerY2 = points[corners[side][1] + 1];
        int nextX = points[extremes[(side + 1)]];
        int nextY = points[extremes[(side + 1)] + 1];
        int midX3 = points[mid];
        int midY3 = points[mid + 1];
        graphics.fillTriangle(cornerX2, cornerY2, nextX, nextY, midX3, midY3);
        int innerX2 = points[mid + 2];
        int innerY2 = points[mid + 2 + 1];
        int nextX2 = points[extremes[(side + 1)]];
        int nextY2 = points[extremes[(side + 1)] + 1];
        int midX4 = points[mid];
        int midY4 = points[mid + 1];
        graphics.fillTriangle(innerX2, innerY2, nextX2, nextY2, midX4, midY4);
      }
      
      // Four rectangles black out everything outside the bounding box: full-height strips left and
      // right, and strips above and below spanning the box's width.
      int leftX = points[extremes[0]];
      fillRect(graphics, 0, 0, leftX, 360);
      int topX = points[extremes[0]];
      int topWidth = points[extremes[2]] - points[extremes[0]];
      int topHeight = points[extremes[1] + 1];
      fillRect(graphics, topX, 0, topWidth, topHeight);
      int rightX = points[extremes[2]];
      int rightWidth = 640 - points[extremes[2]];
      fillRect(graphics, rightX, 0, rightWidth, 360);
      int bottomX = points[extremes[0]];
      int bottomY = points[extremes[3] + 1];
      int bottomWidth = points[extremes[2]] - points[extremes[0]];
      int bottomHeight = 360 - points[extremes[3] + 1];
      fillRect(graphics, bottomX, bottomY, bottomWidth, bottomHeight);
    }

    private static int[] dialogTable;
    private static int[] gridH;
    private static int[] gridX;
    private static int[] colOffsets;
    /**
     * Ten fixed-point x,y pairs that drawShape scales and rotates.
     */
    private static int[] offsets;
    /**
     * Per effect, entry 0 is the first argument and entry 1 the last argument passed to
     * Widget.playSound.
     */
    private static int[][] effectTable;
    private static int[][] retryZones = null;
    private static int[][] bonusTable = null;

    /**
     * Gates every play and stop call; tracking fields are still updated when it is off.
     */
    private static boolean soundEnabled;
    private static boolean volumeEnabled;
    /**
     * Tiled on a 14-pixel grid by drawBackground.
     */
    private static Image bgImage;
    private static Image overlayImage;
    public static Widget[] widgets;
    public static Sprite2[] sprites;
    /**
     * Built once by drawCachedScene and reused until set back to null.
     */
    private static Image cachedImage;

    /**
     * -1 means no tracked effect; set by selectEffect and cleared by stopChannel(0).
     */
    private static int activeEffect;
    private static boolean actionFlag;

    /**
     * Chooses between the resting and slot layouts in drawPanel.
     */
    public static boolean hasCheckpoint;

    /**
     * Plays once without touching activeEffect or actionFlag.
     */
    public static void playEffect(int effect) {
      startEffect(effect, false);
    }

    /**
     * Records the effect and loop flag so stopping channel 0 can clear them.
     */
    private static void selectEffect(int effect, boolean loop) {
      activeEffect = effect;
      actionFlag = loop;
      startEffect(effect, loop);
    }

    private static void startEffect(int effect, boolean loop) {
      // -1 is treated as no effect. Looping passes 0 and one-shot passes 1, with a fixed 100
      // alongside.
      if ((soundEnabled) && (effect != -1)) {
        Widget.playSound(effectTable[effect][0], effect, loop ? 0 : 1, 100, effectTable[effect][1]);
      }
    }

    private static void stopChannel(int channel) {
      if (soundEnabled) {
        Widget.stopSound(channel);
      }
      // Only channel 0 carries the tracked effect, so only stopping it clears the tracking fields.
      if (channel == 0) {
        actionFlag = false;
        activeEffect = -1;
      }
    }

    private static void stopAllEffects() {
      actionFlag = false;
      activeEffect = -1;
      stopChannel(0);
      stopChannel(1);
    }

    private static int fadeAlpha3;

    private static boolean cameraLocked;

    public static void setVolume(int volume) {
      if (volumeEnabled) {
        applyVolume(volume);
      }
    }

    /**
     * Returns true only on the call that builds the cache, and false on every reuse.
     */
    private static boolean drawCachedScene() {
        if (cachedImage == null) {
            cachedImage = Image.createImage(640, 360);
            // Keeps the screen context so it can be handed back to restoreGraphics and used for
            // the first blit.
            Graphics screenGraphics = graphics;
            renderTo(cachedImage);
            try {
                // Exceptions from actor drawing are swallowed, so the screen context is always
                // restored and the image is cached even if partly drawn.
                Actor.drawAllActors();
            } catch (Exception ignored) {
            }
            restoreGraphics(screenGraphics);
            screenGraphics.drawImage(cachedImage, 0, 0, 20);
            return true;
        } else {
            graphics.drawImage(cachedImage, 0, 0, 20);
            return false;
        }
    }
}
