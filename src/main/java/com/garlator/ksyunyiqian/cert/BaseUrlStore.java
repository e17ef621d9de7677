/*
 * Persists two strings, a base URL and a base URL path, in the app's private SharedPreferences
 * file under separate keys and reads them back; each getter returns an empty string when nothing
 * has been saved under its key.
 */
package com.garlator.ksyunyiqian.cert;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlator.ksyunyiqian.MyApplication;

public class BaseUrlStore {

    public static String getBaseUrl() {
        return MyApplication.getAppContext().getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE)
                .getString("SP_APP_BASE_URL", "");
    }

    public static String getBaseUrlPath() {
        return MyApplication.getAppContext().getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE)
                .getString("SP_APP_BASE_URL_PATH", "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right afterwards in the same process already sees the new value.
     */
    public static void setBaseUrl(String baseUrl) {
        SharedPreferences sharePreference = MyApplication.getAppContext().getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreference.edit();
        editor.putString("SP_APP_BASE_URL", baseUrl);
        editor.apply();
    }

    public static void setBaseUrlPath(String baseUrlPath) {
        SharedPreferences sharePreference = MyApplication.getAppContext().getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreference.edit();
        editor.putString("SP_APP_BASE_URL_PATH", baseUrlPath);
        editor.apply();
    }

}
