import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hot-seat mode, played with the keys: three turns on one level, the ranking, play again, quitting. */
public class MultiplayerTest {
    static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;

    /** OK on the turn card, then the ride with RIGHT held; whether a rival train rides. */
    static boolean ride() throws Exception {
        Emulator.waitFor(game, 36);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 19);
        // Read as soon as the ride screen appears, before the ride can end.
        boolean rival = BoardState.rivalCar != null;
        CareerTest.ride(Integer.MAX_VALUE);
        return rival;
    }

    /** Three players take three turns; the ranking lists the best score first, equal scores in the players' order. */
    @Test
    public void threePlayersTakeTurnsThenRankingPlayAgainAndQuit() throws Exception {
        game = CareerTest.game = Emulator.toMenu();
        // Multiplayer is the row just below Play.
        Emulator.press(UP, UP, UP, UP, UP, UP, DOWN, SELECT);
        Emulator.waitFor(game, 9);
        Emulator.press(DOWN, SELECT);
        CareerTest.boardKeys(SELECT, SELECT);
        // The first player rides alone; the later turns have a rival train.
        assertFalse(ride());
        assertEquals(2, GameFlow.levelsPlayed);
        assertTrue(ride());
        Emulator.waitFor(game, 36);
        // Set while player 3's turn card is shown: players 1 and 2 tie at the top, so the ranking
        // must keep their order.
        GameFlow.levelScores[0] = GameFlow.levelScores[1] = 1000000;
        assertTrue(ride());
        Emulator.waitFor(game, 65538);
        String shown = Emulator.shown(game);
        assertTrue(shown, shown.contains("Player 1: 1000000\nPlayer 2: 1000000\nPlayer 3: " + GameFlow.levelScores[2] + "\n"));
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 10);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 36);
        // Play again starts the turns over.
        assertEquals(1, GameFlow.levelsPlayed);
        // Quit from the pause menu: the multiplayer confirmation, then the main menu; Play (its intro first) is single player again, without the turns' rival
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 19);
        CareerTest.closeDialog();
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 6);
        Emulator.press(DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 35);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        Emulator.press(UP, SELECT);
        Emulator.waitFor(game, 33);
        // gameMode 1 is single player, as RideTest.start sets it.
        assertEquals(1, GameFlow.gameMode);
        assertFalse(BoardState.hasGhost(0));
    }
}
