package com.garlator.ksyunyiqian.util;

import android.content.Context;
import android.widget.Toast;

import com.garlator.ksyunyiqian.MyApplication;

public class ToastUtil {

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** For callbacks that may outlive their screen: the toast uses the application context. */
    public static void showShortAppContext(String message) {
        showShort(MyApplication.getAppContext(), message);
    }
}
