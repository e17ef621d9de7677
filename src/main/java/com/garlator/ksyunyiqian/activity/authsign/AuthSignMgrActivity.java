/*
 * Shows the list of users the current user has authorized to sign, and manages those
 * authorizations. initData shares one list between the activity and AuthSignMgrAdapter, loads the
 * certificate in the background and starts a pull-to-refresh. Each refresh replaces the list from
 * AuthSignApi.queryAuthSigns. The top button turns authorized signing on or off. Turning it on
 * goes through the key SDK, an identity check and the server, and the outcome is stored under the
 * preference key SP__AUTH_SIGN_STATUS. handleAction maps button codes to adding users, select
 * mode, select-all, batch revoke and batch extension. Per-row callbacks revoke one user or open
 * AuthSignDelayActivity. onResume reloads the list when that screen has raised the SignFlags pin
 * flag.
 */
package com.garlator.ksyunyiqian.activity.authsign;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.AuthSignMgrAdapter;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.AuthSignQueryResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.listener.ViewClickListener;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.CertUpdateHelper;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class AuthSignMgrActivity extends BaseActivity implements View.OnClickListener,
        AuthSignMgrAdapter.OnAuthMgrClickListener, ViewClickListener {

    /**
     * refreshLayout drives every list load: its refresh listener calls loadAuthList, and
     * finishRefresh is called in that method's callback.
     */
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    // bottom utils
    public Button signButton;
    public RelativeLayout batchBar;
    public TextView countText;
    public RelativeLayout normalBar;
    public ImageView selectAllIcon;
    private TextView emptyText;

    private AuthSignMgrAdapter adapter;
    /**
     * Created in initData and handed to the adapter, so the clear, add, remove and setSel calls in
     * this class change the rows the adapter draws.
     */
    private List<AuthSignQueryResponse.AuthSignUserInfo> userList;
    /**
     * Null until CertCache reports a successful load; toggleAuthSign refuses to act while it is
     * still null.
     */
    private CertInfoBean certInfo;

    /**
     * Select-all toggle state; each press of select-all flips it and copies it to every row, and
     * entering select mode resets it to false.
     */
    private boolean allSelected;

    /**
     * Turns authorized signing on in three chained async steps, each started only from the success
     * branch of the one before. getKeyId looks up the key for the alias,
     * CertUpdateHelper.verifyIdentity checks the user and returns a private-key value, and
     * AuthSignApi.applyAuth sends both to the server. Every failure branch calls hideLoading and
     * shows the message, so the loading indicator never stays up.
     */
    private void signAuthorization(String certSn, String alias) {
        showLoading();
        UserInfo userInfo = UserSession.getUserInfo();
        // The SDK is given a JSON string with the session user's name, ID number and mobile, built
        // by string concatenation.
        MKeySdk mKeySdk = MKeySdk.init(this, null, "{\"name\":\""
                + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\""
                + userInfo.mobile + "\"}");
        mKeySdk.getKeyId(alias, new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                if (!result.getCode().equals("0")) {
                    hideLoading();
                    ToastUtil.showShortAppContext(result.getMessage());
                    return;
                }
                CertUpdateHelper.verifyIdentity(AuthSignMgrActivity.this, alias, new CertUpdateHelper.AuthCallback() {
                    @Override
                    public void onResult(Boolean ret, String errMsg, String pri) {
                        if (!ret) {
                            hideLoading();
                            ToastUtil.showShortAppContext(errMsg);
                            return;
                        }
                        // result.getData() from the getKeyId step above is Base64-decoded here as
                        // the certificate, and the pri value as the private key, before both are
                        // passed to applyAuth.
                        String cert = StringUtil.decodeBase64ToString(result.getData());
                        String priKey = StringUtil.decodeBase64ToString(pri);
                        AuthSignApi.applyAuth(certSn, cert, priKey, new TextCallback() {
                            @Override
                            public void onTextChanged(int retCode, String retMsg) {
                                hideLoading();
                                if (retCode == 0) {
                                    // toggleAuthSign and initViews read this stored flag to decide
                                    // the current state and the button image.
                                    PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP__AUTH_SIGN_STATUS", true);
                                    signButton.setBackgroundResource(R.mipmap.img_card_opened);
                                    ToastUtil.showShortAppContext("授权签名设置成功");
                                } else {
                                    ToastUtil.showShortAppContext(retMsg);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks CacheUtil for the signing alias of this certificate serial, and only continues to
     * signAuthorization when the return code is "0".
     */
    private void checkCertificate(String certSn) {
        CacheUtil.getSignPin(this, certSn, new CacheUtil.CertCallback() {
            @Override
            public void onResult(String retCode, String retMsg, String alias) {
                if (retCode.equals("0")) {
                    signAuthorization(certSn, alias);
                } else {
                    ToastUtil.showShortAppContext(retMsg);
                }
            }
        });
    }

    /**
     * The list is cleared only on success, so a failed refresh keeps the rows already shown. On
     * failure, an empty list gets the inline message and a non-empty list gets a toast.
     */
    private void loadAuthList() {
        AuthSignApi.queryAuthSigns(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int retCode, String retMsg, Object data) {
                refreshLayout.finishRefresh();
                if (retCode == 0) {
                    userList.clear();

                    AuthSignQueryResponse.AuthSignAuthData authData =
                            (AuthSignQueryResponse.AuthSignAuthData) data;
                    // authData is cast without a null check, so a success code must always come
                    // with a data object.
                    if (!authData.getList().isEmpty()) {
                        userList.addAll(authData.getList());
                    }

                    // For example, 3 rows give "我授权给了3个用户".
                    String countLabel = "我授权给了" + String.valueOf(userList.size()) + "个用户";
                    countText.setText(countLabel);
                    if (userList.isEmpty()) {
                        showEmptyMessage("未获取到授权用户信息");
                    }
                    // needDelay true posts the redraw one second later, the same delay
                    // showEmptyMessage uses.
                    refreshAdapter(true);
                } else {
                    if (userList.isEmpty()) {
                        showEmptyMessage(retMsg);
                    } else {
                        ToastUtil.showShortAppContext(retMsg);
                    }
                }
            }
        });
    }

    /**
     * With needDelay the redraw runs 1000 ms later on the main looper; otherwise it runs right
     * away on the calling thread.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshAdapter(boolean needDelay) {
        if (needDelay) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 1000);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the message after a 1000 ms delay on the main looper; the refresh listener hides
     * emptyText again before each load.
     */
    private void showEmptyMessage(String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyText.setText(msg);
                emptyText.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    // 100 添加，110 进入批量操作，200 批量解绑，210 退出批量操作，220 批量延期，300 全选
    public void handleAction(int action) {
        // 210 turns select mode off, and 110 turns it on and clears every row's selection; each
        // swaps which of batchBar and normalBar is visible.
        if (action == 100) {
            startActivity(new Intent(this, AuthSignAddActivity.class));
        } else if (action == 210) {
            batchBar.setVisibility(View.VISIBLE);
            normalBar.setVisibility(View.GONE);
            adapter.setSelectMode(false);
            refreshAdapter(false);
        } else if (action == 110) {
            batchBar.setVisibility(View.GONE);
            normalBar.setVisibility(View.VISIBLE);
            adapter.setSelectMode(true);

            allSelected = false;
            selectAllIcon.setBackgroundResource(R.mipmap.ic_choose_no);
            for (AuthSignQueryResponse.AuthSignUserInfo userInfo : userList) {
                userInfo.setSel(false);
            }
            refreshAdapter(false);
        } else if (action == 220) {
            // 获取所有选中的用户ID
            List<String> selectedIds = new ArrayList<>();
            for (AuthSignQueryResponse.AuthSignUserInfo userInfo : userList) {
                if (userInfo.isSel()) {
                    selectedIds.add(String.valueOf(userInfo.getAuthId()));
                }
            }

            if (selectedIds.isEmpty()) {
                ToastUtil.showShortAppContext("请先选择需要延期的用户");
                return;
            }

            String mergedIds = String.join(",", selectedIds);
            Intent intent = new Intent(this, AuthSignBatchDelayActivity.class);
            intent.putExtra("authIds", mergedIds);
            startActivity(intent);
        } else if (action == 300) {
            // Flips the toggle and applies it to every row, so pressing twice returns all rows to
            // unselected.
            allSelected = !allSelected;
            for (AuthSignQueryResponse.AuthSignUserInfo userInfo : userList) {
                userInfo.setSel(allSelected);
            }
            selectAllIcon.setBackgroundResource(allSelected ? R.mipmap.ic_choose_selected
                    : R.mipmap.ic_choose_no);
            refreshAdapter(false);
        } else if (action == 200) {
            // Same collection as the batch extension; a confirmed revoke of three rows sends
            // "id1,id2,id3" in one request.
            List<String> selectedIds = new ArrayList<>();
            for (AuthSignQueryResponse.AuthSignUserInfo userInfo : userList) {
                if (userInfo.isSel()) {
                    selectedIds.add(String.valueOf(userInfo.getAuthId()));
                }
            }

            if (selectedIds.isEmpty()) {
                ToastUtil.showShortAppContext("请先选择需要解绑的用户");
                return;
            }

            int selCount = selectedIds.size();
            String mergedIds = String.join(",", selectedIds);
            String message = "确定要解除选中的" + String.valueOf(selCount) + "个用户的授权签名吗";
            new AlertDialog(this).build().setTitle("批量解绑")
                    .setMessage(message).setNegativeButton(getString(R.string.str_disagree),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).setPositiveButton(getString(R.string.str_agree),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showLoading();
                                    // On success select mode is turned off and autoRefresh reloads
                                    // the list from the server instead of removing rows locally.
                                    AuthSignApi.revokeAuth(mergedIds, new TextCallback() {
                                        @Override
                                        public void onTextChanged(int retCode, String retMsg) {
                                            hideLoading();
                                            if (retCode == 0) {
                                                adapter.setSelectMode(false);
                                                refreshAdapter(false);
                                                refreshLayout.autoRefresh();
                                            } else {
                                                ToastUtil.showShortAppContext(retMsg);
                                            }
                                        }
                                    });
                                }
                            }
                    ).show();
        }
    }

    /**
     * The stored preference, not the server, decides the direction: true means cancel, and false
     * or missing means start the enable flow.
     */
    public void toggleAuthSign() {
        if (certInfo == null) {
            ToastUtil.showShortAppContext("请先申请证书");
            return;
        }

        Boolean grant = (Boolean) PreferenceUtil.getPreference(this, "SP__AUTH_SIGN_STATUS", false);
        if (Boolean.TRUE.equals(grant)) {
            showLoading();
            AuthSignApi.cancelAuthSign(certInfo.getCertSn(), new TextCallback() {
                @Override
                public void onTextChanged(int retCode, String retMsg) {
                    hideLoading();
                    if (retCode == 0) {
                        PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP__AUTH_SIGN_STATUS", false);
                        signButton.setBackgroundResource(R.mipmap.img_card_closed);
                        ToastUtil.showShortAppContext("授权签名取消成功");
                    } else {
                        ToastUtil.showShortAppContext(retMsg);
                    }
                }
            });
        } else {
            // 证书失效，需要先进行证书更新
            String endTimeStr = certInfo.getEndDate();
            // secondsUntil at or below zero means the certificate's end time has passed, so
            // enabling is blocked until the certificate is renewed.
            long seconds = DateUtil.secondsUntil(endTimeStr);
            if (seconds <= 0) {
                ToastUtil.showShortAppContext("证书已失效，请先进行证书更新");
                return;
            }

            checkCertificate(certInfo.getCertSn());
        }
    }

    // 点击列表中的某个授权用户
    @Override
    public void onItemClick(View v, int position) {
        // Only flips the tapped row's selection and redraws that row; allSelected and the
        // select-all icon are not updated.
        AuthSignQueryResponse.AuthSignUserInfo userInfo = userList.get(position);
        boolean isSelect = userInfo.isSel();
        userInfo.setSel(!isSelect);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onDeleteClick(View v, int position) {
        new AlertDialog(this).build().setTitle("解绑")
                .setMessage("确定要解除该用户的授权签名吗？").setNegativeButton(getString(R.string.str_disagree),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).setPositiveButton(getString(R.string.str_agree),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showLoading();
                                // position is read when the user confirms, and the row is removed
                                // at that same position once the server confirms the revoke.
                                AuthSignQueryResponse.AuthSignUserInfo userInfo = userList.get(position);
                                AuthSignApi.revokeAuth(String.valueOf(userInfo.getAuthId()), new TextCallback() {
                                    @Override
                                    public void onTextChanged(int retCode, String retMsg) {
                                        hideLoading();
                                        if (retCode == 0) {
                                            userList.remove(position);
                                            adapter.notifyItemChanged(1);
                                            adapter.notifyItemRemoved(position);
                                        } else {
                                            ToastUtil.showShortAppContext(retMsg);
                                        }
                                    }
                                });
                            }
                        }
                ).show();
    }

    @Override
    public void onEditClick(View v, int position) {
        // Passes the row's id, user details and current times under the extra keys that
        // AuthSignDelayActivity.initData reads.
        AuthSignQueryResponse.AuthSignUserInfo userInfo = userList.get(position);
        Intent intent = new Intent(this, AuthSignDelayActivity.class);
        intent.putExtra("authId", userInfo.getAuthId());
        intent.putExtra("userName", userInfo.getAuthorizedUserName());
        intent.putExtra("userPhone", userInfo.getAuthorizedPhone());
        intent.putExtra("userUuid", userInfo.getAuthorizedUUID());
        intent.putExtra("beginTime", userInfo.getBeginTime());
        intent.putExtra("endTime", userInfo.getEndTime());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sign_button) {
            toggleAuthSign();
        } else if (view.getId() == R.id.add_whitelist) {
            handleAction(100);
        } else if (view.getId() == R.id.enter_batch) {
            handleAction(110);
        } else if (view.getId() == R.id.select_all) {
            handleAction(300);
        } else if (view.getId() == R.id.complete_batch) {
            handleAction(210);
        } else if (view.getId() == R.id.disable_batch) {
            handleAction(200);
        } else if (view.getId() == R.id.delay_batch) {
            handleAction(220);
        } else if (view.getId() == R.id.enter_my) {
            startActivity(new Intent(this, AuthSignMyActivity.class));
        }
    }

    /**
     * Runs on every return to this screen; the pin flag is reset first so the batch exit and
     * reload happen once for each successful extension.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SignFlags.getInstance().getPinSign()) {
            // 若延期成功则重置标记
            SignFlags.getInstance().setPinSign(false);

            // 退出批量操作状态并刷新列表
            handleAction(210);
            // autoRefresh starts the refresh listener, which calls loadAuthList.
            refreshLayout.autoRefresh();
        }
    }

    @Override
    protected void initData() {
        // initData uses the views found in initViews, so it depends on initViews having run first.
        userList = new ArrayList<>();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                emptyText.setVisibility(View.GONE);
                loadAuthList();
            }
        });
        adapter = new AuthSignMgrAdapter(userList);
        adapter.setOnAuthMgrClickListener(this);
        recyclerView.setAdapter(adapter);

        // 加载证书
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int retCode, String retMsg, CertInfoBean certInfo) {
                if (retCode == 0) {
                    AuthSignMgrActivity.this.certInfo = certInfo;
                }
            }
        });
        refreshLayout.autoRefresh();
    }

    @Override
    protected void initViews() {
        showTitleWithBack("授权管理");

        // common utils
        signButton = findViewById(R.id.sign_button);
        signButton.setOnClickListener(this);

        // bottom utils
        batchBar = findViewById(R.id.batch_bar);
        countText = findViewById(R.id.select_text);
        normalBar = findViewById(R.id.normal_bar);
        selectAllIcon = findViewById(R.id.select_all_icon);
        emptyText = findViewById(R.id.empty_msg);

        // list render
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.add_whitelist).setOnClickListener(this);
        findViewById(R.id.enter_batch).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);
        findViewById(R.id.disable_batch).setOnClickListener(this);
        findViewById(R.id.delay_batch).setOnClickListener(this);
        findViewById(R.id.complete_batch).setOnClickListener(this);
        findViewById(R.id.enter_my).setOnClickListener(this);
        emptyText.setVisibility(View.GONE);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        ClassicsHeader header = new ClassicsHeader(this);
        refreshLayout.setRefreshHeader(header);

        // The button image shows the last stored signing status as soon as the screen opens,
        // before any server call.
        Boolean grant = (Boolean) PreferenceUtil.getPreference(MyApplication.getAppContext(),
                "SP__AUTH_SIGN_STATUS", false);
        int nDrawId = grant ? R.mipmap.img_card_opened : R.mipmap.img_card_closed;
        signButton.setBackgroundResource(nDrawId);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_auth_sign_mgr);
    }
}
