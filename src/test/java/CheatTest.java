import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats (DCHOC-16): the code typed on the main menu, then key 0 on the board and key 8 in a ride. */
public class CheatTest {
    @Test
    public void cheatCodeUnlocksAndGivesParWithoutSaving() throws Exception {
        DCThrillNY game = Emulator.toMenu("DCHOC-16", "1");
        MenuTest.game = game;
        Emulator.press(-1, -1, -2, -2, -3, -4, -3, -4);
        assertTrue(CheatTracker.overlayActive);
        assertTrue(GameFlow.saveDisabled);
        byte[] saved = GameScreen.readRecord("c");
        Thread.sleep(2100);
        assertFalse(CheatTracker.overlayActive);
        GameFlow.introEnabled = false;
        MenuTest.open(0, 23);
        Thread.sleep(1000);
        Emulator.press(-6);
        Thread.sleep(500);
        // level list of row 1: key 0 with the cursor on the 3rd level
        Emulator.press(-6);
        Thread.sleep(500);
        Emulator.press(-4, -4);
        Thread.sleep(500);
        Emulator.press(48);
        Thread.sleep(1000);
        assertEquals(1, GridGame.completedCells[0][2]);
        assertEquals(0, GridGame.completedCells[0][3]);
        // row list: key 0 opens every row
        Emulator.press(-7);
        Thread.sleep(500);
        Emulator.press(48);
        Thread.sleep(1000);
        assertEquals(1, GridGame.completedCells[8][10]);
        // the 2nd level of row 1: key 8 held in the ride gives its par
        Emulator.press(-6);
        Thread.sleep(500);
        Emulator.press(-4);
        Thread.sleep(500);
        Emulator.press(-6);
        Emulator.waitFor(game, 19);
        Thread.sleep(500);
        Emulator.press(-5);
        GameScreen.instance.keyPressed(56);
        Thread.sleep(100);
        GameScreen.instance.keyReleased(56);
        Thread.sleep(300);
        Emulator.press(-5);
        Emulator.waitFor(game, 37);
        assertEquals(Config.parScores[0][1], GameFlow.bestScores[0][1]);
        assertArrayEquals(saved, GameScreen.readRecord("c"));
    }
}
