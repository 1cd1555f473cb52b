/**
 * Runs a six-tab menu screen through one entry point, runPhase, which takes a phase number. Phase
 * 0 resets the tab, list and layout state and snapshots the three settings. Phase 1 polls keys and
 * touches each frame. Phase 2 repaints the whole 640x360 screen for the current tab. Phase 3
 * restores the snapshot and stores the list cursor in bonusVals[4]. All state sits in static
 * fields that the phases share, so phase 0 sets up dialPos, activeItems and the saved settings
 * that phases 1 and 2 then read.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

	static int tempValue;
	static int tempIndex;
	static int tempCount;
	static int tempState;
	private static int[][] arrowRects = null;
	/**
	 * Index of the top tab under the pointer, 0 to 5; it is copied into dialPos and bonusVals[5]
	 * while the root list is active and no panel is open.
	 */
	private static int cursorIndex = 0;
	/**
	 * Anchor for the arrow and info sprites drawn in phase 2: 520,180 in phase 0 and on tab 0,
	 * 580,175 on every other tab.
	 */
	private static int baseX = 520;
	private static int baseY = 180;
	private static int[][] infoRects = null;
	private static int defaultNextState;
	private static boolean statusFlag;
	private static int returnMode;
	private static int targetScreen;
	private static int bonusVals[];
	private static int activeItems[];
	private static int entryFlags[];
	private static int slotItems[];
	private static int listCursor;
	private static int entryCount;
	private static int visibleCount;
	private static int mode;
	private static int targetParam;
	private static int rootItems[];
	private static int mainItems[];
	private static int inventoryEntries[];
	private static int levelEntries[];
	private static int itemIDs[];
	private static int extraEntries[];
	private static boolean pauseRequested;
	private static boolean transitionRequested;
	private static int dealerID;
	private static int keyRepeat;
	public static Widget[] widgets;
	private static boolean transitionActive;
	/**
	 * Current tab; it picks which sub-list phase 1 builds and which layout phase 2 draws.
	 */
	private static int dialPos;
	private static int firstSetting;
	private static int secondSetting;
	private static int thirdSetting;
	/**
	 * Snapshot taken in phase 0 and written back in phase 3, so setting changes made while the
	 * menu is open do not outlive it.
	 */
	private static int savedFirstSetting;
	private static int savedSecondSetting;
	private static int savedThirdSetting;
	private static boolean menuClosed;
	static int activeWindow;
	static int[][] choiceTable2;
	private static boolean flCancelPressed;
	/**
	 * Hold countdown, reduced by frameDelta while cancel is held and reset to 300 after each
	 * confirm.
	 */
	private static int dialSpeed;
	private static boolean screenActive;
	private static int collectedCount;
	public static int collectedBits;
	public static Sprite[] sprites;
	private static int inputMode;
	private static long idleTicks;
	private static int unlockFlags[];
	private static int chainStep;
	private static boolean chainEnabled;
	/**
	 * True while the tab-3 detail panel is open; it blocks selection updates, the return to the
	 * root list and building a new sub-list.
	 */
	private static boolean inTransaction;
	private static int achievementBits;
	private static boolean redrawNeeded;

	private static final int ITEM_BUFFER_SIZE = 9;

	// _p: 0 initialises the menu, 1 handles input, 2 draws it, 3 restores the saved settings
	private static void runPhase(int _p) {
		if(_p == 0) {
			bonusVals[5] = 0;
			setList(-1, mainItems, ITEM_BUFFER_SIZE);
			inputMode = 1;
			idleTicks = 0;
			redrawNeeded = true;
			inTransaction = false;
			savedFirstSetting = firstSetting;
			savedSecondSetting = secondSetting;
			savedThirdSetting = thirdSetting;
			// transitionActive is cleared only when defaultNextState is 15; in every other case it
			// keeps its value.
			if(defaultNextState == 15) {
				transitionActive = false;
			}
			dialPos = 0;
			openPanel(-4, -1, false);
			baseX = 520;
			baseY = 180;
			cursorIndex = 0;
			checkListTap();
			layoutList();
			// No list entry is selected until updateSelection picks one in phase 1.
			listCursor = -1;
		}
		if(_p == 3) {
			firstSetting = savedFirstSetting;
			secondSetting = savedSecondSetting;
			thirdSetting = savedThirdSetting;
			menuClosed = true;
			bonusVals[4] = listCursor;
		}
		if(_p == 1) {
			layoutList();
			if(pauseRequested) {
				pauseRequested = false;
				idleTicks = 0;
				inputMode = 1;

				// After a pause, dealerID 98 with keyRepeat 1 jumps straight to selection 4 with
				// targetScreen 6 and skips the rest of this frame.
				if(dealerID == 98 && keyRepeat == 1) {
					returnMode = 2;
					targetScreen = 6;
					setSelectedIndex(4);
					return;
				}
			} else {
				boolean result = false;
				// Any of key codes 3, 10, 4 or 12, or a tap on a tab, counts as a request to go
				// back to the root list.
				if(GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
					result = true;
				} else {
					// tabs along the top edge of the screen
					for(int i = 0; i < 6; i++) {
						// Tab i is tested at x = 35 + 65*i with width 65 and height 44, so tab 2
						// starts at x 165.
						if(pointInArea(35 + i * 65, 0, 65, 44)) {
							cursorIndex = i;
							result = true;
							break;
						}
					}
				}
				if(result) {
					// The list animates back to rootItems only when a sub-list is shown, no panel
					// is open and mode is 0.
					if(!(activeItems == rootItems)) {
						if(!inTransaction) {
							if(mode == 0) {
								setListTransition(5, rootItems, 9, 0);
								inputMode = 0;
								idleTicks = 0;
								redrawNeeded = true;
							}
						}
					}
					checkListTap();
				}

				if(!inTransaction) {
					updateSelection();
				}

				// When the root list is settled, the highlighted tab builds its sub-list here;
				// tabs 1 to 5 return early, so input handling resumes next frame.
				if(activeItems == rootItems && inTransaction == false) {
					bonusVals[5] = cursorIndex;
					dialPos = cursorIndex;
					if(dialPos == 0) {
						setList(-1, mainItems, ITEM_BUFFER_SIZE);
					}
					if(dialPos == 0) {
						baseX = 520;
						baseY = 180;
					} else {
						baseX = 580;
						baseY = 175;
					}
					// Every tab except 3 calls openPanel(-4, -1); tab 1 then calls openPanel(-4,
					// -3) as well.
					if(dialPos != 3) {
						openPanel(-4, -1, false);
					}
					if(dialPos == 1) {
						openPanel(-4, -3, false);
					}

					if(dialPos == 1) {
						setList(-1, mainItems, 4);
						inputMode = 0;
						idleTicks = 0;
						redrawNeeded = true;
						return;
					} else if(dialPos == 2) {
						setList(-1, inventoryEntries, 3);
						inputMode = 0;
						idleTicks = 0;
						redrawNeeded = true;
						int item = -1;
						int slot = 0;
						// Each inventory entry is checked against up to 15 key states, stopping at
						// the first -1. An entry that matches none is passed to addItem with true.
						// A match stores its item ID in the next free slot.
						for(int i = 0; i < inventoryEntries.length; i++) {
							boolean flFound = false;
							// item IDs are grouped by hundreds, each group has its own entry range
							for(int j = 0; j < 15 && Actor.keyStates[j] > -1; j++) {
								item = Actor.keyStates[j];
								switch(item / 100) {
								case 0:
									if((item % 100) * 3 + 785 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 1:
									if((item % 100) * 3 + 803 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 2:
									if((item % 100) * 3 + 815 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 3:
									if((item % 100) * 3 + 821 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 4:
									if((item % 100) * 3 + 833 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 5:
									if((item % 100) * 3 + 845 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								case 6:
									if((item % 100) * 3 + 863 == inventoryEntries[i]) {
										flFound = true;
									}
									break;
								}
								if(flFound) {
									break;
								}
							}
							if(!flFound) {
								addItem(inventoryEntries[i], true);
							} else {
								// slot advances only on matches, so slotItems is filled in the
								// order of matched entries.
								slotItems[slot] = item;
								new StringBuffer().append("Adding itemID: ").append(item).append(" to slot ").append(slot);
								++slot;
							}
						}
						return;
					} else if(dialPos == 3) {
						setList(-1, levelEntries, 4);
						inputMode = 0;
						idleTicks = 0;
						redrawNeeded = true;
						for(int i = 0; i < levelEntries.length; i++) {
							// Difficulty 0 adds entry 7 and difficulty 1 adds entry 0; after that,
							// bit i of achievementBits decides whether entry i is removed.
							if((Actor.difficulty == 0 && i == 7) || (Actor.difficulty == 1 && i == 0)) {
								addItem(levelEntries[i], true);
							}
							if(((achievementBits >> i) & 0x1) == 0) {
								removeItem(levelEntries[i], false);
							}
						}
						return;
					} else if(dialPos == 4) {
						setList(-1, itemIDs, 3);
						inputMode = 0;
						idleTicks = 0;
						redrawNeeded = true;
						for(int i = 0; i < itemIDs.length; i++) {
							// An item whose bit i in unlockFlags[0] is not 1 is passed to
							// toggleSkill with false.
							if(((unlockFlags[0] >> i) & 0x1) != 1) {
								toggleSkill(i, false);
							}
						}
						return;
					} else if(dialPos == 5) {
						setList(-1, extraEntries, 3);
						inputMode = 0;
						idleTicks = 0;
						redrawNeeded = true;
						// The count is rebuilt every time tab 5 opens: entries with a clear bit in
						// collectedBits are removed, and the rest are counted.
						collectedCount = 0;
						for(int i = 0; i < extraEntries.length; i++) {
							if(((collectedBits >> i) & 0x1) == 0) {
								removeItem(extraEntries[i], false);
							} else {
								++collectedCount;
							}
						}
						return;
					}
				} else if(!inTransaction) {
					// Reached while a sub-list is shown and no panel is open.
					updateTransition(true);
				}
				int uiIndex = getKeyAction();
				// Widget 32 advances by frameDelta every frame, whatever the tab.
				widgets[32].setFrame(frameDelta);

				if(inTransaction == false && isBackPressed()) {
					flCancelPressed = true;
				}

				// On tab 0, or on tab 3 with no panel and an entry without the 0x20000000 bit,
				// holding cancel drains dialSpeed; once it drops below 0 the hold acts as a
				// confirm. On any other tab dialSpeed goes to -1 at once, so the hold confirms
				// immediately.
				if(flCancelPressed) {
					if(dialPos == 0 || (dialPos == 3 && !inTransaction && (entryFlags[listCursor] & 0x20000000) != 0x20000000)) {
						dialSpeed -= frameDelta;
					} else {
						dialSpeed = -1;
					}
				}

				// A confirm comes from UI action 18, 5 or 11, a list tap, or an expired cancel
				// hold.
				if(uiIndex == 18 || uiIndex == 5 || uiIndex == 11 || checkListTap() || (dialSpeed < 0 && flCancelPressed)) {
					flCancelPressed = false;
					dialSpeed = 300;
					if(dialPos == 3) {
						// On tab 3, an entry without the 0x20000000 bit opens its panel and ends
						// the frame; an entry with the bit set does nothing.
						if(inTransaction == false && (entryFlags[listCursor] & 0x20000000) != 0x20000000) {
							inTransaction = true;
							openMenu(-1, -1, true);
							return;
						}
					} else if((entryFlags[listCursor] & 0xfffffff) == 96) {
						if(chainEnabled && chainStep >= 2) {
							prepareStateChange();
							setSelectedIndex(21);
						} else {
							setSelectedIndex(15);
						}
						screenActive = false;
					} else if((entryFlags[listCursor] & 0xfffffff) == 69) {
						mode = 4;
						targetScreen = 13;
						transitionRequested = true;
					} else if((entryFlags[listCursor] & 0xfffffff) == 70) {
						mode = 4;
						targetScreen = 24;
						transitionRequested = true;
					} else if((entryFlags[listCursor] & 0xfffffff) == 61) {
						mode = 4;
						targetScreen = 25;
						targetParam = 4;
						transitionRequested = true;
					} else if((entryFlags[listCursor] & 0xfffffff) == 74) {
						mode = 4;
						targetScreen = 25;
						targetParam = 3;
						transitionRequested = true;
					}
				} else if(uiIndex == 19 || isCancelTapped()) {
					if(inTransaction) {
						inTransaction = false;
						openPanel(-4, -3, false);
					} else {
						if(chainEnabled && chainStep >= 2) {
							prepareStateChange();
							setSelectedIndex(21);
						} else {
							setSelectedIndex(15);
						}
						screenActive = false;
					}
				}

				// On tab 3 the panel slides while open and inTransaction clears once
				// updateMenuSlide returns true. Otherwise the panel variant follows whether the
				// selected entry has the 0x20000000 bit.
				if(dialPos == 3) {
					if(inTransaction) {
						if(updateMenuSlide(true)) {
							inTransaction = false;
						}
					} else {
						if((entryFlags[listCursor] & 0x20000000) == 0x20000000) {
							openPanel(-4, -1, false);
						} else {
							openPanel(-4, -3, false);
						}
					}
				}
			}
		}
		if(_p == 2) {
			redrawNeeded = true;
			if(true || forceRepaint) {
				// The whole screen is cleared to black every time phase 2 runs.
				setClip(screenGraphics, 0, 0, 640, 360);
				screenGraphics.setColor(0);
				fillRect(screenGraphics, 0, 0, 640, 360);
				// The background frame moves two frames per tab, for example tab 3 draws frame
				// 221.
				sprites[9].drawFrame(screenGraphics, 215 + (dialPos << 1), 320, 180, 0, 0, 0);
				if(dialPos != 0) {
					// Tab 1 uses text 1219 and tab 5 uses 1223; tab 0 draws no title.
					String title = getText(1219 + dialPos - 1);
					drawMarkupText(3, 0, expandTokens(title).toUpperCase(), 320, 60, 3);
				}
				redrawNeeded = false;
				switch(dialPos) {
				case 0:
					drawEntries(320, 174, 3, 6, 0, 46);
					break;
				case 1: {
					String text;
					// The active choice is drawn first at y 96 and the other two follow. Each line
					// is drawn twice, one pixel apart and in two styles, before drawText.
					if(activeWindow >= 0) {
						text = new StringBuffer().append("- ").append(expandTokens(getText(choiceTable2[activeWindow][0]))).toString();
					} else {
						text = "-";
					}
					text = wrapText(sprites[2], text, 520);
					drawMarkupText(2, activeWindow >= 0 ? 8 : 6, text, 61, 97, 20);
					drawMarkupText(2, activeWindow >= 0 ? 9 : 7, text, 60, 96, 20);
					drawText(sprites[2], text);

					// Each following line sits one line height plus 4 pixels lower.
					int uiOffset = 96 + (Sprite.lineHeight + 4);
					for(int i = 0; i < 3; ++i) {
						if(i != activeWindow) {
							int color;
							String line;
							if(choiceTable2[i][0] > 0) {
								color = i;
								line = new StringBuffer().append("- ").append(expandTokens(getText(choiceTable2[i][0]))).toString();
							} else {
								color = -1;
								line = "-";
							}
							line = wrapText(sprites[2], line, 520);
							drawMarkupText(2, color >= 0 ? 8 : 6, line, 61, uiOffset + 1, 20);
							drawMarkupText(2, color >= 0 ? 9 : 7, line, 60, uiOffset, 20);
							drawText(sprites[2], line);
							uiOffset += (Sprite.lineHeight + 4);
						}
					}
					break;
				}
				case 2:
					drawEntries(260, 106, 20, 248, 0x5500000, 55);
					if(entryCount > 0) {
						// The description is the text whose ID comes right after the current
						// item's ID.
						String line = getText(getCurrentItemID() + 1);
						drawMarkupText(1, 4, wrapText(sprites[1], expandTokens(line), 410), 140, 305, 20);
						if(slotItems[listCursor] > -1) {
							// IDs below 100 use sprite 7 and others use sprite 8, with frame ID
							// mod 100; for example, 205 draws sprite 8, frame 5.
							int itemType = slotItems[listCursor] < 100 ? 7 : 8;
							int itemFrame = slotItems[listCursor] % 100;
							sprites[itemType].drawFrame(screenGraphics, itemFrame, 100, 320, 0, 0, 0);
						}
					}
					break;
				case 3:
					if(inTransaction) {
						// The panel index is the current item ID minus 563.
						drawTargetPanel(getCurrentItemID() - 563, true);
						redrawNeeded = true;
					} else {
						drawEntries(260, 190, 6, 248, 0x5503000, 55);
						if((entryFlags[listCursor] & 0x20000000) == 0x20000000) {
							String text = getText(1715);
							text = wrapText(sprites[1], text, 410);
							drawMarkupText(1, 4, text, 60, 320, 20);
						} else {
							String s = getText(1717).trim();
							// If text 1717 contains %n, the item name is put in its place;
							// otherwise the name goes before the whole text. For example, "a %n b"
							// becomes text 1716, a space, "a NAME b".
							int pos = s.indexOf("%n");
							if(pos < 0) {
								s = new StringBuffer().append(getText(1716)).append(" ").append(expandTokens(getCurrentItemName())).append(getText(1717)
										.trim()).toString();
							} else {
								s = new StringBuffer().append(getText(1716)).append(" ").append(s.substring(0, pos)).append(expandTokens(getCurrentItemName())).append(s
										.substring(pos + 2, s.length())).toString();
							}
							String text = wrapText(sprites[1], s, 410);
							drawMarkupText(1, 4, text, 60, 320, 20);
							redrawNeeded = true;
						}
					}
					break;
				case 4:
					drawEntries(260, 173, 6, 120, 0x5503000, 55);
					if((entryFlags[listCursor] & 0x20000000) != 0x20000000) {
						// The tab-4 description uses text 933 + listCursor and appears only for
						// entries without the 0x20000000 bit.
						final String description = getText(933 + listCursor);
						final String wrapped = wrapText(sprites[1], expandTokens(description), 435);
						drawMarkupText(1, 4, wrapped, 120, 290, 20);
					}
					break;
				case 5: {
					drawEntries(260, 173, 6, 248, 0x5503000, 55);
					// Tab 5 uses every second text ID; for example, cursor 3 reads text 1231.
					final String text = getText(1225 + (listCursor << 1));
					final String wrapped = wrapText(sprites[1], expandTokens(text), 290);
					drawMarkupText(1, 4, wrapped, 140, 290, 20);
					break;
				}
				}
				if(dialPos != 0 && dialPos != 1 && inTransaction == false) {
					// scroll arrows are only shown when the list does not fit
					if(dialPos != 2 || (entryCount >= visibleCount + 1)) {
						// Arrows use frames 57 and 59, or 58 and 60 while the pointer is over
						// their rectangle. The tab-3 info button uses 55, or 56 while hovered.
						final boolean flUp = arrowRects != null && pointInRectArray(arrowRects[0]);
						if(flUp) {
							sprites[36].drawFrame(screenGraphics, 58, baseX, baseY, 0, 0, 0);
						} else {
							sprites[36].drawFrame(screenGraphics, 57, baseX, baseY, 0, 0, 0);
						}
						final boolean flDown = arrowRects != null && pointInRectArray(arrowRects[1]);
						if(flDown) {
							sprites[36].drawFrame(screenGraphics, 60, baseX, baseY, 0, 0, 0);
						} else {
							sprites[36].drawFrame(screenGraphics, 59, baseX, baseY, 0, 0, 0);
						}
						if(dialPos == 3) {
							if((entryFlags[listCursor] & 0x20000000) != 0x20000000) {
								final boolean flInfo = infoRects != null && pointInRectArray(infoRects[0]);
								if(flInfo) {
									sprites[36].drawFrame(screenGraphics, 56, baseX, baseY, 0, 0, 0);
								} else {
									sprites[36].drawFrame(screenGraphics, 55, baseX, baseY, 0, 0, 0);
								}
							}
						}
					}
				}
			}
		}
	}
}
