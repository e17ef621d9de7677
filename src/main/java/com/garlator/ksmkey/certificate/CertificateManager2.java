/*
 * Produces a certificate signature for caller data by combining the local KSCertificate store with
 * a server step through AuthApi, and also checks signatures locally. Every KSCertificate call is
 * keyed by getUserKey, so SdkSession must already hold the user info. verifyPinThenSign loads and
 * parses the certificate and checks the PIN, then hands off to sign. sign gathers a token, key id,
 * session handle and S1, and the server returns S2 for the final signature. Results reach the
 * caller through CallbackHelper.
 */
package com.garlator.ksmkey.certificate;

import android.content.Context;

import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksmkey.session.SdkSession;
import com.garlator.ksmkey.util.AuthApi;
import com.garlator.ksmkey.util.CallbackHelper;
import com.garlator.ksmkey.util.DeviceUtil;

/**
 * 证书管理类2，处理证书相关操作
 */
public class CertificateManager2 {

    private static volatile CertificateManager2 instance;
    
    /**
     * The unlocked first check returns quickly once the instance is set; the second check under
     * the class lock stops two threads that both saw null from each building an instance.
     */
    public static CertificateManager2 getInstance() {
        if (instance == null) {
            synchronized (CertificateManager2.class) {
                if (instance == null) {
                    instance = new CertificateManager2();
                }
            }
        }
        return instance;
    }

    /**
     * 获取用户标识：用户身份证号与应用密钥拼接
     */
    private String getUserKey(){
        // getUserInfo returns null until SdkSession.setUserInfo is called, so this must only run
        // after user info is injected; an unset app secret adds nothing to the id number.
        return SdkSession.getInstance().getUserInfo().getIdNo() + SdkSession.getInstance().getAppSecret();
    }

    public Context getContext(){
        return SdkSession.getInstance().getContext();
    }
    
    /**
     * 验证证书密码，验证通过后进行签名
     */
    public void verifyPinThenSign(String data, String certPwd, OperationCallback cb) {
        int ret;
        // Fixed 2048-byte output buffer for the certificate; the call reports the byte count in
        // certLen[0], and only that index is read.
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[2];
        
        // 根据用户标识获取证书
        ret = KSCertificate.getInstance(getContext()).getCert(getUserKey(), 1,certBuf, certLen);
        if (ret != 0) {
            String des = DeviceUtil.formatError(ret, "证书获取失败");
            CallbackHelper.notifyResult(cb, ret, des);
            return;
        }
        String cert = new String(certBuf, 0, certLen[0]);
        KSCertInfo certInfo = KSCertificate.getInstance(getContext()).parseCert(cert);
        // A certificate serial number is required because sign forwards it to the server; a null
        // or empty one ends the flow with code 104.
        if (certInfo == null || certInfo.getCertSn() == null || certInfo.getCertSn().isEmpty()) {
            CallbackHelper.notifyResult(cb, 104, "获取证书信息失败");
            return;
        }
        
        // 验证证书密码
        ret = KSCertificate.getInstance(getContext()).verifyPin(getUserKey(), certPwd);
        if (ret == 0) {
            // 密码验证成功，使用传入的密码进行签名
            sign(certInfo.getCertSn(), data, certPwd, cb);
        } else if (ret == 8397328) {
            // The lock result gets code 210, which lies outside the 201 to 215 band used for
            // remaining attempts.
            CallbackHelper.notifyResult(cb, 210, "证书密码锁死");
        } else if (ret > 8397312 && ret < 8397328) {
            // 超出基准值的部分为剩余可输入次数
            ret -= 8397312;
            CallbackHelper.notifyResult(cb, 200 + ret, "证书密码验证错误，剩余输入" + ret + "次");
        } else {
            String des = DeviceUtil.formatError(ret, "证书密码验证错误");
            // Every other failure is reported as 230. The native code only feeds formatError.
            CallbackHelper.notifyResult(cb, 230, des);
        }
    }
    
    /**
     * 证书签名
     */
    private void sign(String certSN, String data, String certPwd, OperationCallback cb) {
        int ret;
        try {
            byte[] tokenBuf = new byte[64];
            int[] tokenLen = new int[2];

            // 预处理，获取Token
            ret = KSCertificate.getInstance(getContext()).prepareSign(getUserKey(), certPwd, data, tokenBuf, tokenLen);
            if (ret != 0) {
                String des = DeviceUtil.formatError(ret, "预处理失败");
                CallbackHelper.notifyResult(cb, ret, des);
                return;
            }
            String token = new String(tokenBuf, 0, tokenLen[0]);

            byte[] keyIdBuf = new byte[128];
            int[] keyIdLen = new int[2];
            ret = KSCertificate.getInstance(getContext()).getKeyId(getUserKey(), certPwd, keyIdBuf, keyIdLen);
            if (ret != 0) {
                String err = DeviceUtil.formatError(ret, "证书KEYID失败");
                CallbackHelper.notifyResult(cb, ret, err);
                return;
            }
            String keyId = new String(keyIdBuf, 0, keyIdLen[0]);
            
            // 初始化签名
            long[] handle = new long[2];
            // handle[0] links initSign, generateS1 and generateSignature to one signing session,
            // and the callback below reads it from this captured array.
            ret = KSCertificate.getInstance(getContext()).initSign(getUserKey(), certPwd, handle);
            if (ret != 0) {
                String des = DeviceUtil.formatError(ret, "签名初始化失败");
                CallbackHelper.notifyResult(cb, ret, des);
                return;
            }
            
            // 调用签名初始化S1，获取S1
            byte[] s1Buf = new byte[128];
            int[] s1Len = new int[2];
            ret = KSCertificate.getInstance(getContext()).generateS1(getUserKey(), handle[0], certPwd, s1Buf, s1Len);
            if (ret != 0) {
                String err = DeviceUtil.formatError(ret, "签名S1失败");
                CallbackHelper.notifyResult(cb, ret, err);
                return;
            }
            String s1 = new String(s1Buf, 0, s1Len[0]);
            
        // 发起服务端预处理，传入S1和证书序列、KEYID等信息
        AuthApi.requestSign(certSN, keyId, token, s1, new AuthApi.SignCallback() {
            // Called with the server's reply; on code 0 the s2 object is cast to String and used
            // with the same handle and PIN to finish the signature.
            @Override
            public void onResult(int code, String msg, Object s2) {
                if (code == 0) {
                    byte[] signBuf = new byte[128];
                    int[] signLen = new int[2];
                    
                    // 服务端处理正常，使用返回的S2生成签名值
                    int signRet = KSCertificate.getInstance(getContext()).generateSignature(getUserKey(), handle[0], certPwd, (String) s2, signBuf, signLen);
                    if (signRet == 0) {
                        // 返回签名值
                        String result = new String(signBuf, 0, signLen[0]);
                        CallbackHelper.notifyResultWithData(cb, signRet, "签名成功", result);
                        return;
                    }
                    String err = DeviceUtil.formatError(signRet, "签名失败");
                    CallbackHelper.notifyResult(cb, signRet, err);
                } else {
                    CallbackHelper.notifyResult(cb, code, msg);
                }
            }
        });
        } catch (Exception e) {
            // Exceptions raised while sign runs are reported as code 12 with the exception's
            // localized message.
            CallbackHelper.notifyResult(cb, 12, e.getLocalizedMessage());
        }
    }
    
    /**
     * 本地验证签名数据
     * @param signData 签名值
     * @param cb 回调
     */
    public void verifySignature(String source, String signData, OperationCallback cb ) {
        int ret;
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[2];
        
        // 根据用户标识获取证书
        ret = KSCertificate.getInstance(getContext()).getCert(getUserKey(), 1,certBuf, certLen);
        if (ret != 0) {
            String des = DeviceUtil.formatError(ret, "证书获取失败");
            CallbackHelper.notifyResult(cb, ret, des);
            return;
        }
        String cert = new String(certBuf, 0, certLen[0]);
        
        // 验证签名
        ret = KSCertificate.getInstance(getContext()).verifySignature(getUserKey(), cert, source, signData);
        if (0 == ret) {
            CallbackHelper.notifyResult(cb, 0, "签名验证成功");
        } else {
            String des = DeviceUtil.formatError(ret, "签名验证失败");
            CallbackHelper.notifyResult(cb, ret, des);
        }
    }
}
