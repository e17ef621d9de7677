/*
 * Lets the user switch the temporary login between intranet and external network, and configure
 * the intranet node by scanning a QR code. A tap on the switch goes through toggleIntranet.
 * Switching on without a stored intranet flag leads to the scan tip, then the camera permission
 * check, then the scanner launched with request code 1000. onActivityResult parses the scanned
 * JSON into a NodeIntranetInfoBean, writes its four fields to UserSession and turns intranet mode
 * on. updateIntranetUi is the only code here that writes the intranet flag through CacheUtil and
 * redraws the switch and node details, and intranetMode mirrors that flag for this screen.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.functions.Consumer;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.LoginBaseActivity;
import com.garlator.ksyunyiqian.activity.home.ScanActivity;
import com.garlator.ksyunyiqian.bean.NodeIntranetInfoBean;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.TipDialog;
import com.huawei.hms.ml.scan.HmsScan;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class NodeConfigActivity extends LoginBaseActivity implements View.OnClickListener {

    private Button switchButton;
    private LinearLayout intranetInfoLayout;
    private TextView nodeNameView;
    private TextView nodeCodeView;
    private TextView nodeUrlView;
    private TextView nodeSdkUrlView;

    /**
     * Whether the screen currently shows intranet mode; loaded from CacheUtil in initData and kept
     * in step with it by updateIntranetUi.
     */
    private boolean intranetMode;

    /**
     * Request code 1000 is the value onActivityResult checks before reading the scan result, so
     * changing one requires changing the other.
     */
    private void openScanner() {
        Intent intent = new Intent(NodeConfigActivity.this, ScanActivity.class);
        startActivityForResult(intent, 1000);
    }

    /**
     * Only the positive button leads on to checkCameraPermission; the negative button does nothing
     * further.
     */
    private void showScanTip() {
        new AlertDialog(NodeConfigActivity.this).build()
                .setTitle("扫码配置信息")
                .setMessage("请联系管理员提供二维码进行扫码配置")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkCameraPermission();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    /**
     * Lint's CheckResult warning is suppressed because the Disposable returned by subscribe is not
     * kept. When the camera permission is already granted the scanner opens at once. Otherwise a
     * non-cancelable explanation dialog is shown first, and the system request is made only after
     * the user taps its confirm button.
     */
    @SuppressLint("CheckResult")
    private void checkCameraPermission() {
        int result = ContextCompat.checkSelfPermission(NodeConfigActivity.this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            new TipDialog(NodeConfigActivity.this).build()
                    .setMessage("我们将获取以下权限，您可以拒绝。\n1、相机权限是指使用设备摄像头。目的是扫描二维码。")
                    .setCancelable(false)
                    .setConfirmButton("知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RxPermissions rxPermissions = new RxPermissions(NodeConfigActivity.this);
                            rxPermissions.request(Manifest.permission.CAMERA)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean granted) {
                                            // granted is the outcome RxPermissions emits for the
                                            // single CAMERA request; on refusal the user is
                                            // pointed to system settings instead of being asked
                                            // again.
                                            if (granted) {
                                                openScanner();
                                            } else {
                                                ToastUtil.showShortAppContext("请在设置->应用管理中打开拍照或录像权限");
                                            }
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    /**
     * Switching off always succeeds. Switching on skips the scan only when CacheUtil already
     * reports intranet. Because updateIntranetUi clears that flag whenever this screen switches
     * off, turning it back on from here normally goes through the scan tip.
     */
    private void toggleIntranet() {
        if (intranetMode) {
            intranetMode = false;
            updateIntranetUi(true);
        } else {
            if (CacheUtil.isIntranet()) {
                intranetMode = true;
                updateIntranetUi(true);
            } else {
                showScanTip();
            }
        }
    }

    /**
     * Writes the mode to CacheUtil as well as redrawing, so calling it is what makes a switch
     * stick. In intranet mode the four node fields are read back from UserSession, so the session
     * values must be set before this call, as onActivityResult does. showToast is false only from
     * initData, so opening the screen is silent.
     */
    private void updateIntranetUi(Boolean showToast) {
        if (intranetMode) {
            CacheUtil.setIntranet(true);
            switchButton.setBackgroundResource(R.mipmap.round_primary_login_bg_selector);
            nodeNameView.setText(UserSession.getNodeName());
            nodeCodeView.setText(UserSession.getNodeCode());
            nodeUrlView.setText(UserSession.getNodeUrl());
            nodeSdkUrlView.setText(UserSession.getNodeSdkUrl());
            intranetInfoLayout.setVisibility(View.VISIBLE);

            if (showToast) {
                ToastUtil.showShort(NodeConfigActivity.this, "临时登录已切换为内网");
            }
        } else {
            CacheUtil.setIntranet(false);
            switchButton.setBackgroundResource(R.mipmap.round_white_bg_selector);
            intranetInfoLayout.setVisibility(View.GONE);

            if (showToast) {
                ToastUtil.showShort(NodeConfigActivity.this, "临时登录已切换为外网");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed scans fall through with no message. Checks run in order: the intent,
        // the HmsScan extra, its raw text, the JSON parse, then each of the four node fields. The
        // first failure shows its own toast and returns.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                ToastUtil.showShortAppContext("扫码结果为空");
                return;
            }

            if (requestCode == 1000) {
                HmsScan scan = data.getParcelableExtra("scanResult");
                if (scan == null) {
                    ToastUtil.showShortAppContext("扫码结构为空");
                    return;
                }

                String scanDetail = scan.getOriginalValue();
                if (scanDetail == null || "".equals(scanDetail)) {
                    ToastUtil.showShort(NodeConfigActivity.this, "获取数据失败");
                    return;
                }

                StringUtil.logDebug("......... scan data: " + scanDetail);

                // A null result from JsonUtil.fromJson is treated as a malformed code.
                NodeIntranetInfoBean nodeInfo = JsonUtil.fromJson(scanDetail,
                        NodeIntranetInfoBean.class);
                if (nodeInfo == null) {
                    ToastUtil.showShort(NodeConfigActivity.this, "二维码格式错误");
                    return;
                }

                if (nodeInfo.getName().length() == 0) {
                    ToastUtil.showShort(NodeConfigActivity.this, "节点名称为空，配置失败");
                    return;
                }

                if (nodeInfo.getCode().length() == 0) {
                    ToastUtil.showShort(NodeConfigActivity.this, "节点ID为空，配置失败");
                    return;
                }

                if (nodeInfo.getUrl().length() == 0) {
                    ToastUtil.showShort(NodeConfigActivity.this, "节点访问地址为空，配置失败");
                    return;
                }

                if (nodeInfo.getSdkUrl().length() == 0) {
                    ToastUtil.showShort(NodeConfigActivity.this, "节点SDK访问地址为空，配置失败");
                    return;
                }

                // Session values are written only after all four fields pass, so a rejected scan
                // leaves the previous node configuration untouched.
                UserSession.setNodeName(nodeInfo.getName());
                UserSession.setNodeCode(nodeInfo.getCode());
                UserSession.setNodeUrl(nodeInfo.getUrl());
                UserSession.setNodeSdkUrl(nodeInfo.getSdkUrl());

                // A successful scan turns intranet mode on directly, whatever the mode was before.
                intranetMode = true;
                updateIntranetUi(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the switch and the scan button register this listener in initViews; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.intranet_switch_button:
                toggleIntranet();
                break;

            case R.id.intranet_scan_btn:
                showScanTip();
                break;

            default:
                break;
        }
    }

    @Override
    protected void initData() {
        // The screen opens in the mode that is stored. This uses the views, so initViews must have
        // run first.
        intranetMode = CacheUtil.isIntranet();

        // In intranet mode updateIntranetUi fills in the node details without a toast. The
        // external branch sets the views directly, so opening the screen in that mode writes
        // nothing to CacheUtil.
        if (intranetMode) {
            intranetInfoLayout.setVisibility(View.VISIBLE);
            updateIntranetUi(false);
        } else {
            intranetInfoLayout.setVisibility(View.GONE);
            switchButton.setBackgroundResource(R.mipmap.round_white_bg_selector);
        }
    }

    @Override
    protected void initViews() {
        showTitleWithBack("节点配置");

        switchButton = findViewById(R.id.intranet_switch_button);
        intranetInfoLayout = findViewById(R.id.intranet_info_layout);
        nodeNameView = findViewById(R.id.intranet_node);
        nodeCodeView = findViewById(R.id.intranet_code);
        nodeUrlView = findViewById(R.id.intranet_url);
        nodeSdkUrlView = findViewById(R.id.intranet_sdk);

        // The activity itself handles both clicks, dispatched by view id in onClick.
        switchButton.setOnClickListener(this);
        findViewById(R.id.intranet_scan_btn).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_node_info);
    }
}
