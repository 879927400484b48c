import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a ride: resume, restart, quit with confirmation keeping the sound choice, and the pause when hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;
    /**
     * The train's x at the start of the ride; restart must bring it back there.
     */
    static int startX;

    @BeforeClass
    public static void ride() throws Exception {
        // Set on CareerTest as well, because its helpers wait on that field.
        game = CareerTest.game = Emulator.toMenu();
        // Intro off, so starting a career reaches the board without the intro screen.
        GameFlow.introEnabled = false;
        CareerTest.progress(0, 0);
        CareerTest.board(0);
        CareerTest.level();
        CareerTest.closeDialog();
        startX = BoardState.playerCar.xPos[0];
    }

    /** Rides with RIGHT held until the train has gone on from x; its position. */
    static int driveOn(int x) throws Exception {
        GameScreen.instance.keyPressed(RIGHT);
        // 4096 is one pixel in 12-bit fixed point, so the train must get more than a pixel beyond
        // x.
        Emulator.until(() -> BoardState.playerCar.xPos[0] > x + 4096);
        GameScreen.instance.keyReleased(RIGHT);
        return BoardState.playerCar.xPos[0];
    }

    static void pause() throws Exception {
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 6);
    }

    @Test
    public void aResumeGoesOnAndRestartStartsAgain() throws Exception {
        driveOn(startX);
        pause();
        int x = BoardState.playerCar.xPos[0];
        // While paused, the position must not change over 300 ms.
        Thread.sleep(300);
        assertEquals(x, BoardState.playerCar.xPos[0]);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 19);
        driveOn(x);
        pause();
        // The third row is Restart; the second is the sound option and the fourth is Quit.
        Emulator.press(DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 19);
        assertEquals(startX, BoardState.playerCar.xPos[0]);
        CareerTest.closeDialog();
    }

    @Test
    public void cHiddenMidletPausesTheRide() throws Exception {
        // Starts from wherever the train now is, because the tests share one ride, run in name
        // order.
        driveOn(BoardState.playerCar.xPos[0]);
        // Hiding and showing again must land on the pause menu, not resume the ride.
        game.pauseApp();
        Thread.sleep(200);
        game.startApp();
        Emulator.waitFor(game, 6);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 19);
    }

    /** Quit asks first; yes leaves the pause menu for the main menu, and its sound choice is kept after a restart. */
    @Test
    public void dQuitAsksFirstAndKeepsTheSoundChoice() throws Exception {
        pause();
        Emulator.press(DOWN, LEFT);
        assertEquals(0, GameScreen.getVolume());
        Emulator.press(DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 43);
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 6);
        // After cancelling, the cursor is on the first row again, so Quit takes three DOWNs once
        // more.
        Emulator.press(DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 43);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        // Volume 0 after the restart can only come from the saved settings.
        game = Emulator.restart(game);
        assertEquals(0, GameScreen.getVolume());
    }
}
