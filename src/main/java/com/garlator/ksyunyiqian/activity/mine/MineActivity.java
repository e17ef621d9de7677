/*
 * Shows the signed-in user's profile page and routes taps to the account screens. initViews wires
 * the click targets and shows the auth-sign row only when the stored SP_SUPPORT_AUTH_SIGN flag is
 * true. initData loads the user from UserSession, fills the name, phone, status, version and
 * department, and registers a receiver that keeps those views current while the activity lives.
 * Most rows open only after CacheUtil.checkLogin passes; the department row re-checks the
 * department with the server and forces a fresh login if it changed, and the exit row asks for
 * confirmation before logout ends the session.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.authsign.AuthSignMgrActivity;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.bean.response.DeptListResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.constant.AppConstants;
import com.garlator.ksyunyiqian.receiver.MineBroadcastReceiver;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.AppInfoUtil;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.CircleImageView;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 类描述： 个人中心Activity
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView avatarView;
    private TextView nameView, phoneView, deptView, authStatusView, versionView;

    /**
     * The current user. It is set in initData, replaced by each onUserInfo broadcast, and read by
     * logout and the department check for the mobile number.
     */
    private UserInfo userInfo;
    /**
     * Kept so that onDestroy unregisters the same instance that registerUpdateReceiver registered.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_mine);
    }

    @Override
    protected void initViews() {
        showTitleWithBack(getString(R.string.bottom_item_3));

        avatarView = findViewById(R.id.avatar);
        nameView = findViewById(R.id.nameView);
        phoneView = findViewById(R.id.phoneView);
        deptView = findViewById(R.id.deptView);
        authStatusView = findViewById(R.id.authStatusView);
        versionView = findViewById(R.id.versionView);

        LinearLayout authSignLayout = findViewById(R.id.authSignLayout);

        findViewById(R.id.avatar).setOnClickListener(this);
        findViewById(R.id.tab_item_dept).setOnClickListener(this);
        findViewById(R.id.tab_item_cert).setOnClickListener(this);
        findViewById(R.id.tab_item_safe).setOnClickListener(this);
        findViewById(R.id.tab_item_setting).setOnClickListener(this);
        findViewById(R.id.tab_item_about).setOnClickListener(this);
        findViewById(R.id.tab_item_out).setOnClickListener(this);
        authSignLayout.setOnClickListener(this);

        // Boolean.TRUE.equals treats a missing or null preference as false, so the row stays
        // hidden by default.
        Boolean supportAuthSign = (Boolean) PreferenceUtil.getPreference(this, "SP_SUPPORT_AUTH_SIGN", false);
        if (Boolean.TRUE.equals(supportAuthSign)) {
            authSignLayout.setVisibility(View.VISIBLE);
        } else {
            authSignLayout.setVisibility(View.GONE);
        }


    }

    @Override
    protected void initData() {
        // Everything below writes to views found in initViews. updateUserInfo also reads the
        // field, so the field is assigned before the call.
        userInfo = UserSession.getUserInfo();
        updateUserInfo(userInfo);

        String versionName = AppInfoUtil.getVersionName(this);
        versionView.setText("版本号: " + versionName);

        // Registered here and unregistered in onDestroy. unregisterReceiver throws if this line
        // never ran, so the two must stay paired.
        registerUpdateReceiver();

        //机构
        deptView.setText(UserSession.getDeptName());

        DeptListResponse deptListResponse = JsonUtil.fromJson(UserSession.getDeptListJson(), DeptListResponse.class);
        // The arrow appears only when the stored list has two or more entries; a failed parse,
        // null data or a single entry leaves plain text.
        if (deptListResponse != null && deptListResponse.getData() != null && deptListResponse.getData().size() >= 2) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without setBounds the arrow would have zero size. The padding of
            // 3 is in pixels.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_right);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            deptView.setCompoundDrawables(null, null, drawable, null);
            deptView.setCompoundDrawablePadding(3);
        }
    }

    private void updateUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            // The name is read from this.userInfo, not the parameter; both callers assign the
            // field just before calling, so they are the same object. The fallback order is name,
            // then account, then the nameNull string, and an empty string counts as absent.
            if (this.userInfo.name != null && !this.userInfo.name.equals("")) {
                nameView.setText(this.userInfo.name);
            } else if (this.userInfo.account != null && !this.userInfo.account.equals("")) {
                nameView.setText(this.userInfo.account);
            } else {
                nameView.setText(getString(R.string.nameNull));
            }
            String formatPhone = StringUtil.formatPhone(userInfo.mobile);
            phoneView.setText(formatPhone);
            phoneView.setVisibility(View.VISIBLE);
            if (userInfo.authStatus == AppConstants.CERTIFIED) {
                authStatusView.setText("已认证");
            } else {
                authStatusView.setText("未认证");
            }
        } else {
            // A null user resets the avatar and hides the phone, but authStatusView is left as it
            // was.
            avatarView.setImageResource(R.drawable.ic_avatar);
            nameView.setText(getString(R.string.nameLogout));
            phoneView.setVisibility(View.GONE);
            phoneView.setText("");
        }
    }

    /**
     * 注销登录
     */
    private void logout() {
        // All other activities are finished before the session is cleared, so none stays on the
        // stack under the login page.
        ActivityStack.getInstance().finishAll();
        try {
            // The push alias is the SHA-256 Base64 of the mobile number followed by the user id,
            // the same form the department check uses. Any exception here, including one from a
            // null mobile, is swallowed so logout still completes.
            if (userInfo != null && !userInfo.mobile.equals("")) {
                MiPushClient.unsetAlias(getApplicationContext(), CryptoUtil.sha256Base64(userInfo.mobile + UserSession.getUserId()), null);
            }
        } catch (Exception e) {

        }
        UserSession.setLoggedIn(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing after starting LoginActivity removes this screen as well, leaving login on
        // top.
        finish();
    }


    /**
     * 信息更新监听
     */
    private void registerUpdateReceiver() {
        receiver = new MineBroadcastReceiver(new MineBroadcastReceiver.Listener() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                MineActivity.this.userInfo = userInfo;
                updateUserInfo(userInfo);
            }

            @Override
            public void onPhoneUpdate(String phoneNumber) {
                String formatPhone = StringUtil.formatPhone(phoneNumber);
                phoneView.setText(formatPhone);
            }

            @Override
            public void onAvatarUpdate(String avatar) {
                // A null or empty string is ignored, so the current avatar stays.
                if (avatar == null || avatar.length() == 0) {
                    return;
                }
                // The string holds Base64 image data. If BitmapFactory cannot decode the bytes it
                // returns null, and the avatar is cleared.
                byte[] avatarBytes = Base64.decode(avatar, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                avatarView.setImageBitmap(bitmap);
            }

            @Override
            public void onAuthStatusUpdate(Integer authStatus) {
                if (authStatus == AppConstants.CERTIFIED) {
                    authStatusView.setText("已认证");
                } else {
                    authStatusView.setText("未认证");
                }
            }
        });
        // Only intents with this action reach the listener; the department check below sends the
        // same action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MINE_UPDATA_BROADCAST");
        // From API 33 an export flag can be passed, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // A repeat tap on the same view id that ClickUtil counts as fast is dropped before any
        // routing.
        if (ClickUtil.isFastClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.tab_item_cert:
                // checkCertState is called here only for its side effect; the result is not
                // used.
                CacheUtil.checkCertState(this);
                break;
            case R.id.authSignLayout:
                // The sign manager opens only when the cert check passes, and the PIN-sign flag is
                // cleared first.
                if (CacheUtil.checkCertState(this)) {
                    SignFlags.getInstance().setPinSign(false);
                    startActivity(new Intent(this, AuthSignMgrActivity.class));
                }
                break;
            case R.id.tab_item_dept:
                if (!CacheUtil.checkLogin(this)) {
                    break;
                }
                // The alias is built from the mobile number at tap time, before the request, so
                // the callback uses that value even if userInfo changes in the meantime.
                String alias = userInfo.mobile + UserSession.getUserId();
                ApiRequests.queryDeptList(this, userInfo.mobile, new TextCallback() {
                    @Override
                    public void onTextChanged(int code, String msg) {
                        // Only code 0 is acted on; other codes leave the screen as it is. Example:
                        // the view shows department A and the session now reports B, so the
                        // strings differ and the user is logged out. If both say A, nothing
                        // happens.
                        if (code == 0) { // 机构发生了变化时重新登录
                            if (!UserSession.getDeptName().equals(deptView.getText().toString())) {
                                ActivityStack.getInstance().finishAll();
                                MiPushClient.unsetAlias(MyApplication.getInstance(), CryptoUtil.sha256Base64(alias), null);
                                UserSession.setLoggedIn(false);
                                Intent intent = new Intent(MineActivity.this, LoginActivity.class);
                                startActivity(intent);

                                // The broadcast is sent on the action this screen listens for,
                                // with type TYPE_LOGIN and a null user_info extra. close() then
                                // ends this activity.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user_info", null);
                                //创建要发送的intent对象
                                Intent broadcast = new Intent("MINE_UPDATA_BROADCAST");
                                broadcast.putExtra("type", "TYPE_LOGIN");
                                broadcast.putExtras(bundle);//把bundle包裹到该Intent中
                                sendBroadcast(broadcast);//发送到receiver

                                close();
                            }
                        }
                    }
                });
                break;
            case R.id.avatar:
                // The avatar, safety and settings rows open only after CacheUtil.checkLogin
                // passes; the about row has no such check.
                if (CacheUtil.checkLogin(this)) {
                    startActivity(new Intent(this, MineUserActivity.class));
                }
                break;
            case R.id.tab_item_safe:
                if (CacheUtil.checkLogin(this)) {
                    startActivity(new Intent(this, MineSafeActivity.class));
                }
                break;
            case R.id.tab_item_setting:
                if (CacheUtil.checkLogin(this)) {
                    startActivity(new Intent(this, SettingActivity.class));
                }
                break;
            case R.id.tab_item_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.tab_item_out:
                // The cancel button's listener is empty, so only the positive button leads to
                // logout.
                new AlertDialog(this).build().setTitle("退出登录")
                        .setMessage("退出登录将清除您的登录信息，需要重新进行短信登录")
                        .setNegativeButton(getString(R.string.btn_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setPositiveButton(getString(R.string.logout), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logout();
                            }
                        }).show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerUpdateReceiver in initData; without it the receiver would stay
        // registered after the activity is gone.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

}
