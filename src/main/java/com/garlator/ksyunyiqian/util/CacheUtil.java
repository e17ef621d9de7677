package com.garlator.ksyunyiqian.util;

import android.app.Activity;
import android.content.Context;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserSession;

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

    /**
     * Whether the certificate functions may open: a logged-in user loaded by /user/query. If not, a
     * toast says so (MineActivity's certificate row calls it for that toast alone).
     */
    public static boolean checkCertPermission(Activity activity) {
        if (UserSession.isLoggedIn() && UserSession.getUserInfo() != null) {
            return true;
        }
        ToastUtil.showShort(activity, activity.getString(R.string.msg_setPin));
        return false;
    }

    /** Drops what is cached for the user: the certificate loaded from the SDK. */
    public static void clear(Context context) {
        CertCache.getInstance().clear();
    }
}
