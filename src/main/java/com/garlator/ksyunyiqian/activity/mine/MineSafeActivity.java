/*
 * Security-center screen that shows and toggles the gesture lock, fingerprint unlock and WeChat
 * binding, and links to password change, phone change and account deletion. initData paints each
 * switch from LockUtils and UserSession, and onClick dispatches each tap. The user field loaded in
 * initData is shared by onClick, bindWechat, unbindWechat and logout, which update it and write it
 * back to UserSession. WeChat binding is a round trip: onClick sends an auth request, the
 * broadcast receiver registered in setupLayout gets the result, and bindWechat confirms it with
 * the server before the button text changes.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.activity.mine.safe.CreateGestureActivity;
import com.garlator.ksyunyiqian.activity.mine.safe.PhoneVerifyActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.receiver.WechatBroadcastReceiver;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.fingerprint.FingerprintHelper;
import com.garlator.ksyunyiqian.widget.fingerprint.base.BaseFingerprint.FingerprintCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 安全中心页面
 *
 */
public class MineSafeActivity extends BaseActivity implements View.OnClickListener {

    //广播接收
    private BroadcastReceiver wechatReceiver;
    /**
     * Its background image is the only on-screen record of the fingerprint switch; the real flag
     * lives in UserSession and is flipped only in onSucceed.
     */
    private Button fingerprintBtn;
    /**
     * Cached copy of the session user; bind and unbind change its wechatId and save it back
     * through UserSession.setUserInfo.
     */
    private UserInfo user;

    /**
     * Built once in initData and reused by startFingerprint for the availability check and by
     * startFingerprintIdentify for matching.
     */
    private FingerprintHelper fingerprintHelper;
    private AlertDialog dialog;
    private Button gestureBtn;
    /**
     * Exactly one of unsetLayout and setLayout is made visible in initData, depending on whether a
     * PIN is set.
     */
    private RelativeLayout unsetLayout;
    private RelativeLayout setLayout;
    private Button wechatBindBtn;
    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_mine_safe);
        // Registered under the local class name, so logout and onDestroy can remove it with the
        // same key.
        ActivityStack.getInstance().addActivity(getLocalClassName(), this);
        // The receiver must be live before the WeChat button can be tapped, because the auth
        // result comes back only as a broadcast.
        registerWechatReceiver();
    }

    @Override
    protected void initViews() {
        showTitleWithBack(getString(R.string.mine_safe_center));
        gestureBtn = findViewById(R.id.gesture_btn);
        fingerprintBtn = findViewById(R.id.finger_btn);
        unsetLayout = findViewById(R.id.unset_layout);
        setLayout = findViewById(R.id.set_layout);
        wechatBindBtn = findViewById(R.id.wechat_bind_btn);

        //listener
        findViewById(R.id.change_pwd_layout).setOnClickListener(this);
        findViewById(R.id.change_phone_layout).setOnClickListener(this);
        findViewById(R.id.gesture_btn).setOnClickListener(this);
        findViewById(R.id.finger_btn).setOnClickListener(this);
        findViewById(R.id.wechat_bind_btn).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        fingerprintHelper = new FingerprintHelper(this, null);

        // Gesture state is read from the app-wide LockUtils, the same object onClick clears with
        // setGesture(null), so the two stay in step.
        if (MyApplication.getInstance().getLockUtils().isGestureEnabled()) {
            gestureBtn.setBackgroundResource(R.mipmap.switch_btn_on);
        } else {
            gestureBtn.setBackgroundResource(R.mipmap.switch_btn_off);
        }

        // The fingerprint switch is painted only when a PIN exists; without one the unset layout
        // is shown and the fingerprint button is left as the layout defines it.
        if (UserSession.isPinSet()) {
            unsetLayout.setVisibility(View.GONE);
            setLayout.setVisibility(View.VISIBLE);
            // 指纹开关
            Boolean isOpenFingerprint = UserSession.isFingerprintEnabled();
            if (isOpenFingerprint) {
                fingerprintBtn.setBackgroundResource(R.mipmap.switch_btn_on);
            } else {
                fingerprintBtn.setBackgroundResource(R.mipmap.switch_btn_off);
            }

        } else {
            unsetLayout.setVisibility(View.VISIBLE);
            setLayout.setVisibility(View.GONE);
        }

        user = UserSession.getUserInfo();
        // Null and empty both count as unbound; unbindWechat stores an empty string, so either
        // value shows "未绑定".
        String wechatId = user.wechatId;
        if (wechatId == null || wechatId.length() == 0) {
            wechatBindBtn.setText("未绑定");
        } else {
            wechatBindBtn.setText("已绑定");
        }

    }

    /**
     * 接收返回结果的方法
     *
     * @param requestCode 传过来的请求码
     * @param resultCode  接收返回数据的结果码
     * @param data        接收返回来的intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //手势设置返回
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            gestureBtn.setBackgroundResource(R.mipmap.switch_btn_on);

        }


    }

    @Override
    public void onClick(View view) {

        // Repeated taps on the same view within ClickUtil's window are dropped before any branch
        // runs.
        if (ClickUtil.isFastClick(view.getId())) return;

        Intent intent;

        switch (view.getId()) {

            case R.id.change_pwd_layout:
                startActivity(new Intent(this, SafeChangePinActivity.class));

                break;

            case R.id.change_phone_layout:

                startActivity(new Intent(this, PhoneVerifyActivity.class));
                break;


            // 手势开关
            case R.id.gesture_btn:
                // Turning off is immediate and local, since clearing the gesture needs no
                // confirmation; turning on waits until CreateGestureActivity returns RESULT_OK in
                // onActivityResult.
                if (MyApplication.getInstance().getLockUtils().isGestureEnabled()) {
                    MyApplication.getInstance().getLockUtils().setGesture(null);
                    gestureBtn.setBackgroundResource(R.mipmap.switch_btn_off);
                } else {
                    intent = new Intent(this, CreateGestureActivity.class);
                    startActivityForResult(intent, 2000);

                }
                break;

            // 指纹开关
            case R.id.finger_btn:
                StringUtil.logDebug("...... finger_btn click");
                // The switch is not flipped here; it changes only after a successful fingerprint
                // match in startFingerprintIdentify.
                startFingerprint();
                break;
            //微信绑定
            case R.id.wechat_bind_btn:
                String wechatId = user.wechatId;
                // The same null-or-empty rule as initData decides between starting a bind and
                // asking to unbind.
                if (wechatId == null || wechatId.length() == 0) {
                    // WeChat echoes the state value back with the auth result. The result reaches
                    // this screen through the receiver registered in setupLayout, which calls
                    // bindWechat with the account's unionid.
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "user_bind";
                    MyApplication.getWxApi().sendReq(req);

                } else {
                    // Unbinding needs confirmation; only the positive button calls unbindWechat,
                    // and the cancel handler does nothing.
                    new AlertDialog(MineSafeActivity.this).build()
                            .setTitle("您是否要解除绑定?")
                            .setMessage("解除后将不能使用微信登录")
                            .setPositiveButton("解除绑定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    unbindWechat();
                                }
                            })
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            })
                            .show();
                }
                break;
            case R.id.logout_btn:
                // Account deletion sits behind a confirmation dialog; only the positive button
                // calls logout, which asks the server first.
                new AlertDialog(MineSafeActivity.this).build()
                        .setTitle("注销账号")
                        .setMessage("请谨慎操作，注销账号后会删除您所有的数据，将无法登录使用")
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                logout();
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .show();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the counterpart of the registration in setupLayout.
        unregisterReceiver(wechatReceiver);
        ActivityStack.getInstance().removeActivity(getLocalClassName());
    }

    /**
     * 检测指纹是否可用
     */
    private void startFingerprint() {
        // 检测指纹是否可用
        if (!fingerprintHelper.isAvailable()) {
            ToastUtil.showShort(this, getString(R.string.finger_disabled));
            return;
        }
        StringUtil.logDebug("...... startFinger start");
        startFingerprintIdentify();
        StringUtil.logDebug("...... startFinger end");

    }

    /**
     * 注册广播接收
     */
    private void registerWechatReceiver() {
        wechatReceiver = new WechatBroadcastReceiver(new WechatBroadcastReceiver.LoginResultListener() {
            @Override
            public void onResult(boolean result, String message, String unionId) {
                // On success the unionId is handed to bindWechat, so nothing is stored until the
                // server accepts it; on failure only the message is shown.
                if (result) {
                    bindWechat(unionId);
                } else {
                    ToastUtil.showShort(MineSafeActivity.this, message);
                }
            }
        });

        IntentFilter filter = new IntentFilter("WECHAT_LOGIN_BROADCAST");
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33 and keeps
        // other apps from delivering this action; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wechatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wechatReceiver, filter);
        }
    }

    /**
     * 验证指纹弹出框
     */
    private void startFingerprintIdentify() {
        fingerprintHelper.identify(3, new FingerprintCallback() {
            @Override
            public void onSucceed() {
                StringUtil.logDebug("...... startIdentify onSucceed");
                ToastUtil.showShort(MineSafeActivity.this, getString(R.string.finger_success));
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // A match toggles rather than enables: an enabled flag becomes false and the image
                // switches off, and a disabled one becomes true with the image on.
                if (UserSession.isFingerprintEnabled()) {
                    StringUtil.logDebug("...... close finger");
                    fingerprintBtn.setBackgroundResource(R.mipmap.switch_btn_off);
                    UserSession.setFingerprintEnabled(false);
                } else {
                    StringUtil.logDebug("...... open finger");
                    fingerprintBtn.setBackgroundResource(R.mipmap.switch_btn_on);
                    UserSession.setFingerprintEnabled(true);
                }

            }


            @Override
            public void onFailed(boolean isDeviceLocked) {
                StringUtil.logDebug("...... startIdentify onFailed");
                ToastUtil.showShort(MineSafeActivity.this, getString(R.string.finger_failed_tips));
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                // A start refused because the device is locked is only logged, with no message to
                // the user.
                StringUtil.logDebug("...... onStartFailedByDeviceLocked onFailed");

            }

            @Override
            public void onNotMatch(int availableTimes) {
                StringUtil.logDebug("...... startIdentify onNotMatch");
                ToastUtil.showShort(MineSafeActivity.this, getString(R.string.finger_not_match_tips));
            }
        });
    }

    /**
     * 注销账号
     */
    private void logout() {
        // The class name is captured before the asynchronous call so the callback removes the same
        // key that setupLayout added.
        final String className = getLocalClassName();
        RemoteApi.revokeUser(new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                // Code 0 means the server accepted the deletion; any other code shows the server's
                // message and leaves the session and screen as they are.
                if (code == 0) {
                    ActivityStack.getInstance().removeActivity(className);
                    // The push alias is the SHA-256 Base64 of phone plus user id. It must be
                    // built exactly as when it was set, or unsetAlias removes nothing.
                    if (user != null && !user.mobile.isEmpty()) {
                        MiPushClient.unsetAlias(getApplicationContext(), CryptoUtil.sha256Base64(user.mobile + UserSession.getUserId()), null);
                    }
                    // The logged-in flag is cleared only after the push alias is removed; then
                    // LoginActivity starts and this screen finishes.
                    UserSession.setLoggedIn(false);
                    ToastUtil.showShortAppContext("账号已注销成功");

                    Intent intent = new Intent(MineSafeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }

    /*
     * 微信绑定
     */
    private void bindWechat(final String unionId) {
        // The unionId is final so the callback can store it; the cached user, the session and the
        // button change only when the server returns 0.
        AccountApi.bindWechat(unionId, new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code == 0) {
                    user.wechatId = unionId;
                    UserSession.setUserInfo(user);
                    wechatBindBtn.setText("已绑定");
                    ToastUtil.showShort(MineSafeActivity.this, "绑定成功");
                } else {
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }

    /*
     * 解除微信绑定
     */
    private void unbindWechat() {
        AccountApi.unbindWechat(new TextCallback() {
            @Override
            public void onTextChanged(int code, String msg) {
                if (code == 0) {
                    // An empty string rather than null is stored, which initData and onClick both
                    // read as unbound.
                    user.wechatId = "";
                    UserSession.setUserInfo(user);
                    wechatBindBtn.setText("未绑定");
                    ToastUtil.showShort(MineSafeActivity.this, "解绑成功");
                } else {
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }

}
