package com.garlator.ksyunyiqian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlator.ksyunyiqian.cert.UserInfo;

/**
 * Brings "MINE_UPDATA_BROADCAST" changes of the user to the "mine" screen. The "type" extra names
 * what changed: TYPE_LOGIN (extra "user_info", null once logged out), TYPE_PHONE ("phone"),
 * TYPE_AVATAR ("avatar", Base64 image) or TYPE_AUTH ("auth_status"); other types are ignored.
 */
public class MineBroadcastReceiver extends BroadcastReceiver {
    private Listener listener;

    public interface Listener {
        void onUserInfo(UserInfo userInfo);

        void onPhoneUpdate(String phoneNumber);

        void onAvatarUpdate(String avatar);

        void onAuthStatusUpdate(Integer authStatus);
    }

    public MineBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if (!"MINE_UPDATA_BROADCAST".equals(intent.getAction()) || type == null || listener == null) {
            return;
        }
        switch (type) {
            case "TYPE_LOGIN":
                listener.onUserInfo((UserInfo) intent.getSerializableExtra("user_info"));
                break;
            case "TYPE_PHONE":
                listener.onPhoneUpdate(intent.getStringExtra("phone"));
                break;
            case "TYPE_AVATAR":
                listener.onAvatarUpdate(intent.getStringExtra("avatar"));
                break;
            case "TYPE_AUTH":
                listener.onAuthStatusUpdate(intent.getIntExtra("auth_status", 0));
                break;
        }
    }
}
