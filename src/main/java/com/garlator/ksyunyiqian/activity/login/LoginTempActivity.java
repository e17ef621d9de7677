package com.garlator.ksyunyiqian.activity.login;

import android.widget.EditText;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Temporary login from the login screen's "more": the account's phone and password (/user/login),
 * no SMS. While NodeConfigActivity has intranet mode on, it goes to the intranet node stored there.
 */
public class LoginTempActivity extends BaseActivity {

    EditText mPhoneET;
    EditText mCodeET;

    private Unbinder unbinder;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_login_temp);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("临时登录");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    public void onViewClicked() {
        String phone = LoginActivity.checkedPhone(this, mPhoneET);
        String password = mCodeET.getText().toString();
        if (phone == null) {
            return;
        }
        if (password.isEmpty()) {
            ToastUtil.showShort(this, getString(R.string.new_password_notify));
            return;
        }
        hideKeyboard();
        // A node is stored whole from its QR code, so a node URL means a node is configured.
        if (CacheUtil.isIntranet() && !UserSession.getNodeUrl().isEmpty()) {
            // The session then stays on the node: the backend and the SDK's key server (Home hands
            // UserSession's server URL to the SDK).
            BaseUrlStore.setBaseUrl(UserSession.getNodeUrl());
            RetrofitClient.getInstance().setBaseUrl(UserSession.getNodeUrl());
            UserSession.setServerUrl(UserSession.getNodeSdkUrl());
        }
        showLoading();
        AccountApi.loginByPassword(phone, password, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code == 0) {
                    LoginActivity.enterHome(LoginTempActivity.this, (LoginResponse.Tokens) data);
                } else {
                    hideLoading();
                    ToastUtil.showShort(LoginTempActivity.this, msg);
                }
            }
        });
    }
}
