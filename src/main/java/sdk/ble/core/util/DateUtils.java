package sdk.ble.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for user validation and logs.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * Compares now with the date: negative when the date lies in the future, 0 when equal,
     * positive when it lies in the past.
     */
    public static int compareWithNow(Date date) {
        // Date.compareTo gives only -1, 0 or 1. A null date throws NullPointerException.
        return new Date().compareTo(date);
    }

    /**
     * Formats a date as yyyy-MM-dd HH:mm:ss for log text; null gives "null".
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "null";
        }
        // A new formatter per call, since SimpleDateFormat can't be shared between threads.
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
