/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushClient, written from the app's calls:
 * registerPush(context, appId, appKey) in MyApplication, setAlias(context, alias, category) and
 * unsetAlias(context, alias, category) in RemoteApi and the "mine" screens.
 *
 * What it does: keeps the registration and the aliases in this process - nothing is sent
 * anywhere, no push ever arrives. getAllAlias(context) reads the aliases currently set, so a run
 * or a test can see that switching push off removed the user's alias. Every call is reported
 * through Logger.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {

    private static final Object LOCK = new Object();
    /** Aliases currently set, in the order they were set. */
    private static final Set<String> aliases = new LinkedHashSet<>();
    private static volatile String registeredAppId;

    private MiPushClient() {
    }

    /** Registers the app with the push service (here: records the app id for this process). */
    public static void registerPush(Context context, String appID, String appToken) {
        if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appToken)) {
            Logger.log("registerPush ignored: app id and app key are required");
            return;
        }
        registeredAppId = appID;
        Logger.log("registerPush: app " + appID + " registered (in process, nothing sent)");
    }

    /** Binds an alias to this device. An empty alias is ignored, as is one already set. */
    public static void setAlias(Context context, String alias, String category) {
        if (TextUtils.isEmpty(alias)) {
            Logger.log("setAlias ignored: empty alias");
            return;
        }
        boolean added;
        synchronized (LOCK) {
            added = aliases.add(alias);
        }
        Logger.log("setAlias " + alias + (added ? ": set" : ": already set")
                + (registeredAppId == null ? " (push not registered yet)" : ""));
    }

    /** Removes an alias from this device. An alias that is not set is left alone. */
    public static void unsetAlias(Context context, String alias, String category) {
        if (TextUtils.isEmpty(alias)) {
            Logger.log("unsetAlias ignored: empty alias");
            return;
        }
        boolean removed;
        synchronized (LOCK) {
            removed = aliases.remove(alias);
        }
        Logger.log("unsetAlias " + alias + (removed ? ": removed" : ": was not set"));
    }

    /** The aliases currently set on this device (a copy). */
    public static List<String> getAllAlias(Context context) {
        synchronized (LOCK) {
            return new ArrayList<>(aliases);
        }
    }
}
