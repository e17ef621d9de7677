package com.garlator.ksmkey.util;

import android.content.Context;
import android.provider.Settings;

/** Device id, error texts, and the fields of the records the key store writes ("a|b|c"). */
public class DeviceUtil {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** 错误描述：前缀加十六进制错误码，例如 "证书获取失败(0x802004)" */
    public static String formatError(int code, String prefix) {
        return prefix + "(0x" + Integer.toHexString(code) + ")";
    }

    /** The field at index (from 0) of a '|'-separated record, "" when the record has fewer. */
    public static String getField(String record, int index) {
        String[] fields = record.split("\\|", -1);
        return index < fields.length ? fields[index] : "";
    }
}
