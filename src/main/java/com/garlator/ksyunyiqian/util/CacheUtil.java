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
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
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
    public static void getSignPin(Context context, String certSn, CertCallback callback) {
        UserInfo user = UserSession.getUserInfo();
        String pin = SignStatusUtil.querySignPin(user.mobile, certSn);
        if (pin != null && !pin.isEmpty()) {
            callback.onResult("0", "成功", pin);
            return;
        }
        MKeySdk.init(context, null, userJson(user)).unlockKey(new OperationCallback() {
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

    /** 0 with the stored user (certStatus from the server), -1 not logged in, -2 the server was not reached. */
    public interface UserInfoCallback {
        void onResult(Integer code, String message, UserInfo userInfo);
    }

    /** The SDK's user JSON of the stored user, as the screens build it. */
    public static String userJson(UserInfo user) {
        return "{\"name\":\"" + user.name + "\",\"idNo\":\"" + user.idNo + "\",\"mobile\":\"" + user.mobile + "\"}";
    }

    /**
     * The PIN to sign with: the one kept for password-free scan signing when that is on for this
     * certificate, else the one the user types on the PIN pad (see askPin).
     */
    public static void getPinToSign(Context context, String certSn, CertCallback callback) {
        UserInfo user = UserSession.getUserInfo();
        if (user != null && SignStatusUtil.queryNoPinSign(user.mobile, certSn)) {
            getSignPin(context, certSn, callback);
            return;
        }
        askPin(context, certSn, callback);
    }

    /**
     * Asks for the certificate PIN on the SDK's PIN pad and checks it. Codes: "0" with the PIN,
     * "200" a wrong PIN (the message tells the tries left), "210" locked, "1" cancelled, others as
     * the SDK gives them.
     */
    public static void askPin(Context context, String certSn, CertCallback callback) {
        UserInfo user = UserSession.getUserInfo();
        if (user == null) {
            callback.onResult("1000", "获取用户信息失败", "");
            return;
        }
        MKeySdk.init(context, null, userJson(user)).unlockKey(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                int code = Integer.parseInt(result.getCode());
                String mapped = code > 200 && code < 216 && code != 210 ? "200" : result.getCode();
                callback.onResult(mapped, result.getMessage(), "0".equals(mapped) ? result.getData() : "");
            }
        });
    }

    /** A signature that does not verify on this device: reported to the backend's log (no PIN in it). */
    public static void handleSignError(Context context, String userJson, String pin, String certSn,
                                       String signSource, String signValue) {
        ApiRequests.uploadLog(context, "LOG_SIGN_ERROR", "{\"certSn\":\"" + certSn + "\",\"src\":\""
                + signSource + "\",\"signValue\":\"" + signValue + "\"}", null);
    }

    /** Whether this device holds the logged-in user's certificate; says why not when it doesn't. */
    public static boolean checkLocalCert(Context context) {
        UserInfo user = UserSession.getUserInfo();
        if (!UserSession.isLoggedIn() || user == null) {
            ToastUtil.showShortAppContext(context.getString(R.string.msg_setPin));
            return false;
        }
        // The SDK reads its store on the calling thread, so the answer is there when this returns.
        final boolean[] found = {false};
        MKeySdk.init(context, null, userJson(user)).getCertInfo(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                found[0] = "0".equals(result.getCode());
            }
        });
        if (!found[0]) {
            ToastUtil.showShortAppContext("本地证书不存在，请先申请证书");
        }
        return found[0];
    }

    /**
     * The logged-in user, with the server's status of the certificate (RemoteApi.getCmaStatus
     * writes it to the stored user; a certificate the server no longer holds valid is dropped here).
     */
    public static void loadUserInfo(UserInfoCallback callback) {
        if (!UserSession.isLoggedIn() || UserSession.getUserInfo() == null) {
            callback.onResult(-1, "用户未登录", null);
            return;
        }
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int result, String msg, CertInfoBean certInfo) {
                RemoteApi.getCmaStatus(result == 0 ? certInfo.getCertSn() : "", new TextDataCallback() {
                    @Override
                    public void onTextDataChanged(int code, String message, Object data) {
                        if (code == 0) {
                            callback.onResult(0, message, UserSession.getUserInfo());
                        } else {
                            callback.onResult(-2, message, null);
                        }
                    }
                });
            }
        });
    }
}
