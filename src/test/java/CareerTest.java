import static org.junit.Assert.assertEquals;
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
    /**
     * Phone key codes as Emulator.press sends them: arrows -1..-4, select -5, soft keys -6 and -7.
     */
    static final int LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    /**
     * The tests share one running game and run in name order. Each ends on the main menu (screen
     * 0) where the next one begins.
     */
    static DCThrillNY game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toMenu();
        GameFlow.introEnabled = false;
    }

    /** Career state: rows before `rows` finished, `levels` levels of row `rows` finished; no notices pending. */
    static void progress(int rows, int levels) throws Exception {
        // Builds the bytes GridGame.load reads: a flag, the open row count, 9 row-open flags, 9
        // per-row open level counts, then a 9 x 11 grid of done flags.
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
        BoardState.updateUnlocks();
        for (int i = 0; i != 11; ++i)
            BoardState.unlockStates[i] = (byte) (BoardState.unlockStates[i] == 0 ? 0 : 2);
        for (int i = 0; i != 16; ++i)
            GameFlow.milestoneReached[i] = true;
    }

    /** Waits until the board takes keys: on show, its carousels standing still, no move pending, its soft keys set. */
    static void settled() throws Exception {
        // Screen 23 is the board.
        Emulator.waitFor(GameMidlet.app, 23);
        Emulator.until(() -> !(Boolean) Emulator.read(GridGame.class, null, "isScrolling")
                && !(Boolean) Emulator.read(GridGame.class, null, "isInputBlocked")
                && !(Boolean) Emulator.read(GridGame.class, null, "softkeysDirty")
                && (GameScreen.getLeftSoftkeyId() != -1
                        || (Integer) Emulator.read(GameScreen.class, null, "rightSoftkeyId") != -1));
    }

    /** Keys on the board, each once the board takes keys. */
    static void boardKeys(int... keys) throws Exception {
        for (int i = 0; i != keys.length; ++i) {
            settled();
            Emulator.press(keys[i]);
        }
    }

    /** Main menu -> Play -> board; `rights` rows to the right. */
    static void board(int rights) throws Exception {
        Emulator.press(-1, -1, -1, -1, -1, -1, SELECT);
        for (int i = 0; i != rights; ++i)
            boardKeys(RIGHT);
        settled();
    }

    /** On the board's rows: opens the row and starts the level the board moves to. */
    static void level() throws Exception {
        // Each left soft key opens the row or starts the level, until the board gives way to the
        // ride.
        while (game.getScreen() == 23)
            boardKeys(SOFT_L);
        Emulator.waitFor(game, 19);
    }

    /** Select on the ride's dialog once it takes keys (100 ms after it opens); returns when it has closed. */
    static void closeDialog() throws Exception {
        // The dialog ignores keys during its first 100 ms, so an earlier select would be lost.
        Emulator.until(() -> dialog() && (Integer) Emulator.read(GameFlow.class, null, "dialogTicks") > 100);
        Emulator.press(SELECT);
        Emulator.until(() -> !dialog());
    }

    static boolean dialog() {
        return (Boolean) Emulator.read(GameFlow.class, null, "dialogShown");
    }

    /** Rides holding RIGHT while slower than limit; until 19 is left. Select now and then, only while a dialog or the
     *  finish panel waits for it (only a key ends them), so no select reaches the screen after the ride. */
    static void ride(int limit) throws Exception {
        if (dialog())
            closeDialog(); // "Get ready!"
        boolean held = false;
        // A three-minute cap makes a stuck ride fail the test instead of hanging it. Each step
        // sleeps 20 ms, so select comes about every half second.
        for (long i = 1, end = System.currentTimeMillis() + 180000; game.getScreen() == 19 && System.currentTimeMillis() < end; ++i) {
            boolean select = i % 25 == 0 && (dialog() || (Boolean) Emulator.read(GameFlow.class, null, "inLevel")
                    && !(Boolean) Emulator.read(GameFlow.class, null, "pendingRestart")), hold = BoardState.playerCar.speed < limit;
            if (select)
                Emulator.press(SELECT); // a dialog closes and drops the held key
            // RIGHT is pressed only when it changes, or again after a select, because the dialog
            // drops the held key.
            if (hold && (!held || select))
                GameScreen.instance.keyPressed(RIGHT);
            else if (held && !hold)
                GameScreen.instance.keyReleased(RIGHT);
            held = hold;
            Thread.sleep(20);
        }
        // Released so a held RIGHT cannot reach the screen after the ride.
        GameScreen.instance.keyReleased(RIGHT);
    }

    /** OK (left soft key) until the screen changes: a dialog over it takes one more press. */
    static void ok(int screen) throws Exception {
        Emulator.waitFor(game, screen);
        // There are 400 ms between presses, so a dialog over the screen is closed before the next
        // press.
        for (long end = System.currentTimeMillis() + 60000; game.getScreen() == screen && System.currentTimeMillis() < end;) {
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
        settled();
    }

    @Test
    public void aBoardRowsLevelsAndLockedHints() throws Exception {
        board(0);
        assertEquals(1, GameScreen.getLeftSoftkeyId()); // the first-visit overlay
        Emulator.press(SOFT_L);
        Emulator.until(() -> GameScreen.getLeftSoftkeyId() == 0);
        boardKeys(RIGHT, SELECT);
        Emulator.until(() -> GameFlow.dialogPending); // "location locked"
        closeDialog();
        boardKeys(LEFT);
        Emulator.until(() -> GridGame.getCurrentRow() == 1);
        boardKeys(SELECT);
        Emulator.until(() -> GridGame.getMode() == 2);
        boardKeys(RIGHT, SELECT);
        Emulator.until(() -> GameFlow.dialogPending); // "ride locked"
        closeDialog();
        boardKeys(SOFT_R);
        Emulator.until(() -> GridGame.getMode() == 1);
        boardKeys(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void bFinishedRideIsRecordedAndOpensTheNextLevel() throws Exception {
        // With every milestone cleared, the first ride shows its hints and can reach milestones 0
        // and 9.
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
        // Preset so the result panel's text can be checked against known figures.
        BoardState.maxTension = 20010; // 100.05 g
        BoardState.maxDistance = 409810; // 100.05 m
        ride(Integer.MAX_VALUE);
        assertTrue(GameFlow.milestoneReached[0] && GameFlow.milestoneReached[9]);
        int score = BoardState.getScore();
        Emulator.waitFor(game, 37);
        String shown = Emulator.shown(game);
        assertTrue(shown, shown.contains("Top g-force: 100.05 g\n") && shown.contains("Longest jump: 100.05 m\n"));
        results();
        assertTrue(score > 0);
        assertEquals(score, GameFlow.bestScores[0][0]);
        assertEquals(GameFlow.starsFor(0, 0), GameFlow.starRatings[0][0]);
        assertTrue(GameFlow.bestTopSpeeds[0][0] > 0 && GameFlow.bestAirtimes[0][0] > 0);
        // The board moves on to the level the ride opened.
        assertEquals(2, GridGame.getCurrentColumn());
        // The record is taken before leaving, then written back and reloaded, so the asserts below
        // read the record itself.
        byte[] saved = GameScreen.readRecord("c"); // as the level left it
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
        GameScreen.saveRecord("c", saved);
        GameFlow.bestScores[0][0] = 0;
        GameFlow.loadProgress();
        assertEquals(score, GameFlow.bestScores[0][0]);
        assertEquals(1, GameFlow.lastCol); // the level it opened
    }

    @Test
    public void cFallGivesTheFailedMenuRetryAndQuit() throws Exception {
        progress(2, 0);
        board(2);
        level();
        // After a fall, screen 8 is the failed menu; each fall adds one attempt.
        ride(3072); // too slow for the gap
        Emulator.waitFor(game, 8);
        assertEquals(1, GameFlow.attemptCounts[2][0]);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 19);
        ride(3072);
        Emulator.waitFor(game, 8);
        assertEquals(2, GameFlow.attemptCounts[2][0]);
        // Down, then select, chooses the failed menu's second entry and returns to the board.
        Emulator.press(-2, SELECT);
        boardKeys(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void dLastLevelOfRow3OpensRow4WithNoticeAndTierNotice() throws Exception {
        progress(2, 10);
        board(2);
        level();
        ride(Integer.MAX_VALUE);
        // Finishing row 3 shows notice 27 and then notice 40 before the board.
        results(27, 40);
        assertEquals(2, BoardState.unlockStates[3]);
        // The current row number is one above the unlockStates index of the row just opened.
        assertEquals(4, GridGame.getCurrentRow());
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void eLastLevelShowsTheFinale() throws Exception {
        progress(8, 10);
        board(8);
        level();
        ride(12288);
        results(38);
        assertTrue(GameFlow.gameFinished);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    @Test
    public void fLastMissingStarsGiveTheBonus() throws Exception {
        // Every level is at par except row 0's level 3, so finishing that level is what completes
        // the stars.
        for (int i = 0; i != 99; ++i)
            GameFlow.bestScores[i / 11][i % 11] = i == 3 ? 0 : Config.parScores[i / 11][i % 11];
        progress(8, 11);
        GameFlow.gameFinished = true;
        board(0);
        Emulator.press(SOFT_L);
        boardKeys(RIGHT, RIGHT, RIGHT, SOFT_L);
        Emulator.waitFor(game, 19);
        ride(Integer.MAX_VALUE);
        results(39);
        assertTrue(GameFlow.unlimitedMode);
        Emulator.press(SOFT_R, SOFT_R);
        Emulator.waitFor(game, 0);
    }

    /** A saved career comes back after a restart of the MIDlet, and the board goes on at the next level. */
    @Test
    public void zProgressContinuesAfterARestart() throws Exception {
        progress(0, 1);
        GameFlow.bestScores[0][0] = 321;
        GameFlow.saveProgress();
        // The game and the scores in memory are wiped, so 321 can come back only from the record
        // after the restart.
        GridGame.newGame(null);
        GameFlow.bestScores = new int[9][11];
        game = Emulator.restart(game);
        assertEquals(321, GameFlow.bestScores[0][0]);
        board(0);
        Emulator.press(SOFT_L);
        Emulator.until(() -> GridGame.getCurrentColumn() == 2);
    }
}
