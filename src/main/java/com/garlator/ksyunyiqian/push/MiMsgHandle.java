package com.garlator.ksyunyiqian.push;

import android.content.Context;

/**
 * Handles the MiPush messages of this process. MyApplication creates one per process and keeps it
 * (MyApplication.getMsgHandle()); it holds the application context the handling runs with.
 */
public class MiMsgHandle {

    private final Context context;

    public MiMsgHandle(Context context) {
        this.context = context.getApplicationContext();
    }
}
