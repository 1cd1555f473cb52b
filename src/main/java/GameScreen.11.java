/*
 * Loads a saved game record into shared static state, prepares each level's sprite sets and
 * starting progress, and draws text that holds inline icon markup. loadConfig reads the resource
 * into cachedBytes and spreads its fields over GameScreen and Actor statics. setupLevel either
 * picks sprite sets for the current phase or resets progress and grants achievements.
 * drawMarkupText first draws the icons at measured positions, then draws the text once. Since
 * loadConfig writes into existing arrays, counters, laneLookup, equipMask and activeNpcIds must be
 * allocated, and fromSave and autoBattle set, before it runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements GameHandler {
    static int frameState;
    public static int mapOffsetX;
    private static int[] iconFonts;
    private static int[][] tileMap;
    private static int animIndex;
    private static SpriteFont charImageA;
    private static SpriteFont auxSprites;
    private static SpriteFont keyUp;
    private static SpriteFont keyDown;
    private static boolean ready;
    private static int[] gridH = new int[] { 0 };
    /**
     * Holds the raw bytes of the last load, kept even when the record is rejected.
     */
    private static byte[] cachedBytes;
    private static boolean flagK;
    private static boolean flagL;
    public static Sprite[] widgets;
    private static int bonusTimer;
    private static int laneOffset;
    static int laneOrder;
    /**
     * Three rows of 28 ints; each row takes 112 bytes of the record, starting at byte 244.
     */
    static int[][] laneLookup;
    private static String playerName;
    private static boolean flagAs;
    private static int routeWeight;
    private static boolean demoMode2;
    private static boolean fromSave;
    /**
     * Collects the text of every exception that loadConfig catches, each one appended after a
     * space.
     */
    public static String errorLog;
    private static boolean fallbackMode;
    private static boolean fallbackLock;
    public static int routeMaxLength;
    public static boolean cameraFree;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static SpriteFont[] sprites;
    private static int byteEu;
    private static int[] equipMask;
    private static boolean bossPhase;
    private static int byteEw;
    private static int routeStart;
    public static boolean bonusActive2;
    public static boolean bonusPending;
    private static int bonusScore;
    private static int bossHealth;
    public static boolean flagM;
    public static boolean active2;
    private static int fallbackTextId;
    private static int configValue;
    /**
     * Seventeen ints read from bytes 23 to 90; needs at least 17 entries before loadConfig runs.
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
     * Replaced by a new ten-entry array on each full load, or left null when the first stored id
     * is -1.
     */
    private static int[] npcIds;
    private static boolean flagAZ;
    /**
     * Five ints read from bytes 130 to 149, just before achievementBits at 150.
     */
    public static int[] activeNpcIds;

    // Reads the 593-byte save record; multi-byte values are stored big-endian.
    private static void loadConfig() {
          // Any exception, such as one from an unallocated target array, ends the load. Fields
          // already assigned keep their new values, and the exception text goes to errorLog.
          try {
            final String resourceName = "HUHS";
            GameScreen.cachedBytes = GameCanvas.loadResource(resourceName);
            byte[] data = GameScreen.cachedBytes;
            // Only a record of exactly 593 bytes whose first byte is 21 is accepted. Otherwise six
            // flags get defaults, saveSettings writes them, and no other field is touched.
            if (data == null || data.length != 593 || data[0] != 21) {
                GameScreen.fallbackMode = true;
                GameScreen.demoMode2 = false;
                GameScreen.fallbackLock = true;
                GameScreen.flagK = false;
                GameScreen.flagL = false;
                GameScreen.active2 = false;
                GameScreen.saveSettings();
                return;
            }
            // Single-byte fields are signed, so each one ranges from -128 to 127.
            GameScreen.routeWeight = data[1];
            GameScreen.flagK = data[2] == 1;
            // If setMode fails, the failure is logged and the load goes on.
            try {
                Sprite.setMode(data[3]);
            } catch (Exception e) {
                GameScreen.errorLog = GameScreen.errorLog + " " + e;
            }
            GameScreen.flagL = data[4] == 1;
            GameScreen.routeWeight = GameScreen.gridH[0];
            GameScreen.demoMode2 = data[6] == 1;
            GameScreen.active2 = data[7] == 1;
            // When fromSave is false, only autoBattle brings in a few fields: difficulty, phase,
            // route start, bonus timer, flagAs and the name. Every other field keeps its current
            // value.
            if (!GameScreen.fromSave) {
                if (GameScreen.autoBattle) {
                    Actor.difficulty = data[220];
                    GameScreen.phase = data[8];
                    GameScreen.routeStart = data[173];
                    GameScreen.bonusTimer = data[174];
                    GameScreen.flagAs = data[172] == 1;
                    final byte[] name = new byte[8];
                    for (int i = 0; i < name.length; i++)
                        name[i] = data[i + 585];
                    // The name is the eight bytes 585 to 592, decoded with the platform default
                    // charset, so any padding bytes stay in the string.
                    GameScreen.playerName = new String(name);
                }
                return;
            }
            
            GameScreen.phase = data[8];            
            GameScreen.routeStart = data[173];
            GameScreen.defaultOrder = data[13];
            GameScreen.configValue = data[17];
            GameScreen.byteEw = data[18];
            
            GameScreen.bonusCollected = (data[14] == 1);
            GameScreen.autoFire = (data[15] == 1);
            GameScreen.bossPhase = (data[16] == 1);
            GameScreen.bonusTimer = data[174];
            GameScreen.byteEu = data[584];
            GameScreen.flagAs = (data[172] == 1);
            GameScreen.flagAZ = (data[175] == 1);
            

            // Each & 0xFF stops a negative byte from sign-extending over the higher bytes. For
            // example, bytes 00 00 01 2C give 300, and FF FF FF FF give -1.
            GameScreen.chapter = (data[9] & 0xFF) << 24 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 8 | data[12] & 0xFF;
            GameScreen.routeMaxLength = (data[216] & 0xFF) << 24 | (data[217] & 0xFF) << 16 | (data[218] & 0xFF) << 8 | data[219] & 0xFF;
            GameScreen.achievementBits = (data[150] & 0xFF) << 24 | (data[151] & 0xFF) << 16 | (data[152] & 0xFF) << 8 | data[153] & 0xFF;
            GameScreen.fallbackTextId = (data[19] & 0xFF) << 24 | (data[20] & 0xFF) << 16 | (data[21] & 0xFF) << 8 | data[22] & 0xFF;
            GameScreen.bonusScore = (data[154] & 0xFF) << 24 | (data[155] & 0xFF) << 16 | (data[156] & 0xFF) << 8 | data[157] & 0xFF;
            

            // Widget 23 gets animation 67 above 1000 bonus points and 68 for 1 to 1000; at zero or
            // below its animation is left as it was.
            if (GameScreen.widgets != null && GameScreen.widgets[23] != null)   {   
                if (GameScreen.bonusScore > 1000) 
                    GameScreen.widgets[23].setAnimation(67, -1);
                else if (GameScreen.bonusScore > 0)
                    GameScreen.widgets[23].setAnimation(68, -1); 
            }      
           
            GameScreen.bossHealth = (data[158] & 0xFF) << 24 | (data[159] & 0xFF) << 16 | (data[160] & 0xFF) << 8 | data[161] & 0xFF;
            GameScreen.flagM = data[162] == 1;
            
            GameScreen.cameraFree = data[163] == 1;
            GameScreen.cameraTargetX = (data[164] & 0xFF) << 24 | (data[165] & 0xFF) << 16 | (data[166] & 0xFF) << 8 | data[167] & 0xFF;
            GameScreen.cameraTargetY = (data[168] & 0xFF) << 24 | (data[169] & 0xFF) << 16 | (data[170] & 0xFF) << 8 | data[171] & 0xFF;

            // A positive bonus score marks the bonus as both active and pending.
            if (GameScreen.bonusScore > 0) {
                GameScreen.bonusActive2 = true;
                GameScreen.bonusPending = true;
            }            
                        
            Actor.globalTick = data[221];
            Actor.difficulty = data[220];
            // gold and coins start from the same stored value.
            Actor.gold = Actor.coins = (data[222] & 0xFF) << 24 | (data[223] & 0xFF) << 16 | (data[224] & 0xFF) << 8 | data[225] & 0xFF;
            Actor.dialogState = (data[234] & 0xFF) << 24 | (data[235] & 0xFF) << 16 | (data[236] & 0xFF) << 8 | data[237] & 0xFF;
            Actor.activeCount = (data[238] & 0xFF) << 24 | (data[239] & 0xFF) << 16 | (data[240] & 0xFF) << 8 | data[241] & 0xFF;
            Actor.moveCount = (data[580] & 0xFF) << 24 | (data[581] & 0xFF) << 16 | (data[582] & 0xFF) << 8 | data[583] & 0xFF;
            final byte[] name2 = new byte[8];
            for (int j = 0; j < name2.length; j++) {
                name2[j] = data[j + 585];
            }
            GameScreen.playerName = new String(name2);
            // The remaining blocks (bits, counters, lanes, equipment and NPC lists) load only when
            // mapOffsetX is 4 and animIndex is 1; otherwise the load stops here.
            if (GameScreen.mapOffsetX != 4 || GameScreen.animIndex != 1) {
                return;
            }
            // The word at 226 is applied with true and the word at 230 with false.
            Actor.applyBits(
                    (data[226] & 0xFF) << 24 | (data[227] & 0xFF) << 16 | (data[228] & 0xFF) << 8 | data[229] & 0xFF, true);
            Actor.applyBits(
                    (data[230] & 0xFF) << 24 | (data[231] & 0xFF) << 16 | (data[232] & 0xFF) << 8 | data[233] & 0xFF, false);
            for (int j = 0; j < 17; ++j) {
                // Entry j uses bytes 23+4j to 26+4j, so entry 16 ends at byte 90.
                GameScreen.counters[j] = (data[23 + j * 4] & 0xFF) << 24
                        | (data[23 + j * 4 + 1] & 0xFF) << 16 | (data[23 + j * 4 + 2] & 0xFF) << 8
                        | data[23 + j * 4 + 3] & 0xFF;
            }

            GameScreen.laneOrder = data[242];
            GameScreen.laneOffset = data[243];
            for (int j = 0; j < 3; ++j) {
                for (int x = 0; x < 28; ++x) {
                    // Row j starts at 244 + 112j and column x adds 4x. So row 2, column 27 covers
                    // bytes 576 to 579, just before moveCount at 580; the name then ends the
                    // record at byte 592.
                    GameScreen.laneLookup[j][x] = (data[244 + j * 112 + (x << 2)] & 0xFF) << 24
                            | (data[244 + j * 112 + (x << 2) + 1] & 0xFF) << 16
                            | (data[244 + j * 112 + (x << 2) + 2] & 0xFF) << 8
                            | data[244 + j * 112 + (x << 2) + 3] & 0xFF;
                }
            }
            for (int j = 0; j < 6; ++j) {
               // Six ints read from bytes 106 to 129.
               GameScreen.equipMask[j] = (data[106 + (j << 2)] & 0xFF) << 24 | (data[106 + (j << 2) + 1] & 0xFF) << 16 | (data[106 + (j << 2) + 2] & 0xFF) << 8 | data[106 + (j << 2) + 3] & 0xFF; 
            }
            for (int j = 0; j < 5; ++j) {
               GameScreen.activeNpcIds[j] = (data[130 + (j << 2)] & 0xFF) << 24 |  (data[130 + (j << 2) + 1] & 0xFF) << 16 | (data[130 + (j << 2) + 2] & 0xFF) << 8 | data[130 + (j << 2) + 3] & 0xFF;
            }
            GameScreen.npcIds = new int[10];
            for (int j = 0; j < 10; ++j) {
               GameScreen.npcIds[j] = (data[176 + (j << 2)] & 0xFF) << 24 |  (data[176 + (j << 2) + 1] & 0xFF) << 16 | (data[176 + (j << 2) + 2] & 0xFF) << 8 | data[176 + (j << 2) + 3] & 0xFF; 
            }     
            // A first id of -1 leaves npcIds null instead of a ten-entry array, so readers must
            // handle null.
            if (GameScreen.npcIds[0] == -1) GameScreen.npcIds = null;        
            return;
        } catch (Exception e) {
            GameScreen.errorLog = GameScreen.errorLog + " " + e;
        }
    }


    /**
     * The level is phase minus 11, so phase 11 is level 0. With spritesOnly, only sprite sets
     * change. Otherwise chapter, achievementBits and routeMaxLength are cleared and the starting
     * tick and money are set; resetProgress also adds a slot, money and achievements.
     */
    private static void setupLevel(boolean spritesOnly, boolean resetProgress) {
        int level = GameScreen.phase - 11;
        if (spritesOnly) {
            // Levels 0 and 6 have their own sets. Level 1 and every other level use set 0 for all
            // four fonts.
            if (level == 0) {
                GameScreen.charImageA.selectSet(12);
                GameScreen.keyUp.selectSet(1);
                GameScreen.auxSprites.selectSet(11);
                GameScreen.keyDown.selectSet(1);
            } else if (level == 1) {
                GameScreen.charImageA.selectSet(0);
                GameScreen.keyUp.selectSet(0);
                GameScreen.auxSprites.selectSet(0);
                GameScreen.keyDown.selectSet(0);
            } else if (level == 6) {
                GameScreen.charImageA.selectSet(49);
                GameScreen.keyUp.selectSet(0);
                GameScreen.auxSprites.selectSet(47);
                GameScreen.keyDown.selectSet(0);
            } else {
                GameScreen.charImageA.selectSet(0);
                GameScreen.keyUp.selectSet(0);
                GameScreen.auxSprites.selectSet(0);
                GameScreen.keyDown.selectSet(0);
            }
            return;
        }
        GameScreen.chapter = 0;
        GameScreen.achievementBits = 0;
        GameScreen.routeMaxLength = 0;
        // Two ticks per level: phase 14 gives level 3 and a globalTick of 6.
        Actor.globalTick = level << 1;
        Actor.coins = 0;
        Actor.gold = 0;
        if (resetProgress) {
            // Level 0 gives tick 0 and any phase below 11 gives a negative tick; both skip the
            // table read, which would otherwise use index -1 or lower. Tick 6 reads
            // levelXpTable[5].
            if (Actor.globalTick > 0) {
                Actor.gold = Actor.levelXpTable[Actor.globalTick - 1];
                Actor.coins = Actor.levelXpTable[Actor.globalTick - 1];
            }
            Actor.addSlot(0);
            // Achievements 8, 1, 5, 6, 9, 10 and 11 come with any level past 0, or with bossPhase
            // set.
            if (level > 0 || GameScreen.bossPhase) {
                GameScreen.unlockAchievement(8);
                GameScreen.unlockAchievement(1);
                GameScreen.unlockAchievement(5);
                GameScreen.unlockAchievement(6);
                GameScreen.unlockAchievement(9);
                GameScreen.unlockAchievement(10);
                GameScreen.unlockAchievement(11);
            }
            if (level > 0) {
                GameScreen.unlockAchievement(4);
                GameScreen.unlockAchievement(2);
                // Difficulty 0 adds achievements 3 and 0; any other difficulty adds 12 and 7.
                if (Actor.difficulty == 0) {
                    GameScreen.unlockAchievement(3);
                    GameScreen.unlockAchievement(0);
                } else {
                    GameScreen.unlockAchievement(12);
                    GameScreen.unlockAchievement(7);
                }
            }
            // Levels 2 to 5, or level 1 during bossPhase, add the other one of 12 and 3. At level
            // 3 with difficulty 0, this grants 3, 0 and 12 together.
            if ((level > 1 && level < 6) || (level == 1 && GameScreen.bossPhase)) {
                if (Actor.difficulty == 0) {
                    GameScreen.unlockAchievement(12);
                } else {
                    GameScreen.unlockAchievement(3);
                }
            }
        }
    }

    // Draws text that may hold inline icons written as "\[type|unused|id]"; "\^" toggles the highlight.
    private static void drawMarkupText(int index, int align_mode, String s, int x, int y, int anchor) {
        // align_mode selects the font frame before either drawing path runs.
        GameScreen.sprites[index].setFrame(align_mode);     
        int markupPos = s != null ? s.indexOf("\\[") : -1;          
        // This is the width of a space with eight fractional bits. If it is zero or less, or the
        // text holds no markup, the whole string is drawn in one call.
        int space_w = GameScreen.sprites[index].charWidth(' ') << 8; 
        if (markupPos == -1 || space_w <= 0) {
            GameScreen.sprites[index].drawString(GameCanvas.screenGraphics, s, x, y, anchor, true);
            return;
        }
        SpriteFont font = GameScreen.sprites[index];
        Graphics g = GameCanvas.screenGraphics;
        int lineStart = 0;
        int lineHeight = font.getHeight();
        int lineAdvance = font.getLineSpacing() + lineHeight;
        // font.highlight is changed for each line below and is restored from this saved value
        // before the final draw.
        boolean savedHighlight = font.highlight;
        boolean highlight = savedHighlight;
        measureText(font, s);
        int drawY = y;
        int drawX = x;
        // 0x2b covers the Graphics anchors HCENTER, VCENTER, RIGHT and BOTTOM, which are turned
        // into a top-left position using the text size left in SpriteFont.textWidth and
        // textHeight. For example, RIGHT with a width of 60 at x 100 gives a drawX of 40.
        if ((anchor & 0x2b) != 0) {
            if ((anchor & 8) != 0) {
                drawX = x - SpriteFont.textWidth;
            } else if ((anchor & 1) != 0) {
                drawX = x - (SpriteFont.textWidth >> 1);
            }
            if ((anchor & 0x20) != 0) {
                drawY = y - SpriteFont.textHeight;
            } else if ((anchor & 2) != 0) {
                drawY = y - (SpriteFont.textHeight >> 1);
            }
        }
        int lineEnd = s.indexOf('\n');
        if (lineEnd == -1) {
            lineEnd = s.length();
        }
        // Each pass handles one line. For "ab\ncd", the lines are [0,2) and [3,5); then lineStart
        // becomes 6, indexOf returns -1, and lineStart - 1 equals the length, so the loop ends.
        while (lineEnd != -1) {
            String line = s.substring(lineStart, lineEnd);
            int iconPos = line.indexOf("\\[");
            font.highlight = highlight;
            // The scan steps over each backslash pair and flips highlight on "\^", so the state at
            // the end of one line becomes font.highlight for the next line.
            for (int k = 0; k < line.length(); k++) {
                if (line.charAt(k) == '\\') {
                    k++;
                    if (line.charAt(k) == '^') {
                        highlight = !highlight;
                    }
                }
            }
            // The line is searched again after each replacement, so every markup is found after
            // the earlier ones have turned into spaces.
            for (; iconPos != -1; iconPos = line.indexOf("\\[")) {
                int sep1 = line.indexOf('|', iconPos + 2);
                int sep2 = line.indexOf('|', sep1 + 1);
                int close = line.indexOf(']', sep2 + 1);
                // Markup "\[2|0|7]" gives icon type 2, which picks the font through iconFonts, and
                // id 7, which findFrame looks up.
                int iconType = Integer.parseInt(line.substring(iconPos + 2, sep1));
                Integer.parseInt(line.substring(sep1 + 1, sep2));
                int iconId = Integer.parseInt(line.substring(sep2 + 1, close));
                SpriteFont iconFont = GameScreen.sprites[GameScreen.iconFonts[iconType]];
                int frame = iconFont.findFrame(iconId, 0);
                int iconWidth = iconFont.frameWidth(frame) << 8;
                // number of spaces that cover the icon's width
                int padCount = GameCanvas.fixedToInt(GameCanvas.fixedDiv(iconWidth, space_w));
                // Measuring the text before the markup, with earlier icons already turned into
                // spaces, gives the icon's left edge. Adding half the icon's width centres it
                // there, and it is also centred vertically on the line.
                font.measure(line.substring(0, iconPos), null);
                int iconX = drawX + SpriteFont.textWidth + GameCanvas.fixedToInt(iconWidth >> 1);
                iconFont.drawFrame(g, frame, iconX, drawY + (lineHeight >> 1), 0, 0, 0);
                // The first pass cuts out the markup and leaves one space; moving close to iconPos
                // - 1 makes each later pass insert one more space. With padCount 2, "ab\[1|0|5]cd"
                // becomes "ab  cd".
                for (int k = 0; k < padCount; k++) {
                    line = line.substring(0, iconPos + k) + ' ' + line.substring(close + 1 + k);
                    close = iconPos - 1;
                }
            }
            lineStart = lineEnd + 1;
            if ((lineEnd = s.indexOf('\n', lineStart)) == -1 && lineStart - 1 != s.length()) {
                lineEnd = s.length();
            }
            // Only drawY advances here; no text is drawn inside this loop.
            drawY += lineAdvance;
        }
        font.highlight = savedHighlight;
        // The text is drawn once, from the original x, y and anchor, as stripIcons returns it for
        // s, after font.highlight is restored.
        font.drawString(g, stripIcons(font, s), x, y, anchor, true);
    }

}
