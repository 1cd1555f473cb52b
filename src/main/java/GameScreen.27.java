/**
 * Compiles a byte script into a compact code buffer and holds the static state an interpreter uses
 * to run it. A script section is a run of opcodes of 101 or more, ended by the first byte below
 * 101. skipSection makes a sizing pass that counts entries and code bytes. walkInstructions makes
 * the copying pass that fills codeBuffer and the side tables codeOffsets, refCounts, lookupTable,
 * blocks and blockOwners. Opcode 101 opens an entry that owns the opcodes after it, and
 * patchBranchTarget later swaps a stored target value for that entry's index.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

    static int frameCount;
    private static int bottomMenuId;
    private static int backPressed;
    private static boolean[] blockFlags;
    private static int labelMask;
    private static byte[] codeBuffer;
    /**
     * Byte offset in codeBuffer where each opcode-101 entry's copied instructions begin, indexed
     * the same way as the targets array.
     */
    private static int[] codeOffsets;
    /**
     * Number of instructions copied under each entry; every non-101 opcode adds one to the most
     * recent entry's count.
     */
    private static byte[] refCounts;
    /**
     * Each frame packs the script position in the high 32 bits, a timer in bits 16 to 31 and the
     * script id in the low 16 bits; callDepth indexes the top frame, and -1 leaves nothing to pop.
     */
    private static long[] callStack;
    private static int callDepth;
    private static int instrCount;
    private static int codeLength;
    private static int scriptPos;
    private static int currentScriptId;
    private static int delayTimer3;
    /**
     * Eight values per opcode-129 instruction, stored from index jumpCount times 8.
     */
    private static int[] lookupTable;
    private static int blockCount;
    private static CommandRunner[] blocks;
    /**
     * Holds the original first operand of each opcode-154 instruction, because its slot in
     * codeBuffer is overwritten with the block's own index.
     */
    private static int[] blockOwners;
    private static int jumpCount;
    private static boolean loadingFlag;

    /**
     * Clears the counts that skipSection adds to; jumpCount and blockCount are not cleared here.
     */
    private static void resetCounters() {
        instrCount = 0;
        codeLength = 0;
    }

    /**
     * Masking makes the opcode read as 0 to 255 instead of a signed byte.
     */
    static int currentByte() {
        return codeBuffer[scriptPos] & 0xFF;
    }

    /**
     * Sizing pass over one section that adds up what walkInstructions would emit, without writing
     * anything. Each non-101 opcode costs 2 header bytes plus len shorts, so opcode 129 with len 8
     * adds 18 to codeLength and skips 16 payload bytes. Opcode 101 adds no code bytes and only
     * counts one entry.
     */
    private static int skipSection(byte[] scriptData, int pos) {
        int running = 1;
        while (running != 0 && pos < scriptData.length) {
            int op = GameCanvas.readUnsignedByte(scriptData, pos) & 0xFF;
            pos++;
            // Stepping back leaves pos on the terminating byte, so the caller can read it.
            if (op < 101) {
                running = 0;
                pos--;
                continue;
            }
            // Opcode 101 has a two-byte value before its length byte, and its len counts bytes,
            // not shorts.
            if (op == 101) {
                pos += 2;
            }
            int len = GameCanvas.readUnsignedByte(scriptData, pos) & 0xFF;
            pos++;
            switch (op) {
                case 129:
                    jumpCount++;
                    codeLength += (len << 1) + 2;
                    pos += len << 1;
                    break;
                case 154:
                    blockCount++;
                    codeLength += (len << 1) + 2;
                    pos += len << 1;
                    break;
                case 101:
                    instrCount++;
                    pos += len;
                    break;
                default:
                    codeLength += (len << 1) + 2;
                    pos += len << 1;
                    break;
            }
        }

        return pos;
    }

    /**
     * Copying pass over the same layout as skipSection; with emit false it only advances pos to
     * the end of the section. With emit true, the arrays must be large enough for every entry and
     * byte that skipSection counts. The first opcode must be 101, since the other opcodes index
     * refCounts at instrCount - 1.
     */
    private static int walkInstructions(byte[] scriptData, int pos, int[] targets, boolean emit) {
        if (scriptData == null) {
            return pos;
        }

        int running = 1;
        while (running != 0 && pos < scriptData.length) {
            int op = GameCanvas.readUnsignedByte(scriptData, pos) & 0xFF;
            pos++;
            if (op < 101) {
                running = 0;
                pos--;
                continue;
            }

            int value = 0;
            if (op == 101) {
                value = GameCanvas.readUnsignedShort(scriptData, pos) & 0xFFFF;
                if (loadingFlag) {
                    value += 10000;
                }
                pos += 2;
            }

            int len = GameCanvas.readUnsignedByte(scriptData, pos) & 0xFF;
            pos++;
            switch (op) {
                case 101:
                    if (emit) {
                        // targets keeps the entry's raw value so patchBranchTarget can map it to
                        // this index.
                        targets[instrCount] = value;
                        codeOffsets[instrCount] = codeLength;
                        refCounts[instrCount] = 0;
                        instrCount++;
                    }
                    pos += len;
                    break;
                case 129: {
                    int start = 0;
                    if (emit) {
                        refCounts[instrCount - 1]++;
                        start = codeLength;
                        // Copies op, len and the 2 * len payload bytes unchanged, so codeBuffer
                        // keeps the script's instruction layout.
                        codeBuffer[codeLength] = (byte) op;
                        codeLength++;
                        codeBuffer[codeLength] = (byte) len;
                        codeLength++;
                    }

                    for (int i = 0; i < len << 1; i++) {
                        if (emit) {
                            codeBuffer[codeLength] = scriptData[pos];
                            codeLength++;
                        }
                        pos++;
                    }

                    if (emit) {
                        // The eight shorts are read back from the copy, starting just past the op
                        // and len bytes at start + 2.
                        int i = jumpCount << 3;
                        jumpCount++;
                        lookupTable[i] = GameCanvas.readUnsignedShort(codeBuffer, start + 2);
                        lookupTable[i + 1] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 2);
                        lookupTable[i + 2] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 4);
                        lookupTable[i + 3] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 6);
                        lookupTable[i + 4] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 8);
                        lookupTable[i + 5] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 10);
                        lookupTable[i + 6] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 12);
                        lookupTable[i + 7] = GameCanvas.readUnsignedShort(codeBuffer, start + 2 + 14);
                    }
                    break;
                }
                case 154: {
                    int start = 0;
                    if (emit) {
                        refCounts[instrCount - 1]++;
                        start = codeLength;
                        codeBuffer[codeLength] = (byte) op;
                        codeLength++;
                        codeBuffer[codeLength] = (byte) len;
                        codeLength++;
                    }

                    for (int i = 0; i < len << 1; i++) {
                        if (emit) {
                            codeBuffer[codeLength] = scriptData[pos];
                            codeLength++;
                        }
                        pos++;
                    }

                    if (emit) {
                        blocks[blockCount] = new CommandRunner();
                        // After the owner is saved, the copied operand becomes the index into
                        // blocks and blockOwners.
                        blockOwners[blockCount] = GameCanvas.readUnsignedShort(codeBuffer, start + 2);
                        GameCanvas.writeShort(codeBuffer, start + 2, (short) blockCount);
                        blockCount++;
                    }
                    break;
                }
                case 156: {
                    int start = 0;
                    if (emit) {
                        refCounts[instrCount - 1]++;
                        start = codeLength;
                        codeBuffer[codeLength] = (byte) op;
                        codeLength++;
                        codeBuffer[codeLength] = (byte) len;
                        codeLength++;
                    }

                    for (int i = 0; i < len << 1; i++) {
                        if (emit) {
                            codeBuffer[codeLength] = scriptData[pos];
                            codeLength++;
                        }
                        pos++;
                    }

                    if (emit) {
                        // Each operand value sets one bit; a value of 3 sets bit 3, which adds 8
                        // to the mask.
                        labelMask |= 1 << GameCanvas.readUnsignedShort(codeBuffer, start + 2);
                    }
                    break;
                }
                default:
                    if (op >= 102) {
                        if (emit) {
                            refCounts[instrCount - 1]++;
                            codeBuffer[codeLength] = (byte) op;
                            codeLength++;
                            codeBuffer[codeLength] = (byte) len;
                            codeLength++;
                        }

                        for (int i = 0; i < len << 1; i++) {
                            if (emit) {
                                codeBuffer[codeLength] = scriptData[pos];
                                codeLength++;
                            }
                            pos++;
                        }
                    } else {
                        running = 0;
                    }
            }
        }

        return pos;
    }

    /**
     * Replaces the count-th operand of the instruction at start with the index of the matching
     * entry in targets, found by a linear search in which the first match wins. Example: count 1
     * gives at = start + 4. With targets {5, 12, 40} and a stored value of 12 it writes 1, while a
     * value of 7 has no match and writes -1, which reads back as 65535 unsigned.
     */
    private static void patchBranchTarget(int start, int count, int[] targets) {
        int at = start + 2 + (count << 1);
        int value = GameCanvas.readUnsignedShort(codeBuffer, at) & 0xFFFF;

        int i;
        for (i = 0; i < targets.length && value != targets[i]; i++) {
        }

        if (i < targets.length) {
            GameCanvas.writeShort(codeBuffer, at, (short) i);
        } else {
            GameCanvas.writeShort(codeBuffer, at, (short) -1);
        }
    }

    // Pops saved frames (position, timer, script id) until one with a non-zero timer is restored.
    private static void popRange() {
        // Pops nothing when the timer is already non-zero, and ends with callDepth at -1 once
        // every frame is used. Example: frame 0x0000000A00030007 restores position 10, timer 3 and
        // script 7.
        while (callDepth >= 0 && delayTimer3 == 0) {
            scriptPos = (int) (callStack[callDepth] >> 32);
            delayTimer3 = (int) (callStack[callDepth] >> 16 & 65535L);
            currentScriptId = (int) (callStack[callDepth] & 65535L);
            callDepth--;
        }
    }
}
