/*
 * Sets up the game when the framework starts. start registers the soft-key commands, takes the
 * display, builds the fonts and carousel sprites, installs MainScreen as the callbacks and hands
 * GameMidlet the four screen-graph tables, then returns screen 12. At run time GameMidlet matches
 * each event against EDGES from the current screen, and any target at or above B walks BRANCHES
 * until it reaches a screen id or EXIT.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The game's MIDlet: its display, fonts, soft-key commands, and the screen graph that the framework runs
 * (screen ids, menus and events as MainScreen's callbacks define them).
 */
public final class DCThrillNY extends GameMidlet {
    public static Display display;
    /**
     * textFont is the same object as smallFont, so anything that changes one changes the other.
     */
    public static TextFont largeFont, smallFont, hudFont, mainFont, scoreFont, textFont;

    private static final int M = MENU, D = DISPLAY, H = HYBRID, B = BRANCH;

    /**
     * Rows 43 and 35 carry a fourth value, 6, so leaving either one counts as leaving screen 6.
     * Every id used as a target needs a row here, because GameMidlet looks rows up by id.
     */
    private static final int[][] SCREENS = {
        { 12, D, 3 }, { 65537, M, 3, 179, 0, -1, 2 }, { 16, D, 3 }, { 13, D, 4 }, { 22, D, 11 },
        { 0, M, 0, 157, 0, 6, 11 }, { 18, D, 0 }, { 41, D, 0 }, { 34, D, 0 }, { 2, M, 0, 161, 0, 5, 5 }, { 42, D, 0 },
        { 9, M, 0, 167, 0, 5, 3 }, { 1, M, 1, 162, 0, 5, 4 }, { 29, D, 1 }, { 25, D, 13 }, { 26, D, 13 },
        { 23, D, 5 }, { 33, D, 5 }, { 19, D, 2 }, { 6, M, 2, 171, 0, 5, 6 }, { 43, D, 2, 6 }, { 35, D, 2, 6 },
        { 8, M, 2, 175, 0, -1, 2 }, { 36, H, 2, 49, 1, 5, 1 }, { 37, D, 2 }, { 24, D, 2 }, { 27, D, 2 }, { 40, D, 2 },
        { 38, D, 2 }, { 39, D, 2 }, { 65538, M, 2, 7, 1, -1, 0 }, { 10, M, 2, 177, 0, -1, 2 } };

    /**
     * Each row ties item item[1] of screen item[0] to an event: selecting item 0 of screen 0 fires
     * 100, which EDGES sends to screen 18. Rows whose third value is 1 toggle their on/off option
     * before firing.
     */
    private static final int[][] ITEMS = {
        { 0, 0, 0, -1, 100 }, { 0, 1, 0, 158, 3 }, { 0, 2, 0, 159, 4 }, { 0, 3, 0, 160, 5 }, { 0, 4, 0, 161, 101 },
        { 0, 5, 0, 162, 102 }, { 0, 6, 0, 158, 103 }, { 0, 8, 0, 6, 104 }, { 0, 9, 0, 146, 105 },
        { 1, 0, 0, 75, 23 }, { 1, 1, 0, 79, 24 }, { 1, 2, 0, 77, 25 }, { 1, 3, 0, 80, 26 },
        { 2, 0, 1, 163, 42 }, { 2, 4, 0, 166, 106 },
        { 9, 0, 0, 168, 33 }, { 9, 1, 0, 169, 34 }, { 9, 2, 0, 170, 35 },
        { 6, 0, 0, 172, 12 }, { 6, 1, 1, 163, 18 }, { 6, 4, 0, 173, 29 }, { 6, 5, 0, 174, 16 },
        { 8, 0, 0, 176, -264 }, { 8, 1, 0, 174, -263 }, { 10, 0, 0, 178, 32 }, { 10, 1, 0, 157, 21 },
        { 36, 0, 0, 51, 0 }, { 65537, 0, 0, 180, 46 }, { 65537, 1, 0, 154, 47 } };

    /**
     * Rows are matched on screen and event; fire keeps the last match, so a later duplicate row
     * would win. As menuInput sets them, -2 is select or accept and -3 is the other soft key.
     */
    private static final int[][] EDGES = {
        // start-up
        { 12, -2, B }, { 65537, 46, B + 1 }, { 65537, 47, B + 1 }, { 16, -2, 13 }, { 13, -2, 22 }, { 22, -2, 0 },
        // main menu and its screens
        { 0, 100, 18 }, { 0, 3, 41 }, { 0, 103, 41 }, { 0, 4, B + 2 }, { 0, 5, 9 }, { 0, 101, 2 }, { 0, 102, 1 },
        { 0, 104, 25 }, { 0, 105, 34 }, { 0, EXIT, EXIT }, { 18, -3, 0 }, { 41, -258, 0 }, { 41, -3, 0 }, { 34, -3, 0 },
        { 2, 106, 42 }, { 2, -3, 0 }, { 42, -265, 0 }, { 42, -3, 2 }, { 1, 23, 29 }, { 1, 24, 29 }, { 1, 25, 29 },
        { 1, 26, 29 }, { 1, -3, 0 }, { 29, -3, 1 }, { 25, -2, 26 }, { 25, -3, 0 }, { 26, -3, 0 }, { 9, 33, 23 },
        { 9, 34, 23 }, { 9, 35, 23 }, { 9, -3, 0 },
        // board and ride
        { 33, 39, 23 }, { 23, 6, B + 3 }, { 23, 7, 0 }, { 23, -3, 9 }, { 23, 8, 23 }, { 36, 11, 19 }, { 36, -3, 23 },
        { 19, 12, 6 }, { 19, 14, B + 4 }, { 19, 15, B + 5 },
        // pause
        { 6, 12, 19 }, { 6, -3, 19 }, { 6, 29, 19 }, { 6, 16, B + 15 }, { 43, 37, 0 }, { 43, 38, 6 }, { 35, 22, 0 },
        { 35, -3, 6 },
        // after a ride
        { 8, -264, 19 }, { 8, -263, 23 }, { 65538, -2, 10 }, { 10, 32, 36 }, { 10, 21, 0 }, { 37, 1, 24 },
        { 24, -2, B + 8 }, { 24, -3, 37 }, { 27, -2, B + 10 }, { 40, -2, B + 11 }, { 38, -2, B + 14 },
        { 39, -2, B + 14 } };

    /**
     * Rows are indexed by target - B. From screen 12, event -2 leads to branch 0, which enters
     * 65537 if check 46 holds and otherwise goes on to branch 1, which picks 16 or 13 by check 45.
     */
    private static final int[][] BRANCHES = {
        { 46, 0, 65537, 0, B + 1 }, { 45, 0, 16, 0, 13 }, { 50, 0, 33, 0, 23 }, { 51, 9, 36, 0, 19 },
        { 52, 36, B + 6, 0, B + 7 }, { 52, 36, B + 6, 0, 8 }, { 53, 0, 65538, 9, 36 }, { 59, 0, 24, 0, 37 },
        { 60, 0, B + 9, 0, B + 9 }, { 58, 0, 27, 0, B + 10 }, { 63, 0, 40, 0, B + 11 }, { 62, 0, B + 12, 0, B + 14 },
        { 56, 0, 38, 0, B + 13 }, { 55, 0, 39, 0, B + 14 }, { 61, 0, 23, 0, 23 }, { 54, 0, 35, 0, 43 } };

    /** Soft-key commands: {id, label string, side priority (0/1 left, 2 right)}. */
    private static final int[][] COMMANDS = {
        { 0, 150, 0 }, { 1, 151, 0 }, { 2, 180, 0 }, { 5, 152, 2 }, { 6, 153, 2 }, { 7, 154, 2 }, { 9, 155, 2 },
        { 14, 156, 1 } };

    protected int start() {
        for (int i = 0; i != COMMANDS.length; ++i)
            GameScreen.storeSlot(COMMANDS[i][0], COMMANDS[i][1], null, COMMANDS[i][2]);
        display = Display.getDisplay(this);
        try {
            largeFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
            smallFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, -1);
            textFont = smallFont;
            hudFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0);
            mainFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffff00, 0);
            scoreFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffff00, 0);
        } catch (IOException e) {
        }
        // Normal and focus share one Sprite, so the arrows look the same whether or not they have
        // focus.
        Carousel.spriteLeftNormal = Carousel.spriteLeftFocus = new Sprite(131088);
        Carousel.spriteRightNormal = Carousel.spriteRightFocus = new Sprite(131089);
        Carousel.spriteBarNormal = Carousel.spriteBarFocus = Carousel.spriteLeftHover = Carousel.spriteRightHover =
                new Sprite(131090);
        // These must be set before returning, because startApp calls go with the returned id right
        // away and go reads screens and calls hooks.
        hooks = new MainScreen(this);
        screens = SCREENS;
        items = ITEMS;
        edges = EDGES;
        branches = BRANCHES;
        // Screen 12 belongs to group 3, so go loads group 3 step by step before entering it.
        return 12;
    }
}
