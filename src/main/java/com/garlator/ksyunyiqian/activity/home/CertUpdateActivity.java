/*
 * Shows how long the signing certificate has left and, on request, renews it through the MKey SDK.
 * initData fills the remaining-time views from CertCache and relies on initViews having assigned
 * them first. A click runs startUpdate, which fetches SDK auth from the server, renews the
 * certificate and uploads the outcome as a log. If local push signing was enabled,
 * reactivatePushSign re-activates it against the new certificate. Every successful path ends in
 * onUpdateSuccess, which returns RESULT_OK. The shared loadDialog field is created when the flow
 * starts, and each path that ends the flow dismisses it and sets it back to null.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.CertUpdateHelper;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

/**
 * 证书更新
 */
public class CertUpdateActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Shows the number part of the time left on the certificate; initData writes months here, or
     * days when under one month.
     */
    private TextView remainingValueView; //  剩余时间的数值
    /**
     * Holds the unit shown next to the number: "月" when months are shown and "天" when days are
     * shown, always set together with remainingValueView.
     */
    private TextView remainingUnitView; //  剩余时间的单位
    /**
     * Progress dialog for the whole update flow; null means none is showing, so every exit path
     * must dismiss it and reset it to null.
     */
    private LoadDialog loadDialog = null;

    /**
     * 启动证书更新
     */
    private void startUpdate() {
        // A dialog is created and shown only when none exists, so a second start while one is open
        // reuses it instead of opening another.
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.TipDialog);
            loadDialog.show();
        }

        //  获取SDK认证信息
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                // Code 0 means the SDK auth was fetched and data holds an SDKAuth; any other code
                // ends the flow with the server message.
                if (code == 0) {
                    SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                    UserInfo userInfo = UserSession.getUserInfo();
                    // The user's name, idNo and mobile from the session are packed into a small
                    // JSON string that MKeySdk.init receives together with the auth code.
                    String userData = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
                    // init returns the SDK instance on which renewCert runs; the outcome arrives
                    // later in onResult.
                    MKeySdk.init(CertUpdateActivity.this, auth.getCode(), userData).renewCert(new OperationCallback() {
                        @Override
                        public void onResult(CallResult callResult) {
                            String log = "{\"ret\":\"" + callResult.getCode() + "\",\"msg\":\"" + callResult.getMessage() + "\"}";
                            // The SDK code and message are uploaded under the tag LOG_UPDATE_CERT
                            // before the result is checked, so failed renewals are logged as well.
                            ApiRequests.uploadLog(CertUpdateActivity.this, "LOG_UPDATE_CERT", log, null );
                            // The SDK reports success as the string "0", so equals is used rather
                            // than a numeric compare.
                            if (callResult.getCode().equals("0")) {   //  成功
                                /**
                                 * 证书更新成功，清除证书缓存
                                 */
                                CertCache.getInstance().clear();
                                // When local signing was active, its authorisation is cancelled
                                // first. reactivatePushSign then re-activates it against the new
                                // certificate, using the SDK result data as the verify mode.
                                if (UserSession.isPushSignEnabled()) {  //  如果已经激活了本地签名，更新成功后取消激活
                                    CertSignApi.cancelAuth(new TextCallback() {
                                        @Override
                                        public void onTextChanged(int code, String msg) {
                                            // cancelAuth's own result code is not checked, so
                                            // re-activation starts whether the cancel succeeded or
                                            // not.
                                            reactivatePushSign(callResult.getData());
                                        }
                                    });
                                } else {
                                    // With push signing off there is nothing to re-activate, and
                                    // the flow finishes at once.
                                    onUpdateSuccess();
                                }
                            } else {
                                // On a failed renewal the activity stays open with the SDK message
                                // shown, so the user can tap again.
                                if (loadDialog != null) {
                                    loadDialog.dismiss();
                                    loadDialog = null;
                                }
                                ToastUtil.showShort(CertUpdateActivity.this, callResult.getMessage());
                            }
                        }
                    });
                } else {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }


    /**
     * Reloads the certificate, which is fresh because the cache was cleared, and queries its
     * status by serial number. It then verifies the user's identity in verifyMode and activates
     * signing with the returned randToken. Every failure along the way turns the push-sign flag
     * off but still calls onUpdateSuccess, because the renewal itself has already succeeded.
     */
    private void reactivatePushSign(final String verifyMode) {
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int errorCode, String msg, final CertInfoBean bean) {
                if (errorCode == 0) {
                    // The status call's code and data are not read; identity verification begins
                    // as soon as it returns.
                    RemoteApi.getCmaStatus(bean.getCertSn(), new TextDataCallback() {
                        @Override
                        public void onTextDataChanged(int code, String msg, Object data) {
                            CertUpdateHelper.verifyIdentityWithMode(CertUpdateActivity.this, verifyMode, new CertUpdateHelper.AuthCallback() {
                                @Override
                                public void onResult(Boolean isSuccess, String errMsg, String randToken) {
                                    if (isSuccess) {    // 认证成功
                                        /* 激活本地签名帐户 */
                                        CertSignApi.activateSign(bean.getCertSn(), randToken, new TextCallback() {
                                            @Override
                                            public void onTextChanged(int code, String msg) {
                                                // A failed activation only clears the flag; the
                                                // update is still reported as successful.
                                                if (code != 0) {//  激活失败
                                                    UserSession.setPushSignEnabled(false);
                                                }
                                                onUpdateSuccess();
                                            }
                                        });
                                    } else {
                                        UserSession.setPushSignEnabled(false);
                                        onUpdateSuccess();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // The new certificate could not be loaded, so push signing is marked off.
                    UserSession.setPushSignEnabled(false);
                    onUpdateSuccess();
                }
            }
        });
    }


    /**
     * Final step of every successful path: it dismisses the dialog, shows the success toast and
     * returns RESULT_OK with an empty intent to the caller.
     */
    public void onUpdateSuccess() {
        if (loadDialog != null) {
            loadDialog.dismiss();
            loadDialog = null;
        }
        ToastUtil.showShort(this, getString(R.string.cert_update_ok));
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that follow too quickly, so one update is not started twice.
        if (ClickUtil.isFastClick()) {
            return;
        }
        // If CacheUtil rejects the certificate state, no update is started.
        if (!CacheUtil.checkCertState(this)) {
            return;
        }
        // The end date comes from the launching intent's "cert_end_date" extra, not from CertCache
        // as in initData.
        String certEndDate = getIntent().getStringExtra("cert_end_date");
        long month = DateUtil.monthsUntil(certEndDate);
        System.out.println("month: " + month);
        // A missing end date skips the time check and lets the update start. Otherwise the update
        // is refused while more than 7 days remain, as the message says.
        if (certEndDate != null && DateUtil.daysUntil(certEndDate) > 7L) {
            // For example, with 8 days left the toast shows and the method returns; with 7 or
            // fewer days left, startUpdate runs.
            String msg = "证书过期前7天才能进行更新!";
            ToastUtil.showLong(this, msg);
            return;
        }
        startUpdate();
    }


    @Override
    protected void initData() {
        // If monthsUntil returns 5, the views read "5 月". If it returns 0, daysUntil is used
        // instead, so 20 days left reads "20 天".
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener(){
            @Override
            public void onCertLoaded(int errorCode, String msg, CertInfoBean bean) {
                if (errorCode == 0) {
                    long month = DateUtil.monthsUntil(bean.getEndDate());
                    System.out.println("month: " + month);
                    if (month > 0) {
                        remainingValueView.setText(String.valueOf(month));
                        remainingUnitView.setText("月");
                    } else {
                        long days = DateUtil.daysUntil(bean.getEndDate());
                        remainingValueView.setText(String.valueOf(days));
                        remainingUnitView.setText("天");
                    }
                } else {
                    // Without certificate data there is nothing to show, so the screen closes
                    // after the message.
                    ToastUtil.showShortAppContext(msg);
                    close();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        showTitleWithBack("证书更新");
        remainingValueView = findViewById(R.id.remainingValueView);
        remainingUnitView = findViewById(R.id.remainingUnitView);
        // The submit button routes to onClick, which applies the checks before startUpdate.
        findViewById(R.id.submitBtn).setOnClickListener(this);
    }


    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_update);
    }



}
