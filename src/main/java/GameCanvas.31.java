/*
 * A full-screen MIDP canvas that drives the game's menu screens: hero select, paged help, yes/no
 * dialogs, splash, settings, a single-setting switch and an extras view. Each screen is a handler
 * that takes a mode: 0 sets the screen up, 1 reads one frame of input, 2 draws, 4 clears input on
 * leaving, and some also use 3 or 5. All handlers share static state: the item list (itemFlags,
 * cursor, menuCursors) and the transition fields (transStep, nextState, transitionType), which
 * updateTransition advances after each input frame. One screen often sets dialogType or
 * previousState for the next screen to read. The constructor builds the key tables, and the Canvas
 * visibility callbacks pause or resume the loop before notifying the current state.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * State to return to on "back" from the help pages and the yes/no dialog. The constructor sets
     * it to -1.
     */
    private static int previousState;
    public static int gameMode;
    private static int lastKey;
    private static boolean isPaused;
    private static boolean paused2;
    public static int animTick;
    private static int elapsedTicks;
    private static int[][] mapData;
    private static int[][] frameData;
    private static int[] menuTextIds;
    private static int[][] spriteData;
    private static int[][] layoutData;
    private static String[] strings;
    private static int[][] rectData;
    private static int[] colorData;
    private static int transitionType;
    private static int nextState;
    /**
     * Current help page, kept in 0..10 by runHelpPages.
     */
    private static int pageIndex;
    private static boolean resourcesLoaded;
    private static byte[] dataBuffer;
    private static boolean running;
    /**
     * Stored cursor per list slot. runConfirmDialog presets slot 8 and runOptionsMenu presets slot
     * 3 before passing that slot to setItemList. runSettingsMenu saves the cursor into slot 2.
     */
    private static int[] menuCursors;
    /**
     * One entry per visible list item. The low 28 bits (mask 0xFFFFFFF) hold the item's text id,
     * and bit 0x20000000 marks an item that selection must ignore.
     */
    private static int[] itemFlags;
    private static int cursor;
    private static int anchorIndex;
    /**
     * Transition step. The handlers set 1, 2 or 4 to start one, and the help arrows only draw
     * while it is 0.
     */
    private static int transStep;
    /**
     * Chooses which question runConfirmDialog shows and which setting runOptionsMenu switches.
     * runSettingsMenu sets 1, 2 or 4.
     */
    private static int dialogType;
    private static Sprite firstHeroSprite;
    private static Sprite secondHeroSprite;
    private static boolean initialized;
    private static int[] heroMenuIds;
    private static int[] extraMenuIds;
    private static int[] mainMenuIds;
    private static int[] optionsMenu;
    private static int[] confirmMenuIds;
    private static int[] pauseMenuIds;
    private static int[] settingsMenuIds;
    private static int[] gameMenuIds;
    private static boolean textHidden;
    private static boolean messageClosed;
    private static int messageScroll;
    private static int messageId;
    private static String messageText;
    private static int messageLines;
    private static int[] frameIds;
    private static Image backgroundImage;
    private static byte[] resourceData;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Widget[] widgets;
    public static int mainCharMapping;
    public static int currentLevel;
    private static int tickCount;
    private static int[][] objectTable;
    /**
     * Bit n unlocks hero n. Bit 0 goes with item 187, bit 1 with 189, bit 2 with 188, then 190 to
     * 193 for bits 3 to 6.
     */
    private static int unlockedHeroes;
    private static int[][] questTable;
    /**
     * When set, runHeroSelect leaves every hero entry enabled, whatever unlockedHeroes holds.
     */
    private static boolean cheatActivated;
    static int loadingCount;
    private static Image titleImage;
    public static boolean busy;
    public static int selectedCharacter;
    private static Image[] images;
    public static Sprite[] sprites;
    private static int currentHeroIdx;
    private static String displayText;
    private static int transitionDir;
    private static long transitionTime;
    private static boolean dialogShown;
    public static int activeEvents;
    public static int pendingActions;
    public static boolean demoMode;
    /**
     * Set at the start of each draw mode and cleared once that screen has been painted.
     */
    private static boolean needsRedraw;
    private static boolean extrasShown;
    public static int stage;
    private static boolean reloading;
    private static boolean autoSaved;
    private static boolean saveRequested;
    private static int[][] unitTable;
    public static Graphics screenGraphics = null;
    static int pendingState;
    private static boolean repaintAll;
    /**
     * Default screen size; every layout here centres on half of these values.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean visible;
    private static MIDlet midlet;
    private long lastFrameTime;
    private static long prevTime;
    static GameCanvas instance;
    /**
     * Maps a raw key code to an action code. The keys parse from base-16 strings, so "30" to "39"
     * give 48 to 57, which are Canvas.KEY_NUM0 to KEY_NUM9.
     */
    private static Hashtable keyMap;
    /**
     * Second table for the negative key codes. It maps -1..-4 to 1..4 and -5 to 5, the same action
     * codes that keyMap gives the number keys 2, 8, 4, 6 and 5.
     */
    private static Hashtable defaultKeyMap;

    /**
     * Hero selection screen. It disables locked heroes, picks a stage from the chosen list item
     * and, for some heroes, records the main character's id from the hero sprite that matches
     * Actor.type.
     */
    private static void runHeroSelect(int mode) {
        switch (mode) {
            // Mode 0: set up the hero list
            case 0:
                // Fills the list from heroMenuIds before any entry is disabled, because
                // setItemEnabled works on items already in the list.
                setItemListFiltered(-1, heroMenuIds, 5, 1);
                setSoftKeys(-4, -3, false);
                if (!cheatActivated) {
                    // each bit of unlockedHeroes enables one hero entry
                    if ((unlockedHeroes & 0x01) != 1) {
                        setItemEnabled(187, false);
                    }
                    if ((unlockedHeroes & 0x02) != 2) {
                        setItemEnabled(189, false);
                    }
                    if ((unlockedHeroes & 0x04) != 4) {
                        setItemEnabled(188, false);
                    }
                    if ((unlockedHeroes & 0x08) != 8) {
                        setItemEnabled(190, false);
                    }
                    if ((unlockedHeroes & 0x10) != 16) {
                        setItemEnabled(191, false);
                    }
                    if ((unlockedHeroes & 0x20) != 32) {
                        setItemEnabled(192, false);
                    }
                    if ((unlockedHeroes & 0x40) != 64) {
                        setItemEnabled(193, false);
                    }
                }
                transitionDir = 1;
                transitionTime = 0L;
                needsRedraw = true;
                // Picks stage 13 unless the current main character id matches Actor.type: 12 for
                // type 0 or 11 for type 1, in which case it picks 11. For example, type 1 with
                // mapping 11 gives stage 11.
                if (Actor.type == 0 && mainCharMapping != 12 || Actor.type == 1 && mainCharMapping != 11) {
                    stage = 13;
                } else {
                    stage = 11;
                }
                // reloading is passed through, so prepareMenu knows whether the list is being
                // rebuilt during a game load.
                prepareMenu(true, reloading);
                return;
            // Mode 1: handle input
            case 1:
                // Moves the cursor first, so the soft keys and the selection below both use this
                // frame's item.
                updateCursor();
                // Over an ignored item the right soft key changes from -3 to -1, and the selection
                // branch below does nothing.
                if ((itemFlags[cursor] & 0x20000000) != 536870912) {
                    setSoftKeys(-4, -3, false);
                } else {
                    setSoftKeys(-4, -1, false);
                }
                int action = readKeyAction();
                // Actions 18, 5 and 11 all mean "select". They are accepted only on an item
                // without the 0x20000000 bit.
                if ((itemFlags[cursor] & 0x20000000) != 536870912 && (action == 18 || action == 5 || action == 11)) {
                    // The stage comes from the row of unitTable at the cursor position, not from
                    // the hero index worked out below.
                    stage = unitTable[cursor][0];
                    // Starts from the cursor position, then replaces it by the hero matching the
                    // item's text id. The list order can differ from hero order, so item 189 is
                    // hero 1 wherever it sits.
                    selectedCharacter = cursor;
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 187) {
                        selectedCharacter = 0;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 189) {
                        selectedCharacter = 1;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 188) {
                        selectedCharacter = 2;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 190) {
                        selectedCharacter = 3;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 191) {
                        selectedCharacter = 4;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 192) {
                        selectedCharacter = 5;
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 193) {
                        selectedCharacter = 6;
                    }
                    int heroKind;
                    // Heroes 1 and 5 form one kind and every other hero the other. Both kinds
                    // start the same transition to state 15.
                    switch (selectedCharacter) {
                        case 1:
                        case 5:
                            heroKind = 0;
                            break;
                        default:
                            heroKind = 1;
                            break;
                    }
                    if (heroKind == 0) {
                        transStep = 1;
                        nextState = 15;
                        transitionType = 1;
                    } else {
                        transStep = 1;
                        nextState = 15;
                        transitionType = 1;
                        // Only the second kind overwrites mainCharMapping, reading the character
                        // id from firstHeroSprite or secondHeroSprite according to Actor.type.
                        if (Actor.type == 0) {
                            mainCharMapping = firstHeroSprite.getCharacterId();
                        } else if (Actor.type == 1) {
                            mainCharMapping = secondHeroSprite.getCharacterId();
                        }
                        new StringBuffer().append("-----------s_game_main_char_mmapping: ").append(mainCharMapping);
                    }
                } else if (action == 19) {
                    // Action 19 is "back". Step 4 with nextState 6 leaves for state 6.
                    transStep = 4;
                    nextState = 6;
                }
                // Called every input frame, whether or not a key was pressed, so a transition
                // started earlier keeps advancing.
                updateTransition(true);
                return;
            // Mode 2: draw
            case 2:
                needsRedraw = true;
                if (true != false || repaintAll) {
                    sprites[9].paint(screenGraphics, 80, 0, 0, 0, 0, 0);
                    if (!textHidden) {
                        int cx = screenWidth >> 1;
                        int cy = screenHeight >> 1;
                        drawTextBox(cx, cy);
                        String str = getString(186);
                        drawText(3, 0, str.toUpperCase(), cx, cy + getTitleOffset(), 3);
                        int wy = (cy + getBoxTop());
                        int wh = getBoxHeight();
                        // Clips to a 195-pixel-wide window centred on cx (cx - 97 to cx + 97),
                        // with top and height from the box helpers. Menu items scrolled outside
                        // the box are cut off.
                        setClip(screenGraphics, cx - 97, wy, 195, wh);
                        drawMenuItems(cy + getContentOffset(), 1);
                        int clipW = screenWidth;
                        int clipH = screenHeight;
                        // Restores the full-screen clip before the title frame, which is drawn
                        // outside the box window.
                        setClip(screenGraphics, 0, 0, clipW, clipH);
                        drawTitleFrame(0, cy + getTitleOffset());
                        clipW = screenWidth;
                        clipH = screenHeight;
                        setClip(screenGraphics, 0, 0, clipW, clipH);
                    }
                    needsRedraw = false;
                }
                return;
            case 4:
                resetInput();
                return;
        }
    }

    /**
     * Help screen of 11 pages whose text ids are 913 to 923. Left and right step between pages,
     * and back returns to previousState.
     */
    private void runHelpPages(int mode) {
        switch (mode) {
            // Mode 0: set up the paged text, starting at the first page
            case 0:
                setSoftKeys(-4, -1, false);
                // Resets the list cursor, because this screen shows text rather than items.
                resetListCursor(-1, 0);
                pageIndex = 0;
                transitionDir = 1;
                transitionTime = 0L;
                needsRedraw = true;
                break;
            // Mode 1: back, previous page, next page
            case 1:
                int action = readKeyAction();
                if (action == 19) {
                    transStep = 4;
                    nextState = previousState;
                    playSound(8, false);
                } else if (action == 12 || action == 4) {
                    pageIndex++;
                    if (pageIndex >= 11) {
                        pageIndex = 10;
                    } else {
                        playSound(8, false);
                    }
                    needsRedraw = true;
                } else if (action == 10 || action == 3) {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    } else {
                        playSound(8, false);
                    }
                    needsRedraw = true;
                }
                updateTransition(true);
                break;
            // Mode 2: draw the current page with its page number and arrows
            case 2:
                needsRedraw = true;
                if (true != false || repaintAll) {
                    // When opened from state 12 the screen gets a flat fill instead of the sprite
                    // background.
                    if (previousState != 12) {
                        sprites[9].paint(screenGraphics, 80, 0, 0, 0, 0, 0);
                    } else {
                        clearBackground();
                        setColor(-2144851936);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    if (!textHidden) {
                        int cx = screenWidth >> 1;
                        int cy = screenHeight >> 1;
                        drawTextBox(cx, cy);
                        String title = getString(69);
                        drawText(3, 0, title.toUpperCase(), cx, cy + getTitleOffset(), 3);
                        // The page index chooses the string: page 0 reads id 913 and page 10 reads
                        // id 923.
                        int textId = 913 + pageIndex;
                        displayText = getString(textId);
                        // Wraps the page text to 175 pixels, which fits inside the 195-pixel clip
                        // window started 87 pixels left of centre.
                        displayText = wrapText(sprites[2], displayText, 175);
                        int wy = (cy + getBoxTop());
                        int wh = getBoxHeight();
                        setClip(screenGraphics, cx - 97, wy, 195, wh);
                        drawText(2, 0, displayText, cx - 87, cy + getContentOffset() - 43, 20);
                        int clipW = screenWidth;
                        int clipH = screenHeight;
                        setClip(screenGraphics, 0, 0, clipW, clipH);
                        drawTitleFrame(0, cy + getTitleOffset());
                        // The page counter and arrows appear only when no transition is running
                        // and the game is not paused.
                        if (transStep == 0 && transitionDir == 0 && !isPaused) {
                            int cCur = pageIndex + 1;
                            // Shows a 1-based count, e.g. pageIndex 2 draws "3/11".
                            String pageStr = cCur + "/" + 11;
                            drawText(2, 0, pageStr, cx, cy + getContentOffset() + 54, 17);
                            if (pageIndex > 0) {
                                Sprite arrowSprite = widgets[14].sprite;
                                // The arrow animation advances one frame every 4 ticks and cycles
                                // 0..3. For example, animTick 13 gives (13 >> 2) % 4 = 3.
                                int frame = ((animTick >> 2) % 4);
                                int arrowY = cy + getContentOffset() + 61;
                                // Frame 41 at cx - 87 marks that an earlier page exists. Frame 40
                                // at cx + 87, below, marks a later one.
                                arrowSprite.paintFrame(screenGraphics, 41, frame, cx - 87, arrowY, 0, 0, 0);
                            }
                            if (10 > pageIndex) {
                                Sprite arrowSprite = widgets[14].sprite;
                                int frame = ((animTick >> 2) % 4);
                                int arrowY = cy + getContentOffset() + 61;
                                arrowSprite.paintFrame(screenGraphics, 40, frame, cx + 87, arrowY, 0, 0, 0);
                            }
                        }
                    }
                    needsRedraw = false;
                }
                break;
            case 4:
                resetInput();
                break;
            default:
                break;
        }
    }

    /**
     * Yes/no dialog whose question, background and effect of "yes" (item 6) depend on dialogType.
     * "No" (item 7) or back returns to previousState, except that dialog 1 always returns to state
     * 3.
     */
    private void runConfirmDialog(int mode) {
        switch (mode) {
            // Mode 0: set up the yes/no list for the current dialog type
            case 0:
                if (dialogType == 6) {
                    menuTextIds[25] = 0;
                } else {
                    menuTextIds[25] = 6;
                }
                // Presets the stored cursor of slot 8 to the second entry before setItemList reads
                // it. Mode 4 also leaves the live cursor at 1.
                menuCursors[8] = 1;
                setItemList(8, confirmMenuIds, 9);
                // Dialog 1 gets soft key -1 in place of -3. Mode 1 also ignores back for it, so it
                // can only be left by answering.
                if (dialogType == 1) {
                    setSoftKeys(-1, -3, false);
                } else {
                    setSoftKeys(-4, -3, false);
                }
                transitionDir = 1;
                transitionTime = 0L;
                needsRedraw = true;
                break;
            // Mode 1: handle the answer
            case 1:
                // Set when the message box opened by dialog 5 is dismissed. Message 89 then moves
                // straight to state 8 without a further transition step.
                if (messageClosed) {
                    messageClosed = false;
                    transitionTime = 0L;
                    transitionDir = 1;
                    if (messageId == 89) {
                        changeState(8);
                        return;
                    }
                } else {
                    updateCursor();
                    int action = readKeyAction();
                    // Input is dropped while a transition is running, so one key press cannot
                    // answer twice.
                    if (transStep != 0) {
                        action = 0;
                    }
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19 && dialogType != 1) {
                            transStep = 4;
                            nextState = previousState;
                        }
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 6) {
                        // Item text id 6 is the "yes" entry.
                        switch (dialogType) {
                            case 1:
                                transStep = 4;
                                nextState = 3;
                                // Dialog 1 turns sound on and starts music track 0 before leaving
                                // for state 3.
                                soundEnabled = true;
                                playMusic(0, true);
                                break;
                            case 2:
                                // Returns before updateTransition, so no transition step runs this
                                // frame.
                                pendingState = -1;
                                return;
                            case 3:
                                // Progress is saved and reset only when nothing is active,
                                // loading, queued, busy or pending. Otherwise the reset is
                                // skipped, but the dialog still closes.
                                if (activeEvents == 0 && loadingCount == 0 && getQueuedCount() == 0 && !busy && pendingActions == 0) {
                                    autoSaved = false;
                                    saveRequested = false;
                                    dialogShown = false;
                                    saveSettings();
                                    resetProgress();
                                }
                                pendingState = -1;
                                return;
                            case 4:
                                if (activeEvents == 0 && loadingCount == 0 && getQueuedCount() == 0 && !busy && pendingActions == 0) {
                                    autoSaved = false;
                                    saveRequested = false;
                                    dialogShown = false;
                                    saveSettings();
                                    resetProgress();
                                }
                                transitionType = 2;
                                nextState = 6;
                                // Sets nextState 6 and transition type 2 before changeState(4), so
                                // state 4 has them ready when it starts.
                                changeState(4);
                                return;
                            case 5: {
                                // Dialog 5 stays on screen and opens message 89 in sprite 3,
                                // wrapped to 150 pixels. The line count is kept for scrolling, and
                                // closing the message is handled by the messageClosed branch
                                // above.
                                resetMessage();
                                transStep = 2;
                                messageScroll = 0;
                                messageId = 89;
                                messageText = getString(89);
                                displayText = wrapText(sprites[3], messageText, 150);
                                sprites[3].setText(displayText, null);
                                messageLines = Sprite.lineCount;
                                needsRedraw = true;
                                break;
                            }
                            case 6:
                                transStep = 4;
                                nextState = 7;
                                // The reloading flag is true only around loadGame. After loading,
                                // the hero index returns to 0, the stage to 11 and the actor is
                                // reset before state 7 is shown.
                                reloading = true;
                                loadGame();
                                reloading = false;
                                stage = 11;
                                currentHeroIdx = 0;
                                Actor.resetActor();
                                break;
                            default:
                                break;
                        }
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 7) {
                        transStep = 4;
                        nextState = previousState;
                        if (dialogType == 1) {
                            nextState = 3;
                        }
                    }
                }
                updateTransition(true);
                break;
            // Mode 2: draw the question for the current dialog type
            case 2:
                needsRedraw = true;
                if (true != false || repaintAll) {
                    // Dialog 1 draws over the splash image, dialogs 3 and 4 over a flat fill, and
                    // the rest over the sprite background.
                    if (dialogType == 1) {
                        Image image = images[0];
                        drawImage(screenGraphics, image, 0, 0, 20);
                    } else if (dialogType != 4 && dialogType != 3) {
                        sprites[9].paint(screenGraphics, 80, 0, 0, 0, 0, 0);
                    } else {
                        clearBackground();
                        setColor(-2144851936);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    if (!textHidden) {
                        int cx = screenWidth >> 1;
                        int cy = screenHeight >> 1;
                        drawTextBox(cx, cy);
                        // While paused, only the box and the title frame are drawn, with no
                        // question or answers.
                        if (!isPaused) {
                            String title = "";
                            String text = "";
                            switch (dialogType) {
                                case 1:
                                    title = getString(29);
                                    text = getString(28);
                                    break;
                                // Dialogs 2 and 3 share the same title and question strings and
                                // differ only in what "yes" does.
                                case 2:
                                    title = getString(73);
                                    text = getString(39);
                                    break;
                                case 3:
                                    title = getString(73);
                                    text = getString(39);
                                    break;
                                case 4:
                                    title = getString(60);
                                    text = getString(97);
                                    break;
                                case 5:
                                    title = getString(85);
                                    text = getString(88);
                                    break;
                                case 6:
                                    title = getString(62);
                                    text = getString(42);
                                    break;
                                default:
                                    break;
                            }
                            drawText(3, 0, title.toUpperCase(), cx, cy + getTitleOffset(), 3);
                            int wy = (cy + getBoxTop());
                            int wh = getBoxHeight();
                            setClip(screenGraphics, cx - 97, wy, 195, wh);
                            // Default vertical offsets put the question 29 pixels above and the
                            // answers 24 pixels below the content origin. Dialog 6 spreads them to
                            // -45 and 38, and dialog 5 only raises the question to -43.
                            int yOff = -29;
                            int yOff2 = 24;
                            if (dialogType == 6) {
                                yOff = -45;
                                yOff2 = 38;
                            } else if (dialogType == 5) {
                                yOff = -43;
                            }
                            drawText(2, 0, wrapText(sprites[2], text, 175), cx, cy + getContentOffset() + yOff, 17);
                            drawMenuItems(cy + getContentOffset() + yOff2, 1);
                        }
                        int clipW = screenWidth;
                        int clipH = screenHeight;
                        setClip(screenGraphics, 0, 0, clipW, clipH);
                        drawTitleFrame(0, cy + getTitleOffset());
                    }
                    needsRedraw = false;
                }
                break;
            case 4:
                resetInput();
                // Leaves the live cursor on the second entry, matching the preset in mode 0.
                cursor = 1;
                return;
        }
    }

    /**
     * Title screen. It draws images[0] with a blinking prompt and a footer string, and goes to
     * state 6 when select is pressed.
     */
    private static void runSplashScreen(int mode) {
        switch (mode) {
            // Mode 0: set up the splash screen and save the settings
            case 0: {
                setSoftKeys(-1, -1, false);
                transitionDir = 1;
                transitionTime = 0L;
                // Settings are saved once when the title screen is set up.
                saveSettings();
                break;
            }
            // Mode 1: leave on select
            case 1:
                int action = readKeyAction();
                // Only actions 5 and 11 leave. Action 18, which other screens also accept as
                // select, is ignored here.
                if (action == 5 || action == 11) {
                    changeState(6);
                }
                break;
            // Mode 2: draw the splash image and the blinking prompt
            case 2: {
                Image image = images[0];
                drawImage(screenGraphics, image, 0, 0, 20);
                // Bit 0x200 of the clock flips every 512 ms, so the prompt shows for 512 ms and
                // hides for 512 ms.
                if (!textHidden && (System.currentTimeMillis() & 0x200L) != 0L) {
                    String str = getString(38);
                    drawText(3, 0, str.toUpperCase(), screenWidth >> 1, screenHeight - 38, 3);
                }
                // String 100 is drawn twice: first in style 4 one pixel left of centre, then in
                // style 0 at centre on top of it.
                drawText(1, 4, getString(100), (screenWidth >> 1) - 1, screenHeight - 10, 3);
                drawText(1, 0, getString(100), screenWidth >> 1, screenHeight - 10, 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Settings list. Three items each open state 14 with dialogType set to the same value that
     * runOptionsMenu reads (1, 2 or 4), and back goes to state 12.
     */
    private void runSettingsMenu(int mode) {
        switch (mode) {
            // Mode 0: set up the settings list
            case 0:
                setItemList(-1, settingsMenuIds, 9);
                // Moves the cursor to item 85 and takes that position as the anchor.
                selectItem(85, true);
                anchorIndex = cursor;
                setSoftKeys(-4, -3, false);
                transitionDir = 1;
                transitionTime = 0L;
                needsRedraw = true;
                break;
            // Mode 3: remember the cursor
            case 3:
                // Mode 3 keeps the cursor in slot 2 so the list position can be restored later.
                menuCursors[2] = cursor;
                break;
            // Mode 1: open the chosen setting
            case 1:
                updateCursor();
                int action = readKeyAction();
                if (action != 18 && action != 5 && action != 11) {
                    if (action == 19) {
                        transStep = 4;
                        nextState = 12;
                    }
                } else if ((itemFlags[cursor] & 0xFFFFFFF) == 29) {
                    transStep = 4;
                    nextState = 14;
                    dialogType = 1;
                } else if ((itemFlags[cursor] & 0xFFFFFFF) == 86) {
                    transStep = 4;
                    nextState = 14;
                    dialogType = 2;
                } else if ((itemFlags[cursor] & 0xFFFFFFF) == 205) {
                    transStep = 4;
                    nextState = 14;
                    dialogType = 4;
                }
                updateTransition(true);
                break;
            // Mode 2: draw the settings list
            case 2:
                needsRedraw = true;
                if (true != false || repaintAll) {
                    clearBackground();
                    setColor(-2144851936);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    int cx = screenWidth >> 1;
                    int cy = screenHeight >> 1;
                    drawTextBox(cx, cy);
                    String str = getString(68);
                    drawText(3, 0, str.toUpperCase(), cx, cy + getTitleOffset(), 3);
                    int wy = (cy + getBoxTop());
                    int wh = getBoxHeight();
                    setClip(screenGraphics, cx - 97, wy, 195, wh);
                    drawMenuItems(cy + getContentOffset(), 1);
                    int clipW = screenWidth;
                    int clipH = screenHeight;
                    setClip(screenGraphics, 0, 0, clipW, clipH);
                    drawTitleFrame(0, cy + getTitleOffset());
                    clipW = screenWidth;
                    clipH = screenHeight;
                    setClip(screenGraphics, 0, 0, clipW, clipH);
                    needsRedraw = false;
                }
                break;
            case 4:
                resetInput();
                break;
        }
    }

    /**
     * On/off screen for the setting chosen by dialogType: 1 is sound, 2 is vibration and 4 is
     * demoMode. Item 34 and item 35 each apply, save and return to state 13.
     */
    private void runOptionsMenu(int mode) {
        switch (mode) {
            // Mode 0: preselect the current value of the chosen setting
            case 0:
                switch (dialogType) {
                    case 1: {
                        // For sound and vibration the "on" entry is 0. For dialogType 4 the preset
                        // is inverted: demoMode true preselects entry 1, matching item 35 setting
                        // demoMode true below.
                        menuCursors[3] = soundEnabled ? 0 : 1;
                        break;
                    }
                    case 2: {
                        menuCursors[3] = vibrationEnabled ? 0 : 1;
                        break;
                    }
                    case 4: {
                        menuCursors[3] = demoMode ? 1 : 0;
                        break;
                    }
                    default:
                        break;
                }
                setItemList(3, optionsMenu, 9);
                setSoftKeys(-4, -3, false);
                transitionDir = 1;
                transitionTime = 0L;
                needsRedraw = true;
                break;
            // Mode 1: switch the chosen setting on (item 34) or off (item 35)
            case 1:
                // Unlike the other lists, the selection is read before updateCursor runs further
                // down, so it applies to the cursor from the previous frame.
                int action = readKeyAction();
                if (action != 18 && action != 5 && action != 11) {
                    if (action == 19) {
                        transStep = 4;
                        nextState = 13;
                    }
                } else {
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 34) {
                        switch (dialogType) {
                            case 1: {
                                // Sound is switched on before sample 9 plays, so the confirmation
                                // click is heard.
                                soundEnabled = true;
                                playSound(9, false);
                                saveSettings();
                                break;
                            }
                            case 2: {
                                vibrationEnabled = true;
                                saveSettings();
                                // Vibrates for 300 ms after the new value is saved.
                                vibrate(300);
                                break;
                            }
                            case 4: {
                                // For dialogType 4, item 34 clears demoMode and item 35 sets it,
                                // the reverse of the other two settings.
                                demoMode = false;
                                saveSettings();
                                break;
                            }
                            default:
                                break;
                        }
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 35) {
                        switch (dialogType) {
                            case 1: {
                                // Music is stopped before sound is switched off.
                                stopMusic();
                                soundEnabled = false;
                                saveSettings();
                                break;
                            }
                            case 2: {
                                vibrationEnabled = false;
                                saveSettings();
                                break;
                            }
                            case 4: {
                                demoMode = true;
                                saveSettings();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Any selection, even one on an item that is neither 34 nor 35, returns to
                    // state 13.
                    transStep = 4;
                    nextState = 13;
                }
                updateCursor();
                updateTransition(true);
                break;
            // Mode 2: draw the chosen setting
            case 2:
                // Redraws are forced while widget 11's animation has not finished. After that the
                // screen repaints only when needsRedraw or repaintAll is set.
                if (!widgets[11].isFinished()) {
                    needsRedraw = true;
                }
                if (needsRedraw || repaintAll) {
                    clearBackground();
                    setColor(-2144851936);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    int cx = screenWidth >> 1;
                    int cy = screenHeight >> 1;
                    drawTextBox(cx, cy);
                    String title = "";
                    switch (dialogType) {
                        case 1: {
                            title = getString(29);
                            break;
                        }
                        case 2: {
                            title = getString(86);
                            break;
                        }
                        case 4: {
                            title = getString(205);
                            break;
                        }
                        default:
                            break;
                    }
                    drawText(3, 0, title.toUpperCase(), cx, cy + getTitleOffset(), 3);
                    int wy = (cy + getBoxTop());
                    int wh = getBoxHeight();
                    setClip(screenGraphics, cx - 97, wy, 195, wh);
                    drawMenuItems(cy + getContentOffset(), 1);
                    int clipW = screenWidth;
                    int clipH = screenHeight;
                    setClip(screenGraphics, 0, 0, clipW, clipH);
                    drawTitleFrame(0, cy + getTitleOffset());
                    clipW = screenWidth;
                    clipH = screenHeight;
                    setClip(screenGraphics, 0, 0, clipW, clipH);
                    needsRedraw = false;
                }
                break;
            case 4:
                resetInput();
                switch (dialogType) {
                    // Leaving the demo setting resets both the cursor and the anchor to 0.
                    case 4: {
                        cursor = 0;
                        anchorIndex = 0;
                        break;
                    }
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Hands the screen to ExtrasView, which turns key actions into its own item ids and reports
     * when to leave.
     */
    private static void runExtrasScreen(int mode) {
        switch (mode) {
            case 0:
                setSoftKeys(-1, -1, false);
                // Stops sound channel 0 and shows message 36 through ExtrasView unless extrasShown
                // is set.
                stopSound(0);
                if (!extrasShown) {
                    ExtrasView.showMessage(getString(36), 0);
                }
                break;
            // Mode 1: translate the key action and pass it to the extras view
            case 1:
                int action = readKeyAction();
                int itemId = 0;
                // Merges action pairs into one id, e.g. 1 and 8 both give 21. These are the same
                // pairs that the constructor gives one number key. Unlisted actions pass 0.
                switch (action) {
                    case 1:
                    case 8: {
                        itemId = 21;
                        break;
                    }
                    case 2:
                    case 14: {
                        itemId = 32;
                        break;
                    }
                    case 3:
                    case 10: {
                        itemId = 23;
                        break;
                    }
                    case 4:
                    case 12: {
                        itemId = 24;
                        break;
                    }
                    case 5:
                    case 11:
                    case 18: {
                        itemId = 25;
                        break;
                    }
                    case 19: {
                        itemId = 26;
                        break;
                    }
                    default:
                        break;
                }
                // A true result from ExtrasView means it is finished, and the canvas returns to
                // state 6.
                if (ExtrasView.handleKey(itemId)) {
                    changeState(6);
                }
                break;
            case 2:
                ExtrasView.paint(screenGraphics);
                break;
            case 4:
                ExtrasView.setActive(false);
                break;
            case 5:
                ExtrasView.setActive(true);
                break;
            default:
                break;
        }
    }

    /**
     * The first argument must be the MIDlet and the second its Display; the casts throw if they
     * are not. The instance is stored statically, so the static handlers can reach this canvas.
     */
    GameCanvas(Object a, Object b) {
        instance = this;
        pendingState = -1;
        visible = true;
        midlet = (MIDlet) a;
        display = (Display) b;
        enterFullScreen();
        defaultKeyMap = new Hashtable();
        keyMap = new Hashtable();
        // Maps the number keys to action codes. For example, "32" (KEY_NUM2) gives 1 and "38"
        // (KEY_NUM8) gives 2, so the number pad and the defaultKeyMap direction codes produce the
        // same actions.
        keyMap.put(new Integer(Integer.parseInt("30", 16)), new Integer(Integer.parseInt("6", 16)));
        keyMap.put(new Integer(Integer.parseInt("31", 16)), new Integer(Integer.parseInt("7", 16)));
        keyMap.put(new Integer(Integer.parseInt("32", 16)), new Integer(Integer.parseInt("1", 16)));
        keyMap.put(new Integer(Integer.parseInt("33", 16)), new Integer(Integer.parseInt("9", 16)));
        keyMap.put(new Integer(Integer.parseInt("34", 16)), new Integer(Integer.parseInt("3", 16)));
        keyMap.put(new Integer(Integer.parseInt("35", 16)), new Integer(Integer.parseInt("5", 16)));
        keyMap.put(new Integer(Integer.parseInt("36", 16)), new Integer(Integer.parseInt("4", 16)));
        keyMap.put(new Integer(Integer.parseInt("37", 16)), new Integer(Integer.parseInt("d", 16)));
        keyMap.put(new Integer(Integer.parseInt("38", 16)), new Integer(Integer.parseInt("2", 16)));
        keyMap.put(new Integer(Integer.parseInt("39", 16)), new Integer(Integer.parseInt("f", 16)));
        // "23" and "2a" parse to 35 and 42, Canvas.KEY_POUND and KEY_STAR, and map to 17 and 16.
        // "-6" and "-7" stay negative and map to 18 and 19, the select and back codes the handlers
        // test.
        keyMap.put(new Integer(Integer.parseInt("23", 16)), new Integer(Integer.parseInt("11", 16)));
        keyMap.put(new Integer(Integer.parseInt("2a", 16)), new Integer(Integer.parseInt("10", 16)));
        keyMap.put(new Integer(Integer.parseInt("-6", 16)), new Integer(Integer.parseInt("12", 16)));
        keyMap.put(new Integer(Integer.parseInt("-7", 16)), new Integer(Integer.parseInt("13", 16)));
        defaultKeyMap.put(new Integer(Integer.parseInt("-5", 16)), new Integer(Integer.parseInt("5", 16)));
        defaultKeyMap.put(new Integer(Integer.parseInt("-1", 16)), new Integer(Integer.parseInt("1", 16)));
        defaultKeyMap.put(new Integer(Integer.parseInt("-2", 16)), new Integer(Integer.parseInt("2", 16)));
        defaultKeyMap.put(new Integer(Integer.parseInt("-3", 16)), new Integer(Integer.parseInt("3", 16)));
        defaultKeyMap.put(new Integer(Integer.parseInt("-4", 16)), new Integer(Integer.parseInt("4", 16)));
        // Both timers start from the same moment, so the first frame measures no elapsed time.
        prevTime = System.currentTimeMillis();
        lastFrameTime = prevTime;
        // Gives keys 2, 4, 6, 8 and 5 a second code each (8, 10, 12, 14 and 11). These codes pair
        // with their keyMap codes 1, 3, 4, 2 and 5, matching the pairs runExtrasScreen and the
        // help pages treat alike.
        resolveMode(false, Integer.parseInt("32", 16), Integer.parseInt("8", 16));
        resolveMode(false, Integer.parseInt("34", 16), Integer.parseInt("a", 16));
        resolveMode(false, Integer.parseInt("36", 16), Integer.parseInt("c", 16));
        resolveMode(false, Integer.parseInt("38", 16), Integer.parseInt("e", 16));
        resolveMode(false, Integer.parseInt("35", 16), Integer.parseInt("b", 16));
        gameMode = 1;
        previousState = -1;
        lastKey = -1;
        isPaused = false;
        // The object starts with isPaused false but paused2 true, and with no previous state or
        // last key.
        paused2 = true;
        animTick = 0;
        elapsedTicks = 0;
    }

    /**
     * Called by the platform when the canvas leaves the screen. The loop is paused before the
     * state handler hears about it.
     */
    public final void hideNotify() {
        pauseLoop();
        handleState(5);
    }

    /**
     * Called when the canvas is shown again. The loop resumes before the state handler is
     * notified.
     */
    public final void showNotify() {
        resumeLoop();
        handleState(4);
    }
}
