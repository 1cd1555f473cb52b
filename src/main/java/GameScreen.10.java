/**
 * Saves and restores game state in two records through GameCanvas.readRecord and writeRecord.
 * saveSettings fills a fixed-layout settings record, putting flags, counters, tables and the
 * player name at fixed byte offsets. serializeRecords writes a variable-length record with the
 * action code, position and parameters of each non-null entry of minigameCache, then of actors2,
 * and loadRecords reads them back in the same order. Every int is stored big-endian in four bytes.
 * Each method catches any exception, appends it to errorLog and returns normally.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

    static int frameCount;
    public static int mapOffsetX;
    private static boolean blinkDisabled = false;
    private static int[][] tileMap;
    private static int[][] choiceGrid;
    private static int[][] effectTable;
    /**
     * When non-null, saveSettings writes into this array in place instead of reading the stored
     * settings record.
     */
    private static byte[] cachedBytes;
    private static boolean headerFlag;
    private static boolean headerToggle;
    public static int cameraShakeX;
    public static int cameraShakeY;
    private static int bonusTimer;
    /**
     * Saved after every minigameCache entry in the variable-length record, using the same layout
     * but without the flag byte.
     */
    private static Actor[] actors2;
    /**
     * Saved first in the variable-length record; each non-null entry also carries a one-byte
     * activated flag.
     */
    private static Actor[] minigameCache;
    private static int windowDepth;
    static int activeWindow;
    /**
     * Three rows of 28 ints, saved as a 336-byte block starting at offset 244 of the settings
     * record.
     */
    static int[][] choiceTable2;
    private static String playerName;
    private static boolean eventFlag;
    private static int bankId;
    private static boolean demoMode2;
    /**
     * Collects caught exceptions, each appended after a space, so a failed save or load shows up
     * here rather than being thrown.
     */
    public static String errorLog;
    private static boolean fallbackMode;
    /**
     * Together with fallbackMode, makes the next saveSettings start from a fresh buffer;
     * saveSettings clears it after that one write.
     */
    private static boolean fallbackLock;
    /**
     * Forces the fresh-buffer path on the next saveSettings, which then clears it.
     */
    private static boolean resetRequested;
    public static int cheatColor;
    public static boolean cameraFree;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int saveSlot;
    /**
     * Six ints saved at offsets 106 to 129.
     */
    private static int[] equipMask;

    private static boolean bossPhase;
    private static int stageId;
    private static int progressLevel;
    private static int bonusScore;
    private static int bossHealth;
    public static boolean markerSet;
    public static boolean active2;
    private static int fallbackTextId;
    private static int activeTime;
    /**
     * Saveds its first 17 ints at offsets 23 to 90.
     */
    public static int[] counters;
    private static int achievementBits;
    public static int chapter;
    public static int phase;
    public static int defaultOrder;
    private static boolean autoBattle;
    private static boolean autoFire;
    private static boolean bonusCollected;
    /**
     * May be null; saveSettings then writes all ten slots as 0xFF bytes, which read back as -1.
     */
    private static int[] npcIds;
    private static boolean finishedFlag;
    /**
     * Five ints saved at offsets 130 to 149.
     */
    public static int[] activeNpcIds;

    /**
     * Uses two passes: first it sums the exact byte count, then it fills a buffer of that size in
     * the same order.
     */
    private static void serializeRecords() {
        try {
            // In auto-battle the method writes nothing, so the previously stored record stays as
            // it was.
            if (autoBattle) {
                return;
            }
            // A minigameCache entry costs 12 bytes for actionCode, y and x, 1 flag byte and 4 per
            // param. An entry with 2 params takes 12 + 1 + 8 = 21 bytes.
            int size = 0;
            for (int i = 0; i < minigameCache.length; i++) {
                if (minigameCache[i] != null) {
                    size += 12;
                    size++;
                    if (minigameCache[i].params != null) {
                        size += minigameCache[i].params.length << 2;
                    }
                }
            }
            // actors2 entries have no flag byte: 12 bytes plus 4 per param.
            for (int i = 0; i < actors2.length; i++) {
                if (actors2[i] != null) {
                    size += 12;
                    if (actors2[i].params != null) {
                        size += actors2[i].params.length << 2;
                    }
                }
            }
            // The sizing loops must match the fill loops exactly; any extra byte written would
            // overrun this array, and the exception would be caught with nothing saved.
            byte[] data = new byte[size];
            int pos = 0;
            for (int j = 0; j < minigameCache.length; j++) {
                if (minigameCache[j] != null) {
                    // High byte first, so actionCode 0x00000102 is written as 0, 0, 1, 2. The
                    // order actionCode, y, x is the order loadRecords reads back.
                    data[pos] = (byte) (minigameCache[j].actionCode >> 24);
                    data[pos + 1] = (byte) (minigameCache[j].actionCode >>> 16);
                    data[pos + 2] = (byte) (minigameCache[j].actionCode >>> 8);
                    data[pos + 3] = (byte) minigameCache[j].actionCode;
                    pos += 4;
                    data[pos] = (byte) (minigameCache[j].y >> 24);
                    data[pos + 1] = (byte) (minigameCache[j].y >>> 16);
                    data[pos + 2] = (byte) (minigameCache[j].y >>> 8);
                    data[pos + 3] = (byte) minigameCache[j].y;
                    pos += 4;
                    data[pos] = (byte) (minigameCache[j].x >> 24);
                    data[pos + 1] = (byte) (minigameCache[j].x >>> 16);
                    data[pos + 2] = (byte) (minigameCache[j].x >>> 8);
                    data[pos + 3] = (byte) minigameCache[j].x;
                    pos += 4;
                    // Written as exactly 1 or 0; loadRecords treats only 1 as true.
                    data[pos] = (byte) (minigameCache[j].activated ? 1 : 0);
                    pos++;
                    if (minigameCache[j].params != null) {
                        int k = 0;
                        while (k < minigameCache[j].params.length) {
                            data[pos] = (byte) (minigameCache[j].params[k] >> 24);
                            data[pos + 1] = (byte) (minigameCache[j].params[k] >>> 16);
                            data[pos + 2] = (byte) (minigameCache[j].params[k] >>> 8);
                            data[pos + 3] = (byte) minigameCache[j].params[k];
                            k++;
                            pos += 4;
                        }
                    }
                }
            }
            // actors2 data starts right after the last minigameCache entry, with no separator or
            // count.
            for (int j = 0; j < actors2.length; j++) {
                if (actors2[j] != null) {
                    data[pos] = (byte) (actors2[j].actionCode >> 24);
                    data[pos + 1] = (byte) (actors2[j].actionCode >>> 16);
                    data[pos + 2] = (byte) (actors2[j].actionCode >>> 8);
                    data[pos + 3] = (byte) actors2[j].actionCode;
                    pos += 4;
                    data[pos] = (byte) (actors2[j].y >> 24);
                    data[pos + 1] = (byte) (actors2[j].y >>> 16);
                    data[pos + 2] = (byte) (actors2[j].y >>> 8);
                    data[pos + 3] = (byte) actors2[j].y;
                    pos += 4;
                    data[pos] = (byte) (actors2[j].x >> 24);
                    data[pos + 1] = (byte) (actors2[j].x >>> 16);
                    data[pos + 2] = (byte) (actors2[j].x >>> 8);
                    data[pos + 3] = (byte) actors2[j].x;
                    pos += 4;
                    if (actors2[j].params != null) {
                        int k = 0;
                        while (k < actors2[j].params.length) {
                            data[pos] = (byte) (actors2[j].params[k] >> 24);
                            data[pos + 1] = (byte) (actors2[j].params[k] >>> 16);
                            data[pos + 2] = (byte) (actors2[j].params[k] >>> 8);
                            data[pos + 3] = (byte) actors2[j].params[k];
                            k++;
                            pos += 4;
                        }
                    }
                }
            }
            // The whole buffer is written as one record, replacing what was stored before.
            GameCanvas.writeRecord("HUHSOD", data);
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    /**
     * Bytes 0 to 7 are written on every path. The rest of the record is refreshed only when no
     * reset is pending, autoBattle is off and mapOffsetX is 4, 15 or 25; otherwise the stored
     * values beyond the header are kept.
     */
    private static void saveSettings() {
        try {
            byte[] data;
            // The fresh buffer is zero-filled at 593 bytes, which ends exactly where the 8 name
            // bytes at 585 to 592 end.
            if (fallbackMode && fallbackLock || resetRequested) {
                // start a fresh record, keeping only a few values
                (data = new byte[593])[8] = (byte) phase;
                data[173] = (byte) progressLevel;
                data[174] = (byte) bonusTimer;
            } else if (cachedBytes != null) {
                data = cachedBytes;
            } else {
                data = GameCanvas.readRecord("HUHS");
            }
            // Byte 0 is always set to 21 and byte 5 is never touched here.
            data[0] = 21;
            data[1] = (byte) bankId;
            data[2] = (byte) (headerFlag ? 1 : 0);
            data[3] = (byte) Sprite.kind;
            data[4] = (byte) (headerToggle ? 1 : 0);
            data[6] = (byte) (demoMode2 ? 1 : 0);
            data[7] = (byte) (active2 ? 1 : 0);
            // Early write: this saves only the header (plus the three carried values in the fresh
            // case). Clearing the lock and reset flags here means the next call takes the full
            // path unless they are set again.
            if (fallbackMode && fallbackLock || resetRequested || autoBattle || mapOffsetX != 4 && mapOffsetX != 15 && mapOffsetX != 25) {
                fallbackLock = false;
                resetRequested = false;
                GameCanvas.writeRecord("HUHS", data);
                return;
            }
            // Single-byte fields keep only their low 8 bits, so a stageId of 300 is stored as 44.
            // Offsets are not written in address order, and bytes 91 to 105 are never written.
            data[8] = (byte) phase;
            data[13] = (byte) defaultOrder;
            data[242] = (byte) activeWindow;
            data[243] = (byte) windowDepth;
            data[14] = (byte) (bonusCollected ? 1 : 0);
            data[15] = (byte) (autoFire ? 1 : 0);
            data[16] = (byte) (bossPhase ? 1 : 0);
            data[17] = (byte) activeTime;
            data[18] = (byte) stageId;
            data[173] = (byte) progressLevel;
            data[174] = (byte) bonusTimer;
            data[584] = (byte) saveSlot;
            data[220] = (byte) Actor.difficulty;
            data[221] = (byte) Actor.globalTick;
            data[175] = (byte) (finishedFlag ? 1 : 0);
            data[172] = (byte) (eventFlag ? 1 : 0);
            // bonusScore goes to 154 to 157 and bossHealth to 158 to 161; the camera flags and
            // targets follow at 162 to 171.
            data[154] = (byte) (bonusScore >> 24);
            data[155] = (byte) (bonusScore >>> 16);
            data[156] = (byte) (bonusScore >>> 8);
            data[157] = (byte) bonusScore;
            data[158] = (byte) (bossHealth >> 24);
            data[159] = (byte) (bossHealth >>> 16);
            data[160] = (byte) (bossHealth >>> 8);
            data[161] = (byte) bossHealth;
            data[162] = (byte) (markerSet ? 1 : 0);
            data[163] = (byte) (cameraFree ? 1 : 0);
            data[164] = (byte) (cameraTargetX >> 24);
            data[165] = (byte) (cameraTargetX >>> 16);
            data[166] = (byte) (cameraTargetX >>> 8);
            data[167] = (byte) cameraTargetX;
            data[168] = (byte) (cameraTargetY >> 24);
            data[169] = (byte) (cameraTargetY >>> 16);
            data[170] = (byte) (cameraTargetY >>> 8);
            data[171] = (byte) cameraTargetY;
            // chapter sits at 9 to 12, between phase at 8 and defaultOrder at 13.
            data[9] = (byte) (chapter >> 24);
            data[10] = (byte) (chapter >>> 16);
            data[11] = (byte) (chapter >>> 8);
            data[12] = (byte) chapter;
            data[150] = (byte) (achievementBits >> 24);
            data[151] = (byte) (achievementBits >>> 16);
            data[152] = (byte) (achievementBits >>> 8);
            data[153] = (byte) achievementBits;
            data[216] = (byte) (cheatColor >> 24);
            data[217] = (byte) (cheatColor >>> 16);
            data[218] = (byte) (cheatColor >>> 8);
            data[219] = (byte) cheatColor;
            data[19] = (byte) (fallbackTextId >> 24);
            data[20] = (byte) (fallbackTextId >>> 16);
            data[21] = (byte) (fallbackTextId >>> 8);
            data[22] = (byte) fallbackTextId;
            // The values from Actor fill 220 to 241, except moveCount, which goes to 580 to 583
            // after the choice table.
            data[222] = (byte) (Actor.gold >> 24);
            data[223] = (byte) (Actor.gold >>> 16);
            data[224] = (byte) (Actor.gold >>> 8);
            data[225] = (byte) Actor.gold;
            data[234] = (byte) (Actor.dialogState >> 24);
            data[235] = (byte) (Actor.dialogState >>> 16);
            data[236] = (byte) (Actor.dialogState >>> 8);
            data[237] = (byte) Actor.dialogState;
            data[238] = (byte) (Actor.coins >> 24);
            data[239] = (byte) (Actor.coins >>> 16);
            data[240] = (byte) (Actor.coins >>> 8);
            data[241] = (byte) Actor.coins;
            data[580] = (byte) (Actor.moveCount >> 24);
            data[581] = (byte) (Actor.moveCount >>> 16);
            data[582] = (byte) (Actor.moveCount >>> 8);
            data[583] = (byte) Actor.moveCount;
            // buildMask is called once with true and once with false; the two results go to 226 to
            // 229 and 230 to 233.
            int maskOn = Actor.buildMask(true);
            data[226] = (byte) (maskOn >> 24);
            data[227] = (byte) (maskOn >>> 16);
            data[228] = (byte) (maskOn >>> 8);
            data[229] = (byte) maskOn;
            int maskOff = Actor.buildMask(false);
            data[230] = (byte) (maskOff >> 24);
            data[231] = (byte) (maskOff >>> 16);
            data[232] = (byte) (maskOff >>> 8);
            data[233] = (byte) maskOff;
            // Counter j starts at 23 + 4j, so counter 16 occupies 87 to 90.
            for (int j = 0; j < 17; j++) {
                data[23 + j * 4] = (byte) (counters[j] >> 24);
                data[23 + j * 4 + 1] = (byte) (counters[j] >>> 16);
                data[23 + j * 4 + 2] = (byte) (counters[j] >>> 8);
                data[23 + j * 4 + 3] = (byte) counters[j];
            }
            // Each row takes 28 × 4 = 112 bytes, so entry [1][3] starts at 244 + 112 + 12 = 368.
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 28; k++) {
                    data[244 + j * 112 + (k << 2)] = (byte) (choiceTable2[j][k] >> 24);
                    data[244 + j * 112 + (k << 2) + 1] = (byte) (choiceTable2[j][k] >>> 16);
                    data[244 + j * 112 + (k << 2) + 2] = (byte) (choiceTable2[j][k] >>> 8);
                    data[244 + j * 112 + (k << 2) + 3] = (byte) choiceTable2[j][k];
                }
            }
            for (int j = 0; j < 6; j++) {
                data[106 + (j << 2)] = (byte) (equipMask[j] >> 24);
                data[106 + (j << 2) + 1] = (byte) (equipMask[j] >>> 16);
                data[106 + (j << 2) + 2] = (byte) (equipMask[j] >>> 8);
                data[106 + (j << 2) + 3] = (byte) equipMask[j];
            }
            for (int j = 0; j < 5; j++) {
                data[130 + (j << 2)] = (byte) (activeNpcIds[j] >> 24);
                data[130 + (j << 2) + 1] = (byte) (activeNpcIds[j] >>> 16);
                data[130 + (j << 2) + 2] = (byte) (activeNpcIds[j] >>> 8);
                data[130 + (j << 2) + 3] = (byte) activeNpcIds[j];
            }
            for (int j = 0; j < 10; j++) {
                if (npcIds == null) {
                    data[176 + (j << 2)] = -1;
                    data[176 + (j << 2) + 1] = -1;
                    data[176 + (j << 2) + 2] = -1;
                    data[176 + (j << 2) + 3] = -1;
                } else {
                    data[176 + (j << 2)] = (byte) (npcIds[j] >> 24);
                    data[176 + (j << 2) + 1] = (byte) (npcIds[j] >>> 16);
                    data[176 + (j << 2) + 2] = (byte) (npcIds[j] >>> 8);
                    data[176 + (j << 2) + 3] = (byte) npcIds[j];
                }
            }
            // getBytes uses the platform default encoding. Only the first 8 bytes are kept,
            // shorter names are zero-padded, and a multi-byte character may be split at the cut.
            byte[] nameBytes = playerName.getBytes();
            new StringBuffer().append("char_name.length: ").append(nameBytes.length);
            for (int j = 0; j < 8; j++) {
                if (j < nameBytes.length) {
                    data[j + 585] = nameBytes[j];
                } else {
                    data[j + 585] = 0;
                }
            }
            // Full write of the updated buffer; the fallbackLock and resetRequested flags are left
            // untouched on this path.
            GameCanvas.writeRecord("HUHS", data);
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    /**
     * Reads the variable-length record and steps through seven 4-byte words starting at offset 13.
     * It keeps only word 1 (bytes 17 to 20) as cameraShakeX and word 4 (bytes 29 to 32) as
     * cameraShakeY.
     */
    private static void loadCounters() {
        try {
            byte[] data;
            // With no stored record, both shake values keep their current values.
            if ((data = GameCanvas.readRecord("HUHSOD")) == null) {
                return;
            }
            int offset = 13;
            int i = 0;
            while (i < 7) {
                if (i == 1) {
                    // Each byte is masked with 0xff so negative bytes do not sign-extend; bytes FF
                    // FF FF FE give -2. A record shorter than 33 bytes throws after cameraShakeX
                    // may already be set.
                    cameraShakeX = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                }
                if (i == 4) {
                    cameraShakeY = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                }
                i++;
                offset += 4;
            }
            return;
        } catch (Exception e) {
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }

    /**
     * Reads the variable-length record in exactly the order serializeRecords wrote it, so the same
     * slots must be non-null and params must have the same lengths as when it was saved.
     */
    private static void loadRecords() {
        try {
            byte[] data;
            if ((data = GameCanvas.readRecord("HUHSOD")) == null) {
                return;
            }
            int offset = 0;
            for (int i = 0; i < minigameCache.length; i++) {
                if (minigameCache[i] != null) {
                    // A stored actionCode that differs from the current entry's stops the load at
                    // once. Entries restored before it keep their new values and later ones stay
                    // unchanged.
                    if (minigameCache[i].actionCode != ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff)) {
                        return;
                    }
                    offset += 4;
                    minigameCache[i].y = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                    offset += 4;
                    minigameCache[i].x = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                    offset += 4;
                    // Only the value 1 restores true; any other byte gives false.
                    minigameCache[i].activated = data[offset] == 1;
                    offset++;
                    // The number of params read comes from the current array, not from the record,
                    // so a length change shifts every later offset.
                    if (minigameCache[i].params != null) {
                        int k = 0;
                        while (k < minigameCache[i].params.length) {
                            minigameCache[i].params[k] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                                    | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
                            k++;
                            offset += 4;
                        }
                    }
                }
            }
            // The actors2 data begins where the last minigameCache entry ended, and each entry is
            // checked by actionCode in the same way.
            for (int i = 0; i < actors2.length; i++) {
                if (actors2[i] != null) {
                    if (actors2[i].actionCode != ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff)) {
                        return;
                    }
                    offset += 4;
                    actors2[i].y = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                    offset += 4;
                    actors2[i].x = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                            | data[offset + 3] & 0xff;
                    offset += 4;
                    if (actors2[i].params != null) {
                        int k = 0;
                        while (k < actors2[i].params.length) {
                            actors2[i].params[k] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                                    | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
                            k++;
                            offset += 4;
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            // A record shorter than the current arrays need throws here, leaving a partial restore
            // and the exception appended to errorLog.
            errorLog = new StringBuffer().append(errorLog).append(" ").append(e).toString();
            return;
        }
    }
}
