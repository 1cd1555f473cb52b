import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
    implements Runnable, GameListener
{
    /**
     * Builds the line table of s1 after resolveMarkup, wrapped to width i1, with null treated as
     * empty text; entry 0 holds the line count and each line l owns three entries from 1 + 3l, of
     * which the first is read elsewhere as the line's end offset and the second as its width.
     */
    private static short[] artWorksString(Sprite sprite, String s1, int i1, int i2)
    {
        if(s1 != null)
            return sprite.computeLines(resolveMarkup(sprite, s1), i1, false);
        else
            return sprite.computeLines("", i1, false);
    }

    /**
     * Returns s1 with '\n' inserted at the wrap points that computeLines finds for width i1; null
     * and empty input are returned as is.
     */
    private static String formatText(Sprite sprite, String s1, int i1)
    {
        if(s1 == null || s1.equals(""))
            return s1;
        int j1 = s1.indexOf("\\[");
        // Placeholder width shifted left by 8 to match the shifted frame widths below; a width of
        // zero or less skips the offset remapping.
        int k1 = sprite.charWidth('\uFFFD') << 8;
        String s2 = "";
        short sindex[] = artWorksString(sprite, s1, i1, 0);
        short s3 = 0;
        if(j1 != -1 && k1 > 0)
        {
            int l1 = 0;
            for(; l1 < sindex[0]; l1++)
            {
                short s4 = sindex[(l1 * 3 + 1) + 0];
                // The line ends come from the resolved text, so every markup that starts before
                // the current end must be accounted for before that end can index the raw string.
                for(; j1 != -1 && j1 < s4; s4 = sindex[(l1 * 3 + 1) + 0])
                {
                    int i2 = s1.indexOf('|', j1 + 2);
                    int j2 = s1.indexOf('|', i2 + 1);
                    int i3 = s1.indexOf(']', j2 + 1);
                    int j3 = Integer.parseInt(s1.substring(j1 + 2, i2));
                    // The middle markup number is parsed but its value is discarded.
                    Integer.parseInt(s1.substring(i2 + 1, j2));
                    int i4 = Integer.parseInt(s1.substring(j2 + 1, i3));
                    int k4 = sprites[spriteIndex[j3]].frameIndex(i4, 0);
                    int j5 = sprites[spriteIndex[j3]].frameWidth(k4) << 8;
                    // Number of placeholders the frame takes up: the frame width divided by the
                    // placeholder width, so a 24-pixel frame with 6-pixel placeholders gives 4.
                    int l5 = fixedDivide(j5, k1);
                    int i6 = fixedToInt(l5);
                    // Every end from this line on moves by the markup length minus its
                    // placeholders, so "\[1|0|5]" (8 characters) taking 4 placeholders moves later
                    // ends 4 further into s1.
                    for(int j6 = l1; j6 < sindex[0]; j6++)
                    {
                        sindex[(j6 * 3 + 1) + 0] -= i6;
                        sindex[(j6 * 3 + 1) + 0] += (i3 - j1) + 1;
                    }

                    j1 = s1.indexOf("\\[", i3 + 1);
                }

            }

        }
        for(int k2 = 0; k2 < sindex[0]; k2++)
        {
            // A newline is added before each line except the first, unless the raw text already
            // has one at the break.
            if(s3 != 0 && (s3 >= s1.length() || s1.charAt(s3) != '\n'))
                s2 = (new StringBuffer()).append(s2).append("\n").toString();
            s2 = (new StringBuffer()).append(s2).append(s1.substring(s3, sindex[(k2 * 3 + 1) + 0])).toString();
            s3 = sindex[(k2 * 3 + 1) + 0];
        }

        return s2;
    }

    /**
     * Draws lines k1 onward (l1 of them, or all when l1 is -1) at i1, j1 with alignment bits i2,
     * drawing each markup frame itself and then handing the text, with placeholders standing in
     * for the markup, to drawLines; flag draws frames against the full screen but only where their
     * centre falls inside the clip that was set on entry.
     */
    private static void drawText(Sprite sprite, Graphics g, String s1, short sindex[], int i1, int j1, int k1, int l1, int i2, 
            int j2, boolean flag)
    {
        if(s1 == null || s1.equals(""))
            return;
        // Index of the end offset of line k1, the first drawn line.
        int k2 = 1 + k1 * 3;
        int l2 = s1.indexOf("\\[");
        int i3 = sprite.charWidth('\uFFFD') << 8;
        if(l2 == -1 || i3 <= 0)
        {
            sprite.drawLines(g, s1, sindex, i1, j1, k1, l1, i2, -1);
            return;
        }
        short s2 = 0;
        int i4 = -1;
        int j4 = -1;
        int k4 = -1;
        int l4 = -1;
        int j5 = -1;
        boolean flag1 = sprite.highlight;
        short s3 = sindex[0];
        int l5 = sprite.getFontHeight();
        int i6 = sprite.getLineSpacing();
        int j6 = l5 + i6;
        if(l1 == -1)
            l1 = s3;
        // Clamps the count so drawing stops at the table's last line.
        if(k1 + l1 > s3)
            l1 = s3 - k1;
        int k6 = j1;
        // Bit 0x20 lifts the block by the full spacing of the lines after the first, bit 2 by half
        // of it, so j1 refers to the last or middle line.
        if((i2 & 0x20) != 0)
        {
            k6 -= j6 * (l1 - 1);
        } else
        {
            if((i2 & 2) != 0)
                k6 -= (j6 * (l1 - 1)) >> 1;
        }
        if(flag)
        {
            // The caller's clip is saved here and restored after the frames are drawn.
            j4 = screenGraphics.getClipX();
            k4 = screenGraphics.getClipY();
            l4 = screenGraphics.getClipWidth();
            j5 = screenGraphics.getClipHeight();
            setClipRegion(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        // markup in the lines before the first drawn one is replaced by placeholders
        for(; l2 != -1 && l2 < sindex[k2] && k2 > 1; l2 = s1.indexOf("\\["))
        {
            int l7 = s1.indexOf('|', l2 + 2);
            int i8 = s1.indexOf('|', l7 + 1);
            int l8 = s1.indexOf(']', i8 + 1);
            int k9 = Integer.parseInt(s1.substring(l2 + 2, l7));
            Integer.parseInt(s1.substring(l7 + 1, i8));
            int k10 = Integer.parseInt(s1.substring(i8 + 1, l8));
            int i11 = sprites[spriteIndex[k9]].frameIndex(k10, 0);
            int k11 = sprites[spriteIndex[k9]].frameWidth(i11) << 8;
            int i12 = fixedDivide(k11, i3);
            int k12 = fixedToInt(i12);
            for(int j7 = 0; j7 < k12; j7++)
            {
                s1 = (new StringBuffer()).append(s1.substring(0, l2 + j7)).append('\uFFFD').append(s1.substring(l8 + 1 + j7)).toString();
                l8 = l2 - 1;
            }

        }

        // Each pass finds the first remaining markup afresh, because the previous pass has already
        // turned the one before it into placeholders.
        for(; l2 != -1; l2 = s1.indexOf("\\["))
        {
            int j8 = s1.indexOf('|', l2 + 2);
            int i9 = s1.indexOf('|', j8 + 1);
            int l9 = s1.indexOf(']', i9 + 1);
            int j10 = Integer.parseInt(s1.substring(l2 + 2, j8));
            Integer.parseInt(s1.substring(j8 + 1, i9));
            int j11 = Integer.parseInt(s1.substring(i9 + 1, l9));
            int l11 = sprites[spriteIndex[j10]].frameIndex(j11, 0);
            int j12 = sprites[spriteIndex[j10]].frameWidth(l11) << 8;
            int l12 = fixedDivide(j12, i3);
            int i13 = fixedToInt(l12);
            int j13 = i1;
            int k3 = 0;
            int i5 = k2;
            // Walks the drawn lines until one ends after the markup, giving that line's y and,
            // from its width entry, its left x for the alignment bits 8 and 1.
            do
            {
                if(k3 >= l1)
                    break;
                i4 = k6 + k3 * j6;
                if(l2 < sindex[i5])
                {
                    // Start offset of the line that holds the markup, which is the end offset of
                    // the line before it.
                    if(k1 + k3 > 0)
                        s2 = sindex[1 + (k1 + k3 - 1) * 3];
                    else
                        s2 = 0;
                    if((i2 & 0x2b) != 0)
                    {
                        if((i2 & 8) != 0)
                        {
                            j13 = i1 - sindex[2 + k3 * 3];
                        } else
                        {
                            if((i2 & 1) != 0)
                                j13 = i1 - (sindex[2 + k3 * 3] >> 1);
                        }
                        if((i2 & 0x20) != 0)
                        {
                            i4 -= sprite.getFontHeight();
                        } else
                        {
                            if((i2 & 2) != 0)
                                i4 -= sprite.getFontHeight() >> 1;
                        }
                    }
                    break;
                }
                k3++;
                i5 += 3;
            } while(true);
            // Half the font height is added so the frame is drawn centred on the text row.
            i4 += l5 >> 1;
            // "\^" toggles highlighting; find the state at the start of this line
            boolean flag3 = flag1;
            // Replays every "\^" toggle from the start of the text up to the start of this line; a
            // backslash also skips the character after it.
            for(int i14 = 0; i14 < s2; i14++)
            {
                if(s1.charAt(i14) == '\\')
                {
                    i14++;
                    if(s1.charAt(i14) == '^')
                        flag3 = !flag3;
                }
            }

            sprite.highlight = flag3;
            String s4 = s1.substring(s2, l2);
            sprite.measureText(s4, null);
            // The frame's x is the line's left edge plus the measured width of the text before the
            // markup plus half the frame width, so the frame sits centred in its reserved space.
            int i15 = j13 + (Sprite.textWidth + fixedToInt(j12 >> 1));
            if(flag)
            {
                if(i15 > j4 && i15 < j4 + l4 && i4 > k4 && i4 < k4 + j5)
                    sprites[spriteIndex[j10]].drawFrame(g, l11, i15, i4, 0, 0, 0);
            } else
            {
                sprites[spriteIndex[j10]].drawFrame(g, l11, i15, i4, 0, 0, 0);
            }
            // The first step replaces the whole markup with one placeholder and sets l9 so that
            // later steps insert the rest right after it, leaving exactly i13 placeholders.
            for(int j14 = 0; j14 < i13; j14++)
            {
                s1 = (new StringBuffer()).append(s1.substring(0, l2 + j14)).append('\uFFFD').append(s1.substring(l9 + 1 + j14)).toString();
                l9 = l2 - 1;
            }

        }

        if(flag)
            setClipRegion(screenGraphics, j4, k4, l4, j5);
        // Highlight state is restored before the text pass so drawLines starts from the caller's
        // setting.
        sprite.highlight = flag1;
        sprite.drawLines(g, s1, sindex, i1, j1, k1, l1, i2, -1);
    }

    /**
     * Leaves the measured size of the resolved text in Sprite.textWidth and Sprite.textHeight.
     */
    private static void showText(Sprite sprite, String s1)
    {
        s1 = resolveMarkup(sprite, s1);
        sprite.measureText(s1, null);
    }

    /**
     * Allocates 17 entries on first use but zeroes only the first 7, so later entries keep their
     * values across calls.
     */
    private static void clearCooldowns()
    {
        if(bonusValues == null)
            bonusValues = new int[17];
        for(int i1 = 0; i1 < 7; i1++)
            bonusValues[i1] = 0;

    }

    private static void showPopup(int i1, int j1, int k1, boolean flag, boolean flag1, int l1)
    {
        drawPopup(i1, j1, k1, flag, flag1, l1, false);
    }

    /**
     * Draws a white rounded box with a black border above point j1, k1 holding string i1,
     * optionally with a frame from sprites[9] at one of its edges; any exception during drawing is
     * swallowed, so the box may be left partly drawn.
     */
    public static void drawPopup(int i1, int j1, int k1, boolean flag, boolean flag1, int l1, 
            boolean flag2)
    {
        String s1 = expandTextMarkup(decodeString(i1));
        String s2 = "";
        int j2 = 0;
        try
        {
            sprites[2].measureText(s1, null);
            // A padding of 24 is added on both axes, and the width is kept between 80 and 180 by
            // rewrapping wider text to 180.
            int s3 = Sprite.textWidth + 24;
            int s4 = Sprite.textHeight + 24;
            if(s3 < 80)
            {
                s3 = 80;
                s2 = s1;
            } else
            {
                if(s3 > 180)
                {
                    s2 = formatText(sprites[2], s1, 180);
                    sprites[1].measureText(s2, null);
                    s3 = Sprite.textWidth + 24;
                    s4 = Sprite.textHeight + 24;
                }
            }
            // j2 shifts the box to stay within x 0 to 230; text 100 wide gives a 124-wide box, so
            // at j1 = 20 its left edge is -42 and j2 becomes 42.
            if(j1 - (s3 >> 1) < 0)
                j2 = -(j1 - (s3 >> 1));
            if(j1 + (s3 >> 1) > 230)
                j2 = 230 - (j1 + (s3 >> 1));
            // A box whose top would lie above y 10 is moved down, which also turns off the frame
            // that flag2 asks for.
            if(k1 - s4 < 10)
            {
                k1 = s4 + 10;
                flag2 = false;
            }
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRoundRect((j1 - (s3 >> 1)) + j2, k1 - s4, s3, s4, 16, 16);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect((j1 - (s3 >> 1)) + j2, k1 - s4, s3, s4, 16, 16);
            if(flag2)
            {
                Sprite sprite = sprites[9];
                Graphics g = screenGraphics;
                // flag1 puts the edge frame on the box's top edge instead of its bottom edge.
                int l2 = flag1 ? k1 - s4 : k1;
                int i3 = flag1 ? 128 : 127;
                sprite.drawFrame(g, i3, j1, l2, 0, 0, 0);
            } else
            {
                if(flag)
                {
                    Sprite sprite1 = sprites[9];
                    Graphics g1 = screenGraphics;
                    int i4 = flag1 ? k1 - s4 : k1;
                    int j4 = flag1 ? 122 : 123;
                    sprite1.drawFrame(g1, j4, l1, i4, 0, 0, 0);
                }
            }
            if(s2 == "")
                s2 = s1;
            // The text is centred horizontally on the shifted box and vertically on its middle.
            drawFormattedText(2, 0, s2, j1 + j2, k1 - (s4 >> 1), 3);
        }
        catch(Exception exception)
        {
        }
    }

    public static final void drawBackdrop(Sprite sprite, int i1, int j1)
    {
        // Prepares the sprite's palettes and passes palette 0 to applyPalette with the arguments 4
        // and 1.
        sprite.preparePalettes();
        sprite.applyPalette(4, (int[])sprite.getPalette(0), 1);
    }

    private static void invertBackdrop(Sprite sprite, int i1, int j1)
    {
        // Fills palette 1 with palette 0's colours with the RGB bits inverted and the top byte
        // kept, from entry paletteSize - 1 down to entry 0.
        sprite.preparePalettes();
        int ai[] = (int[])sprite.getPalette(0);
        int ai1[] = (int[])sprite.getPalette(1);
        int i2 = sprite.paletteSize;
        for(; i2 > 0; ai1[i2] = ai[i2] ^ 0xffffff)
            i2--;

    }

    /**
     * Builds a 60 by 228 overlay of opaque white on translucent black: 196 rows of a band that
     * widens downward, 12 rows of a half ellipse, then 20 translucent rows, 13680 pixels in all;
     * it also fills a 14 by 14 translucent square.
     */
    private static void createImages()
    {
        int i1 = 0xffffff;
        int j1 = 0x60000000;
        int k1 = 0;
        cursorX = 0;
        bonusX = new int[13680];
        bonusY = Sprite.obtainBuffer(null);
        int l1 = 144 << 8;
        int j2 = 900 << 8;
        for(int i3 = -20; i3 < 176; i3++)
        {
            for(int k3 = 0; k3 < 60; k3++)
                if(k3 >= 17 - (i3 * 11) / 100 && k3 <= 42 + i3 / 10)
                    bonusX[k1++] = i1;
                else
                    bonusX[k1++] = j1;

        }

        for(int l3 = 0; l3 < 12; l3++)
        {
            int k2 = l3 * l3 << 8;
            int i4 = fixedDivide(k2, l1);
            for(int j4 = 0; j4 < 60; j4++)
            {
                // Column x is white when (x - 30)² / 900 + row² / 144 stays within fixedOne, which
                // gives an ellipse 30 wide on each side and 12 rows deep.
                int l2 = j4 << 8;
                l2 -= 7680;
                k2 = fixedMultiply(l2, l2);
                k2 = fixedDivide(k2, j2);
                k2 += i4;
                if(k2 <= fixedOne)
                    bonusX[k1++] = i1;
                else
                    bonusX[k1++] = j1;
            }

        }

        for(int k4 = 0; k4 < 20; k4++)
        {
            for(int j3 = 0; j3 < 60; j3++)
                bonusX[k1++] = j1;

        }

        for(int l4 = k1 = 0; l4 < 14; l4++)
        {
            for(int k4_1 = 0; k4_1 < 14; k4_1++)
                bonusY[k1++] = j1;

        }

        backgroundImage = Image.createRGBImage(bonusY, 14, 14, true);
        overlayImage = Image.createRGBImage(bonusX, 60, 228, true);
        // The large buffer is dropped once the image holds the pixels.
        bonusX = null;
    }

    private static void updateMessage()
    {
        // cheatLevel first counts up to 20 as a delay at 100 * frameDelta / 1024 per call; the
        // message then starts 20 pixels past the right edge and moves left at the same rate until
        // its measured width has passed x 0.
        if(cheatLevel < 20)
        {
            cheatLevel += 100 * frameDelta >> 10;
            if(cheatLevel >= 20)
            {
                cheatLevel = 20;
                messageX = SCREEN_WIDTH + 20;
            }
        } else
        {
            messageX -= 100 * frameDelta >> 10;
            sprites[1].measureText(message2, null);
            if(messageX < -Sprite.textWidth)
            {
                message2 = null;
                cheatLevel = 0;
            }
        }
    }

    /**
     * Sets the actor's skill bit in equipFlags; type 4 uses group 4 and bit params[25], other
     * types use params[0] and params[1] and then, depending on inventory[group][8], either set the
     * target's state or mark the actor finished.
     */
    static final void learnSkill(Actor actor)
    {
        int i1;
        int j1;
        if(actor.type == 4)
        {
            i1 = 4;
            j1 = actor.params[25];
        } else
        {
            playSound(7, false);
            i1 = actor.params[0];
            j1 = actor.params[1];
            if(inventory[i1][8] == 1)
            {
                actor.target.setState(actor.params[3], 1);
                actor.params[7] = 1;
            } else
            {
                actor.finished = true;
            }
        }
        equipFlags[i1] |= 1 << j1;
        // Once the group's count reaches inventory[group][0], command 116 fires with the entry
        // picked by stage, index 1 at stage 11.
        if(countLearnedSkills(i1) >= inventory[i1][0])
            triggerCommand(116, inventory[i1][1 + (stage - 11)], -1, -1, -1);
        message2 = (new StringBuffer()).append(decodeString(1268)).append(" ").append(decodeString(1269 + i1)).append(" ").append(countLearnedSkills(i1)).append("/").append(inventory[i1][0]).toString();
        // Resetting cheatLevel restarts the delay and scroll in updateMessage for the new message.
        cheatLevel = 0;
        if(inventory[i1][7] > 0)
            triggerCommand(120, inventory[i1][7], -1, -1, -1);
        if(actor.type == 26 && actor.params[6] != -1)
            triggerCommand(116, actor.params[6], -1, -1, -1);
    }

    /**
     * Counts the set bits of group i1's 32-bit mask; setting a bit that is already set does not
     * change the count.
     */
    private static int countLearnedSkills(int i1)
    {
        int j1 = 0;
        for(int k1 = 0; k1 < 32; k1++)
            if(((equipFlags[i1] >> k1) & 1) == 1)
                j1++;

        return j1;
    }

    /**
     * Java takes shift counts modulo 32, so j1 values of 32 and above test bit j1 & 31.
     */
    static final boolean hasSkill(int i1, int j1)
    {
        if(((equipFlags[i1] >> j1) & 1) == 1)
            return true;
        else
            return false;
    }

    /**
     * Records bit i1 of cameraY and calls unlockSkill(12) on every call that leaves exactly 12
     * bits set, including one that repeats a bit already set.
     */
    private static void markLearned(int i1)
    {
        if(i1 < 0 || i1 >= 32)
            return;
        cameraY |= 1 << i1;
        int j1 = 0;
        for(int k1 = 0; k1 < 32; k1++)
            if(((cameraY >> k1) & 1) == 1)
                j1++;

        if(j1 == 12)
            unlockSkill(12);
    }

    /**
     * Returns 1000·t for the t that solves l1·t² + 300·t = k1, with l1 the whole part of half of
     * i1, by the quadratic formula; with l1 = 1 and k1 = 301 the root is about 302 and t about 1,
     * giving about 1000.
     */
    private static int computeCost(int i1, int j1, int k1)
    {
        int l1 = fixedToInt(fixedMultiply(fixedHalf, i1));
        // Subtracting -k1 times 4·l1 gives 300² + 4·l1·k1, the discriminant; a negative value
        // gives a root of 0.
        int i4 = 300 * 300 - (l1 << 2) * -k1;
        int i2;
        // integer square root of i4 through the lookup table
        if(i4 >= 0x10000)
        {
            if(i4 >= 0x1000000)
            {
                if(i4 >= 0x10000000)
                {
                    if(i4 >= 0x40000000)
                        i2 = lookupTable[i4 >> 24] << 8;
                    else
                        i2 = lookupTable[i4 >> 22] << 7;
                } else
                {
                    if(i4 >= 0x4000000)
                        i2 = lookupTable[i4 >> 20] << 6;
                    else
                        i2 = lookupTable[i4 >> 18] << 5;
                }
            } else
            {
                if(i4 >= 0x100000)
                {
                    if(i4 >= 0x400000)
                        i2 = lookupTable[i4 >> 16] << 4;
                    else
                        i2 = lookupTable[i4 >> 14] << 3;
                } else
                {
                    if(i4 >= 0x40000)
                        i2 = lookupTable[i4 >> 12] << 2;
                    else
                        i2 = lookupTable[i4 >> 10] << 1;
                }
            }
        } else
        {
            if(i4 >= 256)
            {
                if(i4 >= 4096)
                {
                    if(i4 >= 16384)
                        i2 = lookupTable[i4 >> 8];
                    else
                        i2 = lookupTable[i4 >> 6] >> 1;
                } else
                {
                    if(i4 >= 1024)
                        i2 = lookupTable[i4 >> 4] >> 2;
                    else
                        i2 = lookupTable[i4 >> 2] >> 3;
                }
            } else
            {
                if(i4 >= 0)
                    i2 = lookupTable[i4] >> 4;
                else
                    i2 = 0;
            }
        }
        // The shift binds after the addition, so this is (root - 300) shifted left by 8, divided
        // by 2·l1 in the same scale.
        return fixedToInt(fixedDivide(-300 + i2 << 8, l1 << 1 << 8) * 1000);
    }

    /**
     * Evaluates 300·t + (i1 / 2)·t² for t = k1 / 1000 with both terms shifted left by 8, the
     * forward form of the equation that computeCost solves.
     */
    public static final int scaleCost(int i1, int j1, int k1)
    {
        int l1 = (300 << 8) * k1 / 1000 + fixedMultiply(fixedHalf, i1) * k1 / 1000 * k1 / 1000;
        return l1;
    }

    /**
     * Maps stages 11 to 17 to a level, with flag choosing the higher of each pair, and never lets
     * the level fall; stage 13 with flag set gives 6 but leaves an earlier 8 in place.
     */
    private static void updateUnlockLevel(boolean flag)
    {
        int i1 = bonusLevel;
        switch(stage)
        {
        default:
            break;

        case 11: // '\013'
            bonusLevel = 1;
            break;

        case 12: // '\f'
            bonusLevel = flag ? 4 : 3;
            break;

        case 13: // '\r'
            bonusLevel = flag ? 6 : 5;
            break;

        case 14: // '\016'
            bonusLevel = flag ? 8 : 7;
            break;

        case 15: // '\017'
            bonusLevel = flag ? 10 : 9;
            break;

        case 16: // '\020'
            bonusLevel = 11;
            break;

        case 17: // '\021'
            bonusLevel = 2;
            break;
        }
        if(bonusLevel < i1)
            bonusLevel = i1;
    }

    private static void retryPendingSkill()
    {
        // lastEvent of -1 means there is nothing to replay.
        if(lastEvent != -1)
            setCurrentSound(lastEvent, autoRepeat);
    }

    /**
     * Returns progress to stage 11 and clears level, bonus count and name, then saves so the
     * cleared state persists.
     */
    private static void resetState()
    {
        stage = 11;
        bonusLevel = 0;
        autoPlay = false;
        pendingReset = true;
        bonusCount = 0;
        charName = "";
        saveGame();
    }

    private static boolean paused;
    private static int[][] tileMap;
    /**
     * Maps the first markup number to an index into sprites.
     */
    private static int[] spriteIndex;
    private static int[] itemFlags;
    private static int[] cellFlags2;
    private static Sprite fontSprite;
    private static int[] coordX;
    private static int[] cellY;
    private static int[] xPositions;
    private static int[] yPositions;
    private static int cursorX;
    private static int[] bonusX;
    /**
     * Must hold at least 196 entries for the 14 by 14 square built in createImages.
     */
    private static int[] bonusY;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Widget[] widgets;
    private static short[] charWidths;
    private static byte[] payloadBuffer;
    private static String statusText;
    private static int bonusCount;
    static Actor playerUnit;
    private static Node[] enemies;
    private static Image backgroundImage2;
    private static String charName;
    private static boolean autoPlay;
    private static boolean pendingReset;
    /**
     * Delay counter for the scrolling message: below 20 it is still counting, at 20 the message is
     * moving.
     */
    private static int cheatLevel;
    private static int messageX;
    private static String message2;
    public static Sprite[] sprites;
    public static int[][] inventory;
    /**
     * One 32-bit learned mask per group, indexed by the group numbers learnSkill uses.
     */
    private static int[] equipFlags;
    private static int bonusLevel;
    private static int lastEvent;
    private static boolean autoRepeat;
    public static int[] bonusValues;
    /**
     * Bitmask filled by markLearned, read only as a count of set bits.
     */
    private static int cameraY;
    public static int stage;
    public static Graphics screenGraphics = null;
    static int SCREEN_WIDTH = 240;
    static int SCREEN_HEIGHT = 320;
    static int frameDelta;
    /**
     * Fixed-point one: values carry 8 fractional bits, which is why widths and coordinates are
     * shifted left by 8.
     */
    private static int fixedOne = 256;
    private static int fixedHalf = 256 >> 1;
    /**
     * Read by computeCost at indexes up to 255.
     */
    private static int[] lookupTable;
}
