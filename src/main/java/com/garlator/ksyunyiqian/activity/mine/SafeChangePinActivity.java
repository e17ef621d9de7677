package com.garlator.ksyunyiqian.activity.mine;

import android.widget.EditText;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ToastUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 修改PIN码: changes the app PIN of the safety centre (UserSession.getPin / isPinSet, which shows
 * the fingerprint switch). The current PIN must match the stored one, empty while none is set, and
 * the new PIN must be typed twice alike.
 */
public class SafeChangePinActivity extends BaseActivity {

    EditText mPinEt;
    EditText mPinNewEt;
    EditText mPinReNewEt;

    private Unbinder unbinder;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_safe_change_pin);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("修改PIN码");
    }

    @Override
    protected void initData() {
    }

    void onViewClicked() {
        hideKeyboard();
        String newPin = mPinNewEt.getText().toString();
        if (!mPinEt.getText().toString().equals(UserSession.getPin())) {
            ToastUtil.showShort(this, "原PIN码错误");
        } else if (newPin.isEmpty()) {
            ToastUtil.showShort(this, "请输入新PIN码");
        } else if (!newPin.equals(mPinReNewEt.getText().toString())) {
            ToastUtil.showShort(this, "两次输入的新PIN码不一致");
        } else {
            UserSession.setPin(newPin);
            ToastUtil.showShort(this, "PIN码修改成功");
            close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }
}
