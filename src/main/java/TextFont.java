/*
 * Wraps an LCDUI font with a fill colour and an optional outline colour, measuring text through
 * the font and drawing it outlined when an outline is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a text colour and an optional outline colour (-1 = none).
 */
public final class TextFont {
    private final Font font;
    private final int color;
    private final int outline;

    public TextFont(Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // An outline of -1 skips the border; otherwise four copies shifted one pixel left, right,
        // up and down in the outline colour form a border, and the fill pass at (x, y) covers its
        // middle.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
