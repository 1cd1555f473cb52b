/*
 * Draws a two-mode choice screen, runs multi-tap name entry, places slot markers on actors,
 * measures the player's distance to tracked actors, and indexes a packed cinematic byte stream.
 * drawScreen either cross-fades two portraits under a dialog box (frameLimit 0) or draws a
 * clipped, scrollable item list with arrow widgets (frameLimit 2). handleInput edits playerName
 * one key press at a time and rebuilds dialogText and its layout after every change. Once
 * loadFrameData has run, each event's byte range can be found in packedData. All state is static
 * and shared, so these methods assume one screen instance and call order driven by the canvas
 * loop.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements ColorMasks
{
    static int frameCount;
    private static int[][] bonusInfo = null;
    /**
     * Per list row: index 1 holds the clipped top y and index 3 the visible height inside the
     * 195..320 list band, written each frame by drawScreen; other indexes are not set here.
     */
    private static int[][] pathTable = null;
    private static int elapsedTicks = 0;
    private static int[][] foregroundLayers = null;
    public static Sprite[] widgets;
    private static boolean isBossStage;
    private static int cinematicCount;
    private static short[] cinematicIds;
    private static byte[] eventCounts;
    private static int totalEventCount;
    /**
     * Start offset of each event in packedData, with one extra trailing entry holding the end
     * offset, so event i spans eventOffsets[i] up to eventOffsets[i + 1].
     */
    private static short[] eventOffsets;
    private static byte[] packedData;
    private static boolean[] blockFlags;
    private static int[] frameCounters;
    private static byte[] eventTypes;
    private static byte[] eventFlags;
    private static int[] frameX;
    private static int[] frameY;
    private static int[] actorIndexes;
    private static int[] frameHeights;
    private static int[] cellOffsets;
    private static Actor[] eventActors;
    private static Actor[] frameOwners;
    private static int elapsedTime2;
    static Actor player;
    private static int countDv;
    static int activeWindow;
    /**
     * Three slots of 28 ints; column 0 above zero marks a slot active, columns 2..16 hold five
     * entries of three values, and columns 18..27 receive the five computed position pairs.
     */
    static int[][] choiceTable2;
    private static int pageCount;
    private static int pageIndex2;
    private static int linesPerPage;
    private static int menuLimit;
    private static int hitCounter;
    private static int highlightOffset;
    private static int critCounter;
    private static int dodgeCounter;
    private static int listTop;
    private static int blinkDelay;
    private static boolean cameraLocked2;
    private static String dialogText;
    private static short[] rowWidths;
    private static boolean pendingReset;
    private static String playerName;
    /**
     * Letter currently offered by multi-tap entry, or -1 when no letter is pending.
     */
    private static byte lastChar;
    /**
     * Milliseconds since the last key of the pending letter, or -1 when idle; handleInput commits
     * the letter once this passes 800.
     */
    private static int inputTimer;
    private static int selectedItem2;
    private static int frameLimit;
    private static int animTicks;
    private static int prevSelection;
    private static int hiddenLevelId;
    private static int[] itemTexts;
    private static int[] itemOrder;
    private static CommandRunner currentDiagram;
    private static Actor leftCharacter;
    private static Actor leftEntry;
    private static boolean actionLatch;
    public static Sprite2[] sprites;
    public static int routeTileLevel2;
    /**
     * Up to ten actor ids whose nearness drives distanceLevel and barWidth; zero entries are
     * ignored.
     */
    private static int[] npcIds;
    private static int distanceLevel;
    private static int barWidth;
    private static void drawScreen() {
        // The cached selection decides which portrait is fully shown: values 99 and hiddenLevelId
        // show leftEntry, any other shows leftCharacter.
        final int _select_pid = currentDiagram.getCacheValue(17, Actor.difficulty);
        // While animTicks is non-zero the cursor frame is offset by 2, so frames 0..1 are the
        // still cursor and 2..3 the animated one.
        final int _shake = ((animTicks == 0) ? 0 : 2);
        final int _cursor_id = ((_select_pid == 99 || _select_pid == hiddenLevelId) ? 0 : 1);
        // prevSelection is only re-seeded here when unset or when both old and new selections are
        // in the 99/hiddenLevelId group, so a change across groups keeps the old value and the
        // fade below runs.
        if (prevSelection == -1 || ((prevSelection == 99 || prevSelection == hiddenLevelId) && (_select_pid == 99 || _select_pid == hiddenLevelId))) {
            prevSelection = _select_pid;
        }
        if (leftEntry.spriteB != null) {
            positionSprite(leftEntry.spriteB, 4, leftEntry.params[4], true);
            int _alpha = ((_select_pid == 99 || _select_pid == hiddenLevelId) ? 255 : 0);
            // fade between the two portraits while the selection changes
            if (_select_pid != prevSelection && (_select_pid == 99 || _select_pid == hiddenLevelId)) {
                // elapsedTime2 over 400 is formed with 8 extra low bits so the division keeps a
                // fraction; at 200 this gives (200 << 8) / 400 = 128, times 255, before toInt.
                _alpha = toInt((elapsedTime2 << 8) / 400 * 255);
            }
            else if (_select_pid != prevSelection && _select_pid != 99 && _select_pid != hiddenLevelId) {
                // Same ratio counted down from 400, so this portrait fades out while the other
                // fades in over the same span.
                _alpha = toInt(((400 - elapsedTime2) << 8) / 400 * 255);
            }
            leftEntry.spriteB.sprite.setBlend(_alpha, 0, 1, 2, false);
            leftEntry.spriteB.sprite.setMode(2);
            // The fifth render argument is 1 only when difficulty is 1 and the entry's hitLeft is
            // 7; the other portrait uses the reverse test on hitLeft alone.
            final int _ref = ((Actor.difficulty == 1 && leftEntry.hitLeft == 7) ? 1 : 0);
            leftEntry.spriteB.sprite.render(GameCanvas.graphics, currentDiagram.getCacheFirst(15), leftEntry.spriteB.x, leftEntry.spriteB.y - 65, _ref, 0, 0);
        }
        if (leftCharacter != null) {
            positionSprite(leftCharacter.spriteB, 15, leftCharacter.params[4], true);
            int _alpha = ((_select_pid == 99 || _select_pid == hiddenLevelId) ? 0 : 255);
            // Mirror of the leftEntry fade: this portrait fades in when the selection moves out of
            // the 99/hiddenLevelId group and fades out when it moves back.
            if (_select_pid != prevSelection && _select_pid != 99 && _select_pid != hiddenLevelId) {
                _alpha = toInt((elapsedTime2 << 8) / 400 * 255);
            }
            else if (_select_pid != prevSelection && (_select_pid == 99 || _select_pid == hiddenLevelId)) {
                _alpha = toInt(((400 - elapsedTime2) << 8) / 400 * 255);
            }
            leftCharacter.spriteB.sprite.setBlend(_alpha, 0, 1, 2, false);
            leftCharacter.spriteB.sprite.setMode(2);
            final int _ref2 = ((leftCharacter.hitLeft == 7) ? 0 : 1);
            leftCharacter.spriteB.sprite.render(GameCanvas.graphics, currentDiagram.getCacheFirst(16), leftCharacter.spriteB.x, leftCharacter.spriteB.y - 65, _ref2, 0, 0);
        }
        // Frame is _cursor_id plus _shake, giving one of four frames from sprites[21] at the
        // screen centre.
        GameScreen.sprites[21].render(GameCanvas.graphics, _cursor_id + _shake, 320, 180, 0, 0, 0);
        // frameLimit selects the layout: 0 is the dialog box with one wrapped text, 2 is the
        // scrollable list of item texts.
        if (frameLimit == 0) {
            GameCanvas.fillRect(GameCanvas.graphics, 32, 185, 540, 143);
            if (dialogText != null) {
                drawMarkupText(1, 0, wrapText(GameScreen.sprites[1], dialogText, 490), 320, 228, 3);
            }
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
            GameCanvas.renderFlags &= 0xFFFFF21F;
            // Bit 8 of the clock flips every 256 ms, so the prompt blinks with a 512 ms period,
            // and only once blinkDelay has run out and actionLatch is clear.
            if (blinkDelay <= 0 && (System.currentTimeMillis() & 0x100L) != 0x0L && !actionLatch) {
                drawMarkupText(1, 0, GameCanvas.getText(38), 320, 333, 3);
            }
        }
        else if (frameLimit == 2) {
            GameCanvas.graphics.setColor(0);
            int _y = listTop;
            // elapsedTicks is reused here as the row count; pathTable is only reallocated when it
            // has fewer rows than items, so it can keep extra stale rows.
            elapsedTicks = currentDiagram.getCount();
            if (pathTable == null || pathTable.length < currentDiagram.getCount()) {
                pathTable = new int[elapsedTicks][4];
            }
            GameCanvas.fillRect(GameCanvas.graphics, 0, 195, 640, 125);
            if (itemTexts != null) {
                for (int i = 0; i < currentDiagram.getCount(); ++i) {
                    // itemOrder maps display position to an index into itemTexts, so the list can
                    // be reordered without touching the text ids.
                    String _l = expandTokens(GameCanvas.getText(itemTexts[itemOrder[i]]));
                    _l = wrapText(GameScreen.sprites[1], _l, 490);
                    drawText(GameScreen.sprites[1], _l);
                    // drawText is called for its side effect of setting Sprite2.lastHeight, the
                    // wrapped row's height used for both the layout and the clipping below.
                    final int _h = Sprite2.lastHeight;
                    // The selected row gets a frame drawn around it and bullet frame 10 instead of
                    // 11.
                    if (i == selectedItem2) {
                        GameCanvas.graphics.setColor(8836863);
                        GameCanvas.drawRect(GameCanvas.graphics, 32, _y - 3, 540, _h + 5);
                        drawMarkupText(1, 0, _l, 55, _y, 20);
                        GameScreen.sprites[9].render(GameCanvas.graphics, 10, 40, _y + 5, 0, 0, 0);
                    }
                    else {
                        drawMarkupText(1, 0, _l, 55, _y, 20);
                        GameScreen.sprites[9].render(GameCanvas.graphics, 11, 40, _y + 5, 0, 0, 0);
                    }
                    // visible part of the row inside the list area 195..320
                    if (_y < 200) {
                        if (_y + _h < 200) {
                            pathTable[i][1] = 195;
                            pathTable[i][3] = 0;
                        }
                        else {
                            pathTable[i][1] = 195;
                            pathTable[i][3] = ((_y + _h - 195 < 0) ? 0 : (_y + _h - 195));
                        }
                    }
                    else if (_y + _h > 320) {
                        if (_y > 320) {
                            pathTable[i][1] = _y;
                            pathTable[i][3] = 0;
                        }
                        else {
                            pathTable[i][1] = _y;
                            pathTable[i][3] = ((320 - _y < 0) ? 0 : (320 - _y));
                        }
                    }
                    else {
                        pathTable[i][1] = _y;
                        pathTable[i][3] = _h;
                    }
                    // Rows are spaced by their own height plus a 15 pixel gap, so after the loop
                    // _y - 15 is the bottom of the last row, which the down-arrow test uses.
                    _y += _h + 15;
                }
            }
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
            if (cameraLocked2) {
                GameCanvas.drawLine(40, 194, 576, 194);
                GameCanvas.drawLine(40, 320, 576, 320);
                // A listTop above the band top means rows are scrolled out above, so the up arrow
                // is placed at y 182 with its hit box ending exactly at 195.
                if (listTop < 195) {
                    GameScreen.widgets[9].x = 320;
                    GameScreen.widgets[9].y = 182;
                    GameScreen.widgets[9].setFrame(3);
                    // The up arrow's hit box is centred horizontally using the width stored in
                    // foregroundLayers[2][2], while its height comes from foregroundLayers[1][3].
                    GameScreen.foregroundLayers[1][0] = GameScreen.widgets[9].x - GameScreen.foregroundLayers[2][2] / 2;
                    GameScreen.foregroundLayers[1][1] = 195 - GameScreen.foregroundLayers[1][3];
                    // When pointInRectArray accepts the box, the arrow is drawn from sprites[36]
                    // with the widget's current frame; otherwise the widget is reset.
                    if (pointInRectArray(GameScreen.foregroundLayers[1])) {
                        GameScreen.sprites[36].renderFrame(GameCanvas.graphics, GameScreen.widgets[9].frame, 1, GameScreen.widgets[9].x, GameScreen.widgets[9].y, 3, 0, 0);
                    }
                    else {
                        GameScreen.widgets[9].reset();
                    }
                    GameScreen.widgets[9].setFrame(0);
                }
                // Content still extends below 320, so the down arrow is shown at y 338 with its
                // hit box starting at the band bottom.
                if (_y - 15 > 320) {
                    GameScreen.widgets[9].x = 320;
                    GameScreen.widgets[9].y = 338;
                    GameScreen.foregroundLayers[2][0] = GameScreen.widgets[9].x - GameScreen.foregroundLayers[2][2] / 2;
                    GameScreen.foregroundLayers[2][1] = 320;
                    if (pointInRectArray(GameScreen.foregroundLayers[2])) {
                        GameScreen.sprites[36].renderFrame(GameCanvas.graphics, GameScreen.widgets[9].frame, 1, GameScreen.widgets[9].x, GameScreen.widgets[9].y, 0, 0, 0);
                    }
                    else {
                        GameScreen.widgets[9].reset();
                    }
                }
            }
            // The left-edge widget is always shown in list mode; its hit box starts at x 0 and is
            // centred vertically on y 260 using half of foregroundLayers[0][3].
            GameScreen.widgets[9].x = 20;
            GameScreen.widgets[9].y = 260;
            GameScreen.widgets[9].setFrame(5);
            GameScreen.foregroundLayers[0][0] = 0;
            GameScreen.foregroundLayers[0][1] = GameScreen.widgets[9].y - GameScreen.foregroundLayers[0][3] / 2;
            if (pointInRectArray(GameScreen.foregroundLayers[0])) {
                GameScreen.sprites[36].renderFrame(GameCanvas.graphics, GameScreen.widgets[9].frame, 1, GameScreen.widgets[9].x, GameScreen.widgets[9].y, 4, 0, 0);
            }
            else {
                GameScreen.widgets[9].reset();
            }
            GameScreen.widgets[9].setFrame(0);
            GameCanvas.renderFlags &= 0xFFFFF21F;
            if (blinkDelay <= 0 && (System.currentTimeMillis() & 0x100L) != 0x0L && !actionLatch) {
                drawMarkupText(1, 0, GameCanvas.getText(44), 320, 333, 3);
            }
        }
    }
    private static void handleInput() {
        // A negative inputTimer means no letter is pending, so time is only counted while one is
        // being chosen.
        if (inputTimer >= 0) {
            inputTimer += GameCanvas.frameDelta;
        }
        // commit the pending character after a pause in typing
        if (inputTimer > 800) {
            if (playerName.length() > 0) {
                // After the first character, 32 is added to the code, which in ASCII turns an
                // upper-case letter into lower case; only the first letter stays capital.
                lastChar += 32;
            }
            playerName = new StringBuffer().append(playerName).append((char)lastChar).toString();
            dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
            // Every change to dialogText is followed by the same relayout: layoutLines, then
            // readRecord fills rowWidths, whose entry 0 is used as the line count for paging.
            layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
            try {
                GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
            }
            catch (Exception ex) {}
            // Lines per page is the 90 pixel box height over the font's width plus height; with 5
            // lines and 2 per page, (5 - 1) / 2 + 1 = 3 pages.
            linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
            pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
            pageIndex2 = 0;
            lastChar = -1;
            inputTimer = -1;
        }
        final int _c = GameCanvas.pollKey();
        // The key code is polled before this test, so a press that is not menu, back or a click is
        // consumed and then ignored.
        if (!isMenuPressed() && !isBackPressed() && getClick() == -1) {
            return;
        }
        // While pendingReset is set, the first press only jumps elapsedTime2 to menuLimit; a later
        // press clears the flag and, unless it is the menu key, starts the name from empty.
        if (pendingReset) {
            if (elapsedTime2 != menuLimit) {
                elapsedTime2 = menuLimit;
                return;
            }
            pendingReset = false;
            if (!isMenuPressed()) {
                playerName = "";
            }
        }
        if (_c == 18) {
            return;
        }
        // Delete first drops a letter that is still being chosen, and only when none is pending
        // removes the last committed character.
        if (_c == 19 || isBackPressed()) {
            if (lastChar != -1) {
                lastChar = -1;
            }
            else if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
            dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
            layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
            try {
                GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
            }
            catch (Exception ex2) {}
            linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
            pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
            pageIndex2 = 0;
            elapsedTime2 = menuLimit;
            inputTimer = -1;
        }
        else {
            // Names are capped at 8 characters; further letter keys drop any pending letter and do
            // nothing else.
            if (playerName.length() >= 8) {
                lastChar = -1;
                inputTimer = -1;
                return;
            }
            byte _char = getClick();
            // With nothing pending, the key's first letter becomes the candidate and the timer
            // restarts; the candidate is shown after the name between a pair of \^ markers.
            if (lastChar == -1) {
                lastChar = _char;
                inputTimer = 0;
                dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
                drawText(GameScreen.sprites[2], dialogText);
                // Width of the prompt plus committed name, measured before the candidate is
                // appended, used for elapsedTime2 below.
                final int _w = Sprite2.lastWidth;
                if (playerName.length() > 0) {
                    _char += 32;
                }
                dialogText = new StringBuffer().append(dialogText).append("\\^").append((char)_char).append("\\^").toString();
                layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
                try {
                    GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
                }
                catch (Exception ex3) {}
                linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
                pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
                pageIndex2 = 0;
                menuLimit = -1;
                // elapsedTime2 is set from that width _w, divided and multiplied by rowWidths[2] +
                // 75 with 8 extra low bits, and menuLimit is set to -1; the four counters restart
                // at zero.
                elapsedTime2 = toInt((_w << 8) / (GameScreen.rowWidths[2] + 75) * (GameScreen.rowWidths[2] + 75));
                dodgeCounter = (highlightOffset = (critCounter = (hitCounter = 0)));
            }
            else if (lastChar >= _char && lastChar < _char + ((_c == 13 || _c == 15) ? 4 : 3)) {
                // same key again: cycle through the letters of that key
                ++lastChar;
                inputTimer = 0;
                // Wraps back to the key's first letter; with a base of 65 and 3 letters, presses
                // give 65, 66, 67, then 65 again.
                if (lastChar >= _char + ((_c == 13 || _c == 15) ? 4 : 3)) {
                    lastChar = _char;
                }
                dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
                drawText(GameScreen.sprites[2], dialogText);
                final int _w = Sprite2.lastWidth;
                byte _chr = lastChar;
                if (playerName.length() > 0) {
                    _chr += 32;
                }
                dialogText = new StringBuffer().append(dialogText).append("\\^").append((char)_chr).append("\\^").toString();
                layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
                try {
                    GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
                }
                catch (Exception ex4) {}
                linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
                pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
                pageIndex2 = 0;
                menuLimit = -1;
                elapsedTime2 = toInt((_w << 8) / (GameScreen.rowWidths[2] + 75) * (GameScreen.rowWidths[2] + 75));
                dodgeCounter = (highlightOffset = (critCounter = (hitCounter = 0)));
            }
            else {
                // A different key commits the pending letter to the name and starts a new
                // candidate with this key's first letter.
                if (playerName.length() > 0) {
                    lastChar += 32;
                }
                playerName = new StringBuffer().append(playerName).append((char)lastChar).toString();
                lastChar = _char;
                inputTimer = 0;
                // If that commit filled the name to 8 characters, no new candidate is started and
                // only the committed text is laid out.
                if (playerName.length() >= 8) {
                    lastChar = -1;
                    inputTimer = -1;
                    dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
                    layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
                    try {
                        GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
                    }
                    catch (Exception ex5) {}
                    linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
                    pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
                    pageIndex2 = 0;
                    return;
                }
                dialogText = new StringBuffer().append(GameCanvas.getText(1721)).append(playerName).toString();
                drawText(GameScreen.sprites[2], dialogText);
                final int _w = Sprite2.lastWidth;
                if (playerName.length() > 0) {
                    _char += 32;
                }
                dialogText = new StringBuffer().append(dialogText).append("\\^").append((char)_char).append("\\^").toString();
                layoutLines(GameScreen.sprites[2], dialogText, 620, 90);
                try {
                    GameCanvas.readRecord(Sprite2.recordStore, 0, GameScreen.rowWidths, 0, 500);
                }
                catch (Exception ex6) {}
                linesPerPage = 90 / (GameScreen.sprites[2].getWidth() + GameScreen.sprites[2].getHeight());
                pageCount = (GameScreen.rowWidths[0] - 1) / linesPerPage + 1;
                pageIndex2 = 0;
                menuLimit = -1;
                elapsedTime2 = toInt((_w << 8) / (GameScreen.rowWidths[2] + 75) * (GameScreen.rowWidths[2] + 75));
                dodgeCounter = (highlightOffset = (critCounter = (hitCounter = 0)));
            }
        }
    }
    private static void updateSlots() {
        // Only slots whose column 0 is positive are processed; resetChoices marks all three with
        // -1.
        for (int t = 0; t < 3; ++t) {
            if (choiceTable2[t][0] > 0) {
                for (int n = 0; n < 5; ++n) {
                    int _offset_query = 2;
                    if (n > 0) {
                        // Entry 0 starts at column 2 and entries 1..4 at columns 6, 9, 12 and 15,
                        // each a triple of two values and a level code.
                        _offset_query = 6 + 3 * (n - 1);
                    }
                    if (choiceTable2[t][_offset_query] >= 0) {
                        final int _q = choiceTable2[t][_offset_query + 2];
                        // An entry whose level code equals routeTileLevel2 is copied straight into
                        // its output pair at columns 18 + 2n and 19 + 2n.
                        if (_q == routeTileLevel2) {
                            choiceTable2[t][18 + (n << 1)] = choiceTable2[t][_offset_query];
                            choiceTable2[t][18 + (n << 1) + 1] = choiceTable2[t][_offset_query + 1];
                        }
                        else {
                            int _targetActor = 0;
                            int _targetActor_all = 0;
                            int _targetActor_other = 0;
                            // Scans actors of type 56 with params[8] equal to 1, keeping one
                            // candidate per class: exact level match (level 2 also accepts 1),
                            // level 5, or any other; a later actor overwrites an earlier one in
                            // the same class.
                            for (Actor _a = Actor.actorList[1]; _a != null; _a = _a.nextActor) {
                                if (_a.type != 56 || _a.params[8] != 1) {
                                    continue;
                                }
                                if (_a.params[3] == _q || (_q == 2 && _a.params[3] == 1)) {
                                    _targetActor = _a.actionCode;
                                }
                                else if (_a.params[3] == 5) {
                                    _targetActor_other = _a.actionCode;
                                }
                                else {
                                    _targetActor_all = _a.actionCode;
                                }
                            }
                            // Candidates are preferred in order exact match, then level 5, then
                            // any other; an actionCode of 0 counts as no candidate.
                            if (_targetActor == 0) {
                                _targetActor = _targetActor_other;
                            }
                            if (_targetActor == 0) {
                                _targetActor = _targetActor_all;
                            }
                            if (_targetActor != 0) {
                                final Actor _a = Actor.findActorById(_targetActor);
                                int _w = 0;
                                // For levels 5 and 8 the x value is moved right by a further
                                // params[2].
                                if (routeTileLevel2 == 5 || routeTileLevel2 == 8) {
                                    _w = _a.params[2];
                                }
                                // The output pair stores the actor's centre as y first and x
                                // second, using half of params[1] and params[2].
                                choiceTable2[t][18 + (n << 1)] = toInt(_a.y) + (_a.params[1] >> 1);
                                choiceTable2[t][18 + (n << 1) + 1] = _w + toInt(_a.x) + (_a.params[2] >> 1);
                            }
                        }
                    }
                }
            }
        }
    }
    private static void updateDistanceLevel() {
        if (npcIds == null) {
            return;
        }
        // Starts above any real distance, so when no tracked actor is found the final branch sets
        // barWidth to 0.
        int minDist = 999999;
        for (int i = 0; i < 10; ++i) {
            if (npcIds[i] != 0) {
                final Actor _actor = Actor.findActorById(npcIds[i]);
                if (_actor == null) {
                    continue;
                }
                final int _dist = Actor.distance(toInt(player.y), toInt(player.x), toInt(_actor.y), toInt(_actor.x));
                if (minDist > _dist) {
                    minDist = _dist;
                    // The minimum is clamped to 11, so barWidth never exceeds 290 - 11 * 290 /
                    // 1050 = 287.
                    if (minDist < 11) {
                        minDist = 11;
                    }
                }
            }
        }
        // distanceLevel is 2 under 150, 1 under 600 and 0 under 1050; at 1050 or more only
        // barWidth is changed and distanceLevel keeps its previous value.
        if (minDist < 150) {
            distanceLevel = 2;
            // barWidth falls linearly from 290 to 0 over 1050 units: a distance of 300 gives 290 -
            // 87000 / 1050 = 290 - 82 = 208.
            barWidth = 290 - minDist * 290 / 1050;
        }
        else if (minDist < 600) {
            distanceLevel = 1;
            barWidth = 290 - minDist * 290 / 1050;
        }
        else if (minDist < 1050) {
            distanceLevel = 0;
            barWidth = 290 - minDist * 290 / 1050;
        }
        else {
            barWidth = 0;
        }
    }
    private static void resetChoices() {
        // The table is allocated once and reused; only column 0 is reset, so the other columns
        // keep old values until rewritten.
        if (choiceTable2 == null) {
            choiceTable2 = new int[3][28];
        }
        for (int i = 0; i < 3; ++i) {
            choiceTable2[i][0] = -1;
        }
        countDv = 0;
        activeWindow = -1;
    }
    private static void loadFrameData(final byte[] _data) {
        totalEventCount = 0;
        short _offset = 1;
        // Byte 0 is the unsigned cinematic count, followed by a 3-byte header per cinematic.
        cinematicIds = new short[cinematicCount = (_data[0] & 0xFF)];
        eventCounts = new byte[cinematicCount];
        // header: per cinematic a 16-bit little-endian id and an event count
        for (int _n = 0; _n < cinematicCount; ++_n) {
            cinematicIds[_n] = (short)((_data[_offset + 1] & 0xFF) << 8 | (_data[_offset] & 0xFF));
            eventCounts[_n] = _data[_offset + 2];
            // Event counts are stored as signed bytes and summed to size every per-event array
            // allocated below.
            totalEventCount += eventCounts[_n];
            _offset += 3;
        }
        eventOffsets = new short[totalEventCount + 1];
        blockFlags = new boolean[totalEventCount];
        frameCounters = new int[totalEventCount];
        eventTypes = new byte[totalEventCount];
        eventFlags = new byte[totalEventCount];
        frameX = new int[totalEventCount];
        frameY = new int[totalEventCount];
        actorIndexes = new int[totalEventCount];
        frameHeights = new int[totalEventCount];
        cellOffsets = new int[totalEventCount];
        eventActors = new Actor[totalEventCount];
        // These arrays start zeroed and null here; packedData keeps the whole buffer so events can
        // later be read from their recorded offsets.
        frameOwners = new Actor[totalEventCount];
        packedData = _data;
        int _idx = 0;
        // record where each event starts, skipping over its commands and their arguments
        for (int i = 0; i < cinematicCount; ++i) {
            for (int j = 0; j < eventCounts[i]; ++j) {
                eventOffsets[_idx] = _offset;
                final byte _eventType = _data[_offset];
                eventTypes[_idx] = _eventType;
                eventFlags[_idx] = _data[_offset + 1];
                _offset += 2;
                // Event types 2 and 3 carry two extra bytes after the type and flags bytes, so all
                // other types have a 2-byte event head.
                if (_eventType == 2 || _eventType == 3) {
                    ++_offset;
                    ++_offset;
                }
                // A 16-bit little-endian count of command groups follows; each group is two
                // skipped bytes and a one-byte count of commands.
                final short _command_count = (short)((_data[_offset + 1] & 0xFF) << 8 | (_data[_offset] & 0xFF));
                ++_offset;
                ++_offset;
                for (int k = 0; k < _command_count; ++k) {
                    ++_offset;
                    ++_offset;
                    final byte _command_count2 = _data[_offset];
                    ++_offset;
                    for (int l = 0; l < _command_count2; ++l) {
                        final byte _command_id = _data[_offset];
                        ++_offset;
                        // Each command id is followed by a fixed number of argument bytes listed
                        // here; ids not listed are taken to have no arguments, so a wrong size
                        // here would shift every later offset.
                        switch (_command_id) {
                            case 11: {
                                _offset += 4;
                                break;
                            }
                            case 36: {
                                _offset += 8;
                                break;
                            }
                            case 44: {
                                _offset += 4;
                                break;
                            }
                            case 13: {
                                _offset += 5;
                                break;
                            }
                            case 32: {
                                _offset += 2;
                                break;
                            }
                            case 42: {
                                ++_offset;
                                break;
                            }
                            case 22: {
                                ++_offset;
                                break;
                            }
                            case 12: {
                                _offset += 4;
                                break;
                            }
                            case 21: {
                                _offset += 4;
                                break;
                            }
                            case 23: {
                                _offset += 4;
                                break;
                            }
                            case 50: {
                                _offset += 4;
                                break;
                            }
                            case 24: {
                                _offset += 4;
                                break;
                            }
                            case 41: {
                                _offset += 4;
                                break;
                            }
                            case 34: {
                                _offset += 4;
                                break;
                            }
                            case 43: {
                                _offset += 4;
                                break;
                            }
                            case 37: {
                                _offset += 2;
                                break;
                            }
                            case 38: {
                                _offset += 4;
                                break;
                            }
                            case 60: {
                                _offset += 6;
                                break;
                            }
                            case 61: {
                                _offset += 6;
                                break;
                            }
                            case 64: {
                                _offset += 2;
                                break;
                            }
                            case 31: {
                                _offset += 4;
                                break;
                            }
                            case 62: {
                                _offset += 2;
                                break;
                            }
                            case 35: {
                                _offset += 6;
                                break;
                            }
                            case 39: {
                                _offset += 6;
                                break;
                            }
                            case 63: {
                                _offset += 8;
                                break;
                            }
                            case 65: {
                                _offset += 6;
                                break;
                            }
                            case 66: {
                                _offset += 6;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                ++_idx;
            }
        }
        // The extra trailing entry records the end of the last event, so each event's length is
        // the difference of neighbouring offsets.
        eventOffsets[totalEventCount] = _offset;
    }
}
