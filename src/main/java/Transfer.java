/**
 * State of the "more games" transfer screens 14 and 15: time spent and the status (negative = error).
 */
public final class Transfer {
    public static int elapsed;
    /**
     * Only a negative status marks an error.
     */
    public static int status;
    public static int nextStatus;
    public static Object current;
}
