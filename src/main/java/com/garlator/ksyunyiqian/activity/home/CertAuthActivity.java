/*
 * Verifies the user's identity by SMS code before a certificate is issued; CertApplyActivity opens
 * it for a result. Tapping send starts a 60-second countdown on the button and asks the server to
 * text a code to the session user's mobile under a new request id. Verify sends that same id with
 * the user's name, ID number, mobile and the typed code. On success it sets the shared SignFlags
 * no-PIN flag, returns RESULT_OK and finishes. If sending fails, the countdown stops and the
 * button resets at once.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

public class CertAuthActivity extends BaseActivity implements View.OnClickListener {

    private EditText codeInput;
    private Button sendCodeButton;

    private TextView nameText;
    private TextView phoneText;
    private TextView idNoText;

    /**
     * Links a send with the verify that follows it. Each send creates a new id, and verify creates
     * one only if no code was ever sent.
     */
    private String requestId;

    /**
     * Null whenever no countdown is running; cleared on send failure and when the countdown ends.
     */
    private CertAuthActivity.SendCodeTimer countDownTimer;
    private UserInfo userInfo = null;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send_code) {
            // The button stays disabled until the timer finishes or the send fails. 60 000 ms with
            // 1 000 ms steps gives about one label update per second.
            sendCodeButton.setClickable(false);
            countDownTimer = new CertAuthActivity.SendCodeTimer(60 * 1000, 1000);
            countDownTimer.start();

            requestId = StringUtil.generateBizSn();
            CertSignApi.sendDyrzCode(requestId, userInfo.mobile, UserSession.getToken(), new TextCallback() {
                @Override
                public void onTextChanged(int code, String msg) {
                    // On any nonzero code, the countdown stops and the button is re-enabled with
                    // its original send label.
                    if (code != 0) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }

                        sendCodeButton.setClickable(true);
                        sendCodeButton.setText(getString(R.string.tip_send_code));
                        sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    }
                }
            });
        } else if (view.getId() == R.id.btn_auth) {
            hideKeyboard();
            String authCode = codeInput.getText().toString();
            // An empty code is rejected locally, with no request sent.
            if (authCode.isEmpty()) {
                ToastUtil.showShortAppContext("请输入短信验证码");
                return;
            }
            if (requestId == null) {
                requestId = StringUtil.generateBizSn();
            }
            showLoading();
            CertSignApi.verifyDyrz(requestId, userInfo.name, userInfo.idNo, userInfo.mobile, authCode,
                    UserSession.getToken(), new TextCallback() {
                        @Override
                        public void onTextChanged(int code, String msg) {
                            hideLoading();
                            if (code == 0) {
                                // CertApplyActivity reads this flag in onActivityResult and
                                // applyCert, and that is what lets it skip this screen on the
                                // retry.
                                SignFlags.getInstance().setNoPinEnabled(true);
                                Intent data = new Intent();
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                ToastUtil.showShortAppContext(msg);
                            }
                        }
                    });
        } else {
            // The resend text's clicks end up here too, so they only hide the keyboard.
            hideKeyboard();
        }
    }

    @Override
    protected void initData() {
        userInfo = UserSession.getUserInfo();

        nameText.setText(userInfo.name);
        String phone = StringUtil.formatPhone(userInfo.mobile);
        phoneText.setText(phone);
        String idNo = StringUtil.maskMiddle(userInfo.idNo);
        idNoText.setText(idNo);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("证书实名认证");

        nameText = findViewById(R.id.tv_auth_name);
        phoneText = findViewById(R.id.tv_auth_phone);
        idNoText = findViewById(R.id.tv_auth_id_no);

        codeInput = findViewById(R.id.et_code);
        sendCodeButton = findViewById(R.id.btn_send_code);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.tv_resend_code).setOnClickListener(this);
        findViewById(R.id.btn_auth).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_auth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the button after the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private class SendCodeTimer extends CountDownTimer {

        private SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setClickable(true);
            // After a full countdown the label becomes the resend text, not the original send
            // text.
            sendCodeButton.setText(getString(R.string.tip_resend_code));
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            // The field points at this same timer. Setting it to null marks that no countdown is
            // running.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textDark));

            // Integer division drops the fraction, so 42 500 ms left shows as (42).
            sendCodeButton.setText(getString(R.string.tip_resend_code) + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
