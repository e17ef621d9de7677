/*
 * Receives the key-unlock result that starts batch signing. Code "0" shows the result layout on
 * the UI thread and asks the server for an SDK auth code. It hands this callback and the unlock
 * result on to AuthResponseCallback. Any other code toasts the SDK message and hides the batch
 * overlay.
 */
package com.garlator.ksyunyiqian.activity.msgbox;

import android.view.View;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.OperationCallback;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.util.ToastUtil;

class AuthCallback implements OperationCallback{
    final MsgBoxActivity activity;
    final String userJson;

    AuthCallback(MsgBoxActivity activity, String userJson){
        this.activity = activity;
        this.userJson = userJson;
    }

    @Override
    public void onResult(CallResult callResult) {
        if (callResult.getCode().equals("0")) {
            activity.runOnUiThread(new ShowResultRunnable(this));
            // The unlock result's data travels on and later becomes the key data for each
            // signature.
            ApiRequests.fetchSdkAuth(new AuthResponseCallback(this, callResult));
        } else {
            ToastUtil.showShortAppContext(callResult.getMessage());
            activity.batchSignLayout.setVisibility(View.GONE);
        }
    }
}
