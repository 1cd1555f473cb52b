/**
 * A static-state screen that drives each game state through numbered messages: 0 on entry, 1 for
 * the per-tick update, 2 for drawing, 3 on leaving, and 4 and 5 from the hide and show
 * notifications. tick2 runs the state switch, the entry message and the update, and renderFrame
 * does the drawing. The step methods each handle one state's messages. Most fields are shared
 * between these methods, so the order of calls within a tick matters. Pointer and selection values
 * are latched at the end of each tick, so they are seen for exactly one frame.
 */
public final class GameScreen extends GameCanvas
implements ScreenCommands {

	private static int lastKeyCode = -1;
	private static int lastSoftKey = -1;
	private static int touchX = -1;
	private static int touchY = -1;
	static int cameraX = -1;
	static int cameraY = -1;
	private static int stageIndex = -1;
	private static int subStageIndex = -1;
	private static boolean isPaused = false;

	static int clipY;
	static int frameCount;
	static int clipBottom;

	private static int[][] bonusTable = null;
	private static int[][] altHitBoxes = null;
	private static int[][] backZones = null;

	private static int defaultNextState;
	public static int stage;
	private static int lastTick;
	private static boolean dirty;
	private static boolean active;
	public static int tickCount;
	private static int elapsedTime;
	private static boolean blinkDisabled = false;

	private static int[][] tileMap;
	private static int animFrame;
	private static int lastBackIndex;
	private static int bottomMenuId;
	private static boolean menuHighlight;
	private static int[] bonusCounts;
	private static int[] itemFlags;
	private static int cursor;
	private static int cursorBase;
	private static int mode;
	private static int dialogType;
	private static int[] optionCodes;
	private static int[] itemX;
	private static int[] itemY;
	private static int[] itemKind;
	private static int[] itemTimer;

	private static boolean introDone;
	private static boolean moveRight;
	private static int[] cardX;
	private static boolean soundOn;
	private static boolean musicOn;

	public static Sprite[] characterSprites;
	private static boolean spriteAlive;
	private static int pendingAction;
	public static Sprite2[] sprites;
	private static String versionText;

	private static int inputMode;
	private static long idleTicks;
	public static boolean active2;
	private static boolean redrawNeeded;
	private static boolean introShown;

	/**
	 * Play-state handler. Code 0 fills the list and clears the cursor, code 3 stores the cursor in
	 * bonusCounts[2], code 1 reads input, and code 2 redraws the captioned panel.
	 */
	private static void stepPlayState(int d) {
		if (d == 0) {
			showItems(-1, itemKind, 9);
			setEffectState(86, true);
			cursorBase = cursor;
			applyScroll(-4, -3, false);
			inputMode = 1;
			idleTicks = 0L;
			redrawNeeded = true;
			cursor = -1;
		}
		if (d == 3) {
			bonusCounts[2] = cursor;
		}
		int b;
		if (d == 1) {
			updateSelection();
			layoutList();
			// Key codes 18, 5 and 11 all count as confirm, and 19 counts as back. The same set is
			// used in stepOptionState and tick2.
			if (((b = GameCanvas.getPressedKey()) == 18 || b == 5 || b == 11 || isConfirmPressed()) && cursor >= 0) {
				// the low 28 bits of an item's flags hold its option id
				if ((itemFlags[cursor] & 268435455) == 29) {
					mode = 4;
					animFrame = 14;
					dialogType = 1;
				} else if ((itemFlags[cursor] & 268435455) == 87) {
					mode = 4;
					animFrame = 14;
					dialogType = 2;
				} else if ((itemFlags[cursor] & 268435455) == 206) {
					mode = 4;
					animFrame = 14;
					dialogType = 4;
				}
			} else if (b == 19 || isBackPressed()) {
				mode = 4;
				animFrame = 12;
			}
			updateTransition(true);
		}
		if (d == 2) {
			redrawNeeded = true;
			// The condition is always true, so this state redraws its panel every frame whatever
			// needsRedraw says.
			if (true != false || GameCanvas.needsRedraw) {
				resetLayout();
				b = 150;
				setPanelY(320, 150);
				String s = GameCanvas.getText(69);
				drawCaption(3, 0, s.toUpperCase(), 320, b + getLeftEdge(), 3);
				GameCanvas.setClip(
					GameCanvas.graphics, 175, b + getRightEdge(), 290, getPanelHeight());
				showPanel(b + getBottomEdge(), 1);
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
				drawLabel(0, b + getLeftEdge());
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);

				redrawNeeded = false;
			}
		}
	}

	/**
	 * Option-state handler for the setting chosen through dialogType. It shows two choices, with
	 * ids 34 and 35, and writes the chosen one back to soundOn, musicOn or active2.
	 */
	private static void stepOptionState(int d) {
		if (d == 0) {
			// Preselects the current value in bonusCounts[3]. For sound and music, index 0 means
			// on. For dialog 4 the mapping is reversed: active2 true gives index 1. This matches
			// option 34 clearing active2 below.
			switch (dialogType) {
			case 1:
				bonusCounts[3] = soundOn ? 0 : 1;
				break;
			case 2:
				bonusCounts[3] = musicOn ? 0 : 1;
				break;
			case 4:
				bonusCounts[3] = active2 ? 1 : 0;
			}

			showItems(3, optionCodes, 9);
			applyScroll(-4, -3, false);
			inputMode = 1;
			idleTicks = 0L;
			redrawNeeded = true;
			cursor = -1;
		}
		if (d == 1) {
			int b = GameCanvas.getPressedKey();
			layoutList();
			if ((b == 18 || b == 5 || b == 11 || isConfirmPressed()) && cursor >= 0) {
				if ((itemFlags[cursor] & 268435455) == 34) {
					switch (dialogType) {
					case 1:
						soundOn = true;
						int rid = 13;
						startEffect(rid, false);
						refreshOptions();

						break;
					case 2:
						musicOn = true;
						refreshOptions();
						setVolume(300);

						break;
					case 4:
						active2 = false;
						refreshOptions();
					}
				} else if ((itemFlags[cursor] & 268435455) == 35) {
					switch (dialogType) {
					case 1:
						stopAllEffects();
						soundOn = false;
						refreshOptions();
						break;
					case 2:
						musicOn = false;
						refreshOptions();
						break;
					case 4:
						active2 = true;
						refreshOptions();
					}
				}
				// Any confirm, even on an item that is neither 34 nor 35, leaves through the same
				// transition (animFrame 13) as back.
				mode = 4;
				animFrame = 13;
			} else if (b == 19 || isBackPressed()) {
				mode = 4;
				animFrame = 13;
			}
			updateSelection();
			updateTransition(true);
		}
		if (d == 2) {
			// Keeps redrawing until characterSprites[11] reports ready, so the panel is repainted
			// once that sprite becomes available.
			if (!characterSprites[11].isReady()) {
				redrawNeeded = true;
			}

			if (redrawNeeded || GameCanvas.needsRedraw) {
				resetLayout();
				int b = 150;
				setPanelY(320, 150);
				String s = "";
				switch (dialogType) {
				case 1:
					s = GameCanvas.getText(29);
					break;
				case 2:
					s = GameCanvas.getText(87);
					break;
				case 4:
					s = GameCanvas.getText(206);
				}
				String label = s;
				drawCaption(3, 0, s.toUpperCase(), 320, b + getLeftEdge(), 3);
				GameCanvas.setClip(
					GameCanvas.graphics, 175, b + getRightEdge(), 290, getPanelHeight());
				showPanel(b + getBottomEdge(), 1);
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
				drawLabel(0, b + getLeftEdge());
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);

				redrawNeeded = false;
			}
		}
		// Code 4 resets the cursor only for dialog 4. Other dialogs keep their cursor position.
		if (d == 4) {
			switch (dialogType) {
			case 4:
				cursor = 0;
				cursorBase = 0;
			}
		}
	}

	/**
	 * Menu-state handler that delegates drawing and activity to Device. Codes 4 and 5 switch it
	 * active and inactive.
	 */
	private static void stepMenuState(int d) {
		if (d == 0) {
			applyScroll(-1, -1, false);
			stopChannel(0);

			if (!introShown) {
				Device.showMessage(GameCanvas.getText(36), 0);
			}

		}
		if (d == 1) {
			int b = GameCanvas.getPressedKey();
			boolean found;
			int c = 0;
			// Each directional or confirm key, in either its code 1–5 form or its mapped digit-key
			// form, becomes one item code in 21–26. An unmatched key leaves c at 0.
			switch (b) {
			case 1:
			case 8:
				c = 21;
				break;
			case 2:
			case 14:
				c = 32;
				break;
			case 3:
			case 10:
				c = 23;
				break;
			case 4:
			case 12:
				c = 24;
				break;
			case 5:
			case 11:
			case 18:
				c = 25;
				break;
			case 19:
				c = 26;
			}

			// Selects index 6 only when Device reports that it holds the item code just derived.
			if (found = Device.hasItem(c)) {
				setSelectedIndex(6);
			}
		}
		if (d == 2) {
			Device.draw(GameCanvas.graphics);
		}
		if (d == 4) {
			Device.setActive(true);
		}
		if (d == 5) {
			Device.setActive(false);
		}
	}

	GameScreen(Object arg0, Object arg1) {
		super(arg0, null);
		// Maps the digit key codes for '2', '4', '6', '8' and '5' to codes 8, 10, 12, 14 and 11.
		// stepMenuState pairs these with codes 1–5.
		GameCanvas.setKeyMapping(false, 50, 8);
		GameCanvas.setKeyMapping(false, 52, 10);
		GameCanvas.setKeyMapping(false, 54, 12);
		GameCanvas.setKeyMapping(false, 56, 14);
		GameCanvas.setKeyMapping(false, 53, 11);
		// Starts in stage 1 with active set, so the first tick2 sends entry message 0 before any
		// update.
		stage = 1;
		defaultNextState = -1;
		lastTick = -1;
		dirty = false;
		active = true;
		tickCount = 0;
		elapsedTime = 0;
	}

	/**
	 * Draws the current frame. In the intro it reveals the title area through a clip whose height
	 * grows with sprite 0's animation progress. Otherwise it only sends message 2.
	 */
	final void renderFrame() {
		if (introDone) {
			if (redrawNeeded || GameCanvas.needsRedraw) {
				handleMessage(2);
				characterSprites[0].reset();
				int sA = (characterSprites[0]).frame;
				int fc = characterSprites[0].count() - 1;
				int chfr2 = (characterSprites[0]).table.lookup((characterSprites[0]).animation, sA);
				int ch = (characterSprites[0]).table.height(chfr2);
				int cy = (characterSprites[0]).table.top(chfr2);
				if (inputMode < 0) {
					sA = fc - sA;
				}
				// Guards the division below when sprite 0 has a single frame; the reveal is then
				// drawn at full height.
				if (fc == 0) {
					sA = 1;
					fc = 1;
				}
				// The visible height scales with progress. For example, ch 40, sA 2 and fc 4 give
				// al 20, and the clip is centred by starting at cy + 180 + 10.
				int al = ch * sA / fc;
				GameCanvas.setClip(GameCanvas.graphics, 0, cy + 180 + (ch - al >> 1), 640, al);
				sprites[3].setFrame(0);
				sprites[3].drawText(GameCanvas.graphics, versionText, 320, 210, 3);
				// Bit 256 of the clock flips every 256 ms, so the prompt text blinks.
				if ((System.currentTimeMillis() & 256L) != 0L) {
					String text = GameCanvas.getText(38);
					drawCaption(3, 0, text.toUpperCase(), 320, 270, 3);
				}
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
				drawLabel(0, 180 + getLeftEdge());

				// Saves the scroll settings, flushes pending output under the (-1, -3, true)
				// setting, then restores them so the active state's settings survive the intro.
				int a = lastBackIndex;
				int b = bottomMenuId;
				boolean c2 = menuHighlight;

				applyScroll(-1, -3, true);
				flushPending();
				applyScroll(b, a, c2);

				redrawNeeded = true;
			}
		} else {
			handleMessage(2);
			if (pendingAction <= 0) {
				flushPending();
			}
		}

		if (spriteAlive && stage == 6) {
			GameCanvas.graphics.setClip(0, 0, 1000, 1000);
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.drawString("DIA_CHEAT enable", 0, 0, 20);
		}
	}

	public final void tick2() {

		// A pending stage change sends leaving message 3 to the old stage. It then moves to
		// lastTick and records the old stage in defaultNextState.
		if (dirty) {
			handleMessage(3);
			dirty = false;
			active = true;
			defaultNextState = stage;
			stage = lastTick;
			lastTick = -1;
		}

		if (active) {
			active = false;
			tickCount = 0;
			handleMessage(0);
			blinkDisabled = false;
			elapsedTime = 0;
		}

		if (introDone) {
			int keyCode;
			if (inputMode == 0) {
				if ((keyCode = GameCanvas.getPressedKey()) == 18 || keyCode == 5 || keyCode == 11
					|| isPointerInBottomBar()) {
					mode = 3;
					moveRight = true;
				}
			}

			updateTransition(true);

			// updateTransition can end the intro. When it does, input is cleared and the first
			// normal update runs in this same tick.
			if (!introDone) {
				GameCanvas.resetInput();
				handleMessage(1);
			}
		} else {
			if (sprites != null) {
				if ((sprites[2]) != null) {
					(sprites[2]).visible = false;
				}
				if ((sprites[1]) != null) {
					(sprites[1]).visible = false;
				}
			}

			handleMessage(1);
		}

		tickCount++;
		elapsedTime += GameCanvas.frameDelta;

		Sprite.tickAll();
		if (Sprite.pendingIndex(0) != -1) {
			Sprite.clearSlot(0);
			Sprite.resetSlot(0);
			Sprite.closeSlot(0);
		}

		// Latches this tick's values for the next tick's readers. stageIndex and subStageIndex
		// persist until a pause clears them, while the pointer values are always cleared.
		cameraX = stageIndex;
		cameraY = subStageIndex;
		if (isPaused) {
			stageIndex = -1;
			subStageIndex = -1;
			isPaused = false;
		}
		lastKeyCode = touchX;
		lastSoftKey = touchY;
		touchX = -1;
		touchY = -1;
	}

	/**
	 * Hiding sends message 5, which stepMenuState uses to set Device inactive.
	 */
	public final void hideNotify() {
		super.hideNotify();
		handleMessage(5);
	}

	/**
	 * Showing sends message 4, which stepMenuState uses to set Device active.
	 */
	public final void showNotify() {
		super.showNotify();
		handleMessage(4);
	}
}
