/**
 * Draws one 640×360 frame of whichever screen focusIndex selects, using static fields that game
 * logic updates between frames. Each screen case layers sprites, digit glyphs, markup text and
 * tooltips in a fixed order, and the order is the z-order. After the per-screen switch it always
 * adds, in this order: the drawScreen2 layer, a transition chosen by pendingCount and driven by
 * cursorStep, a white flash counted down by routeTileMode, a counter overlay, and a black cover
 * when fadeOutDone is set. While routeFade is positive, whole frames are skipped instead of drawn.
 * All state is static, so only one screen's worth of values exists at a time.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
  private static int pendingAction = -1;
  private static int lastSoftKey = -1;
  private static int touchY = -1;

  private static int stageIndex = -1;
  private static int subStageIndex = -1;
  static int clipY;
  static int clipWidth;
  static int frameCount;
  static int clipBottom;

  private static int[][] hitTable = null;

  private static int bannerX = 520;
  private static int bannerY = 180;

  private static int[][] altHitBoxes = null;
  private static int[][] hitRects = null;
  private static int[] centerButtonRect = null;
  /**
   * Pointer rect for the exit button on screen 22. prepareExitZone runs just before each test
   * against it.
   */
  private static int[] exitZone;

  /**
   * On screen 20/26 state 2, entries 0 and 1 are tested with pointInRectArray as the left and
   * right arrow rects.
   */
  private static int[][] spawnTable = null;
  /**
   * On screen 20/26 state 3, entries 0 and 1 are the rects of the two stacked buttons drawn at y
   * 143 and 201.
   */
  private static int[][] mapLayout = null;
  private static int[][] backgroundLayers = null;
  private static int[][] decorLayers = null;

  private static int lastTick;
  private static boolean musicEnabled;
  private static boolean active;
  public static int tickCount;

  // x, y, two flags, width of each tooltip step
  private static int[][] hudLayoutData = {
    {320, 150, 0, 0, -1},
    {320, 155, 1, 0, 425},
    {320, 95, 1, 1, 345},
    {320, 95, 1, 1, 290},
    {320, 140, 0, 0, -1},
    {29, 210, 1, 0, 40},
    {320, 140, 0, 0, -1}
  };

  private static int[][] menuLayoutData = {
    {320, 205, 0, 0, -1},
    {320, 205, 0, 0, -1},
    {320, 205, 0, 0, -1},
    {320, 225, 1, 0, 180},
    {320, 185, 1, 0, 180},
    {320, 205, 0, 0, -1},
    {320, 200, 0, 0, -1},
    {320, 200, 0, 0, -1}
  };

  private static int animFrame;
  private static int fireCooldown;
  private static int bulletSpeed;

  private static int lastBackIndex;

  private static int[] itemFlags;

  private static boolean dataReady;

  private static int[] gridX;
  private static int[] colOffsets;
  private static int[] gridH;
  private static int[] choiceTable;

  /**
   * Passed to drawShape on every transition frame of the shape kinds in pendingCount.
   */
  private static int colorPhase;

  public static Sprite[] widgets;
  /**
   * Transition progress. Every pendingCount branch scales it against 1200, either directly or as
   * 1200 - cursorStep.
   */
  private static int cursorStep;

  private static boolean backupValid;
  /**
   * Set while drawing screen 25 phase 6: 1 when gridHighlight is set, else 0.
   */
  private static int hoverSlot;
  private static int state;
  /**
   * Milliseconds on screen 20/26. The clock shows 60 - stepFlags/1000 seconds, and the tooltip
   * shows only while it is between 50000 and 53000.
   */
  private static int stepFlags;

  /**
   * While below 500 on screen 20/26, the alpha of layer 10 is derived from it each frame.
   */
  private static int stepMode;
  /**
   * Reveal clock for the results page in state 5. Each threshold (750, 1650, 2150, 2650, 3850)
   * adds one more line or prompt once passed.
   */
  private static int stepRate;
  /**
   * Page position on screen 20/26. The left arrow shows only above 0 and the right arrow only
   * below 9. In state 4, -1 means no page, so tooltip 1489 is shown and unpackNibblesA is not
   * called.
   */
  private static int rowIndex;

  /**
   * Count shown as "n/10" on the results page; each one is worth 1000 in the points and total
   * lines.
   */
  private static int solvedCount;

  private static int attemptCount;
  /**
   * String index passed to showTooltipFull in states 1 to 3. State 1 shows the blinking prompt
   * only while it is at most 1485.
   */
  private static int stepAnchor;
  private static String text;

  /**
   * In state 4, together with anyReady, this picks both the face frame and which of glyphs 151/152
   * is drawn.
   */
  private static boolean flagged;
  private static boolean anyReady;

  public static int raceState;

  /**
   * Milliseconds shown on the race HUD as one minute glyph and two second glyphs.
   */
  private static int boostTimer;
  public static boolean throttleHeld;
  private static boolean crashed;

  private static int cameraMode;
  private static boolean finishLineCrossed;
  /**
   * Drawn as two digit glyphs. The tens glyph is always drawn, so values of 100 or more produce a
   * tens index past 9.
   */
  private static int scoreBonus;
  /**
   * Drawn with its tens glyph skipped when zero, so 7 shows as a single glyph.
   */
  private static int roundCount;
  private static int penaltyTimer;

  private static int cameraLastY;
  static Actor playerCar;

  /**
   * Position of the crash effect in race state 4. cameraLastY is the effect's base line, and the
   * gap between the two Y values drives layer 11.
   */
  private static int cameraTempX, cameraTempY;

  /**
   * Milliseconds shown as two digit glyphs on screen 23.
   */
  private static int healthTimer;
  private static boolean isHolding;
  private static boolean allowSkip;
  private static Sprite finishSprite;

  private static int stateTimer;
  private static boolean isFinishing;
  /**
   * Row of hudLayoutData used for the tooltip on screen 23 and offset added to string 961. It must
   * stay within the table's seven rows.
   */
  private static int finishStep;
  private static boolean hasMessage;

  private static int miniPhase;
  /**
   * Milliseconds on screen 25, used the same way as stepFlags: clock = 60 - miniScore/1000
   * seconds, tooltip window 50000–53000.
   */
  private static int miniScore;
  /**
   * Cells per side of the 240 px grid on screen 25. Zero would divide by zero in the cursor math.
   */
  private static int gridSize;

  private static int frameIndex;
  /**
   * Column and row of the cursor cell on screen 25, in that order.
   */
  private static int[] cursorCell;
  /**
   * Drives the cursor tint: its distance from 255 becomes the red and blue channels.
   */
  private static int backgroundColor;
  private static boolean gridHighlight;

  private static boolean isGameOver;
  static Actor player;
  private static int activeSlot;
  private static Actor doorActor;
  private static int bankId;
  /**
   * Frames still to skip. Each skipped frame draws nothing at all, not even the overlays.
   */
  private static int routeFade;
  /**
   * One-shot latch so the result sound effect in state 5 is chosen only once. This method never
   * clears it.
   */
  private static boolean isRouteFlipped;
  /**
   * When set, hides the blinking prompts, the race crash animation frames and screen 0's panel.
   */
  private static boolean actionLatch;
  public static boolean isRouteSolid;
  public static boolean isRouteTileValid;
  public static Sprite2[] sprites;
  private static boolean isRouteTileLocked;
  private static String routeTileName;
  private static short[] versionShort;
  public static boolean bonusActive2;
  /**
   * Converted to seconds as (bonusScore - 1000)/1000 and clamped at 0, so anything up to 1999
   * shows 00:00.
   */
  private static int bonusScore;

  /**
   * Selects the switch case in renderScreen; values with no case draw only the common overlays.
   */
  public static int focusIndex;

  /**
   * Transition kind: 1/3/7 and 2/4/8 scale a shape in opposite directions, while 5 and 6 fade a
   * full-screen alpha fill in opposite directions.
   */
  public static int pendingCount;
  /**
   * Clamped to 2000 once it passes 2000 on screen 9, and only then does the blinking prompt
   * appear.
   */
  private static int sessionTime;
  private static int hitPhase;

  /**
   * Horizontal offset shared by the background glyph and the six text lines on screen 27, so they
   * scroll together.
   */
  private static int hitTimer2;

  /**
   * Number of flash frames still owed. It is decremented only on frames that actually flash.
   */
  public static int routeTileMode;

  public static boolean isRouteTileSelectedFlag;
  private static boolean isReturned;
  /**
   * When set, the frame ends fully black, because this fill is the last thing drawn.
   */
  private static boolean fadeOutDone;
  private static int[] npcIds;

  private static int distanceLevel;
  private static int barWidth;
  private static boolean flagAZ;

  /**
   * Any positive value makes drawCounterOverlay run after the transition and flash, so the counter
   * sits above them.
   */
  public static int routeTileCostTotal;

  /**
   * Called once per frame. It returns early without touching the screen while routeFade counts
   * down, so the previous frame stays visible for those frames.
   */
  private static void renderScreen() {
    if (routeFade > 0) {
      routeFade--;
      return;
    }

    // Clears the whole 640×360 area first, so every screen case draws onto a blank frame.
    GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, 640, 360);
    switch (focusIndex) {
      case 0:
        {
          Actor.drawAllActors();

          if (!actionLatch) {
            if (!isRouteSolid) {
              GameScreen.drawPanel();
            }

            // advanceTimer is reached only when actionLatch is clear and one of the two Actor
            // flags is set.
            if (Actor.isDone || Actor.isBlocked) {
              Actor.advanceTimer();
            }
          }

          if (bonusActive2) {
            // Example: bonusScore 75000 gives 74 s, so min 1 and sec 14, and the glyphs read 0,1
            // then 1,4. A minute count of 100 or more would give minTen above 9.
            int bonusSec = Math.max(0, (bonusScore - 1000) / 1000);
            int min = bonusSec / 60;
            int sec = bonusSec % 60;
            int minTen = min / 10;
            int minUnit = min % 10;
            int secTen = sec / 10;
            int secUnit = sec % 10;
            widgets[23].x = 570;
            widgets[23].y = 20;
            widgets[23].update();
            // digit glyphs: 92 is zero, 83 + n - 1 is digit n
            sprites[9].draw(GameCanvas.screenGraphics, minTen == 0 ? 92 : 83 + minTen - 1, 564, 20, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, minUnit == 0 ? 92 : 83 + minUnit - 1, 575, 20, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, 93, 585, 22, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, secTen == 0 ? 92 : 83 + secTen - 1, 593, 20, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, secUnit == 0 ? 92 : 83 + secUnit - 1, 605, 20, 0, 0, 0);
          }

          // The distance bar needs both flagAZ and a non-null npcIds. The marker frame 3 is
          // shifted right by barWidth from x 38.
          if (flagAZ && npcIds != null) {
            sprites[18].draw(GameCanvas.screenGraphics, distanceLevel, 0, 0, 0, 0, 0);
            sprites[18].draw(GameCanvas.screenGraphics, 3, 38 + barWidth, 110, 0, 0, 0);
          }
          break;
        }
      case 1:
        {
          Actor.drawAllActors();

          // activeSlot 2 suppresses the panel, but the door effects below are drawn in every case.
          if (activeSlot != 2) {
            GameScreen.drawPanel();
          }

          drawEffects(
              doorActor.hitLeft,
              doorActor.effectSprite,
              doorActor.facing,
              doorActor.type,
              doorActor.getDirectionY());
          break;
        }
      case 2:
        {
          Actor.drawAllActors();
          // Screen 2 draws the door effects only after isReturned is set.
          if (isReturned) {
            drawEffects(
                doorActor.hitLeft,
                doorActor.effectSprite,
                doorActor.facing,
                doorActor.type,
                doorActor.getDirectionY());
          }
          break;
        }
      case 3:
        {
          Actor.drawAllActors();
          break;
        }
      case 5:
        {
          Actor.drawAllActors();
          GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, 640, 360);
          Actor.bodySprites[2].initSprites(2);
          Actor.bodySprites[2].draw(GameCanvas.screenGraphics, 0, 120, 120, 0, 0, 0);
          break;
        }
      case 6:
        {
          Actor.drawAllActors();
          break;
        }
      case 7:
        {
          drawCachedScene();
          drawScreen();
          break;
        }
      case 8:
        {
          Actor.drawAllActors();
          // Icons go to x -1 once globalTick reaches ammo, and to 960 (off the 640 px screen)
          // before that.
          int posX = Actor.globalTick >= Actor.ammo ? -1 : 960;
          drawGridIcons(posX, 1);
          break;
        }
      case 9:
        {
          // widgets[18].phase chooses the layout. Phases 0 and 2 show the actor scene under the
          // widget, while phase 1 shows the level intro card without actors.
          if (widgets[18].phase == 0) {
            Actor.drawAllActors();
            widgets[18].update();
            GameCanvas.keyFlags &= ~0xde0;
          } else if (widgets[18].phase == 1) {
            widgets[18].update();
            widgets[19].image.setFrame(Actor.getDigits(player.animFrame, player.params[1]));
            widgets[19].image.initSprites(player.params[1]);
            widgets[19].x = 320;
            widgets[19].y = 220;
            widgets[19].update();
            // title
            drawMarkupText(3, 1, GameCanvas.getString(171).toUpperCase(), 320, 80, 3);
            sprites[3].measureText(GameCanvas.getString(171).toUpperCase(), null);
            // ribbons on both sides of the measured title
            int ribbonOffset = (Sprite2.frameWidth >> 1) + 28;
            sprites[9].draw(GameCanvas.screenGraphics, 74, 320 - ribbonOffset, 80, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, 74, ribbonOffset + 320, 80, 0, 0, 0);

            sprites[9].draw(GameCanvas.screenGraphics, 55, 320, 186, 0, 0, 0);
            sprites[9].draw(GameCanvas.screenGraphics, 55, 320, 156, 3, 0, 0);

            drawMarkupText(
                2,
                4,
                GameCanvas.getString(170) + " " + (Actor.levelIndex + 1),
                320,
                260,
                3);
            drawMarkupText(
                2,
                4,
                expandTokens(GameCanvas.getString(1684 + Actor.levelIndex)),
                320,
                260 + sprites[2].getWidth() + sprites[2].getHeight(),
                3);
            // The prompt is held back until sessionTime passes 2000. From then on the value stays
            // pinned at 2000 and the prompt blinks.
            if (sessionTime > 2000) {
              sessionTime = 2000;
              if ((System.currentTimeMillis() & 256) != 0) {
                drawMarkupText(3, 0, GameCanvas.getString(38).toUpperCase(), 320, 360, 33);
              }
            }
          } else if (widgets[18].phase == 2) {
            Actor.drawAllActors();
            widgets[18].update();
            GameCanvas.keyFlags &= ~0xde0;
          }
          break;
        }
      case 20:
      case 26:
        {
          sprites[32].draw(GameCanvas.screenGraphics, 12, 0, 0, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 13, 0, 0, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 14, 0, 0, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, 150, 320, 200, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 10, 36, 41, 0, 0, 0);

          // time
          int timeSec = 60 - stepFlags / 1000;
          // Example: stepFlags 12500 gives 48 s, so "0:48". stepFlags 55000 gives 5 s, so sec < 10
          // picks the zero-padded "0:05".
          int timeMs = 1000 * timeSec;
          int min = timeMs / 60000;
          int sec = (timeMs - min * 60000) / 1000;
          String timeStr0 = min + ":" + "0" + sec;
          String timeStr1 = min + ":" + sec;
          if (sec < 10) drawMarkupText(3, 0, timeStr0, 44, 42, 3);
          else drawMarkupText(3, 0, timeStr1, 44, 42, 3);

          drawMarkupText(3, 0, GameCanvas.getString(179), 459, 41, 10);

          // The alpha comes from stepMode through random and randomRange with a 255 scale, and is
          // set on layer 10 after enableLayer.
          if (stepMode < 500) {
            int v = GameCanvas.random(stepMode, 500);
            int alpha = GameCanvas.randomRange(v * 255);
            GameCanvas.enableLayer(10, false);
            GameCanvas.layerParams[10][1] = alpha;
          }

          if (state == 0) {

          } else if (state == 1) {
            // Bit 8 of the millisecond clock flips every 256 ms, giving the blink used by every
            // prompt here.
            if (stepAnchor <= 1485) {
              if ((System.currentTimeMillis() & 256) != 0) {
                if (!actionLatch)
                  drawMarkupText(3, 0, GameCanvas.getString(38).toUpperCase(), 320, 322, 3);
              }
            }
            // Clears the same fixed key-flag bits every frame while this screen is shown. It is
            // repeated in most states and once more at the end of the case.
            GameCanvas.keyFlags &= ~0xde0;
            showTooltipFull(stepAnchor, 480, 225, false, true, 120, true);
          } else if (state == 2) {
            // Also supplies the y of widgets[34] from its low 16 bits.
            int packed = unpackNibblesA();
            // checkPagerTap runs first when spawnTable is still null, because the next steps index
            // spawnTable[0] and spawnTable[1].
            if (spawnTable == null) {
              checkPagerTap();
            }

            // left button
            if (rowIndex > 0) {
              // The hovered/pressed look uses frame 64 for the left arrow and 62 for the right; 63
              // and 61 are the idle frames.
              if (pointInRectArray(spawnTable[0])) {
                sprites[36].draw(GameCanvas.screenGraphics, 64, 100, 160, 0, 0, 0);
              } else {
                sprites[36].draw(GameCanvas.screenGraphics, 63, 100, 160, 0, 0, 0);
              }
            }

            // right button
            if (rowIndex < 9) {
              if (pointInRectArray(spawnTable[1])) {
                sprites[36].draw(GameCanvas.screenGraphics, 62, 540, 160, 0, 0, 0);
              } else {
                sprites[36].draw(GameCanvas.screenGraphics, 61, 540, 160, 0, 0, 0);
              }
            }

            GameCanvas.keyFlags &= ~0xde0;
            // The tooltip appears only in the 3-second window of stepFlags from 50000 to 53000
            // inclusive.
            if (stepFlags >= 50000 && stepFlags <= 53000) {
              showTooltipFull(stepAnchor, 480, 225, false, true, 120, true);
            }

            widgets[34].x = 326;
            widgets[34].y = packed & 65535;
            widgets[34].update();
            if (rowIndex > 0) sprites[32].draw(GameCanvas.screenGraphics, 8, 41, 235, 0, 0, 0);
            sprites[32].draw(GameCanvas.screenGraphics, 9, 459, 235, 0, 0, 0);

          } else if (state == 3) {
            // checkOkTap runs first when mapLayout is null, because both of its entries are tested
            // right after.
            if (mapLayout == null) {
              checkOkTap();
            }

            // Each button is drawn as frame 17 when the pointer is inside its rect, otherwise
            // frame 9. Its label is drawn on top at the same point.
            if (pointInRectArray(mapLayout[0])) sprites[16].draw(GameCanvas.screenGraphics, 17, 320, 143, 0, 0, 0);
            else sprites[16].draw(GameCanvas.screenGraphics, 9, 320, 143, 0, 0, 0);
            drawMarkupText(3, 0, GameCanvas.getString(175).toUpperCase(), 320, 143, 3);

            if (pointInRectArray(mapLayout[1])) sprites[16].draw(GameCanvas.screenGraphics, 17, 320, 201, 0, 0, 0);
            else sprites[16].draw(GameCanvas.screenGraphics, 9, 320, 201, 0, 0, 0);
            drawMarkupText(3, 0, GameCanvas.getString(174).toUpperCase(), 320, 201, 3);

            GameCanvas.keyFlags &= ~0xde0;
            if (stepFlags >= 50000 && stepFlags <= 53000) {
              showTooltipFull(stepAnchor, 480, 225, false, true, 120, true);
            }
            sprites[32].draw(GameCanvas.screenGraphics, 8, 41, 235, 0, 0, 0);
          } else if (state == 4) {
            int packed = 0;
            // packed stays 0 for rowIndex -1, so the marker at packed >> 8 is never drawn from
            // stale data.
            if (rowIndex >= 0) {
              packed = unpackNibblesA();
            }
            // Face choice: 0 early on the first page (stepMode < 500 and rowIndex at most 0), 5
            // when flagged and ready, 2 when flagged but not ready, otherwise 4.
            int faceIndex = 4;
            if (stepMode < 500 && rowIndex <= 0) {
              faceIndex = 0;
            } else if (flagged && anyReady) {
              faceIndex = 5;
            } else if (flagged && !anyReady) {
              faceIndex = 2;
            }
            // On page 0 the face is drawn before the tooltip and marks, so they overlap it. On
            // later pages it is drawn after them, below.
            if (Actor.difficulty == 0 && rowIndex == 0) {
              Actor.cellSprites[7].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 0, 0, 0);
            } else if (Actor.difficulty == 1 && rowIndex == 0) {
              Actor.cellSprites[0].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 1, 0, 0);
            }

            GameCanvas.keyFlags &= ~0xde0;
            // rowIndex -1 shows the fixed tooltip 1489 instead of the flag marks.
            if (rowIndex == -1) {
              showTooltipFull(1489, 480, 225, false, true, 120, true);
            } else if (flagged) {
              sprites[9].draw(GameCanvas.screenGraphics, anyReady ? 151 : 152, 210, 85, 0, 0, 0);
              if (!anyReady) {
                sprites[9].draw(GameCanvas.screenGraphics, 76, 326, packed >> 8, 0, 0, 0);
              }
            }
            if (Actor.difficulty == 0 && rowIndex > 0) {
              Actor.cellSprites[7].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 0, 0, 0);
            } else if (Actor.difficulty == 1 && rowIndex > 0) {
              Actor.cellSprites[0].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 1, 0, 0);
            }
          } else if (state == 5) {
            int voffset = 0;
            // Between stepRate 750 and 1150, a value from 0 to 300 is derived from the remaining
            // 1150 - stepRate out of 400. It is added to 100 for layer 11 and reused as the text's
            // last argument.
            if (stepRate >= 750 && stepRate <= 1150) {
              int t2 = GameCanvas.random(1150 - stepRate, 400);
              voffset = GameCanvas.randomRange(t2 * 300);
              GameCanvas.enableLayer(11, false);
              GameCanvas.layerParams[11][1] = voffset + 100;
            }
            // The first threshold exceeded picks the rating. For example, score 21000 passes 20224
            // but not 22784, giving vscoreIndex 1 (string 1726) and face 1.
            int score = GameCanvas.random(attemptCount, 10) * 100;
            int vscoreIndex;
            int faceIndex;
            if (score > 22784) {
              vscoreIndex = 0;
              faceIndex = 5;
            } else if (score > 20224) {
              vscoreIndex = 1;
              faceIndex = 1;
            } else if (score > 17664) {
              vscoreIndex = 2;
              faceIndex = 0;
            } else if (score > 15104) {
              vscoreIndex = 3;
              faceIndex = 2;
            } else if (score > 12544) {
              vscoreIndex = 4;
              faceIndex = 2;
            } else {
              vscoreIndex = 5;
              faceIndex = 3;
            }
            // The rating line appears only from stepRate 750. Layer 11 is restored on both
            // branches so it never stays enabled.
            if (stepRate >= 750) {
              sprites[32].draw(GameCanvas.screenGraphics, 5, 430, 129, 0, 0, 0);
              GameCanvas.restoreLayer(11, false);
              sprites[3].drawText(
                  GameCanvas.screenGraphics,
                  GameCanvas.getString(vscoreIndex + 1725),
                  430,
                  129,
                  3,
                  voffset + 100);

              // Effect 7 for ratings with index above 1, effect 9 for the top two. The latch means
              // a later rating change does not replay it.
              if (!isRouteFlipped) {
                isRouteFlipped = true;
                if (vscoreIndex > 1) {
                  selectEffect(7, false);
                } else {
                  selectEffect(9, false);
                }
              }
            } else {
              GameCanvas.restoreLayer(11, false);
            }

            drawMarkupText(3, 0, GameCanvas.getString(173).toUpperCase(), 196, 87, 6);
            // Kept in a field, so the last "n/10" string stays readable after the frame.
            text = solvedCount + "/" + 10;
            drawMarkupText(3, 0, text, 455, 87, 10);
            GameCanvas.keyFlags &= ~0xde0;

            if (stepRate >= 750) {
              drawMarkupText(3, 0, GameCanvas.getString(1718).toUpperCase(), 196, 129, 6);
            }

            // Each result line needs its own stepRate threshold, so the lines appear one after
            // another as stepRate grows.
            if (stepRate >= 1650) {
              drawMarkupText(3, 0, GameCanvas.getString(182).toUpperCase(), 196, 166, 6);
              drawMarkupText(3, 0, GameCanvas.formatScore(solvedCount * 1000, bankId), 455, 166, 10);
            }

            // timeMs is the remaining time computed at the top of this case. Example: 48000 ms and
            // 7 solved gives 4800 × 70 / 100 = 3360, and the total is 7000 + 3360 = 10360.
            int extraBonus = timeMs / 10 * (10 * solvedCount) / 100;
            if (stepRate >= 2150) {
              drawMarkupText(3, 0, GameCanvas.getString(1719).toUpperCase(), 196, 198, 6);
              drawMarkupText(3, 0, GameCanvas.formatScore(extraBonus, bankId), 452, 198, 10);
            }

            if (stepRate >= 2650) {
              drawMarkupText(3, 0, GameCanvas.getString(1720).toUpperCase(), 198, 230, 6);
              String totalStr = GameCanvas.formatScore(solvedCount * 1000 + extraBonus, bankId);
              // Strings longer than five characters are drawn at x 453 instead of 446.
              if (totalStr.length() > 5) drawMarkupText(3, 0, totalStr, 453, 230, 10);
              else drawMarkupText(3, 0, totalStr, 446, 230, 10);
            }
            // Difficulty 0 uses cellSprites[7] and difficulty 1 uses cellSprites[0] with a
            // different flag. Other difficulties draw no face.
            if (Actor.difficulty == 0) {
              Actor.cellSprites[7].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 0, 0, 0);
            } else if (Actor.difficulty == 1) {
              Actor.cellSprites[0].draw(GameCanvas.screenGraphics, faceIndex, 0, 360 + sprites[36].getOffsetY(78), 1, 0, 0);
            }
            // The continue prompt waits until stepRate reaches 3850 and then blinks.
            if (stepRate >= 3850 && (System.currentTimeMillis() & 256) != 0) {
              if (!actionLatch)
                drawMarkupText(3, 0, GameCanvas.getString(38).toUpperCase(), 320, 340, 3);
            }
          }

          GameCanvas.keyFlags &= ~0xde0;
          break;
        }
      case 21:
        {
          renderGame();
          break;
        }
      case 22:
        {
          Actor.drawAllActors();

          // raceState chooses the race overlay. States 2, 3 and 5 differ only by the trail effect
          // in 3; state 6 is the final score card.
          switch (raceState) {
            case 2:
              drawSpeedBar();
              break;
            case 3:
              if (throttleHeld) {
                drawTrailEffect();
              }
              drawSpeedBar();
              break;
            case 4:
              boolean state4Arrow = false;
              // True when the player is ahead of playerCar (posX greater) under the listed camera
              // modes and finish states. In that case the car is drawn first, below the crash
              // effect and player. Otherwise it is drawn afterwards, on top.
              if (((cameraMode == 1 || cameraMode == 98) && (player.posX > playerCar.posX)
                      && !finishLineCrossed)
                  || ((cameraMode == 1)
                      && (player.posX < playerCar.posX)
                      && finishLineCrossed)
                  || (((cameraMode == 0 || cameraMode == 99) && player.posX > playerCar.posX))
                  || ((cameraMode == 2)
                      && (player.posX > playerCar.posX)
                      && !finishLineCrossed)) {
                playerCar.sprite.x = playerCar.baseX;
                playerCar.sprite.y = playerCar.altitude;
                playerCar.sprite.update();
                state4Arrow = true;
              } else if ((cameraMode == 2) && finishLineCrossed) {
                drawLeftMarker();
              }
              if (crashed) {
                // Example: a 225 px gap between cameraTempY and cameraLastY gives 170, and no gap
                // gives 100. The value is set on layer 11 only between enableLayer and
                // restoreLayer.
                int boost = 100 + 70 * (cameraTempY - cameraLastY) / 225;
                GameCanvas.enableLayer(11, false);
                GameCanvas.layerParams[11][1] = boost;
                sprites[10].draw(GameCanvas.screenGraphics, 1, cameraTempX, cameraLastY, 0, 0, 0);

                GameCanvas.restoreLayer(11, false);
                // Module 57 cycles frames 0,1,2, advancing every 4 ticks (tickCount >> 2), and
                // holds frame 0 while actionLatch is set.
                player.sprite.image.drawModule(
                    GameCanvas.screenGraphics,
                    57,
                    actionLatch ? 0 : (tickCount >> 2) % 3,
                    cameraTempX,
                    cameraTempY,
                    0,
                    0,
                    0);
              }

              // With camera mode 2 after the finish, the two markers replace the car draw.
              // Otherwise the car is drawn here unless it was already drawn above.
              if ((cameraMode == 2) && finishLineCrossed) {
                drawRightMarker();
              } else if (!state4Arrow) {
                playerCar.sprite.x = playerCar.baseX;
                playerCar.sprite.y = playerCar.altitude;
                playerCar.sprite.update();
              }
              // The player is redrawn here only when ahead of playerCar, so it lands above the car
              // that was just drawn.
              if (player.posX > playerCar.posX) {
                player.update();
              }

              // Actor 10012 is looked up on every frame this runs and is used without a null
              // check.
              if (isRouteTileValid && player.posX > playerCar.posX) {
                player.sprite.image.drawAt(Actor.boundsBuf, 175, cameraTempX, cameraTempY, 0);
                Actor.addClipRect(Actor.boundsBuf);
                Actor.boundsBuf[0] -= 23;
                Actor.boundsBuf[2] += 23;
                Actor.boundsBuf[3] += 23;
                Actor marker = Actor.findActorById(10012);
                marker.update();
              }

              drawSpeedBar();
              break;
            case 5:
              drawSpeedBar();
              break;
            case 6:
              sprites[9].draw(GameCanvas.screenGraphics, 22, 320, 112, 0, 0, 0);
              drawMarkupText(
                  2,
                  0,
                  GameCanvas.getString(185) + " " + scoreBonus + " " + GameCanvas.getString(186) + " " + 45,
                  320,
                  194,
                  17);
              if (!actionLatch) {
                sprites[36].draw(GameCanvas.screenGraphics, (System.currentTimeMillis() & 256) != 0 ? 37 : 38, 405, 250, 0, 0, 0);
              }
              break;
            default:
              break;
          }

          Actor.iconSprites[8].draw(GameCanvas.screenGraphics, 17, 580, 80, 0, 0, 0);
          // Example: scoreBonus 37 gives glyphs for 3 and 7 at x 599 and 607.
          int scoreTens = scoreBonus / 10;
          int scoreUnits = scoreBonus % 10;

          sprites[9].draw(GameCanvas.screenGraphics, scoreTens == 0 ? 92 : 83 + scoreTens - 1, 599, 85, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, scoreUnits == 0 ? 92 : 83 + scoreUnits - 1, 607, 85, 0, 0, 0);

          int roundTens = roundCount / 10;
          int roundUnits = roundCount % 10;
          // The zero check inside the ternary never applies, since the tens glyph is drawn only
          // when non-zero.
          if (roundTens != 0) sprites[9].draw(GameCanvas.screenGraphics, roundTens == 0 ? 92 : 83 + roundTens - 1, 536, 85, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, roundUnits == 0 ? 92 : 83 + roundUnits - 1, 542, 85, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, 169, 553, 85, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, 83, 561, 85, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, 87, 568, 85, 0, 0, 0);

          // Example: 125000 ms gives 125 s, so minutes 2, secTens 0 and secUnits 5, shown as 2:05.
          // Minutes above 9 would overflow the single glyph.
          int seconds = boostTimer / 1000;
          int minutes = seconds / 60;
          int secTens = seconds % 60 / 10;
          int secUnits = seconds % 10;

          sprites[9].draw(GameCanvas.screenGraphics, minutes == 0 ? 92 : 83 + minutes - 1, 559, 53, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, 93, 571, 54, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, secTens == 0 ? 92 : 83 + secTens - 1, 579, 53, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, secUnits == 0 ? 92 : 83 + secUnits - 1, 591, 53, 0, 0, 0);

          // blinking button
          sprites[36].draw(GameCanvas.screenGraphics, (System.currentTimeMillis() & 256) != 0 ? 35 : 36, 580, 160, 0, 0, 0);

          // Called right before the rect test so the test uses this frame's exit zone.
          prepareExitZone();

          if (pointInRectArray(exitZone)) {
            sprites[36].drawModule(GameCanvas.screenGraphics, 24, 1, 580, 190, 0, 0, 0);
          } else {
            sprites[36].drawModule(GameCanvas.screenGraphics, 24, 0, 580, 190, 0, 0, 0);
          }

          if (penaltyTimer > 0) {
            drawCounterOverlay();
          }

          break;
        }
      case 23:
        {
          Actor.drawAllActors();
          drawBackground();
          Actor.drawActorList(4);
          widgets[34].update();
          drawSlots();
          drawScene();
          sprites[34].draw(GameCanvas.screenGraphics, 38, 0, 230, 0, 0, 0);
          // Example: healthTimer 23400 gives 23 s, drawn as glyphs for 2 and 3.
          int healthSec = healthTimer / 1000;
          int healthTens = healthSec / 10;
          int healthUnits = healthSec % 10;

          sprites[9].draw(GameCanvas.screenGraphics, 93, 28, 240, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, healthTens == 0 ? 92 : 83 + healthTens - 1, 36, 239, 0, 0, 0);
          sprites[9].draw(GameCanvas.screenGraphics, healthUnits == 0 ? 92 : 83 + healthUnits - 1, 48, 239, 0, 0, 0);
          // finishSprite is advanced only until it reports finished, after which it is no longer
          // drawn.
          if (!finishSprite.isFinished()) finishSprite.update();

          // Tooltip text is string 961 + finishStep, and its placement and width come from that
          // row of hudLayoutData.
          if (isFinishing) {
            showTooltip(
                961 + finishStep,
                hudLayoutData[finishStep][0],
                hudLayoutData[finishStep][1],
                hudLayoutData[finishStep][2] == 1,
                hudLayoutData[finishStep][3] == 1,
                hudLayoutData[finishStep][4]);
            // The blinking prompt waits until stateTimer passes 1000. Steps 2 and 3 put it low, at
            // y 250, because their tooltips sit higher at y 95.
            if (stateTimer > 1000) {
              if ((System.currentTimeMillis() & 256) != 0) {
                drawMarkupText(
                    3,
                    0,
                    GameCanvas.getString(38).toUpperCase(),
                    320,
                    finishStep == 2 || finishStep == 3 ? 250 : 65,
                    3);
              }
            }
          }
          if (allowSkip) {
            drawResults();
          }
          break;
        }
      case 24:
        {
          Actor.drawAllActors();
          drawHud();
          break;
        }
      case 25:
        {
          sprites[32].draw(GameCanvas.screenGraphics, 12, 0, 0, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 13, 0, 0, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 14, 0, 0, 0, 0, 0);
          sprites[32].draw(GameCanvas.screenGraphics, 10, 36, 41, 0, 0, 0);

          // time
          int timeSec = 60 - miniScore / 1000;
          int timeMs = 1000 * timeSec;
          int min = timeMs / 60000;
          int sec = (timeMs - min * 60000) / 1000;
          String timeStr0 = min + ":" + "0" + sec;
          String timeStr1 = min + ":" + sec;
          if (sec < 10) drawMarkupText(3, 0, timeStr0, 44, 42, 3);
          else drawMarkupText(3, 0, timeStr1, 44, 42, 3);

          drawCheckerboard();

          // Example: gridSize 4 makes 60 px cells, so cursor cell {2,1} lands at (320, 145).
          int cursorX = 200 + cursorCell[0] * (240 / gridSize);
          int cursorY = 85 + cursorCell[1] * (240 / gridSize);
          int cellSize = 240 / gridSize;
          // Absolute distance from 255. For example, backgroundColor 100 gives shade 155.
          int shade = backgroundColor - 255 >= 0 ? backgroundColor - 255 : -(backgroundColor - 255);
          // Green is always full while red and blue both take the shade, so the tint moves between
          // green and white as shade grows.
          GameCanvas.screenGraphics.setColor(0xff00 | (shade << 16) | shade);
          GameCanvas.fillRect(cursorX, cursorY, cellSize, cellSize);
          GameCanvas.fillRect(cursorX - 1, cursorY - 1, cellSize + 2, cellSize + 2);

          drawGridMarks();

          switch (miniPhase) {
            case 1:
              // The prompt blinks only while frameIndex is at most 1495 and is never shown for
              // 1487.
              if (frameIndex <= 1495) {
                if (frameIndex != 1487) {
                  if ((System.currentTimeMillis() & 256) != 0) {
                    if (!actionLatch)
                      drawMarkupText(3, 0, GameCanvas.getString(38).toUpperCase(), 320, 322, 3);
                  }
                }
              }
              GameCanvas.keyFlags &= ~0xde0;
              showTooltipFull(frameIndex, 480, 65, false, true, 120, true);
              break;
            case 2:
              GameCanvas.keyFlags &= ~0xde0;
              if (miniScore >= 50000 && miniScore <= 53000) {
                if (!gridHighlight)
                  showTooltipFull(frameIndex, 480, 65, false, true, 120, true);
              }
              break;
            case 5:
              sprites[9].draw(GameCanvas.screenGraphics, 22, 320, 112, 0, 0, 0);
              String str2 = "";
              if (gridHighlight) str2 = GameCanvas.getString(1709);
              else str2 = GameCanvas.getString(1710);
              drawMarkupText(2, 0, str2, 320, 194, 17);
              // blinking button
              if (!actionLatch) {
                sprites[36].draw(GameCanvas.screenGraphics, (System.currentTimeMillis() & 256) != 0 ? 37 : 38, 445, 308, 0, 0, 0);
              }
              break;
            case 6:
              // Done during drawing, so hoverSlot tracks gridHighlight only while phase 6 is
              // rendered.
              hoverSlot = gridHighlight ? 1 : 0;
              break;
            default:
              break;
          }
          GameCanvas.keyFlags &= ~0xde0;
          break;
        }
      case 27:
        {
          sprites[9].draw(GameCanvas.screenGraphics, 80, 0, 0, 0, 0, 0);
          // When unlocked, only the name text is drawn at y fireCooldown and the case ends early,
          // skipping the scrolling block.
          if (!isRouteTileLocked) {
            sprites[2].setFrame(0);
            sprites[2].drawMarkup(
                GameCanvas.screenGraphics,
                routeTileName,
                versionShort,
                320,
                fireCooldown,
                0,
                999,
                17,
                -1);
            break;
          }
          // Everything below shifts horizontally with hitTimer2.
          sprites[9].draw(GameCanvas.screenGraphics, 258, hitTimer2, 0, 0, 0, 0);
          if (hitPhase >= 1) {
            widgets[20].x = 320;
            widgets[20].y = 40;
            widgets[20].update();
            if (widgets[20].isFinished()) {
              // The heading is drawn twice at the same spot with frames 5 and then 4, so the
              // second draw lies over the first.
              drawMarkupText(2, 5, GameCanvas.getString(208) + " " + Actor.levelIndex, 320, 40, 3);
              drawMarkupText(2, 4, GameCanvas.getString(208) + " " + Actor.levelIndex, 320, 40, 3);
            }
          }
          // Strings 1725–1730 are drawn as six lines stepping down the screen, each with its own x
          // added to the shared offset.
          int offset = hitTimer2;
          sprites[2].setFrame(4);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1725), offset + 47, 115, 40, true);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1726), offset + 105, 155, 40, true);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1727), offset + 166, 190, 40, true);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1728), offset + 226, 225, 40, true);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1729), offset + 286, 265, 40, true);
          sprites[2].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getString(1730), offset + 346, 305, 40, true);
          player.sprite.x = player.baseX;
          player.sprite.y = player.altitude;
          player.sprite.update();
          if (hitPhase >= 4) {
            drawMarkupText(1, 0, GameCanvas.getString(209), 320, 100, 3);
          }
          break;
        }
      default:
        {
          break;
        }
    }

    drawScreen2();

    // Transitions draw after the screen and drawScreen2, so they cover the whole composed frame.
    if (pendingCount != 0) {
      switch (pendingCount) {
        case 1:
        case 3:
        case 7:
          {
            // Shape transitions clear the screen and draw one shape at the centre (320, 180),
            // scaled from cursorStep/1200 with a 5000 scale.
            int ratio = GameCanvas.random(cursorStep, 1200);
            int scale = GameCanvas.randomRange(ratio * 5000);
            GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, 640, 360);
            drawShape(scale, colorPhase, 320, 180, 0);
            break;
          }
        case 2:
        case 4:
        case 8:
          {
            // Same as above, but driven by 1200 - cursorStep, so the scale runs the opposite way
            // as cursorStep rises.
            int ratio = GameCanvas.random(1200 - cursorStep, 1200);
            int scale = GameCanvas.randomRange(ratio * 5000);
            GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, 640, 360);
            drawShape(scale, colorPhase, 320, 180, 0);
            break;
          }
        case 5:
          {
            int ratio = GameCanvas.random(1200 - cursorStep, 1200);
            int alpha = GameCanvas.randomRange(ratio * 255);
            // Alpha from 0–255 moves into the top byte of the mask before the full-screen fill.
            // Case 6 runs the same fade in the opposite direction.
            GameCanvas.setAlphaMask(alpha << 24);
            GameCanvas.fillRectAlpha(GameCanvas.screenGraphics, 0, 0, 640, 360);
            break;
          }
        case 6:
          {
            int ratio = GameCanvas.random(cursorStep, 1200);
            int alpha = GameCanvas.randomRange(ratio * 255);
            GameCanvas.setAlphaMask(alpha << 24);
            GameCanvas.fillRectAlpha(GameCanvas.screenGraphics, 0, 0, 640, 360);
            break;
          }
      }
    }

    // white flash on every other frame
    if (routeTileMode > 0) {
      // The flag alternates every frame and only the set frames flash. Example: routeTileMode 3
      // gives three white frames spread over about six frames.
      isRouteTileSelectedFlag = !isRouteTileSelectedFlag;
      if (isRouteTileSelectedFlag) {
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        GameCanvas.fillRectOn(GameCanvas.screenGraphics, 0, 0, 640, 360);
        routeTileMode--;
      }
    }

    if (routeTileCostTotal > 0) {
      drawCounterOverlay();
    }

    // Widget 22 is drawn only on screen 0, and only when its image is present.
    if (focusIndex == 0) {
      if (widgets[22].image != null) {
        widgets[22].update();
      }
    }

    // Drawn last, so a completed fade leaves the frame fully black whatever was drawn before.
    if (fadeOutDone) {
      GameCanvas.screenGraphics.setColor(0);
      GameCanvas.fillRectOn(GameCanvas.screenGraphics, 0, 0, 640, 360);
    }
  }
}
