/*
 * Handles both buttons in one click handler. The phone is checked first for either button; the
 * code button then only requests an SMS, while the confirm button also needs a non-empty code and
 * calls the backend. The countdownTimer field is shared by sendCode, resetCodeButton and
 * onDestroy. resetCodeButton cancels and clears it, so an early failure or the natural finish
 * leaves the button usable. onDestroy cancels any timer still running, so no tick touches views
 * after they are unbound.
 */
package com.garlator.ksyunyiqian.activity.mine.safe;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.util.ValidationUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 更换手机号, opened by PhoneVerifyActivity once the current phone is verified: a code is sent to
 * the new phone (/sms/send, type 4 as for the current one) and the new phone with its code goes to
 * /user/changephone. On success the session's user takes the new phone and the "mine" screen hears
 * of it (MINE_UPDATA_BROADCAST, TYPE_PHONE).
 */
public class PhoneSetActivity extends BaseActivity {

    EditText mPhoneEt;
    Button mCodeBtn;
    EditText mCodeEt;

    private Unbinder unbinder;
    private CountDownTimer countDownTimer;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_phone_set);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("更换手机号");
    }

    @Override
    protected void initData() {
    }

    /**
     * Validation runs before the id check, so an invalid phone blocks both sending a code and
     * submitting. The keyboard is hidden on every tap.
     */
    void onViewClicked(View view) {
        hideKeyboard();
        final String phone = mPhoneEt.getText().toString().trim();
        if (!ValidationUtil.isPhoneValid(phone)) {
            ToastUtil.showShort(this, getString(R.string.account_format_notify));
            return;
        }
        if (view.getId() == R.id.safe_set_phone_code_btn) {
            sendCode(phone);
            return;
        }
        String code = mCodeEt.getText().toString().trim();
        if (code.isEmpty()) {
            ToastUtil.showShort(this, getString(R.string.vcode_notify));
            return;
        }
        showLoading();
        RemoteApi.changePhone(phone, code, new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                hideLoading();
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    return;
                }
                // The session user may be absent. The separate phone value is still updated, so
                // both stores agree whenever a user exists.
                UserInfo user = UserSession.getUserInfo();
                if (user != null) {
                    user.mobile = phone;
                    UserSession.setUserInfo(user);
                }
                UserSession.setPhone(phone);
                // setPackage limits delivery to this app's own receivers. The extras carry the
                // type tag and the new phone.
                Intent intent = new Intent("MINE_UPDATA_BROADCAST");
                intent.setPackage(getPackageName());
                intent.putExtra("type", "TYPE_PHONE");
                intent.putExtra("phone", phone);
                sendBroadcast(intent);
                ToastUtil.showShortAppContext("手机号更换成功");
                close();
            }
        });
    }

    /** Locks the button for 60 s while the code is on its way; a refused request unlocks it. */
    private void sendCode(String phone) {
        // The button is locked and the countdown started before the request goes out, so a second
        // tap cannot start a parallel countdown. For example, at 42,500 ms left the label reads
        // the get-code text with (42).
        mCodeBtn.setEnabled(false);
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCodeBtn.setText(getString(R.string.get_code) + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                resetCodeButton();
            }
        }.start();
        AccountApi.sendSmsCode(phone, "4", "", new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                // Only a failure reply acts here: resetCodeButton cancels the countdown and
                // unlocks the button at once.
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    resetCodeButton();
                }
            }
        });
    }

    private void resetCodeButton() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        mCodeBtn.setEnabled(true);
        mCodeBtn.setText(getString(R.string.get_code));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unbinder.unbind();
    }
}
