import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Demo mode with its plays used up: the start shows the expired screen, which offers only the link and exit. */
public class TrialExpiredTest {
    @Test
    public void expiredScreenOffersOnlyLinkAndExit() throws Exception {
        Emulator.start("DCHOC-10", "http://localhost/buy", "DCHOC-12", "2");
        // Written before the MIDlet starts, so the start sees the plays as used up.
        GameScreen.saveRecordChecked("pc", new byte[] { (byte) 255 }, 1);
        DCThrillNY game = new DCThrillNY();
        game.startApp();
        Emulator.waitFor(game, 16);
        // the one-byte count reads unsigned and stays at 255: it does not wrap round to a fresh limit
        assertEquals(255, GameScreen.readRecord("pc")[0] & 0xff);
        Emulator.until(() -> GameScreen.getSettings().currentScreen != null);
        // The expired screen has only two soft key actions.
        assertArrayEquals(new int[] { 24, 6 }, GameScreen.getSettings().currentScreen.softKeyActions);
        Emulator.press(49, -1, -2, -3, -4, -7); // only Exit acts
        Emulator.until(() -> game.exiting);
        assertEquals(16, game.getScreen());
        // Exit must make no platform request.
        assertTrue(Emulator.requests.isEmpty());
        // with a limit of 2, the 2nd play still plays and the 3rd does not
        GameScreen.saveRecordChecked("pc", new byte[] { 1 }, 1);
        // Each new SettingsStore counts a play: these two are the 2nd and the 3rd.
        assertEquals(0, new SettingsStore().state);
        assertEquals(1, new SettingsStore().state);
    }
}
