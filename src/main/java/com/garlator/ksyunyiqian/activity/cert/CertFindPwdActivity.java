/*
 * Resets the certificate PIN after the user proves who they are by SMS. sendCode starts a
 * 60-second countdown on the code button and asks for a code under a fresh requestId.
 * verifyIdentity checks the three inputs and that a code was requested, then verifies name, ID
 * number, phone and code under that same requestId. On success, setNewPin fetches the SDK
 * authorisation and runs resetPin. The loading dialog stays up from verification until the SDK
 * answers or a step fails.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 短信找回证书密码 (CertSetActivity opens it). The user confirms name and ID number with an SMS code sent
 * to the account's phone, the same real-name check CertAuthActivity makes (/dyrz/send/code,
 * /dyrz/verify); then, as CertForgotActivity does after an authorisation code, the SDK's resetPin
 * sets a new certificate PIN on its pad.
 */
public class CertFindPwdActivity extends BaseActivity {

    EditText mCertFindNameEt;
    /**
     * This field holds the ID number the user types; verifyIdentity reads it as idNo.
     */
    EditText mCertFindStatusEt;
    Button mCertFindCodeBtn;
    EditText mCertFindCodeEt;

    private Unbinder unbinder;
    /**
     * sendCode sets this and verifyIdentity reads it. Null means no code has been requested on
     * this screen, which blocks verification.
     */
    private String requestId;
    private CountDownTimer countDownTimer;
    private UserInfo userInfo;
    /**
     * Set only when CertCache reports code 0. setNewPin reads its serial number to clear the
     * stored signing PIN.
     */
    private CertInfoBean certInfo;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_find_pwd);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("找回证书密码");
    }

    @Override
    protected void initData() {
        userInfo = UserSession.getUserInfo();
        // The load runs in the background, and a failed load is not reported on this screen.
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String msg, CertInfoBean cert) {
                if (code == 0) {
                    certInfo = cert;
                }
            }
        });
    }

    /** The code button sends the SMS code; the other button checks it and sets the new PIN. */
    void onViewClicked(View view) {
        // The network is checked before either action, so no countdown starts and no request goes
        // out while offline.
        hideKeyboard();
        if (!CacheUtil.checkNetwork(this)) {
            return;
        }
        if (view.getId() == R.id.cert_find_code_btn) {
            sendCode();
        } else {
            verifyIdentity();
        }
    }

    private void sendCode() {
        // The button is disabled and the countdown started before the request, so a second tap
        // cannot send a second code. A failed send re-enables the button at once through
        // stopCountDown.
        mCertFindCodeBtn.setClickable(false);
        // The timer ticks once a second for 60 seconds, and then onFinish restores the button.
        countDownTimer = new SendCodeTimer(60 * 1000, 1000);
        countDownTimer.start();
        // The verification reuses the request id of the code it checks.
        requestId = StringUtil.generateBizSn();
        CertSignApi.sendDyrzCode(requestId, userInfo.mobile, UserSession.getToken(), new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code != 0) {
                    stopCountDown();
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }

    private void verifyIdentity() {
        String name = mCertFindNameEt.getText().toString().trim();
        String idNo = mCertFindStatusEt.getText().toString().trim();
        String smsCode = mCertFindCodeEt.getText().toString().trim();
        if (name.isEmpty()) {
            ToastUtil.showShortAppContext("请输入姓名");
            return;
        }
        if (idNo.isEmpty()) {
            ToastUtil.showShortAppContext("请输入身份证号");
            return;
        }
        if (smsCode.isEmpty()) {
            ToastUtil.showShortAppContext("请输入短信验证码");
            return;
        }
        // requestId stays set after a failed send too, so this check only ensures that a code was
        // requested at some point on this screen.
        if (requestId == null) {
            ToastUtil.showShortAppContext("请先获取短信验证码");
            return;
        }
        // The dialog is left showing on success; setNewPin hides it once the SDK finishes or the
        // authorisation fetch fails.
        showLoading();
        CertSignApi.verifyDyrz(requestId, name, idNo, userInfo.mobile, smsCode, UserSession.getToken(),
                new TextCallback() {
                    @Override
                    public void onTextChanged(int code, String msg) {
                        if (code == 0) {
                            setNewPin();
                        } else {
                            hideLoading();
                            ToastUtil.showShortAppContext(msg);
                        }
                    }
                });
    }

    /** The SDK asks for the new PIN twice and sets it with the security officer's login. */
    private void setNewPin() {
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code != 0) {
                    hideLoading();
                    ToastUtil.showShortAppContext(msg);
                    return;
                }
                SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth) data;
                // init takes the server's SDK authorisation code and the user's JSON. resetPin
                // reports through a CallResult whose code is the string "0" on success.
                MKeySdk.init(CertFindPwdActivity.this, auth.getCode(), CacheUtil.userJson(userInfo)).resetPin(new OperationCallback() {
                    @Override
                    public void onResult(CallResult result) {
                        hideLoading();
                        if (result.getCode().equals("0")) {
                            // The PIN kept for password-free signing is the old one: it goes.
                            SignStatusUtil.updateSignPin(userInfo.mobile, certInfo.getCertSn(), "");
                            ToastUtil.showShort(CertFindPwdActivity.this, "设置密码成功");
                            close();
                        } else {
                            ToastUtil.showShort(CertFindPwdActivity.this, result.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Called on a failed send and when the timer ends. It leaves requestId in place, so a code
     * already received can still be verified.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        mCertFindCodeBtn.setClickable(true);
        mCertFindCodeBtn.setText(getString(R.string.tip_resend_code));
        mCertFindCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching the button after the views
        // are unbound.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unbinder.unbind();
        super.onDestroy();
    }

    private class SendCodeTimer extends CountDownTimer {

        private SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            stopCountDown();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {
            mCertFindCodeBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textDark));
            // Appends the whole seconds left. For example, 42 300 ms remaining shows (42).
            mCertFindCodeBtn.setText(getString(R.string.tip_resend_code) + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
