/*
 * Each call writes to logcat at the level its method picks (debug for log, info for logAndWrite
 * and companyLog, error for error), then hands the same message to the external listener
 * registered at that moment. Overloads without a tag use "QNLog", and the varargs overloads join
 * their parts before logging.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * Library logging. Each line goes to logcat and, when one is set, to the
 * {@link QNExternalLogManager} listener as "tag: message".
 */
public class QNLogUtils {
    private static final String DEFAULT_TAG = "QNLog";

    private QNLogUtils() {
    }

    public static void log(String msg) {
        log(DEFAULT_TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null" for logcat; forward gets the raw msg,
        // which its concatenation also renders as "null".
        Log.d(tag, String.valueOf(msg));
        forward(tag, msg);
    }

    public static void logAndWrite(String msg) {
        logAndWrite(DEFAULT_TAG, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        forward(tag, msg);
    }

    /**
     * Joins the parts into one line.
     */
    public static void logAndWrite(String tag, Object... parts) {
        logAndWrite(tag, join(parts));
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        forward(tag, msg);
    }

    public static void companyLog(String tag, String msg) {
        logAndWrite(tag, msg);
    }

    public static void companyLog(String tag, Object... parts) {
        logAndWrite(tag, join(parts));
    }

    /**
     * @return the bytes as upper-case hex pairs separated by spaces; "" for null
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking gives two digits per byte, so {0x0A, -1} prints "0A FF".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    private static String join(Object[] parts) {
        // A null array, as in logAndWrite(tag, (Object[]) null), logs "null"; parts are appended
        // with no separator.
        if (parts == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    private static void forward(String tag, String msg) {
        // Reading the listener once means the null check and the call use the same reference, even
        // if it is replaced meanwhile.
        final QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            listener.onExternalLog(tag + ": " + msg);
        }
    }
}
