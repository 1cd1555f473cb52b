/*
 * Paints one frame of a MIDP game whose state is held entirely in static fields. paintScreen first
 * uses up any pending skipped frames and resets the clip to the full screen. It then switches on
 * screenState to draw one screen: main play with a clock, speech scenes, the stage intro card, the
 * timed bonus game, dialogs, battle, board, map, puzzle, or credits and ending. After that it
 * always adds overlays, soft keys, flash, fade and blackout on top. Painting is not read-only: it
 * clamps stageIntroTimer, toggles flashOn, latches ratingSoundPlayed, rebuilds hitCountText, sets
 * score in the puzzle result, and writes layer attributes and widget positions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all instances share the same game state, and paintScreen reads it
 * without synchronisation.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
	/**
	 * paintScreen compares this only against 12; in that mode screen 21 leaves out its score,
	 * level and time header.
	 */
	public static int			gameMode;
	private static boolean		settingFlag;
	/** Frame counter used for the sprite animations. */
	public static int			frameCounter;
	private static int[][]		levelTable;
	/** Position and layout of each hint message (x, y, flags and width). */
	private static int[][]		hintLayouts;
	private static int[][]		stageTable;
	private static String[]		textTable;
	private static int[][]		mapTable;
	/** The y position of the scrolling credits. */
	private static int			creditsScrollY;
	private static boolean		inputFlag;
	private static boolean		releaseFlag;
	private static byte[]		dataBuffer;
	private static byte[]		tileBuffer;
	private static int			activeIndex;
	private static boolean		sceneFlag;
	private static int[]		valueList;
	private static int[]		offsetList;
	private static int			cursorX;
	private static int			cursorY;
	private static int			cursorStep;
	private static Sprite		panelSprite;
	private static Sprite		iconSprite;
	private static Sprite		titleSprite;
	private static boolean		boardReady;
	private static int[]		scoreList;
	private static int			boardWidth;
	private static int			boardHeight;
	private static int			boardOffset;
	private static int[]		pointsX;
	private static int[]		pointsY;
	private static int[]		pathX;
	private static int[]		pathY;
	private static int			mapX;
	private static int			mapY;
	private static int			mapScroll;
	private static Image		bufferImage;
	private static Widget[]		widgets;
	private static boolean		loadingShown;
	private static short[]		textOffsets;
	private static short[]		textLengths;
	private static byte[]		levelBytes;
	private static byte[]		mapBytes;
	private static String		statusText;
	private static byte[]		saveBytes;
	private static int			score;
	/** The phase of the timed bonus screen. */
	private static int			bonusPhase;
	/** The elapsed milliseconds of the timed bonus screen. */
	private static int			bonusElapsed;
	/**
	 * Milliseconds used for the bonus screen's opening fade; for the first 500 it drives layer
	 * 10's alpha and the first portrait frame.
	 */
	private static int			bonusFadeTimer;
	/**
	 * Milliseconds into the bonus results tally; rows appear at 750, 1650, 2150 and 2650, and the
	 * continue prompt at 3850.
	 */
	private static int			resultTimer;
	private static int			choiceIndex;
	/**
	 * Bonus judging state: -1 shows message 1489, 0 draws the portrait under the judgement marks,
	 * and a positive value draws it above them and adds frame 8.
	 */
	private static int			hitState;
	/**
	 * Hits scored in the bonus game out of 10; each one is worth 1000 points and also scales the
	 * time bonus.
	 */
	private static int			hitCount;
	/**
	 * Sum used for the bonus rating; it is divided by 10 before being compared with the rating
	 * thresholds.
	 */
	private static int			ratingTotal;
	private static int			bonusMessageId;
	/**
	 * Selected row of the bonus aiming panel (0 to 2); a negative value leaves the dirty bits of
	 * phase 2 untouched on the first check.
	 */
	private static int			arrowIndex;
	private static String		hitCountText;
	private static boolean		judgeShown;
	private static boolean		judgeSuccess;
	public static int			dialogType;
	/**
	 * Screen 21 shows the prompts of dialog type 2 only while this is zero or more.
	 */
	private static int			dialogTimer;
	private static int			timeValue;
	private static int			levelNumber;
	/**
	 * Chooses which of the two yes/no rows on screen 21 is highlighted and where the marker bars
	 * sit.
	 */
	private static boolean		yesSelected;
	public static int			subState;
	private static int			elapsedTime;
	public static boolean		aiming;
	private static boolean		projectileActive;
	private static int			turnState;
	private static boolean		opponentTurn;
	private static int			shotCount;
	private static int			roundCount;
	private static int			flashTicks;
	/**
	 * projectileY, projectileX and targetY place the battle projectile; the gap between targetY
	 * and projectileY sets the shadow scale.
	 */
	private static int			projectileY;
	static Actor				opponent;
	private static int			projectileX;
	private static int			targetY;
	/**
	 * Board countdown in milliseconds, shown as two whole-second digits.
	 */
	private static int			countdownMillis;
	private static boolean		showOverlay;
	private static Widget		cursorWidget;
	private static int			hintTimer;
	private static boolean		hintVisible;
	private static int			hintIndex;
	public static final int[]	colorTable;
	private static int			puzzleState;
	private static int			puzzleElapsed;
	/**
	 * Puzzle grid size in cells per side; the 186-pixel grid is divided by it, so it must be
	 * positive.
	 */
	private static int			gridCells;
	private static int			puzzleMessageId;
	/**
	 * Puzzle cursor as column at index 0 and row at index 1.
	 */
	private static int[]		cursorCell;
	/**
	 * Drives the pulsing cursor colour; its distance from 255 becomes the red and blue level.
	 */
	private static int			pulseValue;
	private static boolean		puzzleSolved;
	private static Node[]		nodes;
	static Actor				player;
	private static int			introStep;
	private static Image		backgroundImage;
	private static Actor		dialogActor;
	private static int			numberFormat;
	/** Frames left to skip before painting again. */
	private static int			skipFrames;
	/**
	 * Latch that stops the rating sound from replaying on every frame of the results tally;
	 * paintScreen sets it but never clears it.
	 */
	private static boolean		ratingSoundPlayed;
	private static boolean		paused;
	public static boolean		sceneHidden;
	public static boolean		showHitBox;
	public static Sprite[]		sprites;
	private static boolean		creditsDone;
	private static String		creditsText;
	private static short[]		creditsLayout;
	public static boolean		timerVisible;
	/**
	 * Main play clock in milliseconds; one second is taken off before it is shown.
	 */
	private static int			timerMillis;
	/** The screen state. */
	public static int			screenState;
	/**
	 * paintScreen clamps this to 2000, so the stage-intro prompt shows only on frames where
	 * something has pushed it past 2000 since the last paint.
	 */
	private static int			stageIntroTimer;
	private static int			endingStep;
	private static int			endingScrollX;
	public static int			flashCount;
	/**
	 * Toggled by paintScreen on each frame while flashCount is positive, so the white fill lands
	 * on every other frame.
	 */
	public static boolean		flashOn;
	public static int[]			statValues;
	private static boolean		showDialog;
	/**
	 * When set, the screen is filled last with colour 0, hiding even the soft keys and overlays.
	 */
	private static boolean		blackout;
	private static int[]		arrowData;
	private static int			arrowFrame;
	private static int			arrowOffset;
	private static boolean		arrowVisible;
	/**
	 * While positive, drawFlash runs after the soft keys on every screen.
	 */
	public static int			fadeTicks;
	/**
	 * Needs room for at least 500 entries, because the ending copies that many glyph widths into
	 * it.
	 */
	private static short[]		glyphBackup;

	/** Canvas graphics used for drawing. */
	public static Graphics		screenGraphics	= null;

	/**
	 * These defaults are used for centring and full-screen fills, but many positions below are
	 * fixed numbers, so changing the size moves only the items computed from these values.
	 */
	static int					screenWidth		= 240;
	static int					screenHeight	= 320;

	private static MIDlet		midlet;
	/** Dirty flags (0 for already buffered, non zero for dirty and need repaint). */
	static int					dirtyFlags;
	/**
	 * Indexed by layer id; paintScreen writes entry 1 right after beginLayer, giving an alpha of 0
	 * to 255 for layer 10 and a value based at 100 for layer 11.
	 */
	static int[][]				layerAttributes;

	/**
	 * Paints the current screen state.
	 */
	private static void paintScreen() {
		// A skipped call uses up one count and draws nothing at all, not even the overlays or
		// blackout; for example, skipFrames 2 skips this call and the next one, and the third call
		// paints.
		if (skipFrames > 0) {
			skipFrames--;
			return;
		}
		// The clip is reset to the full screen before any state draws; case 5 resets it again
		// after Actor.drawAll, before it draws its effect sprite.
		setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
		// digit frames: 92 is zero, 83 to 91 are one to nine
		switch (screenState) {
			// Main play: the scene and popups are drawn only when not paused, but the clock and
			// arrow are drawn either way.
			case 0:
				Actor.drawAll();
				if (!paused) {
					if (!sceneHidden) {
						drawScene();
					}
					if (Actor.popupVisible || Actor.labelVisible) {
						Actor.drawPopups();
					}
				}
				if (timerVisible) {
					// One second is taken off and the result is clamped at zero; for example,
					// timerMillis 75999 gives 74 s, shown as 01:14, and 500 or any negative value
					// shows 00:00.
					int totalSeconds = Math.max(0, (timerMillis - 1000) / 1000);
					int minutes = totalSeconds / 60;
					int seconds = totalSeconds % 60;
					int minuteTens = minutes / 10;
					int minuteUnits = minutes % 10;
					int secondTens = seconds / 10;
					int secondUnits = seconds % 10;
					widgets[23].x = 200;
					widgets[23].y = 50;
					widgets[23].draw();
					// A nonzero digit d becomes frame d + 82, so 7 draws frame 89; frame 93 sits
					// between the minute and second pairs.
					sprites[9].drawFrame(screenGraphics, minuteTens == 0 ? 92 : minuteTens + 83 - 1, 200, 50, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, minuteUnits == 0 ? 92 : minuteUnits + 83 - 1, 207, 50, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, 93, 214, 52, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, secondTens == 0 ? 92 : secondTens + 83 - 1, 218, 50, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, secondUnits == 0 ? 92 : secondUnits + 83 - 1, 225, 50, 0, 0, 0);
				}
				// The marker's x position follows arrowOffset, while frame arrowFrame is drawn at
				// the origin.
				if (arrowVisible && arrowData != null) {
					sprites[18].drawFrame(screenGraphics, arrowFrame, 0, 0, 0, 0, 0);
					sprites[18].drawFrame(screenGraphics, 3, 25 + arrowOffset, 74, 0, 0, 0);
				}
				break;
			// Speech scene: dialogActor is used without a null check, so it must be set before
			// entering states 1 and 2, and the scene layer is left out when introStep is 2.
			case 1:
				Actor.drawAll();
				if (introStep != 2) {
					drawScene();
				}
				drawSpeech(dialogActor.speechId, dialogActor.speechX, dialogActor.speechY, dialogActor.speechWidth,
						dialogActor.speechAnchor());
				break;
			case 2:
				Actor.drawAll();
				if (showDialog) {
					drawSpeech(dialogActor.speechId, dialogActor.speechX, dialogActor.speechY, dialogActor.speechWidth,
							dialogActor.speechAnchor());
				}
				break;
			case 3:
				Actor.drawAll();
				break;
			case 5:
				Actor.drawAll();
				setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
				Actor.effectSprites[2].setFrame(2);
				Actor.effectSprites[2].drawFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
				break;
			case 6:
				Actor.drawAll();
				break;
			case 7:
				Actor.drawAll();
				// The fill colour has to be set before fillAlphaRect so the cover lies over the
				// actors but under the loading screen.
				setFillColor(-2144325584);
				fillAlphaRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				drawLoadingScreen();
				break;
			case 8:
				Actor.drawAll();
				// Passes -1 when Actor.points has reached Actor.requiredPoints (equal counts as
				// reached), otherwise 960.
				showResult(Actor.points >= Actor.requiredPoints ? -1 : 960, 1);
				break;
			// Stage intro, driven by widgets[18].state: states 0 and 2 draw the scene under the
			// widget, and state 1 draws the widget alone with the title card.
			case 9: {
				if (widgets[18].state == 0) {
					Actor.drawAll();
					widgets[18].draw();
					dirtyFlags &= ~0x1de0;
					break;
				}
				if (widgets[18].state == 1) {
					widgets[18].draw();
					// The palette is chosen from the player's colorScheme and appearance[1] before
					// the frame is set, so the preview matches the player's colours.
					widgets[19].sprite.setPalette(Actor.paletteFor(player.colorScheme, player.appearance[1]));
					widgets[19].sprite.setFrame(player.appearance[1]);
					widgets[19].x = screenWidth >> 1;
					widgets[19].y = 190;
					widgets[19].draw();
					drawString(3, 1, getText(170).toUpperCase(), screenWidth >> 1, 90, 3);
					sprites[3].setText(getText(170).toUpperCase(), null);
					// Sprite.textWidth is read right after setText with the same upper-cased
					// heading, so a heading 80 pixels wide puts the two frame-74 marks 52 pixels
					// either side of centre.
					int arrowDistance = (Sprite.textWidth >> 1) + 12;
					sprites[9].drawFrame(screenGraphics, 74, (screenWidth >> 1) - arrowDistance, 90, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, 74, (screenWidth >> 1) + arrowDistance, 90, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, 55, 120, 166, 0, 0, 0);
					sprites[9].drawFrame(screenGraphics, 55, 120, 146, 3, 0, 0);
					// The level is shown counting from one, and its name is text 1684 plus the
					// level, one entry per level.
					drawString(2, 4, new StringBuffer().append(getText(169)).append(" ").append(Actor.level + 1).toString(),
							screenWidth >> 1, 220, 3);
					drawString(2, 4, formatText(getText(1684 + Actor.level)), screenWidth >> 1,
							220 + sprites[2].getFontHeight() + sprites[2].getLineGap(), 3);
					if (stageIntroTimer > 2000) {
						stageIntroTimer = 2000;
						// Bit 8 of the clock switches every 256 ms, so this prompt and the others
						// tested the same way blink on and off every 256 ms.
						if ((System.currentTimeMillis() & 0x100L) != 0L) {
							drawString(3, 0, getText(38).toUpperCase(), screenWidth >> 1, screenHeight, 33);
						}
					}
					break;
				}
				if (widgets[18].state == 2) {
					Actor.drawAll();
					widgets[18].draw();
					dirtyFlags &= ~0x1de0;
				}
				break;
			}
			// Timed bonus game: a 60-second budget, a fade-in, and then one drawing branch for
			// each bonusPhase; phase 0 draws only the backdrop and clock.
			case 20:
			case 26: {
				sprites[32].drawFrame(screenGraphics, 12, 0, 0, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 13, 0, 0, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 14, 0, 0, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, 150, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 10, 18, 41, 0, 0, 0);
				// Whole seconds left, times 1000; for example, bonusElapsed 12345 gives 48000,
				// shown as 0:48, and 55000 gives 5000, padded to 0:05.
				int remaining = (60 - bonusElapsed / 1000) * 1000;
				int minutes = remaining / 60000;
				int seconds = (remaining - minutes * 60000) / 1000;
				String timeText;
				if (seconds < 10) {
					timeText = new String(new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString());
				} else {
					timeText = new String(new StringBuffer().append(minutes).append(":").append(seconds).toString());
				}
				drawString(3, 0, timeText, 26, 42, 3);
				drawString(3, 0, getText(178), 216, 51, 10);
				// Only during the first 500 ms is layer 10's alpha set, from bonusFadeTimer over
				// 500 scaled to 255, so it rises as the timer grows.
				if (bonusFadeTimer < 500) {
					int alpha = fromFixed(fixedDiv(bonusFadeTimer, 500) * 255);
					beginLayer(10, false);
					layerAttributes[10][1] = alpha;
				}
				if (bonusPhase != 0) {
					if (bonusPhase == 1) {
						// The instruction prompt blinks only for message ids up to 1485 and never
						// while paused.
						if (bonusMessageId <= 1485 && (System.currentTimeMillis() & 0x100L) != 0L && !paused) {
							drawString(3, 0, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 38, 3);
						}
						dirtyFlags &= ~0x1de0;
						showMessage(bonusMessageId, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
					} else if (bonusPhase == 2) {
						// readMeter packs two positions: the low byte places widgets[31] here, and
						// phase 4 places its miss mark with the bits above it.
						int meter = readMeter();
						if (arrowIndex >= 0) {
							dirtyFlags &= ~0x1de0;
						}
						sprites[32].drawFrame(screenGraphics, 6, 94, 269, 0, 0, 0);
						drawString(2, arrowIndex == 0 ? 3 : 0, getText(177), 94, 253, 6);
						drawString(2, arrowIndex == 1 ? 3 : 0, getText(176), 94, 269, 6);
						drawString(2, arrowIndex == 2 ? 3 : 0, getText(175), 94, 285, 6);
						// The selected row also picks its digit badges: row 0 shows 2 and 8, row 1
						// shows 5, and row 2 shows 4 and 6.
						if (arrowIndex == 0) {
							sprites[32].drawFrame(screenGraphics, 7, 65, 250, 0, 0, 0);
							sprites[32].drawFrame(screenGraphics, 7, 65, 288, 0, 0, 0);
							drawString(2, 0, "2", 65, 250, 3);
							drawString(2, 0, "8", 65, 288, 3);
						} else if (arrowIndex == 1) {
							sprites[32].drawFrame(screenGraphics, 7, 65, 269, 0, 0, 0);
							drawString(2, 0, "5", 65, 269, 3);
						} else if (arrowIndex == 2) {
							sprites[32].drawFrame(screenGraphics, 7, 48, 269, 0, 0, 0);
							sprites[32].drawFrame(screenGraphics, 7, 82, 269, 0, 0, 0);
							drawString(2, 0, "4", 48, 269, 3);
							drawString(2, 0, "6", 82, 269, 3);
						}
						dirtyFlags &= ~0x1de0;
						// The message is shown again during the inclusive window from 50000 to
						// 53000 ms elapsed.
						if (bonusElapsed >= 50000 && bonusElapsed <= 53000) {
							showMessage(bonusMessageId, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
						}
						widgets[31].x = 130;
						widgets[31].y = meter & 0xff;
						widgets[31].draw();
						if (hitState > 0) {
							sprites[32].drawFrame(screenGraphics, 8, 23, 235, 0, 0, 0);
						}
						sprites[32].drawFrame(screenGraphics, 9, 216, 235, 0, 0, 0);
					} else if (bonusPhase == 3) {
						drawString(3, choiceIndex == 0 ? 1 : 0, getText(174).toUpperCase(), 120, 143, 3);
						drawString(3, choiceIndex == 1 ? 1 : 0, getText(173).toUpperCase(), 120, 163, 3);
						dirtyFlags &= ~0x1de0;
						if (bonusElapsed >= 50000 && bonusElapsed <= 53000) {
							showMessage(bonusMessageId, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
						}
						sprites[32].drawFrame(screenGraphics, 8, 23, 235, 0, 0, 0);
					} else if (bonusPhase == 4) {
						// The meter is read only when hitState is zero or more, so after a -1
						// result the miss mark would fall back to y 0.
						int meter = 0;
						if (hitState >= 0) {
							meter = readMeter();
						}
						// The order of tests matters: during the fade with no hit, frame 0 wins
						// over any judgement; otherwise success gives 5, failure gives 2, and no
						// judgement keeps 4.
						int portraitFrame = 4;
						if (bonusFadeTimer < 500 && hitState <= 0) {
							portraitFrame = 0;
						} else if (judgeShown && judgeSuccess) {
							portraitFrame = 5;
						} else if (judgeShown && !judgeSuccess) {
							portraitFrame = 2;
						}
						// Actor.side picks portraits[7] or portraits[0] with transform 1; at
						// hitState 0 it is drawn before the marks, and for a positive hitState it
						// is drawn after them further down.
						if (Actor.side == 0 && hitState == 0) {
							Actor.portraits[7].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 0, 0, 0);
						} else if (Actor.side == 1 && hitState == 0) {
							Actor.portraits[0].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 1, 0, 0);
						}
						dirtyFlags &= ~0x1de0;
						if (hitState == -1) {
							showMessage(1489, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
						} else if (judgeShown) {
							sprites[9].drawFrame(screenGraphics, judgeSuccess ? 151 : 152, 52, 95, 0, 0, 0);
							if (!judgeSuccess) {
								sprites[9].drawFrame(screenGraphics, 76, 130, meter >> 8, 0, 0, 0);
							}
						}
						if (Actor.side == 0 && hitState > 0) {
							Actor.portraits[7].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 0, 0, 0);
						} else if (Actor.side == 1 && hitState > 0) {
							Actor.portraits[0].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 1, 0, 0);
						}
					} else if (bonusPhase == 5) {
						// Between 750 and 1150 ms the rating text shrinks: scale falls from 300 to
						// 0, so the layer value goes from 400 to 100; at 950 ms it is 150, giving
						// 250.
						int scale = 0;
						if (resultTimer >= 750 && resultTimer <= 1150) {
							scale = fromFixed(fixedDiv(1150 - resultTimer, 400) * 300);
							beginLayer(11, false);
							layerAttributes[11][1] = scale + 100;
						}
						// The thresholds are 89, 79, 69, 59 and 49 times 256, giving rating
						// indexes 0 to 5; the index picks text 1725 plus the index and a portrait
						// frame.
						int rating = fixedDiv(ratingTotal, 10) * 100;
						int ratingIndex;
						int portraitFrame;
						if (rating > 22784) {
							ratingIndex = 0;
							portraitFrame = 5;
						} else if (rating > 20224) {
							ratingIndex = 1;
							portraitFrame = 1;
						} else if (rating > 17664) {
							ratingIndex = 2;
							portraitFrame = 0;
						} else if (rating > 15104) {
							ratingIndex = 3;
							portraitFrame = 2;
						} else if (rating > 12544) {
							ratingIndex = 4;
							portraitFrame = 2;
						} else {
							ratingIndex = 5;
							portraitFrame = 3;
						}
						if (resultTimer >= 750) {
							sprites[32].drawFrame(screenGraphics, 5, 195, 119, 0, 0, 0);
							endLayer(11, false);
							sprites[3].drawScaledText(screenGraphics, getText(ratingIndex + 1725), 195, 119, 3, scale + 100);
							// Indexes 0 and 1 play sound 5 and the rest play sound 4, exactly once
							// per latch.
							if (!ratingSoundPlayed) {
								ratingSoundPlayed = true;
								if (ratingIndex > 1) {
									playSound(4, false);
								} else {
									playSound(5, false);
								}
							}
						} else {
							endLayer(11, false);
						}
						drawString(3, 0, getText(172).toUpperCase(), 58, 87, 6);
						// Rebuilt on every frame, for example as "7/10".
						hitCountText = new StringBuffer().append(hitCount).append("/").append(10).toString();
						drawString(3, 0, hitCountText, 210, 87, 10);
						dirtyFlags &= ~0x1de0;
						if (resultTimer >= 750) {
							drawString(3, 0, getText(1718).toUpperCase(), 58, 119, 6);
						}
						if (resultTimer >= 1650) {
							drawString(3, 0, getText(181).toUpperCase(), 58, 151, 6);
							drawString(3, 0, formatNumber(hitCount * 1000, numberFormat), 210, 151, 10);
						}
						// Dividing by 10 first keeps the product small; remaining 30000 with 7
						// hits gives 3000 * 70 / 100 = 2100, for a total of 7000 + 2100 = 9100.
						int timeBonus = remaining / 10 * (10 * hitCount) / 100;
						if (resultTimer >= 2150) {
							drawString(3, 0, getText(1719).toUpperCase(), 58, 183, 6);
							drawString(3, 0, formatNumber(timeBonus, numberFormat), 210, 183, 10);
						}
						if (resultTimer >= 2650) {
							drawString(3, 0, getText(1720).toUpperCase(), 78, 215, 6);
							String totalText = formatNumber(hitCount * 1000 + timeBonus, numberFormat);
							// A total longer than five characters moves from x 210 to 217.
							if (totalText.length() > 5) {
								drawString(3, 0, totalText, 217, 215, 10);
							} else {
								drawString(3, 0, totalText, 210, 215, 10);
							}
						}
						if (Actor.side == 0) {
							Actor.portraits[7].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 0, 0, 0);
						} else if (Actor.side == 1) {
							Actor.portraits[0].drawFrame(screenGraphics, portraitFrame, 0, screenHeight, 1, 0, 0);
						}
						if (resultTimer >= 3850 && (System.currentTimeMillis() & 0x100L) != 0L && !paused) {
							drawString(3, 0, getText(38).toUpperCase(), screenWidth >> 1, 300, 3);
						}
					}
				}
				dirtyFlags &= ~0x1de0;
				break;
			}
			// Dialog screen: types 0, 1, 3 and 4 add nothing to the backdrop and layer 4, type 2
			// shows a message with prompts, and type 5 shows a yes/no choice.
			case 21: {
				screenGraphics.setColor(1051441);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				Actor.drawLayer(4);
				if (dialogType != 0 && dialogType != 1) {
					if (dialogType == 2) {
						drawString(2, 4, getText(179), screenWidth >> 1, screenHeight >> 1, 3);
						if (dialogTimer >= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !paused) {
							drawString(2, 4, getText(182), screenWidth >> 1, screenHeight - (screenHeight >> 2), 3);
						}
						if (dialogTimer >= 0 && !paused) {
							drawString(2, 4, getText(210), screenWidth >> 1, 80, 3);
							drawString(2, 4, getText(211), screenWidth >> 1, 100, 3);
						}
					} else if (dialogType != 3 && dialogType != 4 && dialogType == 5) {
						drawString(2, 4, getText(40), screenWidth >> 1, screenHeight >> 1, 3);
						if (!paused) {
							drawString(2, 4, getText(98), screenWidth >> 1, 220, 3);
							drawString(2, yesSelected ? 4 : 3, getText(6), screenWidth >> 1, 235, 3);
							drawString(2, yesSelected ? 3 : 4, getText(7), screenWidth >> 1, 250, 3);
							screenGraphics.setColor(2180276);
							// The marker bars move 15 pixels down, from y 233 to 248, when the
							// second row is selected.
							fillRect(screenGraphics, 62, 233 + (yesSelected ? 0 : 15), 40, 4);
							fillRect(screenGraphics, 138, 233 + (yesSelected ? 0 : 15), 40, 4);
							screenGraphics.setColor(13421772);
							fillRect(screenGraphics, 98, 233 + (yesSelected ? 0 : 15), 4, 4);
							fillRect(screenGraphics, 138, 233 + (yesSelected ? 0 : 15), 4, 4);
						}
					}
				}
				if (gameMode != 12) {
					measureText(sprites[2], getText(181));
					// The label is right-aligned just after its measured width, so measureText has
					// to run first to set Sprite.textWidth.
					drawString(2, 4, getText(181), 10 + Sprite.textWidth, 5, 24);
					drawString(2, 4, formatNumber(score, numberFormat), 10 + Sprite.textWidth,
							5 + sprites[2].getLineGap() + sprites[2].getFontHeight(), 24);
					measureText(sprites[2], getText(1708));
					drawString(2, 4, getText(1708), screenWidth - 10 - Sprite.textWidth, 5, 20);
					// The level number is shown counting from one, 28 pixels to the right of where
					// its label starts.
					drawString(2, 4, new StringBuffer().append("").append(levelNumber + 1).toString(),
							screenWidth - 10 - Sprite.textWidth + 28, 5 + sprites[2].getLineGap() + sprites[2].getFontHeight(), 20);
					drawString(2, 4, new StringBuffer().append(getText(180)).append(fromFixed(timeValue)).toString(), 10,
							screenHeight - 5, 36);
				}
				dirtyFlags &= ~0x1de0;
				break;
			}
			// Battle screen: actors first, then the HUD for the current subState, and then the
			// shot, round and time counters, which are drawn in every subState.
			case 22: {
				Actor.drawAll();
				switch (subState) {
					case 2:
						drawBattleHud();
						break;
					case 3:
						if (aiming) {
							drawAimGuide();
						}
						drawBattleHud();
						break;
					case 4: {
						boolean opponentDrawn = false;
						// The opponent is drawn early, under the projectile, when the layers and
						// turn call for it, for example turnState 0 with player.layer 3 above
						// opponent.layer 2; otherwise it is drawn after the projectile.
						if ((turnState != 1 && turnState != 98 || player.layer <= opponent.layer || opponentTurn)
								&& (turnState != 1 || player.layer >= opponent.layer || !opponentTurn)
								&& (turnState != 0 && turnState != 99 || player.layer <= opponent.layer)
								&& (turnState != 2 || player.layer <= opponent.layer || opponentTurn)) {
							// On the opponent's turn with turnState 2, drawOpponentShot runs
							// before the projectile, and drawShotEffect runs after it in place of
							// the opponent.
							if (turnState == 2 && opponentTurn) {
								drawOpponentShot();
							}
						} else {
							opponent.widget.x = opponent.x;
							opponent.widget.y = opponent.y;
							opponent.widget.draw();
							opponentDrawn = true;
						}
						if (projectileActive) {
							// The shadow grows by 70 for every 200 pixels of height; targetY 250
							// with projectileY 150 gives 135, and animation 57 steps through three
							// frames every four counts, stopping at frame 0 while paused.
							int shadowScale = 100 + 70 * (targetY - projectileY) / 200;
							beginLayer(11, false);
							layerAttributes[11][1] = shadowScale;
							sprites[10].drawFrame(screenGraphics, 1, projectileX, projectileY, 0, 0, 0);
							endLayer(11, false);
							player.widget.sprite.drawAnimation(screenGraphics, 57, !paused ? (frameCounter >> 2) % 3 : 0,
									projectileX, targetY, 0, 0, 0);
						}
						if (turnState == 2 && opponentTurn) {
							drawShotEffect();
						} else if (!opponentDrawn) {
							opponent.widget.x = opponent.x;
							opponent.widget.y = opponent.y;
							opponent.widget.draw();
						}
						if (player.layer > opponent.layer) {
							player.draw();
						}
						// Actor.bounds is shared scratch, filled from frame 175 at the projectile
						// and converted to screen space, then widened by 15 at indexes 0, 2 and 3
						// before actor 10012 draws.
						if (showHitBox && player.layer > opponent.layer) {
							player.widget.sprite.getFrameBounds(Actor.bounds, 175, projectileX, targetY, 0);
							Actor.toScreen(Actor.bounds);
							Actor.bounds[0] -= 15;
							Actor.bounds[2] += 15;
							Actor.bounds[3] += 15;
							Actor.findById(10012).draw();
						}
						drawBattleHud();
						break;
					}
					case 5:
						drawBattleHud();
						break;
					case 6:
						sprites[9].drawFrame(screenGraphics, 22, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
						// The summary always shows 45 as the second figure, whatever the shot
						// count.
						drawString(2, 0, new StringBuffer().append(getText(184)).append(" ").append(shotCount).append(" ")
								.append(getText(185)).append(" ").append(45).toString(), 120, 229, 17);
						if (!paused) {
							sprites[9].drawFrame(screenGraphics, (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41,
									(screenWidth >> 1) + 85, (screenHeight >> 1) + 120, 0, 0, 0);
						}
						break;
					default:
						break;
				}
				Actor.icons[8].drawFrame(screenGraphics, 17, 200, 80, 0, 0, 0);
				// The shot count always uses two digit frames; the round tens digit is drawn only
				// when it is nonzero, followed by frame 170 and the digit frames for 1 and 5.
				int shotTens = shotCount / 10;
				int shotUnits = shotCount % 10;
				sprites[9].drawFrame(screenGraphics, shotTens == 0 ? 92 : shotTens + 83 - 1, 210, 84, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, shotUnits == 0 ? 92 : shotUnits + 83 - 1, 218, 84, 0, 0, 0);
				int roundTens = roundCount / 10;
				int roundUnits = roundCount % 10;
				if (roundTens != 0) {
					sprites[9].drawFrame(screenGraphics, roundTens == 0 ? 92 : roundTens + 83 - 1, 171, 84, 0, 0, 0);
				}
				sprites[9].drawFrame(screenGraphics, roundUnits == 0 ? 92 : roundUnits + 83 - 1, 175, 84, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, 170, 182, 84, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, 83, 187, 84, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, 87, 192, 84, 0, 0, 0);
				// Minutes get one digit frame; for example, 83500 ms is 83 s, shown as 1:23.
				int totalSeconds = elapsedTime / 1000;
				int minutes = totalSeconds / 60;
				int secondTens = totalSeconds % 60 / 10;
				int secondUnits = totalSeconds % 10;
				sprites[9].drawFrame(screenGraphics, minutes == 0 ? 92 : minutes + 83 - 1, 186, 62, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, 93, 194, 63, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, secondTens == 0 ? 92 : secondTens + 83 - 1, 199, 62, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, secondUnits == 0 ? 92 : secondUnits + 83 - 1, 207, 62, 0, 0, 0);
				if (flashTicks > 0) {
					drawFlash();
				}
				break;
			}
			// Board screen: board, layer 4, widgets[34], pieces and cursor are drawn in that
			// order, then the countdown, the cursor widget until it finishes, the hints and the
			// overlay.
			case 23: {
				Actor.drawAll();
				drawBoard();
				Actor.drawLayer(4);
				widgets[34].draw();
				drawPieces();
				drawCursor();
				sprites[34].drawFrame(screenGraphics, 38, 0, 230, 0, 0, 0);
				int seconds = countdownMillis / 1000;
				int tens = seconds / 10;
				int units = seconds % 10;
				sprites[9].drawFrame(screenGraphics, 93, 19, 238, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, tens == 0 ? 92 : tens + 83 - 1, 24, 237, 0, 0, 0);
				sprites[9].drawFrame(screenGraphics, units == 0 ? 92 : units + 83 - 1, 32, 237, 0, 0, 0);
				if (!cursorWidget.isFinished()) {
					cursorWidget.draw();
				}
				if (hintVisible) {
					// A hintLayouts row gives x, y, two flags that count as true when equal to 1,
					// and a width, for text 961 plus hintIndex.
					showHint(961 + hintIndex, hintLayouts[hintIndex][0], hintLayouts[hintIndex][1],
							hintLayouts[hintIndex][2] == 1, hintLayouts[hintIndex][3] == 1, hintLayouts[hintIndex][4]);
					if (hintTimer > 1000 && (System.currentTimeMillis() & 0x100L) != 0L) {
						// The prompt sits at y 65, except for hints 2 and 3, where it goes 110
						// pixels above the bottom (210 at the default height).
						int promptY = hintIndex != 2 && hintIndex != 3 ? 65 : screenHeight - 110;
						drawString(3, 0, getText(38).toUpperCase(), screenWidth >> 1, promptY, 3);
					}
				}
				if (showOverlay) {
					drawOverlay();
				}
				break;
			}
			case 24:
				Actor.drawAll();
				drawMap();
				break;
			// Puzzle screen: same 60-second clock as the bonus game, but counted from
			// puzzleElapsed.
			case 25: {
				sprites[32].drawFrame(screenGraphics, 12, 0, 0, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 13, 0, 0, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 14, 0, 0, 0, 0, 0);
				sprites[32].drawFrame(screenGraphics, 10, 18, 41, 0, 0, 0);
				int remaining = (60 - puzzleElapsed / 1000) * 1000;
				int minutes = remaining / 60000;
				int seconds = (remaining - minutes * 60000) / 1000;
				String timeText;
				if (seconds < 10) {
					timeText = new String(new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString());
				} else {
					timeText = new String(new StringBuffer().append(minutes).append(":").append(seconds).toString());
				}
				drawString(3, 0, timeText, 26, 42, 3);
				drawPuzzleGrid();
				// The 186-pixel grid is centred horizontally at y 85; with 6 cells each cell is 31
				// pixels and the grid starts at x 27, so column 2 begins at x 89.
				int cellX = (screenWidth - 186 >> 1) + cursorCell[0] * (186 / gridCells);
				int cellY = 85 + cursorCell[1] * (186 / gridCells);
				int cellSize = 186 / gridCells;
				// The pulse is the distance of pulseValue from 255, placed in red and blue with
				// full green; pulseValue 200 gives 0x37ff37, and a second rectangle one pixel
				// outside thickens the outline.
				int pulse = pulseValue - 255 < 0 ? -(pulseValue - 255) : pulseValue - 255;
				screenGraphics.setColor(pulse << 16 | 0xff00 | pulse);
				drawRect(screenGraphics, cellX, cellY, cellSize, cellSize);
				int outerSize = cellSize + 2;
				drawRect(screenGraphics, cellX - 1, cellY - 1, outerSize, outerSize);
				drawPuzzleItems();
				switch (puzzleState) {
					case 1:
						// The prompt is not shown for message ids above 1495 or equal to 1487.
						if (puzzleMessageId <= 1495 && puzzleMessageId != 1487 && (System.currentTimeMillis() & 0x100L) != 0L
								&& !paused) {
							drawString(3, 0, getText(38).toUpperCase(), screenWidth >> 1, screenHeight - 38, 3);
						}
						dirtyFlags &= ~0x1de0;
						showMessage(puzzleMessageId, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
						break;
					case 2:
						dirtyFlags &= ~0x1de0;
						if (puzzleElapsed >= 50000 && puzzleElapsed <= 53000 && !puzzleSolved) {
							showMessage(puzzleMessageId, screenWidth - (screenWidth >> 2), 65, false, true, 120, true);
						}
						break;
					case 5: {
						sprites[9].drawFrame(screenGraphics, 22, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
						String resultText;
						if (puzzleSolved) {
							resultText = getText(1709);
						} else {
							resultText = getText(1710);
						}
						drawString(2, 0, resultText, 120, 229, 17);
						if (!paused) {
							sprites[9].drawFrame(screenGraphics, (System.currentTimeMillis() & 0x100L) != 0L ? 40 : 41,
									(screenWidth >> 1) + 85, (screenHeight >> 1) + 120, 0, 0, 0);
						}
						break;
					}
					case 6:
						// Painting this state writes score: 1 when solved, 0 otherwise.
						score = puzzleSolved ? 1 : 0;
						break;
					default:
						break;
				}
				dirtyFlags &= ~0x1de0;
				break;
			}
			// Credits: text scrolls by creditsScrollY until creditsDone, and then the ending scene
			// is drawn shifted by endingScrollX.
			case 27: {
				sprites[9].drawFrame(screenGraphics, 80, 0, 0, 0, 0, 0);
				if (!creditsDone) {
					sprites[2].setPalette(0);
					sprites[2].drawTextBlock(screenGraphics, creditsText, creditsLayout, screenWidth >> 1, creditsScrollY, 0, 999,
							17, -1);
					break;
				}
				sprites[9].drawFrame(screenGraphics, 257, endingScrollX, 0, 0, 0, 0);
				if (endingStep >= 1) {
					widgets[20].x = screenWidth >> 1;
					widgets[20].y = 285;
					widgets[20].draw();
					// The level label is drawn twice, with palettes 5 then 4, and only once
					// widgets[20] has finished.
					if (widgets[20].isFinished()) {
						drawString(2, 5, new StringBuffer().append(getText(207)).append(" ").append(Actor.level).toString(),
								screenWidth >> 1, 285, 3);
						drawString(2, 4, new StringBuffer().append(getText(207)).append(" ").append(Actor.level).toString(),
								screenWidth >> 1, 285, 3);
					}
				}
				sprites[2].setPalette(4);
				// The six lines step 40 pixels right and 25 down each, so they scroll as a
				// staircase with endingScrollX.
				sprites[2].drawText(screenGraphics, getText(1725), 31 + endingScrollX, 139, 40);
				sprites[2].drawText(screenGraphics, getText(1726), 71 + endingScrollX, 164, 40);
				sprites[2].drawText(screenGraphics, getText(1727), 111 + endingScrollX, 189, 40);
				sprites[2].drawText(screenGraphics, getText(1728), 150 + endingScrollX, 214, 40);
				sprites[2].drawText(screenGraphics, getText(1729), 190 + endingScrollX, 239, 40);
				sprites[2].drawText(screenGraphics, getText(1730), 230 + endingScrollX, 264, 40);
				player.widget.x = player.x;
				player.widget.y = player.y;
				player.widget.draw();
				if (endingStep >= 4) {
					// the glyph widths are saved before the wrapped text and restored after it
					try {
						// A failed copy is ignored so the wrapped text still draws; the restore
						// below undoes any changes wrapText makes.
						copyArray(Sprite.glyphWidths, 0, glyphBackup, 0, 500);
					} catch (Exception e) {}
					short[] lines = wrapText(sprites[3], getText(208).toUpperCase(), screenWidth, 103);
					sprites[3].setPalette(0);
					drawWrappedText(sprites[3], screenGraphics, getText(208).toUpperCase(), lines, screenWidth >> 1, 20, 0, 10,
							17, -1, false);
					try {
						copyArray(glyphBackup, 0, Sprite.glyphWidths, 0, 500);
					} catch (Exception e) {}
				}
				break;
			}
			default:
				break;
		}
		// These layers draw on every screen, in this order: overlays, soft keys, flash, fade,
		// widgets[22] on screen 0 only, and blackout last.
		drawOverlays();
		drawSoftKeys();
		// flashOn flips only while flashCount is positive, and the count drops only on filled
		// frames; with flashOn starting false, flashCount 3 fills on paints 1, 3 and 5.
		if (flashCount > 0 && (flashOn = !flashOn)) {
			screenGraphics.setColor(16777215);
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			flashCount--;
		}
		if (fadeTicks > 0) {
			drawFlash();
		}
		if (screenState == 0 && widgets[22].sprite != null) {
			widgets[22].draw();
		}
		if (blackout) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
		}
	}
}
