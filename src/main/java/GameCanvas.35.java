/*
 * Software pixel effects drawn on an MIDP Canvas: clipped, mirrored or axis-swapped copies of ARGB
 * pixel blocks, two-colour gradient boxes, and anti-aliased lines whose alpha ramps between two
 * values. drawTransformedRegion clips against the Graphics clip and can first read the covered
 * background from offscreenImage into the destination buffer. It then hands row and column walk
 * offsets to copyRegion and blendRegion and records the output size in effectWidth and
 * effectHeight. drawGouraudBox paints through the shared screenGraphics one line at a time, and
 * drawGouraudLine emits two-pixel coverage pairs through drawTransformedRgb. All colour and
 * position stepping uses 16.16 fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members shown are static, so effect state such as effectWidth and dirty2 is shared by every
 * instance.
 */
public final class GameCanvas
extends Canvas
implements Runnable,
GameListener {
    private static int[][] tileMap;
    private static String[] labels;
    static Actor player;
    /**
     * Target of every line drawGouraudBox draws; it starts null, so it must be assigned before
     * that method runs.
     */
    public static Graphics screenGraphics = null;
    /**
     * When false, grabBackground in drawTransformedRegion reads nothing and dstPixels keeps
     * whatever it held on entry.
     */
    private static boolean useBuffer = true;
    /**
     * Cleared by each drawTransformedRegion call that reaches its end; the early returns for an
     * empty area leave it unchanged.
     */
    static boolean dirty2;
    /**
     * Output size of the last drawTransformedRegion call that produced pixels, after any axis
     * swap: width 4 and height 3 with flag 4 store 3 and 4.
     */
    static int effectWidth;
    static int effectHeight;
    /**
     * Source of the background pixels grabbed by drawTransformedRegion.
     */
    private static Image offscreenImage;

    // flags: 4 swaps the axes, 1 and 2 mirror the result
    static final int[] drawTransformedRegion(Graphics graphics, int[] srcPixels, int[] dstPixels, int x, int y, int width, int height, int flags, boolean copyPlain, boolean copyBlended, boolean grabBackground) {
        // Returns srcPixels untouched when the clipped area is empty. Otherwise it returns
        // dstPixels holding a w-by-h block, where w and h are width and height, swapped when flag
        // 4 is set. dstPixels must hold at least w*h ints.
        int clipShiftX = 0;
        int clipShiftY = 0;
        int w = width;
        int h = height;
        Graphics graphicsForClipX = graphics;
        int clipX = graphics.getClipX();
        Graphics graphicsForClipY = graphics;
        int clipY = graphics.getClipY();
        Graphics graphicsForClipWidth = graphics;
        int clipWidth = graphics.getClipWidth();
        Graphics graphicsForClipHeight = graphics;
        int clipHeight = graphics.getClipHeight();
        // With flag 4 the output is height wide and width tall, so all clipping below works on the
        // swapped size.
        if ((flags & 4) != 0) {
            w = h;
            h = width;
        }
        int drawW = w;
        int drawH = h;
        // Right and bottom clipping trims drawW and drawH. Example: clip 0..10 wide, x=8, w=5
        // gives drawW=2.
        if (y + drawH > clipHeight + clipY) {
            drawH = clipHeight + clipY - y;
        }
        if (x + drawW > clipWidth + clipX) {
            drawW = clipWidth + clipX - x;
        }
        // Left and top clipping records how many output columns or rows are cut off, so the spread
        // step can shift the pixels back. Example: x=-2, clipX=0, w=5 gives clipShiftX=2, drawW=3
        // and x=0.
        if (x < clipX) {
            clipShiftX = clipX - x;
            drawW = w - clipShiftX;
            x = 0;
        }
        if (y < clipY) {
            clipShiftY = clipY - y;
            drawH = h - clipShiftY;
            y = 0;
        }
        // Nothing is visible: the source array comes back and no effect state changes.
        if (w <= 0 || drawW <= 0) {
            return srcPixels;
        }
        if (h <= 0 || drawH <= 0) {
            return srcPixels;
        }
        // The grabbed block is packed with row stride drawW from index 0, which is the layout the
        // spread loop below expects.
        if (grabBackground) {
            int rowsToCopy = drawH;
            int copyW = drawW;
            int copyY = y;
            int copyX = x;
            int copyDrawW = drawW;
            int scratch = 0;
            int[] dst2 = dstPixels;
            if (useBuffer) {
                GameCanvas.readImageRgb(offscreenImage, dst2, 0, copyDrawW, copyX, copyY, copyW, rowsToCopy);
            }
        }
        // spread the clipped rows out to the full row width
        if (drawW != w || drawH != h) {
            // Walks from the last row back because each row's target index is at or beyond its
            // packed index, so going forward would overwrite rows not yet moved. Example: drawW=3,
            // w=5, clipShiftX=2, clipShiftY=0 moves row 1 from index 3 to 7.
            for (int row = drawH - 1; row >= 0; --row) {
                System.arraycopy(dstPixels, row * drawW, dstPixels, clipShiftX + (row + clipShiftY) * w, drawW);
            }
        }
        // Source rows are width ints long, which equals h after the swap. colStart points at the
        // first int of the last source row, colStep moves one source row up, and rowStep 1 moves
        // along a row. Example: width 4, height 3 gives w=3, h=4, colStart=8, colStep=-4. Flag 1
        // reverses the output row order, and flag 2 starts at source row 0 stepping +h.
        if ((flags & 4) != 0) {
            int startRow = 0;
            int endRow = h;
            int stepRow = 1;
            if ((flags & 1) != 0) {
                startRow = h - 1;
                endRow = -1;
                stepRow = -1;
            }
            int lastCol = w - 1;
            int colStep = -h;
            int colStart = (w - 1) * h;
            if ((flags & 2) != 0) {
                colStep = h;
                colStart = 0;
            }
            int rowStep = stepRow;
            int rowStart = startRow;
            // copyPlain and copyBlended are independent; with both set, the blend pass runs after
            // the plain pass over the same offsets.
            if (copyPlain) {
                GameCanvas.copyRegion(srcPixels, rowStart, colStart, rowStep, dstPixels, startRow, stepRow, endRow, lastCol, colStep);
            }
            if (copyBlended) {
                GameCanvas.blendRegion(srcPixels, rowStart, colStart, rowStep, dstPixels, startRow, stepRow, endRow, lastCol, colStep);
            }
        } else {
            // Unswapped case: flag 2 walks output rows bottom to top and flag 1 walks columns
            // right to left. rowStart and rowStep are scaled by width because a source row is
            // width ints long. Example: height 3, width 4 with flag 2 gives rowStart 8 and rowStep
            // -4.
            int startRow = 0;
            int endRow = h;
            int stepRow = 1;
            if ((flags & 2) != 0) {
                startRow = h - 1;
                endRow = -1;
                stepRow = -1;
            }
            int lastCol = w - 1;
            int colStep = 1;
            int colStart = 0;
            if ((flags & 1) != 0) {
                colStep = -1;
                colStart = w - 1;
            }
            int rowStep = stepRow * width;
            int rowStart = startRow * width;
            if (copyPlain) {
                GameCanvas.copyRegion(srcPixels, rowStart, colStart, rowStep, dstPixels, startRow, stepRow, endRow, lastCol, colStep);
            }
            if (copyBlended) {
                GameCanvas.blendRegion(srcPixels, rowStart, colStart, rowStep, dstPixels, startRow, stepRow, endRow, lastCol, colStep);
            }
        }
        // Set only on the path that produced output.
        GameCanvas.effectWidth = w;
        GameCanvas.effectHeight = h;
        GameCanvas.dirty2 = false;
        return dstPixels;
    }

    /**
     * Fills the box with a linear ramp from colorA at the starting edge to colorB, drawn as
     * one-pixel lines: mode 4 paints columns right to left, 8 left to right, 16 rows bottom to
     * top, 32 top to bottom, and any other mode draws nothing. Modes 4 and 8 divide by width-1 and
     * modes 16 and 32 by height-1, so a size of 1 throws ArithmeticException.
     */
    public static void drawGouraudBox(int x, int y, int width, int height, int colorA, int colorB, int mode) {
        int rA = colorA >> 16 & 255;
        int gA = colorA >> 8 & 255;
        int bA = colorA & 255;
        int rB = colorB >> 16 & 255;
        int gB = colorB >> 8 & 255;
        int bB = colorB & 255;
        int dr = rB - rA;
        int dg = gB - gA;
        int db = bB - bA;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // Channels are kept in 16.16 fixed point so fractional steps accumulate. Example: red 0 to
        // 255 over width 6 gives span 5 and stepR = 51<<16, painting 0, 51, ..., 255, so the last
        // line gets colorB's red exactly.
        int rFix = rA << 16;
        int gFix = gA << 16;
        int bFix = bA << 16;
        if (mode == 4) {
            int span = right - x;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            int col = right;
            while (col >= x) {
                GameCanvas.setColorRgb(rFix >> 16, gFix >> 16, bFix >> 16);
                GameCanvas.drawLineAt(screenGraphics, col, y, col, bottom);
                rFix += stepR;
                gFix += stepG;
                bFix += stepB;
                --col;
            }
            return;
        }
        if (mode == 8) {
            int span = right - x;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            int col = x;
            while (col <= right) {
                GameCanvas.setColorRgb(rFix >> 16, gFix >> 16, bFix >> 16);
                GameCanvas.drawLineAt(screenGraphics, col, y, col, bottom);
                rFix += stepR;
                gFix += stepG;
                bFix += stepB;
                ++col;
            }
            return;
        }
        if (mode == 16) {
            int span = bottom - y;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            int row = bottom;
            while (row >= y) {
                GameCanvas.setColorRgb(rFix >> 16, gFix >> 16, bFix >> 16);
                GameCanvas.drawLineAt(screenGraphics, x, row, right, row);
                rFix += stepR;
                gFix += stepG;
                bFix += stepB;
                --row;
            }
            return;
        }
        if (mode == 32) {
            int span = bottom - y;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            int row = y;
            while (row <= bottom) {
                GameCanvas.setColorRgb(rFix >> 16, gFix >> 16, bFix >> 16);
                GameCanvas.drawLineAt(screenGraphics, x, row, right, row);
                rFix += stepR;
                gFix += stepG;
                bFix += stepB;
                ++row;
            }
        }
    }

    /**
     * Draws a line in color whose alpha ramps from c1 at the first endpoint to c2 at the second.
     * It steps one pixel along the longer axis and splits each sample between the two pixels
     * straddling the exact line position. The alpha byte is ORed into color, so color's own top
     * byte should be zero.
     */
    private static void drawGouraudLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int c1, int c2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        // X-major case: endpoints and c values are swapped together so the loop always runs left
        // to right, and spanX is therefore positive.
        if (absDx > absDy) {
            int temp;
            if (x2 < x1) {
                temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = c1;
                c1 = c2;
                c2 = temp;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepY = 0;
            if (spanX != 0) {
                stepY = (spanY << 16) / spanX;
            }
            int startX = x1;
            int stepYFix = stepY;
            int yFix = (y1 << 16) + 0;
            int runX = startX;
            // The first sample is taken one step past y1 and the loop stops before x2, so spanX
            // samples cover columns x1 to x2-1.
            int yAcc = yFix + stepY;
            int endX = x2;
            int limitX = x2;
            int stepC = 0;
            if (spanX != 0) {
                stepC = (c2 - c1 << 16) / spanX;
            }
            int[] pixels = Surface.getPixels((int[]) null);
            int cAcc = c1 << 16;
            int col = runX;
            while (col < limitX) {
                int rowIdx = yAcc >> 16;
                int frac = yAcc & 65535;
                // inv weights rowIdx and frac weights rowIdx+1. Multiplying the 8-bit coverage by
                // cAcc and masking the top byte keeps (coverage*c)>>8 as alpha, which holds while
                // c stays within 0..255. Example: frac 0x4000 and c 255 give inv>>8 = 191, so
                // alpha (191*255)>>8 = 190, and pixels[1] gets (64*255)>>8 = 63.
                int inv = 65535 - frac;
                // two vertically adjacent pixels share the coverage of the line
                pixels[0] = (inv >> 8) * cAcc & -16777216 | color;
                pixels[1] = (frac >> 8) * cAcc & -16777216 | color;
                int pxY = rowIdx;
                int pxX = col;
                int[] src = pixels;
                Graphics graphicsCopy = graphics;
                int dstY = pxY;
                int dstX = pxX;
                int[] srcCopy = src;
                Graphics graphicsCopy2 = graphics;
                // The pair goes out as a 1-wide, 2-tall block at column col, so pixels[0] lands on
                // rowIdx and pixels[1] below it.
                GameCanvas.drawTransformedRgb(graphics, srcCopy, 0, 1, dstX, dstY, 1, 2, true, true, 0, -1);
                yAcc += stepYFix;
                cAcc += stepC;
                ++col;
            }
        } else {
            // Y-major mirror of the branch above: endpoints are ordered top to bottom, x is
            // stepped in 16.16 per row, and rows y1 to y2-1 are drawn.
            int temp;
            if (y2 < y1) {
                temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = c1;
                c1 = c2;
                c2 = temp;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepX = 0;
            if (spanY != 0) {
                stepX = (spanX << 16) / spanY;
            }
            int startY = y1;
            int stepXFix = stepX;
            int xFix = (x1 << 16) + 0;
            int runY = startY;
            int xAcc = xFix + stepX;
            int endY = y2;
            int limitY = y2;
            int stepC = 0;
            if (spanY != 0) {
                stepC = (c2 - c1 << 16) / spanY;
            }
            int cAcc = c1 << 16;
            // Uses Surface.scratchPixels directly, where the x-major branch fetches its buffer
            // through Surface.getPixels.
            int[] pixels = Surface.scratchPixels;
            int row = runY;
            while (row < limitY) {
                int colIdx = xAcc >> 16;
                int frac = xAcc & 65535;
                int inv = 65535 - frac;
                // two horizontally adjacent pixels share the coverage of the line
                pixels[0] = (inv >> 8) * cAcc & -16777216 | color;
                pixels[1] = (frac >> 8) * cAcc & -16777216 | color;
                int pxX = row;
                int pxY = colIdx;
                int[] src = pixels;
                Graphics graphicsCopy = graphics;
                int dstY = pxX;
                int dstX = pxY;
                int[] srcCopy = src;
                Graphics graphicsCopy2 = graphics;
                // Whatever the local names suggest, dstX here is the column colIdx and dstY the
                // row, and the pair is drawn 2 wide and 1 tall, with pixels[1] to the right.
                GameCanvas.drawTransformedRgb(graphics, srcCopy, 0, 2, dstX, dstY, 2, 1, true, true, 0, -1);
                xAcc += stepXFix;
                cAcc += stepC;
                ++row;
            }
        }
    }
}
