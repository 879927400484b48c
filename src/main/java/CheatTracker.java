/**
 * The cheat key sequence typed on the main menu, the keys seen so far and the "cheats enabled" banner.
 */
public final class CheatTracker {
    public static boolean overlayActive;
    public int timer;
    public ListMenu overlayMenu;
    public int[] history;
    /** Up, up, down, down, left, right, left, right (as GameScreen.gameActionToKey gives them). */
    public int[] sequence = { 50, 50, 56, 56, 52, 54, 52, 54 };
    public int writeIndex;
    public boolean cheatsEnabled;
}
