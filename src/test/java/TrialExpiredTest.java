import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Demo mode with its plays used up: the start shows the expired screen, which offers only the link and exit. */
public class TrialExpiredTest {
    @Test
    public void expiredScreenOffersOnlyLinkAndExit() throws Exception {
        Emulator.start("DCHOC-10", "http://localhost/buy", "DCHOC-12", "1");
        GameScreen.saveRecordChecked("pc", new byte[] { 127 }, 1);
        DCThrillNY game = new DCThrillNY();
        game.startApp();
        Emulator.waitFor(game, 16);
        Emulator.press(49, -1, -2, -3, -4);
        Thread.sleep(300);
        assertEquals(16, game.getScreen());
        assertFalse(game.exiting);
        assertArrayEquals(new int[] { 24, 6 }, GameScreen.getSettings().currentScreen.softKeyActions);
        // the one-byte count does not wrap round to a fresh limit
        for (int i = 0; i != 3; ++i)
            assertEquals(1, new SettingsStore().state);
        Emulator.press(-7);
        for (int i = 0; i < 50 && !game.exiting; ++i)
            Thread.sleep(20);
        assertTrue(game.exiting);
        assertTrue(Emulator.requests.isEmpty());
    }
}
