/*
 * Builds rows from the list adapters and checks what they show. The shared bind helper creates a
 * holder on a bare FrameLayout parent and binds one position. Views are then read back by raw
 * numeric id, and their text, drawable resource or text colour is compared. Some adapters get
 * beans parsed from JSON by JsonUtil, so the fields are filled the way a response would fill them.
 */
package com.garlator.ksyunyiqian.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.bean.CertLogItemBean;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.bean.response.AuthSignQueryResponse;
import com.garlator.ksyunyiqian.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rows the adapters inflate by numeric layout id, their views found by numeric id. */
@RunWith(RobolectricTestRunner.class)
public class RowLayoutTest {

    /**
     * View type 0 is passed for every position, so this helper only suits adapters with a single
     * row layout. The FrameLayout gives inflation a parent for layout params without a
     * RecyclerView.
     */
    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void lineRowShowsTheBoundText() {
        // Binding position 1 rather than 0 shows that the row takes the string at its own
        // position, not the first one.
        RecyclerView.ViewHolder holder = bind(new LineAdapter(Arrays.asList("扫码登录", "扫码签名")), 1);

        TextView title = holder.itemView.findViewById(2131231203);
        assertEquals("扫码签名", title.getText().toString());
    }

    /**
     * Only action and name vary between entries. The time is fixed so the last row's time view can
     * be compared with a literal.
     */
    private static CertLogItemBean logItem(int action, String name) {
        CertLogItemBean bean = new CertLogItemBean();
        bean.setAction(action);
        bean.setActionName(name);
        bean.setTime("2024-05-06 09:30:00");
        return bean;
    }

    @Test
    public void certLogRowShowsTheEntryWithTheIconOfItsAction() {
        CertLogItemAdapter adapter = new CertLogItemAdapter(
                Arrays.asList(logItem(1, "扫码登录"), logItem(9, "授权扫码登录"), logItem(2, "扫码签名")));
        int[] icons = new int[3];
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder holder = bind(adapter, i);
            ImageView icon = holder.itemView.findViewById(2131230951);
            // getCreatedFromResId returns the resource id the drawable was loaded from, so icons
            // are compared as ids, not as images.
            icons[i] = shadowOf(icon.getDrawable()).getCreatedFromResId();
            // Only the last row's texts are checked; the first two rows are there for their icons.
            if (i == 2) {
                assertEquals("扫码签名", ((TextView) holder.itemView.findViewById(2131230953)).getText().toString());
                assertEquals("2024-05-06 09:30:00",
                        ((TextView) holder.itemView.findViewById(2131230952)).getText().toString());
            }
        }
        // actions 1 and 9 share the certificate icon, every other action shows the signing icon
        assertEquals("[2131558442, 2131558442, 2131558443]", Arrays.toString(icons));
    }

    /**
     * The JSON holds four rows: one complete, two with only a tip, and one empty object. The empty
     * row must still get a colour of its own.
     */
    @Test
    public void authorisationRowsColourTheirStatus() {
        // the rows as /authcert/query sends them
        List<AuthSignQueryResponse.AuthSignUserInfo> users = JsonUtil.<AuthSignQueryResponse>fromJson(
                "{\"data\":{\"list\":[{\"authorizedUserName\":\"李四\",\"authorizedUUID\":\"U1234567\",\"tip\":\"生效中\"},"
                        + "{\"tip\":\"将到期\"},{\"tip\":\"已过期\"},{}]}}",
                AuthSignQueryResponse.class).getData().getList();
        AuthSignMgrAdapter adapter = new AuthSignMgrAdapter(users);
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            TextView status = bind(adapter, i).itemView.findViewById(2131230838);
            colours[i] = status.getCurrentTextColor();
        }
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The expected colours are resolved through the same context, in row order. The distinct
        // count below also fails if two of those resources resolve to the same value.
        assertEquals(Arrays.toString(new int[]{context.getColor(2131034144), context.getColor(2131034147),
                context.getColor(2131034145), context.getColor(2131034146)}), Arrays.toString(colours));
        // four states, four colours
        assertEquals(4, Arrays.stream(colours).distinct().count());
    }

    @Test
    public void messageRowsShowTheirSelectionInSelectMode() {
        // A TypeToken carries the generic List<QRCodeBean> type, which a plain class literal
        // cannot. Only the first message has sel set.
        List<QRCodeBean> messages = JsonUtil.fromJson(
                "[{\"bizSn\":\"B1\",\"desc\":\"合同签署\",\"sel\":true},{\"bizSn\":\"B2\",\"desc\":\"报告签名\"}]",
                new com.google.gson.reflect.TypeToken<List<QRCodeBean>>() { }.getType());
        MsgAdapter adapter = new MsgAdapter(messages, true);
        RecyclerView.ViewHolder first = bind(adapter, 0);
        RecyclerView.ViewHolder second = bind(adapter, 1);

        assertEquals("合同签署", ((TextView) first.itemView.findViewById(2131231340)).getText().toString());
        // In select mode the indicator's background resource differs between a selected and an
        // unselected message.
        assertEquals(2131558426, shadowOf(((ImageView) first.itemView.findViewById(2131231339)).getBackground())
                .getCreatedFromResId());
        assertEquals(2131558427, shadowOf(((ImageView) second.itemView.findViewById(2131231339)).getBackground())
                .getCreatedFromResId());
        // No RecyclerView is attached to redraw the row, so the same holder is rebound by hand to
        // see the mode change.
        adapter.setSelectMode(false);
        adapter.onBindViewHolder(first, 0);
        assertEquals(android.view.View.GONE, first.itemView.findViewById(2131231339).getVisibility());
    }
}
