/*
 * Runs a menu or dialog screen on a MIDP canvas, keeping all of its state in static fields.
 * updateTransition is called once per frame with frameDelta already set. It plays widget 0's
 * opening or closing animation, and when a closing animation ends it turns the pending fadeAlpha
 * request into a queued key or a reopening. drawTextLines paints the visible window of the item
 * list. It reads each packed itemFlags entry for the text id and for flag bits that choose the
 * palette and icons. expandTextMarkup and expandGlyphTags rewrite inline tags before text is
 * measured or drawn, and rgbToHsv packs a colour into fixed-point HSV.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so all instances share one screen state.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    /**
     * Indexes baseOffsets to choose widget 0's animation set; level 6 also relabels text id 86 in
     * drawTextLines.
     */
    public static int level;
    private static boolean paused;
    private static int actionTimer;
    private static Node[] enemies;
    private static int[] colorIndices;
    private static int slotWidth;
    /**
     * Transition direction: positive while opening, negative while closing, zero when idle.
     */
    private static int direction2;
    /**
     * Absolute index of the focused item; drawTextLines compares it with line + pendingCount.
     */
    private static int phaseIndex;

    public static int frameTick;
    public static int[] bonusValues;
    public static Sprite[] sprites;
    static Actor playerUnit;
    private static int[] baseOffsets;
    private static int selectedIndex;
    public static Graphics screenGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Elapsed time per call, added to or subtracted from deadline and passed to widget 0's update.
     */
    static int frameDelta;

    /**
     * Returns true only on the call where a transition completes. A nonzero fadeAlpha while idle
     * starts a closing animation: 9 + baseOffsets[level], or 15 when fadeAlpha is 3.
     */
    private static boolean updateTransition(boolean forceRedraw) {
        if (fadeAlpha != 0 && direction2 == 0) {
            direction2 = -1;
            widgets[0].setAnimation(9 + baseOffsets[level], 1);
            if (fadeAlpha == 3) {
                widgets[0].setAnimation(15, 1);
            }
        }
        // Any animation other than the resting loops 8 and 14 keeps the screen repainting.
        if (widgets[0].animation != 8 && widgets[0].animation != 14) {
            needsRedraw = true;
        }
        // Opening: deadline counts up by frameDelta. On finish it is reset to 300 and widget 0
        // settles into its looping animation, which is 14 instead of 8 + baseOffset when hasChoice
        // is set.
        if (direction2 > 0) {
            deadline += (long) frameDelta;
            needsRedraw = true;
            widgets[0].update(frameDelta);
            if (widgets[0].isFinished()) {
                deadline = 300L;
                direction2 = 0;
                animating = false;
                widgets[0].setAnimation(8 + baseOffsets[level], -1);
                if (hasChoice) {
                    widgets[0].setAnimation(14, -1);
                }
                return true;
            }
        } else if (direction2 < 0) {
            deadline -= (long) frameDelta;
            needsRedraw = true;
            widgets[0].update(frameDelta);
            if (widgets[0].isFinished() || pendingAction) {
                deadline = 0L;
                direction2 = 0;
                pendingAction = false;
                if (fadeAlpha == 4) {
                    queueKey(actionTimer);
                    widgets[0].setAnimation(7 + baseOffsets[level], 1);
                } else if (fadeAlpha == 1) {
                    queueKey(4);
                } else if (fadeAlpha == 2) {
                    hasChoice = true;
                    direction2 = 1;
                    widgets[0].setAnimation(13, 1);
                } else if (fadeAlpha == 3) {
                    hasChoice = false;
                    direction2 = 1;
                }
                // Clearing the request here stops the check at the top from starting another
                // closing on the next call.
                fadeAlpha = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves widget 0 and applies the position immediately.
     */
    private static void setViewOffset(int x, int y) {
        widgets[0].x = x;
        widgets[0].y = y;
        widgets[0].applyPosition();
    }

    /**
     * The current frame id minus 17 indexes a row of animFrames. For a row {10, 6, 20} this
     * returns 10 + 20/2 = 20, so the frame id must be at least 17 and inside the table.
     */
    private static int getCursorCenterX() {
        int animation = widgets[0].animation;
        int frame = widgets[0].frame;
        int rect = widgets[0].sprite.getAnimFrame(animation, frame) - 17;
        return animFrames[rect][0] + (animFrames[rect][2] >> 1);
    }

    /**
     * For the row {10, 6, 20} this gives 10 + 20 + 6/2 = 33.
     */
    private static int getCursorCenterY() {
        int animation = widgets[0].animation;
        int frame = widgets[0].frame;
        int rect = widgets[0].sprite.getAnimFrame(animation, frame) - 17;
        return animFrames[rect][0] + animFrames[rect][2] + (animFrames[rect][1] >> 1);
    }

    /**
     * For the row {10, 6, 20} this gives 30.
     */
    private static int getCursorRight() {
        int animation = widgets[0].animation;
        int frame = widgets[0].frame;
        int rect = widgets[0].sprite.getAnimFrame(animation, frame) - 17;
        return animFrames[rect][0] + animFrames[rect][2];
    }

    /**
     * Returns the row's middle value, 6 for the row {10, 6, 20}.
     */
    private static int getCursorWidth() {
        int animation = widgets[0].animation;
        int frame = widgets[0].frame;
        int rect = widgets[0].sprite.getAnimFrame(animation, frame) - 17;
        return animFrames[rect][1];
    }

    /**
     * Draws centred on the screen's middle column with align 3, style 1 (widget 11 line icons), no
     * palette overrides and 23-pixel spacing.
     */
    private static void drawTextBox(int y, int height) {
        drawTextLines(screenWidth >> 1, y, 3, 1, 0, 23);
    }

    /**
     * Draws min(count2, phase) lines starting at item pendingCount, wrapping modulo count2. Style
     * bits: 1 widget 11 icons, 2 shadow, 4 and 16 focus icons, 8 bullets, 32 no scroll arrows, 64
     * keep case, 128 expand markup. Align bits 1 and 4 place the bullets, 2 centres vertically and
     * 16 lowers the icons. palettes holds 4-bit palette numbers plus one, and a zero nibble means
     * the default palette.
     */
    private static void drawTextLines(int x, int y, int align, int style, int palettes, int lineSpacing) {
        int shadowPass = 0;
        // Widget 11's focus, alternate and idle frame ids are read once here and reused for every
        // line.
        if ((style & 1) == 1) {
            focusCol = widgets[11].animation;
            focusRow = widgets[11].frame;
            focusIconId = widgets[11].sprite.getAnimFrame(focusCol, focusRow);
            altIconId = widgets[11].sprite.getAnimFrame(3, focusRow);
            animIndex = widgets[11].sprite.getAnimFrame(0, 0);
        }

        if ((style & 2) != 0) {
            shadowPass = 1;
        }

        int lineX = x;
        int lineY = y;
        if ((align & 2) == 2) {
            // Vertical centring example: with 5 visible lines and spacing 23, the first line sits
            // at y - 4 * 11 = y - 44.
            lineY = y - ((count2 < phase ? count2 : phase) - 1) * (lineSpacing >> 1);
        }

        int firstY = lineY;
        for (int line = 0; line < (count2 < phase ? count2 : phase); line++) {
            // cycleIndex steps widget 11's palette through 0 to 4 as the list scrolls.
            int item = (pendingCount + line) % count2;
            int cycleIndex = (pendingCount + line) % 5;
            if ((style & 1) == 1) {
                widgets[11].sprite.setPalette(cycleIndex);
            }

            // Reset for each line, because the align-4 bullet advances lineX by 15 pixels.
            if ((style & 8) == 8) {
                lineX = x;
            }

            if (item >= 0) {
                // The low 28 bits of an entry hold its text id. Without an active menu, each line
                // reads as text 0 followed by its 1-based number.
                String text = activeMenu != null ? decodeString(itemFlags[item] & 268435455) : new StringBuffer().append(decodeString(0)).append(" ").append(item + 1).toString();
                if (activeMenu != null && activeMenu == accessoryMenu) {
                    // In the accessory menu, "%i" is replaced by the 1-based item number, or the
                    // number is appended when there is no marker.
                    int marker = text.indexOf("%i");
                    if (marker < 0) {
                        text = new StringBuffer().append(text).append(" ").append(item + 1).toString();
                    } else {
                        text = new StringBuffer().append(text.substring(0, marker)).append(item + 1).append(text.substring(marker + 2, text.length())).toString();
                    }
                }

                if ((itemFlags[item] & 268435455) == 86 && level == 6) {
                    text = "Conversations";
                }

                if ((style & 128) == 128) {
                    text = expandTextMarkup(text);
                }

                // Text is upper-cased unless style 64 or entry bit 30 is set.
                if ((style & 64) != 64 && (itemFlags[item] & 1073741824) != 1073741824) {
                    text = text.toUpperCase();
                }

                // The width is returned through the static Sprite.lastTextWidth, so it must be
                // read before any other measurement.
                sprites[2].measureString(text, null);
                int textWidth = Sprite.lastTextWidth;
                // Bit-31 entries take palette priority. The shadow pass uses 8 and the main pass
                // 2, otherwise nibble 16-19 applies, so 0x30000 selects palette 2.
                if ((itemFlags[item] & -2147483648) == Integer.MIN_VALUE) {
                    if ((style & 2) == 2) {
                        sprites[2].setPalette(shadowPass != 0 ? 8 : 2);
                    } else if ((palettes & 983040) != 0) {
                        sprites[2].setPalette((palettes & 983040) / 65536 - 1);
                    } else {
                        sprites[2].setPalette(2);
                    }
                } else if (line + pendingCount == phaseIndex) {
                    if ((itemFlags[item] & 1073741824) == 1073741824) {
                        sprites[2].setPalette(3);
                    } else if ((style & 2) == 2) {
                        sprites[2].setPalette(shadowPass != 0 ? 6 : 7);
                    } else if ((itemFlags[item] & 536870912) == 536870912) {
                        if ((palettes & 61440) != 0) {
                            sprites[2].setPalette((palettes & 61440) / 4096 - 1);
                        } else {
                            sprites[2].setPalette(2);
                        }
                    } else if ((palettes & 251658240) != 0) {
                        sprites[2].setPalette((palettes & 251658240) / 16777216 - 1);
                    } else {
                        sprites[2].setPalette(0);
                    }
                } else if ((itemFlags[item] & 1073741824) == 1073741824) {
                    sprites[2].setPalette(3);
                } else if ((style & 2) == 2) {
                    sprites[2].setPalette(shadowPass != 0 ? 8 : 9);
                } else if ((itemFlags[item] & 536870912) == 536870912) {
                    if ((palettes & 61440) != 0) {
                        sprites[2].setPalette((palettes & 61440) / 4096 - 1);
                    } else {
                        sprites[2].setPalette(2);
                    }
                } else if ((palettes & 15728640) != 0) {
                    sprites[2].setPalette((palettes & 15728640) / 1048576 - 1);
                } else {
                    sprites[2].setPalette(1);
                }

                // The half-line shift covers icon painting only and is undone at the block's end,
                // so the text itself is not shifted.
                if ((align & 16) == 16) {
                    lineY += lineHeight >> 1;
                }

                if ((itemFlags[item] & -2147483648) == Integer.MIN_VALUE) {
                    if ((style & 1) == 1) {
                        widgets[11].sprite.paintFrame(screenGraphics, animIndex, lineX, lineY, 0, 0, 0);
                    }

                    if ((style & 8) == 8) {
                        if ((align & 1) == 1) {
                            // With centred text the bullet sits 10 pixels left of the text's left
                            // edge.
                            sprites[9].paintFrame(screenGraphics, 11, lineX - (textWidth >> 1) - 10, lineY, 0, 0, 0);
                        } else if ((align & 4) == 4) {
                            lineX += 5;
                            sprites[9].paintFrame(screenGraphics, 11, lineX, lineY, 0, 0, 0);
                            lineX += 10;
                        }
                    }
                } else if (line + pendingCount == phaseIndex) {
                    if ((style & 1) == 1) {
                        widgets[11].sprite.paintFrame(screenGraphics, focusIconId, lineX, lineY, 0, 0, 0);
                        widgets[11].sprite.paintFrame(screenGraphics, cycleIndex + 3, lineX, lineY, 0, 0, 0);
                    }

                    if ((style & 4) == 4) {
                        sprites[9].paintFrame(screenGraphics, 217 + (slotWidth << 1), lineX, lineY, 0, 0, 0);
                    }

                    if ((style & 16) == 16) {
                        // With a single item the focus icon is 215 instead of the slot-width-based
                        // frame.
                        int icon = count2 > 1 ? 217 + (slotWidth << 1) : 215;
                        sprites[9].paintFrame(screenGraphics, icon, screenWidth >> 1, lineY, 0, 0, 0);
                    }

                    if ((style & 8) == 8) {
                        if ((align & 1) == 1) {
                            // Bit-29 entries get bullet frame 11, all others frame 10.
                            int icon = (itemFlags[item] & 536870912) == 536870912 ? 11 : 10;
                            sprites[9].paintFrame(screenGraphics, icon, lineX - (textWidth >> 1) - 10, lineY, 0, 0, 0);
                        } else if ((align & 4) == 4) {
                            lineX += 5;
                            int icon = (itemFlags[item] & 536870912) == 536870912 ? 11 : 10;
                            sprites[9].paintFrame(screenGraphics, icon, lineX, lineY, 0, 0, 0);
                            lineX += 10;
                        }
                    }
                } else {
                    if ((style & 1) == 1) {
                        // A non-focused line at selectedIndex shows widget 11's alternate frame
                        // instead of the idle one.
                        widgets[11].sprite.paintFrame(screenGraphics, line + pendingCount == selectedIndex ? altIconId : animIndex, lineX, lineY, 0, 0, 0);
                    }

                    if ((style & 8) == 8) {
                        if ((align & 1) == 1) {
                            int icon = (itemFlags[item] & 536870912) == 536870912 ? 11 : 10;
                            sprites[9].paintFrame(screenGraphics, icon, lineX - (textWidth >> 1) - 10, lineY, 0, 0, 0);
                        } else if ((align & 4) == 4) {
                            lineX += 5;
                            int icon = (itemFlags[item] & 536870912) == 536870912 ? 11 : 10;
                            sprites[9].paintFrame(screenGraphics, icon, lineX, lineY, 0, 0, 0);
                            lineX += 10;
                        }
                    }
                }

                // Bit-30 entries other than text 67 get images[2] drawn at x 218, and dirtyFlag
                // keeps the result.
                if ((itemFlags[item] & 1073741824) == 1073741824 && (itemFlags[item] & 268435455) != 67) {
                    dirtyFlag = ImageUtil.drawImage(screenGraphics, images[2], 218, lineY - 8, 24);
                }

                if ((align & 16) == 16) {
                    lineY -= lineHeight >> 1;
                }

                // The shadow pass draws one pixel right and down; the main pass then draws in
                // place.
                sprites[2].drawString(screenGraphics, text, lineX + (shadowPass != 0 ? 1 : 0), lineY + (shadowPass != 0 ? 1 : 0), align);
            }

            // With a shadow style every line is drawn twice: offset by one pixel first, then in place.
            if (shadowPass != 0) {
                shadowPass = 0;
                line--;
            } else {
                if ((style & 2) == 2) {
                    shadowPass = 1;
                }

                // Spacing is added only after the main pass, so both passes of a line share a row.
                lineY += lineSpacing;
            }
        }

        // Y of the last drawn line, which positions the down arrow.
        int lastY = lineY - lineSpacing;
        // Restores a full-screen clip for whatever is drawn next.
        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight);
        if ((style & 32) == 32) {
            return;
        }

        // Scroll arrows when the list holds more items than fit on screen.
        if (count2 > phase && fadeAlpha == 0 && direction2 == 0 && !paused) {
            // The up arrow shows only when items precede the window and the down arrow only when
            // more follow it. Their frame steps every 4 ticks through 4 frames.
            if (pendingCount > 0) {
                widgets[14].sprite.paintAnimFrame(screenGraphics, 39, (frameTick >> 2) % 4, lineX, firstY - 10, 0, 0, 0);
            }

            if (count2 - pendingCount > phase) {
                widgets[14].sprite.paintAnimFrame(screenGraphics, 38, (frameTick >> 2) % 4, lineX, lastY + 10, 0, 0, 0);
            }
        }
    }

    /**
     * Markup is expanded here, but neither %i substitution nor upper-casing is applied.
     */
    private static String getCurrentText() {
        return expandTextMarkup(activeMenu != null ? decodeString(itemFlags[phaseIndex] & 268435455) : new StringBuffer().append(decodeString(0)).append(" ").append(phaseIndex + 1).toString());
    }

    /**
     * Returns 0 when no menu is active, the same id used for the default label.
     */
    private static int getCurrentTextId() {
        return activeMenu != null ? itemFlags[phaseIndex] & 268435455 : 0;
    }

    public static final String getText(int id) {
        return decodeString(id);
    }

    /**
     * Writes one module value of an Actor.spriteBank entry; an out-of-range spriteId or module
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void setSpriteField(int spriteId, int module, int value) {
        StringBuffer message = new StringBuffer();
        message.append("Attempting module access on an invalid sprite index: ").append(spriteId);
        Actor.spriteBank[spriteId].moduleData[module] = value;
    }

    // Packs hue (9 bits), saturation and value (8 bits each) into one int.
    private static int rgbToHsv(int rgb) {
        // Each channel is scaled by 256 before it goes through the fixed-point helpers.
        int red = (rgb >> 16 & 255) << 8;
        int green = (rgb >> 8 & 255) << 8;
        int blue = (rgb & 255) << 8;
        int max;
        int min;
        if (red > green) {
            max = Math.max(red, blue);
            min = Math.min(green, blue);
        } else {
            max = Math.max(green, blue);
            min = Math.min(red, blue);
        }

        int delta = max - min;
        int saturation;
        // Black gives zero saturation, and zero saturation gives hue 0.
        if (max == 0) {
            saturation = 0;
        } else {
            saturation = fixedDivide(delta, max);
        }

        int hue;
        if (saturation == 0) {
            hue = 0;
        } else {
            // For pure red, green - blue is 0, so the hue is 0.
            if (red == max) {
                hue = fixedDivide(fixedMultiply(GameListener.HUE_SECTOR, green - blue), delta);
            } else if (green == max) {
                hue = GameListener.HUE_OFFSET_GREEN + fixedDivide(fixedMultiply(GameListener.HUE_SECTOR, blue - red), delta);
            } else {
                hue = GameListener.HUE_OFFSET_BLUE + fixedDivide(fixedMultiply(GameListener.HUE_SECTOR, red - green), delta);
            }

            // Hue is wrapped into 0 to HUE_RANGE, and a result of 360 degrees folds to 0 below.
            if (hue < 0) {
                hue += GameListener.HUE_RANGE;
            } else if (hue > GameListener.HUE_RANGE) {
                hue -= GameListener.HUE_RANGE;
            }
        }

        int hueDegrees = fixedToInt(hue);
        int saturationValue = fixedToInt(fixedMultiply(saturation, GameListener.SATURATION_SCALE));
        int brightness = fixedToInt(max);
        if (hueDegrees == 360) {
            hueDegrees = 0;
        }

        // Hue needs 9 bits to reach 359, while saturation and brightness are masked to 8.
        return (hueDegrees & 511) << 16 | (saturationValue & 255) << 8 | brightness & 255;
    }

    // Replaces \%a..\%g with bonus values, \{x|y} with one of its variants and %l / %b with names.
    private static String expandTextMarkup(String source) {
        String text = source;
        if (source != null && !text.equals("")) {
            int pos = text.indexOf("\\%");
            if (pos != -1) {
                int value = -1;
                // Each pass re-searches from the start and replaces the 3-character marker. With
                // bonusValues[0] = 5, "Gain \%a" becomes "Gain 5". An unknown letter still
                // replaces the marker with the previous value, or -1 for the first.
                for (; pos != -1; pos = text.indexOf("\\%")) {
                    switch (text.charAt(pos + 2)) {
                    case 'A':
                    case 'a':
                        value = bonusValues[0];
                        break;
                    case 'B':
                    case 'b':
                        value = bonusValues[1];
                        break;
                    case 'C':
                    case 'c':
                        value = bonusValues[2];
                        break;
                    case 'D':
                    case 'd':
                        value = bonusValues[3];
                        break;
                    case 'E':
                    case 'e':
                        value = bonusValues[4];
                        break;
                    case 'F':
                    case 'f':
                        value = bonusValues[5];
                        break;
                    case 'G':
                    case 'g':
                        value = bonusValues[6];
                        break;
                    default:
                        break;
                    }

                    StringBuffer buffer = new StringBuffer();
                    buffer.append(text.substring(0, pos)).append(value);
                    buffer.append(text.substring(pos + 3));
                    text = buffer.toString();
                }
            }
        }

        if (text != null && !text.equals("")) {
            // "\{x|y}" keeps x when Actor.textVariant is 0 and y otherwise, so "\{he|she}" becomes
            // "he" or "she". The bar must come after "\{" and the brace after the bar.
            for (int start = text.indexOf("\\{"); start != -1; start = text.indexOf("\\{")) {
                int bar = text.indexOf(124, start + 2);
                int end = text.indexOf(125, bar + 1);
                if (Actor.textVariant == 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(text.substring(0, start)).append(text.substring(start + 2, bar)).append(text.substring(end + 1));
                    text = buffer.toString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(text.substring(0, start)).append(text.substring(bar + 1, end));
                    buffer.append(text.substring(end + 1));
                    text = buffer.toString();
                }
            }

            // %l and %b swap between charName and texts 560 and 559 depending on the variant.
            // Other % sequences stay as they are, and a % must not be the string's last character.
            int pos = text.indexOf("%");
            if (pos == -1) {
                return text;
            }

            for (; pos != -1; pos = text.indexOf("%", pos + 1)) {
                if (text.charAt(pos + 1) == 'l') {
                    StringBuffer buffer;
                    if (Actor.textVariant == 0) {
                        buffer = new StringBuffer();
                        buffer.append(text.substring(0, pos)).append(charName).append(text.substring(pos + 2));
                        text = buffer.toString();
                    } else {
                        buffer = new StringBuffer();
                        buffer.append(text.substring(0, pos)).append(decodeString(560)).append(text.substring(pos + 2));
                        text = buffer.toString();
                    }
                } else if (text.charAt(pos + 1) == 'b') {
                    StringBuffer buffer;
                    if (Actor.textVariant == 0) {
                        buffer = new StringBuffer();
                        buffer.append(text.substring(0, pos)).append(decodeString(559)).append(text.substring(pos + 2));
                        text = buffer.toString();
                    } else {
                        buffer = new StringBuffer();
                        buffer.append(text.substring(0, pos)).append(charName).append(text.substring(pos + 2));
                        text = buffer.toString();
                    }
                }
            }

            return text;
        } else {
            return text;
        }
    }

    // Replaces each \[sprite|x|animation] tag with enough placeholder glyphs to cover the sprite frame.
    private static String expandGlyphTags(Sprite font, String text) {
        if (text != null && !text.equals("")) {
            int start = text.indexOf("\\[");
            // Both widths are scaled by 256 so the fixed-point division yields a whole glyph
            // count. A glyph width of zero or less returns the text unchanged.
            int glyphWidth = font.getCharWidth('\ufffd');
            glyphWidth <<= 8;
            if (start == -1 || glyphWidth <= 0) {
                return text;
            }

            for (; start != -1; start = text.indexOf("\\[")) {
                int firstBar = text.indexOf(124, start + 2);
                int secondBar = text.indexOf(124, firstBar + 1);
                int end = text.indexOf(93, secondBar + 1);
                // A tag reads \[sprite|x|animation]. The sprite number goes through spriteIndex,
                // and all three fields must parse as integers.
                int spriteId = Integer.parseInt(text.substring(start + 2, firstBar));
                Integer.parseInt(text.substring(firstBar + 1, secondBar));
                int animId = Integer.parseInt(text.substring(secondBar + 1, end));
                // The width comes from the animation's first frame, so a 24-pixel frame with
                // 8-pixel glyphs gives 3 glyphs.
                int frameId = sprites[spriteIndex[spriteId]].getAnimFrame(animId, 0);
                int frameWidth = sprites[spriteIndex[spriteId]].getFrameWidth(frameId);
                frameWidth <<= 8;
                int glyphCount = fixedToInt(fixedDivide(frameWidth, glyphWidth));

                // The first pass swaps the whole tag for one glyph. Setting end to start - 1 makes
                // later passes only insert glyphs after it.
                for (int i = 0; i < glyphCount; ++i) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(text.substring(0, start + i)).append('\ufffd');
                    buffer.append(text.substring(end + 1 + i));
                    text = buffer.toString();
                    end = start - 1;
                }
            }

            return text;
        } else {
            return text;
        }
    }
    /**
     * Packed entries: the low 28 bits are the text id, and bits 29, 30 and 31 are display flags
     * read by drawTextLines.
     */
    private static int[] itemFlags;
    /**
     * Total number of items in the list.
     */
    private static int count2;

    /**
     * Index of the first visible item, which is the scroll offset.
     */
    private static int pendingCount;

    /**
     * Widget 0 is the transition view, 11 supplies line icons and 14 the scroll arrows.
     */
    private static Widget[] widgets;

    private static int[] indexMap;

    private static int[] accessoryMenu;

    private static int[] activeMenu;

    /**
     * Timer kept by updateTransition: 0 after a closing finishes and 300 after an opening
     * finishes.
     */
    private static long deadline;
    private static byte[] animData2;

    /**
     * Number of lines that fit on screen.
     */
    private static int phase;
    /**
     * Chooses animations 13 and 14 for the opening and resting states.
     */
    private static boolean hasChoice;

    /**
     * Rows of three values indexed by frame id minus 17, read by the cursor helpers.
     */
    private static int[][] animFrames;
    private static byte[] packedData;

    private static boolean animating;
    /**
     * Ends a closing animation before it finishes.
     */
    private static boolean pendingAction;

    private static boolean needsRedraw;

    private static int[][] counters;
    private static int[][] frameTable;
    private static int[][] rowTable;
    private static int[] spriteIndex;
    private static String[] labels;
    private static String messageText;

    private static int lineHeight;
    private static int focusCol;
    private static int focusRow;
    private static int focusIconId;
    private static int altIconId;
    private static int animIndex;

    private static Image backgroundImage2;
    private static Image[] images;
    /**
     * Transition request from 0 to 4, acted on and then cleared by updateTransition.
     */
    private static int fadeAlpha;
    private static String charName;
    private static boolean dirtyFlag;
}
