/*
 * Shows the users who have authorised this account to sign for them, and reloads them on each pull
 * to refresh. initViews builds the adapter over userList, initData sets the refresh listener and
 * starts the first load through autoRefresh, and loadList swaps the list's contents only when the
 * query succeeds. While no rows are shown, the empty view holds either the no-users notice or the
 * last error.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.AuthSignUserAdapter;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.bean.response.AuthSignQuerySelfResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users who have authorised this account to sign for them, each with whether that
 * authorisation can be used now or the reason it can't (AuthSignUserAdapter). Pull to refresh.
 */
public class AuthSignMyActivity extends BaseActivity {

    private SmartRefreshLayout refreshLayout;
    private TextView emptyText;

    /** The adapter holds this instance; it is refilled in place. */
    private final List<AuthSignQuerySelfResponse.AuthSignAuthSelfUser> userList = new ArrayList<>();
    private AuthSignUserAdapter adapter;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_auth_sign_my);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("授权给我的");
        refreshLayout = findViewById(R.id.refresh_layout);
        emptyText = findViewById(R.id.empty_msg);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over userList before the first load, because loadList only changes
        // that list in place and then calls notifyDataSetChanged.
        adapter = new AuthSignUserAdapter(userList);
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
    }

    @Override
    protected void initData() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                loadList();
            }
        });
        // autoRefresh makes the layout call the listener set just above, so the listener must be
        // in place first; this call is what runs the first load.
        refreshLayout.autoRefresh();
    }

    /** Every authorisation, usable or not: the list shows the reason of those that can't be used. */
    private void loadList() {
        AuthSignApi.querySelfAuthSigns(false, new TextDataCallback() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onTextDataChanged(int retCode, String retMsg, Object data) {
                refreshLayout.finishRefresh();
                if (retCode == 0) {
                    // A failed reload keeps the rows already shown.
                    userList.clear();
                    List<AuthSignQuerySelfResponse.AuthSignAuthSelfUser> list =
                            ((AuthSignQuerySelfResponse.AuthSignAuthSelfData) data).getList();
                    if (list != null) {
                        userList.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                    emptyText.setText("暂无用户授权给我");
                } else if (userList.isEmpty()) {
                    emptyText.setText(retMsg);
                } else {
                    ToastUtil.showShortAppContext(retMsg);
                }
                // This runs after every branch. A failed first load shows its error text, and a
                // successful empty load shows 暂无用户授权给我.
                emptyText.setVisibility(userList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
