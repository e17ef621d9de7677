/*
 * Handles a sign request that arrives with the appId, appKey, signSrc and packName extras. It
 * checks the extras and the stored session, then verifies the caller by RSA-signing its package
 * name with the app key and asking the server. Next it loads the user info and the certificate and
 * starts the sign flow through mainHandler. The sign flow checks login, certificate status and
 * expiry again, fetches an SDK auth code and asks for the PIN. MKeySdk then authenticates and
 * signs signSrc. Every outcome ends in returnResult, which starts a fixed response activity in the
 * caller's package with an errCode and, on success, the cert, serial and signature.
 */
package com.garlator.ksyunyiqian.activity.scheme;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeyMacro;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.constant.AppConstants;
import com.garlator.ksyunyiqian.activity.common.LoginBaseActivity;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.YYQSignDataBean;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.LoadDialog;

public class SchemeSignActivity extends LoginBaseActivity implements View.OnClickListener {

    private EditText signText;
    private TextView expireText;
    private LinearLayout expireLayout;
    private FrameLayout loadingLayout;

    private CertInfoBean certInfo;
    /**
     * Seconds until the certificate's end date, from DateUtil.secondsUntil. startSignFlow rejects
     * a negative value with 1003.
     */
    private long certSecondsLeft;

    /**
     * JSON holding name, idNo and mobile. It is built once the user info loads and passed to
     * MKeySdk.init as the user data.
     */
    private String userInfoJson;

    /**
     * Holds the four request extras. returnResult reads its package name, so this must be set
     * before any result is sent.
     */
    private YYQSignDataBean signData;

    /**
     * Stays null until the user info loads, and startSignFlow treats null as not logged in (1000).
     */
    private UserInfo personInfo = null;
    /**
     * Progress dialog shown by startSignFlow. Each end path dismisses it and sets it back to null,
     * so the next run, such as the retry after a wrong PIN, creates a new one.
     */
    private LoadDialog loadDialog = null;

    @Override
    protected void setupLayout(){
        setContentView(R.layout.activity_yyq_sign);
    }

    @Override
    protected void initData(){
        // Checks run in a fixed order and each failure finishes with its own code: missing extras
        // give 100, no saved server URL or appId gives 1000, and an appId that differs from the
        // session gives 200. The asynchronous app key check runs last.
        Intent intent = getIntent();

        signData = new YYQSignDataBean();
        signData.setAppId(intent.getStringExtra("appId"));
        signData.setAppKey(intent.getStringExtra("appKey"));
        signData.setSignSrc(intent.getStringExtra("signSrc"));
        signData.setPackName(intent.getStringExtra("packName"));

        //校验入参
        if(signData.getAppId() == null || signData.getAppKey() == null ||
                signData.getSignSrc() == null || signData.getPackName() == null){
            finishWithError("100");
            return;
        }

        //判断appid是否登录过
        String serverUrl = UserSession.getServerUrl();
        String appId = UserSession.getAppId();
        if(serverUrl == null || serverUrl.length() == 0 ||
                appId == null || appId.length() == 0){
            finishWithError("1000");
            return;
        }

        // Points the SDK at the saved server before the app key check and signing.
        MKeySdk.setServerUrl(UserSession.getServerUrl(), UserSession.getAppId());

        if(!signData.getAppId().equals(appId)) {
            finishWithError("200");
            return;
        }

        verifyAppKey(new AuthCallback() {
        @Override
        public void onResult(String resultCode, String resultMessage) {
            if(resultCode != "0"){
                finishWithError(resultCode);
            } else {
                // KSBASE64: is nine characters, so substring(9) shows only the payload; for
                // example KSBASE64:abc displays abc. Signing later still passes the full signSrc,
                // prefix included.
                if(signData.getSignSrc().startsWith("KSBASE64:")) {
                    // 去掉 KSBASE64: 前缀
                    signText.setText(signData.getSignSrc().substring(9));
                } else {
                    signText.setText(signData.getSignSrc());
                }

                // User info errors map -1 to 102, -2 to 103 and any other non-zero code to 1000.
                CacheUtil.loadUserInfo(new CacheUtil.UserInfoCallback() {
                    @Override
                    public void onResult(Integer errCode, String errMessage, UserInfo userInfo) {
                        if(errCode == 0){
                            personInfo = userInfo;
                            userInfoJson = "{\"name\":\""+ personInfo.name + "\",\"idNo\":\""+personInfo.idNo+"\",\"mobile\":\""+personInfo.mobile+"\"}";

                    CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
                        @Override
                        public void onCertLoaded(int code, String message, CertInfoBean certInfoBean) {
                            // Hides the loading overlay that initViews showed, whatever the load
                            // result.
                            loadingLayout.setVisibility(View.GONE);
                            if(code == 0) {
                                String notAfter = certInfoBean.getEndDate();
                                // An empty description leaves the expiry row hidden.
                                String validTime = DateUtil.describeRemaining(notAfter);

                                if (!validTime.isEmpty()) {
                                    expireText.setText(validTime);
                                    expireLayout.setVisibility(View.VISIBLE);
                                }

                                certSecondsLeft = DateUtil.secondsUntil(notAfter);
                                certInfo = certInfoBean;

                            }
                            // Sent even when the certificate failed to load. startSignFlow then
                            // finds certInfo null and finishes with 1002, so one path handles both
                            // outcomes.
                            Message msg = new Message();
                            mainHandler.sendMessage(msg);
                        }
                    });
                        } else if(errCode == -1){
                            finishWithError("102");
                        } else if(errCode == -2){
                            finishWithError("103");
                        } else {
                            finishWithError("1000");
                        }
                    }
                });
            }
        }
    });
    }

    @Override
    protected void initViews(){
        signText = findViewById(R.id.signText);
        expireText = findViewById(R.id.expireText);
        expireLayout = findViewById(R.id.expireLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        // Stays visible until the certificate load returns.
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.doSign).setOnClickListener(this);
        // The close button reports 101 to the caller instead of only finishing.
        showRightButton("关闭").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithError("101");
            }
        });
    }

    /**
     * Any message starts the sign flow, whatever it holds, and only the certificate loader sends
     * one.
     */
    Handler mainHandler = new Handler()                 {
        @Override
        public void handleMessage(android.os.Message msg) {
            startSignFlow();
        }
    };

    /**
     * Shared by the automatic start and the sign button, so it checks every precondition each
     * time. Login and user info fail with 1000, a cert status that is not active with 1000, a
     * missing certificate or end date with 1002, and no time left with 1003. Only then does it
     * request the SDK auth code.
     */
    private void startSignFlow(){
        if (!UserSession.isLoggedIn() || personInfo == null) {
            finishWithError("1000");
            return;
        }

        if (personInfo.certStatus != AppConstants.STATUS_ACTIVE) {
            finishWithError("1000");
            return;
        }

        if (certInfo == null || certInfo.getEndDate() == null) {
            finishWithError("1002");
            return;
        }

        if(certSecondsLeft < 0) {
            finishWithError("1003");
            return;
        }

        // Created only when none exists, so repeated calls keep a single dialog.
        if (loadDialog == null) {
            loadDialog = new LoadDialog(SchemeSignActivity.this, R.style.custom_dialog);
            loadDialog.show();
        }
        ApiRequests.fetchSdkAuth(new TextDataCallback() {
            @Override
            public void onTextDataChanged(int ret, String msg, Object data) {
                if(ret == 0) {
                    SDKAuthResponse.SDKAuth sdkAuth = (SDKAuthResponse.SDKAuth)data;
                    // On success the returned auth code goes to the PIN step, and the dialog stays
                    // up until signing finishes.
                    signWithCert(sdkAuth.getCode(), userInfoJson);
                } else {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                        loadDialog = null;
                    }
                    finishWithError("2002");
                }
            }
        });
    }

    /**
     * Sends an error result with an empty cert, serial and signature.
     */
    private void finishWithError(String errCode){
        returnResult(errCode, "", "", "");
    }
    private void returnResult(String errCode, String cert, String certSn, String signValue){
        Intent intent = new Intent();

        // The response targets a fixed activity name inside the package the caller passed, so the
        // caller app has to provide that activity.
        intent.setClassName(signData.getPackName(), "com.garlator.activity.YYQRespActivity");
        intent.putExtra("errCode", errCode);
        intent.putExtra("cert", cert);
        intent.putExtra("certSn", certSn);
        intent.putExtra("signValue", signValue);
        startActivity(intent);
        finishDelayed();
    }

    /**
     * Result of verifyAppKey: "0" on success, 201 when the key gave no signature, 202 when the
     * server rejected it.
     */
    public interface AuthCallback {
        public void onResult(String resultCode, String resultMessage);
    }

    /**
     * Signs appPackageName=<packName>&packageType=1 with the caller's appKey, then sends the
     * package name, the session appId and the signature to the server. For example, packName
     * com.a.b signs appPackageName=com.a.b&packageType=1.
     */
    public void verifyAppKey(AuthCallback callback) {

        String rawData = "appPackageName=" + signData.getPackName() + "&packageType=1";
        String sign = CryptoUtil.rsaSign(signData.getAppKey(), rawData);

        if(sign == null || sign.isEmpty()) {
            if(callback != null) {
                callback.onResult("201", "appkey错误");
            }
            return;
        }

        ApiRequests.getSdkAppInfo(signData.getPackName(),
            UserSession.getAppId(),
            sign, new TextCallback() {
                @Override
                    public void onTextChanged(int ret, String msg) {
                        if (ret == 0) {
                            callback.onResult("0", "应用鉴权成功");
                        } else {
                            callback.onResult("202", "应用鉴权失败");
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that ClickUtil reports as too soon after the previous one.
        if(ClickUtil.isFastClick()){
            return;
        }


        startSignFlow();
    }

    /**
     * Asks for the PIN of the loaded certificate's serial. It then initialises MKeySdk with the
     * auth code and user JSON and has it authenticate and sign signSrc with that PIN.
     */
    private void signWithCert(String sdkCode, String userJson) {

        CacheUtil.askPin(this, certInfo.getCertSn(), new CacheUtil.CertCallback(){
            @Override
            public void onResult(String errCode, String errMsg, String certPWD) {
                if(errCode.equals("0")) {
                    MKeySdk sdk = MKeySdk.init(SchemeSignActivity.this, sdkCode, userJson);
                    sdk.authenticateThenSign(signData.getSignSrc(), certPWD, new OperationCallback() {
                        @Override
                        public void onResult(CallResult result) {
                            if(loadDialog != null){
                                loadDialog.dismiss();
                                loadDialog = null;
                            }

                            if (result.getCode().equals("0")) {
                                String signResult = result.getData();
                                // On success the caller gets code 0, the certificate, its serial
                                // in upper case and the SDK's result data as the signature.
                                returnResult("0", certInfo.getCert(), certInfo.getCertSn().toUpperCase(), signResult);
                            } else {
                                finishWithError("2002");
                            }
                        }
                    });
                } else {
                    if(loadDialog != null){
                        loadDialog.dismiss();
                        loadDialog = null;
                    }

                    // A wrong PIN restarts the whole flow, which fetches a new auth code and
                    // prompts again. Cancelling only shows the message and leaves the activity
                    // open so the user can tap sign again. Error 210 maps to 2001 and anything
                    // else to 2002.
                    if (errCode.equals(MKeyMacro.ERR_PIN_VERIFY)) {
                        startSignFlow();
                        ToastUtil.showShortAppContext(errMsg);
                    } else if (errCode.equals(MKeyMacro.ERR_CANCEL)) {
                        ToastUtil.showShortAppContext(errMsg);
                    } else if (errCode.equals(String.valueOf(210))) {
                        finishWithError("2001");
                    } else {
                        finishWithError("2002");
                    }
                }
            }});
    }
}
