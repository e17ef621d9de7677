package com.garlator.ksyunyiqian.activity.msgbox;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.bean.QRCodeBean;

/**
 * Receives the SDK sign result for one message. Code "0" passes its data to signWithCert; any
 * other code counts as one failure so the batch total can still complete.
 */
class SignResultCallback implements OperationCallback{
    final SignAllCallback callback;
    final QRCodeBean bean;
    final String msg;

    SignResultCallback(SignAllCallback callback, QRCodeBean bean, String msg){
        this.callback = callback;
        this.bean = bean;
        this.msg = msg;
    }
    
    @Override
    public void onResult(CallResult result) {
        if (result.getCode().equals("0")) {
            callback.activity.signWithCert(bean, callback.userJson, msg, result.getData());
        } else {
            callback.activity.updateSignProgress(false);
        }
    }
}
