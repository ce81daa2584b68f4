/*
 * Forwards messages to android.util.Log only when the global switch and that level's flag are both
 * set, prefixing each tag.
 */
package com.syrano.ws.tools;

public class Log {
    private static final String LOG_PREFIX = ":OP:";
    private static boolean generalLogEnable = true;
    /**
     * With these defaults only e writes anything; d, i and w return without logging.
     */
    private static boolean logDebug = false, logError = true, logWarn = false, logInfo = false;

    public static void d(String tag, String message) {
        if (generalLogEnable && logDebug)
            android.util.Log.d(LOG_PREFIX + tag, safe_null(message));
    }

    public static void i(String tag, String message) {
        if (generalLogEnable && logInfo)
            android.util.Log.i(LOG_PREFIX + tag, safe_null(message));
    }

    public static void e(String tag, String message) {
        if (generalLogEnable && logError)
            android.util.Log.e(LOG_PREFIX + tag, safe_null(message));
    }

    public static void w(String tag, String message) {
        if (generalLogEnable && logWarn)
            android.util.Log.w(LOG_PREFIX + tag, safe_null(message));
    }

    /**
     * Turns a null message into the text "null", so every forwarded call gets a non-null string.
     */
    private static String safe_null(String value) {
        if (value == null)
            return "null";
        return value;
    }
}
