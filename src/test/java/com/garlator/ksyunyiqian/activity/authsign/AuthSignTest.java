/*
 * Runs the flows of authorising others to sign through the app's screens under Robolectric, with
 * StandIn.start installing a new backend and key server before each test. Users A, B and C are
 * logged in through StandIn.logIn, and whoever logs in last is the session user; some also apply
 * for a certificate with the fixed PIN. Each screen is built from the intent the previous one
 * started, and the management screen, kept in mgr, is paused, restarted and resumed around the
 * screens it opens. Waits poll the main looper until texts, toasts, rows or popups appear, and
 * each awaited toast is cleared so the next wait needs a new one.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.cert.CertPushActivity;
import com.garlator.ksyunyiqian.activity.home.CertApplyActivity;
import com.garlator.ksyunyiqian.activity.home.CertSetActivity;
import com.garlator.ksyunyiqian.activity.mine.MineActivity;
import com.garlator.ksyunyiqian.activity.msgbox.MsgBoxActivity;
import com.garlator.ksyunyiqian.cert.CertCache;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Backend;

/** Authorising others to sign (J37-J43), two or three users on the stand-in, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AuthSignTest {

    /**
     * Set on every certificate applied for here and typed on every pad.
     */
    private static final String PIN = "123456";
    /**
     * The last two digits, 11 to 13, pick the user's name in logIn: A the first name, B the
     * second, C the third.
     */
    private static final String A = "13900000011", B = "13900000012", C = "13900000013";

    /** The SDK keeps its store for the whole JVM: each test's users are new to it. */
    private static final AtomicInteger RUNS = new AtomicInteger();

    /**
     * Returned by StandIn.start for this test; logIn registers each user's identity on it.
     */
    private Backend backend;
    /**
     * This test's number from RUNS, put into every id number so users differ from any earlier
     * test's.
     */
    private int run;
    /**
     * The management screen's controller, replaced each time it is opened; authorise and reopen
     * drive its lifecycle.
     */
    private ActivityController<AuthSignMgrActivity> mgr;

    @Before
    public void setUp() throws Exception {
        // StandIn.start resets the app's statics and installs this test's own backend and key
        // server.
        backend = StandIn.start();
        run = RUNS.incrementAndGet();
    }

    @Test
    public void signingForOthersIsTurnedOnWithThePinStaysOnWhenReopenedAndTurnsOff() throws Exception {
        // A needs a certificate here: without one, turning this on is refused with a toast and no
        // pad.
        logInWithCert(A);
        openMgr();
        mgr.get().signButton.performClick();
        // Turning signing for others on asks for the PIN once.
        StandIn.typePin(PIN);
        awaitToast("授权签名设置成功");
        CertSetActivity set = certSet();
        // Read from a newly built settings screen after its server reply, so the status is the
        // server's, not the management screen's.
        assertEquals("已开启", text(set, R.id.text_auth_sign_status));
        // 授权管理 shows the switch open, and a tap turns it off without the PIN
        set.findViewById(R.id.layout_open_auth_sign).performClick();
        // The settings row starts the management screen, built here from that intent.
        mgr = Robolectric.buildActivity(AuthSignMgrActivity.class, shadowOf(set).getNextStartedActivity()).setup();
        // After reopening, the button's background resource shows the switch open.
        assertEquals(R.mipmap.img_card_opened, shadowOf(mgr.get().signButton.getBackground()).getCreatedFromResId());
        // No typePin follows: turning off takes no PIN, and the toast shows it completed without
        // one.
        mgr.get().signButton.performClick();
        awaitToast("授权签名取消成功");
        assertEquals("未开启", text(certSet(), R.id.text_auth_sign_status));
    }

    /** The certificate settings opened again, once the server's status reply has been taken in. */
    private static CertSetActivity certSet() throws Exception {
        CertSetActivity set = Robolectric.buildActivity(CertSetActivity.class).setup().get();
        // Building the screen sends its status request; awaitReplies waits until the HTTP client
        // is idle and runs the reply, so the text is current when returned.
        StandIn.awaitReplies();
        return set;
    }

    @Test
    public void aUserFoundByPhoneIsAuthorisedForAWeekAndListedFromMine() throws Exception {
        logIn(B);
        // B logs in first only so the backend knows B; A logs in last and is the one who
        // authorises.
        logIn(A);
        ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class).setup();
        mine.get().findViewById(R.id.authSignLayout).performClick();
        Intent opened = shadowOf(mine.get()).getNextStartedActivity();
        // The "mine" screen's row must start the management screen; its class is checked before it
        // is built.
        assertEquals(AuthSignMgrActivity.class.getName(), opened.getComponent().getClassName());
        mgr = Robolectric.buildActivity(AuthSignMgrActivity.class, opened).setup();
        StandIn.awaitIdling(() -> "我授权给了0个用户".equals(text(mgr.get(), R.id.select_text)));

        // Seven days is taken as the add screen's default end, so authorise picks no date.
        authorise(B, 7);
        View row = awaitStatuses("生效中")[0];
        // The one row shows the active status and starts with B's name and an opening bracket.
        assertTrue(text(row, R.id.auth_mgr_item_iv).startsWith("李四("));
        assertEquals("我授权给了1个用户", text(mgr.get(), R.id.select_text));
    }

    @Test
    public void oneAuthorisationAboutToExpireIsExtended() throws Exception {
        logIn(B);
        logIn(A);
        openMgr();
        authorise(B, 2);
        // An end two days away makes the row show the expiring status.
        View row = awaitStatuses("将到期")[0];

        row.findViewById(R.id.auth_mgr_item_delay_tv).performClick();
        Activity delay = Robolectric.buildActivity(AuthSignDelayActivity.class,
                shadowOf(mgr.get()).getNextStartedActivity()).setup().get();
        // The delay screen starts at the current end, today plus two, in LocalDate's yyyy-MM-dd
        // form.
        assertEquals(LocalDate.now().plusDays(2).toString(), text(delay, R.id.end_time));
        delay.findViewById(R.id.end_time).performClick();
        // Ten days out is far enough that the row shows active again after reopening.
        pickDate(LocalDate.now().plusDays(10));
        delay.findViewById(R.id.complete).performClick();
        awaitToast("修改成功");
        reopen();
        awaitStatuses("生效中");
    }

    @Test
    public void twoAuthorisationsAreExtendedTogether() throws Exception {
        logIn(B);
        logIn(C);
        logIn(A);
        openMgr();
        authorise(B, 1);
        authorise(C, 1);
        // Both end one day away, so both rows show expiring.
        View[] rows = awaitStatuses("将到期", "将到期");
        // Batch mode makes row taps select rows instead of opening them.
        mgr.get().findViewById(R.id.enter_batch).performClick();
        rows[0].performClick();
        rows[1].performClick();
        mgr.get().findViewById(R.id.delay_batch).performClick();
        Activity batch = Robolectric.buildActivity(AuthSignBatchDelayActivity.class,
                shadowOf(mgr.get()).getNextStartedActivity()).setup().get();
        // No date is picked on the batch screen; its submit alone extends both rows until both
        // show active.
        batch.findViewById(R.id.batch_delay_text).performClick();
        awaitToast("批量修改成功");
        reopen();
        awaitStatuses("生效中", "生效中");
    }

    @Test
    public void authorisationsAreRevokedByTheirRowAndInBatch() throws Exception {
        logIn(B);
        logIn(C);
        logIn(A);
        openMgr();
        authorise(B, 7);
        authorise(C, 7);
        // Rows come in the order added, so the first is B's; its unbind asks for confirmation.
        awaitRows(2)[0].findViewById(R.id.auth_mgr_item_unbind_tv).performClick();
        agree();
        View[] left = awaitRows(1);
        // The row left is C's.
        assertTrue(text(left[0], R.id.auth_mgr_item_iv).startsWith("王五("));
        // the header counts again when the list is pulled down
        ((SmartRefreshLayout) mgr.get().findViewById(R.id.refresh_layout)).autoRefresh();
        StandIn.awaitIdling(() -> "我授权给了1个用户".equals(text(mgr.get(), R.id.select_text)));
        // the rows are bound again a second later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Rows are looked up again after rebinding, as the views held from before may no longer be
        // the shown ones.
        left = awaitRows(1);

        mgr.get().findViewById(R.id.enter_batch).performClick();
        left[0].performClick();
        // Batch disable of the one remaining row, confirmed like the single one.
        mgr.get().findViewById(R.id.disable_batch).performClick();
        agree();
        StandIn.awaitIdling(() -> "我授权给了0个用户".equals(text(mgr.get(), R.id.select_text)));
        // Both the header count and the empty-list message must change.
        StandIn.awaitIdling(() -> "未获取到授权用户信息".equals(text(mgr.get(), R.id.empty_msg)));
    }

    @Test
    public void theAuthorisedUserSeesWhoAuthorisedThem() throws Exception {
        logIn(B);
        logIn(A);
        openMgr();
        authorise(B, 7);
        // Logging B in again makes B the session user, so the management screen opened next is
        // B's.
        logIn(B);
        openMgr();
        mgr.get().findViewById(R.id.enter_my).performClick();
        Activity my = Robolectric.buildActivity(AuthSignMyActivity.class,
                shadowOf(mgr.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = my.findViewById(R.id.recyclerView);
        // Exactly one authoriser is listed, A.
        StandIn.awaitIdling(() -> list.getChildCount() == 1);
        assertTrue(text(list.getChildAt(0), R.id.auth_user_item_title_tv).startsWith("张三("));
        // A has not turned signing for others on yet
        assertEquals("授权人未开启授权签名", text(list.getChildAt(0), R.id.auth_user_item_tip_tv));
    }

    @Test
    public void theAuthorisedUserSignsAPushedRequestAsTheAuthoriser() throws Exception {
        logIn(B);
        logInWithCert(A);
        openMgr();
        mgr.get().signButton.performClick();
        StandIn.typePin(PIN);
        awaitToast("授权签名设置成功");
        authorise(B, 7);

        logInWithCert(B);
        // Posts a signing request addressed to B; the returned business serial is used to read its
        // final state.
        String bizSn = StandIn.sign().postSign(B, "采购合同", "张三的采购合同", false, true);
        openPushed().findViewById(R.id.signButton).performClick();
        // the choice: my own certificate, or that of the user who authorised me
        ListView choice = awaitPopup().findViewById(R.id.popup_option_list);
        // Two choices because A turned signing for others on and authorised B.
        assertEquals(2, choice.getAdapter().getCount());
        // Position 1 is the authoriser's option; its view is made through the adapter and clicked
        // as a tap would.
        View authoriser = choice.getAdapter().getView(1, null, choice);
        assertTrue(text(authoriser, R.id.option_label).startsWith("张三("));
        authoriser.performClick();
        StandIn.typePin(PIN);
        awaitToast("授权签名成功");
        // Signed with A's certificate although B is the one logged in.
        assertEquals("signed by " + A, StandIn.sign().state(bizSn));
    }

    @Test
    public void anAuthorisationNotUsableNowIsNotOfferedAndTheOwnCertificateSigns() throws Exception {
        logIn(B);
        logIn(A);
        openMgr();
        // A never turns signing for others on
        authorise(B, 7);
        logInWithCert(B);
        String bizSn = StandIn.sign().postSign(B, "采购合同", "张三的采购合同", false, true);
        // With no usable authorisation no popup opens: the sign button goes straight to the PIN
        // pad.
        openPushed().findViewById(R.id.signButton).performClick();
        StandIn.typePin(PIN);
        awaitToast("签名成功");
        assertEquals("signed by " + B, StandIn.sign().state(bizSn));
    }

    @Test
    public void withoutACertificateSigningForOthersIsNotTurnedOn() throws Exception {
        logIn(A);
        openMgr();
        // A has no certificate, so the toast comes without a pad.
        mgr.get().signButton.performClick();
        awaitToast("请先申请证书");
    }

    @Test
    public void datesBeforeTodayOrTheStartAreRefused() throws Exception {
        logIn(A);
        Activity add = Robolectric.buildActivity(AuthSignAddActivity.class).setup().get();
        add.findViewById(R.id.end_date_text).performClick();
        // Yesterday as the end is refused with a toast.
        pickDate(LocalDate.now().minusDays(1));
        awaitToast("所选时间低于当前时间，请重新选择");
        // a start after the end clears the end, which must then be picked again
        add.findViewById(R.id.start_date_text).performClick();
        pickDate(LocalDate.now().plusDays(10));
        assertEquals("", text(add, R.id.end_date_text));
        // Adding with the end cleared is refused with a toast.
        add.findViewById(R.id.delay_text).performClick();
        awaitToast("请选择授权截止时间");
    }

    @Test
    public void aSearchThatFindsNobodySaysSo() throws Exception {
        logIn(A);
        Activity add = Robolectric.buildActivity(AuthSignAddActivity.class).setup().get();
        // A number nobody logged in with.
        search(add, "13900000099");
        awaitToast("未查询到用户信息");
    }

    // ---- helpers

    private void logIn(String phone) throws Exception {
        // what logging out does: the former user's certificate leaves the cache
        CertCache.getInstance().clear();
        String[] names = {"张三", "李四", "王五"};
        // Last two digits minus 11: "13900000012" gives 12 - 11 = 1, B's name.
        int i = Integer.parseInt(phone.substring(9)) - 11;
        // From the run and user index: run 3, user 1 gives "330101199000003001", different for
        // each user and each test.
        StandIn.logIn(backend, phone, names[i], String.format("3301011990%05d%03d", run, i));
    }

    /** Logs the user in and applies for a certificate on the apply screen (agreement ticked, PIN typed twice). */
    private void logInWithCert(String phone) throws Exception {
        logIn(phone);
        // The apply screen is built directly instead of opened from Home as StandIn.applyFromHome
        // does.
        Activity apply = Robolectric.buildActivity(CertApplyActivity.class).setup().get();
        apply.findViewById(R.id.btn_check).performClick();
        apply.findViewById(R.id.btn_apply).performClick();
        StandIn.typePin(PIN);
        StandIn.typePin(PIN);
        awaitToast("证书申请成功");
    }

    private void openMgr() {
        mgr = Robolectric.buildActivity(AuthSignMgrActivity.class).setup();
    }

    /** From the management screen: add, find the user by phone, end in so many days, add. */
    private void authorise(String phone, int days) throws Exception {
        mgr.get().findViewById(R.id.add_whitelist).performClick();
        // The management screen is stopped as when another screen covers it, so its return below
        // goes through restart.
        mgr.pause().stop();
        ActivityController<AuthSignAddActivity> add = Robolectric.buildActivity(AuthSignAddActivity.class,
                shadowOf(mgr.get()).getNextStartedActivity()).setup();
        // Picks searching by phone before the number is typed.
        add.get().findViewById(R.id.tab_phone_text).performClick();
        search(add.get(), phone);
        // The user info section shows once the search reply finds the user.
        StandIn.await(() -> add.get().findViewById(R.id.user_info_layout).getVisibility() == View.VISIBLE);
        // Seven days is left as the add screen's default; other lengths are picked on the date
        // dialog.
        if (days != 7) {
            add.get().findViewById(R.id.end_date_text).performClick();
            pickDate(LocalDate.now().plusDays(days));
        }
        add.get().findViewById(R.id.delay_text).performClick();
        awaitToast("添加成功");
        add.pause().stop().destroy();
        // The add screen is finished and the management screen comes back through restart, start
        // and resume, as going back to it would.
        mgr.restart().start().resume();
    }

    private static void search(Activity add, String keywords) {
        ((EditText) add.findViewById(R.id.search_input)).setText(keywords);
        add.findViewById(R.id.search_text).performClick();
    }

    /** Picks the date on the date picker that is showing and confirms it. */
    private static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so a month value of 3 is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date listener so the screen's text or toast is updated before returning.
        shadowOf(getMainLooper()).idle();
    }

    /** The request at the top of the user's message box, opened for signing. */
    private static Activity openPushed() throws Exception {
        Activity box = Robolectric.buildActivity(MsgBoxActivity.class).setup().get();
        RecyclerView list = box.findViewById(R.id.msg_list);
        // Waits for the one pushed request to be listed.
        StandIn.awaitIdling(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Activity push = Robolectric.buildActivity(CertPushActivity.class,
                shadowOf(box).getNextStartedActivity()).setup().get();
        // Waits until the request's details have loaded into the screen.
        StandIn.awaitIdling(() -> "张三的采购合同".equals(text(push, R.id.msg_descrip)));
        return push;
    }

    private static View awaitPopup() throws Exception {
        // The popup is taken from the application's shadow, the latest one shown.
        StandIn.awaitIdling(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Confirms the dialog that is showing. */
    private static void agree() {
        // Taps the positive button of the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
    }

    /** Back on the management screen after another screen changed the list. */
    private void reopen() {
        // The full cycle from pause to resume makes the screen reload after another screen changed
        // its list.
        mgr.pause().stop().restart().start().resume();
    }

    /** Waits for the list of my authorisations to show so many rows. */
    private View[] awaitRows(int count) throws Exception {
        // A new array holds only nulls, so any status matches and only the row count is awaited.
        return awaitStatuses(new String[count]);
    }

    /** Waits for the rows to show these statuses (null: any), checks their colours, returns them. */
    private View[] awaitStatuses(String... tips) throws Exception {
        RecyclerView list = mgr.get().findViewById(R.id.recyclerView);
        View[] rows = new View[tips.length];
        StandIn.awaitIdling(() -> {
            // Both the laid-out children and the adapter must have the count, so a list still
            // loading or half bound does not pass.
            if (list.getChildCount() != tips.length || list.getAdapter().getItemCount() != tips.length) {
                return false;
            }
            for (int i = 0; i < tips.length; i++) {
                rows[i] = list.getChildAt(i);
                if (tips[i] != null && !tips[i].equals(text(rows[i], R.id.auth_mgr_item_status_tv))) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < tips.length; i++) {
            if (tips[i] != null) {
                // The active colour for that status, the expiring colour for any other named one,
                // checked after the wait since the text arrives first.
                int colour = tips[i].equals("生效中") ? R.color.auth_status_active : R.color.auth_status_expiring;
                assertEquals(mgr.get().getColor(colour),
                        ((TextView) rows[i].findViewById(R.id.auth_mgr_item_status_tv)).getCurrentTextColor());
            }
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text; the next wait needs a new one. */
    private static void awaitToast(String text) throws Exception {
        StandIn.awaitToast(text);
        // Resetting means a later wait for the same text needs a new toast rather than matching
        // this one.
        ShadowToast.reset();
    }
}
