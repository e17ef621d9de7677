package com.garlator.ksyunyiqian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.BackendAuthSeal;
import standin.BackendCert;
import standin.BackendMine;
import standin.BackendSign;
import standin.KeyServer;
import standin.StandInServer;
import standin.WechatOAuth;

/**
 * The stand-in servers for tests and runs. start() starts one StandInServer on 127.0.0.1 for the
 * whole test JVM (the app's RetrofitClient keeps the base URL it first saw), installs a fresh
 * Backend on it and points the app's backend setting at it the way MyApplication.initConfig sets
 * it (BaseUrlStore, prefs PREFERENCES_APP_INFO / SP_APP_BASE_URL), and installs a fresh KeyServer
 * beside it, pointing the app's key server setting (UserSession.setServerUrl, which Home hands to
 * the SDK) and the SDK at it, the backend's certificate routes (BackendCert), its signing routes
 * (BackendSign), its seal and authorisation routes (BackendAuthSeal), and the routes of the "mine"
 * screens and usage log (BackendMine) with WeChat's OAuth stand-in, pointing the app's WeChat token
 * endpoint setting at it. Call it before the app's first request.
 */
public final class StandIn {

    private static StandInServer server;
    private static KeyServer keyServer;
    private static BackendCert cert;
    private static BackendMine mine;
    private static BackendSign sign;

    static {
        // Retrofit picks its platform once, from java.vm.name: under Robolectric it would miss
        // Android and call back on OkHttp's threads. As on a device, replies then go through the main
        // looper (screens update their views and toast from the callbacks).
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static synchronized Backend start() throws IOException {
        if (server == null) {
            server = StandInServer.start();
        }
        Backend backend = Backend.install(server);
        BaseUrlStore.setBaseUrl(server.url());
        keyServer = KeyServer.install(server);
        UserSession.setServerUrl(server.url() + KeyServer.PATH);
        MKeySdk.setServerUrl(UserSession.getServerUrl(), UserSession.getAppKey());
        cert = BackendCert.install(server, backend, keyServer);
        BackendAuthSeal.install(server, backend, keyServer);
        mine = BackendMine.install(server, backend);
        UserSession.setWechatTokenUrl(server.url() + WechatOAuth.PATH);
        sign = BackendSign.install(server, backend, keyServer);
        return backend;
    }

    /** The key server the last start() installed. */
    public static KeyServer keyServer() {
        return keyServer;
    }

    /** The backend's certificate routes the last start() installed. */
    public static BackendCert cert() {
        return cert;
    }

    /** The "mine" screens' and usage log's routes the last start() installed, with WeChat's OAuth stand-in. */
    public static BackendMine mine() {
        return mine;
    }

    /** The backend's signing routes the last start() installed (a business system's requests). */
    public static BackendSign sign() {
        return sign;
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
