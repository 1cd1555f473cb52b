/*
 * Runs a timed ten-question quiz of arithmetic sums or word meanings, with intro messages,
 * answering, a review menu, graded reveal, a counted-up score and the exit. syncResources loads
 * and unloads sprite groups by comparing the requestedResources and loadedResources bitmasks.
 * initQuiz fills the questions table and resets the quiz fields, and updateQuiz then moves
 * quizState from 0 to 6 once per frame. drawQuestion renders the current row of questions, and
 * checkAnswer and countAnswered read its flag bits. All state is static and shared, so initQuiz
 * must run before the first updateQuiz or drawQuestion call.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks
{
	static int status;
	static int subStatus;
	private static int[][] spawnPoints = null;
	private static int[] indexTable = null;
	private static int[] slotValues;
	// touch areas of the four answer rows: x, y, width, height
	private static int[][] answerBoxes = null;
	public static int audioState;
	private static int[][] screenLayouts = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180},
			{320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
	private static String[] operatorSymbols;
	private static int[][] firstOperandRanges;
	private static int[][] secondOperandRanges;
	private static int[] auxValues;
	private static Image bgImage;
	private static Image overlayImage;
	public static Sprite[] widgets;
	private static int finalScore;
	private static int requestedResources;
	private static int loadedResources;
	/**
	 * Quiz phase stepped by updateQuiz: 0 wait, 1 intro messages, 2 answering, 3 review menu, 4
	 * graded reveal, 5 score count-up, 6 finished.
	 */
	private static int quizState;
	private static int stateTime;
	private static int elapsedTime;
	/**
	 * Milliseconds since the last input or question change; updateQuiz accepts input at 500 and
	 * holds the value there.
	 */
	private static int inputDelay;
	private static int hintTimer;
	/**
	 * Drives the reveal pacing in state 4 and the score count-up in state 5; it is held at zero
	 * until inputDelay reaches 500.
	 */
	private static int revealTimer;
	private static int operandA;
	private static int operandB;
	private static int operator;
	/**
	 * Holds the answer value while initQuiz builds a question, then the highlighted answer row (0
	 * to 3) or review menu entry (0 or 1).
	 */
	private static int cursor;
	private static int questionIndex;
	/**
	 * Besides counting answered questions, state 5 uses this as the displayed score while it
	 * counts up to correctCount.
	 */
	private static int answeredCount;
	private static int correctCount;
	private static int divisorCount;
	private static int messageId;
	/**
	 * -1 until input is first accepted in state 2, then 0, 1 or 2, cycling with hintTimer.
	 */
	private static int hintStage;
	private static String answerText;
	private static String questionText;
	private static boolean answerRevealed;
	private static boolean lastAnswerCorrect;
	// per question: operand A, operator, operand B, result, four answer slots.
	// 0x80000000 marks the hidden term, 0x8000000 the correct slot, 0x800000 the chosen slot.
	private static int[][] questions;
	private static int idleTime;
	private static int titleTextId;
	private static boolean enabledMode;
	private static boolean wordMode;
	private static boolean practiceMode;
	private static boolean bonusMode;
	private static boolean exitRequested;
	public static int returnTarget;
	public static Sprite2[] sprites;
	public static int touchState;

	// Loads or unloads the sprites of a resource group; returns false after loading.
	private static boolean syncResources(int resource)
	{
		// Each group owns bit 1 << resource in both masks; a group is loaded when its requested
		// bit is set and its loaded bit is clear, and unloaded in the opposite case.
		if (resource != 0 && resource != 5 && resource != 6) {
			if (resource == 1) {
				if ((requestedResources & 1 << resource) == 0 && (loadedResources & 1 << resource) != 0) {
					sprites[30] = null;
					sprites[31] = null;
					loadedResources &= ~(1 << resource);
					return true;
				}
				if ((requestedResources & 1 << resource) != 0 && (loadedResources & 1 << resource) == 0) {
					sprites[30] = loadSprite(37, 1, true, false);
					sprites[30].cacheFrame(0, -1, 0, false, true);
					sprites[31] = loadSprite(38, 1, true, false);
					sprites[31].cacheFrame(0, -1, 0, false, true);
					sprites[31].cacheFrame(1, -1, 0, false, true);
					sprites[31].cacheFrame(2, -1, 0, false, true);
					sprites[31].cacheFrame(3, -1, 0, false, true);
					loadedResources |= 1 << resource;
					return false;
				}
			} else if (resource == 3) {
				if ((requestedResources & 1 << resource) == 0 && (loadedResources & 1 << resource) != 0) {
					sprites[34] = null;
					bgImage = null;
					overlayImage = null;
					loadedResources &= ~(1 << resource);
					return true;
				}
				if ((requestedResources & 1 << resource) != 0 && (loadedResources & 1 << resource) == 0) {
					sprites[34] = loadSprite(39, 1, true, true);
					loadBackgrounds();
					loadedResources |= 1 << resource;
					return false;
				}
			} else if (resource == 4) {
				if ((requestedResources & 1 << resource) == 0 && (loadedResources & 1 << resource) != 0) {
					sprites[35] = null;
					loadedResources &= ~(1 << resource);
					return true;
				}
				if ((requestedResources & 1 << resource) != 0 && (loadedResources & 1 << resource) == 0) {
					sprites[35] = loadSprite(40, 1, true, true);
					loadedResources |= 1 << resource;
					return false;
				}
			}
		} else {
			// groups 0, 5 and 6 share the quiz sprites
			if ((requestedResources & 0x61) == 0 && (loadedResources & 0x61) != 0) {
				sprites[32] = null;
				sprites[33] = null;
				// Unloading happens only when none of groups 0, 5 and 6 (mask 0x61) is still
				// requested, because the sprites are shared.
				loadedResources &= ~0x61;
				return true;
			}
			// Loading happens only when none of the shared groups is loaded yet, so requesting
			// group 5 while group 0 holds the sprites returns true and loads nothing.
			if ((requestedResources & 1 << resource) != 0 && (loadedResources & 0x61) == 0) {
				sprites[32] = loadSprite(34, 1, true, true);
				sprites[33] = loadSprite(36, 1, false, false);
				// Sprite 33 is loaded without its own palette and gets this one from resource 35.
				short[] palette = (short[]) GameCanvas.loadResource(35);
				sprites[33].setPalette(palette);
				loadedResources |= 1 << resource;
				return false;
			}
		}
		// Groups with no matching case, and groups already in their requested state, need no work.
		return true;
	}

	// Builds ten questions, each with one correct and three distinct wrong answers.
	private static void initQuiz()
	{
		setScreenMode(6, true);
		exitRequested = false;
		widgets[34] = new Sprite(sprites[32], 0, 0);
		widgets[34].setAnimation(0, -1);
		int usedWords = 0;
		int word = 0;
		// The table is allocated once and then overwritten in place on every new quiz.
		if (questions == null) {
			questions = new int[10][8];
		}
		for (int n = 0; n < 10; n++) {
			if (wordMode) {
				word = GameCanvas.random(0, 10);
				// The usedWords bitmask keeps each word index to a single question; a repeat steps
				// n back and draws again.
				if ((usedWords & 1 << word) != 0) {
					n--;
					continue;
				}
				usedWords |= 1 << word;
				operator = word;
				// In word mode each word owns a block of five text ids: 1295 + 5·word is the
				// question, 1296 + 5·word the correct answer, and the next three the wrong ones.
				cursor = 1296 + word * 5;
				questions[n][1] = operator;
				questions[n][3] = cursor;
			} else {
				operator = GameCanvas.random(0, 4);
				// Two consecutive questions never share an operator; a repeat is redrawn.
				if (n > 0 && operator == questions[n - 1][1]) {
					n--;
					continue;
				}
				// operandA is drawn from firstOperandRanges for the operator, starting at its
				// lower bound.
				operandA = GameCanvas.random(0, firstOperandRanges[operator][1] - firstOperandRanges[operator][0]) + firstOperandRanges[operator][0];
				operandB = -1;
				if (operator == 0) {
					// The upper bound of operandB is reduced by operandA so that the sum stays
					// under the limit of secondOperandRanges[0].
					operandB = GameCanvas.random(0, secondOperandRanges[operator][1] - operandA - secondOperandRanges[operator][0]) + secondOperandRanges[operator][0];
					cursor = operandA + operandB;
					if (GameCanvas.random(0, 2) == 0) {
						int swap = operandA;
						operandA = operandB;
						operandB = swap;
					}
				} else if (operator == 1) {
					// operandB is drawn between the range minimum and operandA, so the difference
					// is never negative when that minimum is not negative.
					operandB = GameCanvas.random(0, operandA - secondOperandRanges[operator][0]) + secondOperandRanges[operator][0];
					cursor = operandA - operandB;
				} else if (operator == 2) {
					// Dividing the product limit by operandA bounds operandB; e.g. a limit of 100
					// with operandA 7 gives a span of 14 minus the minimum.
					operandB = GameCanvas.random(0, secondOperandRanges[operator][1] / operandA - secondOperandRanges[operator][0]) + secondOperandRanges[operator][0];
					cursor = operandA * operandB;
					if (GameCanvas.random(0, 2) == 0) {
						int swap = operandA;
						operandA = operandB;
						operandB = swap;
					}
				} else if (operator == 3) {
					// Collects every divisor of operandA so the quotient is always exact; e.g. 12
					// gives 1, 2, 3, 4, 6, 12.
					int[] divisors = Sprite2.tempArray((int[]) null);
					divisorCount = 0;
					for (int divisor = 1; divisor <= operandA; divisor++) {
						if (operandA % divisor == 0) {
							divisors[divisorCount++] = divisor;
						}
					}
					operandB = divisors[GameCanvas.random(0, divisorCount)];
					cursor = operandA / operandB;
				}
				questions[n][0] = operandA;
				questions[n][1] = operator;
				questions[n][2] = operandB;
				questions[n][3] = cursor;
			}
			// A result equal to the previous question's is rejected and the question is rebuilt.
			if (n > 0 && questions[n][3] == questions[n - 1][3]) {
				n--;
			} else {
				questions[n][4] = 0;
				questions[n][5] = 0;
				questions[n][6] = 0;
				questions[n][7] = 0;
				int answer = cursor;
				// The result term is always the one hidden, and drawQuestion shows it as "??".
				questions[n][3] |= 0x80000000;
				// The correct answer goes into a random slot and carries the 0x8000000 flag; the
				// loop below fills the other three.
				int correctSlot = GameCanvas.random(4, 8);
				questions[n][correctSlot] = answer | 0x8000000;
				int slot = 4;
				while (slot < 8) {
					if (slot == correctSlot) {
						slot++;
						continue;
					}
					if (wordMode) {
						questions[n][slot] = 1297 + word * 5 + GameCanvas.random(0, 3);
					} else {
						// Wrong numbers keep the tens of the answer and take a new last digit;
						// e.g. an answer of 47 gives values from 41 upward in the forties.
						questions[n][slot] = answer / 10 * 10 + GameCanvas.random(1, 10);
					}
					// roll again while the value repeats another slot
					if (questions[n][slot] == (questions[n][4] & 0xfffff) && slot != 4
							|| questions[n][slot] == (questions[n][5] & 0xfffff) && slot != 5
							|| questions[n][slot] == (questions[n][6] & 0xfffff) && slot != 6
							|| questions[n][slot] == (questions[n][7] & 0xfffff) && slot != 7) {
						// Slots are compared without their flags, so rolling the correct value
						// itself (47 against a slot holding 47 | 0x8000000) also forces a new
						// roll.
						continue;
					}
					slot++;
				}
			}
		}
		// The last value of cursor is the answer of question 9, so it is reset here together with
		// the other quiz fields; messageId 1481 is the first intro message.
		quizState = 0;
		questionIndex = 0;
		cursor = 0;
		answeredCount = 0;
		correctCount = 0;
		stateTime = 0;
		elapsedTime = 0;
		inputDelay = 0;
		hintTimer = 0;
		revealTimer = 0;
		hintStage = -1;
		messageId = 1481;
		answerText = "";
		answerRevealed = false;
		finalScore = 0;
	}

	/**
	 * Advances the quiz by one frame, reading input and timers for the current quizState.
	 */
	private static void updateQuiz()
	{
		// Every timer gains delta at the end of the method, so setting a timer to -delta leaves it
		// at zero this frame, setting delta to 0 freezes them all, and subtracting delta holds one
		// timer still.
		int delta = GameCanvas.frameTime;
		if (quizState == 0) {
			if (touchState != 0) {
				idleTime = 0;
			}
			if (stateTime >= 600) {
				quizState = 1;
				stateTime = 0;
				delta = 0;
			}
			// The quiz clock and hint clock stay at zero until answering starts.
			elapsedTime = -delta;
			hintTimer = -delta;
		} else if (quizState == 1) {
			// Messages 1481 to 1485 wait for a confirm with stateTime frozen; the fifth confirm
			// moves to 1486, and then stateTime starts to run.
			if (messageId <= 1485) {
				delta = 0;
				if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || confirmTapped()) {
					playSound(13, false);
					messageId++;
				}
			} else if (stateTime < 1500) {
				// 1486 shows for 1.5 s and 1487 until 3 s, after which answering starts.
				messageId = 1486;
			} else {
				messageId = 1487;
				if (stateTime >= 3000) {
					playMusic(-2, 5, false);
					quizState = 2;
					stateTime = 0;
					elapsedTime = 0;
					inputDelay = 0;
					delta = 0;
					titleTextId = 1488;
				}
			}
			elapsedTime = -delta;
			hintTimer = -delta;
		} else if (quizState == 2) {
			int animation = widgets[34].animation;
			if (audioState == 0) {
				playMusic(-2, 5, false);
			}
			checkInput: {
				// After 60 s the clock is held at 60000 and the quiz goes straight to grading,
				// with questionIndex -1 as a pre-roll before question 0.
				if (elapsedTime >= 60000) {
					elapsedTime = 60000;
					playMusic(-2, 5, false);
					quizState = 4;
					stateTime = 0;
					cursor = 0;
					inputDelay = 500;
					revealTimer = 0;
					questionIndex = -1;
					answerRevealed = false;
					delta = 0;
				} else if (animation != 1 && inputDelay >= 500) {
					// The nested negative tests pick one action per frame in priority order: keys
					// 3 or 10 or a swipe of -1 go back a question, keys 4 or 12 or a swipe of 1 go
					// forward, key 18 or a skip tap ends answering, keys 1 or 8 and 2 or 14 move
					// the cursor, and keys 5 or 11 or a tap on a box select.
					if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(10) && swipeDirection() != -1) {
						if (!GameCanvas.isKeyPressed(4) && !GameCanvas.isKeyPressed(12) && swipeDirection() != 1) {
							if (!GameCanvas.isKeyPressed(18) && !skipTapped()) {
								if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(8)) {
									if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14)) {
										if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11)) {
											// Boxes are built on the first frame that reaches this
											// point and match the rows drawQuestion draws at y =
											// 143 + 40·row; e.g. row 2 spans y 203 to 241.
											if (answerBoxes == null) {
												answerBoxes = new int[4][4];
												for (int row = 0; row < 4; row++) {
													answerBoxes[row][0] = 326;
													answerBoxes[row][1] = 143 + row * 40 - 20;
													answerBoxes[row][2] = sprites[36].frameWidth(43);
													answerBoxes[row][3] = 38;
												}
											}
											boolean tapped = false;
											for (int row = 0; row < 4; row++) {
												if (isTapped(answerBoxes[row])) {
													cursor = row;
													tapped = true;
													break;
												}
											}
											if (!tapped) {
												break checkInput;
											}
										}
										// Clearing all four chosen flags first keeps at most one
										// chosen answer per question, and choosing again replaces
										// it.
										playSound(13, false);
										questions[questionIndex][4] &= ~0x800000;
										questions[questionIndex][5] &= ~0x800000;
										questions[questionIndex][6] &= ~0x800000;
										questions[questionIndex][7] &= ~0x800000;
										questions[questionIndex][4 + cursor] |= 0x800000;
										// The one-shot animation blocks input until it finishes,
										// and the branch below then moves on to the next question.
										widgets[34].setAnimation(1, 1);
									} else {
										if (cursor < 3) {
											cursor++;
										}
										playSound(12, false);
									}
								} else {
									if (cursor > 0) {
										cursor--;
									}
									playSound(12, false);
								}
							} else {
								playMusic(-2, -1, false);
								playSound(13, false);
								countAnswered();
								quizState = 3;
								stateTime = 0;
								cursor = 0;
								inputDelay = 0;
								delta = 0;
							}
						} else if (questionIndex < 9) {
							// Going forward past question 9 ends answering in the same way as the
							// skip key.
							questionIndex++;
							cursor = 0;
							inputDelay = 0;
						} else {
							playMusic(-2, -1, false);
							countAnswered();
							quizState = 3;
							stateTime = 0;
							cursor = 0;
							inputDelay = 0;
							delta = 0;
						}
					} else if (questionIndex > 0) {
						questionIndex--;
						cursor = 0;
						inputDelay = 0;
					}
				} else if (widgets[34].isFinished()) {
					widgets[34].setAnimation(0, -1);
					if (questionIndex < 9) {
						questionIndex++;
						cursor = 0;
						inputDelay = 0;
					} else {
						playMusic(-2, -1, false);
						countAnswered();
						quizState = 3;
						stateTime = 0;
						cursor = 0;
						inputDelay = 0;
						delta = 0;
					}
				}
			}
			if (elapsedTime >= 50000 && elapsedTime <= 53000) {
				messageId = 1488;
			}
			// Before the first accepted input hintTimer stays at zero; afterwards each 9 s cycle
			// shows stages 0, 1 and 2 for 3 s each.
			if (hintStage < 0) {
				hintTimer = -delta;
			} else if (hintTimer % 9000 < 3000) {
				hintStage = 0;
			} else if (hintTimer % 9000 < 6000) {
				hintStage = 1;
			} else {
				hintStage = 2;
			}
			// Caps inputDelay at 500 so it never overflows, and starts the hint cycle the first
			// time it is reached.
			if (inputDelay >= 500) {
				inputDelay = 500 - delta;
				if (hintStage < 0) {
					hintStage = 0;
				}
			}
		} else if (quizState == 3) {
			// The quiz clock keeps running in the review menu, so the timeout to grading applies
			// here as well.
			if (elapsedTime >= 60000) {
				elapsedTime = 60000;
				playMusic(-2, 5, false);
				quizState = 4;
				stateTime = 0;
				cursor = 0;
				inputDelay = 500;
				revealTimer = 0;
				questionIndex = -1;
				answerRevealed = false;
				delta = 0;
			} else if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(10)) {
				if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyPressed(8)) {
					if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14)) {
						if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || menuConfirmTapped()) {
							// Entry 0 returns to answering at question 0, and entry 1 starts
							// grading with the 500 ms delay already met.
							if (cursor == 0) {
								playSound(13, false);
								playMusic(-2, 5, false);
								quizState = 2;
								questionIndex = 0;
								stateTime = 0;
								cursor = 0;
								inputDelay = 0;
								delta = 0;
							} else if (cursor == 1) {
								playMusic(-2, 5, false);
								quizState = 4;
								inputDelay = 500;
								stateTime = 0;
								revealTimer = 0;
								questionIndex = -1;
								answerRevealed = false;
								delta = 0;
							}
						}
					} else {
						if (cursor < 1) {
							cursor++;
						}
						playSound(12, false);
					}
				} else {
					if (cursor > 0) {
						cursor--;
					}
					playSound(12, false);
				}
			} else {
				// Keys 3 or 10 return to the last question.
				playMusic(-2, 5, false);
				quizState = 2;
				questionIndex = 9;
				stateTime = 0;
				cursor = 0;
				inputDelay = 0;
				delta = 0;
			}
			if (elapsedTime >= 50000 && elapsedTime <= 53000) {
				messageId = 1488;
			}
			if (inputDelay >= 500) {
				inputDelay = 500 - delta;
			}
		} else if (quizState == 4) {
			if (audioState == 0) {
				playMusic(-2, 5, false);
			}
			// Key 18 or a skip tap grades everything at once; otherwise each question is revealed
			// step by step.
			if (!GameCanvas.isKeyPressed(18) && !skipTapped()) {
				// The -1 pre-roll lasts 1.3 s before question 0 is shown.
				if (questionIndex == -1) {
					if (revealTimer >= 1300) {
						revealTimer = 0;
						inputDelay = 0;
						questionIndex = 0;
					}
				} else if (revealTimer >= 900) {
					inputDelay = 0;
					revealTimer = 0;
					answerRevealed = false;
					delta = 0;
					if (questionIndex < 9) {
						questionIndex++;
					} else {
						playMusic(-2, -1, false);
						quizState = 5;
						answeredCount = 0;
						stateTime = 0;
					}
				} else if (revealTimer >= 350) {
					// At 350 ms the answer is graded and the sound played once; answerRevealed
					// also makes drawQuestion show the hidden term.
					if (!answerRevealed) {
						checkAnswer();
						answerRevealed = true;
						if (lastAnswerCorrect) {
							playSound(13, false);
						} else {
							playSound(14, false);
						}
					}
				} else if (inputDelay >= 500) {
					// Each question first waits for inputDelay to reach 500 while revealTimer is
					// held at zero, so a full step lasts about 500 + 900 ms.
					inputDelay = 500 - delta;
				} else {
					revealTimer = -delta;
				}
			} else {
				// skip the reveal and grade all remaining questions at once
				if (questionIndex == -1) {
					questionIndex = 0;
				}
				// A question already revealed was already counted by checkAnswer, so it is skipped
				// to avoid adding it twice.
				if (answerRevealed) {
					questionIndex++;
				}
				while (questionIndex < 10) {
					checkAnswer();
					questionIndex++;
				}
				quizState = 5;
				answeredCount = 0;
				stateTime = 0;
				answerRevealed = false;
				playSound(13, false);
				playMusic(-2, -1, false);
				inputDelay = 0;
				revealTimer = 0;
				delta = 0;
			}
			// The quiz clock is held still during grading and in the states after it.
			elapsedTime -= delta;
		} else if (quizState == 5) {
			// Confirm is accepted only after 3.85 s, well after the count-up has ended.
			if (revealTimer >= 3850) {
				if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || confirmTapped()) {
					endScreen(0);
					if (returnTarget != -1) {
						returnToCaller(0);
					} else {
						changeScreen(0, 8);
						// The reward is tried only in word mode when the value from
						// GameCanvas.divide(correctCount, 10) times 100 exceeds 20224; any
						// exception from unlockReward is ignored.
						if (GameCanvas.divide(correctCount, 10) * 100 > 20224 && wordMode) {
							try {
								unlockReward(1);
							} catch (Exception e) {}
						}
					}
					quizState = 6;
					inputDelay = 0;
					stateTime = 0;
					delta = 0;
				}
			} else if (revealTimer >= 400) {
				// count the score up one point per 200 ms
				if (answeredCount < correctCount) {
					// Each time revealTimer passes 600 it drops back to 400 and the score rises by
					// one; e.g. 3 correct answers take about 600 ms.
					if (revealTimer - 400 > 200) {
						revealTimer = 400;
						answeredCount++;
					}
				} else if (revealTimer - 400 < 200) {
					// Once the count-up is done, the timer jumps to 600 so the wait for 3850 runs
					// on from there.
					revealTimer = 600;
				}
			} else if (inputDelay >= 500) {
				inputDelay = 500 - delta;
			} else {
				// revealTimer is held at zero until the 500 ms input delay has passed.
				revealTimer = -delta;
			}
			elapsedTime -= delta;
		} else if (quizState == 6) {
			elapsedTime -= delta;
			// Setting finalScore on every frame of state 6 keeps it equal to correctCount.
			finalScore = correctCount;
		}
		// Timers zeroed or frozen above cancel out here, and every other timer advances by the
		// frame time.
		stateTime += delta;
		elapsedTime += delta;
		inputDelay += delta;
		hintTimer += delta;
		revealTimer += delta;
		// The shared timers always get the raw frame time, even on frames where delta was set to
		// 0.
		GameCanvas.updateTimers(GameCanvas.frameTime);
		if (widgets[34] != null) {
			widgets[34].update(delta);
		}
	}

	// Counts the questions that have a chosen answer.
	private static void countAnswered()
	{
		// The chosen flag is 0x800000 on any of the four answer slots, so a question counts once
		// whatever answer it has.
		answeredCount = 0;
		for (int n = 0; n < 10; n++) {
			if ((questions[n][4] & 0x800000) != 0 || (questions[n][5] & 0x800000) != 0 || (questions[n][6] & 0x800000) != 0
					|| (questions[n][7] & 0x800000) != 0) {
				answeredCount++;
			}
		}
	}

	// Draws the current question and its answers; returns the y of the cursor row,
	// with the y of the correct row in the upper 16 bits.
	private static int drawQuestion()
	{
		// The heading is 1-based, so questionIndex 0 is drawn as "1)".
		questionText = new StringBuffer().append(questionIndex + 1).append(")").toString();
		drawText(3, 0, questionText, 210, 85, 10);
		if (wordMode) {
			// Word questions use the first text of the word's five-id block, wrapped to a width of
			// 203.
			questionText = wrapText(sprites[2], GameCanvas.getText(1295 + 5 * questions[questionIndex][1]), 203);
			drawText(2, 0, questionText, 336, 85, 3);
		} else {
			questionText = "";
			// The four terms are joined with spaces and "= " goes before the result, so question
			// [7, 0, 5, 12 | 0x80000000] reads "7 x 5 = ??", where x is operatorSymbols[0], until
			// answerRevealed is set.
			for (int term = 0; term < 4; term++) {
				if (term == 3) {
					questionText = new StringBuffer().append(questionText).append("= ").toString();
				}
				if ((questions[questionIndex][term] & 0x80000000) != 0 && !answerRevealed) {
					questionText = new StringBuffer().append(questionText).append("??").toString();
				} else if (term == 1) {
					questionText = new StringBuffer().append(questionText).append(operatorSymbols[questions[questionIndex][term] & 0xfffff]).toString();
				} else {
					questionText = new StringBuffer().append(questionText).append(questions[questionIndex][term] & 0xfffff).toString();
				}
				if (term != 3) {
					questionText = new StringBuffer().append(questionText).append(" ").toString();
				}
			}
			drawText(33, 0, questionText, 326, 103, 3);
		}
		int rows = 0;
		for (int row = 0; row < 4; row++) {
			// The hover highlight shows only while answering, after the first input frame has
			// built answerBoxes.
			if (answerBoxes != null && isHovered(answerBoxes[row]) && quizState == 2) {
				sprites[36].drawFrame(GameCanvas.graphics, 43, 336, 143 + row * 40, 0, 0, 0);
			}
			if (wordMode) {
				answerText = new StringBuffer().append("").append(GameCanvas.getText(questions[questionIndex][row + 4] & 0xfffff)).toString();
			} else {
				answerText = new StringBuffer().append("").append(questions[questionIndex][row + 4] & 0xfffff).toString();
			}
			// The chosen answer uses frame 10 and text style 1, and the others use frame 11 and
			// style 0.
			if ((questions[questionIndex][row + 4] & 0x800000) != 0) {
				sprites[9].drawFrame(GameCanvas.graphics, 10, 326, 143 + row * 40, 0, 0, 0);
				drawText(3, 1, answerText, 336, 143 + row * 40, 6);
			} else {
				sprites[9].drawFrame(GameCanvas.graphics, 11, 326, 143 + row * 40, 0, 0, 0);
				drawText(3, 0, answerText, 336, 143 + row * 40, 6);
			}
			if (row == cursor) {
				rows |= 143 + row * 40;
			}
			if ((questions[questionIndex][row + 4] & 0x8000000) != 0) {
				// Addition binds before the shift, so with cursor 1 and the correct slot at row 3
				// the result is 183 | (263 << 16).
				rows |= 143 + row * 40 << 16;
			}
		}
		return rows;
	}

	// Marks whether the chosen answer of the current question is the correct one.
	private static void checkAnswer()
	{
		// Only a slot carrying both the chosen and correct flags scores, so an unanswered question
		// counts as wrong.
		lastAnswerCorrect = false;
		for (int slot = 0; slot < 4; slot++) {
			if ((questions[questionIndex][slot + 4] & 0x800000) != 0 && (questions[questionIndex][slot + 4] & 0x8000000) != 0) {
				lastAnswerCorrect = true;
				// Every call on a correctly answered question adds one more point, so callers must
				// grade each question only once.
				correctCount++;
				return;
			}
		}
	}
}
