/*
 * Wraps the native KSSecurity calls as certificate operations keyed by a caller's uniqueId. Each
 * method builds a store path from the app's files directory, the uniqueId and the algorithm
 * version. It then opens a handle with KSSecurity.initialize, logs in with a PIN where the
 * operation needs one, runs one operation, copies the native error code into mLastErrCode and
 * releases the handle before returning. The one shared instance comes from getInstance, which also
 * sets the static algorithm version that every later call reads. After a call returns null, false
 * or a nonzero code, callers read the reason through getLastErrorCode.
 */
package com.garlator.certificate;

import android.content.Context;

import com.garlator.a.a_2;
import com.garlator.a.b_2;
import com.garlator.security.KSSecurity;

import java.text.ParseException;

public class KSCertificate {

    /**
     * PIN role passed as the last argument of KSSecurity.login, setPin and modifyPin; unlockPin
     * logs in with SO_PIN before it can reset the USER_PIN.
     */
    public static final int SO_PIN = 0;  // so
    public static final int USER_PIN = 1;// user

    /**
     * Version "1" adds no suffix to the store path, while any other version is appended after the
     * underscore; makeP10 and verifySignature also parse the version with Integer.valueOf, so it
     * must be numeric.
     */
    public static final String ALG_VERSION_1 = "1";
    public static final String ALG_VERSION_2 = "2";

    public static final int ALGID_RSA2048 = 1;
    public static final int ALGID_SM2 = 2;

    //certificate info
    public static final int X509_CERT_VERSION = 1;              //证书版本
    /**
     * Item ids passed to KSSecurity.getCertItem; getCertInfo reads only the serial number, the
     * issuer and subject common names, and the two validity dates.
     */
    public static final int X509_CERT_SN = 2;                   //证书序列号
    public static final int X509_CERT_SIGNALG = 3;              //证书加密方式，sha256WithRSAEncryption等
    public static final int X509_CERT_ISSUER_C = 4;             //颁发者国家
    public static final int X509_CERT_ISSUER_O = 5;             //颁发者组织
    public static final int X509_CERT_ISSUER_OU = 6;            //颁发者部门
    public static final int X509_CERT_ISSUER_S = 7;             //颁发者州或省
    public static final int X509_CERT_ISSUER_CN = 8;            //颁发者通常名
    public static final int X509_CERT_ISSUER_L = 9;             //颁发者城市
    public static final int X509_CERT_ISSUER_E = 10;            //颁发者邮箱
    public static final int X509_CERT_NOTBEFORE = 11;           //证书有限期起始日期
    public static final int X509_CERT_NOTAFTER = 12;            //证书有效期终止日期
    public static final int X509_CERT_SUBJECT_C = 13;           //证书拥有者国家
    public static final int X509_CERT_SUBJECT_O = 14;           //证书拥有者组织
    public static final int X509_CERT_SUBJECT_OU = 15;          //证书拥有者部门
    public static final int X509_CERT_SUBJECT_S = 16;           //证书拥有者州或省
    public static final int X509_CERT_SUBJECT_CN = 17;          //证书拥有者通常名
    public static final int X509_CERT_SUBJECT_L = 18;           //证书拥有者城市
    public static final int X509_CERT_SUBJECT_E = 19;           //证书拥有者邮箱
    public static final int X509_CERT_ISSUER_DN = 20;           //证书颁发者
    public static final int X509_CERT_SUBJECT_DN = 21;          //证书拥有者
    public static final int X509_CERT_DER_PUBKEY = 22;          //证书der格式的公钥


    /**
     * Holds the outcome of the most recent call on this instance and is overwritten by the next
     * one, so it must be read right after the call it belongs to.
     */
    private int mLastErrCode;
    /**
     * Container name inside a store, used by every operation that works on a certificate, key or
     * PIN.
     */
    private static final String DEFAULT_CONT = "cont1";
    /**
     * Leading and trailing slashes let it join getAbsolutePath on one side and the uniqueId on the
     * other.
     */
    private static final String DEFAULT_PATH = "/garlator.cert/";
    private String mRootPath;
    /**
     * Static, so the version set by the latest getInstance call applies to every caller; until
     * getInstance has run it is null and the equals call at the top of each method throws.
     */
    private static String mAlgVersion;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static KSCertificate certificate;

    /**
     * The Context is used only when the instance is first created, and later calls return that
     * same object. The algorithm version is reset on every call, and null or empty falls back to
     * ALG_VERSION_1.
     */
    public static KSCertificate getInstance(Context ctx, String algVersion) {
        if(certificate == null) {
            synchronized(KSCertificate.class) {
                if(certificate == null) {
                    certificate = new KSCertificate(ctx);
                }
            }
        }

        if (algVersion == null || algVersion.length() == 0 ){
            mAlgVersion = ALG_VERSION_1;
        } else {
            mAlgVersion = algVersion;
        }

        return certificate;
    }


    /**
     * The store root is fixed here from the Context's files directory, so each store path is built
     * under it.
     */
    public KSCertificate(Context ctx) {
        mRootPath = ctx.getFilesDir().getAbsolutePath() + DEFAULT_PATH;
        mLastErrCode = 0;
    }

    public String getCert(String uniqueId) {
        // Store path is root + uniqueId + "_" + suffix, and version 1 adds no suffix. For uniqueId
        // "abc", version 1 gives ".../garlator.cert/abc_" and version 2 gives
        // ".../garlator.cert/abc_2".
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);
        // The error code is read before release because it is queried through the same handle.
        String cert = KSSecurity.getCert(cont, DEFAULT_CONT);
        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.release(cont);
        return cert;
    }

    /**
     * Returns null when the store holds no certificate or an empty one. Otherwise it fills the
     * certificate text, serial, issuer CN, subject CN and the two validity dates, passing the
     * dates through convertTime.
     */
    public KSCertInfo getCertInfo(String uniqueId) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        KSCertInfo ksCertInfo = null;
        String cert = KSSecurity.getCert(cont, DEFAULT_CONT);
        if (cert == null || "".equals(cert)) {

        } else {
            ksCertInfo = new KSCertInfo();
            ksCertInfo.setCert(cert);
            ksCertInfo.setCertSn(  KSSecurity.getCertItem(cont, cert, X509_CERT_SN));
            ksCertInfo.setCertIssuer( KSSecurity.getCertItem(cont, cert, X509_CERT_ISSUER_CN));
            ksCertInfo.setCertSubject( KSSecurity.getCertItem(cont, cert, X509_CERT_SUBJECT_CN));


            String starttime = KSSecurity.getCertItem(cont, cert, X509_CERT_NOTBEFORE);
            ksCertInfo.setStartDate(convertTime(starttime));

            String endtime = KSSecurity.getCertItem(cont, cert, X509_CERT_NOTAFTER);
            ksCertInfo.setEndDate(convertTime(endtime));
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.release(cont);
        return ksCertInfo;
    }

    /**
     * Returns the raw result of KSSecurity.login. It logs out and releases whether the login
     * succeeded or not, so it changes no login state.
     */
    public int verifyPin(String uniqueId, String userPin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, userPin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(cont);

        KSSecurity.logout(cont);
        KSSecurity.release(cont);
        return ret;
    }

    public int modifyPin(String uniqueId, String oldPin, String newPin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        // Runs without a prior login; the old PIN is handed to KSSecurity.modifyPin itself.
        int result = KSSecurity.modifyPin(cont, DEFAULT_CONT, oldPin, newPin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(cont);

        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return result;
    }

    public int unlockPin(String uniqueId, String newPin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        //先用SoPin登录，然后调用setPin重置UserPin
        int ret = KSSecurity.login(cont, "000000", SO_PIN);
        // On a failed SO login there is no session, so only release is called.
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return ret;
        }
        // With the SO session open, the user PIN is replaced without the old one.
        ret = KSSecurity.setPin(cont, DEFAULT_CONT, newPin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(cont);

        KSSecurity.logout(cont);
        KSSecurity.release(cont);
        return ret;
    }

    /**
     * Returns the request text, or null if setting the PIN, logging in or building the request
     * fails; each failure path records the native error code first.
     */
    public String makeP10(String uniqueId, String dn, String oldPin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        String allPath = mRootPath + uniqueId + "_" + unique;
        // Runs on the store path before the handle is opened, and its result is not checked.
        b_2.a(allPath);
        long cont = KSSecurity.initialize(allPath, 2);
        // The given PIN is set as the user PIN first, and the login that follows must use that
        // same value.
        int ret = KSSecurity.setPin(cont, DEFAULT_CONT, oldPin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        ret = KSSecurity.login(cont, oldPin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        // The version string becomes the integer algorithm argument; version "2" passes 2.
        String p10 = KSSecurity.makeP10(cont, DEFAULT_CONT, dn, Integer.valueOf(mAlgVersion));

        if ( p10 == null || "".equals(p10) ) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.logout(cont);
            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return p10;
    }

    /**
     * The handle is opened, the user logs in, the certificate is written into the default
     * container, then the user logs out and the handle is released. Returns false and records the
     * error code if login or the write fails.
     */
    public boolean saveCert(String uniqueId, String cert, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return false;
        }

        boolean result = KSSecurity.saveCert(cont, DEFAULT_CONT, cert);
        // On a failed write it releases without logging out.
        if (!result) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return false;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return true;
    }

    /**
     * The certificate is written into the store at the old id before any path handling. If a later
     * b_2 step fails, the new certificate stays under the old id and mLastErrCode is -10, a value
     * set here rather than read from KSSecurity.
     */
    public boolean saveUpdateCert(String newUniqueId, String oldUniqueId, String cert, String pin) {
        //先换证好成功后 ,再重新命名
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        String oldAllPath = mRootPath + oldUniqueId + "_" + unique;
        long cont = KSSecurity.initialize(oldAllPath, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return false;
        }

        boolean result = KSSecurity.saveCert(cont, DEFAULT_CONT, cert);
        if (!result) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return false;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        //换证书成功，重命名
        String newAllPath = mRootPath + newUniqueId + "_" + unique;
        // Both b_2 steps must return true before the old path is passed on; the final call on
        // oldAllPath has its result ignored, and true is returned regardless.
        if (!b_2.a(newAllPath)) {
            mLastErrCode = -10;
            return false;
        }

        if (!b_2.a(oldAllPath, newAllPath)) {
            mLastErrCode = -10;
            return false;
        }

        //删除原本的路径
        b_2.a(oldAllPath);
        return true;
    }

    /**
     * Opens no KSSecurity handle and leaves mLastErrCode unchanged, so getLastErrorCode still
     * reports the previous call.
     */
    public boolean deleteCert(String uniqueId) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        String allPath = mRootPath + uniqueId + "_" + unique;
        return b_2.a(allPath);
    }

    /**
     * Follows the login, operate, logout pattern; returns null if login fails or the native call
     * returns null or an empty string.
     */
    public String hashForSign(String uniqueId, String origin, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String hashValue = KSSecurity.hashForSign(cont, DEFAULT_CONT, origin);
        if (hashValue == null || "".equals(hashValue)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return hashValue;
    }

    /**
     * Same login-guarded pattern as hashForSign, returning the key id from the default container
     * or null.
     */
    public String getKeyId(String uniqueId, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String keyid = KSSecurity.getKeyId(cont, DEFAULT_CONT);
        if (keyid == null || "".equals(keyid)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return keyid;
    }

    /**
     * Same login-guarded pattern, returning the key string from the default container or null.
     */
    public String getKey(String uniqueId, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String key = KSSecurity.getKey(cont, DEFAULT_CONT);
        if (key == null || "".equals(key)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return key;
    }

    /**
     * Needs no PIN and does not update mLastErrCode.
     */
    public String getLocalPin(String uniqueId) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        String localPin = KSSecurity.getLocalPin(cont);

        KSSecurity.release(cont);
        return localPin;
    }

    /**
     * Returns -1L when login fails, so callers must check for it before using the result as a
     * handle. The handle is returned after the store handle has been released.
     */
    public long sm2PartSignInit(String uniqueId, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return -1L;
        }

        long signHandle = KSSecurity.sm2PartSignInit(cont,DEFAULT_CONT);
        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return signHandle;
    }

    /**
     * Opens the store again and logs in again, then passes the caller's handle to the native call.
     * A null or empty result returns null after logout and release.
     */
    public String sm2PartSignS1(String uniqueId, long handle, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String s1Value = KSSecurity.sm2PartSignS1(cont, handle);
        if (s1Value == null || "".equals(s1Value)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.logout(cont);
            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return s1Value;
    }

    /**
     * Each step needs the PIN again because the store handle is opened and released inside every
     * call. p1Value goes to the native call with the handle.
     */
    public String sm2PartSignS3(String uniqueId, long signHandle, String p1Value, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String s3Value = KSSecurity.sm2PartSignS3(cont, signHandle, p1Value);
        if (s3Value == null || "".equals(s3Value)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return s3Value;
    }

    /**
     * Login-guarded like the others; returns the native result from the default container, or null
     * if it is null or empty.
     */
    public String sm2PartSignKey3Ex(String uniqueId, String pCoef, String pubExP, String pin) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);
        int ret = KSSecurity.login(cont, pin, USER_PIN);
        if (ret != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        String s4Value = KSSecurity.sm2PartSignKey3Ex(cont, DEFAULT_CONT, pCoef, pubExP);
        if (s4Value == null || "".equals(s4Value)) {
            mLastErrCode = KSSecurity.getLastErrorCode(cont);

            KSSecurity.release(cont);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(cont);
        KSSecurity.logout(cont);
        KSSecurity.release(cont);

        return s4Value;
    }

    /**
     * Checks a signature against the caller's public key without any login. The numeric version is
     * passed as the algorithm argument.
     */
    public boolean verifySignature(String uniqueId, String origin, String pubKey, String sign) {
        String unique = mAlgVersion.equals(ALG_VERSION_1) ? "" : mAlgVersion;
        long cont = KSSecurity.initialize(mRootPath + uniqueId + "_" + unique, 2);

        boolean result = KSSecurity.verify(cont, origin, sign, pubKey, Integer.valueOf(mAlgVersion));
        mLastErrCode = KSSecurity.getLastErrorCode(cont);

        KSSecurity.release(cont);

        return result;
    }

    /**
     * Reports only what the last call on this instance stored.
     */
    public int getLastErrorCode() {
        return mLastErrCode;
    }


    /**
     * Drops the last character of time, parses the remaining 14 characters as yyyyMMddHHmmss,
     * applies a_2.a with 480, and formats the result as yyyy-MM-dd HH:mm:ss. If parsing fails, the
     * input is returned unchanged. A null input throws from substring, and an empty one throws
     * because substring gets an end index of -1.
     */
    private String convertTime(String time) {
        String local_time = null;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        try {
            local_time = a_2.a(a_2.a(480, a_2.a(time.substring(0, time.length() - 1), "yyyyMMddHHmmss")), pattern);
        } catch (ParseException e) {
            local_time = time;
        }
        return local_time;
    }


}
