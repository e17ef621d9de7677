/*
 * Keeps signing state per phone number and per certificate in one JSON string held by UserSession.
 * A SignNoPinBean maps each phone to a CertInfo, whose certMap maps an upper-cased certificate
 * serial to a CertStatusInfo carrying noPinSign, localSign and an encrypted signPin. The query
 * methods parse that string on every call and walk both maps, giving false or "" at the first
 * missing level. The update methods parse it, change or add one entry and save the whole bean
 * back. syncCertStatus can rebuild the string from session values once a certificate loads. PINs
 * are AES-encrypted with a key taken from a SHA-256 digest.
 */
package com.garlator.ksyunyiqian.cert;

import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.SignNoPinBean;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 签名状态数据处理
 */
public class SignStatusUtil {

    /**
     * 查询手机号、证书序列号对应的本地签名状态
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @return 空或不存在：未开通，true：开通，false：未开通
     */
    public static Boolean queryLocalSign(String phone, String certSn) {
        // A null or empty phone or serial returns false before the session is read, the same
        // answer as "not enabled".
        if (phone == null || phone.length() == 0) {
            return false;
        }
        if (certSn == null || certSn.length() == 0) {
            return false;
        }
        // Every method here upper-cases the serial before use, so "ab12" and "AB12" reach the same
        // entry.
        certSn = certSn.toUpperCase();
        // The JSON is parsed afresh on each call, so the result reflects whatever UserSession
        // holds at that moment.
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            return false;
        }
        if (signNoPinBean.getPhoneMap() == null) {
            return false;
        }
        SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
        if (certInfo == null) {
            return false;
        }
        if (certInfo.getCertMap() == null) {
            return false;
        }
        SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
        if (certStatusInfo == null) {
            return false;
        }
        // The flag is a Boolean that is null when the JSON lacked it, and unboxing null would
        // throw, so null is reported as false.
        if (certStatusInfo.getLocalSign() == null) {
            return false;
        }
        // None of the return paths yields null, although the return type is Boolean.
        return certStatusInfo.getLocalSign();
    }

    /**
     * 查询手机号、证书序列号对应的免密签名状态
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @return 空或不存在：未开通，true：开通，false：未开通
     */
    public static Boolean queryNoPinSign(String phone, String certSn) {
        if (phone == null || phone.length() == 0) {
            return false;
        }
        if (certSn == null || certSn.length() == 0) {
            return false;
        }
        certSn = certSn.toUpperCase();
        // The same walk as queryLocalSign, reading noPinSign at the end.
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            return false;
        }
        if (signNoPinBean.getPhoneMap() == null) {
            return false;
        }
        SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
        if (certInfo == null) {
            return false;
        }
        if (certInfo.getCertMap() == null) {
            return false;
        }
        SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
        if (certStatusInfo == null) {
            return false;
        }
        if (certStatusInfo.getNoPinSign() == null) {
            return false;
        }
        return certStatusInfo.getNoPinSign();
    }

    /**
     * 查询手机号、证书序列号对应的免密码签名口令
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @return 空：未开通，非空：签名口令
     */
    public static String querySignPin(String phone, String certSn) {
        // Every failure path returns "" rather than null, so callers can test for an empty string.
        if (phone == null || phone.length() == 0) {
            return "";
        }
        if (certSn == null || certSn.length() == 0) {
            return "";
        }
        certSn = certSn.toUpperCase();
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            return "";
        }
        if (signNoPinBean.getPhoneMap() == null) {
            return "";
        }
        SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
        if (certInfo == null) {
            return "";
        }
        if (certInfo.getCertMap() == null) {
            return "";
        }
        SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
        if (certStatusInfo == null) {
            return "";
        }
        if (certStatusInfo.getSignPin() == null) {
            return "";
        }
        // The stored value is ciphertext and decryptSignPin turns it back into the plain PIN; a
        // stored "" becomes "".
        return decryptSignPin(certStatusInfo.getSignPin());
    }

    /**
     * 同步证书签名状态...
     */
    public static void syncCertStatus() {
        // Does nothing unless signing is enabled for the session. It marks the state as not synced
        // before any rebuild.
        if (UserSession.isSignEnabled()) {
            UserSession.setSignSynced(false);
            // With no flag set and no pin the stored state stays as it is, and the certificate is
            // not loaded at all.
            if (UserSession.getNoPinSign() || UserSession.getLocalSign() || UserSession.getSignPin().length() != 0) {
                // The empty bean is saved before the certificate loads, so until the callback
                // runs, every query for any phone or serial answers false or "".
                final SignNoPinBean signNoPinBean = new SignNoPinBean();
                UserSession.saveSignJson(JsonUtil.toJson(signNoPinBean));
                // The callback fills in the same bean object that was just saved empty, and then
                // saves it again.
                CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
                    @Override
                    public void onCertLoaded(int code, String msg, CertInfoBean certInfoBean) {
                        // The loaded certificate's serial is upper-cased to match the key form
                        // used by the lookup methods.
                        String certSn = certInfoBean.getCertSn();
                        certSn = certSn.toUpperCase();
                        String signPin = UserSession.getSignPin();
                        // 长度为6的口令视为明文，需加密后保存
                        if (signPin.length() == 6) {
                            // A PIN of any other length is written to the entry unchanged.
                            signPin = encryptSignPin(signPin);
                        }
                        SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
                        // Both flags are copied straight from the session, not from the stored
                        // JSON.
                        certStatusInfo.setNoPinSign(UserSession.getNoPinSign());
                        certStatusInfo.setLocalSign(UserSession.getLocalSign());
                        certStatusInfo.setSignPin(signPin);
                        SignNoPinBean.CertInfo certInfo = new SignNoPinBean.CertInfo();
                        Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
                        certMap.put(certSn, certStatusInfo);
                        certInfo.setCertMap(certMap);
                        // A new phoneMap is built, so the saved bean holds exactly one phone, the
                        // session user's mobile, with exactly one certificate.
                        Map<String, SignNoPinBean.CertInfo> phoneMap = new HashMap<String, SignNoPinBean.CertInfo>();
                        phoneMap.put(UserSession.getUserInfo().mobile, certInfo);
                        signNoPinBean.setPhoneMap(phoneMap);
                        UserSession.saveSignJson(JsonUtil.toJson(signNoPinBean));
                    }
                });
            }
        }
    }

    /**
     * The key is the first 16 of the 32 SHA-256 bytes, which makes an AES-128 key. encryptSignPin
     * derives it in the same way, and the two must stay matched or stored PINs can no longer be
     * read.
     */
    private static String decryptSignPin(String encSignPin) {
        if (encSignPin == null || encSignPin.length() == 0) return "";
        byte[] sha256HashBytes = CryptoUtil.sha256Bytes("SIGN_PIN_KEY_PLACEHOLDER");
        if (sha256HashBytes == null) {
            return "";
        }
        // 取摘要前16字节作为密钥
        byte[] pinKey = StringUtil.subBytes(sha256HashBytes, 0, 16);
        return CryptoUtil.aesDecrypt(pinKey, encSignPin);
    }

    /**
     * A null or empty PIN gives "" without any encryption, which is how the update methods store
     * "no PIN". A null from aesEncrypt is also turned into "".
     */
    private static String encryptSignPin(String signPin) {
        if (signPin == null || signPin.length() == 0) return "";
        byte[] sha256HashBytes = CryptoUtil.sha256Bytes("SIGN_PIN_KEY_PLACEHOLDER");
        if (sha256HashBytes == null) {
            return "";
        }
        // 取摘要前16字节作为密钥
        byte[] pinKey = StringUtil.subBytes(sha256HashBytes, 0, 16);
        String encSignPin = CryptoUtil.aesEncrypt(pinKey, signPin);
        if (encSignPin == null) {
            return "";
        }
        return encSignPin;
    }

    /**
     * 更新本地签名状态、签名口令
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @param localSign   true：开通，false：未开通
     * @param signPin     空和null：表示不设置口令，非空：设置口令
     */
    public static void updateLocalSign(String phone, String certSn, Boolean localSign, String signPin) {
        // A null or empty phone or serial returns without writing anything.
        if (phone == null || phone.length() == 0) {
            return;
        }
        if (certSn == null || certSn.length() == 0) {
            return;
        }
        certSn = certSn.toUpperCase();
        // When the JSON is missing or does not parse to a bean, the method starts from an empty
        // bean and adds this one entry to it.
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            signNoPinBean = new SignNoPinBean();
        }
        if (signNoPinBean.getPhoneMap() == null) {
            // With no phone map at all, a map holding only this phone and certificate is built.
            // noPinSign starts false, and an empty PIN is stored as "".
            SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
            certStatusInfo.setNoPinSign(false);
            certStatusInfo.setLocalSign(localSign);
            certStatusInfo.setSignPin(encryptSignPin(signPin));
            SignNoPinBean.CertInfo certInfo = new SignNoPinBean.CertInfo();
            Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
            certMap.put(certSn, certStatusInfo);
            certInfo.setCertMap(certMap);
            Map<String, SignNoPinBean.CertInfo> phoneMap = new HashMap<String, SignNoPinBean.CertInfo>();
            phoneMap.put(phone, certInfo);
            signNoPinBean.setPhoneMap(phoneMap);
        } else {
            SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
            if (certInfo != null) {
                SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
                if (certStatusInfo != null) {
                    // Only localSign changes here; noPinSign on an existing entry is left as it
                    // was.
                    certStatusInfo.setLocalSign(localSign);
                    // An empty PIN keeps the stored one while noPinSign is on and clears it
                    // otherwise. For example, localSign=false with noPinSign=true leaves the PIN
                    // in place.
                    if (signPin == null || signPin.length() == 0) {
                        if (!certStatusInfo.getNoPinSign()) {
                            certStatusInfo.setSignPin("");
                        }
                    } else {
                        certStatusInfo.setSignPin(encryptSignPin(signPin));
                    }
                } else {
                    // A certificate new to a known phone gets noPinSign false and the given PIN
                    // encrypted.
                    certStatusInfo = new SignNoPinBean.CertStatusInfo();
                    certStatusInfo.setNoPinSign(false);
                    certStatusInfo.setLocalSign(localSign);
                    certStatusInfo.setSignPin(encryptSignPin(signPin));
                    // The existing certMap is changed in place, so the phone's other certificates
                    // are kept.
                    Map<String, SignNoPinBean.CertStatusInfo> certMap = certInfo.getCertMap();
                    certMap.put(certSn, certStatusInfo);
                    certInfo.setCertMap(certMap);
                }
            } else {
                // A phone new to an existing map is added beside the other phones, whose entries
                // stay untouched.
                SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
                certStatusInfo.setNoPinSign(false);
                certStatusInfo.setLocalSign(localSign);
                certStatusInfo.setSignPin(encryptSignPin(signPin));
                certInfo = new SignNoPinBean.CertInfo();
                Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
                certMap.put(certSn, certStatusInfo);
                certInfo.setCertMap(certMap);
                Map<String, SignNoPinBean.CertInfo> phoneMap = signNoPinBean.getPhoneMap();
                phoneMap.put(phone, certInfo);
                signNoPinBean.setPhoneMap(phoneMap);
            }
        }
        // The whole bean is serialized and replaces the previously saved JSON.
        UserSession.saveSignJson(JsonUtil.toJson(signNoPinBean));
    }

    /**
     * 更新免密签名状态、签名口令
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @param noPinSign   true：开通，false：未开通
     * @param signPin     空和null：表示不设置口令，非空：设置口令
     */
    public static void updateNoPinSign(String phone, String certSn, Boolean noPinSign, String signPin) {
        // The same checks and layout as updateLocalSign, with the roles of the two flags swapped.
        if (phone == null || phone.length() == 0) {
            return;
        }
        if (certSn == null || certSn.length() == 0) {
            return;
        }
        certSn = certSn.toUpperCase();
        // Missing or unparsable JSON starts an empty bean, as in updateLocalSign.
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            signNoPinBean = new SignNoPinBean();
        }
        if (signNoPinBean.getPhoneMap() == null) {
            // A first entry gets localSign false and the given noPinSign.
            SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
            certStatusInfo.setNoPinSign(noPinSign);
            certStatusInfo.setLocalSign(false);
            certStatusInfo.setSignPin(encryptSignPin(signPin));
            SignNoPinBean.CertInfo certInfo = new SignNoPinBean.CertInfo();
            Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
            certMap.put(certSn, certStatusInfo);
            certInfo.setCertMap(certMap);
            Map<String, SignNoPinBean.CertInfo> phoneMap = new HashMap<String, SignNoPinBean.CertInfo>();
            phoneMap.put(phone, certInfo);
            signNoPinBean.setPhoneMap(phoneMap);
        } else {
            SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
            if (certInfo != null) {
                SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
                if (certStatusInfo != null) {
                    // Only noPinSign changes on an existing entry; localSign is left as it was.
                    certStatusInfo.setNoPinSign(noPinSign);
                    // An empty PIN keeps the stored one while localSign is on and clears it
                    // otherwise. For example, noPinSign=false with localSign=true keeps the PIN.
                    if (signPin == null || signPin.length() == 0) {
                        if (!certStatusInfo.getLocalSign()) {
                            certStatusInfo.setSignPin("");
                        }
                    } else {
                        certStatusInfo.setSignPin(encryptSignPin(signPin));
                    }
                } else {
                    // A certificate new to a known phone starts with localSign false.
                    certStatusInfo = new SignNoPinBean.CertStatusInfo();
                    certStatusInfo.setNoPinSign(noPinSign);
                    certStatusInfo.setLocalSign(false);
                    certStatusInfo.setSignPin(encryptSignPin(signPin));
                    Map<String, SignNoPinBean.CertStatusInfo> certMap = certInfo.getCertMap();
                    certMap.put(certSn, certStatusInfo);
                    certInfo.setCertMap(certMap);
                }
            } else {
                // A new phone is added to the existing phoneMap with just this certificate.
                SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
                certStatusInfo.setNoPinSign(noPinSign);
                certStatusInfo.setLocalSign(false);
                certStatusInfo.setSignPin(encryptSignPin(signPin));
                certInfo = new SignNoPinBean.CertInfo();
                Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
                certMap.put(certSn, certStatusInfo);
                certInfo.setCertMap(certMap);
                Map<String, SignNoPinBean.CertInfo> phoneMap = signNoPinBean.getPhoneMap();
                phoneMap.put(phone, certInfo);
                signNoPinBean.setPhoneMap(phoneMap);
            }
        }
        // The whole bean is written back, replacing the earlier JSON.
        UserSession.saveSignJson(JsonUtil.toJson(signNoPinBean));
    }

    /**
     * 更新签名口令
     *
     * @param phone       手机号
     * @param certSn      证书序列号
     * @param signPin     空和null：清除口令并关闭免密及本地签名，非空：设置口令
     */
    public static void updateSignPin(String phone, String certSn, String signPin) {
        // A null or empty phone or serial returns without any change.
        if (phone == null || phone.length() == 0) {
            return;
        }
        if (certSn == null || certSn.length() == 0) {
            return;
        }
        certSn = certSn.toUpperCase();
        // Missing or unparsable JSON starts an empty bean, as in the other update methods.
        SignNoPinBean signNoPinBean = JsonUtil.fromJson(UserSession.getSignJson(), SignNoPinBean.class);
        if (signNoPinBean == null) {
            signNoPinBean = new SignNoPinBean();
        }
        if (signNoPinBean.getPhoneMap() == null) {
            // New entries made by this method start with both modes off and hold only the
            // encrypted PIN.
            SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
            certStatusInfo.setNoPinSign(false);
            certStatusInfo.setLocalSign(false);
            certStatusInfo.setSignPin(encryptSignPin(signPin));
            SignNoPinBean.CertInfo certInfo = new SignNoPinBean.CertInfo();
            Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
            certMap.put(certSn, certStatusInfo);
            certInfo.setCertMap(certMap);
            Map<String, SignNoPinBean.CertInfo> phoneMap = new HashMap<String, SignNoPinBean.CertInfo>();
            phoneMap.put(phone, certInfo);
            signNoPinBean.setPhoneMap(phoneMap);
        } else {
            SignNoPinBean.CertInfo certInfo = signNoPinBean.getPhoneMap().get(phone);
            if (certInfo != null) {
                SignNoPinBean.CertStatusInfo certStatusInfo = certInfo.getCertMap().get(certSn);
                if (certStatusInfo != null) {
                    // On an existing entry, an empty PIN switches both modes off and clears the
                    // PIN, since neither mode is left with a PIN to use. A non-empty PIN replaces
                    // only the PIN and leaves both flags as they were.
                    if (signPin == null || signPin.length() == 0) {
                        certStatusInfo.setNoPinSign(false);
                        certStatusInfo.setLocalSign(false);
                        certStatusInfo.setSignPin("");
                    } else {
                        certStatusInfo.setSignPin(encryptSignPin(signPin));
                    }
                } else {
                    // A certificate new to a known phone is added with both modes off.
                    certStatusInfo = new SignNoPinBean.CertStatusInfo();
                    certStatusInfo.setNoPinSign(false);
                    certStatusInfo.setLocalSign(false);
                    certStatusInfo.setSignPin(encryptSignPin(signPin));
                    Map<String, SignNoPinBean.CertStatusInfo> certMap = certInfo.getCertMap();
                    certMap.put(certSn, certStatusInfo);
                    certInfo.setCertMap(certMap);
                }
            } else {
                // A phone not yet present is added with one certificate and both modes off.
                SignNoPinBean.CertStatusInfo certStatusInfo = new SignNoPinBean.CertStatusInfo();
                certStatusInfo.setNoPinSign(false);
                certStatusInfo.setLocalSign(false);
                certStatusInfo.setSignPin(encryptSignPin(signPin));
                certInfo = new SignNoPinBean.CertInfo();
                Map<String, SignNoPinBean.CertStatusInfo> certMap = new HashMap<String, SignNoPinBean.CertStatusInfo>();
                certMap.put(certSn, certStatusInfo);
                certInfo.setCertMap(certMap);
                Map<String, SignNoPinBean.CertInfo> phoneMap = signNoPinBean.getPhoneMap();
                phoneMap.put(phone, certInfo);
                signNoPinBean.setPhoneMap(phoneMap);
            }
        }
        // The updated bean is serialized and saved over the previous JSON.
        UserSession.saveSignJson(JsonUtil.toJson(signNoPinBean));
    }
}
