package com.garlator.ksyunyiqian.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.receiver.WechatBroadcastReceiver;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.util.ValidationUtil;
import com.garlator.ksyunyiqian.widget.LoginPopDialog;
import com.garlator.ksyunyiqian.widget.LoginPopView;
import com.garlator.ksyunyiqian.widget.PrivacyDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The launcher. On first launch (or until the privacy dialog is agreed to) it asks for the
 * agreement; a session still logged in goes straight on to Home; otherwise the SMS login form, with
 * WeChat login and, under "more", the temporary login and the network help page.
 */
public class LoginActivity extends BaseActivity {

    EditText mPhoneET;
    Button mLoginCodeBtn;
    EditText mLoginCodeET;
    TextView mServerTip;
    LinearLayout mWechatLL;
    ImageView mWechatIV;

    private Unbinder unbinder;
    private CountDownTimer countDownTimer;
    private WechatBroadcastReceiver wechatReceiver;
    /** The agreement tick under the login button; login is refused while it is off. */
    private boolean agreed = false;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_login);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        // The login form has its own header (logo and "more"), so the base title bar is hidden.
        titleBar.setVisibility(View.GONE);
        registerWechatReceiver();
    }

    @Override
    protected void initData() {
        if (!UserSession.isAgreed()) {
            showPrivacyDialog();
        } else if (UserSession.isLoggedIn()) {
            openHome(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showServerTip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        unregisterReceiver(wechatReceiver);
        unbinder.unbind();
    }

    private void showPrivacyDialog() {
        new PrivacyDialog(this).show("同意", "不同意", new PrivacyDialog.PrivacyResultCallback() {
            @Override
            public void onResult(Boolean isAgreed) {
                // Launched is stored either way, so that MyApplication holds its set-up back on
                // later starts until the user has agreed.
                UserSession.setLaunched(true);
                if (isAgreed) {
                    UserSession.setAgreed(true);
                    MyApplication.getInstance().initConfig();
                    showServerTip();
                } else {
                    exitApp();
                }
            }
        });
    }

    /** Names the intranet node while intranet mode is on, else the backend in use. */
    private void showServerTip() {
        if (CacheUtil.isIntranet()) {
            mServerTip.setText("当前节点：" + UserSession.getNodeName());
        } else {
            mServerTip.setText("当前服务器：" + BaseUrlStore.getBaseUrl());
        }
    }

    public void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.login_code_btn:
                sendCode();
                break;
            case R.id.login_login_btn:
                login();
                break;
            case R.id.login_agree_ll:
                agreed = !agreed;
                // The tick image inside follows the row's selected state.
                v.setSelected(agreed);
                break;
            case R.id.login_wechat_iv:
                if (!agreed) {
                    ToastUtil.showShort(this, getString(R.string.login_agree_notify));
                    return;
                }
                // The result comes back through WXEntryActivity's broadcast to wechatReceiver.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "user_login";
                MyApplication.getWxApi().sendReq(req);
                break;
            case R.id.login_more_iv:
                new LoginPopDialog(this).show(new LoginPopView.TempLoginListener() {
                    @Override
                    public void onTempLogin() {
                        startActivity(new Intent(LoginActivity.this, LoginTempActivity.class));
                    }
                }, new LoginPopView.NetworkCheckListener() {
                    @Override
                    public void onNetworkCheck() {
                        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                        intent.putExtra("title", "未能连接到互联网");
                        intent.putExtra("url", "file:///android_asset/network_solution.html");
                        startActivity(intent);
                    }
                });
                break;
            default:
                // The logo and the background take a tap as "done typing".
                hideKeyboard();
                break;
        }
    }

    private void sendCode() {
        // A running countdown holds the button (a tap that still arrives is ignored).
        if (countDownTimer != null) {
            return;
        }
        final String phone = checkedPhone(this, mPhoneET);
        if (phone == null) {
            return;
        }
        // As on the register screen, the phone's organisations are asked first; this also stores
        // the organisation MineActivity compares with.
        ApiRequests.queryDeptList(this, phone, new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code != 0) {
                    ToastUtil.showShortAppContext(msg);
                    return;
                }
                countDownTimer = startCountDown(mLoginCodeBtn);
                // smsType "2": the login code
                AccountApi.sendSmsCode(phone, "2", UserSession.getNodeCode(), new TextCallback() {
                    @Override
                    public void onTextChanged(int code, String msg) {
                        if (code != 0) {
                            ToastUtil.showShortAppContext(msg);
                            stopCountDown();
                        }
                    }
                });
            }
        });
    }

    private void stopCountDown() {
        stopCountDown(countDownTimer, mLoginCodeBtn);
        countDownTimer = null;
    }

    /** Stops the count-down startCountDown began, if any, and unlocks the code button. */
    static void stopCountDown(CountDownTimer timer, Button button) {
        if (timer != null) {
            timer.cancel();
        }
        button.setEnabled(true);
        button.setText(button.getContext().getString(R.string.get_code));
    }

    /** The phone typed, or null after telling the user what is wrong with it. */
    static String checkedPhone(BaseActivity screen, EditText field) {
        String phone = field.getText().toString().trim();
        if (phone.isEmpty()) {
            ToastUtil.showShort(screen, screen.getString(R.string.account_notify));
            return null;
        }
        if (!ValidationUtil.isPhoneValid(phone)) {
            ToastUtil.showShort(screen, screen.getString(R.string.account_format_notify));
            return null;
        }
        return phone;
    }

    /** Locks the code button for 60 s, showing the seconds left; it unlocks by itself after. */
    static CountDownTimer startCountDown(final Button button) {
        button.setEnabled(false);
        return new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText(button.getContext().getString(R.string.get_vcode) + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                stopCountDown(null, button);
            }
        }.start();
    }

    private void login() {
        String phone = checkedPhone(this, mPhoneET);
        String code = mLoginCodeET.getText().toString().trim();
        if (phone == null) {
            return;
        }
        if (code.isEmpty()) {
            ToastUtil.showShort(this, getString(R.string.vcode_notify));
            return;
        }
        if (!agreed) {
            ToastUtil.showShort(this, getString(R.string.login_agree_notify));
            return;
        }
        hideKeyboard();
        showLoading();
        AccountApi.loginByCode(phone, code, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code == 0) {
                    enterHome(LoginActivity.this, (LoginResponse.Tokens) data);
                } else {
                    hideLoading();
                    ToastUtil.showShort(LoginActivity.this, msg);
                }
            }
        });
    }

    /**
     * Ends every login: drops the certificate cached for an earlier user, stores the tokens, loads
     * the user (RemoteApi.getUserInfo marks the session logged in) and opens Home; a failure is
     * shown on the screen, which stays.
     */
    static void enterHome(final BaseActivity screen, LoginResponse.Tokens tokens) {
        CacheUtil.clear(screen);
        UserSession.setToken(tokens.getToken());
        UserSession.setRefreshToken(tokens.getRefreshToken());
        RemoteApi.getUserInfo(new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                screen.hideLoading();
                if (code == 0) {
                    openHome(screen);
                } else {
                    ToastUtil.showShort(screen, msg);
                }
            }
        });
    }

    /** Home becomes the only screen of the task: the login screens below it close. */
    static void openHome(BaseActivity screen) {
        Intent intent = new Intent(screen, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        screen.startActivity(intent);
        screen.finish();
    }

    private void registerWechatReceiver() {
        wechatReceiver = new WechatBroadcastReceiver(new WechatBroadcastReceiver.LoginResultListener() {
            @Override
            public void onResult(boolean status, String message, String unionId) {
                if (status) {
                    loginByWechat(unionId);
                } else {
                    ToastUtil.showShort(LoginActivity.this, message);
                }
            }
        });
        IntentFilter filter = new IntentFilter("WECHAT_LOGIN_BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wechatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wechatReceiver, filter);
        }
    }

    /**
     * Logs in the user the WeChat account is bound to. A WeChat account bound to no phone yet gets
     * no token: BindPhoneActivity binds one and logs in.
     */
    private void loginByWechat(final String unionId) {
        showLoading();
        AccountApi.loginByWechat(unionId, "user_login", new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code != 0) {
                    hideLoading();
                    ToastUtil.showShort(LoginActivity.this, msg);
                    return;
                }
                LoginResponse.Tokens tokens = (LoginResponse.Tokens) data;
                if (tokens.getToken() == null || tokens.getToken().isEmpty()) {
                    hideLoading();
                    Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                    intent.putExtra("openId", unionId);
                    startActivity(intent);
                } else {
                    enterHome(LoginActivity.this, tokens);
                }
            }
        });
    }
}
