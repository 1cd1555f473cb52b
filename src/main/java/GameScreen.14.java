/*
 * Runs the game's screen states as a static state machine. setState releases whatever the outgoing
 * subState built, sets up the incoming state, then stores the new state and requests a redraw. The
 * dialogue state is the most involved: entering state 1 wraps dialogText into rowWidths and splits
 * it into pages, updateScroll reveals each page row by row over time, and handleInput turns pages,
 * closes the box and returns to the state kept in nextStep. positionSprite places portraits at
 * anchor points of the dialogue widget widgets[4], whose animations activeSlot and a mood index
 * select. All state lives in static fields shared by these methods.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends CoreCanvas implements ScreenHandler {
    private static int screenWidth = 640;

    private static int pendingIndex = -1;
    private static boolean cursorQueued = false;

    static int clipY;
    static int clipWidth;
    static int frameCount;


    private static int lastHit = -1;
    private static int[][] actorTable = (int[][]) null;
    private static int[][] cellGrid2 = new int[5][4];
    private static int[][] frameTable = (int[][]) null;
    private static int[][] answerFlags = (int[][]) null;
    public static int stage;
    private static boolean dirty;
    private static boolean active;
    private static int elapsedTime;
    private static boolean blinkDisabled = false;
    private static int[][] buttonLayoutB = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180}, {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
    private static int[][] digitPositions;
    private static int[][] tileMap;
    private static int animIndex;
    private static int animFrame;
    private static int fireCooldown;
    private static int[] gridX;
    private static int[] gridH;
    private static int[] slotCounts;
    public static Sprite[] widgets;
    private static int cursorStep;
    private static Image cachedImage;
    private static byte[] packedData;
    private static int[] frameCounters;
    private static int[] frameY;
    private static int activeEventCount;
    private static int activeEventStart;
    private static int pendingGroup;
    /**
     * Time spent revealing the current dialogue page. updateScroll adds frameDelta to it and caps
     * it at menuLimitY, and a confirm press jumps it to the cap to show the whole page.
     */
    private static int elapsedTime2;
    private static int hoverSlot;
    private static int[][] grid;
    private static boolean[] enabledFlags;
    private static Actor[] enemies;
    private static Actor[] bullets;
    private static Actor[] itemsC;
    private static Actor[] decoys;
    private static Actor buttonA;
    private static Actor boss;
    private static Actor bossShot;
    private static int phase3;
    private static int phaseTimer2;
    private static int laneBlend;
    private static int activeEnemies2;
    private static int cursorIndex2;
    private static int laneIndex;
    private static int prevLaneIndex;
    private static int routeSpeed;
    private static int routeB;
    private static int routeC;
    private static int routeA;
    private static int offsetA;
    private static int hits;
    private static int misses;
    private static int fadeAlpha2;
    private static Actor[] entries;
    private static Actor[] layersB;
    private static Actor inputState;
    private static boolean hasMessage;
    private static int cheatStep;
    private static int miniPhase;
    private static int hitCount2;
    private static int gridSize;
    private static int[][] cellGrid;
    private static int frameIndex;
    private static int[] cursorCell;
    private static int backgroundColor;
    private static boolean gridHighlight;
    private static boolean isGameOver;
    private static int delayTimer3;
    private static Scene[] blocks;
    static Actor player;
    static int laneSpeedRef;
    /**
     * Number of dialogue pages: the wrapped row count divided by menuLimit, rounded up.
     */
    private static int pageCount;
    private static int pageIndex2;
    /**
     * Dialogue rows per page: the 90-pixel text height divided by the row height plus spacing.
     */
    private static int menuLimit;
    public static int routeEndY;
    /**
     * Dialogue box phase read by handleInput: 3 while the opening animation plays, 2 while text is
     * shown, 1 while closing, 0 when no box is up.
     */
    private static int activeSlot;
    /**
     * Reveal length of the current page, the sum of its row widths plus 75. It is set to -1 on
     * each page change until updateScroll computes it again.
     */
    private static int menuLimitY;
    /**
     * Index, within the current page, of the row being revealed.
     */
    private static int hitCounter;
    private static int highlightOffset;
    /**
     * Reveal position inside the current row, in pixels.
     */
    private static int critCounter;
    /**
     * Total width of the rows on this page already fully revealed, subtracted from the overall
     * reveal to get the position inside the current row.
     */
    private static int dodgeCounter;
    private static int routeLeft;
    private static String dialogText;
    /**
     * Copy of the wrap buffer: element 0 holds the row count, then each row takes three entries,
     * with its pixel width in the second one.
     */
    private static short[] rowWidths;
    private static Actor doorActor;
    private static boolean helpShown;
    private static int sceneIndex;
    private static int lastSceneArg;
    private static int routeTop;
    private static int routeLeftX;
    private static int prevSelection;
    private static int routeGoalZ;
    private static int routeBonusY;
    private static int betterCount;
    private static int hiddenLevelId;
    private static boolean hasScrolled;
    private static boolean bonusAwarded;
    private static Scene currentDiagram;
    private static Actor leftCharacter;
    private static Actor leftEntry;
    private static boolean titleVisible;
    private static boolean titleFading;
    public static Sprite2[] sprites;
    private static boolean isReturned;
    private static boolean gameOverDone;
    private static boolean demoMode;
    private static String versionText;
    private static short[] versionShort;
    private static boolean demoMode2;
    public static boolean isMenuOpen;
    public static int bonusValue;
    public static int subState;
    /**
     * State to return to when a dialogue closes. setState stores the outgoing state here unless
     * the target is 3 or the same state.
     */
    private static int nextStep;
    private static int focusIndex;
    public static int pendingCount;
    private static int stateTicks;
    private static int routeLeftY;
    private static int routeRightY;
    private static int hitTimer2;
    private static int cooldown2;
    private static boolean hintShown;
    private static boolean eventTriggered;
    private static boolean autoBattle;
    private static boolean fadeOutDone;
    private static boolean autoFire;
    private static boolean bonusCollected;
    public static boolean advanceFlag;

    /**
     * Drops the cached image, then records target and count as a pending transition and resets
     * cursorStep. It does this only when count is nonzero and focusIndex is -1; otherwise the call
     * just clears the cache.
     */
    private static void queueTransition(int target, int count) {
        cachedImage = null;
        if (count != 0 && focusIndex == -1)
            {
                focusIndex = target;
                pendingCount = count;
                cursorStep = 0;
                return;
            }
    }

    /**
     * Order matters here: the first switch still sees the outgoing subState and releases what that
     * state built, and the second switch sets up newState and may read the old subState, as state
     * 1 does for hintShown. Only after both are stateTicks reset and subState replaced, so
     * assigning it earlier would make both switches act on the new state.
     */
    public static final void setState(int newState) {
        cachedImage = (Image) null;
        if (newState != 3 && subState != newState) nextStep = subState;
        gameOverDone = false;
        switch (subState) {
        case 0:
            if (newState == 0) {
                // Positions are fixed point with 8 fractional bits, so start coordinates are
                // shifted left by 8; a startX of 10 becomes 2560.
                player.posY = Actor.startY << 8;
                player.posX = Actor.startX << 8;
            }
            if (hitTimer2 > 0) {
                animIndex = 4;
                animFrame = 15;
                setSelectedIndex(4);
            }
            break;

        case 2:
        case 3:
            // Settings and records are saved only when both timers have run out and findFreeSlot
            // returns 0.
            if (cooldown2 <= 0 && delayTimer3 <= 0 && findFreeSlot() == 0) {
                advanceFlag = true;
                autoFire = false;
                bonusCollected = false;
                demoMode2 = false;
                saveSettings();
                serializeRecords();
            }
            applyFocus(-2, -1, false);
            break;

        case 7:
            bonusValue = 0;
            isMenuOpen = false;
            stopChannel(0);
            activeSlot = 0;
            if (Actor.storyStep >= Actor.storyEnd) {
                leftCharacter = null;
                leftEntry = null;
            }
            break;
        case 9:
            // Drops the two sprites that entering state 9 creates.
            widgets[18] = (Sprite) null;
            widgets[19] = (Sprite) null;
            break;
        case 20:
        case 25:
        case 26:
            widgets[34] = (Sprite) null;
            grid = (int[][]) null;
            break;

        case 21:
            decoys = (Actor[]) null;
            itemsC = (Actor[]) null;
            bullets = (Actor[]) null;
            boss = (Actor) null;
            buttonA = (Actor) null;
            bossShot = (Actor) null;
            enabledFlags = (boolean[]) null;
            enemies = (Actor[]) null;
            Actor.clearGroup(4);
            break;

        case 24:
            int index;
            // All 20 entries are unlinked without a check, while layersB slots may be null and are
            // checked first.
            for (index = 0; index < 20; index++) {
                entries[index].unlink();
            }
            entries = (Actor[]) null;
            for (index = 0; index < 10; index++)
                if (layersB[index] != null) layersB[index].unlink();
            layersB = (Actor[]) null;
            inputState.unlink();
            inputState = (Actor) null;
            break;
        }
        switch (newState) {
        case 0:
            setStage(2);
            gameOverDone = false;
            break;

        case 1:
            applyFocus(-2, -1, false);
            // hintShown records whether the dialogue was opened from state 2; handleInput lets
            // text advance while it is set, even when laneSpeedRef is 1.
            if (subState == 2) hintShown = true;
            else hintShown = false;
            // A closed box starts its opening phase (effect 24, activeSlot 3) and parks the door
            // overlay far off-screen at -500.
            if (activeSlot == 0) {
                startEffect(24, false);
                activeSlot = 3;
                if (doorActor != null && doorActor.overlay != null) {
                    doorActor.overlay.x = -500;
                    doorActor.overlay.y = -500;
                }
            }
            if (activeSlot == 3 && doorActor != null)
                widgets[4].setAnimation(digitPositions[activeSlot][doorActor.getMood()], 1);
            sprites[2].setColor(0);
            // Wraps the text to routeLeft pixels wide within a 90-pixel area. The layout is then
            // copied into rowWidths, and an exception from the copy is caught so setup continues.
            wrapText(sprites[2], dialogText, routeLeft, 90);
            try {
                CoreCanvas.copyShorts(Sprite2.wrapBuffer, 0, rowWidths, 0, 500);
            } catch (Exception exception) {
                new StringBuffer().append("TextWrap: ").append(exception.toString());
            }
            // Example: rows 14 high with spacing 4 give 90 / 18 = 5 rows per page, and 12 wrapped
            // rows then give (12 - 1) / 5 + 1 = 3 pages.
            menuLimit = 90 / (sprites[2].getHeight() + sprites[2].getSpacing());
            pageCount = (rowWidths[0] - 1) / menuLimit + 1;
            pageIndex2 = 0;
            // A menuLimitY of -1 marks the first page's length as not yet computed; the other
            // counters restart the reveal from zero.
            menuLimitY = -1;
            elapsedTime2 = 0;
            dodgeCounter = 0;
            highlightOffset = 0;
            critCounter = 0;
            hitCounter = 0;
            setStage(3);
            break;

        case 2:
            applyFocus(-2, 5, false);
            setStage(0);
            break;

        case 7:
            beginFade(1, true);
            activeSlot = 3;
            widgets[4].setAnimation(digitPositions[activeSlot][player.getMood()], 1);
            Actor.resetAll();
            resetScene();
            bonusValue = 0;
            currentDiagram = blocks[sceneIndex];
            currentDiagram.load(lastSceneArg);
            currentDiagram.start(0, Actor.storyStep);
            routeTop = 3;
            hasScrolled = true;
            bonusAwarded = false;
            routeGoalZ = 0;
            routeBonusY = 0;
            betterCount = 0;
            routeLeftX = currentDiagram.getParam(13);
            hiddenLevelId = currentDiagram.lookup(1, Actor.chapter);
            prevSelection = -1;
            leftCharacter = player;
            leftEntry = player;
            // Companion ids below zero or equal to 99 mean no companion. A companion that differs
            // from hiddenLevelId becomes leftEntry, and one equal to it becomes leftCharacter
            // instead.
            int companionId = currentDiagram.lookup(17, Actor.chapter);
            if (companionId >= 0 && companionId != 99 && companionId != hiddenLevelId) leftEntry = Actor.byId(companionId);
            else if (companionId >= 0 && companionId != 99) leftCharacter = Actor.byId(companionId);
            setStage(4);
            break;

        case 8:
            showPanel(1);
            break;

        case 9:
            setStage(0);
            beginFade(9, false);
            widgets[18] = new Sprite(sprites[17], 320, 180);
            widgets[18].setAnimation(0, 1);
            widgets[19] = new Sprite(Actor.portraits[player.portraitId], 320, 180);
            widgets[19].setAnimation(40, 1);
            break;

        case 20:
            setStage(0);
            isGameOver = false;
            generateGrid();
            break;

        case 21:
            setStage(0);
            initLevel();
            break;

        case 22:
            resetRaceState();
            break;

        case 23:
            setStage(0);
            initRace();
            break;

        case 24:
            setStage(3);
            phase3 = 0;
            phaseTimer2 = 0;
            laneBlend = -1;
            activeEnemies2 = 0;
            cursorIndex2 = 0;
            hoverSlot = 0;
            routeSpeed = 90;
            laneIndex = 0;
            prevLaneIndex = 0;
            // The first tileMap row supplies the three route values for lane 0.
            routeA = tileMap[laneIndex][0];
            routeB = tileMap[laneIndex][1];
            routeC = tileMap[laneIndex][2];
            loadEntries();
            offsetA = 0;
            hits = 0;
            misses = 0;
            fadeAlpha2 = 0;
            layersB = new Actor[10];
            int[] params = Sprite2.allocParams((int[]) null);
            params[0] = 200;
            params[1] = -100;
            params[2] = 0;
            params[3] = 0;
            // The actor created from these four params is activated at once and kept as inputState
            // until state 24 is left, when it is unlinked.
            inputState = Actor.create(1, params);
            inputState.activate();
            cheatStep = 0;
            if (demoMode) hasMessage = true;
            else hasMessage = false;
            break;

        case 25:
            setStage(0);
            miniPhase = 0;
            setStage(0);
            // Each of gridSize cells gets three ints, and backgroundColor starts as 0xFFFFFF,
            // white in 24-bit RGB.
            cellGrid = new int[gridSize][3];
            frameIndex = 1490;
            cursorCell = new int[2];
            backgroundColor = 16777215;
            gridHighlight = false;
            hitCount2 = 0;
            hoverSlot = 0;
            beginFade(6, true);
            break;

        case 26:
            setStage(0);
            // States 20 and 26 both call generateGrid and differ only in the isGameOver value set
            // beforehand.
            isGameOver = true;
            generateGrid();
            break;

        case 27:
            pendingCount = 0;
            pendingGroup = 0;
            if (!autoBattle) titleVisible = true;
            titleFading = false;
            saveSettings();
            fadeOutDone = false;
            routeRightY = -640;
            routeLeftY = 0;
            // The player starts at x 690, past the right edge of the 640-wide screen, and its
            // sprite is moved to the same spot.
            player.baseX = 690;
            player.altitude = 360;
            player.sprite.x = player.baseX;
            player.sprite.y = player.altitude;
            player.sprite.model.setSkin(player.skins[1]);
            widgets[20].setAnimation(63, 1);
            isReturned = false;
            sprites[2].setColor(0);
            sprites[2].setColor(0);
            // The version text is string 100 followed by the MIDlet-Version property from the
            // application descriptor, wrapped at 620 pixels.
            versionText = CoreCanvas.concat(CoreCanvas.getString(100), CoreCanvas.midlet.getAppProperty("MIDlet-Version"));
            versionShort = wrapText(sprites[2], versionText, 620, 9999);
            sprites[2].layout(versionText, null);
            fireCooldown = 328;
            applyFocus(-1, 5, false);
            stopChannel(0);
            startEffect(0, true);
            break;
        }
        // subState changes only here, after both switches have run.
        stateTicks = 0;
        subState = newState;
        CoreCanvas.requestRedraw();
    }

    /**
     * Places a portrait beside the dialogue widget. Side 15 uses a left anchor and a base x of 0,
     * and any other side uses a right anchor and a base x of 640; activeSlot picks the anchor pair
     * (3: 20/23, 1: 19/24, otherwise 21/22). The offset comes from widgets[4]'s current frame, so
     * portraits follow the box animation. Setting raised lifts the sprite 72 pixels, and a null
     * sprite is ignored.
     */
    private static void positionSprite(Sprite sprite, int side, int skin, boolean raised) {
        if (sprite == null) return;
        int anchor = side == 15 ? 21 : 22;
        if (activeSlot == 3) anchor = side == 15 ? 20 : 23;
        else if (activeSlot == 1) anchor = side == 15 ? 19 : 24;
        int posX = (side == 15 ? 0 : 640) + widgets[4].model.pointX(anchor, widgets[4].frame);
        int posY = 180 + widgets[4].model.pointY(anchor, widgets[4].frame);
        sprite.model.setSkin(skin);
        sprite.x = posX;
        sprite.y = posY - (raised ? 72 : 0);
        sprite.update(CoreCanvas.frameDelta);
    }

    // Advances the scrolling reveal of the current dialogue page.
    private static void updateScroll() {
        // The last reveal position is kept so this call's step can be measured.
        int previousScroll = critCounter;
        int totalWidth = 0;
        int currentRowWidth = 640;
        int previousRowWidth = 0;
        int rowCount = menuLimit;
        int totalRows = rowWidths[0];
        // Row entries start at index 1 and take three shorts each, so page p begins at 1 + p *
        // menuLimit * 3. The last page is cut to the rows that remain.
        int firstRow = pageIndex2 * menuLimit;
        int offset = 1 + firstRow * 3;
        if (firstRow + rowCount > totalRows) rowCount = totalRows - firstRow;
        int pos = offset;
        // The loop runs one past the page so it can read previousRowWidth for the row before
        // hitCounter. currentRowWidth stays 640 when hitCounter is past the page.
        for (int row = 0; row <= rowCount; row++) {
            if (row == hitCounter - 1 && row <= rowCount) previousRowWidth = rowWidths[pos + 1];
            if (row < rowCount) {
                totalWidth += rowWidths[pos + 1];
                if (row == hitCounter) currentRowWidth = rowWidths[pos + 1];
            }
            pos += 3;
        }
        // The extra 75 lets the reveal run on past the last row, because the highlight trails 75
        // pixels behind the reveal.
        totalWidth += 75;
        menuLimitY = totalWidth;
        // menuLimitY equals totalWidth here, so the fixed-point ratio is 1 and the reveal advances
        // one pixel per time unit, up to rounding, minus the rows already finished. Example:
        // widths 200 and 150 give a length of 425, and at elapsedTime2 260 the first row is done
        // and the second is revealed to about 60.
        critCounter = CoreCanvas.fixedToInt((elapsedTime2 << 8) / menuLimitY * totalWidth) - dodgeCounter;
        int step = critCounter - previousScroll;
        // Passing the end of the current row moves on to the next one: the row's width goes into
        // dodgeCounter and the in-row position restarts at 0.
        if (critCounter > currentRowWidth && highlightOffset < critCounter) {
            critCounter = 0;
            dodgeCounter += currentRowWidth;
            ++hitCounter;
            highlightOffset += step + 1;
        } else if (highlightOffset >= critCounter) {
            highlightOffset += step;
            if (highlightOffset > previousRowWidth) highlightOffset = 0;
        } else {
            highlightOffset = critCounter - 75;
            if (highlightOffset < 0) highlightOffset = 0;
        }
        // Time is added after the position is computed, and capped so that a finished page stays
        // fully shown.
        elapsedTime2 += CoreCanvas.frameDelta;
        if (elapsedTime2 > menuLimitY) elapsedTime2 = menuLimitY;
    }

    /**
     * Runs the dialogue box once per frame, using mood to pick widgets[4]'s animation from
     * digitPositions. When the opening animation ends the box starts showing text. In the closing
     * phase it first switches to the mood's closing animation; once that ends it clears the
     * dialogue and, in state 1, returns to nextStep.
     */
    private static void handleInput(int mood) {
        eventTriggered = false;
        if (activeSlot == 3 && widgets[4].isFinished()) {
            activeSlot = 2;
            widgets[4].setAnimation(digitPositions[activeSlot][mood], 1);
        } else if (activeSlot == 1 && widgets[4].animId != digitPositions[activeSlot][mood]) widgets[4].setAnimation(digitPositions[activeSlot][mood], 1);
        else if (activeSlot == 1 && widgets[4].isFinished()) {
            activeSlot = 0;
            dialogText = (String) null;
            routeEndY = -1;
            doorActor = (Actor) null;
            if (subState == 1) {
                // hintShown is cleared only after setState, which may set it again when the target
                // is state 1.
                setState(nextStep);
                hintShown = false;
            }
        } else if (subState == 1 && (laneSpeedRef != 1 || hintShown)) {
            if (activeSlot == 2) updateScroll();
            // Keys 5 and 11, or a tap in the bottom bar outside stage 7, count as confirm, and all
            // are ignored while helpShown is set. The first confirm completes the page, the next
            // moves to the next page, and on the last page the box starts closing.
            if ((CoreCanvas.isKeyPressed(5) || CoreCanvas.isKeyPressed(11) || stage != 7 && isPointerInBottomBar()) && !helpShown) {
                if (elapsedTime2 < menuLimitY) elapsedTime2 = menuLimitY;
                else if (pageIndex2 != pageCount - 1) {
                    ++pageIndex2;
                    menuLimitY = -1;
                    elapsedTime2 = 0;
                    dodgeCounter = 0;
                    highlightOffset = 0;
                    critCounter = 0;
                    hitCounter = 0;
                } else {
                    if (activeSlot == 2) {
                        activeSlot = 1;
                        startEffect(24, false);
                    }
                    if (stage == 15) {
                        // Checks the most recent active event; frameY gives its record's offset in
                        // packedData, and -1 means it has no record.
                        int eventIndex = activeEventStart + activeEventCount - 1;
                        int[] events = (int[]) null;
                        // Event record: 16-bit counter, a count byte, then one byte per event.
                        if (frameY != null && eventIndex != -1 && frameY[eventIndex] != -1) {
                            // The counter is stored low byte first, so bytes 05 00 give 5. The
                            // record applies only when the counter equals the event's
                            // frameCounters value plus one, and a count of zero yields no events.
                            short counter = (short) (((packedData[frameY[eventIndex] + 1] & 255) << 8) | (packedData[frameY[eventIndex]] & 255));
                            if (frameCounters[eventIndex] + 1 != counter) events = (int[]) null;
                            else {
                                int readPos = frameY[eventIndex] + 2;
                                int size = packedData[readPos++] & 255;
                                if (size < 1) events = (int[]) null;
                                else {
                                    events = new int[size];
                                    for (int slot = 0; slot < size; ++slot) events[slot] = packedData[readPos++] & 255;
                                }
                            }
                        }
                        if (events != null) {
                            // Any event byte of 60 sets eventTriggered, clears the dialogue and
                            // returns to nextStep at once instead of waiting for the closing
                            // animation, leaving activeSlot at 2.
                            for (int slot = 0; slot < events.length; ++slot) if (events[slot] == 60) {
                                eventTriggered = true;
                                dialogText = (String) null;
                                routeEndY = -1;
                                doorActor = (Actor) null;
                                setState(nextStep);
                                hintShown = false;
                                activeSlot = 2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The dialogue widget advances on every call, whichever branch ran.
        widgets[4].update(CoreCanvas.frameDelta);
    }

}
