/*
 * Runs one timed reaction round on a 3x3 grid. update() is the per-frame step and works in three
 * modes. Before play, fire presses walk through a short prompt. During play, a random cell lights
 * up and the player must press its key while a boost meter drains, and the meter's level sets how
 * many opponents are shown. After play, a cursor animation shows result captions and then the
 * scene is left. All state is static and shared by update(), drawSlotGrid() and drawEnergyBar().
 * releaseResources() nulls the round's arrays, so update() must not reach its play branch after
 * that.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	private static boolean isPaused;
	private static boolean paused2;
	private static int tileMap[][];
	private static int tileIndex[];
	private static String labels[];
	private static boolean flagX;
	private static boolean ready;
	private static byte packedData[];
	private static int lineHeight;
	private static Sprite font;
	private static int offsetX;
	private static int focusCol;
	private static int focusRow;
	private static byte animData[];
	private static Widget widgets[];
	private static Actor enemies[];
	private static short commandOffsets[];
	private static String statusText;
	private static int score2;
	public static boolean gameOver;
	/**
	 * Per-slot state: 0 blank, 1 fading out, 2 lit target, 3 unused here, 4 wrong press, 5 correct
	 * press. Indices 0..8 are the grid; index 9 is only animated, and it acts as the shared phase
	 * clock for the looping states.
	 */
	private static int slotStates[];
	/**
	 * Tick counters into each slot's current animation, advanced about 15 times a second by
	 * update().
	 */
	private static int slotFrames[];
	/**
	 * Eight arrow x positions in 1/256 pixel steps, all wrapping inside a 147-pixel strip.
	 */
	private static int arrowPositions[];
	private static int animTimer;
	private static int lastFrame6;
	/**
	 * Counts down after a target lights; the target blinks in drawSlotGrid() only once this
	 * reaches zero.
	 */
	private static int bonusTimer;
	/**
	 * Delay in ms, set to 400 after a correct press is released, before the next target is chosen.
	 */
	private static int fuel;
	private static int currentPattern;
	private static int phaseTimer2;
	private static int bonus;
	/**
	 * Boost meter in 1/256 units. It is capped at 171*256, and its integer part is the drawn bar
	 * width.
	 */
	private static int boostLimit;
	/**
	 * Set to 3000 when phaseTimer2 runs out; while positive, play stops, and on reaching zero the
	 * closing sequence starts.
	 */
	private static int heat;
	private static int nitro;
	private static int introStage;
	private static int fadeAlpha3;
	private static int cursorX2;
	private static int cursorY;
	private static int columnX;
	private static int hitCount;
	/**
	 * Incremented on every press on a blank cell.
	 */
	private static int bestScore;
	private static int bestStreak;
	private static int streak;
	private static int avgScore;
	/**
	 * Milliseconds the current target has been lit; it is moved into totalScore on a hit, so
	 * totalScore / hitCount gives the average reaction time.
	 */
	private static int pendingScore;
	private static int totalScore;
	private static boolean exploded;
	private static boolean collided;
	private static boolean isFacingRight;
	private static Widget cursorWidget;
	private static int introAccum;
	private static boolean finished;
	private static int finishDelay;
	private static Actor opponents[];
	public static final int colorPalette[];
	private static Node hudItems[];
	static Actor sprites[];
	static Actor player;
	private static Image backgroundImage2;
	public static Actor bonusItem;
	private static boolean hintShown;
	public static int pressedKey;
	public static Sprite spriteBank[];

	public static Graphics screenGraphics = null;
	static int screenWidth = 240;
	static int screenHeight = 320;

	static int frameDelta;

	/**
	 * Only the play branch falls through to the shared actor and sprite updates at the end; the
	 * prompt and closing branches always return first.
	 */
	private static void update() {
		if (finished) {
			// Each fire press resets introAccum and moves finishDelay one step. The boost changes
			// of +6400, -12800 and +6400 cancel out, so play starts with the meter where it was.
			introAccum += frameDelta;
			if (isFireBitSet(5) || isFireBitSet(11)) {
				introAccum = 0;
				finishDelay++;
				if (finishDelay == 1) {
					slotStates[4] = 2;
				} else if (finishDelay == 2) {
					slotStates[4] = 0;
					isFacingRight = true;
					boostLimit += 6400;
				} else if (finishDelay == 3) {
					isFacingRight = false;
					boostLimit -= 12800;
				} else if (finishDelay == 7) {
					boostLimit += 6400;
					isFacingRight = true;
					finished = false;
					setCurrentSound(6, true);
				}
			}
			return;
		} else if (collided) {
			switch (introStage) {
			case 0:
				// Rates are per 1024 ms: with frameDelta 50, 255*50>>10 adds 12, so the fade takes
				// about a second.
				fadeAlpha3 += 255 * frameDelta >> 10;

				if (fadeAlpha3 > 255) {
					introStage++;
					cursorX2 = player.x;
					cursorY = player.y;
				}
				return;
			case 1:
				int targetDy = 78 - cursorY;
				int targetDx = 40 - cursorX2;
				// Uses the Manhattan distance so the speed split needs no square root. Example:
				// from (100,200) to (40,78), dx is -60 and dy is -122, the distance is 182, and
				// the speeds are -65 and -134.
				int targetDistance = (targetDx < 0 ? -targetDx : targetDx) + (targetDy < 0 ? -targetDy : targetDy);
				int speedX = targetDistance == 0 ? 0 : targetDx * 200 / targetDistance;
				int speedY = targetDistance == 0 ? 0 : targetDy * 200 / targetDistance;

				cursorX2 += speedX * frameDelta >> 10;
				cursorY += speedY * frameDelta >> 10;

				// Stops only after passing the target. This assumes the cursor starts below and to
				// the right of (40,78); otherwise it snaps there on the first frame.
				if (cursorX2 > 40 && cursorY > 78)
					return;
				cursorX2 = 40;
				cursorY = 78;

				spriteBank[3].setText(getText(976).toUpperCase(), null);
				// Starts the caption off the right edge by half of Sprite.fontSprite, then slides
				// it left at 250 per 1024 ms until it reaches the centre.
				columnX = screenWidth + (Sprite.fontSprite >> 1);
				introStage++;

				return;

			case 2:
				columnX -= 250 * frameDelta >> 10;

				if (columnX > screenWidth >> 1)
					return;
				spriteBank[3].setText(getText(977).toUpperCase(), null);
				columnX = screenWidth + (Sprite.fontSprite >> 1);
				introStage++;

				return;

			case 3:
				columnX -= 250 * frameDelta >> 10;

				if (columnX > screenWidth >> 1)
					return;
				spriteBank[3].setText(getText(978).toUpperCase(), null);
				columnX = screenWidth + (Sprite.fontSprite >> 1);
				introStage++;

				return;

			case 4:
				columnX -= 250 * frameDelta >> 10;

				if (columnX > screenWidth >> 1)
					return;
				spriteBank[3].setText(getText(979).toUpperCase(), null);
				columnX = screenWidth + (Sprite.fontSprite >> 1);
				introStage++;

				return;

			case 5:
				columnX -= 250 * frameDelta >> 10;

				if (columnX > screenWidth >> 1)
					return;
				columnX = screenWidth >> 1;
				if (!isFireBitSet(11) && !isFireBitSet(5))
					return;
				// Any fire press ends the sequence. If pressedKey is -1 the cursor goes back to
				// the player first; otherwise control drops straight to leaving the scene.
				if (pressedKey == -1) {
					introStage++;
					return;
				}
				break;

			case 6:
				int dx = player.x - cursorX2;
				int dy = player.y - cursorY;
				int length = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
				speedX = length == 0 ? 0 : 200 * dx / length;
				speedY = length == 0 ? 0 : 200 * dy / length;

				cursorY += speedY * frameDelta >> 10;
				cursorX2 += speedX * frameDelta >> 10;

				// Mirror of stage 1: it overshoots toward the player and then snaps onto it.
				if (cursorX2 < player.x && cursorY < player.y)
					return;
				cursorX2 = player.x;
				cursorY = player.y;

				spriteBank[3].setText(getText(976).toUpperCase(), null);
				columnX = screenWidth + (Sprite.fontSprite >> 1);
				introStage++;
				fadeAlpha3 = 255;

				return;
			case 7:
				fadeAlpha3 -= 255 * frameDelta >> 10;

				if (fadeAlpha3 <= 0)
					introStage++;
				return;

			case 8:
				break;

			default:
				return;
			}
			// leave the scene once the closing sequence is done
			releaseResources();
			// The meter's integer value is handed on as score2 before the state change.
			score2 = fixedToInt(boostLimit);
			cursorWidget = null;
			setState(0);
			return;
		} else {
			if (heat > 0) {
				heat -= frameDelta;
				if (heat <= 0) {
					// Without hits, avgScore falls back to totalScore, which avoids a division by
					// zero.
					if (hitCount == 0)
						avgScore = totalScore;
					else
						avgScore = totalScore / hitCount;
					stopSound(0);
					setCurrentSound(5, false);
					collided = true;
					return;
				}
			} else {
				if (fuel > 0) {
					fuel -= frameDelta;
					if (fuel <= 0) {
						while (true) {
							int slot;
							// Rerolls until it gets a free cell (state 0) that differs from the
							// previous target.
							if ((slot = GameCanvas.randomRange(0, 9)) == lastFrame6 || slotStates[slot] != 0)
								continue;

							boolean flag;
							// flag is false only for slot 9, so the non-grid slot is never chosen
							// and the loop rolls again.
							switch (slot) {
							case 0:
							case 2:
							case 6:
							case 8:
								flag = true;
								break;

							case 1:
							case 3:
							case 4:
							case 5:
							case 7:
								flag = true;
								break;

							default:
								flag = false;
							}
							;
							if (flag) {
								setSlotState(slot, 2);
								bonusTimer = 3000;
								exploded = true;
								lastFrame6 = slot;
								break;
							}
						}
					}
				} else {
					if (bonusTimer > 0)
						bonusTimer -= frameDelta;
				}

				int keysBitmask;
				byte pressedSlot;

				// Maps the highest pressed bit to a grid cell: 7, 1/8 and 9 give the top row 0 to
				// 2; 3/10, 11 and 4/12 give 3 to 5; 13, 2/14 and 15 give 6 to 8. Any other value
				// gives -1, meaning no press.
				switch (keysBitmask = GameCanvas.highestPressedBit()) {
				case 1:
				case 8:
					pressedSlot = 1;
					break;

				case 2:
				case 14:
					pressedSlot = 7;
					break;

				case 3:
				case 10:
					pressedSlot = 3;
					break;

				case 4:
				case 12:
					pressedSlot = 5;
					break;

				case 7:
					pressedSlot = 0;
					break;

				case 9:
					pressedSlot = 2;
					break;

				case 11:
					pressedSlot = 4;
					break;

				case 13:
					pressedSlot = 6;
					break;

				case 15:
					pressedSlot = 8;
					break;

				default:
					pressedSlot = -1;
				}
				;

				int feld;
				int i;
				for (feld = pressedSlot, i = 0; i < 9; i++) {
					switch (slotStates[i]) {
					case 0:
						if (feld == i) {
							// A press on a blank cell costs 2560 (10 whole units), clamped at
							// zero. It also sets pattern 33 and turns the arrows left.
							setSlotState(i, 4); // show wrong
							bestScore++;
							streak = 0;
							if ((boostLimit -= 2560) < 0) {
								boostLimit = 0;
							}
							pickNextPattern(false);
							startSound(-1, false);
							isFacingRight = false;
						}
						break;

					case 1: {
						boolean flag;
						// slotStates[i] is 1 in this case, so the animation length is always that
						// of anim 1. The cell goes blank once the non-looping fade reaches its
						// last tick.
						if (slotStates[i] != 4 && slotStates[i] != 5) {
							int frame;
							int totalFrames = 0;
							int looping = 0;
							byte anim = -1;
							switch (slotStates[i]) {
							case 0:
								looping = 1;
								anim = 0;
								break;

							case 1:
								looping = 0;
								anim = 1;
								break;

							case 2:
								looping = 1;
								anim = 2;
								break;

							case 3:
								looping = 0;
								anim = 3;
							}
							;
							for (frame = 0; frame < spriteBank[34].getFrameCount(anim); frame++) {
								totalFrames += spriteBank[34].getFrameDuration(anim, frame);
							}

							flag = slotFrames[i] == totalFrames - 1 && looping == 0;
						} else {
							flag = true;
						}

						if (flag)
							setSlotState(i, 0); // show blank
						break;
					}

					case 2: {
						if (feld == i) {
							// A hit adds 1536 (6 units), records the reaction time and the streak,
							// moves the cursor widget to the bar's new end (x 44 plus the width),
							// and marks the cell correct.
							boostLimit += 1536;
							startSound(-1, false);
							streak++;
							hitCount++;
							totalScore += pendingScore;
							pendingScore = 0;
							exploded = false;
							if (streak > bestStreak) {
								bestStreak = streak;
							}
							if (boostLimit > 152 * 256 + 19 * 256) {
								boostLimit = 152 * 256 + 19 * 256;
							}
							pickNextPattern(true);
							isFacingRight = true;
							cursorWidget.x = 44 + fixedToInt(boostLimit);
							cursorWidget.y = 20;
							cursorWidget.setAnimation(17, 1);
							startSound(9, false);
							setSlotState(i, 5); // show correct
						}
						break;
					}
					case 4:
						// Wrong and correct marks stay while their key is held; releasing moves
						// them to fading. Only a released correct press arms the 400 ms delay
						// before the next target.
						if (feld != i) {
							setSlotState(i, 1);
						}
						break;
					case 5:
						if (feld != i) {
							fuel = 400;
							setSlotState(i, 1);
						}
					}

				}

				animTimer += frameDelta;
				int looping = 0;
				int anim = 0;
				// Steps the animations at most about 15 times a second. Looping states wrap to
				// tick 0, and the others hold on their last tick.
				if (animTimer > 1000 / 15) {
					animTimer = 0;
					int totalFrames;
					for (i = 0; i < 10; i++) {
						switch (slotStates[i]) {
						case 0:
							looping = 1;
							anim = 0;
							break;

						case 1:
							looping = 0;
							anim = 1;
							break;

						case 2:
							looping = 1;
							anim = 2;
							break;

						case 3:
							looping = 0;
							anim = 3;
						}
						;
						if (slotStates[i] != 4 && slotStates[i] != 5) {
							totalFrames = 0;
							for (int frame = 0; frame < spriteBank[34].getFrameCount(anim); frame++) {
								totalFrames += spriteBank[34].getFrameDuration(anim, frame);
							}

							if (slotFrames[i] < totalFrames - 1) {
								slotFrames[i]++;
							} else if (looping != 0) {
								slotFrames[i] = 0;
							}
						} else {
							slotFrames[i] = 0;
						}
					}
				}

				// Constant drain of 768 per 1024 ms, about 3 whole units per second.
				if ((boostLimit -= frameDelta * 768 >> 10) < 0) {
					boostLimit = 0;
				}

				if (bonusItem != null) {
					// Picks the meter sprite animation by band: above 152, 114, 76 or 38 whole
					// units it uses 8, 7, 6 or 5; at zero it uses 9; otherwise 4.
					if (boostLimit > 152 * 256) {
						bonusItem.animator.setAnimation(8, -1);
					} else if (boostLimit > 114 * 256) {
						bonusItem.animator.setAnimation(7, -1);
					} else if (boostLimit > 76 * 256) {
						bonusItem.animator.setAnimation(6, -1);
					} else if (boostLimit > 38 * 256) {
						bonusItem.animator.setAnimation(5, -1);
					} else if (boostLimit <= 0) {
						bonusItem.animator.setAnimation(9, -1);
					} else {
						bonusItem.animator.setAnimation(4, -1);
					}
				}

				int step;
				// frameDelta is capped at 200 ms so a long frame cannot jump the arrows.
				if (frameDelta < 200) {
					step = frameDelta;
				} else {
					step = 200;

				}

				step = step << 8;
				// Example: a 50 ms frame gives 12800/10000, which is 1 after integer division.
				// Times 147, that moves the arrows 147/256 pixel.
				step = step / 10000;
				step *= 147 * (isFacingRight ? 1 : -1);
				for (i = 0; i < 8; i++) {
					arrowPositions[i] += step;
					// Wraps by the strip width of 147 pixels, matching the 47..194 strip that
					// drawEnergyBar() draws within.
					if (isFacingRight && fixedToInt(arrowPositions[i]) > 194
							|| !isFacingRight && fixedToInt(arrowPositions[i]) + 18 < 47) {
						if (isFacingRight) {
							arrowPositions[i] -= 147 * 256;
						} else {
							arrowPositions[i] += 147 * 256;
						}
					}
				}

				// Every 2000 ms the number of shown opponents is reset to boost*4 / full scale.
				// For example, 76*256 gives 2. params[19] marks an opponent as idle (100) or shown
				// (101).
				if ((nitro -= frameDelta) <= 0) {
					nitro = 2000;
					if (GameCanvas.pressedKey != -1) {
						int active = 0;
						for (int n = 0; n < 4; n++) {
							if (opponents[n].params[19] == 101) {
								active++;
							}
						}

						int optPie;
						if ((optPie = (boostLimit << 2) / (152 * 256)) > active) {
							for (int n = 0; n < optPie - active; n++) {
								for (int k = 0; k < 4; k++) {
									if (opponents[k].params[19] == 100) {
										opponents[k].params[19] = 101;
										int p[];
										switch (k) {
										case 0:
											p = new int[] { 70, 160 };
											break;
										case 1:
											p = new int[] { screenWidth - 70, 160 };
											break;
										case 2:
											p = new int[] { 40, 210 };
											break;
										case 3:
											p = new int[] { screenWidth - 40, 210 };
											break;
										default:
											p = new int[] { 0, 0 };
										}

										// Each opponent has a fixed entry point per index, shifted
										// by the layout offsets before it is sent there in mode 1.
										p[0] += Widget.layout[0][13];
										p[1] += Widget.getOffsetY(0);

										opponents[k].params[10] = p[0];
										opponents[k].params[11] = p[1];
										opponents[k].setMode(1);
										break;
									}
								}
							}
						} else {
							if (optPie < active) {
								for (int n = 0; n < active - optPie; n++) {
									for (int k = 0; k < 4; k++) {
										if (opponents[k].params[19] == 101) {
											opponents[k].params[19] = 100;
											// Leaving opponents always move one screen height
											// down. About half of them also move 100 pixels
											// sideways, away from the centre.
											if (GameCanvas.randomRange(0, 4) < 2) {
												if (opponents[k].x < screenWidth >> 1) {
													opponents[k].params[10] = fixedToInt(opponents[k].fixedX) - 100;
												} else {
													opponents[k].params[10] = fixedToInt(opponents[k].fixedX) + 100;
												}
											}
											opponents[k].params[11] = fixedToInt(opponents[k].fixedY)
													+ screenHeight;
											opponents[k].setMode(1);
											break;
										}
									}
								}
							}
						}
					}
				}

				widgets[34].update(frameDelta);
				phaseTimer2 -= frameDelta;
				// Spawns a particle above the player every 50 ms.
				if ((bonus -= frameDelta) <= 0) {
					bonus = 50;
					addSprite(34, GameCanvas.randomRange(10, 16), player.x + GameCanvas.randomRange(-65, 65),
							player.y - GameCanvas.randomRange(25, 125), 0, randomRange(-2, 0), 950, 0, -1, -1, -1);
				}

				// When the round timer expires, every shown opponent is sent away and heat starts
				// the 3000 ms hold before the closing sequence.
				if (phaseTimer2 < 0) {
					player.animator.setAnimation(1, -1);
					heat = 3000;
					for (int n = 0; n < 4; n++) {
						for (int k = 0; k < 4; k++) {
							if (opponents[k].params[19] == 101) {
								opponents[k].params[19] = 100;
								if (GameCanvas.randomRange(0, 4) < 2) {
									if (opponents[k].x < screenWidth >> 1) {
										opponents[k].params[10] = fixedToInt(opponents[k].fixedX) - 100;
									} else {
										opponents[k].params[10] = fixedToInt(opponents[k].fixedX) + 100;
									}
								}

								opponents[k].params[11] = fixedToInt(opponents[k].fixedY) + screenHeight;
								opponents[k].setMode(1);
								break;
							}
						}
					}
				}
				if (exploded) {
					pendingScore += frameDelta;
				}
			}
		}

		Actor.updateGroup(4);
		updateSprites();
		cursorWidget.update(frameDelta);
	}

	/**
	 * Draws the nine cells at x 90, 120, 150 and y 240, 270, 300, in the same order as slotStates.
	 * Each cell gets its state's frame, and then its number sprite (slotIndex + 6), placed using
	 * the frame's offset.
	 */
	private static void drawSlotGrid() {
		int slotIndex = 0;
		int y = 240;
		int posValue = 0;
		byte spriteIndex = 0;
		byte lastFrame = 0;

		for (int row = 0; row < 3; row++) {
			int x = 90;
			for (int col = 0; col < 3; col++) {
				// pick the slot animation from its state
				switch (slotStates[slotIndex]) {
				case 0: {
					spriteIndex = 0;

					break;
				}
				case 1: {
					spriteIndex = 1;
					break;
				}
				case 2: {
					// A lit target whose bonusTimer has run out blinks, showing the blank frame
					// for 256 ms out of every 512 unless hintShown is set.
					if (bonusTimer <= 0 && (System.currentTimeMillis() & 256L) != 0L && !hintShown) {
						spriteIndex = 0;
					} else {
						spriteIndex = 2;
					}

					break;
				}
				case 3: {
					spriteIndex = 3;
					break;
				}
				case 4: {
					spriteIndex = 1;
					break;
				}
				case 5: {
					spriteIndex = 3;
				}
				}

				lastFrame = 0;
				int posX = 0;
				int frame = 0;
				// Finds the frame from cumulative durations. Example: with durations 2 and 3, tick
				// 3 passes 2 and falls below 5, so frame 1 is shown.
				while (frame < spriteBank[34].getFrameCount(spriteIndex)) {
					posX += spriteBank[34].getFrameDuration(spriteIndex, frame);
					if (slotFrames[slotIndex] < posX) {
						lastFrame = (byte) frame;
						break;
					}
					frame++;
				}

				spriteBank[34].drawFrame(screenGraphics, spriteIndex, lastFrame, x, y, 0, 0, 0);
				int frameId = spriteBank[34].getFrameId(spriteIndex, lastFrame);
				int offset[];
				// If a frame has no offset, posValue keeps the previous cell's value, or 0 for the
				// first cell.
				if ((offset = spriteBank[34].getFrameOffset(frameId)) != null) {
					posValue = y + offset[1];
				}

				spriteBank[34].draw(screenGraphics, slotIndex + 6, x, posValue, 0, 0, 0);
				slotIndex++;
				x += 30;
			}
			y += 30;
		}
	}

	/**
	 * Restarts the slot's animation. Blank and lit states start at slot 9's tick instead, so all
	 * looping cells blink in step.
	 */
	private static void setSlotState(int slotIndex, int state) {

		slotStates[slotIndex] = state;
		slotFrames[slotIndex] = 0;
		if (state == 0 || state == 2) {
			slotFrames[slotIndex] = slotFrames[9];
		}
	}

	/**
	 * A random pick always differs from the current pattern. This needs colorPalette to hold at
	 * least two different values, or the loop never ends.
	 */
	private static void pickNextPattern(boolean random) {
		int pattern;
		if (random) {
			do {
				pattern = colorPalette[GameCanvas.randomRange(0, colorPalette.length)];
			} while (pattern == currentPattern);
		} else
			pattern = 33;
		currentPattern = pattern;
		player.animator.setAnimation(currentPattern, -1);
	}

	// Draw Boost Symbol
	private static void drawEnergyBar() {
		spriteBank[34].draw(screenGraphics, 35 + 1, screenWidth >> 1, 10, 0, 0, 0);

		spriteBank[34].draw(screenGraphics, isFacingRight ? 36 + 4 : 36 + 5, screenWidth >> 1, 10, 0, 0, 0);
		spriteBank[34].draw(screenGraphics, isFacingRight ? 36 + 4 : 36 + 5, screenWidth >> 1, 10, 0, 0, 0);
		spriteBank[34].prepareModule(36 + 6);
		// Limits drawing to a strip starting at x 44, as wide as the meter's integer value, so the
		// bar sprite shows only the filled part.
		setClipRegion(screenGraphics, 36 + 8 + 0, 0, fixedToInt(boostLimit), screenHeight);

		spriteBank[34].draw(screenGraphics, 36 + 1, screenWidth >> 1, 10, 0, 0, 0);

		setClipRegion(screenGraphics, 36 + 11 + 0, 0, 147, screenHeight);

		for (int i = 0; i < 8; i++) {
			int posY;
			spriteBank[34].draw(screenGraphics, isFacingRight ? 36 + 6 : 36 + 7,
					posY = fixedToInt(arrowPositions[i]) + 9, 10, 0, 0, 0);
			// An arrow crossing the strip's edge is drawn a second time 147 pixels away, so the
			// wrap looks seamless.
			if (isFacingRight && fixedToInt(arrowPositions[i]) + 18 > 194) {
				spriteBank[34].draw(screenGraphics, 36 + 6, posY - 147, 10, 0, 0, 0);
			} else if (!isFacingRight && fixedToInt(arrowPositions[i]) < 47) {
				spriteBank[34].draw(screenGraphics, 36 + 7, posY + 147, 10, 0, 0, 0);
			}
		}

		// Resets drawing to the full screen so later drawing is not cut off.
		setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);

	}

	/**
	 * Stops and releases the meter actor and removes actor group 4. The round arrays are nulled,
	 * so a new round must allocate them again before update() plays.
	 */
	private static void releaseResources() {
		if (bonusItem != null) {
			bonusItem.stop();
			Actor.release(bonusItem, 1);
		}

		slotStates = null;
		slotFrames = null;
		Actor.removeGroup(4);
		opponents = null;
		arrowPositions = null;
	}

}
