/*
 * Keeps one process-wide copy of the user's certificate details, fetched through MKeySdk and then
 * served from memory. loadCert returns the cached bean when it holds a non-empty certificate;
 * otherwise it builds a JSON description of the user from UserSession and asks the SDK, storing
 * whatever it parses. checkExpiry is built on loadCert and turns the certificate's end date into a
 * remaining-time message and a renew flag. clear drops the cached bean, so the next load goes back
 * to the SDK.
 */
package com.garlator.ksyunyiqian.cert;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

public class CertCache {

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile CertCache instance;

    /**
     * Null until an SDK fetch succeeds, and set back to null by clear or by a response that fails
     * to parse.
     */
    private CertInfoBean certInfo;

    private CertCache() {}

    public static CertCache getInstance() {
        if (instance == null) {
            synchronized (CertCache.class) {
                if (instance == null) {
                    instance = new CertCache();
                }
            }
        }
        return instance;
    }

    /**
     * Result codes: 0 success, 1 the SDK returned a code other than "0", 2 the SDK data could not
     * be parsed, 3 no user info.
     */
    public interface CertLoadListener {
        void onCertLoaded(int result, String msg, CertInfoBean certInfo);
    }

    public void clear() {
        certInfo = null;
    }

    public void loadCert( CertLoadListener listener) {
        // A cached bean counts as a hit only when its certificate string is non-empty; a bean with
        // an empty certificate triggers a new SDK fetch.
        if (certInfo != null && certInfo.getCert() != null && certInfo.getCert().length() != 0) {
            if (listener != null) {
                listener.onCertLoaded(0, "成功", certInfo);
            }
            return;
        }
        UserInfo userInfo = UserSession.getUserInfo();
        if (userInfo == null) {
            if (listener != null) {
                // certInfo here is either null or a bean whose certificate is empty.
                listener.onCertLoaded(3, "获取用户信息失败", certInfo);
            }
            return;
        }
        // The user's name, idNo and mobile are passed to the SDK as a JSON object during init.
        String userInfoStr = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
        MKeySdk
                .init(MyApplication.getAppContext(), null, userInfoStr)
                .getCertInfo(new OperationCallback() {
                    @Override
                    public void onResult(CallResult result) {
                        if (result.getCode().equals("0")) {
                            CertInfoBean certInfo = JsonUtil.fromJson(result.getData(), CertInfoBean.class);
                            // The parse result is stored even when it is null, so a parse failure
                            // also empties the cache.
                            CertCache.this.certInfo = certInfo;
                            if (listener != null) {
                                if (certInfo != null) {
                                    listener.onCertLoaded(0, result.getMessage(), certInfo);
                                } else {
                                    listener.onCertLoaded(2, "获取证书数据异常", null);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onCertLoaded(1, result.getMessage(), null);
                            }
                        }
                    }
                });
    }

    public interface ExpiryListener {
        void onExpiryResult(int result, String msg, boolean needRenew, String alertMessage);
    }

    public void checkExpiry(ExpiryListener listener) {
        loadCert(new CertLoadListener() {
            @Override
            public void onCertLoaded(int result, String msg, CertInfoBean certInfo) {
                if (result != 0) {
                    // A load failure is passed through with its own code and message, with no
                    // renew flag and an empty alert.
                    if (listener != null) listener.onExpiryResult(result, msg, false, "");
                    return;
                }

                if (listener != null) {
                    // The value is treated as seconds by the divisions below; zero or less means
                    // the certificate has expired, reported as -99 with renew required.
                    long iTimeLeft = DateUtil.secondsUntil(certInfo.getEndDate());
                    if (iTimeLeft <= 0) {
                        listener.onExpiryResult(-99, "证书已经失效，请进行证书更新!", true, "证书已经失效，请进行证书更新");
                        return;
                    }

                    final int iSecondsDiff = (int) iTimeLeft;
                    final int iHours = iSecondsDiff / 3600;
                    // Example: 200000 seconds gives iHours 55 and iDays 2; the days branch wins,
                    // so the message says 2 days.
                    final int iDays = iSecondsDiff / (24 * 3600);

                    StringBuilder builder = new StringBuilder();
                    builder.append("证书还有");
                    StringUtil.logDebug("iDays: " + iDays);
                    boolean bNeedUpdate = false;
                    if (iDays > 0) {
                        // Renewal is flagged only within 7 days; at 10 days the message is still
                        // sent, but needRenew is false.
                        if (iDays <= 7) bNeedUpdate = true;
                        builder.append(iDays);
                        builder.append("天失效，请及时进行证书更新");
                        listener.onExpiryResult(result, msg, bNeedUpdate, builder.toString());
                        return;
                    }

                    // Reached only when less than a day remains, so any hour count means renewal
                    // is required.
                    if (iHours > 0) {
                        bNeedUpdate = true;
                        builder.append(iHours);
                        builder.append("小时失效，请及时进行证书更新");
                        listener.onExpiryResult(result, msg, bNeedUpdate, builder.toString());
                        return;
                    }
                    // Example: 150 seconds gives iHours 0, so the message says 2 minutes.
                    int iMinutes = iSecondsDiff / 60;
                    if (iMinutes > 0) {
                        bNeedUpdate = true;
                        builder.append(iMinutes);
                        builder.append("分钟失效，请及时进行证书更新");
                        listener.onExpiryResult(result, msg, bNeedUpdate, builder.toString());
                        return;
                    }

                    //剩余时间不足一分钟
                    bNeedUpdate = true;
                    // Only 1 to 59 seconds can reach this point, because zero or less returned
                    // earlier.
                    builder.append(iSecondsDiff);
                    builder.append("秒失效，请及时进行证书更新");
                    listener.onExpiryResult(result, msg, bNeedUpdate, builder.toString());
                }
            }
        });
    }
}
