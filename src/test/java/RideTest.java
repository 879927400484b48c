import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ride: fixed-point helpers, track loading, and BoardState driving RaceCar/RaceView on the real tracks. */
public class RideTest {
    private static Graphics g;

    @BeforeClass
    public static void platform() throws Exception {
        Emulator.platform();
        g = Image.createImage(240, 320).getGraphics();
        // Run once: the tests share BoardState's static state.
        BoardState.init();
    }

    /** Loads level (all 12 steps) and starts the ride, single player without a rival. */
    private static void start(int level) {
        GameFlow.gameMode = 1;
        // Levels come 11 to a row: level 22 is row 2, column 0; level 11 is row 1, column 0.
        GameFlow.cursorRow = level / 11;
        GameFlow.cursorCol = level % 11;
        BoardState.showCard = false;
        // All 12 load steps must run before resetBoard.
        for (int k = 0; k != 12; ++k)
            BoardState.open(level, k, 2, 2, false);
        BoardState.resetBoard();
    }

    /** Rides with RIGHT held while the train is slower than maxSpeed (painting every 10th frame); the result. */
    private static int ride(int maxSpeed) {
        // At most 5000 frames of 40 ms, 200 s of ride; 0 if the ride neither finished nor failed.
        for (int frame = 0; frame != 5000; ++frame) {
            // RIGHT is held only below maxSpeed, so ride(3072) keeps the train crawling.
            GameFlow.buttonAHeld = BoardState.playerCar.speed < maxSpeed;
            int result = BoardState.update(40);
            if (frame % 10 == 0)
                BoardState.paint(g);
            if (result != 0)
                return result;
        }
        return 0;
    }

    @Test
    public void geometryAndFixedPointValues() {
        // Fixed point with 4096 as 1.0; sin and cos take degrees.
        assertEquals(4096, Geometry.sin(0));
        assertEquals(4096, Geometry.cos(90));
        assertEquals(-4096, Geometry.cos(-90));
        // angle gives 4096 per full turn, 1024 a quarter; the vector's length does not matter:
        // (-5, 0) gives 3072.
        assertEquals(1024, Geometry.angle(1, 0, true));
        assertEquals(2048, Geometry.angle(0, -1, true));
        assertEquals(3072, Geometry.angle(-5, 0, true));
        // The input is 625.0 in fixed point, so the root is 25.0, that is 25 * 4096.
        assertEquals(25 * 4096, Geometry.sqrt(4096 * 25 * 25));
        assertEquals(5 << 12, Geometry.length(3 << 12, 4 << 12));
        // 5 / 10 = 0.5, which is 2048.
        assertEquals(2048, FixedMath.div(5, 10));
        assertEquals(6 << 12, FixedMath.mul(3 << 12, 2 << 12));
    }

    /** A track: a flat lead-in to the start point 8 at 240 px, and a flat run-out of 8 points 30 px apart. */
    @Test
    public void trackHasLeadInAndRunOut() {
        TrackLoader.loadTrack(0);
        int n = TrackLoader.pointCount;
        assertTrue(n >= 22);
        // Positions are pixels shifted by 12 bits; point 8 is the start at 240 px.
        assertEquals(240 << 12, TrackLoader.xs[8]);
        for (int i = 1; i <= 8; ++i)
            assertEquals(0, TrackLoader.headings[i]);
        for (int i = n - 8; i != n; ++i) {
            assertEquals(30 << 12, TrackLoader.xs[i] - TrackLoader.xs[i - 1]);
            // The run-out keeps the height of the last point before it.
            assertEquals(TrackLoader.ys[n - 9], TrackLoader.ys[i]);
        }
        assertTrue(TrackLoader.markers[0].length == TrackLoader.markers[1].length);
    }

    /** Held RIGHT finishes the ride: the train brakes by itself in the run-out, update returns 1 once. */
    @Test
    public void drivenRideFinishesAndStopsInRunOut() {
        start(0);
        assertEquals(1, ride(Integer.MAX_VALUE));
        assertTrue(BoardState.playerCar.isFinished());
        assertEquals(0, BoardState.playerCar.speed);
        assertTrue(BoardState.playerCar.xPos[0] < TrackLoader.xs[TrackLoader.pointCount - 1]);
        assertTrue(BoardState.getScore() > 0 && BoardState.getTopSpeed() > 0);
        // The finish is reported once; later updates give 0.
        assertEquals(0, BoardState.update(40));
    }

    /** A gap is jumped at speed; a train that crawls to it falls through: the failure result (repeated). */
    @Test
    public void gapIsJumpableOnlyWithSpeed() {
        start(22);
        assertEquals(1, ride(Integer.MAX_VALUE));
        start(22);
        assertEquals(2, ride(3072));
        assertTrue(BoardState.isCrashing());
        // Unlike the finish, the failure result repeats on every update.
        assertEquals(2, BoardState.update(40));
    }

    /** A train that doesn't move is reported as stalled after a few seconds. */
    @Test
    public void standingTrainTimesOut() {
        start(0);
        GameFlow.buttonAHeld = false;
        // 100 frames of 40 ms, 4 s, is not yet a stall; 150 frames, 6 s, is.
        for (int frame = 0; frame != 100; ++frame)
            BoardState.update(40);
        assertFalse(BoardState.isStalled());
        for (int frame = 0; frame != 50; ++frame)
            BoardState.update(40);
        assertTrue(BoardState.isStalled());
    }

    /** A recorded ride replays as the rival train: with the same input both trains ride exactly alike. */
    @Test
    public void ghostReplaysTheRecordedRide() {
        start(11);
        assertFalse(BoardState.hasGhost(11));
        assertEquals(1, ride(Integer.MAX_VALUE));
        // Keeping the ghost, then showCard and a reset, makes the recorded ride appear as the
        // rival.
        BoardState.keepGhost(11);
        BoardState.showCard = true;
        BoardState.resetBoard();
        assertTrue(BoardState.rivalCar.isGhost);
        int result = 0;
        while (result == 0) {
            GameFlow.buttonAHeld = true;
            result = BoardState.update(40);
            // Checked on every frame, not only at the end.
            assertEquals(BoardState.playerCar.xPos[0], BoardState.rivalCar.xPos[0]);
        }
        assertTrue(BoardState.rivalCar.isFinished());
    }

    /** Unlocks: a row opens with the last level of the row before it; row 0 is open without a notice. */
    @Test
    public void flushAnnouncesNewUnlocks() {
        // Replaces the shared tables; tests that run after this one see them.
        GridGame.completedCells = new int[9][11];
        GameFlow.bestScores = new int[9][11];
        BoardState.unlockStates = new byte[11];
        GridGame.completedCells[0][10] = 1;
        GameFlow.bestScores[0][0] = Config.scoreRankLimits[0];
        BoardState.updateUnlocks();
        // 2 is open without a notice, 1 newly open with a notice, 0 locked.
        assertEquals(2, BoardState.unlockStates[0]);
        assertEquals(1, BoardState.unlockStates[1]);
        assertEquals(0, BoardState.unlockStates[2]);
        assertEquals(1, BoardState.unlockStates[9]);
        assertEquals(0, BoardState.unlockStates[10]);
    }

    /** The demo's autopilot rides level 22 to the end; the demo then ends. */
    @Test
    public void demoAutopilotFinishes() {
        GameFlow.gameMode = 1;
        for (int k = 0; k != 12; ++k)
            BoardState.open(22, k, 4, 6, true);
        int result = 0;
        for (int frame = 0; frame != 5000 && result == 0; ++frame) {
            result = BoardState.update(40);
            if (frame % 10 == 0)
                BoardState.paint(g);
        }
        assertEquals(1, result);
        // boardMode after the demo ride has finished.
        assertEquals(2, BoardState.boardMode);
    }
}
