/*
 * Receives the server's SDK auth response during batch signing. On res 0 the data is cast to
 * SDKAuthResponse.SDKAuth. Its code, the user JSON kept by the AuthCallback and the unlock
 * result's data are then passed to MsgBoxActivity.startSign. Otherwise the server message is
 * toasted and the batch overlay is hidden.
 */
package com.garlator.ksyunyiqian.activity.msgbox;

import android.view.View;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.util.ToastUtil;

class AuthResponseCallback implements TextDataCallback{
    final AuthCallback callback;
    final CallResult result;

    AuthResponseCallback(AuthCallback callback, CallResult result){
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onTextDataChanged(int res, String msg, Object data) {
        if (res == 0) {
            SDKAuthResponse.SDKAuth sdkAuth = (SDKAuthResponse.SDKAuth) data;
            callback.activity.startSign(callback.userJson, sdkAuth.getCode(), result.getData());
        } else {
            ToastUtil.showShortAppContext(msg);
            callback.activity.batchSignLayout.setVisibility(View.GONE);
        }
    }
}
