/*
 * Runs one dialogue screen on a Canvas whose state is all static fields. updateScreen is the
 * per-frame step: it reads keys, moves dialogStep through states 0 to 3, loads text and answer
 * entries from assetStore, shuffles the answer order, scrolls the answer list and picks which
 * actor the camera follows. drawOverlay paints from the same fields: the text panel revealed line
 * by line, the highlighted answer, a portrait and a caption. cursorIndex links the two, since
 * updateScreen counts it up to 400 and drawOverlay compares it with maxWait to decide between
 * revealing and finished text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
	public static int level;
	private static int[][] gridValues;
	private static int[][] frameTables;
	private static String[] textLines;
	private static int[][] indexTables;
	private static byte[] byteData;
	private static byte[] extraBytes;

	private static Sprite camera;
	private static Sprite bgSprite;
	private static Sprite overlaySprite;

	private static boolean active;
	private static Actor[] actors;
	private static int[] valueTable;
	private static String appTag;
	private static int[] slotValues;

	private static Image backgroundImage;

	private static Widget[] widgets;
	private static boolean gameOver;
	private static Actor[] enemies;
	private static boolean[] slotFlags;
	private static int[] markerValues;
	public static Actor playerActor;
	/**
	 * Time counter that updateScreen resets on each state change and caps at 400; confirm keys are
	 * ignored until it reaches 400.
	 */
	private static int cursorIndex;
	public static boolean enabled;
	private static Widget activeWidget;
	private static Node[] nodes;
	static Actor[] sprites;
	static Actor player;

	private static int pageIndex;
	private static int bonusValue;
	private static int battleState;
	private static int maxWait;
	private static int imageHeight;
	private static int imageWidth;
	private static int charPhase;
	private static int charIndexA;
	private static int charIndexB;
	private static int listY;
	private static int boxX;
	private static int boxY;
	private static int barTarget;
	private static int delayTimer;
	private static int barTimer;
	private static boolean barVisible;
	private static String titleText;
	private static Image backgroundImage2;
	private static short[] charWidths2;
	private static boolean blockInput;
	private static int pendingY;
	private static int selectedEntry;
	/**
	 * Dialogue state: 0 shows text, 1 opens the answer list, 2 browses it, 3 closes it; 1 and 3
	 * last one frame and fall back to 2 and 0.
	 */
	private static int dialogStep;
	private static int dialogSeed;
	private static int bestScore2;
	private static int barWidth2;
	private static int choiceA;
	private static int choiceB;
	private static int choiceC;
	private static int countdown2;
	private static int invalidSlot;
	private static boolean updated;
	private static boolean flagAF;
	private static boolean flagAG;
	private static int[] labelIds;
	/**
	 * Maps list row to entry index, reshuffled only when flagAF is set; it must hold at least
	 * assetStore.size() slots.
	 */
	private static int[] order;
	private static String message;
	private static String subtitle;

	private static Node assetStore;

	private static Actor cameraTarget;
	private static Actor cameraNext;

	private static int animState;
	private static int choice;
	private static int leftWidth;
	private static int rightWidth;
	public static Sprite[] sprites2;
	private static boolean confirmOpen;
	public static Graphics screenGraphics = null;

	private static boolean debug;

	static int screenWidth = 240;
	static int screenHeight = 320;
	static int frameDelta;

	/**
	 * index picks the caption message (563 + index), widget is an optional portrait drawn with
	 * frame, position 15 right-aligns the caption, and stage 1 shifts captions for index 14 to 33.
	 */
	private static void drawOverlay(int index, Widget widget, int frame, int position, int stage)
	{
		widgets[4].update();
		if (titleText != null && battleState == 2)
		{
			// Lines on the current page: bonusValue per page, fewer on the last one, e.g. 3 per
			// page, page 2, 8 lines total gives 9 > 8, so 8 - 6 = 2 lines.
			int lines = bonusValue;
			int totalLines = charWidths2[0];
			if(bonusValue * pageIndex + bonusValue > totalLines)
				lines = totalLines - bonusValue * pageIndex;
			int textHeight = imageWidth + imageHeight;
			int j3;
			int j4;
			int j5;
			// In list mode the text follows the scrolled listY with all bonusValue rows; otherwise
			// the block is centred on y 274, e.g. textHeight 20 and 2 lines give j4 = 274 - (10 +
			// 10) = 254.
			if (animState == 1 && barVisible)
			{
				j3 = 16;
				j4 = listY;
				j5 = listY;
				lines = bonusValue;
			}
			else
			{
				j3 = 2;
				j4 = 274 - ((textHeight >> 1) + (textHeight * (lines - 1) >> 1));
				j5 = 274;
			}
			setClipRegion(screenGraphics, 6, 245, 212, 59);
			if (animState == 1)
			{
				screenGraphics.setColor(0x86d6ff);
				// The selected answer gets frame 10 and the other frame 11; choice 0 highlights
				// the first row (height leftWidth), choice 1 the second (height rightWidth), and
				// the fill only appears once reveal is over and maxWait is not negative.
				if (choice == 0)
				{
					if (cursorIndex >= maxWait && maxWait >= 0)
						fillRectAt(screenGraphics, 6, j4, 212, leftWidth);
				    sprites2[9].draw(screenGraphics, 10, 13, j4 + 7, 0, 0, 0);
					sprites2[9].draw(screenGraphics, 11, 13, j4 + leftWidth + 7, 0, 0, 0);
				}
				else
				{
					if (cursorIndex >= maxWait && maxWait >= 0)
						fillRectAt(screenGraphics, 6, j4 + leftWidth, 212, rightWidth);
				    sprites2[9].draw(screenGraphics, 11, 13, j4 + 7, 0, 0, 0);
					sprites2[9].draw(screenGraphics, 10, 13, j4 + leftWidth + 7, 0, 0, 0);
				}
			}
			if (cursorIndex < maxWait)
			{
				// reveal the text line by line, clipped to the text box
				for (int j7 = charPhase; j7 >= 0; j7--)
				{
					// Rows from charPhase down to 0 are drawn, skipping any past the page's line
					// count.
					if (j7 >= lines)
						continue;
					int l9 = boxX; int k10 = boxY;
					int l10 = 0; int j11 = 0;
					// Earlier rows are clipped to width boxY; the row being revealed is clipped to
					// charIndexB so only its typed part shows.
					if (j7 == charPhase)
						k10 = charIndexB;
					if (j4 + textHeight * j7 < 245)
						l10 = j11 = (245 - j4 + textHeight * j7);
					// When a row crosses the panel bottom at 304 its clip shrinks by the overhang,
					// e.g. top 290 and height 20 give j11 = 6 and a 14-pixel clip.
					if (j4 + textHeight * j7 + textHeight > 304)
						j11 = j4 + textHeight * j7 + textHeight - 304;
					setClipRegion(screenGraphics, l9, j4 + textHeight * j7 + l10, k10, textHeight - j11);
					// The whole page is drawn on every pass; only the row's clip decides what
					// appears.
					drawText(sprites2[2], screenGraphics, titleText, charWidths2, boxX, j5, bonusValue * pageIndex, bonusValue, j3 | 4, -1, true);
					// backgroundImage2 is drawn at the reveal edge of the current row, or from
					// charIndexA across the previous row while charIndexA is past charIndexB,
					// masking text not yet revealed.
					if (j7 == charPhase - 1 && charIndexA > charIndexB)
					{
						int i13 = l9 + charIndexA; int l13 = k10 - charIndexA;
						setClipRegion(screenGraphics, i13, j4 + textHeight * j7 + l10, l13, textHeight - j11);
						drawImageSafe(screenGraphics, backgroundImage2, i13, j4 + textHeight * j7 + (textHeight >> 1), 6);
					}
					else if (j7 == charPhase)
						drawImageSafe(screenGraphics, backgroundImage2, l9 + k10, j4 + textHeight * j7 + (textHeight >> 1), 10);
				}

				setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
			}
			else if (maxWait > 0)
				drawText(sprites2[2], screenGraphics, titleText, charWidths2, boxX, j5, bonusValue * pageIndex, bonusValue, j3 | 4, -1, false);
			setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);

			// The indicator frame toggles between 40 and 41 whenever bit 256 of the clock changes,
			// i.e. every 256 milliseconds.
			if (level == 15)
				sprites2[9].draw(screenGraphics, (System.currentTimeMillis() & 256L) != 0L ? 40 : 41, 235, 305, 0, 0, 0);
			// The widgets[9] marker sits at y 241 in mode 3 for choice 1 and at y 308 for choice
			// 0; its mode is put back to 0 after drawing.
			if (animState == 1 && barVisible)
			{
				if (choice == 1)
				{
					widgets[9].x = screenWidth >> 1;
					widgets[9].y = 241;
					widgets[9].setMode(3);
					widgets[9].update();
					widgets[9].setMode(0);
				}
				if (choice == 0)
				{
					widgets[9].x = screenWidth >> 1;
					widgets[9].y = 308;
					widgets[9].update();
				}
			}
		}

		if (widget != null)
		{
			// The portrait is clipped above y 241 so it never covers the text panel.
			setClipRegion(screenGraphics, 0, 0, screenWidth, 241);
			int k6 = 0;

			// The draw's fifth argument becomes 1 only for characterMode 1 on level 15 with index
			// 7 or 0.
			if(Actor.characterMode == 1 && level == 15 && (index == 7 || index == 0))
				k6 = 1;

			widget.sprite.setFrame(0);
			widget.sprite.draw(screenGraphics, frame, widget.x, widget.y, k6, 0, 0);
			setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);

			if (battleState == 2 && !blockInput)
			{
				// A local that hides the static appTag; the decodeString(167) suffix is added here
				// only on level 15.
				String appTag = expandTextMarkup(decodeString(563 + index));
				String s1 = decodeString(167);
				if (level == 15 && s1 != null)
					appTag += s1;
				drawFormattedText(3, 0, appTag,  (position == 15) ? 235 : 5, 238, ((position == 15) ? 8 : 4) | 32);
			}
		}
		else if (battleState == 2)
		{
			// Without a portrait, stage 1 moves captions 14 to 33 up by 36, e.g. index 20 reads
			// 619 instead of 583, and the suffix is added on any level.
			int msgId = 563 + index;
			if (index > 13 && index < 34 && stage == 1)
				msgId += 36;

			String appTag = expandTextMarkup(decodeString(msgId));
			String s1 = decodeString(167);
			if (s1 != null)
				appTag += s1;

			drawFormattedText(3, 0, appTag, 5, 238, 4 | 32);
		}
	}

	/**
	 * Advances the dialogue by one frame, then calls updateFrame and updateSprites, so drawOverlay
	 * sees the state set here.
	 */
	private static void updateScreen()
	{
		if (debug)
			setCurrentSound(1, true);

		if ((keyState(5) || keyState(11)) && cursorIndex >= 400)
		{
			// Confirming shown text opens the list if entries remain; otherwise it goes to state
			// 3, and flagAF forces a reshuffle for the next list.
			if (dialogStep == 0)
			{
				dialogStep = 3;
				if (assetStore.size() > 0)
					dialogStep = 1;
				else
					flagAF = true;
			}
			else if (dialogStep == 2)
			{
				// Scores the chosen entry: a negative score counts in choiceA; if any entry scores
				// higher it counts in choiceB, otherwise in choiceC. E.g. scores {5, 8, 3}:
				// picking 5 finds 8 at i = 1 (choiceB), picking 8 reaches the last index
				// (choiceC). The chosen entry is then removed from assetStore.
				int[] scores = assetStore.readArray(7);
				String kills = null;
				if (scores[order[selectedEntry]] >= 0)
				{
					int len = assetStore.size();
					for (int i = 0; i < len; i++)
					{
						if (scores[i] > scores[order[selectedEntry]])
						{
							choiceB++;
							kills = decodeString(1704);
							kills = kills.toUpperCase();
							message = kills;
							break;
						}

						if(i == len - 1)
						{
							choiceC++;
							kills = decodeString(1706);
							kills = kills.toUpperCase();
							message = kills;
						}
					}
				}
				else
				{
					choiceA++;
					kills = decodeString(1705);
					kills = kills.toUpperCase();
					message = kills;
				}
				countdown2 = 1500;
				flagAF = true;
				dialogStep = 3;
				assetStore.remove(order[selectedEntry]);
			}
		}
		else if (keyState(3) || keyState(10))
		{
			if (dialogStep == 2)
				dialogStep = 3;
		}
		else if (keyState(4) || keyState(12))
		{
			if (assetStore.size() > 0)
				if (dialogStep == 0)
					dialogStep = 1;
		}
		else if (selectedEntry > 0 && (keyState(1) || keyState(8)))
		{
			if (dialogStep == 2)
			{
				// Sprite.lineHeight is read right after showText on the new entry's label, so the
				// list shifts by that row plus the 6-pixel gap, capped at 173.
				selectedEntry--;
				assetStore.select(order[selectedEntry]);
				if (barVisible)
				{
					String s4 = decodeString(labelIds[order[selectedEntry]]);
					s4 = expandTextMarkup(s4);
					s4 = formatText(sprites2[1], s4, screenWidth - 15 - 25);
					showText(sprites2[1], s4);
					barTarget += Sprite.lineHeight + 6;
					barTimer = 0;
					if (barTarget + 0 > 173)
						barTarget = 173;
				}
			}
		}
		else if (selectedEntry < assetStore.size() - 1 && (keyState(2) || keyState(14)))
		{
			if (dialogStep == 2)
			{
				selectedEntry++;
				assetStore.select(order[selectedEntry]);
				if (barVisible)
				{
					// Moving down uses the label of the row being left, and the list bottom
					// (barTarget + barWidth2) is kept at or below 290, e.g. 100 + 170 = 270 moves
					// barTarget to 120.
					String s4 = decodeString(labelIds[order[selectedEntry - 1]]);
					s4 = expandTextMarkup(s4);
					s4 = formatText(sprites2[1], s4, screenWidth - 15 - 25);
					showText(sprites2[1], s4);
					barTarget -= Sprite.lineHeight + 6;
					barTimer = 0;
					if (barTarget + barWidth2 < 290)
						barTarget += 290 - (barTarget + barWidth2);
				}
			}
		}
		
		if (dialogStep == 0)
		{
			if ((cursorIndex += frameDelta) > 400)
			{
				cursorIndex = 400;
				bestScore2 = assetStore.pickIndex(17, Actor.characterMode);
			}
			widgets[9].advance(frameDelta);

			if ((delayTimer -= frameDelta) < 0)
				delayTimer = 0;
		}
		else if (dialogStep == 1)
		{
			// Entering the list resets selection, scroll and timers and clears updated, so entries
			// are reloaded in this same frame.
			dialogStep = 2;
			delayTimer = 2000;
			listY = barTarget = 173;
			updated = false;
			selectedEntry = 0;
			cursorIndex = 0;
		}
		else if (dialogStep == 2)
		{
			if ((cursorIndex += frameDelta) > 400)
			{
				cursorIndex = 400;
				bestScore2 = assetStore.pickIndex(17, Actor.characterMode);
			}
			widgets[9].advance(frameDelta);

			if ((delayTimer -= frameDelta) < 0)
				delayTimer = 0;

			if (barVisible)
			{
				// scroll the list towards its target position
				if (listY != barTarget)
				{
					// The step is a fixed-point share (barTimer/1000 in 1/256 units) of the
					// distance left, so it grows over time; a zero step becomes one pixel, and
					// overshooting snaps to the target.
					if ((barTimer += frameDelta) > 1000)
						barTimer = 1000;

					int direction = barTarget - listY < 0 ? -1 : 1;
					int quotient = fixedToInt((barTimer << 8) / 1000 * (barTarget - listY));
					listY += quotient != 0 ? quotient : direction;
					if (direction != (barTarget - listY < 0 ? -1 : 1))
						listY = barTarget;
				}
			}
		}
		else if (dialogStep == 3)
		{
			dialogStep = 0;
			delayTimer = 2000;
			updated = false;
			cursorIndex = 0;
		}

		// Text and entries are reloaded once after each state change, not every frame.
		if (!updated)
		{
			boolean flag1 = assetStore.hasNext();
			if (!flag1 && assetStore.size() <= 0)
			{
				// With nothing left, level 22 ends through setState2(0); other levels open the
				// result state and pick sound 5 or 4 depending on whether points reached goal.
				if (level == 22)
				{
					active = false;
					setState2(0);
				}
				else
				{
					confirmOpen = true;
					setState(8);
					if(Actor.points >= Actor.goal)
						setCurrentSound(5, false);
					else
						setCurrentSound(4, false);
				}
			}
			else
			{
				if (dialogStep == 0 || dialogStep == 3)
				{
					if (!flagAG && flag1)
					{
						// Extreme start values let loadInto narrow minValue; if it falls below
						// goal, points reset, flagAG stops this check from running again and the
						// cursor jumps to pendingY + 1.
						Node.minValue = 0x80000000;
						Node.maxValue = 0x7fffffff;
						assetStore.assign(0, Actor.points);
						assetStore.loadInto(0, 7, assetStore.data, false);
						if (Node.minValue < Actor.goal)
						{
							Actor.points = 0;
							flagAG = true;
							String s1 = decodeString(1707);
							s1 = s1.toUpperCase();
							message = s1;
							assetStore.cursor = pendingY + 1;
							assetStore.seek(pendingY + 1);
							if(assetStore.hasNext())
								flag1 = true;
							else
								flag1 = false;
						}
						else
							flag1 = false;
					}

					// The store only advances when no jump target is pending.
					if (!flag1)
						assetStore.advance();

					subtitle = decodeString(assetStore.readValue(21));
					subtitle = expandTextMarkup(subtitle);
					titleText = decodeString(assetStore.nextTextId());
					titleText = expandTextMarkup(titleText);
				} 
				else if (dialogStep == 2 || dialogStep == 1)
				{
					subtitle = decodeString(assetStore.readValue(21));
					subtitle = expandTextMarkup(subtitle);

					labelIds = assetStore.readArray(4);
					int listLength = assetStore.size();

					// shuffle the display order of the entries
					if (flagAF)
						if (listLength > 0)
						{
							flagAF = false;
							for (int i2 = 0; i2 < listLength; i2++)
								order[i2] = i2;
							for (int j2 = 0; j2 < listLength; j2++)
							{
								// Each position swaps with a random one; resetting order first
								// keeps it a permutation, so every entry still appears once.
								int rand = randomRange(0, listLength);
								int temp = order[rand];
								order[rand] = order[j2];
								order[j2] = temp;
							}
						}

					// List height is the sum of row heights plus 6 between rows; if it exceeds the
					// 117 pixels from 173 to 290 the list scrolls, otherwise it is centred, e.g.
					// height 77 moves listY down by 20.
					barWidth2 = 0;
					for (int i3 = 0; i3 < listLength; i3++)
					{
						String s3 = decodeString(labelIds[order[i3]]);
						s3 = expandTextMarkup(s3);
						s3 = formatText(sprites2[1], s3, screenWidth - 15 - 25);
						showText(sprites2[1], s3);
						barWidth2 += Sprite.lineHeight;
						if (i3 != listLength - 1)
							barWidth2 += 6;
					}
					
					if (173 + barWidth2 > 290)
						barVisible = true;
					else
					{
						barVisible = false;
						listY += (117 - barWidth2) >> 1;
					}

					assetStore.select(order[selectedEntry]);
				}

				// Negative or 99 means no actor, so the camera returns to the player (or actors[7]
				// or actors[0] on level 22 by characterMode); an index equal to invalidSlot sets
				// cameraTarget, any other sets cameraNext.
				int i1 = assetStore.pickIndex(17, Actor.characterMode);
				if (i1 >= 0 && i1 != 99 && i1 != invalidSlot)
				{
					if(level != 22)
						cameraNext = Actor.findActor(i1);
					else
						cameraNext = actors[i1];
				}
				else if(i1 >= 0 && i1 != 99)
				{
					if(level != 22)
						cameraTarget = Actor.findActor(i1);
					else
						cameraTarget = actors[i1];
				}
				else
				{
					if(level != 22)
						cameraTarget = player;
					else
						if(Actor.characterMode == 0)
							cameraTarget = actors[7];
						else
							if(Actor.characterMode == 1)
								cameraTarget = actors[0];
				}
				dialogSeed = assetStore.readValue(13);
			}
			updated = true;
		}
		
		// These run every frame after the dialogue logic, including frames where nothing changed.
		updateFrame(frameDelta);
		updateSprites();
	}
}
