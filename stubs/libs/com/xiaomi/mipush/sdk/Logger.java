/*
 * Stand-in for the Xiaomi MiPush SDK's Logger, written from the app's calls
 * (MyApplication: Logger.setLogger(context, logger)).
 *
 * What it does: keeps the logger the app installs and hands it every message of the push
 * stand-in. Without an installed logger the messages go to android.util.Log under tag "MiPush".
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static volatile LoggerInterface logger;

    private Logger() {
    }

    /** Installs the logger that receives the push client's messages (null restores the default). */
    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }

    static void log(String content) {
        LoggerInterface current = logger;
        if (current != null) {
            current.log(content);
        } else {
            Log.i("MiPush", content);
        }
    }
}
