import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** The game started as the phone starts it: splash and demo ride skipped with select, then the main menu. */
    @Test
    public void startReachesMainMenu() throws Exception {
        DCThrillNY game = Emulator.launch();
        Emulator.waitFor(game, 13);
        Emulator.press(-5);
        Emulator.waitFor(game, 22);
        Emulator.press(-5);
        Emulator.waitFor(game, 0);
        assertEquals(0, game.getScreen());
    }
}
