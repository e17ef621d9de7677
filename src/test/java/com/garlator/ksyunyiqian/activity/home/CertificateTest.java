/*
 * Runs the certificate lifecycle through the app's screens on the backend that StandIn.start
 * returns. Each test logs a fresh user in and builds Home, and most then apply for a certificate
 * from it. Tests drive the detail, settings, PIN recovery, renewal, revocation and Home's
 * network-triggered dialogs by clicking views and typing PINs. Outcomes are checked on the screens
 * and in toasts, and against the key server's issued certificates and the cert service's trusted
 * serials, SMS codes and authorisation codes. Settings meant to survive are checked after
 * restarting and rebuilding Home. setUp pins the time zone and tearDown restores it.
 */
package com.garlator.ksyunyiqian.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.authsign.AuthSignMgrActivity;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.PreferenceUtil;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Backend;

/** The certificate jobs as a user runs them from Home: apply, view, renew, revoke and the settings. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    private static final String PHONE = "13912340006";
    /**
     * Static because JUnit builds a new instance for each test; a shared counter still gives every
     * test its own value.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * back the zone later tests expect.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Backend backend;
    private String idNo;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // A phone in China: the SDK gives the certificate's dates in Beijing time (UTC+8), which
        // the screens read as the phone's local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        backend = StandIn.start();
        // The SDK keeps its store for the process by the holder's ID number: one each.
        idNo = "31010119850612" + (1000 + USERS.incrementAndGet());
        StandIn.logIn(backend, PHONE, "张三", idNo);
        // Built after login, so Home starts with the user's session already in place.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Types into a field, which takes a user longer than the screens' double-tap guard (500 ms). */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // Advancing the main looper's clock by a second also runs anything the text change posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void applyThenTheDetailShowsTheIssuedCertificate() throws Exception {
        StandIn.applyFromHome(home);
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        String serial = text(detail, R.id.cert_sn_text);
        // The server's record for the serial: element 0 is the Base64 certificate and element 1
        // the holder's phone, as the asserts read them. It is null when the server holds none for
        // that serial, as after revocation.
        String[] issued = StandIn.keyServer().certificate(serial);
        assertNotNull("the key server issued " + serial, issued);
        assertEquals(PHONE, issued[1]);
        Certificate cert = Certificate.getInstance(Base64.decode(issued[0]));
        // The detail's subject must equal the first CN value of the issued certificate's subject,
        // read with Bouncy Castle.
        assertEquals(IETFUtils.valueToString(cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()),
                text(detail, R.id.cert_subject_text));
        assertEquals("正常", text(detail, R.id.cert_status_text));
        // The backend's apply log line may arrive after the detail shows, so the test waits for a
        // LOG_APPLY_CERT line whose ret is 0.
        StandIn.await(() -> backend.logs().stream().anyMatch(line -> line.startsWith("LOG_APPLY_CERT: {\"ret\":\"0\"")));
    }

    @Test
    public void applyingUntickedAsksToAcceptTheAgreementFirst() throws Exception {
        CertApplyActivity apply = StandIn.open(home, R.id.llCertApply);
        apply.findViewById(R.id.btn_apply).performClick();
        // With the agreement unticked, applying asks for it in a dialog. Confirming there goes on
        // to set the PIN, which is typed twice.
        dialogWith(R.id.confirm_button).findViewById(R.id.confirm_button).performClick();
        StandIn.typePin("123456");
        StandIn.typePin("123456");
        StandIn.awaitToast("证书申请成功");
    }

    @Test
    public void anExpiredCertificateShowsExpiredAndItsSwitchesOnlyTurnOff() throws Exception {
        // A validity of 0 days gives a certificate that has already ended, so the detail reads 过期.
        StandIn.keyServer().validFor(0);
        StandIn.applyFromHome(home);
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        assertEquals("过期", text(detail, R.id.cert_status_text));
        CertSetActivity set = certSet();
        set.findViewById(R.id.bt_mobile_scan_code_sign).performClick();
        assertEquals("证书已经失效，请进行证书更新", ShadowToast.getTextOfLatestToast());
        // After the refusal the switch still shows the disabled image.
        assertEquals(R.mipmap.cert_desabled, shown(set, R.id.bt_mobile_scan_code_sign));
    }

    @Test
    public void identityCheckRefusesAWrongSmsCodeAndGoesOnWithTheRightOne() throws Exception {
        // Nothing in the app turns this server-side setting on: set as that setting would be.
        PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP_CERT_AUTH", true);
        CertApplyActivity apply = StandIn.open(home, R.id.llCertApply);
        // The agreement is ticked first, so btn_apply leads to the identity check instead of the
        // agreement dialog seen in the test above.
        apply.findViewById(R.id.btn_check).performClick();
        CertAuthActivity auth = StandIn.open(apply, R.id.btn_apply);
        auth.findViewById(R.id.btn_send_code).performClick();
        // The code is sent after the tap, so the test polls until the cert service holds one for
        // the phone.
        StandIn.await(() -> StandIn.cert().smsCode(PHONE) != null);
        String code = StandIn.cert().smsCode(PHONE);
        // A wrong code is any six digits but the real ones: 111111 if the real code is 000000,
        // otherwise 000000.
        type(auth, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.btn_auth).performClick();
        StandIn.awaitToast("验证码错误");
        type(auth, R.id.et_code, code);
        auth.findViewById(R.id.btn_auth).performClick();
        // Once auth finishes, its result is handed to apply, which then goes on to set the PIN
        // twice.
        StandIn.awaitIdling(auth::isFinishing);
        shadowOf(apply).receiveResult(new Intent(apply, CertAuthActivity.class), shadowOf(auth).getResultCode(),
                shadowOf(auth).getResultIntent());
        StandIn.typePin("123456");
        StandIn.typePin("123456");
        StandIn.awaitToast("证书申请成功");
    }

    /** Home -> certificate settings. */
    private CertSetActivity certSet() throws Exception {
        CertSetActivity set = StandIn.open(home, R.id.llCertSet);
        // Every caller has applied for a certificate first, and each expects the signing section
        // to be shown.
        assertEquals(View.VISIBLE, set.findViewById(R.id.layout_cert_set_sign).getVisibility());
        return set;
    }

    /** The app starts again (a new process, MyApplication's start-up sync) on Home, then the settings. */
    private CertSetActivity certSetAfterARestart() throws Exception {
        // Home is rebuilt after the restart so settings are read afresh rather than from the old
        // activity.
        StandIn.restart();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return certSet();
    }

    /** Picks a way to recover the PIN in the settings' popup and starts that screen. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T recover(CertSetActivity set, int way) throws Exception {
        set.findViewById(R.id.bt_cert_find_password).performClick();
        ListView ways = shadowOf(set.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_option_list);
        // The adapter builds the chosen row's view, which is then clicked. Position 0 leads to SMS
        // recovery and 1 to the authorisation code, as the tests below use them. The unchecked
        // cast lets callers assign the result to the screen type they expect.
        ways.getAdapter().getView(way, null, ways).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    private void verifyPin(CertSetActivity set, String pin, String shown) throws Exception {
        set.findViewById(R.id.bt_verify_cert_password).performClick();
        StandIn.typePin(pin);
        StandIn.awaitToast(shown);
    }

    @Test
    public void verifyWithAWrongPinShowsTheTriesLeft() throws Exception {
        StandIn.applyFromHome(home);
        // A first wrong PIN reports the tries left in the toast: 5 here.
        verifyPin(certSet(), "654321", "证书密码验证错误，剩余输入5次");
    }

    @Test
    public void changeThePinThenVerifyWithTheNewOne() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        set.findViewById(R.id.bt_change_cert_password).performClick();
        // The current PIN, then the new one entered twice to confirm it.
        StandIn.typePin("123456");
        StandIn.typePin("246810");
        StandIn.typePin("246810");
        StandIn.awaitToast("修改证书密码成功");
        verifyPin(set, "246810", "证书密码正确");
    }

    @Test
    public void recoverByAuthorisationCodeRefusesAWrongCodeThenSetsANewPin() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        CertForgotActivity forgot = recover(set, 1);
        String code = StandIn.cert().issueAuthCode(PHONE);
        // Same rule as the SMS code, over eight digits: 11111111 if the real code is 00000000,
        // otherwise 00000000.
        type(forgot, R.id.auth_code_input, code.equals("00000000") ? "11111111" : "00000000");
        forgot.findViewById(R.id.auth_next_btn).performClick();
        StandIn.awaitToast("授权码错误");
        type(forgot, R.id.auth_code_input, code);
        forgot.findViewById(R.id.auth_next_btn).performClick();
        // Once the code is accepted, the new PIN is set by typing it twice; the verify that
        // follows proves it replaced 123456.
        StandIn.typePin("135790");
        StandIn.typePin("135790");
        StandIn.awaitToast("设置密码成功");
        verifyPin(set, "135790", "证书密码正确");
    }

    @Test
    public void recoverBySmsSetsANewPin() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        Activity find = recover(set, 0);
        find.findViewById(R.id.cert_find_code_btn).performClick();
        StandIn.await(() -> StandIn.cert().smsCode(PHONE) != null);
        // The name and ID number must match those given at login in setUp.
        type(find, R.id.cert_find_name_et, "张三");
        type(find, R.id.cert_find_status_et, idNo);
        type(find, R.id.cert_find_code_et, StandIn.cert().smsCode(PHONE));
        find.findViewById(R.id.cert_find_pwd_btn).performClick();
        StandIn.typePin("135790");
        StandIn.typePin("135790");
        StandIn.awaitToast("设置密码成功");
        verifyPin(set, "135790", "证书密码正确");
    }

    @Test
    public void renewIsRefusedWithMoreThanSevenDaysLeft() throws Exception {
        StandIn.applyFromHome(home);
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        detail.findViewById(R.id.update_cert_layout).performClick();
        // The certificate here runs past the seven-day window, so renewal is refused with this
        // toast.
        StandIn.awaitToast("证书过期前7天才能进行更新!");
    }

    @Test
    public void renewGivesANewCertificateWhenItExpiresSooner() throws Exception {
        // Five days left is inside the seven-day window. The server is then set to issue 365-day
        // certificates, so the renewal gets a new serial.
        StandIn.keyServer().validFor(5);
        StandIn.applyFromHome(home);
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        String old = text(detail, R.id.cert_sn_text);
        StandIn.keyServer().validFor(365);
        detail.findViewById(R.id.update_cert_layout).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("更新证书成功");
        // The serial text changes once the renewal has been loaded, and the new serial must exist
        // on the key server.
        StandIn.awaitIdling(() -> !old.equals(text(detail, R.id.cert_sn_text)));
        assertNotNull(StandIn.keyServer().certificate(text(detail, R.id.cert_sn_text)));
    }

    @Test
    public void revokeMarksItOnTheServerAndHomeOffersToApplyAgain() throws Exception {
        StandIn.applyFromHome(home);
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        String serial = text(detail, R.id.cert_sn_text);
        detail.findViewById(R.id.cancel_cert_btn).performClick();
        // Confirms the revoke in the dialog before the PIN is asked.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("证书注销成功");
        // Revocation removes the serial from the key server, closes the detail, and makes Home's
        // certificate entry open the apply screen again.
        assertNull(StandIn.keyServer().certificate(serial));
        assertTrue(detail.isFinishing());
        assertTrue(StandIn.open(home, R.id.llCertApply) instanceof CertApplyActivity);
    }

    private static int shown(Activity screen, int button) {
        // The resource id the button's background was built from, compared with cert_opened or
        // cert_desabled to read a switch's state.
        return shadowOf(screen.findViewById(button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void fingerprintSigningPersistsAcrossARestart() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        ShadowFingerprintManager finger = Shadow.extract(set.getSystemService(FingerprintManager.class));
        // The shadow reports fingerprint hardware and one enrolled print, so the switch goes on to
        // ask for the PIN and then accepts a simulated successful scan.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        set.findViewById(R.id.bt_fingerprint_sign).performClick();
        StandIn.typePin("123456");
        finger.authenticationSucceeds();
        StandIn.awaitToast("指纹签名设置成功");
        // After a restart the switch must still show on. Turning it off then needs no PIN, and it
        // must still show off after the next restart.
        set = certSetAfterARestart();
        assertEquals(R.mipmap.cert_opened, shown(set, R.id.bt_fingerprint_sign));
        set.findViewById(R.id.bt_fingerprint_sign).performClick();
        StandIn.awaitToast("指纹签名取消成功");
        assertEquals(R.mipmap.cert_desabled, shown(certSetAfterARestart(), R.id.bt_fingerprint_sign));
    }

    @Test
    public void pushPasswordFreeSigningReachesTheServerAndPersists() throws Exception {
        StandIn.applyFromHome(home);
        String serial = text(StandIn.open(home, R.id.llCertApply), R.id.cert_sn_text);
        CertSetActivity set = certSet();
        set.findViewById(R.id.bt_mobile_message_push).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("推送免密设置成功");
        // The trusted serial is uppercased before it is compared with the detail's serial.
        assertEquals(serial, StandIn.cert().trustedCert(PHONE).toUpperCase());
        CertSetActivity again = certSetAfterARestart();
        // After a restart the settings may load the switch state later, so the expected image is
        // awaited rather than read at once.
        StandIn.awaitIdling(() -> shown(again, R.id.bt_mobile_message_push) == R.mipmap.cert_opened);
        again.findViewById(R.id.bt_mobile_message_push).performClick();
        StandIn.awaitToast("推送免密取消成功");
        assertNull(StandIn.cert().trustedCert(PHONE));
        CertSetActivity last = certSetAfterARestart();
        StandIn.awaitIdling(() -> shown(last, R.id.bt_mobile_message_push) == R.mipmap.cert_desabled);
    }

    @Test
    public void scanPasswordFreeSigningPersistsAcrossARestart() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        set.findViewById(R.id.bt_mobile_scan_code_sign).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("扫码免密开启成功");
        set = certSetAfterARestart();
        assertEquals(R.mipmap.cert_opened, shown(set, R.id.bt_mobile_scan_code_sign));
        set.findViewById(R.id.bt_mobile_scan_code_sign).performClick();
        StandIn.awaitToast("扫码免密取消成功");
        assertEquals(R.mipmap.cert_desabled, shown(certSetAfterARestart(), R.id.bt_mobile_scan_code_sign));
    }

    /** The showing dialog that holds this view (the app's AlertDialog, NoticeDialog), waited for. */
    private static Dialog dialogWith(int view) throws Exception {
        Dialog[] found = new Dialog[1];
        StandIn.awaitIdling(() -> {
            // Checks every shown dialog on each poll. When several showing dialogs hold the view,
            // the last one in the list wins, since later matches overwrite found[0].
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(view) != null) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The network comes up under Home: it restores the session and checks the certificate. */
    private void networkUp() {
        // The connectivity broadcast is what makes Home restore the session and check the
        // certificate, as the dialogs below expect.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void homeWarnsOfExpiryAndRenewsFromItsBanner() throws Exception {
        StandIn.keyServer().validFor(5);
        StandIn.applyFromHome(home);
        networkUp();
        // Five days left: Home first offers renewal in a dialog titled 证书更新.
        Dialog renew = dialogWith(R.id.positive_button);
        assertEquals("证书更新", ((TextView) renew.findViewById(R.id.title_view)).getText().toString());
        renew.findViewById(R.id.negative_button).performClick();
        dialogWith(R.id.notice_confirm).findViewById(R.id.notice_confirm).performClick();
        // Declining the renewal and dismissing the notice leaves a banner with the days left, e.g.
        // 证书还有5天失效，请及时进行证书更新. Here \d matches one digit, so this passes only with fewer than 10
        // days left.
        assertTrue(text(home, R.id.tvNetworkMessage).matches("证书还有\\d天失效，请及时进行证书更新"));
        home.findViewById(R.id.bannerNetwork).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("更新证书成功");
        // A successful renewal from the banner hides it.
        assertEquals(View.GONE, home.findViewById(R.id.bannerNetwork).getVisibility());
    }

    @Test
    public void homeOffersPasswordFreeSigningAndSetsItUp() throws Exception {
        StandIn.applyFromHome(home);
        String serial = text(StandIn.open(home, R.id.llCertApply), R.id.cert_sn_text);
        // the app PIN set as the safety centre sets it
        UserSession.setPin("2580");
        networkUp();
        Dialog offer = dialogWith(R.id.positive_button);
        // With a certificate and an app PIN, Home offers password-free signing after the network
        // comes up.
        assertEquals("是否设置免密签名？", ((TextView) offer.findViewById(R.id.message_view)).getText().toString());
        offer.findViewById(R.id.positive_button).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("推送免密设置成功");
        assertEquals(serial, StandIn.cert().trustedCert(PHONE).toUpperCase());
        // The notice still follows once the offer has been handled.
        dialogWith(R.id.notice_confirm);
    }

    @Test
    public void homeShowsTheNoticeWithoutACertificate() throws Exception {
        networkUp();
        // Without a certificate, Home shows only the notice.
        dialogWith(R.id.notice_confirm);
    }

    @Test
    public void authorisationManagementOpensFromTheSettings() throws Exception {
        StandIn.applyFromHome(home);
        CertSetActivity set = certSet();
        set.findViewById(R.id.layout_open_auth_sign).performClick();
        assertEquals(AuthSignMgrActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revokeReasonReturnsTheReasonAndItsType() throws Exception {
        RevokeReasonActivity reason = Robolectric.buildActivity(RevokeReasonActivity.class).setup().get();
        reason.findViewById(R.id.revokeSubmitBtn).performClick();
        // Submitting with no reason chosen is refused.
        assertEquals("请选择注销证书的原因", ShadowToast.getTextOfLatestToast());
        ((RadioButton) reason.findViewById(R.id.radioButton2)).setChecked(true);
        type(reason, R.id.reasonEdit, "密钥丢失");
        reason.findViewById(R.id.revokeSubmitBtn).performClick();
        // 密钥丢失 is 4 characters, under the 10 required, so it is refused; the next text has 15 and
        // passes.
        assertEquals("请输入不少于10个字的描述", ShadowToast.getTextOfLatestToast());
        type(reason, R.id.reasonEdit, "手机丢失，证书密钥可能已经泄露");
        reason.findViewById(R.id.revokeSubmitBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reason).getResultCode());
        assertEquals("手机丢失，证书密钥可能已经泄露", shadowOf(reason).getResultIntent().getStringExtra("reason"));
        // radioButton2 returns type "2" along with the typed reason.
        assertEquals("2", shadowOf(reason).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void certUpdateScreenShowsTheDaysLeftAndRenews() throws Exception {
        StandIn.keyServer().validFor(5);
        StandIn.applyFromHome(home);
        String endDate = text(StandIn.open(home, R.id.llCertApply), R.id.end_date_text);
        // The end date is passed as the detail screen shows it.
        Intent start = new Intent(home, CertUpdateActivity.class).putExtra("cert_end_date", endDate);
        CertUpdateActivity update = Robolectric.buildActivity(CertUpdateActivity.class, start).setup().get();
        // With five days left the remaining time is given in days.
        assertEquals("天", text(update, R.id.remainingUnitView));
        update.findViewById(R.id.submitBtn).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("证书更新成功");
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
    }

    @Test
    public void certUpdateScreenCountsACertificateExpiredMonthsAgoInDaysPast() throws Exception {
        StandIn.keyServer().validFor(-75);
        StandIn.applyFromHome(home);
        // Started with no end date extra, the screen loads the date itself, so its unit text is
        // awaited.
        CertUpdateActivity update = Robolectric.buildActivity(CertUpdateActivity.class).setup().get();
        StandIn.await(() -> !text(update, R.id.remainingUnitView).isEmpty());
        assertEquals("天", text(update, R.id.remainingUnitView));
        // A certificate that ended 75 days ago is still counted in days, as a negative number:
        // -75.
        assertEquals("-75", text(update, R.id.remainingValueView));
    }

    @Test
    public void renewTrustsTheNewCertificateForPushSigningWhenItWasOn() throws Exception {
        StandIn.keyServer().validFor(5);
        StandIn.applyFromHome(home);
        certSet().findViewById(R.id.bt_mobile_message_push).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("推送免密设置成功");
        CertDetailActivity detail = StandIn.open(home, R.id.llCertApply);
        String old = text(detail, R.id.cert_sn_text);
        detail.findViewById(R.id.update_cert_layout).performClick();
        StandIn.typePin("123456");
        StandIn.awaitToast("更新证书成功");
        StandIn.awaitIdling(() -> !old.equals(text(detail, R.id.cert_sn_text)));
        // When push password-free signing was on before renewal, the renewed serial becomes the
        // trusted one.
        assertEquals(text(detail, R.id.cert_sn_text), StandIn.cert().trustedCert(PHONE).toUpperCase());
    }
}
