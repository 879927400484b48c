import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SKELETON (to be implemented): the framed menu / dialog / card widget.
 */
public final class ListMenu {
    public int width, height;
    public int padX, padY;
    public int titleHeight;
    public int[] softKeyActions = { -1, -1 };
    public int[] selectedOptions;
    public int[] optionCounts;
    public Sprite[] optionSprites;
    public Sprite[][] itemSprites;
    public int[][] itemTypes;
    public int[][] itemValues;
    public String[][] itemTexts;
    public Image[][] itemImages;
    public int itemCount;
    public int[][] flashTimings;
    public boolean hasSprites;
    public Sprite titleSprite;
    public int styleId;

    public void initItems(int a, int count, int align) {
        itemCount = count;
    }

    public void setTitle(String text, Image icon, int style) {
    }

    public void setStyle(int style) {
        styleId = style;
    }

    public void setItem(int idx, int type, String text, Image[] images, int style) {
    }

    public void setItemSprite(int idx, int type, String text, Sprite sprite, int style) {
    }

    public void setOptions(int idx, String text, Image[] icons, String[] options, Image[] optImages, int defaultIndex) {
    }

    public void setFonts(TextFont a, TextFont b, TextFont c) {
    }

    public void setAlignment(int align) {
    }

    public void setFocusIndex(int idx) {
    }

    public int measure(int w, int maxH) {
        return 0;
    }

    public int preferredWidth(int maxW) {
        return maxW;
    }

    public void setBounds(int x, int y, int w, int h) {
    }

    public void setSize(int w, int h, boolean unused) {
    }

    public void reset() {
    }

    public void resetScroll() {
    }

    public void resetScrollState() {
    }

    public int[] tick(int ms) {
        return null;
    }

    public void handleKey(int keyCode, int type) {
    }

    public void paint(Graphics g) {
    }

    public void paint(Graphics g, int x, int y) {
    }

    public void dispose() {
    }

    public static int getIconWidth() {
        return 4;
    }

    public static int getIconHeight() {
        return 4;
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
    }

    public static void showAlert(String text, Display display, int n) {
    }
}
