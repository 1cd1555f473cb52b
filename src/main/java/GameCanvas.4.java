/*
 * Static game state behind a MIDP canvas: a packed resource file is read once into byte chunks,
 * sprites are built from chunks with chosen layers, level and area data are parsed into entities
 * and scripts, and list menus with soft keys are driven. Level loading runs in two passes: the
 * level file and then the area file are scanned to count actors, markers and items, the arrays are
 * sized from those counts, and the level file is scanned again to create objects. loadAreaOverlay
 * must follow loadLevel, because it appends into the arrays loadLevel sized and uses the id
 * tables, which it then drops. All fields are static and shared by every method.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	public static int gameState;
	private static int[][] table;
	private static int[] stateAnimOffsets;
	private static int[] values;
	private static String[] strings;
	private static int[][] grid;
	private static int[][] rows;
	private static byte[] areaData;
	private static byte[] levelData;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean softKeyFlag;
	/**
	 * Each slot holds an entry id; bit 0x80000000 marks an entry the cursor skips, and bit
	 * 0x20000000 is set by the disable methods.
	 */
	private static int[] menuSelections;
	private static int[] menuItems;
	private static int[] menuEntries;
	private static int[] menuEntryExtras;
	private static int menuOrientation;
	private static int menuSelection;
	private static int previousSelection;
	private static int menuScroll;
	private static int menuCount;
	private static int menuVisibleRows;
	private static int menuItemHeight;
	private static int auxValue;
	private static Animation[] animations;
	private static byte[] dataBytes;
	private static int[][] intMatrix;
	private static byte[] scriptData;
	private static int[] triggerIds;
	private static int[] itemIds;
	private static int[] scriptStarts;
	private static byte[] scriptCounts;
	/**
	 * Ten timers, reallocated on every level load.
	 */
	private static long[] timers;
	private static int activeScript;
	private static int scriptCount;
	private static int scriptDataLength;
	private static int[] spawnData;
	/**
	 * items, actors and markers are sized by the counting passes of loadLevel; actors slot 0 is
	 * reserved for the player.
	 */
	private static Entity[] items;
	private static Entity[] actors;
	private static int nodeCount;
	private static LevelNode[] nodes;
	private static int[] nodeValues;
	static Entity[] markers;
	static int activeMarker;
	static Entity player;
	static int[][] shapeData;
	/**
	 * Index 0 holds actor ids, 1 item ids and 2 script trigger ids; the table is set to null once
	 * the area overlay has remapped the scripts.
	 */
	private static int[][] idTables;
	private static int actorCount;
	private static int markerCount;
	private static int itemCount;
	private static int spawnCount;
	private static Image overlayImage;
	private static short[] shortData;
	private static byte byteValue;
	static boolean noEffects;
	private static int levelFileIndex;
	private static boolean resumed;
	public static String errorLog;
	private static Image[] images;
	public static Sprite[] sprites;
	private static int inputLock;
	private static long lastTime;
	public static int[][] slotData;
	private static int[] slotFlags;
	private static int[][] slotInfo;
	private static boolean loadingSave;
	private static int currentSlot;
	private static int spawnPoint;
	private static int soundBank;
	private static int saveCount;
	private static boolean menuChanged;
	public static int levelIndex;
	public static int areaIndex;
	private static int startArea;
	public static int areaTheme;
	private static boolean loadingOverlay;
	private static int currentArea;
	private static boolean keepSpawn;
	private static String[] levelFiles;
	private static String[] areaFiles;
	public static Graphics graphics = null;
	static int transitionTarget;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int frameTime;
	private static InputStream input;
	/**
	 * Every chunk of resource "/0", length-prefixed; filled on the first loadResources call and
	 * kept afterwards.
	 */
	private static byte[][] packedChunks;

	public static Sprite createSprite(int chunk, int layers, boolean prepare, boolean cache) {
		return buildSprite(chunk, layers, 0, 0, prepare, cache, false);
	}

	/**
	 * mode 1 gives each selected layer param, mode 2 resets it, and any other mode leaves the
	 * layers as loaded; when noEffects is set, prepare is forced off, so the sprite is then never
	 * prepared or marked cached.
	 */
	private static Sprite buildSprite(int chunk, int layers, int mode, int param, boolean prepare, boolean cache, boolean flag) {
		if (noEffects) {
			prepare = false;
		}
		Sprite sprite = new Sprite();
		sprite.load(readChunk(chunk), 0);
		// every set bit of layers selects one layer of the sprite
		for (int layer = 0; layers >> layer != 0; layer++) {
			if ((layers >> layer & 1) != 0) {
				if (mode != 0) {
					if (mode == 1) {
						sprite.setLayerParam(layer, param);
					} else if (mode == 2) {
						sprite.resetLayer(layer);
					}
				}
				if (prepare) {
					sprite.prepareLayer(layer, 0, -1, -1);
				}
			}
		}
		if (prepare && cache) {
			sprite.setCached(true);
		}
		return sprite;
	}

	private static void loadResources() {
		try {
			String path = "/0";
			// The pack is read only once: an int count, then for each chunk an int length followed
			// by that many bytes.
			if (packedChunks == null) {
				InputStream previous = input;
				input = openResource(path);
				int count;
				packedChunks = new byte[count = readInt()][];
				for (int i = 0; i < count; i++) {
					int length = readInt();
					packedChunks[i] = new byte[length];
					readBytes(packedChunks[i], 0, length);
				}
				try {
					input.close();
				} catch (Exception e) {}
				// The stream that was open before is put back, so a caller that is reading another
				// pack keeps its input.
				input = previous;
			}
			Animation.allocate(14);
			Animation.setSpeed(100);
			for (int i = 0; i < 14; i++) {
				if (!Animation.isLoaded(i)) {
					Animation.loadFile("/5", i, true);
				}
			}
			return;
		} catch (Exception e) {
			errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
			return;
		}
	}

	private static void loadLevel() {
		// -2 matches no area until the first type 21 record sets the area the following records
		// belong to.
		currentArea = -2;
		closePack();
		openPack(levelFiles[levelIndex]);
		byte[] data = levelData = readChunk(0);
		int pos = 0;
		resetLevel();
		nodeCount = 0;
		// Starts at 1 because actors slot 0 is kept for the player, which is placed there at the
		// end.
		actorCount = 1;
		markerCount = 0;
		itemCount = 0;
		spawnCount = 0;
		// first pass: count the objects of the current area
		while (pos < data.length) {
			int type = data[pos] & 0xff;
			pos++;
			// Header record: 8 skipped bytes, the start area and then the area theme; the theme is
			// read only when there are no saves, or when a save is being loaded whose slotInfo
			// entry 8 is -1.
			if (type == 1) {
				pos += 8;
				startArea = readShort(data, pos);
				pos += 2;
				if (areaIndex == -1) {
					areaIndex = startArea;
				}
				if (saveCount > 0 && (!loadingSave || slotInfo[currentSlot][8] != -1)) {
					pos += 2;
					continue;
				}
				areaTheme = readShort(data, pos);
				pos += 2;
				continue;
			}
			// Area marker: 8 skipped bytes, the area number and a spawn point; the spawn point is
			// kept only for the requested area, and a resumed game without keepSpawn uses -1.
			if (type == 21) {
				pos += 2;
				pos += 2;
				pos += 2;
				pos += 2;
				currentArea = readShort(data, pos);
				pos += 2;
				if (currentArea == areaIndex) {
					if (resumed && !keepSpawn) {
						spawnPoint = -1;
					} else {
						spawnPoint = readShort(data, pos);
					}
				}
				pos += 2;
				continue;
			}
			if (type == 101) {
				// Records tagged with area 10 are loaded along with every area, in the same way as
				// records of the requested area.
				if (currentArea != areaIndex && currentArea != 10) {
					pos = loadScript(data, pos - 1, null, false);
					continue;
				}
				pos = countScript(data, pos - 1);
				continue;
			}
			// A generic record is id, x and y (6 bytes), a parameter count and that many shorts;
			// for example a count of 3 makes the record 1 + 6 + 2 + 6 = 15 bytes.
			pos += 6;
			short paramCount = readShort(data, pos);
			pos += 2;
			pos += paramCount << 1;
			if (currentArea != areaIndex && currentArea != 10) {
				continue;
			}
			switch (type) {
				case 4:
				case 6:
				case 16:
				case 17:
				case 25:
				case 26:
				case 51:
					actorCount++;
					continue;
				case 52:
					markerCount++;
					continue;
				case 53:
				case 54:
				case 55:
				case 56:
					itemCount++;
					continue;
				default:
					continue;
			}
		}
		if (areaIndex == -1) {
			transitionTarget = -1;
		}
		Entity.resetAll();
		closePack();
		openPack(areaFiles[areaIndex]);
		areaData = readChunk(0);
		loadingOverlay = true;
		byte[] overlay = areaData;
		int offset = 0;
		// count the objects of the area file as well
		while (offset < overlay.length) {
			int type = overlay[offset] & 0xff;
			offset++;
			if (type == 101) {
				offset = countScript(overlay, offset - 1);
				continue;
			}
			offset += 6;
			short paramCount = readShort(overlay, offset);
			offset += 2;
			offset += paramCount << 1;
			switch (type) {
				case 4:
				case 6:
				case 16:
				case 17:
				case 25:
				case 26:
				case 51:
					actorCount++;
					continue;
				case 52:
					markerCount++;
					continue;
				case 53:
				case 54:
				case 55:
				case 56:
					itemCount++;
					continue;
				default:
					continue;
			}
		}
		markers = new Entity[markerCount];
		loadingOverlay = false;
		closePack();
		openPack(levelFiles[levelIndex]);
		byte[] level = levelData;
		int[] buffer = Sprite.getBuffer((int[]) null);
		actors = new Entity[actorCount];
		markers = new Entity[markerCount];
		items = new Entity[itemCount];
		nodes = new LevelNode[nodeCount];
		nodeValues = new int[nodeCount];
		// spawnData holds eight ints per spawn.
		spawnData = new int[spawnCount << 3];
		(idTables = new int[3][])[0] = new int[actorCount];
		idTables[1] = new int[itemCount];
		// Room for 20 more trigger ids than the level has scripts.
		idTables[2] = new int[scriptCount + 20];
		itemIds = new int[itemCount];
		scriptData = new byte[scriptDataLength];
		scriptStarts = new int[scriptCount];
		scriptCounts = new byte[scriptCount];
		triggerIds = new int[scriptCount];
		timers = new long[10];
		activeScript = -1;
		// Counters are reset so the second pass can use them as write positions in the arrays just
		// allocated.
		resetLevel();
		nodeCount = 0;
		actorCount = 1;
		markerCount = 0;
		itemCount = 0;
		int cursor = 0;
		spawnCount = 0;
		// second pass over the level file: create the objects
		while (cursor < level.length) {
			int type = level[cursor] & 0xff;
			cursor++;
			// The record is skipped with the same 12-byte layout as in the first pass; only the
			// area number is kept.
			if (type == 21) {
				cursor += 8;
				currentArea = readShort(level, cursor);
				cursor += 2;
				cursor += 2;
				continue;
			}
			if (type == 101) {
				if (areaIndex != currentArea && currentArea != 10) {
					cursor = loadScript(level, cursor - 1, null, false);
					continue;
				}
				cursor = loadScript(level, cursor - 1, idTables[2], true);
				continue;
			}
			if (type == 15) {
				// Only the first player record found in the start area creates the player; later
				// ones are skipped, as are those in other areas.
				if (currentArea == startArea && player == null) {
					short id = readShort(level, cursor);
					cursor += 2;
					short x = readShort(level, cursor);
					cursor += 2;
					short y = readShort(level, cursor);
					cursor += 2;
					short paramCount = readShort(level, cursor);
					cursor += 2;
					// Entity.create gets a shared buffer laid out as type, id, x, y and then the
					// parameters from index 4.
					buffer[0] = type;
					buffer[1] = id;
					buffer[2] = x;
					buffer[3] = y;
					for (int k = 0; k < paramCount; k++) {
						buffer[k + 4] = readShort(level, cursor);
						cursor += 2;
					}
					player = Entity.create(buffer);
					continue;
				}
				cursor += 6;
				short paramCount = readShort(level, cursor);
				cursor += 2;
				cursor += paramCount << 1;
				continue;
			}
			if (currentArea != areaIndex && currentArea != 10) {
				cursor += 6;
				short paramCount = readShort(level, cursor);
				cursor += 2;
				cursor += paramCount << 1;
				continue;
			}
			short id = readShort(level, cursor);
			cursor += 2;
			short x = readShort(level, cursor);
			cursor += 2;
			short y = readShort(level, cursor);
			cursor += 2;
			short paramCount = readShort(level, cursor);
			cursor += 2;
			buffer[0] = type;
			buffer[1] = id;
			buffer[2] = x;
			buffer[3] = y;
			for (int k = 0; k < paramCount; k++) {
				buffer[k + 4] = readShort(level, cursor);
				cursor += 2;
			}
			switch (type) {
				case 4:
				case 6:
				case 16:
				case 17:
				case 25:
				case 26:
				case 51:
					actors[actorCount] = Entity.create(buffer);
					idTables[0][actorCount] = id;
					actorCount++;
					break;
				case 52:
					markers[markerCount] = Entity.create(buffer);
					// A marker whose parameter 10 is 1 becomes the active marker; if several have
					// it, the last one wins.
					if (markers[markerCount].params[10] == 1) {
						activeMarker = markerCount;
					}
					markerCount++;
					break;
				case 53:
				case 54:
				case 55:
				case 56:
					items[itemCount] = Entity.create(buffer);
					idTables[1][itemCount] = id;
					itemIds[itemCount] = id;
					itemCount++;
					break;
				default:
					{
						Entity.create(buffer);
						break;
					}
			}
			// triggerIds refers to the same array as idTables[2], so it still holds the trigger
			// ids after idTables is set to null.
			triggerIds = idTables[2];
		}
		actors[0] = player;
		// Requires that a player record was found in the start area or created before, since
		// player is read here.
		idTables[0][0] = player.id;
	}

	private static void loadAreaOverlay() {
		// Writing continues from the actorCount and itemCount left by loadLevel, whose first pass
		// already counted these area objects.
		openPack(areaFiles[areaIndex]);
		loadingOverlay = true;
		byte[] data = areaData = readChunk(0);
		int[] buffer = Sprite.getBuffer((int[]) null);
		markerCount = 0;
		int pos = 0;
		while (pos < data.length) {
			int type = data[pos] & 0xff;
			pos++;
			if (type == 101) {
				pos = loadScript(data, pos - 1, idTables[2], true);
				continue;
			}
			short id = readShort(data, pos);
			pos += 2;
			short x = readShort(data, pos);
			pos += 2;
			short y = readShort(data, pos);
			pos += 2;
			short paramCount = readShort(data, pos);
			pos += 2;
			buffer[0] = type;
			buffer[1] = id;
			buffer[2] = x;
			buffer[3] = y;
			for (int k = 0; k < paramCount; k++) {
				buffer[k + 4] = readShort(data, pos);
				pos += 2;
			}
			// ids of area objects are shifted by 10000 to keep them apart from level ids
			switch (type) {
				case 4:
				case 6:
				case 16:
				case 17:
				case 25:
				case 26:
				case 51:
					buffer[1] += 10000;
					actors[actorCount] = Entity.create(buffer);
					idTables[0][actorCount] = id + 10000;
					actorCount++;
					continue;
				case 52:
					buffer[1] += 10000;
					markers[markerCount] = Entity.create(buffer);
					if (markers[markerCount].params[10] == 1) {
						activeMarker = markerCount;
					}
					markerCount++;
					continue;
				case 53:
				case 54:
				case 55:
				case 56:
					buffer[1] += 10000;
					items[itemCount] = Entity.create(buffer);
					idTables[1][itemCount] = id + 10000;
					itemIds[itemCount] = id + 10000;
					itemCount++;
					continue;
				default:
					{
						buffer[1] += 10000;
						Entity.create(buffer);
						continue;
					}
			}
		}
		int[][] tables = idTables;
		// Each script command is an opcode byte, an argument-count byte and that many shorts; the
		// id-bearing opcodes 111 to 114 pass an argument index and the id table for that kind of
		// object to remapScriptIds.
		for (int script = 0; script < scriptCount; script++) {
			int offset = scriptStarts[script];
			int commands = scriptCounts[script] & 0xff;
			for (int command = 0; command < commands; command++) {
				switch (scriptData[offset] & 0xff) {
					case 111:
						remapScriptIds(offset, 0, tables[0]);
						break;
					case 112:
						remapScriptIds(offset, 0, tables[1]);
						remapScriptIds(offset, 1, tables[2]);
					case 113:
						remapScriptIds(offset, 0, tables[1]);
						break;
					case 114:
						remapScriptIds(offset, 0, tables[2]);
						break;
					default:
						break;
				}
				// The offset moves past the header and its arguments: a command with 3 arguments
				// takes 2 + 6 = 8 bytes.
				offset += 2 + ((scriptData[offset + 1] & 0xff) << 1);
			}
		}
		// The id tables are only needed for this remapping and are dropped, so this method runs
		// once per loadLevel.
		for (int k = 0; k < 3; k++) {
			idTables[k] = null;
		}
		idTables = null;
		loadingOverlay = false;
	}

	private static void loadLevelResources() {
		// The bank number is levelIndex minus 7: level 11 uses bank 4.
		soundBank = 4 + (levelIndex - 11);
		String path = new StringBuffer().append("/").append(getFileName(levelFileIndex)).toString();
		loadResourceFile(path, soundBank);
	}

	/**
	 * Six slots of 9 and 11 ints; arrays that already exist are kept, while the flags are cleared
	 * on every call.
	 */
	private static void initSlots() {
		if (slotData == null) {
			slotData = new int[6][9];
		}
		if (slotInfo == null) {
			slotInfo = new int[6][11];
		}
		slotFlags = new int[6];
	}

	private static void applyAreaTheme() {
		if (Entity.registry == null) {
			return;
		}
		// Both branches tint registry entry 6 with a strength of 50; theme 4 uses one colour and
		// every other theme another.
		switch (areaTheme) {
			case 4:
				if (Entity.registry[6] != null) {
					tintEntity(6, 50, 8550973);
					return;
				}
				break;
			default:
				if (Entity.registry[6] != null) {
					tintEntity(6, 50, 16574016);
				}
				break;
		}
	}

	/**
	 * The arguments come right first, then left, the reverse of the field order.
	 */
	private static void setSoftKeys(int right, int left, boolean flag) {
		leftSoftKey = left;
		rightSoftKey = right;
		softKeyFlag = flag;
	}

	/**
	 * -1 hides a key, -2, -3, -4 and -6 draw icon frames of sprites[9], and any other value is a
	 * label id drawn in upper case; anchors 36 and 40 are the Graphics BOTTOM|LEFT and
	 * BOTTOM|RIGHT combinations.
	 */
	private static void drawSoftKeys() {
		if (sprites != null && sprites[3] != null) {
			sprites[3].setFrame(0);
			if (leftSoftKey != -1) {
				switch (leftSoftKey) {
					case -6:
						sprites[9].drawFrame(graphics, 43, 0, screenHeight, 0, 0, 0);
						break;
					case -5:
						break;
					case -4:
						sprites[9].drawFrame(graphics, 44, 0, screenHeight, 0, 0, 0);
						break;
					case -3:
						sprites[9].drawFrame(graphics, 42, 0, screenHeight, 0, 0, 0);
						break;
					case -2:
						sprites[9].drawFrame(graphics, 45, 0, screenHeight, 0, 0, 0);
						break;
					default:
						drawText(3, 0, getLabel(leftSoftKey).toUpperCase(), 3, screenHeight - 3, 36);
						break;
				}
			}
			if (rightSoftKey != -1) {
				switch (rightSoftKey) {
					case -6:
						sprites[9].drawFrame(graphics, 43, screenWidth, screenHeight, 1, 0, 0);
						return;
					case -4:
						sprites[9].drawFrame(graphics, 44, screenWidth, screenHeight, 1, 0, 0);
						return;
					case -3:
						sprites[9].drawFrame(graphics, 42, screenWidth, screenHeight, 1, 0, 0);
						return;
					case -2:
						sprites[9].drawFrame(graphics, 45, screenWidth, screenHeight, 1, 0, 0);
						return;
					default:
						drawText(3, 0, getLabel(rightSoftKey).toUpperCase(), screenWidth - 3, screenHeight - 3, 40);
						break;
				}
			}
		}
	}

	/**
	 * Opens a vertical menu; menuEntries and menuEntryExtras must have room for entries.length
	 * items.
	 */
	private static void openMenu(int menu, int[] entries, int visibleRows) {
		menuItems = entries;
		menuCount = entries.length;
		menuOrientation = 1;
		for (int k = 0; k < menuCount; k++) {
			menuEntries[k] = entries[k];
			menuEntryExtras[k] = -1;
		}
		initMenu(menu, visibleRows);
	}

	/**
	 * Orientation 1 moves the cursor with actions 1/8 and 2/14, and any other orientation uses
	 * actions 3/10 and 4/12.
	 */
	private static void openOrientedMenu(int menu, int[] entries, int visibleRows, int orientation) {
		menuItems = entries;
		menuCount = entries.length;
		menuOrientation = orientation;
		for (int k = 0; k < menuCount; k++) {
			menuEntries[k] = entries[k];
			menuEntryExtras[k] = -1;
		}
		initMenu(menu, visibleRows);
	}

	private static void initMenu(int menu, int visibleRows) {
		menuScroll = 0;
		menuVisibleRows = visibleRows;
		// A negative menu starts at entry 0; otherwise the last selection stored for that menu is
		// restored.
		previousSelection = menuSelection = menu < 0 ? 0 : menuSelections[menu];
		animations[0].play(7 + stateAnimOffsets[gameState], 1);
		animations[11].play(2, -1);
		menuItemHeight = sprites[2].getHeight();
		if (menuSelection > menuCount) {
			menuSelection = 0;
		}
		// Scrolls so the selection sits on the last visible row: with 4 visible rows and selection
		// 6, menuScroll becomes 3, showing rows 3 to 6.
		if (menuSelection > menuVisibleRows - 1) {
			menuScroll = menuSelection - (menuVisibleRows - 1);
		}
	}

	/**
	 * Marks the first match and shifts every later entry and extra down by one, then decrements
	 * menuCount and pulls the selection back into range.
	 */
	private static void removeMenuItem(int item, boolean flag) {
		int removed = 0;
		for (int k = 0; k < menuCount; k++) {
			if (menuEntries[k] == item) {
				menuEntries[k] |= 0x80000000;
				removed = 1;
			}
			if (removed != 0) {
				menuEntries[k] = menuEntries[k + 1];
				menuEntryExtras[k] = menuEntryExtras[k + 1];
			}
		}
		if (removed != 0) {
			menuCount--;
			if (menuSelection > menuCount) {
				menuSelection = 0;
			}
			if (menuSelection > menuVisibleRows - 1) {
				menuScroll = menuSelection - (menuVisibleRows - 1);
			}
		}
	}

	/**
	 * Sets the disable bit, which the cursor does not skip; with remove true the matching entry is
	 * also shifted out as in removeMenuItem.
	 */
	private static void disableMenuItem(int item, boolean remove) {
		int removed = 0;
		for (int k = 0; k < menuCount; k++) {
			if (menuEntries[k] == item) {
				menuEntries[k] |= 0x20000000;
				if (remove) {
					removed = 1;
				}
			}
			if (removed != 0) {
				menuEntries[k] = menuEntries[k + 1];
				menuEntryExtras[k] = menuEntryExtras[k + 1];
			}
		}
		if (removed != 0) {
			menuCount--;
			if (menuSelection > menuCount) {
				menuSelection = 0;
			}
			if (menuSelection > menuVisibleRows - 1) {
				menuScroll = menuSelection - (menuVisibleRows - 1);
			}
		}
	}

	/**
	 * Sets the disable bit on the entry at position, if it is below menuCount.
	 */
	private static void disableMenuItemAt(int position, boolean flag) {
		for (int k = 0; k < menuCount; k++) {
			if (k == position) {
				menuEntries[k] |= 0x20000000;
			}
		}
	}

	/**
	 * Only the first matching entry is replaced.
	 */
	private static void replaceMenuItem(int item, int replacement) {
		for (int k = 0; k < menuCount; k++) {
			if (menuEntries[k] == item) {
				menuEntries[k] = replacement;
				return;
			}
		}
	}

	private static void updateMenu() {
		animations[11].update(frameTime);
		// While inputLock is nonzero the cursor animation still advances but keys are ignored.
		if (inputLock != 0) {
			return;
		}
		int action;
		// Actions 5, 11 and 18 play sound 9; action 19 plays sound 8 except in game state 6.
		if ((action = getKeyAction()) != 5 && action != 11 && action != 18) {
			if (action == 19 && gameState != 6) {
				playSound(8, false);
			}
		} else {
			playSound(9, false);
		}
		// move the cursor back, skipping removed entries
		if (menuOrientation == 1 ? action == 1 || action == 8 : action == 3 || action == 10) {
			previousSelection = menuSelection;
			do {
				if (--menuSelection < menuScroll) {
					menuScroll--;
				}
				// Wrapping past the top selects the last entry and scrolls to show the final page:
				// with 7 entries and 4 visible rows, menuScroll becomes 3.
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
					menuScroll = 0 > menuCount - menuVisibleRows ? 0 : menuCount - menuVisibleRows;
				}
			} while ((menuEntries[menuSelection] & 0x80000000) == Integer.MIN_VALUE);
			if (previousSelection != menuSelection) {
				playSound(8, false);
				animations[11].play(1, 1);
			}
			// Set on any move key, even when the selection did not change.
			menuChanged = true;
		}
		// move the cursor forward, skipping removed entries
		if (menuOrientation == 1 ? action == 2 || action == 14 : action == 4 || action == 12) {
			previousSelection = menuSelection;
			do {
				if (++menuSelection > menuScroll + menuVisibleRows - 1) {
					menuScroll++;
				}
				// Wrapping past the end returns to entry 0 with no scroll.
				if (menuSelection == menuCount) {
					menuSelection = 0;
					menuScroll = 0;
				}
			} while ((menuEntries[menuSelection] & 0x80000000) == Integer.MIN_VALUE);
			if (previousSelection != menuSelection) {
				playSound(8, false);
				animations[11].play(1, 1);
			}
			menuChanged = true;
		}
	}
}
