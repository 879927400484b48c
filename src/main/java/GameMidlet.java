import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * SKELETON (to be implemented): the framework MIDlet.
 */
public abstract class GameMidlet extends MIDlet {
    public static GameMidlet app;
    public static boolean dirty;
    public boolean exiting;

    public static void openLink(String url) {
    }

    public void sendKey(int key, int type) {
    }

    public void paintBackground(Graphics g) {
    }

    public void paintForeground(Graphics g) {
    }

    void resetClock() {
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
