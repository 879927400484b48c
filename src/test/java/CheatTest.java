import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats (DCHOC-16): the code typed on the main menu, then key 0 on the board and key 8 in a ride. */
public class CheatTest {
    @Test
    public void cheatCodeUnlocksAndGivesParWithoutSaving() throws Exception {
        // The JAD property turns cheats on; the key sequence below, typed on the main menu,
        // activates them.
        DCThrillNY game = Emulator.toMenu("DCHOC-16", "1");
        MenuTest.game = CareerTest.game = game;
        // Up, up, down, down, left, right, left, right.
        Emulator.press(-1, -1, -2, -2, -3, -4, -3, -4);
        assertTrue(CheatTracker.overlayActive);
        assertTrue(GameFlow.saveDisabled);
        // The record taken now must be unchanged at the end: with saving disabled, nothing the
        // cheats do is written.
        byte[] saved = GameScreen.readRecord("c");
        Emulator.until(() -> !CheatTracker.overlayActive);
        GameFlow.introEnabled = false;
        MenuTest.open(0, 23);
        // level list of row 1: key 0 with the cursor on the 3rd level
        CareerTest.boardKeys(-6, -6, -4, -4, 48);
        // Key 0 completes the levels up to the cursor, and no further.
        Emulator.until(() -> GridGame.completedCells[0][2] == 1);
        assertEquals(0, GridGame.completedCells[0][3]);
        // row list: key 0 opens every row
        CareerTest.boardKeys(-7, 48);
        Emulator.until(() -> GridGame.completedCells[8][10] == 1);
        // the 2nd level of row 1, its best above par: key 8 held in the ride gives par, a worse score keeps the best
        int par = Config.parScores[0][1];
        GameFlow.bestScores[0][1] = par + 1;
        CareerTest.boardKeys(-6, -4, -6);
        Emulator.waitFor(game, 19);
        CareerTest.closeDialog();
        // Key 8 is held until the ride itself starts, then released.
        GameScreen.instance.keyPressed(56);
        Emulator.until(() -> (Boolean) Emulator.read(GameFlow.class, null, "inLevel"));
        GameScreen.instance.keyReleased(56);
        CareerTest.closeDialog();
        Emulator.waitFor(game, 37);
        // The ride scores exactly par, while the better best of par + 1 is kept.
        assertEquals(par, GameFlow.currentScore);
        assertEquals(par + 1, GameFlow.bestScores[0][1]);
        assertArrayEquals(saved, GameScreen.readRecord("c"));
    }
}
