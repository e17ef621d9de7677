package com.garlator.ksyunyiqian.activity.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.cert.CertPushActivity;
import com.garlator.ksyunyiqian.activity.home.CertApplyActivity;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;
import standin.BackendSign;

/** The message box: requests a business system posted for the user, signed one by one or in a batch, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class MsgBoxTest {

    public static final String PHONE = "13900000007";

    /**
     * The tests start here: the user logged in, with a certificate applied for as the user
     * does it (the agreement box, the apply button, then the new PIN twice), valid for this many
     * days. Returns the business system's side.
     */
    public static BackendSign userWithCert(long days) throws Exception {
        Backend backend = StandIn.start();
        StandIn.keyServer().validFor(days);
        StandIn.logIn(backend, PHONE, "张三", "110101199003071234");
        CertApplyActivity apply = Robolectric.buildActivity(CertApplyActivity.class).setup().get();
        apply.findViewById(R.id.btn_check).performClick();
        apply.findViewById(R.id.btn_apply).performClick();
        StandIn.typePin("123456");
        StandIn.typePin("123456");
        StandIn.awaitIdling(() -> "证书申请成功".equals(ShadowToast.getTextOfLatestToast()));
        return StandIn.sign();
    }

    @Test
    public void signOneFromTheBox() throws Exception {
        BackendSign sign = userWithCert(365);
        String first = sign.postSign(PHONE, "合同一", "content one", false, true);
        sign.postSign(PHONE, "合同二", "content two", false, true);
        sign.postSign(PHONE, "合同三", "content three", false, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView badge = home.findViewById(R.id.tvUnreadCount);
        StandIn.await(() -> "3".equals(badge.getText().toString()));

        home.findViewById(R.id.llMsgBox).performClick();
        Intent[] started = new Intent[1];
        StandIn.await(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        ActivityController<MsgBoxActivity> box = Robolectric.buildActivity(MsgBoxActivity.class, started[0]).setup();
        RecyclerView list = box.get().findViewById(R.id.msg_list);
        StandIn.awaitIdling(() -> list.getChildCount() == 3);

        list.getChildAt(0).performClick();
        Intent pushIntent = shadowOf(box.get()).getNextStartedActivityForResult().intent;
        CertPushActivity push = Robolectric.buildActivity(CertPushActivity.class, pushIntent).setup().get();
        StandIn.awaitIdling(() -> true);
        push.findViewById(R.id.signButton).performClick();
        StandIn.typePin("123456");
        StandIn.await(push::isFinishing);
        assertEquals("signed by " + PHONE, sign.state(first));

        shadowOf(box.get()).receiveResult(pushIntent, shadowOf(push).getResultCode(), shadowOf(push).getResultIntent());
        StandIn.awaitIdling(() -> list.getChildCount() == 2);
        box.pause().stop().destroy();
        StandIn.await(() -> "2".equals(badge.getText().toString()));
    }

    @Test
    public void batchSignTwoWithOnePin() throws Exception {
        BackendSign sign = userWithCert(365);
        String[] biz = {sign.postSign(PHONE, "合同一", "content one", false, true),
                sign.postSign(PHONE, "合同二", "content two", false, false),
                sign.postSign(PHONE, "合同三", "content three", false, true)};
        MsgBoxActivity box = openBox(3);
        RecyclerView list = box.findViewById(R.id.msg_list);
        box.findViewById(R.id.btn_right).performClick();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        box.findViewById(R.id.sign_all_btn).performClick();
        StandIn.typePin("123456");
        TextView status = box.findViewById(R.id.current_status_tv);
        StandIn.await(() -> "批量签名完成".equals(status.getText().toString()));
        assertEquals("2", ((TextView) box.findViewById(R.id.success_number_tv)).getText().toString());
        assertEquals("signed by " + PHONE, sign.state(biz[0]));
        assertEquals("signed by " + PHONE, sign.state(biz[1]));
        assertEquals("pending", sign.state(biz[2]));

        box.findViewById(R.id.done_btn).performClick();
        StandIn.awaitIdling(() -> list.getChildCount() == 1);

        // a second batch on the same screen shows its own progress, not the first one's end
        box.findViewById(R.id.btn_right).performClick();
        list.getChildAt(0).performClick();
        box.findViewById(R.id.sign_all_btn).performClick();
        assertEquals("批量签名中...", status.getText().toString());
        assertEquals(View.GONE, box.findViewById(R.id.done_btn).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.cancel_btn).getVisibility());
        StandIn.typePin("123456");
        StandIn.await(() -> "批量签名完成".equals(status.getText().toString()));
        assertEquals("signed by " + PHONE, sign.state(biz[2]));
    }

    /** 取消 hides the batch's panel while the batch goes on; a pull to refresh then shows the rows left at once. */
    @Test
    public void refreshAfterACancelledPanelShowsTheRowsLeft() throws Exception {
        BackendSign sign = userWithCert(365);
        String first = sign.postSign(PHONE, "合同一", "content one", false, true);
        sign.postSign(PHONE, "合同二", "content two", false, true);
        MsgBoxActivity box = openBox(2);
        RecyclerView list = box.findViewById(R.id.msg_list);
        box.findViewById(R.id.btn_right).performClick();
        list.getChildAt(0).performClick();
        box.findViewById(R.id.sign_all_btn).performClick();
        StandIn.typePin("123456");
        box.findViewById(R.id.cancel_btn).performClick();
        StandIn.await(() -> sign.state(first).startsWith("signed"));
        // frames come with time as on a device, not all at once whenever the looper idles
        ShadowChoreographer.setPaused(true);
        ((SmartRefreshLayout) box.findViewById(R.id.refreshLayout)).autoRefresh();
        StandIn.awaitIdling(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, list.getChildCount());
        assertEquals("合同二", ((TextView) list.getChildAt(0).findViewById(R.id.msg_item_title_tv)).getText().toString());
    }

    @Test
    public void deleteOne() throws Exception {
        BackendSign sign = userWithCert(365);
        String first = sign.postSign(PHONE, "合同一", "content one", false, true);
        sign.postSign(PHONE, "合同二", "content two", false, true);
        sign.postSign(PHONE, "合同三", "content three", false, true);
        MsgBoxActivity box = openBox(3);
        RecyclerView list = box.findViewById(R.id.msg_list);
        box.findViewById(R.id.btn_right).performClick();
        list.getChildAt(0).performClick();
        box.findViewById(R.id.delete_selected_btn).performClick();
        StandIn.awaitIdling(() -> list.getChildCount() == 2);
        assertEquals("deleted", sign.state(first));
    }

    @Test
    public void theBoxLoadsPagesOfTenAndHintsWhenEmpty() throws Exception {
        BackendSign sign = userWithCert(365);
        for (int i = 0; i < 11; i++) {
            sign.postSign(PHONE, "合同" + i, "content " + i, false, true);
        }
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class).setup().get();
        RecyclerView list = box.findViewById(R.id.msg_list);
        StandIn.awaitIdling(() -> list.getAdapter().getItemCount() == 10);
        ((SmartRefreshLayout) box.findViewById(R.id.refreshLayout)).autoLoadMore();
        StandIn.awaitIdling(() -> list.getAdapter().getItemCount() == 11);

        box.findViewById(R.id.btn_right).performClick();
        box.findViewById(R.id.select_all_btn).performClick();
        box.findViewById(R.id.delete_selected_btn).performClick();
        View hint = box.findViewById(R.id.no_data_hint_tv);
        StandIn.awaitIdling(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aWrongPinSignsNothing() throws Exception {
        BackendSign sign = userWithCert(365);
        String bizSn = sign.postSign(PHONE, "合同一", "content one", false, true);
        CertPushActivity push = openRow(openBox(1), 0);
        push.findViewById(R.id.signButton).performClick();
        StandIn.typePin("654321");
        StandIn.awaitIdling(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("证书密码验证错误"));
        assertFalse(push.isFinishing());
        assertEquals("pending", sign.state(bizSn));
    }

    @Test
    public void anExpiredCertificateRefusesToSign() throws Exception {
        // expired a day ago: the SDK reads the end date as China time, so an hour would not do on a UTC device
        BackendSign sign = userWithCert(-1);
        String bizSn = sign.postSign(PHONE, "合同一", "content one", false, true);
        CertPushActivity push = openRow(openBox(1), 0);
        assertEquals(View.VISIBLE, push.findViewById(R.id.expires_layout).getVisibility());
        push.findViewById(R.id.signButton).performClick();
        StandIn.awaitIdling(() -> push.getString(R.string.cert_expires).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", sign.state(bizSn));
    }

    @Test
    public void aLongMessageIsSignedInFull() throws Exception {
        BackendSign sign = userWithCert(365);
        String content = new String(new char[300]).replace('\0', '文');
        String bizSn = sign.postSign(PHONE, "长合同", content, false, true);
        CertPushActivity push = openRow(openBox(1), 0);
        StandIn.await(() -> content.equals(((TextView) push.findViewById(R.id.msg_descrip)).getText().toString()));
        push.findViewById(R.id.signButton).performClick();
        StandIn.typePin("123456");
        StandIn.await(push::isFinishing);
        assertEquals("signed by " + PHONE, sign.state(bizSn));
    }

    /** Batch signing signs what the list holds, the placeholder of a long message: the stand-in refuses that signature. */
    @Test
    public void aSignatureOverOtherContentIsRefused() throws Exception {
        BackendSign sign = userWithCert(365);
        String bizSn = sign.postSign(PHONE, "长合同", new String(new char[300]).replace('\0', '文'), false, true);
        MsgBoxActivity box = openBox(1);
        box.findViewById(R.id.btn_right).performClick();
        box.findViewById(R.id.select_all_btn).performClick();
        box.findViewById(R.id.sign_all_btn).performClick();
        StandIn.typePin("123456");
        TextView status = box.findViewById(R.id.current_status_tv);
        StandIn.await(() -> "批量签名完成".equals(status.getText().toString()));
        assertFalse(sign.state(bizSn).startsWith("signed"));
    }

    /** Taps a row of the box and opens the push-sign screen it starts, once its content has loaded. */
    private static CertPushActivity openRow(MsgBoxActivity box, int row) throws Exception {
        ((RecyclerView) box.findViewById(R.id.msg_list)).getChildAt(row).performClick();
        Intent intent = shadowOf(box).getNextStartedActivityForResult().intent;
        CertPushActivity push = Robolectric.buildActivity(CertPushActivity.class, intent).setup().get();
        StandIn.awaitIdling(() -> true);
        return push;
    }

    /** The box as the user opens it, once its first page shows the given number of rows. */
    private MsgBoxActivity openBox(int rows) throws Exception {
        MsgBoxActivity box = Robolectric.buildActivity(MsgBoxActivity.class).setup().get();
        RecyclerView list = box.findViewById(R.id.msg_list);
        StandIn.awaitIdling(() -> list.getChildCount() == rows);
        return box;
    }
}
