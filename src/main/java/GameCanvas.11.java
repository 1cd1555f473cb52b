/*
 * Keeps the whole game's state in static fields and changes screens through setState. setState
 * first releases what the outgoing screenState owns, then builds the incoming screen, and only
 * then stores the new state. startTransition queues a transition, and drawTransition draws it each
 * frame by scaling transitionTime (full span 1200) into a rotation amount or a fade alpha. One
 * dialogue panel is shared by several screens: setState(1) wraps and pages the text, handleInput
 * moves the panel through dialogueState 3, 2, 1 and 0 and turns pages on fire keys, and
 * updateTextScroll works out how much of the page is shown. positionWidget places widgets using
 * the frame offsets of that panel widget, widgets[4].
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lớp canvas chính của game, là trung tâm hệ thống game.
 */

public final class GameCanvas extends Canvas implements Runnable, GameListener {

	private static int frameDelay;
	public static int gameMode;
	private static boolean enabledFlag;
	private static boolean activeFlag;
	private static int[][] levelTable;
	private static int[][] layoutTable;
	private static int[] indexTable;
	private static String[] texts;
	private static int[][] dialogueAnimations;
	private static int[][] mapTable;
	private static int[][] waveSettings;
	private static int[][] pathTable;
	private static int autoKey;
	private static int autoKeyDelay;
	private static int footerY;
	private static int menuOffset;
	private static boolean paused;
	private static boolean suspended;
	private static byte[] resourceData;
	private static byte[] saveData;
	private static int loadProgress;
	private static Sprite mainSprite;
	private static Sprite cornerSprite;
	private static int[] keyQueue;
	private static int queueSize;
	private static int[] tileValues;
	private static int[] tileFlags;
	private static int[] tileOffsets;
	private static int[] tileColors;
	private static Image backgroundImage;
	private static int transitionPanel;
	private static Widget[] widgets;
	/**
	 * Elapsed time of the current transition; drawTransition treats 1200 as the full length of
	 * every transition type.
	 */
	private static int transitionTime;
	private static boolean refreshNeeded;
	private static Actor[] actors;
	private static Actor[] extraActors;
	private static short[] textOffsets;
	private static short[] textLengths;
	private static byte[] scriptData;
	private static int[] scriptCounters;
	private static int[] scriptOffsets;
	private static int scriptIndex;
	private static int scriptBase;
	private static int menuCursor;
	public static Actor selectedActor;
	private static String statusText;
	private static int textTimer;
	private static int[][] gridData;
	private static int stepCounter;
	private static int[][] boardData;
	private static boolean[] selectedFlags;
	private static Actor[] teamActors;
	private static Actor[] reserveActors;
	private static Actor[] candidateActors;
	private static Actor[] opponentActors;
	private static Actor leaderActor;
	private static Actor targetActor;
	private static Actor focusActor;
	static Actor partnerActor;
	private static Image[] images;
	public static final int[] colors;
	private static int gameScore;
	private static int gameCombo;
	private static int lastHit;
	private static int hitCount;
	private static int missCount;
	private static int waveIndex;
	private static int waveTimer;
	private static int timeLeft;
	private static int waveSpeed;
	private static int waveCount;
	private static int waveSpawnRate;
	private static int spawnTimer;
	private static int spawnedCount;
	private static int defeatedCount;
	private static int bonusCount;
	private static Actor[] minigameActors;
	private static Actor[] projectiles;
	private static Actor centerActor;
	private static boolean challengeMode;
	private static int minigameState;
	private static int boardState;
	private static int boardScore;
	private static int particleCount;
	private static int[][] particles;
	private static int boardTimer;
	private static int[] boardCursor;
	private static int boardColor;
	private static boolean boardCleared;
	private static boolean boardVariant;
	private static int busyCounter;
	private static Node[] nodes;
	static Actor player;
	static int textMode;
	private static int pageCount;
	private static int pageIndex;
	private static int linesPerPage;
	public static int speakerId;
	/**
	 * Panel step used by handleInput: 3 becomes 2 when the panel animation finishes, 1 becomes 0
	 * when its animation finishes, and 0 clears the text and speaker.
	 */
	private static int dialogueState;
	private static int textDuration;
	private static int lineIndex;
	private static int scrollPos;
	private static int revealWidth;
	private static int consumedWidth;
	private static int textWidth;
	private static String dialogueText;
	private static Image dialogueImage;
	/**
	 * Wrapped text layout: entry 0 is the line count, followed by three entries per line, and
	 * updateTextScroll reads the second of each as the line's width.
	 */
	private static short[] lineLayout;
	private static Actor speaker;
	private static boolean inputLocked;
	private static int nodeIndex;
	private static int nodeEntry;
	private static int resultPhase;
	private static int resultValue;
	private static int resultSelection;
	private static int resultTimer;
	private static int resultCounter;
	private static int resultOffset;
	private static int resultActorId;
	private static boolean resultActive;
	private static boolean resultDone;
	private static Node currentNode;
	private static Actor rewardActor;
	private static Actor bonusActor;
	private static boolean introPending;
	private static boolean introSkipped;
	public static Sprite[] Sprites;
	private static boolean menuOpened;
	private static boolean redrawRequested;
	private static boolean challengeUnlocked;
	private static String versionText;
	private static short[] versionLayout;
	private static boolean statsDirty;
	public static boolean itemChosen;
	public static int selectItem;
	public static int screenState;
	private static int previousState;
	/**
	 * A value of -1 means no transition target is waiting, and startTransition only accepts a new
	 * request then.
	 */
	private static int nextState;
	public static int transitionType;
	private static int stateTime;
	private static int menuScroll;
	private static int menuSlide;
	private static int autoPlayCount;
	private static int busyTimer;
	private static boolean returnToMain;
	private static boolean scriptAdvanced;
	private static boolean introSeen;
	private static boolean menuAnimDone;
	private static boolean progressDirty;
	private static boolean settingsDirty;
	public static boolean saved;
	public static Graphics screenGraphics = null;
	static int m_width = 240;
	static int m_height = 320;
	private static MIDlet midlet;
	static int frameTime;

	/**
	 * Types 1, 3 and 7 draw the rotated panel with an amount that grows toward 5000 as time
	 * passes, and 2, 4 and 8 draw it shrinking back. Type 5 fades the alpha from 255 down to 0,
	 * and type 6 fades it from 0 up to 255.
	 */
	private static void drawTransition() {
		if (transitionType == 0) {
			return;
		}
		switch (transitionType) {
		case 1:
		case 3:
		case 7: {
			int amount = fixedToInt(fixedDivide(transitionTime, 1200) * 5000);
			int width = m_width;
			int height = m_height;
			setClipRegion(screenGraphics, 0, 0, width, height);
			// The panel is centred on the screen; with the default 240x320 the centre is (120,
			// 160).
			drawRotatedPanel(amount, transitionPanel, m_width >> 1, m_height >> 1, 0);
			break;
		}

		case 2:
		case 4:
		case 8: {
			int amount = fixedToInt(fixedDivide(1200 - transitionTime, 1200) * 5000);
			int width = m_width;
			int height = m_height;
			setClipRegion(screenGraphics, 0, 0, width, height);
			drawRotatedPanel(amount, transitionPanel, m_width >> 1, m_height >> 1, 0);
			return;
		}

		case 5: {
			int alpha = fixedToInt(fixedDivide(1200 - transitionTime, 1200) * 255);
			// Shifting left by 24 puts the alpha into the top byte of an ARGB colour, so 255
			// becomes fully opaque black.
			fillPalette(alpha << 24);
			drawTiled(screenGraphics, 0, 0, m_width, m_height);
			return;
		}

		case 6: {
			int alpha = fixedToInt(fixedDivide(transitionTime, 1200) * 255);
			fillPalette(alpha << 24);
			drawTiled(screenGraphics, 0, 0, m_width, m_height);
			return;
		}

		default:
			break;
		}
	}

	/**
	 * Type 0 is ignored because drawTransition treats it as no transition; an accepted request
	 * restarts transitionTime at 0.
	 */
	private static void startTransition(int next, int type) {
		// only starts when no transition target is pending
		if (type != 0 && nextState == -1) {
			nextState = next;
			transitionType = type;
			transitionTime = 0;
			return;
		}
	}

	/**
	 * Works in two passes: the first switch tears down what the current screenState owns, the
	 * second sets up the requested state. screenState is assigned only at the end, so checks such
	 * as screenState == 2 in case 1 still see the old screen.
	 */
	public final static void setState(int state) {
		// Lưu trạng thái trước đó nếu là trạng thái mới (trừ trạng thái 3)
		if (state != 3 && screenState != state)
			previousState = screenState;

		redrawRequested = false;

		switch (screenState) {
		case 0:
			if (state == 0) {
				// The spawn point is stored in fixed point with 8 fractional bits, so a spawn X of
				// 10 becomes 2560.
				player.fixedX = (Actor.spawnX) << 8;
				player.fixedY = (Actor.spawnY) << 8;
			}
			// While auto-play runs, key 4 is queued and autoKey repeats it after a delay of 15.
			if (autoPlayCount > 0) {
				autoKey = 4;
				autoKeyDelay = 15;
				queueKey(4);
			}
			break;
		case 2:
		case 3:
			// Saves only when no busy timer or counter is running and findFreeScriptSlot returns
			// 0. The dirty flags are cleared before the save is written.
			if (busyTimer <= 0 && busyCounter <= 0 && findFreeScriptSlot() == 0) {
				saved = true;
				progressDirty = false;
				settingsDirty = false;
				statsDirty = false;
				saveGame();
				saveSlots();
			}
			setSoftKeys(-2, -1, false);
			break;
		case 9:
			widgets[18] = null;
			widgets[19] = null;
			break;
		case 21:
			opponentActors = null;
			candidateActors = null;
			reserveActors = null;
			targetActor = null;
			leaderActor = null;
			focusActor = null;
			selectedFlags = null;
			teamActors = null;
			// All references to the team actors are dropped before actor group 4 is released.
			Actor.releaseGroup(4);
			break;
		case 20:
		case 25:
		case 26:
			widgets[31] = null;
			boardData = null;
			break;
		case 7:
			selectItem = 0;
			itemChosen = false;
			setSelection(0);
			dialogueState = 0;
			if (Actor.stageIndex >= Actor.stageCount) {
				rewardActor = null;
				bonusActor = null;
			}
			break;
		case 24:
			// All 20 minigame actors are released. Projectile slots can be empty, so each one is
			// checked for null.
			for (int i = 0; i < 20; i++)
				minigameActors[i].release();
			minigameActors = null;
			for (int i = 0; i < 10; i++)
				if (projectiles[i] != null) {
					projectiles[i].release();
				}
			projectiles = null;
			centerActor.release();
			centerActor = null;
			break;
		default:
			break;
		}
		switch (state) {
		case 23:
			setSubState(0);
			prepareOverlay();
			break;
		case 2:
			setSoftKeys(-2, 5, false);
			setSubState(0);
			break;
		case 0:
			setSubState(2);
			redrawRequested = false;
			break;
		case 1:
			setSoftKeys(-2, -1, false);
			// returnToMain records that the dialogue was opened from state 2; handleInput then
			// advances the text even when textMode is 1.
			if (screenState == 2) {
				returnToMain = true;
			} else {
				returnToMain = false;
			}
			// When no dialogue is active, the panel starts its opening step (3) and the speaker's
			// indicator is moved off-screen to -500, -500.
			if (dialogueState == 0) {
				startSound(-1, false);
				dialogueState = 3;
				if (speaker.indicator != null) {
					Widget indicator = speaker.indicator;
					indicator.x = -500;
					indicator.y = -500;
				}
			}
			if (dialogueState == 3 && speaker != null)
				widgets[4].setAnimation(dialogueAnimations[dialogueState][speaker.getAnimationIndex()], 1);

			Sprites[2].setStyle(0);
			// Wraps dialogueText to textWidth inside a 57-pixel-high box, then copies up to 500
			// layout entries into lineLayout.
			layoutLines(Sprites[2], dialogueText, textWidth, 57);
			try {
				copyArray(Sprite.wrapResult, 0, lineLayout, 0, 500);
			} catch (Exception e) {
				new StringBuffer().append("TextWrap: ").append(e.toString());
			}
			// Example: a line height of 12 plus spacing of 7 gives 57 / 19 = 3 lines per page.
			// With 7 lines, pageCount is (7 - 1) / 3 + 1 = 3.
			linesPerPage = 57 / (Sprites[2].getLineHeight() + Sprites[2].getLineSpacing());
			pageCount = (lineLayout[0] - 1) / linesPerPage + 1;
			pageIndex = 0;
			// A textDuration of -1 marks the page as not yet measured; updateTextScroll computes
			// the real value on its next call.
			textDuration = -1;
			textTimer = 0;
			consumedWidth = 0;
			scrollPos = 0;
			revealWidth = 0;
			lineIndex = 0;
			setSubState(3);
			break;
		case 27: {
			transitionType = 0;
			menuCursor = 0;
			if (!introSeen) {
				introPending = true;
			}
			introSkipped = false;
			saveGame();
			menuAnimDone = false;
			// The menu starts one full screen width off to the left, and the player is placed 50
			// pixels past the right edge.
			menuSlide = -m_width;
			menuScroll = 0;

			player.x = m_width + 50;
			player.y = 275;
			Widget playerWidget = player.widget;
			playerWidget.x = player.x;
			playerWidget.y = player.y;
			player.widget.sprite.setPalette(player.animations[1]);

			widgets[20].setAnimation(63, 1);
			menuOpened = false;
			Sprites[2].setStyle(0);
			Sprites[2].setStyle(0);
			// The version string combines text 99 with the MIDlet-Version property. It is laid out
			// with a 10-pixel margin on each side and a height of 9999, so it never breaks into
			// pages.
			versionText = formatText(getString(99), midlet.getAppProperty("MIDlet-Version"));
			versionLayout = layoutLines(Sprites[2], versionText, m_width - 20, 9999);
			Sprites[2].prepareText(versionText, null);
			footerY = m_height - 32;
			setSoftKeys(-1, 5, false);
			setSelection(0);
			startSound(0, true);
			break;
		}
		case 8:
			openPanel(1);
			break;
		case 7: {
			setFade(1, true);
			dialogueState = 3;
			widgets[4].setAnimation(dialogueAnimations[dialogueState][player.getAnimationIndex()], 1);
			Actor.refresh();
			clearSprites();
			selectItem = 0;
			// The result screen uses the node picked by nodeIndex and nodeEntry; both the reward
			// actor and the bonus actor default to the player.
			currentNode = nodes[nodeIndex];
			currentNode.setEntry(nodeEntry);
			currentNode.prepare(0, Actor.stageIndex);
			resultPhase = 3;
			resultActive = true;
			resultDone = false;
			resultTimer = 0;
			resultCounter = 0;
			resultOffset = 0;
			resultValue = currentNode.getValue(13);
			resultActorId = currentNode.getSceneValue(1, Actor.sceneId);
			resultSelection = -1;
			rewardActor = player;
			bonusActor = player;
			int actorId;
			// Scene value 17 chooses who gets the reward. A negative value or 99 keeps the player,
			// an id other than resultActorId becomes the bonus actor, and an id equal to it
			// becomes the reward actor.
			if ((actorId = currentNode.getSceneValue(17, Actor.sceneId)) >= 0 && actorId != 99
					&& actorId != resultActorId) {
				bonusActor = Actor.findById(actorId);
			} else if (actorId >= 0 && actorId != 99) {
				rewardActor = Actor.findById(actorId);
			}
			setSubState(4);
			break;
		}
		case 9:
			setSubState(0);
			setFade(5, false);
			// Both widgets sit at the screen centre and are set back to null when state 9 is left.
			widgets[18] = new Widget(Sprites[17], m_width >> 1, m_height >> 1);
			widgets[18].setAnimation(0, 1);
			widgets[19] = new Widget(Actor.sprites[player.spriteIndex], m_width >> 1, m_height >> 1);
			widgets[19].setAnimation(40, 1);
			break;
		case 21:
			setSubState(0);
			enterGame();
			break;
		case 22:
			resetGame();
			break;
		case 20:
			setSubState(0);
			boardVariant = false;
			setupBoard();
			break;
		case 25:
			setSubState(0);
			boardState = 0;
			setSubState(0);
			// Each particle row holds three ints, and particleCount sets the number of rows.
			particles = new int[particleCount][3];
			boardTimer = 1490;
			boardCursor = new int[2];
			// 16777215 is 0xFFFFFF, which is opaque white in RGB.
			boardColor = 16777215;
			boardCleared = false;
			boardScore = 0;
			stepCounter = 0;
			setFade(-1, true);
			break;
		case 26:
			setSubState(0);
			boardVariant = true;
			setupBoard();
			break;
		case 24: {
			setSubState(3);
			gameScore = 0;
			gameCombo = 0;
			lastHit = -1;
			hitCount = 0;
			missCount = 0;
			stepCounter = 0;
			timeLeft = 90;
			waveIndex = 0;
			waveTimer = 0;
			// Each waveSettings row holds spawn rate, speed and count, in that order; the minigame
			// starts from row 0.
			waveSpawnRate = waveSettings[waveIndex][0];
			waveSpeed = waveSettings[waveIndex][1];
			waveCount = waveSettings[waveIndex][2];
			spawnUnits();
			spawnTimer = 0;
			spawnedCount = 0;
			defeatedCount = 0;
			bonusCount = 0;
			projectiles = new Actor[10];
			int[] is = Sprite.obtainParams((int[]) null);
			is[0] = 200;
			is[1] = -100;
			is[2] = 0;
			is[3] = 0;
			centerActor = Actor.create(1, is);
			centerActor.init();
			minigameState = 0;
			// Challenge mode is on exactly when challengeUnlocked is set.
			if (challengeUnlocked)
				challengeMode = true;
			else
				challengeMode = false;
			break;
		}
		default:
			break;
		}
		// stateTime restarts for the new screen, and input state is cleared only after the new
		// screen is built.
		stateTime = 0;
		screenState = state;
		clearInputState();
	}

	/** Places a widget next to the dialogue panel, on the left (15) or right side. */
	private static void positionWidget(Widget widget, int side, int palette, boolean raised) {
		if (widget == null) {
			return;
		}
		// The frame index depends on the side and on dialogueState, so the widget follows the
		// panel while it opens, shows and closes.
		int frameIndex = side == 15 ? 21 : 22;
		if (dialogueState == 3) {
			frameIndex = side == 15 ? 20 : 23;
		} else if (dialogueState == 1) {
			frameIndex = side == 15 ? 19 : 24;
		}
		int baseX = side == 15 ? 0 : m_width;
		int frame = widgets[4].frame;
		// The offset comes from the panel's current frame; on the right side it is measured from
		// m_width rather than 0.
		int posX = baseX + widgets[4].sprite.getFrameX(frameIndex, frame);
		int posY = (m_height >> 1) + widgets[4].sprite.getFrameY(frameIndex, frame);
		widget.sprite.setPalette(palette);
		// A raised widget sits 72 pixels higher than the panel frame position.
		int finalY = posY - (raised ? 72 : 0);
		widget.x = posX;
		widget.y = finalY;
		widget.update(frameTime);
	}

	/** Advances the text reveal of the current dialogue page. */
	private static void updateTextScroll() {
		// Sums the widths of the lines on the current page and adds a 75-pixel tail. The timer
		// runs for three time units per pixel. Example: widths 100, 120 and 80 give 375, so
		// textDuration is 1125.
		int previousReveal = revealWidth;
		int totalWidth = 0;
		int lineWidth = m_width;
		short previousLineWidth = 0;
		int lines = linesPerPage;
		short lineTotal = lineLayout[0];
		int firstLine = pageIndex * linesPerPage;
		// each line takes 3 entries after the line count
		int offset = 1 + firstLine * 3;
		if (firstLine + lines > lineTotal) {
			lines = lineTotal - firstLine;
		}
		int pos = offset;
		// The loop runs one step past the last line; that extra step can only pick up
		// previousLineWidth.
		for (int line = 0; line <= lines; line++) {
			if (line == lineIndex - 1 && line <= lines) {
				previousLineWidth = lineLayout[pos + 1];
			}
			if (line < lines) {
				totalWidth += lineLayout[pos + 1];
				if (line == lineIndex) {
					lineWidth = lineLayout[pos + 1];
				}
			}
			pos += 3;
		}
		totalWidth += 75;
		textDuration = totalWidth * 3;
		// textTimer << 8 divided by textDuration is the elapsed fraction with 8 fractional bits.
		// Scaling it by totalWidth and subtracting the widths of lines already finished gives the
		// reveal within the current line.
		revealWidth = fixedToInt((textTimer << 8) / textDuration * totalWidth) - consumedWidth;
		int delta = revealWidth - previousReveal;
		// Once the reveal passes the current line's width, the reveal moves to the next line and
		// that line's width is added to consumedWidth.
		if (revealWidth > lineWidth && scrollPos < revealWidth) {
			revealWidth = 0;
			consumedWidth += lineWidth;
			lineIndex++;
			scrollPos += delta + 1;
		} else if (scrollPos >= revealWidth) {
			if ((scrollPos += delta) > previousLineWidth) {
				scrollPos = 0;
			}
		} else if ((scrollPos = revealWidth - 75) < 0) {
			scrollPos = 0;
		}
		// textTimer is clamped at textDuration, so textTimer equal to textDuration means the page
		// is fully shown; handleInput relies on this.
		if ((textTimer += frameTime) > textDuration) {
			textTimer = textDuration;
		}
	}

	/** Updates the dialogue panel and advances the text on key input. */
	private static void handleInput(int animationIndex) {
		// scriptAdvanced is reset on every call; it is set again only when script code 60 closes
		// the dialogue.
		scriptAdvanced = false;

		if (dialogueState == 3 && widgets[4].isFinished()) {
			dialogueState = 2;
			widgets[4].setAnimation(dialogueAnimations[dialogueState][animationIndex], 1);
		} else if (dialogueState == 1 && widgets[4].animation != dialogueAnimations[dialogueState][animationIndex]) {
			widgets[4].setAnimation(dialogueAnimations[dialogueState][animationIndex], 1);
		} else if (dialogueState == 1 && widgets[4].isFinished()) {
			dialogueState = 0;
			dialogueText = null;
			speakerId = -1;
			speaker = null;
			if (screenState == 1) {
				setState(previousState);
				returnToMain = false;
			}
		} else if (screenState == 1 && (textMode != 1 || returnToMain)) {
			if (dialogueState == 2)
				updateTextScroll();
			// Fire key 5 or 11 first completes the reveal of the page. The next press turns to the
			// next page, and on the last page it starts closing the panel.
			if ((isFireBitSet(5) || isFireBitSet(11)) && !inputLocked) {
				if (textTimer < textDuration) {
					textTimer = textDuration;
				} else if (pageIndex != pageCount - 1) {
					pageIndex++;
					textDuration = -1;
					textTimer = 0;
					consumedWidth = 0;
					scrollPos = 0;
					revealWidth = 0;
					lineIndex = 0;
				} else {
					if (dialogueState == 2) // khi kết thúc 1 đoạn
					{
						dialogueState = 1;
						startSound(-1, false);
					}
					if (gameMode == 15) {
						// The block is scriptBase + scriptIndex - 1. A value of -1 or an offset of
						// -1 means there is no script for this dialogue.
						int block = scriptBase + scriptIndex - 1;
						int[] codes;
						if (scriptOffsets != null && block != -1 && scriptOffsets[block] != -1) {
							// block header: little-endian counter, then code count and codes
							short requiredCount = (short) ((scriptData[scriptOffsets[block] + 1] & 0xff) << 8
									| scriptData[scriptOffsets[block]] & 0xff);
							// The codes are read only when the block's counter plus one equals the
							// stored count. Example: a stored count of 3 and a counter of 2 reads
							// them.
							if (scriptCounters[block] + 1 != requiredCount) {
								codes = null;
							} else {
								int pos = scriptOffsets[block] + 2;
								int length;
								// A code count byte of 0 means the block has no codes.
								if ((length = scriptData[pos++] & 0xff) < 1) {
									codes = null;
								} else {
									int[] values = new int[length];
									for (int i = 0; i < length; i++) {
										values[i] = scriptData[pos++] & 0xff;
									}
									codes = values;
								}
							}
						} else {
							codes = null;
						}
						if (codes != null) {
							for (int i = 0; i < codes.length; i++) {
								// Code 60 ends the dialogue at once and returns to previousState
								// without waiting for the closing animation.
								if (codes[i] == 60) {
									scriptAdvanced = true;
									dialogueText = null;
									speakerId = -1;
									speaker = null;
									setState(previousState);
									returnToMain = false;
									dialogueState = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		// The panel widget is updated on every call, whatever branch ran above.
		widgets[4].update(frameTime);
	}
}
