/*
 * Keeps MyApplication.networkState current on connectivity-change broadcasts and then calls
 * onNetworkChanged on every listener in the static networkListeners list, in list order. The state
 * is refreshed before any listener runs.
 */
package com.garlator.ksyunyiqian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.util.DeviceInfo;

import java.util.ArrayList;

public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChanged();
    }

    /**
     * Shared static registry that callers add to and remove from directly. When it is empty, the
     * state is still refreshed but nobody is notified.
     */
    public static ArrayList<NetworkChangeListener> networkListeners = new ArrayList<>();

    private static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both branches do the same work. The literal and connectivityAction hold the same action
        // string, so the SDK level does not change the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // The state is stored first so each onNetworkChanged can read the fresh
                // MyApplication.networkState.
                MyApplication.networkState = DeviceInfo.getNetworkState(context);
                if (networkListeners.size() > 0) {
                    for (NetworkChangeListener listener : networkListeners) {
                        listener.onNetworkChanged();
                    }
                }
            }
        } else {
            if (intent.getAction().equals(connectivityAction)) {
                MyApplication.networkState = DeviceInfo.getNetworkState(context);
                if (networkListeners.size() > 0) {
                    for (NetworkChangeListener listener : networkListeners) {
                        listener.onNetworkChanged();
                    }
                }
            }
        }
    }
}
