/*
 * Saves and restores game state as big-endian byte arrays under two record names through
 * readRecord and writeRecord. saveGame builds the "HUHS" record from static fields of this class
 * and of Actor. It writes only the header bytes unless gameMode is 4, 15 or 25 and no reset or
 * lock is pending. saveSlots writes every non-null cell slot and then every ball object into
 * "HUHSOD"; loadSlots reads them back in the same order, and loadRecords takes two ints from that
 * same record. All four methods catch their exceptions and append them to errorLog instead of
 * throwing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    /**
     * Only the values 4, 15 and 25 let saveGame write the full state; any other mode saves just
     * the header bytes.
     */
    public static int gameMode;

    private static Display display;
    private static boolean isPaused;
    private static boolean paused2;
    private static int[][] tileMap;
    public static int[] bonusValues;
    public static int stage;
    private static boolean stateFlag;
    private static int[] itemCounts;

    /**
     * When non-null, saveGame writes the header straight into this same array and saves it,
     * instead of reading the stored record first.
     */
    private static byte[] animData;
    private static boolean soundEnabled;
    public static int[] npcActiveList;
    private static boolean hasExtraFlag;
    public static int charClass;
    public static int cursorY2;
    private static int bonusCount;

    /**
     * cellSlots and ballObjects fix the layout of the slot record. The save and load methods walk
     * cellSlots first, then ballObjects, and skip null entries, so loading needs non-null entries
     * at the same indices as when saving.
     */
    private static Actor[] ballObjects;
    private static Actor[] cellSlots;
    private static int actionState;

    static int activeAction;
    /**
     * saveGame stores 3 rows of 28 ints from here, so each row needs at least 28 entries.
     */
    static int[][] actionQueue;
    private static String charName;
    private static boolean optionFlag;

    private static int gameMode2;
    private static boolean autoPlay;
    /**
     * Every exception caught in the save and load methods is appended here after a space; none is
     * rethrown.
     */
    public static String errorLog;
    private static boolean dataError;
    private static boolean abortFlag;
    /**
     * Together with dataError && abortFlag, this makes saveGame start from a fresh buffer;
     * saveGame clears it and abortFlag after writing.
     */
    private static boolean pendingReset;
    public static int bgColor;

    public static boolean cameraLocked;
    public static int cameraX2;
    public static int cameraY2;
    private static int menuDepth;
    public static int chapterOffset;
    private static int[] equipFlags;

    public static int cameraX;
    private static int cameraY;
    private static boolean cleared;
    private static int currentRoom;
    private static int bonusLevel;
    private static int countdown3;
    private static int countdownTarget;
    public static boolean infinite;
    public static boolean demoMode;
    private static int stateCounter;
    private static int level;

    /**
     * Makes saveSlots return without writing and limits saveGame to the header bytes.
     */
    private static boolean saveLocked;
    private static boolean areaFlag;
    private static boolean levelFlag;
    /**
     * May be null; saveGame then stores ten entries of -1.
     */
    private static int[] itemIds;

    private static boolean bonusFlag;

    private static void loadRecords() {
    try {
        byte[] data = readRecord("HUHSOD");
        // With no stored record, charClass and cursorY2 keep their current values.
        if (data == null) return;
        int pos = 13;
        // Walks seven 4-byte words from offset 13 but keeps only word 1 and word 4. pos grows by 4
        // on every pass whether or not the word is used, so charClass comes from bytes 17–20 and
        // cursorY2 from bytes 29–32.
        for (int i = 0; i < 7; i++) {
            switch (i) {
                case 1: {
                    // Masking each byte with 255 stops sign extension, so bytes 0x00 0x00 0x01
                    // 0x2C decode to 300.
                    charClass = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
                    break;
                }
                case 4: {
                    cursorY2 = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
                    break;
                }
            }
            pos += 4;
        }
    } catch (Exception e) {
        // A record shorter than 33 bytes throws and is only logged; charClass may already be set
        // by then.
        errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
    }
}

/**
 * Fields go to fixed offsets that are spread out: bonusValues at 23–90, equipFlags at 106–129,
 * actionQueue at 244–579 and the name at 585–590, which is why the fresh buffer is 591 bytes long.
 */
private static void saveGame() {
    try {
        byte[] data;
        // && binds tighter than ||, so this reads (dataError && abortFlag) || pendingReset. In
        // that case a blank buffer keeps only stage, bonusLevel and bonusCount.
        if ((GameCanvas.dataError) && (GameCanvas.abortFlag) || (GameCanvas.pendingReset)) {
            data = new byte[591];
            data[8] = ((byte) GameCanvas.stage);
            data[173] = ((byte) GameCanvas.bonusLevel);
            data[174] = ((byte) GameCanvas.bonusCount);
        } else {
            // Otherwise earlier contents are reused, so any byte not rewritten below keeps its old
            // value.
            if (GameCanvas.animData != null) {
                data = GameCanvas.animData;
            } else {
                data = GameCanvas.readRecord("HUHS");
            }
        }
        // Header bytes are always written; the full state only while in a playable mode
        data[0] = 21;
        // Byte 5 is never written and stays as it was in the base buffer.
        data[1] = ((byte) GameCanvas.gameMode2);
        data[2] = ((byte) (GameCanvas.soundEnabled?1:0));
        data[3] = ((byte) Settings.selectedOption);
        data[4] = ((byte) (GameCanvas.hasExtraFlag?1:0));
        data[6] = ((byte) (GameCanvas.autoPlay?1:0));
        data[7] = ((byte) (GameCanvas.demoMode?1:0));
        // The header-only path is taken on a reset, while saveLocked is set, or in any mode other
        // than 4, 15 or 25. It also clears abortFlag and pendingReset, so a later call no longer
        // counts as a reset.
        if (((GameCanvas.dataError) && (GameCanvas.abortFlag)) || (GameCanvas.pendingReset) || (GameCanvas.saveLocked) || ((GameCanvas.gameMode != 4) && (GameCanvas.gameMode != 15) && (GameCanvas.gameMode != 25))) {
            GameCanvas.abortFlag = false;
            GameCanvas.pendingReset = false;
            GameCanvas.writeRecord("HUHS", data);
        } else {
            // Single-byte fields keep only the low 8 bits, so a level of 300 would be stored as
            // 44.
            data[8] = ((byte) GameCanvas.stage);
            data[13] = ((byte) GameCanvas.chapterOffset);
            data[242] = ((byte) GameCanvas.activeAction);
            data[243] = ((byte) GameCanvas.actionState);
            data[14] = ((byte) (GameCanvas.levelFlag?1:0));
            data[15] = ((byte) (GameCanvas.areaFlag?1:0));
            data[16] = ((byte) (GameCanvas.cleared?1:0));
            data[17] = ((byte) GameCanvas.level);
            data[18] = ((byte) GameCanvas.currentRoom);
            data[173] = ((byte) GameCanvas.bonusLevel);
            data[174] = ((byte) GameCanvas.bonusCount);
            data[584] = ((byte) GameCanvas.menuDepth);
            data[220] = ((byte) Actor.strength);
            data[221] = ((byte) Actor.agility);
            data[175] = ((byte) (GameCanvas.bonusFlag?1:0));
            data[172] = ((byte) (GameCanvas.optionFlag?1:0));
            // Ints are split big-endian into four bytes: countdown3 = 300 (0x0000012C) gives bytes
            // 154–157 = 0, 0, 1, 44. After the (byte) cast, >> and >>> give the same result.
            data[154] = ((byte) (GameCanvas.countdown3 >> 24));
            data[155] = ((byte) (GameCanvas.countdown3 >>> 16));
            data[156] = ((byte) (GameCanvas.countdown3 >>> 8));
            data[157] = ((byte) GameCanvas.countdown3);
            data[158] = ((byte) (GameCanvas.countdownTarget >> 24));
            data[159] = ((byte) (GameCanvas.countdownTarget >>> 16));
            data[160] = ((byte) (GameCanvas.countdownTarget >>> 8));
            data[161] = ((byte) GameCanvas.countdownTarget);
            data[162] = ((byte) (GameCanvas.infinite?1:0));
            data[163] = ((byte) (GameCanvas.cameraLocked?1:0));
            data[164] = ((byte) (GameCanvas.cameraX2 >> 24));
            data[165] = ((byte) (GameCanvas.cameraX2 >>> 16));
            data[166] = ((byte) (GameCanvas.cameraX2 >>> 8));
            data[167] = ((byte) GameCanvas.cameraX2);
            data[168] = ((byte) (GameCanvas.cameraY2 >> 24));
            data[169] = ((byte) (GameCanvas.cameraY2 >>> 16));
            data[170] = ((byte) (GameCanvas.cameraY2 >>> 8));
            data[171] = ((byte) GameCanvas.cameraY2);
            data[9] = ((byte) (GameCanvas.cameraX >> 24));
            data[10] = ((byte) (GameCanvas.cameraX >>> 16));
            data[11] = ((byte) (GameCanvas.cameraX >>> 8));
            data[12] = ((byte) GameCanvas.cameraX);
            data[150] = ((byte) (GameCanvas.cameraY >> 24));
            data[151] = ((byte) (GameCanvas.cameraY >>> 16));
            data[152] = ((byte) (GameCanvas.cameraY >>> 8));
            data[153] = ((byte) GameCanvas.cameraY);
            data[216] = ((byte) (GameCanvas.bgColor >> 24));
            data[217] = ((byte) (GameCanvas.bgColor >>> 16));
            data[218] = ((byte) (GameCanvas.bgColor >>> 8));
            data[219] = ((byte) GameCanvas.bgColor);
            data[19] = ((byte) (GameCanvas.stateCounter >> 24));
            data[20] = ((byte) (GameCanvas.stateCounter >>> 16));
            data[21] = ((byte) (GameCanvas.stateCounter >>> 8));
            data[22] = ((byte) GameCanvas.stateCounter);
            data[222] = ((byte) (Actor.health >> 24));
            data[223] = ((byte) (Actor.health >>> 16));
            data[224] = ((byte) (Actor.health >>> 8));
            data[225] = ((byte) Actor.health);
            data[234] = ((byte) (Actor.gold >> 24));
            data[235] = ((byte) (Actor.gold >>> 16));
            data[236] = ((byte) (Actor.gold >>> 8));
            data[237] = ((byte) Actor.gold);
            data[238] = ((byte) (Actor.exp >> 24));
            data[239] = ((byte) (Actor.exp >>> 16));
            data[240] = ((byte) (Actor.exp >>> 8));
            data[241] = ((byte) Actor.exp);
            data[580] = ((byte) (Actor.maxExp >> 24));
            data[581] = ((byte) (Actor.maxExp >>> 16));
            data[582] = ((byte) (Actor.maxExp >>> 8));
            data[583] = ((byte) Actor.maxExp);
            // getStat is called once with true and once with false, and both results are kept, in
            // bytes 226–229 and 230–233.
            int statWithFlag = Actor.getStat(true);
            data[226] = ((byte) (statWithFlag >> 24));
            data[227] = ((byte) (statWithFlag >>> 16));
            data[228] = ((byte) (statWithFlag >>> 8));
            data[229] = ((byte) statWithFlag);
            int statWithoutFlag = Actor.getStat(false);
            data[230] = ((byte) (statWithoutFlag >> 24));
            data[231] = ((byte) (statWithoutFlag >>> 16));
            data[232] = ((byte) (statWithoutFlag >>> 8));
            data[233] = ((byte) statWithoutFlag);
            int bonusIndex = 0;
            // 17 ints of 4 bytes each fill bytes 23–90; bonusIndex 16 lands at 87–90.
            while (bonusIndex < 17) {
                data[23 + (bonusIndex * 4)] = ((byte) (GameCanvas.bonusValues[bonusIndex] >> 24));
                data[23 + ((bonusIndex * 4) + 1)] = ((byte) (GameCanvas.bonusValues[bonusIndex] >>> 16));
                data[23 + ((bonusIndex * 4) + 2)] = ((byte) (GameCanvas.bonusValues[bonusIndex] >>> 8));
                data[23 + ((bonusIndex * 4) + 3)] = ((byte) GameCanvas.bonusValues[bonusIndex]);
                bonusIndex++;
            }
            int row = 0;
            while (row < 3) {
                int col = 0;
                while (col < 28) {
                    // Each row holds 28 ints, which is 112 bytes. So actionQueue[1][2] starts at
                    // 244 + 112 + 8 = 364, and the last value ends at byte 579.
                    data[244 + (row * 112 + (col << 2))] = ((byte) (GameCanvas.actionQueue[row][col] >> 24));
                    data[244 + (row * 112 + (col << 2) + 1)] = ((byte) (GameCanvas.actionQueue[row][col] >>> 16));
                    data[244 + (row * 112 + (col << 2) + 2)] = ((byte) (GameCanvas.actionQueue[row][col] >>> 8));
                    data[244 + (row * 112 + (col << 2) + 3)] = ((byte) GameCanvas.actionQueue[row][col]);
                    col++;
                }
                row++;
            }
            int equipIndex = 0;
            // Six ints fill bytes 106–129, and the five NPC ints that follow fill 130–149, just
            // before cameraY at 150.
            while (equipIndex < 6) {
                data[106 + (equipIndex << 2)] = ((byte) (GameCanvas.equipFlags[equipIndex] >> 24));
                data[106 + ((equipIndex << 2) + 1)] = ((byte) (GameCanvas.equipFlags[equipIndex] >>> 16));
                data[106 + ((equipIndex << 2) + 2)] = ((byte) (GameCanvas.equipFlags[equipIndex] >>> 8));
                data[106 + ((equipIndex << 2) + 3)] = ((byte) GameCanvas.equipFlags[equipIndex]);
                equipIndex++;
            }
            int npcIndex = 0;
            while (npcIndex < 5) {
                data[130 + (npcIndex << 2)] = ((byte) (GameCanvas.npcActiveList[npcIndex] >> 24));
                data[130 + ((npcIndex << 2) + 1)] = ((byte) (GameCanvas.npcActiveList[npcIndex] >>> 16));
                data[130 + ((npcIndex << 2) + 2)] = ((byte) (GameCanvas.npcActiveList[npcIndex] >>> 8));
                data[130 + ((npcIndex << 2) + 3)] = ((byte) GameCanvas.npcActiveList[npcIndex]);
                npcIndex++;
            }
            int itemIndex = 0;
            while (itemIndex < 10) {
                // A null itemIds writes 0xFF bytes, so each of the ten stored ints reads back as
                // -1.
                if (GameCanvas.itemIds == null) {
                    data[176 + (itemIndex << 2)] = -1;
                    data[176 + ((itemIndex << 2) + 1)] = -1;
                    data[176 + ((itemIndex << 2) + 2)] = -1;
                    data[176 + ((itemIndex << 2) + 3)] = -1;
                } else {
                    data[176 + (itemIndex << 2)] = ((byte) (GameCanvas.itemIds[itemIndex] >> 24));
                    data[176 + ((itemIndex << 2) + 1)] = ((byte) (GameCanvas.itemIds[itemIndex] >>> 16));
                    data[176 + ((itemIndex << 2) + 2)] = ((byte) (GameCanvas.itemIds[itemIndex] >>> 8));
                    data[176 + ((itemIndex << 2) + 3)] = ((byte) GameCanvas.itemIds[itemIndex]);
                }
                itemIndex++;
            }
            // The name goes into a fixed 6-byte field using the platform default encoding. "Bob"
            // gives three bytes and then three zeros; longer names are cut to their first six
            // bytes.
            byte[] nameBytes = GameCanvas.charName.getBytes();
            new StringBuffer().append("char_name.length: ").append(nameBytes.length);
            int nameIndex = 0;
            while (nameIndex < 6) {
                if (nameIndex < nameBytes.length) {
                    data[nameIndex + 585] = nameBytes[nameIndex];
                } else {
                    data[nameIndex + 585] = 0;
                }
                nameIndex++;
            }
            // An exception anywhere above, such as a source array shorter than its loop count,
            // skips this write, and the stored record stays as it was.
            GameCanvas.writeRecord("HUHS", data);
        }
    } catch (Exception e) {
        GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append(" ").append(e).toString();
    }
}

/**
 * Restores slot positions and values from the record that saveSlots writes, reading fields in
 * exactly the order they were written.
 */
private static void loadSlots() {
    try {
        byte[] data = readRecord("HUHSOD");
        if (data == null) {
            return;
        } else {
            int index = 0;
            int pos = 0;
            while (index < GameCanvas.cellSlots.length) {
                // Null entries are skipped without using any bytes, the same as in saveSlots.
                if (GameCanvas.cellSlots[index] != null) {
                    int storedFlags = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
                    // The stored flags must equal the live slot's flags. On the first mismatch the
                    // method returns, leaving earlier slots restored and every later slot, ball
                    // objects included, untouched.
                    if (GameCanvas.cellSlots[index].flags != storedFlags) {
                        return;
                    } else {
                        pos += 4;
                        GameCanvas.cellSlots[index].x = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                        pos += 4;
                        GameCanvas.cellSlots[index].y = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                        pos += 4;
                        GameCanvas.cellSlots[index].flagSet = (data[pos] == 1);
                        pos += 1;
                        // The number of values read comes from the live statusText length, not
                        // from the record, so a length that changed since saving shifts every
                        // later read.
                        if (GameCanvas.cellSlots[index].statusText != null) {
                            int word = 0;
                            while (word < GameCanvas.cellSlots[index].statusText.length) {
                                GameCanvas.cellSlots[index].statusText[word] = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                                word++;
                                pos += 4;
                            }
                        }
                    }
                }
                index += 1;
            }
            // Ball objects follow all cell slots and have no flagSet byte, so each takes 12 bytes
            // plus 4 per value.
            int ballIndex = 0;
            while (ballIndex < GameCanvas.ballObjects.length) {
                if (GameCanvas.ballObjects[ballIndex] != null) {
                    int storedFlags = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
                    if (GameCanvas.ballObjects[ballIndex].flags != storedFlags) {
                        return;
                    } else {
                        pos += 4;
                        GameCanvas.ballObjects[ballIndex].x = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                        pos += 4;
                        GameCanvas.ballObjects[ballIndex].y = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                        pos += 4;
                        if (GameCanvas.ballObjects[ballIndex].statusText != null) {
                            int word = 0;
                            while (word < GameCanvas.ballObjects[ballIndex].statusText.length) {
                                GameCanvas.ballObjects[ballIndex].statusText[word] = (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255));
                                word++;
                                pos += 4;
                            }
                        }
                    }
                }
                ballIndex += 1;
            }
        }
    } catch (Exception e) {
        // Reading past the end of a short record throws and is only logged; fields assigned before
        // that stay changed.
        GameCanvas.errorLog = new StringBuffer().append(GameCanvas.errorLog).append(" ").append(e).toString();
    }
}

// Each slot is stored as flags, x, y (plus flagSet for cell slots) and its values, big-endian
private static void saveSlots() {
    int word;
    try {
        // While saveLocked is set, nothing is written and the previous slot record stays in place.
        if (saveLocked) return;
        int index = 0;
        int size = 0;
        // The first pass sizes the buffer exactly: 12 bytes for flags, x and y, 1 for flagSet and
        // 4 per value. A cell slot with 3 values needs 25 bytes.
        while (index < GameCanvas.cellSlots.length) {
            if (GameCanvas.cellSlots[index] != null) {
                size += 12;
                ++size;
                if(GameCanvas.cellSlots[index].statusText != null) {
                    size += GameCanvas.cellSlots[index].statusText.length * 4;
                }
            }
            ++index;
        }

        index = 0;
        // Ball objects add 12 bytes plus 4 per value, with no flagSet byte.
        while (index < GameCanvas.ballObjects.length) {
            if(GameCanvas.ballObjects[index] != null) {
                size += 12;
                if(GameCanvas.ballObjects[index].statusText != null) {
                    size += GameCanvas.ballObjects[index].statusText.length * 4;
                }
            }
            ++index;
        }

        // If every entry is null the size is 0, and an empty record is written.
        byte[] data = new byte[size];
        int pos = 0;
        int slot = 0;
        // This writing pass must visit entries in the same order and with the same null checks as
        // the sizing pass, or pos would run past the buffer or leave unwritten zeros at its end.
        while (slot < GameCanvas.cellSlots.length) {
            if(GameCanvas.cellSlots[slot] != null) {
                data[pos] = ((byte)(GameCanvas.cellSlots[slot].flags >> 24));
                data[pos + 1] = ((byte)(GameCanvas.cellSlots[slot].flags >>> 16));
                data[pos + 2] = ((byte)(GameCanvas.cellSlots[slot].flags >>> 8));
                data[pos + 3] = ((byte)GameCanvas.cellSlots[slot].flags);
                pos += 4;
                data[pos] = ((byte)(GameCanvas.cellSlots[slot].x >> 24));
                data[pos + 1] = ((byte)(GameCanvas.cellSlots[slot].x >>> 16));
                data[pos + 2] = ((byte)(GameCanvas.cellSlots[slot].x >>> 8));
                data[pos + 3] = ((byte)GameCanvas.cellSlots[slot].x);
                pos += 4;
                data[pos] = ((byte)(GameCanvas.cellSlots[slot].y >> 24));
                data[pos + 1] = ((byte)(GameCanvas.cellSlots[slot].y >>> 16));
                data[pos + 2] = (byte)(GameCanvas.cellSlots[slot].y >>> 8);
                data[pos + 3] = ((byte)GameCanvas.cellSlots[slot].y);
                pos += 4;
                data[pos] = ((byte)(GameCanvas.cellSlots[slot].flagSet?1:0));
                ++pos;
                word = 0;
                if(GameCanvas.cellSlots[slot].statusText != null) {
                    while (word < GameCanvas.cellSlots[slot].statusText.length) {
                        data[pos] = ((byte)(GameCanvas.cellSlots[slot].statusText[word] >> 24));
                        data[pos + 1] = ((byte)(GameCanvas.cellSlots[slot].statusText[word] >>> 16));
                        data[pos + 2] = ((byte)(GameCanvas.cellSlots[slot].statusText[word] >>> 8));
                        data[pos + 3] = ((byte)GameCanvas.cellSlots[slot].statusText[word]);
                        ++word;
                        pos += 4;
                    }

                    // Every branch advances slot exactly once, so each entry is visited one time.
                    ++slot;
                    continue;
                }

                ++slot;
                continue;
            }

            ++slot;
        }
        slot = 0;
        // Ball objects are written after all cell slots, in the order loadSlots reads them.
        while (slot < GameCanvas.ballObjects.length) {
            if(GameCanvas.ballObjects[slot] != null) {
                data[pos] = ((byte)(GameCanvas.ballObjects[slot].flags >> 24));
                data[pos + 1] = ((byte)(GameCanvas.ballObjects[slot].flags >>> 16));
                data[pos + 2] = ((byte)(GameCanvas.ballObjects[slot].flags >>> 8));
                data[pos + 3] = ((byte)GameCanvas.ballObjects[slot].flags);
                pos += 4;
                data[pos] = ((byte)(GameCanvas.ballObjects[slot].x >> 24));
                data[pos + 1] = ((byte)(GameCanvas.ballObjects[slot].x >>> 16));
                data[pos + 2] = ((byte)(GameCanvas.ballObjects[slot].x >>> 8));
                data[pos + 3] = ((byte)GameCanvas.ballObjects[slot].x);
                pos += 4;
                data[pos] = ((byte)(GameCanvas.ballObjects[slot].y >> 24));
                data[pos + 1] = ((byte)(GameCanvas.ballObjects[slot].y >>> 16));
                data[pos + 2] = ((byte)(GameCanvas.ballObjects[slot].y >>> 8));
                data[pos + 3] = ((byte)GameCanvas.ballObjects[slot].y);
                pos += 4;
                word = 0;
                if(GameCanvas.ballObjects[slot].statusText != null) {
                    while (word < GameCanvas.ballObjects[slot].statusText.length) {
                        data[pos] = ((byte)(GameCanvas.ballObjects[slot].statusText[word] >> 24));
                        data[pos + 1] = ((byte)(GameCanvas.ballObjects[slot].statusText[word] >>> 16));
                        data[pos + 2] = ((byte)(GameCanvas.ballObjects[slot].statusText[word] >>> 8));
                        data[pos + 3] = ((byte)GameCanvas.ballObjects[slot].statusText[word]);
                        ++word;
                        pos += 4;
                    }

                    ++slot;
                    continue;
                }

                ++slot;
                continue;
            }

            ++slot;
        }

        // loadRecords also reads this record and takes its two ints from offsets 17 and 29.
        GameCanvas.writeRecord("HUHSOD", data);
    }
    catch(Exception ex) {
        // The exception text is appended after a space, as in the other methods.
        errorLog = errorLog + " " + ex;
    }
}
}
