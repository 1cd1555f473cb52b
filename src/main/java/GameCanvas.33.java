/*
 * Reads numbered data blocks from a resource split across segment files, decodes them and serves
 * the results to drawing, text and save code. seekSegment positions the shared dataStream at a
 * block and keeps bytesConsumed in step, so reads only ever move forward. From there a block is
 * parsed by readObjectGraph or readSlotData, either straight from the stream or from a buffer
 * filled by decompressResource. The range-decoding helpers share the range, code, inputBuffer,
 * inputPos and bitModels state. The rest wraps Graphics drawing on screenGraphics, formats numbers
 * and messages, reads and writes record 1 of a record store, and builds a solid-colour 16x16
 * image.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Static helpers for reading indexed resource data, range decoding, drawing onto a Graphics,
// loading localized string slots and reading and writing records.
public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    private static int[][] intRows;
    private static String[] textEntries;
    private static int[] valueTable;
    private static boolean active;
    private static boolean dirty;
    private static int stateIndex;
    private static byte[] byteBuffer;
    private static int stateCounter;
    private static byte[] byteData;
    private static int[] tileMap;
    private static int storedInt;
    private static Actor activeItem;
    private static Image backgroundImage;
    private static byte[] compressedData;
    private static String textValue;
    public static int sharedValue;
    public static int sharedCount;
    private static Actor[] actorList;
    private static Actor player;
    static Actor currentActor;
    static int[][] intTable;
    private static Image backgroundImage2;
    private static short[] choiceCounts;
    private static byte resourceType;
    private static AssetStore assetStore;
    public static String statusText;
    private static Image[] images;
    public static Sprite[] sprites;
    private static long lastTime;
    public static int[][] dataTable;
    public static final String[] textTable;

    /**
     * Target of setColorRgb and getDisplayColorOf; setTargetImage points it at an image or back to
     * activeGraphics.
     */
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    private static Display display;

    /**
     * Base file name; segment 0 goes through loadResource, and segment n above 0 is opened as this
     * name plus "." plus n.
     */
    private static String dataBaseName;
    private static InputStream dataStream;
    /**
     * Mode 3 makes skipBytes use InputStream.skip; every other value reads the bytes and discards
     * them.
     */
    private static int dataMode;
    /**
     * Byte position in the current segment stream as counted by the readers; seekSegment compares
     * it with a block's start to decide between a forward skip and a reopen.
     */
    private static int bytesConsumed;
    /**
     * Start offset of each block in the current segment, indexed from the segment's first block,
     * with one more entry so that entry k+1 minus entry k gives block k's size.
     */
    private static int[] blockOffsets;
    /**
     * offsets holds the first block index of each of the listLength segments; seekSegment's
     * downward scan needs these in ascending order.
     */
    private static short listLength;
    private static short[] offsets;
    private static int currentSegment;
    /**
     * Both set by readLengthByte from the first byte of the block just sought.
     */
    static int lengthValue;
    private static boolean compressed;
    /**
     * Byte arrays that getUtf8String decodes as UTF-8, indexed by string number.
     */
    private static byte[][] cache;
    private static byte[] inputBuffer;
    /**
     * Range-decoder state: range and code are the interval and the current code value, inputBuffer
     * and inputPos are the source bytes and the read position, and bitModels holds adaptive 11-bit
     * probabilities.
     */
    private static long range;
    private static long code;
    private static int inputPos;
    private static short[] bitModels;


    /**
     * Positions dataStream at the first payload byte of block index and returns that payload's
     * length. The segment is the last one whose first index is not above index; for example, with
     * offsets {0, 50, 120} index 60 lands in segment 1 at relative block 10. Changing segment
     * closes the old stream and opens the new one. Callers must read the result straight
     * afterwards, because compressed and lengthValue describe this block.
     */
    static int seekSegment(int index) {
        int seg = listLength - 1;

        while (seg >= 0 && (offsets[seg] > index))
        {
            seg--;
        }
        if (currentSegment != seg)
        {
            currentSegment = seg;
            closeResource();
            if (currentSegment == 0)
            {
                String tmp = dataBaseName;
                dataBaseName = null;
                loadResource(tmp);
            } else
            {
                dataStream = openStream(new StringBuffer().append(dataBaseName).append(".").append(currentSegment).toString());

                readValues();
            }
        } else if (dataStream == null)
        {
            if (currentSegment == 0)
            {
                String tmp = dataBaseName;
                dataBaseName = null;
                loadResource(tmp);
            } else
            {
                dataStream = openStream(new StringBuffer().append(dataBaseName).append(".").append(currentSegment).toString());
            }
        }
        // With blockOffsets {0, 14, 30} and rs 1, the block starts at byte 14 and is 16 bytes
        // long.
        int rs = index - offsets[currentSegment];
        int curp = blockOffsets[rs];
        int size = blockOffsets[rs + 1] - blockOffsets[rs];
        int off = curp;
        // The stream can only move forward. If 20 bytes are already consumed and the block starts
        // at 14, the stream is reopened and 14 bytes are skipped; if 10 are consumed, only the
        // 4-byte gap is skipped.
        if (bytesConsumed != off)
        {
            if (bytesConsumed > off)
            {
                closeStream();
                if (currentSegment == 0)
                {
                    dataStream = openStream(dataBaseName);
                } else
                {
                    dataStream = openStream(new StringBuffer().append(dataBaseName).append(".").append(currentSegment).toString());
                }
            } else
            {
                off -= bytesConsumed;
            }
            skipBytes( off);
        }
        // A non-empty block starts with a length/flag byte that is consumed here, so a 16-byte
        // block returns 15. An empty block leaves compressed false.
        compressed = false;
        if (size > 0)
        {
            readLengthByte(readUnsignedByte() & 255);
            size--;
        }
        return size;
    }


    private static void readLengthByte(int value)
    {
        // Store the raw length value
        lengthValue = value;
        
        // Any value >= 127 flags compression and is stored less 127
        if (value >= 127)
        {
            // For example a byte of 130 gives lengthValue 3 with compressed set, while 126 is kept
            // as it is and leaves compressed false.
            lengthValue = value - 127;
            compressed = true;
        }
    }


    static final byte[] loadBlock(int index)
    {
        // Delegate loading and decompression to decompressResource
        return decompressResource(index);
    }

    // Skip a given number of bytes in the stream, with special handling for mode 3
    private static void skipBytes(int n)
    {
        // Nothing to skip
        if (n == 0)
        {
            return;
        }

        // Mode 3: track bytes read and skip via InputStream
        if (dataMode == 3)
        {
            // The counter moves by the full n before skipping, so it stays at the target even if
            // skip throws part way.
            bytesConsumed += n;
            try
            {
                long remaining = n;
                while (remaining > 0)
                {
                    // InputStream.skip may skip fewer bytes than asked, so the loop repeats until
                    // the whole count is gone.
                    remaining -= dataStream.skip(remaining);
                }
            }
            catch (Exception e)
            {
                // Ignore skipping errors
            }
            return;
        }

        // Other modes: read in chunks into a skip buffer
        if (skipBuffer == null)
        {
            skipBuffer = new byte[256];
        }

        // readFully adds to bytesConsumed itself, so both branches advance the counter. A skip of
        // 600 reads 256, 256, then 88 bytes.
        int remaining = n;

        // Read full chunks
        while (remaining > 256)
        {
            readFully(skipBuffer, 0, 256);
            remaining -= 256;
        }

        // Read any leftover bytes
        if (remaining > 0)
        {
            readFully(skipBuffer, 0, remaining);
        }
    }


    /**
     * Returns -1 at end of stream, and 0 if read throws. The counter rises by one either way, and
     * callers masking with 255 turn -1 into 255.
     */
    static int readUnsignedByte()
    {
        int val = 0;
        try
        {
            val = dataStream.read();
        }
        catch (Exception ignored)
        {
        }
        bytesConsumed++;
        return val;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readUnsignedShort()
    {
        int lo = readUnsignedByte() & 255;
        int hi = readUnsignedByte() & 255;
        return (hi << 8) | lo;
    }

    /**
     * Little-endian, with the fourth byte shifted into the top bits, so a fourth byte of 0x80 or
     * more gives a negative int.
     */
    static int readInt()
    {
        int b0 = readUnsignedByte() & 255;
        int b1 = readUnsignedByte() & 255;
        int b2 = readUnsignedByte() & 255;
        int b3 = readUnsignedByte() & 255;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }


    /**
     * Loops until length bytes have been read, filling buf from index 0, and always counts and
     * returns the requested length whatever the stream delivered.
     */
    private static int readFully(byte[] buf, int off, int length) {
        int remaining = length;
        int total = 0;
        try
        {
            while (remaining > 0)
            {
                int read = dataStream.read(buf, total, remaining);
                remaining -= read;
                total += read;
            }
        }
        catch (Exception ignored)
        {
        }
        bytesConsumed += length;
        return length;
    }


    /**
     * Seeks the block and parses one object graph from it. A compressed block is parsed from the
     * buffer decompressResource returns. Otherwise parsing reads dataStream directly, and
     * readCount, reset first, adds the bytes used to bytesConsumed so the next seekSegment knows
     * the stream position.
     */
    private static Object readObjectAt(int index) {

        seekSegment(index);
        readCount = 0;
        Object result;
        if (compressed)
        {
            byte[] data = decompressResource(index);
            ByteArrayInputStream bais;
            result = readObjectGraph((bais = new ByteArrayInputStream(data)));
        } else{
            result = readObjectGraph(dataStream);
            bytesConsumed += readCount;
        }
        return result;
    }


    /**
     * An index past the cache, or a decoding failure, both give the empty string instead of an
     * exception.
     */
    static String getUtf8String(int index) {
        if (index >= cache.length)
        {
            return "";
        }
        try
        {
            return new String(cache[index], "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }


    /**
     * Decodes one bit using the probability of a 0 held in bitModels[index], on a 2048 scale. The
     * split point is (range >> 11) times that probability; with range 0x80000000 and probability
     * 1024 it is 0x40000000. A 0 keeps the lower part and raises the probability by 1/32 of its
     * distance to 2048. A 1 keeps the upper part and lowers it by 1/32. Whenever range drops below
     * 2^24, one more input byte is shifted in.
     */
    private static int decodeBit(int index) {
        long val1 = (range >> 11) * bitModels[index];
        if (code < val1)
        {
            range = val1;
            bitModels[index] += (2048 - bitModels[index]) >> 5;
            if (range < 16777216L)
            {
                code = code << 8 | inputBuffer[inputPos++] & 255;
                range <<= 8;
            }
            return 0;
        }
        range -= val1;
        code -= val1;
        bitModels[index] -= bitModels[index] >> 5;
        if (range < 16777216L)
        {
            code = code << 8 | inputBuffer[inputPos++] & 255;
            range <<= 8;
        }
        return 1;
    }


    /**
     * Walks a binary tree of bitCount levels whose node probabilities sit at base plus the node
     * number; val starts at the root, 1. Bits 1, 0, 1 give val 3, 6, then 13, and subtracting 8
     * removes the leading marker to leave 5.
     */
    private static int decodeBits(int base, int bitCount) {
        int val = 1;

        for (int i = bitCount; i > 0; i--)
        {
            val = (val << 1) + decodeBit(base + val);
        }

        return val - (1 << bitCount);
    }


    /**
     * A first choice bit of 0 gives 0 to 7 from a 3-bit tree per posState at base+2. A second
     * choice bit of 0 gives 8 to 15 from a 3-bit tree per posState at base+130. Otherwise the
     * result is 16 to 271 from one 8-bit tree at base+258. Bits 1, 0 and then a tree value of 2
     * give 10.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0)
        {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0)
        {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }


    /**
     * Same tree walk as decodeBits, but the first decoded bit is the least significant: bits 1, 1,
     * 0 give 3, not 6.
     */
    private static int decodeReversedBits(int base, int bitCount) {
        int val = 1;
        int result = 0;
        for (int i = 0; i < bitCount; i++)
        {
            int bit = decodeBit(base + val);
            val = (val << 1) + bit;
            result |= bit << i;
        }
        return result;
    }


    static final void setTargetImage(Image image)
    {
        // If no image is given, fall back to the active graphics context
        if (image == null)
        {
            screenGraphics = activeGraphics;
        }
        else
        {
            screenGraphics = image.getGraphics();
        }
    }


    /**
     * Packs the components as 0xAARRGGBB with alpha set to opaque; they are not masked, so each
     * must already be 0 to 255. For example (255, 128, 0) gives 0xFFFF8000.
     */
    private static void setColorRgb(int R, int G, int B) {
        screenGraphics.setColor(-16777216 | R << 16 | G << 8 | B);
    }

    static final int getClipLeft(Graphics o) {
        return o.getClipX();
    }


    static final int getClipTop(Graphics o) {
        return o.getClipY();
    }


    static final int getClipWidth2(Graphics o) {
        return o.getClipWidth();
    }


    static final int getClipHeight2(Graphics o) {
        return o.getClipHeight();
    }


    /**
     * clipRect narrows the current clip to its intersection with the rectangle, while
     * setClipRegion below replaces the clip outright.
     */
    static final void clipRegion(Graphics o, int x, int y, int width, int height) {
        o.clipRect(x, y, width, height);
    }


    static final void setClipRegion(Graphics o, int x, int y, int width, int height) {
        o.setClip(x, y, width, height);
    }


    static final boolean isValid(Graphics o) {
        return o != null;
    }

    static final void drawLineAt(Graphics o, int x1, int y1, int x2, int y2) {
        o.drawLine(x1, y1, x2, y2);
    }


    static final void fillRectAt(Graphics o, int x, int y, int width, int height) {
        o.fillRect(x, y, width, height);
    }


    static final void drawRectAt(Graphics o, int x, int y, int width, int height) {
        o.drawRect(x, y, width, height);
    }


    /**
     * Any exception from drawImage, such as one caused by a null image, is swallowed and nothing
     * is drawn.
     */
    private static void drawImageSafe(Graphics g, Image img, int x, int y, int anch) {
        try
        {
            g.drawImage(img, x, y, anch);
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * rgb must hold at least width*height pixels in row order; with processAlpha true each pixel's
     * alpha byte is kept.
     */
    static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        Image image;
        image = Image.createRGBImage(rgb, width, height, processAlpha);
        return image;
    }


    static final void drawTransformedRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int w, int h, boolean manipulation, boolean ctl_char_p, int transform, int anchor) {
        int scan = scanlength;
        int tw = w;
        int th = h;
        int[] rgbData2 = rgbData;
        // With transform 0 the caller's buffer and scanlength are drawn unchanged; offset is
        // passed through as given in both cases.
        if (transform != 0)
        {
            // A transform with bit 2 set swaps width and height
            if ((transform & 4) != 0)
            {
                int t = tw;
                tw = th;
                th = t;
                // After a swap the transformed rows are read with the new width as the scan
                // length.
                scan = tw;
            }

            rgbData2 = Sprite.transformRgb(rgbData, tw, th, transform);
        }

        // The translation is removed and added back into x and y for drawRGB, then restored, so
        // the pixels land where a translated draw would put them and later drawing keeps its
        // offset.
        int oldTrnsX = g.getTranslateX();
        int oldTrnsY = g.getTranslateY();
        g.translate(-oldTrnsX, -oldTrnsY);
        g.drawRGB(rgbData2, offset, scan, x + oldTrnsX, y + oldTrnsY, tw, th, manipulation);
        g.translate(oldTrnsX, oldTrnsY);
    }


    /**
     * Depends on screenGraphics already being set, through setTargetImage or otherwise.
     */
    static final int getDisplayColorOf(int color) {
        return screenGraphics.getDisplayColor(color);
    }


    public static final void getImageRgb(Image sourceImage, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        sourceImage.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

 
    /**
     * For example 0x1234 stores 0x34 then 0x12 and returns off+2, ready for the next field.
     */
    private static int writeShortLe(byte[] buf, int off, short val)
    {
        // Write low byte first (little-endian: LSB at lowest address)
        buf[off++] = (byte) val;
        // Then write high byte
        buf[off++] = (byte) (val >>> 8);
        // Return the next free offset
        return off;
    }


    /**
     * Each byte is masked before combining and the result is cast to short, so 0xFF, 0xFF reads
     * back as -1.
     */
    static short readShortLe(byte[] buf, int offset)
    {
        short val = (short) ((buf[offset++] & 0xFF) | ((buf[offset] & 0xFF) << 8));
        return val;
    }

    static void copyArray(Object src, int srcOffset, Object dst, int dstOffset, int count)
    {
        System.arraycopy(src, 0, dst, 0, count);
    }

    /**
     * Reads one tagged array, recursing for nested ones. For example a header of 0x1A has dataType
     * 1, bit 3 set for a 16-bit length, and arrayType 2, so it makes an int array of sign-extended
     * 16-bit values. Any exception, including a negative length from a -1 end-of-stream read,
     * makes this call return null; an enclosing array then keeps null in that element.
     */
    private static Object readObjectGraph(InputStream in) {
        Object result = null;

        try
        {
            /* READ OBJECT HEADER */
            // Read the object header byte
            int firstByte = readTagByte(in);

            // Determine the element width from the upper nibble
            int dataType = firstByte >> 4;

            // Determine the array type from the low three bits
            int arrayType = firstByte & 7;

            // Determine the length of the object
            int length;

            // Bit 3 set: read a 16-bit unsigned length
            if ((firstByte & 8) != 0)
            {
                length = readUnsignedShortFrom(in);
            }
            // Otherwise read an 8-bit length
            else
            {
                length = readTagByte(in);
            }

            /* CREATE THE OBJECT */
            // Allocate a new object based on the array type
            switch (arrayType)
            {
                // Allocate a new byte array
                case 0:
                {
                    byte[] tempArray = new byte[length];
                    for (int i = 0; i < length; i++)
                    {
                        tempArray[i] = (byte) readTagByte(in);
                    }
                    result = tempArray;
                    break;
                }
                // Allocate a new short array
                case 1:
                {
                    short[] tempArray = new short[length];
                    if (dataType == 0)
                    {
                        for (int i = 0; i < length; i++)
                        {
                            // The byte cast sign-extends, so a stored 0xFF becomes -1.
                            tempArray[i] = (short) ((byte) readTagByte(in));
                        }
                    }
                    else
                    {
                        for (int i = 0; i < length; i++)
                        {
                            tempArray[i] = (short) readUnsignedShortFrom(in);
                        }
                    }
                    result = tempArray;
                    break;
                }
                // Allocate a new int array
                case 2:
                {
                    int[] tempArray = new int[length];
                    if (dataType == 0)
                    {
                        for (int i = 0; i < length; i++)
                        {
                            tempArray[i] = (int) ((byte) readTagByte(in));
                        }
                    }
                    else if (dataType == 1)
                    {
                        for (int i = 0; i < length; i++)
                        {
                            // The short cast sign-extends 16-bit values, so 0xFFFF becomes -1 in
                            // the int array.
                            tempArray[i] = (int) ((short) readUnsignedShortFrom(in));
                        }
                    }
                    else
                    {
                        for (int i = 0; i < length; i++)
                        {
                            tempArray[i] = readIntFrom(in);
                        }
                    }
                    result = tempArray;
                    break;
                }
                // Allocate an array of nested byte, short or int arrays
                default:
                {
                    Object[] tempArray;
                    // arrayType values 3 to 7 land here, and the low two bits choose the element
                    // kind. dataType 2 makes a two-dimensional array, and any other value makes a
                    // three-dimensional one. Each child has its own header.
                    switch (arrayType & 3)
                    {
                        case 0:
                        {
                            tempArray = (dataType == 2) ? new byte[length][] : new byte[length][][];
                            break;
                        }
                        case 1:
                        {
                            tempArray = (dataType == 2) ? new short[length][] : new short[length][][];
                            break;
                        }
                        default:
                        {
                            tempArray = (dataType == 2) ? new int[length][] : new int[length][][];
                            break;
                        }
                    }
                    // Read in the nested arrays
                    for (int i = 0; i < length; i++)
                    {
                        tempArray[i] = readObjectGraph(in);
                    }
                    result = tempArray;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }


    /**
     * Counts bytes taken by readTagByte and readBytesFrom since readObjectAt last reset it, so an
     * uncompressed parse can advance bytesConsumed.
     */
    private static int readCount = 0;


    /**
     * Only successful reads are counted; -1 is passed back to the caller unchanged.
     */
    private static int readTagByte(InputStream in) throws IOException {
        int val;
        if ((val = in.read()) >= 0)
        {
            readCount++;
        }
        return val;
    }

    private static int readUnsignedShortFrom(InputStream in) throws IOException {
        int lo = readTagByte(in) & 255;
        int hi = readTagByte(in) & 255;
        return (hi << 8) | lo;
    }

    private static int readIntFrom(InputStream in) throws IOException {
        int b0 = readTagByte(in) & 0xFF;
        int b1 = readTagByte(in) & 0xFF;
        int b2 = readTagByte(in) & 0xFF;
        int b3 = readTagByte(in) & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Fills buf from index 0 and adds the requested length to readCount, not the bytes actually
     * received.
     */
    private static int readBytesFrom(InputStream in, byte[] buf, int off, int length) {
        int readTotal = 0;
		int remaining = length;
		try
		{
		    while (remaining > 0)
		    {
		        int n = in.read(buf, readTotal, remaining);
		        remaining -= n;
		        readTotal += n;
		    }
		}
		catch (Exception e)
		{
		}
        readCount += length;
        return length;
    }


    private static String languageCodeEnglish = "EN";
    private static String languageCodeGerman = "DE";
    private static String languageCodeFrench = "FR";
    private static String languageCodeItalian = "IT";
    private static String languageCodeSpanish = "ES";
    private static String languageCodePortuguese = "BR";
    private static String languageCodePortugueseEu = "PT";
    private static String languageCodeJapanese = "JP";
    private static String languageCodeChinese = "CN";
    private static String languageCodeKorean = "KR";
    private static String languageCodeRussian = "RU";
    private static String languageCodeTurkish = "TR";
    private static String languageCodePolish = "PL";
    private static String languageCodeCzech = "CZ";
    private static String languageCodeDutch = "NL";

    /**
     * Maps codes 0 to 14 to two-letter language codes; any other code returns null.
     */
    private static String getLocaleCode(int code) {
        switch (code)
        {
            case 0:
                return languageCodeEnglish;
            case 1:
                return languageCodeGerman;
            case 2:
                return languageCodeFrench;
            case 3:
                return languageCodeItalian;
            case 4:
                return languageCodeSpanish;
            case 5:
                return languageCodePortuguese;
            case 6:
                return languageCodePortugueseEu;
            case 7:
                return languageCodeJapanese;
            case 8:
                return languageCodeChinese;
            case 9:
                return languageCodeKorean;
            case 10:
                return languageCodeRussian;
            case 11:
                return languageCodeTurkish;
            case 12:
                return languageCodePolish;
            case 13:
                return languageCodeCzech;
            case 14:
                return languageCodeDutch;
            default:
                return null;

        }
    }

    /**
     * Encoding used by decodeString for slot text.
     */
    private static String charset = "UTF-8";



    /**
     * Loads a string table from block slot of fileName into the slot tables, freeing whatever that
     * index held before. releaseSlot returns at once if the tables do not exist yet, and they are
     * allocated only after the seek, with 40 entries. The table number comes from the block's
     * first byte, so loadedSlots maps the requested index to that number. buildStringSlot then
     * turns the raw bytes into strings and frees them.
     */
    private static void loadSlot(String fileName, int slot) {
        releaseSlot(slot);
        loadResource(fileName);
        seekSegment(slot);
        if (loadedSlots == null)
        {
            loadedSlots = new int[40];
            for (int i = 0; i < loadedSlots.length; i++)
            {
                loadedSlots[i] = -1;
            }
            slotData = new byte[loadedSlots.length][];
            slotOffsets = new int[loadedSlots.length][];
            slotSizes = new int[loadedSlots.length];
            slotStrings = new String[loadedSlots.length][];
        }
        if (compressed)
        {
            byte[] data = decompressResource(slot);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            loadedSlots[slot] = readSlotData(bais);
        }
        else
        {
            loadedSlots[slot] = readSlotData(dataStream);
        }
        closeResource();
        buildStringSlot(loadedSlots[slot]);
    }

    /**
     * Block layout: one byte naming the table, a 4-byte little-endian string count capped at 512,
     * then count end offsets stored from entry 1 so that entry 0 stays 0, then the text bytes, as
     * many as the last offset. For example, with count 3 and offsets 5, 9, 9, string 0 is bytes 0
     * to 4, string 1 is bytes 5 to 8, and string 2 is empty. On failure the table number read so
     * far, 0 by default, is still returned.
     */
    private static int readSlotData(InputStream in) {
        int slot = 0;
		try
		{
		    slot = readTagByte(in);
		    slotSizes[slot] = readIntFrom(in);
		    if (slotSizes[slot] > 512)
		    {
		        slotSizes[slot] = 512;
		    }
		    slotOffsets[slot] = new int[slotSizes[slot] + 1];
		    for (int i = 1; i < slotSizes[slot] + 1; i++)
		    {
		        slotOffsets[slot][i] = readIntFrom(in);
		    }
		    slotData[slot] = new byte[slotOffsets[slot][slotSizes[slot]]];
		    readBytesFrom(in, slotData[slot], 0, slotData[slot].length);
		}
		catch (Exception e)
		{
		    new StringBuffer().append("exception during loading ").append(e);
		}
        return slot;
    }


    /**
     * Same reading path as loadSlot, but without releasing first or allocating tables; if loadSlot
     * has never run, it does nothing.
     */
    private static void reloadSlot(String fileName, int slot) {
        if (loadedSlots == null || slotData == null)
        {
            return;
        }
        loadResource(fileName);
        seekSegment(slot);
        if (compressed)
        {
            byte[] data = decompressResource(slot);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            loadedSlots[slot] = readSlotData(bais);
        }
        else
        {
            loadedSlots[slot] = readSlotData(dataStream);
        }
        closeResource();
        buildStringSlot(loadedSlots[slot]);
    }

    private static String decodeString(int stringId)
    {
        // Compute the slot index from the high bits of the string ID
        int slotIndex = stringId >> 9; // Higher-order bits
        
        // Compute the string index within that slot from the low 9 bits
        int strIndex = stringId & 511; // Lower-order bits
        
        // If a cache exists and is populated for this string, return it immediately
        if (slotStrings != null && slotStrings[slotIndex] != null)
        {
            // Once buildStringSlot has run, raw data is gone, so this cache is the only source for
            // the slot.
            return slotStrings[slotIndex][strIndex];
        }
        
        // Attempt to extract the string from raw data
        try
        {
            // Calculate the length of the string in bytes
            int strLength = slotOffsets[slotIndex][strIndex + 1] - slotOffsets[slotIndex][strIndex];
            // Zero-length strings come back as null, not as the empty string.
            if (strLength == 0)
            {
                return null;
            }
            return new String(slotData[slotIndex], slotOffsets[slotIndex][strIndex], strLength, charset);
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Decodes every string of table slot through decodeString, which takes the raw path because
     * slotStrings[slot] is still null here. It then keeps only the strings. Slot 2 uses ids from
     * 1024 upward.
     */
    private static void buildStringSlot(int slot)
    {
        // Nothing to do if the slot has no entries
        if (slotSizes[slot] == 0)
        {
            return;
        }

        // Allocate the string buffer for this slot
        String[] buffer = new String[slotSizes[slot]];
        int startId = slot << 9;
        
        // Pre-fill the buffer for each index
        for (int i = 0; i < slotSizes[slot]; i++)
        {
            // decodeString expects a global ID with the slot in the high bits
            int globalString = i + startId;
            buffer[i] = decodeString( globalString);
        }

        // Store the built buffer and free the temporary data arrays
        slotStrings[slot] = buffer;
        slotOffsets[slot] = null;
        slotData[slot] = null;
    }

    private static byte[] skipBuffer;

    private static int[] loadedSlots;
    private static byte[][] slotData;
    private static int[] slotSizes;
    private static int[][] slotOffsets;
    private static String[][] slotStrings;


    /**
     * Frees the table that loadedSlots maps the given index to, and then marks the index as empty
     * with -1.
     */
    private static void releaseSlot(int slot)
    {
        // Nothing to do if the slot system hasn't been initialized or the slot is already released
        if (loadedSlots == null)
        {
            return;
        }

        int offset = loadedSlots[slot];
        if (offset == -1)
        {
            return;
        }
        
        // Free allocated strings array if present
        if (slotStrings[offset] != null)
        {
            for (int i = 0; i < slotSizes[offset]; i++)
            {
                slotStrings[offset][i] = null;
            }
            slotStrings[offset] = null;
        }

        // Free the byte data and offset table
        slotOffsets[offset] = null;
        slotData[offset] = null;
        slotSizes[offset] = 0;
        loadedSlots[slot] = -1;
    }

    /**
     * Inserts a group separator chosen by locale code every three digits; numbers below 1000,
     * negatives included, and unknown codes give plain digits. Tracing 1234567 with code 0: the
     * first group "567" is written, then "," is added because higher groups remain, then "234",
     * and finally the top group gives "1,234,567". Codes 2, 4, 6 and 10 use no separator below
     * 10000, so 5000 stays "5000".
     */
    private static String formatNumber(int n, int locale)
    {
        // Cache parameters locally
        int number = n;
        int formatType = locale;

        // If number is below 1000, just return it as a string
        if (number < 1000)
        {
            return "" + number;
        }

        String separator = "";
        String result = "";

        // Determine separator based on formatType
        switch (formatType)
        {
            case 1:
            case 5:
                separator = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                separator = (number >= 10000) ? " " : "";
                break;
            case 3:
            case 12:
            case 13:
                separator = " ";
                break;
            case 11:
            case 14:
                separator = (number >= 10000) ? "." : "";
                break;
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            default:
                return "" + number;
        }

        // Split into thousands and apply separator
        int remainder = (number % 1000 < 0) ? (-(number % 1000)) : (number % 1000);
        number = number / 1000;

        while (remainder != 0 || number != 0)
        {
            // Inner groups are zero-padded to three digits, so 1000000 with code 0 becomes
            // "1,000,000".
            if (remainder < 10)
            {
                result = "00" + (remainder < 0 ? -remainder : remainder) + result;
            }
            else if (remainder < 100)
            {
                result = "0" + (remainder < 0 ? -remainder : remainder) + result;
            }
            else
            {
                result = "" + (remainder < 0 ? -remainder : remainder) + result;
            }

            remainder = number % 1000;
            number = number / 1000;

            if (number == 0)
            {
                if (remainder != 0)
                {
                    result = remainder + separator + result;
                    remainder = 0;
                }
            }
            else
            {
                result = separator + result;
            }
        }

        return result;
    }


    /**
     * True only when the tables exist, the code is below 40 and that index currently maps to a
     * loaded table.
     */
    private static boolean hasSlot(int eventCode) {
        if (loadedSlots == null)
        {
            return false;
        }
        if (eventCode >= 40)
        {
            return false;
        }
        if (loadedSlots[eventCode] >= 0)
        {
            return true;
        }
        return false;
    }


    /**
     * Replaces "%s" followed by a digit with the args entry for that digit, and args holds only
     * argument at 0. Tracing "Score: %s0 pts" with "42": the text before the marker is copied,
     * "42" is appended, and the tail " pts" is added when no further '%' is found. A '%' not
     * followed by 's' and a digit stays in the output.
     */
    private static String formatMessage(String pattern, String argument) {
        String template = pattern;
        String[] args = new String[] {argument};
        int index2 = template.indexOf('%');
        if (index2 < 0)
        {
            return template;
        }
        String result = "";
        int start = 0;
        int index = 0;
        do
        {
            index = template.indexOf('%', index);
            // A '%' as the last character cannot start a marker, so the remaining text is copied
            // and the loop ends.
            if (index < 0 || index == template.length() - 1)
            {
                result = new StringBuffer().append(result).append(template.substring(start)).toString();
                break;
            } else if (template.charAt(index + 1) == 's')
            {
                int c;
                if (index + 2 < template.length())
                {
                    c = template.charAt(index + 2) - 48;
                } else
                {
                    c = -1;
                }
                if (c >= 0 && c <= 9)
                {
                    String temp = new StringBuffer().append(result).append(template.substring(start, index)).toString();
                    result = new StringBuffer().append(temp).append(args[c]).toString();
                    start = index + 3;
                    index = index + 3;
                } else
                {
                    ++index;
                }
            } else
            {
                ++index;
            }
        } while (index >= 0);
        return result;
    }


    private static RecordStore recordStore;

    /**
     * Close errors are ignored and the field is cleared either way, so the next openStore starts
     * fresh.
     */
    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
        }
        recordStore = null;
    }

    /**
     * The create flag is true, so opening a name that does not exist makes an empty store.
     */
    private static void openStore(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }


    /**
     * Returns record 1, or null when the store is empty or an error occurs. Because openStore
     * creates missing stores, reading an unknown name leaves an empty store behind. The store is
     * closed on every path.
     */
    private static byte[] readRecord(String StoreName) {
        byte[] data = null;
        try
        {
            openStore(StoreName);
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex)
        {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            data = null;
        }
        closeStore();
        return data;
    }


    /**
     * The first write to an empty store adds a record, which takes id 1 as record store ids start
     * at 1; later writes overwrite record 1 in place. Errors are ignored and the store is always
     * closed.
     */
    private static void writeRecord(String StoreName, byte[] writeBuffer) {
        byte[] buffer = writeBuffer;
        int len = writeBuffer.length;
        int offset = 0;
        String name = StoreName;
        try
        {
            openStore(name);
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, buffer, offset, len);
            } else
            {
                recordStore.addRecord(buffer, offset, len);
            }
        }
        catch (RecordStoreException ex)
        {
        }
        closeStore();
    }



    private static Image paletteImage;
    private static int paletteColor;
    private static int[] paletteBuffer;
    /**
     * Builds a 16x16 image filled with one ARGB colour and skips the work when that colour was
     * already built. The image must exist too, so a first call with 0, the field's default, still
     * builds it. Sprite.rgbBuffer is reused when it is set, so it must hold at least 256 ints, and
     * its contents are overwritten.
     */
    public static void fillPalette(int rgb)
    {
        if (rgb == paletteColor && paletteImage != null)
        {
            return;
        }

        paletteColor = rgb;
        paletteBuffer = Sprite.rgbBuffer;

        if (paletteBuffer == null)
        {
            paletteBuffer = new int[256];
        }

        int count = 256;

        while (count > 0)
        {
            paletteBuffer[--count] = rgb;
        }

        paletteImage = createImage(paletteBuffer, 16, 16, true);
    }

}
