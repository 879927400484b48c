import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hot-seat mode, played with the keys: turns on one level, the ranking, play again, quitting. */
public class MultiplayerTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMenu();
    }

    /** OK on the turn card, then the ride with RIGHT held (SELECT closes the hints); whether a rival train rides. */
    static boolean ride() throws Exception {
        Emulator.waitFor(game, 36);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 19);
        boolean rival = BoardState.rivalCar != null;
        for (int i = 0; i < 1500 && game.getScreen() == 19; ++i) {
            if (i % 20 == 0) {
                Emulator.press(SELECT);
                GameScreen.instance.keyPressed(RIGHT);
            }
            Thread.sleep(20);
        }
        GameScreen.instance.keyReleased(RIGHT);
        return rival;
    }

    @Test
    public void twoPlayersTakeTurnsThenRankingPlayAgainAndQuit() throws Exception {
        Emulator.press(UP, UP, UP, UP, UP, UP, DOWN, SELECT);
        Emulator.waitFor(game, 9);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 23);
        assertEquals(2, GameFlow.gameMode);
        Thread.sleep(1000);
        Emulator.press(SELECT);
        Thread.sleep(1000);
        Emulator.press(SELECT);
        assertFalse(ride());
        assertEquals(2, GameFlow.levelsPlayed);
        assertTrue(ride());
        Emulator.waitFor(game, 65538);
        int[] s = GameFlow.levelScores;
        assertTrue(s[0] > 0 && s[1] > 0);
        int best = s[1] > s[0] ? 2 : 1;
        ListMenu ranking = new ListMenu();
        GameFlow.fillRankingList(ranking, 1, 1);
        assertEquals(2, ranking.itemCount);
        assertEquals("Player " + best + ": " + s[best - 1], ranking.itemTexts[0][0]);
        assertEquals("Player " + (3 - best) + ": " + s[2 - best], ranking.itemTexts[1][0]);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 10);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 36);
        assertEquals(1, GameFlow.levelsPlayed);
        // Quit from the pause menu: the multiplayer confirmation, then the main menu; Play (its intro first) is single player again, without the turns' rival
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 19);
        Thread.sleep(200);
        Emulator.press(SELECT, SOFT_R);
        Emulator.waitFor(game, 6);
        Emulator.press(DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 35);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        Emulator.press(UP, SELECT);
        Emulator.waitFor(game, 33);
        assertEquals(1, GameFlow.gameMode);
        assertFalse(BoardState.isCellCleared(0));
    }

    /** The ranking lists the best score first; equal scores keep the players' order. */
    @Test
    public void rankingOrdersByScoreThenPlayer() {
        GameFlow.gameMode = 3;
        GameFlow.levelScores = new int[] { 5, 9, 9, 0 };
        ListMenu ranking = new ListMenu();
        GameFlow.fillRankingList(ranking, 1, 1);
        assertEquals("Player 2: 9", ranking.itemTexts[0][0]);
        assertEquals("Player 3: 9", ranking.itemTexts[1][0]);
        assertEquals("Player 1: 5", ranking.itemTexts[2][0]);
    }
}
