package com.garlator.ksyunyiqian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.fingerprint.FingerprintHelper;
import com.garlator.ksyunyiqian.widget.fingerprint.base.BaseFingerprint;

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

    /** What a certificate step reports: code "0" on success, its message, and its data. */
    public interface CertCallback {
        void onResult(String code, String msg, String data);
    }

    /** Whether the device is connected; says nothing to the user. */
    public static boolean isNetworkAvailable(Context context) {
        return DeviceInfo.getNetworkState(context) != 0;
    }

    /** Like isNetworkAvailable, and tells the user when there is no connection. */
    public static boolean checkNetwork(Context context) {
        if (!isNetworkAvailable(context)) {
            ToastUtil.showShort(context, "当前无法链接网络，可检测网络设置");
            return false;
        }
        return true;
    }

    /** A certificate action needs a logged-in user and a connection; tells the user what is missing. */
    public static boolean checkCertState(Context context) {
        if (!UserSession.isLoggedIn() || UserSession.getUserInfo() == null) {
            ToastUtil.showShort(context, context.getString(R.string.msg_setPin));
            return false;
        }
        return checkNetwork(context);
    }

    /** Records a failed SDK step (the user it ran for, its data and message) in the server's log. */
    public static void handleSdkError(Context context, String userJson, String data, String msg) {
        ApiRequests.uploadLog(context, "LOG_SDK_ERROR", "{\"user\":" + userJson + ",\"data\":\"" + data + "\",\"msg\":\"" + msg + "\"}", null);
    }

    /** Checks the user's finger (3 tries): code "0" when it matches. */
    public static void verifyFingerprint(Context context, CertCallback callback) {
        FingerprintHelper helper = new FingerprintHelper(context, null);
        if (!helper.isAvailable()) {
            callback.onResult("1", context.getString(R.string.finger_disabled), "");
            return;
        }
        helper.identify(3, new BaseFingerprint.FingerprintCallback() {
            @Override
            public void onSucceed() {
                callback.onResult("0", context.getString(R.string.finger_success), "");
            }

            @Override
            public void onNotMatch(int availableTimes) {
                ToastUtil.showShort(context, context.getString(R.string.finger_not_match_tips));
            }

            @Override
            public void onFailed(boolean deviceLocked) {
                callback.onResult("2", context.getString(R.string.finger_failed_tips), "");
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                callback.onResult("3", context.getString(R.string.finger_failed_tips), "");
            }
        });
    }

    /**
     * The certificate PIN that password-free signing keeps for this certificate: the one already
     * stored for it, else the one the user types on the SDK's PIN pad (checked by the SDK).
     */
    public static void requestSignCipher(Context context, String certSn, CertCallback callback) {
        UserInfo user = UserSession.getUserInfo();
        String pin = SignStatusUtil.querySignPin(user.mobile, certSn);
        if (pin != null && !pin.isEmpty()) {
            callback.onResult("0", "成功", pin);
            return;
        }
        String json = "{\"name\":\"" + user.name + "\",\"idNo\":\"" + user.idNo + "\",\"mobile\":\"" + user.mobile + "\"}";
        MKeySdk.init(context, null, json).unlockKey(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                callback.onResult(result.getCode(), result.getMessage(), result.getData());
            }
        });
    }

    /** Whether a user is logged in; otherwise the login screen opens. */
    public static boolean checkLogin(Activity activity) {
        if (UserSession.isLoggedIn()) {
            return true;
        }
        ToastUtil.showShort(activity, "请先登录");
        activity.startActivity(new Intent(activity, LoginActivity.class));
        return false;
    }

    /**
     * Whether the certificate screens can run: a user logged in and loaded by /user/query (the SDK
     * needs the user's name, idNo and mobile). If not, and showDialog is set, a dialog with the given
     * title and message offers the login screen.
     */
    public static boolean checkCertReady(final Activity activity, boolean showDialog, String title, String message) {
        if (UserSession.isLoggedIn() && UserSession.getUserInfo() != null) {
            return true;
        }
        if (showDialog) {
            new AlertDialog(activity).build()
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.apply), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
        return false;
    }

    /** Drops what is cached for the user: the certificate loaded from the SDK. */
    public static void clear(Context context) {
        CertCache.getInstance().clear();
    }
}
