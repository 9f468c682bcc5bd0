/*
 * Static helpers that forward to android.util.Log, always with the tag CloakChat.
 */
package app.cloak.messenger.util;

/**
 * The chat code's logging: android.util.Log under one tag.
 */
public class Log {
    public static final String TAG = "CloakChat";
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int ERROR = android.util.Log.ERROR;

    public static boolean isLoggable(int level) {
        // Answers for the fixed tag, so one tag setting controls all chat logging.
        return android.util.Log.isLoggable(TAG, level);
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    /** Logs label followed by message. */
    public static void i(String label, String message) {
        // No separator is added between label and message, so callers supply their own.
        android.util.Log.i(TAG, label + message);
    }
}
