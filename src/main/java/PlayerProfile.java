import javax.microedition.lcdui.Graphics;

/**
 * SKELETON (to be implemented): the common backdrop painted first on every screen.
 */
public final class PlayerProfile {
    public void paint(Graphics g) {
    }
}
