/*
 * Connects the change-PIN form to a SafeChangePinActivity. The constructor stores the current, new
 * and repeated PIN inputs and attaches a debounced listener to the confirm button. unbind clears
 * the three inputs, removes that listener and drops the button reference. A second unbind call
 * throws.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class SafeChangePinActivity_ViewBinding implements Unbinder {
    private SafeChangePinActivity target;
    private View okView;

    public SafeChangePinActivity_ViewBinding(SafeChangePinActivity target, View source) {
        this.target = target;

        View view;
        target.mPinEt = Utils.findRequiredViewAsType(source, R.id.safe_pin_et, "field 'mPinEt'", EditText.class);
        target.mPinNewEt = Utils.findRequiredViewAsType(source, R.id.safe_pin_new_et, "field 'mPinNewEt'", EditText.class);
        target.mPinReNewEt = Utils.findRequiredViewAsType(source, R.id.safe_pin_re_new_et, "field 'mPinReNewEt'", EditText.class);
        // The confirm button is only a click target. okView keeps the reference so unbind can
        // detach the listener.
        view = Utils.findRequiredView(source, R.id.safe_pin_ok_btn, "method 'onViewClicked'");
        okView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Unlike the other screens, this handler takes no argument. It has only one click
                // target, so it has no view to tell apart.
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SafeChangePinActivity target = this.target;
        // This check must come before okView is used, because okView is null after a first unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPinEt = null;
        target.mPinNewEt = null;
        target.mPinReNewEt = null;

        // Removing the listener means a click after unbind cannot reach the released activity.
        okView.setOnClickListener(null);
        okView = null;
    }
}
