package com.garlator.ksyunyiqian.util;

import android.os.SystemClock;

/**
 * Drops repeated taps: a tap within 500 ms of the one before counts as fast.
 */
public class ClickUtil {

    private static final long INTERVAL = 500;

    private static long lastClickTime = -INTERVAL;
    private static int lastViewId;
    private static long lastViewClickTime = -INTERVAL;

    /** Any tap, whatever view it hit. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /** A tap on the same view as the last one; a tap on another view is never fast. */
    public static synchronized boolean isFastClick(int viewId) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = viewId == lastViewId && now - lastViewClickTime < INTERVAL;
        lastViewId = viewId;
        lastViewClickTime = now;
        return fast;
    }
}
