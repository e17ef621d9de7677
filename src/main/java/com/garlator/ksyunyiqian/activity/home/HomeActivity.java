package com.garlator.ksyunyiqian.activity.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.cert.CertLoginActivity;
import com.garlator.ksyunyiqian.activity.cert.CertSignActivity;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.activity.home.CertLog.CertLogListActivity;
import com.garlator.ksyunyiqian.activity.mine.MineActivity;
import com.garlator.ksyunyiqian.activity.mine.seal.MineSealActivity;
import com.garlator.ksyunyiqian.activity.msgbox.MsgBoxActivity;
import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.MessageApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.bean.response.ConfigSealResponse;
import com.garlator.ksyunyiqian.bean.response.MsgCountResponse;
import com.garlator.ksyunyiqian.bean.response.UserSealResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.dialog.NoticeDialog;
import com.garlator.ksyunyiqian.receiver.HomeBroadcastReceiver;
import com.garlator.ksyunyiqian.receiver.NetworkStatusReceiver;
import com.garlator.ksyunyiqian.util.ActivityStack;
import com.garlator.ksyunyiqian.util.AppInfoUtil;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.CertUpdateHelper;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.LoadDialog;
import com.garlator.ksyunyiqian.widget.TipDialog;
import com.huawei.hms.ml.scan.HmsScan;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class HomeActivity extends AppCompatActivity implements NetworkStatusReceiver.NetworkChangeListener, View.OnClickListener {

    private TextView versionText;
    private RelativeLayout networkBanner;
    private ImageView networkIcon;
    private TextView networkMessage;
    private TextView unreadBadge;
    private TextView welcomeText;

    private long lastClickTime = 0;
    private LoadDialog loadDialog = null;

    private NetworkStatusReceiver networkReceiver;
    private BroadcastReceiver homeReceiver;
    private Boolean networkInitDone;

    private void refreshNotice() {
        CertCache.getInstance().checkExpiry(new CertCache.ExpiryListener() {
            @Override
            public void onExpiryResult(int resultCode, String resultMessage, boolean expired, String message) {
                if (resultCode == 0) {
                    if (expired) {
                        networkMessage.setText(message);
                        networkBanner.setVisibility(View.VISIBLE);
                    } else {
                        networkBanner.setVisibility(View.GONE);
                    }
                } else {
                    if (expired) {
                        networkMessage.setText(message);
                        networkBanner.setVisibility(View.VISIBLE);
                    } else {
                        networkBanner.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void initHome() {
        registerHomeReceiver();
        refreshMsgCount();

        if (!UserSession.getAppKey().isEmpty()) {
            MKeySdk.setServerUrl(UserSession.getServerUrl(), UserSession.getAppKey());
        }

        networkInitDone = false;
        NetworkStatusReceiver.networkListeners.add(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkStatusReceiver();
            registerReceiver(networkReceiver, filter);
        }
    }

    private void confirmScan(QRCodeBean codeBean) {
        if (codeBean.getMode().equals("redirect")){
            CertSignApi.submitSignAction(codeBean.getBizSn(), codeBean.getAppId(), "confirm", codeBean.getRpNumber(), StringUtil.urlDecode(codeBean.getUrl()),
                    "", "", "", new TextCallback() {
                        @Override
                        public void onTextChanged(int code, String message) {
                        }
                    });
        } else {
            CertSignApi.uploadSignRecord(StringUtil.urlDecode(codeBean.getUrl()),
                    codeBean.getBizSn(), "confirm", "", "",
                    UserSession.getUserInfo().userId, new TextCallback() {
                        @Override
                        public void onTextChanged(int code, String message) {
                        }
                    });
        }
    }

    private void registerHomeReceiver() {
        homeReceiver = new HomeBroadcastReceiver(new HomeBroadcastReceiver.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshMsgCount();
            }
        });
        IntentFilter filter = new IntentFilter("HOME_BROADCAST");
        registerReceiver(homeReceiver, filter);
    }

    private void checkSealAndScan() {// 判断是否需要印章或手写签名
        if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.loadding), getString(R.string.msg_setPin))) {
            return;
        }

        if (SignFlags.getInstance().getNoPinSign()) {
            RemoteApi.getUserSeal(new TextDataCallback() {
                @Override
                public void onTextDataChanged(int code, String message, Object response) {
                    UserSealResponse.UserSeal userSeal = (UserSealResponse.UserSeal) response;
                    if (code == 0 && userSeal != null && userSeal.getSeal() != null && !userSeal.getSeal().isEmpty()) {
                        checkCertAndScan();
                    } else {
                        showHandwriteSignTip();
                    }
                }
            });
        } else {
            checkCertAndScan();
        }
    }

    private void checkCertAndScan() {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.AlertDialogStyle);
            loadDialog.show();
        }

        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int resultCode, String resultMessage, CertInfoBean cert) {
                if (loadDialog != null) {
                    loadDialog.dismiss();
                    loadDialog = null;
                }
                if (resultCode == 1) {
                    showApplyDialog(getString(R.string.loadding), getString(R.string.msg_apply_cert), CertApplyActivity.class);
                    return;
                } else if (resultCode == 0) {
                    Intent intent = new Intent(HomeActivity.this, ScanActivity.class);
                    startActivityForResult(intent, 1000);
                } else {
                    ToastUtil.showShortAppContext(resultMessage);
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            checkSealAndScan();
        } else {
            String message = "为了更好的服务APP用户，我们将获取以下权限，您可以拒绝。\n" +
                    "1、相机权限是指使用设备摄像头。目的是扫描二维码进行签名。";
            new TipDialog(this).build()
                    .setMessage(message)
                    .setCancelable(false)
                    .setConfirmButton("知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RxPermissions rxPermissions = new RxPermissions(HomeActivity.this);
                            rxPermissions.request(Manifest.permission.CAMERA)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean granted) {
                                            if (granted) {
                                                checkSealAndScan();
                                            } else {
                                                ToastUtil.showShortAppContext("请在设置->应用管理中打开拍照或录像权限");
                                            }
                                        }
                                    });
                        }
                    }).show();
        }
    }

    private void syncLoginCert() {
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int resultCode, String resultMessage, CertInfoBean cert) {
                if (resultCode == 0) {
                    StringUtil.logDebug("setLoginCert getCertInfo success");
                    RemoteApi.getCmaStatus(cert.getCertSn(), null);
                    CertCache.getInstance().checkExpiry(new CertCache.ExpiryListener() {
                        @Override
                        public void onExpiryResult(int resultCode, String resultMessage, boolean expired, String message) {
                            if (expired) {
                                new AlertDialog(HomeActivity.this).build()
                                        .setTitle("证书更新")
                                        .setMessage(message)
                                        .setPositiveButton("是", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                updateCert();
                                            }
                                        }).setNegativeButton("否", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showNoticeDialog();
                                    }
                                }).show();
                            } else {
                                askFreeSignPassword(cert.getCertSn());
                            }
                        }
                    });
                } else {
                    StringUtil.logDebug("setLoginCert getCertInfo fail");
                    RemoteApi.getCmaStatus("", null);
                    showNoticeDialog();
                }
            }
        });
    }

    final void setFreeSignPassword(final String certSn) {
        CacheUtil.getSignPin(this, certSn, new CacheUtil.CertCallback() {
            @Override
            public void onResult(String resultCode, String resultMessage, String sign) {
                if (resultCode.equals("0")) {
                    CertUpdateHelper.verifyIdentityWithMode(HomeActivity.this, sign, new CertUpdateHelper.AuthCallback() {
                        @Override
                        public void onResult(Boolean ok, String message, String data) {
                            if (ok) {
                                CertSignApi.activateSign(certSn, data, new TextCallback() {
                                    @Override
                                    public void onTextChanged(int code, String message) {
                                        if (code == 0) {
                                            ToastUtil.showShortAppContext("推送免密设置成功");
                                        } else {
                                            ToastUtil.showShortAppContext(message);
                                        }
                                        showNoticeDialog();
                                    }
                                });
                            } else {
                                ToastUtil.showShortAppContext(message);
                                showNoticeDialog();
                            }
                        }
                    });
                } else {
                    ToastUtil.showShortAppContext(resultMessage);
                    showNoticeDialog();
                }
            }
        });
    }

    private void askFreeSignPassword(String certSn) {
        RemoteApi.getCmaStatus(certSn, new PasswordPromptCallback(this, certSn));
    }

    private void refreshMsgCount() {
        MessageApi.fetchMsgCount(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String message, Object response) {
                if (code == 0) {
                    MsgCountResponse.MsgCount msgCount = (MsgCountResponse.MsgCount) response;
                    int count = msgCount.getCount();
                    if (count == 0) {
                        unreadBadge.setText("0");
                        unreadBadge.setVisibility(View.GONE);
                    } else {
                        String text = (count > 99) ? "99+" : String.valueOf(count);
                        unreadBadge.setText(text);
                        unreadBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void showApplyDialog(String title, String message, Class<?> cls) {
        new AlertDialog(this).build()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.apply), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeActivity.this, cls);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    final void showNoticeDialog() {
        NoticeDialog dialog = new NoticeDialog(this);
        dialog.show();
    }

    private void updateCert() {
        UserInfo userInfo = UserSession.getUserInfo();
        Boolean needAuth = (Boolean) PreferenceUtil.getPreference(this, "SP_CERT_AUTH", false);
        if (Boolean.TRUE.equals(needAuth) && !userInfo.mobile.equals("13800000000") && !SignFlags.getInstance().getNoPinEnabled()) {
            Intent intent = new Intent(this, CertAuthActivity.class);
            startActivityForResult(intent, 1010);
            return;
        }
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.AlertDialogStyle);
            loadDialog.show();
        }

        CertUpdateHelper.updateCertificate(this, new TextCallback() {
            @Override
            public void onTextChanged(int code, String message) {
                if (loadDialog != null) {
                    loadDialog.dismiss();
                    loadDialog = null;
                }
                if (code != 0) {
                    ToastUtil.showShortAppContext(message);
                    return;
                }
                networkBanner.setVisibility(View.GONE);
                ToastUtil.showShortAppContext("更新证书成功");
            }
        });
    }

    private void showHandwriteSignTip() {
        new AlertDialog(this).build()
                .setTitle(getString(R.string.app_name))
                .setMessage("请先设置手写签名")
                .setNegativeButton("暂不设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton(getString(R.string.apply), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeActivity.this, MineSealActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    @Override
    public void onNetworkChanged() {
        if (MyApplication.networkState == 0) {
            StringUtil.logDebug("..... onNetworkChange NETWORN_NONE");
            networkIcon.setImageResource(R.mipmap.ic_wifi_error);
            networkMessage.setText("当前无法链接网络，可检测网络设置");
            networkBanner.setVisibility(View.VISIBLE);
        } else {
            StringUtil.logDebug("..... onNetworkChange NETWORN_OK");
            networkBanner.setVisibility(View.GONE);
            refreshNotice();
            if (!networkInitDone) {
                networkInitDone = true;
                RemoteApi.getConfigSeal(new TextDataCallback() {
                    @Override
                    public void onTextDataChanged(int code, String message, Object response) {
                        if (code == 0) {
                            ConfigSealResponse.ConfigSeal configSeal = (ConfigSealResponse.ConfigSeal) response;
                            SignFlags.getInstance().setNoPinSign(configSeal.isSeal());
                        } else {
                            SignFlags.getInstance().setNoPinSign(false);
                        }
                    }
                });
                RemoteApi.getUserInfo(new TextCallback() {
                    @Override
                    public void onTextChanged(int code, String message) {
                        if (code == 0) {
                            syncLoginCert();
                        } else {
                            networkInitDone = false;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == 1010) {
                    if (SignFlags.getInstance().getNoPinEnabled()) {
                        updateCert();
                    }
                } else if (requestCode == 1000) {
                    HmsScan hmsScan = data.getParcelableExtra("scanResult");
                    if (hmsScan == null) {
                        ToastUtil.showShortAppContext("扫码结构为空");
                        return;
                    }
                    String contentData = hmsScan.getOriginalValue();
                    if (contentData == null || contentData.isEmpty()) {
                        ToastUtil.showShort(this, "获取数据失败");
                        return;
                    }
                    StringUtil.logDebug("......... scan data: " + contentData);
                    try {
                        if (contentData.startsWith("https://codescan.example/scan/")) {
                            String qrCodeId = contentData.substring(30);
                            AccountApi.getWechatQrCode(qrCodeId, new TextDataCallback() {
                                @Override
                                public void onTextDataChanged(int code, String message, Object response) {
                                    if (code == 0) {
                                        QRCodeBean codeBean = (QRCodeBean) response;
                                        if (codeBean != null) {
                                            if ("sign".equals(codeBean.getAction())) {
                                                Intent intent = new Intent(HomeActivity.this, CertSignActivity.class);
                                                Bundle bundle = new Bundle();
                                                String json = JsonUtil.toJson(codeBean);
                                                bundle.putString("data", json);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else if ("login".equals(codeBean.getAction())) {
                                                Intent intent = new Intent(HomeActivity.this, CertLoginActivity.class);
                                                Bundle bundle = new Bundle();
                                                String json = JsonUtil.toJson(codeBean);
                                                bundle.putString("data", json);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else {
                                                ToastUtil.showShort(HomeActivity.this, "敬请期待");
                                            }
                                        } else {
                                            ToastUtil.showShort(HomeActivity.this, "数据格式错误");
                                        }
                                    } else {
                                        ToastUtil.showShortAppContext(message);
                                    }
                                }
                            });
                        } else {
                            String decoded = StringUtil.urlDecode(contentData);
                            StringUtil.logDebug("......... scan data decode: " + decoded);
                            QRCodeBean codeBean = JsonUtil.fromJson(decoded, QRCodeBean.class);
                            if (codeBean != null) {
                                confirmScan(codeBean);
                                if ("sign".equals(codeBean.getAction())) {
                                    Intent intent = new Intent(this, CertSignActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", decoded);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else if ("login".equals(codeBean.getAction())) {
                                    Intent intent = new Intent(this, CertLoginActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", decoded);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showShort(this, "敬请期待");
                                }
                            } else {
                                ToastUtil.showShort(this, "数据格式错误");
                            }
                        }
                    } catch (Exception ex) {
                        ToastUtil.showShort(this, ex.getLocalizedMessage());
                    }
                }
            } else {
                ToastUtil.showShortAppContext("扫码结果为空");
            }
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View view) {
        if (ClickUtil.isFastClick(view.getId())) {
            return;
        }

        switch (view.getId()) {
            case R.id.llScan:
                requestCameraPermission();
                break;
            case R.id.llMine:
            case R.id.llCertUpdate:
                if (!CacheUtil.checkLogin(HomeActivity.this)) {
                    return;
                }
                Intent accIntent = new Intent(HomeActivity.this, MineActivity.class);
                startActivity(accIntent);
                break;
            case R.id.llCertApply:
                if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.app_name), getString(R.string.msg_setPin))) {
                    return;
                }

                CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
                    @Override
                    public void onCertLoaded(int resultCode, String resultMessage, CertInfoBean cert) {
                        if (resultCode == 0) {
                            Intent intent = new Intent(HomeActivity.this, CertDetailActivity.class);
                            startActivity(intent);
                        } else if (resultCode == 1) {
                            Intent intent = new Intent(HomeActivity.this, CertApplyActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtil.showShortAppContext(resultMessage);
                        }
                    }
                });
                break;
            case R.id.llCertSet:
                if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.app_name), getString(R.string.msg_setPin))) {
                    return;
                }

                CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
                    @Override
                    public void onCertLoaded(int resultCode, String resultMessage, CertInfoBean cert) {
                        if (resultCode == 0) {
                            Intent intent = new Intent(HomeActivity.this, CertSetActivity.class);
                            startActivity(intent);
                        } else if (resultCode == 1) {
                            showApplyDialog(getString(R.string.cert_set), getString(R.string.msg_apply_cert), CertApplyActivity.class);
                        } else {
                            ToastUtil.showShortAppContext(resultMessage);
                        }
                    }
                });
                break;
            case R.id.llCertSeal:
                if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.app_name), getString(R.string.msg_setPin))) {
                    return;
                }

                Intent intent = new Intent(HomeActivity.this, MineSealActivity.class);
                startActivity(intent);
                break;
            case R.id.bannerNetwork:
                if (MyApplication.networkState == 0) {
                    Intent netIntent = new Intent(this, WebViewActivity.class);
                    netIntent.putExtra("title", "未能连接到互联网");
                    netIntent.putExtra("url", "file:///android_asset/network_solution.html");
                    startActivity(netIntent);
                } else {
                    updateCert();
                }
                break;
            case R.id.llCertLog:
                if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.app_name), getString(R.string.msg_setPin))) {
                    return;
                }

                startActivity(new Intent(this, CertLogListActivity.class));
                break;
            case R.id.llHelp:
                startActivity(new Intent(this, UseHelpActivity.class));
                break;
            case R.id.llMsgBox:
                if (!CacheUtil.checkCertReady(HomeActivity.this, true, getString(R.string.app_name), getString(R.string.msg_setPin))) {
                    return;
                }
                CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
                    @Override
                    public void onCertLoaded(int resultCode, String resultMessage, CertInfoBean cert) {
                        if (resultCode == 0) {
                            Intent intent = new Intent(HomeActivity.this, MsgBoxActivity.class);
                            startActivity(intent);
                        } else if (resultCode == 1) {
                            showApplyDialog(getString(R.string.app_name), getString(R.string.msg_apply_cert), CertApplyActivity.class);
                        } else {
                            ToastUtil.showShortAppContext(resultMessage);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        versionText = findViewById(R.id.tvVersion);
        networkBanner = findViewById(R.id.bannerNetwork);
        networkIcon = findViewById(R.id.ivNetworkIcon);
        networkMessage = findViewById(R.id.tvNetworkMessage);
        unreadBadge = findViewById(R.id.tvUnreadCount);
        welcomeText = findViewById(R.id.tvYunDoctor);

        networkBanner.setOnClickListener(this);
        findViewById(R.id.llScan).setOnClickListener(this);
        findViewById(R.id.llMine).setOnClickListener(this);
        findViewById(R.id.llCertApply).setOnClickListener(this);
        findViewById(R.id.llCertSet).setOnClickListener(this);
        findViewById(R.id.llCertSeal).setOnClickListener(this);
        findViewById(R.id.llCertLog).setOnClickListener(this);
        findViewById(R.id.llCertUpdate).setOnClickListener(this);
        findViewById(R.id.llHelp).setOnClickListener(this);
        findViewById(R.id.llMsgBox).setOnClickListener(this);

        String versionName = AppInfoUtil.getVersionName(this);
        versionText.setText("版本号: " + versionName);
        welcomeText.setText("欢迎使用" + UserSession.getAppBrand() + "云医签");
        SignFlags.getInstance().setNoPinEnabled(false);

        ActivityStack.getInstance().addActivity(getLocalClassName(), this);

        initHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // only registered on API 24 and above
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        unregisterReceiver(homeReceiver);
        NetworkStatusReceiver.networkListeners.remove(this);
        SignFlags.getInstance().setNoPinEnabled(false);
        ActivityStack.getInstance().removeActivity(getLocalClassName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyApplication.networkState != 0) {
            refreshNotice();
        }
    }

    static class PasswordPromptCallback implements TextDataCallback {
        final HomeActivity homeActivity;
        final String certSn;

        PasswordPromptCallback(final HomeActivity homeActivity, final String certSn) {
            this.homeActivity = homeActivity;
            this.certSn = certSn;
        }

        @Override
        public void onTextDataChanged(int code, String message, Object response) {
            int status = (Integer) response;
            if (UserSession.isSignEnabled() && UserSession.isPinSet() && status > 0 && status != 3) {
                new AlertDialog(homeActivity).build()
                        .setTitle("免密签名设置")
                        .setMessage("是否设置免密签名？")
                        .setPositiveButton("是", new ConfirmClickListener(this))
                        .setNegativeButton("否", new CancelClickListener(this))
                        .show();
            } else {
                homeActivity.showNoticeDialog();
            }
        }

        static class CancelClickListener implements View.OnClickListener {
            final PasswordPromptCallback passwordPrompt;

            CancelClickListener(PasswordPromptCallback passwordPrompt) {
                this.passwordPrompt = passwordPrompt;
            }

            @Override
            public void onClick(View v) {
                passwordPrompt.homeActivity.showNoticeDialog();
            }
        }

        static class ConfirmClickListener implements View.OnClickListener {
            final PasswordPromptCallback passwordPrompt;

            ConfirmClickListener(PasswordPromptCallback passwordPrompt) {
                this.passwordPrompt = passwordPrompt;
            }

            @Override
            public void onClick(View v) {
                passwordPrompt.homeActivity.setFreeSignPassword(passwordPrompt.certSn);
            }
        }
    }
}
