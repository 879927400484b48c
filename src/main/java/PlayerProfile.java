import javax.microedition.lcdui.Graphics;

/**
 * The common backdrop painted first on every screen: the menu's city layers once they are loaded (each layer's pivot
 * places it on the 240x320 screen when drawn at 0,0), a plain sky gradient before that.
 */
public final class PlayerProfile {
    /**
     * The draw order sets the stacking: layer7 goes between layer0 and layer1, and layer8 goes
     * last, on top.
     */
    public void paint(Graphics g) {
        if (Preload.done) {
            draw(g, Preload.layer0);
            draw(g, Preload.layer7);
            draw(g, Preload.layer1);
            draw(g, Preload.layer2);
            draw(g, Preload.layer3);
            draw(g, Preload.layer4);
            draw(g, Preload.layer5);
            draw(g, Preload.layer6);
            draw(g, Preload.layer8);
        } else {
            // Before the layers are loaded, a sky gradient in 8 px bands is shown.
            ListMenu.fillGradient(g, 0, 0, 240, 320, 0x2a5a9a, 0xbcd8f0, 8);
        }
    }

    private static void draw(Graphics g, Sprite layer) {
        if (layer != null)
            layer.draw(g, 0, 0);
    }
}
