/**
 * Ride physics constants (RaceCar): values = {steep climb acceleration, acceleration, friction, brake force,
 * damage landing speed (negative), crash landing speed (negative)}, the speed that raises the combo, the speed that
 * re-arms it (also RaceView's speed-line effect), and the score gain.
 * Flat top speed = acceleration * 65536 / friction = 32768 (240 on the HUD); a train crawling to a gap falls into it;
 * landings harder than 2.5 / 5 px per step into the track cost a car / crash the train.
 */
public final class Tuning {
    /**
     * By index: [1] is acceleration and [2] is friction. The flat top speed is 4 * 65536 / 8 =
     * 32768.
     */
    public static int[] values = { 12, 4, 8, 16, -10, -20 };
    /**
     * 27306 is about 5/6 of 32768, which is 200 on the HUD's 240 scale. 20480 is 5/8, which is
     * 150.
     */
    public static int comboSpeed = 27306;
    public static int comboResetSpeed = 20480;
    public static int scoreRate = 131072;
}
