package lansaren.util.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * UTC text of times.
 */
public final class GMT {
    private static final DateTimeFormatter MILLIS =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter NANOS =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").withZone(ZoneOffset.UTC);

    private GMT() {
    }

    /**
     * For example, 0 gives "1970-01-01 00:00:00.000".
     */
    public static String formatDateTimeMillis(long millis) {
        return MILLIS.format(Instant.ofEpochMilli(millis));
    }

    /**
     * The time in milliseconds plus nanos, the nanoseconds within that millisecond (0..999999).
     */
    public static String formatNanos(long millis, int nanos) {
        return NANOS.format(Instant.ofEpochMilli(millis).plusNanos(nanos));
    }
}
