/*
 * Runs two screens of a game canvas: a pause menu with five pages, and a scrolling credits screen.
 * Each screen has one method, and an op code picks what it does: 0 sets up when the screen opens,
 * 1 handles input each frame, 2 paints, 3 restores and 4 closes. The pause menu keeps its state in
 * shared static fields, chiefly menuPage, selectedIndex, menuItems and queueKey. Update sets these
 * and paint reads them to choose a layout. A screen is left either through keyQueue or by setting
 * GC_FLAG, targetScreen and transitionRequested.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	private static int currentState;
	private static boolean stateActive;
	private static boolean stateVisible;
	private static int[][] tables;
	private static int[][] tableData;
	private static String[] texts;
	private static int[][] grid;
	private static int[] values;
	private static int transitionMode;
	private static int targetScreen;
	private static int scrollY;
	private static byte[] byteData;
	private static int[] menuSelection;
	private static int[] currentMenu;
	private static int[] menuItems;
	private static int[] slotItems;
	private static int selectedIndex;
	private static int itemCount;
	private static int GC_FLAG;
	private static int subScreen;
	private static Sprite activeSprite;
	private static Actor[] actors;
	private static int[] menuRoot;
	private static int[] pauseMenu;
	private static int[] statusMenu;
	private static int[] itemMenu;
	private static int[] abilityMenu;
	private static int[] progressMenu;
	private static int[] collectionMenu;
	private static int[] extraMenu;
	private static boolean pendingReturn;
	private static boolean transitionRequested;
	private static int eventId;
	private static int eventStep;
	private static boolean resumePending;
	/**
	 * Index of the pause page being shown, from 0 to 4. Paint switches on it and also uses it to
	 * pick the header frame and the title text.
	 */
	private static int menuPage;
	private static int cursorX;
	private static int cursorY;
	private static int cursorLayer;
	/**
	 * Cursor position and layer copied when the menu opens, so that op 3 can put them back.
	 */
	private static int savedCursorX;
	private static int savedCursorY;
	private static int savedCursorLayer;
	private static boolean viewRestored;
	private static Actor[] actorPool;
	private static Actor[] spareActors;
	private static short[] shortTable;
	private static String currentText;
	private static int[][] layoutTable;
	private static Image[] images;
	private static Node[] nodes;
	static int activeObjective;
	static int[][] objectives;
	private static Image backgroundImage;
	private static boolean menuOpen;
	/**
	 * Count of collection entries whose bit is set in compareColorsRGB; the progress bar on page 4
	 * is sized from it.
	 */
	private static int indexMap;
	public static int compareColorsRGB;
	public static Sprite[] sprites2;
	private static String creditsText;
	private static int animDirection;
	private static long animStartTime;
	private static short[] creditsLayout;
	private static int[] progressFlags;
	private static int progressLevel;
	private static boolean autoSaveEnabled;
	/**
	 * While on page 2, true means an entry's detail view is open; the back key closes that view
	 * before it leaves the menu.
	 */
	private static boolean queueKey;
	private static int viewMode;
	private static boolean needsRepaint;
	public static Graphics screenGraphics = null;
	private static boolean forceRepaint;
	static int SCREEN_WIDTH = 240;
	static int SCREEN_HEIGHT = 320;
	private static MIDlet midlet;

	// Pause menu: 0 = open, 1 = update, 2 = paint, 3 = restore, 4 = close
	private void updateGC2(int op) {
		if (op == 0) {
			menuSelection[5] = 0;
			setItemList(-1, statusMenu, 9);
			animDirection = 1;
			animStartTime = 0L;
			needsRepaint = true;
			queueKey = false;
			// Saves the cursor here because the menu's own cursor movement changes cursorX,
			// cursorY and cursorLayer until op 3 restores them.
			savedCursorX = cursorX;
			savedCursorY = cursorY;
			savedCursorLayer = cursorLayer;
			// Clears resumePending only when the menu was opened from state 15.
			if (currentState == 15) {
				resumePending = false;
			}
			menuPage = 0;
			setSoftKeys(-4, -3, false);
		}

		if (op == 3) {
			cursorX = savedCursorX;
			cursorY = savedCursorY;
			cursorLayer = savedCursorLayer;
			viewRestored = true;
			// Records the current selection in slot 4; slot 5 holds the chosen pause page.
			menuSelection[4] = selectedIndex;
		}

		if (op == 1) {
			if (pendingReturn) {
				pendingReturn = false;
				animStartTime = 0L;
				animDirection = 1;
				// Event 97 at step 1 makes the return switch to screen 6 with transitionMode 2,
				// and it skips all other input for this frame.
				if (eventId == 97 && eventStep == 1) {
					transitionMode = 2;
					targetScreen = 6;
					keyQueue(4);
					return;
				}
			} else {
				// Any of fire bits 3, 10, 4 or 12 brings back the page list, but not while it is
				// already shown, a detail view is open or GC_FLAG is set.
				if ((isFireBitSet(3) || isFireBitSet(10) || isFireBitSet(4) || isFireBitSet(12))
						&& currentMenu != pauseMenu && !queueKey && GC_FLAG == 0) {
					setItemListWithMode(5, pauseMenu, 9, 0);
					animDirection = 0;
					animStartTime = 0L;
					needsRepaint = true;
				}

				if (!queueKey) {
					updateMenuCursor();
				}

				if (currentMenu == pauseMenu && !queueKey) {
					// Entering the page chosen in the pause menu
					menuSelection[5] = selectedIndex;
					// The assignment copies the selection into menuPage. Soft keys become -4,-1
					// except on page 2, and page 0 then sets them back to -4,-3.
					if ((menuPage = selectedIndex) != 2) {
						setSoftKeys(-4, -1, false);
					}
					if (menuPage == 0) {
						setSoftKeys(-4, -3, false);
					}

					if (menuPage == 0) {
						setItemList(-1, statusMenu, 5);
						animDirection = 0;
						animStartTime = 0L;
						needsRepaint = true;
						return;
					}

					if (menuPage == 1) {
						setItemList(-1, itemMenu, 5);
						animDirection = 0;
						animStartTime = 0L;
						needsRepaint = true;
						int itemId = -1;
						int slot = 0;
						// Each item entry is kept only if some id in Actor.hudLayout maps to it;
						// the search reads at most 15 ids and stops at the first negative one.
						for (int i = 0; i < itemMenu.length; i++) {
							boolean found = false;
							for (int j = 0; j < 15 && Actor.hudLayout[j] > -1; j++) {
								// Item ids are grouped by hundreds; each group maps to its own menu entry range
								switch ((itemId = Actor.hudLayout[j]) / 100) {
									case 0:
										if (785 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 1:
										if (803 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 2:
										if (815 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 3:
										if (821 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 4:
										if (833 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 5:
										if (845 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									case 6:
										if (863 + itemId % 100 * 3 == itemMenu[i]) {
											found = true;
										}
										break;
									default:
										break;
								}
								if (found) {
									break;
								}
							}
							// Found items are packed into slotItems in entry order. The slot
							// number goes up only on a match, so disabled entries take no slot.
							if (!found) {
								disableItem(itemMenu[i], true);
							} else {
								slotItems[slot] = itemId;
								new StringBuffer().append("Adding itemID: ").append(itemId).append(" to slot ").append(slot);
								slot++;
							}
						}
						return;
					}

					if (menuPage == 2) {
						setItemList(-1, abilityMenu, 6);
						animDirection = 0;
						animStartTime = 0L;
						needsRepaint = true;
						for (int i = 0; i < abilityMenu.length; i++) {
							// hasViewPolygon 0 disables ability entry 7, and 1 disables entry 0.
							// Entries whose bit in viewMode is clear are passed to menuItemId with
							// false.
							if (Actor.hasViewPolygon == 0 && i == 7 || Actor.hasViewPolygon == 1 && i == 0) {
								disableItem(abilityMenu[i], true);
							}
							if ((viewMode >> i & 1) == 0) {
								menuItemId(abilityMenu[i], false);
							}
						}
						return;
					}

					if (menuPage == 3) {
						setItemList(-1, progressMenu, 5);
						animDirection = 0;
						animStartTime = 0L;
						needsRepaint = true;
						for (int i = 0; i < progressMenu.length; i++) {
							// This passes the entry's position i to markItemDone, not the entry id
							// the other pages pass.
							if ((progressFlags[0] >> i & 1) != 1) {
								markItemDone(i, false);
							}
						}
						return;
					}

					if (menuPage == 4) {
						setItemList(-1, collectionMenu, 5);
						animDirection = 0;
						animStartTime = 0L;
						needsRepaint = true;
						// Counts the set low bits of compareColorsRGB; for example a mask of 1011
						// in binary over four entries gives indexMap 3.
						indexMap = 0;
						for (int i = 0; i < collectionMenu.length; i++) {
							if ((compareColorsRGB >> i & 1) == 0) {
								menuItemId(collectionMenu[i], false);
							} else {
								indexMap++;
							}
						}
						return;
					}
				} else if (!queueKey) {
					updateTouchTransition(true);
				}

				int key;
				// Keys 18, 5 and 11 act as select and key 19 acts as back; no other key does
				// anything here.
				if ((key = highestHeldBit()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						if (queueKey) {
							queueKey = false;
							setSoftKeys(-4, -3, false);
						} else {
							// Leaving through back or through entry 95 saves first when
							// autoSaveEnabled is on and progressLevel is at least 2, then queues
							// 21; otherwise it queues 15.
							if (autoSaveEnabled && progressLevel >= 2) {
								saveProgress();
								keyQueue(21);
							} else {
								keyQueue(15);
							}
							menuOpen = false;
						}
					}
				} else if (menuPage == 2) {
					// 0x20000000 and 536870912 are the same flag bit. On page 2, selecting an
					// entry without it opens its detail view.
					if (!queueKey && (menuItems[selectedIndex] & 0x20000000) != 536870912) {
						queueKey = true;
						showItemDetail(-1, -1, true);
						return;
					}
				} else if ((menuItems[selectedIndex] & 0xfffffff) == 95) {
					if (autoSaveEnabled && progressLevel >= 2) {
						saveProgress();
						keyQueue(21);
					} else {
						keyQueue(15);
					}
					menuOpen = false;
				} else if ((menuItems[selectedIndex] & 0xfffffff) == 68) {
					GC_FLAG = 4;
					targetScreen = 13;
					transitionRequested = true;
				} else if ((menuItems[selectedIndex] & 0xfffffff) == 69) {
					GC_FLAG = 4;
					targetScreen = 24;
					transitionRequested = true;
				} else if ((menuItems[selectedIndex] & 0xfffffff) == 60) {
					GC_FLAG = 4;
					targetScreen = 25;
					subScreen = 4;
					transitionRequested = true;
				} else if ((menuItems[selectedIndex] & 0xfffffff) == 73) {
					GC_FLAG = 4;
					targetScreen = 25;
					subScreen = 3;
					transitionRequested = true;
				}

				// On page 2, updateItemDetail returning true closes the detail view. Otherwise the
				// soft keys follow the flag bit of the highlighted entry.
				if (menuPage == 2) {
					if (queueKey) {
						if (updateItemDetail(true)) {
							queueKey = false;
						}
					} else if ((menuItems[selectedIndex] & 0x20000000) == 536870912) {
						setSoftKeys(-4, -1, false);
					} else {
						setSoftKeys(-4, -3, false);
					}
				}
			}
		}

		if (op == 2) {
			needsRepaint = true;
			if (true != false || forceRepaint) {
				prepareFrame();
				fillBackground(-2144851936);
				setClipArea(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// The header frame moves by two per page; for example page 3 draws frame 222.
				sprites2[9].drawFrame(screenGraphics, 216 + (menuPage << 1), 120, 160, 0, 0, 0);
				String title = formatText(getText(1219 + menuPage));
				drawString(3, 0, title.toUpperCase(), 25, 60, 6);
				// Cleared here, then set again by the page 2 detail view and by the blink, so
				// those two keep redrawing every frame.
				needsRepaint = false;
				switch (menuPage) {
					case 0:
						{
							// Active objective first, then the remaining ones
							String line;
							// Each line is drawn twice, one pixel apart, in a pair of styles: 8
							// and 9 for a real objective, 6 and 7 for a plain "-".
							if (activeObjective >= 0) {
								line = new StringBuffer().append("- ").append(formatText(getText(objectives[activeObjective][0]))).toString();
							} else {
								line = "-";
							}
							String wrapped = wrapText(sprites2[2], line, 170);
							drawString(2, activeObjective >= 0 ? 8 : 6, wrapped, 36, 81, 20);
							drawString(2, activeObjective >= 0 ? 9 : 7, wrapped, 35, 80, 20);
							finishText(sprites2[2], wrapped);
							// Each later line starts Sprite.packedTable plus 4 pixels below the
							// one before it.
							int y = 80 + (Sprite.packedTable + 4);
							// Lists the other two of the three objective slots. An empty slot,
							// where the id is not above 0, shows "-".
							for (int i = 0; i < 3; i++) {
								if (i != activeObjective) {
									int shown;
									String entry;
									if (objectives[i][0] > 0) {
										shown = i;
										entry = new StringBuffer().append("- ").append(formatText(getText(objectives[i][0]))).toString();
									} else {
										shown = -1;
										entry = "-";
									}
									String wrappedEntry = wrapText(sprites2[2], entry, 170);
									drawString(2, shown >= 0 ? 8 : 6, wrappedEntry, 36, y + 1, 20);
									drawString(2, shown >= 0 ? 9 : 7, wrappedEntry, 35, y, 20);
									finishText(sprites2[2], wrappedEntry);
									y += Sprite.packedTable + 4;
								}
							}
							drawBox(SCREEN_WIDTH >> 1, 259, 3, 6, 0, 14);
							break;
						}
					case 1:
						drawBox(20, 86, 20, 248, 89128960, 23);
						if (itemCount > 0) {
							drawString(1, 4, wrapText(sprites2[1], formatText(getText(getSelectedId() + 1)), 195), 16, 245, 20);
							if (slotItems[selectedIndex] > -1) {
								// Ids under 100 take frames from sheet 7 and all others from sheet
								// 8, with frame id % 100; for example id 105 gives sheet 8, frame
								// 5.
								int sheet = slotItems[selectedIndex] < 100 ? 7 : 8;
								int frame = slotItems[selectedIndex] % 100;
								sprites2[sheet].drawFrame(screenGraphics, frame, 198, 214, 0, 0, 0);
							}
						}
						break;
					case 2:
						{
							if (queueKey) {
								// The detail view is given the selected id minus 563.
								drawItemDetail(getSelectedId() - 563, true);
								needsRepaint = true;
								break;
							}
							drawBox(20, 154, 6, 248, 89141248, 23);
							if ((menuItems[selectedIndex] & 0x20000000) == 536870912) {
								drawString(1, 4, wrapText(sprites2[1], getText(1715), 195), 20, 260, 20);
								break;
							}
							// The name goes where the text holds "%n", or at its start otherwise
							String template;
							int indexOf;
							String message;
							// Example: with a template "a%nb" and a name N, the message is text
							// 1716, a space, then "aNb". With no "%n" in it, the result is text
							// 1716, a space, N, then the template.
							if ((indexOf = (template = getText(1717).trim()).indexOf("%n")) < 0) {
								message = new StringBuffer().append(getText(1716)).append(" ").append(formatText(getSelectedName()))
										.append(getText(1717).trim()).toString();
							} else {
								message = new StringBuffer().append(getText(1716)).append(" ").append(template.substring(0, indexOf))
										.append(formatText(getSelectedName())).append(template.substring(indexOf + 2, template.length())).toString();
							}
							drawString(1, 4, wrapText(sprites2[1], message, 195), 20, 260, 20);
							// Bit 8 of the clock changes every 256 ms, so the prompt switches
							// between frames 40 and 41.
							int blinkFrame = (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41;
							sprites2[9].drawFrame(screenGraphics, blinkFrame, 220, 295, 0, 0, 0);
							needsRepaint = true;
							break;
						}
					case 3:
						drawBox(20, 137, 6, 120, 89141248, 23);
						if ((menuItems[selectedIndex] & 0x20000000) != 536870912) {
							// Locked entries, which have the flag bit, show no description; the
							// others use text 933 plus their index.
							drawString(1, 4, wrapText(sprites2[1], formatText(getText(933 + selectedIndex)), 208), 16, 235, 20);
						}
						break;
					case 4:
						{
							drawBox(20, 137, 6, 248, 89141248, 23);
							// Each collection entry has its text two ids apart; for example index
							// 3 uses text 1231.
							drawString(1, 4, wrapText(sprites2[1], formatText(getText(1225 + (selectedIndex << 1))), 208), 16, 217, 20);
							// Collection progress bar, out of 21 entries
							int barWidth = toInt(fixedDiv(indexMap, 21) * 167);
							screenGraphics.setColor(5832817);
							drawBorder(screenGraphics, 17, 284, 168, 8);
							screenGraphics.setColor(12575743);
							fillBar(screenGraphics, 18, 285, barWidth, 7);
							break;
						}
					default:
						break;
				}
			}
		}

		if (op == 4) {
			// Closing the pause menu calls retryPendingSkill; the credits screen does the same.
			retryPendingSkill();
		}
	}

	// Scrolling credits screen: 0 = open, 1 = update, 2 = paint, 4 = close
	private static void updateGC3(int op) {
		if (op == 0) {
			setSoftKeys(-4, -1, false);
			sprites2[2].setFrame(0);
			creditsText = getText(99);
			sprites2[2].setFrame(0);
			// The version is read from the MIDlet-Version property of the running MIDlet.
			creditsText = insertParam(creditsText, midlet.getAppProperty("MIDlet-Version"));
			// Lines are broken to the screen width minus 20, which is 220 pixels at the default
			// width of 240.
			creditsLayout = breakLines(sprites2[2], creditsText, SCREEN_WIDTH - 20, 9999);
			sprites2[2].layoutText(creditsText, null);
			// Scrolling starts 32 pixels above the bottom edge, at 288 for a height of 320.
			scrollY = SCREEN_HEIGHT - 32;
		}

		if (op == 1) {
			// Key 19 leaves for screen 6 with sound 8, keys 5, 11, 14 and 2 scroll up at 4 pixels
			// per frame, keys 8 and 1 scroll down at 2, and any other key leaves the default
			// 2-pixel climb.
			int key = highestPressedBit();
			int step = 2;
			if (key == 19) {
				keyQueue(6);
				startSound(8, false);
			} else if (key != 5 && key != 11 && key != 14 && key != 2) {
				if (key == 8 || key == 1) {
					step = -2;
				}
			} else {
				step = 4;
			}
			scrollY -= step;
			sprites2[2].layoutText(creditsText, null);
			// After scrolling up past about one line height above the top, the text wraps back to
			// start at the bottom edge.
			if (scrollY < -Sprite.packedTable) {
				scrollY = SCREEN_HEIGHT;
			}
		}

		if (op == 2) {
			sprites2[9].drawFrame(screenGraphics, 80, 0, 0, 0, 0, 0);
			sprites2[2].setFrame(0);
			// Text is centred on SCREEN_WIDTH >> 1, which is 120 pixels at the default width, and
			// drawn at the current scroll offset.
			sprites2[2].drawText(screenGraphics, creditsText, creditsLayout, SCREEN_WIDTH >> 1, scrollY, 0, 999, 17, -1);
		}

		if (op == 4) {
			retryPendingSkill();
		}
	}
}
