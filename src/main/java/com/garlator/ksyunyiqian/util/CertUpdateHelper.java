package com.garlator.ksyunyiqian.util;

import android.content.Context;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;

/**
 * Certificate maintenance built on the MKey SDK: obtains SDK authorisation with
 * the current user's identity, runs renew/download/update operations and, after
 * an update, re-establishes the signing authorisation.
 */
public class CertUpdateHelper {
    /**
     * data carries the SDK result data on success and an empty string on failure.
     */
    public interface AuthCallback {
        void onResult(Boolean success, String msg, String data);
    }

    /**
     * Obtains SDK authorisation and has the SDK return the signing key, checked with the given
     * PIN.
     *
     * @param context Android context for the SDK
     * @param pin     certificate PIN
     * @param callback result callback with success flag and message
     */
    public static void verifyIdentity(Context context, String pin, AuthCallback callback) {
        // callback is invoked without a null check, so it must not be null.
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(final int retCode, String retMsg, Object data) {
                if (retCode == 0) { //获取签名成功
                    SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                    UserInfo userInfo = UserSession.getUserInfo();
                    StringBuilder builder = new StringBuilder();
                    // Values are inserted without escaping, so userJson is valid JSON only while
                    // name, idNo and mobile contain no quote or backslash. A null field appears as
                    // the text null inside quotes.
                    builder.append("{\"name\":\"").append(userInfo.name)
                        .append("\",\"idNo\":\"").append(userInfo.idNo)
                        .append("\",\"mobile\":\"").append(userInfo.mobile)
                        .append("\"}");
                    final String userJson = builder.toString();
                    final OperationCallback serverCallBack = new OperationCallback() {

                        @Override
                        public void onResult(CallResult callResult) {
                            if (callResult.getCode().equals("0")) {
                                callback.onResult(true, callResult.getMessage(), callResult.getData());
                            } else {
                                callback.onResult(false, callResult.getMessage(), "");
                            }
                        }
                    };
                    // init receives the authorisation code from fetchSdkAuth and the identity JSON
                    // before the operation runs.
                    MKeySdk.init(context, auth.getCode(), userJson).getSignKey(pin, serverCallBack);
                } else {
                    callback.onResult(false, retMsg, "");
                }
            }
        });
    }

    /**
     * Obtains SDK authorisation and has the SDK return the encryption key, checked with the given
     * PIN.
     *
     * @param context  Android context
     * @param pin      certificate PIN
     * @param callback result callback with the SDK's data
     */
    public static void verifyIdentityWithMode(Context context, String pin, AuthCallback callback) {
        // Same flow as verifyIdentity except that the SDK operation is getEncryptKey. callback must
        // not be null here either.
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(final int retCode, String retMsg, Object data) {
                if (retCode == 0) { //获取签名成功
                    SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                    UserInfo userInfo = UserSession.getUserInfo();
                    StringBuilder builder = new StringBuilder();
                    builder.append("{\"name\":\"").append(userInfo.name)
                        .append("\",\"idNo\":\"").append(userInfo.idNo)
                        .append("\",\"mobile\":\"").append(userInfo.mobile)
                        .append("\"}");
                    final String userJson = builder.toString();
                    final OperationCallback serverCallBack = new OperationCallback() {

                        @Override
                        public void onResult(CallResult callResult) {
                            if (callResult.getCode().equals("0")) {
                                callback.onResult(true, callResult.getMessage(), callResult.getData());
                            } else {
                                callback.onResult(false, callResult.getMessage(), "");
                            }
                        }
                    };
                    MKeySdk.init(context, auth.getCode(), userJson).getEncryptKey(pin, serverCallBack);
                } else {
                    callback.onResult(false, retMsg, "");
                }
            }
        });
    }

    /**
     * Called only after updateCertificate has cancelled the signing authorisation, with pin set
     * to the data returned by renewCert. The callback always receives 0; a failure shows only as
     * the authorisation flag being switched off.
     */
    private static void renewCertificate(final Context context, final String pin, final TextCallback callback) {
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int retCode, String retMsg, final CertInfoBean bean) {
                if (retCode == 0) {
                    // The status reply is not inspected, so the download follows whatever retCode
                    // it reports.
                    RemoteApi.getCmaStatus(bean.getCertSn(), new TextDataCallback() {
                        @Override
                        public void onTextDataChanged(int retCode, String retMsg, Object data) {
                            verifyIdentityWithMode(context, pin, new AuthCallback() {
                                @Override
                                public void onResult(Boolean success, String msg, String authMsg) {
                                    if (success) {
                                        // Links the loaded certificate's SN with the SN returned
                                        // by the download.
                                        CertSignApi.activateSign(bean.getCertSn(), authMsg, new TextCallback() {
                                            @Override
                                            public void onTextChanged(int retCode, String retMsg) {
                                                // A non-zero code leaves the authorisation disabled,
                                                // but the caller still receives 0.
                                                if (retCode != 0)
                                                    UserSession.setPushSignEnabled(false);

                                                if (callback != null)
                                                    callback.onTextChanged(0, retMsg);
                                            }
                                        });
                                    } else {
                                        UserSession.setPushSignEnabled(false);
                                        if (callback != null)
                                            callback.onTextChanged(0, msg);
                                    }
                                }
                            });
                        }
                    });

                } else {
                    UserSession.setPushSignEnabled(false);
                    if (callback != null)
                        callback.onTextChanged(0, retMsg);
                }
            }
        });
    }

    /**
     * Runs the SDK certificate update and logs its result. On success the
     * certificate cache is cleared and, when the signing authorisation is
     * enabled, it is cancelled and set up again for the updated certificate.
     *
     * @param context  Android context
     * @param callback result callback; may be null
     */
    public static void updateCertificate(final Context context, final TextCallback callback) {
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(final int retCode, String retMsg, Object data) {
                if (retCode == 0) { //获取签名成功
                    SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                    UserInfo userInfo = UserSession.getUserInfo();
                    StringBuilder builder = new StringBuilder();
                    builder.append("{\"name\":\"").append(userInfo.name)
                        .append("\",\"idNo\":\"").append(userInfo.idNo)
                        .append("\",\"mobile\":\"").append(userInfo.mobile)
                        .append("\"}");
                    final String userJson = builder.toString();
                    final OperationCallback serverCallBack = new OperationCallback() {

                        @Override
                        public void onResult(final CallResult callResult) {
                            // This is valid JSON only while the SDK message contains no quote or
                            // backslash. The log is uploaded for success and failure alike.
                            String msg = "{\"ret\":\"" + callResult.getCode() + "\",\"msg\":\"" + callResult.getMessage() + "\"}";
                            ApiRequests.uploadLog(context, "LOG_UPDATE_CERT", msg, null);

                            if (callResult.getCode().equals("0")) {//success
                                // The cache is cleared before renewCertificate loads the
                                // certificate again.
                                CertCache.getInstance().clear();
                                if (UserSession.isPushSignEnabled()) {
                                    // The cancel result is ignored, and the renewal starts
                                    // whatever it returns.
                                    CertSignApi.cancelAuth(new TextCallback() {
                                        @Override
                                        public void onTextChanged(int retCode, String retMsg) {
                                            renewCertificate(context, callResult.getData(), callback);
                                        }
                                    });
                                } else {
                                    if (callback != null)
                                        callback.onTextChanged(0, callResult.getMessage());
                                }
                            } else {
                                // Non-zero codes must be numeric strings, otherwise
                                // Integer.parseInt throws NumberFormatException.
                                if (callback != null)
                                    callback.onTextChanged(Integer.parseInt(callResult.getCode()), callResult.getMessage());
                            }
                        }
                    };

                    // The update runs through renewCert, and its result data becomes the PIN
                    // passed to renewCertificate.
                    MKeySdk.init(context, auth.getCode(), userJson).renewCert(serverCallBack);
                } else {
                    // Unlike the verify methods, this flow accepts a null callback throughout.
                    if (callback != null)
                        callback.onTextChanged(retCode, retMsg);
                }
            }
        });
    }
}
