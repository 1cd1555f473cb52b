/*
 * Animation player for one Sprite, plus two static parts that GameCanvas reaches through the same
 * class: the tile map (up to two layers, see mapData) and the sound channels, which hand their
 * clips to SoundPlayer.
 */
final class Widget {
    /**
     * Per layer: [2] width and [3] height in tiles, [13] and [14] the map pixel shown at the
     * screen's left and top edge.
     */
    static int[][] mapData;
    private static byte[][] tiles;
    private static byte[][] flags;

    private static SoundPlayer soundPlayer;
    /**
     * Per channel, the clip that play asked for and that has not been handed to the player yet,
     * or -1; nextLoops holds its loop count.
     */
    private static int[] nextClip = {-1, -1, -1};
    private static int[] nextLoops = new int[3];

    /**
     * Percentage applied to the time update adds; 100 plays animations at the speed the sprite
     * gives, one duration unit per 40 ms frame.
     */
    private static int speed = 100;
    /**
     * The option byte kept in the save record (byte 3).
     */
    static int selectedOption;
    /**
     * Acceleration in 8.8 fixed point that the target-shooting game passes to computeCost.
     */
    static int baseSpeed = 512;

    Sprite sprite;
    int x;
    int y;
    int animation;
    int frame;
    /**
     * Flags passed to drawFrame: bit 0 mirrors left-right, bit 1 top-bottom.
     */
    int mode;
    /**
     * Plays left, counting the current one: -1 repeats for ever, 0 means finished.
     */
    private int loops;
    private int time;

    Widget(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setAnimation(int animation, int loops) {
        this.animation = animation;
        this.loops = loops;
        frame = 0;
        time = 0;
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Drops the sprite; GameCanvas skips drawing a widget without one and gives it a new sprite
     * when it needs it again.
     */
    void pause() {
        sprite = null;
    }

    boolean isFinished() {
        return loops == 0;
    }

    /**
     * Advances by dt milliseconds. A finished single play stays on its last frame.
     */
    void update(int dt) {
        time += dt * speed / 100;
        int duration;
        while (loops != 0 && time >= (duration = sprite.getFrameDuration(animation, frame) * 40)) {
            time -= duration;
            if (++frame == sprite.getFrameCount(animation)) {
                if (loops > 0 && --loops == 0) {
                    frame--;
                } else {
                    frame = 0;
                }
            }
        }
    }

    /**
     * The sprite frame shown now.
     */
    int frameIndex() {
        return sprite.frameIndex(animation, frame);
    }

    void draw() {
        sprite.drawFrame(GameCanvas.screenGraphics, animation, frame, x, y, mode, 0, 0);
    }

    static void setSpeed(int percent) {
        speed = percent;
    }

    static void configure(byte option) {
        selectedOption = option;
    }

    static void initMap(int width, int height, int tileWidth, int tileHeight) {
        mapData = new int[2][15];
        tiles = new byte[2][];
        flags = new byte[2][];
    }

    /**
     * Takes layer data in the form of widget-layout.md: one tile byte (255 = empty) and one flag
     * byte per cell, row by row, and a size block of two little-endian shorts, width and height.
     */
    static void loadMap(int layer, byte[] tileBytes, byte[] flagBytes, byte[] size, Sprite tileset, boolean base,
            int tileSize, int scrollX, int scrollY) {
        tiles[layer] = tileBytes;
        flags[layer] = flagBytes;
        mapData[layer][2] = size[0] & 0xff | (size[1] & 0xff) << 8;
        mapData[layer][3] = size[2] & 0xff | (size[3] & 0xff) << 8;
        mapData[layer][13] = scrollX;
        mapData[layer][14] = scrollY;
    }

    static void loadMapLayer(int layer, byte[] tileBytes, byte[] flagBytes, byte[] size, Sprite tileset, int mode,
            int tileSize, int scrollX, int scrollY) {
        loadMap(layer, tileBytes, flagBytes, size, tileset, false, tileSize, scrollX, scrollY);
    }

    static void freeMap(int layer) {
        tiles[layer] = null;
        flags[layer] = null;
    }

    static int tileAt(int layer, int x, int y) {
        return tiles[layer][x + y * mapData[layer][2]] & 0xff;
    }

    static int flagAt(int layer, int x, int y) {
        return flags[layer][x + y * mapData[layer][2]];
    }

    static int scrollOffset(int layer) {
        return mapData[layer][14];
    }

    static void allocate(int clips) {
        soundPlayer = new SoundPlayer(clips, false);
    }

    static boolean isLoaded(int clip) {
        return SoundPlayer.hasSound(clip);
    }

    /**
     * Reads clip i from block i of the named pack; an empty block leaves the clip unloaded.
     */
    static void loadFile(String name, int clip, boolean flag) {
        GameCanvas.openArchive(name);
        byte[] data = GameCanvas.readBlock(clip);
        if (data != null && data.length > 0) {
            SoundPlayer.setSound(clip, data, SoundPlayer.detectSoundType(data));
        }
    }

    /**
     * Asks for clip on channel; loop 0 repeats it for ever, 1 plays it once. Channel 0 is started
     * by the game loop through pending, stop, load and start, the others by updateAll.
     */
    static void play(int channel, int clip, int loop, int volume, int priority) {
        nextClip[channel] = clip;
        nextLoops[channel] = loop == 0 ? -1 : loop;
    }

    static int pending(int channel) {
        return nextClip[channel];
    }

    static void load(int channel) {
        soundPlayer.queuePlay(nextClip[channel], nextLoops[channel], false);
        nextClip[channel] = -1;
    }

    static void start(int channel) {
        soundPlayer.start();
    }

    static void stop(int channel) {
        soundPlayer.queueStop();
    }

    /**
     * Hands the requests of channels 1 and up to the player and runs its queue; a clip 0 to 6
     * that plays is not cut off by them.
     */
    static void updateAll() {
        for (int i = 1; i < nextClip.length; i++) {
            if (nextClip[i] != -1) {
                load(i);
            }
        }
        soundPlayer.start();
    }

    static void pauseAll() {
        soundPlayer.stop();
    }
}
