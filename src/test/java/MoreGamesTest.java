import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "More games" (DCHOC-5): the flashing item until visited, then item 6; both confirm, then open the link. */
public class MoreGamesTest {
    @Test
    public void moreGamesConfirmsThenOpensTheLinkAndEnds() throws Exception {
        // entry 0 is switched off by its DCHOC-GMG-0 override equal to the DCHOC-25 sentinel
        DCThrillNY game = Emulator.toMenu("DCHOC-5", "http://localhost/a!.!http://localhost/b", "DCHOC-GMG-0", "off",
                "DCHOC-25", "off");
        MenuTest.game = game;
        // With the item not yet visited, the top row is the flashing more-games entry, not Play.
        Emulator.press(-1, -1, -1, -1, -1, -1, -5);
        Emulator.waitFor(game, 41);
        Emulator.press(-7);
        Emulator.waitFor(game, 0);
        // The visit is kept in settings byte 3; the entry then sits at row 4.
        assertEquals(1, GameScreen.readRecord("settings")[3]);
        MenuTest.open(4, 41);
        Emulator.press(-6);
        Emulator.until(() -> game.exiting);
        // Only b is requested, because entry 0 is switched off.
        assertEquals("[http://localhost/b]", Emulator.requests.toString());
    }
}
