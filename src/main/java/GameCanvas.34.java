/*
 * Static drawing helpers and a numbered screen-effect system for a MIDP canvas. drawTiled and
 * drawBorder draw directly, and the blend routines combine packed ARGB pixel arrays channel by
 * channel. Effects are switched by bit number: their parameters live in rows of colorTable2 and
 * their on/off state in dirtyFlags, with effects 0–4 also tracked in activeEffectMask. initEffects
 * must run first, because it allocates the parameter rows and the offscreen buffer. After that,
 * updateEffects advances the fades each tick and redirects drawing to the offscreen graphics, and
 * applyEffects sends a pixel array through the one effect whose bit wins the priority order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All drawing and effect state is held in static fields, so every instance shares one effect
 * table, one set of flags and one offscreen buffer.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    private static int[][] tileMap;
    private static int[] colorTable;
    private static int[] keyStates;
    private static int cinematicStartIndex;
    private static String statusText;
    private static String scoreText;
    public static int dialogType;
    private static String appTag;
    public static int[] bonusValues;
    /**
     * updateEffects points this and activeGraphics at offscreenGraphics whenever an effect is
     * active and buffering is on.
     */
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static MIDlet midlet;
    /**
     * Tile image stamped by drawTiled every 16 pixels in both directions.
     */
    private static Image paletteImage;
    /**
     * When false, initEffects creates no offscreen image, and enableEffect clears every bit in
     * 0x27f (effects 0–6 and 9).
     */
    private static boolean useBuffer = true;
    private static boolean bufferDrawn;
    /**
     * Bit n is set while effect n is on; isEffectOn reads it and applyEffects picks its branch
     * from it.
     */
    static int dirtyFlags;
    /**
     * Parameter rows indexed by effect number; initEffects allocates only rows 0, 1 and 7–11, so
     * any other index here is null.
     */
    static int[][] colorTable2;
    /**
     * applyEffects sets this to its flip argument, then to true in every branch that writes alpha
     * into its output.
     */
    static boolean dirty2;
    /**
     * Width and height of the last array handled by applyEffects, swapped when alignment bit 4
     * rotates it.
     */
    static int effectWidth;
    static int effectHeight;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Copy of the dirtyFlags bits for effects 0–4 only; hasActiveEffects tests it to decide
     * whether drawing goes offscreen.
     */
    private static int activeEffectMask;
    /**
     * Set to 1 by updateEffects while effect 1's hold count in colorTable2[1][5] is non-zero;
     * hasActiveEffects treats any non-zero value as active.
     */
    private static int effectTimer;
    /**
     * Running total of the delta values passed to updateEffects since initEffects reset it.
     */
    private static int elapsedTime;

    // Fills the given area, clipped to the current clip, with 16x16 tiles of paletteImage.
    public static void drawTiled(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The next four lines intersect the requested area with the clip; e.g. x=10, width=50
        // against clip 0..40 gives left 10 and drawWidth 40-10=30.
        int left = (x > clipX) ? x : clipX;
        int top = (y > clipY) ? y : clipY;
        int drawWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
        int drawHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
        // An area fully outside the clip, or with zero or negative size, draws nothing and leaves
        // the clip unchanged.
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // Narrowing the clip trims the tiles at the right and bottom edges that run past the area.
        setClipRegion(graphics, left, top, drawWidth, drawHeight);
        int right = left + drawWidth;
        int bottom = top + drawHeight;
        // Tiles start at the clipped corner, not at x,y, so the pattern's phase moves with the
        // clip.
        for (int tx = left; tx < right; tx += 16) {
            for (int ty = top; ty < bottom; ty += 16) {
                drawImageSafe(graphics, paletteImage, tx, ty, 20);
            }
        }
        // Restores the caller's clip so later drawing is not limited to the tiled area.
        setClipRegion(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    // Outlines a rectangle; the top byte of rgb is used as alpha.
    static void drawBorder(Graphics graphics, int x, int y, int width, int height, int rgb) {
        // Unsigned shift keeps alpha in 0..255; e.g. 0x80FF0000 gives alpha 128 and colour
        // 0xFF0000, passed as the same value for both ends of each edge.
        int alpha = rgb >>> 24;
        int color = rgb & 0xffffff;
        drawGouraudLine(graphics, x + 1, y, x + width, y, color, alpha, alpha);
        drawGouraudLine(graphics, x, y, x, y + height, color, alpha, alpha);
        drawGouraudLine(graphics, x + width, y + height, x + width, y, color, alpha, alpha);
        drawGouraudLine(graphics, (x + width) + 1, y + height, x, y + height, color, alpha, alpha);
    }

    // Adds src pixels onto dst, saturating each channel.
    private static final void blendAdd(int[] src, int srcRow, int srcDelta, int srcStepX, int[] dst, int dstIndex, int dstStep, int rows, int columns, int srcStepY) {
        // Outer loop stops only when y equals rows exactly, so rows must be reachable from
        // dstIndex in whole steps of dstStep; the inner loop runs columns+1 times. dst is written
        // in order from index 0.
        int row = 0;
        for (int y = dstIndex; y != rows; y += dstStep) {
            int srcIndex = srcRow + srcDelta;
            for (int x = columns; x >= 0; x--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[row];
                int srcR = srcPixel & 0xff0000;
                int srcG = srcPixel & 0xff00;
                int srcB = srcPixel & 0xff;
                int dstR = dstPixel & 0xff0000;
                int dstG = dstPixel & 0xff00;
                int dstB = dstPixel & 0xff;
                // Channels are added while still in place, and the sum is clamped before OR-ing,
                // so overflow cannot carry into the next channel; e.g. red 0xC00000 + 0x800000 =
                // 0x1400000 is clamped to 0xFF0000.
                int sumR = srcR + dstR;
                if (sumR > 0xff0000) {
                    sumR = 0xff0000;
                }
                int sumG = srcG + dstG;
                if (sumG > 0xff00) {
                    sumG = 0xff00;
                }
                int sumB = srcB + dstB;
                if (sumB > 0xff) {
                    sumB = 0xff;
                }
                // Output alpha is always forced to opaque, whatever either input held.
                dst[row] = 0xff000000 | sumR | sumG | sumB;
                srcIndex += srcStepY;
                row++;
            }
            srcRow += srcStepX;
        }
    }

    // Brightens dst by the product of src and dst channels, saturating each channel.
    private static final void blendModulate(int[] src, int srcRow, int srcDelta, int srcStepX, int[] dst, int dstIndex, int dstStep, int rows, int columns, int srcStepY) {
        int row = 0;
        for (int y = dstIndex; y != rows; y += dstStep) {
            int srcIndex = srcRow + srcDelta;
            for (int x = columns; x >= 0; x--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[row];
                int srcR = (srcPixel >> 16) & 0xff;
                int srcG = (srcPixel >> 8) & 0xff;
                int srcB = srcPixel & 0xff;
                int dstR = (dstPixel >> 16) & 0xff;
                int dstG = (dstPixel >> 8) & 0xff;
                int dstB = dstPixel & 0xff;
                // The product is scaled by 1/64 and added to the destination, so a zero source
                // channel leaves dst unchanged; e.g. src 128, dst 100 gives (12800>>6)+100 = 300,
                // clamped to 255.
                int modR = ((srcR * dstR) >> 6) + dstR;
                if (modR > 255) {
                    modR = 255;
                }
                int modG = ((srcG * dstG) >> 6) + dstG;
                if (modG > 255) {
                    modG = 255;
                }
                int modB = ((srcB * dstB) >> 6) + dstB;
                if (modB > 255) {
                    modB = 255;
                }
                dst[row] = 0xff000000 | (modR << 16) | (modG << 8) | modB;
                srcIndex += srcStepY;
                row++;
            }
            srcRow += srcStepX;
        }
    }

    // Copies the red channel into green and blue.
    static final int toRedTint(int color) {
        int red = (color >> 16 & 0xff) & 0xff;
        // Alpha and red are kept; e.g. 0x12345678 becomes 0x12343434.
        return color & ~0xffff | (red << 8) | red;
    }

    /**
     * Always reads pixels from index 0, whatever offset is given, and passes mode 0 and -1 to
     * drawTransformedRgb as fixed values.
     */
    private static final void drawPixels(Graphics graphics, int[] pixels, int offset, int rowWidth, int x, int y, int width, int height, boolean useDefault) {
        drawTransformedRgb(graphics, pixels, 0, rowWidth, x, y, width, height, useDefault, true, 0, -1);
    }

    /**
     * Must run before any enable, disable, update or apply call, because all of them index
     * colorTable2 rows.
     */
    private static void initEffects() {
        dirtyFlags = 0;
        elapsedTime = 0;
        colorTable2 = new int[13][];
        colorTable2[0] = new int[5];
        resetEffect(0);
        colorTable2[1] = new int[6];
        resetEffect(1);
        colorTable2[7] = new int[3];
        resetEffect(7);
        colorTable2[8] = new int[6];
        resetEffect(8);
        colorTable2[9] = new int[20];
        resetEffect(9);
        colorTable2[10] = new int[2];
        resetEffect(10);
        colorTable2[11] = new int[3];
        resetEffect(11);
        // Without buffering, offscreenGraphics stays unset, and updateEffects never switches
        // drawing to it.
        if (useBuffer) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        activeEffectMask = 0;
        // Clears activeEffectMask but leaves effectTimer as it was, so hasActiveEffects can still
        // return true afterwards.
        bufferDrawn = true;
    }

    /**
     * Restores the starting parameters of one effect; an effect number with no case here is left
     * untouched.
     */
    private static void resetEffect(int effect) {
        switch (effect) {
            // Row 0 holds [1] target level, [2] current level, [3] phase and [4] rate per unit of
            // delta.
            case 0: {
                colorTable2[0][4] = 250;
                break;
            }
            // Row 1 holds [0] target, [1] current, [2] phase, [3] rate and [5] a hold count that
            // keeps effectTimer set.
            case 1: {
                colorTable2[1][3] = 250;
                break;
            }
            // Row 7 holds [0] mode, [1] alpha (negative means no alpha) and [2] how far green and
            // blue move back from grey toward the original.
            case 7: {
                colorTable2[7][1] = -1;
                colorTable2[7][0] = -1;
                colorTable2[7][2] = 0;
                break;
            }
            // Row 8 holds [0] mode, [1] band position, [2] band width, [3] overlay colour, [4] a
            // flag that makes [1] screen-relative, and [5] the number of alpha bits.
            case 8: {
                colorTable2[8][1] = 0;
                colorTable2[8][2] = 40;
                colorTable2[8][3] = 0xffffff;
                colorTable2[8][4] = 0;
                colorTable2[8][5] = 8;
                colorTable2[8][0] = -1;
                break;
            }
            case 9: {
                colorTable2[9][0] = 172;
                colorTable2[9][1] = 104;
                colorTable2[9][2] = 2;
                colorTable2[9][3] = 0;
                colorTable2[9][4] = 0;
                colorTable2[9][5] = 0;
                colorTable2[9][6] = 256;
                colorTable2[9][7] = 512;
                colorTable2[9][8] = 4;
                colorTable2[9][9] = 4;
                colorTable2[9][10] = 16;
                colorTable2[9][11] = 112;
                colorTable2[9][12] = 64;
                colorTable2[9][13] = 72;
                colorTable2[9][14] = 3;
                break;
            }
            // Row 10 holds [0] mode and [1] alpha, clamped to 0..255 when used. A mode of -1 makes
            // resolveMode keep the caller's default.
            case 10: {
                colorTable2[10][1] = 255;
                colorTable2[10][0] = -1;
                break;
            }
            // Row 11 holds [0] mode, [1] scale percent and [2] alpha; 100 percent with alpha -1
            // makes applyEffects return the pixels unchanged.
            case 11: {
                colorTable2[11][1] = 100;
                colorTable2[11][2] = -1;
                colorTable2[11][0] = -1;
                break;
            }
        }
    }

    private static boolean hasActiveEffects() {
        return effectTimer != 0 || activeEffectMask != 0;
    }

    static final void enableEffect(int effect, boolean startWhenDrawing) {
        dirtyFlags |= 1 << effect;
        // Without a buffer, turning on any effect in 0x27f clears all of those bits, including the
        // one just set, so those effects never stay on.
        if (!useBuffer && (1 << effect & 0x27f) != 0) {
            dirtyFlags &= ~0x27f;
        }
        // Only effects 0–4 are recorded in activeEffectMask, which is what sends drawing to the
        // offscreen buffer.
        if ((1 << effect & 0x1f) != 0) {
            activeEffectMask |= 1 << effect;
        }
    }

    // Effect 0 fades out first; the others are switched off at once.
    static final void disableEffect(int effect, boolean stopImmediately) {
        // While effect 0 is not finished, disabling only moves it to fade-out phase 2 and leaves
        // its bit on. When the fade reaches 0, updateEffects sets phase 3 and calls back here, and
        // this time the bit is cleared.
        if (effect == 0 && colorTable2[0][3] != 3) {
            if (colorTable2[0][3] < 2) {
                colorTable2[0][3] = 2;
            }
        } else {
            dirtyFlags &= ~(1 << effect);
            if ((1 << effect & 0x1f) != 0) {
                activeEffectMask &= ~(1 << effect);
            }
        }
    }

    static final boolean isEffectOn(int effect) {
        return (dirtyFlags & 1 << effect) != 0;
    }

    // Advances the fade effects 0 and 1 by delta.
    private static void updateEffects(int delta) {
        if (isEffectOn(0)) {
            int current = colorTable2[0][2];
            // Phase 0 fades in; e.g. current 0, target 1000, rate 250, delta 3 gives 750, and the
            // next tick clamps to 1000 and sets phase 1, with the effect left on.
            if (colorTable2[0][3] == 0) {
                if (current < colorTable2[0][1]) {
                    int next;
                    if ((next = current + colorTable2[0][4] * delta) >= colorTable2[0][1]) {
                        next = colorTable2[0][1];
                        colorTable2[0][3] = 1;
                    }
                    colorTable2[0][2] = next;
                }
            } else if (colorTable2[0][3] == 2 && current > 0) {
                int next;
                if ((next = current - colorTable2[0][4] * delta) <= 0) {
                    next = 0;
                    colorTable2[0][3] = 3;
                    disableEffect(0, false);
                }
                colorTable2[0][2] = next;
            }
        }
        if (isEffectOn(1)) {
            // A positive hold count goes down by one per tick; a negative one is never changed, so
            // effectTimer keeps being set to 1.
            if (colorTable2[1][5] != 0) {
                if (colorTable2[1][5] > 0) {
                    colorTable2[1][5]--;
                }
                effectTimer = 1;
            }
            int current = colorTable2[1][1];
            if (colorTable2[1][2] == 0) {
                if (current < colorTable2[1][0]) {
                    int next;
                    // Unlike effect 0, effect 1 turns itself off as soon as its fade-in reaches
                    // the target.
                    if ((next = current + colorTable2[1][3] * delta) >= colorTable2[1][0]) {
                        next = colorTable2[1][0];
                        colorTable2[1][2] = 1;
                        disableEffect(1, false);
                    }
                    colorTable2[1][1] = next;
                }
            } else if (colorTable2[1][2] == 2 && current > 0) {
                int next;
                if ((next = current - colorTable2[1][3] * delta) <= 0) {
                    next = 0;
                    colorTable2[1][2] = 3;
                    disableEffect(1, false);
                }
                colorTable2[1][1] = next;
            }
        }
        // Checked after both fades, so a fade that just finished this tick can stop the switch to
        // the offscreen buffer.
        if (hasActiveEffects() && useBuffer) {
            screenGraphics = activeGraphics = offscreenGraphics;
        }
        elapsedTime += delta;
    }

    // Mode 1 forces false, mode 2 forces true; any other mode keeps the default.
    private static final boolean resolveMode(boolean defaultValue, int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return defaultValue;
    }

    /**
     * Reads width×height RGB values from the image into the array from GameImage.allocatePixels,
     * then runs them through applyEffects.
     */
    static final int[] loadEffectPixels(Graphics graphics, Image image, int x, int y, int width, int height, int alignment, boolean flip, boolean useDefault) {
        int[] pixels = null;
        int[] buffer = GameImage.allocatePixels(pixels);
        getImageRgb(image, buffer, 0, width, 0, 0, width, height);
        return applyEffects(graphics, buffer, x, y, width, height, alignment, flip, useDefault);
    }

    // Applies the active pixel effects; returns the processed pixels, or null when they were drawn here.
    static final int[] applyEffects(Graphics graphics, int[] pixels, int x, int y, int width, int height, int alignment, boolean flip, boolean useDefault) {
        dirty2 = flip;
        effectWidth = width;
        effectHeight = height;
        // Effects 7, 8, 10, 11 and 12 first pass the pixels through GameImage.paintImage;
        // alignment bit 4 swaps width and height, so rotated sizes are used from here on.
        if ((dirtyFlags & 0x1d80) != 0) {
            if ((alignment & 4) != 0) {
                effectWidth = height;
                effectHeight = width;
                width = effectWidth;
                height = effectHeight;
            }
            pixels = GameImage.paintImage(pixels, width, height, alignment);
        }
        int[] buffer = GameImage.fitPixels(pixels, width, height);
        // Only one effect runs per call, in this order: 11, 10, 7, 8, then 5 or 6. With none of
        // these bits set the result is null.
        if ((dirtyFlags & 0x800) != 0) {
            boolean mode = resolveMode(useDefault, colorTable2[11][0]);
            // With 100 percent and no alpha there is nothing to do, so the original pixels are
            // returned and nothing is drawn.
            if (colorTable2[11][1] == 100 && colorTable2[11][2] == -1) {
                return pixels;
            }
            int percent = colorTable2[11][1];
            int alphaValue = colorTable2[11][2];
            boolean modeCopy = mode;
            boolean dirtyLocal = flip;
            int alphaMode = alphaValue;
            int scalePct = percent;
            int heightLocal = height;
            int widthLocal = width;
            int yLocal = y;
            int xLocal = x;
            int[] out = buffer;
            int[] src = pixels;
            Graphics gfx = graphics;
            int length = src.length;
            int outIndex = 0;
            // The +1 keeps at least one pixel per side; e.g. width 40 at 50 percent gives 21.
            int scaledW = widthLocal * scalePct / 100 + 1;
            int scaledH = heightLocal * scalePct / 100 + 1;
            // Scales the image and draws it in chunks of rows that fit the buffer.
            if (scaledW > 0) {
                int rowsPerChunk;
                // The output buffer holds whole rows only; e.g. a 1024-entry buffer and scaledW 21
                // give 48 rows per chunk.
                int rowsLeft = rowsPerChunk = out.length / scaledW;
                int rowY = yLocal;
                // Steps are read with >>8, so source positions move in 1/256-pixel units and each
                // output pixel takes the nearest source pixel to its left or above.
                int stepX = fixedDivide(widthLocal << 8, scaledW << 8);
                int stepY = fixedDivide(heightLocal << 8, scaledH << 8);
                if (alphaMode < 0) {
                    int row = 0;
                    int srcYFix = 0;
                    while (row < scaledH) {
                        int rowBase = (srcYFix >> 8) * widthLocal;
                        int col = 0;
                        int srcXFix = 0;
                        while (col < scaledW) {
                            int srcIdx = rowBase + (srcXFix >> 8);
                            // Positions past the end of the source come out as 0, which is fully
                            // transparent.
                            if (srcIdx < length) {
                                out[outIndex++] = src[srcIdx];
                            } else {
                                out[outIndex++] = 0;
                            }
                            col++;
                            srcXFix += stepX;
                        }
                        // When a chunk is full it is drawn, and filling starts again at the
                        // buffer's start on the next row band.
                        if (--rowsLeft == 0) {
                            drawPixels(gfx, out, 0, scaledW, xLocal, rowY, scaledW, rowsPerChunk, dirtyLocal);
                            rowY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            outIndex = 0;
                        }
                        row++;
                        srcYFix += stepY;
                    }
                } else if (!modeCopy && !dirtyLocal) {
                    dirtyLocal = true;
                    int alphaBase = alphaMode << 24;
                    int row = 0;
                    int srcYFix = 0;
                    while (row < scaledH) {
                        int rowBase = (srcYFix >> 8) * widthLocal;
                        int col = 0;
                        int srcXFix = 0;
                        while (col < scaledW) {
                            int srcIdx = rowBase + (srcXFix >> 8);
                            if (srcIdx < length) {
                                out[outIndex++] = alphaBase | (src[srcIdx] & 0xffffff);
                            } else {
                                out[outIndex++] = 0;
                            }
                            col++;
                            srcXFix += stepX;
                        }
                        if (--rowsLeft == 0) {
                            drawPixels(gfx, out, 0, scaledW, xLocal, rowY, scaledW, rowsPerChunk, true);
                            rowY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            outIndex = 0;
                        }
                        row++;
                        srcYFix += stepY;
                    }
                } else if (!modeCopy && dirtyLocal) {
                    dirtyLocal = true;
                    int alphaBase = alphaMode << 24;
                    int row = 0;
                    int srcYFix = 0;
                    while (row < scaledH) {
                        int rowBase = (srcYFix >> 8) * widthLocal;
                        int col = 0;
                        int srcXFix = 0;
                        while (col < scaledW) {
                            int srcIdx = rowBase + (srcXFix >> 8);
                            if (srcIdx < length) {
                                int rgb = src[srcIdx] & 0xffffff;
                                // With flip set, pixels whose RGB is 0xff00ff become 0 and so are
                                // skipped when drawn.
                                if (rgb != 0xff00ff) {
                                    out[outIndex++] = alphaBase | rgb;
                                } else {
                                    out[outIndex++] = 0;
                                }
                            } else {
                                out[outIndex++] = 0;
                            }
                            col++;
                            srcXFix += stepX;
                        }
                        if (--rowsLeft == 0) {
                            drawPixels(gfx, out, 0, scaledW, xLocal, rowY, scaledW, rowsPerChunk, true);
                            rowY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            outIndex = 0;
                        }
                        row++;
                        srcYFix += stepY;
                    }
                } else {
                    dirtyLocal = true;
                    int row = 0;
                    int srcYFix = 0;
                    while (row < scaledH) {
                        int rowBase = (srcYFix >> 8) * widthLocal;
                        int col = 0;
                        int srcXFix = 0;
                        while (col < scaledW) {
                            int srcIdx = rowBase + (srcXFix >> 8);
                            if (srcIdx < length) {
                                int srcA = (src[srcIdx] >>> 24);
                                // In mode, each pixel's own alpha is scaled by alphaMode/256; e.g.
                                // 255 with alphaMode 128 gives 127.
                                int newA = ((srcA * alphaMode) >> 8) & 0xff;
                                int alphaBits = newA << 24;
                                out[outIndex++] = alphaBits | (src[srcIdx] & 0xffffff);
                            } else {
                                out[outIndex++] = 0;
                            }
                            col++;
                            srcXFix += stepX;
                        }
                        if (--rowsLeft == 0) {
                            drawPixels(gfx, out, 0, scaledW, xLocal, rowY, scaledW, rowsPerChunk, true);
                            rowY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            outIndex = 0;
                        }
                        row++;
                        srcYFix += stepY;
                    }
                }
                // Draws the rows left over from the last partial chunk; e.g. 100 rows in chunks of
                // 48 leaves 4 rows drawn here.
                if (rowsLeft != rowsPerChunk) {
                    drawPixels(gfx, out, 0, scaledW, xLocal, rowY, scaledW, rowsPerChunk - rowsLeft, dirtyLocal);
                }
            }
            // The scaled image has already been drawn, so there is nothing for the caller to draw.
            return null;
        } else if ((dirtyFlags & 0x400) != 0) {
            boolean mode = resolveMode(useDefault, colorTable2[10][0]);
            int alphaSetting = colorTable2[10][1];
            boolean modeCopy = mode;
            boolean dirtyLocal = flip;
            int alphaIn = alphaSetting;
            int count = width * height;
            int[] out = buffer;
            int[] src = pixels;
            // e.g. a setting of 300 becomes 255 and -5 becomes 0.
            int clamped = alphaIn < 0 ? 0 : alphaIn > 255 ? 255 : alphaIn;
            int alpha = clamped & 0xff;
            // Mode scales each pixel's existing alpha, flip applies the 0xff00ff colour key, and
            // otherwise every pixel gets the same alpha.
            if (modeCopy) {
                while (count > 0) {
                    count--;
                    int srcA = (src[count] >>> 24);
                    int newA = (srcA * alpha) >> 8 & 0xff;
                    out[count] = src[count] & 0xffffff | (newA << 24);
                }
            } else if (dirtyLocal) {
                int alphaBits = alpha << 24;
                while (count > 0) {
                    count--;
                    if ((src[count] & 0xffffff) != 0xff00ff) {
                        out[count] = src[count] & 0xffffff | alphaBits;
                    } else {
                        out[count] = 0;
                    }
                }
            } else {
                int alphaBits = alpha << 24;
                while (count > 0) {
                    count--;
                    out[count] = src[count] & 0xffffff | alphaBits;
                }
            }
            dirty2 = true;
            return buffer;
        } else if ((dirtyFlags & 0x80) != 0) {
            boolean mode = resolveMode(useDefault, colorTable2[7][0]);
            int shift = colorTable2[7][2];
            int alphaSetting = colorTable2[7][1];
            boolean modeCopy = mode;
            boolean dirtyLocal = flip;
            int alphaIn = alphaSetting;
            int shiftIn = shift;
            int count = width * height;
            int[] out = buffer;
            int[] src = pixels;
            int index = count;
            // With no alpha set, the red channel is copied into green and blue; row 7's shift
            // value sets how far green and blue move back toward their own values.
            if (alphaIn < 0) {
                if (shiftIn <= 0) {
                    while (index != 0) {
                        index--;
                        int px = src[index];
                        int gray = (px >> 16 & 0xff) & 0xff;
                        out[index] = px & ~0xffff | gray << 8 | gray;
                    }
                } else if (shiftIn < 255) {
                    while (index != 0) {
                        index--;
                        int px = src[index];
                        int gray = (px >> 16 & 0xff) & 0xff;
                        out[index] = px & ~0xffff;
                        // e.g. red 200, green 100, shift 128 gives 200 + ((100-200)*128>>8) = 150
                        // for green.
                        out[index] |= (gray + ((((px >> 8 & 0xff) & 0xff) - gray) * shiftIn >> 8) & 0xff) << 8;
                        out[index] |= gray + ((((px & 0xff) & 0xff) - gray) * shiftIn >> 8) & 0xff;
                    }
                } else {
                    // A shift of 255 or more leaves the colours unchanged, so the source array
                    // itself is returned.
                    out = pixels;
                }
            } else {
                // With alpha set, the grey image also gets alpha, using the same three cases as
                // the alpha effect: mode scales each pixel's alpha, flip applies the colour key,
                // otherwise alpha is fixed.
                dirty2 = true;
                if (modeCopy) {
                    while (index != 0) {
                        index--;
                        int px = src[index];
                        int gray = (px >> 16 & 0xff) & 0xff;
                        int srcA = (src[index] >>> 24);
                        int newA = (srcA * alphaIn) >> 8 & 0xff;
                        out[index] = newA << 24 | gray << 16 | gray << 8 | gray;
                    }
                } else if (dirtyLocal) {
                    int alphaBits = alphaIn << 24;
                    while (index != 0) {
                        index--;
                        int px;
                        if (((px = src[index]) & 0xff00ff) != 0xff00ff) {
                            int gray = (px >> 16 & 0xff) & 0xff;
                            out[index] = alphaBits | gray << 16 | gray << 8 | gray;
                        } else {
                            out[index] = 0;
                        }
                    }
                } else {
                    int alphaBits = alphaIn << 24;
                    while (index != 0) {
                        index--;
                        int px = src[index];
                        int gray = (px >> 16 & 0xff) & 0xff;
                        out[index] = alphaBits | gray << 16 | gray << 8 | gray;
                    }
                }
            }
            return out;
        } else if ((dirtyFlags & 0x100) != 0) {
            boolean mode = resolveMode(useDefault, colorTable2[8][0]);
            int heightIn = height;
            int widthIn = width;
            int yIn = y;
            int xIn = x;
            int[] out = buffer;
            int[] src = pixels;
            Graphics gfx = graphics;
            int centerX = colorTable2[8][1];
            int span = colorTable2[8][2];
            int color = colorTable2[8][3] & 0xffffff;
            int shiftBits = colorTable2[8][5];
            int maxValue = (1 << shiftBits) - 1;
            int idx = 0;
            // A relative position is changed to the image's own coordinates and moved back half a
            // band width, so the band is centred on the given x.
            if (colorTable2[8][4] != 0) {
                centerX = (centerX - xIn) - (span >> 1);
            }
            // The untouched image is drawn first; the array returned below is only the coloured
            // band laid over it.
            drawPixels(gfx, src, 0, widthIn, xIn, yIn, widthIn, heightIn, true);
            if (!mode) {
                for (int row = 0; row < heightIn; row++) {
                    for (int col = 0; col < widthIn; col++) {
                        int alpha = 0;
                        // Bounds are exclusive, and only pixels with some source alpha get the
                        // band colour; all others are fully transparent.
                        if (col > centerX && col < centerX + span) {
                            int k = src[idx] & 0xff000000;
                            if (k != 0) {
                                int j = col - (centerX + (span >> 1));
                                if (j < 0) {
                                    j = -j;
                                }
                                // Alpha peaks at the band centre and falls toward its edges; e.g.
                                // width 40 and 8 bits give 255 at the centre (since -1/20 is 0)
                                // and 255-127=128 ten pixels out.
                                alpha = maxValue - ((j << shiftBits) - 1) / (span >> 1);
                            }
                        }
                        out[idx] = (alpha & 0xff) << 24 | color;
                        idx++;
                    }
                }
            } else {
                for (int row = 0; row < heightIn; row++) {
                    for (int col = 0; col < widthIn; col++) {
                        int alpha = 0;
                        if (col > centerX && col < centerX + span) {
                            int k = src[idx] & 0xff000000;
                            if (k != 0) {
                                int j = col - (centerX + (span >> 1));
                                if (j < 0) {
                                    j = -j;
                                }
                                // Same falloff without the -1, then scaled by the pixel's own
                                // alpha; ten pixels out gives 255-128=127 before scaling.
                                alpha = maxValue - (j << shiftBits) / (span >> 1);
                            }
                        }
                        int srcA = (src[idx] >>> 24);
                        int newA = (srcA * alpha) >> 8 & 0xff;
                        out[idx] = newA << 24 | color;
                        idx++;
                    }
                }
            }
            dirty2 = true;
            return out;
        } else if ((dirtyFlags & 0x20) != 0) {
            // Effects 5 and 6 share one call, which receives both flags so they can be combined.
            return drawTransformedRegion(graphics, pixels, buffer, x, y, width, height, alignment, (dirtyFlags & 0x20) != 0, (dirtyFlags & 0x40) != 0, true);
        } else if ((dirtyFlags & 0x40) != 0) {
            return drawTransformedRegion(graphics, pixels, buffer, x, y, width, height, alignment, (dirtyFlags & 0x20) != 0, (dirtyFlags & 0x40) != 0, true);
        } else {
            return null;
        }
    }

}
