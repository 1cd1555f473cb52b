/*
 * Drives a timed ten-row quiz round on a static canvas. generateQuestions fills boardCells with
 * arithmetic problems, or topic-based questions when pendingWin is set, each with four choices.
 * updateGameState runs once per frame as a state machine through intro, answering, confirm menu,
 * reveal and score count-up, and drawAnswerPanel renders the current row. All of this state lives
 * in static fields shared by these methods, and flags are packed into the high bits of board
 * cells. generateQuestions must run before updateGameState or drawAnswerPanel read boardCells,
 * while initGame separately resets counters and builds actor arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	private static int lastKey;
	private static int keyStates;
	public static int animTick;
	private static int elapsedTicks;
	private static int[][] valueTable;
	private static String[] labels2;
	private static int[][] gridCells;
	private static int[][] columnOffsets;
	private static int[] colorIndices;
	private static int tickCount;
	private static int holdTicks;
	private static int[] tileMap;
	private static Image backgroundImage2;
	private static Widget[] widgets;
	private static Actor[] enemies;
	private static int[] bonusCounts;
	private static int score2;
	/**
	 * Quiz phase: 0 intro wait, 1 trackId stepping then countdown, 2 answering, 3 confirm menu, 4
	 * reveal, 5 score count-up, 6 finished.
	 */
	private static int gameState;
	private static int stateTimer;
	private static int totalTimer;
	private static int moveTimer;
	private static int phaseTimer;
	private static int idleTimer;
	private static int leftOperand;
	private static int rightOperand;
	private static int opType;
	/**
	 * Reused by phase: the computed answer while generating, the highlighted choice index 0..3 in
	 * state 2, and the menu option 0..1 in state 3.
	 */
	private static int resultValue;
	private static int currentRow;
	/**
	 * Rows with a selected choice after countLockedRows; in state 5 it becomes the count shown so
	 * far, climbing toward matchCount.
	 */
	private static int lockedCount;
	/**
	 * Rows whose selected choice also carries the correct-choice flag, raised only by checkMatch.
	 */
	private static int matchCount;
	private static int divisorCount;
	private static int trackId;
	private static int musicPhase;
	private static String cellText;
	private static String scoreText;
	private static boolean hasAnswered;
	private static boolean isTouchActive;
	/**
	 * Ten rows of eight ints: left operand, operation, right operand, result, then four choices;
	 * the low 20 bits hold the value and the higher bits hold flags.
	 */
	private static int[][] boardCells;
	public static int phase2;
	private static int comboCount2;
	private static int bonusPoints;
	public static int cursorX3;
	private static int comboLevel;
	private static int startIndex;
	private static int difficulty2;
	public static int bonusCounter;
	public static int bonusTimer2;
	private static int activeEnemyCount;
	public static boolean gameOver;
	private static boolean[] flags2;
	private static Actor[] actorsH;
	private static Actor[] actorsI;
	private static Actor[] actorsJ;
	private static Actor[] actorList;
	private static Actor activeItem;
	private static Actor boss;
	private static boolean gameWon;
	private static boolean paused;
	private static int nextTrackId;
	private static boolean pendingWin;
	static Actor[] actors;
	private static Image backgroundImage;
	private static boolean needsRedraw;
	public static int pressedKey;
	public static Sprite[] sprites2;
	public static int frameCounter;
	public static Graphics screenGraphics = null;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int frameDelta;

	private static void generateQuestions() {
		setCurrentSound(-1, true);
		needsRedraw = false;
		widgets[31] = new Widget(sprites2[32], 0, 0);
		widgets[31].setAnimation(0, -1);
		int usedTopics = 0;
		int topic = 0;
		if (boardCells == null) {
			boardCells = new int[10][8];
		}
		// A rejected row decrements row and continues, so the same index is drawn again until a
		// row is accepted.
		for (int row = 0; row < 10; row++) {
			if (pendingWin) {
				// Topics are drawn without repeats, using usedTopics as a bitmask so each row
				// needs a bit not yet set.
				topic = randomRange(0, 10);
				if ((usedTopics & 1 << topic) != 0) {
					row--;
					continue;
				}
				usedTopics |= 1 << topic;
				opType = topic;
				resultValue = 1296 + topic * 5;
				boardCells[row][1] = opType;
				boardCells[row][3] = resultValue;
			} else {
				opType = randomRange(0, 4);
				// Two consecutive rows never share an operation.
				if (row > 0 && opType == boardCells[row - 1][1]) {
					row--;
					continue;
				}
				leftOperand = randomRange(0, gridCells[opType][1] - gridCells[opType][0]) + gridCells[opType][0];
				rightOperand = -1;
				if (opType == 0) {
					// The right operand is bounded so the sum stays within columnOffsets[0]; the
					// operands are then swapped half the time.
					rightOperand = randomRange(0, columnOffsets[opType][1] - leftOperand - columnOffsets[opType][0]) + columnOffsets[opType][0];
					resultValue = leftOperand + rightOperand;
					if (randomRange(0, 2) == 0) {
						int swap = leftOperand;
						leftOperand = rightOperand;
						rightOperand = swap;
					}
				} else if (opType == 1) {
					// The right operand is drawn between columnOffsets[1][0] and leftOperand,
					// which keeps the difference from going negative.
					rightOperand = randomRange(0, leftOperand - columnOffsets[opType][0]) + columnOffsets[opType][0];
					resultValue = leftOperand - rightOperand;
				} else if (opType == 2) {
					// Dividing the upper bound by leftOperand keeps the product within it; for
					// example a bound of 100 with leftOperand 7 gives right operands near 14 at
					// most.
					rightOperand = randomRange(0, columnOffsets[opType][1] / leftOperand - columnOffsets[opType][0]) + columnOffsets[opType][0];
					resultValue = leftOperand * rightOperand;
					if (randomRange(0, 2) == 0) {
						int swap = leftOperand;
						leftOperand = rightOperand;
						rightOperand = swap;
					}
				} else if (opType == 3) {
					// Divisors are listed in a shared scratch buffer so the quotient is always
					// whole; for 12 the list is 1, 2, 3, 4, 6, 12, and picking 4 gives 3.
					int[] divisors = Sprite.obtainBuffer((int[]) null);
					divisorCount = 0;
					for (int k = 1; k <= leftOperand; k++) {
						if (leftOperand % k == 0) {
							divisors[divisorCount++] = k;
						}
					}
					rightOperand = divisors[randomRange(0, divisorCount)];
					resultValue = leftOperand / rightOperand;
				}
				boardCells[row][0] = leftOperand;
				boardCells[row][1] = opType;
				boardCells[row][2] = rightOperand;
				boardCells[row][3] = resultValue;
			}
			// A row whose result equals the previous row's result is redrawn.
			if (row > 0 && boardCells[row][3] == boardCells[row - 1][3]) {
				row--;
			} else {
				boardCells[row][4] = 0;
				boardCells[row][5] = 0;
				boardCells[row][6] = 0;
				boardCells[row][7] = 0;
				int answer = resultValue;
				// 0x80000000 hides the result, 0x8000000 marks the correct choice
				boardCells[row][3] |= 0x80000000;
				int answerSlot = randomRange(4, 8);
				boardCells[row][answerSlot] = answer | 0x8000000;
				int slot = 4;
				while (slot < 8) {
					if (slot == answerSlot) {
						slot++;
						continue;
					}
					if (pendingWin) {
						boardCells[row][slot] = 1297 + topic * 5 + randomRange(0, 3);
					} else {
						// Distractors keep the answer's tens: for an answer of 37 they come from
						// 30 plus randomRange(1, 10).
						boardCells[row][slot] = answer / 10 * 10 + randomRange(1, 10);
					}
					// draw again when this choice repeats another one
					if (boardCells[row][slot] == (boardCells[row][4] & 0xfffff) && slot != 4
							|| boardCells[row][slot] == (boardCells[row][5] & 0xfffff) && slot != 5
							|| boardCells[row][slot] == (boardCells[row][6] & 0xfffff) && slot != 6
							|| boardCells[row][slot] == (boardCells[row][7] & 0xfffff) && slot != 7) {
						// Masking with 0xfffff strips the flag on the answer slot, so a distractor
						// equal to the answer is caught as well.
						continue;
					}
					slot++;
				}
			}
		}
		// Round reset: trackId starts at 1481 for state 1 to step through, and musicPhase -1 holds
		// phaseTimer at zero until the first row settles in state 2.
		gameState = 0;
		currentRow = 0;
		resultValue = 0;
		lockedCount = 0;
		matchCount = 0;
		stateTimer = 0;
		totalTimer = 0;
		moveTimer = 0;
		phaseTimer = 0;
		idleTimer = 0;
		musicPhase = -1;
		trackId = 1481;
		cellText = "";
		hasAnswered = false;
		score2 = 0;
	}

	/**
	 * Advances the round by one frame. Branches may zero delta to freeze this frame's timer
	 * advance. Because the shared additions at the end apply delta afterwards, writing a timer as
	 * -delta leaves it at 0, and writing 500 - delta leaves it at 500.
	 */
	private static void updateGameState() {
		int delta = frameDelta;

		if (gameState == 0) {
			if (frameCounter != 0) {
				comboCount2 = 0;
			}

			if (stateTimer >= 600) {
				gameState = 1;
				stateTimer = 0;
				delta = 0;
			}

			// Total and phase timers stay at zero during the intro.
			totalTimer = -delta;
			phaseTimer = -delta;
		} else if (gameState == 1) {
			// Until trackId passes 1485 the timers are frozen and each confirm press advances it;
			// after that stateTimer picks 1486 or 1487, and answering begins at 3000.
			if (trackId <= 1485) {
				delta = 0;
				if (isFireBitSet(5) || isFireBitSet(11)) {
					startSound(9, false);
					trackId++;
				}
			} else {
				if (stateTimer < 1500) {
					trackId = 1486;
				} else {
					trackId = 1487;
					if (stateTimer >= 3000) {
						setSoftKeys(-2, 5, false);
						gameState = 2;
						stateTimer = 0;
						totalTimer = 0;
						moveTimer = 0;
						delta = 0;
						nextTrackId = 1488;
					}
				}
			}
			totalTimer = -delta;
			phaseTimer = -delta;
		} else if (gameState == 2) {
			int fieldState;
			Widget widget = widgets[31];
			fieldState = widget.state;

			if (animTick == 0)
				setSoftKeys(-2, 5, false);

			// totalTimer is capped at 60000; reaching it clamps the value and jumps straight to
			// the reveal, skipping the confirm menu.
			if (totalTimer >= 60000) {
				totalTimer = 60000;
				setSoftKeys(-2, 5, false);
				gameState = 4;
				stateTimer = 0;
				resultValue = 0;
				moveTimer = 500;
				idleTimer = 0;
				currentRow = -1;
				hasAnswered = false;
				delta = 0;
			} else if (fieldState == 1 || moveTimer < 500) {
				if (widgets[31].isFinished()) {

					// Next row once the selection animation has finished
					widgets[31].setAnimation(0, -1);

					if (currentRow < 9) {
						currentRow++;
						resultValue = 0;
						moveTimer = 0;
					} else {
						setSoftKeys(-2, -1, false);
						countLockedRows();
						gameState = 3;
						stateTimer = 0;
						resultValue = 0;
						moveTimer = 0;
						delta = 0;
					}
				}
			} else if (isFireBitSet(3) || isFireBitSet(10)) {
				if (currentRow > 0) {
					currentRow--;
					resultValue = 0;
					moveTimer = 0;
				}
			} else if (isFireBitSet(4) || isFireBitSet(12)) {
				if (currentRow < 9) {
					currentRow++;
					resultValue = 0;
					moveTimer = 0;
				} else {
					setSoftKeys(-2, -1, false);
					countLockedRows();
					gameState = 3;
					stateTimer = 0;
					resultValue = 0;
					moveTimer = 0;
					delta = 0;
				}
			}

			else if (isFireBitSet(18)) {
				setSoftKeys(-2, -1, false);
				startSound(9, false);
				countLockedRows();
				gameState = 3;
				stateTimer = 0;
				resultValue = 0;
				moveTimer = 0;
				delta = 0;
			} else if (isFireBitSet(1) || isFireBitSet(8)) {
				if (resultValue > 0)
					resultValue--;

				startSound(8, false);
			} else if (isFireBitSet(2) || isFireBitSet(14)) {
				if (resultValue < 3)
					resultValue++;
				startSound(8, false);
			} else if (isFireBitSet(5) || isFireBitSet(11)) {
				startSound(9, false);
				// Clearing the selected flag on all four choices first keeps at most one selection
				// per row, which countLockedRows and checkMatch rely on.
				boardCells[currentRow][4] = (boardCells[currentRow][4] & ~0x00800000);
				boardCells[currentRow][5] = (boardCells[currentRow][5] & ~0x00800000);
				boardCells[currentRow][6] = (boardCells[currentRow][6] & ~0x00800000);
				boardCells[currentRow][7] = (boardCells[currentRow][7] & ~0x00800000);

				boardCells[currentRow][resultValue + 4] = (boardCells[currentRow][resultValue + 4] | 0x00800000);

				widgets[31].setAnimation(1, 1);
			}

			// Between 50000 and 53000 of totalTimer, trackId is forced to 1488.
			if (totalTimer >= 50000 && totalTimer <= 53000)
				trackId = 1488;

			// musicPhase cycles through 0, 1 and 2, each lasting 3000 of phaseTimer in a 9000
			// cycle; for example 10500 leaves 1500 after the modulo, which gives phase 0.
			if (musicPhase < 0) {
				phaseTimer = -delta;
			} else if (phaseTimer % 9000 < 3000) {
				musicPhase = 0;
			} else if (phaseTimer % 9000 < 6000) {
				musicPhase = 1;
			} else
				musicPhase = 2;

			// moveTimer counts up to 500 while a row slides in and is then held there; the first
			// row to settle also starts musicPhase.
			if (moveTimer >= 500) {
				moveTimer = 500 - delta;

				if (musicPhase < 0) {
					musicPhase = 0;
				}
			}

		} else if (gameState == 3) {
			// Confirm menu with two options: 0 returns to row 0 for another pass and 1 goes to the
			// reveal, and the time cap still applies.
			if (totalTimer >= 60000) {
				totalTimer = 60000;
				setSoftKeys(-2, 5, false);
				gameState = 4;
				stateTimer = 0;
				resultValue = 0;
				moveTimer = 500;
				idleTimer = 0;
				currentRow = -1;
				hasAnswered = false;
				delta = 0;
			} else if (isFireBitSet(3) || isFireBitSet(10)) {
				setSoftKeys(-2, 5, false);

				gameState = 2;
				currentRow = 9;
				stateTimer = 0;
				resultValue = 0;
				moveTimer = 0;
				delta = 0;
			} else if (isFireBitSet(1) || isFireBitSet(8)) {
				if (resultValue > 0)
					resultValue--;

				startSound(8, false);
			} else if (isFireBitSet(2) || isFireBitSet(14)) {
				if (resultValue < 1)
					resultValue++;

				startSound(8, false);
			} else if (isFireBitSet(5) || isFireBitSet(11)) {
				if (resultValue == 0) {
					startSound(9, false);
					setSoftKeys(-2, 5, false);

					gameState = 2;
					currentRow = 0;
					stateTimer = 0;
					resultValue = 0;
					moveTimer = 0;
					delta = 0;
				} else if (resultValue == 1) {
					setSoftKeys(-2, 5, false);

					gameState = 4;
					moveTimer = 500;
					stateTimer = 0;
					idleTimer = 0;
					currentRow = -1;
					hasAnswered = false;
					delta = 0;
				}
			}

			if (totalTimer >= 50000 && totalTimer <= 53000)
				trackId = 1488;

			if (moveTimer >= 500) {
				moveTimer = 500 - delta;
			}
		} else if (gameState == 4) {
			if (animTick == 0)
				setSoftKeys(-2, 5, false);

			// Bit 18 skips the reveal by scoring every remaining row; the current row is passed
			// over if already scored, since checkMatch would count it twice.
			if (isFireBitSet(18)) {
				if (currentRow == -1)
					currentRow = 0;
				if (hasAnswered)
					currentRow++;

				while (currentRow < 10) {
					checkMatch();
					currentRow++;
				}

				gameState = 5;
				lockedCount = 0;
				stateTimer = 0;
				hasAnswered = false;
				startSound(9, false);
				setSoftKeys(-2, -1, false);

				moveTimer = 0;
				idleTimer = 0;
				delta = 0;
			} else if (currentRow == -1) {
				if (idleTimer >= 1300) {
					idleTimer = 0;
					moveTimer = 0;
					currentRow = 0;
				}
			} else if (idleTimer >= 900) {
				moveTimer = 0;
				idleTimer = 0;
				hasAnswered = false;
				delta = 0;

				if (currentRow < 9)
					currentRow++;
				else {
					setSoftKeys(-2, -1, false);

					gameState = 5;
					lockedCount = 0;
					stateTimer = 0;
				}
			} else if (idleTimer >= 350) {
				if (!hasAnswered) {
					checkMatch();
					hasAnswered = true;

					if (isTouchActive) {
						startSound(9, false);
					} else {
						startSound(-1, false);
					}
				}
			} else if (moveTimer >= 500) {
				moveTimer = (500 - delta);
			} else
				idleTimer = -delta;

			// Subtracting delta cancels the shared addition below, so totalTimer stays fixed from
			// the reveal on.
			totalTimer -= delta;
		} else if (gameState == 5) {
			// Past 400, lockedCount steps up by one each time idleTimer passes 600 and is pulled
			// back to 400, until it equals matchCount; matchCount 3 takes three steps. After that
			// idleTimer keeps running, and confirm is accepted from 3850.
			if (idleTimer >= 3850) {
				if (isFireBitSet(5) || isFireBitSet(11)) {
					stopSound(0);

					if (pressedKey != -1) {
						setState(0);
					} else {
						switchScreen(0, 8);
					}

					gameState = 6;
					moveTimer = 0;
					stateTimer = 0;
					delta = 0;
				}
			} else if (idleTimer >= 400) {
				if (lockedCount < matchCount) {
					if (idleTimer - 400 > 200) {
						idleTimer = 400;
						lockedCount++;
					}
				} else if (idleTimer - 400 < 200)
					idleTimer = 600;
			} else if (moveTimer >= 500) {
				moveTimer = 500 - delta;
			} else {
				idleTimer = -delta;
			}

			totalTimer -= delta;
		} else if (gameState == 6) {
			totalTimer -= delta;
			// The final score is matchCount.
			score2 = matchCount;
		}

		stateTimer += delta;
		totalTimer += delta;
		moveTimer += delta;
		phaseTimer += delta;
		idleTimer += delta;

		// Effects receive the raw frameDelta, so they keep running on frames where delta was
		// zeroed.
		updateEffects(frameDelta);

		if (widgets[31] != null)
			widgets[31].update(delta);
	}

	/**
	 * Counts rows with any selected choice; the continue statements stop a row from being counted
	 * more than once.
	 */
	private static void countLockedRows() {
		lockedCount = 0;

		for (int p = 0x00; p < 10; p++) {
			if ((boardCells[p][4] & 0x00800000) != 0) {
				lockedCount++;
				continue;
			}
			if ((boardCells[p][5] & 0x00800000) != 0) {
				lockedCount++;
				continue;
			}
			if ((boardCells[p][6] & 0x00800000) != 0) {
				lockedCount++;
				continue;
			}
			if ((boardCells[p][7] & 0x00800000) != 0)
				lockedCount++;
		}
	}

	/**
	 * Draws the row number, question and four choices for currentRow, and returns packed y
	 * positions: bits 0-7 hold the y of the highlighted choice resultValue, and bits 8-15 the y of
	 * the correct choice. Choices sit 16 apart from 143 and stay below 256, so each fits in a
	 * byte; highlight 1 and correct 2 give 159 | 175 << 8.
	 */
	private static int drawAnswerPanel() {
		int yMask = 0;
		scoreText = new StringBuffer().append(currentRow + 1).append(")").toString();
		drawFormattedText(3, 0, scoreText, 52, 95, 10);

		if (pendingWin) {
			int n = 1295 + 5 * boardCells[currentRow][1];
			scoreText = formatText(sprites2[2], decodeString(n), 153);

			drawFormattedText(2, 0, scoreText, 140, 95, 3);
		} else {
			scoreText = "";

			for (int p = 0x00; p < 4; p++) {

				if (p == 3)
					scoreText = new StringBuffer().append(scoreText).append("= ").toString();

				// The hidden result reads ?? until hasAnswered is set during the reveal.
				if ((boardCells[currentRow][p] & 0x80000000) != 0 && !hasAnswered) {
					scoreText = new StringBuffer().append(scoreText).append("??").toString();
				} else {
					if (p == 1) {
						// Column 1 holds the operation index, shown through labels2.
						scoreText = new StringBuffer().append(scoreText).append(labels2[boardCells[currentRow][p] & 0xFFFFF]).toString();
					} else {
						scoreText = new StringBuffer().append(scoreText).append(boardCells[currentRow][p] & 0xFFFFF).toString();
					}
				}

				if (p != 3)
					scoreText = new StringBuffer().append(scoreText).append(" ").toString();
			}

			drawFormattedText(33, 0, scoreText, 130, 103, 3);
		}

		for (int p = 0x00; p < 4; p++) {
			if (pendingWin) {
				int n = (boardCells[currentRow][4 + p] & 0xFFFFF);
				cellText = new StringBuffer().append("").append(decodeString(n)).toString();

				if ((boardCells[currentRow][4 + p] & 0x00800000) != 0) {
					// Frame 10 marks the selected choice and frame 11 the others, and the text
					// style switches the same way.
					sprites2[9].drawFrame(screenGraphics, 10, 130, (143 + (p << 4)), 0, 0, 0);

					drawFormattedText(3, 1, cellText, 140, (143 + (p << 4)), 6);
				} else {
					sprites2[9].drawFrame(screenGraphics, 11, 130, (143 + (p << 4)), 0, 0, 0);
					drawFormattedText(3, 0, cellText, 140, (143 + (p << 4)), 6);
				}
			} else {
				cellText = new StringBuffer().append("").append(boardCells[currentRow][4 + p] & 0xFFFFF).toString();

				if ((boardCells[currentRow][4 + p] & 0x00800000) != 0) {
					sprites2[9].drawFrame(screenGraphics, 10, 130, (143 + (p << 4)), 0, 0, 0);

					drawFormattedText(3, 1, cellText, 140, (143 + (p << 4)), 6);
				} else {
					sprites2[9].drawFrame(screenGraphics, 11, 130, (143 + (p << 4)), 0, 0, 0);
					drawFormattedText(3, 0, cellText, 140, (143 + (p << 4)), 6);
				}
			}

			if (p == resultValue) {
				yMask |= (143 + (p << 4));
			}

			if ((boardCells[currentRow][4 + p] & 0x8000000) != 0)
				yMask |= ((143 + (p << 4)) << 8);
		}

		return yMask;
	}

	/**
	 * Sets isTouchActive and raises matchCount when the current row's selected choice is also the
	 * correct one. With at most one selection per row it counts at most once per call, so callers
	 * must not call it twice for the same row.
	 */
	private static void checkMatch() {
		isTouchActive = false;

		for (int p = 0x00; p < 4; p++) {
			if ((boardCells[currentRow][p + 4] & 0x00800000) == 0 || (boardCells[currentRow][p + 4] & 0x08000000) == 0)
				continue;

			isTouchActive = true;
			matchCount++;

			return;
		}
	}

	/**
	 * Resets round counters and builds actor arrays. One scratch buffer ai is refilled before
	 * every Actor.create call: ai[0] a kind code, ai[1] a negative id, and ai[2] and ai[3] a
	 * position.
	 */
	private static void initGame() {
		phase2 = 0;
		comboCount2 = 0;
		bonusPoints = 0;
		cursorX3 = 0;
		startIndex = 0;
		bonusCounter = 0;
		bonusTimer2 = 0;
		activeEnemyCount = 0;
		difficulty2 = 2;
		score2 = 0;
		comboLevel = 256;
		gameOver = false;
		gameWon = false;
		paused = false;

		setCurrentSound(-1, true);
		int l;

		int ai[];
		ai = Sprite.obtainBuffer((int[]) null);
		ai[0] = 102;

		actorsJ = new Actor[10];

		// Ten and then five actors are placed at random across the screen; statusText[0] tells the
		// two groups apart.
		for (l = 0; l < 10; l++) {
			ai[1] = -100;
			ai[2] = randomRange(1, screenWidth);
			ai[3] = randomRange(1, screenHeight);
			actorsJ[l] = Actor.create(4, ai);
			actorsJ[l].init();
			actorsJ[l].statusText[0] = 0;
			actorsJ[l].statusText[1] = 1;
		}

		actorList = new Actor[5];
		for (l = 0; l < 5; l++) {
			ai[1] = -100;
			ai[2] = randomRange(1, screenWidth);
			ai[3] = randomRange(1, screenHeight);
			actorList[l] = Actor.create(4, ai);
			actorList[l].init();
			actorList[l].statusText[0] = 1;
			actorList[l].statusText[1] = 1;
		}

		flags2 = new boolean[7];

		actorsH = new Actor[21];

		ai[0] = 100;
		ai[1] = -101;
		// activeItem takes the first colorIndices pair with 205 added to y. boss takes the same
		// pair as its position and, after startIndex advances, takes the next pair scaled by 256
		// as statusText[3] and [4].
		ai[2] = colorIndices[startIndex << 1];
		ai[3] = colorIndices[1 + (startIndex << 1)] + 205;
		activeItem = Actor.create(4, ai);
		activeItem.init();
		activeItem.statusText[2] = 1;
		activeItem.statusText[9] = 1;
		activeItem.statusText[10] = 0;
		ai[1] = -102;
		ai[2] = colorIndices[startIndex << 1];
		ai[3] = colorIndices[1 + (startIndex << 1)];
		startIndex++;
		boss = Actor.create(4, ai);
		boss.init();
		boss.statusText[2] = 0;
		boss.statusText[3] = colorIndices[startIndex << 1] << 8;
		boss.statusText[4] = colorIndices[1 + (startIndex << 1)] << 8;
		boss.statusText[5] = 30;
		boss.statusText[7] = 0;
		boss.statusText[9] = 1;
		boss.statusText[10] = 0;

		actorsI = new Actor[30];
	}
}
