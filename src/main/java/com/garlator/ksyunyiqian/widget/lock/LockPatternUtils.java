package com.garlator.ksyunyiqian.widget.lock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unlock gesture the user has set, kept in the app's private preferences. A null or empty
 * gesture clears it.
 */
public class LockPatternUtils {

    private final SharedPreferences prefs;

    public LockPatternUtils(Context context) {
        prefs = context.getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE);
    }

    public boolean isGestureEnabled() {
        return !prefs.getString("SP_GESTURE", "").isEmpty();
    }

    public void setGesture(String gesture) {
        prefs.edit().putString("SP_GESTURE", gesture == null ? "" : gesture).apply();
    }
}
