package com.garlator.ksyunyiqian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.certificate.CertificateManager;
import com.garlator.ksmkey.certificate.CertificateManager2;
import com.garlator.ksmkey.certificate.KSCertificate;
import com.garlator.ksmkey.session.SdkSession;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.receiver.NetworkStatusReceiver;
import com.garlator.ksyunyiqian.util.ClickUtil;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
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

    public static synchronized Backend start() throws Exception {
        newProcess();
        if (server == null) {
            server = StandInServer.start();
        }
        Backend backend = Backend.install(server);
        BaseUrlStore.setBaseUrl(server.url());
        keyServer = KeyServer.install(server);
        UserSession.setServerUrl(server.url() + KeyServer.PATH);
        MKeySdk.setServerUrl(UserSession.getServerUrl(), UserSession.getAppKey());
        cert = BackendCert.install(server, backend, keyServer);
        BackendAuthSeal authSeal = BackendAuthSeal.install(server, backend, keyServer);
        mine = BackendMine.install(server, backend);
        UserSession.setWechatTokenUrl(server.url() + WechatOAuth.PATH);
        sign = BackendSign.install(server, backend, keyServer);
        sign.authorisedBy(authSeal::authorises);
        cert.authSignBy(authSeal::authSignOn);
        return backend;
    }

    /**
     * Each test runs as a new process would: the app's prefs are fresh under Robolectric, but the
     * JVM keeps statics from the last test - the SDK's singletons (its key store keeps the files dir
     * of the first context it saw), the cached certificate and sign flags, Home's network listeners, and the last
     * tap ClickUtil remembers from another test's clock.
     */
    private static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{MKeySdk.class, SdkSession.class, CertificateManager.class,
                CertificateManager2.class, KSCertificate.class, CertCache.class, SignFlags.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        NetworkStatusReceiver.networkListeners.clear();
        Field interval = ClickUtil.class.getDeclaredField("INTERVAL");
        interval.setAccessible(true);
        for (Field lastTap : ClickUtil.class.getDeclaredFields()) {
            if (lastTap.getType() == long.class && !Modifier.isFinal(lastTap.getModifiers())) {
                lastTap.setAccessible(true);
                lastTap.setLong(null, -interval.getLong(null));
            }
        }
    }

    /**
     * The app starts again in a new process with what it stored (prefs, files): the statics reset
     * and MyApplication.onCreate runs again, with its start-up sync.
     */
    public static void restart() throws Exception {
        newProcess();
        MyApplication.getInstance().onCreate();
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

    /** Waits until the app's HTTP client has no call queued or running, then runs their replies on the main looper. */
    public static void awaitReplies() throws Exception {
        Field builder = RetrofitClient.class.getDeclaredField("okHttpBuilder");
        builder.setAccessible(true);
        Dispatcher calls = ((OkHttpClient.Builder) builder.get(RetrofitClient.getInstance())).build().dispatcher();
        await(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like await, but moves the main looper's clock on too (delayed posts, refresh animations). */
    public static void awaitIdling(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("nothing within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Logs a user in as the login screen does (the phone's organisations, SMS code, tokens stored,
     * then /user/query, which marks the session logged in), with a real name and id number for the
     * certificate screens.
     */
    public static void logIn(Backend backend, String phone, String name, String idNo) throws Exception {
        backend.setIdentity(phone, name, idNo);
        final Object[] reply = new Object[1];
        ApiRequests.queryDeptList(MyApplication.getAppContext(), phone, (code, msg) -> reply[0] = code);
        await(() -> reply[0] != null);
        reply[0] = null;
        AccountApi.sendSmsCode(phone, "2", UserSession.getNodeCode(), (code, msg) -> reply[0] = code);
        await(() -> reply[0] != null);
        reply[0] = null;
        AccountApi.loginByCode(phone, backend.lastCode(phone), (code, msg, data) -> reply[0] = data);
        await(() -> reply[0] != null);
        UserSession.setToken(((LoginResponse.Tokens) reply[0]).getToken());
        UserSession.setRefreshToken(((LoginResponse.Tokens) reply[0]).getRefreshToken());
        reply[0] = null;
        RemoteApi.getUserInfo((code, msg) -> reply[0] = code);
        await(() -> reply[0] != null);
        assertTrue(UserSession.isLoggedIn());
    }

    /**
     * Home -> apply, as the user does: the agreement box ticked, the PIN 123456 set and confirmed
     * on the pad; returns on this application's success.
     */
    public static void applyFromHome(Activity home) throws Exception {
        ShadowToast.reset();
        Activity apply = open(home, R.id.llCertApply);
        apply.findViewById(R.id.btn_check).performClick();
        apply.findViewById(R.id.btn_apply).performClick();
        typePin("123456");
        typePin("123456");
        awaitToast("证书申请成功");
    }

    /** Types a PIN on the SDK's PIN pad that is showing (waits for it), as a user taps the keys. */
    public static void typePin(String pin) throws Exception {
        final Dialog[] pad = new Dialog[1];
        awaitIdling(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(com.garlator.ksmkey.R.id.keyboard_gv) != null) {
                    pad[0] = dialog;
                }
            }
            return pad[0] != null;
        });
        GridView keys = pad[0].findViewById(com.garlator.ksmkey.R.id.keyboard_gv);
        for (char digit : pin.toCharArray()) {
            int position = digit == '0' ? 10 : digit - '1';
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Taps the view and starts the screen it opens, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        Intent[] next = new Intent[1];
        awaitIdling(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<T> screen = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** Waits until the given toast is the latest one shown. */
    public static void awaitToast(String text) throws Exception {
        awaitIdling(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
