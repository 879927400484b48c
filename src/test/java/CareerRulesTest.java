import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The career's rules: stars from the par score, and the progress record "c" written and read back. */
public class CareerRulesTest {
    @BeforeClass
    public static void platform() throws Exception {
        Emulator.platform();
    }

    /** One star per fifth of par (rounded down), five at par and above; the row's stars add up. */
    @Test
    public void starsFromPar() {
        // A fresh table keeps other levels' scores out of rowStars.
        GameFlow.bestScores = new int[9][11];
        int par = Config.parScores[4][7];
        // The cases sit on either side of the one-star and five-star boundaries; the 3 * par case
        // checks the cap at five.
        int[] scores = { par / 5 - 1, par / 5, par - 1, par, 3 * par };
        int[] stars = { 0, 1, 4, 5, 5 };
        for (int i = 0; i != scores.length; ++i) {
            GameFlow.bestScores[4][7] = scores[i];
            assertEquals(stars[i], GameFlow.starsFor(4, 7));
        }
        // Level 0 at par adds five stars to level 7's five (its best still 3 * par), so the row
        // holds 10.
        GameFlow.bestScores[4][0] = Config.parScores[4][0];
        assertEquals(10, GameFlow.rowStars(4));
    }

    /** Only the last level of the last open row opens the next row; the last level of an earlier row does not. */
    @Test
    public void nextRowOpensFromTheLastOpenRowOnly() throws Exception {
        // Rows 0 and 1 are open; row 0 is done and 10 of row 1's 11 levels are done.
        CareerTest.progress(1, 10);
        Field row = GridGame.class.getDeclaredField("currentRow"), column = GridGame.class.getDeclaredField("currentColumn");
        row.setAccessible(true);
        column.setAccessible(true);
        // Column 11 is the last level. With currentRow 1 it leaves row entry 2 shut; with
        // currentRow 2 it opens it.
        row.setInt(null, 1);
        column.setInt(null, 11);
        GridGame.completeCurrentLevel();
        assertEquals(0, ((int[]) Emulator.read(GridGame.class, null, "rowUnlocked"))[2]);
        assertFalse(GridGame.roundCompleted);
        row.setInt(null, 2);
        GridGame.completeCurrentLevel();
        assertEquals(1, ((int[]) Emulator.read(GridGame.class, null, "rowUnlocked"))[2]);
        assertTrue(GridGame.roundCompleted);
    }

    /** Everything saved comes back from the record; without a record a new career starts (and is saved). */
    @Test
    public void progressRecordRoundTrip() throws Exception {
        CareerTest.progress(3, 4);
        GameFlow.bestScores[3][3] = 321;
        GameFlow.starRatings[3][3] = 2;
        GameFlow.attemptCounts[3][4] = 7;
        GameFlow.bestAirtimes[3][3] = 1800;
        GameFlow.gameFinished = true;
        BoardState.distanceRidden = 12345;
        GameFlow.saveProgress();
        byte[] saved = GameScreen.readRecord("c");
        // The in-memory state is cleared, so every later assert can pass only through
        // loadProgress.
        GameFlow.resetProgress();
        assertEquals(0, GameFlow.bestScores[3][3]);
        GameScreen.saveRecord("c", saved);
        GameFlow.loadProgress();
        assertEquals(321, GameFlow.bestScores[3][3]);
        assertEquals(2, GameFlow.starRatings[3][3]);
        assertEquals(7, GameFlow.attemptCounts[3][4]);
        assertEquals(1800, GameFlow.bestAirtimes[3][3]);
        assertTrue(GameFlow.gameFinished && GameFlow.milestoneReached[15]);
        assertEquals(12345, BoardState.distanceRidden);
        assertEquals(2, BoardState.unlockStates[3]);
        // progress(3, 4) marked row 3's cells 0..3 done, so cell 4 stays open.
        assertEquals(1, GridGame.completedCells[3][3]);
        assertEquals(0, GridGame.completedCells[3][4]);
        // The second save must give the same bytes, so nothing is lost or changed by load and
        // save.
        GameFlow.saveProgress();
        assertArrayEquals(saved, GameScreen.readRecord("c"));
        // A null record means none; loadProgress then starts a new career and writes a record.
        GameScreen.saveRecord("c", null);
        GameFlow.loadProgress();
        assertEquals(0, GameFlow.bestScores[3][3]);
        assertFalse(GameFlow.gameFinished);
        assertTrue(GameScreen.readRecord("c") != null);
    }
}
