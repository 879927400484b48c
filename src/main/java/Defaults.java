/**
 * Default settings used when the player has not chosen yet.
 */
public final class Defaults {
    /** Sound on by default. */
    public static boolean soundOn = true;
}
