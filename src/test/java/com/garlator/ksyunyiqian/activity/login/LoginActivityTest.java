/*
 * Each test launches LoginActivity against a fresh backend and drives it with taps that idle the
 * main looper, so posted work finishes before assertions run. The first launch shows the privacy
 * dialog, and answerPrivacy answers it; agreeing leaves the SMS form, while refusing finishes the
 * activity. requestCode and logIn fill the form; the code is read from the backend because it is
 * sent asynchronously. A start with an existing session goes straight to Home, and the last test
 * checks the manifest for the launcher and the declared screens.
 */
package com.garlator.ksyunyiqian.activity.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The launcher: the privacy agreement on first launch, the SMS login form, the way on to Home. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String PHONE = "13912345678";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
    }

    private static LoginActivity launch() {
        // setup() runs create, start and resume, so on a first launch the privacy dialog is
        // already showing when this returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void tap(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        // The click may post work to the main looper; idling runs it so toasts and dialogs exist
        // before the next check.
        shadowOf(getMainLooper()).idle();
    }

    /** The privacy dialog over the login screen, answered with one of its two buttons. */
    private static void answerPrivacy(int button) {
        // Only the latest dialog is taken, so this works only while the privacy dialog is the most
        // recent one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Types the phone (and code), ticks the agreement when asked and taps the login button. */
    private static void logIn(LoginActivity login, String phone, String code, boolean tick) {
        ((EditText) login.findViewById(R.id.login_phone_et)).setText(phone);
        ((EditText) login.findViewById(R.id.login_code_et)).setText(code);
        if (tick) {
            tap(login, R.id.login_agree_ll);
        }
        tap(login, R.id.login_login_btn);
    }

    /** Asks for a login code on the form and returns the one the stand-in "sent". */
    private String requestCode(LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.login_phone_et)).setText(PHONE);
        tap(login, R.id.login_code_btn);
        // The code reaches the backend after an asynchronous request, so it is polled until the
        // backend holds it.
        StandIn.await(() -> backend.lastCode(PHONE) != null);
        return backend.lastCode(PHONE);
    }

    @Test
    public void firstLaunchAsksForTheAgreementAndAgreeingShowsTheForm() {
        LoginActivity login = launch();
        answerPrivacy(R.id.dialog_confirm_button);
        assertTrue(UserSession.isLaunched());
        assertTrue(UserSession.isAgreed());
        assertFalse(login.isFinishing());
        // With no intranet node set, the tip names the base URL; once a node is stored, the tip
        // names the node.
        assertEquals("当前服务器：" + BaseUrlStore.getBaseUrl(),
                ((TextView) login.findViewById(R.id.login_server_tip)).getText().toString());
        // agreed once, a new start asks no more
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusingTheAgreementClosesTheApp() {
        LoginActivity login = launch();
        answerPrivacy(R.id.dialog_cancel_button);
        assertTrue(login.isFinishing());
        // Launched is recorded even on refusal, while agreed stays false.
        assertTrue(UserSession.isLaunched());
        assertFalse(UserSession.isAgreed());
    }

    @Test
    public void smsLoginOpensHome() throws Exception {
        LoginActivity login = launch();
        answerPrivacy(R.id.dialog_confirm_button);
        String code = requestCode(login);
        // the code button counts down while the code is on its way
        assertFalse(login.findViewById(R.id.login_code_btn).isEnabled());
        logIn(login, PHONE, code, true);
        // peekNextStartedActivity leaves the intent in place while polling, so
        // getNextStartedActivity can take it on the next line.
        StandIn.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(PHONE, UserSession.getUserInfo().mobile);
    }

    @Test
    public void theFormSaysWhatIsMissingOrWrong() throws Exception {
        LoginActivity login = launch();
        answerPrivacy(R.id.dialog_confirm_button);
        // With both fields empty and the box unticked, the toast is the account notice, so the
        // phone is checked before the agreement.
        logIn(login, "", "", false);
        assertEquals(login.getString(R.string.account_notify), ShadowToast.getTextOfLatestToast());
        String code = requestCode(login);
        // A valid phone and code without the tick give the agreement notice, so nothing reaches
        // the backend.
        logIn(login, PHONE, code, false);
        assertEquals(login.getString(R.string.login_agree_notify), ShadowToast.getTextOfLatestToast());
        // A wrong code, with the agreement now ticked, is refused only by the backend reply, which
        // is why the toast below is awaited.
        logIn(login, PHONE, code + "0", true);
        StandIn.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void aNewStartWhileLoggedInGoesStraightToHome() throws Exception {
        // Launched and agreed are set first, so no privacy dialog comes between the launch and the
        // jump to Home.
        UserSession.setLaunched(true);
        UserSession.setAgreed(true);
        StandIn.logIn(backend, PHONE, "张三", "110101199003077777");
        LoginActivity login = launch();
        // The Home intent is read without polling, so the jump happens during setup itself.
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theLauncherIsTheLoginScreenAndTheSessionScreensAreDeclared() throws Exception {
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        // Restricting the query to the app's package keeps launcher activities from other packages
        // out of the match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.garlator.ksyunyiqian");
        assertEquals(LoginActivity.class.getName(), pm.resolveActivity(main, 0).activityInfo.name);
        for (Class<?> screen : new Class<?>[]{LoginTempActivity.class, BindPhoneActivity.class, RegisterActivity.class,
                NodeConfigActivity.class, DeveloperActivity.class, HomeActivity.class, WebViewActivity.class}) {
            // getActivityInfo throws NameNotFoundException for an activity missing from the
            // manifest, which fails the test.
            pm.getActivityInfo(new ComponentName(MyApplication.getAppContext(), screen), 0);
        }
    }
}
