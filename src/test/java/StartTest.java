import org.junit.Test;

public class StartTest {
    /** The game started as the phone starts it: splash and demo ride skipped with select, then the main menu. */
    @Test
    public void startReachesMainMenu() throws Exception {
        // No assert here: the test passes if toMenu returns.
        Emulator.toMenu();
    }
}
