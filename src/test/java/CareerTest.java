import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career as a player goes through it with the keys: board, ride, results, retry, unlocks, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static final int LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMenu();
        GameFlow.introEnabled = false;
    }

    /** Career state: rows before `rows` finished, `levels` levels of row `rows` finished; no notices pending. */
    static void progress(int rows, int levels) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeInt(rows + 1);
        out.writeInt(9);
        for (int i = 0; i != 9; ++i)
            out.writeInt(i <= rows ? 1 : 0);
        out.writeInt(9);
        for (int i = 0; i != 9; ++i)
            out.writeInt(i < rows ? 11 : i == rows ? Math.min(11, levels + 1) : 0);
        out.writeInt(9);
        out.writeInt(11);
        for (int i = 0; i != 99; ++i)
            out.writeInt(i < 11 * rows + levels ? 1 : 0);
        GridGame.load(ResourceData.parse(bytes.toByteArray(), 0, bytes.size()));
        BoardState.flush();
        for (int i = 0; i != 11; ++i)
            BoardState.unlockStates[i] = (byte) (BoardState.unlockStates[i] == 0 ? 0 : 2);
        for (int i = 0; i != 16; ++i)
            GameFlow.milestoneReached[i] = true;
    }

    /** Main menu -> Play -> board; `rights` rows to the right (keys take effect once the board has settled). */
    static void board(int rights) throws Exception {
        Emulator.press(-1, -1, -1, -1, -1, -1, SELECT);
        Emulator.waitFor(game, 23);
        Thread.sleep(1200);
        for (int i = 0; i != rights; ++i) {
            Emulator.press(RIGHT);
            Thread.sleep(700);
        }
    }

    /** On the board's rows: opens the row and starts the level the board moves to (skipping the move). */
    static void level() throws Exception {
        Emulator.press(SOFT_L);
        for (int i = 0; i != 5 && game.getScreen() == 23; ++i) {
            Thread.sleep(700);
            Emulator.press(SOFT_L);
        }
        Emulator.waitFor(game, 19);
    }

    /** Rides holding RIGHT while slower than limit, for at most holdMs; select dismisses dialogs; until 19 is left. */
    static void ride(int limit, int holdMs) throws Exception {
        Thread.sleep(300);
        Emulator.press(SELECT);
        long end = System.currentTimeMillis() + holdMs;
        boolean held = false;
        for (int i = 1; i != 3000 && game.getScreen() == 19; ++i) {
            boolean select = i % 25 == 0, hold = System.currentTimeMillis() < end && BoardState.playerCar.speed < limit;
            if (select)
                Emulator.press(SELECT); // a dialog closes and drops the held key
            if (hold && (!held || select))
                GameScreen.instance.keyPressed(RIGHT);
            else if (held && !hold)
                GameScreen.instance.keyReleased(RIGHT);
            held = hold;
            Thread.sleep(20);
        }
        GameScreen.instance.keyReleased(RIGHT);
    }

    /** Select on the ride's dialog once it takes keys (100 ms after it opens); returns when it has closed. */
    static void closeDialog() throws Exception {
        Emulator.until(() -> dialog() && (Integer) Emulator.field(GameFlow.class, null, "dialogTicks") > 100);
        Emulator.press(SELECT);
        Emulator.until(() -> !dialog());
    }

    static boolean dialog() {
        return (Boolean) Emulator.field(GameFlow.class, null, "dialogShown");
    }

    /** OK (left soft key) until the screen changes: a dialog over it takes one more press. */
    static void ok(int screen) throws Exception {
        Emulator.waitFor(game, screen);
        for (int i = 0; i != 5 && game.getScreen() == screen; ++i) {
            Thread.sleep(400);
            Emulator.press(SOFT_L);
        }
    }

    /** Finished ride -> result panel -> summary -> (notices ...) -> board. */
    static void results(int... notices) throws Exception {
        ok(37);
        ok(24);
        for (int i = 0; i != notices.length; ++i)
            ok(notices[i]);
        Emulator.waitFor(game, 23);
        Thread.sleep(2000);
    }

    @Test
    public void aBoardRowsLevelsAndLockedHints() throws Exception {
        board(0);
        assertEquals(1, GameScreen.getLeftSoftkeyId()); // the first-visit overlay
        Emulator.press(SOFT_L);
        Thread.sleep(300);
        assertEquals(0, GameScreen.getLeftSoftkeyId());
        Emulator.press(RIGHT);
        Thread.sleep(800);
        Emulator.press(SELECT);
        Thread.sleep(200);
        assertTrue(GameFlow.dialogPending); // "location locked"
        Emulator.press(SOFT_L, LEFT);
        Thread.sleep(800);
        assertEquals(1, GridGame.getCurrentRow());
        Emulator.press(SELECT);
        Thread.sleep(800);
        assertEquals(2, GridGame.getMode());
        Emulator.press(RIGHT);
        Thread.sleep(800);
        Emulator.press(SELECT);
        Thread.sleep(200);
        assertTrue(GameFlow.dialogPending); // "ride locked"
        Emulator.press(SOFT_L, SOFT_R);
        Thread.sleep(300);
        assertEquals(1, GridGame.getMode());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void bFinishedRideIsRecordedAndOpensTheNextLevel() throws Exception {
        for (int i = 0; i != 16; ++i)
            GameFlow.milestoneReached[i] = false;
        board(0);
        level();
        assertEquals(1, GameScreen.getLeftSoftkeyId()); // "Get ready!"
        closeDialog();
        closeDialog(); // "Hold RIGHT"; the first hint scrolls, with Skip after a pause
        Emulator.until(() -> BoardState.helpPanel.isShowing());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 6);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 19);
        assertEquals(14, GameScreen.getLeftSoftkeyId());
        Emulator.press(SOFT_L);
        Emulator.until(() -> !BoardState.helpPanel.isShowing());
        assertEquals(-1, GameScreen.getLeftSoftkeyId()); // the ride's own
        ride(Integer.MAX_VALUE, 60000);
        assertTrue(GameFlow.milestoneReached[0] && GameFlow.milestoneReached[9]);
        int score = BoardState.getScore();
        results();
        assertTrue(score > 0);
        assertEquals(score, GameFlow.bestScores[0][0]);
        assertEquals(GameFlow.starsFor(0, 0), GameFlow.starRatings[0][0]);
        assertTrue(GameFlow.bestMoves[0][0] > 0 && GameFlow.bestBonuses[0][0] > 0);
        assertEquals(2, GridGame.getCurrentColumn());
        assertTrue(GameScreen.readRecord("c") != null);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void cFallGivesTheFailedMenuRetryAndQuit() throws Exception {
        progress(2, 0);
        board(2);
        level();
        ride(Integer.MAX_VALUE, 2250);
        Emulator.waitFor(game, 8);
        assertEquals(1, GameFlow.attemptCounts[2][0]);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 19);
        ride(Integer.MAX_VALUE, 2250);
        Emulator.waitFor(game, 8);
        assertEquals(2, GameFlow.attemptCounts[2][0]);
        Emulator.press(-2, SELECT);
        Emulator.waitFor(game, 23);
        Thread.sleep(1000);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void dLastLevelOfRow3OpensRow4WithNoticeAndTierNotice() throws Exception {
        progress(2, 10);
        board(2);
        level();
        ride(Integer.MAX_VALUE, 60000);
        results(27, 40);
        assertEquals(2, BoardState.unlockStates[3]);
        assertEquals(4, GridGame.getCurrentRow());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void eLastLevelShowsTheFinale() throws Exception {
        progress(8, 10);
        board(8);
        level();
        ride(12288, 60000);
        results(38);
        assertTrue(GameFlow.gameFinished);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void fLastMissingStarsGiveTheBonus() throws Exception {
        for (int i = 0; i != 99; ++i)
            GameFlow.bestScores[i / 11][i % 11] = i == 3 ? 0 : Config.parScores[i / 11][i % 11];
        progress(8, 11);
        GameFlow.gameFinished = true;
        board(0);
        Emulator.press(SOFT_L);
        Thread.sleep(1500);
        for (int i = 0; i != 3; ++i) {
            Emulator.press(RIGHT);
            Thread.sleep(700);
        }
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 19);
        ride(Integer.MAX_VALUE, 60000);
        results(39);
        assertTrue(GameFlow.unlimitedMode);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void zProgressContinuesAfterARestart() throws Exception {
        progress(0, 0);
        GameFlow.bestScores = new int[9][11];
        board(0);
        level();
        ride(Integer.MAX_VALUE, 60000);
        results();
        int[][] best = GameFlow.bestScores, stars = GameFlow.starRatings;
        GridGame.newGame(null);
        GameFlow.bestScores = new int[9][11];
        GameFlow.starRatings = new int[9][11];
        game = Emulator.restart(game);
        assertArrayEquals(best, GameFlow.bestScores);
        assertArrayEquals(stars, GameFlow.starRatings);
        board(0);
        Emulator.press(SOFT_L);
        Thread.sleep(1500);
        assertEquals(2, GridGame.getCurrentColumn());
    }
}
