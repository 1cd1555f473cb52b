/*
 * Renders a staged results sequence and builds a random enemy roster for a game canvas. drawStage
 * switches on introStage: stages 0 and 7 fill the palette with a faded colour and draw tiles,
 * while the other stages clear to a solid colour and add one more labelled figure per stage. Every
 * stage ends by re-animating the player's view. spawnUnits walks Actor list 1 twice. The first
 * pass counts allowed units of kind 4 on team 2 or 3, and the second, repeated for each of 20
 * slots, clones one of those units picked at random. All state is static and shared through the
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
	private static int[][]   tileMap;

	private static boolean   isBusy;

	private static boolean   isReady;
	private static byte[]    packedData;
	private static byte[]    packedData2;
	private static Sprite    bgSprite;
	private static int[]     animFrames3;
	private static int focusIconId;
	private static int altIconId;

	private static String    statusText;

	private static int       introStage;
	private static int       fadeAlpha3;
	private static int cursorX2;
	private static int cursorY;
	private static int columnX;
	private static int hitCount;
	private static int bestScore;
	private static int bestStreak;
	private static int avgScore;

	public static final int[] colorPalette;

	private static Actor[]    enemyList;
	static Actor[] sprites;
	static Actor player;
	private static Image      backgroundImage2;
	private static int        gameMode2;
	public static Graphics screenGraphics = null;
	static int screenWidth = 240;
	static int screenHeight = 320;

	private static boolean    hintShown;

	// Draws the screen for the current intro stage and moves the player's view into place.
	private static void drawStage()
	{
		// avgScore is treated as thousandths: for 2350, whole is 2 and tenths is 3, and the
		// hundredths digit is dropped.
		final int whole = avgScore / 1000;
		final int tenths = (avgScore % 1000) / 100;

		switch (introStage) {
			case 0: {
				// fadeAlpha3 goes into the top byte as alpha over RGB 0x34598B, the same colour
				// the other stages clear with (3430795 in decimal); values above 255 lose their
				// high bits in the shift.
				final int fadeColor = fadeAlpha3 << 24 | 0x34598B;
				fillPalette(fadeColor);
				drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
				// Stage 0 pins the view to the player's own position, while the later stages use
				// cursorX2 and cursorY instead.
				player.view.x = player.x;
				player.view.y = player.y;
				break;
			}
			case 1: {
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				break;
			}
			case 2: {
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				// In each stage the newest row is placed at columnX, while rows added by earlier
				// stages are drawn at the centre, screenWidth >> 1.
				drawFormattedText(3, 0, decodeString(976).toUpperCase(), columnX, 90, 3);
				drawFormattedText(3, 1, "" + hitCount, columnX, 109, 3);
				break;
			}
			case 3: {
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				drawFormattedText(3, 0, decodeString(976).toUpperCase(), screenWidth >> 1, 90, 3);
				drawFormattedText(3, 1, "" + hitCount, screenWidth >> 1, 109, 3);
				drawFormattedText(3, 0, decodeString(977).toUpperCase(), columnX, 140, 3);
				drawFormattedText(3, 1, "" + bestScore, columnX, 159, 3);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				break;
			}
			case 4: {
				String amountText;
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				drawFormattedText(3, 0, decodeString(976).toUpperCase(), screenWidth >> 1, 90, 3);
				drawFormattedText(3, 1, "" + hitCount, screenWidth >> 1, 109, 3);
				drawFormattedText(3, 0, decodeString(977).toUpperCase(), screenWidth >> 1, 140, 3);
				drawFormattedText(3, 1, "" + bestScore, screenWidth >> 1, 159, 3);
				drawFormattedText(3, 0, decodeString(978).toUpperCase(), columnX, 190, 3);
				// gameMode2 values 0, 7 and 8 use a decimal point, all others a comma
				if (gameMode2 == 0 || gameMode2 == 7 || gameMode2 == 8) {
					amountText = whole + "." + tenths;
				}
				else {
					amountText = whole + "," + tenths;
				}
				// Example: avgScore 2350 with gameMode2 7 gives "2.3" followed by a space and
				// string 980, all upper-cased.
				drawFormattedText(3, 1, (amountText = amountText + " " + decodeString(980)).toUpperCase(), columnX, 209, 3);
				break;
			}
			case 5: {
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				drawFormattedText(3, 0, decodeString(976).toUpperCase(), screenWidth >> 1, 90, 3);
				drawFormattedText(3, 1, "" + hitCount, screenWidth >> 1, 109, 3);
				drawFormattedText(3, 0, decodeString(977).toUpperCase(), screenWidth >> 1, 140, 3);
				drawFormattedText(3, 1, "" + bestScore, screenWidth >> 1, 159, 3);
				drawFormattedText(3, 0, decodeString(978).toUpperCase(), screenWidth >> 1, 190, 3);
				String amountText2;
				if (gameMode2 == 0 || gameMode2 == 7 || gameMode2 == 8) {
					amountText2 = whole + "." + tenths;
				}
				else {
					amountText2 = whole + "," + tenths;
				}
				drawFormattedText(3, 1, (amountText2 = amountText2 + " " + decodeString(980)).toUpperCase(), screenWidth >> 1, 209, 3);
				drawFormattedText(3, 0, decodeString(979).toUpperCase(), columnX, 240, 3);
				drawFormattedText(3, 1, bestStreak + "", columnX, 259, 3);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				// blinking hint once the column has reached the centre
				if (columnX <= screenWidth >> 1 && (System.currentTimeMillis() & 256L) != 0x0L && !GameCanvas.hintShown) {
					drawFormattedText(3, 0, decodeString(38).toUpperCase(), screenWidth >> 1, screenHeight - 5, 33);
				}
				break;
			}
			case 6: {
				screenGraphics.setColor(3430795);
				fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				break;
			}
			case 7: {
				final int fadeColor = fadeAlpha3 << 24 | 0x34598B;
				fillPalette(fadeColor);
				drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
				player.view.x = cursorX2;
				player.view.y = cursorY;
				break;
			}
			case 8: {
				// Stage 8 draws nothing and only moves the view.
				player.view.x = cursorX2;
				player.view.y = cursorY;
				break;
			}
			default:
				break;
		}
		// Runs after every stage, including unknown ones, so the view's animation always follows
		// the player's team and attributes[1].
		player.view.animator.setAnimation(Actor.animationFor(player.team, player.attributes[1]));
		player.view.animator.setVariant(player.attributes[1]);
		player.view.update();
	}

	// Fills enemyList with 20 new actors, each modelled on a randomly picked eligible unit of list 1.
	private static void spawnUnits() {
		int eligible = 0;

		// One template is reused for all 20 creations; only entries 4 and 9 (team) and 6 and 11
		// (attributes[1]) change per slot.
		final int[] array = new int[26];

		array[0] = 4;
		array[1] =(-100);
		array[2] = 0;
		array[3] = 0;
		array[7] = 9002;
		array[12] = 9002;
		array[19] = -1;
		array[14] = -1;
		array[15] = -1;
		array[16] = 0;
		array[17] = -1;
		array[18] = 0;

		GameCanvas.enemyList = new Actor[20];

		Actor actor = Actor.listHeads[1];

		while (actor != null) {
			if (actor.kind == 4
					&& (actor.team
					== 3 || actor.team
					== 2)) {
						// With playerTeam 0, team 3 units whose attributes[1] is 12 or 0 are
						// skipped; with playerTeam 1, team 2 units whose attributes[1] is 11 or 0
						// are skipped, and these skipped units are not counted.
						if (Actor.playerTeam==0 && actor.team==3 && (actor.attributes[1]==12||actor.attributes[1]==0)) {
							actor = actor.next;
									continue;
						}
						else if (Actor.playerTeam==1 && actor.team==2 && (actor.attributes[1]==11||actor.attributes[1]==0)) {
									actor = actor.next;
									continue;
						}
						++eligible;
					}
			actor = actor.next;
			}

		for (int slot = 0; slot < 20; ++slot) {

			// The pick is matched against zero-based positions among eligible units, so the inner
			// loop must apply exactly the same filters as the counting loop or the positions
			// shift.
			final int randomRange = randomRange(0, eligible);

			int index = 0;

			for (Actor candidate = Actor.listHeads[1]; candidate != null; candidate = candidate.next) {

				if (candidate.kind != 4 || (candidate.team != 3 && candidate.team != 2)) {
				continue;
				}
				else if (Actor.playerTeam==0 && candidate.team==3 && (candidate.attributes[1]==12||candidate.attributes[1]==0)) {

					continue;
				}
				else if (Actor.playerTeam==1 && candidate.team==2 && (candidate.attributes[1]==11||candidate.attributes[1]==0)) {

					continue;
				}

				// index counts only units that passed the filters, so the candidate at position
				// randomRange is chosen; if no candidate matches, as when eligible is 0, the slot
				// stays null.
				if (index != randomRange) {
					++index;

					continue;
				}

				array[4] = candidate.team;
				array[9] = candidate.team;
				array[6] = candidate.attributes[1];
				array[11] = candidate.attributes[1];

				GameCanvas.enemyList[slot] = Actor.create(1, array);
				GameCanvas.enemyList[slot].init();
				// Set after init so this value replaces whatever init left in attributes[19].
				GameCanvas.enemyList[slot].attributes[19] = 100;
				break;
			}
		}
	}

}
