import javax.microedition.lcdui.Graphics;

/**
 * SKELETON (to be implemented): screen 25 of the statistics group.
 */
public final class TitleScreen {
    public static void enter(int base, int step) {
    }

    public static void reset() {
    }

    public static void handleKey(int keyCode, int type) {
    }

    public static int tick(int ms) {
        return -1;
    }

    public static void paint(Graphics g) {
    }

    public static void release() {
    }
}
