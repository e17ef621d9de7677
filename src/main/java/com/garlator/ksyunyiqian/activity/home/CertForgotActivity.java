/*
 * Resets the certificate PIN once an authorization code checks out. The certificate is loaded into
 * a field when the page opens. onClick validates the input before starting the chain of
 * verifyAuthCode and then setPasswordAfterAuth. One loading dialog is kept across both network
 * steps and the SDK call, and each failure path dismisses it and shows a message while leaving the
 * page open.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;
import android.widget.EditText;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

/**
 * Takes an authorization code and verifies it through RemoteApi. It then calls the SDK's
 * resetPin with a new SDK auth code, and on success stores an empty sign PIN for the
 * certificate.
 */
public class CertForgotActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only when CertCache reports code 0; its serial keys the stored PIN after a
     * successful reset.
     */
    private CertInfoBean certInfo;
    private EditText authCodeInput;

    /**
     * Created in verifyAuthCode and dismissed by whichever later step ends the chain, whether it
     * succeeds or fails.
     */
    private LoadDialog loadDialog = null;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_certforgot);
    }

    /**
     * A code of 0 hands off to setPasswordAfterAuth with the dialog still showing; any other code
     * dismisses it and shows the server message.
     */
    private void verifyAuthCode(String authCode) {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.myLoadDialog);
            loadDialog.show();
        }
        RemoteApi.checkAuthCode(authCode, new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code == 0) {
                    setPasswordAfterAuth();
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

    private void setPasswordAfterAuth() {
        // This is reached only after checkAuthCode returns 0, while the dialog from verifyAuthCode
        // is still showing.
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code == 0) {
                    SDKAuthResponse.SDKAuth response = (SDKAuthResponse.SDKAuth) data;
                    UserInfo userInfo = UserSession.getUserInfo();

                    String requestInfo = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
                    // resetPin gets the freshly fetched SDK auth code together with the user's
                    // name, ID number and mobile as JSON.
                    MKeySdk.init(CertForgotActivity.this, response.getCode(), requestInfo).resetPin(new OperationCallback() {
                        @Override
                        public void onResult(CallResult callResult) {
                            if (loadDialog != null) {
                                loadDialog.dismiss();
                                loadDialog = null;
                            }

                            if (callResult.getCode().equals("0")) {
                                // Stores an empty sign PIN for this mobile and certificate serial,
                                // then closes. A failed reset only shows the SDK message, so the
                                // user can try again.
                                SignStatusUtil.updateSignPin(userInfo.mobile, certInfo.getCertSn(), "");
                                ToastUtil.showShort(CertForgotActivity.this, "设置密码成功");
                                close();
                            } else {
                                ToastUtil.showShort(CertForgotActivity.this, callResult.getMessage());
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

    @Override
    protected void initData() {
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String msg, CertInfoBean cert) {
                if (code == 0) {
                    certInfo = cert;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Repeated fast taps are dropped, the keyboard is hidden, and nothing is sent without a
        // network connection.
        if (ClickUtil.isFastClick()) {
            return;
        }
        hideKeyboard();
        if (!CacheUtil.checkNetwork(this)) {
            return;
        }
        String authCode = authCodeInput.getText().toString();
        // An empty code shows a prompt instead of calling the server.
        if (authCode == null || authCode.length() == 0) {
            ToastUtil.showShortAppContext("请输入授权码");

        } else {
            verifyAuthCode(authCode);
        }
    }

    @Override
    protected void initViews() {
        showTitleWithBack("找回证书密码");
        authCodeInput = findViewById(R.id.auth_code_input);
        findViewById(R.id.auth_next_btn).setOnClickListener(this);

    }
}
