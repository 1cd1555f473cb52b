/*
 * Game-state logic that shares one set of static fields: wrapping text with inline icon markup,
 * collection and achievement bit masks with a scrolling banner, saving and loading, the
 * speech-dialog and quiz state machines with their drawing code, multi-tap name entry, tile-area
 * redraws and the per-frame render. Settings go to the fixed 592-byte "HUHS" record, and actor and
 * object slots go to the variable-length "HUHSOD" record. The update methods (handleSelection,
 * handleListInput, handleTextInput, drawStatusBar) change shared flags such as dialogState,
 * listState, redrawDialog and bannerHeight, and render and the draw methods read those flags on
 * the next frame. loadSettings stores the loaded array in saveData so later saveSettings calls
 * edit it in place. saveProgress and loadProgress must see the same non-null slots and param
 * lengths, since loadProgress reads the bytes back in the same order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every method is static and works on fields inherited from GameState, so all callers share one
 * game state.
 */
public final class GameLogic extends GameState {
	/**
	 * Returns text with a newline at each wrap point that wrapLines finds for maxWidth, so it can
	 * be measured or drawn as explicit lines. Null or empty text comes back unchanged. As used
	 * here, lineBreaks[0] holds the line count and lineBreaks[line*3+1] holds the end index of
	 * each line.
	 */
	public static final String formatMessage(Font font, String text, int maxWidth) {
		if (text != null && !text.equals("")) {
			int iconStart = text.indexOf("\\[");
			int iconGlyphWidth = Bytes.toFixed(font.charWidth('\ufffd'));

			String formattedText = "";

			short lineBreaks[] = wrapLines(font, text, maxWidth, 0);
			short charIndex = 0;

			if (iconStart != -1 && iconGlyphWidth > 0) {
				for (int line = 0; line < lineBreaks[0]; ++line) {
					int le;
					// icon markup "\[a|b|c]" takes no room on screen, so the following line breaks move past it
					for (int lineStart = lineBreaks[line * 3 + 1]; iconStart != -1 && iconStart < lineStart;
						iconStart = text.indexOf("\\[", le + 1), lineStart = lineBreaks[line * 3 + 1]) {
						// The markup has the form \[n|n|n], where 124 is '|' and 93 is ']'. The
						// three parses only check that each field is an integer; a malformed field
						// throws NumberFormatException out of this method.
						int ic = text.indexOf(124, iconStart + 2);
						int wd = text.indexOf(124, ic + 1);
						le = text.indexOf(93, wd + 1);
						Integer.parseInt(text.substring(iconStart + 2, ic));
						Integer.parseInt(text.substring(ic + 1, wd));
						Integer.parseInt(text.substring(wd + 1, le));

						// Shifts this break and every later one right by the markup length.
						// Example: in the characters ab\[1|2|3]cd the markup runs from index 2 to
						// 9, so each break moves by 9 - 2 + 1 = 8.
						for (int i = line; i < lineBreaks[0]; ++i) {
							lineBreaks[i * 3 + 1] += le - iconStart + 1;
						}
					}
				}
			}

			for (int line = 0; line < lineBreaks[0]; ++line) {
				// No newline goes before the first line, and none is added where the text already
				// has a newline at the break, so line breaks already in the text are not doubled.
				if (charIndex != 0 && (charIndex >= text.length() || text.charAt(charIndex) != '\n')) {
					formattedText = formattedText + "\n";
				}

				formattedText = formattedText + text.substring(charIndex, lineBreaks[line * 3 + 1]);
				charIndex = lineBreaks[line * 3 + 1];
			}

			return formattedText;
		} else {
			return text;
		}
	}

	public static final String toUpper(String s) {
		return s.toUpperCase();
	}

	/**
	 * Allocates the 17 counters on first use but zeroes only indexes 0 to 6; indexes 7 to 16 keep
	 * their values, and saveSettings writes all 17.
	 */
	public static void clearCounters() {
		if (counters == null) {
			counters = new int[17];
		}

		for (int i = 0; i < 7; ++i) {
			counters[i] = 0;
		}

	}

	/**
	 * Advances the banner one frame; drawProgressBar draws it. First bannerHeight grows toward 20
	 * by 100 per 1024 units of Bytes.frameTime. When it reaches 20 it is clamped there and the
	 * text starts 20 pixels past the right edge. Then bannerX moves left at the same rate until
	 * the text is 20 pixels past the left edge, and bannerText and bannerHeight are cleared.
	 */
	static final void drawStatusBar() {
		if (bannerHeight < 20) {
			bannerHeight += 100 * Bytes.frameTime >> 10;
			if (bannerHeight >= 20) {
				bannerHeight = 20;
				bannerX = Bytes.screenWidth() + 20;
			}
		} else {
			bannerX -= 100 * Bytes.frameTime >> 10;
			// As elsewhere in this file, measure sets the width that Font.textWidth() returns, so
			// it has to run before the off-screen test.
			fonts[1].measure(bannerText);
			if (bannerX < -Font.textWidth() - 20) {
				bannerText = null;
				bannerHeight = 0;
			}
		}

	}

	/**
	 * Records a collected item in its category's bit mask, dispatches the category's reward
	 * command once the count reaches its target, and restarts the banner with the new count.
	 */
	static final void learnSkill(Actor actor) {
		int skillIndex;
		int bitPosition;
		// Type 4 actors always count in category 4, with the bit taken from params[25], and get no
		// sound or animation change. Other actors name their category and bit in params[0] and
		// params[1].
		if (actor.type == 4) {
			skillIndex = 4;
			bitPosition = actor.params[25];
		} else {
			playSound(7);
			skillIndex = actor.params[0];
			bitPosition = actor.params[1];
			// Column 8 of the category row decides whether the actor stays and plays the animation
			// in params[3] once, with params[7] set to 1, or is marked done.
			if (collectionTable[skillIndex][8] == 1) {
				actor.sprite.setAnimation(actor.params[3], 1);
				actor.params[7] = 1;
			} else {
				actor.done = true;
			}
		}

		collectionMasks[skillIndex] |= 1 << bitPosition;
		// Column 0 is the target count, and the reward is picked by chapter from column 1 onward,
		// with column 1 used for chapter 11. Because the test is >=, the command is dispatched
		// again on every later call once the target is met.
		if (countBits(skillIndex) >= collectionTable[skillIndex][0]) {
			CommandDispatcher.dispatchCommand(116, collectionTable[skillIndex][1 + (chapter - 11)], -1, -1, -1);
		}

		// Example: the third of 5 items in category 2 shows string 1268, then string 1271, then
		// "3/5". Setting bannerHeight to 0 restarts the grow phase in drawStatusBar.
		bannerText = Bytes.getString(1268) + " " + Bytes.getString(1269 + skillIndex) + " " + countBits(skillIndex) + "/"
				+ collectionTable[skillIndex][0];
		bannerHeight = 0;
		// A positive column 7 supplies an argument for command 120. Type 26 actors may also carry
		// their own command 116 argument in params[6], where -1 means none.
		if (collectionTable[skillIndex][7] > 0) {
			CommandDispatcher.dispatchCommand(120, collectionTable[skillIndex][7], -1, -1, -1);
		}

		if (actor.type == 26 && actor.params[6] != -1) {
			CommandDispatcher.dispatchCommand(116, actor.params[6], -1, -1, -1);
		}

	}

	/**
	 * Counts the set bits in the category's mask. All 32 bits are scanned, so the sign bit counts
	 * too.
	 */
	private static int countBits(int category) {
		int count = 0;

		for (int bit = 0; bit < 32; ++bit) {
			if ((collectionMasks[category] >> bit & 1) == 1) {
				++count;
			}
		}

		return count;
	}

	static final boolean isBitSet(int category, int bit) {
		if ((collectionMasks[category] >> bit & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Maps chapters 11 to 17 to progress stages. Chapters 12 to 15 take the even stage when
	 * usePalaceVariant is true and the odd one otherwise; for example, chapter 13 gives 6 or 5.
	 * Any other chapter leaves the stage as it is.
	 */
	public static final void updateStage(boolean usePalaceVariant) {
		int oldStage = progressStage;
		switch (chapter) {
		case 11:
			progressStage = 1;
			break;
		case 12:
			progressStage = usePalaceVariant ? 4 : 3;
			break;
		case 13:
			progressStage = usePalaceVariant ? 6 : 5;
			break;
		case 14:
			progressStage = usePalaceVariant ? 8 : 7;
			break;
		case 15:
			progressStage = usePalaceVariant ? 10 : 9;
			break;
		case 16:
			progressStage = 11;
			break;
		case 17:
			progressStage = 2;
		}

		// The stage never goes down. Chapter 17 maps to 2, so reaching it after stage 9 keeps 9.
		if (progressStage < oldStage) {
			progressStage = oldStage;
		}

	}

	/**
	 * Ids outside 0 to 31 are ignored. After setting the bit it recounts the whole mask and adds
	 * status flag 12 whenever the count is exactly 12, including repeat unlocks of an id that is
	 * already set at that count.
	 */
	static final void unlockAchievement(int id) {
		if (id >= 0 && id < 32) {
			achievementMask |= 1 << id;
			int unlocked = 0;

			for (int i = 0; i < 32; ++i) {
				if ((achievementMask >> i & 1) == 1) {
					++unlocked;
				}
			}

			if (unlocked == 12) {
				CommandDispatcher.addStatusFlag(12);
			}
		}

	}

	/**
	 * Skipped while pendingState is -1; otherwise it repeats the last setState call with the same
	 * flag.
	 */
	public static final void applyPendingState() {
		if (pendingState != -1) {
			setState(pendingState, pendingStateFlag);
		}

	}

	/**
	 * Setting resetRequested makes saveSettings write a fresh 592-byte record that holds only the
	 * header, chapter 11 and stage 0, after which saveSettings clears the flag. The fresh record
	 * leaves the name bytes at zero.
	 */
	public static void resetGame() {
		chapter = 11;
		progressStage = 0;
		gameInProgress = false;
		resetRequested = true;
		playerName = "";
		saveSettings();
	}

	/**
	 * Writes the actor and object slots to "HUHSOD" and is skipped entirely when limitedSave is
	 * set. Each non-null actor takes a 4-byte id, state and counter, one done byte, then 4 bytes
	 * per param. Objects take the same fields without the done byte. Example: an actor with 3
	 * params takes 12 + 1 + 12 = 25 bytes.
	 */
	public static void saveProgress() {
		try {
			if (!limitedSave) {
				int totalSize = 0;

				int i;
				// The first pass sizes the buffer exactly, so the second pass fills it with no
				// spare bytes. Both passes must skip the same null slots and read the same params
				// lengths.
				for (i = 0; i < savedActors.length; ++i) {
					if (savedActors[i] != null) {
						totalSize += 12;
						++totalSize;
						if (savedActors[i].params != null) {
							totalSize += savedActors[i].params.length << 2;
						}
					}
				}

				for (i = 0; i < savedObjects.length; ++i) {
					if (savedObjects[i] != null) {
						totalSize += 12;
						if (savedObjects[i].params != null) {
							totalSize += savedObjects[i].params.length << 2;
						}
					}
				}

				byte[] data = new byte[totalSize];
				i = 0;

				int j;
				for (j = 0; j < savedActors.length; ++j) {
					if (savedActors[j] != null) {
						// Ints are stored big-endian. The byte cast keeps only the low 8 bits, so
						// >> and >>> give the same byte.
						data[i] = (byte) (savedActors[j].id >> 24);
						data[i + 1] = (byte) (savedActors[j].id >>> 16);
						data[i + 2] = (byte) (savedActors[j].id >>> 8);
						data[i + 3] = (byte) savedActors[j].id;
						i += 4;
						data[i] = (byte) (savedActors[j].state >> 24);
						data[i + 1] = (byte) (savedActors[j].state >>> 16);
						data[i + 2] = (byte) (savedActors[j].state >>> 8);
						data[i + 3] = (byte) savedActors[j].state;
						i += 4;
						data[i] = (byte) (savedActors[j].counter >> 24);
						data[i + 1] = (byte) (savedActors[j].counter >>> 16);
						data[i + 2] = (byte) (savedActors[j].counter >>> 8);
						data[i + 3] = (byte) savedActors[j].counter;
						i += 4;
						data[i] = (byte) (savedActors[j].done ? 1 : 0);
						++i;
						if (savedActors[j].params != null) {
							for (int k = 0; k < savedActors[j].params.length; ++k) {
								data[i] = (byte) (savedActors[j].params[k] >> 24);
								data[i + 1] = (byte) (savedActors[j].params[k] >>> 16);
								data[i + 2] = (byte) (savedActors[j].params[k] >>> 8);
								data[i + 3] = (byte) savedActors[j].params[k];
								i += 4;
							}
						}
					}
				}

				for (j = 0; j < savedObjects.length; ++j) {
					if (savedObjects[j] != null) {
						data[i] = (byte) (savedObjects[j].id >> 24);
						data[i + 1] = (byte) (savedObjects[j].id >>> 16);
						data[i + 2] = (byte) (savedObjects[j].id >>> 8);
						data[i + 3] = (byte) savedObjects[j].id;
						i += 4;
						data[i] = (byte) (savedObjects[j].state >> 24);
						data[i + 1] = (byte) (savedObjects[j].state >>> 16);
						data[i + 2] = (byte) (savedObjects[j].state >>> 8);
						data[i + 3] = (byte) savedObjects[j].state;
						i += 4;
						data[i] = (byte) (savedObjects[j].counter >> 24);
						data[i + 1] = (byte) (savedObjects[j].counter >>> 16);
						data[i + 2] = (byte) (savedObjects[j].counter >>> 8);
						data[i + 3] = (byte) savedObjects[j].counter;
						i += 4;
						if (savedObjects[j].params != null) {
							for (int k = 0; k < savedObjects[j].params.length; ++k) {
								data[i] = (byte) (savedObjects[j].params[k] >> 24);
								data[i + 1] = (byte) (savedObjects[j].params[k] >>> 16);
								data[i + 2] = (byte) (savedObjects[j].params[k] >>> 8);
								data[i + 3] = (byte) savedObjects[j].params[k];
								i += 4;
							}
						}
					}
				}

				Bytes.saveRecord("HUHSOD", data);
			}
		} catch (Exception ex) {
			// Any exception, including one from the store, is appended to errorLog and is not
			// thrown.
			errorLog = errorLog + " " + ex;
		}

	}

	/**
	 * Writes the fixed 592-byte "HUHS" record. On a first run that needs a save, or after
	 * resetGame, it starts from a zeroed array holding only chapter and stage; otherwise it edits
	 * saveData or reloads the record. Bytes 0 to 7 are always rewritten. The full snapshot is
	 * added only in game modes 4, 15 and 24, and only when no reset is pending and limitedSave is
	 * off.
	 */
	public static void saveSettings() {
		try {
			byte[] data;
			if ((firstRun && needsNewSave) || resetRequested) {
				// The new array also becomes saveData, so later saves edit it instead of
				// reloading.
				data = new byte[592];
				data[8] = (byte) chapter;
				data[173] = (byte) progressStage;
				saveData = data;
			} else if (saveData != null) {
				// This reuses the array loaded by loadSettings or last written fresh, so the writes
				// below also change saveData itself.
				data = saveData;
			} else {
				data = Bytes.loadRecord("HUHS");
			}

			// 21 is the marker loadSettings checks before trusting a record. Bytes 2 and 3 are
			// always written as 0, and loadSettings passes byte 3 to Menu.setOption.
			data[0] = 21;
			data[1] = (byte) configValue;
			data[2] = 0;
			data[3] = 0;
			data[6] = (byte) (gameInProgress ? 1 : 0);
			data[7] = (byte) (optionEnabled ? 1 : 0);
			// Snapshot layout by byte offset: 8 chapter, 9-12 stageScore, 13 scene, 14-16 flags,
			// 17 rank, 18 round, 19-22 coins, 23-90 counters, 106-129 collection masks, 130-149
			// inventory, 150-153 achievements, 154-171 trophies, best time, two flags, play time
			// and steps, 172-174 hints, stage and bonus flag, 175-214 high scores, 215-242 stage
			// bonus, actor stats, timers and map cell, 243-578 record table, 579-583 bonus points
			// and level, 584-591 name.
			if ((!firstRun || !needsNewSave) && !resetRequested && !limitedSave
					&& ((gameMode == 4) || (gameMode == 15) || (gameMode == 24))) {
				data[8] = (byte) chapter;
				data[13] = (byte) sceneIndex;
				data[241] = (byte) mapRow;
				data[242] = (byte) mapColumn;
				data[14] = (byte) (introSeen ? 1 : 0);
				data[15] = (byte) (hintSeen ? 1 : 0);
				data[16] = (byte) (tutorialDone ? 1 : 0);
				data[17] = (byte) savedRank;
				data[18] = (byte) savedRound;
				data[173] = (byte) progressStage;
				data[583] = (byte) bonusLevel;
				data[219] = (byte) Actor.character;
				data[220] = (byte) Actor.level;
				data[174] = (byte) (bonusUnlocked ? 1 : 0);
				data[172] = (byte) (hintsEnabled ? 1 : 0);
				data[154] = (byte) (trophyPoints >> 24);
				data[155] = (byte) (trophyPoints >>> 16);
				data[156] = (byte) (trophyPoints >>> 8);
				data[157] = (byte) trophyPoints;
				data[158] = (byte) (bestTime >> 24);
				data[159] = (byte) (bestTime >>> 16);
				data[160] = (byte) (bestTime >>> 8);
				data[161] = (byte) bestTime;
				data[162] = (byte) (secretFound ? 1 : 0);
				data[163] = (byte) (medalEarned ? 1 : 0);
				data[164] = (byte) (playTime >> 24);
				data[165] = (byte) (playTime >>> 16);
				data[166] = (byte) (playTime >>> 8);
				data[167] = (byte) playTime;
				data[168] = (byte) (stepCount >> 24);
				data[169] = (byte) (stepCount >>> 16);
				data[170] = (byte) (stepCount >>> 8);
				data[171] = (byte) stepCount;
				data[9] = (byte) (stageScore >> 24);
				data[10] = (byte) (stageScore >>> 16);
				data[11] = (byte) (stageScore >>> 8);
				data[12] = (byte) stageScore;
				data[150] = (byte) (achievementMask >> 24);
				data[151] = (byte) (achievementMask >>> 16);
				data[152] = (byte) (achievementMask >>> 8);
				data[153] = (byte) achievementMask;
				data[215] = (byte) (stageBonus >> 24);
				data[216] = (byte) (stageBonus >>> 16);
				data[217] = (byte) (stageBonus >>> 8);
				data[218] = (byte) stageBonus;
				data[19] = (byte) (coins >> 24);
				data[20] = (byte) (coins >>> 16);
				data[21] = (byte) (coins >>> 8);
				data[22] = (byte) coins;
				data[221] = (byte) (Actor.score >> 24);
				data[222] = (byte) (Actor.score >>> 16);
				data[223] = (byte) (Actor.score >>> 8);
				data[224] = (byte) Actor.score;
				data[233] = (byte) (Actor.energy >> 24);
				data[234] = (byte) (Actor.energy >>> 16);
				data[235] = (byte) (Actor.energy >>> 8);
				data[236] = (byte) Actor.energy;
				data[237] = (byte) (Actor.stamina >> 24);
				data[238] = (byte) (Actor.stamina >>> 16);
				data[239] = (byte) (Actor.stamina >>> 8);
				data[240] = (byte) Actor.stamina;
				data[579] = (byte) (Actor.bonusPoints >> 24);
				data[580] = (byte) (Actor.bonusPoints >>> 16);
				data[581] = (byte) (Actor.bonusPoints >>> 8);
				data[582] = (byte) Actor.bonusPoints;
				// The two timers are read through Actor.getTimer with true and false, and
				// loadSettings restores them through Actor.setTimer with the same flags.
				int questCooldown = Actor.getTimer(true);
				data[225] = (byte) (questCooldown >> 24);
				data[226] = (byte) (questCooldown >>> 16);
				data[227] = (byte) (questCooldown >>> 8);
				data[228] = (byte) questCooldown;
				int zoneCooldown = Actor.getTimer(false);
				data[229] = (byte) (zoneCooldown >> 24);
				data[230] = (byte) (zoneCooldown >>> 16);
				data[231] = (byte) (zoneCooldown >>> 8);
				data[232] = (byte) zoneCooldown;

				int i;
				int j;
				// Each of the 17 counters takes 4 bytes starting at offset 23, so the counters end
				// at byte 90.
				for (i = 0; i < 17; ++i) {
					data[23 + i * 4] = (byte) (counters[i] >> 24);
					data[23 + i * 4 + 1] = (byte) (counters[i] >>> 16);
					data[23 + i * 4 + 2] = (byte) (counters[i] >>> 8);
					data[23 + i * 4 + 3] = (byte) counters[i];
				}

				for (i = 0; i < 3; ++i) {
					for (j = 0; j < 28; ++j) {
						// Row i, column j starts at 243 + i*112 + j*4, because each row holds 28
						// ints. Example: row 1, column 2 starts at 243 + 112 + 8 = 363.
						data[243 + i * 112 + (j << 2)] = (byte) (recordTable[i][j] >> 24);
						data[243 + i * 112 + (j << 2) + 1] = (byte) (recordTable[i][j] >>> 16);
						data[243 + i * 112 + (j << 2) + 2] = (byte) (recordTable[i][j] >>> 8);
						data[243 + i * 112 + (j << 2) + 3] = (byte) recordTable[i][j];
					}
				}

				for (i = 0; i < 6; ++i) {
					data[106 + (i << 2)] = (byte) (collectionMasks[i] >> 24);
					data[106 + (i << 2) + 1] = (byte) (collectionMasks[i] >>> 16);
					data[106 + (i << 2) + 2] = (byte) (collectionMasks[i] >>> 8);
					data[106 + (i << 2) + 3] = (byte) collectionMasks[i];
				}

				for (i = 0; i < 5; ++i) {
					data[130 + (i << 2)] = (byte) (inventory[i] >> 24);
					data[130 + (i << 2) + 1] = (byte) (inventory[i] >>> 16);
					data[130 + (i << 2) + 2] = (byte) (inventory[i] >>> 8);
					data[130 + (i << 2) + 3] = (byte) inventory[i];
				}

				for (i = 0; i < 10; ++i) {
					// A null table is written as all 0xFF bytes. loadSettings reads these back as
					// -1 and sets the table to null again.
					if (highScores == null) {
						data[175 + (i << 2)] = -1;
						data[175 + (i << 2) + 1] = -1;
						data[175 + (i << 2) + 2] = -1;
						data[175 + (i << 2) + 3] = -1;
					} else {
						data[175 + (i << 2)] = (byte) (highScores[i] >> 24);
						data[175 + (i << 2) + 1] = (byte) (highScores[i] >>> 16);
						data[175 + (i << 2) + 2] = (byte) (highScores[i] >>> 8);
						data[175 + (i << 2) + 3] = (byte) highScores[i];
					}
				}

				// The name is stored as its first 8 bytes in the platform's default encoding,
				// padded with zeros; loadSettings trims trailing zeros.
				byte[] cheatBytes = playerName.getBytes();

				for (i = 0; i < 8; ++i) {
					if (i < cheatBytes.length) {
						data[i + 584] = cheatBytes[i];
					} else {
						data[i + 584] = 0;
					}
				}

				Bytes.saveRecord("HUHS", data);
			} else {
				// This branch also runs when the snapshot is skipped. Either way only the header
				// changes are saved, and both flags are cleared so the next call reuses saveData.
				needsNewSave = false;
				resetRequested = false;
				Bytes.saveRecord("HUHS", data);
			}
		} catch (Exception ex) {
			errorLog = errorLog + " " + ex;
		}

	}

	/**
	 * Reads "HUHSOD" back into the same slots, in the order saveProgress wrote them; a missing
	 * record changes nothing. Each slot's stored id must match its current id, otherwise the load
	 * stops there and earlier slots keep the values they already received. A record too short for
	 * the slots makes the read throw, and the exception goes to errorLog.
	 */
	public static void loadProgress() {
		try {
			byte[] data = Bytes.loadRecord("HUHSOD");
			if (data == null) {
				return;
			}

			int i = 0;

			int j;
			for (j = 0; j < savedActors.length; ++j) {
				if (savedActors[j] != null) {
					if (savedActors[j].id != ((data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255)) {
						return;
					}

					i += 4;
					savedActors[j].state = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8
							| data[i + 3] & 255;
					i += 4;
					savedActors[j].counter = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8
							| data[i + 3] & 255;
					i += 4;
					// Only the stored value 1 restores done as true.
					savedActors[j].done = data[i] == 1;
					++i;
					if (savedActors[j].params != null) {
						for (int k = 0; k < savedActors[j].params.length; ++k) {
							savedActors[j].params[k] = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16
									| (data[i + 2] & 255) << 8 | data[i + 3] & 255;
							i += 4;
						}
					}
				}
			}

			for (j = 0; j < savedObjects.length; ++j) {
				if (savedObjects[j] != null) {
					if (savedObjects[j].id != ((data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255)) {
						return;
					}

					i += 4;
					savedObjects[j].state = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8
							| data[i + 3] & 255;
					i += 4;
					savedObjects[j].counter = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8
							| data[i + 3] & 255;
					i += 4;
					if (savedObjects[j].params != null) {
						for (int k = 0; k < savedObjects[j].params.length; ++k) {
							savedObjects[j].params[k] = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16
									| (data[i + 2] & 255) << 8 | data[i + 3] & 255;
							i += 4;
						}
					}
				}
			}
		} catch (Exception ex) {
			errorLog = errorLog + " " + ex;
		}

	}

	/**
	 * Loads "HUHS" and keeps the array as saveData for saveSettings to edit. A missing record, a
	 * length other than 592, or a first byte other than 21 is treated as a first run: the flags
	 * are reset and saveSettings writes a fresh record at once.
	 */
	public static void loadSettings() {
		try {
			byte[] data;
			if (((data = saveData = Bytes.loadRecord("HUHS")) == null) || (data.length != 592) || (data[0] != 21)) {
				firstRun = true;
				gameInProgress = false;
				needsNewSave = true;
				optionEnabled = false;
				saveSettings();
				return;
			}

			configValue = data[1];

			// A failure in Menu.setOption is logged separately, so the rest of the load still
			// runs.
			try {
				Menu.setOption(data[3]);
			} catch (Exception ex) {
				errorLog = errorLog + " " + ex;
			}

			configValue = configDefaults[0];
			gameInProgress = data[6] == 1;
			optionEnabled = data[7] == 1;
			// Without resumeGame only the header flags load. When limitedSave is set, character,
			// chapter, stage, hints and name load as well.
			if (!resumeGame) {
				if (limitedSave) {
					Actor.character = data[219];
					chapter = data[8];
					progressStage = data[173];
					hintsEnabled = data[172] == 1;
					byte[] someBytes = new byte[8];

					for (int i = 0; i < someBytes.length; ++i) {
						someBytes[i] = data[i + 584];
					}

					int length = someBytes.length;
					// Trims the trailing zero bytes of the padding written by saveSettings, but
					// always keeps at least the first byte.
					while (length > 1 && someBytes[length - 1] == 0) {
						--length;
					}

					playerName = new String(someBytes, 0, length);
				}
				return;
			}

			// Single-byte fields load as signed Java bytes. Multi-byte fields mask each byte with
			// 255 and are rebuilt big-endian.
			chapter = data[8];
			progressStage = data[173];
			sceneIndex = data[13];
			savedRank = data[17];
			savedRound = data[18];
			introSeen = data[14] == 1;
			hintSeen = data[15] == 1;
			tutorialDone = data[16] == 1;
			bonusLevel = data[583];
			hintsEnabled = data[172] == 1;
			bonusUnlocked = data[174] == 1;
			stageScore = (data[9] & 255) << 24 | (data[10] & 255) << 16 | (data[11] & 255) << 8 | data[12] & 255;
			stageBonus = (data[215] & 255) << 24 | (data[216] & 255) << 16 | (data[217] & 255) << 8 | data[218] & 255;
			achievementMask = (data[150] & 255) << 24 | (data[151] & 255) << 16 | (data[152] & 255) << 8 | data[153] & 255;
			coins = (data[19] & 255) << 24 | (data[20] & 255) << 16 | (data[21] & 255) << 8 | data[22] & 255;
			trophyPoints = (data[154] & 255) << 24 | (data[155] & 255) << 16 | (data[156] & 255) << 8 | data[157] & 255;
			// Sets the trophy sprite from the loaded points: above 1000 plays animation 67, 1 to
			// 1000 plays 68, and zero or less leaves the sprite unchanged.
			if ((sprites != null) && (sprites[23] != null)) {
				if (trophyPoints > 1000) {
					sprites[23].setAnimation(67, -1);
				} else if (trophyPoints > 0) {
					sprites[23].setAnimation(68, -1);
				}
			}

			bestTime = (data[158] & 255) << 24 | (data[159] & 255) << 16 | (data[160] & 255) << 8 | data[161] & 255;
			secretFound = data[162] == 1;
			medalEarned = data[163] == 1;
			playTime = (data[164] & 255) << 24 | (data[165] & 255) << 16 | (data[166] & 255) << 8 | data[167] & 255;
			stepCount = (data[168] & 255) << 24 | (data[169] & 255) << 16 | (data[170] & 255) << 8 | data[171] & 255;
			Actor.level = data[220];
			Actor.character = data[219];
			// displayedScore starts equal to score, so the header test in render sees no pending
			// score change right after a load.
			Actor.score = Actor.displayedScore = (data[221] & 255) << 24 | (data[222] & 255) << 16 | (data[223] & 255) << 8
					| data[224] & 255;
			Actor.energy = (data[233] & 255) << 24 | (data[234] & 255) << 16 | (data[235] & 255) << 8 | data[236] & 255;
			Actor.stamina = (data[237] & 255) << 24 | (data[238] & 255) << 16 | (data[239] & 255) << 8 | data[240] & 255;
			Actor.bonusPoints = (data[579] & 255) << 24 | (data[580] & 255) << 16 | (data[581] & 255) << 8 | data[582] & 255;
			byte[] cheatBytes = new byte[8];

			int i;
			for (i = 0; i < cheatBytes.length; ++i) {
				cheatBytes[i] = data[i + 584];
			}

			// Same trailing-zero trim as the limited-save path above.
			for (i = cheatBytes.length; i > 1 && cheatBytes[i - 1] == 0; --i) {
			}

			playerName = new String(cheatBytes, 0, i);
			// Timers, counters, map cell, record table, collection masks, inventory and high
			// scores load only in game mode 4 with loadStage 1.
			if ((gameMode != 4) || (loadStage != 1)) {
				return;
			}

			Actor.setTimer(
					(data[225] & 255) << 24 | (data[226] & 255) << 16 | (data[227] & 255) << 8 | data[228] & 255, true);
			Actor.setTimer(
					(data[229] & 255) << 24 | (data[230] & 255) << 16 | (data[231] & 255) << 8 | data[232] & 255,
					false);

			int j;
			for (i = 0; i < 17; ++i) {
				counters[i] = (data[23 + i * 4] & 255) << 24 | (data[23 + i * 4 + 1] & 255) << 16
						| (data[23 + i * 4 + 2] & 255) << 8 | data[23 + i * 4 + 3] & 255;
			}

			mapRow = data[241];
			mapColumn = data[242];

			for (i = 0; i < 3; ++i) {
				for (j = 0; j < 28; ++j) {
					recordTable[i][j] = (data[243 + i * 112 + (j << 2)] & 255) << 24
							| (data[243 + i * 112 + (j << 2) + 1] & 255) << 16
							| (data[243 + i * 112 + (j << 2) + 2] & 255) << 8
							| data[243 + i * 112 + (j << 2) + 3] & 255;
				}
			}

			for (i = 0; i < 6; ++i) {
				collectionMasks[i] = (data[106 + (i << 2)] & 255) << 24 | (data[106 + (i << 2) + 1] & 255) << 16
						| (data[106 + (i << 2) + 2] & 255) << 8 | data[106 + (i << 2) + 3] & 255;
			}

			for (i = 0; i < 5; ++i) {
				inventory[i] = (data[130 + (i << 2)] & 255) << 24 | (data[130 + (i << 2) + 1] & 255) << 16
						| (data[130 + (i << 2) + 2] & 255) << 8 | data[130 + (i << 2) + 3] & 255;
			}

			// A fresh table is read and then set to null when its first entry is -1, the value
			// saveSettings writes for a null table.
			highScores = new int[10];

			for (i = 0; i < 10; ++i) {
				highScores[i] = (data[175 + (i << 2)] & 255) << 24 | (data[175 + (i << 2) + 1] & 255) << 16
						| (data[175 + (i << 2) + 2] & 255) << 8 | data[175 + (i << 2) + 3] & 255;
			}

			if (highScores[0] == -1) {
				highScores = null;
			}
		} catch (Exception ex) {
			errorLog = errorLog + " " + ex;
		}

	}

	/**
	 * Starts the stage given by chapter - 11. With showMenu it only picks the background and
	 * ambient tracks. Otherwise it clears the stage score, bonus and achievement mask. On a first
	 * entry it also carries over the previous level's score from Actor.levelScores and grants
	 * achievements for content from earlier stages.
	 */
	public static final void enterStage(boolean showMenu, boolean firstEntry) {
		int stage = chapter - 11;
		if (showMenu) {
			if (stage == 0) {
				backgroundTrack.play(12);
				ambientTrack.play(11);
			} else if (stage == 1) {
				backgroundTrack.play(0);
				ambientTrack.play(0);
			} else if (stage == 6) {
				backgroundTrack.play(49);
				ambientTrack.play(47);
			} else {
				backgroundTrack.play(0);
				ambientTrack.play(0);
			}

		} else {
			stageScore = 0;
			achievementMask = 0;
			stageBonus = 0;
			Actor.level = stage;
			Actor.displayedScore = 0;
			Actor.score = 0;
			if (firstEntry) {
				if (Actor.level > 0) {
					Actor.score = Actor.levelScores[Actor.level - 1];
					Actor.displayedScore = Actor.levelScores[Actor.level - 1];
				}

				Actor.resetLevel(0);
				// Example: stage 2 with character 0 unlocks 8, 1, 5, 6, 9, 10 and 11, then 4, 2, 3
				// and 0, then 12. The twelfth distinct id makes unlockAchievement add status flag
				// 12. Stage 0 with the tutorial done gets only the first seven.
				if (stage > 0 || tutorialDone) {
					unlockAchievement(8);
					unlockAchievement(1);
					unlockAchievement(5);
					unlockAchievement(6);
					unlockAchievement(9);
					unlockAchievement(10);
					unlockAchievement(11);
				}

				if (stage > 0) {
					unlockAchievement(4);
					unlockAchievement(2);
					if (Actor.character == 0) {
						unlockAchievement(3);
						unlockAchievement(0);
					} else {
						unlockAchievement(12);
						unlockAchievement(7);
					}
				}

				if ((stage > 1 && stage < 6) || (stage == 1 && tutorialDone)) {
					if (Actor.character == 0) {
						unlockAchievement(12);
					} else {
						unlockAchievement(3);
					}
				}
			}
		}
	}

	/**
	 * Draws string 785 on a white box at the bottom left. It is hidden while the actor is busy, in
	 * game mode 21, or under control mode 1. The box is sized from the measured text, so measure
	 * has to run first.
	 */
	private static void drawStatusBarPanel() {
		if (!Actor.isBusy() && gameMode != 21 && controlMode != 1) {
			fonts[2].measure(Bytes.getString(785));
			Bytes.setColorRgb(255, 255, 255);
			Bytes.fillRect(3, 157 - Font.textHeight(), Font.textWidth() + 2, Font.textHeight() + 2);
			fonts[2].setPalette(0);
			fonts[2].drawString(Bytes.graphics, Bytes.getString(785), 4, Bytes.screenHeight() - 2, 36);
		}

	}

	/**
	 * Draws the strip that drawStatusBar animates: a black band one pixel taller above and below
	 * the filled strip that starts at y 50. The text appears only when the strip is fully open at
	 * height 20, at y 60, which is the strip's middle.
	 */
	public static final void drawProgressBar() {
		Bytes.setColor(0);
		Bytes.fillRect(0, 49, Bytes.screenWidth(), bannerHeight + 2);
		Bytes.setColor(1052784);
		Bytes.fillRect(0, 50, Bytes.screenWidth(), bannerHeight);
		if (bannerHeight == 20 && bannerText != null) {
			drawText(1, 4, bannerText, bannerX, 60, 6);
		}

	}

	/**
	 * Covers the screen with two black bars, one from each side edge. Each bar is half the screen
	 * width scaled by (1200 - amount) / 1200. Example: on a 128-pixel screen, amount 600 gives two
	 * 32-pixel bars and amount 1200 gives none.
	 */
	private static void drawWipe(int amount, int direction) {
		int width = (Bytes.screenWidth() >> 1) * (1200 - amount) / 1200;
		int height = Bytes.screenHeight();
		Bytes.setColor(0);
		Bytes.fillRect(0, 0, width, height);
		Bytes.fillRect(Bytes.screenWidth() - width, 0, width, height);
	}

	/**
	 * Per-frame update of the speech dialog on screen 1, driven by dialogState and the animation
	 * of sprites[4]. State 3 waits for the current animation to finish and then opens into state
	 * 2. State 1 plays the closing animation and, once it finishes, clears the dialog and returns
	 * to returnScreen. In state 2, keys 5 or 11 turn the page, or start the closing on the last
	 * page. spellIndex picks the animation column in dialogAnimations.
	 */
	static void handleSelection(int spellIndex) {
		dialogPending = false;
		if ((dialogState == 3) && (sprites[4].isFinished())) {
			dialogState = 2;
			sprites[4].setAnimation(dialogAnimations[dialogState][spellIndex], 1);
		} else if ((dialogState == 1) && (sprites[4].getAnimation() != dialogAnimations[dialogState][spellIndex])) {
			sprites[4].setAnimation(dialogAnimations[dialogState][spellIndex], 1);
		} else if ((dialogState == 1) && (sprites[4].isFinished())) {
			dialogState = 0;
			dialogText = null;
			dialogSpeaker = -1;
			dialogActor = null;
			if (screen == 1) {
				setScreen(returnScreen);
				dialogUnlocked = false;
			}
		} else {
			if ((screen == 1) && (((controlMode != 1) || (dialogUnlocked))) && ((Bytes.isKeyPressed(5)) || (Bytes.isKeyPressed(11)))
					&& (!inputLocked)) {
				if (dialogPage != dialogPageCount - 1) {
					++dialogPage;
				} else {
					if (dialogState == 2) {
						dialogState = 1;
						playSound(-1);
					}
					int target;
					int[] flags;
					// In game mode 15, a command 60 in the group's last script ends the dialog at
					// once. dialogPending is what lets render keep drawing the dialog on screen 2.
					if ((gameMode == 15) && ((flags = getScriptCommands(target = groupStart + groupSize - 1)) != null)) {
						for (int i = 0; i < flags.length; ++i) {
							if (flags[i] == 60) {
								dialogPending = true;
								dialogText = null;
								dialogSpeaker = -1;
								dialogActor = null;
								setScreen(returnScreen);
								dialogUnlocked = false;
								dialogState = 2;
								break;
							}
						}
					}
				}
			}
		}

		// The sprite advances on every call, whichever branch ran, so the waits in states 3 and 1
		// can end.
		sprites[4].update(Bytes.frameTime);
	}

	/**
	 * Draws the dialog sprite, the current page of dialogText with optional choice markers, and
	 * the speaker name. With a menu, the name is drawn next to the menu's indicator frame. Without
	 * one, the name id follows the level rules below, and redrawDialog stays set for choice
	 * dialogs so they redraw every frame.
	 */
	static void drawDialog(int currentFrame, Menu menu, int indicatorFrameBase, int targetForIndicator, int levelForIndicator) {
		sprites[4].draw();
		if ((dialogText != null) && (dialogState == 2)) {
			int lines = linesPerPage;
			int totalLines = pageBreaks[0];
			int actualLines;
			// The last page may hold fewer lines. Example: 7 lines at 3 per page leave page 2 with
			// just 1 line.
			if ((actualLines = dialogPage * linesPerPage) + lines > totalLines) {
				lines = totalLines - actualLines;
			}

			int rowHeight = lineHeight + lineGap;
			int yPos;
			int boxY;
			int textY;
			if (choiceMode == 1 && listScrollable) {
				yPos = 16;
				boxY = listY;
				textY = listY;
			} else {
				yPos = 2;
				// Centres the text block on y 134. Example: rowHeight 10 and 3 lines give 134 -
				// (10 + 5) = 119.
				boxY = 134 - ((rowHeight * (lines - 1) >> 1) + (rowHeight >> 1));
				textY = 134;
			}
			Bytes.setClip(3, 117, 117, 35);
			if (choiceMode == 1) {
				Bytes.setColor(8836863);
				// Frame 10 marks the chosen row and frame 11 the other, with the highlight drawn
				// behind the chosen row; a highlightRow below 0 hides the highlight.
				if (choiceIndex == 0) {
					if (highlightRow >= 0) {
						Bytes.fillRect(3, boxY, 117, choiceHeight);
					}

					fonts[9].drawFrame(Bytes.graphics, 10, 6, boxY + 3, 0);
					fonts[9].drawFrame(Bytes.graphics, 11, 6, boxY + choiceHeight + 3, 0);
				} else {
					if (highlightRow >= 0) {
						Bytes.fillRect(3, boxY + choiceHeight, 117, secondChoiceHeight + 1);
					}

					fonts[9].drawFrame(Bytes.graphics, 11, 6, boxY + 3, 0);
					fonts[9].drawFrame(Bytes.graphics, 10, 6, boxY + choiceHeight + 3, 0);
				}
			}

			drawFormattedText(fonts[2], Bytes.graphics, dialogText, pageBreaks, textX, textY, dialogPage * linesPerPage,
					linesPerPage, 4 | yPos, -1, false);
			Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			if (gameMode == 15) {
				// Bit 256 of the millisecond clock flips every 256 ms, which makes the indicator
				// blink.
				fonts[9].drawFrame(Bytes.graphics, (System.currentTimeMillis() & 256L) != 0L ? 40 : 41, 127, 153, 0);
			}

			if ((choiceMode == 1) && (listScrollable)) {
				if (choiceIndex == 1) {
					sprites[9].setPosition(Bytes.screenWidth() >> 1, 115);
					sprites[9].setTransform(3);
					sprites[9].draw();
					sprites[9].setTransform(0);
				}

				if (choiceIndex == 0) {
					sprites[9].setPosition(Bytes.screenWidth() >> 1, 154);
					sprites[9].draw();
				}
			}
		}

		if (menu != null) {
			Bytes.setClip(0, 0, Bytes.screenWidth(), 166);
			int frameTransform = 0;
			// Character 1 in game mode 15 draws frames 7 and 0 with transform 1.
			if ((Actor.character == 1) && (gameMode == 15) && ((currentFrame == 7) || (currentFrame == 0))) {
				frameTransform = 1;
			}

			menu.getSprite().setPalette(0);
			menu.getSprite().drawFrame(Bytes.graphics, indicatorFrameBase, menu.x, menu.y - 18, frameTransform);
			Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			if ((dialogState == 2) && (!inputLocked)) {
				String nameText = GameStateRunner.formatText(Bytes.getString(563 + currentFrame));
				String suffix = Bytes.getString(167);
				if ((gameMode == 15) && suffix != null) {
					nameText = nameText + suffix;
				}

				// Target type 15 puts the name at the right edge (x 123, anchor 8|32); every other
				// type puts it at the left (x 5).
				drawText(3, 0, nameText, targetForIndicator == 15 ? 123 : 5, 115,
						(targetForIndicator == 15 ? 8 : 4) | 32);
			}
		} else if (dialogState == 2) {
			int nameId = currentFrame + 563;
			// Frames 14 to 33 with level indicator 1 take the name from 36 strings further on.
			// Example: frame 20 reads string 619 instead of 583.
			if ((currentFrame > 13) && (currentFrame < 34) && (levelForIndicator == 1)) {
				nameId += 36;
			}

			String nameText = GameStateRunner.formatText(Bytes.getString(nameId));
			String suffix;
			if ((suffix = Bytes.getString(167)) != null) {
				nameText = nameText + suffix;
			}

			drawText(3, 0, nameText, 5, 115, 36);
			if (choiceMode == 1) {
				redrawDialog = true;
			} else {
				redrawDialog = false;
			}
		}

	}

	/**
	 * Per-frame update of the quiz conversation on screen 7. listState cycles through 0 (text
	 * shown), 1 (list opening), 2 (choices shown) and 3 (list closing). States 1 and 3 last one
	 * call each and reset the list position and prompt delay. Keys change the state or the
	 * selection, a chosen answer is graded, and whenever listPrepared is false the next text or
	 * choice list is fetched from conversation.
	 */
	static void handleListInput() {
		// Key groups are tested in order: 5 or 11, then 3 or 10, then 4 or 12, then 1 or 8 and 2
		// or 14 to move the selection. Only the first group that matches acts.
		if (!Bytes.isKeyPressed(5) && (!Bytes.isKeyPressed(11))) {
			if (!Bytes.isKeyPressed(3) && (!Bytes.isKeyPressed(10))) {
				if (!Bytes.isKeyPressed(4) && (!Bytes.isKeyPressed(12))) {
					// Moving back raises listTargetY by the newly selected item's wrapped height
					// plus 6, capped at 91, where the list starts.
					if (listIndex > 0 && (Bytes.isKeyPressed(1) || Bytes.isKeyPressed(8))) {
						redrawDialog = true;
						if (listState == 2) {
							--listIndex;
							conversation.select(choiceOrder[listIndex]);
							if (listScrollable) {
								int msgId = choiceTextIds[choiceOrder[listIndex]];
								String text = Bytes.getString(msgId);
								text = GameStateRunner.formatText(text);
								text = formatMessage(fonts[1], text, Bytes.screenWidth() - 15 - 12);
								measureWrapped(fonts[1], text);
								listTargetY += Font.textHeight() + 6;
								scrollTime = 0;
								if (listTargetY > 91) {
									listTargetY = 91;
								}
							}
						}
					} else if ((listIndex < conversation.getChoiceCount() - 1) && (Bytes.isKeyPressed(2) || Bytes.isKeyPressed(14))) {
						redrawDialog = true;
						if (listState == 2) {
							++listIndex;
							conversation.select(choiceOrder[listIndex]);
							if (listScrollable) {
								// Moving forward lowers the target by the height of the item just
								// left, so the list scrolls by exactly that item.
								int msgId = choiceTextIds[choiceOrder[listIndex - 1]];
								String text = Bytes.getString(msgId);
								text = GameStateRunner.formatText(text);
								text = formatMessage(fonts[1], text, Bytes.screenWidth() - 15 - 12);
								measureWrapped(fonts[1], text);
								listTargetY -= Font.textHeight() + 6;
								scrollTime = 0;
							}
						}
					}
				} else {
					redrawDialog = true;
					if ((conversation.getChoiceCount() > 0) && (listState == 0)) {
						listState = 1;
					}
				}
			} else {
				redrawDialog = true;
				if (listState == 2) {
					listState = 3;
				}
			}
		} else {
			redrawDialog = true;
			if (listState == 0) {
				// With no choices, listState stays 3, so the next text is fetched below and the
				// next list is reshuffled.
				listState = 3;
				if (conversation.getChoiceCount() > 0) {
					listState = 1;
				} else {
					shuffleChoices = true;
				}
			} else if (listState == 2) {
				int msgId;
				int[] itemIDs;
				// Grades by the column 7 values. A negative value is wrong; otherwise any higher
				// value among the choices makes the answer partial, and no higher value makes it
				// best. Example: with values 5, 2 and -1, choosing 5 is best, 2 is partial and -1
				// is wrong.
				if ((itemIDs = conversation.getChoiceValues(7))[choiceOrder[listIndex]] >= 0) {
					int listSize = conversation.getChoiceCount();

					for (int i = 0; i < listSize; ++i) {
						if (itemIDs[i] > itemIDs[choiceOrder[listIndex]]) {
							++partialAnswers;
							msgId = 1704;
							resultText = Bytes.getString(msgId).toUpperCase();
							break;
						}

						if (i == listSize - 1) {
							++bestAnswers;
							msgId = 1706;
							resultText = Bytes.getString(msgId).toUpperCase();
						}
					}
				} else {
					++wrongAnswers;
					msgId = 1705;
					resultText = Bytes.getString(msgId).toUpperCase();
				}

				// A positive resultTimer keeps the header redraw in render running, and the flag
				// reshuffles the order for the next list.
				resultTimer = 1500;
				shuffleChoices = true;
				listState = 3;
				conversation.choose(choiceOrder[listIndex]);
			}
		}

		if (listState == 0) {
			sprites[9].update(Bytes.frameTime);
			if ((promptDelay -= Bytes.frameTime) < 0) {
				promptDelay = 0;
			}
		} else if (listState == 1) {
			listState = 2;
			promptDelay = 2000;
			listTargetY = 91;
			listY = 91;
			listPrepared = false;
			listDirty = true;
			listIndex = 0;
		} else if (listState == 2) {
			sprites[9].update(Bytes.frameTime);
			if ((promptDelay -= Bytes.frameTime) < 0) {
				promptDelay = 0;
			}

			if (listScrollable) {
				if (listY != listTargetY) {
					if ((scrollTime += Bytes.frameTime) > 1000) {
						scrollTime = 1000;
					} else {
						redrawDialog = true;
					}

					// Eases listY toward listTargetY. Each step is a share of the remaining gap
					// that grows with scrollTime up to 1000, and is at least one pixel; a step
					// that crosses the target snaps onto it.
					int direction = listTargetY - listY < 0 ? -1 : 1;
					int distance = Bytes.fromFixed(Bytes.toFixed(scrollTime) / 1000 * (listTargetY - listY));
					int moveAmount = distance != 0 ? distance : direction;
					listY += moveAmount;
					if (direction != (listTargetY - listY < 0 ? -1 : 1)) {
						listY = listTargetY;
					}
				}
			}
		} else if (listState == 3) {
			listState = 0;
			promptDelay = 2000;
			listPrepared = false;
			listDirty = true;
		}

		if (!listPrepared) {
			boolean hasNext;
			// With no next node and no choices, the conversation is over. Mode 22 hands control
			// back to the script; other modes show result screen 8 and switch to state 5 on a pass
			// (answerScore at least requiredScore) or state 4 on a fail.
			if (!(hasNext = conversation.hasNext()) && (conversation.getChoiceCount() <= 0)) {
				if (gameMode == 22) {
					scriptRunning = false;
					ScriptRunner.setGameState(0);
				} else {
					conversationFinished = true;
					setScreen(8);
					if (Actor.answerScore >= Actor.requiredScore) {
						setState(5, false);
						conversation = null;
					} else {
						setState(4, false);
					}
				}
			} else {
				if ((listState != 0) && (listState != 3)) {
					if ((listState == 2) || (listState == 1)) {
						int speakerTextId = conversation.getValue(21);
						speakerName = GameStateRunner.formatText(Bytes.getString(speakerTextId));
						choiceTextIds = conversation.getChoiceValues(4);
						int listSize = conversation.getChoiceCount();
						// Reshuffles only when flagged: the order starts as 0 to n-1, and each
						// position is swapped with a randomly picked one.
						if (shuffleChoices && listSize > 0) {
							shuffleChoices = false;

							int i;
							for (i = 0; i < listSize; ++i) {
								choiceOrder[i] = i;
							}

							for (i = 0; i < listSize; ++i) {
								int target = Bytes.random(0, listSize);
								int swap = choiceOrder[target];
								choiceOrder[target] = choiceOrder[i];
								choiceOrder[i] = swap;
							}
						}

						// Sums the wrapped item heights with 6 pixels between items. The wrap
						// width matches the one drawList uses, so the sum matches what is drawn.
						listHeight = 0;

						for (int i = 0; i < listSize; ++i) {
							int msgId = choiceTextIds[choiceOrder[i]];
							String text = Bytes.getString(msgId);
							text = GameStateRunner.formatText(text);
							text = formatMessage(fonts[1], text, Bytes.screenWidth() - 15 - 12);
							measureWrapped(fonts[1], text);
							listHeight += Font.textHeight();
							if (i != listSize - 1) {
								listHeight += 6;
							}
						}

						// The list area runs from y 91 to 150. Taller lists, counting item heights
						// plus 6 pixels between items, scroll.
						if (91 + listHeight > 150) {
							listScrollable = true;
						} else {
							listScrollable = false;
						}

						conversation.select(choiceOrder[listIndex]);
					}
				} else {
					// The first time only, it evaluates the best score still reachable, with
					// Conversation.maxValue and minValue reset to opposite extremes so evaluate
					// can fold results into them. If even that best is below requiredScore, the
					// score is reset, text 1707 is shown and the conversation jumps back to
					// retryPosition + 1. Otherwise hasNext is cleared so advance runs.
					if ((!retryUsed) && (hasNext)) {
						Conversation.maxValue = Integer.MIN_VALUE;
						Conversation.minValue = Integer.MAX_VALUE;
						conversation.setVariable(0, Actor.answerScore);
						conversation.evaluate(0, 7, conversation.root, false);
						if (Conversation.maxValue < Actor.requiredScore) {
							Actor.answerScore = 0;
							retryUsed = true;
							int needed = 1707;
							resultText = Bytes.getString(needed).toUpperCase();
							conversation.position = retryPosition + 1;
							conversation.jumpTo(retryPosition + 1);
							hasNext = conversation.hasNext();
						} else {
							hasNext = false;
						}
					}

					if (!hasNext) {
						conversation.advance();
					}

					int speakerId = conversation.getValue(21);
					speakerName = GameStateRunner.formatText(Bytes.getString(speakerId));
					int textId = conversation.getTextId();
					dialogText = GameStateRunner.formatText(dialogText = Bytes.getString(textId));
				}

				portraitMood = conversation.getValue(13);
			}

			listPrepared = true;
		}

	}

	/**
	 * Draws the conversation on screen 7: a portrait frame and the speaker name, then either the
	 * current text with its prompt (listState 0) or the scrolling choice list (listState 2).
	 */
	public static final void drawList() {
		int dialogueId = conversation.getSpeaker(17, Actor.character);
		int portraitBase = 0;
		// Frames 0 and 1 are the plain portraits and frames 2 and 3 the mood ones. The odd frame
		// is used when the speaker is neither 99 nor narratorId.
		if (portraitMood != 0) {
			portraitBase = 2;
		}

		boolean hasSpeaker = false;
		if ((dialogueId != 99) && (dialogueId != narratorId)) {
			hasSpeaker = true;
		}

		fonts[21].drawFrame(Bytes.graphics, portraitBase + (hasSpeaker ? 1 : 0), Bytes.screenWidth() >> 1,
				(Bytes.screenHeight() >> 1) - 21, 0);
		if ((lastSpeaker == -1) || (((lastSpeaker == 99) || (lastSpeaker == narratorId)) && (dialogueId == 99 || dialogueId == narratorId))) {
			lastSpeaker = dialogueId;
		}

		dialogueId = conversation.getSpeaker(17, Actor.character);
		String nameString = Bytes.getString(167);
		fonts[3].setOutlined(false);
		Bytes.graphics.setColor(16777215);
		// Speaker ids above 90 show the protagonist's name: string 570 for character 0 and string
		// 563 otherwise.
		if (dialogueId > 90) {
			String protagonistName = Actor.character == 0 ? Bytes.getString(570) : Bytes.getString(563);
			protagonistName = GameStateRunner.formatText(protagonistName);
			if (nameString != null) {
				protagonistName = protagonistName + nameString;
			}

			fonts[3].measure(protagonistName);
			drawText(3, 3, protagonistName, 8, 86, 36);
		} else {
			String standardName = Bytes.getString(563 + dialogueId);
			standardName = GameStateRunner.formatText(standardName);
			if (nameString != null) {
				standardName = standardName + nameString;
			}

			fonts[3].measure(standardName);
			drawText(3, 3, standardName, 8, 86, 36);
		}

		fonts[1].setOutlined(false);
		if (listState == 0) {
			Bytes.setClip(3, 78, 164, 82);
			if (dialogText != null) {
				redrawDialog = false;
				String wrapped = formatMessage(fonts[1], dialogText, Bytes.screenWidth() - 12);
				drawText(1, 0, wrapped, Bytes.screenWidth() >> 1, 120, 3);
			}

			Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			if (conversation.getChoiceCount() > 0) {
				sprites[9].setPosition(Bytes.screenWidth() - 6, Bytes.screenHeight() - 20);
				sprites[9].setTransform(7);
				sprites[9].draw();
				sprites[9].setTransform(0);
			}

			// The prompt waits until promptDelay reaches 0 and then blinks with bit 256 of the
			// clock.
			if ((promptDelay <= 0) && ((System.currentTimeMillis() & 256L) != 0L) && (!hidePrompt)) {
				drawText(1, 0, Bytes.getString(38), Bytes.screenWidth() >> 1, 155, 3);
			}

			listDirty = false;
		} else if (listState == 2) {
			Bytes.setColor(0);
			// Items are laid out from listY, each placed its wrapped height plus 6 below the one
			// before, and clipped to y 90 to 150 so scrolled-off items are cut.
			int itemY = listY;
			Bytes.setClip(0, 90, Bytes.screenWidth(), 60);
			if (choiceTextIds != null) {
				for (int i = 0; i < conversation.getChoiceCount(); ++i) {
					String itemText = Bytes.getString(choiceTextIds[choiceOrder[i]]);
					itemText = GameStateRunner.formatText(itemText);
					itemText = formatMessage(fonts[1], itemText, Bytes.screenWidth() - 15 - 12);
					measureWrapped(fonts[1], itemText);
					int itemHeight = Font.textHeight();
					// The selected item gets the highlight and marker frame 10; the others get
					// frame 11.
					if (i == listIndex) {
						Bytes.setColor(8836863);
						Bytes.fillRect(3, itemY - 3, 164, itemHeight + 5);
						drawText(1, 0, itemText, 25, itemY, 20);
						fonts[9].drawFrame(Bytes.graphics, 10, 15, itemY + 5, 0);
					} else {
						drawText(1, 0, itemText, 25, itemY, 20);
						fonts[9].drawFrame(Bytes.graphics, 11, 15, itemY + 5, 0);
					}

					itemY += itemHeight + 6;
				}
			}

			Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			// One arrow is drawn above the list while listIndex is above 0, and one below while
			// the selection is not the last item.
			if (listScrollable) {
				Bytes.drawLine(18, 89, 108, 89);
				Bytes.drawLine(18, 150, 108, 150);
				if (listIndex > 0) {
					sprites[9].setPosition(114, 90);
					sprites[9].setTransform(3);
					sprites[9].draw();
					sprites[9].setTransform(0);
				}

				if (listIndex < conversation.getChoiceCount() - 1) {
					sprites[9].setPosition(114, 151);
					sprites[9].draw();
				}
			}

			sprites[9].setPosition(6, Bytes.screenHeight() - 20);
			sprites[9].setTransform(5);
			sprites[9].draw();
			sprites[9].setTransform(0);
			redrawDialog = false;
			listDirty = false;
		}

	}

	/**
	 * Multi-tap entry of playerName, at most 8 characters, shown as dialogText after string 1721.
	 * Keys 8 to 15 cycle through letter groups, 19 deletes, and 18 only clears a name marked by
	 * clearNameOnInput. A pending letter is committed when another group's key is pressed or when
	 * keyTimer passes 800. The first letter is upper case; later letters add 32 and become lower
	 * case.
	 */
	static void handleTextInput() {
		if (keyTimer >= 0) {
			keyTimer += Bytes.frameTime;
		}

		// When the timer runs out, the pending letter is committed and the text is rewrapped
		// without the pending marker.
		if (keyTimer > 800) {
			if (playerName.length() > 0) {
				pendingChar += 32;
			}

			playerName += (char) pendingChar;
			dialogText = Bytes.getString(1721) + playerName;
			wrapLines(fonts[2], dialogText, 117, 33);

			try {
				// wrapLines fills Font.wrapBuffer, and drawDialog reads the 500 entries copied
				// into pageBreaks. A failed copy is ignored.
				Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
			} catch (Exception e) {
				;
			}

			// The page count is the line count divided by lines per page, rounded up. Example: 5
			// lines at 2 per page give (5 - 1) / 2 + 1 = 3.
			linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
			dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
			dialogPage = 0;
			pendingChar = -1;
			keyTimer = -1;
		}

		int key;
		if ((key = Bytes.getKey()) == 18 || key == 19 || key >= 8 && key <= 15) {
			if (clearNameOnInput) {
				clearNameOnInput = false;
				playerName = "";
			}

			if (key != 18) {
				if (key == 19) {
					// Deleting first drops a pending letter; only when no letter is pending does
					// it remove the last committed one.
					if (pendingChar != -1) {
						pendingChar = -1;
					} else if (playerName.length() > 0) {
						playerName = playerName.substring(0, playerName.length() - 1);
					}

					dialogText = Bytes.getString(1721) + playerName;
					wrapLines(fonts[2], dialogText, 117, 33);

					try {
						Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
					} catch (Exception e) {
						;
					}

					linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
					dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
					dialogPage = 0;
					highlightRow = 0;
					keyTimer = -1;
				} else if (playerName.length() >= 8) {
					pendingChar = -1;
					keyTimer = -1;
				} else {
					byte key2;
					// Letter groups start at A for key 8 and step 3 letters per key (D, G, J, M).
					// Keys 13, 14 and 15 start at P, T and W. Keys 13 and 15 cycle 4 letters and
					// the rest cycle 3.
					switch (key) {
					case 13:
						key2 = 80;
						break;
					case 14:
						key2 = 84;
						break;
					case 15:
						key2 = 87;
						break;
					default:
						key2 = (byte) (65 + (key - 8) * 3);
					}

					// The pending letter is shown between \^ markers after the committed name.
					if (pendingChar == -1) {
						pendingChar = key2;
						keyTimer = 0;
						dialogText = Bytes.getString(1721) + playerName;
						measureWrapped(fonts[2], dialogText);
						byte key3 = key2;
						if (playerName.length() > 0) {
							key3 = (byte) (key2 + 32);
						}

						dialogText = dialogText + "\\^" + (char) key3 + "\\^";
						wrapLines(fonts[2], dialogText, 117, 33);

						try {
							Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
						} catch (Exception e) {
							;
						}

						linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
						dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
						dialogPage = 0;
					} else if ((pendingChar >= key2) && (pendingChar < key2 + (key != 13 && key != 15 ? 3 : 4))) {
						keyTimer = 0;
						++pendingChar;
						if (pendingChar >= key2 + (key != 13 && key != 15 ? 3 : 4)) {
							pendingChar = key2;
						}

						dialogText = Bytes.getString(1721) + playerName;
						measureWrapped(fonts[2], dialogText);
						byte key3 = pendingChar;
						if (playerName.length() > 0) {
							key3 = (byte) (pendingChar + 32);
						}

						dialogText = dialogText + "\\^" + (char) key3 + "\\^";
						wrapLines(fonts[2], dialogText, 117, 33);

						try {
							Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
						} catch (Exception e) {
							;
						}

						linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
						dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
						dialogPage = 0;
					} else {
						// A key from another group commits the pending letter and starts the new
						// one. If the commit brings the name to 8 characters, the new letter is
						// dropped.
						if (playerName.length() > 0) {
							pendingChar += 32;
						}

						playerName += (char) pendingChar;
						pendingChar = key2;
						keyTimer = 0;
						if (playerName.length() >= 8) {
							pendingChar = -1;
							keyTimer = -1;
							dialogText = Bytes.getString(1721) + playerName;
							wrapLines(fonts[2], dialogText, 117, 33);

							try {
								Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
							} catch (Exception e) {
								;
							}

							linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
							dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
							dialogPage = 0;
						} else {
							dialogText = Bytes.getString(1721) + playerName;
							measureWrapped(fonts[2], dialogText);
							byte key3 = key2;
							if (playerName.length() > 0) {
								key3 = (byte) (key2 + 32);
							}

							dialogText = dialogText + "\\^" + (char) key3 + "\\^";
							wrapLines(fonts[2], dialogText, 117, 33);

							try {
								Bytes.arraycopy(Font.wrapBuffer, 0, pageBreaks, 0, 500);
							} catch (Exception e) {
								;
							}

							linesPerPage = 33 / (fonts[2].getLineHeight() + fonts[2].getLineSpacing());
							dialogPageCount = (pageBreaks[0] - 1) / linesPerPage + 1;
							dialogPage = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Records the state and flag so applyPendingState can apply them again, then switches straight
	 * away.
	 */
	public static void setState(int state, boolean flag) {
		pendingState = state;
		pendingStateFlag = flag;
		changeState(state, flag);
	}

	/**
	 * rect holds x, y, right and bottom, in that order.
	 */
	public static boolean canOccupy(int[] rect, boolean checkActors) {
		return canOccupyArea(rect[0], rect[1], rect[2], rect[3], checkActors);
	}

	/**
	 * Converts a screen rectangle into a clamped range of 9-pixel map tiles, adding the scroll
	 * offset and removing the 24-pixel header. It redraws the tiles in that range that have flag
	 * 8, or every tile when checkActors is set, and returns true only if one of them lies on the
	 * range's bottom row. With checkActors, the range is first cut to the first type-19 actor that
	 * overlaps it, and the method returns false if there is none.
	 */
	private static boolean canOccupyArea(int x, int y, int right, int bottom, boolean checkActors) {
		int mX = Menu.getScrollX(0);
		int mY = Menu.getScrollY(0);
		// Example: x 30 with scroll 6 is tile (30 + 6) / 9 = 4, and y 40 with scroll 0 is tile (40
		// - 24) / 9 = 1.
		int tileLeft = (x + mX) / 9;
		int tileTop = (y + mY - 24) / 9;
		int tileRight = (right + mX) / 9;
		int tileBottom = (bottom + mY - 24) / 9;
		// Each tile index is clamped to the range from 0 to the last column or row.
		int startCol = 0 > (Menu.getColumns(0) - 1 < tileLeft ? Menu.getColumns(0) - 1 : tileLeft) ? 0
				: Menu.getColumns(0) - 1 < tileLeft ? Menu.getColumns(0) - 1 : tileLeft;
		int startRow = 0 > (Menu.getRows(0) - 1 < tileTop ? Menu.getRows(0) - 1 : tileTop) ? 0
				: Menu.getRows(0) - 1 < tileTop ? Menu.getRows(0) - 1 : tileTop;
		int endCol = 0 > (Menu.getColumns(0) - 1 < tileRight ? Menu.getColumns(0) - 1 : tileRight) ? 0
				: Menu.getColumns(0) - 1 < tileRight ? Menu.getColumns(0) - 1 : tileRight;
		int endRow = 0 > (Menu.getRows(0) - 1 < tileBottom ? Menu.getRows(0) - 1 : tileBottom) ? 0
				: Menu.getRows(0) - 1 < tileBottom ? Menu.getRows(0) - 1 : tileBottom;
		int mapWidth = Menu.getColumns(0);
		if (checkActors) {
			Actor act = Actor.actorLists[1];

			// find the first type-19 actor overlapping the area and limit the area to it
			while (act != null) {
				if (act.type != 19) {
					act = act.next;
					continue;
				}

				int aLeft = (act.x + mX) / 9;
				int aTop = (act.y + mY - 24) / 9;
				// The actor's width and height come from params[0] and params[1].
				int aRight = (act.x + act.params[0] + mX) / 9;
				int aBottom = (act.y + act.params[1] + mY - 24) / 9;
				int iLeft = 0
						> ((Menu.getColumns(0) - 1 < aLeft) ? (Menu.getColumns(0) - 1) : aLeft) ? 0
								: ((Menu.getColumns(0) - 1 < aLeft) ? (Menu.getColumns(0) - 1) : aLeft);
				int iTop = 0
						> ((Menu.getRows(0) - 1 < aTop) ? (Menu.getRows(0) - 1) : aTop) ? 0
								: ((Menu.getRows(0) - 1 < aTop) ? (Menu.getRows(0) - 1) : aTop);
				int iRight = 0
						> ((Menu.getColumns(0) - 1 < aRight) ? (Menu.getColumns(0) - 1) : aRight) ? 0
								: ((Menu.getColumns(0) - 1 < aRight) ? (Menu.getColumns(0) - 1) : aRight);
				int iBottom = 0
						> ((Menu.getRows(0) - 1 < aBottom) ? (Menu.getRows(0) - 1) : aBottom) ? 0
								: ((Menu.getRows(0) - 1 < aBottom) ? (Menu.getRows(0) - 1) : aBottom);
				// An actor is skipped when its tiles do not overlap the range, or when the range's
				// bottom row is not above the actor's bottom row.
				if (startCol > iRight || endCol < iLeft || startRow > iBottom || endRow < iTop || endRow > iBottom - 1) {
					act = act.next;
					continue;
				}

				startCol = startCol > iLeft ? startCol : iLeft;
				endCol = endCol < iRight ? endCol : iRight;
				startRow = startRow > iTop ? startRow : iTop;
				endRow = endRow < iBottom ? endRow : iBottom;
				break;
			}

			if (act == null) {
				return false;
			}
		}

		boolean reachedBottom = false;
		for (int row = startRow; row <= endRow; ++row) {
			// index walks the map row by row, moving one step per column.
			int index = startCol + row * mapWidth;

			for (int col = startCol; col <= endCol; ++col) {
				int offsetX = 0;
				int offsetY = 0;
				int transform;
				// Transform bits 1 and 2 shift the tile's draw position by one tile width or
				// height.
				if (((transform = Menu.getTileTransform(0, col, row)) & 1) != 0) {
					offsetX = 9;
				}

				if ((transform & 2) != 0) {
					offsetY = 9;
				}

				if (index > tileFlags.length) {
					return false;
				}

				if (((tileFlags[index] & 8) != 0) || checkActors) {
					if (row == endRow) {
						reachedBottom = true;
					}

					// Draw errors are ignored so the scan continues.
					try {
						tileset.drawTile(Bytes.graphics, Menu.getTile(0, col, row), col * 9 - mX + offsetX,
								row * 9 - mY + offsetY + 24, transform);
					} catch (Exception ex) {
						;
					}
				}

				++index;
			}
		}

		return reachedBottom;
	}

	/**
	 * Releases the selected actor: its param 23 becomes -1, it leaves actorQueue, and the script
	 * slots of the group set by selectGroup are cleared. Outside cutscenes the screen switches to
	 * 3.
	 */
	static void clearSelection() {
		selectedActor.setParam(23, -1);
		actorQueue.remove(selectedActor);

		for (int i = 0; i < groupSize; ++i) {
			ScriptRunner.clearScriptSlot(groupStart + i);
		}

		if (!cutsceneMode) {
			setScreen(3);
		}

	}

	/**
	 * Finds groupId in groupIds, stores the group's first script index and size in groupStart and
	 * groupSize, and activates each of its scripts with false. Scripts are stored back to back, so
	 * the start is the sum of the earlier group sizes. Example: sizes 2, 3 and 1 give group index
	 * 2 a start of 5. Returns false when no group matches; exclusiveGroup is set in either case.
	 */
	static boolean selectGroup(int groupId, boolean isExclusive) {
		exclusiveGroup = isExclusive;

		for (int i = 0; i < groupCount; ++i) {
			if (groupIds[i] == groupId) {
				int groupIndex = i;
				++groupSelections;
				if (!cutsceneMode) {
					setScreen(2);
				}

				int offsetBase = 0;

				for (int j = 0; j < groupIndex; ++j) {
					offsetBase += groupSizes[j];
				}

				groupStart = offsetBase;
				groupSize = groupSizes[groupIndex];

				for (int j = 0; j < groupSize; ++j) {
					ScriptRunner.activateScript(groupStart + j, false);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the same lookup as selectGroup, but passes active to each script and leaves groupStart,
	 * groupSize and the screen unchanged.
	 */
	static void setGroupActive(int groupId, boolean active) {
		for (int i = 0; i < groupCount; ++i) {
			if (groupIds[i] == groupId) {
				boolean enabled = active;
				int groupIndex = i;
				int offsetBase = 0;

				int i2;
				for (i2 = 0; i2 < groupIndex; ++i2) {
					offsetBase += groupSizes[i2];
				}

				for (i2 = 0; i2 < groupSizes[groupIndex]; ++i2) {
					ScriptRunner.activateScript(offsetBase + i2, enabled);
				}

				return;
			}
		}
	}

	/**
	 * Draws one frame for the current screen, then the header strip, the transition wipe, the
	 * flash, sprite 22 on screen 0, and the blackout, in that order so later layers cover earlier
	 * ones. skipFrames drops whole frames, and renderPaused skips drawing unless forceRedraw is
	 * set.
	 */
	public static void render() {
		if (skipFrames > 0) {
			--skipFrames;
		} else if (!renderPaused || forceRedraw) {
			Bytes.setClip(0, 24, Bytes.screenWidth(), Bytes.screenHeight() - 24);
			switch (screen) {
			case 0:
				// The scene is skipped only when the player's tile is 155, control mode is 1, and
				// neither redrawHeader nor forceRedraw is set.
				if (((mapData[playerTile] & 255) != 155) || (redrawHeader) || (forceRedraw)
						|| ((mapData[playerTile] & 255) == 155) && (controlMode != 1)) {
					Actor.drawScene();
					// redrawHeader stays set while currentAction is 12.
					if (currentAction != 12) {
						redrawHeader = false;
					}

					forceRedraw = false;
					redrawAll = true;
				}

				if ((!hidePrompt) && (!hideHint)) {
					drawStatusBarPanel();
				}
				break;
			case 1:
				// The dialog screen redraws only while redrawDialog is set, which drawDialog keeps
				// on for choice dialogs.
				if (redrawDialog) {
					Actor.drawScene();
					if (dialogState != 2) {
						drawStatusBarPanel();
					}

					drawDialog(dialogActor.portrait, null, 0, dialogActor.type, dialogActor.getVariant());
				}
				break;
			case 2:
				Actor.drawScene();
				if (dialogPending) {
					drawDialog(dialogActor.portrait, null, 0, dialogActor.type, dialogActor.getVariant());
				}
				break;
			case 3:
				Actor.drawScene();
				break;
			case 5:
				Actor.drawScene();
				Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
				Actor.sprites[2].setFrame(2);
				Actor.sprites[2].drawFrame(Bytes.graphics, 0, 120, 120, 0);
				break;
			case 6:
				Actor.drawScene();
				break;
			case 7:
				// Screen 7 redraws in parts: the whole scene when redrawAll is set, the band from
				// y 24 to 78 when redrawHeader is set, and the list area below y 78 when
				// redrawDialog is set. Otherwise only the small prompt box is redrawn.
				if (redrawAll) {
					Actor.drawScene();
					redrawAll = false;
				}

				if (redrawHeader) {
					Bytes.setClip(0, 24, Bytes.screenWidth(), 54);
					Actor.drawScene();
					redrawHeader = false;
				}

				if (redrawDialog) {
					Bytes.setClip(0, 78, Bytes.screenWidth(), Bytes.screenHeight() - 78);
					drawList();
				} else {
					Bytes.setClip((Bytes.screenWidth() >> 1) - 30, 145, 60, 20);
					drawText(1, 0, Bytes.getString(38), Bytes.screenWidth() >> 1, 155, 3);
				}
				break;
			case 8:
				Actor.drawScene();
				// Passes -1 on a pass and string 955 on a fail. Both redraw flags are set so
				// screen 7 redraws in full afterwards.
				CommandDispatcher.showMessageBox(Actor.answerScore >= Actor.requiredScore ? -1 : 955, 1);
				redrawAll = true;
				redrawHeader = true;
				break;
			case 9:
				// Animations 0 and 2 draw sprite 18 over the scene. Animation 1 is the level card
				// showing the character, string 170, the level number and the level name.
				if (sprites[18].getAnimation() == 0) {
					Actor.drawScene();
					sprites[18].draw();
				} else {
					String text;
					int iconOffset;
					if (sprites[18].getAnimation() == 1) {
						sprites[18].draw();
						sprites[19].getSprite().setPalette(Actor.getPalette(selectedActor.paletteId, selectedActor.params[1]));
						sprites[19].getSprite().setFrame(selectedActor.params[1]);
						sprites[19].setPosition(Bytes.screenWidth() >> 1, 101);
						sprites[19].draw();
						drawText(3, 4, Bytes.getString(170).toUpperCase(), Bytes.screenWidth() >> 1, 45, 3);
						fonts[3].measure(Bytes.getString(170).toUpperCase());
						iconOffset = (Font.textWidth() >> 1) + 12;
						fonts[9].drawFrame(Bytes.graphics, 59, (Bytes.screenWidth() >> 1) - iconOffset, 45, 0);
						fonts[9].drawFrame(Bytes.graphics, 59, (Bytes.screenWidth() >> 1) + iconOffset, 45, 0);
						drawText(2, 4, Bytes.getString(169) + " " + (Actor.level + 1), Bytes.screenWidth() >> 1, 110, 3);
						text = GameStateRunner.formatText(Bytes.getString(1684 + Actor.level));
						drawText(2, 4, text, Bytes.screenWidth() >> 1, 110 + fonts[2].getLineHeight() + fonts[2].getLineSpacing(), 3);
						// Once screenTimer passes 2000 it is held at 2000, and the blinking prompt
						// appears.
						if (screenTimer > 2000) {
							screenTimer = 2000;
							if ((System.currentTimeMillis() & 256L) != 0L) {
								drawText(3, 0, Bytes.getString(38).toUpperCase(), Bytes.screenWidth() >> 1, Bytes.screenHeight(), 33);
							}
						}
					} else if (sprites[18].getAnimation() == 2) {
						Actor.drawScene();
						sprites[18].draw();
						Bytes.refreshScreen();
					}
				}
				break;
			case 27:
				String gradeLabel;
				// In split mode, when redrawSoftKeys is set, the background is drawn and then the
				// soft keys in the strip from y 145. Otherwise only the background above y 145 is
				// redrawn.
				if (splitScreen) {
					if (redrawSoftKeys) {
						drawBackground();
						Bytes.graphics.setClip(0, 145, 128, 15);
						GameStateRunner.drawSoftKeys();
						redrawSoftKeys = false;
					} else {
						Bytes.graphics.setClip(0, 0, 128, 145);
						drawBackground();
					}
				} else {
					Bytes.graphics.setClip(0, 0, 128, 160);
					drawBackground();
				}

				if (!showGrades) {
					Bytes.graphics.setColor(16777215);
					Bytes.graphics.fillRect(0, 16, 128, textAreaHeight);
					Bytes.graphics.setClip(0, 16, 128, textAreaHeight);
					fonts[2].setPalette(0);
					// textFits takes the result of drawScrollText for the current scrollOffset.
					textFits = drawScrollText(Bytes.graphics, scrollOffset, 16, textAreaHeight);
					Bytes.graphics.setClip(0, 0, 128, 160);
				} else {
					fonts[9].drawFrame(Bytes.graphics, 158, gradeOffset, 0, 0);
					if (gradeStep >= 1) {
						sprites[20].setPosition(Bytes.screenWidth() >> 1, 255);
						sprites[20].draw();
						if (sprites[20].isFinished()) {
							gradeLabel = Bytes.getString(207) + " " + Actor.level;
							drawText(2, 5, gradeLabel, Bytes.screenWidth() >> 1, 255, 3);
							gradeLabel = Bytes.getString(207) + " " + Actor.level;
							drawText(2, 4, gradeLabel, Bytes.screenWidth() >> 1, 255, 3);
						}
					}

					fonts[2].setPalette(4);
					// Each grade label sits 22 pixels right of and 14 pixels below the one before,
					// all shifted by gradeOffset.
					fonts[2].drawString(Bytes.graphics, "A+", 19 + gradeOffset, 52, 40);
					fonts[2].drawString(Bytes.graphics, "A", 41 + gradeOffset, 66, 40);
					fonts[2].drawString(Bytes.graphics, "B", 63 + gradeOffset, 80, 40);
					fonts[2].drawString(Bytes.graphics, "C", 85 + gradeOffset, 94, 40);
					fonts[2].drawString(Bytes.graphics, "D", 107 + gradeOffset, 108, 40);
					fonts[2].drawString(Bytes.graphics, "F", 129 + gradeOffset, 122, 40);
					selectedActor.sprite.setPosition(selectedActor.x, selectedActor.y);
					selectedActor.sprite.draw();
					if (gradeStep >= 4) {
						drawText(1, 0, Bytes.getString(208), Bytes.screenWidth() >> 1, 5, 3);
					}
				}
				break;
			default:
				break;
			}

			// The 24-pixel header is redrawn when flagged. It is also redrawn on every frame while
			// a result or effect timer runs, a banner shows, score differs from displayedScore, or
			// the game mode is 12, 13, 23 or 24.
			if ((headerDirty) || (forceRedraw) || (resultTimer > 0) || (Actor.effectTimer >= 0) || (bannerText != null)
					|| (Actor.score != Actor.displayedScore) || (gameMode == 12) || (gameMode == 13) || (gameMode == 23)
					|| (gameMode == 24)) {
				Bytes.setClip(0, 0, Bytes.screenWidth(), 24);
				Bytes.setColor(10079487);
				Bytes.fillRect(0, 0, Bytes.screenWidth(), 24);
				// While a banner is set, the clip is widened to the full screen so renderState's
				// drawing is not cut off at y 24.
				if (bannerText != null) {
					Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
				}

				ScriptRunner.renderState();
				headerDirty = false;
				Bytes.setClip(0, 24, Bytes.screenWidth(), Bytes.screenHeight());
			}

			Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			if (transition != 0) {
				int wipeAmount;
				// Odd transitions scale the wipe by transitionTime and even ones by 1200 -
				// transitionTime, so the two sets run in opposite directions.
				switch (transition) {
				case 1:
				case 3:
				case 5:
				case 7:
					wipeAmount = Bytes.fixedDiv(transitionTime, 1200);
					wipeAmount = Bytes.fromFixed(wipeAmount * 5000);
					Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
					drawWipe(wipeAmount, 0);
					break;
				case 2:
				case 4:
				case 6:
				case 8:
					wipeAmount = Bytes.fixedDiv(1200 - transitionTime, 1200);
					wipeAmount = Bytes.fromFixed(wipeAmount * 5000);
					Bytes.setClip(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
					drawWipe(wipeAmount, 0);
				}
			}

			// flashOn toggles only while flashCount is above 0, so white frames alternate with
			// normal ones and flashCount counts the white frames.
			if ((flashCount > 0) && (flashOn = !flashOn)) {
				Bytes.setColor(16777215);
				Bytes.fillRect(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
				--flashCount;
			}

			if ((screen == 0) && (sprites[22].getSprite() != null)) {
				sprites[22].draw();
			}

			if (blackout) {
				Bytes.setColor(0);
				Bytes.fillRect(0, 0, Bytes.screenWidth(), Bytes.screenHeight());
			}

		}
	}

	/**
	 * Draws lineCount lines of pre-wrapped text starting at firstLine, where lineBreaks must come
	 * from wrapLines on the same text. If the text holds icon markup and the font has a width for
	 * the placeholder character, icons up to the first shown line are replaced with placeholder
	 * glyphs, and later icons are measured on their own line and then removed before drawing. A
	 * lineCount of -1 means all lines, and the count is cut to the lines that exist.
	 */
	public static final void drawFormattedText(Font font, Graphics g, String text, short[] lineBreaks,
			int x, int y, int firstLine, int lineCount, int anchor, int numIcons, boolean escapeAvailable) {
		if (text != null && !text.equals("")) {
			// Index of the first shown line's break in lineBreaks.
			int lineEnd = 1 + firstLine * 3;
			int iconTokenPos = text.indexOf("\\[");
			int maxIcons = Bytes.toFixed(font.charWidth('\ufffd'));
			if (iconTokenPos != -1 && maxIcons > 0) {
				short lineStart = 0;
				boolean outlined = font.isOutlined();
				short linesInFile = lineBreaks[0];
				if (lineCount == -1) {
					lineCount = linesInFile;
				}

				if (firstLine + lineCount > linesInFile) {
					lineCount = linesInFile - firstLine;
				}

				int ic;
				int ed;
				int id;
				// icons before the first shown line become placeholder glyphs
				while (iconTokenPos != -1 && iconTokenPos < lineBreaks[lineEnd] && lineEnd > 1) {
					ic = text.indexOf(124, iconTokenPos + 2);
					ed = text.indexOf(124, ic + 1);
					id = text.indexOf(93, ed + 1);
					Integer.parseInt(text.substring(iconTokenPos + 2, ic));
					Integer.parseInt(text.substring(ic + 1, ed));
					Integer.parseInt(text.substring(ed + 1, id));

					for (int i = 0; i < 5; ++i) {
						text = text.substring(0, iconTokenPos + i) + '\ufffd' + text.substring(id + 1 + i);
						id = iconTokenPos - 1;
					}

					iconTokenPos = text.indexOf("\\[");
				}

				while (iconTokenPos != -1) {
					ic = text.indexOf(124, iconTokenPos + 2);
					ed = text.indexOf(124, ic + 1);
					id = text.indexOf(93, ed + 1);
					Integer.parseInt(text.substring(iconTokenPos + 2, ic));
					Integer.parseInt(text.substring(ic + 1, ed));
					Integer.parseInt(text.substring(ed + 1, id));

					int i = 0;
					int actualLine = lineEnd;
					while (i < lineCount) {
						if (iconTokenPos >= lineBreaks[actualLine]) {
							++i;
							actualLine += 3;
							continue;
						}

						lineStart = 0;
						if (firstLine + i > 0) {
							lineStart = lineBreaks[1 + (firstLine + i - 1) * 3];
						}
						break;
					}

					font.setOutlined(outlined);
					font.measure(text.substring(lineStart, iconTokenPos));
					text = text.substring(0, iconTokenPos) + text.substring(id + 1);
					iconTokenPos = text.indexOf("\\[");
				}

				font.setOutlined(outlined);
				font.drawLines(g, text, lineBreaks, x, y, firstLine, lineCount, anchor, -1);
			} else {
				font.drawLines(g, text, lineBreaks, x, y, firstLine, lineCount, anchor, -1);
			}
		}

	}

	/**
	 * A tooltip is a bubble drawn without the popup arrow.
	 */
	public static void showTooltip(int stringId, int tipX, int tipY, boolean leftAligned, boolean topAligned, int bubbleType) {
		showBubble(stringId, tipX, tipY, leftAligned, topAligned, bubbleType, false);
	}

	/**
	 * Draws string stringId in a white rounded bubble above the point (tipX, tipY). The width is
	 * the text width plus 24, with a minimum of 59; text wider than 94 is wrapped to 94 and
	 * measured again. The bubble shifts sideways to stay on screen and moves down if its top would
	 * be above y 10. Any exception drops the rest of the drawing.
	 */
	public static void showBubble(int stringId, int tipX, int tipY, boolean leftAligned, boolean topAligned, int bubbleType,
			boolean isPopup) {
		String text = GameStateRunner.formatText(Bytes.getString(stringId));
		String wrappedText = "";
		int position = 0;

		try {
			fonts[2].measure(text);
			int bubbleWidth = Font.textWidth() + 24;
			int bubbleHeight = Font.textHeight() + 24;
			if (bubbleWidth < 59) {
				bubbleWidth = 59;
				wrappedText = text;
			} else if (bubbleWidth > 94) {
				wrappedText = formatMessage(fonts[2], text, 94);
				fonts[2].measure(wrappedText);
				bubbleWidth = Font.textWidth() + 24;
				bubbleHeight = Font.textHeight() + 24;
			}

			// Example: tipX 10 with width 59 would start at 10 - 29 = -19, so the bubble shifts
			// right by 19 to start at 0.
			if (tipX - (bubbleWidth >> 1) < 0) {
				position = -(tipX - (bubbleWidth >> 1));
			}

			if (tipX + (bubbleWidth >> 1) > Bytes.screenWidth()) {
				position = Bytes.screenWidth() - (tipX + (bubbleWidth >> 1));
			}

			// Moving the bubble down also turns off the popup arrow.
			if (tipY - bubbleHeight < 10) {
				tipY = bubbleHeight + 10;
				isPopup = false;
			}

			Bytes.setColor(16777215);
			Bytes.fillRoundRect(tipX - (bubbleWidth >> 1) + position, tipY - bubbleHeight, bubbleWidth, bubbleHeight, 16, 16);
			Bytes.setColor(0);
			Bytes.drawRoundRect(tipX - (bubbleWidth >> 1) + position, tipY - bubbleHeight, bubbleWidth, bubbleHeight, 16, 16);
			int arrowX = tipX;
			// An arrow x below 23 becomes 25, and one above 103 becomes 103.
			if (tipX < 23) {
				arrowX = 25;
			}

			if (arrowX > 103) {
				arrowX = 103;
			}

			if (isPopup) {
				fonts[9].drawFrame(Bytes.graphics, topAligned ? 78 : 77, arrowX, topAligned ? tipY - bubbleHeight : tipY, 0);
			} else if (leftAligned) {
				// Non-popup arrows use bubbleType as their x position.
				fonts[9].drawFrame(Bytes.graphics, topAligned ? 72 : 73, bubbleType, topAligned ? tipY - bubbleHeight : tipY, 0);
			}

			// Widths from 59 to 94 leave wrappedText as the same empty literal it started as, so
			// the unwrapped text is drawn.
			if (wrappedText == "") {
				wrappedText = text;
			}

			drawText(2, 0, wrappedText, tipX + position, tipY - (bubbleHeight >> 1), 3);
		} catch (Exception ex) {
			;
		}

	}
}
