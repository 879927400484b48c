/**
 * Ride physics constants (RaceCar): values = {steep climb acceleration, acceleration, friction, brake force,
 * damage landing speed (negative), crash landing speed (negative)}, the speed that raises the combo, the speed that
 * re-arms it, and the score gain.
 */
public final class Tuning {
    public static int[] values = { 12, 4, 8, 16, -10, -20 };
    public static int comboSpeed = 27306;
    public static int comboResetSpeed = 20480;
    public static int scoreRate = 32768;
}
