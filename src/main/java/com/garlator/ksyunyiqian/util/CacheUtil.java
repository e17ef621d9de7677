package com.garlator.ksyunyiqian.util;

import android.app.Activity;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.cert.UserInfo;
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

    /** Result of a certificate step: code "0" with the value asked for, else the SDK's code and message. */
    public interface CertCallback {
        void onResult(String code, String msg, String value);
    }

    /**
     * The alias that opens the certificate certSn for the SDK's key exports (getCertByAlias,
     * renewCert): its PIN, typed on the SDK's PIN pad over the activity and checked there.
     */
    public static void queryCertAlias(Activity activity, String certSn, final CertCallback callback) {
        UserInfo userInfo = UserSession.getUserInfo();
        MKeySdk.init(activity, null, "{\"name\":\"" + userInfo.name + "\",\"idNo\":\""
                + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}").unlockKey(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                callback.onResult(result.getCode(), result.getMessage(), result.getData());
            }
        });
    }
}
