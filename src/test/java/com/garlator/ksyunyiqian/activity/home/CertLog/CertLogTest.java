/*
 * Runs the certificate usage log through the screens a user touches. setUp builds Home with an
 * issued certificate, posts a signing request and signs it by scanning its code, so each test
 * starts with two log entries: the apply and the signature. Tests open the list from Home, wait
 * until its total and its laid-out rows agree, then read titles, times and icons from the
 * RecyclerView's child views. The filter and detail screens are built from the intents the list
 * starts, and the filter's result is handed back to the list with receiveResult.
 */
package com.garlator.ksyunyiqian.activity.home.CertLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import standin.Backend;

/** The usage log as a user reads it from Home after applying for a certificate and signing once. */
@RunWith(RobolectricTestRunner.class)
public class CertLogTest {

    private static final String PHONE = "13912340010";

    private HomeActivity home;
    /**
     * The serial postSign returns for the signed request; the detail test expects this same value
     * in the detail screen's serial field.
     */
    private String bizSn;

    @Before
    public void setUp() throws Exception {
        home = homeWithCertificate(PHONE);
        // The request has to exist before scan, which turns its serial into the QR text the camera
        // hands back to Home.
        bizSn = StandIn.sign().postSign(PHONE, "合同一", "content one", false, true);
        // Signing adds the second log entry. The toast text is read from the app's own string
        // resource, so the wait matches whatever that resource holds.
        scan(bizSn, R.id.cert_sign_btn, home.getString(R.string.sign_success));
    }

    /** A new process, the user logged in, Home, and a certificate applied for from Home (the PIN set twice). */
    public static HomeActivity homeWithCertificate(String phone) throws Exception {
        Backend backend = StandIn.start();
        StandIn.logIn(backend, phone, "张三", "110101199003071234");
        // setup() runs create, start and resume, so Home is fully shown before the certificate is
        // applied for from it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandIn.applyFromHome(home);
        return home;
    }

    /** Home's scan button, the camera reading the request's code, then the screen's button and the PIN. */
    private void scan(String request, int button, String doneText) throws Exception {
        // The camera permission is granted before the tap, so the scan goes straight on to the
        // camera activity that the next lines wait for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.llScan).performClick();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] camera = new Intent[1];
        // getNextStartedActivity consumes the intent, so the condition assigns it while it polls;
        // null means Home has not started the camera yet.
        StandIn.awaitIdling(() -> (camera[0] = shadowOf(home).getNextStartedActivity()) != null);
        // The result carries an HmsScan built from the request's QR text under the scanResult
        // extra, in the form Home reads from the camera.
        shadowOf(home).receiveResult(camera[0], Activity.RESULT_OK,
                new Intent().putExtra("scanResult", new HmsScan(StandIn.sign().qrText(request))));
        // Home answers the scan by starting the screen for that request. Its class is read from
        // the intent, so the one helper serves both the sign and the login screens.
        Intent screen = shadowOf(home).getNextStartedActivity();
        Activity sign = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
                .asSubclass(Activity.class), screen).setup().get();
        // Home loaded the certificate before the camera opened: the screen has it at once
        sign.findViewById(button).performClick();
        StandIn.typePin("123456");
        // Ends only when the caller's success toast shows: the sign string resource, or 登录成功 for a
        // login.
        StandIn.awaitToast(doneText);
    }

    /** Home -> usage log, once its first page shows the given number of rows. */
    private CertLogListActivity openList(int rows) throws Exception {
        CertLogListActivity list = StandIn.open(home, R.id.llCertLog);
        awaitRows(list, rows);
        return list;
    }

    private static void awaitRows(CertLogListActivity list, int rows) throws Exception {
        RecyclerView view = list.findViewById(R.id.listView);
        TextView total = list.findViewById(R.id.totalView);
        // Both conditions must hold: the total text equals the expected count and exactly that
        // many children are laid out, so rowText and rowIcon never index an unattached row. With
        // rows 0, the filtered list must read "0" and have no children.
        StandIn.awaitIdling(() -> String.valueOf(rows).equals(total.getText().toString()) && view.getChildCount() == rows);
    }

    private static String rowText(CertLogListActivity list, int row, int id) {
        RecyclerView view = list.findViewById(R.id.listView);
        // Indexes attached children, which line up with data positions while every row is on
        // screen, as the two or three rows here are.
        return ((TextView) view.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int rowIcon(CertLogListActivity list, int row) {
        RecyclerView view = list.findViewById(R.id.listView);
        ImageView icon = view.getChildAt(row).findViewById(R.id.cert_log_item_ico_iv);
        // Gives the resource id the drawable was created from, so tests compare R.mipmap ids
        // rather than bitmaps.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheApplyAndTheSignatureWithTimesAndIcons() throws Exception {
        CertLogListActivity list = openList(2);
        // Today's date in the yyyy-MM-dd pattern the row times begin with; both entries were made
        // in setUp, so each time must fall on today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Newest first: the signature, made after the apply, is row 0.
        assertEquals("扫码签名", rowText(list, 0, R.id.cert_log_item_title_tv));
        assertEquals("证书申请", rowText(list, 1, R.id.cert_log_item_title_tv));
        for (int row = 0; row < 2; row++) {
            assertTrue(rowText(list, row, R.id.cert_log_item_time_tv).matches(today + " \\d\\d:\\d\\d:\\d\\d"));
            // Both the apply row and the signature row use the sign icon.
            assertEquals(R.mipmap.ic_log_sign, rowIcon(list, row));
        }
    }

    @Test
    public void aScanLoginShowsWithTheLoginIcon() throws Exception {
        // A login request adds a third entry, which becomes the newest row and carries the cert
        // icon rather than the sign one.
        scan(StandIn.sign().postLogin(true), R.id.cert_login_btn, "登录成功");
        CertLogListActivity list = openList(3);
        assertEquals("扫码登录", rowText(list, 0, R.id.cert_log_item_title_tv));
        assertEquals(R.mipmap.ic_log_cert, rowIcon(list, 0));
    }

    @Test
    public void filterByTypeKeepsThatTypeAndDatesOutsideShowNone() throws Exception {
        CertLogListActivity list = openList(2);
        CertLogFilterActivity filter = filter(list);
        filter.findViewById(R.id.typeButton).performClick();
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_option_list);
        // Position 2 of the type popup is the scan-signing option, as the button text asserted
        // next confirms.
        types.getAdapter().getView(2, null, types).performClick();
        assertEquals("当前选择：扫码签名", ((TextView) filter.findViewById(R.id.typeButton)).getText().toString());
        confirm(list, filter);
        awaitRows(list, 1);
        assertEquals("扫码签名", rowText(list, 0, R.id.cert_log_item_title_tv));

        filter = filter(list);
        // Month arguments are zero-based as DatePickerDialog takes them: 0 is January, and 11 is
        // December, as the text 2020-12-31 shows. A range wholly inside 2020 excludes both of
        // today's entries, so the list must empty.
        pickDate(filter, R.id.beginTimeButton, 2020, 0, 1);
        pickDate(filter, R.id.endTimeButton, 2020, 11, 31);
        assertEquals("当前选择：2020-12-31", ((TextView) filter.findViewById(R.id.endTimeButton)).getText().toString());
        confirm(list, filter);
        awaitRows(list, 0);
    }

    private static CertLogFilterActivity filter(CertLogListActivity list) {
        // a user takes a moment before the next tap: the list's refresh has finished by then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewById(R.id.queryButton).performClick();
        // The list starts the filter for a result; the filter is built from that very intent so
        // that it receives the list's extras.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CertLogFilterActivity.class, intent).setup().get();
    }

    private static void pickDate(CertLogFilterActivity filter, int button, int year, int month, int day) {
        filter.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date callback before the caller reads the button's text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(CertLogListActivity list, CertLogFilterActivity filter) {
        filter.findViewById(R.id.confirmButton).performClick();
        // The filter must finish on confirm. The request intent names the filter's component so
        // Robolectric can match it to the startActivityForResult call and deliver the result with
        // that request code.
        assertTrue(filter.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, CertLogFilterActivity.class), shadowOf(filter).getResultCode(),
                shadowOf(filter).getResultIntent());
    }

    @Test
    public void detailShowsTheSignaturesFields() throws Exception {
        CertLogListActivity list = openList(2);
        RecyclerView rows = list.findViewById(R.id.listView);
        // a moment after the last tap anywhere (ClickUtil drops taps within 500 ms of it)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        rows.getChildAt(0).performClick();
        // Row 0 is the signature, so the detail opened is the signature's.
        CertLogDetailActivity detail = Robolectric.buildActivity(CertLogDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        View fields = detail.findViewById(R.id.scrollView);
        // The scroll view holding the fields turns visible once the detail has loaded; until then
        // the text views may be unfilled.
        StandIn.await(() -> fields.getVisibility() == View.VISIBLE);
        assertEquals("扫码签名", text(detail, R.id.actionNameView));
        assertEquals(bizSn, text(detail, R.id.bizSnView));
        assertEquals("content one", text(detail, R.id.msgView));
        // The detail's time must read exactly as the list row's time, so both screens format the
        // same timestamp the same way.
        assertEquals(rowText(list, 0, R.id.cert_log_item_time_tv), text(detail, R.id.timeView));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
