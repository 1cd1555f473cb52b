/*
 * Runs the game's screens as a state machine. The static stage field picks a branch, and
 * handleMessage is called with a message code: 0 sets the stage up, 1 advances it one frame, 2
 * paints it, 3 tears it down and 4 pauses it. Almost all state lives in static fields shared by
 * every stage, so values left behind by one stage steer the next, such as pendingStage, animIndex
 * or deltaCarry. The stages handled inline are a startup splash, a loading screen with progress
 * bar, tip panel and date marker, the main play loop, and a scrolling version text. The play loop
 * has a fixed-step world update, two-half fades, a queens puzzle and an ending sequence.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {
   private static int scrollLimit = 360;
   /**
    * Position of the last pointer press. The puzzle turns it into a board cell; the initial -1
    * lands outside the board for any board size above one.
    */
   private static int curX = -1;
   private static int curY = -1;
   /**
    * Current pointer position. The puzzle moves selectedCell with it, and the play stage draws a
    * pointer icon here when showPanel is set.
    */
   static int cursorX2 = -1;
   static int cursorY2 = -1;
   private static boolean cursorQueued = false;
   static int menuIndex;
   static int menuTop;
   static int menuSize;
   private static int[][] buttonRects = null;
   private static int[][] iconRects = null;
   private static int[][] slotRects = null;
   private static int selectedSlot = 0;
   private static int[][] itemRects = null;
   private static int[][] tabRects = new int[5][4];
   private static int[][] mapRects = null;
   private static int[][] shopRects = null;
   private static int[][] listRects = null;
   private static int[][] optionRects = null;
   private static int lastStage;
   /**
    * Chooses which branch of handleMessage handles each message.
    */
   public static int stage;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   /**
    * The splash stage only moves on once this exceeds 4000.
    */
   private static int elapsedTime;
   private static boolean menuOpen = false;
   private static int[][] popupLayouts = {{320, 150, 0, 0, -1}, {320, 155, 1, 0, 425}, {320, 95, 1, 1, 345}, {320, 95, 1, 1, 290},
         {320, 140, 0, 0, -1}, {29, 210, 1, 0, 40}, {320, 140, 0, 0, -1}};
   private static int[][] dialogLayouts = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180},
         {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
   private static int[] itemCounts;
   private static int[][] eventTable;
   /**
    * Rows are indexed by phase - 11. Column 0 holds a month and column 1 a day, and the loading
    * screen reads start and target dates from them.
    */
   private static int[][] choiceGrid;
   private static int[][] rewardTable;
   private static int animIndex;
   /**
    * Stage passed to setSelectedIndex once the loading screen is dismissed, or -1 for none. It is
    * set back to -1 after use.
    */
   private static int pendingStage;
   private static int scrollY;
   private static int hintChance;
   private static boolean waitingForKey;
   private static boolean loadingDone;
   private static int hudOffset;
   private static int hudTimer;
   private static int hudState;
   private static int dialogType;
   private static boolean hudVisible;
   private static int[] optionFlags;
   private static int[] messageIds;
   private static int[] itemPrices;
   private static int[] itemIcons;
   private static int[] itemNames;
   private static int[] bankIds;
   private static int[] itemFlags;
   private static int flashPhase;
   private static boolean musicOn;
   private static boolean firstRun;
   public static Sprite[] widgets;
   /**
    * Time spent in the current fade half, in ms. Each half ends once this passes 1200.
    */
   private static int colorPhase;
   private static boolean menuDirty;
   private static boolean isRedrawing;
   public static int selectedIndex2;
   private static int tier;
   private static int[] questFlags;
   private static int progress;
   private static int maxProgress;
   private static int barX;
   private static int barY;
   private static int barScale;
   private static Image barImage;
   private static int challengeState;
   public static int challengeScore;
   private static boolean tutorialShown;
   private static boolean mapOpen;
   private static boolean shopOpen;
   private static boolean inventoryOpen;
   private static boolean dialogOpen;
   private static boolean saveNeeded;
   private static int puzzleState;
   private static int puzzleTimer;
   private static int puzzleClock;
   private static int blinkTimer;
   private static int hintTimer;
   private static int solvedDelay;
   private static int boardSize;
   /**
    * One row per queen slot. Column 0 is its status: 0 unused, 1 placed and unattacked, 2 placed
    * and attacking another queen. Columns 1 and 2 hold its board column and row, reset to -1 on
    * removal.
    */
   private static int[][] queens;
   private static int puzzleTextId;
   /**
    * Board cell under the pointer as {column, row}. Presses always act on this cell, not on the
    * pressed one.
    */
   private static int[] selectedCell;
   /**
    * Rotation counter kept in 0..511 by masking with 511.
    */
   private static int spinAngle;
   private static boolean widgetFlagLeft;
   private static boolean puzzleFailed;
   private static byte[] codeBuffer;
   private static int scriptPos;
   private static Actor followActor;
   static Actor player;
   static int cooldown3;
   public static int currentTrack;
   private static Actor doorActor;
   static boolean assetsLoaded;
   private static boolean exitRequested2;
   public static boolean showPanel;
   private static int cooldown;
   private static int bankId;
   private static boolean actionPending2;
   public static boolean forceRedraw;
   /**
    * Text of every exception caught by handleMessage, appended in order with a space before each.
    */
   public static String errorLog;
   /**
    * The last five tip numbers, oldest in slot 0. -1 marks an empty slot.
    */
   private static int[] recentSeeds;
   private static boolean actionLatch;
   public static int selectedIndex;
   private static Image[] bgImages;
   public static Sprite2[] sprites;
   private static boolean scrollDone;
   private static boolean exitPending;
   private static int rankIndex;
   private static String versionText;
   private static short[] versionShort;
   private static boolean bossPhase;
   private static int pendingMessage;
   private static int overlayId;
   private static boolean overlayLoop;
   public static boolean bonusActive2;
   public static boolean bonusPending;
   private static int bonusScore;
   private static int bossHealth;
   public static int subState;
   private static int nextSubState;
   private static int fadeTarget;
   /**
    * Fade code for the play stage. 0 means no fade. Even codes 2, 4, 6 and 8 run the first half
    * and switch sub-state when it ends. Odd codes 1, 3, 5 and 7 run the second half and then
    * return to 0.
    */
   public static int pendingCount;
   private static int subStateTime;
   private static int endingStep;
   private static int endingOffset;
   private static int introStep;
   private static int fallbackTextId;
   private static int activeTime;
   private static int deltaCarry;
   /**
    * Milliseconds left over toward the next 66 ms world step.
    */
   private static int tickAccumulator;
   private static boolean redrawNeeded;
   public static int phase;
   public static int levelIndex;
   private static boolean hasTrigger;
   private static boolean fadeOutDone;
   private static boolean actionPending;
   private static int lastTextId;
   private static int targetDay;
   private static int targetMonth;
   private static int startDay;
   private static int startMonth;
   private static int shownDay;
   private static int shownMonth;
   private static boolean markerDirty;
   private static boolean visibleMarker;
   private static boolean questPending;
   public static int shakeTime;
   private static int[][] levelGrid;
   private static int[] levelOrder;

   /**
    * Handles one message for the current stage. Any exception is caught and logged, so a failing
    * handler never reaches the caller. Stages 3, 6 to 9, 11 to 14 and 21 to 26 are passed to their
    * own handlers; the others are handled inline below.
    */
   private static void handleMessage(int message) {
      try {
         switch(stage) {
         case 1:
            if(message == 0) {
               GameCanvas.encoding = "UTF-8";
               // Room for three background images and 38 shared sprites is made here. Every later
               // stage reads sprites by fixed slot number, so stage 1 must run before them.
               bgImages = new Image[3];
               sprites = new Sprite2[38];
               musicOn = false;
               firstRun = true;
               actionLatch = false;
               // Needs bankIds to be non-null with at least one entry, or this throws and is only
               // logged.
               bankId = bankIds[0];
            }

            if(message == 1) {
               // Stage 1 has no per-frame work; its first update hands straight on to
               // setSelectedIndex(2).
               setSelectedIndex(2);
            }
            break;
         case 2:
            if(message == 0) {
               assetsLoaded = false;
               exitRequested2 = false;
               checkPlatform();
               // Each pack is closed before the next one is opened. Sprite slot 0 comes from /6,
               // and slots 16, 9, 10 and 21 come from /7.
               GameCanvas.closePack();
               GameCanvas.openPack("/6");
               sprites[0] = loadSprite(0, 1, true, true);
               GameCanvas.closePack();
               GameCanvas.openPack("/7");
               sprites[16] = loadSprite(32, 31, true, true);
               sprites[9] = loadSprite(21, 1, true, true);
               sprites[10] = loadSpriteEx(22, 1, 1, 96, true, true, false);
               sprites[21] = loadSprite(44, 1, true, true);
               GameCanvas.openPackRange("/1", 0, 1);
               setLayout(0);
               initSlots();
               // Only slots 5 and 24 are filled here. Stages 4 and 15 also read slots 12, 13, 15,
               // 16, 18 to 20, 22, 23 and 26 to 28, so those must be filled before those stages
               // run.
               widgets = new Sprite[35];
               widgets[5] = new Sprite(sprites[9], 320, 180);
               widgets[24] = new Sprite(sprites[9], 570, 262);
               // The shared buffer is filled below as an 80 by 15 row-major image, so it must hold
               // at least 1200 ints.
               int[] pixels = Sprite2.getPixelBuffer((int[])null);

               // white bar whose alpha rises toward the middle and falls again
               for(int row = 0; row < 15; ++row) {
                  for(int col = 0; col < 80; ++col) {
                     if(col < 40) {
                        // Alpha uses 8 fractional bits. Column 20 gives (20 << 8) / 40 = 128, half
                        // of 256, times 225. The left half rises to 249 * 225 at column 39, and
                        // the right half starts at 256 * 225 at column 40 then falls to 6 * 225 at
                        // column 79. The alpha goes into the top byte over white RGB.
                        pixels[row * 80 + col] = GameCanvas.fromFixed((col << 8) / 40 * 225) << 24 | 16777215;
                     } else {
                        pixels[row * 80 + col] = GameCanvas.fromFixed(((80 - col) << 8) / 40 * 225) << 24 | 16777215;
                     }
                  }
               }

               // The last argument makes the alpha bytes take effect, so the bar fades out at both
               // ends.
               barImage = Image.createRGBImage(pixels, 80, 15, true);
               createHud();
               redrawNeeded = true;
               musicOn = false;
            }

            // After the wait, the splash requests stage 4 through setSelectedIndex with animIndex
            // 0, and queues stage 25 as the stage that follows the loading screen.
            if(message == 1 && elapsedTime > 4000) {
               dialogType = 1;
               pendingStage = 25;
               animIndex = 0;
               setSelectedIndex(4);
            }

            // Repaints only when flagged or after an interruption, because the splash image never
            // changes. Message 0 sets redrawNeeded, so the first frame always paints.
            if(message == 2 && (redrawNeeded || GameCanvas.interrupted)) {
               GameCanvas.graphics.setColor(-1);
               GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
               // Shift binds more loosely than minus, so x is (640 - width) >> 1. A 200 pixel wide
               // frame lands at x 220, centred on the 640 by 360 screen.
               sprites[0].drawFrame(GameCanvas.graphics, 0, 640 - sprites[0].getFrameWidth(0) >> 1, 360 - sprites[0].getFrameHeight(0) >> 1, 0, 0, 0);
               redrawNeeded = false;
            }

            if(message == 3) {
               // Drops the splash sprite when the stage is left.
               sprites[0] = null;
            }
            break;
         case 3:
            handleState3(message);
            break;
         case 4:
            if(message == 0) {
               // Clears focus and queued input and arms waitingForKey. Within this method
               // loadingDone is only read after this point, never set back to true.
               Actor.focusIndex = -1;
               queueCommand(-1, -1, false);
               loadingDone = false;
               waitingForKey = true;
               scrollY = 0;
               setLayout(1);
               // Other animIndex values leave hintChance as it was.
               switch(animIndex) {
               case 0:
                  hintChance = 15;
                  break;
               case 1:
               case 4:
                  hintChance = 107;
                  break;
               case 2:
                  hintChance = 13;
                  break;
               default:
                  break;
               }

               resetScene(0);
               // Created on the first visit only, so the history carries over between loading
               // screens.
               if(recentSeeds == null) {
                  recentSeeds = new int[5];

                  for(int slot = 0; slot < 5; ++slot) {
                     recentSeeds[slot] = -1;
                  }
               }

               // pick a tip that was not among the last five shown
               boolean seen;
               int tip;
               // Draws again until the tip is not among the five remembered numbers. The loop only
               // ends if random can return more distinct values than the history holds.
               do {
                  seen = false;
                  tip = GameCanvas.random(0, 33);

                  for(int slot = 0; slot < 5; ++slot) {
                     if(recentSeeds[slot] == tip) {
                        seen = true;
                     }
                  }
               } while(seen);

               // Drops the oldest entry by shifting left, then empties slot 4. The backward search
               // below therefore always stops at slot 4, so the new tip becomes the newest entry.
               // Example: {3, 7, 1, 9, 4} with tip 12 becomes {7, 1, 9, 4, 12}.
               for(int slot = 0; slot < 4; ++slot) {
                  recentSeeds[slot] = recentSeeds[slot + 1];
               }

               recentSeeds[4] = -1;

               for(int slot = 4; slot >= 0; --slot) {
                  if(recentSeeds[slot] == -1) {
                     recentSeeds[slot] = tip;
                     break;
                  }
               }

               // The tip panel later shows text 526 + lastTextId.
               lastTextId = tip;
               // For animIndex 1, slot 15 becomes an alias of slot 13 on difficulty 0 or slot 12
               // on difficulty 1. Any other difficulty keeps whatever slot 15 held. The palette is
               // then set on that shared sprite.
               if(animIndex == 1) {
                  if(Actor.difficulty == 0) {
                     widgets[15] = widgets[13];
                  } else if(Actor.difficulty == 1) {
                     widgets[15] = widgets[12];
                  }

                  widgets[15].im.setPalette(selectedIndex2);
               }

               // The date marker is set up for every animIndex except 0 and 2. It indexes
               // choiceGrid with phase - 11, so phase must be at least 11 and within the grid's
               // rows.
               if(animIndex != 0 && animIndex != 2) {
                  // Animations 15 and 16 restart only when no activeTime is pending; otherwise
                  // they keep their current state.
                  if(activeTime <= 0) {
                     widgets[15].setAnimation(7, -1);
                     widgets[16].setAnimation(26, -1);
                  }

                  // The marker is hidden only on phase 11 with no activeTime pending.
                  visibleMarker = phase != 11 || activeTime > 0;
                  markerDirty = true;
                  targetDay = choiceGrid[phase - 11][1];
                  targetMonth = choiceGrid[phase - 11][0];
                  // Phase 11 starts and ends on its own date. Phase 17 starts from row 0, phase 12
                  // outside bossPhase from row 6, and bossPhase from the current row.
                  if(phase != 11) {
                     if(phase == 17) {
                        startDay = choiceGrid[0][1];
                        startMonth = choiceGrid[0][0];
                     } else if(phase == 12 && !bossPhase) {
                        startDay = choiceGrid[6][1];
                        startMonth = choiceGrid[6][0];
                     } else if(bossPhase) {
                        startDay = choiceGrid[phase - 11][1];
                        startMonth = choiceGrid[phase - 11][0];
                     } else {
                        // Otherwise the span starts the day after the previous phase's target. A
                        // previous row of {2, 14} gives start month 2, day 15.
                        startDay = choiceGrid[phase - 11 - 1][1] + 1;
                        startMonth = choiceGrid[phase - 11 - 1][0];
                     }

                     shownDay = startDay;
                     shownMonth = startMonth;
                  } else {
                     startDay = targetDay;
                     startMonth = targetMonth;
                     shownDay = targetDay;
                     shownMonth = targetMonth;
                  }

                  // deltaCarry moves both the start and the shown day later, while activeTime
                  // pushes only the target, lengthening the span the marker walks through.
                  startDay += deltaCarry;
                  shownDay += deltaCarry;
                  targetDay += activeTime;
                  // Clearing the animation first and then setting 66 restarts the marker from
                  // frame 0 even if 66 was already playing.
                  widgets[24].setAnimation(-1, 1);
                  widgets[24].setAnimation(66, 1);
               }

               // Clears latched keys so an earlier press is not taken as dismissing this screen.
               GameCanvas.keyLatch = 0;
            }

            if(message == 3) {
               if(animIndex == 1 || animIndex == 3) {
                  // Level music restarts only when musicOn is set and no challenge is selected.
                  // cooldown is set to 40000 alongside it.
                  if(musicOn && selectedIndex == -1) {
                     playMusic(levelOrder[levelIndex], false);
                     cooldown = 40000;
                  }

                  // Moves pending activeTime into deltaCarry so the next loading screen shifts its
                  // dates by it. startScore is rolled back to checkpointScore.
                  if(activeTime > 0 || actionPending) {
                     deltaCarry = activeTime;
                     activeTime = 0;
                     Actor.startScore = Actor.checkpointScore;
                  }
               }

               // Every exit leaves animIndex at 5, so a caller must set animIndex again before the
               // next loading screen.
               animIndex = 5;
            }

            if(message == 1) {
               updateInput();
               updateStage();
               switch(animIndex) {
               case 1:
               case 3: {
                  // Progress uses 8 fractional bits: 50 of 100 gives (50 << 8) / 100 = 128, a
                  // half, times barScale. The result is the marker's distance right of barX.
                  int barOffset = GameCanvas.fromFixed((progress << 8) / maxProgress * barScale);
                  // Widget 15 moves only while no activeTime is pending. Widget 16 follows the
                  // same x, 102 pixels higher.
                  if(activeTime <= 0) {
                     widgets[15].update(GameCanvas.frameTime);
                     widgets[15].x = barX + barOffset;
                     widgets[15].y = barY - 10;
                     if(loadingDone) {
                        widgets[15].setAnimation(2, -1);
                     }
                  }

                  widgets[16].update(GameCanvas.frameTime);
                  widgets[16].x = barX + barOffset;
                  widgets[16].y = barY - 10 - 102;
                  break;
               }
               default:
                  break;
               }

               // Once loading is done, continue needs a press only for animIndex 1 and 3; every
               // other animIndex continues on its own. Clearing waitingForKey makes this fire
               // once.
               if((GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5) || animIndex != 1 && animIndex != 3 || isPointerInBottomBar()) && (waitingForKey && loadingDone)) {
                  if(pendingStage != -1) {
                     setSelectedIndex(pendingStage);
                  }

                  waitingForKey = false;
                  pendingStage = -1;
               }

               // A finished load always shows a full bar, whatever progress had reached.
               if(loadingDone) {
                  progress = maxProgress;
               }

               if(visibleMarker) {
                  // Marker updates are capped at 75 ms, so one long frame cannot skip the marker
                  // animation.
                  widgets[24].update(Math.min(GameCanvas.frameTime, 75));
               }

               // dates are counted as month * 32 + day
               if(visibleMarker && widgets[24].frame > 3 && markerDirty) {
                  markerDirty = false;
                  // Dates count as month * 32 + day. Start {2, 10} with target {3, 5} gives total
                  // 32 - 5 = 27, and half progress gives 27 * 50 / 100 = 13 days. date = 10 + 64 +
                  // 13 = 87 then shows month 87 / 32 = 2 and day 87 % 32 = 23. maxProgress
                  // must not be 0.
                  int totalDays = (targetMonth - startMonth << 5) + (targetDay - startDay);
                  int passedDays = totalDays * progress / maxProgress;
                  // Above 75 percent the marker jumps straight to the target. Progress 80 of 100
                  // gives 80 > 75, so all 27 days count.
                  if(100 * progress / maxProgress > 75) {
                     passedDays = totalDays;
                  }

                  int date = startDay + (startMonth << 5) + passedDays;
                  shownMonth = date / 32;
                  shownDay = Math.max(date % 32, 1);
               } else if(visibleMarker && widgets[24].isAnimationDone() && (shownMonth != targetMonth || shownDay != targetDay)) {
                  int totalDays = (targetMonth - startMonth << 5) + (targetDay - startDay);
                  int passedDays = totalDays * progress / maxProgress;
                  if(100 * progress / maxProgress > 75) {
                     passedDays = totalDays;
                  }

                  int date = startDay + (startMonth << 5) + passedDays;
                  if(shownMonth != date / 32 || shownDay != Math.max(date % 32, 1)) {
                     markerDirty = true;
                     widgets[24].setAnimation(66, 1);
                  }
               }
            }

            if(message == 2) {
               // Clears the whole screen each frame, so each branch below must redraw all of its
               // content.
               GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
               GameCanvas.graphics.setColor(0);
               GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
               // animIndex 4 and every animIndex other than 1 and 3 draw the same background,
               // frame 163 and HUD layer.
               if(animIndex == 4) {
                  sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
                  widgets[5].im.drawFrame(GameCanvas.graphics, 163, 320, 360, 0, 0, 0);
                  drawHudLayer();
               } else if(animIndex != 1 && animIndex != 3) {
                  sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
                  widgets[5].im.drawFrame(GameCanvas.graphics, 163, 320, 360, 0, 0, 0);
                  drawHudLayer();
               } else {
                  sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
                  // The tip panel and title are shown only when no action or activeTime is
                  // pending. Otherwise the date view with its text strip is drawn.
                  if(!actionPending && activeTime <= 0) {
                     drawPanelAt(320, 90);
                     // The tip is wrapped to 260 pixels and clipped to the panel, so long tips are
                     // cut off rather than spilling out. The clip is reset to full screen right
                     // after.
                     String tipText = wrapText(sprites[2], GameCanvas.getText(526 + lastTextId), 260);
                     int panelTop = 90 + getRightEdge();
                     int panelHeight = getPanelHeight();
                     GameCanvas.setClip(GameCanvas.graphics, 175, panelTop, 290, panelHeight);
                     drawText(2, 0, tipText, 320, 61, 17);
                     GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
                     drawLabel(0, 90 + getLeftEdge());
                     sprites[9].drawFrame(GameCanvas.graphics, 159, 320, 360, 0, 0, 0);
                     String title;
                     // A challenge title wins, then special text 1118 for level 6 in phase 16,
                     // then 1113 for levelIndex -1, else 1109 + levelIndex - 1.
                     if(selectedIndex != -1) {
                        title = GameCanvas.getText(optionFlags[selectedIndex]);
                     } else if(levelIndex == 6 && phase == 16) {
                        title = expandTokens(GameCanvas.getText(1118));
                     } else if(levelIndex == -1) {
                        title = GameCanvas.getText(1113);
                     } else {
                        title = GameCanvas.getText(1109 + levelIndex - 1);
                     }

                     sprites[1].measureText(title, null);
                     // title plate is built from 9 pixel wide pieces, an even count of at least 6
                     int pieces = Sprite2.textWidth / 9 + 1;
                     if(pieces % 2 == 1) {
                        ++pieces;
                     }

                     pieces = Math.max(pieces, 6);
                     int pieceX = 195 - (pieces >> 1) * 9;
                     sprites[9].drawFrame(GameCanvas.graphics, 160, pieceX, 360, 0, 0, 0);

                     for(int piece = 0; piece < pieces; ++piece) {
                        sprites[9].drawFrame(GameCanvas.graphics, 161, pieceX, 360, 0, 0, 0);
                        pieceX += 9;
                     }

                     sprites[9].drawFrame(GameCanvas.graphics, 162, pieceX, 360, 0, 0, 0);
                     // The title is drawn twice, one pixel apart and with different styles, the
                     // second over the first.
                     drawText(1, 0, title, 195, 250, 3);
                     drawText(1, 4, title, 195, 251, 3);
                     widgets[15].draw();
                  } else {
                     sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
                     GameCanvas.graphics.setColor(16777215);
                     GameCanvas.fillRect(GameCanvas.graphics, 0, 235, 640, 2);
                     GameCanvas.fillRect(GameCanvas.graphics, 0, 319, 640, 2);
                     GameCanvas.setAlphaColor(-2130706433);
                     GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 235, 640, 84);
                     GameCanvas.graphics.setColor(0);
                     GameCanvas.fillRect(GameCanvas.graphics, 207, 22, 227, 165);
                     sprites[19].drawFrame(GameCanvas.graphics, 0, 315, 155, 0, 0, 0);
                     sprites[9].drawFrame(GameCanvas.graphics, 229, 320, 155, 0, 0, 0);
                     // The shown day is capped at 28 for month 5, 31 for month 1 and 30 for every
                     // other month.
                     if(shownMonth == 5) {
                        shownDay = Math.min(shownDay, 28);
                     } else if(shownMonth == 1) {
                        shownDay = Math.min(shownDay, 31);
                     } else {
                        shownDay = Math.min(shownDay, 30);
                     }

                     // Day digits pick sprite frames 237 + digit. Day 24 draws frames 239 and 241
                     // at x 565 and 585.
                     int dayTens = shownDay / 10;
                     int dayUnits = shownDay % 10;
                     if(selectedIndex == -1) {
                        widgets[24].draw();
                        sprites[9].drawFrame(GameCanvas.graphics, dayTens + 237, 565, 300, 0, 0, 0);
                        sprites[9].drawFrame(GameCanvas.graphics, dayUnits + 237, 585, 300, 0, 0, 0);
                        drawText(1, 0, GameCanvas.getText(196 + shownMonth), 576, 280, 33);
                     }

                     int textId;
                     // A challenge uses text 1724, pending activeTime uses fallbackTextId, and
                     // otherwise text 519 + phase - 11 is used.
                     if(selectedIndex != -1) {
                        textId = 1724;
                     } else if(activeTime > 0) {
                        textId = fallbackTextId;
                     } else {
                        textId = 519 + (phase - 11);
                     }

                     String text = wrapText(sprites[2], expandTokens(GameCanvas.getText(textId)), 500);
                     GameCanvas.setClip(GameCanvas.graphics, 0, 235, 640, 84);
                     if(selectedIndex != -1) {
                        drawText(2, 0, text, 320, 276, 3);
                     } else {
                        drawText(2, 0, text, 10, 277, 6);
                     }

                     GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
                  }

                  // The prompt moves up to y 201 when the date view covers the lower strip.
                  int promptY = 297;
                  if(actionPending || activeTime > 0) {
                     promptY = 201;
                  }

                  // The continue prompt waits for the marker to finish when an action is pending,
                  // unless the marker is hidden.
                  if(loadingDone && (!actionPending || widgets[24].isAnimationDone() || !visibleMarker)) {
                     // blinking "press key" prompt
                     if((System.currentTimeMillis() & 256L) != 0L) {
                        drawText(3, 0, GameCanvas.getText(38).toUpperCase(), 320, promptY, 3);
                     }
                  } else {
                     if(!loadingDone) {
                        drawText(3, 0, GameCanvas.getText(36).toUpperCase(), 320, promptY, 3);
                     }

                     if(!actionPending && activeTime <= 0) {
                        widgets[16].draw();
                        // The percentage label sits 7 or 14 pixels higher depending on widget 16's
                        // frame.
                        int labelOffset = widgets[16].frame == 0 ? -7 : -14;
                        // Percent is rounded down to a multiple of 5; a raw 47 shows as 45.
                        int percent = GameCanvas.fromFixed((progress << 8) / maxProgress * 100) / 5 * 5;
                        drawText(1, 0, new StringBuffer().append("").append(percent).toString(), widgets[16].x + 13, barY - 10 - 102 + labelOffset, 3);
                     }

                     widgets[5].im.drawFrame(GameCanvas.graphics, 163, 320, 360, 0, 0, 0);
                     drawHudLayer();
                  }
               }
            }
            break;
         case 6:
            handleState6(message);
            break;
         case 7:
            handleState7(message);
            break;
         case 8:
            handleState8(message);
            break;
         case 9:
            handleState9(message);
            break;
         case 11:
            handleState11(message);
            break;
         case 12:
            handleState12(message);
            break;
         case 13:
            handleState13(message);
            break;
         case 14:
            handleState14(message);
            break;
         case 15:
            if(message == 0) {
               // Entering play always resets animIndex to 5. Layout 2 is applied unless lastStage
               // is 12, so coming back from stage 12 keeps the current layout.
               queueCommand(-2, -1, false);
               animIndex = 5;
               if(lastStage != 12) {
                  setLayout(2);
               }

               // A pending message is queued once as event 116 and then cleared, and only when no
               // challenge is active.
               if(pendingMessage != -1 && selectedIndex == -1) {
                  queueEvent(116, pendingMessage, -1, -1, -1);
                  pendingMessage = -1;
               }

               // A selected challenge is started only if none is running, reading its fifth value
               // from levelGrid.
               if(selectedIndex != -1 && challengeState == -1) {
                  startChallenge(selectedIndex, levelGrid[selectedIndex][4], 0, 0, -1);
               }

               widgets[28].setAnimation(10, -1);
               if(overlayId != -1) {
                  playMusic(overlayId, overlayLoop);
               }
            }

            if(message == 1) {
               // showPanel is cleared at the start of every update, so the pointer icon only shows
               // when something sets it again during this frame.
               showPanel = false;
               checkCheatTaps();
               updateTimers();
               // fixed logic steps every 66 ms
               boolean shouldUpdate = false;
               tickAccumulator += GameCanvas.frameTime;
               // At most one world step runs per frame; the modulo throws away extra whole steps.
               // Example: a 150 ms frame leaves 150 % 66 = 18 and runs one step, not two.
               if(tickAccumulator >= 66) {
                  tickAccumulator %= 66;
                  shouldUpdate = true;
               }

               // The key is read once here and shared by the sub-states below.
               int keyCode = GameCanvas.getPressedKey();
               switch(subState) {
               case 0:
                  if(shouldUpdate) {
                     stepWorld();
                  }

                  Actor.updateAll();
                  Actor.updateQueue();
                  if(widgets[22].im != null) {
                     widgets[22].update(GameCanvas.frameTime);
                     // Widget 22 rewinds after playing only while score equals checkpointScore;
                     // otherwise it holds on its last frame.
                     if(widgets[22].isAnimationDone() && Actor.score == Actor.checkpointScore) {
                        widgets[22].reset();
                     }
                  }

                  widgets[23].update(GameCanvas.frameTime);
                  // bonusScore counts down by frame time. Below 1000 ms, animation 68 and effect
                  // 25 start once, guarded by the animation check. At 0 or below, animation 67
                  // plays, event 116 is queued with bossHealth, and both bonus flags clear.
                  if(bonusPending) {
                     bonusScore -= GameCanvas.frameTime;
                     if(bonusScore < 1000 && bonusScore > 0 && widgets[23].animation != 68) {
                        widgets[23].setAnimation(68, -1);
                        playEffect(25);
                     } else if(bonusScore <= 0) {
                        widgets[23].setAnimation(67, -1);
                        queueEvent(116, bossHealth, -1, -1, -1);
                        bonusPending = false;
                        bonusActive2 = false;
                     }
                  }

                  if(questPending) {
                     processQuest();
                  }
                  break;
               case 1:
                  // Follows doorActor's state each frame and moves the camera onto it while
                  // currentTrack is 0 or more. Actors are updated once and then frozen.
                  applyActorState(doorActor.getState());
                  if(currentTrack >= 0) {
                     focusOn(doorActor.bodySprite, doorActor.position, doorActor.attributes[4], false);
                  }

                  Actor.updateAll();
                  Actor.frozen = true;
                  break;
               case 2:
                  queueCommand(-2, 5, false);
                  if(shouldUpdate) {
                     stepWorld();
                     stepMenu();
                  }

                  // Key 18 or the menu only sets exitPending here; the menu sub-state carries on
                  // stepping.
                  if(keyCode == 18 || isMenuPressed()) {
                     exitPending = true;
                  }
                  break;
               case 3:
                  if(shouldUpdate) {
                     stepScene();
                  }
                  break;
               case 5:
                  if(shouldUpdate) {
                     stepWorld();
                  }
                  break;
               case 6:
                  if(shouldUpdate) {
                     stepWorld();
                  }
                  break;
               case 7:
                  applyActorState(1);
                  updateCutscene();
                  Actor.updateScripted();
                  break;
               case 8:
                  // Leaving this sub-state returns to play when the progress goal is met,
                  // otherwise to sub-state 7.
                  if(handleBackInput(1)) {
                     if(Actor.progressCount >= Actor.progressGoal) {
                        setSubState(0);
                     } else {
                        setSubState(7);
                     }
                  }
                  break;
               case 9:
                  // Widget 18 runs three phases. Animation 0 plays while actors move, then
                  // animation 1 waits for a confirm press, then animation 2 plays out and moves
                  // on. subStateTime restarts when the waiting phase begins.
                  if(widgets[18].animation == 0) {
                     Actor.updateAll();
                     widgets[18].update(GameCanvas.frameTime);
                     if(widgets[18].isAnimationDone()) {
                        widgets[18].setAnimation(1, -1);
                        subStateTime = 0;
                     }
                  } else if(widgets[18].animation == 1) {
                     widgets[18].update(GameCanvas.frameTime);
                     widgets[19].update(GameCanvas.frameTime);
                     if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isPointerInBottomBar()) {
                        widgets[18].setAnimation(2, 1);
                     }
                  } else if(widgets[18].animation == 2) {
                     Actor.updateAll();
                     widgets[18].update(GameCanvas.frameTime);
                     if(widgets[18].isAnimationDone()) {
                        ++Actor.stageNumber;
                        setSubState(nextSubState);
                        // Status flag 20 is set only at the moment stageNumber reaches exactly 18.
                        if(Actor.stageNumber == 18) {
                           setStatusFlag(20);
                        }
                     }
                  }
                  break;
               case 20:
               case 26:
                  updateSubState20();
                  break;
               case 21:
                  Actor.updateGroup(4);
                  updateSubState21();
                  break;
               case 22:
                  Actor.updateAll();
                  updateSubState22();
                  break;
               case 23:
                  Actor.updateAll();
                  updateSubState23();
                  break;
               case 24:
                  Actor.updateAll();
                  updateSubState24();
                  break;
               case 25: {
                  // step is the time added to the puzzle timers at the end of this frame. Each
                  // phase change sets it to 0 so the new phase's timers start from 0.
                  int step = GameCanvas.frameTime;
                  switch(puzzleState) {
                  case 0:
                     // The intro timer stays at 0 while a fade runs, so the 600 ms wait starts
                     // only once pendingCount is 0.
                     if(pendingCount != 0) {
                        puzzleTimer = 0;
                     }

                     if(puzzleTimer >= 600) {
                        puzzleState = 1;
                        puzzleTimer = 0;
                        step = 0;
                     }
                     break;
                  case 1:
                     // Text pages up to 1495, except 1487, advance only on a confirm press, with
                     // timers frozen. After that, text 1496 shows until 1500 ms, then 1487, and at
                     // 3000 ms the board opens with text 1488.
                     if(puzzleTextId <= 1495 && puzzleTextId != 1487) {
                        step = 0;
                        if(GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isPointerInBottomBar()) {
                           ++puzzleTextId;
                        }
                     } else if(puzzleTimer < 1500) {
                        puzzleTextId = 1496;
                     } else {
                        puzzleTextId = 1487;
                        if(puzzleTimer >= 3000) {
                           puzzleState = 2;
                           puzzleTimer = 0;
                           puzzleClock = 0;
                           blinkTimer = 0;
                           step = 0;
                           puzzleTextId = 1488;
                        }
                     }

                     // Setting these to -step makes the += step at the end leave them at exactly
                     // 0, so both clocks stay at zero all through this phase.
                     puzzleClock = -step;
                     hintTimer = -step;
                     break;
                  case 2:
                     // Once solved, solvedDelay counts down from 3000 while puzzleClock is held.
                     // The -= step cancels the += step at the end. The break only leaves the inner
                     // switch, so the timer updates at the bottom still run.
                     if(widgetFlagLeft) {
                        if(solvedDelay > 0) {
                           solvedDelay -= GameCanvas.frameTime;
                           puzzleClock -= step;
                           break;
                        }

                        queueCommand(-2, -1, false);
                        puzzleState = 5;
                        puzzleTimer = 0;
                        blinkTimer = 0;
                        step = 0;
                     } else if(puzzleClock >= 60000) {
                        puzzleClock = 60000;
                        queueCommand(-2, -1, false);
                        puzzleState = 5;
                        puzzleTimer = 0;
                        blinkTimer = 0;
                        step = 0;
                     } else {
                        // board starts at (200, 85) and is 240 pixels wide
                        int pressCol = (curX - 200) / (240 / boardSize);
                        int pressRow = (curY - 85) / (240 / boardSize);
                        int hoverCol = (cursorX2 - 200) / (240 / boardSize);
                        int hoverRow = (cursorY2 - 85) / (240 / boardSize);
                        // Hovering only moves the selection; presses below act on selectedCell.
                        if(hoverCol > -1 && hoverCol < boardSize && hoverRow > -1 && hoverRow < boardSize) {
                           selectedCell[0] = hoverCol;
                           selectedCell[1] = hoverRow;
                        }

                        // The pressed cell is only checked to be on the board; the queen is
                        // toggled at selectedCell.
                        if(pressCol > -1 && pressCol < boardSize && pressRow > -1 && pressRow < boardSize) {
                           int col = selectedCell[0];
                           int row = selectedCell[1];
                           int placed = -1;

                           // Looks for a placed queen on the selected cell to remove. Otherwise
                           // the first unused slot takes the cell, and nothing is placed once all
                           // boardSize slots are in use.
                           for(int n = 0; n < boardSize; ++n) {
                              if(queens[n][1] == col && queens[n][2] == row && queens[n][0] != 0) {
                                 placed = n;
                                 break;
                              }
                           }

                           if(placed == -1) {
                              int free = -1;

                              for(int n = 0; n < boardSize; ++n) {
                                 if(queens[n][0] == 0) {
                                    free = n;
                                    break;
                                 }
                              }

                              if(free != -1) {
                                 queens[free][1] = selectedCell[0];
                                 queens[free][2] = selectedCell[1];
                                 queens[free][0] = 1;
                              }
                           } else {
                              queens[placed][0] = 0;
                              queens[placed][1] = -1;
                              queens[placed][2] = -1;
                           }

                           // Every placed queen is marked unattacked again before conflicts are
                           // recounted from scratch.
                           for(int n = 0; n < boardSize; ++n) {
                              if(queens[n][0] != 0) {
                                 queens[n][0] = 1;
                              }
                           }

                           // mark queens sharing a column, row or diagonal
                           for(int first = 0; first < boardSize - 1; ++first) {
                              if(queens[first][0] != 0) {
                                 for(int second = first + 1; second < boardSize; ++second) {
                                    boolean attacking = false;
                                    if(queens[second][0] != 0) {
                                       // Two queens attack when they share a column, a row, a
                                       // column + row sum, or a column - row difference. Queens at
                                       // (1, 2) and (3, 0) both sum to 3, so both are marked 2.
                                       if(queens[first][1] == queens[second][1] || queens[first][2] == queens[second][2] || queens[second][2] + queens[second][1] == queens[first][2] + queens[first][1] || queens[second][1] - queens[second][2] == queens[first][1] - queens[first][2]) {
                                          attacking = true;
                                       }

                                       if(attacking) {
                                          queens[second][0] = 2;
                                          queens[first][0] = 2;
                                       }
                                    }
                                 }
                              }
                           }

                           int safeCount = 0;

                           for(int n = 0; n < boardSize; ++n) {
                              if(queens[n][0] == 1) {
                                 ++safeCount;
                              }
                           }

                           // Solved only when all boardSize queens are placed and none attacks
                           // another.
                           if(safeCount == boardSize) {
                              widgetFlagLeft = true;
                              solvedDelay = 3000;
                           }
                        }
                     }

                     // Between 50000 and 53000 ms on the clock, the text is forced back to 1488.
                     if(puzzleClock >= 50000 && puzzleClock <= 53000) {
                        puzzleTextId = 1488;
                     }

                     // Once blinkTimer reaches 750, 750 - step plus the step added below keeps it
                     // at exactly 750.
                     if(blinkTimer >= 750) {
                        blinkTimer = 750 - step;
                     }
                     break;
                  case 5:
                     // Results can be dismissed only after 1000 ms. A challenge returns to
                     // sub-state 0; otherwise startTransition(0, 6) runs. puzzleState 6 has no
                     // case, so the puzzle then stops changing.
                     if(puzzleTimer >= 1000 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isPointerInBottomBar())) {
                        if(selectedIndex != -1) {
                           setSubState(0);
                        } else {
                           startTransition(0, 6);
                        }

                        puzzleState = 6;
                        blinkTimer = 0;
                        puzzleTimer = 0;
                        step = 0;
                     }

                     // Cancels the += step at the end, so the final clock value stays fixed on the
                     // results.
                     puzzleClock -= step;
                     break;
                  default:
                     break;
                  }

                  // Adds frameTime * 400 / 1024 each frame, about 12 for a 33 ms frame, wrapping
                  // inside 0..511. It uses frameTime rather than step, so it keeps turning while
                  // the timers are frozen.
                  spinAngle = (spinAngle + (GameCanvas.frameTime * 400 >> 10)) & 511;
                  puzzleTimer += step;
                  puzzleClock += step;
                  blinkTimer += step;
                  hintTimer += step;
                  break;
               }
               case 27: {
                  player.sprite.update(GameCanvas.frameTime);
                  int scrollStep = 2;
                  if(endingStep > 0) {
                     widgets[20].update(GameCanvas.frameTime);
                  }

                  // Text scrolls first: 2 pixels a frame, 4 with keys 14 or 2, and backwards with
                  // 8 or 1. Confirm, back or menu ends the scroll at once. The ending steps below
                  // start only after the text has moved above its own height.
                  if(!scrollDone) {
                     int pressed = GameCanvas.getKey();
                     if(pressed != 18 && pressed != 5 && pressed != 11 && !isMenuPressed()) {
                        if(pressed == 14 || pressed == 2) {
                           scrollStep = 4;
                        } else if(pressed == 8 || pressed == 1) {
                           scrollStep = -2;
                        }
                     } else {
                        scrollDone = true;
                     }

                     scrollY -= scrollStep;
                     sprites[2].measureText(versionText, null);
                     if(scrollY < -Sprite2.textHeight) {
                        scrollDone = true;
                     }
                     break;
                  }

                  switch(endingStep) {
                  case 0:
                     sprites[3].colorIndex = 6;
                     queueCommand(-1, -1, false);
                     // endingOffset climbs by frameTime * 160 / 1024 until it reaches 0, so it
                     // must start negative for this step to take any time.
                     endingOffset += GameCanvas.frameTime * 160 >> 10;
                     if(endingOffset >= 0) {
                        endingOffset = 0;
                        endingStep = 1;
                        player.sprite.setAnimation(6, -1);
                     }
                     break;
                  case 1:
                     // The player rises by frameTime * 75 / 1024 until z reaches -50, then a tier
                     // 0 to 5 is picked from stageNumber.
                     player.z -= GameCanvas.frameTime * 75 >> 10;
                     if(player.z <= -50) {
                        player.sprite.setAnimation(7, -1);
                        switch(Actor.stageNumber) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                           tier = 1;
                           break;
                        case 12:
                        case 13:
                           tier = 2;
                           break;
                        case 14:
                        case 15:
                           tier = 3;
                           break;
                        case 16:
                        case 17:
                           tier = 4;
                           break;
                        case 18:
                        case 19:
                        case 20:
                           tier = 5;
                           break;
                        default:
                           tier = 0;
                           break;
                        }

                        // Higher tiers land further left: tier 3 gives targetX 267 - 108 = 159.
                        player.targetX = 267 - 36 * tier;
                        endingStep = 2;
                     }
                     break;
                  case 2:
                     player.z += GameCanvas.frameTime * 75 >> 10;
                     // The landing height shrinks as tier grows: tier 3 stops at 18 + 2 * 60 =
                     // 138, and tier 5 at 18.
                     if(player.z >= 18 + (5 - tier) * 60) {
                        player.sprite.setAnimation(37, -1);
                        endingStep = 3;
                     }
                     break;
                  case 3:
                     queueCommand(-1, 4, false);
                     endingStep = 4;
                     break;
                  case 4: {
                     int pressed = GameCanvas.getKey();
                     // Confirm, back or menu ends the ending. The loading screen runs next with
                     // animIndex 2, which continues without a press, and stage 26 is queued after
                     // it.
                     if(pressed == 18 || pressed == 5 || pressed == 11 || isMenuPressed()) {
                        sprites[3].resetStyle();
                        finishEnding();
                        animIndex = 2;
                        pendingStage = 26;
                        setSelectedIndex(4);
                     }
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               }
               default:
                  break;
               }

               // Camera updates are skipped in sub-state 2.
               Actor.tick(1);
               if(subState != 2) {
                  updateCamera();
               }

               updateStage();
               if(pendingCount != 0) {
                  if(!actionLatch) {
                     // While actionLatch is set, fades stop advancing. Otherwise each frame adds
                     // at most 200 ms, so one 500 ms frame counts as 200.
                     colorPhase += GameCanvas.frameTime < 200 ? GameCanvas.frameTime : 200;
                  }

                  Actor.follow(0, player);
                  switch(pendingCount) {
                  case 1:
                  case 3:
                  case 7:
                     bb_step();
                     fadeOutDone = false;
                     hasTrigger = false;
                     if(colorPhase > 1200) {
                        pendingCount = 0;
                        fadeTarget = -1;
                     }
                     break;
                  case 2:
                  case 4:
                  case 8:
                     // Example: code 2 runs its 1200 ms half, clears colorPhase, switches to
                     // fadeTarget and becomes code 1. Code 1 ends after another 1200 ms, with
                     // fadeTarget set to -1. When hasTrigger is set, the first half ends the fade
                     // and sets fadeOutDone instead.
                     bb_step();
                     if(colorPhase > 1200) {
                        colorPhase = 0;
                        if(hasTrigger) {
                           pendingCount = 0;
                           hasTrigger = false;
                           fadeOutDone = true;
                        } else {
                           setSubState(fadeTarget);
                           if(pendingCount == 8) {
                              pendingCount = 7;
                           } else if(pendingCount == 2) {
                              pendingCount = 1;
                           } else if(pendingCount == 4) {
                              pendingCount = 3;
                           }
                        }
                     }
                     break;
                  case 5:
                     // Codes 5 and 6 work like the pairs above but skip bb_step.
                     if(colorPhase > 1200) {
                        hasTrigger = false;
                        fadeOutDone = false;
                        pendingCount = 0;
                        fadeTarget = -1;
                     }
                     break;
                  case 6:
                     if(colorPhase > 1200) {
                        colorPhase = 0;
                        if(hasTrigger) {
                           pendingCount = 0;
                           hasTrigger = false;
                           fadeOutDone = true;
                        } else {
                           setSubState(fadeTarget);
                           pendingCount = 5;
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }

               subStateTime += GameCanvas.frameTime;
               // Effects update only while shakeTime stays above 0.
               if(shakeTime > 0) {
                  updateEffects();
                  shakeTime -= GameCanvas.frameTime;
               }

               widgets[28].update(GameCanvas.frameTime);
               if(followActor != null) {
                  // actionPending2 skips exactly one followActor update and then clears.
                  if(actionPending2) {
                     actionPending2 = false;
                  } else {
                     followActor.update();
                  }
               }

               // Key 19, an interruption or back sets actionLatch and calls setSelectedIndex(12).
               // This never happens during the ending sub-state 27 or while forceRedraw is set.
               if((GameCanvas.getPressedKey() == 19 || GameCanvas.interrupted || isBackPressed()) && subState != 27 && !forceRedraw) {
                  actionLatch = true;
                  setSelectedIndex(12);
               }

               // While no challenge is running and cooldown3 is 0, the first filled slot is taken
               // and selected whenever findFreeSlot reports more than 0.
               if(selectedIndex != -1) {
                  updateChallenge();
               } else if(cooldown3 == 0 && findFreeSlot() > 0) {
                  findAndSelect(popFirstSlot(), true);
               }

               isRedrawing = false;
            }

            if(message == 2) {
               drawWorld();
               if(cooldown3 == 1) {
                  // opcode of the current script command
                  switch(codeBuffer[scriptPos] & 255) {
                  case 152:
                     // The first short operand sits two bytes after the opcode, and a second one
                     // two bytes after that.
                     drawScriptFrame(GameCanvas.readShort(codeBuffer, scriptPos + 2));
                     break;
                  case 155:
                     drawScriptFrames(GameCanvas.readShort(codeBuffer, scriptPos + 2), GameCanvas.readShort(codeBuffer, scriptPos + 2 + 2));
                     break;
                  case 161:
                     // Only intro steps 0 to 11 have a card. Each uses text 1024 + introStep and
                     // reads columns 2 to 6 of its stageCardData row, with columns 3 and 4 as
                     // flags.
                     if(introStep < 12) {
                        drawTutorialCard(1024 + introStep, stageCardData[introStep][2], stageCardData[introStep][3], stageCardData[introStep][4] == 1, stageCardData[introStep][5] == 1, stageCardData[introStep][6]);
                        if(introStep == 0) {
                           // The pointer hint switches between frames 35 and 36 every 256 ms, in
                           // one of two spots for the first two steps.
                           sprites[36].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 256L) != 0L ? 35 : 36, 47, 280, 0, 0, 0);
                        } else if(introStep == 1) {
                           sprites[36].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 256L) != 0L ? 35 : 36, 320, 250, 0, 0, 0);
                        }
                     }
                     break;
                  case 163:
                     showScriptText(GameCanvas.readShort(codeBuffer, scriptPos + 2), false);
                     break;
                  case 167: {
                     String heading = GameCanvas.getText(1722).toUpperCase();
                     String scoreLabel = GameCanvas.getText(1723).toUpperCase();
                     // The score shown is what was gained since startScore.
                     int gained = Actor.score - Actor.startScore;
                     if(widgets[18].animation == 3) {
                        widgets[18].draw();
                     } else if(widgets[18].animation == 4) {
                        widgets[18].draw();
                        drawText(3, 1, heading, 320, 100, 3);
                        sprites[3].measureText(heading, null);
                        // Decorations sit 28 pixels beyond each end of the heading. A 120 pixel
                        // heading puts them at x 232 and 408.
                        int halfWidth = (Sprite2.textWidth >> 1) + 28;
                        sprites[9].drawFrame(GameCanvas.graphics, 74, 320 - halfWidth, 100, 0, 0, 0);
                        sprites[9].drawFrame(GameCanvas.graphics, 74, halfWidth + 320, 100, 0, 0, 0);
                        drawText(3, 1, GameCanvas.getText(messageIds[rankIndex]).toUpperCase(), 320, 135, 3);
                        drawText(3, 1, scoreLabel, 320, 190, 3);
                        drawText(3, 1, new StringBuffer().append("").append(gained).toString(), 320, 215, 3);
                        if((System.currentTimeMillis() & 256L) != 0L) {
                           drawText(3, 0, GameCanvas.getText(38).toUpperCase(), 320, 355, 33);
                        }
                     } else if(widgets[18].animation == 5) {
                        widgets[18].draw();
                     }

                     // Widgets 26 and 27 are drawn only when both exist, 27 underneath.
                     if(widgets[26] != null && widgets[27] != null) {
                        widgets[27].draw();
                        widgets[26].draw();
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }

               // Widget 28 draws while an action mode is active and the player is visible.
               // Otherwise the pointer icon is drawn at the hover position when showPanel was set
               // this frame.
               if(Actor.activeMode != 0 && player.isVisible()) {
                  widgets[28].draw();
               } else if(isPointerIn(0, 0, 640, 360) && showPanel) {
                  sprites[36].drawFrame(GameCanvas.graphics, 69, cursorX2, cursorY2, 0, 0, 0);
               }
            }

            if(message == 4) {
               // Both play and version text pause the same way on message 4.
               pauseGame();
            }

            if(message == 3) {
               // keep the scene music across the reset
               int music = overlayId;
               resetScene(0);
               overlayId = music;
            }
            break;
         case 16:
            if(message == 0) {
               // The version text is built once on entry by putting the MIDlet-Version application
               // property into text 100. Line breaks are worked out for a 620 pixel width.
               queueCommand(-4, -1, false);
               sprites[2].setStyle(0);
               versionText = GameCanvas.getText(100);
               sprites[2].setStyle(0);
               versionText = GameCanvas.formatText(versionText, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
               versionShort = computeLineBreaks(sprites[2], versionText, 620, 9999);
               sprites[2].measureText(versionText, null);
               // Starts near the bottom edge so the text scrolls up into view.
               scrollY = 328;
            }

            if(message == 1) {
               int key = GameCanvas.getKey();
               int scrollStep = 2;
               // Key 19 or back calls setSelectedIndex(6) and plays effect 12; the default 2 pixel
               // scroll still applies this frame. Keys 5, 11, 14 and 2 scroll at 4 pixels, and 8
               // or 1 scroll backwards.
               if(key != 19 && !isBackPressed()) {
                  if(key != 5 && key != 11 && key != 14 && key != 2) {
                     if(key == 8 || key == 1) {
                        scrollStep = -2;
                     }
                  } else {
                     scrollStep = 4;
                  }
               } else {
                  setSelectedIndex(6);
                  playEffect(12);
               }

               scrollY -= scrollStep;
               sprites[2].measureText(versionText, null);
               // After the text leaves the top, it restarts from y 360 and loops for as long as
               // the stage runs.
               if(scrollY < -Sprite2.textHeight) {
                  scrollY = 360;
               }
            }

            if(message == 2) {
               sprites[9].drawFrame(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
               sprites[2].setStyle(0);
               // Uses the line breaks computed on entry, centred on x 320.
               sprites[2].drawWrappedText(GameCanvas.graphics, versionText, versionShort, 320, scrollY, 0, 999, 17, -1);
            }

            if(message == 4) {
               pauseGame();
            }
            break;
         case 21:
            handleState21(message);
            break;
         case 22:
            handleState22(message);
            break;
         case 23:
            handleState23(message);
            break;
         case 24:
            handleState24(message);
            break;
         case 25:
            handleState25(message);
            break;
         case 26:
            handleState26(message);
            break;
         default:
            new StringBuffer().append("State [").append(stage).append("] is undefined. Message sent was: ").append(message);
            break;
         }
      } catch (Exception exception) {
         // The exception is appended to errorLog and its stack trace is printed. The stage keeps
         // its current value, so the same handler runs again on the next message.
         errorLog = new StringBuffer().append(errorLog).append(" ").append(exception).toString();
         new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(stage).append("]");
         exception.printStackTrace();
      }
   }
}
