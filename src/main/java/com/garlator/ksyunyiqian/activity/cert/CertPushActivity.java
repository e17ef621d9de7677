/*
 * Drives one signing request pushed to the user as a JSON payload passed in the launching intent.
 * It loads the user's certificate, then gets the message to sign, either from the payload or from
 * the server, and signs it at once unless the screen was opened from the message box. In that case
 * signing waits for the button. Signing runs as a chain of callbacks: seal check, certificate
 * expiry check, an optional choice of authorizer, PIN lookup, SDK authorization, SDK signing,
 * local verification, a sign log and the upload. Type 1 uploads the user's own signature, while
 * type 2 first obtains a server-side signature for the chosen authorizer and uploads that instead.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.mine.seal.MineSealActivity;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.api.AuthSignApi;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.api.MessageApi;
import com.garlator.ksyunyiqian.api.RemoteApi;
import com.garlator.ksyunyiqian.bean.CertInfoBean;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.bean.SignLogBean;
import com.garlator.ksyunyiqian.bean.response.AuthSignQuerySelfResponse;
import com.garlator.ksyunyiqian.bean.response.AuthSignSignResponse;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.bean.response.SignQueryResponse;
import com.garlator.ksyunyiqian.bean.response.UserSealResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CacheUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;
import com.garlator.ksyunyiqian.util.DateUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.LogUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.garlator.ksyunyiqian.util.ToastUtil;
import com.garlator.ksyunyiqian.widget.AlertDialog;
import com.garlator.ksyunyiqian.widget.OptionPopup;

import java.util.List;

public class CertPushActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed from the "data" extra; its bizSn, mode, msg, url, action and appId are read by almost
     * every later step.
     */
    private QRCodeBean qrCode;
    private EditText msgEdit;
    private EditText descEdit;
    private TextView expireText;
    private LinearLayout expireLayout;
    /**
     * Set only by the CertCache callback in initData; checkCertThenSign refuses to sign while it
     * is null.
     */
    private CertInfoBean certInfo;
    /**
     * Built once in initData from the session user's name, idNo and mobile, and passed unchanged
     * to both MKeySdk.init calls.
     */
    String userJson;

    //待签名内容
    private String signMsg;
    //是否从消息框进入
    private Boolean msgBox;

    //用户信息
    private UserInfo userBean = null;

    /**
     * Handler for the sign button; ClickUtil drops rapid repeat taps so a double tap does not
     * start two signing chains.
     */
    @Override
    public void onClick(View view) {
        //防止快速点击
        if (ClickUtil.isFastClick())
            return;

        checkSealThenSign();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the local-sign flag that checkSealThenSign sets, however the activity ends.
        SignFlags.getInstance().setLocalSign(false);
    }

    @Override
    protected void initData() {
        // The session user is dereferenced directly, so this screen assumes a logged-in user.
        userBean = UserSession.getUserInfo();
        userJson = "{\"name\":\"" + userBean.name +"\",\"idNo\":\"" + userBean.idNo + "\",\"mobile\":\"" + userBean.mobile + "\"}";
        //读取参数
        try {
            Bundle extras = getIntent().getExtras();
            if(extras == null){
                ToastUtil.showShort(this, getString(R.string.system_err));
                close();
                return;
            }
            // getBoolean yields false when the extra is absent, which selects the automatic flow
            // that signs as soon as the message is loaded.
            msgBox = extras.getBoolean("msgBox");
            String dataStr = extras.getString("data");
            if (dataStr == null) {
                ToastUtil.showShort(this, getString(R.string.system_err));
                close();
                return;
            }

            // Each of the three failures above and here shows the same system error toast and
            // closes the screen.
            qrCode = JsonUtil.fromJson(dataStr, QRCodeBean.class);
            if (qrCode == null) {
                ToastUtil.showShort(this, getString(R.string.system_err));
                close();
                return;
            }

            //签名具体内容
            if(msgBox){
                // In the message-box flow the payload already carries the description; otherwise
                // it is fetched asynchronously by loadSignDesc.
                descEdit.setText(qrCode.getDesc());
            }else{
                loadSignDesc();
            }
        } catch (Exception ex) {
            // An exception here is only logged, and the certificate load below still runs.
            LogUtil.logError(ex.getLocalizedMessage());
        }

        // loadSignMsg is called only after the certificate arrives, so automatic signing never
        // starts with certInfo unset.
        CertCache.getInstance().loadCert(new CertCache.CertLoadListener() {
            @Override
            public void onCertLoaded(int code, String message, CertInfoBean cert) {
                if(code == 0){
                    certInfo = cert;
                    String expires = DateUtil.describeRemaining(certInfo.getEndDate());
                    // An empty description leaves the expiry row hidden.
                    if(!expires.isEmpty()) {
                        expireText.setText(expires);
                        expireLayout.setVisibility(View.VISIBLE);
                    }

                    loadSignMsg();
                }else{
                    ToastUtil.showShortAppContext(message);
                    close();
                }
            }
        });
    }

    /**
     * Second half of a type-2 signature, after the user's own signature has been verified. The
     * server signs signMsg for authId and returns the authorizer's cert SN, certificate and
     * signature. Those become the primary values in submitSign, and the user's own cert SN and
     * signValue go in as the sponsor values. On any error it hides loading and shows a toast, and
     * nothing is uploaded.
     */
    private void submitAuthSign(int authId, String signValue){
        AuthSignApi.signAuth(authId, signMsg, qrCode.getMsgWrapper(), new TextDataCallback(){
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if (code != 0) {
                    hideLoading();
                    ToastUtil.showShortAppContext(msg);
                    return;
                }

                AuthSignSignResponse.AuthSignSignInfo signInfo = (AuthSignSignResponse.AuthSignSignInfo) data;
                submitSign(2, signInfo.getCertSN(), signInfo.getCert(),
                        signInfo.getSignValue(), certInfo.getCertSn(), signValue);
            }
        });
    }

    //签名
    private void startSign(int signType, int authId){
        String signSrc;
        // When msgWrapper is "1" the message is prefixed before signing: signMsg "abc" becomes
        // "KSBASE64:abc". The same signSrc is later handed to verification, so the signed and
        // verified texts match.
        if(qrCode != null && qrCode.getMsgWrapper() != null && qrCode.getMsgWrapper().equals("1")){
            signSrc = "KSBASE64:" + this.signMsg;
        }else{
            signSrc = this.signMsg;
        }
        // Success here is the string "0", unlike the int code 0 used by the API callbacks.
        StringUtil.logDebug("........ sign src: " + signSrc);

        //获取缓存中的证书

        CacheUtil.getPinToSign(this, certInfo.getCertSn(), new CacheUtil.CertCallback() {
            @Override
            public void onResult(String code, String message, String pin) {
                if(!code.equals("0")){
                    hideLoading();

                    ToastUtil.showShortAppContext(message);
                    return;
                }

                //获取sdk授权信息
                ApiRequests.fetchSdkAuth(new TextDataCallback() {
                    @Override
                    public void onTextDataChanged(int code, String msg, Object data) {
                        if(code != 0){
                            hideLoading();

                            ToastUtil.showShortAppContext(msg);
                            return;
                        }

                        //使用证书签名
                        SDKAuthResponse.SDKAuth auth = (SDKAuthResponse.SDKAuth)data;

                        // The PIN from the cache authenticates the key. On success,
                        // result.getData() is the signature, and it goes to verification together
                        // with the exact signSrc that was signed.
                        MKeySdk.init(CertPushActivity.this, auth.getCode(), userJson)
                                .authenticateThenSign(signSrc, pin, new OperationCallback() {
                                    @Override
                                    public void onResult(CallResult result) {
                                        if(!result.getCode().equals("0")){
                                            hideLoading();
                                            ToastUtil.showShortAppContext(result.getMessage());
                                            return;
                                        }

                                        signWithCert(signType, signSrc, result.getData(), pin, authId);
                                    }
                                });

                    }
                });
            }
        });
    }

    //使用证书进行签名
    final void signWithCert(int signType, String signSource, String signValue, String pin, int authId){
        // Checks the fresh signature locally before anything is uploaded, initializing the SDK
        // with an empty authorization code. On failure it passes the inputs to
        // CacheUtil.handleSignError, shows the SDK message and closes without uploading. On
        // success, type 1 uploads the user's own certificate and signature, and any other type
        // goes through submitAuthSign with authId.
        MKeySdk.init(this, "", userJson).verifySignature(signSource, signValue, new OperationCallback() {
            @Override
            public void onResult(CallResult result) {
                if(!result.getCode().equals("0")){
                    CacheUtil.handleSignError(CertPushActivity.this, userJson, pin, certInfo.getCertSn(),
                            signSource, signValue);

                    hideLoading();
                    ToastUtil.showShortAppContext(result.getMessage());

                    //未完成，不删除二维码
                    close();
                    return;
                }

                if(signType == 1)
                    submitSign(1, certInfo.getCertSn(), certInfo.getCert(), signValue, "", "");
                else
                    submitAuthSign(authId, signValue);
            }
        });
    }

    //获取签名的具体内容
    private void loadSignDesc(){
        // Only a successful query changes anything. The description is also stored back into
        // qrCode because saveSignLog reads it from there.
        CertSignApi.querySignResult(qrCode.getBizSn(), new TextDataCallback(){
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                if(code == 0){
                    SignQueryResponse.SignQuery signQuery = (SignQueryResponse.SignQuery) data;
                    descEdit.setText(signQuery.getDesc());
                    qrCode.setDesc(signQuery.getDesc());
                }
            }
        });
    }

    private void loadSignMsg(){
        // This marker means the payload did not carry the message, so it is fetched by bizSn
        // instead. The spinner is shown only in the automatic flow, where signing follows without
        // user action.
        if(qrCode.getMsg().equals("KSYYQ_MSG_TOO_LONG")){
            if(!msgBox)
                showLoading();

            CertSignApi.querySignStatus(qrCode.getBizSn(), new TextDataCallback(){
                @Override
                public void onTextDataChanged(int code, String msg, Object data) {
                    // Without the message there is nothing to sign, so a failure closes the
                    // screen.
                    if(code != 0){
                        hideLoading();
                        ToastUtil.showShortAppContext(msg);
                        close();
                        return;
                    }

                    SignQueryResponse.SignQuery signQuery = (SignQueryResponse.SignQuery) data;
                    signMsg = signQuery.getMsg();
                    msgEdit.setText(signMsg);

                    //非消息框方式，进行签名
                    if(!msgBox)
                        checkSealThenSign();
                }
            });
        }else{
            // Otherwise the payload's message is used directly, with no network call.
            signMsg = qrCode.getMsg();
            msgEdit.setText(signMsg);

            //非消息框方式，进行签名
            if(!msgBox)
                checkSealThenSign();
        }
    }

    /**
     * Confirms the request by bizSn once the upload is accepted. The result is ignored, so a
     * failure here does not change the success toast or how the screen finishes.
     */
    private void reportBizStatus(String bizSn){
        MessageApi.confirmMessage(bizSn, new TextCallback(){
            @Override
            public void onTextChanged(int code, String msg) {

            }
        });
    }

    /**
     * Writes the sign log first, then uploads by mode. "redirect" posts through submitSignAction
     * with appId, action, rpNumber, url, certificate and message, and every other mode posts
     * through uploadSignRecord with the user id. Codes 100100 and 100110 mean the request is not
     * complete. In redirect mode the screen then stays open, otherwise it closes, and in both
     * cases the request is not confirmed. Every other code is handled as success.
     */
    private void submitSign(int signType, final String certSn, String cert, final String signValue,
                            String sponsorCertSn, String sponsorSignValue){

        // The log is submitted before the upload result is known, so a record exists even when the
        // upload is then rejected.
        saveSignLog(signType, certSn, signValue, sponsorCertSn, sponsorSignValue);

        //上传签名结果
        if(qrCode.getMode().equals("redirect")){
            CertSignApi.submitSignAction(qrCode.getBizSn(), qrCode.getAppId(),
                    qrCode.getAction(), qrCode.getRpNumber(),
                    qrCode.getUrl(), cert, signMsg, signValue, new TextCallback() {
                        @Override
                        public void onTextChanged(int code, String msg) {
                            hideLoading();

                            // Returning while staying open lets the user tap sign again for the
                            // same request.
                            if(code == 100100 || code == 100110){
                                ToastUtil.showShortAppContext(msg);
                                //未完成，不删除二维码
                                return;
                            }

                            //签名成功，删除服务器上的二维码
                            reportBizStatus(qrCode.getBizSn());

                            if(signType == 1)
                                ToastUtil.showShort(getApplicationContext(), getString(R.string.sign_success));
                            else
                                ToastUtil.showShort(getApplicationContext(), "授权签名成功");

                            // In the message-box flow this hands bizSn back to the caller.
                            finishWithBizSn(qrCode.getBizSn());
                        }
                    });
        }else{
            CertSignApi.uploadSignRecord(qrCode.getUrl(), qrCode.getBizSn(), qrCode.getAction(),
                    cert, signValue, userBean.userId, new TextCallback(){
                        @Override
                        public void onTextChanged(int code, String msg) {
                            hideLoading();

                            if(code == 100100 || code == 100110){
                                ToastUtil.showShortAppContext(msg);
                                //未完成，不删除二维码
                                close();
                                return;
                            }

                            //签名成功，删除服务器上的二维码
                            reportBizStatus(qrCode.getBizSn());

                            if(signType == 1)
                                ToastUtil.showShort(getApplicationContext(), getString(R.string.sign_success));
                            else
                                ToastUtil.showShort(getApplicationContext(), "授权签名成功");

                            finishWithBizSn(qrCode.getBizSn());
                        }
                    });
        }
    }

    /**
     * Action "3" marks an own-certificate signature and "8" an authorized one. For type 2, certSn
     * and signValue belong to the authorizer and the sponsor fields hold the user's own values.
     * The algorithm is recorded as SM3withSM2, and the null callback means the submit result is
     * not observed.
     */
    private void saveSignLog(int signType, String certSn, String signValue, String sponsorCertSn, String sponsorSignValue){

        //保存签名记录
        String action = "";
        if(signType == 1)
            action = "3";
        else
            action = "8";


        SignLogBean logBean = new SignLogBean();
        logBean.setBizSn(qrCode.getBizSn());
        logBean.setAppId(qrCode.getAppId());
        logBean.setAction(action);
        logBean.setMsg(signMsg);
        logBean.setDesc(qrCode.getDesc());
        logBean.setSignValue(signValue);
        logBean.setSignAlg("SM3withSM2");
        logBean.setCertSn(certSn);
        logBean.setRpNumber(qrCode.getRpNumber());
        logBean.setSponsorCertSn(sponsorCertSn);
        logBean.setSponsorSignValue(sponsorSignValue);

        CertSignApi.submitSignLog(logBean, null);
    }

    /**
     * Requires a certificate with a non-empty end date, and closes the screen otherwise. A
     * negative number of seconds until that date means it has expired: that case only shows a
     * toast and leaves the screen open. The SP_SUPPORT_AUTH_SIGN preference, false by default,
     * picks between offering authorizers and signing directly as type 1 with authId 0.
     */
    private void checkCertThenSign(){
        //检查证书有效性
        if(certInfo == null || certInfo.getEndDate() == null || certInfo.getEndDate().isEmpty()){
            ToastUtil.showShortAppContext("证书查询失败");
            close();
            return;
        }

        long expires = DateUtil.secondsUntil(certInfo.getEndDate());
        if(expires < 0){
            hideLoading();
            ToastUtil.showShortAppContext(getString(R.string.cert_expires));
            return;
        }

        Boolean supportAuth = (Boolean) PreferenceUtil.getPreference(this, "SP_SUPPORT_AUTH_SIGN", false);
        if(Boolean.TRUE.equals(supportAuth)){
            signWithAuthorizedUser();
        }else {
            startSign(1, 0);
        }
    }

    //签名前检查待签名内容，免密签名时先检查印章是否已设置
    private void checkSealThenSign(){
        // When no local certificate is available it only hides loading and returns, with no toast
        // of its own.
        boolean certAvailable = CacheUtil.checkLocalCert(this);
        if(!certAvailable){
            hideLoading();
            return;
        }

        // An empty signMsg means the message is still being fetched, for example when the button
        // is tapped before querySignStatus returns.
        if(signMsg == null || signMsg.isEmpty()){
            hideLoading();
            ToastUtil.showShortAppContext("待签名内容获取中，请稍等再试");
            return;
        }

        // The flag is set before any remote step, so it stays set even if a later check aborts,
        // until onDestroy clears it.
        SignFlags.getInstance().setLocalSign(true);
        // In no-PIN mode a non-empty seal must exist. The data is cast before the code is checked,
        // and the null test covers a failed call.
        if(SignFlags.getInstance().getNoPinSign()){
            RemoteApi.getUserSeal(new TextDataCallback(){
                @Override
                public void onTextDataChanged(int code, String message, Object data) {
                    UserSealResponse.UserSeal userSeal = (UserSealResponse.UserSeal)data;
                    if(code == 0 && userSeal != null && userSeal.getSeal() != null
                            && !userSeal.getSeal().isEmpty()){
                        checkCertThenSign();
                    }else{
                        //印章未设置
                        showSealSettingDialog();
                    }
                }
            });
        }else{
            checkCertThenSign();
        }
    }

    /**
     * Falls back to signing with the user's own certificate when the query fails, returns null
     * data or returns an empty list. Otherwise it shows a popup whose first entry is the user's
     * own certificate, followed by one entry per authorizer. With two authorizers, names holds 3
     * entries, and picking position 2 signs as type 2 with the second authorizer's authId.
     */
    private void signWithAuthorizedUser(){
        showLoading();

        AuthSignApi.querySelfAuthSigns(true, new TextDataCallback(){
            @Override
            public void onTextDataChanged(int code, String msg, Object data) {
                //查询失败，使用个人证书签名
                if(code != 0){
                    startSign(1, 0);
                    return;
                }

                AuthSignQuerySelfResponse.AuthSignAuthSelfData authSelfData
                        = (AuthSignQuerySelfResponse.AuthSignAuthSelfData)data;
                if(authSelfData == null) {
                    startSign(1, 0);
                    return;
                }

                List<AuthSignQuerySelfResponse.AuthSignAuthSelfUser> list = authSelfData.getList();
                if(list == null || list.isEmpty()){
                    startSign(1, 0);
                    return;
                }

                hideLoading();

                // One extra slot at index 0 holds the own-certificate option, which shifts each
                // authorizer by one.
                String[] names = new String[list.size() + 1];
                names[0] = "使用我的证书";
                for(int i = 0; i < list.size(); i++){
                    names[i + 1] = list.get(i).getAuthUserName() + "("
                            + StringUtil.maskEdges(list.get(i).getAuthUUID()) + ")";
                }

                OptionPopup popup = new OptionPopup(CertPushActivity.this,
                        "取消", names, true);
                popup.setListener(new OptionPopup.OptionListener(){
                    @Override
                    public void onTitleClick(String text) {

                    }

                    @Override
                    public void onItemSelected(int pos, String text) {
                        showLoading();

                        if(pos == 0){
                            startSign(1, 0);
                        }else{
                            startSign(2, list.get(pos - 1).getAuthId());
                        }
                    }
                });
            }
        });
    }

    /**
     * In the message-box flow, the launching intent carries bizSn back with result code 0 so the
     * caller can identify the handled request. Otherwise the screen simply closes.
     */
    private void finishWithBizSn(String bizSn){
        if(msgBox) {
            Intent intent = getIntent();
            intent.putExtra("bizSn", bizSn);

            setResult(0, intent);
            finish();
        }else{
            close();
        }
    }

    //显示印章设置
    private void showSealSettingDialog(){
        // Neither button resumes signing. After setting a signature the user has to tap the sign
        // button again.
        AlertDialog dialog = new AlertDialog(this).build();
        dialog.setTitle(getString(R.string.app_name))
                .setMessage("请先设置手写签名")
                .setNegativeButton("暂不设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton(getString(R.string.set_signature), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CertPushActivity.this, MineSealActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    @Override
    protected void initViews() {
        showTitleWithBack("推送签名");

        msgEdit = findViewById(R.id.msg_descrip);
        descEdit = findViewById(R.id.msg_desc);

        expireText = findViewById(R.id.expires_text);
        expireLayout = findViewById(R.id.expires_layout);

        // This button's click runs the same checkSealThenSign path that the automatic flow uses.
        findViewById(R.id.signButton).setOnClickListener(this);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_push);
    }

}
