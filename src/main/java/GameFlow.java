/*
 * Drives a staged loader, plus a few menu and text helpers, over the shared static state inherited
 * from GameState. updateGameState does one step per call, chosen by phase and stage, then advances
 * stage and sets finished once stage reaches stageCount. Phase 0 loads startup panels, sprites,
 * images, sounds and language entries; phase 1 builds a level; phase 2 frees level data and
 * reloads the character layers; phase 4 tears the actors down and hands over to phase 3, which
 * rebuilds the level. ResourceLoader reads from one open path at a time, so each step closes the
 * stream and opens the path it needs before loading entries. loadLevelData and loadLevelEntities
 * turn the level and sub-level record files into actors and script links, while the remaining
 * methods move a menu cursor, run menu transitions, draw overlay labels, expand string templates
 * and pack a colour into hue, saturation and value fields.
 */
import javax.microedition.lcdui.Image;

/*
    * Class responsible for game flow and state management, and also handles the
    * initialization and cleanup of resources.
*/
public final class GameFlow extends GameState {

	// sets the requested level to be loaded
    public static void setRequestedLevel(int level) {
    	// The two fields are written together, and levelChanged marks requestedLevel as new.
    	// updateTransition calls this with returnStage for transition kind 4 and with 4 for kind
    	// 1.
    	requestedLevel  = level;
    	levelChanged    = true;
    }
    
 // called for game state transitions
    public static void updateGameState() {
    	// Each call overwrites statusText with the current stage number, and a caught exception is
    	// appended to it below, so the text names the stage that failed.
    	statusText = "" + stage;
        // One try covers every phase, so an exception in one stage does not stop the counter at
        // the end. The failed stage is recorded in statusText and printed, and the next call moves
        // on to the following stage.
        try {
        	
            // Phase 0 runs stages 0 to 15 in order. Stages with no case here, such as 9 and 10,
            // still count, because stage is advanced after the switch whatever the switch did.
            if (phase == 0) {
            	// handle state changes based on the current phase.
                switch (stage) {
                    case 0:
                    	// one-time setup on the first pass
                        if (firstEntry) {
                            // On the first pass "/6" is opened for two extra panels and closed
                            // again before the sprite array is made.
                            ResourceLoader.openPath("/6");
                            panels[16] = createPanel(32, 31, false, false);
                            panels[21] = createPanel(44, 1, true, true);
                            ResourceLoader.closeStream();
                            // The sprite array holds 35 entries, and phase 2 stage 0 walks indices
                            // 0 to 34 deciding which to keep, so the size and those indices have
                            // to agree.
                            sprites = new Sprite[35];
                            // screenW >> 1 and screenH >> 1 halve the screen size, so a 240 by 320
                            // screen places this sprite at 120, 160.
                            sprites[5] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                            sprites[24] = new Sprite(panels[9], 200, 227);
                            GameLogic.processInput();
                            // Clearing firstEntry limits the block above to the first pass. Any
                            // later run of phase 0 stage 0 only redoes the language entries below.
                            firstEntry = false;
                        }
                        
                    
                        String s;
                        // The language path is "/" plus the code for languageIndex. It goes to
                        // drawMessage with 0, and entries 1 to 3 are opened from it; stage 1
                        // starts with closeStream before opening "/2".
                        ResourceLoader.drawMessage(s = "/" + ResourceLoader.getLangCode(languageIndex), 0);
                        ResourceLoader.openPathIndexed(s, 1);
                        ResourceLoader.openPathIndexed(s, 2);
                        ResourceLoader.openPathIndexed(s, 3);

                        break;

                    case 1:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/2");
                        break;

                    case 2:
                        // Stages 2 to 4 all read from "/2", which stage 1 opened and stage 5
                        // closes. Each call handles one piece, so the work is spread over several
                        // calls.
                        panels[1] = createPanel(1, 31, true, true);
                        break;

                    case 3:
                        panels[2] = createPanel(2, 31, true, true);
                        // panels[3] is the same object as panels[2], not a copy. The setData calls
                        // in stage 4 therefore reach that object twice, and any change made
                        // through one index shows in the other.
                        panels[3] = panels[2];
                        break;

                    case 4:
                        // A single short array from entry 0 is handed to all three panels, so they
                        // share the same data.
                        final short[] data0 = (short[]) ResourceLoader.loadShorts(0);
                        panels[1].setData(data0);
                        panels[2].setData(data0);
                        panels[3].setData(data0);
                        break;

                    case 5:
                        ResourceLoader.closeStream();
                        break;

                    case 6:
                        ResourceLoader.openPath("/3");
                        final byte[] bytes = ResourceLoader.loadBytes(0);
                        // Image.createImage decodes the whole byte array of entry 0 of "/3" into
                        // images[0], and the stream is closed within the same stage.
                        images[0] = Image.createImage(bytes, 0, bytes.length);
                        ResourceLoader.closeStream();
                        break;

                    case 7:
                        // "/CHARACTERS" stays open through stage 8, which builds the second
                        // character panel from it.
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/CHARACTERS");
                        primaryLayer = createPanel(3, 1, false, false);
                        break;

                    case 8:
                        secondaryLayer = createPanel(2, 1, false, false);
                        break;
                    // Stages 11 and 12 each switch to one layer file and fill slots of the panels
                    // made in stages 7 and 8, so those stages must have run first.
                    case 11:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(layerNames[3]);
                        // Slots 0, 12, 13 and 14 are filled from the entries with the same numbers
                        // in layerNames[3], and the one-argument call then picks slot 12.
                        primaryLayer.setSlot(0, ResourceLoader.loadBytes(0));
                        primaryLayer.setSlot(12, ResourceLoader.loadBytes(12));
                        primaryLayer.setSlot(13, ResourceLoader.loadBytes(13));
                        primaryLayer.setSlot(14, ResourceLoader.loadBytes(14));
                        primaryLayer.setSlot(12);
                        break;

                    case 12:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(layerNames[2]);
                        // The secondary layer gets slots 0 and 11 to 13 from layerNames[2], with
                        // slot 11 selected.
                        secondaryLayer.setSlot(0, ResourceLoader.loadBytes(0));
                        secondaryLayer.setSlot(11, ResourceLoader.loadBytes(11));
                        secondaryLayer.setSlot(12, ResourceLoader.loadBytes(12));
                        secondaryLayer.setSlot(13, ResourceLoader.loadBytes(13));
                        secondaryLayer.setSlot(11);
                        break;

                    case 13:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/6");
                        // Stage 13 reopens "/6" and builds the sprites used later. sprites[13] and
                        // sprites[12] wrap the two character layers, so stages 7 to 12 must have
                        // filled those layers.
                        panels[17] = createPanel(33, 1, true, true);
                        sprites[7] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[8] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[6] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[0] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[11] = new Sprite(panels[16], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[13] = new Sprite(primaryLayer, 0, 0);
                        sprites[12] = new Sprite(secondaryLayer, 0, 0);
                        sprites[14] = new Sprite(panels[9], 0, 0);
                        sprites[16] = new Sprite(panels[9], 0, 0);
                        sprites[4] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[9] = new Sprite(panels[9], 0, 0);
                        sprites[23] = new Sprite(panels[9], 0, 0);
                        sprites[9].setParam(38, -1);

                        // The sizes come from panels[2], which was loaded in stage 3 and is shared
                        // with panels[3].
                        panelWidth  = panels[2].width();
                        panelHeight = panels[2].height();
                        break;

                    case 14:
                        // Stage 14 allocates a 500-entry short buffer and loads sounds through
                        // loadSpriteFrames, which opens and closes "/4" itself. It then runs entry
                        // 0 of "/40" as a script, after initLevelArrays has made sure the menu and
                        // save tables exist.
                        shortBuffer = new short[500];
                        loadSpriteFrames();
                        ResourceLoader.openPath("/40");
                        initLevelArrays();
                        GameLogic2.runScript(ResourceLoader.loadBytes(0));
                        ResourceLoader.closeStream();
                        break;

                    case 15:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/3");
                        // Entry 1 of "/3" becomes images[2]. Phase 1 stage 0 drops this image, and
                        // phase 2 stage 3 decodes it again when it is null.
                        final byte[] bytes2 = ResourceLoader.loadBytes(1);
                        images[2] = Image.createImage(bytes2, 0, bytes2.length);
                        // The background is painted across screenW by screenH using the loader's
                        // current image index. "/3" is left open until the next closeStream.
                        BackgroundPainter.paint(GloftHUHS.instance, ResourceLoader.imageIndex, ResourceLoader.screenW, ResourceLoader.screenH);
                        break;
                }
                
            } 
            // Functionality for allocating resources to start the game
            else if (phase == 1) {
                // Phase 1 runs stages 0 to 106 to enter a level. The named cases below handle the
                // first stage of each range, and default handles the rest of each range.
                switch (stage) {
                    case 0:
                        // Stage 0 drops the menu-only layers, sprites and images so their memory
                        // can be reclaimed, then allocates fresh actor tables for the level.
                        Panel.setTopOffset(0, 185);
                        primaryLayer = null;
                        sprites[13] = null;
                        images[2] = null;
                        overlayPanel = null;
                        secondaryLayer = null;
                        sprites[12] = null;
                        scrollOffset = 0;
                        menuCursor = 0;
                        Actor.panels = new Panel[21];
                        Actor.panelFlags = new boolean[21];
                        Actor.panelSlots = new Panel[7];
                        Actor.panelCache = new Panel[7];
                        // These sizes bound the indices used later. cellsA takes a column from 0
                        // to 6 and an index from 0 to 54; cellsB takes a row from 0 to 13 and an
                        // index from 0 to 7. That is why the loops below check cellRow < 14 before
                        // writing.
                        Actor.cellsA = new boolean[7][55];
                        Actor.cellsB = new boolean[14][8];
                        initLevelArrays();
                        ScriptRunner2.initSlots();
                        images[0] = null;
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/6");
                        break;

                    case 1:
                        // startIndex goes back to -1, so only an exit read during this load can
                        // set it, through params[10] == 1.
                        startIndex = -1;
                        // Without a valid saved state, subLevel becomes -1, which lets
                        // loadLevelData take the sub-level from the script's type-1 record. A
                        // saved row whose column 10 is not -1 overrides that.
                        if (!savedStateValid) subLevel = -1;
                        if (useSaved && savedData[currentIndex][10] != -1) {
                            subLevel = savedData[currentIndex][10];
                        }
                        // loadLevelData leaves levelNames[levelId] open, and stage 2 reads its
                        // entry 1 as the level script without reopening it.
                        loadLevelData();
                        break;

                    case 2:
                        ScriptRunner2.loadScript(ResourceLoader.loadBytes(1));
                        break;

                    case 3:
                        // The stream is closed here because loadLevelEntities opens
                        // dataNames[subLevel] itself.
                        ResourceLoader.closeStream();
                        loadLevelEntities();
                        int i = 0;
                       
                        // For level 16 in sub-levels 3 and 5, the player's cells are marked at
                        // cellX and cellY, the values phase 4 stage 0 copied from the player's
                        // params 1 and 4.
                        if (levelId == 16 && (subLevel == 5 || subLevel == 3)) {
                            Actor.cellsA[playerActor.cellCol][cellX] = true;
                            Actor.cellsB[playerActor.cellRow][cellY] = true;
                        }
                        
                        // entries holds eight ints per record. Variant 0 applies the first four,
                        // variant 1 the last four, and any other variant applies nothing. With two
                        // records, i takes the values 0 and 8.
                        for (i = 0; i < entries.length; i += 8) {
                            if (Actor.variant == 0) {
                                GameLogic2.applyAction(entries[i], entries[i + 1], entries[i + 2], entries[i + 3], true);
                            } else if (Actor.variant == 1) {
                                GameLogic2.applyAction(entries[i + 4], entries[i + 5], entries[i + 6], entries[i + 7], true);
                            }
                        }
                        // entries is dropped once applied. loadLevelData allocates a fresh one on
                        // every load.
                        entries = null;

                        // The actor list is sorted before the level load and the slot resets that
                        // follow. scriptBuffer is cleared here, and expandTemplate reads
                        // scriptBuffer for its backslash-percent codes, so a template using such a
                        // code needs scriptBuffer to be set again first.
                        ActorList.sortActors();
                        TileRenderer.resetSlots();
                        GameLogic.loadLevel(false, keepState);
                        ActorList.resetSlots();
                        scriptBuffer = null;
                        GameLogic.resetState();
                        GameLogic2.resetCounters();
                        // A type-18 actor with id -100 is made through the two-argument
                        // createActor. Entries of the ten-int array that are not written stay 0.
                        int[] actorArgs = new int[10];
                        actorArgs[0] = 18;
                        actorArgs[1] = -100;
                        actorArgs[4] = 0;
                        actorArgs[5] = -1;
                        actorArgs[6] = 0;
                        actorArgs[7] = 0;
                        lastActor = Actor.createActor(2, actorArgs);
                    
                        hasTarget = false;
                        scrolling = false;
                        alertB    = false;
                        alertC    = false;
                        alertD    = false;
                        
                        // With a valid saved state, a player outside a sub-level is put at the
                        // spawn point, shifted left by 8, so spawnX 10 becomes 2560. checkFlags
                        // runs only when the state was not saved. Otherwise, level 11 with
                        // stateValue 7 or more gets the stored cells back in params 1 and 4.
                        if (savedStateValid) {
                            GameLogic.processInput();
                            if (!inSubLevel) {
                                playerActor.fixedX = Actor.spawnX << 8;
                                playerActor.fixedY = Actor.spawnY << 8;
                                if (!wasSaved) {
                                    GameLogic.checkFlags();
                                }
                                else if (levelId == 11 && stateValue >= 7) {
                                	playerActor.params[1] = cellX;
                                	playerActor.params[4] = cellY;
                                }
                            }
                            ScriptRunner2.updateHudSlots();
                        }
                        
                        // This runs after the spawn block, so a saved row wins. Columns 0 and 1
                        // are the position, shifted left by 8 like the spawn point, and column 2
                        // restores stateValue.
                        if (useSaved && savedData != null) {
                        	// Update player position
                            playerActor.fixedX = savedData[currentIndex][0] << 8;
                            playerActor.fixedY = savedData[currentIndex][1] << 8;
                            stateValue = savedData[currentIndex][2];
                        }
                        
                        // The actors of bucket 1 form a list linked through next. Actors of kinds
                        // 15 and 4 get params 1 and 4 remapped for their column and row, and the
                        // matching cells marked.
                        for (Actor actor = Actor.actorBuckets[1]; actor != null; actor = actor.next) {
                            if (actor.kind == 15) {
                                actor.params[1] = ScrollController.remapTableIndex(actor.cellCol, actor.params[1]);
                                actor.params[4] = ScrollController.remapAltIndex(actor.cellRow, actor.params[4]);
                                // A cellCol of -1 skips the cellsA mark. The row must lie between
                                // 0 and 13 to fit cellsB.
                                if (actor.cellCol > -1) {
                                    Actor.cellsA[actor.cellCol][actor.params[1]] = true;
                                }
                                if (actor.cellRow > -1 && actor.cellRow < 14) {
                                    Actor.cellsB[actor.cellRow][actor.params[4]] = true;
                                }
                                // Variant 0 uses rows 5 to 9 of Actor.pairs, and any other variant
                                // uses rows 0 to 4. Each row copies a mark from its first cell to
                                // its second. Because this is a single pass in order, a mark can
                                // chain only from an earlier row to a later one.
                                int n4 = 0;

                                int n5 = 5;
                                if (Actor.variant == 0) {
                                    n4 += 5;
                                    n5 += 5;
                                }
                                for (int n6 = n4; n6 < n5; ++n6) {
                                    final int n7 = Actor.pairs[n6][0];
                                    final int n8 = Actor.pairs[n6][1];
                                    final int n9 = ScrollController.remapTableIndex(actor.cellCol, n7);
                                    final int n10 = ScrollController.remapTableIndex(actor.cellCol, n8);
                                    if (Actor.cellsA[actor.cellCol][n9]) {
                                        Actor.cellsA[actor.cellCol][n10] = true;
                                    }
                                }
                                // When a type-5 slot is present, one fixed cell of column 2 is
                                // marked: the remapped index of 26 for variant 0, or of 25 for any
                                // other variant.
                                if (TileRenderer.hasSlotType5(5)) {
                                    if (Actor.variant == 0) {
                                        final int n11 = ScrollController.remapTableIndex(2, 26);
                                        Actor.cellsA[2][n11] = true;
                                    } else {
                                        final int n12 = ScrollController.remapTableIndex(2, 25);
                                        Actor.cellsA[2][n12] = true;
                                    }
                                }
                            }
                            else if (actor.kind == 4) {
                                actor.params[1] = ScrollController.remapTableIndex(actor.cellCol, actor.params[1]);
                                actor.params[4] = ScrollController.remapAltIndex(actor.cellRow, actor.params[4]);
                                if (actor.cellCol > -1) {
                                    Actor.cellsA[actor.cellCol][actor.params[1]] = true;
                                }
                                if (actor.cellRow > -1 && actor.cellRow < 14) {
                                    Actor.cellsB[actor.cellRow][actor.params[4]] = true;
                                }
                            }
                        }
                        break;

                    case 4:
                        // loadDialogue opens language entry 4 + levelId - 11 and keeps that index
                        // in dialogueIndex, which phase 3 uses to unload it.
                        loadDialogue();
                        break;

                    // Stages 5 to 25 create image slots 0 to 20 from "/6". Only stage 5 reopens
                    // the path; the default branch relies on it staying open.
                    case 5:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/6");
                        TileRenderer.createImageSlot(stage - 5);
                        break;

                    // Stages 26 to 32 create layers 0 to 6 from "/CHARACTERS". Stage 33 is empty,
                    // and stages 34 to 46 only reach allocateImages in default.
                    case 26:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/CHARACTERS");
                        TileRenderer.tryCreateLayer(stage - 26);
                        break;

                    case 33:
                        break;

                    // Stages 47 to 67 update image slots 0 to 20 from "/7", and stages 68 to 74
                    // render layers 0 to 6. Stage 75 is empty, and stages 76 to 96 only call
                    // allocateImages.
                    case 47:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/7");
                        TileRenderer.updateImageSlot(stage - 47);
                        break;

                    case 68:
                        TileRenderer.renderLayer(stage - 68, false, false);
                        break;

                    case 75:
                        break;

                    case 97:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/TILESETS");
                        // The layer is chosen as follows. Sub-level 9 with stateValue 11 or more
                        // uses 3; sub-levels 5 and 9 otherwise use tileSet; sub-level 3 of level
                        // 16 uses 1; every other case uses 0. The second createPanel argument is 1
                        // << layer, so layer 3 passes 8.
                        int layer = 0;
                        if (subLevel == 9 && stateValue >= 11) {
                            layer = 3;
                        } else if (subLevel != 5 && subLevel != 9) {
                            if (subLevel == 3 && levelId == 16) {
                                layer = 1;
                            }
                        } else {
                            layer = tileSet;
                        }
                        (tileLayer = createPanel(tileSetIds[subLevel], 1 << layer, true, false)).setLayer(layer);
                        break;

                    case 98:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(tileNames[subLevel]);
                        // createSprite gets the screen size and 16, 16. The tile set is then drawn
                        // from entries 0 to 2 of tileNames[subLevel] into the tileLayer made in
                        // stage 97, so that stage must come first.
                        Sprite.createSprite(ResourceLoader.screenW, ResourceLoader.screenH, 16, 16);
                        Sprite.drawTileSet(0, ResourceLoader.loadBytes(0), ResourceLoader.loadBytes(1), ResourceLoader.loadBytes(2), tileLayer, true, 16, 0, 0);
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(dataNames[subLevel]);
                        // Entry 1 of the sub-level data file goes to updateItem. Entry 0 of the
                        // same file is read by loadLevelData and loadLevelEntities.
                        GameLogic2.updateItem(ResourceLoader.loadBytes(1));
                        ResourceLoader.closeStream();

                        // The collision map is built before the type-13 actor with id -199 is
                        // spawned and stored as mainActor, and findCollision runs only after
                        // mainActor is set. The same five-int array is then reused for a type-10
                        // actor with id -100.
                        ScriptRunner2.buildCollisionMap();
                        int[] spawnArgs = new int[5];
                        spawnArgs[0] = 13;
                        spawnArgs[1] = -199;
                        spawnArgs[2] = 802;
                        spawnArgs[3] = 274;
                        final Actor actor10 = Actor.createActor(spawnArgs);
                        actor10.state = 0;
                        mainActor = actor10;
                        GameLogic2.findCollision();
                        spawnArgs[0] = 10;
                        spawnArgs[1] = -100;
                        spawnArgs[2] = 0;
                        spawnArgs[3] = 0;
                        spawnArgs[4] = 0;
                        Actor.createActor(spawnArgs);
                        break;

                    case 99:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/DIA");
                        // Each script gets its id from scriptArgs and mode 0. Every element of
                        // array2 gets frameTime / 512, the same value each time because frameTime
                        // does not change in the loop; a frameTime of 1536 gives entry 3. Entries
                        // not loaded yet are opened from the language path.
                        final int[] array2 = new int[scriptCount];
                        for (int n3 = 0; n3 < scriptCount; ++n3) {
                            scripts[n3].setId(scriptArgs[n3]);
                            scripts[n3].setMode(0);
                            array2[n3] = frameTime / 512;
                        }
                        final String s3 = "/" + ResourceLoader.getLangCode(languageIndex);
                        for (int n4 = 0; n4 < scriptCount; ++n4) {
                            if (!ResourceLoader.isLoaded(array2[n4])) {
                                ResourceLoader.openPathIndexed(s3, array2[n4]);
                            }
                        }
                        break;

                    case 100:
                        // Stage 100 clears paused and busy and sets ready.
                        paused = false;
                        busy = false;
                        ready = true;
                        break;

                    case 101:
                        // The buffers and sprites 2, 3, 10 and 20 to 22 made here are the same
                        // ones that phase 2 stage 0 nulls.
                        randomSeed = ResourceLoader.randomInRange(0, 20);
                        valueBuf = new int[10];
                        GameLogic2.resetTimers2();
                        smallBuf = new int[5];
                        sprites[2] = new Sprite(panels[9], 0, 0);
                        sprites[3] = new Sprite(panels[9], 0, 0);

                        sprites[10] = new Sprite(panels[9], ResourceLoader.screenW >> 1, ResourceLoader.screenH >> 1);
                        sprites[20] = new Sprite(panels[9], ResourceLoader.screenW >> 1, 255);
                        sprites[21] = new Sprite(panels[9], 0, 0);
                        sprites[22] = new Sprite(panels[9], 0, 0);
                        sprites[22].reset();

                        // sprites[10] gets parameter 57 for variant 0 and 53 for variant 1; any
                        // other variant leaves it unset.
                        if (Actor.variant == 0) {
                            sprites[10].setParam(57, -1);
                        } else if (Actor.variant == 1) {
                            sprites[10].setParam(53, -1);
                        }
                        break;

                    case 102:
                        clearedA = false;
                        clearedB = false;
                        lockedA = false;
                        lockedB = false;
                        lockedC = false;
                        lockedD = false;
                        lockedE = false;
                        resetCount = 0;
                        slotIndex = 0;
                        cursorX = 0;
                        Actor.dirty = false;
                        break;

                    case 103:
                        ActorList.updateAll();
                        break;

                    case 104:
                        pendingAction = 0;
                        lastAction = -1;
                        break;

                    case 105:
                        // Each type-26 actor that canTrigger accepts is handled here. If its
                        // menuItems row params[0] has 1 in column 8, params[7] becomes 1 and its
                        // scene is set to 1 at seqIndex params[3]. Otherwise its kind becomes -1,
                        // which none of the kind checks in this file matches. menuItems has six
                        // rows, so params[0] must lie between 0 and 5.
                        for (Actor actor11 = Actor.actorBuckets[1]; actor11 != null; actor11 = actor11.next) {
                            if (actor11.kind == 26 && GameLogic.canTrigger(actor11.params[0], actor11.params[1])) {
                                if (menuItems[actor11.params[0]][8] == 1) {
                                    actor11.params[7] = 1;
                                    actor11.seqIndex = actor11.params[3];
                                    actor11.scene.setValue(actor11.seqIndex, 1);
                                } else {
                                    actor11.kind = -1;
                                }
                            }
                        }
                        break;

                    case 106:
                        // Stage 106 finishes entering the level. savedStateValid is cleared so
                        // later loads stop using the saved state, and nextPhase is set to 4.
                        // needsReload and finishLoad apply only when keepState is false.
                        drawStatusBar();
                        savedStateValid = false;
                        GameLogic2.buildPalette();
                        overlayPanel = null;
                        GameLogic2.resetTimers(true);
                        ScriptRunner2.findCollisionMap();
                        ActorList.flushQueue();
                        mainActor.reset();
                        nextPhase = 4;
                        ScriptRunner2.setPhase(0);
                        if (!keepState) {
                            needsReload = true;
                            GameLogic.finishLoad();
                        }
                        break;

                    default:
                        // Default handles the remaining stages of each range. For example, stage
                        // 12 creates image slot 7, stage 30 creates layer 4, stage 50 updates
                        // image slot 3, and stage 70 renders layer 2. allocateImages runs for
                        // every stage that reaches default, whether or not a range matched.
                        if (stage > 5 && stage < 26) {
                            TileRenderer.createImageSlot(stage - 5);
                        } else if (stage > 26 && stage < 33) {
                            TileRenderer.tryCreateLayer(stage - 26);
                        } else if (stage <= 33 || stage >= 47) {
                            if (stage > 47 && stage < 68) {
                                TileRenderer.updateImageSlot(stage - 47);
                            } else if (stage > 68 && stage < 75) {
                                TileRenderer.renderLayer(stage - 68, false, false);
                            }
                        }
                        TileRenderer.allocateImages();
                        break;
                }
            }
            // phase 2 releases level resources and reloads the character layers
            else if (phase == 2) {
                switch (stage) {
                    case 0:
                        // Phase 2 stage 0 drops the player and the per-level buffers, clears the
                        // actor list, and releases script-held references.
                        playerActor = null;
                        sceneCache = null;
                        smallBuf = null;
                        valueBuf = null;
                        itemCache = null;
                        Actor.panelsCache = null;
                        Actor.variantList = null;
                        activeCount = 0;
                        activeId = -1;
                        ActorList.clearAll();
                        GameLogic2.clearReferences();

                        // Sprites 0, 4 to 9, 11, 14, 16, 17 and 23 to 27 are kept. All other
                        // indices are nulled: 1 to 3, 10, 12, 13, 15, 18 to 22 and 28 to 34.
                        for (int j = 0; j < 35; j++) {
                            switch (j) {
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

                                default:
                                    sprites[j] = null;
                                    break;
                            }

                        }
                        break;

                    case 1:
                        // Stage 1 drops the actor tables. drawStatusBar checks Actor.panels for
                        // null, so it draws nothing until phase 1 stage 0 allocates the tables
                        // again.
                        Panel.releaseSlot(0);
                        Actor.panels = null;
                        Actor.panelFlags = null;
                        Actor.panelSlots = null;
                        Actor.cellsA = null;
                        Actor.cellsB = null;
                        Actor.panelCache = null;
                        panels[6] = null;
                        break;

                    case 2:
                        // Frames 0 up to itemCountByLevel[subLevel] - 1 are cleared, so subLevel
                        // must still hold the sub-level being left.
                        for (int j = 0; j < itemCountByLevel[subLevel]; j++) {
                            Sprite.clearFrame(j);
                        }
                        break;

                    case 3:
                        // Stage 3 clears every script and unloads each loaded entry from 4 to 39.
                        // That range covers the dialogue entries that loadDialogue opens for
                        // levelId 11 to 46.
                        for (int j = 0; j < scripts.length; j++) {
                            scripts[j] = null;
                        }
                        scriptCache = null;
                        scriptArgs = null;

                        for (int j = 4; j < 40; j++) {
                            if (ResourceLoader.isLoaded(j)) {
                                ResourceLoader.unloadEntry(j);
                            }
                        }
                        
                        // images[2] was dropped in phase 1 stage 0, so when it is null it is
                        // decoded again from entry 1 of "/3".
                        if (images[2] == null) {
                            ResourceLoader.openPath("/3");
                            final byte[] bytes4 = ResourceLoader.loadBytes(1);
                            images[2] = Image.createImage(bytes4, 0, bytes4.length);
                            ResourceLoader.closeStream();
                        }
                        break;

                    case 4:
                        ResourceLoader.closeStream();
                        // Stages 4, 5, 8 and 9 repeat phase 0 stages 7, 8, 11 and 12 to rebuild
                        // the two character layers. Stages 6, 7, 10 and 11 have no case and only
                        // advance.
                        ResourceLoader.openPath("/CHARACTERS");
                        primaryLayer = createPanel(3, 1, false, false);
                        break;

                    case 5:
                        secondaryLayer = createPanel(2, 1, false, false);
                        break;

                    case 8:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(layerNames[3]);
                        primaryLayer.setSlot(0, ResourceLoader.loadBytes(0));
                        primaryLayer.setSlot(12, ResourceLoader.loadBytes(12));
                        primaryLayer.setSlot(13, ResourceLoader.loadBytes(13));
                        primaryLayer.setSlot(14, ResourceLoader.loadBytes(14));
                        primaryLayer.setSlot(12);
                        break;

                    case 9:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(layerNames[2]);
                        secondaryLayer.setSlot(0, ResourceLoader.loadBytes(0));
                        secondaryLayer.setSlot(11, ResourceLoader.loadBytes(11));
                        secondaryLayer.setSlot(12, ResourceLoader.loadBytes(12));
                        secondaryLayer.setSlot(13, ResourceLoader.loadBytes(13));
                        secondaryLayer.setSlot(11);
                        break;

                    case 12:
                        // New sprites wrap the rebuilt layers. sprites[15] then refers to the same
                        // object as sprites[13] for variant 0 or sprites[12] for variant 1; for
                        // any other variant it stays null, since stage 0 nulled it.
                        sprites[13] = new Sprite(primaryLayer, 0, 0);
                        sprites[12] = new Sprite(secondaryLayer, 0, 0);
                        selectedItem = 0;
                        if (Actor.variant == 0) {
                            sprites[15] = sprites[13];
                        } else if (Actor.variant == 1) {
                            sprites[15] = sprites[12];
                        }
                        break;
                }
            // phase 3 reloads the level
            } else if (phase == 3) {
                // Phase 3 rebuilds a level after phase 4 has torn one down. Unlike phase 1, it
                // keeps subLevel as it stands and does not allocate the cell tables, which phase 4
                // stage 1 has already renewed.
                switch (stage) {
                    case 0:
                        ResourceLoader.closeStream();
                        alertB = false;
                        break;

                    case 1:
                        // startIndex is reset so that only an exit read by this load can set it.
                        startIndex = -1;
                        loadLevelData();
                        break;

                    case 2:
                        ScriptRunner2.loadScript(ResourceLoader.loadBytes(1));
                        break;

                    case 3:
                        // Actors from the sub-level file are created and script choices linked
                        // before the entries are applied below.
                        loadLevelEntities();

                        int i;
                        for (i = 0; i < entries.length; i += 8) {
                            if (Actor.variant == 0) {
                                GameLogic2.applyAction(entries[i], entries[i + 1], entries[i + 2], entries[i + 3], true);
                            } else if (Actor.variant == 1) {
                                GameLogic2.applyAction(entries[i + 4], entries[i + 5], entries[i + 6], entries[i + 7], true);
                            }
                        }
                        entries = null;
                        
                        // Outside a sub-level, the player's params 1 and 4 get back the cells
                        // saved in phase 4 stage 0 before the actor loop runs.
                        if (!inSubLevel) {
                        	playerActor.params[1] = cellX;
                        	playerActor.params[4] = cellY;
                        }
                        // going through list of actors 
                        
                        for (Actor actor = Actor.actorBuckets[1]; actor != null; actor = actor.next) {
                            if (actor.kind == 15) {
                                actor.params[1] = ScrollController.remapTableIndex(actor.cellCol, actor.params[1]);
                                actor.params[4] = ScrollController.remapAltIndex(actor.cellRow, actor.params[4]);
                                if (actor.cellCol > -1) {
                                    Actor.cellsA[actor.cellCol][actor.params[1]] = true;
                                }
                                if (actor.cellRow > -1 && actor.cellRow < 14) {
                                    Actor.cellsB[actor.cellRow][actor.params[4]] = true;
                                }
                                
                                int n = 0;
                                int n2 = 5;
                                if (Actor.variant == 0) {
                                    n += 5;
                                    n2 += 5;
                                }
                                for (int j = n; j < n2; ++j) {
                                    final int n3 = Actor.pairs[j][0];
                                    final int n4 = Actor.pairs[j][1];
                                    final int n5 = ScrollController.remapTableIndex(actor.cellCol, n3);
                                    final int n6 = ScrollController.remapTableIndex(actor.cellCol, n4);
                                    if (Actor.cellsA[actor.cellCol][n5]) {
                                        Actor.cellsA[actor.cellCol][n6] = true;
                                    }
                                }
                                if (TileRenderer.hasSlotType5(5)) {
                                    if (Actor.variant == 0) {
                                        final int n7 = ScrollController.remapTableIndex(2, 26);
                                        Actor.cellsA[2][n7] = true;
                                    } else {
                                        final int n8 = ScrollController.remapTableIndex(2, 25);
                                        Actor.cellsA[2][n8] = true;
                                    }
                                }
                            } else if (actor.kind == 4) {
                                actor.params[1] = ScrollController.remapTableIndex(actor.cellCol, actor.params[1]);
                                actor.params[4] = ScrollController.remapAltIndex(actor.cellRow, actor.params[4]);
                                if (actor.cellCol > -1) {
                                    Actor.cellsA[actor.cellCol][actor.params[1]] = true;
                                }
                                if (actor.cellRow > -1 && actor.cellRow < 14) {
                                    Actor.cellsB[actor.cellRow][actor.params[4]] = true;
                                }
                            }
                        }
                        
                        ActorList.sortActors();
                        break;

                    case 4:
                        // The dialogue entry is unloaded and opened again only inside a sub-level.
                        if (inSubLevel) {
                            ResourceLoader.unloadEntry(dialogueIndex);
                            loadDialogue();
                        }
                        break;

                    case 5:
                        // LevelReload.prepare runs before the image slot stages begin; the rest of
                        // this range mirrors phase 1.
                        LevelReload.prepare();
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/6");
                        TileRenderer.createImageSlot(stage - 5);
                        break;

                    case 26:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/CHARACTERS");
                        TileRenderer.tryCreateLayer(stage - 26);
                        break;

                    case 33:
                        break;

                    case 47:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/7");
                        TileRenderer.updateImageSlot(stage - 47);
                        break;

                    case 68:
                        TileRenderer.renderLayer(stage - 68, false, false);
                        break;

                    case 75:
                        break;

                    case 97:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/TILESETS");
                        int layer = 0;
                        // Unlike phase 1, there is no stateValue test here. Sub-levels 5 and 9
                        // always use tileSet, sub-level 3 of level 16 uses 1, and everything else
                        // uses 0.
                        if (subLevel == 5 || subLevel == 9) {
                            layer = tileSet;
                        } 
                        else if (subLevel == 3 && levelId == 16) {
                            layer = 1;
                        }
                        (tileLayer = createPanel(tileSetIds[subLevel], 1 << layer, true, false)).setLayer(layer);
                        break;
                    
                    case 98:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(tileNames[subLevel]);
                        Sprite.createSprite(ResourceLoader.screenW, ResourceLoader.screenH, 16, 16);
                        Sprite.drawTileSet(0, ResourceLoader.loadBytes(0), ResourceLoader.loadBytes(1), ResourceLoader.loadBytes(2), tileLayer, true, 16, 0, 0);
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath(dataNames[subLevel]);
                        
                        GameLogic2.updateItem(ResourceLoader.loadBytes(1));
                        ResourceLoader.closeStream();
                        
                        // Spawning matches phase 1 stage 98, except that findCollision is not
                        // called after mainActor is set.
                        ScriptRunner2.buildCollisionMap();
                        int[] spawnArgs = new int[5];
                        spawnArgs[0] = 13;
                        spawnArgs[1] = -199;
                        spawnArgs[2] = 802;
                        spawnArgs[3] = 274;
                        final Actor actor10 = Actor.createActor(spawnArgs);
                        actor10.state = 0;
                        mainActor = actor10;
                        spawnArgs[0] = 10;
                        spawnArgs[1] = -100;
                        spawnArgs[2] = 0;
                        spawnArgs[3] = 0;
                        spawnArgs[4] = 0;
                        Actor.createActor(spawnArgs);
                        break;

                    case 99:
                        ResourceLoader.closeStream();
                        ResourceLoader.openPath("/DIA");
                        final String s3 = "/" + ResourceLoader.getLangCode(languageIndex);
                        final int[] array2 = new int[scriptCount];
                        for (int n3 = 0; n3 < scriptCount; ++n3) {
                            scripts[n3].setId(scriptArgs[n3]);
                            scripts[n3].setMode(0);
                            array2[n3] = frameTime / 512;
                        }
                        for (int n4 = 0; n4 < scriptCount; ++n4) {
                            if (!ResourceLoader.isLoaded(array2[n4])) {
                                ResourceLoader.openPathIndexed(s3, array2[n4]);
                            }
                        }
                        break;
                    case 100:
                    
                    // Stage 100 unpauses, makes the same type-18 actor as phase 1 stage 3, and
                    // runs updateAll before clearing busy and setting ready.
                    paused = false;
                    int[] actorArgs = new int[10];
                    actorArgs[0] = 18;
                    actorArgs[1] = -100;
                    actorArgs[4] = 0;
                    actorArgs[5] = -1;
                    actorArgs[6] = 0;
                    actorArgs[7] = 0;
                    lastActor = Actor.createActor(2, actorArgs);

                    lockedB = false;
                    hasTarget = false;

                    ActorList.updateAll();
                    busy = false;
                    ready = true;
                    break;

                    case 101:
                        randomSeed = ResourceLoader.randomInRange(0, 20);
                        valueBuf = new int[10];
                        GameLogic2.resetTimers2();
                        scrolling = false;
                        if (Actor.variant == 0) {
                            sprites[10].setParam(57, -1);
                        } else if (Actor.variant == 1) {
                            sprites[10].setParam(53, -1);
                        }
                        break;

                    case 102:
                        // Inside a sub-level, processInput handles the player. Outside, the player
                        // starts at the spawn point shifted left by 8.
                        if (inSubLevel) {
                            GameLogic.processInput();
                            break;
                        }
                        playerActor.fixedX = Actor.spawnX << 8;
                        playerActor.fixedY = Actor.spawnY << 8;
                        break;

                    case 103:
                        // Stage 103 sets scroll mode 0 around the player and resets counters and
                        // part of the lock flags. lockedB was cleared in stage 100, and lockedD is
                        // cleared in stage 106.
                        ScrollController.updateMode(0, playerActor);
                        slotIndex    = 0;
                        resetCount   = 0;
                        Actor.cursor = 0;
                        cursorX = 0;
                        lockedA = false;
                        lockedC = false;
                        lockedE = false;
                        clearedA = false;
                        GameLogic2.resetCounters();
                        ScriptRunner2.updateHudSlots();
                        break;

                    case 104:
                        Actor.dirty  = false;
                        lastAction   = -1;
                        pendingAction = 0;
                        overlayPanel = null;
                        GameLogic2.resetTimers(true);
                        break;

                    case 105:
                        ActorList.flushQueue();
                        break;

                    case 106:
                        // Unlike phase 1, stage 106 here keeps savedStateValid and does not call
                        // finishLoad.
                        drawStatusBar();
                        GameLogic2.buildPalette();
                        ScriptRunner2.findCollisionMap();
                        mainActor.reset();
                        nextPhase = 4;
                        lockedD   = false;
                        ScriptRunner2.setPhase(0);
                        break;

                    default:
                        if (stage > 5 && stage < 26) {
                            TileRenderer.createImageSlot(stage - 5);
                        } else if (stage > 26 && stage < 33) {
                            TileRenderer.tryCreateLayer(stage - 26);
                        } else if (stage <= 33 || stage >= 47) {
                            if (stage > 47 && stage < 68) {
                                TileRenderer.updateImageSlot(stage - 47);
                            } else if (stage > 68 && stage < 75) {
                                TileRenderer.renderLayer(stage - 68, false, false);
                            }
                        }
                        TileRenderer.allocateImages();
                        break;
                }
            } else if (phase == 4) {
                // Phase 4 runs stages 0 to 3 and then hands control to phase 3.
                switch (stage) {
                    case 0:
                        // The player's params 1 and 4 are copied to cellX and cellY before
                        // playerActor is nulled. loadLevelData creates a player only while
                        // playerActor is null, and phase 3 stage 3 restores these cells.
                        cellX = playerActor.params[1];
                        cellY = playerActor.params[4];
                        playerActor   = null;
                        valueBuf      = null;
                        itemCache     = null;
                        Actor.panelsCache = null;
                        Actor.variantList = null;
                        selectedItem  = 0;
                        activeId      = -1;
                        activeCount   = 0;
                        break;

                    case 1:
                        // The new cell tables start all false. panelSlots is reused when present,
                        // and Actor.panels is left as it is.
                        ActorList.clearAll();
                        GameLogic2.clearReferences();
                        Actor.panelFlags = new boolean[21];
                        if (Actor.panelSlots == null) {
                            Actor.panelSlots = new Panel[7];
                        }
                        Actor.cellsA = new boolean[7][55];
                        Actor.cellsB = new boolean[14][8];
                        break;

                    case 2:
                        // Frames of the current sub-level are cleared and tileLayer is dropped, so
                        // phase 3 stage 97 builds a new one.
                        for (int j = 0; j < itemCountByLevel[subLevel]; j++) {
                            Sprite.clearFrame(j);
                        }
                        tileLayer = null;
                        break;

                    case 3:
                        // stage is set to -1 because the increment after the switch raises it to
                        // 0, so the next call runs phase 3 stage 0.
                        phase = 3;
                        stage    = -1;
                        ScriptRunner2.setPhase(1);
                        break;
                }
            }
        } catch (Exception ex) {
            // The exception text is appended after the stage number and the trace is printed; the
            // stage still advances below.
            statusText = statusText + " " + ex;
            ex.printStackTrace();
        }
        // Once finished is set, stage stops advancing and pendingStep is set to -1 only that once.
        // With a stageCount of 107, for example, the call that runs stage 106 raises stage to 107
        // and finishes.
        if (!finished && ++stage >= stageCount) {
            ResourceLoader.pendingStep = -1;
            finished = true;
        }
    }
    

    /**
     * Loads up to fifteen sounds from entries 0 to 14 of "/4". Indices that already hold a sound
     * are skipped, as are null or empty entries, and each sound's type is detected from its bytes.
     * An exception is recorded in statusText and skips the closeStream call.
     */
    public static void loadSpriteFrames() {
        try {
            ResourceLoader.openPath("/4");
            for (int i = 0; i < 15; i++) {
                if (!SoundPlayer.hasSound(i)) {
                    final byte[] bytes = ResourceLoader.loadBytes(i);
                    if (bytes != null && bytes.length > 0) {
                        SoundPlayer.setSound(i, bytes, SoundPlayer.detectSoundType(bytes));
                    }
                }
            }
            ResourceLoader.closeStream();
        } catch (Exception ex) {
            statusText = statusText + " " + ex;
        }
    }
    
    // Parses the level script: counts the actors, then creates them
    public static void loadLevelData() {
        // Three passes share the counters. The first counts records of the level script that
        // belong to subLevel or to code 10. The second counts every record of the sub-level data
        // file. The third creates the level script's actors into arrays sized from those counts.
        int i = 0;
        // levelCode holds the sub-level code of the block being read. Type-21 records change it,
        // and -2 is its value before the first such record.
        levelCode = -2;
        ResourceLoader.closeStream();
        ResourceLoader.openPath(levelNames[levelId]);
        byte[] levelScript2 = levelScript = ResourceLoader.loadBytes(0);
        i = 0;
        ScriptRunner2.initSlots2();
        scriptCount = 0;
        // mainCount starts at 1 because slot 0 of mainActors is reserved for the player, which is
        // written after the third pass.
        mainCount = 1;
        exitCount = 0;
        doorCount = 0;
        entryCount = 0;

        while (i < levelScript2.length) {
            // Each record starts with a type byte, masked to the range 0 to 255.
            final int type = ResourceLoader.readByte(levelScript2, i++) & 0xFF;
            switch (type) {

                case 1:
                    // A type-1 record has 8 skipped bytes, then codeLevel, then a tileSet short.
                    // codeLevel becomes subLevel when no sub-level has been chosen yet.
                    i += 8;
                    codeLevel = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    if (subLevel == -1) {
                        subLevel = codeLevel;
                    }
                    // tileSet is read only when levelCount is not positive, or when useSaved holds
                    // and the saved row has -1 in column 8. Otherwise the short is skipped and
                    // tileSet keeps its value.
                    if (levelCount > 0 && (!useSaved || savedData[currentIndex][8] != -1)) {
                        i += 2;
                        break;
                    }
                    tileSet = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    break;
                    
                case 21:
                    // A type-21 record opens the block for sub-level levelCode. For the current
                    // sub-level, targetIndex becomes -1 when savedStateValid holds and wasSaved
                    // does not, and otherwise takes the stored short. The last short is skipped in
                    // every case.
                    i += 8;
                    levelCode = ResourceLoader.readShort(levelScript2, i);
                    i += 2;

                    if (levelCode == subLevel) {
                        if (savedStateValid && !wasSaved) {
                            targetIndex = -1;
                        } else {
                            targetIndex = ResourceLoader.readShort(levelScript2, i);
                        }
                    }
                    i += 2;
                    break;

                case 101:
                    // Type-101 blocks of the current sub-level or of code 10 are scanned by
                    // scanScript, starting from the type byte at i - 1, and its result becomes the
                    // read position.
                    if (levelCode == subLevel || levelCode == 10) {
                        i = ScriptRunner2.scanScript(levelScript2, i - 1);
                        break;
                    }
                    
                    // Blocks of other sub-levels are skipped.
                    i = GameState.parseBlock(levelScript2, i - 1, null, false);
                    break;

                default:
                    // Other records hold three shorts, then a count, then that many shorts. A
                    // type-4 record with count 3, for example, spans 1 + 6 + 2 + 6 = 15 bytes.
                    // Records outside the current block are stepped over by the same arithmetic.
                    i += 6;
                    final short readShort2 = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    i += readShort2 << 1;
                    // Types 4, 6, 16, 17, 25, 26 and 51 count toward mainCount, types 53 to 56
                    // toward doorCount, and type 52 toward exitCount. All other types are stepped
                    // over without counting.
                    if (levelCode == subLevel || levelCode == 10) {
                        switch (type) {
                            case 4:
                            case 6:
                            case 16:
                            case 17:
                            case 25:
                            case 26:
                            case 51:
                                ++mainCount;
                                break;

                            case 53:
                            case 54:
                            case 55:
                            case 56:
                                ++doorCount;
                                break;

                            case 52:
                                ++exitCount;
                                break;
                        }
                        break;
                    }
                    break;
            }
        }
        // If subLevel is still -1 after the scan, no type-1 record set it, and pendingPart is set
        // to -1.
        if (subLevel == -1) {
            ResourceLoader.pendingPart = -1;
        }
        // The 30 counters are allocated once and zeroed on every load.
        if (Actor.counters == null) {
            Actor.counters = new int[30];
        }
        for (int i2 = 0; i2 < 30; ++i2) {
            Actor.counters[i2] = 0;
        }
        Actor.counterIndex = 0;
        
        ResourceLoader.closeStream();
        // The second pass counts every record of dataNames[subLevel] without a block filter,
        // matching loadLevelEntities, which creates all of them. loading stays true while
        // levelBytes holds the file.
        ResourceLoader.openPath(dataNames[subLevel]);
        loading = true;
        levelBytes = ResourceLoader.loadBytes(0);
        final byte[] levelBytes2 = levelBytes;
        for (i = 0; i < levelBytes2.length;) {
            final int type = ResourceLoader.readByte(levelBytes2, i++) & 0xFF;
            switch (type) {
                case 101:
                    i = ScriptRunner2.scanScript(levelBytes2, i - 1);
                    break;

                default:
                    i += 6;
                    final short readShort3 = ResourceLoader.readShort(levelBytes2, i);
                    i += 2;
                    i += readShort3 << 1;
                    switch (type) {
                        case 4:
                        case 6:
                        case 16:
                        case 17:
                        case 25:
                        case 26:
                        case 51:
                            ++mainCount;
                            break;

                        case 53:
                        case 54:
                        case 55:
                        case 56:
                            ++doorCount;
                            break;

                        case 52:
                            ++exitCount;
                            break;
                    }
                    break;
            }
        }
        exitActors = new Actor[exitCount];
        loading = false;
        levelBytes = null;
        ResourceLoader.closeStream();
        ResourceLoader.openPath(levelNames[levelId]);
        levelScript2 = levelScript;
        // One parameter array from createParams is reused for every record of the third pass.
        final int[] array = Panel.createParams(null);
        // The actor arrays are sized from both passes, so the third pass and loadLevelEntities
        // together must not create more main, exit or door actors than were counted.
        mainActors = new Actor[mainCount];
        exitActors = new Actor[exitCount];
        doorActors = new Actor[doorCount];
        scripts = new ScriptRunner[scriptCount];
        scriptArgs = new int[scriptCount];
        entries = new int[entryCount << 3];
        actorIds = new int[3][];
        actorIds[0] = new int[mainCount];
        actorIds[1] = new int[doorCount];
        // actorIds[2] has 20 entries beyond slotCount.
        actorIds[2] = new int[slotCount + 20];
        doorIds = new int[doorCount];
        scriptBytes = new byte[byteCount];
        scriptOffsets = new int[slotCount];
        scriptCounts = new byte[slotCount];
        idTable = new int[slotCount];
        timers = new long[10];
        // The counters return to their starting values so the third pass can use them as write
        // positions.
        lastSlot = -1;
        ScriptRunner2.initSlots2();
        scriptCount = 0;
        mainCount = 1;
        exitCount = 0;
        doorCount = 0;
        entryCount = 0;
        for (i = 0; i < levelScript2.length;) {
            final int type = ResourceLoader.readByte(levelScript2, i++) & 0xFF;
            switch (type) {
                case 101:
                    if (subLevel == levelCode || levelCode == 10) {
                        // Blocks of the current sub-level or of code 10 are parsed again, this
                        // time with actorIds[2] as the id table. Other blocks are skipped by
                        // parseBlock with null.
                        i = GameState.parseBlock(levelScript2, i - 1, actorIds[2]);
                        break;
                    }
                    
                    i = GameState.parseBlock(levelScript2, i - 1, null, false);
                    break;

                case 15:
                    // The player comes from the first type-15 record read while levelCode equals
                    // codeLevel and playerActor is still null. Any later type-15 record is stepped
                    // over like an ordinary record.
                    if (levelCode == codeLevel && playerActor == null) {
                        final int readShort4 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort5 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort6 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort7 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        array[0] = 15;
                        array[1] = readShort4;
                        array[2] = readShort5;
                        array[3] = readShort6;
                        for (int l = 0; l < readShort7; ++l) {
                            array[4 + l] = ResourceLoader.readShort(levelScript2, i);
                            i += 2;
                        }
                        playerActor = Actor.createActor(array);
                        break;
                    }
                    i += 6;
                    final short readShort8 = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    i += readShort8 << 1;
                    break;

                case 21:
                    i += 8;
                    // Type 21 switches the block code. Its target short was used in the first pass
                    // and is skipped here.
                    levelCode = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    i += 2;
                    break;

                default:
                    // A record of the current block becomes an actor. Its first short is the id,
                    // which is kept in actorIds for main and door actors so that script choices
                    // can refer to them.
                    if (subLevel == levelCode || levelCode == 10) {
                        final int readShort9 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort10 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort11 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        final int readShort12 = ResourceLoader.readShort(levelScript2, i);
                        i += 2;
                        array[0] = type;
                        array[1] = readShort9;
                        array[2] = readShort10;
                        array[3] = readShort11;
                        for (int n8 = 0; n8 < readShort12; ++n8) {
                            array[4 + n8] = ResourceLoader.readShort(levelScript2, i);
                            i += 2;
                        }
                        switch (type) {
                            case 4:
                            case 6:
                            case 16:
                            case 17:
                            case 25:
                            case 26:
                            case 51:
                                mainActors[mainCount] = Actor.createActor(array);
                                actorIds[0][mainCount] = readShort9;
                                ++mainCount;
                                break;

                            case 52:
                                exitActors[exitCount] = Actor.createActor(array);
                                // An exit with params[10] equal to 1 sets startIndex; when several
                                // exits do, the last one read wins.
                                if (exitActors[exitCount].params[10] == 1) {
                                    startIndex = exitCount;
                                }
                                ++exitCount;
                                break;

                            case 53:
                            case 54:
                            case 55:
                            case 56:
                                doorActors[doorCount] = Actor.createActor(array);
                                actorIds[1][doorCount] = readShort9;
                                doorIds[doorCount] = readShort9;
                                ++doorCount;
                                break;

                            default:
                                Actor.createActor(array);
                                break;
                        }
                        // idTable ends up as the same array object as actorIds[2].
                        idTable=actorIds[2];
                        break;
                    }
                    i += 6;
                    final short readShort13 = ResourceLoader.readShort(levelScript2, i);
                    i += 2;
                    i += readShort13 << 1;
                    break;
            }
        }
        // Slot 0 gets the player and its id only after every record has been read, and levelScript
        // is then dropped.
        mainActors[0] = playerActor;
        actorIds[0][0] = playerActor.id;
        levelScript = null;
    }
    
    // Creates the actors of the sub-level data file and links the script choices to them
    public static void loadLevelEntities() {
        // Every record of the sub-level file becomes an actor, with no block filter. Main and door
        // actors continue from the mainCount and doorCount that loadLevelData left.
        ResourceLoader.openPath(dataNames[subLevel]);
        loading = true;
        final byte[] data = levelBytes = ResourceLoader.loadBytes(0);
        final int[] args = Panel.createParams(null);
        exitCount = 0;
        
        int pos = 0;
        while (pos < data.length) {
            final int type = ResourceLoader.readByte(data, pos) & 255;
            pos++;
            if (type == 101) {
                // Type-101 blocks are parsed with actorIds[2], which loadLevelData allocates and
                // this method releases at the end. Each call therefore needs a loadLevelData call
                // before it.
                pos = GameState.parseBlock(data, pos - 1, GameState.actorIds[2]);
                continue;
            }
            final short id = ResourceLoader.readShort(data, pos);
            pos += 2;
            final short arg2 = ResourceLoader.readShort(data, pos);
            pos += 2;
            final short arg3 = ResourceLoader.readShort(data, pos);
            pos += 2;
            final short extraCount = ResourceLoader.readShort(data, pos);
            pos += 2;
            args[0] = type;
            args[1] = id;
            args[2] = arg2;
            args[3] = arg3;
            
            // The extraCount shorts fill args from index 4 onward.
            for (int k = 0; k < extraCount; ++k) {
                args[k + 4] = ResourceLoader.readShort(data, pos);
                pos += 2;
            }
            
            // ids are offset by 10000 to keep them apart from the level script's ids
            switch (type) {
            case 4:
            case 6:
            case 16:
            case 17:
            case 25:
            case 26:
            case 51:
              // For example, id 7 becomes 10007, both in args and in actorIds.
              args[1] += 10000;
              GameState.mainActors[GameState.mainCount] = Actor.createActor(args);
              GameState.actorIds[0][GameState.mainCount] = id + 10000;
              GameState.mainCount++;
              break;
            case 52:
              args[1] += 10000;
              GameState.exitActors[GameState.exitCount] = Actor.createActor(args);
              if (GameState.exitActors[GameState.exitCount].params[10] == 1) {
                GameState.startIndex = GameState.exitCount;
              }
              
              GameState.exitCount++;
              break;
            case 53:
            case 54:
            case 55:
            case 56:
              args[1] += 10000;
              GameState.doorActors[GameState.doorCount] = Actor.createActor(args);
              GameState.actorIds[1][GameState.doorCount] = id + 10000;
              GameState.doorIds[GameState.doorCount] = id + 10000;
              GameState.doorCount++;
              break;
            default:
              args[1] += 10000;
              Actor.createActor(args);
              break;
            }
        }
        
        final int[][] ids = GameState.actorIds;
        
        // For each script slot, scriptCounts commands are walked from scriptOffsets in
        // scriptBytes. Each command is an opcode byte, a length byte, and then length shorts.
        for (int slot = 0; slot < GameState.slotCount; ++slot) {
          int offset = GameState.scriptOffsets[slot];
          final int count = GameState.scriptCounts[slot] & 255;
          
          for (int k = 0; k < count; ++k) {
            // Opcode 111 links argument 0 to main actor ids. Opcode 112 links argument 0 to door
            // ids and argument 1 to slot ids, then also runs the 113 step, which links argument 0
            // to door ids. Opcode 114 links argument 0 to slot ids. Any other opcode is only
            // stepped over.
            switch (GameState.scriptBytes[offset] & 255) {
            case 111:
              ScriptRunner2.storeChoice(offset, 0, ids[0]);
              break;
            case 112:
              ScriptRunner2.storeChoice(offset, 0, ids[1]);
              ScriptRunner2.storeChoice(offset, 1, ids[2]);
              // falls through
            case 113:
              ScriptRunner2.storeChoice(offset, 0, ids[1]);
              break;
            case 114:
              ScriptRunner2.storeChoice(offset, 0, ids[2]);
              break;
            }
            
            // For example, a command at offset 40 with length byte 3 moves the offset to 40 + 2 +
            // 6 = 48.
            offset += 2 + ((GameState.scriptBytes[offset + 1] & 255) << 1);
          }
        }
        
        // The id tables are only needed for linking, so they and levelBytes are released here and
        // loading ends.
        for (int k = 0; k < 3; ++k) {
          GameState.actorIds[k] = null;
        }
        
        GameState.actorIds = null;
        GameState.loading = false;
        GameState.levelBytes = null;
    }
    
    public static void loadDialogue() {
        // For example, levelId 11 gives entry 4 and levelId 16 gives entry 9. A levelId below 11
        // would give an index below 4.
        dialogueIndex = 4 + (levelId - 11);
        String s;
        ResourceLoader.openPathIndexed(s = "/" + ResourceLoader.getLangCode(languageIndex), dialogueIndex);
    }
    
    public static void initLevelArrays() {
        // Once made, menuItems and savedData keep their contents across calls, while itemSlots is
        // replaced on every call.
        if (menuItems == null) {
            menuItems = new int[6][9];
        }
        if (savedData == null) {
            savedData = new int[6][11];
        }
        itemSlots   = new int[6];
    }
    
    // Draws label 6 in a colour that depends on the tile set
    public static final void drawStatusBar() {
        // Nothing is drawn when the actor tables are released or panel 6 is missing. Tile set 4
        // gets one colour value and every other tile set another, both drawn with label argument
        // 19.
        if (Actor.panels == null) {
            return;
        }
        switch (tileSet) {
            case 4:
                if (Actor.panels[6] != null) {
                    drawLabel(6, 19, 8550973);
                }
                return;

            default:
                if (Actor.panels[6] != null) {
                    drawLabel(6, 19, 16574016);
                    return;
                }
                break;
        }
    }
    
    // Sets the left and right labels that drawOverlay draws
    public static void setPendingOverlay(final int bottom, final int top, final boolean modal) {
        GameState.top    = top;
        GameState.bottom = bottom;
        GameState.modal  = modal;
    }
    
    public static void drawOverlay() {
        // Nothing is drawn until both panels and panels[3] exist, and panels[3] is set to layer 0
        // before either label is drawn.
        if (GameState.panels == null) {
            return;
        }
        if (GameState.panels[3] == null) {
            return;
        }
        GameState.panels[3].setLayer(0);
        // A top value of -1 means no left label, and -5 draws nothing. The values -6, -4, -3 and
        // -2 draw sprite frames 43, 44, 42 and 45 of panels[9] at the lower left. Any other value
        // is treated as a string id.
        if (GameState.top != -1) {
            switch (GameState.top) {
                case -6:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 43, 1, ResourceLoader.screenH - 1, 0, 0, 0);
                    break;

                case -5:
                    break;

                case -2:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 45, 1, ResourceLoader.screenH - 1, 0, 0, 0);
                    break;

                case -4:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 44, 1, ResourceLoader.screenH - 1, 0, 0, 0);
                    break;

                case -3:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 42, 1, ResourceLoader.screenH - 1, 0, 0, 0);
                    break;
                default:
                	// The text is drawn five times. Four copies use second argument 4, each offset
                	// by one pixel left, right, below or above (3, 317); a final copy with 0 is
                	// drawn at the centre, which leaves an outline around it.
                	GameState.drawText(3, 4, ResourceLoader.getString(GameState.top).toUpperCase(), 4, 317, 36);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.top).toUpperCase(), 2, 317, 36);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.top).toUpperCase(), 3, 318, 36);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.top).toUpperCase(), 3, 316, 36);
                    GameState.drawText(3, 0, ResourceLoader.getString(GameState.top).toUpperCase(), 3, 317, 36);
                    break;
            }
        }
        // The right label uses the same codes at the lower right, with two exceptions. -2 uses the
        // fixed point 240, 320 rather than the screen size, and -5 has no case, so it falls to
        // default as a string id.
        if (GameState.bottom != -1) {
            switch (GameState.bottom) {
                case -6:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 43, ResourceLoader.screenW - 1, ResourceLoader.screenH - 1, 1, 0, 0);
                    break;

                case -4:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 44, ResourceLoader.screenW - 1, ResourceLoader.screenH - 1, 1, 0, 0);
                    break;

                case -3:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 42, ResourceLoader.screenW - 1, ResourceLoader.screenH - 1, 1, 0, 0);
                    break;

                case -2:
                    GameState.panels[9].drawSprite(ResourceLoader.graphics, 45, 240, 320, 1, 0, 0);
                    break;

                default:
                    // The text gets the same five-copy outline, centred on (237, 317).
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.bottom).toUpperCase(), 238, 317, 40);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.bottom).toUpperCase(), 236, 317, 40);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.bottom).toUpperCase(), 237, 318, 40);
                    GameState.drawText(3, 4, ResourceLoader.getString(GameState.bottom).toUpperCase(), 237, 316, 40);
                    GameState.drawText(3, 0, ResourceLoader.getString(GameState.bottom).toUpperCase(), 237, 317, 40);
                    break;
            }
        }
    }
    
    public static final void selectMenuItem(final int n, final int visibleRows) {
        // A negative n selects row 0. With visibleRows 5 and itemIndices[n] equal to 7, scrollTop
        // becomes 3, so rows 3 to 7 show with the selection on the bottom row.
        GameState.scrollTop = 0;
        GameState.visibleRows = visibleRows;
        GameState.selected = GameState.prevSelected = ((n < 0) ? 0 : GameState.itemIndices[n]);
        GameState.sprites[0].setParam(7 + GameState.levelOffsets[GameState.currentMenu], 1);
        if (GameState.hasCursorIcon) {
            GameState.sprites[11].setParam(2, -1);
        }
        GameState.lastWidth = GameState.panels[2].width();
        // A selection greater than itemCount wraps to 0 before the scroll is worked out; a
        // selection equal to itemCount is kept.
        if (GameState.selected > GameState.itemCount) {
            GameState.selected = 0;
        }
        if (GameState.selected > GameState.visibleRows - 1) {
            GameState.scrollTop = GameState.selected - (GameState.visibleRows - 1);
        }
    }
    
    // Removes an item from the list
    public static final void markItemRemoved(final int n, final boolean b) {
        // Once the matching id is found, every later slot copies its successor, so the list closes
        // over the removed entry and the sign bit set on the match is overwritten by that copy at
        // once. For example, ids a, b, c with b removed become a, c with itemCount 2. The last
        // copy reads index itemCount, so both arrays need one slot beyond itemCount.
        boolean b2 = false;
        for (int i = 0; i < GameState.itemCount; ++i) {
            if (GameState.itemIds[i] == n) {
                GameState.itemIds[i] |= 0x80000000;
                b2 = true;
            }
            if (b2) {
                GameState.itemIds[i] = GameState.itemIds[i + 1];
                GameState.itemValues[i] = GameState.itemValues[i + 1];
            }
        }
        if (b2) {
            --GameState.itemCount;
            // After a removal, the selection is clamped and scrolled the same way as in
            // selectMenuItem.
            if (GameState.selected > GameState.itemCount) {
                GameState.selected = 0;
            }
            if (GameState.selected > GameState.visibleRows - 1) {
                GameState.scrollTop = GameState.selected - (GameState.visibleRows - 1);
            }
        }
    }
    
    /**
     * The match gets bit 0x20000000, which handleMenuInput does not skip because it tests only the
     * sign bit. The entry is also shifted out of the list only when b is true. With b false it
     * stays in place but no longer equals n, so later lookups by n miss it.
     */
    public static final void removeFromList(final int n, final boolean b) {
        boolean b2 = false;
        for (int i = 0; i < GameState.itemCount; ++i) {
            if (GameState.itemIds[i] == n) {
                final int[] itemIds = GameState.itemIds;
                final int n2 = i;
                itemIds[n2] |= 0x20000000;
                if (b) {
                    b2 = true;
                }
            }
            if (b2) {
                GameState.itemIds[i] = GameState.itemIds[i + 1];
                GameState.itemValues[i] = GameState.itemValues[i + 1];
            }
        }
        if (b2) {
            --GameState.itemCount;
            if (GameState.selected > GameState.itemCount) {
                GameState.selected = 0;
            }
            if (GameState.selected > GameState.visibleRows - 1) {
                GameState.scrollTop = GameState.selected - (GameState.visibleRows - 1);
            }
        }
    }
    
    public static final void replaceListItem(final int n, final int n2) {
        // Only the first entry equal to n is replaced.
        for (int i = 0; i < GameState.itemCount; ++i) {
            if (GameState.itemIds[i] == n) {
                GameState.itemIds[i] = n2;
                return;
            }
        }
    }
    
    public static final void handleMenuInput() {
        // The cursor icon keeps animating during a transition, but keys are polled only while
        // transitionDir is 0.
        if (GameState.hasCursorIcon) {
            GameState.sprites[11].apply(ResourceLoader.frameDelta);
        }
        if (GameState.transitionDir != 0) {
            return;
        }
        final int pollKey = ResourceLoader.pollKey();
        // Keys 5, 11 and 18 request sound and play effect 9. Key 19 plays effect 8 in every menu
        // except menu 6.
        if (pollKey == 5 || pollKey == 11 || pollKey == 18) {
            GameState.soundRequested = true;
            GameState.playEffect(9);
        } else if (pollKey == 19 && GameState.currentMenu != 6) {
            GameState.playEffect(8);
        }
        // inputMode 1 moves up with keys 1 and 8 and down with keys 2 and 14. Any other mode uses
        // 3 and 10 for up and 4 and 12 for down.
        if ((GameState.inputMode == 1) ? (pollKey == 1 || pollKey == 8) : (pollKey == 3 || pollKey == 10)) {
            GameState.prevSelected = GameState.selected;
            // The loop repeats while the entry it lands on has its sign bit set, so marked entries
            // are passed over. For example, with 8 items, 5 visible and selection 0, moving up
            // wraps to 7 with scrollTop 3.
            while (true) {
                if (--GameState.selected < GameState.scrollTop) {
                    --GameState.scrollTop;
                }
                if (GameState.selected < 0) {
                    GameState.selected = GameState.itemCount - 1;
                    GameState.scrollTop = ((0 > GameState.itemCount - GameState.visibleRows) ? 0 : (GameState.itemCount - GameState.visibleRows));
                }
                if ((GameState.itemIds[GameState.selected] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    break;
                }
            }
            if (GameState.prevSelected != GameState.selected) {
                GameState.playEffect(8);
                if (GameState.hasCursorIcon) {
                    GameState.sprites[11].setParam(1, 1);
                }
            }
            GameState.dirtyFlag = true;
        }
        if ((GameState.inputMode == 1) ? (pollKey == 2 || pollKey == 14) : (pollKey == 4 || pollKey == 12)) {
            GameState.prevSelected = GameState.selected;
            // Moving down scrolls the window when the selection passes the last visible row, and
            // wraps to 0 at itemCount. With scrollTop 0 and 5 visible rows, going from 4 to 5
            // makes scrollTop 1.
            do {
                if (++GameState.selected > GameState.scrollTop + GameState.visibleRows - 1) {
                    ++GameState.scrollTop;
                }
                if (GameState.selected == GameState.itemCount) {
                    GameState.scrollTop = (GameState.selected = 0);
                }
            } while ((GameState.itemIds[GameState.selected] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            if (GameState.prevSelected != GameState.selected) {
                GameState.playEffect(8);
                if (GameState.hasCursorIcon) {
                    GameState.sprites[11].setParam(1, 1);
                }
            }
            GameState.dirtyFlag = true;
        }
    }
    
    public static final boolean updateTransition(final boolean b) {
        // A pending transition starts in the outward direction (-1) only when no transition is
        // running, and kind 3 adds parameter 15 to the sprite.
        if (GameState.pendingTransition != 0 && GameState.transitionDir == 0) {
            GameState.transitionDir = -1;
            GameState.sprites[0].setParam(9 + GameState.levelOffsets[GameState.currentMenu], 1);
            if (GameState.pendingTransition == 3) {
                GameState.sprites[0].setParam(15, 1);
            }
        }
        if (GameState.sprites[0].mode != 8 && GameState.sprites[0].mode != 14) {
            GameState.dirtyFlag = true;
        }
        // The method returns true only on the call where a direction finishes. When the inward
        // direction finishes, the timer is set to 300 and the sprite gets its closing parameter,
        // plus parameter 14 when hasBonus holds.
        if (GameState.transitionDir > 0) {
            GameState.transitionTimer += ResourceLoader.frameDelta;
            GameState.dirtyFlag = true;
            GameState.sprites[0].apply(ResourceLoader.frameDelta);
            if (GameState.sprites[0].isDone()) {
                GameState.transitionTimer = 300L;
                GameState.transitionDir = 0;
                GameState.inTransition = false;
                GameState.sprites[0].setParam(8 + GameState.levelOffsets[GameState.currentMenu], -1);
                if (GameState.hasBonus) {
                    GameState.sprites[0].setParam(14, -1);
                }
                return true;
            }
        }
        else if (GameState.transitionDir < 0) {
            GameState.transitionTimer -= ResourceLoader.frameDelta;
            GameState.dirtyFlag = true;
            GameState.sprites[0].apply(ResourceLoader.frameDelta);
            // The outward direction ends when the animation is done or skipTransition is set. Kind
            // 4 requests returnStage and kind 1 requests level 4. Kinds 2 and 3 set hasBonus to
            // true or false and turn inward, so a later call finishes in the branch above.
            // pendingTransition is cleared in every case.
            if (GameState.sprites[0].isDone() || GameState.skipTransition) {
                GameState.transitionTimer = 0L;
                GameState.transitionDir = 0;
                GameState.skipTransition = false;
                if (GameState.pendingTransition == 4) {
                    setRequestedLevel(GameState.returnStage);
                    GameState.sprites[0].setParam(7 + GameState.levelOffsets[GameState.currentMenu], 1);
                } else if (GameState.pendingTransition == 1) {
                    setRequestedLevel(4);
                } else if (GameState.pendingTransition == 2) {
                    GameState.hasBonus = true;
                    GameState.transitionDir = 1;
                    GameState.sprites[0].setParam(13, 1);
                } else if (GameState.pendingTransition == 3) {
                    GameState.hasBonus = false;
                    GameState.transitionDir = 1;
                }
                GameState.pendingTransition = 0;
                return true;
            }
        }
        return false;
    }
    
    public static final void setPlayerPosition(final int x, final int y) {
        GameState.sprites[0].x = x;
        GameState.sprites[0].y = y;
        GameState.sprites[0].applyPosition();
    }
    
    /**
     * Frame ids count from 17, so id 17 reads row 0 of hudLayout. The result is column 0 plus half
     * of column 2; for example, the row 10, 6, 20 gives 20.
     */
    public static final int getPlayerCenterX() {
        final int mode = GameState.sprites[0].mode;
        final int frame = GameState.sprites[0].frame;
        final int n = GameState.sprites[0].panel.getFrameId(mode, frame) - 17;
        return GameState.hudLayout[n][0] + (GameState.hudLayout[n][2] >> 1);
    }
    
    /**
     * The result is column 0 plus column 2 plus half of column 1; the row 10, 6, 20 gives 33.
     */
    public static final int getPlayerRightEdge() {
        final int mode = GameState.sprites[0].mode;
        final int frame = GameState.sprites[0].frame;
        final int n = GameState.sprites[0].panel.getFrameId(mode, frame) - 17;
        return GameState.hudLayout[n][0] + GameState.hudLayout[n][2] + (GameState.hudLayout[n][1] >> 1);
    }
    
    /**
     * The result is column 0 plus column 2; the row 10, 6, 20 gives 30.
     */
    public static final int getPlayerEndX() {
        final int mode = GameState.sprites[0].mode;
        final int frame = GameState.sprites[0].frame;
        final int n = GameState.sprites[0].panel.getFrameId(mode, frame) - 17;
        return GameState.hudLayout[n][0] + GameState.hudLayout[n][2];
    }
    
    /**
     * The result is column 1 of the row for the current frame, and the frame id must be 17 or more
     * to reach a valid row.
     */
    public static final int getPlayerHeight() {
        final int mode = GameState.sprites[0].mode;
        final int frame = GameState.sprites[0].frame;
        final int n = GameState.sprites[0].panel.getFrameId(mode, frame) - 17;
        return GameState.hudLayout[n][1];
    }
    
    public static final String getLocalizedString(final int n) {
        return ResourceLoader.getString(n);
    }
    
    public static final int rgbToHsvPacked(final int n) {
        // Each 8-bit channel is shifted left by 8, so a red of 255 becomes 65280.
        final int n2 = (n >> 16 & 0xFF) << 8;
        final int n3 = (n >> 8 & 0xFF) << 8;
        final int n4 = (n & 0xFF) << 8;
        int n5;
        int n6;
        // When red exceeds green, red competes with blue for the maximum and green with blue for
        // the minimum. Otherwise the two swap roles. Either way this gives the true maximum and
        // minimum.
        if (n2 > n3) {
            n5 = Math.max(n2, n4);
            n6 = Math.min(n3, n4);
        }
        else {
            n5 = Math.max(n3, n4);
            n6 = Math.min(n2, n4);
        }
        final int n7 = n5 - n6;
        int n8;
        // Black has a maximum of 0, so saturation is set to 0 instead of dividing by it. Grey,
        // whose maximum equals its minimum, also gets saturation 0 and then hue 0.
        if (n5 == 0) {
            n8 = 0;
        }
        else {
            n8 = ResourceLoader.divideBy(n7, n5);
        }
        int n9;
        if (n8 == 0) {
            n9 = 0;
        }
        else {
            // The hue band depends on which channel is the maximum. Red uses green minus blue;
            // green adds bandLowEnd to blue minus red; blue adds bandMidStart to red minus green.
            // Each difference is scaled by bandLowStart over the spread, and results outside 0 to
            // bandHighEnd are shifted back by bandHighEnd.
            if (n2 == n5) {
                n9 = ResourceLoader.divideBy(ResourceLoader.multiplyBy(ColorBands.bandLowStart, n3 - n4), n7);
            }
            else if (n3 == n5) {
                n9 = ColorBands.bandLowEnd + ResourceLoader.divideBy(ResourceLoader.multiplyBy(ColorBands.bandLowStart, n4 - n2), n7);
            }
            else {
                n9 = ColorBands.bandMidStart + ResourceLoader.divideBy(ResourceLoader.multiplyBy(ColorBands.bandLowStart, n2 - n3), n7);
            }
            if (n9 < 0) {
                n9 += ColorBands.bandHighEnd;
            }
            else if (n9 > ColorBands.bandHighEnd) {
                n9 -= ColorBands.bandHighEnd;
            }
        }
        // A wrapped hue of 360 is folded to 0. The result packs hue into bits 16 to 24, saturation
        // times bandMidEnd into bits 8 to 15, and the maximum into bits 0 to 7, each masked to its
        // width.
        final int wrapAngle = ResourceLoader.wrapAngle(n9);
        final int n10 = ResourceLoader.wrapAngle(ResourceLoader.multiplyBy(n8, ColorBands.bandMidEnd));
        final int wrapAngle2 = ResourceLoader.wrapAngle(n5);
        int toShort = wrapAngle;
        if (toShort == 360) {
            toShort = 0;
        }
        return (toShort & 0x1FF) << 16 | (n10 & 0xFF) << 8 | (wrapAngle2 & 0xFF);
    }
    public static final String expandTemplate(final String s) {
        // A null or empty string skips every pass and is returned as it came.
        String x = s;
        if (s != null && !x.equals("")) {
            // First pass: each backslash-percent followed by a letter from a to g, in either case,
            // is replaced by scriptBuffer entry 0 to 6 written in decimal. For example, "\%c
            // coins" with scriptBuffer[2] equal to 12 becomes "12 coins". Any other letter inserts
            // the value kept from the previous replacement, or -1 if there was none.
            int indexOf = x.indexOf("\\%");
            if (indexOf != -1) {
                int sDynamicHash = -1;
                while (indexOf != -1) {
                    switch (x.charAt(indexOf + 2)) {
                        case 103:
                        case 71: {
                            sDynamicHash = GameState.scriptBuffer[6];
                            break;
                        }
                        case 100:
                        case 68: {
                            sDynamicHash = GameState.scriptBuffer[3];
                            break;
                        }
                        case 101:
                        case 69: {
                            sDynamicHash = GameState.scriptBuffer[4];
                            break;
                        }
                        case 102:
                        case 70: {
                            sDynamicHash = GameState.scriptBuffer[5];
                            break;
                        }
                        case 97:
                        case 65: {
                            sDynamicHash = GameState.scriptBuffer[0];
                            break;
                        }
                        case 98:
                        case 66: {
                            sDynamicHash = GameState.scriptBuffer[1];
                            break;
                        }
                        case 99:
                        case 67: {
                            sDynamicHash = GameState.scriptBuffer[2];
                            break;
                        }
                    }
                    x = x.substring(0, indexOf) + sDynamicHash + x.substring(indexOf + 3);
                    indexOf = x.indexOf("\\%");
                }
            }
        }
        String y = x;
        if (x != null && !y.equals("")) {
            // Second pass: a backslash-brace X|Y} tag keeps X for variant 0 and Y otherwise, so
            // "\{he|she}" gives "she" for variant 1.
            int indexOf2 = y.indexOf("\\{");
            while (indexOf2 != -1) {
                final int indexOf3 = y.indexOf('|', indexOf2 + 2);
                final int indexOf4 = y.indexOf('}', indexOf3 + 1);
                if (Actor.variant == 0) {
                    y = y.substring(0, indexOf2) + y.substring(indexOf2 + 2, indexOf3) + y.substring(indexOf4 + 1);
                }
                else {
                    y = y.substring(0, indexOf2) + y.substring(indexOf3 + 1, indexOf4) + y.substring(indexOf4 + 1);
                }
                indexOf2 = y.indexOf("\\{");
            }
            // Third pass: %l becomes levelText for variant 0 and string 560 otherwise, and %b
            // becomes string 559 for variant 0 and levelText otherwise. Other percent signs stay
            // as they are, and the search resumes one character after the replaced position.
            int indexOf5 = y.indexOf("%");
            if (indexOf5 == -1) {
                return y;
            }
            while (indexOf5 != -1) {
                if (y.charAt(indexOf5 + 1) == 'l') {
                    if (Actor.variant == 0) {
                        y = y.substring(0, indexOf5) + GameState.levelText + y.substring(indexOf5 + 2);
                    }
                    else {
                        y = y.substring(0, indexOf5) + ResourceLoader.getString(560) + y.substring(indexOf5 + 2);
                    }
                }
                else if (y.charAt(indexOf5 + 1) == 'b') {
                    if (Actor.variant == 0) {
                        y = y.substring(0, indexOf5) + ResourceLoader.getString(559) + y.substring(indexOf5 + 2);
                    }
                    else {
                        y = y.substring(0, indexOf5) + GameState.levelText + y.substring(indexOf5 + 2);
                    }
                }
                indexOf5 = y.indexOf("%", indexOf5 + 1);
            }
            return y;
        }
        return y;
    }
    
    public static final String expandBracketTags(final Panel panel, final String s) {
        String x = s;
        if (s == null || x.equals("")) {
            return x;
        }
        // Tags are removed only when the panel's question-mark width, shifted left by 8, is
        // positive; otherwise the string is returned as given.
        int indexOf = x.indexOf("\\[");
        final int n = panel.charWidth('?') << 8;
        if (indexOf == -1 || n <= 0) {
            return x;
        }
        while (indexOf != -1) {
            // Each backslash-bracket a|b|c] tag is cut out, so "Go\[1|2|3]!" becomes "Go!". A tag
            // part that is not a number makes Integer.parseInt throw a NumberFormatException out
            // of this method.
            final int indexOf2 = x.indexOf(124, indexOf + 2);
            final int indexOf3 = x.indexOf(124, indexOf2 + 1);
            final int indexOf4 = x.indexOf(']', indexOf3 + 1);
            // the tag's three numbers are parsed but not used; the tag is cut out
            Integer.parseInt(x.substring(indexOf + 2, indexOf2));
            Integer.parseInt(x.substring(indexOf2 + 1, indexOf3));
            Integer.parseInt(x.substring(indexOf3 + 1, indexOf4));
            x = x.substring(0, indexOf) + x.substring(indexOf4 + 1);
            indexOf = x.indexOf("\\[");
        }
        return x;
    }
}
