import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet, palettes and bitmap font, loaded from a pack block (layout:
 * little-endian modules, frames, animations, palettes, module pixels, font char map).
 */
public class Sprite {
    /** Size of the text measured last (measureText). */
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;
    /** Line table of computeLines: [0] line count, then per line end offset, width, start offset. */
    public static short[] glyphWidths = new short[500];
    /** Shared scratch pixels (getBuffer). */
    public static int[] rgbBuffer = new int[4096];
    public static int[] scratchPixels = rgbBuffer;
    /** Also the size of the text measured last. */
    public static int width;
    public static int fontSprite;
    public static int fontHeight;
    public static int lastTextWidth;
    public static int frameWidth;
    public static int lineHeight;
    public static int packedTable;
    public static int frameHeight;

    private static byte[] data;
    private static int pos;

    /** Module widths and heights, two ints per module. */
    public int[] moduleData;
    private byte[][] pixels;
    private short[][] frames;
    private short[][] anims;
    public int frameCount;
    /** Palette ids run to 54 (character parts, Actor.typeFlags). */
    private int[][] palettes = new int[55][];
    private int[][][] cache = new int[55][][];
    /** Images of module pixels, each kept while argb still returns the pixels it was made from. */
    private Image[][] images = new Image[55][];
    private int[][][] imagePixels = new int[55][][];
    private boolean cached;
    public int paletteSize;
    private int palette;
    private int alpha = 255;
    private int effect;

    private String charMap = "";
    private int glyphHeight;
    private int charGap;
    private int lineGap;
    private int spaceWidth;
    public boolean highlight;
    private boolean hl;

    private static int u8() {
        return data[pos++] & 0xff;
    }

    private static int u16() {
        return u8() | u8() << 8;
    }

    public void load(byte[] b, int off) {
        data = b;
        pos = off;
        int n = u16();
        moduleData = new int[n * 2];
        for (int i = 0; i < n * 2; i++) {
            moduleData[i] = u16();
        }
        frames = new short[frameCount = u16()][];
        for (int i = 0; i < frameCount; i++) {
            int k = u8();
            int start = pos;
            pos += k * 7;
            short[] f = frames[i] = new short[2 + k * 4 + u8() * 2];
            pos = start;
            f[0] = (short) k;
            for (int j = 1; j <= k * 4; j += 4) {
                f[j] = (short) u16();
                f[j + 1] = (short) u16();
                f[j + 2] = (short) u16();
                f[j + 3] = (short) u8();
            }
            f[k * 4 + 1] = (short) u8();
            for (int j = k * 4 + 2; j < f.length; j++) {
                f[j] = (short) u16();
            }
        }
        anims = new short[u16()][];
        for (int i = 0; i < anims.length; i++) {
            short[] a = anims[i] = new short[u8() * 5];
            for (int j = 0; j < a.length; j += 5) {
                a[j] = (short) u16();
                a[j + 1] = (short) u8();
                a[j + 2] = (short) u16();
                a[j + 3] = (short) u16();
                a[j + 4] = (short) u8();
            }
        }
        int count = u8();
        paletteSize = u16();
        for (int p = 0; p < count; p++) {
            palettes[p] = new int[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                palettes[p][i] = u16() | u16() << 16;
            }
        }
        pixels = new byte[n][];
        for (int m = 0; m < n; m++) {
            byte[] px = pixels[m] = new byte[moduleData[m * 2] * moduleData[m * 2 + 1]];
            int fill = u8();
            for (int i = 0; i < px.length; i++) {
                px[i] = fill == 255 ? data[pos++] : (byte) fill;
            }
        }
        n = u16();
        if (n > 0) {
            char[] c = new char[n];
            for (int i = 0; i < n; i++) {
                c[i] = (char) u16();
            }
            charMap = new String(c);
            glyphHeight = u8();
            charGap = (byte) u8();
            lineGap = (byte) u8();
            spaceWidth = u8();
        }
        data = null;
    }

    /** Palette p from a block of ARGB ints. */
    public void loadPalette(int p, byte[] b) {
        data = b;
        pos = 0;
        palettes[p] = new int[b.length >> 2];
        for (int i = 0; i < palettes[p].length; i++) {
            palettes[p][i] = u16() | u16() << 16;
        }
        cache[p] = null;
        data = null;
    }

    /** Replaces the frame table: count, then per frame n, n x (module, x, y, flags), points, points x (x, y). */
    public void loadFrames(short[] s) {
        frames = new short[frameCount = s[0]][];
        for (int i = 0, k = 1; i < frameCount; i++) {
            int n = s[k] * 4 + 1;
            short[] f = frames[i] = new short[n + 1 + s[k + n] * 2];
            System.arraycopy(s, k, f, 0, f.length);
            k += f.length;
        }
    }

    /** ARGB4444 colours: entry k sets colour k % paletteSize of palette k / paletteSize. */
    public void applyColors(short[] c) {
        for (int k = 0; k < c.length; k++) {
            int v = 0;
            for (int s = 0; s < 16; s += 4) {
                v |= (c[k] >> s & 15) * 17 << s * 2;
            }
            palettes[k / paletteSize][k % paletteSize] = v;
            cache[k / paletteSize] = null;
        }
    }

    private int[] build(int m, int[] colors) {
        byte[] px = pixels[m];
        int[] out = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            out[i] = colors[px[i] & 0xff];
        }
        return out;
    }

    private int[] argb(int m) {
        int[][] c = cache[palette];
        if (c != null && c[m] != null) {
            return c[m];
        }
        int[] out = build(m, palettes[palette]);
        if (cached) {
            if (c == null) {
                c = cache[palette] = new int[pixels.length][];
            }
            c[m] = out;
        }
        return out;
    }

    private Image image(int m) {
        int[] px = argb(m);
        if (images[palette] == null || images[palette].length != pixels.length) {
            images[palette] = new Image[pixels.length];
            imagePixels[palette] = new int[pixels.length][];
        }
        if (imagePixels[palette][m] != px) {
            imagePixels[palette][m] = px;
            images[palette][m] = Image.createRGBImage(px, moduleData[m * 2], moduleData[m * 2 + 1], true);
        }
        return images[palette][m];
    }

    /** Builds the pixels of modules first..last (-1: all) in palette p, coloured by palette from (-1: p). */
    public void prepareLayer(int p, int first, int last, int from) {
        if (cache[p] == null) {
            cache[p] = new int[pixels.length][];
        }
        if (last < 0) {
            last = pixels.length - 1;
        }
        for (int m = first; m <= last; m++) {
            cache[p][m] = build(m, palettes[from < 0 ? p : from]);
        }
    }

    /** Prepares palettes first..last (-1: first only) from module m on. */
    public void addLayer(int first, int last, int m, boolean unusedA, boolean unusedB) {
        for (int p = first; p <= (last < 0 ? first : last); p++) {
            prepareLayer(p, m, -1, -1);
        }
    }

    /** Palette p keeps its colours, each one that is not fully transparent with alpha a. */
    public void setLayerParam(int p, int a) {
        for (int i = 0; i < palettes[p].length; i++) {
            if ((palettes[p][i] & 0xff000000) != 0) {
                palettes[p][i] = palettes[p][i] & 0xffffff | a << 24;
            }
        }
        cache[p] = null;
    }

    public void resetLayer(int p) {
        cache[p] = null;
    }

    /** true: pixels built for drawing are kept. */
    public void setCached(boolean c) {
        cached = c;
    }

    public void cachePalette(int p) {
        prepareLayer(p, 0, -1, -1);
        palette = p;
    }

    /** Prepares the modules of frame f in the current palette. */
    public void prepareModule(int f) {
        short[] fr = frames[f];
        for (int j = 1; j <= fr[0] * 4; j += 4) {
            prepareLayer(palette, fr[j], fr[j], -1);
        }
    }

    /** Gives every missing palette paletteSize colours and drops the prepared pixels. */
    public void preparePalettes() {
        for (int p = 0; p < palettes.length; p++) {
            if (palettes[p] == null) {
                palettes[p] = new int[paletteSize];
            }
        }
        cache = new int[palettes.length][][];
    }

    /** Palette dst = src with every colour channel scaled by (8 - shade) / 8. */
    public void applyPalette(int shade, int[] src, int dst) {
        for (int i = 0; i < paletteSize; i++) {
            int v = src[i] & 0xff000000;
            for (int s = 0; s < 24; s += 8) {
                v |= ((src[i] >> s & 255) * (8 - shade) >> 3) << s;
            }
            palettes[dst][i] = v;
        }
        cache[dst] = null;
    }

    public int[] getPalette(int p) {
        return palettes[p];
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getIndex() {
        return palette;
    }

    /** Drawing with effect 2 scales the alpha of every pixel by a / 255. */
    public void setAlpha(int a, int unusedA, int unusedB, int unusedC, boolean unusedD) {
        alpha = a;
    }

    public void setEffect(int e) {
        effect = e;
    }

    // ---- frames and animations ----

    public int frameIndex(int anim, int step) {
        return anims[anim][step * 5];
    }

    public int frameCount(int anim) {
        return anims[anim].length / 5;
    }

    public int animationCount() {
        return anims.length;
    }

    public int getFrameDuration(int anim, int step) {
        return anims[anim][step * 5 + 1];
    }

    public int getFrameX(int anim, int step) {
        return anims[anim][step * 5 + 2];
    }

    public int getFrameY(int anim, int step) {
        return anims[anim][step * 5 + 3];
    }

    public int layerTransform(int anim, int step) {
        return anims[anim][step * 5 + 4];
    }

    /** Reference points of frame f as {x0, y0, x1, y1, ...}, or null when it has none. */
    public int[] getFrameOffset(int f) {
        short[] fr = frames[f];
        int k = fr[0] * 4 + 1;
        if (fr[k] == 0) {
            return null;
        }
        int[] o = new int[fr[k] * 2];
        for (int i = 0; i < o.length; i++) {
            o[i] = fr[k + 1 + i];
        }
        return o;
    }

    /** Fills b with left, top, right, bottom of frame f drawn at x, y with flags. */
    public void getFrameBounds(int[] b, int f, int x, int y, int flags) {
        short[] fr = frames[f];
        int l = 0x7fff, t = 0x7fff, r = -0x7fff, d = -0x7fff;
        for (int j = 1; j <= fr[0] * 4; j += 4) {
            l = Math.min(l, fr[j + 1]);
            t = Math.min(t, fr[j + 2]);
            r = Math.max(r, fr[j + 1] + moduleData[fr[j] * 2]);
            d = Math.max(d, fr[j + 2] + moduleData[fr[j] * 2 + 1]);
        }
        if (fr[0] == 0) {
            l = t = r = d = 0;
        }
        b[0] = x + ((flags & 1) != 0 ? -r : l);
        b[1] = y + ((flags & 2) != 0 ? -d : t);
        b[2] = x + ((flags & 1) != 0 ? -l : r);
        b[3] = y + ((flags & 2) != 0 ? -t : d);
    }

    public void getAnimationBounds(int[] b, int anim, int step, int x, int y, int flags) {
        short[] a = anims[anim];
        getFrameBounds(b, a[step * 5], x + ((flags & 1) != 0 ? -a[step * 5 + 2] : a[step * 5 + 2]),
                y + ((flags & 2) != 0 ? -a[step * 5 + 3] : a[step * 5 + 3]), flags ^ a[step * 5 + 4]);
    }

    private static int[] box = new int[4];

    public int frameWidth(int f) {
        getFrameBounds(box, f, 0, 0, 0);
        return box[2] - box[0];
    }

    /** Left edge of frame f relative to its draw point. */
    public int frameOffset(int f) {
        getFrameBounds(box, f, 0, 0, 0);
        return box[0];
    }

    /** ARGB pixels of the first module of frame f in the current palette. */
    public int[] frameData(int f) {
        return argb(frames[f][1]);
    }

    // ---- drawing ----

    public void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        render(g, f, x + dx, y + dy, flags, 100);
    }

    /** Draws step `step` of animation `anim`. */
    public void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        short[] a = anims[anim];
        render(g, a[step * 5], x + dx + ((flags & 1) != 0 ? -a[step * 5 + 2] : a[step * 5 + 2]),
                y + dy + ((flags & 2) != 0 ? -a[step * 5 + 3] : a[step * 5 + 3]), flags ^ a[step * 5 + 4], 100);
    }

    private void render(Graphics g, int f, int x, int y, int flags, int scale) {
        short[] fr = frames[f];
        for (int j = 1; j <= fr[0] * 4; j += 4) {
            int m = fr[j];
            int w = moduleData[m * 2];
            int h = moduleData[m * 2 + 1];
            int sw = w * scale / 100;
            int sh = h * scale / 100;
            int mx = fr[j + 1] * scale / 100;
            int my = fr[j + 2] * scale / 100;
            int fl = flags ^ fr[j + 3];
            int dx = x + ((flags & 1) != 0 ? -mx - sw : mx);
            int dy = y + ((flags & 2) != 0 ? -my - sh : my);
            // Images are drawn clipped and blended; the flips become the matching MIDP transform.
            if (effect != 2 && scale == 100) {
                g.drawRegion(image(m), 0, 0, w, h, (fl & 1) << 1 | (fl & 2) >> 1, dx, dy, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int[] px = argb(m);
            if (effect == 2) {
                int[] a = new int[px.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = (px[i] >>> 24) * alpha / 255 << 24 | px[i] & 0xffffff;
                }
                px = a;
            }
            if ((fl & 3) != 0) {
                px = transformRgb(px, w, h, (fl & 1) << 1 | (fl & 2) >> 1);
            }
            if (scale != 100) {
                int[] o = new int[sw * sh];
                for (int i = 0; i < o.length; i++) {
                    o[i] = px[i / sw * 100 / scale * w + i % sw * 100 / scale];
                }
                px = o;
            }
            g.drawImage(Image.createRGBImage(px, sw, sh, true), dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- scratch pixels ----

    /** b, or the shared scratch buffer when b is null. */
    public static int[] getBuffer(int[] b) {
        return b != null ? b : rgbBuffer;
    }

    /** A buffer for w x h pixels that is not px. */
    public static int[] fitPixels(int[] px, int w, int h) {
        int[] b = getBuffer(null);
        return b != px && b.length >= w * h ? b : new int[w * h];
    }

    /**
     * src transformed into a new w x h array, transform as the MIDP Sprite.TRANS_* values (bit 2:
     * src is h x w, bit 1: mirror left-right, bit 0: mirror top-bottom, applied after bit 2).
     */
    public static int[] transformRgb(int[] src, int w, int h, int t) {
        int sw = (t & 4) != 0 ? h : w;
        int sh = (t & 4) != 0 ? w : h;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = (t & 4) != 0 ? y : x;
                int b = (t & 4) != 0 ? x : y;
                if ((t & 2) != 0) {
                    a = sw - 1 - a;
                }
                if ((t & 1) != 0) {
                    b = sh - 1 - b;
                }
                out[y * w + x] = src[b * sw + a];
            }
        }
        return out;
    }

    // ---- font ----

    /** Advance of c: its glyph frame width (spaceWidth when not in the font) plus the char spacing. */
    public int charWidth(char c) {
        int f = charMap.indexOf(c);
        return (f < 0 ? spaceWidth : frameWidth(f)) + charGap;
    }

    public int getFontHeight() {
        return glyphHeight;
    }

    public int getLineSpacing() {
        return lineGap;
    }

    private int lineWidth(String s, int i, int end) {
        int w = 0;
        for (; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else {
                w += charWidth(c);
            }
        }
        return w;
    }

    /** Sets textWidth, textHeight and lineCount for s ('\n' breaks lines, "\x" pairs take no room). */
    public void measureText(String s, int[] size) {
        int w = 0;
        int n = 0;
        for (int i = 0, e; i <= s.length(); i = e + 1, n++) {
            e = s.indexOf('\n', i);
            if (e < 0) {
                e = s.length();
            }
            w = Math.max(w, lineWidth(s, i, e));
        }
        textWidth = width = fontSprite = fontHeight = lastTextWidth = frameWidth = w;
        lineCount = n;
        textHeight = lineHeight = packedTable = frameHeight = n * (glyphHeight + lineGap) - lineGap;
        if (size != null) {
            size[0] = textWidth;
            size[1] = textHeight;
        }
    }

    /**
     * Breaks s into lines of at most width pixels, at spaces (anywhere when anyChar), and at '\n';
     * returns glyphWidths: [0] count, then per line end offset, width, start offset.
     */
    public short[] computeLines(String s, int width, boolean anyChar) {
        short[] t = glyphWidths;
        int n = 0;
        int start = 0;
        int w = 0;
        int brk = -1;
        int brkW = 0;
        int brkEnd = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == '\\') {
                i++;
                continue;
            }
            if (c == '\n') {
                t[1 + n * 3] = (short) i;
                t[2 + n * 3] = (short) w;
                t[3 + n * 3] = (short) start;
                n++;
                start = i + 1;
                w = 0;
                brk = -1;
                continue;
            }
            int cw = charWidth(c);
            if (c == ' ') {
                brk = i + 1;
                brkW = w;
                brkEnd = w + cw;
            }
            if (w + cw > width && i > start) {
                int end = i;
                int lw = w;
                if (brk > start && !anyChar) {
                    end = brk;
                    lw = brkW;
                }
                w -= end == i ? w : brkEnd;
                t[1 + n * 3] = (short) end;
                t[2 + n * 3] = (short) lw;
                t[3 + n * 3] = (short) start;
                n++;
                start = end;
                brk = -1;
            }
            w += cw;
        }
        t[0] = (short) n;
        return t;
    }

    private void drawChars(Graphics g, String s, int i, int end, int x, int y, int scale) {
        int p = palette;
        for (int w = 0; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (s.charAt(++i) == '^') {
                    hl = !hl;
                }
                continue;
            }
            int f = charMap.indexOf(c);
            if (f >= 0) {
                palette = hl ? p ^ 1 : p;
                render(g, f, x + w * scale / 100, y, 0, scale);
            }
            w += charWidth(c);
        }
        palette = p;
    }

    /** Draws s at x, y; anchor as Graphics (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32), per line. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawScaledText(g, s, x, y, anchor, 100);
    }

    /** drawString at scale percent of the font size. */
    public void drawScaledText(Graphics g, String s, int x, int y, int anchor, int scale) {
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        int pitch = (glyphHeight + lineGap) * scale / 100;
        int h = n * pitch - lineGap * scale / 100;
        y -= (anchor & 32) != 0 ? h : (anchor & 2) != 0 ? h >> 1 : 0;
        hl = highlight;
        for (int i = 0, e; i <= s.length(); i = e + 1, y += pitch) {
            e = s.indexOf('\n', i);
            if (e < 0) {
                e = s.length();
            }
            int w = lineWidth(s, i, e) * scale / 100;
            drawChars(g, s, i, e, x - ((anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w >> 1 : 0), y, scale);
        }
    }

    /**
     * Draws count lines (all when -1 or too many) of the line table t from line first on, the
     * block anchored at x, y, each line aligned by its own width; at most max chars (-1: all).
     */
    public void drawLines(Graphics g, String s, short[] t, int x, int y, int first, int count, int anchor, int max) {
        if (count < 0 || first + count > t[0]) {
            count = t[0] - first;
        }
        int pitch = glyphHeight + lineGap;
        int h = count * pitch - lineGap;
        y -= (anchor & 32) != 0 ? h : (anchor & 2) != 0 ? h >> 1 : 0;
        hl = highlight;
        int i = first > 0 ? t[first * 3 - 2] : 0;
        for (int k = 0; k < i; k++) {
            if (s.charAt(k) == '\\' && s.charAt(++k) == '^') {
                hl = !hl;
            }
        }
        for (int l = first; l < first + count; l++, y += pitch) {
            i = l > 0 ? t[l * 3 - 2] : 0;
            if (i < s.length() && s.charAt(i) == '\n') {
                i++;
            }
            int e = t[l * 3 + 1];
            if (max >= 0) {
                e = Math.min(e, i + max);
                max -= e - i;
            }
            int w = t[l * 3 + 2];
            drawChars(g, s, i, e, x - ((anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w >> 1 : 0), y, 100);
        }
    }

    // ---- other names the callers use for the members above ----

    public void setImage(byte[] b, int off) {
        load(b, off);
    }

    public void addFrame(int p, byte[] b) {
        loadPalette(p, b);
    }

    public void setFrameRange(int first, int last, int m, boolean unusedA, boolean unusedB) {
        addLayer(first, last, m, unusedA, unusedB);
    }

    public void setFrame(int p) {
        palette = p;
    }

    public void setVariant(int p) {
        palette = p;
    }

    public void select(int p) {
        palette = p;
    }

    public void setStyle(int p) {
        palette = p;
    }

    public void setPose(int p) {
        palette = p;
    }

    public int getCharacterId() {
        return palette;
    }

    public int getFrameCount(int anim) {
        return frameCount(anim);
    }

    public int countOf(int anim) {
        return frameCount(anim);
    }

    public int getFrameId(int anim, int step) {
        return frameIndex(anim, step);
    }

    public int lookupColor(int anim, int step) {
        return frameIndex(anim, step);
    }

    public int getFrameWidth(int f) {
        return frameWidth(f);
    }

    public int frameSize(int f) {
        return frameWidth(f);
    }

    public int getTagCount(char c) {
        return charWidth(c);
    }

    public int getHeight() {
        return glyphHeight;
    }

    public int getLineHeight() {
        return glyphHeight;
    }

    public int height() {
        return glyphHeight;
    }

    public int width() {
        return lineGap;
    }

    /** Advance of a character the font lacks. */
    public int getWidth() {
        return spaceWidth;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public void drawText(Graphics g, String s, short[] t, int x, int y, int first, int count, int anchor, int max) {
        drawLines(g, s, t, x, y, first, count, anchor, max);
    }

    public void drawTextBlock(Graphics g, String s, short[] t, int x, int y, int first, int count, int anchor, int max) {
        drawLines(g, s, t, x, y, first, count, anchor, max);
    }

    public void paint(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void paintFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void paintAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void drawAnimation(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void drawFrameVariant(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void drawLayer(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public static int[] paintImage(int[] src, int w, int h, int t) {
        return transformRgb(src, w, h, t);
    }

    /** Fills b with x and y offset, width and height of step `step` of animation anim. */
    public void fillBounds(int anim, int step, int[] b, int flags) {
        getAnimationBounds(b, anim, step, 0, 0, flags);
        b[2] -= b[0];
        b[3] -= b[1];
    }

    /** As fillBounds, of frame id instead when isFrame, moved right by x. */
    public void fillBounds(int id, int step, int x, int[] b, int flags, boolean isFrame) {
        if (isFrame) {
            getFrameBounds(b, id, x, 0, flags);
        } else {
            getAnimationBounds(b, id, step, x, 0, flags);
        }
        b[2] -= b[0];
        b[3] -= b[1];
    }
}
