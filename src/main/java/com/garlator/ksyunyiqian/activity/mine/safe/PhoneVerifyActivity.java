/*
 * Verifies the signed-in user's phone number by SMS, then opens PhoneSetActivity. Tapping the
 * get-code button starts a 60-second CodeCountDownTimer, which greys out and locks the button, and
 * then requests a code for the stored mobile number. A failed request cancels the timer and
 * restores the button. The confirm button sends the typed code with the same "4" type value, and
 * result code 0 replaces this screen with PhoneSetActivity. The callbacks, the timer and onDestroy
 * share countDownTimer and loadDialog, and onDestroy cancels or dismisses whichever is still set.
 */
package com.garlator.ksyunyiqian.activity.mine.safe;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener {

    private Button sendCodeButton;
    private TextView phoneText;
    private EditText codeInput;

    /**
     * Created by verifyCode and set back to null in its callback or in onDestroy. The null check
     * in verifyCode keeps a second verify from opening another dialog while one is still set.
     */
    private LoadDialog loadDialog = null;

    /**
     * Non-null only while a countdown runs: onFinish, a failed send and onDestroy each cancel it
     * and null it, so the next press builds a fresh timer.
     */
    private CodeCountDownTimer countDownTimer;
    private UserInfo userInfo;


    private void sendCode(String phone) {
        // Only a non-zero result code is handled here; after a successful send the countdown keeps
        // running until it finishes. The reset uses send_code text in blue, while a finished
        // countdown shows get_code instead.
        AccountApi.sendSmsCode(phone, "4", "", new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    sendCodeButton.setClickable(true);
                    sendCodeButton.setText(getString(R.string.send_code));
                    sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_color));

                }
            }
        });

    }

    private void verifyCode(String code) {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.mas_dialog);
            loadDialog.show();
        }

        AccountApi.verifySmsCode(code, "4", new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {

                if (loadDialog != null) {
                    loadDialog.dismiss();
                    loadDialog = null;
                }

                // Only code 0 counts as verified. finish() removes this screen, so going back from
                // PhoneSetActivity does not return here.
                if (code == 0) {
                    Intent intent = new Intent(PhoneVerifyActivity.this, PhoneSetActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        if (ClickUtil.isFastClick(view.getId())) {
            return;
        }

        hideKeyboard();

        switch (view.getId()) {
            case R.id.getCodeBtn:
                // 1000 * 60 ms with 1000 ms ticks is a 60-second countdown. It is started before
                // the request, so the button is locked while the code is being sent.
                countDownTimer = new CodeCountDownTimer(1000 * 60, 1000);
                countDownTimer.start();
                sendCode(userInfo.mobile);
                break;
            case R.id.sureBtn:
                String code = codeInput.getText().toString();
                // Only an empty entry is rejected here; any non-empty code, whatever its length,
                // is sent to the server.
                if (code.equals("")) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.code_length_error));
                    return;
                }

                verifyCode(code);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (loadDialog != null) {
            loadDialog.dismiss();
            loadDialog = null;
        }
    }

    @Override
    protected void initData() {
        userInfo = UserSession.getUserInfo();

        // The formatted phone is only displayed. The raw userInfo.mobile is what sendCode sends.
        String phone = StringUtil.formatPhone(userInfo.mobile);
        phoneText.setText(phone);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("验证手机号码");

        phoneText = findViewById(R.id.phoneText);
        sendCodeButton = findViewById(R.id.getCodeBtn);
        codeInput = findViewById(R.id.codeInput);

        findViewById(R.id.getCodeBtn).setOnClickListener(this);
        findViewById(R.id.sureBtn).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {

        setContentView(R.layout.activity_phone_verify);

    }

    /**
     * Inner class so it can drive sendCodeButton and clear the activity's countDownTimer field
     * when it ends.
     */
    private class CodeCountDownTimer extends CountDownTimer {

        private CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setClickable(true);
            sendCodeButton.setText(getString(R.string.get_code));
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), 2131034451));

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Every tick locks and greys the button again, so a reset done by another path is
            // overridden while the timer runs.
            sendCodeButton.setClickable(false);
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_color_8));

            // Integer division truncates the remaining time, e.g. 59400 ms shows get_code text
            // followed by "(59)".
            sendCodeButton.setText(getString(R.string.get_code) + "("+millisUntilFinished / 1000 + ")");
        }
    }
}
