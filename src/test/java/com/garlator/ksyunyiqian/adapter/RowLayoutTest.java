package com.garlator.ksyunyiqian.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rows the adapters inflate by numeric layout id, their views found by numeric id. */
@RunWith(RobolectricTestRunner.class)
public class RowLayoutTest {

    @Test
    public void lineRowShowsTheBoundText() {
        LineAdapter adapter = new LineAdapter(Arrays.asList("扫码登录", "扫码签名"));
        RecyclerView.ViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 1);

        TextView title = holder.itemView.findViewById(2131231203);
        assertEquals("扫码签名", title.getText().toString());
    }
}
