/*
 * Shows a PIN keypad in a full-width dialog anchored to the bottom of the screen and passes its
 * outcome to the caller's callback, which may be null. show builds the dialog, makes the back key
 * report a cancel, and wires the embedded MKPinView so that each result it raises is forwarded.
 * Both paths wait 200 ms on the main thread, then call back and dismiss the dialog.
 */
package com.garlator.ksmkey.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garlator.ksmkey.R;

public class MKPinDialog {
    MKPinView pinView;
    private Context context;
    public MKPinDialog(Context context){
        this.context = context;
    }

    public void show(String title,final MKPinView.ResultCallback callback){
        View view = LayoutInflater.from(context).inflate(R.layout.mk_layout_pin_dialog, null);
        final Dialog dialog = new Dialog(context, R.style.MK_CommonDialogStyle);
        dialog.setContentView(view);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the first key-down reports cancel, so a press and release, or a held back
                // key, cancels once. Returning true consumes it, so the dialog closes only through
                // the delayed dismiss below.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                    // Posting to the main looper with a 200 ms delay makes the cancel report and
                    // the dismiss run after this key event returns; the callback gets
                    // RESULT_CANCEL with an empty value.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) callback.onResult(MKPinView.RESULT_CANCEL, "");
                            dialogInterface.dismiss();
                        }
                    }, 200);
                    return true;
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The field is replaced on every show call, so it refers to the pin view of the most
        // recent dialog.
        pinView = (MKPinView) view.findViewById(R.id.pin_view);
        pinView.setTitle(title);
        pinView.setOnResultCallBack(new MKPinView.ResultCallback() {
            @Override
            public void onResult(final int resultCode, final String value) {
                // Every code MKPinView raises ends the dialog: submit with its six digits, cancel,
                // or forget. The caller hears first, then the dialog is dismissed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.onResult(resultCode, value);
                        dialog.dismiss();
                    }
                }, 200);
            }
        });

        // Stretches the window to the screen width and pins it to the bottom edge.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }
}
