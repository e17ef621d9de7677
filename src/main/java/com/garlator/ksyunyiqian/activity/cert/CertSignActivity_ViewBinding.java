/*
 * Binds a CertSignActivity to its layout. The constructor stores the content input and the expiry
 * text and row in the activity's fields, and routes clicks on the sign button to onViewClicked().
 * unbind must follow at most once and clears everything.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertSignActivity_ViewBinding implements Unbinder {
    private CertSignActivity target;

    /**
     * Held only so unbind can detach the sign button's listener, because the activity keeps no
     * field for it.
     */
    private View certSignBtnView;

    public CertSignActivity_ViewBinding(final CertSignActivity target, View source) {
        this.target = target;

        View view;
        target.mContentEt = Utils.findRequiredViewAsType(source, R.id.cert_sign_content_et, "field 'mContentEt'", EditText.class);
        target.mExpiredTv = Utils.findRequiredViewAsType(source, R.id.cert_sign_expired_tv, "field 'mExpiredTv'", TextView.class);
        target.mExpiredLl = Utils.findRequiredViewAsType(source, R.id.cert_sign_expired_ll, "field 'mExpiredLl'", LinearLayout.class);
        // The lookup throws if the sign button's id is absent. The text names onViewClicked as the
        // binding that needed it.
        view = Utils.findRequiredView(source, R.id.cert_sign_btn, "method 'onViewClicked'");
        certSignBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The handler takes no view, because this button is the only one bound.
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        CertSignActivity target = this.target;
        // The null check turns a repeated unbind into an IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContentEt = null;
        target.mExpiredTv = null;
        target.mExpiredLl = null;

        // Clearing the listener breaks the button's path back to the activity through the
        // anonymous handler.
        certSignBtnView.setOnClickListener(null);
        certSignBtnView = null;
    }
}
