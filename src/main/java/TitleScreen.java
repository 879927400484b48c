import javax.microedition.lcdui.Graphics;

/**
 * Screen 25 of the statistics group: the records overview, one row per career row (its location and time of day, stars
 * out of 55 and the sum of its best scores) on a scrolling page. OK (soft key 1 or FIRE) leads on to the statistics, Back (5) to the menu.
 */
public final class TitleScreen {
    private static ListMenu page;
    private static int action = -1;

    /** Loading step: base creates the page, base + i fills row i (0..8), base + 8 also lays it out. */
    public static void enter(int base, int step) {
        // Steps outside base..base+8 are ignored, so a caller may pass every loading step here.
        // Loading has to start at base, because only row 0 builds the page.
        int row = step - base;
        if (row < 0 || row > 8)
            return;
        if (row == 0) {
            // Any page left from an earlier load is disposed before the new one is built.
            release();
            page = new ListMenu();
            page.initItems(1, 9, 1);
            page.setTitle(GameScreen.getString(6), null, 1);
            page.setStyle(5);
            page.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
        }
        int best = 0;
        for (int col = 0; col < 11; ++col)
            best += GameFlow.bestScores[row][col];
        // Row % 3 picks string 24..26 and row / 3 picks 27..29. For example, row 4 gives strings
        // 25 and 28. The "\\n" is a backslash and n, which ListMenu breaks lines on.
        page.setItem(row, 1, (row + 1) + ". " + GameScreen.getString(24 + row % 3) + " (" + GameScreen.getString(27 + row / 3)
                + ")\\n* " + GameFlow.rowStars(row) + "/55    " + GameScreen.getString(19) + " " + best, null, 0);
        if (row == 8) {
            // The page is centred in the space left below the top margin of 4. For example, with a
            // line height of 16, avail is 296; a page of height 200 then gets y = 4 + 48 = 52.
            int avail = 320 - GameScreen.getLineHeight() - 8;
            int h = page.measure(210, avail);
            page.setBounds(15, 4 + (avail - h) / 2, 210, h);
        }
    }

    /** Entering the screen: top of the page, no pending action, soft keys OK (left) and Back (right). */
    public static void reset() {
        action = -1;
        if (page != null) {
            page.reset();
            page.resetScroll();
        }
        GameScreen.setSoftkey(1, 1);
        GameScreen.setSoftkey(5, 2);
    }

    public static void handleKey(int keyCode, int type) {
        // Type 3 carries soft key ids, 1 for OK and 5 for Back. FIRE counts on type 0 only.
        if (type == 3 && (keyCode == 1 || keyCode == 5))
            action = keyCode == 1 ? -2 : -3;
        else if (type == 0 && GameScreen.gameActionToKey(keyCode) == 53)
            action = -2;
        else if (page != null)
            page.handleKey(keyCode, type);
    }

    /** -1 nothing, -2 OK, -3 Back. */
    public static int tick(int ms) {
        if (page != null)
            page.tick(ms);
        // The action is cleared once read, so each key is reported by one tick only.
        int result = action;
        action = -1;
        return result;
    }

    public static void paint(Graphics g) {
        if (page != null)
            page.paint(g);
    }

    public static void release() {
        if (page != null) {
            page.dispose();
            page = null;
        }
    }
}
