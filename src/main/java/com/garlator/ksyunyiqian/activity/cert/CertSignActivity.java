/*
 * Signs the content of a scanned request with the user's certificate and hands the signature back.
 * initData checks the session user and the QR bean, loads the cached certificate, shows the expiry
 * banner and then fetches the content. onViewClicked gates signing on certificate, content and
 * expiry, and startSign gets the PIN, the SDK authorisation and the signature. verifyThenSubmit
 * checks the signature on the device before submitSign logs and delivers it. A subclass overrides
 * screenTitle, logAction and successText to reuse this flow.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.bean.SignLogBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.bean.response.SignQueryResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 扫码签名: the sign request Home scanned (extra "data", the QRCodeBean's JSON). As in
 * CertPushActivity: the content to sign (from /sign/query/msg when it was too long for the code),
 * the certificate's expiry banner, then on the button the PIN, the SDK's signature checked on the
 * device, the log (/sign/log) and the signature handed to the requester (/sign/redirect in redirect
 * mode, else a POST to its url). CertLoginActivity runs the same flow for a login request.
 */
public class CertSignActivity extends BaseActivity {

    EditText mContentEt;
    TextView mExpiredTv;
    LinearLayout mExpiredLl;

    private Unbinder unbinder;

    /**
     * Decoded once in initData. If it is null the screen closes there, so every later step can
     * read it.
     */
    private QRCodeBean qrCode;
    /**
     * Null until CertCache reports success, and onViewClicked returns without action while it is
     * null.
     */
    private CertInfoBean certInfo;
    private UserInfo userBean;
    private String userJson;
    //待签名内容
    private String signMsg;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_sign);
    }

    @Override
    protected void initViews() {
        showTitleWithBack(screenTitle());
        // Binding here rather than in setupLayout means a subclass that only replaces the layout
        // still gets its views bound after setContentView.
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initData() {
        userBean = UserSession.getUserInfo();
        String dataStr = getIntent().getStringExtra("data");
        // A missing extra gives null without any parsing.
        qrCode = dataStr == null ? null : JsonUtil.fromJson(dataStr, QRCodeBean.class);
        if (userBean == null || qrCode == null) {
            ToastUtil.showShort(this, getString(R.string.system_err));
            close();
            return;
        }
        // Built once and passed to every MKeySdk.init and to handleSignError, so every SDK call on
        // this screen names the same user.
        userJson = CacheUtil.userJson(userBean);

        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String message, CertInfoBean cert) {
                if (code != 0) {
                    ToastUtil.showShortAppContext(message);
                    close();
                    return;
                }
                certInfo = cert;
                // An empty string from describeRemaining leaves the banner hidden.
                String expires = DateUtil.describeRemaining(cert.getEndDate());
                if (!expires.isEmpty()) {
                    mExpiredTv.setText(expires);
                    mExpiredLl.setVisibility(View.VISIBLE);
                }
                // The content is fetched only after the certificate loads, so signMsg is never set
                // while certInfo is still null.
                loadSignMsg();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    //待签名内容过长时不在二维码中，向服务端查询
    private void loadSignMsg() {
        // Any other value, including null, is taken as the content itself and shown without a
        // request.
        if (!"KSYYQ_MSG_TOO_LONG".equals(qrCode.getMsg())) {
            showSignMsg(qrCode.getMsg());
            return;
        }
        showLoading();
        CertSignApi.querySignStatus(qrCode.getBizSn(), new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                // A failure closes the screen, because without the content there is nothing to
                // sign.
                hideLoading();
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    close();
                    return;
                }
                showSignMsg(((SignQueryResponse.SignQuery) data).getMsg());
            }
        });
    }

    private void showSignMsg(String msg) {
        signMsg = msg;
        // the login screen shows no content
        if (mContentEt != null) {
            mContentEt.setText(msg);
        }
    }

    void onViewClicked() {
        if (certInfo == null) {
            return;
        }
        if (!CacheUtil.checkLocalCert(this)) {
            return;
        }
        // This also covers a tap while /sign/query/msg is still pending, since signMsg is set only
        // when that query answers.
        if (signMsg == null || signMsg.isEmpty()) {
            ToastUtil.showShortAppContext("待签名内容获取中，请稍等再试");
            return;
        }
        // A negative number of seconds means the end date has passed; exactly 0 still signs.
        if (DateUtil.secondsUntil(certInfo.getEndDate()) < 0) {
            ToastUtil.showShortAppContext(getString(R.string.cert_expires));
            return;
        }
        startSign();
    }

    private void startSign() {
        // When the QR sets msgWrapper to "1", the string that is signed and verified is
        // "KSBASE64:" plus the content. The log and the delivery still carry the bare signMsg.
        String signSrc = "1".equals(qrCode.getMsgWrapper()) ? "KSBASE64:" + signMsg : signMsg;
        // Any code other than "0" ends the flow here with a toast, before the loading dialog is
        // shown.
        CacheUtil.getPinToSign(this, certInfo.getCertSn(), new CacheUtil.CertCallback() {
            @Override
            public void onResult(String code, String message, String pin) {
                if (!code.equals("0")) {
                    ToastUtil.showShortAppContext(message);
                    return;
                }
                showLoading();
                ApiRequests.fetchSdkAuth(new TextDataCallback() {
                    @Override
                    public void onTextDataChanged(int ret, String msg, Object data) {
                        if (ret != 0) {
                            hideLoading();
                            ToastUtil.showShortAppContext(msg);
                            return;
                        }
                        SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                        // The SDK authorisation is fetched again for each signing. The loading
                        // dialog stays up through signing, verification and delivery, and is
                        // hidden on each failure or by done.
                        MKeySdk.init(CertSignActivity.this, auth.getCode(), userJson)
                                .authenticateThenSign(signSrc, pin, new OperationCallback() {
                                    @Override
                                    public void onResult(CallResult result) {
                                        if (!result.getCode().equals("0")) {
                                            hideLoading();
                                            ToastUtil.showShortAppContext(result.getMessage());
                                            return;
                                        }
                                        // result.getData() is the signature value, and it goes to
                                        // verification before anything is sent to the server.
                                        verifyThenSubmit(signSrc, result.getData(), pin);
                                    }
                                });
                    }
                });
            }
        });
    }

    //本地验签通过后再提交
    private void verifyThenSubmit(String signSrc, String signValue, String pin) {
        // Unlike the signing call, init here is given an empty authorisation code.
        MKeySdk.init(this, "", userJson).verifySignature(signSrc, signValue, new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                if (!result.getCode().equals("0")) {
                    // A failed check passes the PIN, the certificate serial, the source and the
                    // signature to handleSignError before the toast.
                    CacheUtil.handleSignError(CertSignActivity.this, userJson, pin, certInfo.getCertSn(),
                            signSrc, signValue);
                    hideLoading();
                    ToastUtil.showShortAppContext(result.getMessage());
                    return;
                }
                submitSign(signValue);
            }
        });
    }

    private void submitSign(String signValue) {
        SignLogBean logBean = new SignLogBean();
        logBean.setBizSn(qrCode.getBizSn());
        logBean.setAppId(qrCode.getAppId());
        logBean.setAction(logAction());
        logBean.setMsg(signMsg);
        logBean.setDesc(qrCode.getDesc());
        logBean.setSignValue(signValue);
        logBean.setSignAlg("SM3withSM2");
        logBean.setCertSn(certInfo.getCertSn());
        logBean.setRpNumber(qrCode.getRpNumber());
        // The log is sent with no callback, so its outcome never holds up or fails the delivery
        // below.
        CertSignApi.submitSignLog(logBean, null);

        TextCallback done = new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                hideLoading();
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    return;
                }
                ToastUtil.showShortAppContext(successText());
                close();
            }
        };
        // Home hands the QR's url on as scanned; it may still be URL-encoded
        String url = StringUtil.urlDecode(qrCode.getUrl());
        // Redirect mode goes through /sign/redirect with the certificate, content and signature.
        // Any other mode, null included, posts to the request's own url.
        if ("redirect".equals(qrCode.getMode())) {
            CertSignApi.submitSignAction(qrCode.getBizSn(), qrCode.getAppId(), qrCode.getAction(),
                    qrCode.getRpNumber(), url, certInfo.getCert(), signMsg, signValue, done);
        } else {
            CertSignApi.uploadSignRecord(url, qrCode.getBizSn(), qrCode.getAction(), certInfo.getCert(),
                    signValue, userBean.userId, done);
        }
    }

    /**
     * CertLoginActivity overrides these three hooks: the title, the log's action code and the
     * success toast.
     */
    String screenTitle() {
        return "扫码签名";
    }

    /** The log's action: 2 扫码签名 (CertLogFilterActivity's types). */
    String logAction() {
        return "2";
    }

    String successText() {
        return getString(R.string.sign_success);
    }
}
