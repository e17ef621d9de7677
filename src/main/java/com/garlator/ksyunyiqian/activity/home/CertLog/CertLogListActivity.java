/*
 * Shows a paged list of certificate usage logs with pull-to-refresh, load-more and a filter
 * screen. Both gestures call loadLogs, which sends the filter fields and paging state to
 * CertSignApi. A successful reply replaces the shared items list (on refresh) or extends it (on
 * load more), advances page and stores the server's total. The query button opens
 * CertLogFilterActivity with the current filters, and onActivityResult starts a new refresh only
 * when a value changed. Tapping a row opens the detail screen for that log's id.
 */
package com.garlator.ksyunyiqian.activity.home.CertLog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.CertLogItemAdapter;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.bean.CertLogItemBean;
import com.garlator.ksyunyiqian.bean.response.CertLogListResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.listener.ViewClickListener;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class CertLogListActivity extends BaseActivity implements ViewClickListener, View.OnClickListener {
    private TextView totalView;
    private RecyclerView listView;
    private SmartRefreshLayout refreshLayout;

    private CertLogItemAdapter adapter;
    private List<CertLogItemBean> items;

    /**
     * page holds the next page to request. It is reset to 1 when a refresh starts and incremented
     * after each successful reply.
     */
    private Integer page;
    private Integer totalNum;
    private String beginTime;
    private String endTime;
    private String logType;

    // mode 1 refreshes the list, any other mode loads the next page
    private void loadLogs(int page, int totalNum, Boolean containTotalNum, String beginTime, String endTime,
                          String logType, final int mode) {
        // The gesture's animation is ended before code is checked, so a failed request still stops
        // the refresh or load-more spinner.
        CertSignApi.getCertLogList(page, totalNum, containTotalNum, beginTime, endTime, logType, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String message, Object data) {
                if (mode == 1)
                    refreshLayout.finishRefresh();
                else
                    refreshLayout.finishLoadMore();

                if (code == 0) {

                    // Items are cleared only after a successful refresh, so a failed refresh keeps
                    // the old rows on screen.
                    if (mode == 1 && !items.isEmpty())
                        items.clear();

                    CertLogListResponse.CertLogs certLogs = (CertLogListResponse.CertLogs) data;
                    // For example, a refresh sends page 1 and totalNum 0 with containTotalNum
                    // true. If the reply reports 45, totalNum becomes 45 and page becomes 2, so
                    // the next load more asks for page 2 with 45 and false.
                    CertLogListActivity.this.totalNum = certLogs.getTotalNum();
                    totalView.setText(String.valueOf(CertLogListActivity.this.totalNum));

                    CertLogListActivity.this.page ++;
                    items.addAll(certLogs.getLogs());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        setContentView(2131427373);
    }

    @Override
    protected void initData() {
        // The initial filters are empty dates and type "0", which the filter screen shows as all
        // types.
        page = 1;
        totalNum = 0;
        beginTime = "";
        endTime = "";
        logType = "0";

        // refreshLayout and listView are assigned in initViews, which must have run before this.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh restarts paging from the first page and asks the server for a fresh
                // total.
                page = 1;
                totalNum = 0;
                CertLogListActivity.this.loadLogs(page, totalNum, true, beginTime, endTime, logType, 1);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                CertLogListActivity.this.loadLogs(page, totalNum, false, beginTime, endTime, logType, 2);
            }
        });

        // The adapter holds this same list instance, so loadLogs changes it in place and only
        // needs to call notifyDataSetChanged.
        items = new ArrayList<>();
        adapter = new CertLogItemAdapter(items);
        adapter.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // autoRefresh triggers the refresh listener registered above, which performs the first
        // load.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void initViews() {
        showTitleWithBack("使用日志");

        totalView = findViewById(R.id.totalView);
        listView = findViewById(R.id.listView);
        refreshLayout = findViewById(R.id.refreshLayout);

        findViewById(R.id.queryButton).setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
    }

    @Override
    public void onItemClick(View v, int position) {
        // When ClickUtil.isFastClick reports a fast click, the tap is dropped before any screen is
        // opened.
        if (ClickUtil.isFastClick()) {
            return;
        }

        CertLogItemBean certLogItemBean = items.get(position);
        Intent certLogIntent = new Intent(this, CertLogDetailActivity.class);
        // The id is sent as a string because the detail screen reads it with getStringExtra.
        certLogIntent.putExtra("logId", String.valueOf(certLogItemBean.getLogId()));
        startActivity(certLogIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the filter screen; reload only when a filter changed
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            String logTypeVal = data.getStringExtra("logType");
            String beginTimeVal = data.getStringExtra("beginTime");
            String endTimeVal = data.getStringExtra("endTime");

            // Nothing happens when all three values match the current ones; otherwise they are
            // adopted and a refresh reloads from page 1.
            if (logTypeVal.equals(logType) && beginTimeVal.equals(beginTime) && endTimeVal.equals(endTime)) {

            } else {
                logType = logTypeVal;
                beginTime = beginTimeVal;
                endTime = endTimeVal;

                refreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Sends the current filters so the filter screen opens on them; 1000 is the request code
        // that onActivityResult checks.
        Intent queryIntent = new Intent(this, CertLogFilterActivity.class);
        queryIntent.putExtra("logType", logType);
        queryIntent.putExtra("beginTime", beginTime);
        queryIntent.putExtra("endTime", endTime);
        startActivityForResult(queryIntent, 1000);
    }
}
