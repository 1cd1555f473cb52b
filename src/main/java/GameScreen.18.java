/*
 * Runs the game screen's scripted layer: cinematic event tracks, numeric script commands sent to
 * actors, and the HUD groups drawn over play. runCommand is the entry point for script opcodes.
 * Several opcodes start, block or clear cinematic tracks, and updateCinematics then polls those
 * tracks through the shared activeEventStart/activeEventCount window. setStage picks a HUD group
 * and loads its bar geometry; updateStage then animates that group each frame (focus label, slot
 * labels, scrolling banner, progress bar, blink timer). All state is static, so these methods
 * share one screen's worth of state and must not be interleaved across screens.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {
   private static boolean cursorQueued = false;
   static int clipY;
   static int frameCount;

   private static int[] rowIndices = (int[])null;

   private static int[][] cellFlags2 = (int[][])null;

   private static int[][] altHitBoxes = (int[][])null;

   private static int[][] cellGrid2 = new int[5][4];

   public static int stage;

   /**
    * Indexed by stage; setStage adds the entry to animation 8 for widget 0, so stage 3 selects
    * animation 14 and stage 0 selects animation 8.
    */
   private static int[] menuOffsets = new int[]{
      0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0
   };

   /**
    * Flat table with a stride of 33 ints per cameraIndex; setStage reads the first three ints of a
    * block as bar x, y and scale, so cameraIndex 2 reads entries 66, 67 and 68.
    */
   private static int[] cameraRects;

   private static int[][] digitPositions;

   private static int[][] choiceGrid;

   private static int[][] effectTable;

   private static int animIndex;
   private static int fireCooldown;
   private static int bulletSpeed;
   private static Sprite2 charImageA;

   private static boolean dataReady;

   private static int[] gridX;

   private static int[] colOffsets;

   private static Image bgImage;


   public static Sprite[] widgets;

   private static int cinematicCount;
   private static short[] cinematicIds;
   /**
    * Event count per cinematic slot; a slot's events are stored back to back, so its first event
    * index is the sum of the counts of all earlier slots.
    */
   private static byte[] eventCounts;

   /**
    * One flag per event index, set or cleared by runCommand opcode 101 with mode 2 or 1.
    */
   private static boolean[] blockFlags;

   /**
    * Together with activeEventStart, this marks the window of event indices that updateCinematics
    * polls; runCommand opcode 101 overwrites both values.
    */
   private static int activeEventCount;

   private static int activeEventStart;
   /**
    * When set, updateCinematics lets key 18 or a tap in the bottom bar jump to skipTarget instead
    * of polling events.
    */
   private static boolean flagO;
   /**
    * Cinematic started when a skippable cinematic is skipped; runCommand opcode 100 sets it from
    * its arg1 modulo 1000.
    */
   private static int skipTarget;
   /**
    * HUD group chosen by setStage (0 to 5); updateStage branches on it every frame, and 0 turns
    * off both the group updates and the blink timer.
    */
   private static int pendingGroup;
   public static Actor activeActor;
   private static Actor prevFocusActor;
   /**
    * Focus label state seen in updateStage: 0 idle, 3 set when a label first opens, 2 for the next
    * open step, and 1 when it is asked to close or move.
    */
   private static int focusPhase;
   private static String focusLabel;
   /**
    * Banner phases used by updateStage: 0 waiting for bannerTimer, 3 intro animation, 2 scrolling,
    * 1 outro animation that ends in resetScroll.
    */
   private static int bannerPhase;
   private static int bannerTimer;
   private static int bannerX;
   private static int bannerWidth;
   private static int cameraIndex;

   private static int progress;

   private static int maxProgress;

   private static int barX;

   private static int barY;

   private static int barScale;

   /**
    * Countdown for the blink toggle, lowered by the frame delta (capped at 200 per frame) in
    * updateStage.
    */
   private static int fadeAmount;
   private static boolean blinkOn, skipFlag;

   private static int panelX;

   private static int labelX;

   private static int labelWidth;

   private static int labelTarget;

   private static int[][] slotTable;          // {x, y, index, state, fullWidth, width}
   private static boolean anyReady;

   private static boolean firstRunDone;

   private static boolean crashed;

   private static boolean finishLineCrossed;

   private static boolean allowSkip;

   private static boolean hudVisible;

   private static boolean endRequested;

   private static Actor playerActor;

   static Actor player;

   static int cooldown3;

   static int activeWindow;

   static int[][] choiceTable2;

   private static Actor backdropActor;

   public static int currentTrack;

   private static int activeSlot;

   private static int cameraDelay;

   private static int cameraRange;

   private static String dialogText;

   private static Actor doorActor;

   private static boolean flagAr, actionLatch;

   private static String pendingText;

   public static Sprite2[] sprites;

   /**
    * While true, updateCinematics polls the active events in the blocking loop; runCommand opcode
    * 103 clears it.
    */
   private static boolean gameOverDone;

   public static boolean isMenuOpen;
   public static int subState;
   public static boolean active2;

   /**
    * Frame countdown for updateStage2; actors are ticked and the state leaves group 0 only once it
    * reaches zero.
    */
   private static int cooldown2;

   /**
    * Cleared at the start of each updateCinematics pass; if it is still false after the events
    * run, the actors get their tick there.
    */
   private static boolean cameraUpdated;


   public static boolean isBusy;


   /**
    * Advances the active cinematic track by one pass and ends it once every event in the window
    * reports done, or jumps to skipTarget when skipping is allowed and requested.
    */
   private static void updateCinematics() {
      // A skip ends the current track before the target starts, so the two tracks never share the
      // event window.
      if(flagO && (GameCanvas.isKeyPressed(18) || isPointerInBottomBar())) {
         endCinematic();
         startCinematic(skipTarget, false);
      } else {
         boolean allReady = true;
         cameraUpdated = false;
         
         if(gameOverDone) {
            // in blocking mode with subState 2, keep polling until every event reports done
            while(true) {
                // Each pass re-reads gameOverDone, so a command that clears it during the event
                // updates (as runCommand opcode 103 does) stops further polling.
                boolean allSet = true;
                for(int i = 0; i < activeEventCount; i++) {
                    if(!updateEvent(activeEventStart + i)) {
                        allSet = false;
                    }
                }
                if(allSet || !gameOverDone) {
                    allReady = allSet;
                    break;
                }
                // The loop repeats only while blocking is still on, subState is 2 and some event
                // is unfinished; any other subState leaves after one pass.
                if(!gameOverDone || subState != 2 || allSet) {
                   break;
                }
            }
         } else {
            for(int i = 0; i < activeEventCount; i++) {
               allReady &= updateEvent(activeEventStart + i);
            }
         }

         // Gives actors one tick per frame here unless something run during the event updates set
         // cameraUpdated.
         if(!cameraUpdated) {
            Actor.tickAllActors();
         }

         if(allReady) {
            endCinematic();
         }

      }
   }

   /**
    * Dispatches one script opcode (arg0) with up to four operands; unknown opcodes and unmatched
    * operand cases do nothing, and opcodes 104 to 106, 109 to 111 and 113 are accepted as no-ops.
    */
   static void runCommand(int arg0, int arg1, int arg2, int arg3, int arg4) {
      switch(arg0) {
      // Actor opcodes: the opcode itself is passed on to the actor whose id is arg1, with -1 as
      // the event argument.
      case 10:
      case 11:
      case 12:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
         applyToActor(arg1, arg0, -1, -1);
         return;
      // Cinematic control by arg1: 0 starts track arg2 without skip, 1 and 2 call
      // setCinematicEvents with false and true, and values of 1000 or more start a skippable
      // track; for arg1 1007, skipTarget becomes 7.
      case 100:
         if(arg1 == 0) {
            startCinematic(arg2, false);
            return;
         }

         if(arg1 == 1) {
            setCinematicEvents(arg2, false);
            return;
         }

         if(arg1 == 2) {
            setCinematicEvents(arg2, true);
            return;
         }

         if(arg1 >= 1000) {
            skipTarget = arg1 % 1000;
            startCinematic(arg2, true);
            return;
         }
         break;
      // Applies mode arg2 to every event of the cinematic whose id is arg1: 0 clears each event, 1
      // unblocks it, 2 blocks it. Only the first matching slot is changed.
      case 101:
         int mode = arg2;
         int cinematicId = arg1;

         for(int slot = 0; slot < cinematicCount; ++slot) {
            if(cinematicIds[slot] == cinematicId) {
               int action = mode;
               int slotIndex = slot;
               int firstEvent = 0;

               // Example: eventCounts {3, 2, 4} and a match at slot 2 give a first event of 3 + 2
               // = 5 and a window of 4 events (5 to 8).
               for(int j = 0; j < slotIndex; ++j) {
                  firstEvent += eventCounts[j];
               }

               // These are the same globals updateCinematics polls, so this also moves the active
               // polling window to this cinematic.
               activeEventStart = firstEvent;
               activeEventCount = eventCounts[slotIndex];

               for(int j = 0; j < activeEventCount; ++j) {
                  switch(action) {
                  case 0:
                     clearEvent(activeEventStart + j);
                     break;
                  case 1:
                     blockFlags[activeEventStart + j] = false;
                     break;
                  case 2:
                     blockFlags[activeEventStart + j] = true;
                  }
               }

               new StringBuffer().append("Stop Cinematic Track ").append(slot);
               break;
            }
         }

         return;
      case 102:
         clearActiveFlags(arg1);
         return;
      // Opens a dialog and stops blocking polling: arg1 picks the text, arg2 the track actor, arg3
      // an optional facing and arg4 an optional animation (-1 means leave unchanged).
      case 103:
         gameOverDone = false;
         // -1 shows a single space, -2 keeps the current dialog text, and any other value loads
         // that text id and resets the camera delay and range.
         if(arg1 == -1) {
            dialogText = " ";
         } else if(arg1 != -2) {
            int textId = arg1;
            dialogText = GameCanvas.getText(textId);
            dialogText = expandTokens(dialogText);
            cameraDelay = 6;
            cameraRange = 620;
         }

         // A zero actor operand takes the last killed type, or 0 if none was recorded, and the
         // record is cleared to -1 so it is used only once.
         if(arg2 == 0) {
            arg2 = -1 == Actor.lastKilledType ? 0 : Actor.lastKilledType;
            Actor.lastKilledType = -1;
         }

         if(arg2 == -2) {
            currentTrack = player.actionCode;
         } else {
            currentTrack = arg2;
         }

         // Looks up the actor with arg2 as it stands after the zero substitution; -2 is looked up
         // unchanged even though currentTrack came from the player.
         doorActor = Actor.findActorInList(arg2, 1);
         if(doorActor != null) {
            setState(1);
            widgets[4].setAnimation(digitPositions[activeSlot][doorActor.getDirectionY()], 1);
            // Facing is applied only when the actor has an effect sprite.
            if(arg3 != -1 && doorActor.effectSprite != null) {
               doorActor.facing = arg3;
            }

            if(arg4 != -1) {
               doorActor.sprite.setAnimation(arg4, -1);
               return;
            }
         }
         break;
      case 104:
         return;
      case 105:
         return;
      case 106:
         return;
      // arg2 of 1 selects effect arg1; any other value starts it.
      case 108:
         if(arg2 == 1) {
            selectEffect(arg1, false);
            return;
         } else {
            int effectId = arg1;
            startEffect(arg1, false);
            return;
         }
      case 109:
         return;
      case 110:
         return;
      case 111:
         return;
      case 113:
         return;
      // Gives a type 4 actor a target point (params 10 and 11) and state 1 when arg4 is 0,
      // otherwise state 2, and clears its link in params 15. A type 15 actor instead gets params 5
      // and 6 and mode 6.
      case 115:
         Actor target;
         if((target = Actor.findActorInList(arg1, 1)) != null && target.type == 4) {
            target.params[10] = arg2;
            target.params[11] = arg3;
            if(arg4 == 0) {
               target.setState(1);
            } else {
               target.setState(2);
            }

            target.params[15] = -1;
            return;
         }

         if(target != null && target.type == 15) {
            target.params[5] = arg2;
            target.params[6] = arg3;
            Actor.updateMode(6, target);
            return;
         }
         break;
      // If findAndSelect does not handle arg1, it is tried as an actor id: type 3 attacks and type
      // 5 evaluates its condition; with no such actor, arg1 is started as a cinematic.
      case 116:
         if(!findAndSelect(arg1, false)) {
            Actor actor;
            if((actor = Actor.findActorById(arg1)) == null) {
               startCinematic(arg1, false);
               return;
            }

            if(actor.type == 3) {
               actor.startAttack();
               return;
            }

            if(actor.type == 5) {
               actor.evaluateCondition();
               return;
            }
         }
         break;
      case 117:
         updateMaxOrder(arg1);
         break;
      case 118:
         Actor.addSlot(arg1);
         return;
      case 119:
         Actor.removeSlot(arg1);
         return;
      // Sets gold to coins plus arg1 and raises isBusy, but only while coins are below
      // levelXpTable[19].
      case 120:
         if(Actor.coins < Actor.levelXpTable[19]) {
            isBusy = true;
            Actor.gold = Actor.coins + arg1;
            return;
         }
         break;
      // Actor ids for this opcode are offset by 10000. arg2 of 0 sets params 6 to 1 and idles the
      // actor; any other value sets params 6 to 0, starts the run, zeroes params 5 and marks the
      // actor's area.
      case 121:
         Actor actor;
         if((actor = Actor.findActorById(arg1 + 10000)) != null) {
            actor.params[6] = arg2 == 0?1:0;
            if(arg2 == 0) {
               actor.startIdle();
               return;
            }

            actor.startRun();
            actor.params[5] = 0;
            markEntityArea(actor);
            return;
         }
         break;
      // Links a type 4 actor to the type 20 actor arg2: params 15 stores the link (opcode 115
      // resets it to -1), params 14 is zeroed and params 10 and 11 copy the target's params 0 and
      // 1.
      case 122:
         Actor act1 = Actor.findActorInList(arg1, 1);
         Actor act2 = Actor.findActorInList(arg2, 1);
         if(act1 != null && act1.type == 4 && act2 != null && act2.type == 20) {
            act1.params[15] = arg2;
            act1.params[14] = 0;
            act1.params[10] = act2.params[0];
            act1.params[11] = act2.params[1];
            act1.setState(1);
            return;
         }
         break;
      case 123:
         Actor.setShake(arg1, arg2);
         return;
      case 124:
         Actor.setPhase(arg1);
         return;
      // arg1 of 0 turns debug mode on; any other value turns it off.
      case 125:
         if(arg1 == 0) {
            Actor.debugMode = true;
            return;
         }

         Actor.debugMode = false;
         return;
      default:
         break;
      }
   }

   /**
    * Holds the state until cooldown2 runs out, then ticks the actors and returns to state 0.
    */
   private static void updateStage2() {
      if(--cooldown2 <= 0) {
         cooldown2 = 0;
         Actor.tickAllActors();
         // cooldown2 is read again after the tick, so a change made during the tick still delays
         // the switch, and an end request keeps the state unchanged.
         if(cooldown2 <= 0 && !endRequested) {
            setState(0);
            // Retargets the player actor to player only when its linked actor has no action code.
            if(playerActor.linkedActor.actionCode == -1) {
               playerActor.setTarget(player);
            }
         }

      }
   }

   /**
    * Missing actors are ignored; arg3 is not used.
    */
   private static void applyToActor(int arg0, int arg1, int arg2, int arg3) {
      Actor actor;
      if((actor = Actor.findActorById(arg0)) != null) {
         actor.onEvent(arg1, arg2);
      }

   }

   /**
    * Chooses a HUD group and resets focus, widget positions, cameraIndex and blink flags for it.
    * Groups 2 to 4 use backdropActor without a null check, so it must be set before they are
    * chosen.
    */
   private static void setStage(int newGroup) {
      pendingGroup = newGroup;
      if(newGroup == 0) {
         if(playerActor != null) {
            Actor.clearOffsets(0, 0, 0, 0);
         }

         Actor.resetTimer();
         activeActor = null;
         prevFocusActor = null;
         focusPhase = 0;
         if(backdropActor != null) {
            backdropActor.activated = true;
         }
      } else if(pendingGroup == 1) {
         Actor.resetTimer();
         cameraIndex = 0;
         skipFlag = false;
         blinkOn = false;
         activeActor = null;
         prevFocusActor = null;
         focusPhase = 0;
         // Only anim indices 1, 3 and 4 switch widget 0 to the stage's menu animation.
         switch(animIndex) {
         case 1:
         case 3:
         case 4:
            widgets[0].setAnimation(8 + menuOffsets[stage], 1);
            break;
         default:
            break;
         }
      } else if(pendingGroup == 2) {
         Actor.clearOffsets(0, 0, 0, 0);
         Sprite sprite;
         (sprite = widgets[5]).x = 320;
         sprite.y = 180;
         (sprite = widgets[6]).x = 320;
         sprite.y = 180;
         (sprite = widgets[3]).x = 320;
         sprite.y = 180;

         cameraIndex = 1;
         blinkOn = false;
         skipFlag = false;
         backdropActor.activated = false;
      } else if(pendingGroup == 3) {
         Actor.resetTimer();
         Actor.clearOffsets(0, 0, 0, 0);
         Sprite sprite;
         (sprite = widgets[5]).x = 320;
         sprite.y = 180;
         (sprite = widgets[6]).x = 320;
         sprite.y = 180;

         focusPhase = 0;
         cameraIndex = 1;
         blinkOn = false;
         skipFlag = false;
         backdropActor.activated = true;
      } else if(pendingGroup == 4) {
         Actor.clearOffsets(0, 0, 0, 0);
         Sprite sprite;
         (sprite = widgets[7]).x = 320;
         sprite.y = 180;
         (sprite = widgets[8]).x = 320;
         sprite.y = 180;

         Actor.resetTimer();
         activeActor = null;
         prevFocusActor = null;
         focusPhase = 0;
         cameraIndex = 2;
         blinkOn = false;
         skipFlag = true;
         backdropActor.activated = true;
      } else if(pendingGroup == 5) {
         Sprite sprite;
         (sprite = widgets[7]).x = 320;
         sprite.y = 180;
         (sprite = widgets[8]).x = 320;
         sprite.y = 180;

         activeActor = null;
         prevFocusActor = null;
         focusPhase = 0;
         cameraIndex = 2;
         blinkOn = false;
         skipFlag = true;
      }

      // Every group except 0 loads bar x, y and scale from its cameraRects block and restarts the
      // blink countdown somewhere in 3000 to 5000.
      if(pendingGroup != 0) {
         barX = cameraRects[33 * cameraIndex];
         barY = cameraRects[33 * cameraIndex + 1];
         barScale = cameraRects[33 * cameraIndex + 2];
         fadeAmount = GameCanvas.randomRange(3000, 5000);
      }

   }

   /**
    * Per-frame update for the group chosen by setStage. Group 1 shows the fire cooldown, groups 2
    * and 3 run the focus panel, slot labels and level progress, and groups 4 and 5 show score and
    * meter; all groups then share the blink timer.
    */
   private static void updateStage() {
      if(pendingGroup != 0) {
         if(pendingGroup == 1) {
            progress = fireCooldown;
            maxProgress = bulletSpeed;
         } else if(pendingGroup == 2) {
            if(player != null) {
               // When the mode is 2 or subState is not 0, an open label is asked to close or move
               // by dropping to phase 1.
               if((Actor.mode == 2 || subState != 0) && focusPhase != 0) {
                  focusPhase = 1;
               }

               // The last focus is kept so a label is rebuilt only when the chosen actor's action
               // code changes.
               prevFocusActor = activeActor;
               activeActor = null;

               // Scans the player's 8 child slots in order and focuses the first one that
               // qualifies; most cases leave the scan at once, but code 26 uses a plain break, so
               // a later child can still replace it.
               findFocus:
               for(int i = 0; i < 8; ++i) {
                  if(player.children[i] != null) {
                     int code = Actor.codeFromIndex(i);
                     Actor candidate = player.children[i];
                     switch(code) {
                     case 4:
                        // Children at or past Actor.lifeCount always qualify; earlier ones qualify
                        // only if the code at lifeCount is 56 or the child is ahead of the player.
                        if((focusPhase != 3 || activeActor == null || activeActor.type != 4) && (i >= Actor.lifeCount || Actor.codeFromIndex(Actor.lifeCount) == 56 || Actor.isAhead(player, candidate))) {
                           activeActor = candidate;
                           if(prevFocusActor == null || prevFocusActor.actionCode != activeActor.actionCode || focusPhase != 2) {
                              int posX = activeActor.baseX;
                              int posY = activeActor.altitude - 102;
                              int spriteX = posX;
                              widgets[29].setAnimation(11, -1);
                              Sprite spriteRef = widgets[29];
                              int offsetX = posX;
                              spriteRef.x = offsetX;
                              spriteRef.y = posY;
                              // Text id is 563 plus hitLeft, plus 36 for hitLeft 14 to 33 with
                              // params 3 equal to 1; hitLeft 20 gives 619 in that case and 583
                              // otherwise.
                              int textId = 563 + activeActor.hitLeft;
                              if(activeActor.hitLeft > 13 && activeActor.hitLeft < 34 && activeActor.params[3] == 1) {
                                 textId += 36;
                              }

                              int textKey = textId;
                              focusLabel = GameCanvas.getText(textKey);
                              focusLabel = expandTokens(focusLabel);
                              sprites[2].setText(focusLabel, (char[])null);
                              // Two pixels of padding are added to the measured text width.
                              labelWidth = Sprite2.textWidth + 2;
                              labelX = 0;
                              // A label in phase 1 moves toward 640 minus panelX; a label in phase
                              // 0 opens off screen at 640 and slides toward its own width.
                              if(focusPhase == 1) {
                                 labelTarget = 640 - panelX;
                                 focusPhase = 2;
                              }

                              if(focusPhase == 0) {
                                 focusPhase = 3;
                                 labelTarget = labelWidth;
                                 panelX = 640;
                              }
                           }
                           break findFocus;
                        }
                        break;
                     case 16:
                        if(i < Actor.lifeCount && Actor.codeFromIndex(Actor.lifeCount) != 56 && !Actor.isAhead(player, candidate)) {
                           break;
                        }

                        activeActor = candidate;
                        if(prevFocusActor != null && prevFocusActor.actionCode == activeActor.actionCode) {
                           break findFocus;
                        }

                        widgets[29].setAnimation(12, -1);
                        if(focusPhase == 2) {
                           focusPhase = 1;
                        }
                        break findFocus;
                     case 17:
                        if(i < Actor.lifeCount && Actor.codeFromIndex(Actor.lifeCount) != 56 && !Actor.isAhead(player, candidate)) {
                           break;
                        }

                        activeActor = candidate;
                        if(prevFocusActor != null && prevFocusActor.actionCode == activeActor.actionCode) {
                           break findFocus;
                        }

                        widgets[2].setAnimation(27, -1);
                        if(focusPhase == 2) {
                           focusPhase = 1;
                        }
                        break findFocus;
                     case 22:
                        activeActor = candidate;
                        if(prevFocusActor == null || prevFocusActor.actionCode != activeActor.actionCode) {
                           widgets[3].setAnimation(43, -1);
                           initSlots();

                           int slot = 0;

                           // one label per direction bit set in params[1]
                           for(int bit = 1; bit < 10; ++bit) {
                              // Example: params 1 of binary 101 sets bits 1 and 3, so slots 0 and
                              // 1 get labels in those two directions.
                              if((activeActor.params[1] >> bit - 1 & 1) != 0) {
                                 int[] offsets;
                                 offsets = directionToTarget(activeActor.posY, activeActor.posX, bit);
                                 setSlotLabel(slot++, activeActor.baseX + offsets[0], activeActor.altitude + offsets[1], bit, true);
                              }
                           }
                        }
                        break findFocus;
                     case 26:
                        activeActor = candidate;
                        if(prevFocusActor != null && prevFocusActor.actionCode == activeActor.actionCode) {
                           break findFocus;
                        }

                        widgets[2].setAnimation(27, -1);
                        if(focusPhase == 2) {
                           focusPhase = 1;
                        }
                        break;
                     case 55:
                        activeActor = candidate;
                        if(prevFocusActor == null || prevFocusActor.actionCode != activeActor.actionCode) {
                           widgets[29].setAnimation(12, -1);
                           if(focusPhase == 2) {
                              focusPhase = 1;
                           }
                        }
                        break findFocus;
                     case 56:
                        activeActor = candidate;
                        if(prevFocusActor == null || prevFocusActor.actionCode != activeActor.actionCode) {
                           initSlots();
                           // A single slot label is centred on half of params 1, shifted by params
                           // 6 and 7, and tagged with params 3.
                           setSlotLabel(0, activeActor.baseX + (activeActor.params[1] >> 1) + activeActor.params[6], activeActor.altitude + activeActor.params[7], activeActor.params[3], false);
                           widgets[29].setAnimation(12, -1);
                        }
                        break findFocus;
                     default:
                        break;
                     }
                  }
               }
            }

            updatePanel();
            // Without a type 56 or 22 focus, every slot that is opening or open is set to state 1
            // to shrink.
            if(activeActor == null || activeActor.type != 56 && activeActor.type != 22) {
               for(int i = 0; i < 8; ++i) {
                  if(slotTable[i][3] != 0 && slotTable[i][3] != 1) {
                     slotTable[i][3] = 1;
                  }
               }
            }

            // Slot states: 0 resets the slot, 1 shrinks it to 24 and then becomes 0, 3 grows it to
            // its full width and then becomes 2 (held open). Slots with index -1 are skipped.
            for(int i = 0; i < 8; ++i) {
               if(slotTable[i][2] != -1) {
                  if(activeActor != null) {
                     int[] offsets;
                     // Open slots follow the focused actor each frame so the labels move with it;
                     // the width half-term keeps each label centred.
                     if(activeActor.type == 56) {
                        slotTable[i][0] = activeActor.baseX + (activeActor.params[1] >> 1) + (slotTable[i][4] >> 1) + activeActor.params[6];
                        slotTable[i][1] = activeActor.altitude + activeActor.params[7];
                     } else if(activeActor.type == 22) {
                        offsets = directionToTarget(activeActor.posY, activeActor.posX, slotTable[i][2]);
                        slotTable[i][0] = activeActor.baseX + offsets[0] + (slotTable[i][4] >> 1);
                        slotTable[i][1] = activeActor.altitude + offsets[1] - 40;
                     }
                  }

                  if(slotTable[i][3] == 0) {
                     resetSlot(i);
                  } else if(slotTable[i][3] == 1) {
                     if(slotTable[i][5] > 24) {
                        // Speed is 350 per 1024 units of frame delta; a delta of 50 gives 17500 >>
                        // 10 = 17 pixels per frame.
                        slotTable[i][5] -= 350 * GameCanvas.frameDelta >> 10;
                     } else {
                        slotTable[i][3] = 0;
                     }
                  } else if(slotTable[i][3] != 2 && slotTable[i][3] == 3) {
                     widgets[3].setAnimation(43, -1);
                     if(slotTable[i][5] >= slotTable[i][4]) {
                        slotTable[i][5] = slotTable[i][4];
                        slotTable[i][3] = 2;
                     } else {
                        slotTable[i][5] += 350 * GameCanvas.frameDelta >> 10;
                     }
                  }
               }
            }

            bannerTimer -= GameCanvas.frameDelta;
            if(bannerPhase == 0) {
               // The banner starts only when its timer has run out and a choice window is active;
               // its sound effect is skipped while active2 is set or cooldown3 is non-zero.
               if(bannerTimer <= 0 && activeWindow >= 0) {
                  bannerPhase = 3;
                  widgets[20].setAnimation(63, 1);
                  if(!active2 && cooldown3 == 0) {
                     startEffect(21, false);
                  }

                  String raw;
                  // The banner text is the first entry of the window's choice row, with tokens
                  // expanded and shown in upper case; its width sets when scrolling ends.
                  String upper = (raw = expandTokens(GameCanvas.getText(choiceTable2[activeWindow][0])))
                     .toUpperCase();
                  String s = upper;
                  sprites[2].setText(s, (char[])null);
                  bannerWidth = Sprite2.textWidth;
               }
            } else if(bannerPhase == 1 && widgets[20].isAnimationDone()) {
               resetScroll(false);
            } else if(bannerPhase == 2) {
               // Scrolling ends when the window closes or the text's right edge passes x 320.
               if(activeWindow < 0 || bannerX + bannerWidth < 320) {
                  bannerPhase = 1;
                  widgets[20].setAnimation(61, 1);
               }
            } else if(bannerPhase == 3 && widgets[20].isAnimationDone()) {
               bannerPhase = 2;
            }

            if(bannerPhase != 0) {
               // Any active phase scrolls left 90 pixels per 1024 units of delta; a delta of 40
               // gives 3600 >> 10 = 3 pixels.
               bannerX -= 90 * GameCanvas.frameDelta >> 10;
               widgets[20].update(GameCanvas.frameDelta);
            }

            if(activeActor != null) {
               widgets[29].update(GameCanvas.frameDelta);
            }

            if(focusPhase != 0) {
               widgets[3].update(GameCanvas.frameDelta);
            }

            // Progress is measured within the current level: with globalTick 2, thresholds 100 and
            // 250 and 160 coins, the bar shows 60 of 150.
            int levelBase = Actor.globalTick == 0?0:Actor.levelXpTable[Actor.globalTick - 1];
            progress = Actor.coins - levelBase;
            maxProgress = Actor.levelXpTable[Actor.globalTick] - levelBase;
            widgets[10].update(GameCanvas.frameDelta);
            // The toast timer runs only while a text is pending and neither latch is set; group 3
            // ignores flagAr.
            if(pendingText != null && !actionLatch && !flagAr) {
               updateToastTimer();
            }
         } else if(pendingGroup == 3) {
            updatePanel();
            if(activeActor != null) {
               widgets[2].update(GameCanvas.frameDelta);
            }

            if(focusPhase != 0) {
               widgets[3].update(GameCanvas.frameDelta);
            }

            int levelBase = Actor.globalTick == 0?0:Actor.levelXpTable[Actor.globalTick - 1];
            progress = Actor.coins - levelBase;
            maxProgress = Actor.levelXpTable[Actor.globalTick] - levelBase;
            if(pendingText != null && !actionLatch) {
               updateToastTimer();
            }
         } else if(pendingGroup == 4 || pendingGroup == 5) {
            progress = Actor.highScore;
            maxProgress = Actor.hudOffsetZ;
            if(isMenuOpen) {
               widgets[25].update(GameCanvas.frameDelta);
            }

            Actor.updateMeter();
         }
      }

      if(pendingGroup != 0) {
         int t = GameCanvas.frameDelta;
         // The delta is capped at 200 so one long frame cannot use up a whole blink interval in
         // one step.
         if(t > 200) {
            t = 200;
         }

         if((fadeAmount -= t) < 0) {
            blinkOn = !blinkOn;
            // blinkOn stays true for 1000 units, then false for a random 3000 to 5000 units.
            if(blinkOn) {
               fadeAmount = 1000;
            } else {
               fadeAmount = GameCanvas.randomRange(3000, 5000);
            }
         }
      }

   }
}
