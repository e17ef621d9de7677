package com.garlator.ksyunyiqian.util;

/**
 * Logging hooks gated by a debug flag; they currently write nothing.
 */
public class LogUtil {
    /**
     * This flag is never changed in this class, and with either value both methods return without
     * output.
     */
    private static boolean debugEnabled = true;

    /** Debug-level log hook; writes nothing. */
    public static void logDebug(String text) {
        if (!debugEnabled) return;
    }

    /** Error-level log hook; writes nothing. */
    public static void logError(String text) {
        if (!debugEnabled) return;
    }
}
