/*
 * Lets the user manage a certificate held through MKeySdk: check or change its PIN, start PIN
 * recovery, and switch three signing modes, each shown as an opened or disabled button background.
 * initViews wires every clickable view to onClick, shows the auth-sign row from preferences, then
 * asks CertCache for the certificate and draws the switches from its callback. Fingerprint and
 * scan-code states are kept by SignStatusUtil, keyed by mobile and certificate serial, while push
 * state is read from UserSession and changed through CertSignApi server calls. After each toggle,
 * refreshSignButtons re-reads all three stores, so the buttons follow stored state rather than the
 * click itself.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksmkey.CallResult;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.authsign.AuthSignMgrActivity;
import com.garlator.ksyunyiqian.activity.cert.CertFindPwdActivity;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.SignStatusUtil;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.CertUpdateHelper;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;
import com.garlator.ksyunyiqian.widget.OptionPopup;

/**
 * Settings screen for the user's certificate: password check, change and recovery, and the
 * fingerprint, push and scan-code sign switches. Certificate state arrives asynchronously from
 * CertCache, so certInfo and certSecondsLeft are set only after the load callback succeeds.
 */
public class CertSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Every toggle and refreshSignButtons dereference this, so they only work once the CertCache
     * load has delivered it.
     */
    private CertInfoBean certInfo;
    /**
     * Non-null while a push request is in flight; each completion path dismisses it and sets it
     * back to null, so the next push toggle creates and shows a fresh one.
     */
    private LoadDialog loadDialog = null;
    /**
     * Zero or negative means expired. For example, an end date one hour in the past gives -3600,
     * which blocks turning any mode on but still lets a mode that is on be turned off.
     */
    private long certSecondsLeft;
    /**
     * Its name, idNo and mobile build the JSON passed to MKeySdk.init, and mobile is the key for
     * the local sign records.
     */
    private UserInfo userInfo = null;
    private LinearLayout signLayout;
    private Button fingerprintButton;
    private Button messagePushButton;
    private Button scanCodeButton;
    private TextView authSignStatusText;

    /** 修改证书密码 */
    private void changeCertPassword() {
        // For name "A", idNo "1" and mobile "2" this yields {"name":"A","idNo":"1","mobile":"2"}.
        // toggleFingerprintSign and verifyCertPassword build the same shape.
        String json = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";

        MKeySdk.init(this, null, json).changePin(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                // Code "0" is success. Any other code shows the SDK message and hands the JSON,
                // result data and message to CacheUtil.handleSdkError.
                if (result.getCode().equals("0")) {

                    // Clears the sign PIN stored for this mobile and serial, then redraws all
                    // three switches from their stores.
                    SignStatusUtil.updateSignPin(userInfo.mobile, certInfo.getCertSn(), "");
                    refreshSignButtons();

                    ToastUtil.showShort(CertSetActivity.this, "修改证书密码成功");

                } else {
                    ToastUtil.showShort(CertSetActivity.this, result.getMessage());
                    CacheUtil.handleSdkError(CertSetActivity.this, json, result.getData(), result.getMessage());
                }
            }
        });
    }

    /**
     * On code 0, redraws only the push button and the auth-sign text, from UserSession and the
     * SP__AUTH_SIGN_STATUS preference; the returned object is not read. A nonzero code leaves the
     * UI as it was.
     */
    private void refreshAuthSignStatus(String certSn){
        RemoteApi.getCmaStatus(certSn, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object obj) {
                if(code ==0){
                    if(UserSession.isPushSignEnabled()==true){
                        messagePushButton.setBackgroundResource(R.mipmap.cert_opened);
                    }else{
                        messagePushButton.setBackgroundResource(R.mipmap.cert_desabled);
                    }

                    // Defaults to false, and Boolean.TRUE.equals maps a null to "未开启" as well.
                    Boolean authSignEnabled =(Boolean) PreferenceUtil.getPreference(MyApplication.getAppContext(), "SP__AUTH_SIGN_STATUS",false);
                    authSignStatusText.setText(Boolean.TRUE.equals(authSignEnabled)?"已开启":"未开启");
                }
            }
        });
    }

    /** 切换指纹签名 */
    private void toggleFingerprintSign() {
        // Expiry gate. When the certificate has expired and fingerprint signing is off, enabling
        // is refused. When it is already on, execution falls through so the user can still switch
        // it off.
        if (certSecondsLeft <= 0 && !SignStatusUtil.queryLocalSign(userInfo.mobile, certInfo.getCertSn())) {
            refreshSignButtons();
            ToastUtil.showShortAppContext("证书已经失效，请进行证书更新");
            return;
        }

        // Switching off is purely local: the flag and its stored data are cleared with no SDK
        // call.
        if (SignStatusUtil.queryLocalSign(userInfo.mobile, certInfo.getCertSn())) {
            SignStatusUtil.updateLocalSign(userInfo.mobile, certInfo.getCertSn(), false, "");
            refreshSignButtons();
            ToastUtil.showShortAppContext("指纹签名取消成功");
        } else {
            String json = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
            // Switching on needs two steps. unlockKey must return "0", then
            // CacheUtil.verifyFingerprint must also return "0", before anything is stored.
            MKeySdk.init(this, null, json).unlockKey(new OperationCallback() {
                @Override
                public void onResult(CallResult result) {
                    if (result.getCode().equals("0")) {

                        CacheUtil.verifyFingerprint(CertSetActivity.this, new CacheUtil.CertCallback() {
                            @Override
                            public void onResult(String code, String errMsg, String cypher) {
                                if (code.equals("0")) {
                                    // result is the outer unlockKey CallResult captured by this
                                    // inner callback, so its data is what gets saved, not the
                                    // fingerprint callback's cypher.
                                    SignStatusUtil.updateLocalSign(userInfo.mobile, certInfo.getCertSn(), true, result.getData());
                                } else {
                                    ToastUtil.showShortAppContext(errMsg);
                                    // Returning here skips the refresh and the success toast, so
                                    // the stored state stays unchanged.
                                    return;
                                }
                                refreshSignButtons();
                                ToastUtil.showShortAppContext("指纹签名设置成功");
                            }
                        });

                    } else {
                        ToastUtil.showShort(CertSetActivity.this, result.getMessage());
                    }
                }
            });
        }
    }

    /** 切换消息推送 */
    private void toggleMessagePush() {
        // App-wide push must be on before push signing can change. This check runs before the
        // expiry gate, so an expired certificate still gets this message first.
        if (!UserSession.isPushEnabled()) {
            ToastUtil.showShortAppContext("请先在用户中心->系统设置中，开启消息推送");
            return ;
        }

        // Same expiry rule as the other modes: with an expired certificate, push signing can only
        // be switched off.
        if (certSecondsLeft <= 0 && !UserSession.isPushSignEnabled()) {
            refreshSignButtons();
            ToastUtil.showShortAppContext("证书已经失效，请进行证书更新");
            return;
        }

        // The dialog is shown before either branch runs, and every callback path below dismisses
        // it.
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.loadingDialog);
            loadDialog.show();
        }
        if (UserSession.isPushSignEnabled()) {
            // Switching off is a server call. The buttons are redrawn on success and on failure
            // alike, by re-reading UserSession.
            CertSignApi.cancelAuth(new TextCallback() {
                @Override
                public void onTextChanged(int code, String msg) {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    if (code == 0) {
                        ToastUtil.showShortAppContext("推送免密取消成功");
                    } else {
                        ToastUtil.showShortAppContext(msg);
                    }

                    refreshSignButtons();
                }
            });
        }
        else {
            // If the cipher request succeeds, the dialog stays open. enablePushSign then
            // dismisses it once verification and activation finish.
            CacheUtil.getSignPin(this, certInfo.getCertSn(), new CacheUtil.CertCallback() {
                @Override
                public void onResult(final String code, String errMsg, String cypher) {
                    if (code.equals("0")) {
                        enablePushSign(cypher, certInfo.getCertSn());
                    } else {
                        if (loadDialog != null) {
                            loadDialog.dismiss();
                            loadDialog = null;
                        }
                        ToastUtil.showShortAppContext(errMsg);
                    }
                }
            });
        }
    }

    /**
     * Fingerprint and scan-code states come from SignStatusUtil by mobile and serial, and push
     * comes from UserSession. This needs userInfo, certInfo and the three button fields already
     * set.
     */
    private void refreshSignButtons() {
        if (SignStatusUtil.queryLocalSign(userInfo.mobile, certInfo.getCertSn())) {
            fingerprintButton.setBackgroundResource(R.mipmap.cert_opened);
        } else {
            fingerprintButton.setBackgroundResource(R.mipmap.cert_desabled);
        }

        if (UserSession.isPushSignEnabled() == true) {
            messagePushButton.setBackgroundResource(R.mipmap.cert_opened);
        }
        else{
            messagePushButton.setBackgroundResource(R.mipmap.cert_desabled);
        }

        if (SignStatusUtil.queryNoPinSign(userInfo.mobile, certInfo.getCertSn())) {
            scanCodeButton.setBackgroundResource(R.mipmap.cert_opened);
        } else {
            scanCodeButton.setBackgroundResource(R.mipmap.cert_desabled);
        }
    }

    /** 切换扫码签名 */
    private void toggleScanCodeSign() {
        // Expiry gate, as in toggleFingerprintSign: an expired certificate can still switch
        // scan-code signing off, but not on.
        if (certSecondsLeft <= 0 && !SignStatusUtil.queryNoPinSign(userInfo.mobile, certInfo.getCertSn())) {
            refreshSignButtons();
            ToastUtil.showShortAppContext("证书已经失效，请进行证书更新");
            return;
        }

        // Switching off is local: the flag and its stored value are cleared with no server or SDK
        // call.
        if (SignStatusUtil.queryNoPinSign(userInfo.mobile, certInfo.getCertSn())) {
            SignStatusUtil.updateNoPinSign(userInfo.mobile, certInfo.getCertSn(), false, "");
            refreshSignButtons();
            ToastUtil.showShortAppContext("扫码免密取消成功");
        } else {
            // Switching on only needs the sign PIN from CacheUtil; no server call is made.
            CacheUtil.getSignPin(this, certInfo.getCertSn(), new CacheUtil.CertCallback() {
                @Override
                public void onResult(final String code, String errMsg, String cypher) {
                    if (code.equals("0")) {
                        // The PIN from getSignPin is saved alongside the enabled flag.
                        SignStatusUtil.updateNoPinSign(userInfo.mobile, certInfo.getCertSn(), true, cypher);
                        refreshSignButtons();
                        ToastUtil.showShortAppContext(getString(R.string.nopin_sign_hint));
                    } else {
                        ToastUtil.showShortAppContext(errMsg);
                    }
                }
            });
        }
    }

    /** 开启推送免密 */
    private void enablePushSign(String cipher, final String certSn) {
        // cipher is the one obtained in toggleMessagePush. The authMsg returned by identity
        // verification is what the server activation receives.
        CertUpdateHelper.verifyIdentityWithMode(this, cipher, new CertUpdateHelper.AuthCallback() {
            @Override
            public void onResult(Boolean bSuccess, String errMsg, String authMsg) {
                // On success the dialog stays open until activateSign answers. On failure it is
                // dismissed here, because no further call follows.
                if (bSuccess) {
                    CertSignApi.activateSign(certSn, authMsg, new TextCallback() {
                        @Override
                        public void onTextChanged(int code, String errMsg) {
                            // The dialog is dismissed before the code is checked, so it closes on
                            // both outcomes.
                            if (loadDialog != null) {
                                loadDialog.dismiss();
                                loadDialog = null;
                            }
                            if (code == 0) {
                                ToastUtil.showShortAppContext("推送免密设置成功");
                            } else {
                                ToastUtil.showShortAppContext(errMsg);
                            }

                            refreshSignButtons();
                        }
                    });
                } else {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    ToastUtil.showShortAppContext(errMsg);
                }
            }
        });
    }


    /** 验证证书密码 */
    private void verifyCertPassword() {
        // Only checks the PIN through unlockKey. Success changes no stored state, unlike
        // toggleFingerprintSign, which saves the unlock result data.
        String json = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
        MKeySdk.init(this, null, json).unlockKey(new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                if (result.getCode().equals("0")) {
                    ToastUtil.showShort(CertSetActivity.this, "证书密码正确");
                } else {
                    ToastUtil.showShort(CertSetActivity.this, result.getMessage());
                    CacheUtil.handleSdkError(CertSetActivity.this, json, result.getData(), result.getMessage());
                }
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The fast-click filter by view id runs first, then CacheUtil.checkCertState. If either
        // stops the click, no action runs, including recovery and the auth-sign entry.
        if (ClickUtil.isFastClick(v.getId())) return;
        if (!CacheUtil.checkCertState(this)) {
            return;
        }

        switch (v.getId()) {
            case R.id.bt_verify_cert_password:
                verifyCertPassword();
                break;
            case R.id.bt_change_cert_password:
                changeCertPassword();
                break;
            case R.id.bt_cert_find_password:

                // Position 0 (SMS) opens CertFindPwdActivity and position 1 (authorization code)
                // opens CertForgotActivity; any other position does nothing.
                new OptionPopup(CertSetActivity.this, getString(R.string.take_photo), new String[]{"短信找回", "授权码找回"}, true).setListener(new OptionPopup.OptionListener() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        if(position == 0) {
                            Intent intent = new Intent(CertSetActivity.this, CertFindPwdActivity.class);
                            startActivity(intent);
                        }
                        else if(position == 1) {
                            Intent intent = new Intent(CertSetActivity.this, CertForgotActivity.class);
                            startActivity(intent);
                        }
                    }

                    // Title clicks are ignored.
                    @Override
                    public void onTitleClick(String value) {

                    }
                });


                break;
            case R.id.bt_fingerprint_sign:
                toggleFingerprintSign();
                break;
            case R.id.bt_mobile_message_push:
                toggleMessagePush();
                break;
            case R.id.bt_mobile_scan_code_sign:
                toggleScanCodeSign();
                break;
            case R.id.layout_open_auth_sign:
                // The pin-sign flag on the shared SignFlags instance is set to false before
                // AuthSignMgrActivity starts.
                SignFlags.getInstance().setPinSign(false); //设置授权签名
                startActivity(new Intent(this, AuthSignMgrActivity.class));
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The key must match the one used in setupLayout, otherwise this activity remains in
        // ActivityStack.
        ActivityStack.getInstance().removeActivity(getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only ever switches the layout to VISIBLE; nothing in this class hides it again.
        if (UserSession.isSignSettingEnabled()) {
            signLayout.setVisibility(View.VISIBLE);
        }
        // Re-reads the auth-sign preference on each resume, so returning from AuthSignMgrActivity
        // shows the current value.
        if (authSignStatusText != null) {
            Boolean authSignEnabled =(Boolean) PreferenceUtil.getPreference(this, "SP__AUTH_SIGN_STATUS", false);
            authSignStatusText.setText(Boolean.TRUE.equals(authSignEnabled)?"已开启":"未开启");
        }
    }

    /**
     * Left empty; all setup, including the certificate load, runs in initViews.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
            // Binds the three switch buttons and the sign section that onResume may show.
            showTitleWithBack(getString(R.string.title_set));
            signLayout = findViewById(R.id.layout_cert_set_sign);
            fingerprintButton = findViewById(R.id.bt_fingerprint_sign);
            messagePushButton = findViewById(R.id.bt_mobile_message_push);
            scanCodeButton = findViewById(R.id.bt_mobile_scan_code_sign);

        LinearLayout authSignLayout = findViewById(R.id.layout_auth_sign);
        authSignStatusText = findViewById(R.id.text_auth_sign_status);

        findViewById(R.id.bt_verify_cert_password).setOnClickListener(this);
        findViewById(R.id.bt_change_cert_password).setOnClickListener(this);
        findViewById(R.id.bt_cert_find_password).setOnClickListener(this);
        findViewById(R.id.bt_fingerprint_sign).setOnClickListener(this);
        findViewById(R.id.bt_mobile_message_push).setOnClickListener(this);
        findViewById(R.id.bt_mobile_scan_code_sign).setOnClickListener(this);
        findViewById(R.id.layout_open_auth_sign).setOnClickListener(this);

        // SP_SUPPORT_AUTH_SIGN decides whether the auth-sign row is shown; the default of false
        // makes it GONE.
        Boolean supportAuthSign =(Boolean) PreferenceUtil.getPreference(this, "SP_SUPPORT_AUTH_SIGN",false);
        if(Boolean.TRUE.equals(supportAuthSign)){
            authSignLayout.setVisibility(View.VISIBLE);
        }
        else{
            authSignLayout.setVisibility(View.GONE);
        }

        Boolean authSignEnabled =(Boolean) PreferenceUtil.getPreference(this, "SP__AUTH_SIGN_STATUS", false);
        authSignStatusText.setText(Boolean.TRUE.equals(authSignEnabled)?"已开启":"未开启");

        // Must be set before loadCert, because the load callback reads userInfo.mobile.
        userInfo = UserSession.getUserInfo();
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String errMsg, CertInfoBean certInfoBean) {
                if (code == 0) {
                    certInfo = certInfoBean;

                    // For example, an end date 30 days ahead gives 2,592,000 seconds, and an end
                    // date already passed gives zero or less.
                    certSecondsLeft = DateUtil.secondsUntil(certInfo.getEndDate());
                    // On expiry, push signing is forced off in UserSession and the stored sign PIN
                    // is cleared before the buttons are drawn. Fingerprint and scan-code flags
                    // keep their stored values, so they can still be switched off.
                    if (certSecondsLeft <= 0) {
                        UserSession.setPushSignEnabled(false);
                        SignStatusUtil.updateSignPin(userInfo.mobile, certInfoBean.getCertSn(), "");
                    }

                    refreshSignButtons();
                    // Runs after the local redraw, then redraws the push button and auth-sign text
                    // again once the server status arrives.
                    refreshAuthSignStatus(certInfoBean.getCertSn());
                } else {
                    ToastUtil.showShortAppContext(errMsg);
                    // If the load fails, certInfo stays null and certSecondsLeft stays 0.
                    close();
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.cert_set_layout);
        // Registers this activity under getLocalClassName; onDestroy removes it with the same key.
        ActivityStack.getInstance().addActivity(getLocalClassName(), this);
    }

}
