package com.garlator.ksyunyiqian.util;

import android.os.SystemClock;

/**
 * Drops repeated taps: a tap less than 500 ms after the one before counts as fast. Two taps are
 * never at the same millisecond, so that (or a clock that went back) does not count.
 */
public class ClickUtil {

    private static final long INTERVAL = 500;

    private static long lastClickTime = -INTERVAL;
    private static int lastViewId;
    private static long lastViewClickTime = -INTERVAL;

    /** Any tap, whatever view it hit. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = isRepeat(now, lastClickTime);
        lastClickTime = now;
        return fast;
    }

    /** A tap on the same view as the last one; a tap on another view is never fast. */
    public static synchronized boolean isFastClick(int viewId) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = viewId == lastViewId && isRepeat(now, lastViewClickTime);
        lastViewId = viewId;
        lastViewClickTime = now;
        return fast;
    }

    private static boolean isRepeat(long now, long last) {
        return now > last && now - last < INTERVAL;
    }
}
