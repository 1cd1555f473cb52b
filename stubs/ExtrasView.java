import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's extras screen (game mode 26), which is not available: it shows the
 * message the game gives it and closes on select or back.
 */
public class ExtrasView {
    private static String message = "";
    private static boolean active = true;

    public static void showMessage(String text, int unused) {
        message = text;
    }

    /** true (done) for the select (25) and back (26) keys while active. */
    public static boolean handleKey(int key) {
        return active && (key == 25 || key == 26);
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Menu.width, Menu.height);
        g.setColor(0xffffff);
        g.drawString(message, Menu.width >> 1, Menu.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    public static void setActive(boolean a) {
        active = a;
    }
}
