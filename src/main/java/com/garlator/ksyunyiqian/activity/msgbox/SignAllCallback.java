package com.garlator.ksyunyiqian.activity.msgbox;

import android.view.View;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.bean.QRCodeBean;
import com.garlator.ksyunyiqian.util.ToastUtil;

/**
 * Receives the authenticateUser result. Its fields hold the auth code, user JSON and key data
 * passed in by startSign. On "0" it starts one SDK sign per selected message, and each one
 * reports back through updateSignProgress.
 */
class SignAllCallback implements OperationCallback {
    final MsgBoxActivity activity;
    final String authCode;
    final String userJson;
    final String keyData;

    SignAllCallback(MsgBoxActivity activity, String authCode, String userJson, String keyData){
        this.activity = activity;
        this.authCode = authCode;
        this.userJson = userJson;
        this.keyData = keyData;
    }

    @Override
    public void onResult(CallResult result) {
        if (result.getCode().equals("0")) {
            // Reads the live selection flags, so the selection should not change while the batch
            // runs.
            for (QRCodeBean bean : activity.messages) {
                if (bean.isSel()) {
                    String msg;
                    // A wrapper of "1" adds the "KSBASE64:" prefix. Null or any other value passes
                    // the message unchanged.
                    if (bean.getMsgWrapper() != null
                            && bean.getMsgWrapper().equals("1")){
                        msg = "KSBASE64:" + bean.getMsg();
                    } else{
                        msg = bean.getMsg();
                    }
                    MKeySdk mKeySdk = MKeySdk.init(activity, authCode, userJson);
                    mKeySdk.sign(msg, keyData, new SignResultCallback(this, bean, msg));
                }
            }
        } else {
            ToastUtil.showShort(activity, result.getMessage());
            activity.batchSignLayout.setVisibility(View.GONE);
        }

    }
}
