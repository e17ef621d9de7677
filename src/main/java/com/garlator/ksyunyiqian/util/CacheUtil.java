package com.garlator.ksyunyiqian.util;

import android.content.Context;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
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

    /** A certificate step's result: code "0" with its value (a PIN), or a code and a message to show. */
    public interface CertCallback {
        void onResult(String code, String message, String value);
    }

    /** 0 with the stored user (certStatus from the server), -1 not logged in, -2 the server was not reached. */
    public interface UserInfoCallback {
        void onResult(Integer code, String message, UserInfo userInfo);
    }

    /** The SDK's user JSON of the stored user, as the screens build it. */
    private static String userJson(UserInfo user) {
        return "{\"name\":\"" + user.name + "\",\"idNo\":\"" + user.idNo + "\",\"mobile\":\"" + user.mobile + "\"}";
    }

    /**
     * The PIN to sign with: the one kept for password-free scan signing when that is on for this
     * certificate, else the one the user types on the PIN pad (see verifyCertStatus).
     */
    public static void getCachedCert(Context context, String certSn, CertCallback callback) {
        UserInfo user = UserSession.getUserInfo();
        if (user != null && SignStatusUtil.queryNoPinSign(user.mobile, certSn)) {
            String pin = SignStatusUtil.querySignPin(user.mobile, certSn);
            if (!pin.isEmpty()) {
                callback.onResult("0", "", pin);
                return;
            }
        }
        verifyCertStatus(context, certSn, callback);
    }

    /**
     * Asks for the certificate PIN on the SDK's PIN pad and checks it. Codes: "0" with the PIN,
     * "200" a wrong PIN (the message tells the tries left), "210" locked, "1" cancelled, others as
     * the SDK gives them.
     */
    public static void verifyCertStatus(Context context, String certSn, CertCallback callback) {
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
