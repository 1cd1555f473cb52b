/*
 * A J2ME canvas whose static state serves three jobs: checking a board of placed pieces for
 * attacks and a win, matching held keys against two secret sequences, and loading compact script
 * bytes. Script data goes through a sizing walk in skipInstruction, which counts entries, frames,
 * dialogue records and needed bytes, and then through parseInstructions. With stats set, that
 * second walk copies each instruction into scriptBytes and records per-entry start offsets,
 * instruction counts, frame values, enemy nodes and flag bits. linkTarget later turns stored entry
 * ids into entry indices, and popStack restores execution state saved in callStack.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    /**
     * Besides its other uses, the second key sequence in checkCheat can advance only while this
     * equals 6.
     */
    public static int level;

    private static int[][] tileMap;
    private static String[] labels2;
    private static int cursorX;
    private static int blinkTimer;
    private static int waitTimer;
    /**
     * Opcode 156 sets the bit numbered by its first parameter; a parameter of 3 sets value 8.
     */
    private static int bitFlags;
    private static int[][] scoreTable;
    public static final int[] colorPalette;
    private static int cooldownTimer;

    private static int gridSize;
    /**
     * One row per piece: column 0 is its state (0 empty), columns 1 and 2 are its two coordinates.
     */
    private static int[][] blockInfo;

    private static boolean isWon;

    private static int[] cheatCodeOne;
    private static int[] armorCosts;
    private static int cheatIndexOne;
    private static int cheatIndexTwo;
    private static boolean cheatActivated;

    /**
     * Each stored instruction is an opcode byte, a parameter-count byte, then two bytes per
     * parameter.
     */
    private static byte[] scriptBytes;
    /**
     * Offset in scriptBytes where each entry's first instruction is stored.
     */
    private static int[] jumpTargets;
    private static byte[] opCounts;
    /**
     * Each slot packs a script position in the high 32 bits, pending steps in bits 16 to 31 and a
     * script id in the low 16; activeObject indexes the top, -1 when empty.
     */
    private static long[] callStack;
    private static int activeObject;
    private static int entryCount;
    private static int dataSize;
    private static int scriptPos;
    private static int currentScriptId;
    private static int pendingSteps;
    /**
     * Eight values per opcode-129 instruction, so frame n starts at n * 8.
     */
    private static int[] frameData;
    private static int diaCount;
    private static Node[] enemies;
    /**
     * Keeps the first parameter of each opcode-154 instruction, because parseInstructions
     * overwrites it with the record index.
     */
    private static int[] cellAnimIds;
    private static int frameCount;

    public static int bgColor;

    private static int cheatLevel;
    private static String message2;

    private static long deadline;

    private static boolean extendedFlag;

    // Marks every placed piece as safe (1), then as attacked (2) when two share a row, column or diagonal.
    private static void checkQueens() {
        int i;
        for (i = 0; i < gridSize; i++)
            if (blockInfo[i][0] != 0)
                blockInfo[i][0] = 1;
        for (i = 0; i < gridSize - 1; i++) {
            if (blockInfo[i][0] == 0)
                continue;
            int j;
            for (j = i + 1; j < gridSize; j++) {
                boolean b = false;
                if (blockInfo[j][0] != 0) {
                    // Same coordinate, or equal sum or difference, means a shared line; (1,2) and
                    // (3,4) both differ by -1, so both become 2.
                    if (blockInfo[i][1] == blockInfo[j][1] || blockInfo[i][2] == blockInfo[j][2]
                            || blockInfo[j][2] + blockInfo[j][1] == blockInfo[i][2] + blockInfo[i][1]
                            || blockInfo[j][1] - blockInfo[j][2] == blockInfo[i][1] - blockInfo[i][2])
                        b = true;
                    if (b) {
                        blockInfo[j][0] = 2;
                        blockInfo[i][0] = 2;
                    }
                }
            }
        }
        // An empty row is never counted, so a win needs every row filled and unattacked.
        int k = 0;
        for (i = 0; i < gridSize; i++)
            if (blockInfo[i][0] == 1)
                k++;
        if (k == gridSize) {
            isWon = true;
            cooldownTimer = 3000;
        }
    }

    private static boolean checkCheat() {
        // -1 is treated as no key held and leaves both sequence positions unchanged.
        int i = highestHeldBit();
        if (i == cheatCodeOne[cheatIndexOne]) {
            cheatIndexOne++;
            if (cheatIndexOne == cheatCodeOne.length) {
                cheatIndexOne = 0;
                bgColor = 0xffffff;
                cheatLevel = 0;
                message2 = "CHEATER! All Achievements unlocked!";
                return true;
            }
        } else if (i != -1)
            cheatIndexOne = 0;
        // Outside level 6 every held key falls to the else branch and resets this sequence.
        if (i == armorCosts[cheatIndexTwo] && level == 6) {
            cheatIndexTwo++;
            if (cheatIndexTwo == armorCosts.length) {
                cheatIndexTwo = 0;
                cheatActivated = true;
                return true;
            }
        } else if (i != -1) {
            cheatIndexTwo = 0;
        }
        return false;

    }

    private static void resetCounters() {
        entryCount = 0;
        dataSize = 0;
    }

    static int readByte() {
        // Masks to give the unsigned value 0 to 255 at the current script position.
        return scriptBytes[scriptPos] & 0xFF;
    }

    // Walks the instructions only to count entries and the space they need.
    private static int skipInstruction(byte[] data, int offset) {
        boolean en = true;
        while (en == true && offset < data.length) {
            int b = data[offset++] & 255;
            // A byte below 101 ends the block; stepping back leaves it for the caller to read.
            if (b < 101) {
                en = false;
                offset--;
                continue;
            }
            // Opcode 101 carries a two-byte id before its count byte.
            if (b == 101) {
                offset += 2;
            }
            int pcount = data[offset++] & 255;
            switch (b) {
            case 129:
                frameCount++;
                // Stored size is two header bytes plus two per parameter, so 8 parameters need 18
                // bytes.
                dataSize += (pcount << 1) + 2;
                offset += (pcount << 1);
                break;
            case 154:
                diaCount++;
                dataSize += (pcount << 1) + 2;
                offset += (pcount << 1);
                break;
            case 101:
                entryCount++;
                // Entry parameters are single bytes and are skipped, never stored.
                offset += pcount;
                break;
            default:
                dataSize += (pcount << 1) + 2;
                offset += (pcount << 1);
                break;
            }
        }
        return offset;
    }

    /**
     * With stats false the walk only advances offset and writes nothing; null data returns offset
     * unchanged.
     */
    private static int parseInstructions(byte[] data, int offset, int ids[], boolean stats) {
        boolean en = true;
        int extra = 0;
        int defOffset = 0;
        if (data == null)
            return offset;

        while (en == true && offset < data.length) {
            int b = data[offset++] & 255;
            int id = 0;
            if (b < 101) {
                en = false;
                offset--;
            } else {
                if (b == 101) {
                    id = readShortLe(data, offset) & 0xFFFF;
                    // Shifts ids so entries loaded under extendedFlag get separate ids.
                    if (extendedFlag == true)
                        id += 10000;
                    offset += 2;
                }
                int pcount = data[offset++] & 255;
                int savePos = defOffset;
                extra = 0;
                switch (b) {
                case 129:
                    if (stats == true) {
                        // The instruction is counted for the most recent opcode-101 entry, so an
                        // entry must open the block first.
                        opCounts[entryCount - 1]++;
                        savePos = dataSize;
                        scriptBytes[dataSize++] = (byte) b;
                        scriptBytes[dataSize++] = (byte) pcount;
                    }
                    for (int i = 0; i < (pcount << 1); i++) {
                        if (stats == true) {
                            scriptBytes[dataSize++] = data[offset];
                        }
                        offset++;
                    }

                    if (stats == true) {
                        // Reads the first 16 stored parameter bytes as eight values; with
                        // frameCount 2 they fill frameData[16] to [23].
                        extra = frameCount << 3;
                        frameCount++;
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 2);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 4);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 6);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 8);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 10);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 12);
                        frameData[extra++] = readShortLe(scriptBytes, savePos + 2 + 14);
                    }

                    break;
                case 154:
                    if (stats == true) {
                        opCounts[entryCount - 1]++;
                        savePos = dataSize;
                        scriptBytes[dataSize++] = (byte) b;
                        scriptBytes[dataSize++] = (byte) pcount;
                    }
                    for (int i = 0; i < (pcount << 1); i++) {
                        if (stats == true) {
                            scriptBytes[dataSize++] = data[offset];
                        }
                        offset++;
                    }
                    if (stats == true) {
                        enemies[diaCount] = new Node();
                        extra = readShortLe(scriptBytes, savePos + 2);
                        cellAnimIds[diaCount] = extra;
                        // Later readers of this instruction get the record index into enemies and
                        // cellAnimIds, not the original value.
                        writeShortLe(scriptBytes, savePos + 2, (short) diaCount);
                        diaCount++;
                    }

                    break;
                case 101:
                    if (stats == true) {
                        ids[entryCount] = id;
                        // Recorded before the entry's instructions are copied, so it points at the
                        // first of them.
                        jumpTargets[entryCount] = dataSize;
                        opCounts[entryCount] = 0;
                        entryCount++;
                    }
                    offset += pcount;
                    break;
                case 156:
                    if (stats == true) {
                        opCounts[entryCount - 1]++;
                        savePos = dataSize;
                        scriptBytes[dataSize++] = (byte) b;
                        scriptBytes[dataSize++] = (byte) pcount;
                    }
                    for (int i = 0; i < (pcount << 1); i++) {
                        if (stats == true)
                            scriptBytes[dataSize++] = data[offset];
                        offset++;
                    }
                    if (stats == true) {
                        bitFlags |= 1 << readShortLe(scriptBytes, savePos + 2);
                    }
                    break;
                default:
                    if (b >= 102) {
                        if (stats == true) {
                            opCounts[entryCount - 1]++;
                            scriptBytes[dataSize++] = (byte) b;
                            scriptBytes[dataSize++] = (byte) pcount;
                        }
                        for (int i = 0; i < (pcount << 1); i++) {
                            if (stats == true)
                                scriptBytes[dataSize++] = data[offset];
                            offset++;
                        }
                    } else
                        en = false;
                    break;
                }
            }
        }
        return offset;
    }

    // Replaces the entry id stored at the parameter with its index in ids, or -1 when not found.
    private static void linkTarget(int offset, int count, int[] ids) {
        // Skips the two header bytes and count two-byte parameters; count 1 reads the second
        // parameter.
        offset += count << 1;
        offset += 2;
        int id = readShortLe(scriptBytes, offset) & 0xFFFF;

        int i = 0;
        // Linear search, so with duplicate ids the first matching index is used.
        for (i = 0; i < ids.length && id != ids[i]; i++)
            ;
        if (i < ids.length)
            writeShortLe(scriptBytes, offset, (short) i);
        else
            writeShortLe(scriptBytes, offset, (short) -1);
    }

    private static void popStack() {
        // Keeps popping while the restored frame also has no pending steps, stopping when the
        // stack is empty at -1.
        while (activeObject >= 0 && pendingSteps == 0) {
            // Unpacks the fields in the same layout described at callStack.
            scriptPos = (int) (callStack[activeObject] >> 32);
            pendingSteps = (int) ((callStack[activeObject] >> 16) & 0xFFFF);
            currentScriptId = (int) (callStack[activeObject] & 0xFFFF);
            activeObject--;
        }
    }

}
