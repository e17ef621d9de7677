/*
 * Shows the cached certificate's details and expiry state, and lets the user revoke or renew it.
 * initData clears the no-PIN flag and loads the certificate through CertCache. That callback fills
 * the views and stores the serial and end date that the update button later reads. Revocation runs
 * unlockKey, then fetches an SDK auth code and calls authenticateThenRevoke, with deleteCert as a
 * fallback, and finally clears the cache and closes the page. Updating may first go through
 * CertAuthActivity with request code 1010 and re-enter updateCertAfterAuth on return. The one
 * loadDialog field is shared by both flows, and null means no dialog is showing.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.CertUpdateHelper;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.LoadDialog;

public class CertDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView certSnText;
    private TextView certSubjectText;
    private TextView certIssuerText;
    private TextView startDateText;
    private TextView endDateText;
    private TextView statusText;

    private LinearLayout certInfoLayout;
    private LinearLayout detailLayout;

    private TextView expireText;

    private LinearLayout expireLayout;

    /**
     * Set from UserSession in initData. Its name, idNo and mobile go into every SDK request JSON
     * built here, and its mobile also decides whether updateCertAfterAuth asks for authentication.
     */
    UserInfo userInfo;
    /**
     * Both are filled only after a successful certificate load; certEndDate feeds the 7-day check
     * in onClick.
     */
    private String certSn;
    private String certEndDate;

    /**
     * Shared by the revoke and update flows. Each creates it only when it is null and sets it back
     * to null on dismiss, so a second request does not stack another dialog.
     */
    LoadDialog loadDialog = null;


    @Override
    protected void initData() {
        userInfo = UserSession.getUserInfo();
        // Cleared here and again in onDestroy, so a no-PIN authorization granted on an earlier
        // visit does not let updateCertAfterAuth skip CertAuthActivity.
        SignFlags.getInstance().setNoPinEnabled(false);
        loadCertInfo();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_detail);
    }


    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        showTitleWithBack(getString(R.string.cert_detail));
        certSnText = findViewById(R.id.cert_sn_text);
        certSubjectText = findViewById(R.id.cert_subject_text);
        certIssuerText = findViewById(R.id.cert_issuer_text);
        startDateText = findViewById(R.id.start_date_text);
        endDateText = findViewById(R.id.end_date_text);
        statusText = findViewById(R.id.cert_status_text);

        certInfoLayout = findViewById(R.id.cert_info_layout);
        detailLayout = findViewById(R.id.detail_layout);

        expireText = findViewById(R.id.expire_text);
        expireLayout = findViewById(R.id.expire_layout);

        findViewById(R.id.update_cert_layout).setOnClickListener(this);
        findViewById(R.id.cancel_cert_btn).setOnClickListener(this);

        // Hidden until loadCertInfo succeeds, so no empty card shows while the load is pending.
        certInfoLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        SignFlags.getInstance().setNoPinEnabled(false);
        super.onDestroy();
    }

    /**
     * An empty description from DateUtil hides the expiry row and shows the status as normal (正常)
     * without checking the date. Otherwise the description is shown and the sign of secondsUntil
     * picks the status. For example, 3600 seconds left gives normal, while 0 or a negative value
     * gives expired (过期) in red.
     */
    private void showExpiryStatus(String endDate) {
        String desc = DateUtil.describeRemaining(endDate);
        if (desc.isEmpty()) {
            expireLayout.setVisibility(View.GONE);
            statusText.setText("正常");
            statusText.setTextColor(getResources().getColor(R.color.normal_text_color));
            return;
        }
        expireLayout.setVisibility(View.VISIBLE);
        expireText.setText(desc);
        long diff = DateUtil.secondsUntil(endDate);
        if (diff > 0) {
            statusText.setText("正常");
            statusText.setTextColor(getResources().getColor(R.color.normal_text_color));
        } else {
            statusText.setText("过期");
            statusText.setTextColor(0xffff0000);
        }
    }

    /**
     * Also called after a successful update so the page shows the renewed certificate. A non-zero
     * code shows the message and closes the page instead of leaving it blank.
     */
    private void loadCertInfo() {
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String msg, CertInfoBean cert) {
                if (code == 0) {
                    certSubjectText.setText(cert.getCertSubject());
                    certIssuerText.setText(cert.getCertIssuer());
                    startDateText.setText(cert.getStartDate());
                    endDateText.setText(cert.getEndDate());
                    // The serial is displayed upper-cased, but the certSn field keeps the original
                    // case for later calls.
                    certSnText.setText(cert.getCertSn().toUpperCase());

                    certInfoLayout.setVisibility(View.VISIBLE);
                    detailLayout.setVisibility(View.VISIBLE);
                    certSn = cert.getCertSn();
                    certEndDate = cert.getEndDate();
                    showExpiryStatus(certEndDate);
                    // Queries the status for this serial with a null callback; no reply from it is
                    // handled on this page.
                    RemoteApi.getCmaStatus(certSn, null);
                } else {
                    ToastUtil.showShortAppContext(msg);
                    close();
                }
            }
        });
    }


    /**
     * Unlocks the key with an empty auth code first. A result code of "0" or "230" continues to
     * revokeWithAuth with authType 1. Any other code is passed to CacheUtil.handleSdkError
     * together with the request JSON and shown in a toast, and the page stays open.
     */
    private void requestRevoke() {
        String requestInfo = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
        MKeySdk.init(this, "", requestInfo).unlockKey(new OperationCallback() {
            @Override
            public void onResult(CallResult callResult) {
                if (callResult.getCode().equals("0")) {
                    revokeWithAuth(1);
                } else if (callResult.getCode().equals(String.valueOf(230))) {
                    revokeWithAuth(1);
                } else {
                    CacheUtil.handleSdkError(CertDetailActivity.this, requestInfo, callResult.getData(), callResult.getMessage());
                    ToastUtil.showShort(CertDetailActivity.this, callResult.getMessage());
                }
            }
        });
    }

    /**
     * With authType 1, a failed authenticateThenRevoke falls back to deleteCert, and a "0" from that is
     * reported as a successful revoke. Any other authType only shows the error. Whatever the
     * result, the cached certificate is cleared and the page finishes.
     */
    private void revokeWithAuth(final int authType) {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(CertDetailActivity.this, R.style.myLoadDialog);
            loadDialog.show();
        }
        // A failure here dismisses the dialog and shows the message. Unlike the SDK branch below,
        // it neither clears the cache nor closes the page.
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code == 0) {
                    SDKAuthResponse.SDKAuth response = (SDKAuthResponse.SDKAuth) data;
                    String requestInfo = "{\"name\":\"" + userInfo.name + "\",\"idNo\":\"" + userInfo.idNo + "\",\"mobile\":\"" + userInfo.mobile + "\"}";
                    // The code from the auth response is passed to the SDK init, whereas unlockKey
                    // in requestRevoke used an empty one.
                    MKeySdk.init(CertDetailActivity.this, response.getCode(), requestInfo).authenticateThenRevoke(new OperationCallback() {
                        @Override
                        public void onResult(CallResult callResult) {
                            if (loadDialog != null) {
                                loadDialog.dismiss();
                                loadDialog = null;
                            }
                            // Every outcome is logged under LOG_REVOKE_CERT, with the SDK code and
                            // message as a small JSON text, before any branch is taken.
                            String text = "{\"ret\":\"" + callResult.getCode() + "\",\"msg\":\"" + callResult.getMessage() + "\"}";
                            ApiRequests.uploadLog(CertDetailActivity.this, "LOG_REVOKE_CERT", text, null);

                            if (callResult.getCode().equals("0")) {
                                ToastUtil.showShort(CertDetailActivity.this, getString(R.string.cert_revoke_success));
                                // Push signing is turned off locally, and the server-side
                                // authorization cancelled, only when it was enabled.
                                if (UserSession.isPushSignEnabled()) {
                                    UserSession.setPushSignEnabled(false);
                                    CertSignApi.cancelAuth(null);
                                }
                                // Only this direct-success branch resets SP__AUTH_SIGN_STATUS. The
                                // deleteCert fallback clears the session authorization but
                                // leaves this preference as it is.
                                PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP__AUTH_SIGN_STATUS", false);

                            } else {
                                // requestRevoke always passes 1, so from this page a failure here
                                // always tries the deleteCert fallback.
                                if (authType == 1) {
                                    MKeySdk.init(CertDetailActivity.this, "", requestInfo).deleteCert(new OperationCallback() {
                                        @Override
                                        public void onResult(CallResult callResult) {
                                            if (callResult.getCode().equals("0")) {
                                                ToastUtil.showShort(CertDetailActivity.this, getString(R.string.cert_revoke_success));
                                                if (UserSession.isPushSignEnabled()) {
                                                    UserSession.setPushSignEnabled(false);
                                                    CertSignApi.cancelAuth(null);
                                                }
                                            } else {
                                                ToastUtil.showShort(CertDetailActivity.this, callResult.getMessage());
                                            }
                                        }
                                    });
                                } else {
                                    ToastUtil.showShort(CertDetailActivity.this, callResult.getMessage());
                                }

                            }
                            // This runs as soon as deleteCert has been started, so the page
                            // does not wait for that callback before finishing.
                            CertCache.getInstance().clear();
                            close();
                        }
                    });
                } else {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    ToastUtil.showShortAppContext(msg);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 is the request code used to start CertAuthActivity in updateCertAfterAuth. The
        // update only goes ahead if the no-PIN flag is set on return.
        if (resultCode == RESULT_OK && requestCode == 1010) {
            if (SignFlags.getInstance().getNoPinEnabled()) {
                updateCertAfterAuth();
            }

        }
    }

    /**
     * If the SP_CERT_AUTH preference is true, the user's mobile is not the literal 13000000000 and
     * the no-PIN flag is off, CertAuthActivity is started first. Otherwise the update runs now.
     * Returning from that activity with the flag set re-enters here and goes straight to the
     * update, so the flag is what stops it from asking again.
     */
    private void updateCertAfterAuth() {
        Boolean authBoolean = (Boolean) PreferenceUtil.getPreference(this, "SP_CERT_AUTH", false);
        // Boolean.TRUE.equals treats a null preference as false rather than failing on unboxing.
        boolean needAuth = Boolean.TRUE.equals(authBoolean);
        if (needAuth && !userInfo.mobile.equals("13000000000") && !SignFlags.getInstance().getNoPinEnabled()) {
            Intent intent = new Intent(this, CertAuthActivity.class);
            startActivityForResult(intent, 1010);
        } else {
            if (loadDialog == null) {
                loadDialog = new LoadDialog(this, R.style.myLoadDialog);
                loadDialog.show();
            }
            CertUpdateHelper.updateCertificate(this, new TextCallback() {
                @Override
                public void onTextChanged(int code, String msg) {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    if (code == 0) {
                        // Reloads so the new dates and serial replace the old ones on screen.
                        loadCertInfo();
                        ToastUtil.showShortAppContext("更新证书成功");
                    } else {
                        ToastUtil.showShortAppContext(msg);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Revocation sits behind a confirmation dialog; the negative button's listener does
            // nothing of its own.
            case R.id.cancel_cert_btn:
                new AlertDialog(this)
                        .build()
                        .setTitle("证书注销")
                        .setMessage("请谨慎操作，注销后您的证书将不能使用")
                        .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).setPositiveButton(getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestRevoke();
                    }
                }).show();
                break;
            case R.id.update_cert_layout:
                // Renewal is allowed only within 7 days of expiry. With 8 days left the toast
                // shows and the method returns; with 7 or fewer it goes on to updateCertAfterAuth.
                long days = DateUtil.daysUntil(certEndDate);
                if ((int) days > 7) {
                    ToastUtil.showShortAppContext("证书过期前7天才能进行更新!");
                    return;
                }
                updateCertAfterAuth();
                break;
        }
    }
}
