/*
 * Shows the pending sign messages as a paged list with pull-to-refresh and load-more, and opens a
 * single message in CertPushActivity. The user can select messages and delete or batch-sign them.
 * The messages list is shared with MsgAdapter and SignAllCallback, and each row's isSel flag
 * together with selectedCount holds the selection. Batch signing is a chain of SDK and server
 * callbacks that starts in startBatchSign, ends in submitSign and reports each message to
 * updateSignProgress. initData uses views found by initViews, so initViews must run first.
 */
package com.garlator.ksyunyiqian.activity.msgbox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.cert.CertPushActivity;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.adapter.MsgAdapter;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.MessageApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.bean.SignLogBean;
import com.garlator.ksyunyiqian.bean.response.MsgSignListResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 消息盒子页，实现展示待办签署列表、针对消息批量操作等功能
 */
public class MsgBoxActivity extends BaseActivity implements MsgAdapter.OnMsgClickListener, View.OnClickListener {
    /**
     * Title-bar right button; onClick reads its text "选择" or "取消" back to tell whether select mode
     * is on.
     */
    private Button selectBtn;
    private RelativeLayout bottomBar;
    /**
     * Its text "全选" or "取消全选" decides in onClick whether a tap selects or clears all rows;
     * onItemClick and deleteSelected keep the text in step with selectedCount.
     */
    private Button selectAllBtn;
    /**
     * Package-visible so the callback classes can hide the batch overlay when a step fails.
     */
    RelativeLayout batchSignLayout;

    /**
     * Package-visible for ShowResultRunnable; startBatchSign hides it and it is shown once the key
     * unlock succeeds.
     */
    RelativeLayout resultLayout;
    private TextView totalText;
    private TextView statusText;
    private TextView successText;
    private TextView failText;
    private Button cancelBtn;
    private Button doneBtn;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private TextView emptyText;

    private MsgAdapter adapter;
    /**
     * Created on the first delete and reused on later ones.
     */
    private LoadDialog loadDialog = null;
    /**
     * Set only when CertCache reports code 0; reportSignLog and submitSign read its serial and
     * certificate.
     */
    private CertInfoBean certInfo;
    /**
     * 消息列表
     */
    List<QRCodeBean> messages;
    /**
     * 被选择的待签署消息数量
     */
    private int selectedCount;
    /**
     * 批量签名统计
     */
    private int totalCount, successCount, failCount;
    /**
     * Read from UserSession at the start of each batch; submitSign takes the user id from it on
     * the upload path.
     */
    private UserInfo userInfo;

    /**
     * Second half of batch signing: authenticate with the server-issued auth code, then
     * SignAllCallback signs every selected message. The arguments fill SignAllCallback's
     * authCode, userJson and keyData fields.
     */
    final void startSign(String userJson, String authCode, String keyData){
        // A new SDK instance is built here with the real auth code, while the unlock step passed
        // an empty code.
        MKeySdk.init(MsgBoxActivity.this, authCode, userJson).authenticateUser(new SignAllCallback(this, authCode, userJson, keyData));
    }

    /**
     * Counts one finished message, then shows the counters on the UI thread because SDK and
     * network callbacks call this. The batch ends when successes plus failures reach totalCount.
     * For example, with totalCount 3, two successes and one failure show the finished status and
     * swap the cancel button for done.
     */
    final void updateSignProgress(Boolean success) {
        if (success) {
            successCount++;
        } else {
            failCount++;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                successText.setText(String.valueOf(successCount));
                failText.setText(String.valueOf(failCount));
                if (successCount + failCount == totalCount) {
                    statusText.setText("批量签名完成");
                    doneBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_msg_box);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("待签名列表");
        selectBtn = showRightButton("选择");
        selectBtn.setOnClickListener(this);
        bottomBar = findViewById(R.id.bottom_bar_layout);
        selectAllBtn = findViewById(R.id.select_all_btn);
        selectAllBtn.setOnClickListener(this);
        findViewById(R.id.delete_selected_btn).setOnClickListener(this);
        findViewById(R.id.sign_all_btn).setOnClickListener(this);
        batchSignLayout = findViewById(R.id.batch_sign_layout);
        resultLayout = findViewById(R.id.result_rl);
        totalText = findViewById(R.id.total_number_tv);
        statusText = findViewById(R.id.current_status_tv);
        successText = findViewById(R.id.success_number_tv);
        failText = findViewById(R.id.fail_number_tv);
        cancelBtn = findViewById(R.id.cancel_btn);
        doneBtn = findViewById(R.id.done_btn);
        cancelBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        recyclerView = findViewById(R.id.msg_list);
        refreshLayout = findViewById(R.id.refreshLayout);
        emptyText = findViewById(R.id.no_data_hint_tv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The classic header and footer give the pull-down refresh and pull-up load-more gestures
        // their indicators.
        ClassicsHeader header = new ClassicsHeader(this);
        refreshLayout.setRefreshHeader(header);
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        refreshLayout.setRefreshFooter(classicsFooter);

    }

    @Override
    protected void initData() {
        // 加载证书信息
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String desc, CertInfoBean data) {
                // On any other code certInfo keeps its current value, which is null before the
                // first successful load.
                if (Objects.equals(code, 0)) {
                    certInfo = data;
                }
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh always restarts at offset 0 with pages of 10. mode 1 makes the callback
                // call finishRefresh.
                loadMessages(0, 10, 1);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The offset is the number of rows already held, so each load-more asks for the
                // next 10 after them; mode 2 makes the callback call finishLoadMore.
                loadMessages(messages.size(), 10, 2);
            }
        });
        // Created after the listeners are attached but before autoRefresh, the first thing that
        // fires them; the adapter holds this same list, so in-place edits show after a notify.
        messages = new ArrayList<>();
        selectedCount = 0;
        adapter = new MsgAdapter(messages, false);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Fires onRefresh, which performs the first load.
        refreshLayout.autoRefresh();
    }

    /**
     * The adapter is notified at once, on the main thread that has just updated the list, so the
     * rows shown and the positions a tap reads always match the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The hint appears one second after the list was found empty.
     */
    private void showEmptyHint() {
        // Posting to the main looper lets the delayed runnable change the view whatever thread the
        // caller is on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                emptyText.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    // mode: 1 下拉刷新，2 加载更多
    private void loadMessages(final int start, int limit, final int mode) {
        // The hint is hidden before each load and scheduled again by the callback only if the list
        // is still empty.
        emptyText.setVisibility(View.GONE);
        MessageApi.fetchSignList(start, limit, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int res, String msg, Object data) {
                if (res == 0) {
                    MsgSignListResponse.MsgSigns msgObj = (MsgSignListResponse.MsgSigns) data;
                    if (msgObj.getMessages() != null) {
                        // Offset 0 marks a refresh, which replaces the list, while a load-more
                        // appends. A null message list leaves the current rows untouched, but an
                        // empty one after a refresh clears them.
                        if (start == 0) {
                            messages.clear();
                        }
                        if (!msgObj.getMessages().isEmpty()) {
                            messages.addAll(msgObj.getMessages());
                        }
                        refreshList();
                    }
                } else {
                    ToastUtil.showShortAppContext(msg);
                }

                // The refresh or load-more indicator is finished on failure as well as on success.
                if (mode == 1) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadMore();
                }
                // For example, a refresh that returns no messages clears the list and schedules
                // the hint.
                if (messages.isEmpty()) {
                    showEmptyHint();
                }
            }
        });
    }

    /**
     * Calls MessageApi.confirmMessage for the given id; the result is ignored.
     */
    private void markRead(String id) {
        MessageApi.confirmMessage(id, new TextCallback() {
            @Override
            public void onTextChanged(int res, String msg) {

            }
        });
    }

    /**
     * Builds a sign log from the message and its signature and submits it with no callback, so its
     * outcome never touches the batch counters. Action "3" and algorithm SM3withSM2 are fixed, and
     * the certificate serial comes from certInfo.
     */
    private void reportSignLog(QRCodeBean extra, String signValue) {
        SignLogBean signLog = new SignLogBean();
        signLog.setBizSn(extra.getBizSn());
        signLog.setAppId(extra.getAppId());
        signLog.setAction("3");
        signLog.setMsg(extra.getMsg());
        signLog.setDesc(extra.getDesc());
        signLog.setSignValue(signValue);
        signLog.setSignAlg("SM3withSM2");
        signLog.setCertSn(certInfo.getCertSn());
        signLog.setRpNumber(extra.getRpNumber());
        CertSignApi.submitSignLog(signLog, null);
    }

    /**
     * Logs the signature, then sends it by the path the message's mode selects. "redirect" goes
     * through submitSignAction with the message URL, action, text and certificate; any other mode
     * goes through uploadSignRecord with the user id. On both paths every result except 100100 and
     * 100110 marks the message read and counts as a success; those two count as failures.
     */
    private void submitSign(QRCodeBean bean, String signValue) {
        reportSignLog(bean, signValue);
        if (bean.getMode().equals("redirect")) {
            CertSignApi.submitSignAction(bean.getBizSn(), bean.getAppId(), bean.getAction(),
                    bean.getRpNumber(),
                    bean.getUrl(), certInfo.getCert(), bean.getMsg(), signValue, new TextCallback() {
                        @Override
                        public void onTextChanged(int res, String msg) {
                            if (res != 100100 && res != 100110) {
                                markRead(bean.getBizSn());
                                updateSignProgress(true);
                            } else {
                                updateSignProgress(false);
                            }
                        }
                    });

        } else {
            // 上传签名值
            CertSignApi.uploadSignRecord(bean.getUrl(), bean.getBizSn(),
                    bean.getAction(), certInfo.getCert(), signValue, userInfo.userId,
                    new TextCallback() {
                        @Override
                        public void onTextChanged(int res, String msg) {
                            if (res != 100100 && res != 100110) {
                                markRead(bean.getBizSn());
                                updateSignProgress(true);
                            } else {
                                updateSignProgress(false);
                            }
                        }
                    });
        }

    }

    // 删除
    private void deleteSelected() {
        // With nothing selected a toast is shown and no request is sent.
        if (selectedCount == 0) {
            ToastUtil.showShortAppContext("请选择需删除的项");
            return;
        }
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.LoadDialog);
        }
        loadDialog.show();
        // Each selected row's bizSn is followed by a comma, so rows a and b give "a,b,".
        // Unselected rows are kept aside so the list is rebuilt only after the server confirms.
        StringBuffer signIds = new StringBuffer();
        List<QRCodeBean> remaining = new ArrayList<>();
        for (QRCodeBean item : messages) {
            if (item.isSel()) {
                signIds.append(item.getBizSn()).append(",");
            } else {
                remaining.add(item);
            }
        }
        MessageApi.deleteMessages(signIds.toString(), new TextCallback() {
            @Override
            public void onTextChanged(int res, String msg) {
                // The dialog is dismissed whatever the result.
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                if (res != 0) {
                    ToastUtil.showShortAppContext(msg);
                } else {
                    // On success the kept rows replace the list and select mode ends, which resets
                    // both button texts and selectedCount; on failure the list and the selection
                    // stay as they were.
                    messages.clear();
                    messages.addAll(remaining);
                    adapter.setSelectMode(false);
                    adapter.notifyDataSetChanged();
                    selectBtn.setText("选择");
                    bottomBar.setVisibility(View.GONE);
                    selectedCount = 0;
                    selectAllBtn.setText("全选");

                    if (messages.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * selectedCount is copied into totalCount and the counters are reset before any callback can
     * report. Chain: unlockKey, AuthCallback, fetchSdkAuth, AuthResponseCallback, startSign,
     * authenticateUser, SignAllCallback, one SDK sign per message, SignResultCallback,
     * signWithCert, submitSign.
     */
    private void startBatchSign() {
        if (selectedCount == 0) {
            ToastUtil.showShortAppContext("请选择需签名的项");
            return;
        }
        totalCount = selectedCount;
        successCount = 0;
        failCount = 0;

        // The overlay is reset to zero counts and its in-progress state before the chain starts;
        // the result layout stays hidden until the unlock succeeds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalText.setText("批量签名总数: " + String.valueOf(totalCount));
                successText.setText("0");
                failText.setText("0");
                statusText.setText("批量签名中...");
                doneBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                batchSignLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            }
        });
        userInfo = UserSession.getUserInfo();
        // Built by concatenating the session's name, id number and mobile; this same JSON is
        // passed to every SDK call in the chain.
        String userJson = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
        // The unlock uses an empty auth code because the real code is fetched only after the
        // unlock succeeds.
        MKeySdk.init(MsgBoxActivity.this, "", userJson).unlockKey(new AuthCallback(this, userJson));
    }

    /**
     * On code "0" the message is submitted with signValue. Any other code counts as one failure.
     */
    final void signWithCert(QRCodeBean bean, String userJson, String msg, String signValue){
        // Checks the signature against the exact text that was signed, including any KSBASE64
        // prefix that SignAllCallback added.
        MKeySdk.init(MsgBoxActivity.this, "", userJson).verifySignature(msg, signValue,
                new OperationCallback() {
                    @Override
                    public void onResult(CallResult result) {
                        if (result.getCode().equals("0")) {
                            submitSign(bean, signValue);
                        } else {
                            updateSignProgress(false);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(View v, int pos) {
        if (adapter.getSelectMode()) {
            if (messages.get(pos).isSel()) {
                messages.get(pos).setSel(false);
                selectedCount--;
                if (selectedCount <= 0) {
                    selectAllBtn.setText("全选");
                }
            } else {
                messages.get(pos).setSel(true);
                selectedCount++;
                // For example, with 5 rows the fifth selection makes selectedCount 5, and the
                // button then offers to clear all.
                if (selectedCount >= messages.size()) {
                    selectAllBtn.setText("取消全选");
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            String data = JsonUtil.toJson(messages.get(pos));
            Intent intent = new Intent(MsgBoxActivity.this,
                    CertPushActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            bundle.putBoolean("msgBox", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 with a bizSn removes the first row that has that bizSn.
        if (requestCode == 1000) {
            if (resultCode == 0 && data != null) {
                String signId = data.getStringExtra("bizSn");
                if (signId != null) {
                    for (QRCodeBean item : messages) {
                        if (item.getBizSn().equals(signId)) {
                            // The break right after the removal ends the for-each loop before its
                            // iterator would throw ConcurrentModificationException.
                            messages.remove(item);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The empty check also runs when no bizSn came back.
                if (messages.isEmpty()) {
                    showEmptyHint();
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; the title button and the select-all button toggle by
        // reading their own current text.
        switch (v.getId()) {

            case R.id.btn_right:
                // Entering select mode needs at least one message; leaving it clears every row's
                // flag and resets selectedCount.
                if (selectBtn.getText().toString().equals("选择")) {
                    if (messages.size() == 0) {
                        ToastUtil.showShortAppContext("未获取到待签名消息");
                        return;
                    }
                    selectBtn.setText("取消");
                    selectAllBtn.setText("全选");
                    bottomBar.setVisibility(View.VISIBLE);
                    adapter.setSelectMode(true);
                } else {
                    selectBtn.setText("选择");
                    bottomBar.setVisibility(View.GONE);
                    for (QRCodeBean bean : messages) {
                        bean.setSel(false);
                    }
                    selectedCount = 0;
                    adapter.setSelectMode(false);
                }
                adapter.notifyDataSetChanged();
                break;

            case R.id.select_all_btn:
                if (selectAllBtn.getText().toString().equals("全选")) {
                    selectAllBtn.setText("取消全选");
                    // selectedCount is set to the list size to match the flags the loop sets.
                    selectedCount = messages.size();
                    for (QRCodeBean item : messages) {
                        item.setSel(true);
                    }
                } else {
                    selectAllBtn.setText("全选");
                    selectedCount = 0;
                    for (QRCodeBean item : messages) {
                        item.setSel(false);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_selected_btn:
                deleteSelected();
                break;

            case R.id.sign_all_btn:
                startBatchSign();
                break;
            case R.id.cancel_btn:
                // Cancel only hides the overlay.
                batchSignLayout.setVisibility(View.GONE);
                break;
            case R.id.done_btn:
                // Done ends select mode, empties the list and hides the overlay, then autoRefresh
                // reloads the list from offset 0.
                selectedCount = 0;
                selectBtn.setText("选择");
                bottomBar.setVisibility(View.GONE);
                adapter.setSelectMode(false);
                messages.clear();
                adapter.notifyDataSetChanged();
                bottomBar.setVisibility(View.GONE);
                batchSignLayout.setVisibility(View.GONE);
                refreshLayout.autoRefresh();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A HOME_BROADCAST intent with type REFRESH_MSG_BOX is sent for any receiver registered
        // for that action.
        Intent intent = new Intent("HOME_BROADCAST");
        intent.putExtra("type", "REFRESH_MSG_BOX");
        sendBroadcast(intent);
    }
}
