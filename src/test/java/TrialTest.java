/*
 * Launches the game in demo mode with a limit of 2 plays and drives it by key codes, which match
 * `MenuTest`'s constants. The tests share one game and run in name order. The a test passes the
 * start gate and reaches the main menu. The b tests reuse `MenuTest.open`. The c test sorts last
 * because opening the link ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo mode (DCHOC-10) with a play limit of 2 (DCHOC-12): the start gate, the info screen and its link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    static final String URL = "http://localhost/buy";
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.launch("DCHOC-10", URL, "DCHOC-12", "2");
    }

    @Test
    public void aStartCountsAPlayAndContinues() throws Exception {
        Emulator.waitFor(game, 16);
        // After one start, the "pc" play-count record holds 1.
        assertEquals(1, GameScreen.readRecord("pc")[0]);
        Emulator.until(() -> GameScreen.getSettings().currentScreen != null);
        assertTrue(GameScreen.getSettings().currentScreen.itemTexts[1][0].endsWith("Plays left: 2"));
        // -6 is the left soft key; it leads on from screen 16.
        Emulator.press(-6);
        Emulator.waitFor(game, 13);
        Emulator.press(-5);
        Emulator.waitFor(game, 22);
        Emulator.press(-5);
        Emulator.waitFor(game, 0);
    }

    /** About names the demo version. */
    @Test
    public void bAboutNamesTheDemo() throws Exception {
        MenuTest.game = game;
        // About is six rows down here, not five as in `MenuTest`, since demo mode adds a menu
        // item.
        MenuTest.open(6, 34);
        String shown = Emulator.shown(game);
        assertTrue(shown, shown.contains("About\nDC Thrill NY Demo\nVersion 1.0\n"));
        Emulator.press(-7);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void bSaveGameIsNotWritten() throws Exception {
        MenuTest.game = game;
        MenuTest.open(3, 2);
        Emulator.press(-2, -5);
        Emulator.waitFor(game, 42);
        Emulator.press(-6);
        Emulator.waitFor(game, 0);
        // Confirming the reset in demo mode writes no "c" record.
        assertNull(GameScreen.readRecord("c"));
    }

    @Test
    public void cInfoScreenContinuesOrOpensTheLink() throws Exception {
        // With demo mode on, the top row opens info screen 18, not Play's screen.
        Emulator.press(-1, -1, -1, -1, -1, -1, -5);
        Emulator.waitFor(game, 18);
        Emulator.press(-7);
        Emulator.waitFor(game, 0);
        Emulator.press(-5);
        Emulator.waitFor(game, 18);
        // The left soft key requests the link, whose URL becomes the first recorded request, and
        // ends the midlet.
        Emulator.press(-6);
        Emulator.until(() -> game.exiting);
        assertEquals(URL, Emulator.requests.get(0));
    }
}
