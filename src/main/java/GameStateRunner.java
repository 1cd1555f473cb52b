/*
 * Runs the game's staged loading and its menu screens, all through static fields shared with
 * GameState. updateState does one step per call. It runs the case for the current phase and step,
 * then moves step on until stepLimit, where it sets halted and finished. Phase 0 does start-up, 1
 * enters a level, 2 goes back to the menus, 3 re-enters a level, and 4 tears down before handing
 * over to phase 3. loadLevel and loadEntities read the world and layer byte streams in two passes:
 * the first counts records, the second allocates the object, event and trigger arrays and fills
 * them. The run* screen handlers take an event code: 0 sets the screen up, 1 handles input, 2
 * draws, 3 stores list state and 4 reapplies a pending state; they share the list fields and the
 * fades in updateFade.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, and nearly every field read or written here (sprites, menus, phase,
 * step, itemFlags and the rest) comes from GameState, so these methods talk to each other through
 * that shared state rather than through arguments.
 */
public final class GameStateRunner extends GameState {

  /**
   * Only records the request: pendingState holds the target and stateChanged flags it, and
   * runChapterMenu and runActionMenu check stateChanged to hold back parts of their drawing while
   * a change is waiting.
   */
  public static void setState(final int i) {
    pendingState = i;
    stateChanged = true;
  }

  /**
   * Each call runs exactly one step of the sequence chosen by phase. A step keeps whatever bundle
   * it opened, so the next call can still read chunks from it; that is why many steps begin with
   * closeBundle. Steps with no case fall to the default, which in phases 0 and 2 does nothing and
   * in phases 1 and 3 works through the actor-group ranges.
   */
  public static void updateState() {
    // errorLog starts as the step number, so a caught exception is appended after the step it came
    // from. The exception does not stop the sequence, because step still advances at the end of
    // the call.
    errorLog = "" + step;
    try {
      if (phase == 0) {
        switch (step) {
          case 0: {
            // Sprites 16 and 21, menus 5 and 24 and the settings load only on the first pass.
            // Later passes through phase 0 skip straight to the language bundles.
            if (firstRun) {
              Bytes.loadBundle("/6");
              sprites[16] = loadSprite(32, 31, false, false);
              sprites[21] = loadSprite(44, 1, true, true);
              Bytes.closeBundle();

              // The array has 35 slots but is only partly filled here. Step 13 and phase 1 step
              // 101 add more, and phase 2 step 0 nulls every index not on its keep list.
              menus = new Menu[35];
              menus[5] = new Menu(sprites[9], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
              menus[24] = new Menu(sprites[9], 147, 156);

              GameLogic.loadSettings();

              firstRun = false;
            }

            // The path comes from the language code, so every text bundle below follows
            // languageId; runLanguageMenu and step 99 of the level phases build the same prefix.
            String path = "/" + Bytes.langCode(languageId);
            Bytes.openBundle(path, 0);
            Bytes.loadBundle(path, 1);
            Bytes.loadBundle(path, 2);
            Bytes.loadBundle(path, 3);
          }
          break;

          case 1: {
            // Closes the language bundle left open by step 0 before "/2" is opened; steps 2 and 4
            // read from "/2".
            Bytes.closeBundle();
            Bytes.loadBundle("/2");
          }
          break;

          case 2: {
            sprites[1] = loadSprite(1, 29, true, true);
          }
          break;

          case 3: {
            // These are plain reference assignments, so sprites 1, 2 and 3 end up as one object.
            // The three setShorts calls in step 4 and the setFrame and setLineHeight calls
            // elsewhere through any of these indexes all act on that single sprite.
            sprites[2] = sprites[1];
            sprites[3] = sprites[2];
          }
          break;

          case 4: {
            // Chunk 0 of "/2" is read as a short array and attached to the shared font sprite
            // before step 5 closes the bundle.
            short[] fontData = (short[]) Bytes.readShortChunk(0);

            sprites[1].setShorts(fontData);
            sprites[2].setShorts(fontData);
            sprites[3].setShorts(fontData);
          }
          break;

          case 5: {
            Bytes.closeBundle();
          }
          break;

          case 6: {
            Bytes.loadBundle("/3");
            // Image 0 is chunk 0 of "/3". runTitleScreen and runActionMenu with subState 1 draw it
            // as a full-screen backdrop at (0,0).
            byte[] data = Bytes.readChunk(0);
            images[0] = Image.createImage(data, 0, data.length);
            Bytes.closeBundle();
          }
          break;

          case 7: {
            Bytes.closeBundle();
            // portraitA is loaded here and portraitB in step 8, both from "/CHARACTERS", which
            // stays open between the two calls.
            Bytes.loadBundle("/CHARACTERS");
            portraitA = loadSprite(3, 1, false, false);
          }
          break;

          case 8: {
            portraitB = loadSprite(2, 1, false, false);
          }
          break;

          // Steps 9 and 10 have no case, so they only advance the counter. This step swaps
          // "/CHARACTERS" for PORTRAITS[3], attaches frames 0, 12, 13 and 14 to portraitA and
          // starts animation 12.
          case 11: {
            Bytes.closeBundle();
            Bytes.loadBundle(PORTRAITS[3]);
            portraitA.setFrameData(0,  Bytes.readChunk(0));
            portraitA.setFrameData(12, Bytes.readChunk(12));
            portraitA.setFrameData(13, Bytes.readChunk(13));
            portraitA.setFrameData(14, Bytes.readChunk(14));
            portraitA.setAnimation(12);
          }
          break;

          case 12: {
            Bytes.closeBundle();
            // portraitB follows the same pattern from PORTRAITS[2], using frames 0, 11, 12 and 13
            // and starting animation 11.
            Bytes.loadBundle(PORTRAITS[2]);
            portraitB.setFrameData(0,  Bytes.readChunk(0));
            portraitB.setFrameData(11, Bytes.readChunk(11));
            portraitB.setFrameData(12, Bytes.readChunk(12));
            portraitB.setFrameData(13, Bytes.readChunk(13));
            portraitB.setAnimation(11);
          }
          break;

          case 13: {
            Bytes.closeBundle();
            Bytes.loadBundle("/6");

            // Most of these menus wrap sprites[9], centred on the screen or at the origin. Menus
            // 13 and 12 wrap the two portraits; runNameEntry moves them and phase 2 step 12
            // rebuilds them.
            sprites[17] = loadSprite(33, 1, true, true);

            menus[7] = new Menu(sprites[9], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            menus[8] = new Menu(sprites[9], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            menus[6] = new Menu(sprites[9], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            menus[0] = new Menu(sprites[9], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            menus[11] = new Menu(sprites[16], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            menus[13] = new Menu(portraitA, 0, 0);
            menus[12] = new Menu(portraitB, 0, 0);
            menus[14] = new Menu(sprites[9], 0, 0);
            menus[16] = new Menu(sprites[9], 0, 0);
            menus[4] = new Menu(sprites[9], Bytes.screenWidth() >> 1, (Bytes.screenHeight() >> 1) - 9);
            menus[9] = new Menu(sprites[9], 0, 0);
            menus[23] = new Menu(sprites[9], 0, 0);
            menus[9].setValue(38, -1);

            // The font metrics come from sprites[2], which is the same object as sprites[1] after
            // step 3.
            fontWidth  = sprites[2].getWidth();
            fontHeight = sprites[2].getHeight();
          }
          break;

          case 14: {
            // 500 shorts matches the length that runNameEntry copies out of Font.glyphTable after
            // each layoutText call.
            textBuffer = new short[500];
            loadSoundBank();

            Bytes.loadBundle("/40");
            // initTables has to run before the script in "/40" is parsed, so that levelFlags,
            // levelData and levelTimers exist when parsing starts.
            initTables();
            CommandDispatcher.parseScript(Bytes.readChunk(0));
            Bytes.closeBundle();
          }
          break;

          case 15: {
            Bytes.closeBundle();
            // Image 2 comes from chunk 1 of "/3". Phase 1 step 0 drops it, and phase 2 step 3
            // reloads it only when it is null.
            Bytes.loadBundle("/3");
            byte[] data = Bytes.readChunk(1);
            images[2] = Image.createImage(data, 0, data.length);

            Tools.showSplash(GloftHUHS.instance, Bytes.display, Bytes.screenWidth(), Bytes.screenHeight());
          }
          break;

          default:
          break;
        }
      } else if (phase == 1) {
        switch (step) {
          case 0: {
            Font.setScrollLimit(0, 180);

            // Drops the portraits, menus 11 to 13, image 2, texture page 0, sprites[16] and
            // itemGroup. Phase 2 steps 4, 5, 7, 8, 9 and 12 load these again on the way back to
            // the menus.
            portraitA = null;
            menus[13] = null;
            images[2] = null;
            Textures.pages[0] = null;
            menuActive = false;
            sprites[16] = null;
            menus[11] = null;
            itemGroup = null;
            portraitB = null;
            menus[12] = null;
            listStep = 0;
            busyCount = 0;
            Actor.resetActors();

            // Actors are reset before initTables and resetSlots, so nothing from the previous
            // level remains when loadLevel creates the new actors.
            initTables();
            ScriptRunner.resetSlots();

            images[0] = null;
            Bytes.closeBundle();
            Bytes.loadBundle("/6");
          }
          break;

          case 1: {
            markedEvent = -1;

            // Without continueGame, mapId becomes -1 so that loadLevel takes startMap from the
            // first op 1 record. A replay whose slot stores a map in levelData[worldSlot][10]
            // overrides that with the stored map.
            if (!continueGame) {
              mapId = -1;
            }

            if (replayWorld && levelData[worldSlot][10] != -1) {
              mapId = levelData[worldSlot][10];
            }

            // loadLevel leaves the WORLD_PATH bundle open, and step 2 reads the level script from
            // chunk 1 of that bundle.
            loadLevel();
          }
          break;

          case 2: {
            ScriptRunner.loadScript(Bytes.readChunk(1));
          }
          break;

          case 3: {
            Bytes.closeBundle();
            // loadEntities appends the layer records from MAP_COLLISION_PATH after the world
            // records, so it relies on the counts and arrays that loadLevel left behind in step 1.
            loadEntities();

            // In world 16 on maps 5 and 3, the player's selected tile and row are marked as
            // visited before any actor is walked.
            if (worldId == 16 && (mapId == 5 || mapId == 3)) {
              Actor.visitedTiles[player.tileGroup][selectedTile] = true;
              Actor.visitedRows[player.rowGroup][selectedRow] = true;
            }

            // spawnList is read in groups of eight ints: the first four go to applyAction when
            // playerIndex is 0, the last four when it is 1. A list of 16 ints therefore makes two
            // calls, at i = 0 and i = 8.
            for (int i = 0; i < spawnList.length; i += 8) {
              if (Actor.playerIndex == 0) {
                CommandDispatcher.applyAction(spawnList[i], spawnList[i + 1], spawnList[i + 2], spawnList[i + 3], true);
              } else if (Actor.playerIndex == 1) {
                CommandDispatcher.applyAction(spawnList[i + 4], spawnList[i + 5], spawnList[i + 6], spawnList[i + 7], true);
              }
            }

            // The list is dropped once it has been applied; loadLevel allocates a new one on the
            // next entry.
            spawnList = null;

            Actor.refreshTiles();
            Actor.rebuildCollision();
            GameLogic.enterStage(false, previewMode);
            Actor.enterTown();
            stats = null;
            GameLogic.clearCounters();
            CommandDispatcher.resetAndRefresh();

            // The buffer uses the record layout that loadLevel builds: index 0 is the op (18), 1
            // the id (-100), 2 and 3 the position, and 4 onward the arguments. createActorAt(2,
            // ...) places the camera focus actor.
            int[] focusData = new int[10];
            focusData[0] = 18;
            focusData[1] = -100;
            focusData[4] = 0;
            focusData[5] = -1;
            focusData[6] = 0;
            focusData[7] = 0;
            cameraFocus = Actor.createActorAt(2, focusData);
            eventPending = false;
            attackMode   = false;
            bundleOpen   = false;
            hintShown    = false;
            tutorialActive = false;

            // When continuing, the settings are reloaded. Unless this is a new game, the player is
            // placed at the scaled camera position. Saved progress is then either loaded, or in
            // world 11 from story stage 7 onward the player's params get selectedTile and
            // selectedRow.
            if (continueGame) {
              GameLogic.loadSettings();

              if (!newGame) {
                player.x = Bytes.scaleChannel(Actor.cameraX);
                player.y = Bytes.scaleChannel(Actor.cameraY);

                if (!newSession) {
                  GameLogic.loadProgress();
                } else if (worldId == 11 && storyStage >= 7) {
                  player.params[1] = selectedTile;
                  player.params[4] = selectedRow;
                }
              }

              ScriptRunner.refreshSlots();
            }

            // This comes after the continue block, so for a replay the slot's stored position
            // (levelData columns 0 and 1) and story stage (column 2) take precedence.
            if (replayWorld && levelData != null) {
              player.x = Bytes.scaleChannel(levelData[worldSlot][0]);
              player.y = Bytes.scaleChannel(levelData[worldSlot][1]);

              storyStage = levelData[worldSlot][2];
            }

            // Actors of type 15 and type 4 get params[1] and params[4] mapped through mapTile and
            // mapTileY, then mark those cells as visited. Rows are marked only for row groups 0 to
            // 13, while tiles only need a group above -1.
            for (Actor p = Actor.actorLists[1]; p != null; p = p.nextActor) {
              if (p.type == 15) {
                p.params[1] = Actor.mapTile(p.tileGroup, p.params[1]);
                p.params[4] = Actor.mapTileY(p.rowGroup, p.params[4]);

                if (p.tileGroup > -1) {
                  Actor.visitedTiles[p.tileGroup][p.params[1]] = true;
                }
                if (p.rowGroup > -1 && p.rowGroup < 14) {
                  Actor.visitedRows[p.rowGroup][p.params[4]] = true;
                }

                // Player 1 uses neighborOffsets rows 0 to 4 and player 0 uses rows 5 to 9. Each
                // row is a from/to pair that copies the visited mark forward. The pairs run in
                // ascending order, so a mark copied by one pair can be copied on again by a later
                // pair.
                int start = 0;
                int end = 5;

                if (Actor.playerIndex == 0) {
                  start += 5;
                  end += 5;
                }

                for (int k = start; k < end; k++) {
                  int from = Actor.neighborOffsets[k][0];
                  int to = Actor.neighborOffsets[k][1];
                  int fromTile = Actor.mapTile(p.tileGroup, from);
                  int toTile = Actor.mapTile(p.tileGroup, to);

                  if (Actor.visitedTiles[p.tileGroup][fromTile]) {
                    Actor.visitedTiles[p.tileGroup][toTile] = true;
                  }
                }

                // When flag 5 is set, one extra cell in tile group 2 is marked: the mapping of 26
                // for player 0 and of 25 for player 1.
                if (Actor.isFlagSet(5)) {
                  if (Actor.playerIndex == 0) {
                    int cx = Actor.mapTile(2, 26);
                    Actor.visitedTiles[2][cx] = true;
                  } else {
                    int cx = Actor.mapTile(2, 25);
                    Actor.visitedTiles[2][cx] = true;
                  }
                }
              } else if (p.type == 4) {
                p.params[1] = Actor.mapTile(p.tileGroup, p.params[1]);
                p.params[4] = Actor.mapTileY(p.rowGroup, p.params[4]);

                if (p.tileGroup > -1) {
                  Actor.visitedTiles[p.tileGroup][p.params[1]] = true;
                }
                if (p.rowGroup > -1 && p.rowGroup < 14) {
                  Actor.visitedRows[p.rowGroup][p.params[4]] = true;
                }
              }
            }
          }
          break;

          case 4: {
            // The bank index is 4 + (worldId - 11). Phase 3 step 4 unloads the previous index
            // before calling this again.
            loadResourceBank();
          }
          break;

          case 5: {
            // Steps 5 to 25 activate groups 0 to 20, 26 to 32 unload groups 0 to 6, 47 to 67 clear
            // groups 0 to 20, and 68 to 74 load groups 0 to 6. Only the first step of each range
            // has a case, which switches the bundle; the rest go through the default. For example,
            // step 12 calls activateGroup(7).
            Bytes.closeBundle();
            Bytes.loadBundle("/6");
            Actor.activateGroup(step - 5);
          }
          break;

          case 26: {
            Bytes.closeBundle();
            Bytes.loadBundle("/CHARACTERS");

            Actor.unloadGroup(step - 26);
          }
          break;

          // Steps 33 and 75 do nothing at all. Other gap steps, such as 40 or 80, reach the
          // default, where no group range matches, so they only call updateCamera.
          case 33:
          case 75:
          break;

          case 47: {
            Bytes.closeBundle();
            Bytes.loadBundle("/7");

            Actor.clearGroup(step - 47);
          }
          break;

          case 68: {
            Actor.loadGroup(step - 68, false, false);
          }
          break;

          case 97: {
            Bytes.closeBundle();
            // The tile set index is 3 on map 9 from story stage 11; themeId on maps 5 and 9
            // otherwise; 1 on map 3 of world 16; and 0 everywhere else. With themeId 2, loadSprite
            // gets 1 << 2 = 4 and the frame is set to 2.
            Bytes.loadBundle("/TILESETS");

            int tileIdx = 0;

            if (mapId == 9 && storyStage >= 11) {
              tileIdx = 3;
            } else if (mapId != 5 && mapId != 9) {
              if (mapId == 3 && worldId == 16) {
                tileIdx = 1;
              }
            } else {
              tileIdx = themeId;
            }

            tileImage = loadSprite(TILESETS[mapId], 1 << tileIdx, true, false);
            tileImage.setFrame(tileIdx);
          }
          break;

          case 98: {
            Bytes.closeBundle();
            // Chunks 0 to 2 of the map bundle build tile layer 0 from tileImage in a view of full
            // width and screen height minus 24. Chunk 1 of the collision bundle is then split by
            // splitNibbles.
            Bytes.loadBundle(MAP_PATH[mapId]);
            Menu.setArea(Bytes.screenWidth(), Bytes.screenHeight() - 24, 9, 9);

            Menu.buildTileMap(0, Bytes.readChunk(0), Bytes.readChunk(1), Bytes.readChunk(2), tileImage, true, 16, 0, 0);
            Bytes.closeBundle();

            Bytes.loadBundle(MAP_COLLISION_PATH[mapId]);
            CommandDispatcher.splitNibbles(Bytes.readChunk(1));
            Bytes.closeBundle();

            ScriptRunner.clearTiles2();

            // Both actors use the loadLevel record layout. The first is op 13, id -199, at (802,
            // 274), placed on layer 0 and kept as mainActor. The buffer is then reused for op 10,
            // id -100, at the origin with its first argument set to 0.
            int[] actorData = new int[5];
            actorData[0] = 13;
            actorData[1] = -199;
            actorData[2] = 802;
            actorData[3] = 274;
            Actor actor;
            (actor = Actor.createActor(actorData)).layer = 0;
            mainActor = actor;
            CommandDispatcher.findHoveredEntry();
            actorData[0] = 10;
            actorData[1] = -100;
            actorData[2] = 0;
            actorData[3] = 0;
            actorData[4] = 0;
            Actor.createActor(actorData);
          }
          break;

          case 99: {
            Bytes.closeBundle();
            Bytes.loadBundle("/DIA");

            int[] convOffsets = new int[convCount];
            for (int i = 0; i < convCount; i++) {
              // Each conversation type has a rule: type 16 only for categories 10 and 5, type 13
              // only for 9 and 4, type 17 only without altDialog, type 20 only with it. A
              // conversation that fails its rule keeps offset 0, and every one that passes gets
              // the same value, randomSeed / 512.
              if ((convTypes[i] != 16 || selectedCategory == 10 || selectedCategory == 5)
                  && (convTypes[i] != 13 || selectedCategory == 9 || selectedCategory == 4)
                  && (convTypes[i] != 17 || !altDialog)
                  && (convTypes[i] != 20 || altDialog)) {
                conversations[i].setId(convTypes[i]);
                conversations[i].setIndex(0);
                convOffsets[i] = randomSeed / 512;
              }
            }

            String prefix = "/" + Bytes.langCode(languageId);
            // Only bundle indexes that are not loaded yet are opened. Phase 2 step 3 unloads
            // indexes 4 to 39 on the way out.
            for (int i = 0; i < convCount; i++) {
              if (!Bytes.isBundleLoaded(convOffsets[i])) {
                Bytes.loadBundle(prefix, convOffsets[i]);
              }
            }
          }
          break;

          case 100: {
            // Of pages 0 to 5, page 2 and page 3 are dropped unless one of them is
            // slotCounts[mapId]; the selected page is loaded from "/4" when missing. With
            // slotCounts[mapId] = 3, for example, page 2 is dropped and page 3 is loaded. A failed
            // load is swallowed and the level continues without that page.
            for (int i = 0; i < 6; i++) {
              if (i != slotCounts[mapId] && i != 0 && i != 1 && i != 4 && i != 5) {
                Textures.pages[i] = null;
              }
              if (i == slotCounts[mapId] && Textures.pages[i] == null) {
                try {
                  Bytes.loadBundle("/4");
                  byte[] data = Bytes.readChunk(i);
                  Textures.setTexture(i, data, Textures.computeChecksum(data));
                  Bytes.closeBundle();
                } catch (Exception e) {
                }
              }
            }

            levelLoading = false;
            screenFrozen = false;
            levelReady   = true;
          }
          break;

          case 101: {
            // Per-level state begins here: a new counters array of 10 and flags array of 5, a
            // cleared command queue and the level menus. menus[22] is reset right after it is
            // built.
            randomValue = Bytes.randomRange(0, 20);
            counters = new int[10];

            CommandDispatcher.clearQueue();
            flags = new int[5];

            menus[2] = new Menu(sprites[9], 0, 0);
            menus[3] = new Menu(sprites[9], 0, 0);
            menus[10] = new Menu(sprites[9], Bytes.screenWidth() >> 1, (Bytes.screenHeight() >> 1) - 10);
            menus[20] = new Menu(sprites[9], Bytes.screenWidth() >> 1, 175);
            menus[21] = new Menu(sprites[9], 0, 0);
            menus[22] = new Menu(sprites[9], 0, 0);

            menus[22].reset();

            // menus[10] shows value 57 for player 0 and 53 for player 1; phase 3 step 101 sets it
            // the same way without rebuilding it.
            if (Actor.playerIndex == 0) {
              menus[10].setValue(57, -1);
            } else if (Actor.playerIndex == 1) {
              menus[10].setValue(53, -1);
            }
          }
          break;

          case 102: {
            inputLocked    = false;
            mapOpen        = false;
            itemMenuOpen   = false;
            shakeActive    = false;
            pauseRequested = false;
            cutsceneActive = false;
            warpPending    = false;
            dialogMode     = 0;
            portraitMood   = 0;
            pendingScore   = 0;

            Actor.moving = false;
          }
          break;

          case 103: {
            Actor.updateActors();
          }
          break;

          case 104: {
            targetTimer = 0;
            selectedTarget = -1;
          }
          break;

          case 105: {
            // Type 26 actors whose bit is set in GameLogic stay only if levelFlags row params[0]
            // has a 1 in column 8. Those are put on frame params[3] with params[7] = 1; all others
            // are switched off by setting type to -1.
            for (Actor p = Actor.actorLists[1]; p != null; p = p.nextActor) {
              if (p.type == 26 && GameLogic.isBitSet(p.params[0], p.params[1])) {
                if (levelFlags[p.params[0]][8] == 1) {
                  p.params[7] = 1;
                  p.frame = p.params[3];
                  p.animator.setValue(p.frame, 1);
                } else {
                  p.type = -1;
                }
              }
            }
          }
          break;

          case 106: {
            // The level is finished here. Saving is skipped in preview mode, and the visited and
            // collision tables, needed only by the walks above, are released.
            applyThemeColor();
            continueGame = false;
            CommandDispatcher.computeColorPalette();
            itemGroup = null;
            ScriptRunner.resetEffects();
            mainActor.reset();
            hudMode = 4;
            ScriptRunner.setGameState(0);

            if (!previewMode) {
              hasSave = true;
              GameLogic.saveSettings();
            }

            Actor.visitedTiles = null;
            Actor.visitedRows  = null;
            Actor.collision    = null;
          }
          break;

          default: {
            // The default applies only to steps without their own case: 6 to 25 activate, 27 to 32
            // unload, 48 to 67 clear and 69 to 74 load, each with the range's start subtracted.
            // After that, updateCamera always runs, even for the gap steps.
            if (step > 5 && step < 26) {
              Actor.activateGroup(step - 5);
            } else if (step > 26 && step < 33) {
              Actor.unloadGroup(step - 26);
            } else if (step <= 33 || step >= 47) {
              if (step > 47 && step < 68) {
                Actor.clearGroup(step - 47);
              } else if (step > 68 && step < 75) {
                Actor.loadGroup(step - 68, false, false);
              }
            }
            Actor.updateCamera();
          }
          break;
        }
      } else if (phase == 2) {
        // Back to the menus: player, party and pool data are released, the level menus are
        // dropped, and the menu resources freed by phase 1 step 0 are loaded again.
        switch (step) {
          case 0: {
            player        = null;
            members       = null;
            flags         = null;
            counters      = null;
            memberSprites = null;
            Actor.actorPoolA = null;
            Actor.actorPoolB = null;
            selectedSlot = 0;
            lastMap      = -1;
            Actor.clearLinks();
            CommandDispatcher.releaseResources();

            // Keep the shared menus, drop the level menus
            for (int i = 0; i < 35; i++) {
              // Indexes 0, 4 to 9, 11, 14, 16, 17 and 23 to 27 fall through to the empty break and
              // are kept; every other index is set to null.
              switch (i) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 14:
                case 16:
                case 17:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                break;

                default: {
                  menus[i] = null;
                }
                break;
              }
            }
          }
          break;

          case 1: {
            Font.setMode(0);
            Actor.clearList();
            sprites[6] = null;
          }
          break;

          case 2: {
            // mapId still holds the level's map at this point, so slotCounts2[mapId] gives the
            // number of tile-map entries to clear.
            for (int i = 0; i < slotCounts2[mapId]; i++) {
              Menu.clearEntry(i);
            }
          }
          break;

          case 3: {
            // Unloading bundle indexes 4 to 39 covers both the conversation bundles and the
            // resource bank. For worlds 11 to 17, loadResourceBank used indexes 4 to 10.
            for (int i = 0; i < conversations.length; i++) {
              conversations[i] = null;
            }
            activeConv = null;
            convTypes  = null;

            for (int i = 4; i < 40; i++) {
              if (Bytes.isBundleLoaded(i)) {
                Bytes.unloadBundle(i);
              }
            }

            if (images[2] == null) {
              Bytes.loadBundle("/3");
              byte[] data = Bytes.readChunk(1);
              images[2] = Image.createImage(data, 0, data.length);
              Bytes.closeBundle();
            }

            altDialog = false;
          }
          break;

          case 4: {
            // Steps 4, 5, 8 and 9 repeat phase 0 steps 7, 8, 11 and 12 and rebuild the two
            // portraits. Steps 6, 10 and 11 have no case.
            Bytes.closeBundle();
            Bytes.loadBundle("/CHARACTERS");
            portraitA = loadSprite(3, 1, false, false);
          }
          break;

          case 5: {
            portraitB = loadSprite(2, 1, false, false);
          }
          break;

          case 7: {
            // Texture page 0 was dropped in phase 1 step 0, so it is reloaded from "/4"; a failure
            // is swallowed as in the other texture loads.
            if (Textures.pages[0] == null) {
              try {
                Bytes.loadBundle("/4");
                byte[] data = Bytes.readChunk(0);
                Textures.setTexture(0, data, Textures.computeChecksum(data));
                Bytes.closeBundle();
              } catch (Exception e) {
              }
            }
          }
          break;

          case 8: {
            Bytes.closeBundle();
            Bytes.loadBundle(PORTRAITS[3]);
            portraitA.setFrameData(0,  Bytes.readChunk(0));
            portraitA.setFrameData(12, Bytes.readChunk(12));
            portraitA.setFrameData(13, Bytes.readChunk(13));
            portraitA.setFrameData(14, Bytes.readChunk(14));
            portraitA.setAnimation(12);
          }
          break;

          case 9: {
            Bytes.closeBundle();
            Bytes.loadBundle(PORTRAITS[2]);
            portraitB.setFrameData(0,  Bytes.readChunk(0));
            portraitB.setFrameData(11, Bytes.readChunk(11));
            portraitB.setFrameData(12, Bytes.readChunk(12));
            portraitB.setFrameData(13, Bytes.readChunk(13));
            portraitB.setAnimation(11);
          }
          break;

          case 12: {
            // menus[15] points to the same menu object as the portrait menu of the current player,
            // so changes through either index affect the same menu.
            menus[13] = new Menu(portraitA, 0, 0);
            menus[12] = new Menu(portraitB, 0, 0);
            languageIndex = 0;

            if (Actor.playerIndex == 0) {
              menus[15] = menus[13];
            } else if (Actor.playerIndex == 1) {
              menus[15] = menus[12];
            }

            menuActive = true;

            // sprites[16] and menus[11] are rebuilt last. menuActive is set first, and while it is
            // set the list handlers update and animate menus[11].
            Bytes.loadBundle("/6");
            sprites[16] = loadSprite(32, 31, true, true);
            menus[11] = new Menu(sprites[16], Bytes.screenWidth() >> 1, Bytes.screenHeight() >> 1);
            Bytes.closeBundle();
          }
          break;

          default:
          break;
        }
      } else if (phase == 3) {
        // Re-entry without a trip through the menus, reached from phase 4 step 3. It follows the
        // phase 1 order but keeps menus, flags and settings, restores the player's tile and row,
        // and creates the camera focus in step 100 instead of step 3.
        switch (step) {
          case 0: {
            Bytes.closeBundle();
            bundleOpen = false;
          }
          break;

          case 1: {
            markedEvent = -1;
            loadLevel();
          }
          break;

          case 2: {
            ScriptRunner.loadScript(Bytes.readChunk(1));
          }
          break;

          case 3: {
            // Unless this is a new game, the player gets back the selectedTile and selectedRow
            // that phase 4 step 0 copied out before the old player was dropped.
            loadEntities();

            for (int i = 0; i < spawnList.length; i += 8) {
              if (Actor.playerIndex == 0) {
                CommandDispatcher.applyAction(spawnList[i], spawnList[i + 1], spawnList[i + 2], spawnList[i + 3], true);
              } else if (Actor.playerIndex == 1) {
                CommandDispatcher.applyAction(spawnList[i + 4], spawnList[i + 5], spawnList[i + 6], spawnList[i + 7], true);
              }
            }

            spawnList = null;

            if (!newGame) {
              player.params[1] = selectedTile;
              player.params[4] = selectedRow;
            }

            for (Actor p = Actor.actorLists[1]; p != null; p = p.nextActor) {
              if (p.type == 15) {
                p.params[1] = Actor.mapTile(p.tileGroup, p.params[1]);
                p.params[4] = Actor.mapTileY(p.rowGroup, p.params[4]);

                if (p.tileGroup > -1) {
                  Actor.visitedTiles[p.tileGroup][p.params[1]] = true;
                }
                if (p.rowGroup > -1 && p.rowGroup < 14) {
                  Actor.visitedRows[p.rowGroup][p.params[4]] = true;
                }

                int start = 0;
                int end = 5;

                if (Actor.playerIndex == 0) {
                  start += 5;
                  end += 5;
                }

                for (int k = start; k < end; k++) {
                  int from = Actor.neighborOffsets[k][0];
                  int to = Actor.neighborOffsets[k][1];
                  int fromTile = Actor.mapTile(p.tileGroup, from);
                  int toTile = Actor.mapTile(p.tileGroup, to);

                  if (Actor.visitedTiles[p.tileGroup][fromTile]) {
                    Actor.visitedTiles[p.tileGroup][toTile] = true;
                  }
                }

                if (Actor.isFlagSet(5)) {
                  if (Actor.playerIndex == 0) {
                    int cx = Actor.mapTile(2, 26);
                    Actor.visitedTiles[2][cx] = true;
                  } else {
                    int cx = Actor.mapTile(2, 25);
                    Actor.visitedTiles[2][cx] = true;
                  }
                }
              } else if (p.type == 4) {
                p.params[1] = Actor.mapTile(p.tileGroup, p.params[1]);
                p.params[4] = Actor.mapTileY(p.rowGroup, p.params[4]);

                if (p.tileGroup > -1) {
                  Actor.visitedTiles[p.tileGroup][p.params[1]] = true;
                }
                if (p.rowGroup > -1 && p.rowGroup < 14) {
                  Actor.visitedRows[p.rowGroup][p.params[4]] = true;
                }
              }
            }

            Actor.refreshTiles();
          }
          break;

          case 4: {
            // tileSetStep still holds the previous world's bank index, so that bundle is unloaded
            // before loadResourceBank computes and loads the index for the current worldId.
            Bytes.unloadBundle(tileSetStep);
            loadResourceBank();
          }
          break;

          case 5: {
            // The map is cleared before the group steps run again; phase 1 has no clearMap call
            // here.
            Actor.clearMap();
            Bytes.closeBundle();
            Bytes.loadBundle("/6");

            Actor.activateGroup(step - 5);
          }
          break;

          case 26: {
            Bytes.closeBundle();
            Bytes.loadBundle("/CHARACTERS");

            Actor.unloadGroup(step - 26);
          }
          break;

          // Step 105 is skipped in this phase, so the type 26 actor pass from phase 1 step 105
          // does not run on re-entry.
          case 33:
          case 75:
          case 105:
          break;

          case 47: {
            Bytes.closeBundle();
            Bytes.loadBundle("/7");

            Actor.clearGroup(step - 47);
          }
          break;

          case 68: {
            Actor.loadGroup(step - 68, false, false);
          }
          break;

          case 97: {
            Bytes.closeBundle();
            Bytes.loadBundle("/TILESETS");

            int tileIdx = 0;

            // The same tile set rule as in phase 1 step 97, but without the map 9 story-stage
            // case: maps 5 and 9 use themeId, map 3 in world 16 uses 1, and all others use 0.
            if (mapId != 5 && mapId != 9) {
              if (mapId == 3 && worldId == 16) {
                tileIdx = 1;
              }
            } else {
              tileIdx = themeId;
            }

            tileImage = loadSprite(TILESETS[mapId], 1 << tileIdx, true, false);
            tileImage.setFrame(tileIdx);
          }
          break;

          case 98: {
            Bytes.closeBundle();
            Bytes.loadBundle(MAP_PATH[mapId]);
            Menu.setArea(Bytes.screenWidth(), Bytes.screenHeight() - 24, 9, 9);

            Menu.buildTileMap(0, Bytes.readChunk(0), Bytes.readChunk(1), Bytes.readChunk(2), tileImage, true, 16, 0, 0);
            Bytes.closeBundle();

            Bytes.loadBundle(MAP_COLLISION_PATH[mapId]);
            CommandDispatcher.splitNibbles(Bytes.readChunk(1));
            Bytes.closeBundle();

            ScriptRunner.clearTiles2();

            // Same two actor records as phase 1 step 98, but findHoveredEntry is not called
            // between them.
            int[] actorData = new int[5];
            actorData[0] = 13;
            actorData[1] = -199;
            actorData[2] = 802;
            actorData[3] = 274;
            Actor actor;
            (actor = Actor.createActor(actorData)).layer = 0;
            mainActor = actor;
            actorData[0] = 10;
            actorData[1] = -100;
            actorData[2] = 0;
            actorData[3] = 0;
            actorData[4] = 0;
            Actor.createActor(actorData);
          }
          break;

          case 99: {
            Bytes.closeBundle();
            Bytes.loadBundle("/DIA");
            String prefix = "/" + Bytes.langCode(languageId);

            int[] convOffsets = new int[convCount];
            for (int i = 0; i < convCount; i++) {
              if ((convTypes[i] != 16 || selectedCategory == 10 || selectedCategory == 5)
                  && (convTypes[i] != 13 || selectedCategory == 9 || selectedCategory == 4)
                  && (convTypes[i] != 17 || !altDialog)
                  && (convTypes[i] != 20 || altDialog)) {
                conversations[i].setId(convTypes[i]);
                conversations[i].setIndex(0);
                convOffsets[i] = randomSeed / 512;
              }
            }

            for (int i = 0; i < convCount; i++) {
              if (!Bytes.isBundleLoaded(convOffsets[i])) {
                Bytes.loadBundle(prefix, convOffsets[i]);
              }
            }
          }
          break;

          case 100: {
            levelLoading = false;

            // The camera focus actor is created here, after the map and dialogue are loaded, using
            // the same op 18, id -100 record as phase 1 step 3; updateActors then runs before the
            // level is marked ready.
            int[] focusData = new int[10];
            focusData[0] = 18;
            focusData[1] = -100;
            focusData[4] = 0;
            focusData[5] = -1;
            focusData[6] = 0;
            focusData[7] = 0;
            cameraFocus = Actor.createActorAt(2, focusData);
            shakeActive  = false;
            eventPending = false;
            Actor.updateActors();
            screenFrozen = false;
            levelReady   = true;
          }
          break;

          case 101: {
            randomValue = Bytes.randomRange(0, 20);
            counters = new int[10];

            CommandDispatcher.clearQueue();

            attackMode = false;

            if (Actor.playerIndex == 0) {
              menus[10].setValue(57, -1);
            } else if (Actor.playerIndex == 1) {
              menus[10].setValue(53, -1);
            }
          }
          break;

          case 102: {
            // Same texture page handling as phase 1 step 100. Afterwards a new game reloads its
            // settings, while any other game moves the player to the scaled camera position.
            for (int i = 0; i < 6; i++) {
              if (i != slotCounts[mapId] && i != 0 && i != 1 && i != 4 && i != 5) {
                Textures.pages[i] = null;
              }
              if (i == slotCounts[mapId] && Textures.pages[i] == null) {
                try {
                  Bytes.loadBundle("/4");
                  byte[] data = Bytes.readChunk(i);
                  Textures.setTexture(i, data, Textures.computeChecksum(data));
                  Bytes.closeBundle();
                } catch (Exception e) {
                }
              }
            }

            if (newGame) {
              GameLogic.loadSettings();
            } else {
              player.x = Bytes.scaleChannel(Actor.cameraX);
              player.y = Bytes.scaleChannel(Actor.cameraY);
            }
          }
          break;

          case 103: {
            // The new player is registered in slot 0, then the dialogue, score and menu flags are
            // reset before the commands and script slots are refreshed.
            Actor.setPlayerSlot(0, player);

            portraitMood   = 0;
            dialogMode     = 0;
            Actor.stepCounter = 0;
            pendingScore   = 0;
            itemMenuOpen   = false;
            pauseRequested = false;
            warpPending    = false;
            inputLocked    = false;

            CommandDispatcher.resetAndRefresh();
            ScriptRunner.refreshSlots();
          }
          break;

          case 104: {
            Actor.moving = false;
            selectedTarget = -1;
            targetTimer = 0;
            itemGroup = null;
          }
          break;

          case 106: {
            // The closing work of phase 1 step 106, except that nothing is saved and continueGame
            // is not cleared; cutsceneActive is reset here instead.
            applyThemeColor();
            CommandDispatcher.computeColorPalette();
            ScriptRunner.resetEffects();
            mainActor.reset();
            hudMode = 4;
            cutsceneActive = false;
            ScriptRunner.setGameState(0);
          }
          break;

          default: {
            if (step > 5 && step < 26) {
              Actor.activateGroup(step - 5);
            } else if (step > 26 && step < 33) {
              Actor.unloadGroup(step - 26);
            } else if (step <= 33 || step >= 47) {
              if (step > 47 && step < 68) {
                Actor.clearGroup(step - 47);
              } else if (step > 68 && step < 75) {
                Actor.loadGroup(step - 68, false, false);
              }
            }
            Actor.updateCamera();
          }
          break;
        }
      } else if (phase == 4) {
        // Teardown ahead of phase 3. The player's params[1] and params[4] are copied into
        // selectedTile and selectedRow before the player is dropped, because phase 3 step 3 writes
        // them back.
        switch (step) {
          case 0: {
            selectedTile = player.params[1];
            selectedRow  = player.params[4];
            player        = null;
            counters      = null;
            memberSprites = null;
            Actor.actorPoolA = null;
            Actor.actorPoolB = null;
            languageIndex = 0;
            lastMap       = -1;
            selectedSlot  = 0;
          }
          break;

          case 1: {
            Actor.clearLinks();
            CommandDispatcher.releaseResources();
            Actor.resetPools();
          }
          break;

          case 2: {
            for (int i = 0; i < slotCounts2[mapId]; i++) {
              Menu.clearEntry(i);
            }
            tileImage = null;
          }
          break;

          case 3: {
            for (int i = 0; i < conversations.length; i++) {
              conversations[i] = null;
            }
            activeConv = null;
            convTypes  = null;

            for (int i = 4; i < 40; i++) {
              if (Bytes.isBundleLoaded(i)) {
                Bytes.unloadBundle(i);
              }
            }

            // Setting step to -1 works with the ++step at the end of this call, so the next call
            // runs phase 3 step 0.
            phase = 3;
            step = -1;
            ScriptRunner.setGameState(1);
          }
          break;

          default:
          break;
        }
      }
    } catch (Exception e) {
      // The exception is logged and the call goes on to advance step, so a failing step is skipped
      // rather than retried.
      errorLog = errorLog + " " + e;
      e.printStackTrace();
    }

    // step advances only while not halted. The step that brings step up to stepLimit is the last
    // one run: with a limit of 107, step 106 runs, step becomes 107, and the progress display is
    // set to -1, halted and finished are set and a garbage collection is requested.
    if (!halted && ++step >= stepLimit) {
      Bytes.setProgress(-1);
      halted = true;
      System.gc();

      finished = true;
    }
  }

  /**
   * Loads texture slots 0 to 14 from "/4", skipping any slot that is already loaded and any chunk
   * that is null or empty, and stores each one with its checksum.
   */
  private static void loadSoundBank() {
    try {
      Bytes.loadBundle("/4");

      for (int i = 0; i < 15; i++) {
        byte[] data;
        if (!Textures.isLoaded(i) && (data = Bytes.readChunk(i)) != null && data.length > 0) {
          Textures.setTexture(i, data, Textures.computeChecksum(data));
        }
      }

      Bytes.closeBundle();
    } catch (Exception e) {
      errorLog = errorLog + " " + e;
    }
  }

  /**
   * Parses the world file for the current map. The first pass walks every record to find mapId and
   * count objects, events and triggers in matching sections. A pass over chunk 0 of the collision
   * bundle adds the layer counts. The second pass allocates the arrays and creates actors for the
   * world records.
   */
  private static void loadLevel() {
    // -2 matches no map, so records that appear before the first op 21 section header are never
    // counted or created, even when mapId is still -1.
    sectionMap = -2;
    Bytes.closeBundle();
    Bytes.loadBundle(WORLD_PATH[worldId]);
    byte[] data = levelBytes = Bytes.readChunk(0);
    int pos = 0;

    ScriptRunner.initCounters();
    convCount    = 0;
    // Objects start counting at 1 because slot 0 is kept for the player, which is stored there at
    // the end.
    objectCount  = 1;
    eventCount   = 0;
    triggerCount = 0;
    spawnCount   = 0;

    // Count the objects of the current map
    while (pos < data.length) {
      // A common record is an op byte followed by id, x, y and argCount shorts and then argCount
      // shorts of arguments. With argCount 3, pos moves past 1 + 8 + 6 = 15 bytes.
      int op = Bytes.readByte(data, pos) & 0xFF;
      pos++;

      // Op 1 carries eight skipped bytes, then startMap, then themeId. When mapId is still -1,
      // startMap becomes the map to load.
      if (op == 1) {
        pos += 8;
        startMap = Bytes.readShort(data, pos);
        pos += 2;
        if (mapId == -1) {
          mapId = startMap;
        }
        // themeId is skipped when there is saved progress and either this is not a replay or the
        // replay slot stores a theme. In that case runWorldSelect has already set themeId from
        // levelData[worldSlot][8].
        if (savedProgress > 0 && (!replayWorld || levelData[worldSlot][8] != -1)) {
          pos += 2;
          continue;
        }
        themeId = Bytes.readShort(data, pos);
        pos += 2;
        continue;
      }

      // Op 21 starts a section. sectionMap decides which of the following records belong to the
      // current map, and in the matching section the entry point is taken unless a continued
      // session clears it to -1.
      if (op == 21) {
        pos += 2;
        pos += 2;
        pos += 2;
        pos += 2;
        sectionMap = Bytes.readShort(data, pos);
        pos += 2;
        if (sectionMap == mapId) {
          if (continueGame && !newSession) {
            entryPoint = -1;
          } else {
            entryPoint = Bytes.readShort(data, pos);
          }
        }
        pos += 2;
        continue;
      }

      // Script blocks (op 101) are stepped over in both cases. Matching sections use
      // ScriptRunner.skipScriptOps, and other sections use parseOpcodes with a null id table and
      // false. Both return the position after the block.
      if (op == 101) {
        if (sectionMap != mapId && sectionMap != 10) {
          pos = CommandDispatcher.parseOpcodes(data, pos - 1, null, false);
          continue;
        }
        pos = ScriptRunner.skipScriptOps(data, pos - 1);
        continue;
      }

      // The record is skipped before the section test so that pos stays in step with the data even
      // for records that belong to other maps.
      pos += 6;
      short count = Bytes.readShort(data, pos);
      pos += 2;
      pos += count << 1;

      // Section 10 is accepted together with the current map, so its records count and load for
      // every map.
      if (sectionMap != mapId && sectionMap != 10) {
        continue;
      }

      // Ops 4, 6, 16, 17, 25, 26 and 51 are objects, 52 is an event, and 53 to 56 are triggers.
      // Any other op is counted nowhere but still becomes a free actor in the second pass.
      switch (op) {
        case 4:
        case 6:
        case 16:
        case 17:
        case 25:
        case 26:
        case 51:
          objectCount++;
          continue;
        case 52:
          eventCount++;
          continue;
        case 53:
        case 54:
        case 55:
        case 56:
          triggerCount++;
          continue;
        default:
          continue;
      }
    }

    // A world file with no op 1 record leaves mapId at -1, and in that case the game exits.
    if (mapId == -1) {
      Bytes.exitGame();
    }
    Actor.clearTiles();

    Bytes.closeBundle();
    // The collision bundle's chunk 0 holds the layer records, which have no section headers. They
    // add to the same totals because loadEntities later appends them after the world records.
    Bytes.loadBundle(MAP_COLLISION_PATH[mapId]);
    stageBytes = Bytes.readChunk(0);
    parsingStage = true;
    byte[] stage = stageBytes;
    int stagePos = 0;

    // Count the objects of the map layer
    while (stagePos < stage.length) {
      int op = Bytes.readByte(stage, stagePos) & 0xFF;
      stagePos++;

      if (op == 101) {
        stagePos = ScriptRunner.skipScriptOps(stage, stagePos - 1);
        continue;
      }

      stagePos += 6;
      short count = Bytes.readShort(stage, stagePos);
      stagePos += 2;
      stagePos += count << 1;

      switch (op) {
        case 4:
        case 6:
        case 16:
        case 17:
        case 25:
        case 26:
        case 51:
          objectCount++;
          continue;
        case 52:
          eventCount++;
          continue;
        case 53:
        case 54:
        case 55:
        case 56:
          triggerCount++;
          continue;
        default:
          continue;
      }
    }

    events = new Actor[eventCount];
    parsingStage = false;
    stageBytes = null;

    // Create the objects of the current map
    Bytes.closeBundle();
    Bytes.loadBundle(WORLD_PATH[worldId]);
    byte[] level = levelBytes;
    // One buffer is refilled for each record in the order op, id, x, y, then arguments from index
    // 4, and passed to createActor.
    int[] objData = Font.createBuffer((int[]) null);
    objects  = new Actor[objectCount];
    events   = new Actor[eventCount];
    triggers = new Actor[triggerCount];
    conversations = new Conversation[convCount];
    convTypes = new short[convCount];
    spawnList = new int[spawnCount << 3];

    // The three id tables hold object ids, trigger ids and script ids; the script table gets 20
    // extra slots on top of scriptCount.
    objectIds = new int[3][];
    objectIds[0] = new int[objectCount];
    objectIds[1] = new int[triggerCount];
    objectIds[2] = new int[scriptCount + 20];
    triggerIds = new int[triggerCount];

    scriptCode   = new byte[scriptCodeSize];
    scriptStarts = new int[scriptCount];
    scriptCounts = new byte[scriptCount];
    scriptIds    = new int[scriptCount];
    timers = new long[10];
    activeScript = -1;
    ScriptRunner.initCounters();
    // The counters go back to the starting values of the first pass, so the second pass fills the
    // arrays from the same positions and ends at the same totals.
    convCount    = 0;
    objectCount  = 1;
    eventCount   = 0;
    triggerCount = 0;
    int levelPos = 0;
    spawnCount   = 0;

    while (levelPos < level.length) {
      int op = Bytes.readByte(level, levelPos) & 0xFF;
      levelPos++;

      // In this pass op 21 only updates sectionMap; the entry point was already read in the first
      // pass.
      if (op == 21) {
        levelPos += 8;
        sectionMap = Bytes.readShort(level, levelPos);
        levelPos += 2;
        levelPos += 2;
        continue;
      }

      // Script blocks in matching sections are parsed with the script id table and true; all
      // others are parsed with null and false.
      if (op == 101) {
        if (mapId != sectionMap && sectionMap != 10) {
          levelPos = CommandDispatcher.parseOpcodes(level, levelPos - 1, null, false);
          continue;
        }
        levelPos = CommandDispatcher.parseOpcodes(level, levelPos - 1, objectIds[2], true);
        continue;
      }

      // Op 15 records are players. Only the first one found in the startMap section creates the
      // player, and only if no player exists yet. Every other op 15 record is skipped as a common
      // record.
      if (op == 15) {
        if (sectionMap == startMap && player == null) {
          short id = Bytes.readShort(level, levelPos);
          levelPos += 2;
          short x = Bytes.readShort(level, levelPos);
          levelPos += 2;
          short y = Bytes.readShort(level, levelPos);
          levelPos += 2;
          short argCount = Bytes.readShort(level, levelPos);
          levelPos += 2;
          objData[0] = op;
          objData[1] = id;
          objData[2] = x;
          objData[3] = y;
          for (int j = 0; j < argCount; j++) {
            objData[j + 4] = Bytes.readShort(level, levelPos);
            levelPos += 2;
          }
          player = Actor.createActor(objData);
          continue;
        }

        levelPos += 6;
        short count = Bytes.readShort(level, levelPos);
        levelPos += 2;
        levelPos += count << 1;
        continue;
      }

      if (sectionMap != mapId && sectionMap != 10) {
        levelPos += 6;
        short count = Bytes.readShort(level, levelPos);
        levelPos += 2;
        levelPos += count << 1;
        continue;
      }

      short id = Bytes.readShort(level, levelPos);
      levelPos += 2;
      short x = Bytes.readShort(level, levelPos);
      levelPos += 2;
      short y = Bytes.readShort(level, levelPos);
      levelPos += 2;
      short argCount = Bytes.readShort(level, levelPos);
      levelPos += 2;
      objData[0] = op;
      objData[1] = id;
      objData[2] = x;
      objData[3] = y;
      for (int j = 0; j < argCount; j++) {
        objData[j + 4] = Bytes.readShort(level, levelPos);
        levelPos += 2;
      }

      // Objects and triggers keep their record id in the matching id table at the same index as
      // the actor. An event whose params[10] is 1 becomes markedEvent, and the last such event
      // wins.
      switch (op) {
        case 4:
        case 6:
        case 16:
        case 17:
        case 25:
        case 26:
        case 51:
          objects[objectCount] = Actor.createActor(objData);
          objectIds[0][objectCount] = id;
          objectCount++;
          break;
        case 52:
          events[eventCount] = Actor.createActor(objData);
          if (events[eventCount].params[10] == 1) {
            markedEvent = eventCount;
          }
          eventCount++;
          break;
        case 53:
        case 54:
        case 55:
        case 56:
          triggers[triggerCount] = Actor.createActor(objData);
          objectIds[1][triggerCount] = id;
          triggerIds[triggerCount] = id;
          triggerCount++;
          break;
        default: {
          Actor.createActor(objData);
        }
        break;
      }

      // scriptIds is assigned the same array object as objectIds[2], so the ids written during
      // parsing can be read through either name.
      scriptIds = objectIds[2];
    }

    // The player has to exist by now, either from an earlier call or from an op 15 record in the
    // startMap section, because its id fills slot 0 of the object id table.
    objects[0] = player;
    objectIds[0][0] = player.id;

    levelBytes = null;
  }

  /**
   * Appends the collision layer's records to the arrays that loadLevel sized. Layer ids are offset
   * by 10000 so they cannot clash with world ids: record id 5 is stored as 10005. The scripts' id
   * operands are then rewritten using the completed id tables, which are freed at the end.
   */
  private static void loadEntities() {
    Bytes.loadBundle(MAP_COLLISION_PATH[mapId]);
    parsingStage = true;
    byte[] data = stageBytes = Bytes.readChunk(0);
    int[] loadBuffer = Font.createBuffer((int[]) null);
    // objectCount, triggerCount and eventCount carry on from loadLevel, so layer objects, events
    // and triggers are appended after the world-file ones.
    int offset = 0;

    while (offset < data.length) {
      int op = Bytes.readByte(data, offset) & 0xFF;
      offset++;

      // Layer script blocks are always parsed into the script id table, because the layer has no
      // sections to filter by.
      if (op == 101) {
        offset = CommandDispatcher.parseOpcodes(data, offset - 1, objectIds[2], true);
        continue;
      }

      short id = Bytes.readShort(data, offset);
      offset += 2;
      short x = Bytes.readShort(data, offset);
      offset += 2;
      short y = Bytes.readShort(data, offset);
      offset += 2;
      short argCount = Bytes.readShort(data, offset);
      offset += 2;
      loadBuffer[0] = op;
      loadBuffer[1] = id;
      loadBuffer[2] = x;
      loadBuffer[3] = y;
      for (int j = 0; j < argCount; j++) {
        loadBuffer[j + 4] = Bytes.readShort(data, offset);
        offset += 2;
      }

      // Layer objects get ids above 10000
      switch (op) {
        case 4:
        case 6:
        case 16:
        case 17:
        case 25:
        case 26:
        case 51:
          loadBuffer[1] += 10000;
          objects[objectCount] = Actor.createActor(loadBuffer);
          objectIds[0][objectCount] = id + 10000;
          objectCount++;
          continue;
        case 52:
          loadBuffer[1] += 10000;
          events[eventCount] = Actor.createActor(loadBuffer);
          if (events[eventCount].params[10] == 1) {
            markedEvent = eventCount;
          }
          eventCount++;
          continue;
        case 53:
        case 54:
        case 55:
        case 56:
          loadBuffer[1] += 10000;
          triggers[triggerCount] = Actor.createActor(loadBuffer);
          objectIds[1][triggerCount] = id + 10000;
          triggerIds[triggerCount] = id + 10000;
          triggerCount++;
          continue;
        default: {
          loadBuffer[1] += 10000;
          Actor.createActor(loadBuffer);
          continue;
        }
      }
    }

    // Remap the object ids used by the scripts
    final int[][] idMap = objectIds;
    // Each script instruction is an opcode byte, an operand count byte and two bytes per operand,
    // so an instruction with 2 operands takes 6 bytes. For opcodes 111 to 114, setSlotIndex gets
    // the instruction position, an operand index and an id table: objects for 111, triggers and
    // scripts for 112, triggers for 113 and scripts for 114.
    for (int i = 0; i < scriptCount; i++) {
      int pos = scriptStarts[i];
      int count = scriptCounts[i] & 0xFF;

      for (int j = 0; j < count; j++) {
        switch (scriptCode[pos] & 0xFF) {
          case 111: {
            ScriptRunner.setSlotIndex(pos, 0, idMap[0]);
          }
          break;

          case 112: {
            ScriptRunner.setSlotIndex(pos, 0, idMap[1]);
            ScriptRunner.setSlotIndex(pos, 1, idMap[2]);
          }
          break;

          case 113: {
            ScriptRunner.setSlotIndex(pos, 0, idMap[1]);
          }
          break;

          case 114: {
            ScriptRunner.setSlotIndex(pos, 0, idMap[2]);
          }
          break;

          default:
          break;
        }

        pos += 2 + ((scriptCode[pos + 1] & 0xFF) << 1);
      }
    }

    // The id tables exist only for this remapping, so they are released once every script has been
    // processed.
    for (int i = 0; i < 3; i++) {
      objectIds[i] = null;
    }
    objectIds = null;
    parsingStage = false;
    stageBytes = null;
  }

  private static void loadResourceBank() {
    // World 11 maps to bank 4 and world 17 to bank 10; tileSetStep keeps the index so phase 3 step
    // 4 can unload it later.
    tileSetStep = 4 + (worldId - 11);
    String path = "/" + Bytes.langCode(languageId);
    Bytes.loadBundle(path, tileSetStep);
  }

  /**
   * levelFlags and levelData are created only when missing, so saved values carry over between
   * calls; levelTimers is reset to a new array every time.
   */
  private static void initTables() {
    if (levelFlags == null) {
      levelFlags = new int[6][9];
    }

    if (levelData == null) {
      levelData = new int[6][11];
    }

    levelTimers = new int[6];
  }

  /**
   * Does nothing until the dialogue images exist and image 6 is present. themeId 4 gets one colour
   * value for palette entry 6, index 19, and every other theme gets the other value.
   */
  private static void applyThemeColor() {
    if (Actor.dialogImages == null) {
      return;
    }

    switch (themeId) {
      case 4: {
        if (Actor.dialogImages[6] != null) {
          setPalette(6, 19, 8550973);
          return;
        }
      }
      break;

      default: {
        if (Actor.dialogImages[6] != null) {
          setPalette(6, 19, 16574016);
        }
      }
      break;
    }
  }

  /**
   * The right label comes first in the parameter list. The callers pass one of -1, -3, -4 or -6
   * for each side.
   */
  public static void setMenuLabels(final int right, final int left, final boolean flag) {
    leftLabel     = left;
    rightLabel    = right;
    labelsChanged = flag;
  }

  /**
   * A label value of -1 draws nothing, and on the left -5 does too. Values -2, -3, -4 and -6 draw
   * sprites[9] frames 45, 42, 44 and 43 at the bottom corners. Any other value is a string id,
   * drawn in upper case with an outline.
   */
  public static void drawSoftKeys() {
    if (sprites != null && sprites[3] != null) {
      sprites[3].setFrame(0);

      if (leftLabel != -1) {
        switch (leftLabel) {
          case -6: {
            sprites[9].draw(Bytes.graphics, 43, 1, Bytes.screenHeight() - 1, 0);
          }
          break;

          case -5:
          break;

          case -4: {
            sprites[9].draw(Bytes.graphics, 44, 1, Bytes.screenHeight() - 1, 0);
          }
          break;

          case -3: {
            sprites[9].draw(Bytes.graphics, 42, 1, Bytes.screenHeight() - 1, 0);
          }
          break;

          case -2: {
            sprites[9].draw(Bytes.graphics, 45, 1, Bytes.screenHeight() - 1, 0);
          }
          break;

          default: {
            // Outlined label
            drawText(3, 4, Bytes.getString(leftLabel).toUpperCase(), 4, 157, 36);
            drawText(3, 4, Bytes.getString(leftLabel).toUpperCase(), 2, 157, 36);
            drawText(3, 4, Bytes.getString(leftLabel).toUpperCase(), 3, 158, 36);
            drawText(3, 4, Bytes.getString(leftLabel).toUpperCase(), 3, 156, 36);

            Bytes.setColorRgb(255, 255, 255);
            Bytes.fillRect(2, 156 - Font.charHeight(), Font.charWidth() + 2, Font.charHeight() + 2);
            drawText(3, 0, Bytes.getString(leftLabel).toUpperCase(), 3, 157, 36);
          }
          break;
        }
      }

      if (rightLabel != -1) {
        switch (rightLabel) {
          // On the right, icon labels return straight after drawing. Frame 45 (-2) is placed at a
          // fixed (128, 160) instead of relative to the screen size.
          case -6: {
            sprites[9].draw(Bytes.graphics, 43, Bytes.screenWidth() - 1, Bytes.screenHeight() - 1, 1);
          }
          return;

          case -4: {
            sprites[9].draw(Bytes.graphics, 44, Bytes.screenWidth() - 1, Bytes.screenHeight() - 1, 1);
          }
          return;

          case -3: {
            sprites[9].draw(Bytes.graphics, 42, Bytes.screenWidth() - 1, Bytes.screenHeight() - 1, 1);
          }
          return;

          case -2: {
            sprites[9].draw(Bytes.graphics, 45, 128, 160, 1);
          }
          return;

          default: {
            // Same outline technique as the left label, around (125, 157) with anchor 40; there is
            // no white box.
            drawText(3, 4, Bytes.getString(rightLabel).toUpperCase(), 126, 157, 40);
            drawText(3, 4, Bytes.getString(rightLabel).toUpperCase(), 124, 157, 40);
            drawText(3, 4, Bytes.getString(rightLabel).toUpperCase(), 125, 158, 40);
            drawText(3, 4, Bytes.getString(rightLabel).toUpperCase(), 125, 156, 40);
            drawText(3, 0, Bytes.getString(rightLabel).toUpperCase(), 125, 157, 40);
          }
          break;
        }
      }
    }
  }

  // Sets list index
  public static final void setListPosition(final int index, final int rows) {
    // A negative index starts at 0; any other index restores savedPositions[index]. An index past
    // listCount resets to 0, and listTop scrolls so the index sits on the last visible row. With 5
    // visible rows and index 7, listTop becomes 3.
    listTop       = 0;
    visibleRows   = rows;
    lastListIndex = listIndex = index < 0 ? 0 : savedPositions[index];
    menus[0].setValue(7 + ICON_IDX[ui], 1);

    if (menuActive) {
      menus[11].setValue(2, -1);
    }

    rowWidth = sprites[2].getWidth();

    if (listIndex > listCount) {
      listIndex = 0;
    }

    if (listIndex > (visibleRows - 1)) {
      listTop = listIndex - (visibleRows - 1);
    }
  }

  /**
   * The matching entry gets its sign bit set, and from there on every entry is shifted down one
   * place, which overwrites the marked entry. For flags {62, 94, 68}, removing 94 leaves {62, 68}
   * and listCount drops from 3 to 2.
   */
  private static void removeListItem(final int itemId, final boolean refresh) {
    boolean removed = false;

    for (int i = 0; i < listCount; i++) {
      if (itemFlags[i] == itemId) {
        itemFlags[i] |= 0x80000000;
        removed = true;
      }

      if (removed) {
        itemFlags[i] = itemFlags[i + 1];
        itemData[i]  = itemData[i + 1];
      }
    }

    if (removed) {
      listCount--;

      if (listIndex >= listCount) {
        listIndex = 0;
      }

      if (listIndex > (visibleRows - 1)) {
        listTop = listIndex - (visibleRows - 1);
      }
    }
  }

  /**
   * The matching entry gets bit 0x20000000, which runWorldSelect reads as not selectable. Only
   * when finishedFade is true is it also shifted out as in removeListItem. Once marked, the entry
   * no longer equals itemId, so a later call for the same id finds nothing.
   */
  private static void hideListItem(final int itemId, final boolean finishedFade) {
    boolean removed = false;

    for (int i = 0; i < listCount; i++) {
      if (itemFlags[i] == itemId) {
        itemFlags[i] |= 0x20000000;

        if (finishedFade) {
          removed = true;
        }
      }

      if (removed) {
        itemFlags[i] = itemFlags[i + 1];
        itemData[i]  = itemData[i + 1];
      }
    }

    if (removed) {
      listCount--;

      if (listIndex >= listCount) {
        listIndex = 0;
      }

      if (listIndex > (visibleRows - 1)) {
        listTop = listIndex - (visibleRows - 1);
      }
    }
  }

  /**
   * Only the first entry that matches is replaced. runMainMenu passes values whose low 28 bits are
   * the ids 63, 64, 65 or 67: 1073741887 & 0xFFFFFFF is 63, so the selection checks still match
   * it.
   */
  private static void replaceListItem(final int itemId, final int newId) {
    for (int i = 0; i < listCount; i++) {
      if (itemFlags[i] == itemId) {
        itemFlags[i] = newId;
        return;
      }
    }
  }

  /**
   * menus[11] keeps animating during fades, but input is read only when no fade is running.
   * Confirm keys 5, 11 and 18 set confirmPressed and play sound 9; key 19 plays sound 8 unless ui
   * is 6.
   */
  private static void handleInput() {
    if (menuActive) {
      menus[11].update(Bytes.frameDelta);
    }
    if (fadeDir != 0) {
      return;
    }

    int key;

    if ((key = Bytes.pollKey()) != 5 && key != 11 && key != 18) {
      if (key == 19 && ui != 6) {
        playSound(8);
      }
    } else {
      confirmPressed = true;
      playSound(9);
    }

    // Layout mode 1 moves up on keys 1 or 8; other modes use 3 or 10. The do-while skips entries
    // marked with the sign bit. Moving up from index 0 wraps to the last entry with listTop =
    // max(0, listCount - visibleRows): 7 entries and 5 rows give listTop 2.
    if (layoutMode == 1 ? key == 1 || key == 8 : key == 3 || key == 10) {
      lastListIndex = listIndex;
      do {
        if (--listIndex < listTop) listTop--;
        if (listIndex < 0) {
          listIndex = listCount - 1;
          listTop = 0 > (listCount - visibleRows) ? 0 : (listCount - visibleRows);
        }
      } while ((itemFlags[listIndex] & 0x80000000) == Integer.MIN_VALUE);

      if (lastListIndex != listIndex) {
        playSound(8);

        if (menuActive) {
          menus[11].setValue(1, 1);
        }
      }

      needsRedraw = true;
    }

    // Moving down uses keys 2 or 14 in layout mode 1 and 4 or 12 otherwise. Passing the last entry
    // wraps to index 0 with listTop 0, and marked entries are skipped the same way as when moving
    // up.
    if (layoutMode == 1 ? key == 2 || key == 14 : key == 4 || key == 12) {
      lastListIndex = listIndex;
      do {
        if (++listIndex > (listTop + visibleRows - 1)) listTop++;
        if (listIndex == listCount) {
          listIndex = 0;
          listTop = 0;
        }
      } while ((itemFlags[listIndex] & 0x80000000) == Integer.MIN_VALUE);

      if (lastListIndex != listIndex) {
        playSound(8);

        if (menuActive) {
          menus[11].setValue(1, 1);
        }
      }

      needsRedraw = true;
    }
  }

  // Runs the menu fade in / fade out; returns true when a fade has just ended
  public static final boolean updateFade(final boolean soundOnly) {
    // A requested transition starts fading out only when no fade is running, so a request made
    // during a fade-in waits for it to end. ICON_IDX[ui] selects the fade animation, and type 3
    // also queues animation 15.
    if (transitionType != 0 && fadeDir == 0) {
      fadeDir = -1;
      menus[0].setValue(9 + ICON_IDX[ui], 1);
      if (transitionType == 3) {
        menus[0].setValue(15, 1);
      }
    }

    if (fadeDir > 0) {
      fadeTimer += (long) Bytes.frameDelta;
      needsRedraw = true;
      menus[0].update(Bytes.frameDelta);

      // The fade-in ends when the menus[0] animation finishes. fadeTimer is then set to 300 and
      // the idle animation is queued, plus animation 14 while hideText is set.
      if (menus[0].isFinished()) {
        fadeTimer = 300L;
        fadeDir   = 0;
        fadingIn  = false;

        menus[0].setValue(8 + ICON_IDX[ui], -1);
        if (hideText) {
          menus[0].setValue(14, -1);
        }

        return true;
      }
    } else if (fadeDir < 0) {
      fadeTimer -= (long) Bytes.frameDelta;
      needsRedraw = true;
      menus[0].update(Bytes.frameDelta);

      // With skipFade set, the fade-out ends in the same call that started it: transitionType 4
      // sets fadeDir to -1, and the branch below sees skipFade and finishes at once.
      if (menus[0].isFinished() || skipFade) {
        fadeTimer = 0L;
        fadeDir   = 0;
        skipFade  = false;

        // Type 4 switches to nextScreen, type 1 switches to state 4, and types 2 and 3 start a
        // fade-in that hides or shows the text. The transition is then cleared so that it runs
        // only once.
        if (transitionType == 4) {
          setState(nextScreen);
          menus[0].setValue(7 + ICON_IDX[ui], 1);
        } else if (transitionType == 1) {
          setState(4);
        } else if (transitionType == 2) {
          hideText = true;
          fadeDir  = 1;
          menus[0].setValue(13, 1);
        } else if (transitionType == 3) {
          hideText = false;
          fadeDir  = 1;
        }

        transitionType = 0;

        return true;
      }
    }

    return false;
  }

  private static void drawPanelAt(final int x, final int y) {
    menus[0].setPosition(x, y);
    menus[0].draw();
  }

  /**
   * The frame under the menus[0] cursor, minus 17, selects a layout row whose columns 0, 1 and 2
   * the four helpers combine. For a row {10, 40, 20}: top is 10 + 10 = 20, bottom is 10 + 20 + 20
   * = 50, mid is 30 and height is 40.
   */
  private static int getCursorOffsetTop() {
    int px = menus[0].getCursorX();
    int py = menus[0].getCursorY();
    int index = menus[0].getSprite().frameAt(px, py) - 17;

    return layout[index][0] + (layout[index][2] >> 1);
  }

  private static int getOffsetBottom() {
    int px = menus[0].getCursorX();
    int py = menus[0].getCursorY();
    int index = menus[0].getSprite().frameAt(px, py) - 17;

    return layout[index][0] + layout[index][2] + (layout[index][1] >> 1);
  }

  private static int getOffsetMid() {
    int px = menus[0].getCursorX();
    int py = menus[0].getCursorY();
    int index = menus[0].getSprite().frameAt(px, py) - 17;

    return layout[index][0] + layout[index][2];
  }

  private static int getFrameHeight() {
    int px = menus[0].getCursorX();
    int py = menus[0].getCursorY();
    int index = menus[0].getSprite().frameAt(px, py) - 17;

    return layout[index][1];
  }

  /* Utility methods */
  public static final String getText(final int id) {
    return Bytes.getString(id);
  }

  public static final int pixelsToTiles(final int x) {
    // Tiles are 9 pixels wide and the division truncates, so 20 pixels is 2 tiles, and
    // tilesToPixels turns 2 back into 18.
    return x / 9;
  }

  public static final int tilesToPixels(final int x) {
    return x * 9;
  }

  /**
   * Each channel is scaled with Bytes.scaleChannel, and the Bytes arithmetic helpers and Constants
   * scales do the rest. Saturation is delta over peak. Hue depends on which channel is the peak
   * and is wrapped into 0 to hueMax. The result packs hue into 9 bits at bit 16, saturation into 8
   * bits at bit 8 and value into the low 8 bits.
   */
  public static final int rgbToHsv(final int color) {
    int r = Bytes.scaleChannel(color >> 16 & 0xFF);
    int g = Bytes.scaleChannel(color >> 8 & 0xFF);
    int b = Bytes.scaleChannel(color & 0xFF);
    int peak;
    int min;

    // Only two comparisons choose the extremes: when r > g, r and b compete for the peak and g and
    // b for the minimum; otherwise g and b compete for the peak and r and b for the minimum.
    if (r > g) {
      peak = Bytes.max(r, b);
      min = Bytes.min(g, b);
    } else {
      peak = Bytes.max(g, b);
      min = Bytes.min(r, b);
    }

    int delta = peak - min;
    int sat;
    if (peak == 0) {
      sat = 0;
    } else {
      sat = Bytes.div(delta, peak);
    }

    int derived;
    if (sat == 0) {
      derived = 0;
    } else {
      if (r == peak) {
        derived = Bytes.div(Bytes.mul(Constants.hueScale, Bytes.sub(g, b)), delta);
      } else if (g == peak) {
        derived = Constants.hueOffsetA + Bytes.div(Bytes.mul(Constants.hueScale, Bytes.sub(b, r)), delta);
      } else {
        derived = Constants.hueOffsetB + Bytes.div(Bytes.mul(Constants.hueScale, Bytes.sub(r, g)), delta);
      }

      if (derived < 0) {
        derived = Bytes.add(derived, Constants.hueMax);
      } else if (derived > Constants.hueMax) {
        derived = Bytes.sub(derived, Constants.hueMax);
      }
    }

    int hue        = Bytes.fromFixed(derived);
    int saturation = Bytes.fromFixed(Bytes.mul(sat, Constants.satScale));
    int val        = Bytes.fromFixed(peak);

    // A hue of 360 is folded to 0, so the packed hue field holds 0 to 359.
    if (hue == 360) {
      hue = 0;
    }

    // For hue 120, saturation 50 and value 200 the result is (120 << 16) | (50 << 8) | 200.
    return (hue & 0x1FF) << 16 | (saturation & 0xFF) << 8 | val & 0xFF;
  }

  public static final String formatText(final String str) {
    String result = str;

    if (str != null && !result.equals("")) {
      int pos;
      // A backslash, a percent sign and a letter a to g is replaced by stats[0] to stats[6]; any
      // other letter reuses the previous value, which starts at -1. With stats[2] = 5, "Gold \%c"
      // becomes "Gold 5". Each replacement restarts the search from the start of the string.
      if ((pos = result.indexOf("\\%")) != -1) {
        int code = -1;

        while (pos != -1) {
          switch (result.charAt(pos + 2)) {
            case 'A':
            case 'a': {
              code = stats[0];
            }
            break;

            case 'B':
            case 'b': {
              code = stats[1];
            }
            break;

            case 'C':
            case 'c': {
              code = stats[2];
            }
            break;

            case 'D':
            case 'd': {
              code = stats[3];
            }
            break;

            case 'E':
            case 'e': {
              code = stats[4];
            }
            break;

            case 'F':
            case 'f': {
              code = stats[5];
            }
            break;

            case 'G':
            case 'g': {
              code = stats[6];
            }
            break;

            default:
            break;
          }

          result = result.substring(0, pos) + code + result.substring(pos + 3);

          pos = result.indexOf("\\%");
        }
      }
    }

    if (result != null && !result.equals("")) {
      // A backslash-brace block {first|second} keeps the first alternative for player 0 and the
      // second for player 1, so "\{he|she}" becomes "he" for player 0.
      int pos = result.indexOf("\\{");

      while (pos != -1) {
        int bar = result.indexOf('|', pos + 2);
        int close = result.indexOf('}', bar + 1);
        if (Actor.playerIndex == 0) {
          result = result.substring(0, pos) + result.substring(pos + 2, bar) + result.substring(close + 1);
        } else {
          result = result.substring(0, pos) + result.substring(bar + 1, close) + result.substring(close + 1);
        }

        pos = result.indexOf("\\{");
      }

      int pos2 = result.indexOf("%");
      if (pos2 == -1) {
        return result;
      }

      // %l becomes the player's name for player 0 and string 560 for player 1; %b becomes string
      // 559 for player 0 and the name for player 1. The search resumes after the percent sign, so
      // any other % pair is left as it is.
      while (pos2 != -1) {
        if (result.charAt(pos2 + 1) == 'l') {
          if (Actor.playerIndex == 0) {
            result = result.substring(0, pos2) + playerName + result.substring(pos2 + 2);
          } else {
            result = result.substring(0, pos2) + Bytes.getString(560) + result.substring(pos2 + 2);
          }
        } else if (result.charAt(pos2 + 1) == 'b') {
          if (Actor.playerIndex == 0) {
            result = result.substring(0, pos2) + Bytes.getString(559) + result.substring(pos2 + 2);
          } else {
            result = result.substring(0, pos2) + playerName + result.substring(pos2 + 2);
          }
        }

        pos2 = result.indexOf("%", pos2 + 1);
      }

      return result;
    }

    return result;
  }

  public static final String stripBracketTags(final Font font, final String str) {
    String result = str;

    if (result != null && !result.equals("")) {
      int pos = result.indexOf("\\[");

      // Tags are stripped only when the font gives a positive offset for the replacement
      // character; otherwise the text is returned unchanged.
      int shift = Bytes.scaleChannel(font.charOffset('\ufffd'));
      if (pos != -1 && shift > 0) {
        while (pos != -1) {
          int first  = result.indexOf('|', pos + 2);
          int second = result.indexOf('|', first + 1);
          int close  = result.indexOf(']', second + 1);

          // The three fields must be integers, because Integer.parseInt throws
          // NumberFormatException on anything else; the parsed values are not used. Each
          // backslash-bracket [a|b|c] tag is removed whole, so "Hi\[1|2|3] there" becomes "Hi
          // there".
          Integer.parseInt(result.substring(pos + 2, first));
          Integer.parseInt(result.substring(first + 1, second));
          Integer.parseInt(result.substring(second + 1, close));

          result = result.substring(0, pos) + result.substring(close + 1);

          pos = result.indexOf("\\[");
        }
        return result;
      }
      return result;
    }

    return result;
  }

  /**
   * Pages through five chapter texts and uses the shared step field as the page index 0 to 4. That
   * is the same field updateState advances.
   */
  public static void runChapterMenu(final int event) {
    if (event == 0) {
      setMenuLabels(-4, -1, false);

      setListPosition(-1, 0);

      if (screenId != 12) {
        clearBackground();
      }

      step        = 0;
      fadeDir     = 1;
      fadeTimer   = 0L;
      needsRedraw = true;
      fullRedraw  = true;
      redrawAll   = true;
    }

    if (event == 1) {
      int key;
      // Key 19 starts a type 4 transition back to screenId. Keys 12 and 4 page forward and keys 10
      // and 3 page back, clamped to 0 to 4, with a sound only when the page actually changes.
      if ((key = Bytes.pollKey()) == 19) {
        transitionType = 4;
        nextScreen     = screenId;

        playSound(8);
      } else if (key != 12 && key != 4) {
        if (key == 10 || key == 3) {
          if (--step < 0) {
            step = 0;
          } else {
            playSound(8);
          }

          needsRedraw = true;
        }
      } else {
        if (++step >= 5) {
          step = 4;
        } else {
          playSound(8);
        }

        needsRedraw = true;
      }

      updateFade(true);
    }

    if (event == 2 && (needsRedraw || Bytes.inputPressed)) {
      if (Bytes.inputPressed && screenId != 12) {
        clearBackground();
      }

      if (screenId == 12 && (redrawAll || needsRedraw)) {
        GameLogic.render();
      }

      if (!hideText) {
        final int centerX = Bytes.screenWidth() >> 1;
        final int centerY = (Bytes.screenHeight() >> 1) - 15;

        // A full redraw clips to the whole screen. Otherwise the clip covers only the panel
        // region, from the cursor's top offset down 110 pixels.
        if (redrawAll) {
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        } else {
          int outWidth = menus[0].getSprite().measureWidth(17);
          Bytes.setClip((Bytes.screenWidth() - outWidth) / 2 - 2, centerY + getCursorOffsetTop() - 5, outWidth + 4, 110);
        }

        drawPanelAt(centerX, centerY);

        drawText(3, 0, Bytes.getString(69).toUpperCase(), centerX, centerY + getCursorOffsetTop() + 3, 3);
        // Page text is string 913 + step, so page 2 shows string 915, wrapped to 78 by
        // formatMessage.
        chapterText = Bytes.getString(913 + step);
        chapterText = GameLogic.formatMessage(sprites[2], chapterText, 78);

        Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());

        int width = sprites[2].getWidth();
        // Line height is set to 8 only for this text and then restored to the value getWidth
        // returned before.
        sprites[2].setLineHeight(8);
        drawText(2, 0, chapterText, centerX - 39, centerY + getOffsetBottom() - 30, 20);
        sprites[2].setLineHeight(width);

        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());

        // The page counter and the arrows are drawn only when no transition, fade or state change
        // is pending: frame 41 when a previous page exists and frame 40 when a next page does.
        if (transitionType == 0 && fadeDir == 0 && !stateChanged) {
          drawText(2, 0, (step + 1) + "/" + 5, centerX, centerY + getOffsetBottom() + 44, 17);

          if (step > 0) {
            menus[14].getSprite().drawFrame(Bytes.graphics, 41, 0, centerX - 39, centerY + getOffsetBottom() + 48, 0);
          }

          if (4 > step) {
            menus[14].getSprite().drawFrame(Bytes.graphics, 40, 0, centerX + 39, centerY + getOffsetBottom() + 48, 0);
          }
        }
      }

      needsRedraw = false;
    }

    if (event == 4) {
      GameLogic.applyPendingState();
      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      clearBackground();
      needsRedraw = true;
      redrawAll   = true;
    }
  }

  /**
   * Shows a scrollable overview of tile layer 0 in a 115 by 100 window at (7, 23). Each tile
   * becomes a mapScale-sized block, and markers, labels and party points are drawn over it.
   */
  public static void runMapScreen(final int event) {
    if (event == 0) {
      mapAnim = 0;

      if (tutorialActive) {
        setMenuLabels(-1, -1, false);
      } else {
        setMenuLabels(-1, -6, false);
      }

      needsRedraw = true;

      // The map size starts as layer 0's size and shrinks to the bounds of any event with
      // params[10] set, converted from pixels to tiles by dividing by 9.
      mapWidth  = Menu.getWidthTiles(0);
      mapHeight = Menu.getHeightTiles(0);
      for (int i = 0; i < events.length; i++) {
        if (events[i].params[10] == 1) {
          mapWidth  = Bytes.min(mapWidth, events[i].params[8] / 9);
          mapHeight = Bytes.min(mapHeight, events[i].params[9] / 9);
        }
      }

      // A map that fits in the window's 100 pixels of height is pinned at scroll 0. A taller one
      // centres on the player and is clamped to 0 to mapHeight * mapScale - 100: 30 rows at scale
      // 4 is 120 pixels, so the scroll goes up to 20.
      if (mapHeight * mapScale < 100) {
        mapScrollY = 0;
        mapFitsY   = true;
      } else {
        mapScrollY = 0 > (Bytes.fromFixed(player.y) - (Bytes.screenHeight() >> 1)) / 9 ? 0 : (Bytes.fromFixed(player.y) - (Bytes.screenHeight() >> 1)) / 9;
        mapFitsY   = false;
      }

      if (mapScrollY > mapHeight * mapScale - 100) {
        mapScrollY = 0 > mapHeight * mapScale - 100 ? 0 : mapHeight * mapScale - 100;
      }

      if (mapWidth * mapScale < 115) {
        mapScrollX = 0;
        mapFitsX   = true;
      } else {
        mapFitsX   = false;
        mapScrollX = 0 > (Bytes.fromFixed(player.x) - (Bytes.screenWidth() >> 1)) / 9 ? 0 : (Bytes.fromFixed(player.x) - (Bytes.screenWidth() >> 1)) / 9;
      }

      if (mapScrollX > mapWidth * mapScale - 115) {
        mapScrollX = 0 > mapWidth * mapScale - 115 ? 0 : mapWidth * mapScale - 115;
      }
    }

    if (event == 1) {
      if (tutorialActive) {
        // During the tutorial the scroll position comes from the tutorialSteps table rather than
        // from keys.
        mapScrollX = tutorialSteps[tutorialStep][0];
        mapScrollY = tutorialSteps[tutorialStep][1];
      }

      int key = Bytes.getKeyHeld();
      int released = Bytes.getKeyReleased();

      if (tutorialActive) {
        // Next tutorial step
        if (key == 11 || key == 5 || (tutorialStep == 8 && Bytes.pollKey() == 19)) {
          if (++tutorialStep > 8) {
            tutorialStep = 8;

            Bytes.playSfx();
            setState(15);
            mapOpen = false;
          } else if (tutorialStep != 8 && tutorialStep == 9 && markersHidden) {
            tutorialStep += 3;
            setMenuLabels(-4, -1, false);
          }
        }
      } else {
        // Scroll the map
        if (released == 12 || released == 4) {
          // Scrolling moves 175 * frameDelta >> 10 pixels per update, so a frameDelta of 60 moves
          // 10 pixels. It is clamped to the scrollable range and reset to 0 on any axis that fits.
          if ((mapScrollX += 175 * Bytes.frameDelta >> 10) > mapWidth * mapScale - 115) {
            mapScrollX = mapWidth * mapScale - 115;
          }
        } else if (released == 10 || released == 3) {
          if ((mapScrollX -= 175 * Bytes.frameDelta >> 10) < 0) {
            mapScrollX = 0;
          }
        } else if (released == 14 || released == 2) {
          if ((mapScrollY += 175 * Bytes.frameDelta >> 10) > mapHeight * mapScale - 100) {
            mapScrollY = mapHeight * mapScale - 100;
          }
        } else if (released == 8 || released == 1) {
          if ((mapScrollY -= 175 * Bytes.frameDelta >> 10) < 0) {
            mapScrollY = 0;
          }
        }

        if (mapFitsX) {
          mapScrollX = 0;
        }
        if (mapFitsY) {
          mapScrollY = 0;
        }

        if (key == 18) {
          setState(15);
          mapOpen = false;
        }
      }
      menus[21].update(Bytes.frameDelta);
      needsRedraw = false;
    }

    if (event == 2) {
      // The first five draw calls always redraw, so the map repaints over several frames after
      // opening.
      if (mapAnim < 5) {
        needsRedraw = true;
        mapAnim++;
      }

      if (needsRedraw || Bytes.inputPressed) {
        GameLogic.render();
        needsRedraw = false;
      }

      int startX = 7;
      int startY = 23;

      // A map that fits is centred in the window: 20 columns at scale 4 gives a start x of 7 +
      // (115 - 80) / 2 = 24.
      if (mapFitsX) {
        startX = 7 + (115 - mapWidth * mapScale >> 1);
      }

      if (mapFitsY) {
        startY = 23 + (100 - mapHeight * mapScale >> 1);
      }

      Bytes.setClip(7, 23, 115, 100);

      sprites[3].drawText(Bytes.graphics, Bytes.getString(785).toUpperCase(), Bytes.screenWidth() >> 1, startY - 20, 17);

      Bytes.setPaint(0);
      Bytes.fillRect(7, 23, 115, 100);

      int color = -1;
      // Only visible tiles are drawn. With scroll 10 and scale 4, rows start at 2 and end at 2 +
      // 25 + 1 = 28, capped at mapHeight; the extra row is added only when the map is larger than
      // the window.
      int firstRow = 0 > mapScrollY / mapScale ? 0 : mapScrollY / mapScale;
      int lastRow = mapScrollY / mapScale + 100 / mapScale + (mapFitsY ? 0 : 1) < mapHeight ? mapScrollY / mapScale + 100 / mapScale + (mapFitsY ? 0 : 1) : mapHeight;
      int firstCol = 0 > mapScrollX / mapScale ? 0 : mapScrollX / mapScale;
      int lastCol = mapScrollX / mapScale + 115 / mapScale + (mapFitsX ? 0 : 1) < mapWidth ? mapScrollX / mapScale + 115 / mapScale + (mapFitsX ? 0 : 1) : mapWidth;

      // Fill runs of tiles with the same color
      for (int row = firstRow; row < lastRow; row++) {
        int runColor = -1;
        int runStart = firstCol;
        int runEnd = lastCol;

        for (int col = runStart; col < runEnd; col++) {
          int tile;
          // Tile values of 255 and up are drawn as tile 0. A tile's colour is tileColors at the
          // palette index tileImage gives for it.
          if ((tile = Menu.tileAt(0, col, row)) >= 255) {
            tile = 0;
          }
          int paletteIdx = tileImage.paletteIndex(tile, 0);
          color = tileColors[paletteIdx];

          // Neighbouring tiles of the same colour are merged into one rectangle per run. Colours
          // A, A, B give a two-tile rectangle at the change, and the last run is filled after the
          // loop.
          if (runColor == -1) {
            runColor = color;
          } else if (color != runColor) {
            int length = col - runStart;
            Bytes.setPaint(runColor);
            Bytes.fillRect(startX + runStart * mapScale - mapScrollX, startY + row * mapScale - mapScrollY, mapScale * length, mapScale);
            runColor = color;
            runStart = col;
          }
        }

        if (color == runColor) {
          int length = runEnd - runStart;
          Bytes.setPaint(runColor);
          Bytes.fillRect(startX + runStart * mapScale - mapScrollX, startY + row * mapScale - mapScrollY, mapScale * length, mapScale);
        }
      }

      Actor ld = Actor.actorLists[1];
      while (ld != null) {
        // Only visible actors whose fixed-point position lies inside the layer's pixel bounds are
        // considered. Ids 10271 and 10270 are layer records 271 and 270 after loadEntities'
        // offset, hidden once stats[11] passes 0 and 1 respectively.
        if (ld.x >= 0 && ld.y >= 0 && Bytes.fromFixed(ld.x) <= Menu.getWidthTiles(0) * 9 && Bytes.fromFixed(ld.y) <= Menu.getHeightTiles(0) * 9 && !ld.hidden) {
          if (ld.id == 10271 && stats[11] > 0) {
            ld = ld.nextActor;
            continue;
          }
          if (ld.id == 10270 && stats[11] > 1) {
            ld = ld.nextActor;
            continue;
          }
          if (ld.type != 4 && ld.type != 15 && ld.type != 23) {
            ld = ld.nextActor;
            continue;
          }

          // Pixel positions scale by mapScale / 9: an actor at x 90 at scale 4 lands 40 pixels
          // from startX.
          int ix = startX + Bytes.fromFixed(ld.x) * mapScale / 9;
          int iy = startY + Bytes.fromFixed(ld.y) * mapScale / 9;

          if (ld.type == 15) {
            sprites[9].draw(Bytes.graphics, 55, ix - mapScrollX, iy - mapScrollY - 8, 0);
          } else if (ld.type == 4) {
            if (ld.params[17] == 1 && !markersHidden && (!tutorialActive || tutorialStep > 9)) {
              sprites[9].draw(Bytes.graphics, 53, ix - mapScrollX, iy - mapScrollY, 0);
            }
          } else if (ld.type == 23 && !tutorialActive) {
            drawText(3, 1, Bytes.getString(ld.params[0]).toUpperCase(), ix - mapScrollX, iy - mapScrollY, 3);
          }
          ld = ld.nextActor;
          continue;
        }

        ld = ld.nextActor;
      }

      // Party members on the map
      if (!markersHidden) {
        // Each member row has five points, gated by columns 2, 6, 9, 12 and 15 with coordinates at
        // 18 + 2j and 19 + 2j; for j = 3 the gate is column 12 and the coordinates are 24 and 25.
        // For the other members, the gate is read from the active member's row.
        for (int i = 0; i < 3; i++) {
          if (i != activeMember && members[i][0] > 0) {
            for (int j = 0; j < 5; j++) {
              int slot = 2;
              if (j > 0) {
                slot = 6 + 3 * (j - 1);
              }
              if (members[activeMember][slot] > 0) {
                int px = startX + members[i][18 + (j << 1)] * mapScale / 9;
                int py = startY + members[i][18 + (j << 1) + 1] * mapScale / 9;

                sprites[9].draw(Bytes.graphics, 47, px - mapScrollX, py - mapScrollY, 0);
              }
            }
          }
        }

        if (activeMember >= 0 && (!tutorialActive || tutorialStep > 8)) {
          for (int i = 0; i < 5; i++) {
            int slot = 2;
            if (i > 0) {
              slot = 6 + 3 * (i - 1);
            }
            if (members[activeMember][slot] > 0) {
              int px = startX + members[activeMember][18 + (i << 1)] * mapScale / 9;
              int py = startY + members[activeMember][18 + (i << 1) + 1] * mapScale / 9;
              menus[21].setPosition(px - mapScrollX, py - mapScrollY);
              menus[21].draw();
            }
          }
        }
      }

      // The clip goes back to a fixed 128 by 160 area before the frame, the map name string (1109
      // + mapId - 1) and the scroll arrows are drawn.
      Bytes.setClip(0, 0, 128, 160);

      sprites[9].draw(Bytes.graphics, 52, 64, 80, 0);

      drawText(3, 0, Bytes.getString(1109 + mapId - 1).toUpperCase(), Bytes.screenWidth() >> 1, 171, 3);

      if (!tutorialActive) {
        if (mapScrollX > 0) {
          sprites[9].drawFrame(Bytes.graphics, 35, 0, 10, 80, 0);
        }
        if (mapScrollX < mapWidth * mapScale - 115) {
          sprites[9].drawFrame(Bytes.graphics, 31, 0, 119, 80, 0);
        }
        if (mapScrollY > 0) {
          sprites[9].drawFrame(Bytes.graphics, 29, 0, Bytes.screenWidth() >> 1, 31, 0);
        }
        if (mapScrollY < mapHeight * mapScale - 100) {
          sprites[9].drawFrame(Bytes.graphics, 33, 0, Bytes.screenWidth() >> 1, 116, 0);
        }
      }

      needsRedraw = false;

      if (tutorialActive) {
        GameLogic.showTooltip(1024 + tutorialStep, tutorialSteps[tutorialStep][2], tutorialSteps[tutorialStep][3], tutorialSteps[tutorialStep][4] == 1, tutorialSteps[tutorialStep][5] == 1, tutorialSteps[tutorialStep][6]);

        // Bit 0x100 of the clock flips every 256 ms, which switches the tutorial icon between
        // frames 40 and 41.
        sprites[9].draw(Bytes.graphics, (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41, 123, 136, 0);
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
    }
  }

  /**
   * Lists the worlds. Worlds past the current progress are marked as not selectable, and a
   * confirmed choice sets worldId, the replay slot and the category, then starts phase 1 loading.
   */
  public static void runWorldSelect(final int event) {
    if (event == 0) {
      setupList(-1, worldMenuItems, 5);

      setMenuLabels(-4, -3, false);

      clearBackground();
      fadeDir     = 1;
      fadeTimer   = 0L;
      needsRedraw = true;
      redrawAll   = true;

      // Hide the worlds that are not reached yet
      entries: {
        // The cases fall through, so worldChoice k marks every world entry from choice k to choice
        // 10; worldChoice 8 marks 162, 163 and 164. Choice 11 marks nothing, and any other value
        // jumps out of the labelled block and also skips the bonus check for 165.
        if (!worldsLocked) {
          switch (worldChoice) {
            case 0:
              hideListItem(155, false);
            case 1:
              hideListItem(156, false);
            case 2:
              hideListItem(166, false);
            case 3:
              hideListItem(157, false);
            case 4:
              hideListItem(158, false);
            case 5:
              hideListItem(159, false);
            case 6:
              hideListItem(160, false);
            case 7:
              hideListItem(161, false);
            case 8:
              hideListItem(162, false);
            case 9:
              hideListItem(163, false);
            case 10:
              hideListItem(164, false);
              break;
            case 11:
              break;
            default:
              break entries;
          }

          if (!bonusLocked) {
            hideListItem(165, false);
          }
        }
      }

      // Entry 166 is removed only if it still reads plain 166. When worldChoice is 2 or less it
      // has already been marked above, no longer matches, and stays in the list as a locked entry.
      hideListItem(166, true);
    }

    if (event == 1) {
      handleInput();

      int key = Bytes.pollKey();

      if ((itemFlags[listIndex] & 0x20000000) != 0x20000000) {
        setMenuLabels(-4, -3, false);
      } else {
        setMenuLabels(-4, -1, false);
      }

      // Locked entries change the left label to -1 and ignore confirm. Each item sets the world,
      // and replay items also set the slot: 158, for example, picks world 12 replaying slot 1.
      if ((itemFlags[listIndex] & 0x20000000) != 0x20000000 && (key == 18 || key == 5 || key == 11)) {
        startProgress = 0;
        replayWorld   = false;
        savedProgress = 0;

        switch (itemFlags[listIndex] & 0xFFFFFFF) {
          case 155: {
            worldChoice = 0;
            worldId     = 11;
            replayWorld = false;
          }
          break;

          case 156: {
            worldChoice = 1;
            worldId     = 11;
            replayWorld = true;
            worldSlot   = 0;
          }
          break;

          case 157: {
            worldChoice = 3;
            worldId     = 12;
            replayWorld = false;
          }
          break;

          case 158: {
            worldChoice = 4;
            worldId     = 12;
            replayWorld = true;
            worldSlot   = 1;
          }
          break;

          case 159: {
            worldChoice   = 5;
            startProgress = levelData[1][3];
            worldId       = 13;
            replayWorld   = false;
          }
          break;

          case 160: {
            worldChoice = 6;
            worldId     = 13;
            replayWorld = true;
            worldSlot   = 2;
          }
          break;

          case 161: {
            worldChoice   = 7;
            startProgress = levelData[2][3];
            worldId       = 14;
            replayWorld   = false;
          }
          break;

          case 162: {
            worldChoice = 8;
            worldId     = 14;
            replayWorld = true;
            worldSlot   = 3;
          }
          break;

          case 163: {
            worldChoice   = 9;
            startProgress = levelData[3][3];
            worldId       = 15;
            replayWorld   = false;
          }
          break;

          case 164: {
            worldChoice = 10;
            worldId     = 15;
            replayWorld = true;
            worldSlot   = 4;
          }
          break;

          case 165: {
            worldChoice   = 11;
            startProgress = levelData[4][3];
            worldId       = 16;
            replayWorld   = false;
          }
          break;

          case 166: {
            worldChoice   = 2;
            worldId       = 17;
            replayWorld   = false;
            startProgress = levelData[0][3];
          }
          break;

          default:
          break;
        }

        selectedCategory = worldChoice;

        // A replay takes its theme (if one is stored), resume state and saved progress from the
        // slot's levelData columns 8, 9 and 3. loadLevel reads savedProgress to decide whether to
        // keep this themeId.
        if (replayWorld) {
          if (levelData[worldSlot][8] != -1) {
            themeId = levelData[worldSlot][8];
          }

          resumeState = levelData[worldSlot][9];

          savedProgress = levelData[worldSlot][3];
        }

        // Type 1 makes updateFade call setState(4) when the fade-out ends. Setting phase to 1
        // beforehand selects the level-entry sequence in updateState.
        transitionType = 1;
        nextScreen     = 15;
        phase          = 1;

        // A name whose first byte is 0 is replaced with the default name for the chosen character,
        // 560 or 559, and selectedTile takes that character's portrait animation.
        final byte[] nameBytes = playerName.getBytes();
        if (Actor.playerIndex == 0) {
          selectedTile = portraitA.getAnimation();
          if (nameBytes[0] == 0) {
            playerName = Bytes.getString(560);
          }
        } else if (Actor.playerIndex == 1) {
          selectedTile = portraitB.getAnimation();
          if (nameBytes[0] == 0) {
            playerName = Bytes.getString(559);
          }
        }
      } else if (key == 19) {
        transitionType = 4;
        nextScreen     = 6;
      }
      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        if (Bytes.inputPressed) {
          clearBackground();
          redrawAll = true;
        }

        if (!hideText) {
          int centerX = Bytes.screenWidth() >> 1;
          int centerY = (Bytes.screenHeight() >> 1) - 15;

          if (redrawAll) {
            Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
            clearBackground();
          } else {
            // On partial redraws, only the label strip at the bottom and the list area under the
            // panel are cleared and redrawn.
            int barHeight = sprites[9].measureHeight(45) + 4;
            Bytes.setClip(0, Bytes.screenHeight() - barHeight, Bytes.screenWidth(), barHeight);
            clearBackground();

            int outWidth = menus[11].getSprite().measureWidth(2);
            int outHeight = menus[11].getSprite().measureHeight(2);

            Bytes.setClip((Bytes.screenWidth() - outWidth) / 2 - 2, centerY + getCursorOffsetTop() + 5, outWidth + 4, outHeight * 5 + 30);
          }

          drawPanelAt(centerX, centerY);

          if (fadeDir == 0) {
            redrawAll = false;
          }

          drawText(3, 0, Bytes.getString(74).toUpperCase(), centerX, centerY + getCursorOffsetTop() + 3, 3);
          Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
          drawHighlight(centerY + getOffsetBottom(), 1);
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        }

        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      clearBackground();
      needsRedraw = true;
      redrawAll   = true;
    }
  }

  /**
   * Character choice and name entry. The list picks the character; confirm starts editing the
   * name, and a name of two or more characters starts phase 1 loading.
   */
  public static void runNameEntry(final int event) {
    if (event == 0) {
      setupListWithMode(-1, characterMenuItems, 9, 0);
      setMenuLabels(-4, -3, false);

      clearBackground();

      fadeDir     = 1;
      fadeTimer   = 0L;
      needsRedraw = true;
      phase       = 5;
      Actor.playerIndex = 0;

      portraitMood    = 3;
      dialogQueue     = 0;
      editingName     = false;
      nameHighlighted = true;

      inputChar  = -1;
      cursorChar = -1;
      if (Actor.playerIndex == 0) {
        playerName = Bytes.getString(560);
      } else {
        playerName = Bytes.getString(559);
      }

      menus[13].setValue(1, -1);
      menus[13].setPosition((Bytes.screenWidth() >> 1) - 24, 76);
      menus[13].sprite.setFrame(7);
      menus[12].setValue(1, -1);
      menus[12].setPosition((Bytes.screenWidth() >> 1) + 24, 76);
      menus[12].sprite.setFrame(3);
      menus[14].setValue(42, -1);
      menus[14].setPosition((Bytes.screenWidth() >> 1) - 24, 51);
      dialogMode = 1;
      menus[4].setValue(portraitAnims[portraitMood][Actor.playerIndex == 0 ? 1 : 0], 1);
      promptText = Bytes.getString(1119);

      textLeft  = 3;
      nameX     = 3;
      textWidth = 117;
      sprites[2].setFrame(0);
      // The prompt is laid out and copied into textBuffer. Pages are ceil(textBuffer[0] /
      // linesPerPage), with linesPerPage = 33 / (height + width): 5 with 2 per page gives (5 - 1)
      // / 2 + 1 = 3.
      layoutText(sprites[2], promptText, 117, 33);
      Bytes.copyArray(Font.glyphTable, 0, textBuffer, 0, 500);
      linesPerPage = 33 / (sprites[2].getHeight() + sprites[2].getWidth());
      pageCount    = (textBuffer[0] - 1) / linesPerPage + 1;
      page         = 0;

      GameLogic.enterStage(true, previewMode);

      nameDirty = false;
    }

    if (event == 3) {
      editingName = false;
      nameDirty   = false;
    }

    if (event == 1) {
      menus[13].update(Bytes.frameDelta);
      menus[12].update(Bytes.frameDelta);
      menus[14].update(Bytes.frameDelta);

      // The left label follows the name length while editing: -1 when empty, -6 with only one
      // character, -3 otherwise.
      if (!editingName) {
        handleInput();
      } else if (playerName.length() == 0) {
        setMenuLabels(-4, -1, false);
      } else if (playerName.length() == 1 && cursorChar == -1) {
        setMenuLabels(-6, -1, false);
      } else {
        setMenuLabels(-6, -3, false);
      }

      int key;
      if ((key = Bytes.pollKey()) != -1) {
        needsRedraw = true;
      }

      // A change of list selection switches the character, moves the marker menu to that portrait,
      // lays out the character's prompt again and resets the name to that character's default.
      if (listIndex != lastListIndex) {
        lastListIndex = listIndex;

        if ((itemFlags[listIndex] & 0xFFFFFFF) == 0) {
          Actor.playerIndex = 0;
          menus[14].setPosition((Bytes.screenWidth() >> 1) - 24, 51);

          promptText = Bytes.getString(1119);
          layoutText(sprites[2], promptText, 117, 33);
          Bytes.copyArray(Font.glyphTable, 0, textBuffer, 0, 500);
          linesPerPage = 33 / (sprites[2].getHeight() + sprites[2].getWidth());
          pageCount    = (textBuffer[0] - 1) / linesPerPage + 1;
          page         = 0;
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 1) {
          Actor.playerIndex = 1;
          menus[14].setPosition((Bytes.screenWidth() >> 1) + 24, 51);

          promptText = Bytes.getString(1120);
          layoutText(sprites[2], promptText, 117, 33);
          Bytes.copyArray(Font.glyphTable, 0, textBuffer, 0, 500);
          linesPerPage = 33 / (sprites[2].getHeight() + sprites[2].getWidth());
          pageCount    = (textBuffer[0] - 1) / linesPerPage + 1;
          page         = 0;
        }

        menus[4].setValue(portraitAnims[portraitMood][Actor.playerIndex == 0 ? 1 : 0], 1);
        if (Actor.playerIndex == 0) {
          playerName = Bytes.getString(560);
        } else {
          playerName = Bytes.getString(559);
        }
      } else if (key != 18 && key != 5 && key != 11) {
        if (key == 19) {
          // Backing out of an empty name restores the default name and leaves editing. Outside
          // editing, back goes to screen 6 only while phase is still 5.
          if (editingName) {
            if (playerName.length() == 0) {
              setMenuLabels(-4, -3, false);
              if (Actor.playerIndex == 0) {
                playerName = Bytes.getString(560);
              } else {
                playerName = Bytes.getString(559);
              }

              editingName     = false;
              nameHighlighted = true;
              inputChar       = -1;
              cursorChar      = -1;
              lastListIndex   = -1;
            }
          } else if (phase == 5) {
            transitionType = 4;
            nextScreen     = 6;
          }
        }
      } else if (editingName && key != 11) {
        // A pending cursor character is committed by setting inputChar to 801 before the length
        // check, so the committed character counts towards the minimum of two.
        if (cursorChar != -1 && playerName.length() == 1) {
          inputChar = 801;
          GameLogic.handleTextInput();
        }

        if (playerName.length() >= 2) {
          if (cursorChar != -1) {
            inputChar = 801;
            GameLogic.handleTextInput();
          }

          editingName    = false;
          transitionType = 1;
          nextScreen     = 15;
          phase          = 1;

          if (Actor.playerIndex == 0) {
            selectedTile = portraitA.getAnimation();
          } else if (Actor.playerIndex == 1) {
            selectedTile = portraitB.getAnimation();
          }
        }
      } else if (!editingName) {
        // The first confirm with inputState 0 starts editing, with the name between the
        // backslash-caret markers in the prompt. Otherwise inputState is cleared and the call
        // returns without editing.
        if (inputState == 0) {
          editingName = true;
          if (Actor.playerIndex == 0) {
            playerName = Bytes.getString(560);
          } else {
            playerName = Bytes.getString(559);
          }
          promptText = Bytes.getString(1721) + "\\^" + playerName + "\\^";
          layoutText(sprites[2], promptText, 117, 33);
          Bytes.copyArray(Font.glyphTable, 0, textBuffer, 0, 500);
          linesPerPage = 33 / (sprites[2].getHeight() + sprites[2].getWidth());
          pageCount    = (textBuffer[0] - 1) / linesPerPage + 1;
          page         = 0;
          return;
        }
        inputState = 0;
        return;
      }

      if (editingName) {
        GameLogic.handleTextInput();
        needsRedraw = true;
      }

      GameLogic.handleSelection(Actor.playerIndex == 0 ? 1 : 0);

      updateFade(true);
    }

    if (event == 2 && (needsRedraw || Bytes.inputPressed)) {
      if (Bytes.inputPressed) {
        clearBackground();
      }

      if (!hideText) {
        int centerX = Bytes.screenWidth() >> 1;
        int centerY = (Bytes.screenHeight() >> 2) - 3;

        // While editing, unless the whole screen is marked dirty, only the area from y 135 down is
        // redrawn.
        if (editingName && !nameDirty) {
          Bytes.setClip(0, 135, Bytes.screenWidth(), Bytes.screenHeight() - 135);
        } else {
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        }

        drawPanelAt(centerX, centerY);

        drawText(3, 0, Bytes.getString(154).toUpperCase(), centerX, centerY + getCursorOffsetTop(), 3);
        menus[13].draw();
        menus[12].draw();
        menus[14].draw();

        if ((characterMenuItems[1] & 0x80000000) == Integer.MIN_VALUE) {
          sprites[9].draw(Bytes.graphics, 102, (Bytes.screenWidth() >> 1) + 24, 51, 0);
        }

        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());

        sprites[2].setFrame(0);

        GameLogic.drawDialog(Actor.playerIndex == 0 ? 7 : 0, menus[17], 0, Actor.playerIndex == 0 ? 15 : 4, Actor.playerIndex == 0 ? 1 : 0);

        if (editingName) {
          String label = Bytes.getString(1721);
          if (nameHighlighted) {
            label = label + "\\^";
          }
          String result = label + playerName;
          if (nameHighlighted) {
            result = result + "\\^";
          }

          if (!nameHighlighted && inputState != 0) {
            drawText(2, 0, result, nameX, 134, 6);
          }

          // Blinking cursor
          if ((System.currentTimeMillis() & 0x100L) != 0L && (!nameHighlighted || inputState == 0)
              && playerName.length() + (cursorChar == -1 ? 0 : 1) < 8) {
            int c = cursorChar;

            if (playerName.length() > 0 && c != -1) {
              c += 32;
            }

            if (c != -1) {
              result = result + "\\^" + (char) c + "\\^";
            }

            measureText(sprites[2], result);

            final int off = Font.charWidth();
            Bytes.setPaint(0);
            Bytes.fillRect(nameX + off, 138, 6, 2);
          }
        }

        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      }

      if (portraitMood == 2 && listIndex == lastListIndex) {
        needsRedraw = false;
      }
    }

    if (event == 4) {
      clearBackground();
      needsRedraw = true;
      nameDirty   = true;
      GameLogic.applyPendingState();
    }
  }

  /**
   * The in-level pause menu. It saves and restores the map cursor around the screen, lets the
   * player switch category, and sends each item to its screen; prompt 97 answered with 1 tears the
   * level down through phase 2.
   */
  public static void runItemMenu(final int event) {
    if (event == 0) {
      savedPositions[5] = 0;

      setupList(-1, pauseMenuItems, 9);
      Bytes.playSfx();
      fadeDir      = 1;
      fadeTimer    = 0L;
      needsRedraw  = true;
      redrawAll    = true;
      itemSelected = false;
      savedCursorX    = cursorX;
      savedCursorY    = cursorY;
      savedCursorPage = cursorPage;

      if (screenId == 15) {
        itemMenuDirty = false;
      }

      categoryIndex = 0;
      setMenuLabels(-4, -3, false);
    }

    if (event == 3) {
      cursorX    = savedCursorX;
      cursorY    = savedCursorY;
      cursorPage = savedCursorPage;
      restoreCursor = true;
      savedPositions[4] = listIndex;
    }

    if (event == 1) {
      if (promptAnswered) {
        promptAnswered = false;
        fadeTimer = 0L;
        fadeDir = 1;

        // Phase 2 with state 4 returns to the menus through updateState, and nextScreen 6 is set
        // for afterwards.
        if (promptId == 97 && promptResult == 1) {
          phase = 2;
          nextScreen = 6;
          setState(4);
          return;
        }
      } else {
        handleInput();

        // Choosing a category rebuilds the list with 5 rows for that category and stops the fade
        // without a transition.
        if (selectedList == categoryList) {
          savedPositions[5] = listIndex;
          categoryIndex     = listIndex;
          setMenuLabels(-4, -3, false);
          setupList(-1, pauseMenuItems, 5);
          fadeDir = 0;
          fadeTimer = 0L;
          needsRedraw = true;
          return;
        }

        updateFade(true);

        int key;

        if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
          if (key == 19) {
            needsRedraw = true;
            if (tutorialActive && tutorialStep >= 2) {
              Bytes.playSfx();
              setState(21);
            } else {
              setState(15);
            }
            itemMenuOpen = false;
          }
        } else {
          needsRedraw = true;
          // Item 95 resumes play: state 21 once tutorial step 2 is reached, state 15 otherwise.
          // Items 68, 69, 60 and 73 go to screens 13, 23 and 24 (with subState 4 or 3), and
          // skipFade cuts their fade-out short.
          if ((itemFlags[listIndex] & 0xFFFFFFF) == 95) {
            if (tutorialActive && tutorialStep >= 2) {
              Bytes.playSfx();
              setState(21);
            } else {
              setState(15);
            }
            itemMenuOpen = false;
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 68) {
            transitionType = 4;
            nextScreen     = 13;
            skipFade       = true;
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 69) {
            transitionType = 4;
            nextScreen     = 23;
            skipFade       = true;
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 60) {
            transitionType = 4;
            nextScreen     = 24;
            subState       = 4;
            skipFade       = true;
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 73) {
            transitionType = 4;
            nextScreen     = 24;
            subState       = 3;
            skipFade       = true;
          }
        }
      }
    }

    if (event == 2 && (needsRedraw || Bytes.inputPressed)) {
      if (!redrawAll && !Bytes.inputPressed) {
        Bytes.setClip(0, 106, Bytes.screenWidth(), Bytes.screenHeight() - 106);
      } else {
        GameLogic.render();
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      }

      // The category picture is sprites[9] frame 128 + 2 * categoryIndex and the title is string
      // 1219 + categoryIndex; category 1 uses frame 130 and string 1220.
      sprites[9].draw(Bytes.graphics, 128 + (categoryIndex << 1), 64, 70, 0);

      drawText(3, 0, formatText(Bytes.getString(1219 + categoryIndex)).toUpperCase(), 64, 17, 3);

      redrawAll = false;

      String line;

      // The active member is listed first and the others below it, each line moving down by the
      // font height plus 4; a member whose name id is 0 or less shows just "-".
      if (activeMember >= 0) {
        line = "- " + formatText(Bytes.getString(members[activeMember][0]));
      } else {
        line = "-";
      }

      String wrapped = GameLogic.formatMessage(sprites[2], line, 78);
      drawText(2, 0, wrapped, 26, 33, 20);
      measureText(sprites[2], wrapped);
      int cury = 32 + (Font.charHeight() + 4);

      for (int i = 0; i < 3; i++) {
        if (i != activeMember) {
          String memberLine;

          if (members[i][0] > 0) {
            memberLine = "- " + formatText(Bytes.getString(members[i][0]));
          } else {
            memberLine = "-";
          }

          String memberWrapped = GameLogic.formatMessage(sprites[2], memberLine, 78);
          drawText(2, 0, memberWrapped, 26, cury + 1, 20);
          measureText(sprites[2], memberWrapped);
          cury += Font.charHeight() + 4;
        }
      }

      drawBar(124, 4, 8);
    }

    if (event == 4) {
      GameLogic.applyPendingState();
    }
  }

  /**
   * A yes/no screen for the option chosen by subState: 1 is sound, 2 vibration, 4 markers. The
   * stored list position reflects the current setting, and confirming returns to screen 13.
   */
  public static void runAudioOptions(final int event) {
    if (event == 0) {
      switch (subState) {
        case 1: {
          // Sound and vibration put index 0 on when enabled; markers do the reverse and select
          // index 1 when hidden.
          savedPositions[3] = soundOn ? 0 : 1;
        }
        break;

        case 2: {
          savedPositions[3] = vibrationOn ? 0 : 1;
        }
        break;

        case 4: {
          savedPositions[3] = markersHidden ? 1 : 0;
        }
        break;

        default:
        break;
      }

      setupList(3, yesNoItems, 9);

      setMenuLabels(-4, -3, false);
      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
    }

    if (event == 1) {
      int key;

      if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
        if (key == 19) {
          transitionType = 4;
          nextScreen     = 13;
        }
      } else {
        // Item 34 turns sound on or shows markers, and item 35 turns sound off after resetOptions
        // or hides markers. subState 2 has no action here. The settings are saved at once.
        if ((itemFlags[listIndex] & 0xFFFFFFF) == 34) {
          switch (subState) {
            case 1: {
              soundOn = true;
              GameLogic.saveSettings();
            }
            break;

            case 4: {
              markersHidden = false;
              GameLogic.saveSettings();
            }
            break;

            default:
            break;
          }
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 35) {
          switch (subState) {
            case 1: {
              resetOptions();
              soundOn = false;
              GameLogic.saveSettings();
            }
            break;

            case 4: {
              markersHidden = true;
              GameLogic.saveSettings();
            }
            break;

            default:
            break;
          }
        }

        transitionType = 4;
        nextScreen     = 13;
      }

      handleInput();
      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        GameLogic.render();

        final int centerX = Bytes.screenWidth() >> 1;
        final int centerY = Bytes.screenHeight() >> 1;

        drawPanelAt(centerX, centerY);

        String result = "";
        switch (subState) {
          case 1: {
            result = Bytes.getString(29);
          }
          break;

          case 4: {
            result = Bytes.getString(205);
          }
          break;

          default:
          break;
        }

        drawText(3, 0, result.toUpperCase(), centerX, centerY + getCursorOffsetTop(), 3);

        Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
        drawHighlight(centerY + getOffsetBottom(), 1);
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());

        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();

      switch (subState) {
        case 4: {
          listIndex = 0;
          lastListIndex = 0;
        }
        break;

        default:
        break;
      }
    }
  }

  /**
   * Lists the options without item 85 and sends item 29 or 205 to screen 14 with subState 1 or 4;
   * back returns to screen 12.
   */
  public static void runConfirmScreen(final int event) {
    if (event == 0) {
      setupList(-1, optionsMenuItems, 9);

      removeListItem(85, true);
      lastListIndex = listIndex;
      setMenuLabels(-4, -3, false);
      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
      fullRedraw = true;
    }

    if (event == 3) {
      savedPositions[2] = listIndex;
    }

    if (event == 1) {
      handleInput();

      int key;

      if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
        if (key == 19) {
          transitionType = 4;
          nextScreen     = 12;
        }
      } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 29) {
        transitionType = 4;
        nextScreen     = 14;
        subState       = 1;
      } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 205) {
        transitionType = 4;
        nextScreen     = 14;
        subState       = 4;
      }
      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        GameLogic.render();

        int centerX = Bytes.screenWidth() >> 1;
        int centerY = Bytes.screenHeight() >> 1;

        drawPanelAt(centerX, centerY);

        drawText(3, 0, Bytes.getString(68).toUpperCase(), centerX, centerY + getCursorOffsetTop(), 3);
        Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
        drawHighlight(centerY + getOffsetBottom(), 1);
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());

        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
    }
  }

  /**
   * The main menu. Entering resets the session flags, hides or relabels entries by save, slot and
   * licence state, and confirm either resumes the saved game, opens a confirmation, or goes to a
   * sub-screen.
   */
  public static void runMainMenu(final int event) {
    if (event == 0) {
      setupList(-1, mainMenuItems, 5);

      setMenuLabels(-1, -3, false);
      clearBackground();

      if (soundOn && musicId != 0) {
        GameLogic.playMusic(0, true);
      }

      idleTimer = 0;

      newGame    = true;
      newSession = true;

      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
      redrawAll = true;

      continueGame = false;
      previewMode  = false;
      replayWorld  = false;

      // Without a save, item 94 is removed; with one, the cursor starts on index 1.
      if (!hasSave) {
        removeListItem(94, true);
      } else {
        listIndex = 1;
        lastListIndex = 1;
      }

      // Slot type -1 removes item 63. Types 0, 1 and 2 replace it with values whose low 28 bits
      // are 63, 65 and 64, so it leads to the same screen under any of the three.
      switch (Tools.getSlotType()) {
        case -1: {
          removeListItem(63, true);
        }
        break;

        case 0: {
          replaceListItem(63, 1073741887);
        }
        break;

        case 1: {
          replaceListItem(63, 1073741889);
        }
        break;

        case 2: {
          replaceListItem(63, 1073741888);
        }
        break;

        default:
        break;
      }

      if (!Tools.isLicensed()) {
        removeListItem(67, true);
      } else {
        replaceListItem(67, 1073741891);
      }
    }

    if (event == 3) {
      savedPositions[0] = listIndex;
    }

    if (event == 1) {
      if (promptAnswered) {
        promptAnswered = false;
        fadeTimer = 0L;
        fadeDir = 1;

        // Prompt 39 answered with 1 quits the game.
        if (promptId == 39 && promptResult == 1) {
          Bytes.exitGame();
          return;
        }
      } else {
        ScriptRunner.checkCheatCode();
        handleInput();

        int key;

        if ((key = Bytes.pollKey()) == 18 || key == 5 || key == 11) {
          // Item 94 resumes play: phase 1 with continueGame, then the save record is read. Seven
          // big-endian ints start at byte 13, and only the second (bytes 17 to 20) and fifth
          // (bytes 29 to 32) are kept, as selectedTile and selectedRow.
          if ((itemFlags[listIndex] & 0xFFFFFFF) == 94) {
            transitionType = 1;
            nextScreen = 15;
            phase = 1;
            continueGame = true;

            GameLogic.loadSettings();

            try {
              byte[] data;
              if ((data = Bytes.readSaveData("HUHSOD")) != null) {
                int offset = 13;
                int i = 0;
                while (i < 7) {
                  if (i == 1) {
                    selectedTile = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                        | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                  }
                  if (i == 4) {
                    selectedRow = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                        | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                  }
                  i++;
                  offset += 4;
                }
              }
            } catch (Exception e) {
              errorLog = errorLog + " " + e;
            }
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 62) {
            // Item 62 asks for confirmation on screen 24 with subState 6 when a save exists.
            // Otherwise it loads settings in preview mode, puts the game in world 11 and category
            // 0, and goes to screen 7.
            if (hasSave) {
              transitionType = 4;
              nextScreen     = 24;
              subState       = 6;
            } else {
              transitionType = 4;
              nextScreen     = 7;
              previewMode    = true;
              GameLogic.loadSettings();
              previewMode    = false;
              worldId        = 11;
              selectedCategory = 0;
              Actor.enterTown();
            }
          } else if ((itemFlags[listIndex] & 0xFFFFFFF) != 63 && (itemFlags[listIndex] & 0xFFFFFFF) != 64
              && (itemFlags[listIndex] & 0xFFFFFFF) != 65) {
            if ((itemFlags[listIndex] & 0xFFFFFFF) == 67) {
              Tools.openPurchase();
              purchasePending = true;
              transitionType  = 4;
              nextScreen      = 25;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 68) {
              transitionType = 4;
              nextScreen     = 8;

              savedPositions[2] = 0;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 130) {
              transitionType = 4;
              nextScreen     = 18;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 69) {
              transitionType = 4;
              nextScreen     = 23;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 71) {
              transitionType = 4;
              nextScreen     = 16;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 73) {
              transitionType = 4;
              nextScreen     = 24;
              subState       = 2;
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 74) {
              transitionType = 4;
              nextScreen     = 9;
              previewMode    = true;

              GameLogic.loadSettings();
            } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 86) {
              transitionType = 4;
              nextScreen     = 22;
              previewMode    = true;
            }
          } else {
            transitionType = 4;
            nextScreen     = 25;
          }
        }
      }

      updateFade(true);
    }

    if (event == 2) {
      // clearMenuArea clears a 125-pixel strip under the panel once and forces a redraw.
      if (clearMenuArea) {
        needsRedraw = true;
        Bytes.setClip(0, (Bytes.screenHeight() >> 1) - 15 + getOffsetMid(), Bytes.screenWidth(), 125);
        clearBackground();

        clearMenuArea = false;
      }

      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        if (Bytes.inputPressed) {
          clearBackground();
        }

        if (!hideText) {
          int centerX = Bytes.screenWidth() >> 1;
          int centerY = (Bytes.screenHeight() >> 1) - 15;

          if (redrawAll) {
            Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          } else {
            Bytes.setClip(centerX - (Bytes.screenWidth() >> 1), centerY + getOffsetMid() - 15, Bytes.screenWidth(), getFrameHeight() + 30);
          }

          drawPanelAt(centerX, centerY);

          if (fadeDir == 0) {
            redrawAll = false;
          }

          drawText(3, 0, Bytes.getString(60).toUpperCase(), centerX, centerY + getCursorOffsetTop() + 3, 3);
          drawHighlight(centerY + getOffsetBottom(), 1);

          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        }

        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      clearBackground();
      redrawAll = true;
    }
  }

  /**
   * The same yes/no options as runAudioOptions, reached from screen 8 and returning there. Turning
   * sound on also starts music 0, and entering redraws the full screen.
   */
  public static void runDisplayOptions(final int event) {
    if (event == 0) {
      switch (subState) {
        case 1: {
          savedPositions[3] = soundOn ? 0 : 1;
        }
        break;

        case 2: {
          savedPositions[3] = vibrationOn ? 0 : 1;
        }
        break;

        case 4: {
          savedPositions[3] = markersHidden ? 1 : 0;
        }
        break;

        default:
        break;
      }

      setupList(3, yesNoItems, 9);

      setMenuLabels(-4, -3, false);
      clearBackground();
      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
      redrawAll = true;
    }

    if (event == 1) {
      int key;

      if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
        if (key == 19) {
          transitionType = 4;
          nextScreen     = 8;
        }
      } else {
        if ((itemFlags[listIndex] & 0xFFFFFFF) == 34) {
          switch (subState) {
            case 1: {
              soundOn = true;
              GameLogic.saveSettings();
              GameLogic.playMusic(0, true);
            }
            break;

            case 4: {
              markersHidden = false;
              GameLogic.saveSettings();
            }
            break;

            default:
            break;
          }
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 35) {
          switch (subState) {
            case 1: {
              resetOptions();
              soundOn = false;
              GameLogic.saveSettings();
            }
            break;

            case 4: {
              markersHidden = true;
              GameLogic.saveSettings();
            }
            break;

            default:
            break;
          }
        }

        transitionType = 4;
        nextScreen     = 8;
      }

      handleInput();
      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        final int centerX = Bytes.screenWidth() >> 1;
        final int centerY = Bytes.screenHeight() >> 1;

        if (redrawAll) {
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          clearBackground();
        } else {
          int outWidth = menus[11].getSprite().measureWidth(2);
          int outHeight = menus[11].getSprite().measureHeight(2);

          Bytes.setClip((Bytes.screenWidth() - outWidth) / 2 - 2, centerY + getCursorOffsetTop() + 12, outWidth + 4, (outHeight << 1) + 15);
        }

        drawPanelAt(centerX, centerY);

        if (fadeDir == 0) {
          redrawAll = false;
        }

        String result = "";
        switch (subState) {
          case 1: {
            result = Bytes.getString(29);
          }
          break;

          case 4: {
            result = Bytes.getString(205);
          }
          break;

          default:
          break;
        }

        drawText(3, 0, result.toUpperCase(), centerX, centerY + getCursorOffsetTop(), 3);

        Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
        drawHighlight(centerY + getOffsetBottom(), 1);
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();

      switch (subState) {
        case 4: {
          listIndex = 0;
          lastListIndex = 0;
        }
        break;

        default:
        break;
      }

      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      clearBackground();

      needsRedraw = true;
      redrawAll = true;
    }
  }

  /**
   * The options list. Item 85 is removed on every update while there is no save. Items 85, 29 and
   * 205 go to screen 24 with subState 5, or to screen 11 with subState 1 or 4.
   */
  public static void runOptionsMenu(final int event) {
    if (event == 0) {
      setupList(-1, optionsMenuItems, 9);

      setMenuLabels(-4, -3, false);
      clearBackground();
      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
      redrawAll = true;
    }

    if (event == 3) {
      savedPositions[2] = listIndex;
    }

    if (event == 1) {
      if (!hasSave) {
        removeListItem(85, true);
      }

      if (promptAnswered) {
        promptAnswered = false;
        fadeTimer = 0L;
        fadeDir = 1;

        // Prompt 88 answered with 1 resets the game, shows message 89 and hides the menu text.
        if (promptId == 88 && promptResult == 1) {
          GameLogic.resetGame();
          showMessage(Bytes.getString(89));
          hideText = true;
        }
      } else {
        handleInput();

        int key;

        if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
          if (key == 19) {
            transitionType = 4;
            nextScreen     = 6;
          }
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 85) {
          transitionType = 4;
          nextScreen     = 24;
          subState       = 5;
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 29) {
          transitionType = 4;
          nextScreen     = 11;
          subState       = 1;
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 205) {
          transitionType = 4;
          nextScreen     = 11;
          subState       = 4;
        }
      }

      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        if (Bytes.inputPressed) {
          clearBackground();
          redrawAll = true;
        }

        if (!hideText) {
          final int centerX = Bytes.screenWidth() >> 1;
          final int centerY = (Bytes.screenHeight() >> 1) - 15;

          if (redrawAll) {
            Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          } else {
            int outWidth = menus[11].getSprite().measureWidth(2);
            menus[11].getSprite().measureHeight(2);

            Bytes.setClip((Bytes.screenWidth() - outWidth) / 2 - 2, centerY + getCursorOffsetTop() + 14, outWidth + 4, 60);
          }

          drawPanelAt(centerX, centerY);

          if (fadeDir == 0) {
            redrawAll = false;
          }

          drawText(3, 0, Bytes.getString(68).toUpperCase(), centerX, centerY + getCursorOffsetTop() + 3, 3);
          Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
          drawHighlight(centerY + getOffsetBottom(), 1);
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        }

        needsRedraw = false;
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      clearBackground();
      needsRedraw = true;
      redrawAll = true;
    }
  }

  /**
   * A conversation viewer. Entering builds 26 conversations with ids 0 to 25, confirm plays the
   * selected one through the dialogue system, and key 13 switches character when the second
   * character is not marked.
   */
  public static void runLanguageMenu(final int event) {
    if (event == 0) {
      setMenuLabels(-4, -3, false);
      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;

      Bytes.closeBundle();
      Bytes.loadBundle("/DIA");
      conversations = new Conversation[26];
      conversationOffsets = new int[26];
      final int[] idxs = new int[26];
      for (int i = 0; i < 26; i++) {
        conversations[i] = new Conversation();
        conversations[i].setId(i);
        conversations[i].setIndex(0);
        // Every list entry holds randomSeed and every idxs value is randomSeed / 512, so the
        // loading loop below opens at most one distinct bundle index.
        idxs[i] = randomSeed / 512;
        conversationOffsets[i] = randomSeed;
      }

      setupListWithMode(-1, conversationOffsets, 5, 1);
      final String pathPrefix = "/" + Bytes.langCode(languageId);
      for (int i = 0; i < 26; i++) {
        if (!Bytes.isBundleLoaded(idxs[i])) {
          Bytes.loadBundle(pathPrefix, idxs[i]);
        }
      }

      Bytes.closeBundle();
      Bytes.loadBundle("/6");
      sprites[15] = loadSprite(31, 1, true, true);

      flags = new int[5];
      Actor.playerIndex = 0;
      inConversation = false;

      ScriptRunner.setGameState(0);
    }

    if (event == 3) {
      flags = null;
      conversations = null;
      conversationOffsets = null;
    }

    if (event == 1) {
      if (!inConversation) {
        handleInput();
      }

      int key;

      // Back leaves a running conversation and returns the script state to 0; outside a
      // conversation, back goes to screen 6.
      if ((key = Bytes.pollKey()) != 18 && key != 5 && key != 11) {
        if (key == 19) {
          if (inConversation) {
            inConversation = false;
            setMenuLabels(-4, -3, false);
            ScriptRunner.setGameState(0);
          } else {
            transitionType = 4;
            nextScreen     = 6;
          }
        } else if (key == 13 && !inConversation) {
          // Switch the playing character
          if (Actor.playerIndex == 0 && (characterMenuItems[1] & 0x80000000) != Integer.MIN_VALUE) {
            Actor.playerIndex = 1;
          } else if (Actor.playerIndex == 1) {
            Actor.playerIndex = 0;
          }
        }
      } else if (!inConversation) {
        // Start the selected conversation
        dialogMode = 7;
        portraitMood = 3;
        menus[4].setValue(portraitAnims[portraitMood][1], 1);

        inConversation = true;
        setMenuLabels(-4, -1, false);

        Actor.startDialogue();

        (activeConv = conversations[listIndex]).setIndex(0);
        activeConv.setOffset(0, 0);
        dialogSpeed    = 3;
        dialogStarted  = true;
        dialogWaiting  = false;
        dialogLine     = 0;
        dialogChar     = 0;
        dialogScroll   = 0;
        dialogSpeaker  = activeConv.readValue(13);
        dialogPortrait = activeConv.readPair(1, Actor.playerIndex);
        dialogChoice   = -1;

        ScriptRunner.setGameState(5);
      }

      if (inConversation) {
        GameLogic.handleSelection(1);
        GameLogic.updateList();
        Actor.updateDialogue();
      }

      ScriptRunner.tickCountdown();

      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        clearBackground();

        if (inConversation) {
          GameLogic.drawList();
          ScriptRunner.drawScore();
        } else {
          final int centerX = Bytes.screenWidth() >> 1;
          final int centerY = Bytes.screenHeight() >> 1;

          String name;
          if (Actor.playerIndex == 0) {
            name = formatText(Bytes.getString(570));
          } else {
            name = formatText(Bytes.getString(563));
          }

          drawText(3, 0, "Playing as " + name, centerX, centerY - (centerY >> 1) - (centerY >> 2), 33);
          drawText(3, 0, "Press 7 to change", centerX, centerY - (centerY >> 1) - (centerY >> 2), 17);

          drawPanelAt(centerX, centerY);

          drawText(3, 0, "Conversations", centerX, centerY + getCursorOffsetTop(), 3);
          Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());
          drawHighlight(centerY + getOffsetBottom(), 1);
        }

        Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());

        needsRedraw = false;
      }
    }
  }

  /**
   * A confirmation screen whose question and outcome depend on subState: 1 starts with sound, 2
   * exits, 3 saves then exits, 4 saves and returns to the menus, 5 resets progress, 6 starts a new
   * game. Item 6 confirms and item 7 declines.
   */
  public static void runActionMenu(final int event) {
    if (event == 0) {
      // subState 6 uses icon index 0 for screen 24 and every other subState uses 6, which changes
      // the fade animations updateFade picks through ICON_IDX[ui].
      if (subState == 6) {
        ICON_IDX[24] = 0;
      } else {
        ICON_IDX[24] = 6;
      }

      savedPositions[8] = 1;
      setupList(8, saveMenuItems, 9);

      if (subState == 1) {
        Bytes.drawImage(images[0], 0, 0, 20);
      } else if (subState != 4 && subState != 3) {
        clearBackground();
      }

      if (subState == 1) {
        setMenuLabels(-1, -3, false);
      } else {
        setMenuLabels(-4, -3, false);
      }

      fadeDir = 1;
      fadeTimer = 0L;
      needsRedraw = true;
      fullRedraw = true;
      redrawAll = true;
    }

    if (event == 1) {
      if (promptAnswered) {
        promptAnswered = false;
        fadeTimer = 0L;
        fadeDir = 1;

        if (promptId == 89) {
          setState(8);
          return;
        }
      } else {
        handleInput();

        int key = Bytes.pollKey();

        // Input is ignored while a transition is pending, so a second confirm cannot act during
        // the fade.
        if (transitionType != 0) {
          key = 0;
        }

        if (key != 18 && key != 5 && key != 11) {
          if (key == 19 && subState != 1) {
            transitionType = 4;
            nextScreen     = screenId;
          }
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 6) {
          switch (subState) {
            case 1: {
              transitionType = 4;
              nextScreen     = 3;
              soundOn = true;
              GameLogic.playMusic(0, true);
            }
            break;

            case 2: {
              resetOptions();
              Bytes.exitGame();
            }
            return;

            case 3: {
              // Saving happens only when no dialogue, dialogue queue, busy command slot, cutscene
              // or busy count is active; the exit or return happens either way.
              if (dialogMode == 0 && dialogQueue == 0 && CommandDispatcher.findFreeSlot() == 0 && !cutsceneActive && busyCount == 0) {
                newGame = false;
                newSession = false;
                replayWorld = false;

                GameLogic.saveSettings();
                GameLogic.clearSelection();
              }

              Bytes.exitGame();
            }
            return;

            case 4: {
              if (dialogMode == 0 && dialogQueue == 0 && CommandDispatcher.findFreeSlot() == 0 && !cutsceneActive && busyCount == 0) {
                newGame = false;
                newSession = false;
                replayWorld = false;

                GameLogic.saveSettings();
                GameLogic.clearSelection();
              }

              // Phase 2 with state 4 runs the return-to-menu sequence in updateState before screen
              // 6.
              phase = 2;
              nextScreen = 6;
              setState(4);
            }
            return;

            case 5: {
              GameLogic.resetGame();

              // Type 2 makes the fade-out end with hidden text and a fresh fade-in while message
              // 89 is shown.
              transitionType = 2;
              showMessageId(89);
            }
            break;

            case 6: {
              transitionType = 4;
              nextScreen     = 7;
              previewMode = true;
              GameLogic.loadSettings();
              previewMode = false;
              worldId = 11;
              selectedCategory = 0;
              Actor.enterTown();
            }
            break;

            default:
            break;
          }
        } else if ((itemFlags[listIndex] & 0xFFFFFFF) == 7) {
          // Declining returns to this screen, except that with subState 1 it goes to screen 3.
          transitionType = 4;
          nextScreen     = screenId;

          if (subState == 1) {
            nextScreen = 3;
          }
        }
      }

      updateFade(true);
    }

    if (event == 2) {
      if (menuActive && !menus[11].isFinished()) {
        needsRedraw = true;
        redrawAll = true;
      }

      if (needsRedraw || Bytes.inputPressed) {
        if (subState == 1) {
          Bytes.drawImage(images[0], 0, 0, 20);
        }

        if (subState == 4 || subState == 3) {
          GameLogic.render();
        }

        if (subState == 5) {
          clearBackground();
        }

        if (!hideText) {
          final int centerX = Bytes.screenWidth() >> 1;
          final int centerY = (Bytes.screenHeight() >> 1) - 15;

          if (!redrawAll && screenId != 12) {
            menus[11].getSprite().measureWidth(2);
            int outHeight = menus[11].getSprite().measureHeight(2);
            Bytes.setClip(0, 120, Bytes.screenWidth(), (outHeight << 1) + 20);
          } else {
            Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
          }

          drawPanelAt(centerX, centerY);

          if (!stateChanged) {
            String result0 = "";
            String result1 = "";
            switch (subState) {
              case 1: {
                result0 = Bytes.getString(29);
                result1 = Bytes.getString(28);
              }
              break;

              case 2: {
                result0 = Bytes.getString(73);
                result1 = Bytes.getString(39);
              }
              break;

              case 3: {
                result0 = Bytes.getString(73);
                result1 = Bytes.getString(39);
              }
              break;

              case 4: {
                result0 = Bytes.getString(60);
                result1 = Bytes.getString(97);
              }
              break;

              case 5: {
                result0 = Bytes.getString(85);
                result1 = Bytes.getString(88);
              }
              break;

              case 6: {
                result0 = Bytes.getString(62);
                result1 = Bytes.getString(42);
              }
              break;

              default:
              break;
            }

            drawText(3, 0, result0.toUpperCase(), centerX, centerY + getCursorOffsetTop() + 3, 3);
            Bytes.setClip(centerX - 49, centerY + getOffsetMid(), 98, getFrameHeight());

            // The question text and the highlight are shifted per subState: -19 and 18 by default,
            // -31 and 20 for subState 6, and -26 for subState 5.
            int yOfs = -19;
            int yOfs2 = 18;

            if (subState == 6) {
              yOfs = -31;
              yOfs2 = 20;
            } else if (subState == 5) {
              yOfs = -26;
            }

            String sText = GameLogic.formatMessage(sprites[2], result1, 78);

            int width = sprites[3].getWidth();
            sprites[3].setLineHeight(8);
            if (redrawAll || screenId == 12) {
              drawText(2, 0, sText, centerX, centerY + getOffsetBottom() + yOfs, 17);
            }
            sprites[3].setLineHeight(width);
            drawHighlight(centerY + getOffsetBottom() + yOfs2, 1);
          }

          Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
        }
      }
    }

    if (event == 4) {
      GameLogic.applyPendingState();
      listIndex = 1;

      Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
      if (subState == 1) {
        Bytes.drawImage(images[0], 0, 0, 20);
      } else {
        clearBackground();
      }
      needsRedraw = true;
      redrawAll = true;
    }

    if (event == 5) {
      listIndex = 1;
    }
  }

  /**
   * Saves the settings on entry, draws image 0 with a blinking prompt and a footer string, and
   * moves to state 6 on key 5 or 11.
   */
  public static void runTitleScreen(final int event) {
    if (event == 0) {
      setMenuLabels(-1, -1, false);
      fadeDir = 1;
      fadeTimer = 0L;
      GameLogic.saveSettings();
    }

    int key;
    if (event == 1 && ((key = Bytes.pollKey()) == 5 || key == 11)) {
      setState(6);
    }

    if (event == 2) {
      Bytes.drawImage(images[0], 0, 0, 20);

      // Blinking outlined prompt
      if (!hideText && (System.currentTimeMillis() & 0x200L) != 0L) {
        drawText(3, 4, Bytes.getString(38).toUpperCase(), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 37, 3);
        drawText(3, 4, Bytes.getString(38).toUpperCase(), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 39, 3);
        drawText(3, 4, Bytes.getString(38).toUpperCase(), (Bytes.screenWidth() >> 1) + 1, Bytes.screenHeight() - 38, 3);
        drawText(3, 4, Bytes.getString(38).toUpperCase(), (Bytes.screenWidth() >> 1) - 1, Bytes.screenHeight() - 38, 3);
        drawText(3, 0, Bytes.getString(38).toUpperCase(), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 38, 3);
      }

      drawText(1, 4, Bytes.getString(100), (Bytes.screenWidth() >> 1) - 1, Bytes.screenHeight() - 10, 3);
      drawText(1, 4, Bytes.getString(100), (Bytes.screenWidth() >> 1) + 1, Bytes.screenHeight() - 10, 3);
      drawText(1, 4, Bytes.getString(100), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 10 - 1, 3);
      drawText(1, 4, Bytes.getString(100), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 10 + 1, 3);
      drawText(1, 0, Bytes.getString(100), Bytes.screenWidth() >> 1, Bytes.screenHeight() - 10, 3);
    }

    if (event == 4) {
      GameLogic.applyPendingState();
    }
  }
}
