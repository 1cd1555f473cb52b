/*
 * Runs three menu screens as tick-driven state machines: character selection with name entry, a
 * level picker, and an on/off settings screen. Each method takes a phase: 0 builds the item list,
 * soft keys and starting state; 1 reads keys and moves the cursor; 2 paints to screenGraphics; 4
 * calls retryPendingSkill; the main menu also has 3, which leaves name entry. All three share the
 * static cursor, itemFlags, needsRedraw and exit fields, so phase 0 of a screen must run before
 * its phases 1 and 2. A screen is left by setting fadeAlpha and actionTimer, never by changing
 * screens directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all GameCanvas instances share one cursor, item list and text-paging
 * state. Each screen's phase 0 overwrites whatever the previous screen left in them.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    private static boolean active;
    private static int[][] levelData;
    private static int[][] spriteData;
    private static int[][] animData;
    private static int[] counters;
    private static int[][] profileFrames;
    private static String[] texts;
    private static int[][] layoutData;
    private static int[] layoutValues;
    /**
     * Main menu setup sets this to 5, and its back key acts only while it is still 5. After
     * confirm sets it to 1, further back presses on that screen do nothing.
     */
    private static int stage2;
    /**
     * Always set together with fadeAlpha when a screen is left: 15 with fadeAlpha 1 on the forward
     * path, 6 or 8 with fadeAlpha 4 on the back path.
     */
    private static int actionTimer;
    private static byte[] dataBytes;
    private static byte[] saveBytes;
    private static int[] optionsMenu;
    /**
     * Each entry holds an item id in its low 28 bits, read with mask 0xfffffff. Bit 0x20000000 is
     * tested on its own in level select to decide whether confirm is accepted.
     */
    private static int[] itemFlags;
    private static int cursor;
    /**
     * Last cursor value the main menu reacted to. Storing -1 makes cursor differ from it on the
     * next tick, which re-runs the selection refresh.
     */
    private static int anchorIndex;
    private static int fadeAlpha;
    /**
     * Which setting the options screen edits: 1, 2 or 4. Any other value leaves the title empty
     * and makes confirm change nothing.
     */
    private static int cursor3;
    private static Sprite font;
    private static Sprite camera;
    private static Sprite cursorSprite;
    private static Sprite cursorSprite2;
    private static int[] mainMenuItems;
    private static int[] actorFlags;
    private static int[] extraMenuItems;
    private static int[] labels2;
    private static int[] cellStates;
    private static int[] moreMenuItems;
    private static boolean pause;
    private static boolean soundEnabled;
    private static boolean hasExtraFlag;
    private static Widget[] widgets;
    private static boolean stateFlag;
    public static int charClass;
    private static short[] charWidths;
    private static int charMask;
    private static int[][] gridData;
    private static boolean unlockAll;
    static int listOffset;
    private static int pageCount;
    private static int pageIndex;
    /**
     * Text lines that fit in one page of the description box: 57 divided by the glyph width plus
     * height of sprites2[2].
     */
    private static int bonusValue;
    private static int rankIndex;
    private static int maxWait;
    private static int charPhase;
    private static int charIndexA;
    private static int charIndexB;
    private static int charIndexC;
    private static int boxX;
    private static int boxY;
    private static String appTag;
    private static Image backgroundImage;
    /**
     * Receives the first 500 entries of Sprite.shortBuffer after every layoutText call. Entry 0 is
     * the count that pageCount is derived from.
     */
    private static short[] charWidths2;
    /**
     * True while the player is typing a name. It switches the main menu's key handling, soft keys
     * and drawing.
     */
    private static boolean inputBuffer;
    private static boolean hasInput;
    private static String charName;
    /**
     * -1 means no letter is pending. Any other value is added to the name length when checking the
     * six-character limit for the text cursor.
     */
    private static byte charIndex;
    private static int blink;
    private static int textMode;
    private static boolean needsReloading;
    public static Sprite[] sprites2;
    private static int menuDepth;
    private static int printDir;
    private static long clearTimer;
    private static int[][] frameTable;
    private static boolean cleared;
    private static int currentRoom;
    /**
     * Set from the chosen level-select item, and read again by level select setup to pick where
     * the chain of hidden items starts.
     */
    private static int bonusLevel;
    public static int cinematicPhase;
    public static boolean demoMode;
    private static int experience;
    private static int nextCutscene;
    private static int resultTimer;
    private static boolean needsRedraw;
    public static int stage;
    public static int difficultyLevel;
    private static boolean altLayout;
    /**
     * Stays null until assigned; every phase-2 branch draws through it.
     */
    public static Graphics screenGraphics = null;
    private static boolean debug;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int elapsedTime;

    /**
     * Phase 0 picks character 0, places the two portraits and the highlight, and lays out its
     * description. Phase 1 reacts first to a cursor change, then to keys: the first confirm
     * finishes the text reveal, the second opens name entry, and a name of two or more characters
     * starts play. Phase 2 repaints every tick.
     */
    private static void updateMainMenu(int phase) {
        switch (phase) {
            case 0:
                // Builds the list from actorFlags with mode 0. Phase 1 reads the resulting
                // itemFlags, whose id 0 or 1 selects the character.
                setItemListWithMode(-1, actorFlags, 9, 0);
                setSoftKeys(-4, -3, false);
                printDir = 1;
                clearTimer = 0L;
                needsRedraw = true;
                stage2 = 5;
                PlayerData.selectedCharacter = 0;
                rankIndex = 3;
                listOffset = 0;
                inputBuffer = false;
                hasInput = true;
                blink = -1;
                charIndex = -1;
                // The default name depends on the selected character, and is restored whenever
                // name entry is cancelled with an empty name.
                charName = (PlayerData.selectedCharacter == 0) ? decodeString(560) : decodeString(559);
                widgets[13].setFrame(1, -1);
                // Portraits sit 48 pixels either side of the screen centre, at x 72 and 168 on the
                // default 240-wide screen. widgets[14] marks the chosen one at y 99.
                widgets[13].x = (screenWidth >> 1) - 48;
                widgets[13].y = 134;
                widgets[12].setFrame(1, -1);
                widgets[12].x = (screenWidth >> 1) + 48;
                widgets[12].y = 134;
                widgets[14].setFrame(42, -1);
                widgets[14].x = (screenWidth >> 1) - 48;
                widgets[14].y = 99;
                cinematicPhase = 1;
                // The profileFrames column is inverted: character 0 reads column 1 and character 1
                // reads column 0, both in row rankIndex 3.
                widgets[4].setFrame(profileFrames[rankIndex][PlayerData.selectedCharacter == 0 ? 1 : 0], 1);
                widgets[17].setSprite(cursorSprite);
                // Kept off screen until placeSprite positions it later in phase 1.
                widgets[17].x = -500;
                widgets[17].y = -500;
                appTag = decodeString(1119);
                textMode = 3;
                boxX = 6;
                boxY = 212;
                sprites2[2].setPose(0);
                // Lays out the description in a 212 by 57 box. Lines per page come from the glyph
                // size: with width plus height 19, bonusValue is 3, and a count of 7 in
                // charWidths2[0] gives (7-1)/3+1 = 3 pages. A count of 0 still yields one page,
                // because -1/3 truncates to 0. Width plus height must stay at 57 or below, or
                // bonusValue becomes 0 and the next division throws ArithmeticException.
                layoutText(sprites2[2], appTag, 212, 57);
                copyArray(Sprite.shortBuffer, 0, charWidths2, 0, 500);
                bonusValue = 57 / (sprites2[2].width() + sprites2[2].height());
                pageCount = (charWidths2[0] - 1) / bonusValue + 1;
                // Resetting the page and reveal counters restarts the text from its first page.
                // The same block is repeated after every layoutText call in this method.
                pageIndex = 0;
                maxWait = -1;
                charMask = 0;
                charIndexC = 0;
                charIndexA = 0;
                charIndexB = 0;
                charPhase = 0;
                applyState(true, altLayout);
                break;

            // Leaves name entry without restoring the name or changing the soft keys.
            case 3:
                inputBuffer = false;
                break;

            case 1:
                widgets[13].draw(elapsedTime);
                widgets[12].draw(elapsedTime);
                widgets[14].draw(elapsedTime);
                // In name entry the soft keys follow the name: an empty name gets (-4, -1), one
                // character with no pending letter gets (-6, -1), and anything else gets (-6, -3).
                if (!inputBuffer) {
                    handleNavigation();
                } else {
                    if (charName.length() == 0) {
                        setSoftKeys(-4, -1, false);
                    } else if (charName.length() == 1 && charIndex == -1) {
                        setSoftKeys(-6, -1, false);
                    } else {
                        setSoftKeys(-6, -3, false);
                    }
                }
                int keyPress = highestHeldBit();
                // On a tick where the cursor moved, only the selection refresh runs. Keys are
                // ignored until the next tick.
                if (cursor != anchorIndex) {
                    anchorIndex = cursor;
                    // Ids other than 0 or 1 leave the character unchanged, but the portrait frame
                    // and default name below are still refreshed.
                    if ((itemFlags[cursor] & 0xfffffff) == 0) {
                        PlayerData.selectedCharacter = 0;
                        widgets[14].x = (screenWidth >> 1) - 48;
                        widgets[14].y = 99;
                        widgets[17].setSprite(cursorSprite);
                        appTag = decodeString(1119);
                        layoutText(sprites2[2], appTag, 212, 57);
                        copyArray(Sprite.shortBuffer, 0, charWidths2, 0, 500);
                        bonusValue = 57 / (sprites2[2].width() + sprites2[2].height());
                        pageCount = (charWidths2[0] - 1) / bonusValue + 1;
                        pageIndex = 0;
                        maxWait = -1;
                        charMask = 0;
                        charIndexC = 0;
                        charIndexA = 0;
                        charIndexB = 0;
                        charPhase = 0;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 1) {
                        PlayerData.selectedCharacter = 1;
                        widgets[14].x = (screenWidth >> 1) + 48;
                        widgets[14].y = 99;
                        widgets[17].setSprite(cursorSprite2);
                        appTag = decodeString(1120);
                        layoutText(sprites2[2], appTag, 212, 57);
                        copyArray(Sprite.shortBuffer, 0, charWidths2, 0, 500);
                        bonusValue = 57 / (sprites2[2].width() + sprites2[2].height());
                        pageCount = (charWidths2[0] - 1) / bonusValue + 1;
                        pageIndex = 0;
                        maxWait = -1;
                        charMask = 0;
                        charIndexC = 0;
                        charIndexA = 0;
                        charIndexB = 0;
                        charPhase = 0;
                    }
                    widgets[4].setFrame(profileFrames[rankIndex][PlayerData.selectedCharacter == 0 ? 1 : 0], 1);
                    charName = (PlayerData.selectedCharacter == 0) ? decodeString(560) : decodeString(559);
                } else if (keyPress != 18 && keyPress != 5 && keyPress != 11) {
                    if (keyPress == 19) {
                        if (inputBuffer) {
                            if (charName.length() == 0) {
                                setSoftKeys(-4, -3, false);
                                charName = (PlayerData.selectedCharacter == 0) ? decodeString(560) : decodeString(559);
                                inputBuffer = false;
                                hasInput = true;
                                blink = -1;
                                charIndex = -1;
                                // With an empty name, 19 restores the default name and leaves
                                // entry. anchorIndex -1 forces the next tick to lay out the
                                // description text again in place of the name prompt.
                                anchorIndex = -1;
                            }
                        } else if (stage2 == 5) {
                            fadeAlpha = 4;
                            actionTimer = 6;
                        }
                    }
                } else if (inputBuffer && keyPress != 11) {
                    // A pending letter on a one-character name is passed to updateNameEntry with
                    // blink 801. The same call is made below before finishing a longer name.
                    if (charIndex != -1 && charName.length() == 1) {
                        blink = 801;
                        updateNameEntry();
                    }
                    // Play starts only once the prompt text is fully revealed (charMask equals
                    // maxWait) and the name has at least two characters. charClass then comes from
                    // the font or camera sprite, depending on the character.
                    if (charName.length() >= 2 && charMask == maxWait) {
                        if (charIndex != -1) {
                            blink = 801;
                            updateNameEntry();
                        }
                        inputBuffer = false;
                        fadeAlpha = 1;
                        actionTimer = 15;
                        stage2 = 1;
                        if (PlayerData.selectedCharacter == 0) {
                            charClass = font.getIndex();
                        } else if (PlayerData.selectedCharacter == 1) {
                            charClass = camera.getIndex();
                        }
                    }
                } else if (!inputBuffer) {
                    if (charMask == maxWait) {
                        inputBuffer = true;
                        charName = (PlayerData.selectedCharacter == 0) ? decodeString(560) : decodeString(559);
                        // The name is wrapped in "\\^" markers inside the prompt, matching how
                        // phase 2 builds the text while hasInput is true.
                        appTag = decodeString(1721) + "\\^" + charName + "\\^";
                        layoutText(sprites2[2], appTag, 212, 57);
                        copyArray(Sprite.shortBuffer, 0, charWidths2, 0, 500);
                        bonusValue = 57 / (sprites2[2].width() + sprites2[2].height());
                        pageCount = (charWidths2[0] - 1) / bonusValue + 1;
                        pageIndex = 0;
                        maxWait = -1;
                        charMask = 0;
                        charIndexC = 0;
                        charIndexA = 0;
                        charIndexB = 0;
                        charPhase = 0;
                        // Both returns skip updateNameEntry, handleInput, placeSprite and
                        // updateMenu for this tick.
                        return;
                    }
                    charMask = maxWait;
                    return;
                }
                if (inputBuffer) {
                    updateNameEntry();
                }
                // handleInput and placeSprite take arguments inverted from the character index: 1
                // and 15 for character 0, 0 and 4 for character 1.
                handleInput((PlayerData.selectedCharacter == 0) ? 1 : 0);
                placeSprite(widgets[17], (PlayerData.selectedCharacter == 0) ? 15 : 4, widgets[17].packedData.getIndex(), false);
                updateMenu(true);
                break;

            case 2:
                // Forcing needsRedraw makes the check below pass on every tick, so this screen
                // repaints each frame.
                needsRedraw = true;
                if (needsRedraw || debug) {
                    sprites2[9].draw(screenGraphics, 80, 0, 0, 0, 0, 0);
                    if (!pause) {
                        int centerX = screenWidth >> 1,
                                centerY = screenHeight >> 2;
                        setViewOffset(centerX, centerY);
                        drawFormattedText(3, 0, decodeString(154).toUpperCase(), centerX, centerY + getCursorCenterX(), 3);

                        widgets[13].drawOnly();
                        widgets[12].drawOnly();
                        widgets[14].drawOnly();
                        // Sign bit of actorFlags[1]; when set, an extra sprite frame is drawn over
                        // the right-hand portrait position.
                        if ((actorFlags[1] & 0x80000000) == Integer.MIN_VALUE) {
                            sprites2[9].draw(screenGraphics, 152, (screenWidth >> 1) + 48, 99, 0, 0, 0);
                        }

                        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (inputBuffer) {
                            // While a name is being typed, the whole screen is covered by an
                            // overlay before the selection and text are drawn.
                            prepareOverlay(-2144851936);
                            drawOverlay(screenGraphics, 0, 0, screenWidth, screenHeight);
                        }
                        sprites2[2].setPose(0);
                        drawSelection(PlayerData.selectedCharacter == 0 ? 7 : 0, widgets[17], 0,
                                PlayerData.selectedCharacter == 0 ? 15 : 4, PlayerData.selectedCharacter == 0 ? 1 : 0);
                        // The prompt and name are wrapped in "\\^" markers only while hasInput is
                        // true. The static text line is drawn only while hasInput is false and the
                        // reveal is unfinished.
                        if (inputBuffer) {
                            String prefix = decodeString(1721);
                            if (hasInput) {
                                prefix += "\\^";
                            }
                            String text = prefix + charName;
                            if (hasInput) {
                                text += "\\^";
                            }
                            if (!hasInput && charMask != maxWait) {
                                drawFormattedText(2, 0, text, boxX, 274, 6);
                            }
                            // Blinking text cursor after the name being typed
                            if ((System.currentTimeMillis() & 0x100L) != 0L
                                    && (!hasInput || charMask == maxWait)
                                    && charName.length() + (charIndex == -1 ? 0 : 1) < 6) {
                                // The enclosing test is true for 256 ms out of every 512, since
                                // bit 0x100 of the clock flips every 256 ms. The cursor also
                                // disappears once the name plus any pending letter reaches six
                                // characters.
                                int letter = charIndex;
                                if (charName.length() > 0) {
                                    // 32 is added only when the name is not empty. For example,
                                    // charIndex 33 with name "AB" appends char code 65 between
                                    // markers.
                                    letter += 32;
                                }
                                if (letter != -1) {
                                    text += "\\^" + (char) letter + "\\^";
                                }
                                showText(sprites2[2], text);
                                // After showText, Sprite.fontSprite is used as the width of the
                                // measured text, placing the 6 by 2 cursor bar right after the
                                // last character.
                                int textWidth = Sprite.fontSprite;
                                screenGraphics.setColor(0);
                                fillRectangle(screenGraphics, boxX + textWidth, 278, 6, 2);
                            }
                        }
                        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    needsRedraw = false;
                }
                break;

            // Phase 4 does the same in all three screens.
            case 4:
                retryPendingSkill();
        }
    }

    /**
     * Phase 0 hides levels that are not yet reached, using bonusLevel. Phase 1 turns the chosen
     * item id into a stage, bonusLevel and timing values taken from frameTable, then starts the
     * same forward exit as the main menu. Phase 2 draws the list inside a clipped box.
     */
    private static void updateLevelSelect(int phase) {
        switch (phase) {
            case 0:
                setItemList(-1, labels2, 5);
                setSoftKeys(-4, -3, false);
                printDir = 1;
                clearTimer = 0L;
                needsRedraw = true;
                lbl:
                {
                    // With unlockAll set, nothing is hidden except the final hideItem(166, true)
                    // call.
                    if (!unlockAll) {
                        // Cases fall through on purpose
                        switch (bonusLevel) {
                            // Cases fall through, so every item from the bonusLevel case down to
                            // 164 is hidden. For example, bonusLevel 9 hides 163 and 164, while 11
                            // hides none of them.
                            case 0:
                                hideItem(155, false);
                            case 1:
                                hideItem(156, false);
                            case 2:
                                hideItem(166, false);
                            case 3:
                                hideItem(157, false);
                            case 4:
                                hideItem(158, false);
                            case 5:
                                hideItem(159, false);
                            case 6:
                                hideItem(160, false);
                            case 7:
                                hideItem(161, false);
                            case 8:
                                hideItem(162, false);
                            case 9:
                                hideItem(163, false);
                            case 10:
                                hideItem(164, false);
                                break;
                            case 11:
                                break;
                            default:
                                // A bonusLevel outside 0 to 11 skips the needsReloading check, so
                                // item 165 stays visible.
                                break lbl;
                        }
                        if (!needsReloading) {
                            hideItem(165, false);
                        }
                    }
                }
                // Runs whether or not unlockAll is set, and after the chain, which may already
                // have hidden 166 with false.
                hideItem(166, true);
                break;

            case 1:
                handleNavigation();
                int keyPress = highestHeldBit();
                // Items with bit 0x20000000 get soft keys (-4, -1) and ignore confirm; 19 still
                // leaves the screen.
                if ((itemFlags[cursor] & 0x20000000) != 0x20000000) {
                    setSoftKeys(-4, -3, false);
                } else {
                    setSoftKeys(-4, -1, false);
                }
                if ((itemFlags[cursor] & 0x20000000) != 0x20000000 && (keyPress == 18 || keyPress == 5 || keyPress == 11)) {
                    // These are cleared first so values from an earlier choice don't carry over.
                    // Items 155 and 157 set no resultTimer and so start with 0.
                    resultTimer = 0;
                    cleared = false;
                    nextCutscene = 0;
                    // Each id sets the bonusLevel of the fallthrough case that hides it, for
                    // example 166 gives 2. An id not listed leaves bonusLevel and stage as they
                    // were, but the fade still starts.
                    switch (itemFlags[cursor] & 0xfffffff) {
                        case 155:
                            bonusLevel = 0;
                            stage = 11;
                            cleared = false;
                            break;
                        case 156:
                            bonusLevel = 1;
                            stage = 11;
                            cleared = true;
                            currentRoom = 0;
                            break;
                        case 157:
                            bonusLevel = 3;
                            stage = 12;
                            cleared = false;
                            break;
                        case 158:
                            bonusLevel = 4;
                            stage = 12;
                            cleared = true;
                            currentRoom = 1;
                            break;
                        case 159:
                            bonusLevel = 5;
                            // Items with cleared false take resultTimer from column 3 of
                            // frameTable rows 1 to 4, and item 166 from row 0.
                            resultTimer = frameTable[1][3];
                            stage = 13;
                            cleared = false;
                            break;
                        case 160:
                            bonusLevel = 6;
                            stage = 13;
                            cleared = true;
                            currentRoom = 2;
                            break;
                        case 161:
                            bonusLevel = 7;
                            resultTimer = frameTable[2][3];
                            stage = 14;
                            cleared = false;
                            break;
                        case 162:
                            bonusLevel = 8;
                            stage = 14;
                            cleared = true;
                            currentRoom = 3;
                            break;
                        case 163:
                            bonusLevel = 9;
                            resultTimer = frameTable[3][3];
                            stage = 15;
                            cleared = false;
                            break;
                        case 164:
                            bonusLevel = 10;
                            stage = 15;
                            cleared = true;
                            currentRoom = 4;
                            break;
                        case 165:
                            bonusLevel = 11;
                            resultTimer = frameTable[4][3];
                            stage = 16;
                            cleared = false;
                            break;
                        case 166:
                            bonusLevel = 2;
                            stage = 17;
                            cleared = false;
                            resultTimer = frameTable[0][3];
                            break;
                    }
                    // menuDepth mirrors the bonusLevel just chosen.
                    menuDepth = bonusLevel;
                    // Cleared items read their frameTable row: item 158, for example, uses row 1.
                    // Column 8 replaces difficultyLevel unless it holds -1, column 9 gives
                    // experience and column 3 gives nextCutscene.
                    if (cleared) {
                        if (frameTable[currentRoom][8] != -1) {
                            difficultyLevel = frameTable[currentRoom][8];
                        }
                        experience = frameTable[currentRoom][9];
                        nextCutscene = frameTable[currentRoom][3];
                    }
                    fadeAlpha = 1;
                    actionTimer = 15;
                    stage2 = 1;
                    // A name whose first byte is 0 is replaced with the selected character's
                    // default name.
                    byte[] t2 = charName.getBytes();
                    if (PlayerData.selectedCharacter == 0) {
                        charClass = font.getIndex();
                        if (t2[0] == 0) {
                            charName = decodeString(560);
                        }
                    } else if (PlayerData.selectedCharacter == 1) {
                        charClass = camera.getIndex();
                        if (t2[0] == 0) {
                            charName = decodeString(559);
                        }
                    }
                } else if (keyPress == 19) {
                    fadeAlpha = 4;
                    actionTimer = 6;
                }
                updateMenu(true);
                break;

            case 2:
                // Unlike the other two screens, this one repaints only after setup sets
                // needsRedraw, or when debug is on.
                if (needsRedraw || debug) {
                    sprites2[9].draw(screenGraphics, 80, 0, 0, 0, 0, 0);
                    if (!pause) {
                        int centerX = screenWidth >> 1, centerY = screenHeight >> 1;
                        setViewOffset(centerX, centerY);
                        drawFormattedText(3, 0, decodeString(0x4a).toUpperCase(), centerX, centerY + getCursorCenterX(), 3);
                        // The clip is 195 pixels wide, centred on centerX: from 23 to 217 on the
                        // default 240-wide screen. It limits drawTextBox to the list area.
                        setClipRegion(screenGraphics, centerX + -97, centerY + getCursorRight(), 97 * 2 + 1, getCursorWidth());
                        drawTextBox(centerY + getCursorCenterY(), 1);
                        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                        // Drawn with the full-screen clip restored, so the markers can fall
                        // outside the list box.
                        drawSideMarkers(0, centerY + getCursorCenterX());
                        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    needsRedraw = false;
                }
                break;

            case 4:
                retryPendingSkill();
        }
    }

    /**
     * Edits one boolean chosen by cursor3 through a two-item list. Item 34 turns sound or the
     * extra flag on and demoMode off, and item 35 does the reverse. Every change is saved at once,
     * and confirm and back both leave with fadeAlpha 4 and actionTimer 8.
     */
    private static void updateOptions(int phase) {
        switch (phase) {
            case 0:
                // optionsMenu[3] holds 0 whenever the current state equals what item 34 would set.
                // demoMode is therefore inverted: 1 when demoMode is on.
                switch (cursor3) {
                    case 1:
                        optionsMenu[3] = soundEnabled ? 0 : 1;
                        break;

                    case 2:
                        optionsMenu[3] = hasExtraFlag ? 0 : 1;
                        break;

                    case 4:
                        optionsMenu[3] = demoMode ? 1 : 0;
                        break;
                }
                setItemList(3, cellStates, 9);
                setSoftKeys(-4, -3, false);
                printDir = 1;
                clearTimer = 0L;
                needsRedraw = true;
                break;

            case 1:
                int keyPress;
                // Confirm applies the item under the cursor before handleNavigation runs below, so
                // it acts on the cursor position from before this tick's movement.
                if (((keyPress = highestHeldBit()) == 18 || keyPress == 5 || keyPress == 11)) {
                    if ((itemFlags[cursor] & 0xfffffff) == 34) {
                        switch (cursor3) {
                            case 1:
                                soundEnabled = true;
                                saveGame();
                                // Sound is turned on first and saved, then sound 0 starts playing.
                                setCurrentSound(0, true);
                                break;

                            case 2:
                                hasExtraFlag = true;
                                saveGame();
                                // vibrate(300) runs only when the extra flag is turned on.
                                vibrate(300);
                                break;

                            case 4:
                                demoMode = false;
                                saveGame();
                                break;
                        }
                    } else if ((itemFlags[cursor] & 0xfffffff) == 35) {
                        switch (cursor3) {
                            case 1:
                                // Sounds are stopped before the flag is cleared.
                                stopAllSounds();
                                soundEnabled = false;
                                saveGame();
                                break;

                            case 2:
                                hasExtraFlag = false;
                                saveGame();
                                break;

                            case 4:
                                demoMode = true;
                                saveGame();
                                break;
                        }
                    }
                    // Any confirm leaves the screen, even on an item whose id is neither 34 nor
                    // 35.
                    fadeAlpha = 4;
                    actionTimer = 8;
                } else if (keyPress == 19) {
                    fadeAlpha = 4;
                    actionTimer = 8;
                }
                handleNavigation();
                updateMenu(true);
                break;

            case 2:
                // Forced on, so this screen repaints every tick.
                needsRedraw = true;
                if (needsRedraw || debug) {
                    sprites2[9].draw(screenGraphics, 80, 0, 0, 0, 0, 0);
                    int centerX = screenWidth >> 1, centerY = screenHeight >> 1;
                    setViewOffset(centerX, centerY);
                    String title = "";
                    // Values of cursor3 other than 1, 2 or 4 leave the title as the empty string.
                    switch (cursor3) {
                        case 1:
                            title = decodeString(0x1d);
                            break;

                        case 2:
                            title = decodeString(0x56);
                            break;

                        case 4:
                            title = decodeString(0xcd);
                            break;
                    }
                    drawFormattedText(3, 0, title.toUpperCase(), centerX, centerY + getCursorCenterX(), 3);
                    setClipRegion(screenGraphics, centerX + -97, centerY + getCursorRight(), 97 * 2 + 1, getCursorWidth());
                    drawTextBox(centerY + getCursorCenterY(), 1);
                    setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawSideMarkers(0, centerY + getCursorCenterX());
                    setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
                    needsRedraw = false;
                }
                break;

            case 4:
                retryPendingSkill();
                // After the demoMode setting, cursor and anchorIndex are both reset to 0.
                switch (cursor3) {
                    case 4:
                        anchorIndex = cursor = 0;
                        break;
                }
                break;
        }
    }
}
