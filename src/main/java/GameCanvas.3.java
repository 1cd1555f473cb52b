/*
 * Loads and frees game resources in small steps so that loading can be spread over many calls.
 * Each call to processLoadingStep runs one step. loadMode picks the sequence: 0 loads texts,
 * shared sprites, images and the menu; 1 builds a full level; 2 tears a level down and rebuilds
 * the player sprites; 3 reloads a map; 4 clears the current map and then hands off to 3. All state
 * lives in static fields that the steps write and later steps read, so steps must run in order.
 * Packs are switched with closePack then openPack, and later steps often read from a pack opened
 * earlier.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the whole load state is shared by the class rather than by one object;
 * instance is the canvas handed to Menu.init in mode 0 step 14.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable, GameListener
{
  private static boolean suspended;
  private static boolean repaintPending;
  private static int[][] tableData;
  private static int[][] frameTable;
  private static int[] intBuffer;
  private static String[] texts;
  private static int[][] rectTable;
  private static int[][] layoutTable;
  /**
   * Picks which sequence processLoadingStep runs, from 0 to 4; any other value runs no step but
   * still advances loadStep.
   */
  private static int loadMode;
  /**
   * Index of the step run by the next call; it rises by one after each call until loadStepCount is
   * reached. Mode 4 step 3 sets it to -1 so that the increment lands on 0 for mode 3.
   */
  private static int loadStep;
  /**
   * Length of the current sequence; when loadStep reaches it, loading is marked done.
   */
  private static int loadStepCount;
  private static boolean screenReady;
  /**
   * Once true, calls still run the step at loadStep but no longer advance it.
   */
  private static boolean loadDone;
  private static byte[] packData;
  private static byte[] packOffsets;
  private static boolean gameActive;
  private static int[] keyStates;
  private static int[] keyCodes;
  private static Sprite playerSpriteA;
  private static Sprite playerSpriteB;
  private static Sprite portraitSpriteA;
  private static Sprite portraitSpriteB;
  private static int[] tempValues;
  private static int[] paletteValues;
  private static int[] colorValues;
  private static int[] offsetValues;
  private static int[] countValues;
  private static Image backgroundImage;
  private static Image overlayImage;
  /**
   * Animation layers in fixed slots; the mode 2 teardown keeps slots 0, 4 to 9, 11, 14, 16, 17 and
   * 23 to 27, and nulls the rest of slots 0 to 34.
   */
  private static Layer[] animations;
  private static int transitionTimer;
  private static int cameraX;
  private static int cameraY;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int shakeAmount;
  public static int playerSkin;
  public static int playerPortraitSkin;
  /**
   * Three sets of 200, 100 and 30 actors, built only for map 5 with mapVariant 1; each actor gets
   * its set number 0, 1 or 2 in params[0].
   */
  private static Actor[] particlesNear;
  private static Actor[] particlesMid;
  private static Actor[] particlesFar;
  private static short[] shortTable;
  private static boolean[] optionFlags;
  private static int[] progressValues;
  private static int[] progressLimits;
  private static int selectedItem;
  private static int switchTimer;
  private static String statusText;
  private static byte[] saveData;
  private static int[][] eventSlots;
  private static int loadedMask;
  private static int extraMask;
  public static int selectedIndex;
  private static boolean[] unlocked;
  private static Actor[] actorSlots;
  private static boolean hudShown;
  private static boolean hudDirty;
  private static Layer cursorAnimation;
  public static final int[] levelIds;
  private static int effectCount;
  private static int scoreCounter;
  /**
   * Flat list with eight ints per area: the first four go to markArea when playerCharacter is 0
   * and the last four when it is 1; it is nulled right after that pass.
   */
  private static int[] spawnAreas;
  private static int dialogCount;
  private static DialogTrigger[] dialogs;
  private static int[] dialogIds;
  private static Actor worldActor;
  static Actor[] actorPool;
  static int targetIndex;
  static Actor player;
  static int[][] pathData;
  private static Actor cursorActor;
  public static int activeEvent;
  private static int comboCount;
  private static int fadeHeight;
  private static int fadeWidth;
  private static Image fadeImage;
  private static short[] colorBuffer;
  private static Actor targetActor;
  public static int dialogTextRef;
  private static int[] comboValues;
  private static Actor linkedActor;
  private static Actor partnerActor;
  private static boolean loadingShown;
  private static int language;
  private static boolean introPending;
  private static boolean newGame;
  public static Actor focusActor;
  private static int fadeStep;
  public static boolean inDialog;
  /**
   * Number of the step last run, followed by the exception text if that step threw.
   */
  public static String loadStatus;
  private static boolean bossActive;
  public static boolean cutsceneActive;
  public static boolean cutscenePending;
  private static String pendingText;
  private static int randomSeed;
  public static int teleportIndex;
  private static Image[] images;
  public static Sprite[] sprites;
  public static int[][] itemData;
  /**
   * Rows are read with columns 0 and 1 as the player position before scaling, column 2 as
   * chapterStep and column 10 as a map index, where -1 keeps the current map.
   */
  private static int[][] checkpoints;
  private static boolean atCheckpoint;
  private static int checkpointIndex;
  private static int[] hitCounts;
  private static int activeTextPack;
  private static boolean inputLocked;
  private static Sprite tilesetSprite;
  private static Sprite overlayTilesetSprite;
  public static boolean missionFailed;
  public static boolean missionComplete;
  private static int missionTimer;
  public static boolean menuRequested;
  private static boolean hasOverlayLayer;
  public static int score;
  private static int messageIndex;
  public static int bonusCount;
  private static boolean dialogSkipped;
  public static boolean gameOver;
  public static int[] pendingSpawns;
  public static int chapterStep;
  private static int messageTimer;
  public static int episode;
  public static int mapIndex;
  public static int mapVariant;
  private static boolean loadedFromSave;
  private static boolean skipRequested;
  private static boolean pauseRequested;
  private static boolean reloadingMap;
  private static boolean keepPlayerPosition;
  public static boolean actionPressed;
  public static boolean loadingActive;
  public static boolean levelReady;
  private static boolean warningShown;
  /**
   * Rows are read with column 1 as the target map index and columns 2 and 3 as the player position
   * before scaling by 256.
   */
  private static int[][] teleports;
  public static final String[] characterPacks;
  private static int[] tilesetIds;
  private static int[] overlayTilesetIds;
  private static String[] mapPacks;
  private static String[] collisionPacks;
  /**
   * Layer count per map; a value of 2 makes the loaders also read an overlay tileset, an overlay
   * map layer and overlay collision.
   */
  public static final int[] mapLayerCounts;
  private static String[] overlayPacks;
  /**
   * Default screen size; layers built at screenWidth >> 1, screenHeight >> 1 start at 120, 160
   * with these values.
   */
  static int screenWidth = 240;
  static int screenHeight = 320;
  /**
   * Starts at -1 and is set back to -1 whenever a sequence completes.
   */
  private static int loadTarget = -1;
  static GameCanvas instance;

  // Runs one step of the staged resource loading; loadMode selects the sequence, loadStep the step in it.
  private static void processLoadingStep()
  {
    // Rebuilt on every call so that an earlier error text does not carry over; while step 7 runs
    // it reads "7".
    loadStatus = new StringBuffer().append("").append(loadStep).toString();
    // Any exception from a step is caught below and loadStep still advances, so a step that fails
    // is skipped, not retried.
    try {
      if (loadMode == 0) {
        switch (loadStep) {
        case 0:
          {
            // The text path is "/" plus the language code; index 0 is opened with openTextPack and
            // indices 1 to 3 are loaded from the same path.
            String packPath = new StringBuffer().append("/").append(getLanguageCode(language)).toString();
            new StringBuffer().append("textPack: ").append(packPath);
            openTextPack(packPath, 0);
            loadTextPack(packPath, 1);
            loadTextPack(packPath, 2);
            loadTextPack(packPath, 3);
            break;
          }
        case 1:
          // Each pack switch closes the old pack first, which keeps one pack open at a time; later
          // steps read entries from whatever the last openPack left open.
          closePack();
          openPack("/3");
          break;
        case 2:
          // The second argument has the same form the tileset steps build with 1 << palette: 31
          // sets bits 0 to 4, where 1 sets only bit 0.
          sprites[1] = loadSprite(1, 1, false, false);
          sprites[2] = loadSprite(2, 31, false, false);
          sprites[3] = loadSprite(3, 3, false, false);
          break;
        case 3:
          {
            // Entry 0 of /3, still open from step 1, is one colour table applied to all three
            // sprites from step 2, so this step must come after step 2.
            short[] colors = (short[]) readPackObject(0);
            sprites[1].applyColors(colors);
            sprites[2].applyColors(colors);
            sprites[3].applyColors(colors);
            break;
          }
        case 4:
          closePack();
          break;
        case 5:
          {
            openPack("/4");
            byte[] imageData = readPackEntry(0);
            // Entry 0 of /4 holds encoded image bytes that Image.createImage decodes over their
            // full length; the pack is closed within the same step.
            images[0] = Image.createImage(imageData, 0, imageData.length);
            closePack();
            break;
          }
        case 6:
          closePack();
          openPack("/CHARACTERS");
          // Step 7 loads playerSpriteB without reopening anything, so it depends on the
          // /CHARACTERS pack this step leaves open.
          playerSpriteA = loadSprite(3, 1, false, false);
          break;
        case 7:
          playerSpriteB = loadSprite(2, 1, false, false);
          break;
        case 8:
          closePack();
          openPack("/PORTRAITS");
          portraitSpriteA = loadSprite(7, 1, false, false);
          closePack();
          openPack("/20");
          // Palettes 0, 1, 3 and 4 are read from entries of the same index in /20; index 2 is
          // skipped, and palette 1 is cached afterwards.
          for (int i = 0; i < 5; i++) {
            if (i != 2) {
              portraitSpriteA.loadPalette(i, readPackEntry(i));
            }
          }
          portraitSpriteA.cachePalette(1);
          break;
        case 9:
          closePack();
          openPack("/PORTRAITS");
          portraitSpriteB = loadSprite(0, 1, false, false);
          closePack();
          openPack("/13");
          for (int i = 0; i < 5; i++) {
            if (i != 2) {
              portraitSpriteB.loadPalette(i, readPackEntry(i));
            }
          }
          portraitSpriteB.cachePalette(1);
          break;
        case 10:
          closePack();
          openPack(characterPacks[3]);
          // Palettes 0 and 12 to 14 come from character pack entries of the same number, and 12 is
          // cached; step 11 does the same for playerSpriteB with 0 and 11 to 13, caching 11.
          playerSpriteA.loadPalette(0, readPackEntry(0));
          playerSpriteA.loadPalette(12, readPackEntry(12));
          playerSpriteA.loadPalette(13, readPackEntry(13));
          playerSpriteA.loadPalette(14, readPackEntry(14));
          playerSpriteA.cachePalette(12);
          break;
        case 11:
          closePack();
          openPack(characterPacks[2]);
          playerSpriteB.loadPalette(0, readPackEntry(0));
          playerSpriteB.loadPalette(11, readPackEntry(11));
          playerSpriteB.loadPalette(12, readPackEntry(12));
          playerSpriteB.loadPalette(13, readPackEntry(13));
          playerSpriteB.cachePalette(11);
          break;
        case 12:
          {
            closePack();
            openPack("/7");
            sprites[17] = loadSprite(33, 1, true, true);
            sprites[19] = loadSprite(42, 1, true, true);
            sprites[23] = loadSprite(45, 1, true, true);
            sprites[34] = loadSprite(39, 1, true, true);
            // Layers given screenWidth >> 1, screenHeight >> 1 start at the screen centre, 120,
            // 160 at the default size; the others start at 0, 0.
            animations[7] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
            animations[8] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
            animations[6] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
            animations[0] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
            animations[11] = new Layer(sprites[16], screenWidth >> 1, screenHeight >> 1);
            // Slots 13 and 12 wrap the two player sprites; mode 1 step 0 and mode 2 step 0 clear
            // them, and mode 2 step 12 rebuilds them.
            animations[13] = new Layer(playerSpriteA, 0, 0);
            animations[12] = new Layer(playerSpriteB, 0, 0);
            animations[14] = new Layer(sprites[9], 0, 0);
            animations[17] = new Layer(portraitSpriteA, screenWidth >> 1, screenHeight >> 1);
            animations[16] = new Layer(sprites[9], 0, 0);
            animations[4] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
            animations[9] = new Layer(sprites[9], 0, 0);
            animations[23] = new Layer(sprites[9], 0, 0);
            animations[25] = new Layer(sprites[23], 0, 0);
            // Every layer set up in these load steps passes -1 as the second argument; only
            // collected items in mode 1 step 105 pass 1.
            animations[25].setAnimation(0, -1);
            animations[26] = new Layer(sprites[34], 0, 0);
            animations[27] = new Layer(sprites[34], 0, 0);
            animations[9].setAnimation(38, -1);
            // The gradient height is taken from sprites[2], so step 2 must have run first.
            fadeHeight = sprites[2].getHeight();
            fadeWidth = sprites[2].getWidth();
            // horizontal white gradient, 75 pixels wide
            int[] pixels = Sprite.getBuffer((int[]) null);
            for (int row = 0; row < fadeHeight; row++) {
              for (int col = 0; col < 75; col++) {
                // The value passed to easeValue is (col << 8) / 75 * 255, using integer division:
                // col 0 gives 0, col 37 gives 9472 / 75 = 126 and 126 * 255 = 32130, and col 74
                // gives 252 * 255 = 64260. The result is shifted into the top byte over white.
                pixels[row * 75 + col] = easeValue((col << 8) / 75 * 255) << 24 | 0xffffff;
              }
            }
            // Passing true makes createRGBImage use the top byte of each pixel as alpha, so the
            // strip blends instead of drawing opaque white.
            fadeImage = Image.createRGBImage(pixels, 75, fadeHeight, true);
            break;
          }
        case 13:
          colorBuffer = new short[500];
          prepareTables();
          openPack("/44");
          clearCache();
          // Pack /44 is opened after clearCache and closed in the same step once its entry 0 has
          // been passed to loadGlobals.
          loadGlobals(readPackEntry(0));
          closePack();
          break;
        case 14:
          {
            closePack();
            openPack("/4");
            byte[] imageData = readPackEntry(1);
            images[2] = Image.createImage(imageData, 0, imageData.length);
            // Menu.init is the last mode 0 action and runs after images[2] exists; it gets the
            // screen size and the canvas instance.
            Menu.init(GLoftHUHS.instance, instance, screenWidth, screenHeight);
            break;
          }
        default:
          break;
        }
      } else if (loadMode == 1) {
        switch (loadStep) {
        // Step 0 drops both player sprites, both portraits and layers 12 and 13, clears masks,
        // progress and inventory, frees images[0], then opens /7 for the level sprites.
        case 0:
          playerSpriteA = null;
          portraitSpriteA = null;
          animations[13] = null;
          pendingText = null;
          playerSpriteB = null;
          portraitSpriteB = null;
          animations[12] = null;
          transitionTimer = 0;
          bonusCount = 0;
          Actor.resetAll();
          loadedMask = 0;
          extraMask = 0;
          clearCache();
          resetProgress();
          resetInventory();
          images[0] = null;
          closePack();
          openPack("/7");
          sprites[18] = loadSprite(41, 1, true, true);
          sprites[7] = loadSprite(23, 1, true, true);
          // Sprite 8 depends on the episode: episode 11 loads entry 24 and episode 16 loads entry
          // 29.
          sprites[8] = loadSprite(24 + (episode - 11), 1, true, true);
          sprites[14] = loadSprite(30, 1, true, true);
          sprites[15] = loadSprite(31, 1, false, false);
          sprites[20] = loadSprite(43, 1, false, false);
          setSpriteFrame(sprites[20], 0, 1);
          break;
        case 1:
          // mapIndex is set to -1 unless this is a new game. A teleport then sets it to
          // teleports[teleportIndex][1], and an active checkpoint whose column 10 is not -1 sets
          // it last, so the checkpoint wins when both apply.
          targetIndex = -1;
          if (!newGame) {
            mapIndex = -1;
          }
          if (teleportIndex != -1) {
            mapIndex = teleports[teleportIndex][1];
          }
          if (teleportIndex != -1) {
            // loadedMask gets one bit for the teleport used, for example teleport 3 gives 8; step
            // 0 cleared it before.
            loadedMask = 1 << teleportIndex;
          }
          if (atCheckpoint && checkpoints[checkpointIndex][10] != -1) {
            mapIndex = checkpoints[checkpointIndex][10];
          }
          // Step 2 reads entry 1 from the open pack without opening one, and step 3 closes it
          // before buildMap, so steps 1 to 3 must run in this order.
          loadMapHeader();
          break;
        case 2:
          loadMapData(readPackEntry(1));
          break;
        case 3:
          {
            closePack();
            buildMap();
            // On maps 5 and 3 of episode 16, the saved skins are marked as used palettes before
            // any actor is scanned.
            if (episode == 16 && (mapIndex == 5 || mapIndex == 3)) {
              Actor.spritePalettesUsed[player.spriteId][playerSkin] = true;
              Actor.portraitPalettesUsed[player.portraitId][playerPortraitSkin] = true;
            }
            // After a teleport, the saved skins go back into player params 1 and 4, the same slots
            // mode 4 step 0 copies them from.
            if (teleportIndex != -1) {
              player.params[1] = playerSkin;
              player.params[4] = playerPortraitSkin;
            }
            // Stride 8: area i uses spawnAreas[i] to [i+3] when playerCharacter is 0 and [i+4] to
            // [i+7] when it is 1; any other value marks nothing. The array is nulled afterwards,
            // so a second pass would find it null.
            for (int i = 0; i < spawnAreas.length; i += 8) {
              if (Actor.playerCharacter == 0) {
                markArea(spawnAreas[i], spawnAreas[i + 1], spawnAreas[i + 2], spawnAreas[i + 3], true);
              } else if (Actor.playerCharacter == 1) {
                markArea(spawnAreas[i + 4], spawnAreas[i + 5], spawnAreas[i + 6], spawnAreas[i + 7], true);
              }
            }
            spawnAreas = null;
            Actor.refreshAll();
            Actor.prepareAll();
            spawnActors(false, loadedFromSave);
            Actor.activateAll();
            pendingSpawns = null;
            initCamera();
            resetCamera();
            // The cursor actor gets 18 in slot 0, -100 in slot 1 and -1 in slot 5, with the other
            // slots zero; mode 3 step 100 builds the same one.
            int[] params = new int[10];
            params[0] = 18;
            params[1] = -100;
            params[4] = 0;
            params[5] = -1;
            params[6] = 0;
            params[7] = 0;
            cursorActor = Actor.spawn(2, params);
            actionPressed = false;
            missionTimer = 0;
            missionFailed = false;
            missionComplete = false;
            cutscenePending = false;
            menuRequested = false;
            warningShown = false;
            dialogSkipped = false;
            // Only a new game places the player. reloadingMap skips the start position,
            // keepPlayerPosition skips setPlayerStart, and in episode 11 from chapterStep 7 the
            // saved skins are restored. Positions are scaled by 256, so a start of 10, 4 becomes
            // 2560, 1024.
            if (newGame) {
              placePlayer();
              if (!reloadingMap) {
                player.fixedX = Actor.startX << 8;
                player.fixedY = Actor.startY << 8;
                if (!keepPlayerPosition) {
                  setPlayerStart();
                } else if (episode == 11 && chapterStep >= 7) {
                  player.params[1] = playerSkin;
                  player.params[4] = playerPortraitSkin;
                }
              }
              updateCameraBounds();
            }
            // A checkpoint overrides any position set above and also restores chapterStep from
            // column 2.
            if (atCheckpoint && checkpoints != null) {
              player.fixedX = checkpoints[checkpointIndex][0] << 8;
              player.fixedY = checkpoints[checkpointIndex][1] << 8;
              chapterStep = checkpoints[checkpointIndex][2];
            }
            // Scans list 1 and remaps params 1 and 4 of type 15 and type 4 actors, then marks the
            // sprite and portrait palettes they use. Portrait ids of 14 or more are never marked.
            for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
              if (actor.type == 15) {
                actor.params[1] = Actor.remapSpritePalette(actor.spriteId, actor.params[1]);
                actor.params[4] = Actor.remapPortraitPalette(actor.portraitId, actor.params[4]);
                if (actor.spriteId > -1) {
                  Actor.spritePalettesUsed[actor.spriteId][actor.params[1]] = true;
                }
                if (actor.portraitId > -1 && actor.portraitId < 14) {
                  Actor.portraitPalettesUsed[actor.portraitId][actor.params[4]] = true;
                }
                // Type 15 actors also spread used palettes through paletteLinks: rows 5 to 9 when
                // playerCharacter is 0, rows 0 to 4 otherwise. A used from-palette marks its
                // to-palette.
                int first = 0;
                int last = 5;
                if (Actor.playerCharacter == 0) {
                  first += 5;
                  last += 5;
                }
                for (int link = first; link < last; link++) {
                  int from = Actor.paletteLinks[link][0];
                  int to = Actor.paletteLinks[link][1];
                  int fromPalette = Actor.remapSpritePalette(actor.spriteId, from);
                  int toPalette = Actor.remapSpritePalette(actor.spriteId, to);
                  if (Actor.spritePalettesUsed[actor.spriteId][fromPalette]) {
                    Actor.spritePalettesUsed[actor.spriteId][toPalette] = true;
                  }
                }
                // With item 5 held, one more palette of sprite 2 is marked: the remap of 26 for
                // character 0 and of 25 for any other.
                if (Actor.hasItem(5)) {
                  if (Actor.playerCharacter == 0) {
                    int palette = Actor.remapSpritePalette(2, 26);
                    Actor.spritePalettesUsed[2][palette] = true;
                  } else {
                    int palette = Actor.remapSpritePalette(2, 25);
                    Actor.spritePalettesUsed[2][palette] = true;
                  }
                }
              } else if (actor.type == 4) {
                actor.params[1] = Actor.remapSpritePalette(actor.spriteId, actor.params[1]);
                actor.params[4] = Actor.remapPortraitPalette(actor.portraitId, actor.params[4]);
                if (actor.spriteId > -1) {
                  Actor.spritePalettesUsed[actor.spriteId][actor.params[1]] = true;
                }
                if (actor.portraitId > -1 && actor.portraitId < 14) {
                  Actor.portraitPalettesUsed[actor.portraitId][actor.params[4]] = true;
                }
              }
            }
            break;
          }
        case 4:
          // This is the only work in mode 1 step 4; mode 3 runs it only when reloadingMap.
          loadMapTexts();
          break;
        // The /7 pack opened here stays open for steps 6 to 25, which the default branch sends to
        // loadEffectSet with loadStep - 5, giving sets 0 to 20.
        case 5:
          closePack();
          openPack("/7");
          Actor.loadEffectSet(loadStep - 5);
          break;
        // Same pattern: 26 opens /CHARACTERS and steps 27 to 32 reuse it, giving characters 0 to
        // 6.
        case 26:
          closePack();
          openPack("/CHARACTERS");
          Actor.loadCharacter(loadStep - 26);
          break;
        // 33 opens /PORTRAITS and steps 34 to 46 continue with it, giving portraits 0 to 13, which
        // matches the portrait id limit of 14 used above.
        case 33:
          closePack();
          openPack("/PORTRAITS");
          Actor.loadPortrait(loadStep - 33);
          break;
        // 47 opens /8 and steps 48 to 67 give enemies 0 to 20.
        case 47:
          closePack();
          openPack("/8");
          Actor.loadEnemy(loadStep - 47);
          break;
        // Steps 68 to 74 prepare effects 0 to 6 and steps 75 to 88 prepare characters 0 to 13, all
        // without opening a pack.
        case 68:
          Actor.prepareEffect(loadStep - 68, true, true);
          break;
        case 75:
          Actor.prepareCharacter(loadStep - 75, false, false);
          break;
        // 89 opens /7 again, steps 90 to 95 load map effects 0 to 6, and step 96 calls
        // finishLoading.
        case 89:
          closePack();
          openPack("/7");
          loadMapEffect(loadStep - 89);
          break;
        case 97:
          {
            closePack();
            openPack("/TILESETS");
            // Palette choice: map 9 from chapterStep 11 uses 3, maps 5 and 9 otherwise use
            // mapVariant, map 3 in episode 16 uses 1, and every other map uses 0.
            int palette = 0;
            if (mapIndex == 9 && chapterStep >= 11) {
              palette = 3;
            } else if (mapIndex != 5 && mapIndex != 9) {
              if (mapIndex == 3 && episode == 16) {
                palette = 1;
              }
            } else {
              palette = mapVariant;
            }
            // The mask holds only the chosen palette's bit, so palette 3 loads with 8; setPalette
            // then selects that palette.
            tilesetSprite = loadSprite(tilesetIds[mapIndex], 1 << palette, false, false);
            tilesetSprite.setPalette(palette);
            // The overlay tileset uses the same palette; maps with any other layer count clear
            // hasOverlayLayer.
            if (mapLayerCounts[mapIndex] == 2) {
              hasOverlayLayer = true;
              overlayTilesetSprite = loadSprite(overlayTilesetIds[mapIndex], 1 << palette, false, false);
              overlayTilesetSprite.setPalette(palette);
              break;
            }
            hasOverlayLayer = false;
            break;
          }
        case 98:
          {
            closePack();
            openPack(mapPacks[mapIndex]);
            // The map uses 16 by 16 tiles at the current screen size; entries 0 to 2 of the map
            // pack build layer 0, then entry 1 of the collision pack is loaded.
            Layer.initMap(screenWidth, screenHeight, 16, 16);
            byte[] tiles = readPackEntry(0);
            byte[] tileFlags = readPackEntry(1);
            Layer.loadMap(0, tiles, tileFlags, readPackEntry(2), tilesetSprite, true, 16, 0, 0);
            closePack();
            openPack(collisionPacks[mapIndex]);
            loadCollision(readPackEntry(1));
            closePack();
            // Two-layer maps also read the overlay from overlayPacks, with entry 3 holding its
            // collision.
            if (mapLayerCounts[mapIndex] == 2) {
              openPack(overlayPacks[mapIndex]);
              byte[] overlayTiles = readPackEntry(0);
              byte[] overlayFlags = readPackEntry(1);
              Layer.loadMapLayer(1, overlayTiles, overlayFlags, readPackEntry(2), overlayTilesetSprite, 0, 16, 0, 0);
              loadOverlayCollision(readPackEntry(3));
              closePack();
            }
            setupMap();
            // The same params array builds two actors; slots 0 to 4 are all rewritten before the
            // second create, so nothing carries over. The first actor is kept as worldActor on
            // layer 0 and activated in step 106.
            int[] params = new int[5];
            params[0] = 13;
            params[1] = -199;
            params[2] = 802;
            params[3] = 274;
            Actor created = Actor.create(params);
            created.layer = 0;
            worldActor = created;
            // Only mode 1 calls initWorldActor; the mode 3 version of this step leaves it out.
            initWorldActor();
            params[0] = 10;
            params[1] = -100;
            params[2] = 0;
            params[3] = 0;
            params[4] = 0;
            Actor.create(params);
            break;
          }
        case 99:
          {
            closePack();
            openPack("/DIA");
            // Each dialog's text pack is dialogTextRef / 512, read right after that dialog loads,
            // so 1300 gives pack 2. Packs not yet loaded are then read from the language path.
            int[] textPacks = new int[dialogCount];
            for (int i = 0; i < dialogCount; i++) {
              dialogs[i].load(dialogIds[i]);
              dialogs[i].setState(0);
              textPacks[i] = dialogTextRef / 512;
            }
            String packPath = new StringBuffer().append("/").append(getLanguageCode(language)).toString();
            for (int i = 0; i < dialogCount; i++) {
              if (!isTextLoaded(textPacks[i])) {
                loadTextPack(packPath, textPacks[i]);
              }
            }
            break;
          }
        // The level is flagged ready here, before the final setup in steps 101 to 106.
        case 100:
          loadingShown = false;
          loadingActive = false;
          levelReady = true;
          break;
        case 101:
          randomSeed = random(0, 20);
          hitCounts = new int[10];
          resetHits();
          // 50 rows of 15 ints; mode 2 step 0 nulls the array.
          eventSlots = new int[50][15];
          comboValues = new int[5];
          animations[2] = new Layer(sprites[9], 0, 0);
          animations[3] = new Layer(sprites[9], 0, 0);
          animations[10] = new Layer(sprites[9], screenWidth >> 1, screenHeight >> 1);
          // Slot 20 is centred horizontally at y 255.
          animations[20] = new Layer(sprites[9], screenWidth >> 1, 255);
          animations[21] = new Layer(sprites[9], 0, 0);
          animations[22] = new Layer(sprites[9], 0, 0);
          animations[22].pause();
          // Slot 10 plays animation 57 for character 0 and 53 for character 1; any other value
          // leaves it unset.
          if (Actor.playerCharacter == 0) {
            animations[10].setAnimation(57, -1);
          } else if (Actor.playerCharacter == 1) {
            animations[10].setAnimation(53, -1);
          }
          // Particles exist only for map 5 with variant 1. The params buffer is reused, with slots
          // 1 to 3 rewritten for each actor: -100, then random(1, screenWidth) and random(1,
          // screenHeight). Each actor is frozen and given its set number and 1 in params 0 and 1.
          if (mapVariant == 1 && mapIndex == 5) {
            int[] params = Sprite.getBuffer((int[]) null);
            params[0] = 27;
            particlesNear = new Actor[200];
            particlesMid = new Actor[100];
            particlesFar = new Actor[30];
            for (int i = 0; i < 200; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesNear[i] = Actor.spawn(2, params);
              particlesNear[i].freeze();
              particlesNear[i].params[0] = 0;
              particlesNear[i].params[1] = 1;
            }
            for (int i = 0; i < 100; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesMid[i] = Actor.spawn(2, params);
              particlesMid[i].freeze();
              particlesMid[i].params[0] = 1;
              particlesMid[i].params[1] = 1;
            }
            for (int i = 0; i < 30; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesFar[i] = Actor.spawn(2, params);
              particlesFar[i].freeze();
              particlesFar[i].params[0] = 2;
              particlesFar[i].params[1] = 1;
            }
          }
          break;
        case 102:
          // Step 102 clears the game flags, score and combo counters and unfreezes actors.
          cutsceneActive = false;
          gameOver = false;
          bossActive = false;
          inputLocked = false;
          skipRequested = false;
          inDialog = false;
          pauseRequested = false;
          score = 0;
          comboCount = 0;
          scoreCounter = 0;
          Actor.frozen = false;
          break;
        case 103:
          Actor.resetEffects();
          break;
        case 104:
          messageTimer = 0;
          Actor.clearMessages();
          messageIndex = -1;
          break;
        case 105:
          for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            // Collected type 26 actors either switch to the animation in params[3] with params[7]
            // set to 1, when column 8 of their item row is 1, or get type -1.
            if (actor.type == 26 && isItemCollected(actor.params[0], actor.params[1])) {
              if (itemData[actor.params[0]][8] == 1) {
                actor.params[7] = 1;
                actor.animId = actor.params[3];
                actor.animation.setAnimation(actor.animId, 1);
              } else {
                actor.type = -1;
              }
            }
          }
          // The teleport position is applied here, after the checkpoint position from step 3, so a
          // teleport target overrides it.
          if (teleportIndex != -1) {
            player.fixedX = teleports[teleportIndex][2] << 8;
            player.fixedY = teleports[teleportIndex][3] << 8;
          }
          break;
        case 106:
          // Starts the level. newGame is cleared so that later mode 1 loads reset mapIndex to -1,
          // fadeStep starts at 4, and the intro runs only when the level was not loaded from a
          // save.
          startLevel();
          newGame = false;
          resetInput();
          pendingText = null;
          setHudVisible(true);
          resetHud();
          Actor.startAll();
          worldActor.activate();
          fadeStep = 4;
          setState(0);
          if (!loadedFromSave) {
            introPending = true;
            showIntro();
          }
          break;
        default:
          // The ranges exclude 5, 26, 33, 47, 68, 75 and 89, which have their own cases that open
          // packs; step 96 calls finishLoading, and steps past 106 do nothing.
          if (loadStep > 5 && loadStep < 26) {
            Actor.loadEffectSet(loadStep - 5);
            break;
          }
          if (loadStep > 26 && loadStep < 33) {
            Actor.loadCharacter(loadStep - 26);
            break;
          }
          if (loadStep > 33 && loadStep < 47) {
            Actor.loadPortrait(loadStep - 33);
            break;
          }
          if (loadStep > 47 && loadStep < 68) {
            Actor.loadEnemy(loadStep - 47);
            break;
          }
          if (loadStep > 68 && loadStep < 75) {
            Actor.prepareEffect(loadStep - 68, true, true);
            break;
          }
          if (loadStep > 75 && loadStep < 89) {
            Actor.prepareCharacter(loadStep - 75, false, false);
            break;
          }
          if (loadStep > 89 && loadStep < 96) {
            loadMapEffect(loadStep - 89);
            break;
          }
          if (loadStep == 96) {
            Actor.finishLoading();
          }
          break;
        }
      } else if (loadMode == 2) {
        switch (loadStep) {
        case 0:
          // Step 0 drops the references to the player, paths, event slots, particles and focus
          // actors, then releases actors before clearing animation slots.
          player = null;
          pathData = null;
          eventSlots = null;
          comboValues = null;
          particlesNear = null;
          particlesMid = null;
          particlesFar = null;
          hitCounts = null;
          linkedActor = null;
          partnerActor = null;
          targetActor = null;
          focusActor = null;
          Actor.visibleList = null;
          Actor.sortedList = null;
          effectCount = 0;
          activeEvent = -1;
          Actor.releaseAll();
          releaseActors();
          // Of slots 0 to 34, the listed ones survive; the rest, including 12, 13 and 15, are
          // nulled, and step 12 rebuilds 12, 13 and 15.
          for (int i = 0; i < 35; i++) {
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
            default:
              animations[i] = null;
              break;
            }
          }
          break;
        case 1:
          // Step 1 frees the level sprites and background images; sprites 1 to 3 from mode 0 are
          // kept.
          loadedMask = 0;
          extraMask = 0;
          sprites[32] = null;
          sprites[33] = null;
          sprites[30] = null;
          sprites[31] = null;
          sprites[34] = null;
          sprites[35] = null;
          backgroundImage = null;
          overlayImage = null;
          Actor.freeSprites();
          sprites[14] = null;
          sprites[6] = null;
          sprites[7] = null;
          sprites[8] = null;
          sprites[15] = null;
          break;
        case 2:
          // Frees every layer of the current map, so mapIndex must still name the map that was
          // loaded.
          for (int i = 0; i < mapLayerCounts[mapIndex]; i++) {
            Layer.freeMap(i);
          }
          break;
        case 3:
          dialogs = null;
          dialogIds = null;
          // Text packs 4 to 39 are unloaded where loaded; packs 0 to 3 from mode 0 stay.
          for (int i = 4; i < 40; i++) {
            if (isTextLoaded(i)) {
              unloadText(i);
            }
          }
          break;
        case 4:
          closePack();
          openPack("/CHARACTERS");
          // Steps 4 to 9 repeat mode 0 steps 6 to 11, reloading both player sprites, the portraits
          // and their palettes.
          playerSpriteA = loadSprite(3, 1, false, false);
          break;
        case 5:
          playerSpriteB = loadSprite(2, 1, false, false);
          break;
        case 6:
          closePack();
          openPack("/PORTRAITS");
          portraitSpriteA = loadSprite(7, 1, false, false);
          closePack();
          openPack("/20");
          for (int i = 0; i < 5; i++) {
            if (i != 2) {
              portraitSpriteA.loadPalette(i, readPackEntry(i));
            }
          }
          portraitSpriteA.cachePalette(1);
          break;
        case 7:
          closePack();
          openPack("/PORTRAITS");
          portraitSpriteB = loadSprite(0, 1, false, false);
          closePack();
          openPack("/13");
          for (int i = 0; i < 5; i++) {
            if (i != 2) {
              portraitSpriteB.loadPalette(i, readPackEntry(i));
            }
          }
          portraitSpriteB.cachePalette(1);
          break;
        case 8:
          closePack();
          openPack(characterPacks[3]);
          playerSpriteA.loadPalette(0, readPackEntry(0));
          playerSpriteA.loadPalette(12, readPackEntry(12));
          playerSpriteA.loadPalette(13, readPackEntry(13));
          playerSpriteA.loadPalette(14, readPackEntry(14));
          playerSpriteA.cachePalette(12);
          break;
        case 9:
          closePack();
          openPack(characterPacks[2]);
          playerSpriteB.loadPalette(0, readPackEntry(0));
          playerSpriteB.loadPalette(11, readPackEntry(11));
          playerSpriteB.loadPalette(12, readPackEntry(12));
          playerSpriteB.loadPalette(13, readPackEntry(13));
          playerSpriteB.cachePalette(11);
          break;
        // Steps 10 and 11 fall to the default and do nothing. Slot 15 aliases layer 13 for
        // character 0 or layer 12 for character 1, and switchTimer restarts at 0.
        case 12:
          animations[13] = new Layer(playerSpriteA, 0, 0);
          animations[12] = new Layer(playerSpriteB, 0, 0);
          switchTimer = 0;
          if (Actor.playerCharacter == 0) {
            animations[15] = animations[13];
            break;
          }
          if (Actor.playerCharacter == 1) {
            animations[15] = animations[12];
          }
          break;
        default:
          break;
        }
      } else if (loadMode == 3) {
        switch (loadStep) {
        case 0:
          closePack();
          // Sprite 8 is reloaded only when reloadingMap, using mask 0 and different flags from
          // mode 1.
          if (reloadingMap) {
            openPack("/7");
            sprites[8] = loadSprite(24 + (episode - 11), 0, true, false);
          }
          menuRequested = false;
          break;
        case 1:
          // Unlike mode 1, mapIndex is not recomputed here, so the map already named by mapIndex
          // is loaded.
          targetIndex = -1;
          loadMapHeader();
          break;
        case 2:
          loadMapData(readPackEntry(1));
          break;
        case 3:
          // There is no closePack before buildMap here, and the episode 16 skin marking of mode 1
          // is not repeated.
          buildMap();
          for (int i = 0; i < spawnAreas.length; i += 8) {
            if (Actor.playerCharacter == 0) {
              markArea(spawnAreas[i], spawnAreas[i + 1], spawnAreas[i + 2], spawnAreas[i + 3], true);
            } else if (Actor.playerCharacter == 1) {
              markArea(spawnAreas[i + 4], spawnAreas[i + 5], spawnAreas[i + 6], spawnAreas[i + 7], true);
            }
          }
          spawnAreas = null;
          // When not reloadingMap, the skins saved by mode 4 step 0 go back into player params 1
          // and 4.
          if (!reloadingMap) {
            player.params[1] = playerSkin;
            player.params[4] = playerPortraitSkin;
          }
          for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            if (actor.type == 15) {
              actor.params[1] = Actor.remapSpritePalette(actor.spriteId, actor.params[1]);
              actor.params[4] = Actor.remapPortraitPalette(actor.portraitId, actor.params[4]);
              if (actor.spriteId > -1) {
                Actor.spritePalettesUsed[actor.spriteId][actor.params[1]] = true;
              }
              if (actor.portraitId > -1 && actor.portraitId < 14) {
                Actor.portraitPalettesUsed[actor.portraitId][actor.params[4]] = true;
              }
              int first = 0;
              int last = 5;
              if (Actor.playerCharacter == 0) {
                first += 5;
                last += 5;
              }
              for (int link = first; link < last; link++) {
                int from = Actor.paletteLinks[link][0];
                int to = Actor.paletteLinks[link][1];
                int fromPalette = Actor.remapSpritePalette(actor.spriteId, from);
                int toPalette = Actor.remapSpritePalette(actor.spriteId, to);
                if (Actor.spritePalettesUsed[actor.spriteId][fromPalette]) {
                  Actor.spritePalettesUsed[actor.spriteId][toPalette] = true;
                }
              }
              if (Actor.hasItem(5)) {
                if (Actor.playerCharacter == 0) {
                  int palette = Actor.remapSpritePalette(2, 26);
                  Actor.spritePalettesUsed[2][palette] = true;
                } else {
                  int palette = Actor.remapSpritePalette(2, 25);
                  Actor.spritePalettesUsed[2][palette] = true;
                }
              }
            } else if (actor.type == 4) {
              actor.params[1] = Actor.remapSpritePalette(actor.spriteId, actor.params[1]);
              actor.params[4] = Actor.remapPortraitPalette(actor.portraitId, actor.params[4]);
              if (actor.spriteId > -1) {
                Actor.spritePalettesUsed[actor.spriteId][actor.params[1]] = true;
              }
              if (actor.portraitId > -1 && actor.portraitId < 14) {
                Actor.portraitPalettesUsed[actor.portraitId][actor.params[4]] = true;
              }
            }
          }
          Actor.refreshAll();
          break;
        case 4:
          if (reloadingMap) {
            unloadText(activeTextPack);
            loadMapTexts();
          }
          break;
        case 5:
          // Mode 4 frees characters but not effects, so the effects are freed here before set 0
          // loads.
          Actor.freeEffects();
          closePack();
          openPack("/7");
          Actor.loadEffectSet(loadStep - 5);
          break;
        case 26:
          closePack();
          openPack("/CHARACTERS");
          Actor.loadCharacter(loadStep - 26);
          break;
        case 33:
          closePack();
          openPack("/PORTRAITS");
          Actor.loadPortrait(loadStep - 33);
          break;
        case 47:
          closePack();
          openPack("/8");
          Actor.loadEnemy(loadStep - 47);
          break;
        case 68:
          Actor.prepareEffect(loadStep - 68, true, true);
          break;
        case 75:
          Actor.prepareCharacter(loadStep - 75, false, false);
          break;
        case 89:
          closePack();
          openPack("/7");
          loadMapEffect(loadStep - 89);
          break;
        case 97:
          {
            closePack();
            openPack("/TILESETS");
            int palette = 0;
            // There is no chapterStep check here, so map 9 always uses mapVariant, while mode 1
            // switches it to palette 3 from chapterStep 11.
            if (mapIndex != 5 && mapIndex != 9) {
              if (mapIndex == 3 && episode == 16) {
                palette = 1;
              }
            } else {
              palette = mapVariant;
            }
            tilesetSprite = loadSprite(tilesetIds[mapIndex], 1 << palette, false, false);
            tilesetSprite.setPalette(palette);
            if (mapLayerCounts[mapIndex] == 2) {
              hasOverlayLayer = true;
              overlayTilesetSprite = loadSprite(overlayTilesetIds[mapIndex], 1 << palette, false, false);
              overlayTilesetSprite.setPalette(palette);
              break;
            }
            hasOverlayLayer = false;
            break;
          }
        case 98:
          {
            closePack();
            openPack(mapPacks[mapIndex]);
            Layer.initMap(screenWidth, screenHeight, 16, 16);
            byte[] tiles = readPackEntry(0);
            byte[] tileFlags = readPackEntry(1);
            Layer.loadMap(0, tiles, tileFlags, readPackEntry(2), tilesetSprite, true, 16, 0, 0);
            closePack();
            openPack(collisionPacks[mapIndex]);
            loadCollision(readPackEntry(1));
            closePack();
            if (mapLayerCounts[mapIndex] == 2) {
              openPack(overlayPacks[mapIndex]);
              byte[] overlayTiles = readPackEntry(0);
              byte[] overlayFlags = readPackEntry(1);
              Layer.loadMapLayer(1, overlayTiles, overlayFlags, readPackEntry(2), overlayTilesetSprite, 0, 16, 0, 0);
              loadOverlayCollision(readPackEntry(3));
              closePack();
            }
            setupMap();
            int[] params = new int[5];
            params[0] = 13;
            params[1] = -199;
            params[2] = 802;
            params[3] = 274;
            Actor created = Actor.create(params);
            created.layer = 0;
            worldActor = created;
            // The same two actors as in mode 1 are created, but initWorldActor is not called.
            params[0] = 10;
            params[1] = -100;
            params[2] = 0;
            params[3] = 0;
            params[4] = 0;
            Actor.create(params);
            break;
          }
        case 99:
          {
            closePack();
            openPack("/DIA");
            String packPath = new StringBuffer().append("/").append(getLanguageCode(language)).toString();
            int[] textPacks = new int[dialogCount];
            for (int i = 0; i < dialogCount; i++) {
              dialogs[i].load(dialogIds[i]);
              dialogs[i].setState(0);
              textPacks[i] = dialogTextRef / 512;
            }
            for (int i = 0; i < dialogCount; i++) {
              if (!isTextLoaded(textPacks[i])) {
                loadTextPack(packPath, textPacks[i]);
              }
            }
            break;
          }
        // Rebuilds the cursor actor with the same params as mode 1 step 3, unlocks input, resets
        // effects and marks the level ready.
        case 100:
          {
            loadingShown = false;
            int[] params = new int[10];
            params[0] = 18;
            params[1] = -100;
            params[4] = 0;
            params[5] = -1;
            params[6] = 0;
            params[7] = 0;
            cursorActor = Actor.spawn(2, params);
            inputLocked = false;
            actionPressed = false;
            Actor.resetEffects();
            loadingActive = false;
            levelReady = true;
            break;
          }
        case 101:
          randomSeed = random(0, 20);
          hitCounts = new int[10];
          resetHits();
          cutscenePending = false;
          // The null check stops particles being spawned twice when they survived the last load;
          // mode 4 step 0 nulls them, so they are rebuilt after a mode 4 hand-off.
          if (particlesNear == null && mapVariant == 1 && mapIndex == 5) {
            int[] params = Sprite.getBuffer((int[]) null);
            params[0] = 27;
            particlesNear = new Actor[200];
            particlesMid = new Actor[100];
            particlesFar = new Actor[30];
            for (int i = 0; i < 200; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesNear[i] = Actor.spawn(2, params);
              particlesNear[i].freeze();
              particlesNear[i].params[0] = 0;
              particlesNear[i].params[1] = 1;
            }
            for (int i = 0; i < 100; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesMid[i] = Actor.spawn(2, params);
              particlesMid[i].freeze();
              particlesMid[i].params[0] = 1;
              particlesMid[i].params[1] = 1;
            }
            for (int i = 0; i < 30; i++) {
              params[1] = -100;
              params[2] = random(1, screenWidth);
              params[3] = random(1, screenHeight);
              particlesFar[i] = Actor.spawn(2, params);
              particlesFar[i].freeze();
              particlesFar[i].params[0] = 2;
              particlesFar[i].params[1] = 1;
            }
          }
          if (Actor.playerCharacter == 0) {
            animations[10].setAnimation(57, -1);
            break;
          }
          if (Actor.playerCharacter == 1) {
            animations[10].setAnimation(53, -1);
          }
          break;
        case 102:
          // A reload places the player through placePlayer; otherwise the player starts at
          // Actor.startX, startY scaled by 256.
          if (reloadingMap) {
            placePlayer();
            break;
          }
          player.fixedX = Actor.startX << 8;
          player.fixedY = Actor.startY << 8;
          break;
        case 103:
          // Attaches the player to slot 0 and zeroes combo, score, kill count and counters before
          // the camera is reset and its bounds updated.
          Actor.attach(0, player);
          comboCount = 0;
          score = 0;
          Actor.killCount = 0;
          scoreCounter = 0;
          bossActive = false;
          skipRequested = false;
          pauseRequested = false;
          cutsceneActive = false;
          resetCamera();
          updateCameraBounds();
          break;
        case 104:
          Actor.clearMessages();
          Actor.frozen = false;
          messageIndex = -1;
          messageTimer = 0;
          pendingText = null;
          setHudVisible(true);
          break;
        case 105:
          Actor.startAll();
          break;
        // Ends the sequence like mode 1 step 106, but without clearing newGame or showing the
        // intro.
        case 106:
          startLevel();
          resetInput();
          resetHud();
          worldActor.activate();
          fadeStep = 4;
          inDialog = false;
          setState(0);
          break;
        default:
          if (loadStep > 5 && loadStep < 26) {
            Actor.loadEffectSet(loadStep - 5);
            break;
          }
          if (loadStep > 26 && loadStep < 33) {
            Actor.loadCharacter(loadStep - 26);
            break;
          }
          if (loadStep > 33 && loadStep < 47) {
            Actor.loadPortrait(loadStep - 33);
            break;
          }
          if (loadStep > 47 && loadStep < 68) {
            Actor.loadEnemy(loadStep - 47);
            break;
          }
          if (loadStep > 68 && loadStep < 75) {
            Actor.prepareEffect(loadStep - 68, true, true);
            break;
          }
          if (loadStep > 75 && loadStep < 89) {
            Actor.prepareCharacter(loadStep - 75, false, false);
            break;
          }
          if (loadStep > 89 && loadStep < 96) {
            loadMapEffect(loadStep - 89);
            break;
          }
          if (loadStep == 96) {
            Actor.finishLoading();
          }
          break;
        }
      } else if (loadMode == 4) {
        switch (loadStep) {
        case 0:
          // Copies player params 1 and 4 into playerSkin and playerPortraitSkin before player is
          // nulled, so mode 3 can restore them; the sprite of layer 15 caches that palette.
          playerSkin = player.params[1];
          playerPortraitSkin = player.params[4];
          animations[15].sprite.cachePalette(playerSkin);
          player = null;
          particlesNear = null;
          particlesMid = null;
          particlesFar = null;
          hitCounts = null;
          targetActor = null;
          focusActor = null;
          Actor.visibleList = null;
          Actor.sortedList = null;
          switchTimer = 0;
          activeEvent = -1;
          effectCount = 0;
          break;
        case 1:
          // Releases actors and character data and clears loadedMask.
          Actor.releaseAll();
          releaseActors();
          Actor.freeCharacters();
          loadedMask = 0;
          break;
        case 2:
          // mapIndex still names the old map here; both tileset sprites are dropped so mode 3 step
          // 97 loads fresh ones.
          for (int i = 0; i < mapLayerCounts[mapIndex]; i++) {
            Layer.freeMap(i);
          }
          tilesetSprite = null;
          overlayTilesetSprite = null;
          break;
        case 3:
          // Hands off to mode 3: loadStep is set to -1 so the increment below makes it 0, then
          // setState(1) is called.
          loadMode = 3;
          loadStep = -1;
          setState(1);
          break;
        default:
          break;
        }
      }
    } catch (Exception e) {
      // The failing step's number stays at the front of loadStatus, followed by a space and the
      // exception, and the stack trace is printed.
      loadStatus = new StringBuffer().append(loadStatus).append(" ").append(e).toString();
      e.printStackTrace();
    }
    // Short-circuit: once loadDone is true the step stops advancing. With a count of 15, the call
    // that runs step 14 raises loadStep to 15, sets loadTarget to -1 and marks loading done.
    if (!loadDone && ++loadStep >= loadStepCount) {
      loadTarget = -1;
      loadDone = true;
    }
  }
}
