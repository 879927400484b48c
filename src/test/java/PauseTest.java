import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a ride: resume, restart, quit with confirmation keeping the sound choice, and the pause when hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    static DCThrillNY game;
    static int startX;

    @BeforeClass
    public static void ride() throws Exception {
        game = CareerTest.game = Emulator.toMenu();
        GameFlow.introEnabled = false;
        CareerTest.progress(0, 0);
        CareerTest.board(0);
        CareerTest.level();
        CareerTest.closeDialog();
        startX = BoardState.playerCar.xPos[0];
    }

    /** Rides with RIGHT held for ms; the train's position. */
    static int drive(int ms) throws Exception {
        GameScreen.instance.keyPressed(RIGHT);
        Thread.sleep(ms);
        GameScreen.instance.keyReleased(RIGHT);
        return BoardState.playerCar.xPos[0];
    }

    static void pause() throws Exception {
        Emulator.press(SOFT_R);
        Emulator.waitFor(game, 6);
    }

    @Test
    public void aResumeGoesOnAndRestartStartsAgain() throws Exception {
        int x = drive(1000);
        assertTrue(x > startX);
        pause();
        x = BoardState.playerCar.xPos[0];
        Thread.sleep(300);
        assertEquals(x, BoardState.playerCar.xPos[0]);
        Emulator.press(SELECT);
        Emulator.waitFor(game, 19);
        assertTrue(drive(500) > x);
        pause();
        Emulator.press(DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 19);
        assertEquals(startX, BoardState.playerCar.xPos[0]);
        CareerTest.closeDialog();
    }

    @Test
    public void cHiddenMidletPausesTheRide() throws Exception {
        drive(300);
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
        Emulator.press(DOWN, DOWN, DOWN, SELECT);
        Emulator.waitFor(game, 43);
        Emulator.press(SOFT_L);
        Emulator.waitFor(game, 0);
        game = Emulator.restart(game);
        assertEquals(0, GameScreen.getVolume());
    }
}
