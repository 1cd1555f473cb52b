/**
 * Runs four menu screens as static state handlers that share one set of static fields and are
 * driven by a step code: 0 sets a screen up, 1 runs once per frame for input, 2 paints, 3 is a
 * secondary hook, and 4 calls exitState. A screen leaves by setting mode to 4 with an animFrame,
 * or starts play by setting mode 1, animFrame 15 and animIndex 1. The name-entry screen picks
 * between two Actor.difficulty choices and then takes a typed name. The item menu sets dialogType,
 * which the options screen reads to decide which setting its two rows toggle. The bonus menu maps
 * the chosen entry to a stage, phase and boss row of ambienceTable.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
   private static boolean busy = false;
   static int frameCounter;
   static int frameCount;
   static int clipBottom;
   private static int[][] bonusTable = null;
   private static int[][] bonusInfo = null;
   private static int[][] enemyMap = null;
   private static int[][] actorTable = null;
   private static int[][] altHitBoxes = null;
   private static int lastTick;
   private static boolean dirty;
   private static boolean active;
   private static int[][] buttonLayoutA = {
      {320, 150, 0, 0, -1},
      {320, 155, 1, 0, 425},
      {320, 95, 1, 1, 345},
      {320, 95, 1, 1, 290},
      {320, 140, 0, 0, -1},
      {29, 210, 1, 0, 40},
      {320, 140, 0, 0, -1}
   };
   private static int[][] buttonLayoutB = {
      {320, 205, 0, 0, -1},
      {320, 205, 0, 0, -1},
      {320, 205, 0, 0, -1},
      {320, 225, 1, 0, 180},
      {320, 185, 1, 0, 180},
      {320, 205, 0, 0, -1},
      {320, 200, 0, 0, -1},
      {320, 200, 0, 0, -1}
   };
   /**
    * Animation table read as menuLayout[activeSlot][column], where column is 1 for choice 0 and 0
    * for choice 1.
    */
   private static int[][] menuLayout;
   private static int[][] tileMap;
   private static int animIndex;
   private static int animFrame;
   /**
    * Slot 2 receives the item-menu cursor on that screen's step 3. Slot 3 receives the options
    * screen's starting row, 0 or 1, in its step 0.
    */
   private static int[] bonusCounts;
   /**
    * Flag word per menu row. Its low 28 bits (mask 268435455) are compared with entry codes, and
    * in the bonus menu bit 0x20000000 blocks confirming that row.
    */
   private static int[] itemFlags;
   private static int cursor;
   /**
    * Last cursor that name entry acted on. Setting it to -1 makes the next frame see a changed
    * cursor and rebuild the choice description.
    */
   private static int cursorBase;
   private static int mode;
   /**
    * Set by the item menu (1, 2, 4 or 5) and read by the options screen for its starting row, its
    * actions and its title.
    */
   private static int dialogType;
   private static Sprite2 charImageA;
   private static Sprite2 auxSprites;
   private static Sprite2 keyUp;
   private static Sprite2 keyDown;
   private static int[] unlockFlags;
   private static int[] messageIds;
   private static int[] initItems;
   private static int[] dialogTable;
   private static int[] gridH;
   private static boolean hasBonus;
   private static boolean pauseRequested;
   private static int confirmValue;
   private static int confirmCode;
   private static String headerText;
   private static int keyRepeat;
   private static int lastChoice;
   private static boolean effectsOn;
   private static boolean volumeOn;
   public static Sprite[] widgets;
   public static int selectedIndex2;
   private static int[] frameY;
   private static int elapsedTime2;
   private static boolean cheatUnlockedB;
   static int cooldown3;
   private static int pageCount;
   private static int pageIndex2;
   private static int linesPerPage;
   private static int activeSlot;
   private static int menuLimit;
   private static int hitCounter;
   private static int highlightOffset;
   private static int critCounter;
   private static int dodgeCounter;
   private static int cameraDelay;
   private static int cameraRange;
   private static String dialogText;
   /**
    * Copy of Sprite2.lineWidths taken after each layoutLines call. Element 0 is used as the line
    * count when pages are computed.
    */
   private static short[] rowWidths;
   /**
    * On the name-entry screen, false while a character is being chosen and true while the name is
    * being typed.
    */
   private static boolean helpShown;
   private static boolean pendingReset;
   private static String playerName;
   /**
    * Pending typed character, or -1 when none. It counts toward the 8-character caret limit and is
    * drawn 32 higher once the name has a letter.
    */
   private static byte lastChar;
   private static int inputTimer;
   private static int cameraType;
   private static boolean extraEntryHidden;
   private static boolean demoMode2;
   public static Sprite2[] sprites;
   private static int lastStageIndex;
   private static String versionText;
   private static int inputMode;
   private static long idleTicks;
   /**
    * Rows indexed 0 to 4 (bossIndex, or the fixed rows used by non-boss entries). Column 3 feeds
    * bonusTarget and bonusY, column 8 feeds selectedItem unless it is -1, and column 9 feeds
    * bonusX.
    */
   private static int[][] ambienceTable;
   private static boolean bossPhase;
   private static int bossIndex;
   private static int stageIndex;
   public static int subState;
   public static boolean active2;
   private static int bonusX;
   private static int bonusY;
   private static int bonusTarget;
   private static boolean redrawNeeded;
   public static int phase;
   public static int selectedItem;
   private static boolean autoBattle;

   // step 0 sets the screen up, 1 handles input, 2 paints it
   private static void nameEntryState(int step) {
      // Entry always starts on choice 0, so the ternary further down picks text 560. The two
      // choice widgets sit 48 px either side of x 320 (272 and 368), and widgets[2] marks the
      // current one at y 84. Widget 17 is parked at -500 until positionSprite places it in step 1.
      if(step == 0) {
         setMenuRows(-1, unlockFlags, 9, 0);
         setSoftKeys(-4, -1, false);
         inputMode = 1;
         idleTicks = 0L;
         redrawNeeded = true;
         animIndex = 5;
         Actor.difficulty = 0;
         activeSlot = 3;
         cooldown3 = 0;
         helpShown = false;
         pendingReset = true;
         inputTimer = -1;
         lastChar = -1;
         playerName = Actor.difficulty == 0?GameCanvas.getText(560):GameCanvas.getText(559);
         widgets[13].setAnimation(1, -1);
         Sprite sprite = widgets[13];
         sprite.x = 272;
         sprite.y = 180;
         widgets[12].setAnimation(1, -1);
         sprite = widgets[12];
         sprite.x = 368;
         sprite.y = 180;
         if(widgets[2] == null) {
            widgets[2] = new Sprite(sprites[9], 0, 0);
         }

         widgets[2].setAnimation(27, -1);
         sprite = widgets[2];
         sprite.x = 272;
         sprite.y = 84;
         subState = 1;
         // Starts the preview animation for the current choice using menuLayout's column for that
         // choice.
         widgets[4].setAnimation(menuLayout[activeSlot][Actor.difficulty == 0?1:0], 1);
         widgets[17].setImage(keyUp);
         sprite = widgets[17];
         sprite.x = -500;
         sprite.y = -500;
         dialogText = GameCanvas.getText(1119);
         cameraType = 3;
         cameraDelay = 6;
         cameraRange = 620;
         sprites[2].setPalette(0);
         // The description is laid out in a 620 by 90 box. If chars are 16 px with 2 px spacing,
         // 90/18 gives 5 lines per page. A count of 12 lines then gives (12-1)/5+1 = 3 pages,
         // which is a ceiling division.
         layoutLines(sprites[2], dialogText, 620, 90);
         GameCanvas.copyShorts(Sprite2.lineWidths, 0, rowWidths, 0, 500);
         linesPerPage = 90 / (sprites[2].getCharHeight() + sprites[2].getLineSpacing());
         pageCount = (rowWidths[0] - 1) / linesPerPage + 1;
         pageIndex2 = 0;
         // The same reset of page and counters follows every relayout in this method, so paging
         // always restarts at page 0 with fresh counters.
         menuLimit = -1;
         elapsedTime2 = 0;
         dodgeCounter = 0;
         highlightOffset = 0;
         critCounter = 0;
         hitCounter = 0;
         // Runs after every widget and text field is set, so setupLevel sees the screen's initial
         // values.
         setupLevel(true, autoBattle);
      }

      if(step == 3) {
         // Step 3 drops back from name typing to character choosing without touching the name or
         // the text.
         helpShown = false;
      }

      if(step == 1) {
         widgets[13].update(GameCanvas.frameDelta);
         widgets[12].update(GameCanvas.frameDelta);
         widgets[2].update(GameCanvas.frameDelta);
         // Soft keys follow the sub-state. While choosing they are -4/-1 and updateSelection moves
         // the cursor. While typing: an empty name gives -4/-1, a single letter with no pending
         // character gives -6/-1, and anything longer gives -6/-3.
         if(!helpShown) {
            setSoftKeys(-4, -1, false);
            updateSelection();
         } else if(playerName.length() == 0) {
            setSoftKeys(-4, -1, false);
         } else if(playerName.length() == 1 && lastChar == -1) {
            setSoftKeys(-6, -1, false);
         } else {
            setSoftKeys(-6, -3, false);
         }

         int key = GameCanvas.getKeyPressed();
         // A cursor move switches the choice. Code 0 selects the left choice (x 272, keyUp, text
         // 1119) and code 1 the right one (x 368, keyDown, text 1120). Any other code leaves the
         // choice as it was but still refreshes the preview and default name.
         if(cursor != cursorBase) {
            cursorBase = cursor;
            if((itemFlags[cursor] & 268435455) == 0) {
               Actor.difficulty = 0;
               Sprite sprite = widgets[2];
               sprite.x = 272;
               sprite.y = 84;
               widgets[17].setImage(keyUp);
               dialogText = GameCanvas.getText(1119);
               layoutLines(sprites[2], dialogText, 620, 90);
               GameCanvas.copyShorts(Sprite2.lineWidths, 0, rowWidths, 0, 500);
               linesPerPage = 90 / (sprites[2].getCharHeight() + sprites[2].getLineSpacing());
               pageCount = (rowWidths[0] - 1) / linesPerPage + 1;
               pageIndex2 = 0;
               menuLimit = -1;
               elapsedTime2 = 0;
               dodgeCounter = 0;
               highlightOffset = 0;
               critCounter = 0;
               hitCounter = 0;
            } else if((itemFlags[cursor] & 268435455) == 1) {
               Actor.difficulty = 1;
               Sprite sprite = widgets[2];
               sprite.x = 368;
               sprite.y = 84;
               widgets[17].setImage(keyDown);
               dialogText = GameCanvas.getText(1120);
               layoutLines(sprites[2], dialogText, 620, 90);
               GameCanvas.copyShorts(Sprite2.lineWidths, 0, rowWidths, 0, 500);
               linesPerPage = 90 / (sprites[2].getCharHeight() + sprites[2].getLineSpacing());
               pageCount = (rowWidths[0] - 1) / linesPerPage + 1;
               pageIndex2 = 0;
               menuLimit = -1;
               elapsedTime2 = 0;
               dodgeCounter = 0;
               highlightOffset = 0;
               critCounter = 0;
               hitCounter = 0;
            }

            widgets[4].setAnimation(menuLayout[activeSlot][Actor.difficulty == 0?1:0], 1);
            playerName = Actor.difficulty == 0?GameCanvas.getText(560):GameCanvas.getText(559);
         } else if(key != 18 && key != 5 && key != 11 && (!helpShown || !isMenuPressed()) && (helpShown || listScrollDirection() != 2)) {
            if(key == 19?true:isBackPressed()) {
               // Back while typing only returns to choosing once the name is empty, restoring the
               // default name and forcing a description rebuild. Back while choosing leaves the
               // screen, but only when animIndex is still 5.
               if(helpShown) {
                  if(playerName.length() == 0) {
                     setSoftKeys(-4, -3, false);
                     playerName = Actor.difficulty == 0?GameCanvas.getText(560):GameCanvas.getText(559);
                     helpShown = false;
                     pendingReset = true;
                     inputTimer = -1;
                     lastChar = -1;
                     cursorBase = -1;
                  }
               } else if(animIndex == 5) {
                  mode = 4;
                  animFrame = 6;
               }
            }
         } else if(helpShown && (!isMenuPressed() || playerName.length() >= 2)) {
            if(lastChar != -1 && playerName.length() == 1) {
               inputTimer = 801;
               retryPendingAction();
            }

            // Play starts only when the name has 2 or more characters and elapsedTime2 has reached
            // menuLimit. The chosen character's current frame is stored in selectedIndex2.
            if(playerName.length() >= 2 && elapsedTime2 == menuLimit) {
               if(lastChar != -1) {
                  inputTimer = 801;
                  retryPendingAction();
               }

               mode = 1;
               animFrame = 15;
               animIndex = 1;
               if(Actor.difficulty == 0) {
                  selectedIndex2 = charImageA.getFrame();
               } else if(Actor.difficulty == 1) {
                  selectedIndex2 = auxSprites.getFrame();
               }
            }
         } else if(!helpShown) {
            // Confirm while choosing takes two presses. The first only snaps elapsedTime2 to
            // menuLimit and returns. The second switches to typing, using prompt 1721 followed by
            // the name between backslash-caret markers.
            if(elapsedTime2 != menuLimit) {
               elapsedTime2 = menuLimit;
               return;
            }

            helpShown = true;
            playerName = Actor.difficulty == 0?GameCanvas.getText(560):GameCanvas.getText(559);
            dialogText = (new StringBuffer()).append(GameCanvas.getText(1721)).append("\\^").append(playerName).append("\\^").toString();
            layoutLines(sprites[2], dialogText, 620, 90);
            GameCanvas.copyShorts(Sprite2.lineWidths, 0, rowWidths, 0, 500);
            linesPerPage = 90 / (sprites[2].getCharHeight() + sprites[2].getLineSpacing());
            pageCount = (rowWidths[0] - 1) / linesPerPage + 1;
            pageIndex2 = 0;
            menuLimit = -1;
            elapsedTime2 = 0;
            dodgeCounter = 0;
            highlightOffset = 0;
            critCounter = 0;
            hitCounter = 0;
            // Returning here skips handleInput and widget placement for this frame, so the new
            // text is laid out before any input acts on it.
            return;
         }

         if(helpShown) {
            retryPendingAction();
         }

         // Handles input with column 1 for choice 0 and 0 for choice 1. Widget 17 is then placed
         // in row 15 or 4 using its image's current frame.
         handleInput(Actor.difficulty == 0?1:0);
         Sprite sprite = widgets[17];
         positionSprite(widgets[17], Actor.difficulty == 0?15:4, sprite.image.getFrame(), false);
         updateTransition(true);
      }

      if(step == 2) {
         // When lastTick is 4 nothing is painted this frame.
         if(lastTick == 4) {
            return;
         }

         redrawNeeded = true;
         // The condition is always true, so every paint step redraws the whole screen, starting
         // from background frame 80.
         if(true || GameCanvas.fullRepaint) {
            sprites[9].drawFrame(graphics, 80, 0, 0, 0, 0, 0);
            // While hasBonus is set only the background is drawn.
            if(!hasBonus) {
               if(!helpShown) {
                  setPanelY(320, 90);
                  drawMarkupText(3, 0, GameCanvas.getText(155).toUpperCase(), 320, 90 + getLeftEdge(), 3);
                  widgets[13].paint();
                  widgets[12].paint();
                  widgets[2].paint();
               }

               // When the sign bit of unlockFlags[1] is set, frame 152 is drawn over the right
               // choice at 368, 84.
               if((unlockFlags[1] & -2147483648) == -2147483648) {
                  sprites[9].drawFrame(graphics, 152, 368, 84, 0, 0, 0);
               }

               GameCanvas.setClip(graphics, 0, 0, 640, 360);
               sprites[2].setPalette(0);
               drawMenuRows(Actor.difficulty == 0?7:0, widgets[17], 0, Actor.difficulty == 0?15:4, Actor.difficulty == 0?1:0);
               if(helpShown) {
                  String text = GameCanvas.getText(1721);
                  // When pendingReset is set, the name is wrapped in backslash-caret markers, as
                  // the prompt built in step 1 is. Without it the name is appended bare.
                  if(pendingReset) {
                     text = (new StringBuffer()).append(text).append("\\^").toString();
                  }

                  text = (new StringBuffer()).append(text).append(playerName).toString();
                  if(pendingReset) {
                     text = (new StringBuffer()).append(text).append("\\^").toString();
                  }

                  // The full prompt is drawn at x cameraDelay (6), y 291, only when pendingReset
                  // is clear and elapsedTime2 has not reached menuLimit.
                  if(!pendingReset && elapsedTime2 != menuLimit) {
                     drawMarkupText(2, 0, text, cameraDelay, 291, 6);
                  }

                  // blinking caret after the typed name
                  if((System.currentTimeMillis() & 256L) != 0L && (!pendingReset || elapsedTime2 == menuLimit) && playerName.length() + (lastChar == -1?0:1) < 8) {
                     // Bit 256 of the millisecond clock flips every 256 ms, so the caret is shown
                     // for 256 ms and hidden for 256 ms. For example, a 3-letter name plus a
                     // pending character counts as 4, which is below 8, so the caret is drawn. A
                     // lastChar of 65 is drawn as char 97 once the name is non-empty.
                     int charCode = lastChar;
                     if(playerName.length() > 0 && charCode != -1) {
                        charCode += 32;
                     }

                     if(charCode != -1) {
                        text = (new StringBuffer()).append(text).append("\\^").append((char)charCode).append("\\^").toString();
                     }

                     // drawText leaves the width of text in Sprite2.textWidth. The caret is a
                     // black 6 by 2 bar placed that far right of cameraDelay at y 295.
                     drawText(sprites[2], text);
                     int textWidth = Sprite2.textWidth;
                     graphics.setColor(0);
                     int caretX = cameraDelay + textWidth;
                     GameCanvas.fillRect(graphics, caretX, 295, 6, 2);
                  }

                  drawGrid();
               }

               GameCanvas.setClip(graphics, 0, 0, 640, 360);
            }

            redrawNeeded = false;
         }
      }

      if(step == 4) {
         exitState();
      }

   }

   /**
    * Lists the dialogTable entries. Confirming a row picks the options dialog to open, or an
    * animFrame 25 exit for code 86. The codes 29, 87 and 206 are also the text ids the options
    * screen uses for its titles.
    */
   private static void itemMenuState(int step) {
      if(step == 0) {
         setMenu(-1, dialogTable, 9);
         setSoftKeys(-4, -3, false);
         inputMode = 1;
         idleTicks = 0L;
         redrawNeeded = true;
         cursor = -1;
         if(!demoMode2) {
            // Code 86 is flagged through setEntryFlag on every entry except in demo mode.
            setEntryFlag(86, true);
         }
      }

      if(step == 3) {
         bonusCounts[2] = cursor;
      }

      if(step == 1) {
         layoutList();
         // A pause request is consumed once. Only confirmCode 89 together with keyRepeat 1 runs
         // the confirmed action, shows text 90 wrapped to 550 px in sprites[3] with its height
         // kept in lastChoice, and sets hasBonus so the menu is hidden.
         if(pauseRequested) {
            pauseRequested = false;
            idleTicks = 0L;
            inputMode = 1;
            if(confirmCode == 89 && keyRepeat == 1) {
               runConfirmedAction();
               String message = GameCanvas.getText(90);
               confirmValue = 0;
               confirmCode = -1;
               headerText = message;
               versionText = wrapText(sprites[3], headerText, 550);
               sprites[3].setText(versionText, null);
               lastChoice = Sprite2.textHeight;
               redrawNeeded = true;
               hasBonus = true;
            }
         } else {
            updateSelection();
            int key;
            // Non-confirm keys are checked only for back. A confirm key or a list tap dispatches
            // on the row's low 28 bits, and codes not listed do nothing.
            if((key = GameCanvas.getKeyPressed()) != 18 && key != 5 && key != 11 && !checkListTap()) {
               if(key == 19?true:isBackPressed()) {
                  mode = 4;
                  animFrame = 6;
               }
            } else if(cursor < 0) {
               // nothing is highlighted yet, so there is no entry to dispatch on
            } else if((itemFlags[cursor] & 268435455) == 86) {
               mode = 4;
               animFrame = 25;
               dialogType = 5;
            } else if((itemFlags[cursor] & 268435455) == 29) {
               mode = 4;
               animFrame = 11;
               dialogType = 1;
            } else if((itemFlags[cursor] & 268435455) == 87) {
               mode = 4;
               animFrame = 11;
               dialogType = 2;
            } else if((itemFlags[cursor] & 268435455) == 206) {
               mode = 4;
               animFrame = 11;
               dialogType = 4;
            }
         }

         updateTransition(true);
      }

      if(step == 2) {
         redrawNeeded = true;
         if(true || GameCanvas.fullRepaint) {
            sprites[9].drawFrame(graphics, 80, 0, 0, 0, 0, 0);
            if(!hasBonus) {
               setPanelY(320, 150);
               drawMarkupText(3, 0, GameCanvas.getText(69).toUpperCase(), 320, 150 + getLeftEdge(), 3);
               int panelY = 150 + getBottomEdge();
               int panelHeight = getPanelHeight();
               // The panel clip is 290 px wide starting at x 175, because (640 - 290) / 2 = 175
               // centres it on the 640-wide screen.
               GameCanvas.setClip(graphics, 175, panelY, 290, panelHeight);
               showPanel(150 + getRightEdge(), 1);
               GameCanvas.setClip(graphics, 0, 0, 640, 360);
               drawLabel(0, 150 + getLeftEdge());
               GameCanvas.setClip(graphics, 0, 0, 640, 360);
            }

            redrawNeeded = false;
         }
      }

      if(step == 4) {
         exitState();
      }

   }

   /**
    * Offers stage entries and starts play on the chosen one. Each entry code fixes stageIndex and
    * phase, and boss entries also pull bonusX, bonusY and possibly selectedItem from
    * ambienceTable.
    */
   private static void bonusMenuState(int step) {
      if(step == 0) {
         setMenu(-1, messageIds, 4);
         setSoftKeys(-4, -1, false);
         inputMode = 1;
         idleTicks = 0L;
         redrawNeeded = true;
         // The fall-through means that at stageIndex 8, for example, only 163, 164 and 165 are
         // added. Stage 11 adds none of the chain. Any stage outside 0 to 11 leaves the block,
         // which also skips entry 166.
         entries: {
            if(!cheatUnlockedB) {
               // falls through: adds every entry from the current stage on
               switch(stageIndex) {
               case 0:
                  selectEntry(156, false);
               case 1:
                  selectEntry(157, false);
               case 2:
                  selectEntry(167, false);
               case 3:
                  selectEntry(158, false);
               case 4:
                  selectEntry(159, false);
               case 5:
                  selectEntry(160, false);
               case 6:
                  selectEntry(161, false);
               case 7:
                  selectEntry(162, false);
               case 8:
                  selectEntry(163, false);
               case 9:
                  selectEntry(164, false);
               case 10:
                  selectEntry(165, false);
                  break;
               case 11:
                  break;
               default:
                  break entries;
               }

               if(!extraEntryHidden) {
                  selectEntry(166, false);
               }
            }
         }

         // Entry 167 is always added, with true, even when cheatUnlockedB skips the list.
         selectEntry(167, true);
         cursor = -1;
      }

      if(step == 1) {
         updateSelection();
         layoutList();
         int key = GameCanvas.getKeyPressed();
         setSoftKeys(-4, -1, false);
         // The row under the cursor must not have bit 0x20000000 set, and with no selection nothing
         // can be accepted. Confirmation comes from key 18, 5 or 11 or a list tap.
         if(cursor > -1 && (itemFlags[cursor] & 0x20000000) != 536870912 && (key == 18 || key == 5 || key == 11 || checkListTap())) {
            // These are cleared first so that entries that do not set them start from 0 or false.
            bonusTarget = 0;
            bossPhase = false;
            bonusY = 0;
            // Codes pair up for each phase from 11 to 15, a plain entry then a boss entry, with
            // 166 giving phase 16 and 167 giving phase 17. For example, 159 gives stageIndex 4,
            // phase 12 and bossIndex 1. bonusX and bonusY then become ambienceTable[1][9] and
            // [1][3], and selectedItem becomes [1][8] unless that is -1.
            switch(itemFlags[cursor] & 268435455) {
            case 156:
               stageIndex = 0;
               phase = 11;
               bossPhase = false;
               break;
            case 157:
               stageIndex = 1;
               phase = 11;
               bossPhase = true;
               bossIndex = 0;
               break;
            case 158:
               stageIndex = 3;
               phase = 12;
               bossPhase = false;
               break;
            case 159:
               stageIndex = 4;
               phase = 12;
               bossPhase = true;
               bossIndex = 1;
               break;
            case 160:
               stageIndex = 5;
               bonusTarget = ambienceTable[1][3];
               phase = 13;
               bossPhase = false;
               break;
            case 161:
               stageIndex = 6;
               phase = 13;
               bossPhase = true;
               bossIndex = 2;
               break;
            case 162:
               stageIndex = 7;
               bonusTarget = ambienceTable[2][3];
               phase = 14;
               bossPhase = false;
               break;
            case 163:
               stageIndex = 8;
               phase = 14;
               bossPhase = true;
               bossIndex = 3;
               break;
            case 164:
               stageIndex = 9;
               bonusTarget = ambienceTable[3][3];
               phase = 15;
               bossPhase = false;
               break;
            case 165:
               stageIndex = 10;
               phase = 15;
               bossPhase = true;
               bossIndex = 4;
               break;
            case 166:
               stageIndex = 11;
               bonusTarget = ambienceTable[4][3];
               phase = 16;
               bossPhase = false;
               break;
            case 167:
               stageIndex = 2;
               phase = 17;
               bossPhase = false;
               bonusTarget = ambienceTable[0][3];
               break;
            default:
               break;
            }

            lastStageIndex = stageIndex;
            if(bossPhase) {
               if(ambienceTable[bossIndex][8] != -1) {
                  selectedItem = ambienceTable[bossIndex][8];
               }

               bonusX = ambienceTable[bossIndex][9];
               bonusY = ambienceTable[bossIndex][3];
            }

            mode = 1;
            animFrame = 15;
            animIndex = 1;
            // A name whose first byte is 0 is replaced by the default name for the current choice
            // before play starts.
            byte[] nameBytes = playerName.getBytes();
            if(Actor.difficulty == 0) {
               selectedIndex2 = charImageA.getFrame();
               if(nameBytes[0] == 0) {
                  playerName = GameCanvas.getText(560);
               }
            } else if(Actor.difficulty == 1) {
               selectedIndex2 = auxSprites.getFrame();
               if(nameBytes[0] == 0) {
                  playerName = GameCanvas.getText(559);
               }
            }
         } else if(key == 19?true:isBackPressed()) {
            mode = 4;
            animFrame = 6;
         }

         updateTransition(true);
      }

      // Unlike the other screens, this paint runs only when redrawNeeded or a full repaint is
      // pending. Step 0 sets redrawNeeded, so the first frame is always drawn.
      if(!(step != 2?true:(redrawNeeded || GameCanvas.fullRepaint))) {
         sprites[9].drawFrame(graphics, 80, 0, 0, 0, 0, 0);
         if(!hasBonus) {
            setPanelY(320, 150);
            drawMarkupText(3, 0, GameCanvas.getText(75).toUpperCase(), 320, 150 + getLeftEdge(), 3);
            int panelY = 150 + getBottomEdge();
            int panelHeight = getPanelHeight();
            GameCanvas.setClip(graphics, 175, panelY, 290, panelHeight);
            showPanel(150 + getRightEdge(), 1);
            GameCanvas.setClip(graphics, 0, 0, 640, 360);
            drawLabel(0, 150 + getLeftEdge());
            GameCanvas.setClip(graphics, 0, 0, 640, 360);
         }

         redrawNeeded = false;
      }

      if(step == 4) {
         exitState();
      }

   }

   /**
    * Shows two rows for the setting named by dialogType. Row code 34 and code 35 apply opposite
    * values, and each change is followed by saveSettings. Any confirm, tap pick or back then
    * leaves with animFrame 8.
    */
   private static void optionsMenuState(int step) {
      if(step == 0) {
         // The starting row is 0 when effects or volume is on and 1 when it is off. For dialogType
         // 4 it is 1 when active2 is set, because code 35 sets active2 true.
         switch(dialogType) {
         case 1:
            bonusCounts[3] = effectsOn?0:1;
            break;
         case 2:
            bonusCounts[3] = volumeOn?0:1;
         case 3:
         default:
            break;
         case 4:
            bonusCounts[3] = active2?1:0;
         }

         setMenu(3, initItems, 9);
         setSoftKeys(-4, -3, false);
         inputMode = 1;
         idleTicks = 0L;
         redrawNeeded = true;
         cursor = -1;
      }

      if(step == 1) {
         // Hit rects are recomputed every frame as x, y, width and height. x is (640 - 290) >> 1 =
         // 175 because subtraction binds tighter than the shift. The second row sits 45 px below
         // the first.
         if(enemyMap == null) {
            enemyMap = new int[2][4];
         }

         // two stacked option rows: x, y, width, height
         enemyMap[0][2] = 290;
         enemyMap[0][3] = 45;
         enemyMap[0][0] = 640 - enemyMap[0][2] >> 1;
         enemyMap[0][1] = 180 + getRightEdge() - 45;
         enemyMap[1][0] = enemyMap[0][0];
         enemyMap[1][1] = enemyMap[0][1] + 45;
         enemyMap[1][2] = enemyMap[0][2];
         enemyMap[1][3] = enemyMap[0][3];
         choice: {
            int key;
            // Confirm keys skip the tap checks and apply the current row. Otherwise isRectTapped
            // only moves the cursor, while checkRectHitForOptions moves it and counts as a pick.
            if((key = GameCanvas.getKeyPressed()) != 18 && key != 5 && key != 11) {
               byte picked;
               if(enemyMap != null) {
                  if(isRectTapped(enemyMap[0])) {
                     cursor = 0;
                  }

                  if(isRectTapped(enemyMap[1])) {
                     cursor = 1;
                  }

                  if(checkRectHitForOptions(enemyMap[0])) {
                     cursor = 0;
                     picked = 1;
                  } else if(checkRectHitForOptions(enemyMap[1])) {
                     cursor = 1;
                     picked = 1;
                  } else {
                     picked = 0;
                  }
               } else {
                  picked = 0;
               }

               // With no pick, only back leaves the screen. Any other key keeps the screen open
               // this frame.
               if(picked == 0) {
                  if(key != 19 && !isBackPressed()) {
                     break choice;
                  }

                  mode = 4;
                  animFrame = 8;
                  break choice;
               }
            }

            // Turning effects on also plays effect 0, and turning volume on calls setVolume(300).
            // Turning effects off stops running effects before the flag is cleared.
            if((itemFlags[cursor] & 268435455) == 34) {
               switch(dialogType) {
               case 1:
                  effectsOn = true;
                  saveSettings();
                  selectEffect(0, true);
                  break;
               case 2:
                  volumeOn = true;
                  saveSettings();
                  setVolume(300);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  active2 = false;
                  saveSettings();
               }
            } else if((itemFlags[cursor] & 268435455) == 35) {
               switch(dialogType) {
               case 1:
                  stopAllEffects();
                  effectsOn = false;
                  saveSettings();
                  break;
               case 2:
                  volumeOn = false;
                  saveSettings();
                  break;
               case 3:
               default:
                  break;
               case 4:
                  active2 = true;
                  saveSettings();
               }
            }

            // Reached after any pick, including rows whose code is neither 34 nor 35, so the
            // screen always closes once a row is chosen.
            mode = 4;
            animFrame = 8;
         }

         updateSelection();
         updateTransition(true);
      }

      if(step == 2) {
         redrawNeeded = true;
         if(true || GameCanvas.fullRepaint) {
            sprites[9].drawFrame(graphics, 80, 0, 0, 0, 0, 0);
            setPanelY(320, 180);
            String title = "";
            // The title text id matches the item code that opened this dialog. dialogType 5 and
            // any other value leave the title empty.
            switch(dialogType) {
            case 1:
               title = GameCanvas.getText(29);
               break;
            case 2:
               title = GameCanvas.getText(87);
            case 3:
            default:
               break;
            case 4:
               title = GameCanvas.getText(206);
            }

            String shownTitle = title;
            drawMarkupText(3, 0, title.toUpperCase(), 320, 180 + getLeftEdge(), 3);
            int panelY = 180 + getBottomEdge();
            int panelHeight = getPanelHeight();
            GameCanvas.setClip(graphics, 175, panelY, 290, panelHeight);
            showPanel(180 + getRightEdge(), 1);
            GameCanvas.setClip(graphics, 0, 0, 640, 360);
            drawLabel(0, 180 + getLeftEdge());
            GameCanvas.setClip(graphics, 0, 0, 640, 360);
            redrawNeeded = false;
         }
      }

      if(step == 4) {
         exitState();
         // After exitState, dialogType 4 also resets cursor and cursorBase to 0.
         switch(dialogType) {
         case 3:
         default:
            break;
         case 4:
            cursor = 0;
            cursorBase = 0;
         }
      }

   }

}
