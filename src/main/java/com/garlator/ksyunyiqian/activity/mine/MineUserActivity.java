/*
 * Profile screen that shows the session user's phone number and, for certified users, their name
 * and masked ID number, and handles signing out. Signing out finishes every tracked activity,
 * removes the push alias, marks the session logged out, opens the login screen and exits the app.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.constant.AppConstants;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.widget.CircleImageView;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 基本信息页面
 *
 */
public class MineUserActivity extends BaseActivity implements View.OnClickListener {
    private UserInfo user;

    private LinearLayout infoLayout;
    private CircleImageView avatarView;
    private TextView phoneText;
    private TextView nameText;
    private TextView idText;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_mine_user);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("基本信息");

        avatarView = findViewById(R.id.avatar_view);
        phoneText = findViewById(R.id.phone_text);
        nameText = findViewById(R.id.name_text);
        idText = findViewById(R.id.id_text);
        infoLayout = findViewById(R.id.info_layout);

        findViewById(R.id.quit_btn).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);

        // The user is read in initViews because initData is empty for this screen.
        user = UserSession.getUserInfo();
        // With no session user the cache is cleared and every field keeps its layout default.
        if (user != null) {
            phoneText.setText(user.mobile);

            String name = user.name;
            String idNumber = user.idNo;

            // Name and masked ID appear only when authStatus equals CERTIFIED and both strings are
            // non-null and non-empty; otherwise infoLayout keeps its layout visibility.
            if (user.authStatus == AppConstants.CERTIFIED && name != null && !name.equals("") && idNumber != null && !idNumber.equals("")) {
                nameText.setText(name);
                idText.setText(StringUtil.maskMiddle(idNumber));
                infoLayout.setVisibility(View.VISIBLE);
            }

        } else {
            CacheUtil.clear(this);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View view) {

        if (ClickUtil.isFastClick(view.getId())) return;

        // Only logout_btn has a branch here; any other tap that passes the debounce does nothing.
        if (view.getId() == R.id.logout_btn) {

            // All tracked activities are finished first, so after LoginActivity starts no earlier
            // screen is left behind it.
            ActivityStack.getInstance().finishAll();

            UserInfo user = UserSession.getUserInfo();
            // The alias is rebuilt from phone plus user id exactly as MineSafeActivity.logout
            // builds it; an empty mobile skips the unset.
            if (user != null && !user.mobile.isEmpty()) {
                //取消绑定
                MiPushClient.unsetAlias(getApplicationContext(), CryptoUtil.sha256Base64(user.mobile + UserSession.getUserId()), null);
            }

            AccountApi.fetchUserInfo(null);

            // The logged-in flag is cleared before LoginActivity starts and exitApp is called.
            UserSession.setLoggedIn(false);

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            exitApp();


        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
