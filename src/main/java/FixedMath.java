/**
 * Fixed-point helpers in Q20.12 (1.0 = 4096), with long intermediates against overflow.
 */
public final class FixedMath {
    public static int div(int a, int b) {
        // The shift is done in long, so a up to the full int range does not overflow. div(4096,
        // 8192) = 2048 (1.0 / 2.0 = 0.5). A b of 0 throws ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static int mul(int a, int b) {
        // mul(8192, 6144) = 12288 (2.0 * 1.5 = 3.0). The product is formed in long before the
        // shift.
        return (int) (((long) a * b) >> 12);
    }
}
