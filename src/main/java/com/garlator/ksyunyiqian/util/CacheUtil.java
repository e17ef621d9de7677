package com.garlator.ksyunyiqian.util;

import com.garlator.ksyunyiqian.MyApplication;

/**
 * Checks and cached flags the screens share.
 */
public class CacheUtil {

    /** Whether the temporary login goes to the intranet node stored in UserSession. */
    public static boolean isIntranet() {
        return Boolean.TRUE.equals(PreferenceUtil.getPreference(MyApplication.getAppContext(), "SP_INTRANET", false));
    }

    public static void setIntranet(boolean intranet) {
        PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP_INTRANET", intranet);
    }
}
