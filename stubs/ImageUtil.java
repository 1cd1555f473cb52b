import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the publisher's promotion library, which is not available: it has no promotions
 * (state 0, the on/off option unsupported) and draws the menu badge image as it is.
 */
public class ImageUtil {
    private static int state;

    /** Draws img; true when drawn. */
    public static boolean drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
        return true;
    }

    public static int getState() {
        return state;
    }

    public static boolean isSupported() {
        return false;
    }

    public static void toggle() {
        state ^= 1;
    }
}
