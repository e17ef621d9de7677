/*
 * Runs the certificate lifecycle held in the KSCertificate store: issuing, renewing, revoking and
 * deleting a certificate, setting or changing its PIN, checking the PIN, and reading keys or
 * certificate details. Most public entry points first read the stored certificate with getCert and
 * parseCert. They then either call the store directly or chain PIN dialogs and AuthApi network
 * calls, with each step starting the next private method from inside its callback. Every store
 * call is keyed by getOwnerId. Each path ends by reporting a numeric code through CallbackHelper:
 * 0 for success, 1 when a dialog is not submitted, 220 when two PIN entries differ, 104 when the
 * certificate has no serial number, 210, 201 to 215 or 230 for PIN failures, and server errors
 * offset by 1000000.
 */
package com.garlator.ksmkey.certificate;

import android.content.Context;

import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksmkey.session.SdkSession;
import com.garlator.ksmkey.util.AuthApi;
import com.garlator.ksmkey.util.CallbackHelper;
import com.garlator.ksmkey.util.DeviceUtil;
import com.garlator.ksmkey.widget.MKPinDialog;
import com.garlator.ksmkey.widget.MKPinView;

import org.json.JSONObject;

/**
 * A process-wide singleton with no instance fields. Everything it depends on (user info, app
 * secret, context) is read from SdkSession at call time, so results follow whatever the session
 * holds when each method runs.
 */
public class CertificateManager {
    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile CertificateManager instance;

    /**
     * Builds the owner key passed to every KSCertificate call: the session user's ID number with
     * the app secret appended. SdkSession must already hold user info. Changing the user or the
     * secret changes the key that every store call uses.
     */
    private String getOwnerId() {
        return SdkSession.getInstance().getUserInfo().getIdNo() + SdkSession.getInstance().getAppSecret();
    }

    public static CertificateManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check,
        // inside the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CertificateManager.class) {
                if (instance == null) {
                    instance = new CertificateManager();
                }
            }
        }
        return instance;
    }

    /**
     * This method is only reached from verifyThenChangePassword. That caller passes the PIN it has
     * just verified as oldPin.
     */
    private void promptNewPassword(final Context context, final String certSN, final String oldPin,
                                   final OperationCallback callback) {
        //输入新的证书密码
        new MKPinDialog(context).show("设置证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                // The new PIN typed here is not applied yet. It goes to confirmChangePassword,
                // which asks for it a second time before anything reaches the store.
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    confirmChangePassword(context, certSN, oldPin, data, callback);
                } else {
                    // Any result other than RESULT_SUBMIT is treated as cancellation and ends the
                    // whole change flow with code 1.
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }
            }
        });
    }

    /**
     * Takes the second entry of the new PIN. changePin is called with the already verified old PIN
     * only when both entries match.
     */
    private void confirmChangePassword(final Context context, final String certSn, final String oldPin,
                                       final String pwd, final OperationCallback callback) {
        new MKPinDialog(context).show("确认证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    // The two entries are compared before any store call. A typo in the
                    // confirmation is therefore reported as 220 without calling changePin.
                    if (pwd.equals(data)) {
                        //修改证书密码
                        int iRet = KSCertificate.getInstance(context).changePin(getOwnerId(), oldPin, data);
                        if (iRet == 0) {
                            // On success the new PIN is returned as the callback data.
                            CallbackHelper.notifyResultWithData(callback, 0, "修改证书密码成功", data);
                        } else {
                            // An iRet of exactly 8397328 maps to code 210. An iRet strictly
                            // between 8397312 and 8397328 maps to 200 plus the remaining count, so
                            // codes run from 201 to 215. For example, 8397315 gives triesLeft = 3 and
                            // code 203. Any other failure maps to 230. The same mapping appears
                            // wherever verifyPin or changePin fails.
                            if (iRet == 8397328) {
                                CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                            } else if (iRet > 8397312 && iRet < 8397328) {
                                int triesLeft = iRet - 8397312;
                                CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                            } else {
                                String msg = DeviceUtil.formatError(iRet, "证书密码验证错误");
                                CallbackHelper.notifyResult(callback, 230, msg);
                            }
                        }
                    } else {
                        CallbackHelper.notifyResult(callback, 220, "两次密码不一致");
                    }
                } else {
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }

            }
        });
    }

    /**
     * Confirms a first PIN and calls resetPin with an empty old PIN. Unlike the change flow, a
     * store failure here is reported with the native iRet as the code, not through the 210, 201 to
     * 215 and 230 mapping.
     */
    private void confirmSetPassword(final Context context, final String certSn, final String pwd,
                                    final OperationCallback callback) {
        new MKPinDialog(context).show("确认证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    // A mismatch ends the flow with 220 and leaves the store untouched.
                    if (pwd.equals(data)) {
                        //首次修改证书密码
                        int iRet = KSCertificate.getInstance(context).resetPin(getOwnerId(), "", data);
                        if (iRet == 0) {
                            CallbackHelper.notifyResultWithData(callback, 0, "设置密码成功", data);
                        } else {
                            String msg = DeviceUtil.formatError(iRet, "设置密码失败");
                            CallbackHelper.notifyResult(callback, iRet, msg);
                        }
                    } else {
                        CallbackHelper.notifyResult(callback, 220, "两次密码不一致");
                    }
                } else {
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }


            }
        });
    }

    /**
     * Final step of first issuance when the direct fetch did not work. It asks the server through
     * AuthApi.applyCert for a certificate and imports the returned string with the PIN. The result
     * object is cast to String, so the SignCallback must deliver a String whenever iError is 0.
     */
    private void applyCertificate(final Context context, final String certId, final String tsmCN,
                                  final String pwd, final OperationCallback callback) {
        AuthApi.applyCert(context, tsmCN, certId, new AuthApi.SignCallback() {
            @Override
            public void onResult(int iError, String szMessage, Object result) {
                if (iError == 0) {
                    String cert = (String) result;
                    // The true flag matches the true passed to generateCsr and discardKeyPair on
                    // the first-issue path.
                    int iRet = KSCertificate.getInstance(context).importCert(getOwnerId(), pwd, cert, "", "", true);
                    if (iRet == 0) {
                        CallbackHelper.notifyResult(callback, 0, "证书申请成功");
                    } else {
                        String msg = DeviceUtil.formatError(iRet, "证书申请失败");
                        CallbackHelper.notifyResult(callback, iRet, msg);
                    }
                } else {
                    // For server error 1050 the pending local key pair is discarded before the
                    // error is reported. Other server errors leave it in place.
                    if (iError == 1050) {
                        KSCertificate.getInstance(context).discardKeyPair(getOwnerId(), true);
                    }
                    // Server errors are reported shifted by 1000000. For example, 1050 reaches the
                    // caller as 1001050.
                    CallbackHelper.notifyResult(callback, iError + 1000000, szMessage);
                }
            }
        });
    }

    /**
     * Renewal counterpart of applyCertificate. It requests a renewed certificate for the existing
     * serial number certSN through renewCert. It then imports the result with the false flag that
     * is used on every renewal step.
     */
    private void updateCertificate(final Context context, final String certSN, final String certId,
                                   final String tsmCN, final String pwd, final OperationCallback callback) {
        AuthApi.renewCert(context, certSN, tsmCN, certId, new AuthApi.SignCallback() {
            @Override
            public void onResult(int iError, String szMessage, Object result) {
                if (iError == 0) {
                    String cert = (String) result;
                    int iRet = KSCertificate.getInstance(context).importCert(getOwnerId(), pwd, cert, "", "", false);
                    if (iRet == 0) {
                        // The PIN goes back as data, as unlockKey gives it: the app hands it to
                        // getEncryptKey to trust the renewed certificate for push signing again.
                        CallbackHelper.notifyResultWithData(callback, 0, "证书更新成功", pwd);
                    } else {
                        String msg = DeviceUtil.formatError(iRet, "证书更新失败");
                        CallbackHelper.notifyResult(callback, iRet, msg);
                    }
                } else {
                    // Same 1050 handling as issuance, but discardKeyPair receives false, matching
                    // the renewal flag.
                    if (iError == 1050) {
                        KSCertificate.getInstance(context).discardKeyPair(getOwnerId(), false);
                    }
                    CallbackHelper.notifyResult(callback, iError + 1000000, szMessage);
                }
            }
        });
    }

    /**
     * Fallback used when the direct fetch in submitApplication fails or its import fails. It
     * registers the CSR's public key with the server and then continues to applyCertificate.
     * Fields 1, 2 and 3 of the CSR string from generateCsr supply the public key, tsmCN and
     * certId.
     */
    private void syncCertificateThenApply(final Context context, final String csr, final String pwd,
                                          final OperationCallback callback) {
        final String publicKey = DeviceUtil.getField(csr, 1);
        final String tsmCN = DeviceUtil.getField(csr, 2);
        final String certId = DeviceUtil.getField(csr, 3);

        // applyCertificate runs only after registration reports 0, because it is started from
        // inside this callback.
        AuthApi.registerPublicKey(publicKey, tsmCN, new AuthApi.AuthCallback() {
            @Override
            public void onResult(int iError, String szMessage) {
                if (iError == 0) {
                    applyCertificate(context, certId, tsmCN, pwd, callback);
                } else {
                    if (iError == 1050) {
                        KSCertificate.getInstance(getContext()).discardKeyPair(getOwnerId(), true);
                    }
                    CallbackHelper.notifyResult(callback, iError + 1000000, szMessage);
                }
            }
        });
    }

    /**
     * Takes the second entry of the PIN chosen in issueCert. A match starts key generation, and
     * that PIN then becomes the pwd passed to generateCsr and later to importCert.
     */
    private void confirmGenerateKeyPairDialog(final Context context, final MKUserInfo ui, final String pwd,
                                              final OperationCallback callback) {
        new MKPinDialog(context).show("确认证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    // A mismatch reports 220 before any key pair is generated.
                    if (pwd.equals(data)) {
                        generateKeyPair(context, ui, data, callback);
                    } else {
                        CallbackHelper.notifyResult(callback, 220, "两次密码不一致");
                    }
                } else {
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }
            }
        });
    }

    /**
     * Asks the server to set the certificate status to "3" and removes the local certificate only
     * once the server accepts.
     */
    private void revokeCertificate(final String certSn, final OperationCallback callback) {
        AuthApi.updateCertStatus(certSn, "3", new AuthApi.AuthCallback() {
            @Override
            public void onResult(int iError, String szMessage) {
                if (iError == 0) {
                    // Because the server call comes first, a server failure leaves the local
                    // certificate in place. Success is reported whatever deleteCert returns.
                    KSCertificate.getInstance(getContext()).deleteCert(getOwnerId());
                    CallbackHelper.notifyResult(callback, 0, "证书注销成功");
                } else {
                    CallbackHelper.notifyResult(callback, iError + 1000000, szMessage);
                }
            }
        });
    }

    /**
     * Renewal counterpart of syncCertificateThenApply, reached when submitRenewal cannot fetch or
     * import a certificate. It registers the new public key and then hands the old serial number
     * to updateCertificate.
     */
    private void syncThenUpdateCertificate(final Context context, final String certSN, final String csr,
                                           final String pwd, final OperationCallback callback) {
        String publicKey = DeviceUtil.getField(csr, 1);
        final String tsmcn = DeviceUtil.getField(csr, 2);
        final String certID = DeviceUtil.getField(csr, 3);

        AuthApi.registerPublicKey(publicKey, tsmcn, new AuthApi.AuthCallback() {
            @Override
            public void onResult(int iError, String szMessage) {
                if (iError == 0) {
                    updateCertificate(context, certSN, certID, tsmcn, pwd, callback);
                } else {
                    if (iError == 1050) {
                        KSCertificate.getInstance(context).discardKeyPair(getOwnerId(), false);
                    }
                    CallbackHelper.notifyResult(callback, iError + 1000000, szMessage);
                }
            }
        });
    }

    /**
     * Renewal demands the current PIN. It is verified first, and the same PIN is reused for the
     * new key pair and for importing the renewed certificate, so renewal never asks for a new PIN.
     */
    private void verifyPinThenGenerateKey(final Context context, final String certSN, final MKUserInfo ui,
                                          final OperationCallback callback) {
        //先校验证书密码
        new MKPinDialog(context).show("输入证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    int iRet = KSCertificate.getInstance(context).verifyPin(getOwnerId(), data);
                    if (iRet == 0) {
                        generateKeyPairAndSubmit(context, certSN, ui, data, callback);
                    } else {
                        // Same mapping as in confirmChangePassword. For example, 8397328 ends
                        // renewal with code 210 before any key pair is generated.
                        if (iRet == 8397328) {
                            CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                        } else if (iRet > 8397312 && iRet < 8397328) {
                            int triesLeft = iRet - 8397312;
                            CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                        } else {
                            String msg = DeviceUtil.formatError(iRet, "证书密码验证错误");
                            CallbackHelper.notifyResult(callback, 230, msg);
                        }
                    }
                } else {
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }
            }
        });
    }

    /**
     * Generates a new key pair and CSR with the renewal flag false. The CSR is written into a
     * 1024-byte buffer, with its length in nCsrLen[0]. Only that many bytes are decoded, using the
     * default charset, before the CSR moves on to submitRenewal.
     */
    private void generateKeyPairAndSubmit(final Context context, final String certSN, final MKUserInfo ui,
                                          final String pwd, final OperationCallback callback) {
        byte[] szCsr = new byte[1024];
        int[] nCsrLen = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).generateCsr(getOwnerId(), ui.getDn(), pwd, false, szCsr, nCsrLen);
        // A generation failure stops renewal here and reports the native iRet as the code.
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "生成密钥对错误");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String csr = new String(szCsr, 0, nCsrLen[0]);
            submitRenewal(context, certSN, csr, pwd, callback);
        }
    }

    /**
     * The context is looked up from the session on each call. Dialogs and store calls therefore
     * use whatever context the session holds at that moment.
     */
    public Context getContext() {
        return SdkSession.getInstance().getContext();
    }

    /**
     * Returns the signing key as string data after three checks in order: a certificate is stored,
     * it parses with a non-empty serial number, and pwd passes verifyPin. Failures report the
     * getCert code, 104, the PIN codes, or 10 when getSignKey itself fails.
     */
    public void fetchSignKey(final String pwd, final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        // The certificate is read into a 2048-byte buffer. lcert[0] receives its length, and only
        // that prefix is decoded.
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            // A null parse result, a null serial or an empty serial all lead to 104. The key is
            // only read for a certificate with a usable serial number.
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                //先校验证书密码
                int pinRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), pwd);
                if (pinRet == 0) {
                    //获取密钥
                    byte[] data = new byte[128];
                    int[] ldata = new int[2];
                    iRet = KSCertificate.getInstance(getContext()).getSignKey(getOwnerId(), pwd, data, ldata);
                    if (iRet != 0) {
                        String message = DeviceUtil.formatError(iRet, "获取密钥错误");
                        // A key-read failure is reported as code 10. The native code appears only
                        // inside the formatted message.
                        CallbackHelper.notifyResult(callback, 10, message);
                    } else {
                        String signKey = new String(data, 0, ldata[0]);
                        CallbackHelper.notifyResultWithData(callback, 0, "获取密钥成功", signKey);
                    }

                } else {
                    if (pinRet == 8397328) {
                        CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                    } else if (pinRet > 8397312 && pinRet < 8397328) {
                        int triesLeft = pinRet - 8397312;
                        CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                    } else {
                        String msg = DeviceUtil.formatError(pinRet, "证书密码验证错误");
                        CallbackHelper.notifyResult(callback, 230, msg);
                    }
                }
            }
        }
    }

    /**
     * Same checks and PIN mapping as fetchSignKey, but it reads the encryption key through
     * getEncryptKey and returns that as data.
     */
    public void fetchEncryptKey(final String pwd, final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                //先校验证书密码
                int pinRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), pwd);
                if (pinRet == 0) {
                    //获取密钥
                    byte[] data = new byte[128];
                    int[] ldata = new int[2];
                    iRet = KSCertificate.getInstance(getContext()).getEncryptKey(getOwnerId(), pwd, data, ldata);
                    if (iRet != 0) {
                        String message = DeviceUtil.formatError(iRet, "获取密钥错误");
                        // Unlike fetchSignKey and fetchKeyId, this returns the native iRet as
                        // the callback code.
                        CallbackHelper.notifyResult(callback, iRet, message);
                    } else {
                        String encryptKey = new String(data, 0, ldata[0]);
                        CallbackHelper.notifyResultWithData(callback, 0, "获取密钥成功", encryptKey);
                    }

                } else {
                    if (pinRet == 8397328) {
                        CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                    } else if (pinRet > 8397312 && pinRet < 8397328) {
                        int triesLeft = pinRet - 8397312;
                        // The code is 200 plus triesLeft, the same as elsewhere. For example,
                        // 8397326 gives triesLeft 14 and code 214.
                        CallbackHelper.notifyResult(callback, triesLeft + 200, "证书密码验证错误，剩余输入" + triesLeft + "次");
                    } else {
                        String msg = DeviceUtil.formatError(pinRet, "证书密码验证错误");
                        CallbackHelper.notifyResult(callback, 230, msg);
                    }
                }
            }
        }
    }

    /**
     * Same sequence as fetchSignKey, returning the getKeyId output as data. A failure there is
     * also reported as 10.
     */
    public void fetchKeyId(final String pwd, final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                //先校验证书密码
                int pinRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), pwd);
                if (pinRet == 0) {
                    //获取密钥
                    byte[] data = new byte[128];
                    int[] ldata = new int[2];
                    iRet = KSCertificate.getInstance(getContext()).getKeyId(getOwnerId(), pwd, data, ldata);
                    if (iRet != 0) {
                        String message = DeviceUtil.formatError(iRet, "获取密钥错误");
                        CallbackHelper.notifyResult(callback, 10, message);
                    } else {
                        String keyId = new String(data, 0, ldata[0]);
                        CallbackHelper.notifyResultWithData(callback, 0, "获取密钥成功", keyId);
                    }

                } else {
                    if (pinRet == 8397328) {
                        CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                    } else if (pinRet > 8397312 && pinRet < 8397328) {
                        int triesLeft = pinRet - 8397312;
                        CallbackHelper.notifyResult(callback, triesLeft + 200, "证书密码验证错误，剩余输入" + triesLeft + "次");
                    } else {
                        String msg = DeviceUtil.formatError(pinRet, "证书密码验证错误");
                        CallbackHelper.notifyResult(callback, 230, msg);
                    }
                }
            }
        }
    }

    /**
     * Interactive PIN change. After the stored certificate is checked, a dialog asks for the
     * current PIN. Only a verified PIN leads on to promptNewPassword and then
     * confirmChangePassword, so the user sees up to three dialogs, and cancelling any of them
     * reports 1.
     */
    public void verifyThenChangePassword(final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                new MKPinDialog(getContext()).show("验证证书密码", new MKPinView.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, String data) {
                        if (resultCode == MKPinView.RESULT_SUBMIT) {
                            // This inner iRet shadows the outer getCert result and holds the
                            // verifyPin code.
                            int iRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), data);
                            if (iRet == 0) {
                                // The verified PIN travels on as oldPin, so changePin can run
                                // later without asking for it again.
                                promptNewPassword(getContext(), ci.getCertSn(), data, callback);
                            } else {
                                if (iRet == 8397328) {
                                    CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                                } else if (iRet > 8397312 && iRet < 8397328) {
                                    int triesLeft = iRet - 8397312;
                                    CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                                } else {
                                    String msg = DeviceUtil.formatError(iRet, "证书密码验证错误");
                                    CallbackHelper.notifyResult(callback, 230, msg);
                                }

                            }

                        } else {
                            CallbackHelper.notifyResult(callback, 1, "取消操作");
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets a PIN on an existing certificate without asking for an old one. After the certificate
     * check, one dialog takes the new PIN, and confirmSetPassword asks for it again and calls
     * resetPin.
     */
    public void promptSetPassword(final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                //首次修改证书密码
                new MKPinDialog(getContext()).show("设置证书密码", new MKPinView.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, String data) {
                        if (resultCode == MKPinView.RESULT_SUBMIT) {
                            // The serial number is passed along from the parsed certificate, which
                            // is why ci is final.
                            confirmSetPassword(getContext(), ci.getCertSn(), data, callback);
                        } else {
                            CallbackHelper.notifyResult(callback, 1, "取消操作");
                        }
                    }
                });
            }
        }

    }

    /**
     * Dialog-based PIN check that hands the verified PIN back as data on success. A wrong PIN
     * reports 210, 201 to 215 or 230, following the shared mapping.
     */
    public void verifyCertPassword(final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                new MKPinDialog(getContext()).show("输入证书密码", new MKPinView.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, String data) {
                        if (resultCode == MKPinView.RESULT_SUBMIT) {
                            //验证原密码
                            int iRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), data);
                            if (iRet == 0) {
                                //返回密码正确，并返回证书密码
                                CallbackHelper.notifyResultWithData(callback, 0, "证书密码正确", data);

                            } else {
                                if (iRet == 8397328) {
                                    CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                                } else if (iRet > 8397312 && iRet < 8397328) {
                                    int triesLeft = iRet - 8397312;
                                    CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                                } else {
                                    String msg = DeviceUtil.formatError(iRet, "证书密码验证错误");
                                    CallbackHelper.notifyResult(callback, 230, msg);
                                }
                            }
                        } else {
                            CallbackHelper.notifyResult(callback, 1, "取消操作");
                        }
                    }
                });
            }
        }
    }

    /**
     * Non-interactive version of verifyCertPassword. secret is checked directly with verifyPin and
     * echoed back as data only when it matches.
     */
    public void checkPassword(final String secret, final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                //验证原密码
                int pinRet = KSCertificate.getInstance(getContext()).verifyPin(getOwnerId(), secret);
                if (pinRet == 0) {
                    //返回密码正确，并返回证书密码
                    CallbackHelper.notifyResultWithData(callback, 0, "证书密码正确", secret);
                } else {
                    if (pinRet == 8397328) {
                        CallbackHelper.notifyResult(callback, 210, "证书密码锁死");
                    } else if (pinRet > 8397312 && pinRet < 8397328) {
                        int triesLeft = pinRet - 8397312;
                        CallbackHelper.notifyResult(callback, 200 + triesLeft, "证书密码验证错误，剩余输入" + triesLeft + "次");
                    } else {
                        String msg = DeviceUtil.formatError(pinRet, "证书密码验证错误");
                        CallbackHelper.notifyResult(callback, 230, msg);
                    }
                }
            }
        }
    }

    /**
     * Entry point for first issuance, and unlike renewal it reads no stored certificate first. The
     * flow is: choose a PIN here, confirm it in confirmGenerateKeyPairDialog, generate the key and
     * CSR, then submitApplication, which falls back to public-key registration and
     * applyCertificate.
     */
    public void issueCert(final MKUserInfo ui, final OperationCallback callback) {
        // The context is captured once so that the dialogs and calls that receive it in this chain
        // share the same instance.
        final Context context = getContext();
        new MKPinDialog(context).show("设置证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == MKPinView.RESULT_SUBMIT) {
                    confirmGenerateKeyPairDialog(context, ui, data, callback);
                } else {
                    CallbackHelper.notifyResult(callback, 1, "取消操作");
                }
            }
        });
    }

    /**
     * Reached from confirmGenerateKeyPairDialog. It creates a key pair and CSR for ui's DN with
     * the first-issue flag true, then hands the CSR string to submitApplication.
     */
    public void generateKeyPair(final Context context, final MKUserInfo ui, final String pwd,
                                final OperationCallback callback) {
        byte[] szCsr = new byte[1024];
        int[] nCsrLen = new int[2];
        int iRet = KSCertificate.getInstance(context).generateCsr(getOwnerId(), ui.getDn(), pwd, true, szCsr, nCsrLen);

        // A generation failure ends issuance with the native iRet as the code, and no server call
        // is made.
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "生成密钥对错误");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String csr = new String(szCsr, 0, nCsrLen[0]);
            submitApplication(context, ui, pwd, csr, callback);
        }
    }

    /**
     * Tries fetchCert with CSR field 2 first and imports the result if the server returns a
     * certificate. Any fetch error or import failure falls through to syncCertificateThenApply, so
     * neither error is reported from here. The caller sees only the fallback's outcome.
     */
    public void submitApplication(final Context context, final MKUserInfo ui, final String pwd, final String csr,
                                  final OperationCallback callback) {
        AuthApi.fetchCert(DeviceUtil.getField(csr, 2), new AuthApi.SignCallback() {
            @Override
            public void onResult(int iError, String szMessage, Object result) {
                if (iError == 0) {
                    String cert = (String) result;
                    int iRet = KSCertificate.getInstance(context).importCert(getOwnerId(), pwd, cert, "", "", true);
                    if (iRet == 0) {
                        // iRet is 0 in this branch, so success is reported as code 0.
                        CallbackHelper.notifyResult(callback, iRet, "证书申请成功");
                    } else {
                        syncCertificateThenApply(context, csr, pwd, callback);
                    }
                } else {
                    syncCertificateThenApply(context, csr, pwd, callback);
                }
            }
        });
    }

    /**
     * Removes only the local certificate, with no server call. Revocation through
     * revokeCurrentCertificate asks the server first. A false result from deleteCert is reported
     * as 104.
     */
    public void deleteCertificate(final OperationCallback callback) {
        boolean isSuccess = KSCertificate.getInstance(getContext()).deleteCert(getOwnerId());
        if (isSuccess) {
            CallbackHelper.notifyResult(callback, 0, "证书删除成功");
        } else {
            CallbackHelper.notifyResult(callback, 104, "证书删除失败");
        }

    }

    /**
     * Builds a JSON string with the certificate, serial number, issuer, subject and validity
     * dates. Any exception inside the try, including a JSONException from put, is reported as code
     * 12 with its localized message.
     */
    public void getCertificateJson(final OperationCallback callback) {
        try {
            byte[] szCert = new byte[2048];
            int[] nCertLen = new int[2];
            int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, szCert, nCertLen);
            if (iRet != 0) {
                String message = DeviceUtil.formatError(iRet, "证书获取失败");
                CallbackHelper.notifyResult(callback, iRet, message);
            } else {
                String cert = new String(szCert, 0, nCertLen[0]);
                KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(cert);
                if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                    CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
                } else {
                    JSONObject jo = new JSONObject();
                    jo.put("cert", ci.getCert());
                    jo.put("certSn", ci.getCertSn());
                    jo.put("certIssuer", ci.getCertIssuer());
                    jo.put("certSubject", ci.getCertSubject());
                    jo.put("startDate", ci.getStartDate());
                    jo.put("endDate", ci.getEndDate());
                    CallbackHelper.notifyResultWithData(callback, 0, "证书信息获取成功", jo.toString());
                }
            }
        } catch (Exception e) {
            CallbackHelper.notifyResult(callback, 12, e.getLocalizedMessage());
        }
    }

    /**
     * Looks up the stored certificate's serial number and passes it to revokeCertificate. No PIN
     * is asked for on this path.
     */
    public void revokeCurrentCertificate(final OperationCallback callback) {
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] lcert = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, lcert);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "证书获取失败");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, lcert[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                revokeCertificate(ci.getCertSn(), callback);
            }
        }
    }

    /**
     * Entry point for renewal. The chain runs verifyPinThenGenerateKey, then
     * generateKeyPairAndSubmit, then submitRenewal, with a fallback to syncThenUpdateCertificate
     * and updateCertificate. A missing certificate is reported with its own message text, but with
     * the same native code as other readers.
     */
    public void renewCertificate(final MKUserInfo ui, final OperationCallback callback) {
        final Context context = getContext();
        //获取证书各种信息
        byte[] cert = new byte[2048];
        int[] clen = new int[2];
        int iRet = KSCertificate.getInstance(getContext()).getCert(getOwnerId(), 1, cert, clen);
        if (iRet != 0) {
            String message = DeviceUtil.formatError(iRet, "未找到证书");
            CallbackHelper.notifyResult(callback, iRet, message);
        } else {
            String sCert = new String(cert, 0, clen[0]);
            final KSCertInfo ci = KSCertificate.getInstance(getContext()).parseCert(sCert);
            if (ci == null || ci.getCertSn() == null || ci.getCertSn().isEmpty()) {
                CallbackHelper.notifyResult(callback, 104, "获取证书信息失败");
            } else {
                // The current serial number is carried through the whole chain because renewCert
                // needs it if the direct fetch fails.
                verifyPinThenGenerateKey(context, ci.getCertSn(), ui, callback);
            }
        }
    }

    /**
     * Renewal counterpart of submitApplication. It tries fetchCert and importCert with the false
     * flag, and on any failure falls back to registering the new public key and renewing certSN.
     * On success the PIN is returned as data, matching updateCertificate.
     */
    public void submitRenewal(final Context context, final String certSN, final String csr, final String pwd,
                              final OperationCallback callback) {
        AuthApi.fetchCert(DeviceUtil.getField(csr, 2), new AuthApi.SignCallback() {
            @Override
            public void onResult(int iError, String szMessage, Object result) {
                if (iError == 0) {
                    String cert = (String) result;
                    int iRet = KSCertificate.getInstance(context).importCert(getOwnerId(), pwd, cert, "", "", false);
                    if (iRet == 0) {
                        CallbackHelper.notifyResultWithData(callback, iRet, "证书更新成功", pwd);
                    } else {
                        // Both an import failure and a fetch error lead to the same fallback, so
                        // the caller receives only the fallback's code.
                        syncThenUpdateCertificate(context, certSN, csr, pwd, callback);
                    }
                } else {
                    syncThenUpdateCertificate(context, certSN, csr, pwd, callback);
                }
            }
        });
    }
}
