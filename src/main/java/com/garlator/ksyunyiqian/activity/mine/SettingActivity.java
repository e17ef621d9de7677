/*
 * Flips the stored push preference on each tap and redraws the switch from UserSession, both when
 * the screen opens and after every tap. The alias is changed only when the session holds a user
 * with a non-empty mobile; otherwise only the preference flips.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.widget.Button;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 设置页面: the push switch. Off removes this user's MiPush alias, on sets it again; the alias is
 * the one RemoteApi.getUserInfo sets or unsets at each /user/query by the same setting.
 */
public class SettingActivity extends BaseActivity {

    Button mPushBtn;

    private Unbinder unbinder;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_setting);
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("设置");
    }

    @Override
    protected void initData() {
        showPushState();
    }

    void onViewClicked() {
        // The new state is the stored one inverted, so the screen keeps no field of its own. It is
        // saved before any alias call.
        boolean enabled = !UserSession.isPushEnabled();
        UserSession.setPushEnabled(enabled);
        UserInfo user = UserSession.getUserInfo();
        if (user != null && user.mobile != null && !user.mobile.isEmpty()) {
            // Both branches derive the same alias from the mobile followed by the user id, so an
            // unset targets the alias a set made.
            String alias = CryptoUtil.sha256Base64(user.mobile + UserSession.getUserId());
            if (enabled) {
                MiPushClient.setAlias(MyApplication.getInstance(), alias, null);
            } else {
                MiPushClient.unsetAlias(MyApplication.getInstance(), alias, null);
            }
        }
        showPushState();
    }

    private void showPushState() {
        // The same check drives both the initial drawing and the redraw after a tap, so the switch
        // always shows what was saved.
        mPushBtn.setBackgroundResource(UserSession.isPushEnabled() ? R.mipmap.switch_btn_on : R.mipmap.switch_btn_off);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }
}
