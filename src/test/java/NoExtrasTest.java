import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Without DCHOC-10/16 and with every more-games entry switched off: no demo item, no more games, no cheats. */
public class NoExtrasTest {
    @Test
    public void noDemoItemNoMoreGamesNoCheats() throws Exception {
        MenuTest.game = Emulator.toMenu("DCHOC-5", "http://localhost/a", "DCHOC-GMG-0", "off", "DCHOC-25", "off");
        // These keys are pressed first so the asserts below show that they turned on no overlay
        // and left saving on.
        Emulator.press(-1, -1, -2, -2, -3, -4, -3, -4);
        // the first row is Play (Multiplayer below it), and Statistics follows Help
        MenuTest.open(1, 9);
        assertFalse(CheatTracker.overlayActive);
        assertFalse(GameFlow.saveDisabled);
        Emulator.press(-7);
        // Statistics is at row 4 here as well.
        MenuTest.open(4, 25);
        Emulator.press(-7);
        Emulator.waitFor(MenuTest.game, 0);
    }
}
