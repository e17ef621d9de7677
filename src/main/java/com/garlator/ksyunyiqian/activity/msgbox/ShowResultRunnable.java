/*
 * AuthCallback runs this on the UI thread after a successful unlock; it makes the activity's
 * result layout visible.
 */
package com.garlator.ksyunyiqian.activity.msgbox;

import android.view.View;

class ShowResultRunnable implements Runnable{
    final AuthCallback callback;

    ShowResultRunnable(AuthCallback callback){
        this.callback = callback;
    }

    public void run() {
        callback.activity.resultLayout
                .setVisibility(View.VISIBLE);
    }
}
