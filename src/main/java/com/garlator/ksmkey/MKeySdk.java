/*
 * Entry point of the SDK. The static calls store process-wide state in SdkSession: the context,
 * the app id, the user, the server URL and the secret. The instance methods read that state back
 * to run certificate operations. Each instance method first checks the session fields and
 * arguments it needs; if any is missing it reports code 2 with a parameter-error message through
 * CallbackHelper and stops. Operations that need proof of identity call AuthApi.authenticateUser
 * with the stored name, id number, mobile and app id, and hand off to CertificateManager or
 * CertificateManager2 only when that returns code 0. Results reach the caller only through
 * OperationCallback, never as return values, so init must run before any instance method.
 */
package com.garlator.ksmkey;

import android.content.Context;

import com.garlator.ksmkey.certificate.CertificateManager;
import com.garlator.ksmkey.certificate.CertificateManager2;
import com.garlator.ksmkey.certificate.MKUserInfo;
import com.garlator.ksmkey.session.SdkSession;
import com.garlator.ksmkey.util.AuthApi;
import com.garlator.ksmkey.util.CallbackHelper;
import com.garlator.ksmkey.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MKeySdk {

    /**
     * Volatile so the double-checked locking in init never lets another thread see a half-built
     * instance.
     */
    private static volatile MKeySdk instance;

    /**
     * Updates the session on every call, even when the singleton already exists. A null context or
     * a null or empty appId leaves the earlier value in place. userInfo must be a JSON object with
     * string fields name, idNo and mobile.
     */
    public static MKeySdk init(Context context, String appId, String userInfo) {
        if (context != null) {
            SdkSession.getInstance().setContext(context);
        }
        if (appId != null && !appId.isEmpty()) {
            SdkSession.getInstance().setAppId(appId);
        }
        // A malformed string or a missing field throws JSONException, which is swallowed here, so
        // the previously stored user stays active.
        try {
            JSONObject jo = new JSONObject(userInfo);
            String name = jo.getString("name");
            String idNo = jo.getString("idNo");
            String mobile = jo.getString("mobile");

            // The user is replaced only when all three fields are non-empty. For example,
            // {"name":"A","idNo":"1","mobile":""} keeps the previous user unchanged.
            if (!name.isEmpty() && !idNo.isEmpty() && !mobile.isEmpty()) {
                MKUserInfo user = new MKUserInfo();
                user.setName(name);
                user.setIdNo(idNo);
                user.setMobile(mobile);

                SdkSession.getInstance().setUserInfo(user);
            }
        } catch (JSONException e) {
        }

        // The instance holds no fields of its own, so creating it once is enough; all working
        // state lives in SdkSession.
        if (instance == null) {
            synchronized (MKeySdk.class) {
                if (instance == null) {
                    instance = new MKeySdk();
                }
            }
        }
        return instance;
    }

    /**
     * Plain alias of init, with the same side effects on the session each time it is called.
     */
    public static MKeySdk getInstance(Context context, String appId, String userInfo) {
        return init(context, appId, userInfo);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * A null or empty baseUrl falls back to a built-in default address. A null or empty appSecret
     * is stored as an empty string rather than null.
     */
    public static void setServerUrl(String baseUrl, String appSecret) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            SdkSession.getInstance().setBaseUrl(baseUrl);
        } else {
            SdkSession.getInstance().setBaseUrl("https://device.vendor.example/sdk/v1");
        }

        if (appSecret != null && !appSecret.isEmpty()) {
            SdkSession.getInstance().setAppSecret(appSecret);
        } else {
            SdkSession.getInstance().setAppSecret("");
        }
    }

    /**
     * Requires the app id, a stored user, the name and the id number; mobile is not checked and is
     * passed to authentication as it is.
     */
    public void issueCert(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                // Only code 0 counts as success; any other code, together with the server's
                // message, goes straight to the caller.
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    // Passes the userInfo read before authentication started, so an init call made
                    // while the request is in flight does not change which user is issued a
                    // certificate.
                    CertificateManager.getInstance().issueCert(userInfo, callback); //发证
                }
            }
        });

    }

    /**
     * Checks only data and password, not the session user, and skips server authentication; PIN
     * verification and signing are left to CertificateManager2.
     */
    public void sign(String data, String password, OperationCallback callback) {
        //判断参数是否有效
        if (data == null || data.isEmpty() || password == null || password.isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager2.getInstance().verifyPinThenSign(data, password, callback);
    }

    /**
     * Runs authentication alone. On success the server's message is replaced with a fixed success
     * text; on failure the server's code and message pass through unchanged.
     */
    public void authenticateUser(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {

                if (code == 0) {
                    CallbackHelper.notifyResult(callback, 0, "用户认证成功");
                } else {
                    CallbackHelper.notifyResult(callback, code, message);
                }
            }
        });


    }

    //删除本地证书
    public void deleteCert(OperationCallback callback) {

        // Only the id number is required here, and the local certificate is deleted without server
        // authentication.
        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().deleteCertificate(callback);
    }

    //读取本地证书信息（JSON：cert、certSn、certIssuer、certSubject、startDate、endDate）
    public void getCertInfo(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().getCertificateJson(callback);
    }

    //用户证书状态已变更：删除该用户的本地证书
    public void updateUser(OperationCallback callback) {

        // Performs the same CertificateManager deletion as deleteCert, after the same id-number
        // check.
        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().deleteCertificate(callback);
    }

    public void revokeCerts(OperationCallback callback) {

        // Revokes without server authentication, unlike authenticateThenRevoke, which performs the
        // same revocation only after code 0.
        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().revokeCurrentCertificate(callback);
    }

    public void getSignKey(String pin, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty() || pin == null || pin.isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    // The PIN captured from the method argument is used unchanged after the
                    // asynchronous result arrives.
                    CertificateManager.getInstance().fetchSignKey(pin, callback); //获取签名密钥
                }
            }
        });
    }

    public void getEncryptKey(String pin, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty() || pin == null || pin.isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    CertificateManager.getInstance().fetchEncryptKey(pin, callback); //获取加密密钥
                }
            }
        });

    }

    public void getKeyId(String pin, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().fetchKeyId(pin, callback); //获取密钥ID
    }

    /**
     * Takes no PINs as arguments; it checks the id number and leaves the rest of the PIN change to
     * CertificateManager.verifyThenChangePassword.
     */
    public void changePin(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().verifyThenChangePassword(callback);

    }

    public void authenticateThenRevoke(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    CertificateManager.getInstance().revokeCurrentCertificate(callback); //注销证书
                }
            }
        });

    }

    public void authenticateThenSign(String data, String password, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty() || data == null || data.isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    CertificateManager2.getInstance().verifyPinThenSign(data, password, callback);
                }
            }
        });

    }

    /**
     * After successful authentication no old PIN is required; CertificateManager.promptSetPassword
     * is called directly.
     */
    public void resetPin(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    CertificateManager.getInstance().promptSetPassword(callback); //设置新的证书密码
                }
            }
        });

    }

    public void renewCert(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (SdkSession.getInstance().getAppId().isEmpty() || userInfo == null || userInfo.getName().isEmpty() || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        //用户合法性认证
        AuthApi.authenticateUser(userInfo.getName(), userInfo.getIdNo(), userInfo.getMobile(), SdkSession.getInstance().getAppId(), new AuthApi.AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    CallbackHelper.notifyResult(callback, code, message);
                } else {
                    // Renews with the userInfo captured before authentication, as issueCert does.
                    CertificateManager.getInstance().renewCertificate(userInfo, callback); //更新证书
                }
            }
        });

    }

    /**
     * Checks only the id number and delegates to CertificateManager.verifyCertPassword, without
     * authentication.
     */
    public void unlockKey(OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager.getInstance().verifyCertPassword(callback);
    }

    public void checkPin(String pin, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        // The pin argument is not checked here and is passed on to
        // CertificateManager.checkPassword as it is.
        CertificateManager.getInstance().checkPassword(pin, callback);
    }

    public void verifySignature(String source, String signData, OperationCallback callback) {

        MKUserInfo userInfo = SdkSession.getInstance().getUserInfo();

        //判断参数是否有效
        if (userInfo == null || userInfo.getIdNo().isEmpty() || source == null || source.isEmpty() || signData == null || signData.isEmpty()) {
            CallbackHelper.notifyResult(callback, 2, "输入参数错误");
            return;
        }

        CertificateManager2.getInstance().verifySignature(source, signData, callback);
    }

}
