/*
 * Draws a vertical list of menu entries on the shared screen graphics and expands the text tokens
 * used in those entries. drawEntries walks a window of min(dialogIndex, visibleCount) rows that
 * starts at lastState and wraps around the entry count. For each row it builds the label, picks a
 * sprite frame from packed item flags and an align word, draws decorations and an optional icon,
 * then draws text that is clipped, scrolled or truncated. It finishes by drawing scroll arrows.
 * All state is static and shared with callers, so cursor, lastState, itemFlags and the sprite
 * arrays must be set before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {

    static int clipWidth;
    static int frameCount;
    /**
     * Index 0 holds the up-arrow rectangle and index 1 the down-arrow rectangle, tested when
     * choosing hover frames for the scroll arrows.
     */
    private static int[][] arrowRects = null;
    private static int[] closeButtonRect = null;
    public static int stage;
    private static boolean musicEnabled;
    private static boolean blinkDisabled = false;
    private static int[] bonusCounts;
    private static int[] activeItems;
    /**
     * Packed per-entry words: the low 28 bits are a string id, bit 31 marks a special entry, bit
     * 30 keeps case and draws frame 3 plus an icon, and bit 29 switches the marker and frame
     * choices.
     */
    private static int[] itemFlags;
    /**
     * Absolute index of the selected entry; rows compare lastState + i against it, so it is not
     * wrapped by the entry count.
     */
    private static int cursor;
    /**
     * Index of the first visible entry, i.e. how far the list is scrolled.
     */
    private static int lastState;
    /**
     * Total number of entries; row indexes are taken modulo this value.
     */
    private static int dialogIndex;
    private static int visibleCount;
    private static int mode;
    private static int listHeight;
    private static int cursorX;
    private static int cursorY;
    private static int textRightX;
    private static int textLeftX;
    /**
     * Horizontal offset of the selected entry's scrolling text, moved one pixel left per draw.
     */
    private static int scrollPixel;
    private static int[] accessoryItems;
    public static Sprite[] widgets;
    private static int layoutPass;
    private static String playerName;
    private static boolean blinkActive;
    private static int blinkCounter;
    private static Image[] bgImages;
    public static Sprite2[] sprites;
    private static int inputMode;
    public static int[] counters;
    private static boolean iconDrawn;

    /**
     * Style bits: 1 widget background, 2 each row drawn twice, 4 and 16 side widgets, 8 markers,
     * 32 no arrows, 64 keep case, 128 expand tokens. Flags bits: 1 marker left of centred text, 2
     * centre vertically, 4 marker inline, 16 decorations half a row lower. Align holds four frame
     * overrides stored as frame + 1, where 0 means use the default frame.
     */
    private static void drawEntries(int x, int y, int flags, int style, int align, int extra) {
        boolean paddedRow = false;
        // The values returned by measure are used later as frame numbers for the unselected and
        // selected row backgrounds.
        if ((style & 1) == 1) {
            cursorX = widgets[11].posX;
            cursorY = widgets[11].posY;
            textRightX = widgets[11].view.measure(cursorX, cursorY);
            textLeftX = widgets[11].view.measure(0, 0);
        }
        // With style 2 the first pass of every entry is the padded one, drawn 1 px right and down
        // with its own frame.
        if ((style & 2) != 0) {
            paddedRow = true;
        }
        int drawX = x;
        int drawY = y;
        if ((flags & 2) == 2) {
            // Centres the block on y: with 4 visible rows and extra 40, drawY = y - 3 * 20 = y -
            // 60.
            drawY = y - ((((dialogIndex < visibleCount ? dialogIndex : visibleCount) - 1) * (extra >> 1)));
        }
        int rowY = drawY;
        for (int i = 0; i < (dialogIndex < visibleCount ? dialogIndex : visibleCount); i++) {
            // Wraps around the list, so with lastState 4 and 5 entries, rows show entries 4, 0, 1
            // and so on.
            int idx = (((lastState + i)) % dialogIndex);
            // Cycles the highlight frame 0 to 4 with the absolute position, independent of the
            // entry count.
            int hiliteIdx = (((lastState + i)) % 5);
            if ((style & 1) == 1) {
                widgets[11].view.setFrame(hiliteIdx);
            }
            if ((style & 8) == 8) {
                // Each row starts again from x, undoing the +15 shift made by inline markers on
                // the previous row.
                drawX = x;
            }
            if (idx >= 0) {
                // The low 28 bits of an entry hold its text id; the top bits are state flags.
                String label = (activeItems != null) ? GameCanvas.getString(itemFlags[idx] & 0xFFFFFFF) : (GameCanvas.getString(0) + " " + (idx + 1));
                // Accessory entries get their 1-based number either in place of "%i" or appended;
                // "Slot %i" at idx 2 becomes "Slot 3".
                if ((activeItems != null) && activeItems == accessoryItems) {
                    int insertPos = label.indexOf("%i");
                    if (insertPos < 0) {
                        label = label + " " + (idx + 1);
                    } else {
                        label = label.substring(0, insertPos) + (idx + 1) + label.substring(insertPos + 2, label.length());
                    }
                }
                if (((itemFlags[idx] & 0xFFFFFFF) == 87) && (stage == 6)) {
                    label = "Conversations";
                }
                if ((style & 128) == 128) {
                    label = expandTokens(label);
                }
                if (((style & 64) != 64) && ((itemFlags[idx] & 1073741824) != 1073741824)) {
                    label = label.toUpperCase();
                }
                Sprite2 dst = sprites[2];
                dst.setText(label, null);
                int textWidth = Sprite2.textWidth;
                // Bit 31 is tested before the cursor, so a special entry never shows the selected
                // frame. Without style 2, align bits 16 to 19 give the frame; for example 0x30000
                // selects frame 2.
                if ((itemFlags[idx] & -2147483648) == -2147483648) {
                    if ((style & 2) == 2) {
                        sprites[2].setFrame((paddedRow) ? 8 : 2);
                    } else {
                        if ((align & 983040) != 0) {
                            sprites[2].setFrame(((align & 983040) / 65536) - 1);
                        } else {
                            sprites[2].setFrame(2);
                        }
                    }
                } else if ((i + lastState) == cursor) {
                    if ((itemFlags[idx] & 1073741824) == 1073741824) {
                        sprites[2].setFrame(3);
                    } else if ((style & 2) == 2) {
                        sprites[2].setFrame((paddedRow) ? 6 : 7);
                    } else if ((itemFlags[idx] & 536870912) == 536870912) {
                        if ((align & 61440) != 0) {
                            sprites[2].setFrame(((align & 61440) / 4096) - 1);
                        } else {
                            sprites[2].setFrame(2);
                        }
                    } else if ((align & 251658240) != 0) {
                        sprites[2].setFrame(((align & 251658240) / 16777216) - 1);
                    } else {
                        sprites[2].setFrame(0);
                    }
                } else {
                    if ((itemFlags[idx] & 1073741824) == 1073741824) {
                        sprites[2].setFrame(3);
                    } else if ((style & 2) == 2) {
                        sprites[2].setFrame((paddedRow) ? 8 : 9);
                    } else if ((itemFlags[idx] & 536870912) == 536870912) {
                        if ((align & 61440) != 0) {
                            sprites[2].setFrame(((align & 61440) / 4096) - 1);
                        } else {
                            sprites[2].setFrame(2);
                        }
                    } else if ((align & 15728640) != 0) {
                        sprites[2].setFrame(((align & 15728640) / 1048576) - 1);
                    } else {
                        sprites[2].setFrame(1);
                    }
                }
                if ((flags & 16) == 16) {
                    // The decorations and icon use the lowered y; it is restored before the text,
                    // so the text itself stays on the row line.
                    drawY += (listHeight >> 1);
                }
                if ((itemFlags[idx] & -2147483648) == -2147483648) {
                    if ((style & 1) == 1) {
                        widgets[11].view.draw(screenGraphics, textLeftX, drawX, drawY, 0, 0, 0);
                    }
                    if ((style & 8) == 8) {
                        if ((flags & 1) == 1) {
                            // Places the marker 10 px left of text that is centred on drawX, using
                            // the width measured by setText.
                            sprites[9].draw(screenGraphics, 11, (drawX - (textWidth >> 1) - 10), drawY, 0, 0, 0);
                        } else if ((flags & 4) == 4) {
                            // The inline marker sits 5 px in and the text then starts 15 px right
                            // of where the row began.
                            drawX += 5;
                            sprites[9].draw(screenGraphics, 11, drawX, drawY, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else if ((i + lastState) == cursor) {
                    if ((style & 1) == 1) {
                        widgets[11].view.draw(screenGraphics, textRightX, drawX, drawY, 0, 0, 0);
                        widgets[11].view.draw(screenGraphics, hiliteIdx + 3, drawX, drawY, 0, 0, 0);
                    }
                    if ((style & 4) == 4) {
                        widgets[11].view.draw(screenGraphics, 9, drawX, drawY, 0, 0, 0);
                    }
                    if ((style & 16) == 16) {
                        // The side widget frame steps by two per layoutPass, so pass 1 uses 9 and
                        // pass 2 uses 11, drawn at x 320.
                        widgets[11].view.draw(screenGraphics, (9 + ((layoutPass - 1) << 1)), 320, drawY, 0, 0, 0);
                    }
                    if ((style & 8) == 8) {
                        if ((flags & 1) == 1) {
                            sprites[9].draw(screenGraphics, ((itemFlags[idx] & 536870912) == 536870912 ? 11 : 10), (drawX - (textWidth >> 1) - 10), drawY, 0, 0, 0);
                        } else if ((flags & 4) == 4) {
                            drawX += 5;
                            sprites[9].draw(screenGraphics, ((itemFlags[idx] & 536870912) == 536870912 ? 11 : 10), drawX, drawY, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else {
                    if ((style & 1) == 1) {
                        widgets[11].view.draw(screenGraphics, textLeftX, drawX, drawY, 0, 0, 0);
                    }
                    if ((style & 4) == 4) {
                        widgets[11].view.draw(screenGraphics, 8, 320, drawY, 0, 0, 0);
                    }
                    if ((style & 16) == 16) {
                        widgets[11].view.draw(screenGraphics, (8 + ((layoutPass - 1) << 1)), 320, drawY, 0, 0, 0);
                    }
                    if ((style & 8) == 8) {
                        if ((flags & 1) == 1) {
                            sprites[9].draw(screenGraphics, ((itemFlags[idx] & 536870912) == 536870912 ? 11 : 10), (drawX - (textWidth >> 1) - 10), drawY, 0, 0, 0);
                        } else if ((flags & 4) == 4) {
                            drawX += 5;
                            sprites[9].draw(screenGraphics, ((itemFlags[idx] & 536870912) == 536870912 ? 11 : 10), drawX, drawY, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                }
                if (((itemFlags[idx] & 1073741824) == 1073741824) && ((itemFlags[idx] & 268435455) != 68)) {
                    // Saves the current clip so the icon can be drawn across the full 640x360
                    // screen and the list clip restored afterwards.
                    int[] clip = {GameCanvas.readClipX(screenGraphics), GameCanvas.readClipY(screenGraphics), GameCanvas.readClipWidth(screenGraphics), GameCanvas.readClipHeight(screenGraphics)};
                    GameCanvas.setClipRect(screenGraphics, 0, 0, 640, 360);
                    // Entries with string id 68 get no icon; iconDrawn keeps the result of the
                    // last drawIcon call.
                    iconDrawn = Device.drawIcon(screenGraphics, bgImages[2], 510, drawY - 12, 24);
                    GameCanvas.setClipRect(screenGraphics, clip[0], clip[1], clip[2], clip[3]);
                }
                if ((flags & 16) == 16) {
                    drawY -= (listHeight >> 1);
                }
                int offset = 0;
                String text = label;
                int prevClipX = screenGraphics.getClipX();
                int prevClipY = screenGraphics.getClipY();
                int prevClipW = screenGraphics.getClipWidth();
                int prevClipH = screenGraphics.getClipHeight();
                // The label is set again so textWidth reflects the final label, after any earlier
                // setText calls made while drawing decorations.
                sprites[2].setText(label, null);
                int labelOffsetX;
                int labelOffsetY;
                int clipWidthValue;
                // labelOffsetY is used as the clip's left edge and labelOffsetX as the kept
                // character count plus two for truncation. On stage 12 the values depend on
                // layoutPass and whether the row is selected.
                if (stage == 12) {
                    if (layoutPass == 0) {
                        labelOffsetX = 20;
                        labelOffsetY = 210;
                        clipWidthValue = 220;
                    } else if ((i + lastState) == cursor) {
                        labelOffsetX = 20;
                        labelOffsetY = 274;
                        clipWidthValue = 200;
                    } else {
                        labelOffsetX = 16;
                        labelOffsetY = 274;
                        clipWidthValue = 168;
                    }
                } else {
                    labelOffsetX = 10;
                    labelOffsetY = 230;
                    clipWidthValue = 200;
                }
                screenGraphics.setClip(labelOffsetY, prevClipY, clipWidthValue, prevClipH);
                // Text too wide for the clip scrolls on the selected entry and is cut short on the others.
                if ((i + lastState) == cursor) {
                    if (textWidth > clipWidthValue) {
                        // Once offset passes -textWidth, scrollPixel restarts at the clip width;
                        // with width 300 and clip 200 the text runs from 200 down to -301 and then
                        // re-enters from the right.
                        offset = scrollPixel;
                        scrollPixel--;
                        if (offset < (-textWidth)) {
                            scrollPixel = clipWidthValue;
                        }
                    }
                } else if (textWidth > clipWidthValue) {
                    // With labelOffsetX 20, unselected long labels keep 18 characters followed by
                    // "...".
                    text = label.substring(0, Math.min(labelOffsetX - 2, label.length())) + "...";
                    offset = 0;
                }
                // The selected row blinks when blinking is allowed and either inputMode is
                // negative or stage 12 has an active blink with a positive counter.
                if (((i + lastState) == cursor) && (!blinkDisabled) && ((inputMode < 0) || ((stage == 12) && blinkActive && (blinkCounter > 0)))) {
                    // Bit 6 of the clock flips every 64 ms, so the text shows for 64 ms and hides
                    // for 64 ms.
                    if ((System.currentTimeMillis() & 64) != 0) {
                        Sprite2 render = sprites[2];
                        Graphics renderCtx = screenGraphics;
                        int renderY = drawY + (paddedRow ? 1 : 0);
                        int renderX = ((drawX) + (paddedRow ? 1 : 0)) + offset;
                        render.drawText(renderCtx, text, renderX, renderY, flags, true);
                    }
                } else {
                    Sprite2 render = sprites[2];
                    Graphics renderCtx = screenGraphics;
                    int renderY = drawY + (paddedRow ? 1 : 0);
                    int renderX = ((drawX) + (paddedRow ? 1 : 0)) + offset;
                    render.drawText(renderCtx, text, renderX, renderY, flags, true);
                }
                // Restores the clip saved before the text so the next row starts from the same
                // clip.
                GameCanvas.setClipRect(screenGraphics, prevClipX, prevClipY, prevClipW, prevClipH);
            }
            if (paddedRow) {
                paddedRow = false;
                // Repeats the same entry for the unpadded pass without advancing drawY, so style 2
                // draws each entry twice at one row position.
                i--;
            } else {
                if ((style & 2) == 2) {
                    paddedRow = true;
                }
                drawY += extra;
            }
        }
        // Steps back to the last drawn row so the down arrow is placed 30 px below it.
        drawY -= extra;
        // Resets the clip to the whole 640x360 screen even when the arrows are skipped.
        GameCanvas.setClipRect(screenGraphics, 0, 0, 640, 360);
        if ((style & 32) == 32) {
            return;
        }
        // Arrows appear only when more entries exist than fit on screen, with mode and inputMode
        // both 0 and musicEnabled off.
        if ((dialogIndex > visibleCount) && (mode == 0) && (inputMode == 0) && (!musicEnabled)) {
            if (lastState > 0) {
                // Frame 71 or 73 is used when pointInRectArray reports true for that arrow's
                // rectangle, otherwise 70 or 72.
                if (pointInRectArray(arrowRects[0])) {
                    sprites[36].draw(screenGraphics, 71, drawX, (rowY - 30), 0, 0, 0);
                } else {
                    sprites[36].draw(screenGraphics, 70, drawX, (rowY - 30), 0, 0, 0);
                }
            }
            // The down arrow appears while entries remain below the window; with 10 entries, 4
            // visible and lastState 5, 10 - 5 = 5 > 4 shows it.
            if ((dialogIndex - lastState) > visibleCount) {
                if (pointInRectArray(arrowRects[1])) {
                    sprites[36].draw(screenGraphics, 73, drawX, (drawY + 30), 0, 0, 0);
                } else {
                    sprites[36].draw(screenGraphics, 72, drawX, (drawY + 30), 0, 0, 0);
                }
            }
        }
    }

    private static String currentLabel() {
        // Builds the selected entry's label like drawEntries, but always expands tokens and
        // applies no accessory numbering, case change or stage override.
        return expandTokens((activeItems != null) ? GameCanvas.getString(itemFlags[cursor] & 0xFFFFFFF) : (GameCanvas.getString(0) + " " + (cursor + 1)));
    }

    private static int currentItemId() {
        if (activeItems != null) {
            // Strips the flag bits, leaving the string id; with no active list the id is 0.
            return itemFlags[cursor] & 0xFFFFFFF;
        }
        return 0;
    }

    public static final String lookupText(int key) {
        return GameCanvas.getString(key);
    }

    private static void setSpriteValue(int index, int position, int value) {
        "Attempting module access on an invalid sprite index: ".concat(String.valueOf(index));
        // Stores value in slot position of the children array of frame index.
        GameData.frames[index].children[position] = value;
    }

    // Packs hue (9 bits), saturation and value (8 bits each) into one int.
    private static int rgbToHsv(int src) {
        int maxIntensity;
        int minIntensity;
        // Channels are shifted left 8 bits so the arithmetic keeps 8 fractional bits; 0xFF8000
        // gives r8 65280, g8 32768 and b8 0.
        int r = (src >> 16) & 255;
        int g = (src >> 8) & 255;
        int b = src & 255;
        int r8 = r << 8;
        int g8 = g << 8;
        int b8 = b << 8;
        // Choosing the larger of red and green first means max and min each need only one more
        // comparison.
        if (r8 > g8) {
            maxIntensity = Math.max(r8, b8);
            minIntensity = Math.min(g8, b8);
        } else {
            maxIntensity = Math.max(g8, b8);
            minIntensity = Math.min(r8, b8);
        }
        int delta = maxIntensity - minIntensity;
        int saturation = maxIntensity == 0 ? 0 : divideScaled(delta, maxIntensity);
        int hue = saturation == 0 ? 0 : r8 == maxIntensity ? divideScaled(diffMod(COLOR_MASK_U, g8 - b8), delta) : g8 == maxIntensity ? COLOR_MASK_V + divideScaled(diffMod(COLOR_MASK_U, b8 - r8), delta) : COLOR_MASK_W + divideScaled(diffMod(COLOR_MASK_U, r8 - g8), delta);
        // Hue is wrapped once into the range 0 to COLOR_MASK_Y; grey colours keep hue 0.
        if (saturation != 0) {
            if (hue < 0) {
                hue += COLOR_MASK_Y;
            } else if (hue > COLOR_MASK_Y) {
                hue -= COLOR_MASK_Y;
            }
        }
        int h = clampChannel(hue);
        int s = clampChannel(diffMod(saturation, COLOR_MASK_X));
        int v = clampChannel(maxIntensity);
        // A hue of 360 equals 0 degrees, so it is folded back to keep the packed hue below 360.
        if (h == 360) {
            h = 0;
        }
        // Hue takes bits 16 to 24, saturation bits 8 to 15 and value bits 0 to 7.
        return (((h & 511) << 16) | ((s & 255) << 8) | (v & 255));
    }

    // Replaces \%x counter tokens, \{first|second} alternatives and the %l / %b name tokens.
    private static String expandTokens(String source) {
        char tokenChar;
        String text = source;
        if ((text != null) && (!text.equals(""))) {
            // Each three-character token "\%x" with x from a to g, in either case, becomes
            // counters[x - 'a']; "Has \%b coins" with counters[1] 5 becomes "Has 5 coins".
            int token = text.indexOf("\\%");
            if (token != -1) {
                int replacement = -1;
                while (token != -1) {
                    switch (text.charAt(token + 2)) {
                        case 'A':
                        case 'a':
                            replacement = counters[0];
                            break;
                        case 'B':
                        case 'b':
                            replacement = counters[1];
                            break;
                        case 'C':
                        case 'c':
                            replacement = counters[2];
                            break;
                        case 'D':
                        case 'd':
                            replacement = counters[3];
                            break;
                        case 'E':
                        case 'e':
                            replacement = counters[4];
                            break;
                        case 'F':
                        case 'f':
                            replacement = counters[5];
                            break;
                        case 'G':
                        case 'g':
                            replacement = counters[6];
                            break;
                    }
                    text = text.substring(0, token) + replacement + text.substring(token + 3);
                    // Searching again from the start works because the inserted numbers never
                    // contain the token.
                    token = text.indexOf("\\%");
                }
            }
        }
        if ((text != null) && (!text.equals(""))) {
            int start = text.indexOf("\\{");
            while (start != -1) {
                int pipe = text.indexOf('|', start + 2);
                int end = text.indexOf('}', pipe + 1);
                // Difficulty 0 keeps the part before the pipe and any other difficulty keeps the
                // part after it; "\{easy|hard}" becomes "easy" at difficulty 0.
                if (GameData.difficulty == 0) {
                    text = text.substring(0, start) + text.substring(start + 2, pipe) + text.substring(end + 1);
                } else {
                    text = text.substring(0, start) + text.substring(pipe + 1, end) + text.substring(end + 1);
                }
                start = text.indexOf("\\{");
            }
            // Text without a plain percent sign is returned here after the alternatives are
            // resolved.
            int percentIdx = text.indexOf("%");
            if (percentIdx == -1) {
                return text;
            }
            while (percentIdx != -1) {
                tokenChar = (percentIdx + 1 < text.length()) ? text.charAt(percentIdx + 1) : ' ';
                // At difficulty 0, %l becomes the player name and %b string 559; at other
                // difficulties %l becomes string 560 and %b the player name.
                if (tokenChar == 'l') {
                    if (GameData.difficulty == 0) {
                        text = text.substring(0, percentIdx) + playerName + text.substring(percentIdx + 2);
                    } else {
                        text = text.substring(0, percentIdx) + GameCanvas.getString(560) + text.substring(percentIdx + 2);
                    }
                } else if (tokenChar == 'b') {
                    if (GameData.difficulty == 0) {
                        text = text.substring(0, percentIdx) + GameCanvas.getString(559) + text.substring(percentIdx + 2);
                    } else {
                        text = text.substring(0, percentIdx) + playerName + text.substring(percentIdx + 2);
                    }
                }
                // Searching from the next character leaves unknown tokens such as "%i" in place
                // and moves on.
                percentIdx = text.indexOf("%", percentIdx + 1);
            }
            return text;
        }
        // Null or empty input is returned unchanged.
        return text;
    }
}
