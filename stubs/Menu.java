/**
 * Stand-in for the publisher's menu library, which is not available: it keeps what the game hands
 * it once at start-up (GameCanvas loading, mode 0 step 14); ExtrasView lays its screen out with it.
 */
public class Menu {
    static GloftHUHS midlet;
    static GameCanvas canvas;
    static int width;
    static int height;

    public static void init(GloftHUHS m, GameCanvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }
}
