/*
 * Drives the main menu through emulated key presses on one game started once, with JUnit running
 * the tests in name order. Each test opens a screen with `open`, checks what is shown or what was
 * stored, and returns to screen 0 so that the next test starts from the main menu. The tests share
 * the static game and the `GameFlow`, `BoardState` and `GameScreen` state. The exit test is named
 * so that it sorts last, because ending the midlet leaves nothing for later tests to drive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's screens, reached with the keys as a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes as `Emulator.press` takes them; other test classes pass the same negative values
     * as bare numbers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMenu();
    }

    /** Chooses the main-menu item that is `downs` rows below Play. */
    static void open(int downs, int screen) throws Exception {
        // Six UP presses first, so that the DOWN count starts from Play wherever an earlier test
        // left the cursor.
        Emulator.press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i != downs; ++i)
            Emulator.press(DOWN);
        Emulator.press(SELECT);
        Emulator.waitFor(game, screen);
    }

    /** Each help topic opens its own page. */
    @Test
    public void helpTopicsOpenTheirPages() throws Exception {
        // Each pass presses DOWN `topic` times, so this relies on the cursor being back on the
        // first topic whenever screen 1 is shown again.
        int[] titles = { 75, 79, 77, 80 };
        open(3, 1);
        for (int topic = 0; topic != 4; ++topic) {
            for (int i = 0; i != topic; ++i)
                Emulator.press(DOWN);
            Emulator.press(SELECT);
            Emulator.waitFor(game, 29);
            assertTrue(Emulator.shown(game).contains(GameScreen.getString(titles[topic])));
            Emulator.press(SOFT_R);
            Emulator.waitFor(game, 1);
        }
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    /** The statistics show the career's totals: the sum of the best scores, the top g-force as x.yy. */
    @Test
    public void statisticsShowTheTotals() throws Exception {
        // A fresh 9×11 table holds only the two scores set here, so the expected total is 500 +
        // 250 = 750.
        GameFlow.bestScores = new int[9][11];
        GameFlow.bestScores[0][0] = 500;
        GameFlow.bestScores[3][2] = 250;
        // The test expects this value to show as "1.05 g".
        BoardState.bestTension = 210;
        open(4, 25);
        // The statistics are screen 26, reached from screen 25 with the left soft key.
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 26);
        String shown = Emulator.shown(game);
        assertTrue(shown, shown.contains("Total score: 750\n") && shown.contains("Top g-force: 1.05 g\n"));
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void aboutThenBack() throws Exception {
        open(5, 34);
        String shown = Emulator.shown(game);
        assertTrue(shown, shown.contains("Version 1.0\nRide the coasters of New York!\n"));
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void soundOptionIsAppliedAndKept() throws Exception {
        open(2, 2);
        Emulator.press(LEFT);
        // LEFT applies the volume at once, before the options screen is left.
        assertEquals(0, GameScreen.getVolume());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
        // Leaving the options screen writes the volume to byte 0 of the "settings" record, and the
        // restart then shows it is read back.
        assertEquals(0, GameScreen.readRecord("settings")[0]);
        game = Emulator.restart(game);
        assertEquals(0, GameScreen.getVolume());
        open(2, 2);
        Emulator.press(SELECT);
        assertEquals(3, GameScreen.getVolume());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
        assertEquals(3, GameScreen.readRecord("settings")[0]);
    }

    @Test
    public void resetProgressAfterConfirmation() throws Exception {
        GameFlow.bestScores[0][0] = 500;
        // Saves 500 first, so a reload would still show 500 if confirming the reset only cleared
        // memory.
        GameFlow.saveProgress();
        open(2, 2);
        Emulator.press(DOWN, SELECT);
        Emulator.waitFor(game, 42);
        // The right soft key cancels the confirmation: back on the options screen, with the score
        // untouched.
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 2);
        assertEquals(500, GameFlow.bestScores[0][0]);
        Emulator.press(DOWN, SELECT);
        Emulator.waitFor(game, 42);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        assertEquals(0, GameFlow.bestScores[0][0]);
        GameFlow.loadProgress(); // what the reset saved
        assertEquals(0, GameFlow.bestScores[0][0]);
    }

    @Test
    public void introOnFirstCareerStartIsShownOnce() throws Exception {
        // With the intro on, Play leads to screen 33 instead of going straight to screen 23.
        GameFlow.introEnabled = true;
        open(0, 33);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 23);
        assertFalse(GameFlow.introEnabled);
        CareerTest.boardKeys(SOFT_L, SOFT_R);
        Emulator.waitFor(game, 0);
        // Reloading shows that the cleared intro flag was stored; the second Play then skips
        // screen 33.
        GameFlow.loadProgress();
        assertFalse(GameFlow.introEnabled);
        open(0, 23);
        CareerTest.boardKeys(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        Emulator.press(SOFT_R);
        // The right soft key on the main menu ends the midlet.
        Emulator.until(() -> game.exiting);
    }
}
