/*
 * Registers a new account identified by a phone number, using an SMS verification code and a
 * password. The send-code button and the register button both validate the account locally, then
 * call ApiRequests.queryDeptList for it. Only a status of 0 lets them go on to
 * sendVerificationCode or register. The send-code path starts a 60-second CodeCountDownTimer that
 * disables and relabels the button, and a failed send cancels it and restores the button. A
 * successful registration returns the account to the caller under result code 1000 and closes the
 * screen.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.LoginBaseActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.util.ValidationUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

public class RegisterActivity extends LoginBaseActivity implements View.OnClickListener {

    private EditText accountView;
    private Button sendCodeButton;
    private EditText codeView;
    private ImageView passwordToggleView;
    private EditText passwordView;

    /**
     * Tracks which input type the password field has, so the toggle knows which way to switch; it
     * starts masked.
     */
    boolean passwordVisible = false;

    /**
     * Null when no countdown is running. Set by sendVerificationCode and cleared by onFinish, by a
     * failed send, or by onDestroy.
     */
    private CodeCountDownTimer countDownTimer;

    /**
     * Non-null only while a register request is in flight; the callback dismisses it and resets it
     * to null.
     */
    private LoadDialog loadingDialog = null;

    /**
     * Counts down the resend wait on sendCodeButton using the outer activity's views and
     * resources, so it must not outlive the activity; onDestroy cancels it.
     */
    private class CodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    总时长
         * @param countDownInterval 时间间隔
         */
        private CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the button is re-enabled with its original label and
            // colour. The field is cleared so that a later send creates a fresh timer.
            sendCodeButton.setClickable(true);
            sendCodeButton.setText(getString(R.string.get_vcode));
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setClickable(false);
            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_medium));
            // Shown seconds come from integer division. For example, with 59500 ms left, 59500 /
            // 1000 = 59, so the text becomes the get_vcode string followed by "(59)".
            sendCodeButton.setText(getString(R.string.get_vcode).concat("(") + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * The countdown starts before the SMS request is made, not after it succeeds. The node code
     * from UserSession is sent along with the phone number.
     */
    private void sendVerificationCode() {
        // 1分钟倒计时
        countDownTimer = new CodeCountDownTimer(60000, 1000);
        countDownTimer.start();

        AccountApi.sendSmsCode(accountView.getText().toString(), "1",
                UserSession.getNodeCode(), new TextCallback() {
                    @Override
                    public void onTextChanged(int status, String errorString) {
                        // Any non-zero status is a failure. The error text is shown, the countdown
                        // is stopped, and the button is reset to the same state onFinish would
                        // give it.
                        if (status != 0) {
                            ToastUtil.showShortAppContext(errorString);

                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }

                            // 恢复初始状态
                            sendCodeButton.setClickable(true);
                            sendCodeButton.setText(getString(R.string.get_vcode));
                            sendCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        }
                    }
                });
    }

    private void register(final String account, final String code, final String password) {
        // The dialog is created only when none is showing, so a second call before the first
        // response does not stack dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadDialog(RegisterActivity.this, R.style.loading);
            loadingDialog.show();
        }

        AccountApi.register(account, code, password, new TextCallback() {
            @Override
            public void onTextChanged(int status, String errorString) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // On success the typed account goes back as the user_account extra with result
                // code 1000, so the calling screen can read it in its onActivityResult.
                if (status == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("user_account", account);
                    setResult(1000, intent);
                    ToastUtil.showShortAppContext(getString(R.string.register_success));

                    finish();
                } else {
                    ToastUtil.showShort(RegisterActivity.this, errorString);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // ClickUtil.isFastClick is keyed by view id, so repeated quick taps on the same control
        // are dropped before any validation or network call.
        if (ClickUtil.isFastClick(v.getId())) {
            return;
        }

        switch (v.getId()) {
            case R.id.send_code_btn: {
                String account = accountView.getText().toString();
                if (account.length() == 0) {
                    ToastUtil.showShort(RegisterActivity.this, getString(R.string.account_notify));
                    return;
                }

                if (!ValidationUtil.isPhoneValid(account)) {
                    ToastUtil.showShort(RegisterActivity.this, getString(R.string.account_format_notify));
                    return;
                }

                // The account must pass this queryDeptList call with status 0 before an SMS code
                // is requested; otherwise its error text is shown and no timer starts.
                ApiRequests.queryDeptList(RegisterActivity.this, account, new TextCallback() {
                    @Override
                    public void onTextChanged(int status, String errorString) {
                        if (status == 0) {
                            sendVerificationCode();
                        } else {
                            ToastUtil.showShortAppContext(errorString);
                        }
                    }
                });
            }
            break;

            case R.id.password_toggle_btn: {
                // Switching the input type between the password and visible-password variations
                // masks or reveals the text; both keep TYPE_CLASS_TEXT.
                if (passwordVisible) {
                    passwordToggleView.setImageResource(R.mipmap.ic_visibility_off_white_24);
                    passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = false;
                } else {
                    passwordToggleView.setImageResource(R.mipmap.ic_visibility_on_white_24);
                    passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = true;
                }
            }
            break;

            case R.id.register_btn: {
                // Checks run in order. First the account must be present and a valid phone number.
                // Then the password must be present, at least 8 characters and accepted by
                // isPasswordValid. Then the code must be non-empty. The first failure shows its
                // message and stops.
                final String account = accountView.getText().toString();
                if (account.isEmpty()) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.account_notify));
                    return;
                }

                if (!ValidationUtil.isPhoneValid(account)) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.account_format_notify));
                    return;
                }

                //密码
                final String password = passwordView.getText().toString();
                if (password.isEmpty()) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.new_password_notify));
                    return;
                }

                if (password.length() < 8) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.password_length_notify));
                    return;
                }

                if (!ValidationUtil.isPasswordValid(password)) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.password_format_notify));
                    return;
                }

                //验证码
                final String code = codeView.getText().toString();
                if (code.isEmpty()) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.vcode_notify));
                    return;
                }

                // The same queryDeptList check used before sending a code must pass again here
                // before register is called with the validated values.
                ApiRequests.queryDeptList(RegisterActivity.this, account, new TextCallback() {
                    @Override
                    public void onTextChanged(int status, String errorString) {
                        if (status == 0) {
                            register(account, code, password);
                        } else {
                            ToastUtil.showShortAppContext(errorString);
                        }
                    }
                });
            }
            break;

            default:
                break;
        }
    }

    /**
     * Cancelling here stops onTick and onFinish from touching the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        showTitleWithBack("注册");

        accountView = findViewById(R.id.account_edt);

        sendCodeButton = findViewById(R.id.send_code_btn);
        codeView = findViewById(R.id.vcode_edt);

        passwordToggleView = findViewById(R.id.password_toggle_btn);
        passwordView = findViewById(R.id.input_password_edt);

        findViewById(R.id.send_code_btn).setOnClickListener(this);

        findViewById(R.id.password_toggle_btn).setOnClickListener(this);

        findViewById(R.id.register_hint_tv).setOnClickListener(this);

        findViewById(R.id.register_btn).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_register);
    }

}
