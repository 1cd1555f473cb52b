/**
 * Holds all game-screen state in static fields and drives the load, link and draw steps that use
 * it. Sprites are built with chosen frames, and the sound channels are filled from packs. Map
 * scripts are read in two passes: the first counts the records of the current map and the second
 * builds actors into arrays of exactly that size. linkScripts then appends the secondary script's
 * actors, patches branch operands through commandTable and frees the tables, so it must follow
 * loadScripts. The rest draws the top and bottom menu labels and keeps a scrollable item list with
 * a cursor and flag bits.
 */
public final class GameScreen extends GameCanvas implements ColorMasks
{
    static int frameCount;
    static int clipY;
    private static int[][] answerFlags = null;
    private static int[][] frameTable = null;
    private static int[][] backZones = null;
    private static int[][] applyTheme = null;
    public static int stage;
    static int clipWidth;
    /**
     * Indexed by stage in initListView to pick the sound played when a list opens, so stage must
     * stay within 0 to 25.
     */
    private static int[] menuOffsets = {0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
    private static byte[] scriptBytesB;
    private static byte[] scriptBytesA;
    private static int lastBackIndex;
    private static int bottomMenuId;
    private static boolean menuHighlight;
    private static int backPressed;
    private static int leftScroll;
    private static int[] bonusCounts;
    private static int[] activeItems;
    private static int[] itemFlags;
    private static int[] equippedSlots;
    private static int alternateCount;
    private static int cursor;
    private static int cursorBase;
    private static int lastState;
    private static int listHeight;
    private static int visibleCount;
    private static int listFrame;
    public static SoundChannel[] widgets;
    private static boolean[] blockFlags;
    private static byte[] codeBuffer;
    private static int[] jumpTargets;
    private static int[] slotSizes;
    private static int[] codeOffsets;
    private static byte[] refCounts;
    /**
     * Reset to a ten-entry stack by loadScripts, with callDepth set to -1 to mark it empty.
     */
    private static long[] callStack;
    private static int callDepth;
    private static int instrCount;
    private static int codeLength;
    private static int[] lookupTable;
    private static Actor[] actors2;
    private static Actor[] minigameCache;
    private static int blockCount;
    private static ScriptBlock[] blocks;
    private static int[] blockOwners;
    static Actor[] enemyActors;
    static int rootSceneIndex;
    static Actor player;
    /**
     * Three id rows: row 0 for the codeCountA actor group, row 1 for the codeCountB group, and row
     * 2 filled by walkInstructions; linkScripts uses them to patch operands and then sets them to
     * null.
     */
    private static int[][] commandTable;
    /**
     * Starts at 1 in every counting pass because slot 0 of minigameCache and commandTable[0] is
     * kept for the player.
     */
    private static int codeCountA;
    private static int sceneCount;
    private static int codeCountB;
    private static int jumpCount;
    static boolean fadeDone;
    private static int bankId;
    private static boolean fromSave;
    public static String errorLog;
    public static Sprite[] sprites;
    public static int[][] cellStats;
    private static int[] equipMask;
    private static int[][] ambienceTable;
    private static boolean bossPhase;
    private static int ambienceRow;
    private static int highlightIndex;
    private static int dialogSlot;
    public static int subState;
    private static int bonusY;
    public static int phase;
    public static int defaultOrder;
    private static int startMarker;
    public static int selectedItem;
    private static boolean loadingFlag;
    private static int currentMapId;
    private static boolean bonusCollected;
    private static String[] pathTable;
    private static String[] itemNames;

    private static Sprite loadSprite(final int spriteId, final int unused1, final boolean unused2, final boolean unused3, final boolean unused4) {
        // Every argument is ignored: bits 1 selects only frame 0, and flag3 true makes the sprite
        // buffered.
        return buildSprite(spriteId, 1, 0, 0, true, true, true);
    }

    public static Sprite createSprite(final int spriteId, final int bits, final boolean flag1, final boolean flag2) {
        return buildSprite(spriteId, bits, 0, 0, flag1, flag2, false);
    }

    private static Sprite buildSprite(final int spriteId, final int bits, final int mode, final int modeArg, boolean flag1, final boolean flag2, final boolean flag3) {
        // While fadeDone is set no frame is prepared and finish is never called, whatever the
        // caller asked for.
        if (fadeDone) {
            flag1 = false;
        }
        final Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.readEntry(spriteId), 0);
        if (flag3) {
            sprite.setBuffered(true);
        }
        // Every set bit of "bits" selects one frame
        for (int bit = 0; bits >> bit != 0; ++bit) {
            if ((bits >> bit & 0x1) != 0x0) {
                // Mode 1 passes modeArg to each selected frame and mode 2 clears it; any other
                // mode only prepares the frame.
                if (mode != 0) {
                    if (mode == 1) {
                        sprite.setFrameParam(bit, modeArg);
                    }
                    else if (mode == 2) {
                        sprite.clearFrame(bit);
                    }
                }
                if (flag1) {
                    sprite.prepareFrame(bit, 0, -1, -1);
                }
            }
        }
        // finish runs only after frames were prepared, and only when flag2 asks for it.
        if (flag1 && flag2) {
            sprite.finish(true);
        }
        return sprite;
    }

    private static void loadAssets() {
        try {
            GameCanvas.openPack("/0");
            // Thirty-one channels are allocated, and only those not yet loaded are read from pack
            // "/5", so a repeat call skips loaded ones.
            SoundChannel.allocate(31);
            SoundChannel.setVolume(100);
            for (int index = 0; index < 31; ++index) {
                if (!SoundChannel.isLoaded(index)) {
                    SoundChannel.load("/5", index, true);
                }
            }
        }
        catch (Exception ex) {
            // Failures do not stop start-up; they are appended to errorLog, and a null errorLog
            // becomes the text "null" at the front.
            errorLog = new StringBuffer().append(errorLog).append(" ").append(ex).toString();
        }
    }

    private static void loadScripts() {
        // -2 marks no map as current until the first op 21 record sets one.
        currentMapId = -2;
        GameCanvas.closeArchive();
        GameCanvas.openArchive(pathTable[phase]);
        final byte[] bytes = scriptBytesA = GameCanvas.readEntry(0);
        int pos = 0;
        // blockCount, jumpCount, instrCount and codeLength are only reset in this method, so the
        // sizes used to allocate depend on what resetCounters and the walkInstructions calls leave
        // in them.
        resetCounters();
        blockCount = 0;
        codeCountA = 1;
        sceneCount = 0;
        codeCountB = 0;
        jumpCount = 0;
        // First pass: count the records that belong to the current map
        while (pos < bytes.length) {
            // Plain records are one opcode byte, three shorts, a count short and that many shorts;
            // ops 1, 21 and 101 have their own layouts.
            final int op = GameCanvas.readByte(bytes, pos) & 0xFF;
            ++pos;
            if (op == 1) {
                // The start marker follows eight skipped bytes; the first one seen becomes
                // defaultOrder while defaultOrder is still -1.
                pos += 8;
                startMarker = GameCanvas.readShort(bytes, pos);
                pos += 2;
                if (defaultOrder == -1) {
                    defaultOrder = startMarker;
                }
                // In that case the stored selectedItem is kept, and its short is only skipped.
                if (bonusY > 0 && (!bossPhase || ambienceTable[ambienceRow][8] != -1)) {
                    pos += 2;
                    continue;
                }
                selectedItem = GameCanvas.readShort(bytes, pos);
                pos += 2;
            }
            else if (op == 21) {
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                // The map id sits after four shorts, and every record after this one belongs to
                // that map until the next op 21.
                currentMapId = GameCanvas.readShort(bytes, pos);
                pos += 2;
                if (currentMapId == defaultOrder) {
                    // A save that has not collected the bonus gets no highlight; otherwise the
                    // short after the map id is read. That short is always skipped below.
                    if (fromSave && !bonusCollected) {
                        highlightIndex = -1;
                    }
                    else {
                        highlightIndex = GameCanvas.readShort(bytes, pos);
                    }
                }
                pos += 2;
            }
            else if (op == 101) {
                // Sections of other maps are walked with no table so their sizes still count;
                // sections of the current map or map 10 are only skipped in this pass.
                if (currentMapId != defaultOrder && currentMapId != 10) {
                    pos = walkInstructions(bytes, pos - 1, null, false);
                }
                else {
                    pos = skipSection(bytes, pos - 1);
                }
            }
            else {
                pos += 6;
                final short length = GameCanvas.readShort(bytes, pos);
                pos += 2;
                // The count is in shorts, so a count of 3 skips 6 more bytes.
                pos += length << 1;
                // Only records of defaultOrder or map 10 are counted; the three groups match the
                // arrays built in the second pass.
                if (currentMapId != defaultOrder && currentMapId != 10) {
                    continue;
                }
                switch (op) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51: {
                    ++codeCountA;
                    continue;
                }
                case 52: {
                    ++sceneCount;
                    continue;
                }
                case 53:
                case 54:
                case 55:
                case 56: {
                    ++codeCountB;
                    continue;
                }
                default: {
                    continue;
                }
                }
            }
        }
        if (defaultOrder == -1) {
            GameCanvas.activeScene = -1;
        }
        Actor.initList();
        GameCanvas.closeArchive();
        // The secondary script is counted in full with no map filter, because linkScripts appends
        // its actors to the same arrays.
        GameCanvas.openArchive(itemNames[defaultOrder]);
        scriptBytesB = GameCanvas.readEntry(0);
        loadingFlag = true;
        byte[] scriptB = scriptBytesB;
        int pos2 = 0;
        while (pos2 < scriptB.length) {
            final int op2 = GameCanvas.readByte(scriptB, pos2) & 0xFF;
            ++pos2;
            if (op2 == 101) {
                pos2 = skipSection(scriptB, pos2 - 1);
            }
            else {
                pos2 += 6;
                final short length2 = GameCanvas.readShort(scriptB, pos2);
                pos2 += 2;
                pos2 += length2 << 1;
                switch (op2) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51: {
                    ++codeCountA;
                    continue;
                }
                case 52: {
                    ++sceneCount;
                    continue;
                }
                case 53:
                case 54:
                case 55:
                case 56: {
                    ++codeCountB;
                    continue;
                }
                default: {
                    continue;
                }
                }
            }
        }
        enemyActors = new Actor[sceneCount];
        loadingFlag = false;
        GameCanvas.closeArchive();
        GameCanvas.openArchive(pathTable[phase]);
        scriptB = scriptBytesA;
        // One shared buffer is reused for every record: slot 0 holds the opcode, slots 1 to 3 the
        // three shorts, and slots from 4 on the parameters.
        final int[] values = Sprite.paramBuffer((int[])null);
        minigameCache = new Actor[codeCountA];
        enemyActors = new Actor[sceneCount];
        actors2 = new Actor[codeCountB];
        blocks = new ScriptBlock[blockCount];
        blockOwners = new int[blockCount];
        lookupTable = new int[jumpCount << 3];
        (commandTable = new int[3][])[0] = new int[codeCountA];
        commandTable[1] = new int[codeCountB];
        commandTable[2] = new int[instrCount + 20];
        slotSizes = new int[codeCountB];
        codeBuffer = new byte[codeLength];
        codeOffsets = new int[instrCount];
        refCounts = new byte[instrCount];
        jumpTargets = new int[instrCount];
        callStack = new long[10];
        callDepth = -1;
        resetCounters();
        blockCount = 0;
        codeCountA = 1;
        sceneCount = 0;
        codeCountB = 0;
        int pos3 = 0;
        jumpCount = 0;
        // Second pass: build the actors of the current map
        while (pos3 < scriptB.length) {
            final int op3 = GameCanvas.readByte(scriptB, pos3) & 0xFF;
            ++pos3;
            if (op3 == 21) {
                // As in the first pass, the map id follows four shorts; the short after it is
                // skipped here.
                pos3 += 8;
                currentMapId = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                pos3 += 2;
            }
            else if (op3 == 101) {
                if (defaultOrder != currentMapId && currentMapId != 10) {
                    pos3 = walkInstructions(scriptB, pos3 - 1, null, false);
                }
                else {
                    // Current-map sections are walked again, this time writing into
                    // commandTable[2].
                    final int[] table = commandTable[2];
                    pos3 = walkInstructions(scriptB, pos3 - 1, table, true);
                }
            }
            else if (op3 == 15) {
                // op 15 is checked before the map filter: the player is built only from a record
                // on the startMarker map, and only if no player exists yet, so an existing player
                // is kept.
                if (currentMapId == startMarker && player == null) {
                    final short paramA = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                    final short paramB = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                    final short paramC = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                    final short paramCount = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                    values[0] = op3;
                    values[1] = paramA;
                    values[2] = paramB;
                    values[3] = paramC;
                    for (int m = 0; m < paramCount; ++m) {
                        values[m + 4] = GameCanvas.readShort(scriptB, pos3);
                        pos3 += 2;
                    }
                    player = Actor.fromArray(values);
                }
                else {
                    pos3 += 6;
                    final short length3 = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                    pos3 += length3 << 1;
                }
            }
            else if (currentMapId != defaultOrder && currentMapId != 10) {
                pos3 += 6;
                final short skipLength = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                pos3 += skipLength << 1;
            }
            else {
                final short paramA2 = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                final short paramB2 = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                final short paramC2 = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                final short paramCount2 = GameCanvas.readShort(scriptB, pos3);
                pos3 += 2;
                values[0] = op3;
                values[1] = paramA2;
                values[2] = paramB2;
                values[3] = paramC2;
                for (int n3 = 0; n3 < paramCount2; ++n3) {
                    values[n3 + 4] = GameCanvas.readShort(scriptB, pos3);
                    pos3 += 2;
                }
                switch (op3) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51: {
                    // Each actor's paramA is stored at the same index in commandTable[0], so later
                    // operand patching can map an id to an index.
                    minigameCache[codeCountA] = Actor.fromArray(values);
                    commandTable[0][codeCountA] = paramA2;
                    ++codeCountA;
                    break;
                }
                case 52: {
                    enemyActors[sceneCount] = Actor.fromArray(values);
                    // The last enemy whose params[10] equals 1 becomes rootSceneIndex.
                    if (enemyActors[sceneCount].params[10] == 1) {
                        rootSceneIndex = sceneCount;
                    }
                    ++sceneCount;
                    break;
                }
                case 53:
                case 54:
                case 55:
                case 56: {
                    actors2[codeCountB] = Actor.fromArray(values);
                    commandTable[1][codeCountB] = paramA2;
                    slotSizes[codeCountB] = paramA2;
                    ++codeCountB;
                    break;
                }
                default: {
                    // Records outside the three groups still build an actor, but it is not kept
                    // here.
                    Actor.fromArray(values);
                    break;
                }
                }
                jumpTargets = commandTable[2];
            }
        }
        // The pass must have set player by now, or reading actionCode throws.
        minigameCache[0] = player;
        commandTable[0][0] = player.actionCode;
        // Releasing the primary script buffer does not touch scriptBytesB.
        scriptBytesA = null;
    }

    private static void linkScripts() {
        GameCanvas.openArchive(itemNames[defaultOrder]);
        loadingFlag = true;
        // Not filtered by map: every record of the secondary script is added, and codeCountA and
        // codeCountB go on from where loadScripts stopped.
        final byte[] bytes = scriptBytesB = GameCanvas.readEntry(0);
        final int[] values = Sprite.paramBuffer((int[])null);
        int pos = 0;
        while (pos < bytes.length) {
            final int op = GameCanvas.readByte(bytes, pos) & 0xFF;
            ++pos;
            if (op == 101) {
                final int[] table = commandTable[2];
                pos = walkInstructions(bytes, pos - 1, table, true);
            }
            else {
                final short paramA = GameCanvas.readShort(bytes, pos);
                pos += 2;
                final short paramB = GameCanvas.readShort(bytes, pos);
                pos += 2;
                final short paramC = GameCanvas.readShort(bytes, pos);
                pos += 2;
                final short paramCount = GameCanvas.readShort(bytes, pos);
                pos += 2;
                values[0] = op;
                values[1] = paramA;
                values[2] = paramB;
                values[3] = paramC;
                for (int i = 0; i < paramCount; ++i) {
                    values[i + 4] = GameCanvas.readShort(bytes, pos);
                    pos += 2;
                }
                // Ids from this script are offset by 10000
                switch (op) {
                case 4:
                case 6:
                case 16:
                case 17:
                case 25:
                case 26:
                case 51: {
                    // values[1] is paramA, so the actor and its commandTable entry carry the same
                    // offset id.
                    values[1] += 10000;
                    minigameCache[codeCountA] = Actor.fromArray(values);
                    commandTable[0][codeCountA] = paramA + 10000;
                    ++codeCountA;
                    continue;
                }
                case 52: {
                    values[1] += 10000;
                    enemyActors[sceneCount] = Actor.fromArray(values);
                    if (enemyActors[sceneCount].params[10] == 1) {
                        rootSceneIndex = sceneCount;
                    }
                    ++sceneCount;
                    continue;
                }
                case 53:
                case 54:
                case 55:
                case 56: {
                    values[1] += 10000;
                    actors2[codeCountB] = Actor.fromArray(values);
                    commandTable[1][codeCountB] = paramA + 10000;
                    slotSizes[codeCountB] = paramA + 10000;
                    ++codeCountB;
                    continue;
                }
                default: {
                    values[1] += 10000;
                    Actor.fromArray(values);
                    continue;
                }
                }
            }
        }
        final int[][] tables = commandTable;
        // Each entry names a run of refCounts[idx] instructions that starts at codeOffsets[idx] in
        // codeBuffer.
        for (int idx = 0; idx < instrCount; ++idx) {
            int codePos = codeOffsets[idx];
            final int count = refCounts[idx] & 0xFF;
            for (int k = 0; k < count; ++k) {
                switch (codeBuffer[codePos] & 0xFF) {
                // Opcode 111 patches its first operand against the primary group ids, 113 against
                // the second group, and 114 against row 2.
                case 111: {
                    patchBranchTarget(codePos, 0, tables[0]);
                    break;
                }
                case 112: {
                    patchBranchTarget(codePos, 0, tables[1]);
                    patchBranchTarget(codePos, 1, tables[2]);
                    break;
                }
                case 113: {
                    patchBranchTarget(codePos, 0, tables[1]);
                    break;
                }
                case 114: {
                    patchBranchTarget(codePos, 0, tables[2]);
                    break;
                }
                }
                // Each instruction is an opcode byte, a count byte and that many shorts, so a
                // count of 3 moves 8 bytes ahead.
                codePos += 2 + ((codeBuffer[codePos + 1] & 0xFF) << 1);
            }
        }
        // The tables are only needed for patching; afterwards commandTable is null, and a second
        // call without loadScripts would fail.
        for (int idx = 0; idx < 3; ++idx) {
            commandTable[idx] = null;
        }
        commandTable = null;
        loadingFlag = false;
        scriptBytesB = null;
    }

    private static void setDialogSlot() {
        // Gives slot phase minus 7, so phase 11 opens the bank pack in slot 4.
        dialogSlot = 4 + (phase - 11);
        GameCanvas.openPackInSlot(new StringBuffer().append("/").append(GameCanvas.bankName(bankId)).toString(), dialogSlot);
    }

    private static void initTables() {
        // cellStats and ambienceTable are made once and kept across calls, while equipMask starts
        // fresh every time.
        if (cellStats == null) {
            cellStats = new int[6][9];
        }
        if (ambienceTable == null) {
            ambienceTable = new int[6][11];
        }
        equipMask = new int[6];
    }

    private static void applyThemeColor() {
        if (Actor.frames == null) {
            return;
        }
        // selectedItem comes from the op 1 record in loadScripts; 4 picks one tint and every other
        // value the other, both on frame 6 only when it exists.
        switch (selectedItem) {
        case 4: {
            if (Actor.frames[6] != null) {
                tintFrame(6, 50, 8550973);
                break;
            }
            break;
        }
        default: {
            if (Actor.frames[6] != null) {
                tintFrame(6, 50, 16574016);
                break;
            }
            break;
        }
        }
    }

    private static void setMenuIndices(final int n, final int n2, final boolean n3) {
        // Stores the top label id and the bottom label id that drawMenus reads on each draw.
        lastBackIndex = n2;
        bottomMenuId = n;
        menuHighlight = n3;
    }

    private static void drawMenus() {
        if (sprites == null || sprites[3] == null) {
            return;
        }
        sprites[3].setFrame(0);
        // The top label is cleared for good unless stage is 7, the index is 5, or stage 15 runs
        // with subState 27, so it must be set again to reappear.
        if (stage != 7 && lastBackIndex != 5 && (stage != 15 || subState != 27)) {
            lastBackIndex = -1;
        }
        // Negative ids and 4 or 5 draw sprite frames; any other id is a text index drawn in upper
        // case at the left edge.
        if (lastBackIndex != -1) {
            switch (lastBackIndex) {
            case 4: {
                sprites[36].drawFrame(GameCanvas.graphics, 39 + leftScroll, 0, 359, 0, 0, 0);
                break;
            }
            case 5: {
                sprites[36].drawFrame(GameCanvas.graphics, 78 + leftScroll, 0, 359, 0, 0, 0);
                // The scroll offset is used for one draw of label 5 and then set back to 0.
                leftScroll = 0;
                break;
            }
            case -4: {
                sprites[9].drawFrame(GameCanvas.graphics, 44, 0, 359, 0, 0, 0);
                break;
            }
            case -6: {
                sprites[9].drawFrame(GameCanvas.graphics, 43, 0, 359, 0, 0, 0);
                break;
            }
            case -3: {
                sprites[36].drawFrame(GameCanvas.graphics, 39 + leftScroll, 0, 359, 0, 0, 0);
                break;
            }
            case -2: {
                sprites[9].drawFrame(GameCanvas.graphics, 45, 0, 359, 0, 0, 0);
                break;
            }
            case -5: {
                break;
            }
            default: {
                drawMarkupText(3, 0, GameCanvas.getText(lastBackIndex).toUpperCase(), 3, 357, 36);
                break;
            }
            }
        }
        if (bottomMenuId == -1) {
            return;
        }
        switch (bottomMenuId) {
        case -6: {
            // backPressed moves the frame index, so the same id can show a neighbouring frame.
            sprites[36].drawFrame(GameCanvas.graphics, 65 + backPressed, 640, 359, 0, 0, 0);
            break;
        }
        case -4: {
            sprites[36].drawFrame(GameCanvas.graphics, 41 + backPressed, 640, 359, 0, 0, 0);
            break;
        }
        case -3: {
            sprites[9].drawFrame(GameCanvas.graphics, 42, 640, 359, 1, 0, 0);
            break;
        }
        case -2: {
            if (subState == 1) {
                // In subState 1 the frame is placed above the top edge: with offset 10 and height
                // 20, y is -2*10-20 = -40.
                final int y = -2 * sprites[36].frameOffset(67) - sprites[36].frameHeight(67);
                sprites[36].drawFrame(GameCanvas.graphics, 67 + backPressed, 640, y, 0, 0, 0);
                break;
            }
            sprites[36].drawFrame(GameCanvas.graphics, 67 + backPressed, 640, 359, 0, 0, 0);
            break;
        }
        default: {
            // Text ids are drawn at x 637, near the right edge, while the left label uses x 3.
            drawMarkupText(3, 0, GameCanvas.getText(bottomMenuId).toUpperCase(), 637, 357, 40);
            break;
        }
        }
    }

    private static void setItemList(final int n, final int[] activeItems, final int n2) {
        // itemFlags and equippedSlots must be at least as long as the given array; every slot
        // starts with no equipped entry (-1).
        GameScreen.activeItems = activeItems;
        listHeight = activeItems.length;
        alternateCount = 1;
        for (int i = 0; i < listHeight; ++i) {
            itemFlags[i] = activeItems[i];
            equippedSlots[i] = -1;
        }
        initListView(n, n2);
    }

    /**
     * Same as setItemList, except the caller sets alternateCount instead of 1.
     */
    private static void setItemListWithHighlight(final int n, final int[] activeItems, final int n2, final int alternateCount) {
        GameScreen.activeItems = activeItems;
        listHeight = activeItems.length;
        GameScreen.alternateCount = alternateCount;
        for (int i = 0; i < listHeight; ++i) {
            itemFlags[i] = activeItems[i];
            equippedSlots[i] = -1;
        }
        initListView(n, n2);
    }

    private static void initListView(final int n, final int n2) {
        lastState = 0;
        visibleCount = n2;
        // A negative n starts at the top; otherwise the cursor saved in bonusCounts[n] comes back.
        cursorBase = cursor = n < 0 ? 0 : bonusCounts[n];
        widgets[0].play(7 + menuOffsets[stage], 1);
        widgets[11].play(2, -1);
        listFrame = sprites[2].frameIndex();
        // A cursor equal to listHeight is still kept; only a larger one goes back to 0.
        if (cursor > listHeight) {
            cursor = 0;
        }
        // Scroll so that the cursor is visible
        if (cursor > visibleCount - 1) {
            lastState = cursor - (visibleCount - 1);
        }
    }

    private static void removeItem(final int n, final boolean b) {
        int n2 = 0;
        for (int i = 0; i < listHeight; ++i) {
            // Matching is by full value, so an entry that already carries flag bits no longer
            // equals n.
            if (itemFlags[i] == n) {
                itemFlags[i] |= 0x80000000;
                n2 = 1;
            }
            // After the match, shift the remaining entries down by one
            if (n2 != 0) {
                itemFlags[i] = itemFlags[i + 1];
                equippedSlots[i] = equippedSlots[i + 1];
            }
        }
        // Only a match shrinks the list, and then the cursor is clamped and the scroll adjusted as
        // in initListView.
        if (n2 != 0) {
            --listHeight;
            if (cursor > listHeight) {
                cursor = 0;
            }
            if (cursor > visibleCount - 1) {
                lastState = cursor - (visibleCount - 1);
            }
        }
    }

    private static void markItemHidden(final int n, final boolean b) {
        int n2 = 0;
        for (int i = 0; i < listHeight; ++i) {
            if (itemFlags[i] == n) {
                // Matching entries get bit 0x20000000; they are only taken out of the list when b
                // is true, otherwise they stay with the flag set.
                itemFlags[i] |= 0x20000000;
                if (b) {
                    n2 = 1;
                }
            }
            if (n2 != 0) {
                itemFlags[i] = itemFlags[i + 1];
                equippedSlots[i] = equippedSlots[i + 1];
            }
        }
        if (n2 != 0) {
            --listHeight;
            if (cursor > listHeight) {
                cursor = 0;
            }
            if (cursor > visibleCount - 1) {
                lastState = cursor - (visibleCount - 1);
            }
        }
    }

    private static void markItemFlag(final int n, final boolean b) {
        for (int i = 0; i < listHeight; ++i) {
            // Works by position, not by id: only the entry at index n gets the flag, and an n
            // outside the list changes nothing.
            if (i == n) {
                itemFlags[i] |= 0x20000000;
            }
        }
    }

    private static void replaceItem(final int n, final int n2) {
        for (int i = 0; i < listHeight; ++i) {
            // Only the first exact match is replaced, equippedSlots is left as it was, and no
            // match changes nothing.
            if (itemFlags[i] == n) {
                itemFlags[i] = n2;
                break;
            }
        }
    }

}
