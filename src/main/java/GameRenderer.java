/**
 * Draws one frame of the game screen and manages script-entry groups. Groups are stored back to
 * back: an entry index is found by adding up groupSizes for the groups before the target group,
 * and ScriptRunner2 entries are then initialised or released. selectGroup records selStart and
 * selCount, and commitSelection later releases exactly that range, so each commit must follow a
 * successful select. drawFrame clears the screen, draws according to stage, runs the script render
 * phase, and then layers the stepMode fade, the flash, slot 22 and the blink rectangle on top.
 */
public final class GameRenderer extends GameState {

   public static void setEffectState(int effect, boolean on) {
      // viewMode and viewFlag are stored before applyView, so later reads of them match the
      // applied effect.
      viewMode = effect;
      viewFlag = on;
      applyView(effect, on);
   }
   
   static void setGroupFlags(int id, boolean flag) {
      int i;
      for(i = 0; i < groupCount; ++i) {
         if (groupIds[i] == id) {
            break;
         }
      }

      // An unknown id leaves i at groupCount, and nothing happens. Example: with sizes 3,2,4 and
      // the id at index 2, entries 5 through 8 are set.
      if (i != groupCount) {
         boolean fv = flag;
         int gi = i;
         int astart = 0;

         int j;
         for(j = 0; j < gi; ++j) {
            astart += groupSizes[j];
         }

         for(j = 0; j < groupSizes[gi]; ++j) {
            ScriptRunner2.initEntry(astart + j, fv);
         }

      }
   }

   static boolean selectGroup(int id, boolean flag) {
      // pendingFlag is stored even when the id turns out to be unknown and false is returned.
      pendingFlag = flag;

      int i;
      // Empty-bodied search loop; i ends at the match or at groupCount.
      for (i = 0; i < groupCount && groupIds[i] != id; ++i);

      if (i == groupCount) {
         return false;
      } else {
         ++selectCount;
         // setMode(2) runs only outside a selection, while selectCount grows on every successful
         // call.
         if (!inSelection) {
            setMode(2);
         }

         selStart = 0;

         int j;
         for (j = 0; j < i; ++j) {
            selStart += groupSizes[j];
         }

         selCount = groupSizes[i];

         for (j = 0; j < selCount; ++j) {
            // Entries are always initialised with false here, whatever flag was passed.
            ScriptRunner2.initEntry(selStart + j, false);
         }

         return true;
      }
   }

   static void commitSelection() {
      // Child 23 of the current sequence is set to -1 before the sequence is queued.
      currentSeq.setChildAt(23, -1);
      queue.push(currentSeq);
      for (int i = 0; i < selCount; ++i) {
         // Releases the range recorded by the last selectGroup call.
         ScriptRunner2.releaseEntry(selStart + i);
      }
      if (!inSelection) {
         setMode(3);
      }
   }

   public static void drawFrame() {
      // While waitTicks is positive, the frame only counts down and nothing is drawn, overlays
      // included.
      if (waitTicks > 0) {
         --waitTicks;
      } else {
         int W = ResourceLoader.screenWidth;
         int H = ResourceLoader.screenHeight;

         ResourceLoader.fillRect(ResourceLoader.screenGraphics, 0, 0, W, H);

         switch (stage) {
         case 0:
            // The byte is read as unsigned. Actors skip their update only when that byte is 155,
            // lastArg is 1, and neither pendingTransition nor skipNext is set.
            if ((scriptData[scriptPos] & 255) != 155 || pendingTransition || skipNext || (scriptData[scriptPos] & 255) == 155 && lastArg != 1) {
               ActorList.updateAll();
               // pendingTransition stays set while transitionId is 12.
               if (transitionId != 12) {
                  pendingTransition = false;
               }

               skipNext = false;
               needRedraw = true;
            }

            // The view is refreshed only when the game is neither paused nor hidden.
            if (!paused && !hidden) {
               GameLogic.refreshView();
            }
            break;
         case 1:
            isDirty = true;
            if (isDirty != false) {
               ActorList.updateAll();
               // A menuState of 2 skips the view refresh, but the dialog is still drawn.
               if (menuState != 2) {
                  GameLogic.refreshView();
               }

               GameLogic.showDialog(dialogSlot.dialogText, null, 0, dialogSlot.dialogX, dialogSlot.dialogHeight());
            }
            break;
         case 2:
            ActorList.updateAll();
            // The dialog appears only when showDialogText is set.
            if (showDialogText) {
               GameLogic.showDialog(dialogSlot.dialogText, null, 0, dialogSlot.dialogX, dialogSlot.dialogHeight());
            }
            break;
         case 3:
            ActorList.updateAll();
            break;
         case 5:
            ActorList.updateAll();
            int W5 = ResourceLoader.screenWidth;
            int H5 = ResourceLoader.screenHeight;
            // The screen is filled again after the actor update, before panel 2 is drawn with
            // variant 2.
            ResourceLoader.fillRect(ResourceLoader.screenGraphics, 0, 0, W5, H5);
            Actor.actorPanels[2].setVariant(2);
            Actor.actorPanels[2].draw(ResourceLoader.screenGraphics, 0, 120, 120, 0, 0, 0);
            break;
         case 6:
            ActorList.updateAll();
            break;
         case 7:
            // Each flag forces its own update and is then cleared, so when both flags are set the
            // actors update twice in one frame.
            if (needRedraw) {
               ActorList.updateAll();
               needRedraw = false;
            }

            if (pendingTransition) {
               ActorList.updateAll();
               pendingTransition = false;
            }

            isDirty = true;
            if (isDirty != false) {
               W = ResourceLoader.screenWidth;
               // Fills from y 78 to the bottom: on a screen 320 high, the height is 242.
               int y = ResourceLoader.screenHeight - 78;
               ResourceLoader.fillRect(ResourceLoader.screenGraphics, 0, 78, W, y);
               GameLogic.showMenu();
            } else {
               W = (ResourceLoader.screenWidth >> 1) - 30;
               ResourceLoader.fillRect(ResourceLoader.screenGraphics, W, 291, 60, 20);
               GameState.drawLabel(1, 0, ResourceLoader.getText(38), ResourceLoader.screenWidth >> 1, 301, 3);
            }
            break;
         case 8:
            ActorList.updateAll();
            // The target is -1 when hp has reached maxHpBase and 955 otherwise. The two flags set
            // below are read by stages 0 and 7.
            GameState.setTarget(Actor.hp >= Actor.maxHpBase ? -1 : 955);
            needRedraw = true;
            pendingTransition = true;
            break;
         case 9:
            // Slot 18's state picks the drawing: states 0 and 2 update actors and sync the slot,
            // and state 1 draws the panel and labels below.
            if (GameState.slots[18].state == 0) {
               ActorList.updateAll();
               GameState.slots[18].sync();
            } else if (GameState.slots[18].state == 1) {
               GameState.slots[18].sync();
               // Slot 19 shows the tile frame looked up from the sequence's tile column and
               // attrs[1], centred at y 190.
               GameState.slots[19].panel.setFrame(TileRenderer.lookupIndex(GameState.currentSeq.tileCol, GameState.currentSeq.attrs[1]));
               GameState.slots[19].panel.setVariant(GameState.currentSeq.attrs[1]);
               GameState.slots[19].x = ResourceLoader.screenWidth >> 1;
               GameState.slots[19].y = 190;
               GameState.slots[19].sync();
               GameState.drawLabel(3, 4,
                     ResourceLoader.getText(170).toUpperCase(),
                     ResourceLoader.screenWidth >> 1,
                     90,
                     3
               );
               GameState.hudPanels[3].setText(ResourceLoader.getText(170).toUpperCase(), null);
               // Decorations sit wid pixels either side of the centre: with a panel width of 100
               // on a 240-wide screen, wid is 62, giving x 58 and 182.
               int wid = (Panel.panelWidth >> 1) + 12;
               GameState.hudPanels[9].draw(ResourceLoader.screenGraphics, 74, (ResourceLoader.screenWidth >> 1) - wid, 90, 0, 0 ,0);
               GameState.hudPanels[9].draw(ResourceLoader.screenGraphics, 74, (ResourceLoader.screenWidth >> 1) + wid, 90, 0, 0 ,0);
               GameState.hudPanels[9].draw(ResourceLoader.screenGraphics, 55, 120, 166, 0, 0, 0);
               GameState.hudPanels[9].draw(ResourceLoader.screenGraphics, 55, 120, 146, 3, 0, 0);
               GameState.drawLabel(
                  2, 4,
                  ResourceLoader.getText(169) + " " + (Actor.stageNumber + 1),
                  ResourceLoader.screenWidth >> 1,
                  220,
                  3
               );
               // The second line sits below the first by hud panel 2's line height plus its
               // padding; text 1684 plus stageNumber selects a per-stage string.
               GameState.drawLabel(
                  2, 4,
                  GameFlow.expandTemplate(ResourceLoader.getText(1684 + Actor.stageNumber)),
                  ResourceLoader.screenWidth >> 1,
                  220 + GameState.hudPanels[2].getLineHeight() + GameState.hudPanels[2].getPadding(),
                  3
               );
               // The timer is clamped to 2000. The prompt shows only while bit 8 of the clock is
               // set, so it toggles every 256 ms.
               if (GameState.timer > 2000) {
                  GameState.timer = 2000;
                  if (((System.currentTimeMillis() & 256L) == 0L ? 0 : 1) != 0) {
                     GameState.drawLabel(
                        3, 0,
                        ResourceLoader.getText(38).toUpperCase(),
                        ResourceLoader.screenWidth >> 1,
                        ResourceLoader.screenHeight,
                        33
                     );
                  }
               }
            } else if (GameState.slots[18].state == 2) {
               ActorList.updateAll();
               GameState.slots[18].sync();
               // Clears the bits set in 3552 (bits 5 to 8, 10 and 11) and leaves the other bits as
               // they are.
               ResourceLoader.flagMask &= -3553;
            }
            break;
         case 27:
            GameState.updateMenuAnim();
            String sX;
            // Without the header flag, only the rich header text is drawn at headerY; with it, the
            // letter table and cursor are drawn.
            if (!GameState.hasHeader) {
               GameState.hudPanels[2].setFrame(0);
               GameState.hudPanels[2].drawRichText(ResourceLoader.screenGraphics, GameState.headerText, GameState.headerCodes, ResourceLoader.screenWidth >> 1, GameState.headerY, 0, 999, 17, -1);
            } else {
               GameState.hudPanels[9].draw(ResourceLoader.screenGraphics, 206, GameState.levelX, 0, 0, 0, 0);
               if (GameState.level >= 1) {
                  GameState.slots[20].x = ResourceLoader.screenWidth >> 1;
                  GameState.slots[20].y = 255;
                  GameState.slots[20].sync();
                  if (GameState.slots[20].isVisible()) {
                     // The same label is drawn twice at one spot, first with style 5 and then with
                     // 4, so the second pass lands on top.
                     GameState.drawLabel(
                        2, 5,
                        ResourceLoader.getText(207) + " " + Actor.stageNumber,
                        ResourceLoader.screenWidth >> 1,
                        255,
                        3
                     );
                     GameState.drawLabel(
                        2, 4,
                        ResourceLoader.getText(207) + " " + Actor.stageNumber,
                        ResourceLoader.screenWidth >> 1,
                        255,
                        3
                     );
                  }
               }

               GameState.hudPanels[2].setFrame(4);
               // Letters step 40 pixels right and 25 down per row, all shifted by levelX.
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "A+", 32 + GameState.levelX, 95, 40, true);
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "A", 72 + GameState.levelX, 120, 40, true);
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "B", 112 + GameState.levelX, 145, 40, true);
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "C", 152 + GameState.levelX, 170, 40, true);
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "D", 192 + GameState.levelX, 195, 40, true);
               GameState.hudPanels[2].drawText(ResourceLoader.screenGraphics, "F", 232 + GameState.levelX, 220, 40, true);
               // The cursor sprite is moved to the sequence's cursor position before it is synced.
               GameState.currentSeq.sprite.x = GameState.currentSeq.cursorX;
               GameState.currentSeq.sprite.y = GameState.currentSeq.cursorY;
               GameState.currentSeq.sprite.sync();
               if (GameState.level >= 4) {
                  sX = ResourceLoader.getText(208);
                  GameState.drawLabel(1, 0, sX, ResourceLoader.screenWidth >> 1, 42, 3);
               }
            }
         }

         // The render phase runs after every stage, including stages that match no case.
         ScriptRunner2.renderPhase();
         int grayIntensity;
         // Odd modes 1 to 7 scale randomSeed and even modes 2 to 8 scale 1200 minus it, so the two
         // mirror each other: a seed of 300 gives 300 for odd modes and 900 for even ones. Mode 0
         // and any other value draw no fade.
         switch (GameState.stepMode) {
         case 0:
         default:
            break;
         case 1:
         case 3:
         case 5:
         case 7:
            grayIntensity = ResourceLoader.fromFixed(ResourceLoader.scaleRange(GameState.randomSeed, 1200) * 5000);
            W = ResourceLoader.screenWidth;
            H = ResourceLoader.screenHeight;
            ResourceLoader.fillRect(ResourceLoader.screenGraphics, 0, 0, W, H);
            GameLogic.drawFade(grayIntensity, 0);
            break;
         case 2:
         case 4:
         case 6:
         case 8:
            int offset = 1200 - GameState.randomSeed;
            grayIntensity = ResourceLoader.fromFixed(ResourceLoader.scaleRange(offset, 1200) * 5000);
            W = ResourceLoader.screenWidth;
            H = ResourceLoader.screenHeight;
            ResourceLoader.fillRect(ResourceLoader.screenGraphics, 0, 0, W, H);
            GameLogic.drawFade(grayIntensity, 0);
         }

         if (GameState.flashCount > 0) {
            // flashOn toggles every frame, but the count drops only on frames when it turns on:
            // starting off, a count of 3 draws three white screen-sized rectangles over five
            // frames.
            GameState.flashOn = !GameState.flashOn;
            if (GameState.flashOn) {
               ResourceLoader.screenGraphics.setColor(16777215);
               W = ResourceLoader.screenWidth;
               H = ResourceLoader.screenHeight;
               ResourceLoader.drawRect(ResourceLoader.screenGraphics, 0, 0, W, H);
               --GameState.flashCount;
            }
         }

         // Slot 22 is synced only in stage 0 and only when its panel exists.
         if (GameState.stage == 0 && GameState.slots[22].panel != null) {
            GameState.slots[22].sync();
         }

         if (GameState.blink) {
            // While blink is set, a black screen-sized rectangle is drawn last, over everything
            // else.
            ResourceLoader.screenGraphics.setColor(0);
            W = ResourceLoader.screenWidth;
            H = ResourceLoader.screenHeight;
            ResourceLoader.drawRect(ResourceLoader.screenGraphics, 0, 0, W, H);
         }

      }
   }
}
