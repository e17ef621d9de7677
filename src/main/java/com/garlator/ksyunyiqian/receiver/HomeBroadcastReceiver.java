package com.garlator.ksyunyiqian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HomeBroadcastReceiver extends BroadcastReceiver {
    private RefreshListener listener;

    public interface RefreshListener {
        public void onRefresh();
    }

    public HomeBroadcastReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only "HOME_BROADCAST" intents are handled. The "type" extra then selects the action, and
        // any other type, or none, is ignored.
        if ("HOME_BROADCAST".equals(intent.getAction())) {
            String type = intent.getStringExtra("type");
            switch (String.valueOf(type)) {
                case "REFRESH_MSG_BOX":
                    // Without a listener, REFRESH_MSG_BOX does nothing.
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    break;
            }
        }
    }
}
