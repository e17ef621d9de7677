package com.garlator.ksyunyiqian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.BackendMine;
import standin.StandInServer;
import standin.WechatOAuth;

/**
 * The stand-in servers for tests and runs. start() starts one StandInServer on 127.0.0.1 for the
 * whole test JVM (the app's RetrofitClient keeps the base URL it first saw), installs a fresh
 * Backend on it and points the app's backend setting at it the way MyApplication.initConfig sets
 * it (BaseUrlStore, prefs PREFERENCES_APP_INFO / SP_APP_BASE_URL). Call it before the app's first
 * request. The SDK's key server joins here when it lands.
 */
public final class StandIn {

    private static StandInServer server;

    /** The routes of the "mine" screens and the usage log of the last start(), with WeChat's OAuth stand-in. */
    public static BackendMine mine;

    public static synchronized Backend start() throws IOException {
        if (server == null) {
            server = StandInServer.start();
        }
        Backend backend = Backend.install(server);
        BaseUrlStore.setBaseUrl(server.url());
        mine = BackendMine.install(server, backend);
        UserSession.setWechatTokenUrl(server.url() + WechatOAuth.PATH);
        return backend;
    }

    /** Runs the main looper (where Retrofit delivers replies) until done is true, for at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("no reply within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
