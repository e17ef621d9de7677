/*
 * Walks the Mine screens under Robolectric the way a user reaches them, from login through Home,
 * against the Backend that StandIn.start returns and that each test can reconfigure. The helpers
 * share one pattern: tap moves the main looper's clock past the double-tap guard and clicks, next
 * takes the intent the previous screen started and builds that activity, awaitNext first waits for
 * that intent when it follows a server reply, and confirm presses the latest dialog's positive
 * button. After each step the tests check UserSession, the push aliases, toasts and view texts.
 * weChatAgrees and draw feed the app the input the WeChat app and a finger would.
 */
package com.garlator.ksyunyiqian.activity.mine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.garlator.ksyunyiqian.activity.login.BindPhoneActivity;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.activity.mine.safe.CreateGestureActivity;
import com.garlator.ksyunyiqian.activity.mine.safe.PhoneSetActivity;
import com.garlator.ksyunyiqian.activity.mine.safe.PhoneVerifyActivity;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.widget.lock.LockPatternView;
import com.garlator.ksyunyiqian.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;

/**
 * The "mine" screens as a user goes through them from Home: profile, organisation, log out, account,
 * phone, app PIN, gesture, fingerprint, push and WeChat (with the WeChat login of the login screen).
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * The logged-in user's phone; the profile masks it as 138****1111, keeping the first three and
     * last four digits. NEW_PHONE is the second account in some tests and the number the phone is
     * changed to in another.
     */
    private static final String PHONE = "13800001111";
    private static final String NEW_PHONE = "13900002222";

    /**
     * Replaced in setUp before each test; tests add departments and identities on it and read the
     * sent SMS codes and user records back from it.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
        // A user who agreed to the privacy policy at the first start, as every logged-in one has.
        UserSession.setLaunched(true);
        UserSession.setAgreed(true);
    }

    /** Logs in and goes Home -> Mine, as the user does. */
    private MineActivity openMine() throws Exception {
        // StandIn logs in before Home is built, so Home starts with the session already in place.
        StandIn.logIn(backend, PHONE, "张三", "110101199003071234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home.findViewById(R.id.llMine));
        return next(home, MineActivity.class);
    }

    private MineSafeActivity openSafe() throws Exception {
        MineActivity mine = openMine();
        tap(mine.findViewById(R.id.tab_item_safe));
        return next(mine, MineSafeActivity.class);
    }

    /** Starts the screen the last one asked for, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the
        // following start; the class check fails the test when a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the very intent the
        // previous screen sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen to ask for another one (after a server reply), then starts it. */
    private static <T extends Activity> T awaitNext(Activity from, Class<T> type) throws Exception {
        // peekNextStartedActivity, unlike getNextStartedActivity, leaves the intent queued, so
        // next can still take and check it.
        StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** A tap, past ClickUtil's 500 ms guard against double taps. */
    private static void tap(View view) {
        // Moving the looper's clock 600 ms puts each tap beyond the guard of the one before;
        // performClick must report that a listener ran, and the idle afterwards runs whatever the
        // click posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog that shows. */
    private static void confirm() {
        // The newest dialog must still be showing; the test fails if it has already been
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(R.id.positive_button));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Joins the dots (0-8, row by row) with one finger stroke. */
    private static void draw(LockPatternView view, int... cells) {
        // The dots lie on a 3x3 grid of square cells, a third of the shorter side each, centred in
        // the view; for a 300x400 view the cell is 100, the grid runs from y 50 to 350, and dot 5
        // (row 1, column 2) is touched at x 250, y 200.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + (cells[i] % 3 + 0.5f) * cell;
            float y = (view.getHeight() - 3 * cell) / 2 + (cells[i] / 3 + 0.5f) * cell;
            // DOWN on the first dot and MOVE through the rest, then an UP at the last dot ends the
            // stroke; every event carries the same time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Plays the WeChat app: its user (unionid) agrees, and it hands the app's WXEntryActivity the
     * answer the way the WeChat SDK delivers it, which WXAPI.handleIntent parses.
     */
    private static void weChatAgrees(String unionid, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The code comes from the backend's WeChat side for this unionid, so the app's later
        // exchange of it is answered for that user; state is handed back unchanged, user_bind from
        // the safety screen and user_login from the login screen in these tests.
        resp.code = StandIn.mine().wechat.authorize(unionid);
        resp.state = state;
        Bundle bundle = new Bundle();
        // toBundle writes the response fields, and the token entry is added to the same bundle the
        // SDK's handleIntent reads.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        Application app = RuntimeEnvironment.getApplication();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // send starts an activity in the app's own package; Robolectric records that start on the
        // application, where the next line collects it.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The entry activity is expected to have handed on the response and finished by the end of
        // its setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void profileShowsTheLoggedInUser() throws Exception {
        MineActivity mine = openMine();
        assertEquals("张三", text(mine, R.id.nameView));
        assertEquals("138****1111", text(mine, R.id.phoneView));
        assertEquals("已认证", text(mine, R.id.authStatusView));
        assertEquals("默认机构", text(mine, R.id.deptView));
        assertEquals("版本号: 1.0", text(mine, R.id.versionView));

        tap(mine.findViewById(R.id.avatar));
        MineUserActivity user = next(mine, MineUserActivity.class);
        assertEquals(PHONE, text(user, R.id.phone_text));
        assertEquals("张三", text(user, R.id.name_text));
        // The ID keeps its first four and last four characters, with the ten between them masked.
        assertEquals("1101**********1234", text(user, R.id.id_text));
        // 退出登录 is its only button: 退出 has no action
        assertEquals(View.GONE, user.findViewById(R.id.quit_btn).getVisibility());
    }

    @Test
    public void anOrganisationChangedOnTheServerLogsOut() throws Exception {
        MineActivity mine = openMine();
        // The reply stores the list again; cleared, it tells when the unchanged answer is in.
        UserSession.setDeptListJson("");
        tap(mine.findViewById(R.id.tab_item_dept));
        // The wait ends once the reply has stored the list again.
        StandIn.await(() -> !UserSession.getDeptListJson().isEmpty());
        assertTrue(UserSession.isLoggedIn());
        // An unchanged department keeps the user logged in and opens no screen.
        assertNull(shadowOf(mine).getNextStartedActivity());

        // With the user moved to a new department on the server, the second tap's reply differs:
        // the session is logged out and the login screen opens, while the new department name is
        // still stored.
        backend.addDept("d2", "第二机构");
        backend.moveUser(PHONE, "d2");
        tap(mine.findViewById(R.id.tab_item_dept));
        awaitNext(mine, LoginActivity.class);
        assertFalse(UserSession.isLoggedIn());
        assertEquals("第二机构", UserSession.getDeptName());
    }

    @Test
    public void theOrganisationTabSendsALoggedOutUserToLogIn() {
        // Built without logging in; setUp only marks the first start and the agreement.
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals(mine.getString(R.string.nameLogout), text(mine, R.id.nameView));
        tap(mine.findViewById(R.id.tab_item_dept));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        next(mine, LoginActivity.class);
    }

    @Test
    public void logOutReturnsToLoginAndANewStartStaysThere() throws Exception {
        MineActivity mine = openMine();
        tap(mine.findViewById(R.id.tab_item_out));
        confirm();
        assertFalse(UserSession.isLoggedIn());
        // The push alias is CryptoUtil.sha256Base64 of the phone joined with the user id, the
        // value pushOffClearsTheAlias also builds; after log out it is gone from MiPush's aliases.
        assertFalse(MiPushClient.getAllAlias(mine).contains(CryptoUtil.sha256Base64(PHONE + UserSession.getUserId())));
        LoginActivity login = next(mine, LoginActivity.class);
        // The login screen neither starts another screen nor finishes itself, so the user stays on
        // it.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** Home -> the certificate's holder on its detail. */
    private static String holder(HomeActivity home) throws Exception {
        // Moves the clock past the guard so that the tap StandIn.open makes on Home is not
        // dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return text(StandIn.open(home, R.id.llCertApply), R.id.cert_subject_text);
    }

    /** Home -> Mine -> log out; the next user logs in by SMS on the login screen that opens. */
    private HomeActivity logOutAndLogIn(HomeActivity home, String phone) throws Exception {
        tap(home.findViewById(R.id.llMine));
        MineActivity mine = next(home, MineActivity.class);
        tap(mine.findViewById(R.id.tab_item_out));
        confirm();
        LoginActivity login = next(mine, LoginActivity.class);
        type(login, R.id.login_phone_et, phone);
        tap(login.findViewById(R.id.login_code_btn));
        // Waits until the backend has recorded a code for that phone, then types that code in.
        StandIn.await(() -> backend.lastCode(phone) != null);
        type(login, R.id.login_code_et, backend.lastCode(phone));
        // The agreement box is ticked before the login button is tapped, as the screen expects of
        // a user.
        tap(login.findViewById(R.id.login_agree_ll));
        tap(login.findViewById(R.id.login_login_btn));
        return awaitNext(login, HomeActivity.class);
    }

    @Test
    public void afterALogOutTheNextUserHasTheirOwnCertificate() throws Exception {
        // The second account's identity is set on the backend first, since that user logs in by
        // SMS on the login screen rather than through StandIn.logIn.
        backend.setIdentity(NEW_PHONE, "李四", "110101199205153456");
        StandIn.logIn(backend, PHONE, "张三", "110101199003071235");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandIn.applyFromHome(home);
        assertEquals("张三", holder(home));
        home = logOutAndLogIn(home, NEW_PHONE);
        StandIn.applyFromHome(home);
        assertEquals("李四", holder(home));
        // Logging back in with the first phone shows the first holder again, so the second user's
        // application did not replace the first user's certificate.
        assertEquals("张三", holder(logOutAndLogIn(home, PHONE)));
    }

    @Test
    public void logOutFromTheUserPage() throws Exception {
        MineActivity mine = openMine();
        tap(mine.findViewById(R.id.avatar));
        MineUserActivity user = next(mine, MineUserActivity.class);
        tap(user.findViewById(R.id.logout_btn));
        assertFalse(UserSession.isLoggedIn());
        // The user page finishes itself once it has logged out and started the login screen.
        assertTrue(user.isFinishing());
        next(user, LoginActivity.class);
    }

    @Test
    public void aCancelledAccountsPhoneLogsInAsANewUser() throws Exception {
        MineSafeActivity safe = openSafe();
        // Kept to compare with the id the same phone gets after the account is cancelled.
        String userId = UserSession.getUserId();
        tap(safe.findViewById(R.id.logout_btn));
        confirm();
        awaitNext(safe, LoginActivity.class);
        assertEquals("账号已注销成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());

        StandIn.logIn(backend, PHONE, "张三", "110101199003071234");
        // A different id means the cancelled account was not brought back; the phone made a new
        // user.
        assertNotEquals(userId, UserSession.getUserId());
    }

    @Test
    public void changeThePhoneAndLogInWithTheNewOne() throws Exception {
        MineActivity mine = openMine();
        String userId = UserSession.getUserId();
        tap(mine.findViewById(R.id.tab_item_safe));
        MineSafeActivity safe = next(mine, MineSafeActivity.class);
        tap(safe.findViewById(R.id.change_phone_layout));
        PhoneVerifyActivity verify = next(safe, PhoneVerifyActivity.class);
        tap(verify.findViewById(R.id.getCodeBtn));
        // The code for the current phone proves its owner before a new number can be set.
        StandIn.await(() -> backend.lastCode(PHONE) != null);
        type(verify, R.id.codeInput, backend.lastCode(PHONE));
        tap(verify.findViewById(R.id.sureBtn));
        PhoneSetActivity set = awaitNext(verify, PhoneSetActivity.class);

        type(set, R.id.safe_set_phone_et, NEW_PHONE);
        tap(set.findViewById(R.id.safe_set_phone_code_btn));
        StandIn.await(() -> backend.lastCode(NEW_PHONE) != null);
        String code = backend.lastCode(NEW_PHONE);
        // Picks a code sure to differ from the one sent: 111111 if the sent code is 000000, else
        // 000000.
        type(set, R.id.safe_set_phone_code_et, code.equals("000000") ? "111111" : "000000");
        tap(set.findViewById(R.id.safe_set_phone_ok_btn));
        StandIn.awaitToast("验证码错误");
        type(set, R.id.safe_set_phone_code_et, code);
        tap(set.findViewById(R.id.safe_set_phone_ok_btn));
        StandIn.awaitToast("手机号更换成功");
        // The Mine screen, still alive under the others, now shows the new number masked.
        assertEquals("139****2222", text(mine, R.id.phoneView));

        StandIn.logIn(backend, NEW_PHONE, "张三", "110101199003071234");
        // The same id under the new phone: the account moved to it, no new user was made.
        assertEquals(userId, UserSession.getUserId());
    }

    @Test
    public void changeTheAppPin() throws Exception {
        MineSafeActivity safe = openSafe();
        // With no PIN set, the safety centre shows unset_layout; the last lines check that
        // set_layout shows once a PIN exists.
        assertEquals(View.VISIBLE, safe.findViewById(R.id.unset_layout).getVisibility());
        tap(safe.findViewById(R.id.change_pwd_layout));
        SafeChangePinActivity pin = next(safe, SafeChangePinActivity.class);
        // none is set yet: the current PIN is empty
        type(pin, R.id.safe_pin_new_et, "1234");
        type(pin, R.id.safe_pin_re_new_et, "1234");
        tap(pin.findViewById(R.id.safe_pin_ok_btn));
        assertEquals("PIN码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isFinishing());

        // A fresh screen reads the stored PIN: a wrong current PIN is refused, then a repeat that
        // differs from the new PIN is refused, and the PIN stays 1234.
        pin = Robolectric.buildActivity(SafeChangePinActivity.class).setup().get();
        type(pin, R.id.safe_pin_et, "4321");
        type(pin, R.id.safe_pin_new_et, "5678");
        type(pin, R.id.safe_pin_re_new_et, "5678");
        tap(pin.findViewById(R.id.safe_pin_ok_btn));
        assertEquals("原PIN码错误", ShadowToast.getTextOfLatestToast());
        type(pin, R.id.safe_pin_et, "1234");
        type(pin, R.id.safe_pin_re_new_et, "5679");
        tap(pin.findViewById(R.id.safe_pin_ok_btn));
        assertEquals("两次输入的新PIN码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", UserSession.getPin());
        // with a PIN set, the safety centre offers the fingerprint switch
        safe = Robolectric.buildActivity(MineSafeActivity.class).setup().get();
        assertEquals(View.VISIBLE, safe.findViewById(R.id.set_layout).getVisibility());
    }

    @Test
    public void gestureOnThenOff() throws Exception {
        MineSafeActivity safe = openSafe();
        tap(safe.findViewById(R.id.gesture_btn));
        ShadowActivity.IntentForResult asked = shadowOf(safe).getNextStartedActivityForResult();
        // The safety screen starts the gesture screen for a result with request code 2000;
        // receiveResult later hands that result back.
        assertEquals(2000, asked.requestCode);
        // visible() attaches the window, so the pattern view has a laid-out size for draw to place
        // the dots on.
        CreateGestureActivity create = Robolectric.buildActivity(CreateGestureActivity.class, asked.intent).setup().visible().get();
        LockPatternView pattern = create.findViewById(R.id.gesture_pattern_view);
        // The same five dots twice: the first drawing sets the gesture, the second confirms it.
        draw(pattern, 0, 1, 2, 5, 8);
        draw(pattern, 0, 1, 2, 5, 8);
        assertTrue(create.isFinishing());
        shadowOf(safe).receiveResult(asked.intent, shadowOf(create).getResultCode(), null);
        assertTrue(MyApplication.getInstance().getLockUtils().isGestureEnabled());
        // getCreatedFromResId tells which mipmap the switch background was loaded from, on or off.
        assertEquals(R.mipmap.switch_btn_on, shadowOf(safe.findViewById(R.id.gesture_btn).getBackground()).getCreatedFromResId());

        // Tapping the switch while it is on turns the gesture off at once, with no drawing.
        tap(safe.findViewById(R.id.gesture_btn));
        assertFalse(MyApplication.getInstance().getLockUtils().isGestureEnabled());
        assertEquals(R.mipmap.switch_btn_off, shadowOf(safe.findViewById(R.id.gesture_btn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aGestureJoinsFourDotsAndIsDrawnTheSameTwice() {
        CreateGestureActivity create = Robolectric.buildActivity(CreateGestureActivity.class).setup().visible().get();
        LockPatternView pattern = create.findViewById(R.id.gesture_pattern_view);
        // Three dots fall short of the four the screen requires.
        draw(pattern, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", text(create, R.id.gesture_hint_text));
        // The two drawings differ only in their last dot, which counts as a mismatch.
        draw(pattern, 0, 4, 8, 7);
        draw(pattern, 0, 4, 8, 6);
        assertEquals("与上次绘制不一致，请重新绘制", text(create, R.id.gesture_hint_text));
        assertFalse(MyApplication.getInstance().getLockUtils().isGestureEnabled());
        // after a mismatch both drawings start over
        draw(pattern, 0, 4, 8, 6);
        draw(pattern, 0, 4, 8, 6);
        assertTrue(create.isFinishing());
    }

    @Test
    public void fingerprintOnWithAMatchingFingerOnly() throws Exception {
        // Robolectric's fingerprint shadow reports a sensor and one enrolled finger; the test then
        // decides each authentication attempt itself.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // A PIN is set first, since changeTheAppPin shows the fingerprint switch appears only with
        // one.
        UserSession.setPin("1234");
        MineSafeActivity safe = openSafe();
        tap(safe.findViewById(R.id.finger_btn));
        // A failed attempt leaves fingerprint off; the following success turns it on and flips the
        // switch image without another tap.
        sensor.authenticationFails();
        assertEquals("指纹不匹配，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isFingerprintEnabled());
        sensor.authenticationSucceeds();
        assertEquals("指纹验证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(UserSession.isFingerprintEnabled());
        assertEquals(R.mipmap.switch_btn_on, shadowOf(safe.findViewById(R.id.finger_btn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pushOffClearsTheAlias() throws Exception {
        MineActivity mine = openMine();
        String alias = CryptoUtil.sha256Base64(PHONE + UserSession.getUserId());
        assertTrue(MiPushClient.getAllAlias(mine).contains(alias));
        tap(mine.findViewById(R.id.tab_item_setting));
        SettingActivity setting = next(mine, SettingActivity.class);
        // Switching push off removes the alias and clears the flag; switching it on again puts the
        // same alias back.
        tap(setting.findViewById(R.id.setting_push_btn));
        assertFalse(MiPushClient.getAllAlias(mine).contains(alias));
        assertFalse(UserSession.isPushEnabled());
        tap(setting.findViewById(R.id.setting_push_btn));
        assertTrue(MiPushClient.getAllAlias(mine).contains(alias));
    }

    @Test
    public void bindAndUnbindWeChat() throws Exception {
        MineSafeActivity safe = openSafe();
        assertEquals("未绑定", text(safe, R.id.wechat_bind_btn));
        tap(safe.findViewById(R.id.wechat_bind_btn));
        weChatAgrees("unionX", "user_bind");
        StandIn.awaitToast("绑定成功");
        assertEquals("已绑定", text(safe, R.id.wechat_bind_btn));
        // recordOf reads the server's record of the user by session token; its wechatId holds the
        // unionid after binding and an empty string after unbinding.
        assertEquals("unionX", backend.recordOf(UserSession.getToken()).get("wechatId"));

        tap(safe.findViewById(R.id.wechat_bind_btn));
        // Unbinding asks for confirmation first, so the dialog's positive button is pressed before
        // the server call.
        confirm();
        StandIn.awaitToast("解绑成功");
        assertEquals("未绑定", text(safe, R.id.wechat_bind_btn));
        assertEquals("", backend.recordOf(UserSession.getToken()).get("wechatId"));
    }

    @Test
    public void weChatLoginBindsAPhoneFirst() throws Exception {
        // The controller is kept so that the first login screen can be destroyed before the second
        // login.
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = start.get();
        tap(login.findViewById(R.id.login_agree_ll));
        tap(login.findViewById(R.id.login_wechat_iv));
        weChatAgrees("unionY", "user_login");
        // An account without a phone is sent to bind one before it may enter Home.
        BindPhoneActivity bind = awaitNext(login, BindPhoneActivity.class);
        type(bind, R.id.bind_phone_account_et, NEW_PHONE);
        tap(bind.findViewById(R.id.bind_phone_code_btn));
        StandIn.await(() -> backend.lastCode(NEW_PHONE) != null);
        type(bind, R.id.bind_phone_code_et, backend.lastCode(NEW_PHONE));
        tap(bind.findViewById(R.id.bind_phone_submit_btn));
        awaitNext(bind, HomeActivity.class);
        assertTrue(UserSession.isLoggedIn());
        assertEquals(NEW_PHONE, UserSession.getUserInfo().mobile);
        assertEquals("unionY", UserSession.getUserInfo().wechatId);

        // the account has its phone now: the next WeChat login goes straight Home
        start.destroy();
        // The session is marked logged out by hand so that the second login screen starts from the
        // logged-out state.
        UserSession.setLoggedIn(false);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.login_agree_ll));
        tap(login.findViewById(R.id.login_wechat_iv));
        weChatAgrees("unionY", "user_login");
        awaitNext(login, HomeActivity.class);
        assertTrue(UserSession.isLoggedIn());
    }
}
