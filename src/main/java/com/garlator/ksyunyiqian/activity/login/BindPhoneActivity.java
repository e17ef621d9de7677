/*
 * Binds a phone number to a WeChat account and logs the user in. sendCode checks the phone with
 * LoginActivity.checkedPhone, starts the shared countdown on the code button and asks for an SMS
 * code. bind checks the phone and the code, then sends them with the intent's openId; on success,
 * LoginActivity.enterHome takes over with the returned tokens. countDownTimer also serves as the
 * guard against asking for a second code during a countdown.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ToastUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Opened by LoginActivity when a WeChat login finds no phone bound to the WeChat account (extra
 * "openId", the account's unionid): binds the phone, checked by an SMS code, and logs in
 * (/wx/user/register).
 */
public class BindPhoneActivity extends BaseActivity {

    EditText mPhoneET;
    EditText mCodeET;
    Button mCodeBtn;

    private Unbinder unbinder;
    /**
     * sendCode does nothing while this is non-null. It is cleared on a failed send and in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_bind_phone);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("绑定手机号");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        unbinder.unbind();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_phone_code_btn:
                sendCode();
                break;
            case R.id.bind_phone_submit_btn:
                bind();
                break;
            // Any other view routed to this handler only hides the keyboard.
            default:
                hideKeyboard();
                break;
        }
    }

    private void sendCode() {
        String phone = LoginActivity.checkedPhone(this, mPhoneET);
        // Stops here when the phone fails LoginActivity's check or a countdown is already running.
        if (countDownTimer != null || phone == null) {
            return;
        }
        countDownTimer = LoginActivity.startCountDown(mCodeBtn);
        // smsType "2", the login code: the binding logs the user in
        AccountApi.sendSmsCode(phone, "2", UserSession.getNodeCode(), new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    // Stopping the timer and clearing the field lets the user ask for a code again
                    // at once.
                    LoginActivity.stopCountDown(countDownTimer, mCodeBtn);
                    countDownTimer = null;
                }
            }
        });
    }

    private void bind() {
        String phone = LoginActivity.checkedPhone(this, mPhoneET);
        if (phone == null) {
            return;
        }
        String code = mCodeET.getText().toString().trim();
        if (code.isEmpty()) {
            ToastUtil.showShort(this, getString(R.string.vcode_notify));
            return;
        }
        hideKeyboard();
        showLoading();
        // Inside the callback, the reply's code shadows the typed code, so only the server's code
        // is tested there.
        AccountApi.loginByWechatCode(phone, code, getIntent().getStringExtra("openId"), new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code == 0) {
                    // The loading dialog is not hidden on success; enterHome takes over with the
                    // login tokens.
                    LoginActivity.enterHome(BindPhoneActivity.this, (LoginResponse.Tokens) data);
                } else {
                    hideLoading();
                    ToastUtil.showShort(BindPhoneActivity.this, msg);
                }
            }
        });
    }
}
