import java.util.Random;

/**
 * Angles, lengths and random numbers for the ride. Angles are whole degrees for sin/cos and turns x 4096 for angle();
 * angle 0 points down the screen (+y) and 90 degrees along +x, so that sin/cos give the track normal's y and x.
 */
public final class Geometry {
    /**
     * Sines of whole degrees 0..359 in Q12 (4096 is 1.0), rounded to the nearest integer.
     */
    private static final int[] SINES = new int[360];
    private static Random random = new Random();

    static {
        // Seeds the shared generator from the clock, replacing the default one made when the class
        // loads.
        for (int d = 0; d != 360; ++d)
            SINES[d] = (int) Math.floor(4096.0 * Math.sin(Math.toRadians(d)) + 0.5);
    }

    public static void init() {
        random = new Random(System.currentTimeMillis());
    }

    private static int table(int deg) {
        // The double modulo wraps negative and large degrees into 0..359: -90 gives ((-90 % 360) +
        // 360) % 360 = 270.
        return SINES[((deg % 360) + 360) % 360];
    }

    /** 4096 x the y part of the direction deg (4096 at 0 degrees). */
    public static int sin(int deg) {
        // The table holds the usual sine, so shifting by 90 gives the usual cosine, which is this
        // class's y part: sin(0) = 4096.
        return table(deg + 90);
    }

    /** 4096 x the x part of the direction deg (4096 at 90 degrees). */
    public static int cos(int deg) {
        return table(deg);
    }

    /**
     * cos(deg) x r / 4096. Example: scaledCos(90, 100) = 4096 x 100 >> 12 = 100. The product
     * overflows int once |r| reaches 524288, and the shift rounds negative results down.
     */
    public static int scaledCos(int deg, int r) {
        return cos(deg) * r >> 12;
    }

    public static int scaledSin(int deg, int r) {
        return sin(deg) * r >> 12;
    }

    /** Direction of (x, y) in turns x 4096, 0..4095: (0,1) is 0, (1,0) is 1024, (0,-1) is 2048. */
    public static int angle(int x, int y, boolean anyLength) {
        double ax = Math.abs((double) x), ay = Math.abs((double) y);
        double t;
        // A zero vector has no direction; return 0 instead of dividing 0 by 0.
        if (ax == 0 && ay == 0)
            return 0;
        if (ax <= ay) {
            double r = ax / ay;
            // Approximates atan(r) in radians for r in 0..1, measured from the +y axis. It is
            // exact at r = 0 (0) and r = 1 (pi/4, because r - 1 is 0).
            t = r * (Math.PI / 4) - r * (r - 1) * (0.2447 + 0.0663 * r);
        } else {
            double r = ay / ax;
            // When |x| > |y| the angle from +y is pi/2 minus the angle from +x.
            t = Math.PI / 2 - (r * (Math.PI / 4) - r * (r - 1) * (0.2447 + 0.0663 * r));
        }
        // Mirror the first-quadrant angle into the quadrant of (x, y).
        if (y < 0)
            t = Math.PI - t;
        if (x < 0)
            t = 2 * Math.PI - t;
        // The & 4095 turns a result that rounds to a full turn (4096) into 0.
        return (int) Math.floor(t * 4096 / (2 * Math.PI) + 0.5) & 4095;
    }

    public static int length(int dx, int dy) {
        // Squares are taken in double so that large deltas do not overflow int. The result is
        // truncated.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Square root of a Q12 value, in Q12. */
    public static int sqrt(int v) {
        // sqrt(v / 4096) x 4096 equals sqrt(v x 4096). Example: 16384 (4.0) gives 8192 (2.0).
        return (int) Math.sqrt((double) v * 4096);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /** Colour i of n on the way from c0 to c1, channel by channel. */
    public static int blendColor(int c0, int c1, int i, int n) {
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = c0 >> shift & 255, b = c1 >> shift & 255;
            // The blue, green and red channels are blended separately, and bits above 23 are
            // dropped. Example: a = 0, b = 255, i = 1, n = 2 gives 127. n must not be 0.
            c |= (a + (b - a) * i / n) << shift;
        }
        return c;
    }

    /** A small random lift (0..3 px) that makes clamped flames flicker. */
    public static int flickerOffset() {
        // nextInt() can be negative and % keeps the sign (-7 % 4 = -3), so abs keeps the result in
        // 0..3.
        return Math.abs(nextRandom() % 4);
    }
}
