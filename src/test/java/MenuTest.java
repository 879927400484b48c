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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMenu();
    }

    /** Chooses the main-menu item that is `downs` rows below Play. */
    static void open(int downs, int screen) throws Exception {
        Emulator.press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i != downs; ++i)
            Emulator.press(DOWN);
        Emulator.press(SELECT);
        Emulator.waitFor(game, screen);
    }

    @Test
    public void helpTopicsAndPages() throws Exception {
        open(3, 1);
        Emulator.press(DOWN, SELECT);
        Emulator.waitFor(game, 29);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 1);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void statisticsThenBack() throws Exception {
        open(4, 25);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 26);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void aboutThenBack() throws Exception {
        open(5, 34);
        ListMenu about = (ListMenu) Emulator.field(ScreenManager.class, null, "mainForm");
        assertEquals(GameScreen.getString(129), about.itemTexts[0][0]);
        assertFalse(about.itemTexts[1][0].isEmpty());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void soundOptionIsAppliedAndKept() throws Exception {
        open(2, 2);
        Emulator.press(LEFT);
        assertEquals(0, GameScreen.getVolume());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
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
        open(2, 2);
        Emulator.press(DOWN, SELECT);
        Emulator.waitFor(game, 42);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 2);
        assertEquals(500, GameFlow.bestScores[0][0]);
        Emulator.press(DOWN, SELECT);
        Emulator.waitFor(game, 42);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        assertEquals(0, GameFlow.bestScores[0][0]);
        assertTrue(GameScreen.readRecord("c") != null);
    }

    @Test
    public void introOnFirstCareerStartIsShownOnce() throws Exception {
        GameFlow.introEnabled = true;
        open(0, 33);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 23);
        assertFalse(GameFlow.introEnabled);
        Thread.sleep(1000);
        Emulator.press(SOFT_L);
        Thread.sleep(1000);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
        GameFlow.loadProgress();
        assertFalse(GameFlow.introEnabled);
        open(0, 23);
        Thread.sleep(1000);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        Emulator.press(SOFT_R);
        for (int i = 0; i < 50 && !game.exiting; ++i)
            Thread.sleep(20);
        assertTrue(game.exiting);
    }
}
