/*
 * Screens that no other screen opens are built directly, each against a fresh backend from setUp.
 * RegisterActivity is filled through register, which reads the sent code from the backend, and its
 * result and refusals are checked. NodeConfigActivity receives a scanned node through scan, which
 * delivers a made-up scan result; the node must then show on the screen and in UserSession, and
 * LoginActivity's tip must name it. DeveloperActivity's switch must move UserSession's server
 * address between two values and change its icon.
 */
package com.garlator.ksyunyiqian.activity.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;

/** The session's screens nothing opens, started directly: register, the intranet node, developer mode. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    private static final String PHONE = "13912345678";
    /**
     * A node with all four fields; the incomplete case below clears sdkUrl, so the only difference
     * between the two scans is that value.
     */
    private static final String NODE = "{\"name\":\"一院内网\",\"code\":\"N01\",\"url\":\"http://10.0.0.8/\",\"sdkUrl\":\"http://10.0.0.8/sdk/\"}";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click runs posted work, so toasts and dialogs are present when the
        // caller checks them.
        shadowOf(getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Fills the register form, fetching the code the stand-in "sent", and taps register. */
    private void register(RegisterActivity screen, String phone, String password) throws Exception {
        type(screen, R.id.account_edt, phone);
        tap(screen, R.id.send_code_btn);
        // The code arrives asynchronously, so it is polled for before being typed into the code
        // field.
        StandIn.await(() -> backend.lastCode(phone) != null);
        type(screen, R.id.vcode_edt, backend.lastCode(phone));
        type(screen, R.id.input_password_edt, password);
        tap(screen, R.id.register_btn);
    }

    @Test
    public void registerWithPhoneCodeAndPassword() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register(screen, PHONE, "abcd1234");
        StandIn.await(screen::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The screen returns this result code and the registered account to whoever started it.
        assertEquals(1000, shadowOf(screen).getResultCode());
        assertEquals(PHONE, shadowOf(screen).getResultIntent().getStringExtra("user_account"));
        // The backend's first record holds the registered phone, so the registration reached the
        // backend.
        assertEquals(PHONE, backend.records().get(0).get("phone"));
    }

    @Test
    public void registerRefusesWeakPasswordsAndATakenPhone() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Six characters fail the length check, while the eight-character "abcd1234" above passes;
        // "abcdefgh" is long enough but letters only, so it fails the format check next.
        register(screen, PHONE, "abc123");
        assertEquals(screen.getString(R.string.password_length_notify), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_password_edt, "abcdefgh");
        tap(screen, R.id.register_btn);
        assertEquals(screen.getString(R.string.password_format_notify), ShadowToast.getTextOfLatestToast());
        // a phone with an account gets no registration code
        StandIn.logIn(backend, "13900000001", "李四", "110101199003071234");
        type(screen, R.id.account_edt, "13900000001");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(screen, R.id.send_code_btn);
        StandIn.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the scan entry, confirms the tip and hands back what ScanActivity returns for this text. */
    private static void scan(NodeConfigActivity screen, String text) {
        tap(screen, R.id.intranet_scan_btn);
        // The scan entry first shows a tip dialog, and only its positive button starts the
        // scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        // The scanner's result is delivered with an HmsScan wrapping the raw text in the
        // scanResult extra, the form NodeConfigActivity reads.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("scanResult", new HmsScan(text)));
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aNodeFromAnAdminQrCodeIsStoredShownAndSwitched() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NodeConfigActivity screen = Robolectric.buildActivity(NodeConfigActivity.class).setup().get();
        // The node is stored, shown and made the login node in one step, which the toast and the
        // fields below confirm.
        scan(screen, NODE);
        assertEquals("临时登录已切换为内网", ShadowToast.getTextOfLatestToast());
        assertEquals("一院内网", text(screen, R.id.intranet_node));
        assertEquals("http://10.0.0.8/sdk/", text(screen, R.id.intranet_sdk));
        assertEquals("N01", UserSession.getNodeCode());
        assertEquals("http://10.0.0.8/", UserSession.getNodeUrl());
        // the login screen names the node in use
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("当前节点：一院内网", text(login, R.id.login_server_tip));
        // The switch returns login to the external network, which hides the node details and
        // clears the intranet flag.
        tap(screen, R.id.intranet_switch_button);
        assertEquals("临时登录已切换为外网", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.intranet_info_layout).getVisibility());
        assertTrue(!CacheUtil.isIntranet());
    }

    @Test
    public void aMalformedOrIncompleteQrCodeChangesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NodeConfigActivity screen = Robolectric.buildActivity(NodeConfigActivity.class).setup().get();
        // Text that is not node JSON is refused with the format toast.
        scan(screen, "https://example.org/not-a-node");
        assertEquals("二维码格式错误", ShadowToast.getTextOfLatestToast());
        // A node without an SDK address is refused with its own toast, and the stored node name
        // stays empty, so neither scan stored anything.
        scan(screen, NODE.replace("http://10.0.0.8/sdk/", ""));
        assertEquals("节点SDK访问地址为空，配置失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", UserSession.getNodeName());
    }

    @Test
    public void theDeveloperSwitchTogglesTheKeyServer() {
        DeveloperActivity screen = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        View env = screen.findViewById(R.id.buttonEnv);
        // Robolectric records the resource a drawable was created from, which identifies the icon
        // the button currently shows.
        assertEquals(R.mipmap.logo_trial, shadowOf(env.getBackground()).getCreatedFromResId());
        tap(screen, R.id.buttonEnv);
        // One tap moves the server address to the first value and switches the icon; the second
        // tap below moves it to the other address.
        assertEquals("https://center.server.example/v1", UserSession.getServerUrl());
        assertEquals(R.mipmap.logo_release, shadowOf(env.getBackground()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(screen, R.id.buttonEnv);
        assertEquals("http://203.0.113.10:8081/v1", UserSession.getServerUrl());
    }
}
