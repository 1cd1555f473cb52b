/*
 * Loads and unloads the screen's assets in small numbered steps, one step per call of runStep, so
 * the work can be spread across calls. loadPhase picks a sequence: 0 loads text, sheets, images
 * and command data used by every level; 1 loads a level and its actors; 2 tears a level down and
 * rebuilds the character and portrait sheets; 4 tears down the current area and hands over to 3,
 * which reloads an area without the full resets of 1. loadStep walks the chosen sequence until
 * loadStepCount, when loadDone is set. All state is static and shared by every phase, so later
 * steps depend on packs opened, tables parsed and actors built by earlier ones.
 */
import javax.microedition.lcdui.Image;

/**
 * All loader state is held in static fields, so every call of runStep sees what earlier calls left
 * behind.
 */
public final class GameScreen extends GameCanvas implements GameListener
{
	static int stateCode;
	static int stateArg;
	private static int[] indexList = null;
	private static int[][] slotTable = new int[5][4];
	private static int[][] extraTable = null;
	private static int[][] auxTable = null;
	private static int[][] spareTable = null;
	private static int[][] panelLayout = { { 320, 150, 0, 0, -1 },
			{ 320, 155, 1, 0, 425 }, { 320, 95, 1, 1, 345 },
			{ 320, 95, 1, 1, 290 }, { 320, 140, 0, 0, -1 },
			{ 29, 210, 1, 0, 40 }, { 320, 140, 0, 0, -1 } };
	private static int[][] regionTable;
	private static int[][] pathTable;
	/**
	 * Selects the sequence runStep executes; 0 to 4 are handled, and any other value makes a call
	 * do nothing but advance loadStep.
	 */
	private static int loadPhase;
	/**
	 * Index of the next step to run. It is incremented after every call, including one whose step
	 * threw. Phase 4 sets it to -1 so that the increment lands on 0.
	 */
	private static int loadStep;
	/**
	 * Exclusive upper bound for loadStep. Reaching it sets loadDone and sets GameCanvas.exitState
	 * to -1.
	 */
	private static int loadStepCount;
	/**
	 * Once true, runStep still runs the current step but no longer advances loadStep.
	 */
	private static boolean loadDone;
	private static int offsetX;
	private static int offsetY;
	private static int targetX;
	private static int targetY;
	private static int timer;
	private static SpriteSheet firstCharacterSheet;
	private static SpriteSheet secondCharacterSheet;
	private static SpriteSheet portraitSheet;
	private static SpriteSheet altPortraitSheet;
	private static boolean redrawPending;
	private static Image backgroundImage;
	private static Image overlayImage;
	public static Sprite[] sprites;
	private static int comboCount;
	public static int playerPrimary;
	public static int playerSecondary;
	private static Actor[] actorSlots;
	private static int[] paramList;
	private static int[] resultList;
	private static int characterFrame;
	private static int[][] eventTable;
	/**
	 * Bit set of resume slots. Resuming from slot n sets it to 1 << n alone, so slot 3 gives 8;
	 * the teardown steps clear it to 0.
	 */
	private static int visitMask;
	private static int visitCount;
	private static boolean menuOpen;
	private static boolean hintShown;
	private static int dialogCursor;
	private static int dialogTimer;
	/**
	 * Records of eight ints each, consumed and then nulled by the level build steps. The first
	 * four ints of a record apply when Actor.playerCharacter is 0, the last four when it is 1.
	 */
	private static int[] pendingResults;
	private static int dialogCount;
	private static Dialog[] dialogs;
	private static int[] dialogIds;
	private static Actor loaderDone;
	static int focusIndex;
	static Actor player;
	static int[][] routeTable;
	private static Actor cursorActor;
	public static int targetIndex;
	private static int elapsedTicks;
	private static int gradientHeight;
	private static int gradientWidth;
	private static Image gradientImage;
	private static short[] commandBuffer;
	private static Actor heldActor;
	/**
	 * Read after each dialog load and divided by 512 to choose the text entry that dialog needs; a
	 * value of 1300 gives entry 2.
	 */
	public static int dialogOffset;
	private static int[] slotValues;
	private static Actor partnerActor;
	private static Actor guideActor;
	private static boolean dialogActive;
	private static int languageIndex;
	private static boolean introPending;
	private static boolean resumeGame;
	public static Actor selectedActor;
	private static int enemyCount;
	public static boolean transitionActive;
	/**
	 * Holds the current loadStep as text, followed by the text of any exception that step threw.
	 */
	public static String debugStatus;
	private static boolean promptVisible;
	public static boolean eventRunning;
	public static boolean cutscenePlaying;
	private static String pendingMessage;
	private static int timeWarningTicks;
	/**
	 * Row of resumePoints to resume from, or -1 for none. Column 1 of that row gives the area, and
	 * columns 2 and 3 give the player's y and x before scaling by 256.
	 */
	public static int resumeSlot;
	private static Image[] images;
	public static SpriteSheet[] sheets;
	public static int[][] itemTable;
	/**
	 * Rows read only when useRouteTile is set. Columns 0 and 1 give y and x before scaling, column
	 * 2 the chapter, and column 10 an area, or -1 to keep the current one.
	 */
	private static int[][] routeTiles;
	private static boolean useRouteTile;
	private static int routeTileIndex;
	private static int[] counters;
	private static int previousEntry;
	private static boolean pickupActive;
	private static SpriteSheet tileSheet;
	private static SpriteSheet overlayTileSheet;
	public static boolean bossActive;
	public static boolean bossDefeated;
	private static int bonusTimer;
	public static boolean levelStarted;
	private static boolean hasOverlayLayer;
	public static int stepCounter;
	private static int lastEventId;
	public static int collectedCount;
	private static boolean shaking;
	public static boolean paused;
	public static int[] savedState;
	public static int chapter;
	private static int eventStep;
	public static int level;
	public static int area;
	public static int selectedItem;
	private static boolean skipIntro;
	private static boolean hintPending;
	private static boolean alertPending;
	private static boolean routeTileTransition;
	private static boolean customSpawn;
	public static boolean actionLocked;
	public static boolean dialogClosing;
	public static boolean dialogReady;
	private static boolean fading;
	private static int[][] resumePoints;
	public static final String[] characterPaths;
	private static int[] tilesetIds;
	private static int[] overlayTilesetIds;
	private static String[] mapPaths;
	private static String[] collisionPaths;
	/**
	 * Layer count per area. A value of 2 makes the load steps build a second, masked tile layer,
	 * and the teardown steps release one layer per count.
	 */
	public static final int[] layerCounts;
	private static String[] overlayMapPaths;

	// Runs one step of the staged loader: loadPhase picks the load or unload
	// sequence, loadStep the step within it.
	private static void runStep()
	{
		// The step number is recorded first, so an exception message appended later shows which
		// step failed.
		debugStatus = new StringBuffer().append("").append(loadStep).toString();
		// Every step runs inside this try, so an exception stops only the rest of that step. The
		// counter at the end still advances, and the next call moves on to the following step.
		try
		{
			// Text entries 0 to 3 come from the language bank named by languageIndex. Phase 2
			// later unloads only entries 4 to 39, so these four stay loaded.
			if (loadPhase == 0) switch (loadStep)
			{
				case 0:
				{
					String bankName2 = "/" + GameCanvas.getBankName(languageIndex);
					new StringBuffer().append("textPack: ").append(bankName2);
					GameCanvas.loadText(bankName2, 0);
					GameCanvas.loadTextAt(bankName2, 1);
					GameCanvas.loadTextAt(bankName2, 2);
					GameCanvas.loadTextAt(bankName2, 3);
					break;
				}
				case 1:
					// Steps 2 and 3 read from the pack opened here without reopening it, so they
					// must follow this step directly.
					GameCanvas.resetReader();
					GameCanvas.openPack("/3");
					break;
				case 2:
					sheets[1] = loadSheet(1, 1, true, false);
					sheets[2] = loadSheet(2, 31, true, false);
					sheets[3] = loadSheet(3, 3, true, false);
					break;
				case 3:
				{
					// The palette read here is applied to the three sheets created in step 2, so
					// this step must run after that one.
					short[] value = (short[]) GameCanvas.readObject(0);
					sheets[1].setPalette(value);
					sheets[2].setPalette(value);
					sheets[3].setPalette(value);
					break;
				}
				case 4:
					GameCanvas.resetReader();
					break;
				case 5:
				{
					GameCanvas.openPack("/4");
					byte[] dataBg1 = GameCanvas.readBytes(0);
					// The image is decoded from bytes held in the pack, not loaded from a resource
					// path.
					images[0] = Image.createImage(dataBg1, 0, dataBg1.length);
					GameCanvas.resetReader();
					break;
				}
				case 6:
					GameCanvas.resetReader();
					GameCanvas.openPack("/CHARACTERS");
					// Step 7 reads the second character sheet from this same pack without
					// reopening it, so steps 6 and 7 must stay adjacent.
					firstCharacterSheet = loadSheet(3, 1, false, false);
					break;
				case 7:
					secondCharacterSheet = loadSheet(2, 1, false, false);
					break;
				case 8:
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					portraitSheet = loadSheet(7, 1, false, false);
					GameCanvas.resetReader();
					GameCanvas.openPack("/20");
					// Modules 0, 1, 3 and 4 are filled from the pack opened just above; module 2
					// is skipped. The sheet is then prepared from module 1.
					for (int i = 0; i < 5; i++)
					{
						if (i != 2) portraitSheet.loadModule(i, GameCanvas.readBytes(i));
					}
					portraitSheet.prepare(1);
					break;
				case 9:
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					altPortraitSheet = loadSheet(0, 1, false, false);
					GameCanvas.resetReader();
					GameCanvas.openPack("/13");
					for (int i = 0; i < 5; i++)
					{
						if (i != 2) altPortraitSheet.loadModule(i, GameCanvas.readBytes(i));
					}
					altPortraitSheet.prepare(1);
					break;
				case 10:
					GameCanvas.resetReader();
					// Fills modules 0, 12, 13 and 14 of the sheet created in step 6 and prepares
					// it from 12. Step 11 does the same for the second sheet, using modules 0 and
					// 11 to 13.
					GameCanvas.openPack(characterPaths[3]);
					firstCharacterSheet.loadModule(0, GameCanvas.readBytes(0));
					firstCharacterSheet.loadModule(12, GameCanvas.readBytes(12));
					firstCharacterSheet.loadModule(13, GameCanvas.readBytes(13));
					firstCharacterSheet.loadModule(14, GameCanvas.readBytes(14));
					firstCharacterSheet.prepare(12);
					break;
				case 11:
					GameCanvas.resetReader();
					GameCanvas.openPack(characterPaths[2]);
					secondCharacterSheet.loadModule(0, GameCanvas.readBytes(0));
					secondCharacterSheet.loadModule(11, GameCanvas.readBytes(11));
					secondCharacterSheet.loadModule(12, GameCanvas.readBytes(12));
					secondCharacterSheet.loadModule(13, GameCanvas.readBytes(13));
					secondCharacterSheet.prepare(11);
					break;
				case 12:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					sheets[17] = loadSheet(33, 1, true, true);
					sheets[19] = loadSheet(42, 1, true, true);
					sheets[23] = loadSheet(45, 1, true, true);
					sheets[34] = loadSheet(39, 1, true, true);
					sheets[36] = loadSheetFull(46, 1, true, true, true);
					sheets[37] = loadSheet(47, 1, true, true);
					sheets[18] = loadSheet(41, 1, true, true);
					sheets[7] = loadSheet(23, 1, true, true);
					sheets[14] = loadSheet(30, 1, true, true);
					sheets[15] = loadSheet(31, 1, false, false);
					sheets[20] = loadSheet(43, 1, false, false);
					invertPixels(sheets[20], 0, 1);
					// Of the sprites built here, phase 2 keeps only those on its keep list.
					// Sprites 12 and 13 are dropped there and rebuilt in its step 12.
					sprites[7] = new Sprite(sheets[9], 320, 180);
					sprites[8] = new Sprite(sheets[9], 320, 180);
					sprites[6] = new Sprite(sheets[9], 320, 180);
					sprites[0] = new Sprite(sheets[9], 320, 180);
					sprites[11] = new Sprite(sheets[16], 320, 180);
					sprites[13] = new Sprite(firstCharacterSheet, 0, 0);
					sprites[12] = new Sprite(secondCharacterSheet, 0, 0);
					sprites[14] = new Sprite(sheets[9], 0, 0);
					sprites[17] = new Sprite(portraitSheet, 320, 180);
					sprites[16] = new Sprite(sheets[9], 0, 0);
					sprites[4] = new Sprite(sheets[9], 320, 180);
					sprites[9] = new Sprite(sheets[36], 0, 0);
					sprites[23] = new Sprite(sheets[9], 0, 0);
					sprites[25] = new Sprite(sheets[23], 0, 0);
					sprites[25].setSequence(0, -1);
					sprites[26] = new Sprite(sheets[34], 0, 0);
					sprites[27] = new Sprite(sheets[34], 0, 0);
					sprites[28] = new Sprite(sheets[36], 0, 0);
					sprites[29] = new Sprite(sheets[36], 0, 0);
					sprites[30] = new Sprite(sheets[36], 0, 0);
					sprites[31] = new Sprite(sheets[36], 0, 0);
					sprites[32] = new Sprite(sheets[36], 0, 0);
					sprites[9].setSequence(39, -1);
					// The gradient strip takes its height from sheet 2, so each row of the sheet
					// gets one row of the strip.
					gradientHeight = sheets[2].getHeight();
					gradientWidth = sheets[2].getWidth();
					// The loop below fills the pixels row by row, with row i and column j at index
					// i * 75 + j. With integer division, the value passed to toGrayLevel is 0 for
					// column 0, 126 * 255 = 32130 for column 37, and 252 * 255 = 64260 for column
					// 74. The result is shifted into the top byte above white.
					int[] pixels = SpriteSheet.createPixels((int[]) null);
					// white strip, 75 pixels wide, whose alpha rises from left to right
					for (int i = 0; i < gradientHeight; i++)
						for (int j = 0; j < 75; j++)
							pixels[(i * 75 + j)] = (GameCanvas.toGrayLevel(
									(j << 8) / 75 * 255)
									<< 24 | 0xffffff);
					// Passing true keeps the alpha channel of each pixel, so the strip is
					// translucent where the top byte is low.
					gradientImage = Image.createRGBImage(pixels, 75, gradientHeight, true);
					break;
				}
				case 13:
					// The buffer and its command table are set up before the data read from the
					// pack fills them, and the dialogs are reset in between.
					commandBuffer = new short[500];
					initCommands();
					GameCanvas.openPack("/44");
					resetDialogs();
					loadCommandData(GameCanvas.readBytes(0));
					GameCanvas.resetReader();
					break;
				case 14:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/4");
					byte[] dataBg2 = GameCanvas.readBytes(1);
					images[2] = Image.createImage(dataBg2, 0, dataBg2.length);
					Device.blit(GloftHUHS.instance, GameCanvas.pixelBuffer, 640,
							360);
					break;
				}
				default:
					break;
			}
			else if (loadPhase == 1) switch (loadStep)
			{
				// Phase 1 loads a level. This step drops the character and portrait sheets and
				// their sprites, resets actors, dialogs, effects and input, and frees image 0
				// before any level data is read.
				case 0:
					firstCharacterSheet = null;
					portraitSheet = null;
					sprites[13] = null;
					pendingMessage = null;
					secondCharacterSheet = null;
					altPortraitSheet = null;
					sprites[12] = null;
					comboCount = 0;
					collectedCount = 0;
					Actor.resetAll();
					visitMask = 0;
					visitCount = 0;
					resetDialogs();
					clearEffects();
					GameCanvas.clearInput();
					images[0] = null;
					break;
				case 1:
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					// The sheet index follows the level number: level 11 gives sheet 24, and level
					// 16 gives 29.
					sheets[8] = loadSheet(24 + (level - 11), 1, true, true);
					focusIndex = -1;
					// The last matching rule sets the area. Without a resume it is -1; a resume
					// slot replaces it with column 1 of that slot's row; a route tile whose column
					// 10 is not -1 replaces that. Slot 2 plus a route tile of area 7 ends with
					// area 7 and a visitMask of 4.
					if (!resumeGame) area = -1;
					if (resumeSlot != -1) area = resumePoints[resumeSlot][1];
					if (resumeSlot != -1) visitMask = 1 << resumeSlot;
					if (useRouteTile && routeTiles[routeTileIndex][10] != -1) area = routeTiles[routeTileIndex][10];
					loadLevelData();
					break;
				case 2:
					// Reads from a pack without opening one, so this step depends on whatever step
					// 1 left open.
					parseLevel(GameCanvas.readBytes(1));
					break;
				case 3:
				{
					GameCanvas.resetReader();
					buildLevel();
					// In level 16, areas 3 and 5, the stored player choices are marked unlocked.
					if (level == 16 && (area == 5 || area == 3))
					{
						Actor.primaryUnlocked[player.primaryGroup][playerPrimary] = true;
						Actor.secondaryUnlocked[player.secondaryGroup][playerSecondary] = true;
					}
					// When resuming from a slot, params 1 and 4 of the player actor take the
					// stored choices.
					if (resumeSlot != -1)
					{
						player.params[1] = playerPrimary;
						player.params[4] = playerSecondary;
					}
					// Each eight-int record is applied with the half that matches the player
					// character; the record at i = 8 uses entries 8 to 11 for character 0 and
					// entries 12 to 15 for character 1. The array is read without a null check and
					// then nulled, so each record applies once per load.
					for (int i = 0; i < pendingResults.length; i += 8)
						if (Actor.playerCharacter == 0) applyTurnResult(pendingResults[i], pendingResults[(i + 1)], pendingResults[(i + 2)], pendingResults[(i + 3)], true);
						else if (Actor.playerCharacter == 1) applyTurnResult(pendingResults[(i + 4)], pendingResults[(i + 5)], pendingResults[(i + 6)], pendingResults[(i + 7)], true);
					pendingResults = null;
					Actor.refreshStates();
					Actor.applyStates();
					initState(false, skipIntro);
					Actor.finishLoad();
					savedState = null;
					resetCamera();
					resetInput();
					// Builds the parameter block for the cursor actor. Entries 2, 3, 8 and 9 stay
					// 0 from array creation.
					int[] is2 = new int[10];
					is2[0] = 18;
					is2[1] = -100;
					is2[4] = 0;
					is2[5] = -1;
					is2[6] = 0;
					is2[7] = 0;
					cursorActor = Actor.spawn(2, is2);
					// These per-level flags are cleared so that no state from a previous level
					// carries over.
					actionLocked = false;
					bonusTimer = 0;
					bossActive = false;
					bossDefeated = false;
					cutscenePlaying = false;
					levelStarted = false;
					fading = false;
					shaking = false;
					// On resume, the save is restored first. Unless this is a route tile
					// transition, the player is then placed at Actor.dialogState and
					// Actor.activeCount times 256, so 10 becomes 2560. Without customSpawn,
					// placePlayerAtStart replaces that position.
					if (resumeGame)
					{
						restoreSave();
						if (!routeTileTransition)
						{
							player.y = (Actor.dialogState << 8);
							player.x = (Actor.activeCount << 8);
							if (!customSpawn)
								placePlayerAtStart();
							else if (level == 11 && chapter >= 7)
							{
								player.params[1] = playerPrimary;
								player.params[4] = playerSecondary;
							}
						}
						applySavedState();
					}
					// This runs after the resume handling, so a route tile's position and chapter
					// win over the saved ones.
					if (useRouteTile && routeTiles != null)
					{
						player.y = (routeTiles[routeTileIndex][0] << 8);
						player.x = (routeTiles[routeTileIndex][1] << 8);
						chapter = routeTiles[routeTileIndex][2];
					}
					// For every actor of kind 15 or 4 in list 1, the choices are remapped through
					// mapPrimary and mapSecondary and the results are marked unlocked. A group of
					// -1 skips the unlock, and secondary groups of 14 or more are never unlocked
					// here.
					for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next)
						if (actor.kind == 15)
						{
							actor.params[1] = Actor.mapPrimary(actor.primaryGroup, actor.params[1]);
							actor.params[4] = Actor.mapSecondary(actor.secondaryGroup, actor.params[4]);
							if (actor.primaryGroup > -1) Actor.primaryUnlocked[actor.primaryGroup][actor.params[1]] = true;
							if (actor.secondaryGroup > -1 && actor.secondaryGroup < 14) Actor.secondaryUnlocked[actor.secondaryGroup][actor.params[4]] = true;
							int first = 0;
							int last = 5;
							// Character 0 uses rows 5 to 9 of linkedPairs; any other character
							// uses rows 0 to 4.
							if (Actor.playerCharacter == 0)
							{
								first += 5;
								last += 5;
							}
							// an unlocked entry also unlocks the entry it is paired with
							for (int k = first; k < last; k++)
							{
								// This is a single pass in row order, so a row sees unlocks made
								// by earlier rows but not by later ones.
								int from = Actor.linkedPairs[k][0];
								int to = Actor.linkedPairs[k][1];
								int mappedFrom = Actor.mapPrimary(actor.primaryGroup, from);
								int mappedTo = Actor.mapPrimary(actor.primaryGroup, to);
								if (Actor.primaryUnlocked[actor.primaryGroup][mappedFrom]) Actor.primaryUnlocked[actor.primaryGroup][mappedTo] = true;
							}
							// With flag 5 set, one fixed entry of group 2 is unlocked after
							// mapping: entry 26 for character 0, entry 25 otherwise.
							if (Actor.isFlagSet(5))
								if (Actor.playerCharacter == 0)
								{
									int mapped = Actor.mapPrimary(2, 26);
									Actor.primaryUnlocked[2][mapped] = true;
								}
								else
								{
									int mapped = Actor.mapPrimary(2, 25);
									Actor.primaryUnlocked[2][mapped] = true;
								}
						}
						else if (actor.kind == 4)
						{
							actor.params[1] = Actor.mapPrimary(actor.primaryGroup, actor.params[1]);
							actor.params[4] = Actor.mapSecondary(actor.secondaryGroup, actor.params[4]);
							if (actor.primaryGroup > -1) Actor.primaryUnlocked[actor.primaryGroup][actor.params[1]] = true;
							if (actor.secondaryGroup > -1 && actor.secondaryGroup < 14) Actor.secondaryUnlocked[actor.secondaryGroup][actor.params[4]] = true;
						}
					break;
				}
				case 4:
					loadDialogs();
					break;
				// Steps 5 to 25 load sprite sets 0 to 20. Only step 5 opens the pack, and the
				// default branch reads sets 1 to 20 from it, so these steps must run in unbroken
				// order.
				case 5:
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					Actor.loadSpriteSet(loadStep - 5);
					break;
				case 26:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/CHARACTERS");
					// Steps 26 to 32 load character sets 0 to 6 from the pack opened here.
					Actor.loadCharacterSet(loadStep - 26);
					break;
				}
				case 33:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					// Steps 33 to 46 load portrait sets 0 to 13 from the pack opened here.
					Actor.loadPortraitSet(loadStep - 33);
					break;
				}
				case 47:
					GameCanvas.resetReader();
					GameCanvas.openPack("/8");
					// Steps 47 to 67 load effect sets 0 to 20 from the pack opened here.
					Actor.loadEffectSet(loadStep - 47);
					break;
				case 68:
				{
					// Steps 68 to 74 prepare sprite sets 0 to 6 and open no pack.
					Actor.prepareSpriteSet(loadStep - 68, true, true);
					break;
				}
				case 75:
				{
					// Steps 75 to 88 prepare character sets 0 to 13 and open no pack.
					Actor.prepareCharacterSet(loadStep - 75, false, false);
					break;
				}
				case 89:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					// Steps 89 to 95 load level effects 0 to 6 from the pack opened here.
					loadLevelEffects(loadStep - 89);
					break;
				}
				case 97:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/TILESETS");
					int bank = 0;
					// Picks the palette bank. Area 9 from chapter 11 on uses bank 3; otherwise
					// areas 5 and 9 use selectedItem; area 3 in level 16 uses bank 1; everything
					// else uses bank 0. The bank is passed as a one-bit mask, so bank 3 gives 8.
					if (area == 9 && chapter >= 11) bank = 3;
					else if (area == 5 || area == 9) bank = selectedItem;
					else if (area == 3 && level == 16) bank = 1;
					tileSheet = loadSheet(tilesetIds[area], 1 << bank, true, false);
					tileSheet.selectPalette(bank);
					// The overlay sheet uses the same bank as the base layer.
					if (layerCounts[area] == 2)
					{
						hasOverlayLayer = true;
						overlayTileSheet = loadSheet(overlayTilesetIds[area], 1 << bank, true, false);
						overlayTileSheet.selectPalette(bank);
					}
					else hasOverlayLayer = false;
					break;
				}
				case 98:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack(mapPaths[area]);
					Sprite.configure(640, 360, 24, 24);
					// Layer 0 is built from entries 0 to 2 of the area's map pack, and collision
					// from entry 1 of its collision pack. Each pack is opened only after the
					// previous one is reset.
					Sprite.drawTiles(0, GameCanvas.readBytes(0), GameCanvas.readBytes(1), GameCanvas.readBytes(2), tileSheet, true, 16, 0, 0);
					GameCanvas.resetReader();
					GameCanvas.openPack(collisionPaths[area]);
					loadCollision(GameCanvas.readBytes(1));
					GameCanvas.resetReader();
					// The second layer is built only when the area has two: tiles come from
					// entries 0 to 2 of the overlay pack, and its collision from entry 3.
					if (layerCounts[area] == 2)
					{
						GameCanvas.openPack(overlayMapPaths[area]);
						Sprite.drawTilesMasked(1, GameCanvas.readBytes(0), GameCanvas.readBytes(1), GameCanvas.readBytes(2), overlayTileSheet, 0, 16, 0, 0);
						loadOverlayCollision(GameCanvas.readBytes(3));
						GameCanvas.resetReader();
					}
					initTiles();
					// The same five-int block is used for both actors. All entries the second
					// create uses are rewritten first, so no value carries over from the first
					// actor.
					int[] is2 = new int[5];
					is2[0] = 13;
					is2[1] = -199;
					is2[2] = 802;
					is2[3] = 274;
					Actor created = Actor.create(is2);
					created.depth = 0;
					// Kept so that step 106 can start this actor once everything else is ready.
					loaderDone = created;
					spawnExtras();
					is2[0] = 10;
					is2[1] = -100;
					is2[2] = 0;
					is2[3] = 0;
					is2[4] = 0;
					Actor.create(is2);
					break;
				}
				case 99:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/DIA");
					// Each dialog is loaded and set to page 0, then dialogOffset / 512 picks the
					// text entry it needs. Entries already loaded are skipped, so dialogs that
					// share an entry load it only once.
					int[] is3 = new int[dialogCount];
					for (int i = 0; i < dialogCount; i++)
					{
						dialogs[i].load(dialogIds[i]);
						dialogs[i].setPage(0);
						is3[i] = dialogOffset / 512;
					}
					String string3 = "/" + GameCanvas.getBankName(languageIndex);
					for (int i = 0; i < dialogCount; i++)
						if (!GameCanvas.isLoaded(is3[i])) GameCanvas.loadTextAt(string3, is3[i]);
					GameCanvas.resetReader();
					break;
				}
				case 100:
					dialogActive = false;
					dialogClosing = false;
					dialogReady = true;
					break;
				case 101:
					timeWarningTicks = GameCanvas.randomInt(0, 20);
					// Fresh per-level tables are allocated: ten counters, a 50 by 15 event table
					// and five slot values.
					counters = new int[10];
					resetCounters();
					eventTable = new int[50][15];
					slotValues = new int[5];
					sprites[2] = new Sprite(sheets[9], 0, 0);
					sprites[3] = new Sprite(sheets[9], 0, 0);
					sprites[10] = new Sprite(sheets[9], 320, 180);
					sprites[20] = new Sprite(sheets[9], 320, 325);
					sprites[21] = new Sprite(sheets[9], 0, 0);
					sprites[22] = new Sprite(sheets[9], 0, 0);
					sprites[22].restart();
					// Sprite 10 plays sequence 57 for character 0 and 53 for character 1; any
					// other value leaves it unchanged.
					if (Actor.playerCharacter == 0) sprites[10].setSequence(57, -1);
					else if (Actor.playerCharacter == 1) sprites[10].setSequence(53, -1);
					break;
				case 102:
					eventRunning = false;
					paused = false;
					promptVisible = false;
					pickupActive = false;
					hintPending = false;
					transitionActive = false;
					alertPending = false;
					stepCounter = 0;
					elapsedTicks = 0;
					dialogTimer = 0;
					Actor.locked = false;
					break;
				case 103:
					Actor.resetEvents();
					break;
				case 104:
					eventStep = 0;
					Actor.clearQueue();
					lastEventId = -1;
					break;
				case 105:
					// Handles items of kind 26 that are already taken. If column 8 of their
					// itemTable row is 1, they stay and switch to the animation in params[3];
					// otherwise their kind becomes -1.
					for (Actor actor = Actor.lists[1];
							actor != null; actor = actor.next)
						if (actor.kind == 26 && isItemTaken(actor.params[0], actor.params[1]))
							if (itemTable[actor.params[0]][8] == 1)
							{
								actor.params[7] = 1;
								actor.animation = actor.params[3];
								actor.sprite.setSequence(actor.animation, 1);
							}
							else actor.kind = -1;
					// This runs late, so a resume slot's position replaces any position set in
					// step 3.
					if (resumeSlot != -1)
					{
						player.y = (resumePoints[resumeSlot][2] << 8);
						player.x = (resumePoints[resumeSlot][3] << 8);
					}
					break;
				case 106:
					// resumeGame is cleared once the level starts, so the next load starts fresh.
					// The intro plays only when skipIntro is false.
					startLevel();
					resumeGame = false;
					startMusic();
					pendingMessage = null;
					showHud(true);
					resetView();
					Actor.activate();
					loaderDone.start();
					enemyCount = 4;
					setStage(0);
					if (!skipIntro)
					{
						introPending = true;
						playIntro();
					}
					break;
				default:
					// Covers the steps between the labelled ones. Each loads the set numbered
					// loadStep minus the start of its range, using the pack the labelled step
					// opened; step 12, for example, loads sprite set 7. Every default step,
					// including those outside the ranges, also calls Actor.advanceLoad; the
					// labelled steps do not.
					if (loadStep > 5 && loadStep < 26)
						Actor.loadSpriteSet(loadStep - 5);
					else if (loadStep > 26 && loadStep < 33)
						Actor.loadCharacterSet(loadStep - 26);
					else if (loadStep > 33 && loadStep < 47)
						Actor.loadPortraitSet(loadStep - 33);
					else if (loadStep > 47 && loadStep < 68)
						Actor.loadEffectSet(loadStep - 47);
					else if (loadStep > 68 && loadStep < 75)
						Actor.prepareSpriteSet(loadStep - 68, true, true);
					else if (loadStep > 75 && loadStep < 89)
						Actor.prepareCharacterSet(loadStep - 75, false, false);
					else if (loadStep > 89 && loadStep < 96) loadLevelEffects(loadStep - 89);
					Actor.advanceLoad();
					break;
			}
			else if (loadPhase == 2) switch (loadStep)
			{
				case 0:
					// Phase 2 tears the level down. References to the player, helper actors and
					// per-level tables are dropped before releaseAll and releaseActors run.
					player = null;
					routeTable = null;
					eventTable = null;
					slotValues = null;
					actorSlots = null;
					counters = null;
					partnerActor = null;
					guideActor = null;
					heldActor = null;
					selectedActor = null;
					Actor.activeData = null;
					Actor.spareData = null;
					dialogCursor = 0;
					targetIndex = -1;
					Actor.releaseAll();
					releaseActors();
					// Sprites whose index is listed below are kept, and all others up to 34 are
					// nulled. This includes 12, 13 and 15, which step 12 rebuilds.
					for (int i = 0; i < 35; i++) switch (i)
					{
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
						case 28:
						case 29:
						case 30:
						case 31:
						case 32:
							break;
						default:
							sprites[i] = null;
							break;
					}
					break;
				case 1:
					visitMask = 0;
					visitCount = 0;
					// Drops the level's sheets and images. Sheet 8 is loaded again by step 1 of
					// the next level load.
					sheets[32] = null;
					sheets[33] = null;
					sheets[30] = null;
					sheets[31] = null;
					sheets[34] = null;
					sheets[35] = null;
					backgroundImage = null;
					overlayImage = null;
					Actor.releaseSprites();
					sheets[8] = null;
					break;
				case 2:
					// Releases one layer per count of the current area, so area must still name
					// the area being left.
					for (int i = 0; i < layerCounts[area]; i++)
						Sprite.releaseLayer(i);
					break;
				case 3:
					dialogs = null;
					dialogIds = null;
					// Unloads text entries 4 to 39; entries 0 to 3, loaded in phase 0, stay
					// loaded.
					for (int i = 4; i < 40; i++)
						if (GameCanvas.isLoaded(i)) GameCanvas.unloadEntry(i);
					break;
				case 4:
					GameCanvas.resetReader();
					GameCanvas.openPack("/CHARACTERS");
					// Steps 4 to 9 repeat phase 0 steps 6 to 11, rebuilding the character and
					// portrait sheets that phase 1 step 0 dropped.
					firstCharacterSheet = loadSheet(3, 1, false, false);
					break;
				case 5:
					secondCharacterSheet = loadSheet(2, 1, false, false);
					break;
				case 6:
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					portraitSheet = loadSheet(7, 1, false, false);
					GameCanvas.resetReader();
					GameCanvas.openPack("/20");
					for (int i = 0; i < 5; i++)
					{
						if (i != 2) portraitSheet.loadModule(i, GameCanvas.readBytes(i));
					}
					portraitSheet.prepare(1);
					break;
				case 7:
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					altPortraitSheet = loadSheet(0, 1, false, false);
					GameCanvas.resetReader();
					GameCanvas.openPack("/13");
					for (int i = 0; i < 5; i++)
					{
						if (i != 2) altPortraitSheet.loadModule(i, GameCanvas.readBytes(i));
					}
					altPortraitSheet.prepare(1);
					break;
				case 8:
					GameCanvas.resetReader();
					GameCanvas.openPack(characterPaths[3]);
					firstCharacterSheet.loadModule(0, GameCanvas.readBytes(0));
					firstCharacterSheet.loadModule(12, GameCanvas.readBytes(12));
					firstCharacterSheet.loadModule(13, GameCanvas.readBytes(13));
					firstCharacterSheet.loadModule(14, GameCanvas.readBytes(14));
					firstCharacterSheet.prepare(12);
					break;
				case 9:
					GameCanvas.resetReader();
					GameCanvas.openPack(characterPaths[2]);
					secondCharacterSheet.loadModule(0, GameCanvas.readBytes(0));
					secondCharacterSheet.loadModule(11, GameCanvas.readBytes(11));
					secondCharacterSheet.loadModule(12, GameCanvas.readBytes(12));
					secondCharacterSheet.loadModule(13, GameCanvas.readBytes(13));
					secondCharacterSheet.prepare(11);
					break;
				// Steps 10 and 11 do nothing. Sprite 15 becomes an alias of sprite 13 for
				// character 0 or sprite 12 for character 1; any other value leaves it unchanged.
				case 12:
					sprites[13] = new Sprite(firstCharacterSheet, 0, 0);
					sprites[12] = new Sprite(secondCharacterSheet, 0, 0);
					characterFrame = 0;
					if (Actor.playerCharacter == 0) sprites[15] = sprites[13];
					else if (Actor.playerCharacter == 1) sprites[15] = sprites[12];
					break;
				default:
					break;
			}
			else if (loadPhase == 3) switch (loadStep)
			{
				// Phase 3 reloads an area after phase 4. It reloads sheet 8 only on a route tile
				// transition and skips the global resets of phase 1.
				case 0:
					GameCanvas.resetReader();
					if (routeTileTransition)
					{
						GameCanvas.openPack("/7");
						sheets[8] = loadSheet(24 + (level - 11), 0, true, false);
					}
					levelStarted = false;
					break;
				case 1:
					focusIndex = -1;
					loadLevelData();
					break;
				case 2:
					parseLevel(GameCanvas.readBytes(1));
					break;
				case 3:
				{
					buildLevel();
					// Records are handled as in phase 1: eight ints each, with the half chosen by
					// player character, then the array is nulled.
					for (int i = 0; i < pendingResults.length; i += 8)
						if (Actor.playerCharacter == 0) applyTurnResult(pendingResults[i], pendingResults[(i + 1)], pendingResults[(i + 2)], pendingResults[(i + 3)], true);
						else if (Actor.playerCharacter == 1) applyTurnResult(pendingResults[(i + 4)], pendingResults[(i + 5)], pendingResults[(i + 6)], pendingResults[(i + 7)], true);
					pendingResults = null;
					// Outside a route tile transition, the choices saved in phase 4 step 0 are
					// written back onto the new player actor.
					if (!routeTileTransition)
					{
						player.params[1] = playerPrimary;
						player.params[4] = playerSecondary;
					}
					for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next)
						if (actor.kind == 15)
						{
							actor.params[1] = Actor.mapPrimary(actor.primaryGroup, actor.params[1]);
							actor.params[4] = Actor.mapSecondary(actor.secondaryGroup, actor.params[4]);
							if (actor.primaryGroup > -1) Actor.primaryUnlocked[actor.primaryGroup][actor.params[1]] = true;
							if (actor.secondaryGroup > -1 && actor.secondaryGroup < 14) Actor.secondaryUnlocked[actor.secondaryGroup][actor.params[4]] = true;
							int first = 0;
							int last = 5;
							if (Actor.playerCharacter == 0)
							{
								first += 5;
								last += 5;
							}
							// an unlocked entry also unlocks the entry it is paired with
							for (int k = first; k < last; k++)
							{
								int from = Actor.linkedPairs[k][0];
								int to = Actor.linkedPairs[k][1];
								int mappedFrom = Actor.mapPrimary(actor.primaryGroup, from);
								int mappedTo = Actor.mapPrimary(actor.primaryGroup, to);
								if (Actor.primaryUnlocked[actor.primaryGroup][mappedFrom]) Actor.primaryUnlocked[actor.primaryGroup][mappedTo] = true;
							}
							if (Actor.isFlagSet(5))
								if (Actor.playerCharacter == 0)
								{
									int mapped = Actor.mapPrimary(2, 26);
									Actor.primaryUnlocked[2][mapped] = true;
								}
								else
								{
									int mapped = Actor.mapPrimary(2, 25);
									Actor.primaryUnlocked[2][mapped] = true;
								}
						}
						else if (actor.kind == 4)
						{
							actor.params[1] = Actor.mapPrimary(actor.primaryGroup, actor.params[1]);
							actor.params[4] = Actor.mapSecondary(actor.secondaryGroup, actor.params[4]);
							if (actor.primaryGroup > -1) Actor.primaryUnlocked[actor.primaryGroup][actor.params[1]] = true;
							if (actor.secondaryGroup > -1 && actor.secondaryGroup < 14) Actor.secondaryUnlocked[actor.secondaryGroup][actor.params[4]] = true;
						}
					Actor.refreshStates();
					break;
				}
				case 4:
					// On a route tile transition, the text entry in previousEntry is unloaded
					// before the dialogs are loaded again.
					if (routeTileTransition)
					{
						GameCanvas.unloadEntry(previousEntry);
						loadDialogs();
					}
					break;
				case 5:
				{
					// Actor.prepareReload runs once, before the sprite sets are read again. The
					// steps that follow mirror those of phase 1.
					Actor.prepareReload();
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					Actor.loadSpriteSet(loadStep - 5);
					break;
				}
				case 26:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/CHARACTERS");
					Actor.loadCharacterSet(loadStep - 26);
					break;
				}
				case 33:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/PORTRAITS");
					Actor.loadPortraitSet(loadStep - 33);
					break;
				}
				case 47:
					GameCanvas.resetReader();
					GameCanvas.openPack("/8");
					Actor.loadEffectSet(loadStep - 47);
					break;
				case 68:
				{
					Actor.prepareSpriteSet(loadStep - 68, true, true);
					break;
				}
				case 75:
				{
					Actor.prepareCharacterSet(loadStep - 75, false, false);
					break;
				}
				case 89:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/7");
					loadLevelEffects(loadStep - 89);
					break;
				}
				case 97:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/TILESETS");
					int bank = 0;
					// Uses the same bank rule as phase 1.
					if (area == 9 && chapter >= 11) bank = 3;
					else if (area == 5 || area == 9) bank = selectedItem;
					else if (area == 3 && level == 16) bank = 1;
					tileSheet = loadSheet(tilesetIds[area], 1 << bank, true, false);
					tileSheet.selectPalette(bank);
					if (layerCounts[area] == 2)
					{
						hasOverlayLayer = true;
						overlayTileSheet = loadSheet(overlayTilesetIds[area], 1 << bank, true, false);
						overlayTileSheet.selectPalette(bank);
					}
					else hasOverlayLayer = false;
					break;
				}
				case 98:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack(mapPaths[area]);
					Sprite.configure(640, 360, 24, 24);
					Sprite.drawTiles(0, GameCanvas.readBytes(0), GameCanvas.readBytes(1), GameCanvas.readBytes(2), tileSheet, true, 16, 0, 0);
					GameCanvas.resetReader();
					GameCanvas.openPack(collisionPaths[area]);
					loadCollision(GameCanvas.readBytes(1));
					GameCanvas.resetReader();
					if (layerCounts[area] == 2)
					{
						GameCanvas.openPack(overlayMapPaths[area]);
						Sprite.drawTilesMasked(1, GameCanvas.readBytes(0), GameCanvas.readBytes(1), GameCanvas.readBytes(2), overlayTileSheet, 0, 16, 0, 0);
						loadOverlayCollision(GameCanvas.readBytes(3));
						GameCanvas.resetReader();
					}
					initTiles();
					// Builds the layers and both actors as in phase 1, but spawnExtras is not
					// called.
					int[] is2 = new int[5];
					is2[0] = 13;
					is2[1] = -199;
					is2[2] = 802;
					is2[3] = 274;
					Actor created = Actor.create(is2);
					created.depth = 0;
					loaderDone = created;
					is2[0] = 10;
					is2[1] = -100;
					is2[2] = 0;
					is2[3] = 0;
					is2[4] = 0;
					Actor.create(is2);
					break;
				}
				case 99:
				{
					GameCanvas.resetReader();
					GameCanvas.openPack("/DIA");
					String string3 = "/" + GameCanvas.getBankName(languageIndex);
					int[] is3 = new int[dialogCount];
					for (int i = 0; i < dialogCount; i++)
					{
						dialogs[i].load(dialogIds[i]);
						dialogs[i].setPage(0);
						is3[i] = dialogOffset / 512;
					}
					for (int i = 0; i < dialogCount; i++)
						if (!GameCanvas.isLoaded(is3[i])) GameCanvas.loadTextAt(string3, is3[i]);
					GameCanvas.resetReader();
					break;
				}
				case 100:
				{
					dialogActive = false;
					// The cursor actor is spawned here, later than in phase 1, with the same
					// parameter block.
					int[] is2 = new int[10];
					is2[0] = 18;
					is2[1] = -100;
					is2[4] = 0;
					is2[5] = -1;
					is2[6] = 0;
					is2[7] = 0;
					cursorActor = Actor.spawn(2, is2);
					pickupActive = false;
					actionLocked = false;
					Actor.resetEvents();
					dialogClosing = false;
					dialogReady = true;
					break;
				}
				case 101:
					timeWarningTicks = GameCanvas.randomInt(0, 20);
					counters = new int[10];
					resetCounters();
					cutscenePlaying = false;
					if (Actor.playerCharacter == 0) sprites[10].setSequence(57, -1);
					else if (Actor.playerCharacter == 1) sprites[10].setSequence(53, -1);
					break;
				case 102:
					// A route tile transition restores the save. Otherwise the player is placed at
					// Actor.dialogState and Actor.activeCount times 256.
					if (routeTileTransition) restoreSave();
					else
					{
						player.y = (Actor.dialogState << 8);
						player.x = (Actor.activeCount << 8);
					}
					break;
				case 103:
					Actor.place(0, player);
					elapsedTicks = 0;
					stepCounter = 0;
					Actor.tickCount = 0;
					dialogTimer = 0;
					promptVisible = false;
					hintPending = false;
					alertPending = false;
					eventRunning = false;
					resetInput();
					applySavedState();
					break;
				case 104:
					Actor.clearQueue();
					Actor.locked = false;
					lastEventId = -1;
					eventStep = 0;
					pendingMessage = null;
					showHud(true);
					break;
				case 105:
					Actor.activate();
					break;
				case 106:
					startLevel();
					startMusic();
					resetView();
					loaderDone.start();
					enemyCount = 4;
					transitionActive = false;
					setStage(0);
					break;
				default:
					if (loadStep > 5 && loadStep < 26)
						Actor.loadSpriteSet(loadStep - 5);
					else if (loadStep > 26 && loadStep < 33)
						Actor.loadCharacterSet(loadStep - 26);
					else if (loadStep > 33 && loadStep < 47)
						Actor.loadPortraitSet(loadStep - 33);
					else if (loadStep > 47 && loadStep < 68)
						Actor.loadEffectSet(loadStep - 47);
					else if (loadStep > 68 && loadStep < 75)
						Actor.prepareSpriteSet(loadStep - 68, true, true);
					else if (loadStep > 75 && loadStep < 89)
						Actor.prepareCharacterSet(loadStep - 75, false, false);
					else if (loadStep > 89 && loadStep < 96) loadLevelEffects(loadStep - 89);
					Actor.advanceLoad();
					break;
			}
			else if (loadPhase == 4) switch (loadStep)
			{
				case 0:
					// Copies the player's choices before the actor is dropped. Phase 3 step 3
					// writes them back, so this step must come first.
					playerPrimary = player.params[1];
					playerSecondary = player.params[4];
					sprites[15].sheet.prepare(playerPrimary);
					player = null;
					actorSlots = null;
					counters = null;
					heldActor = null;
					selectedActor = null;
					Actor.activeData = null;
					Actor.spareData = null;
					characterFrame = 0;
					targetIndex = -1;
					dialogCursor = 0;
					break;
				case 1:
					Actor.releaseAll();
					releaseActors();
					Actor.releaseTemp();
					visitMask = 0;
					break;
				case 2:
					// Layers are released while area still names the area being left; both tile
					// sheets are dropped with them.
					for (int i = 0; i < layerCounts[area]; i++)
						Sprite.releaseLayer(i);
					tileSheet = null;
					overlayTileSheet = null;
					break;
				case 3:
					// Switches to phase 3 partway through the run. loadStep -1 becomes 0 at the
					// increment below, so the next call runs phase 3 step 0.
					loadPhase = 3;
					loadStep = -1;
					setStage(1);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			debugStatus = new StringBuffer().append(debugStatus).append(" ").append(e).toString();
			e.printStackTrace();
		}
		// loadDone is tested first, so once it is set the counter stops. Otherwise the counter
		// advances, and reaching loadStepCount ends loading. With a count of 107, finishing step
		// 106 makes loadStep 107 and sets loadDone.
		if (!loadDone && ++loadStep >= loadStepCount)
		{
			GameCanvas.exitState = -1;
			loadDone = true;
		}
	}
}
