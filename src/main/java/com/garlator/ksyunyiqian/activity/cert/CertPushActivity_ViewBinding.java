/*
 * Binds a CertPushActivity to its layout. The constructor stores two text inputs and the expiry
 * text and row in the activity's fields, and sends clicks on the push button to onViewClicked().
 * unbind clears every field and the listener, and it may be called only once.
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

public class CertPushActivity_ViewBinding implements Unbinder {
    private CertPushActivity target;

    /**
     * The push button has no activity field. This reference exists only so unbind can remove its
     * listener.
     */
    private View certPushBtnView;

    public CertPushActivity_ViewBinding(final CertPushActivity target, View source) {
        this.target = target;

        View view;
        // A lookup whose id is missing under source throws at once, so a layout lacking any of
        // these views fails during binding rather than later.
        target.mContentEt = Utils.findRequiredViewAsType(source, R.id.cert_push_content_et, "field 'mContentEt'", EditText.class);
        target.mDescEt = Utils.findRequiredViewAsType(source, R.id.cert_push_desc_et, "field 'mDescEt'", EditText.class);
        target.mExpiredTv = Utils.findRequiredViewAsType(source, R.id.cert_push_expired_tv, "field 'mExpiredTv'", TextView.class);
        target.mExpiredLl = Utils.findRequiredViewAsType(source, R.id.cert_push_expired_ll, "field 'mExpiredLl'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.cert_push_btn, "method 'onViewClicked'");
        certPushBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        CertPushActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target here turns any repeat call into the IllegalStateException above.
        this.target = null;

        target.mContentEt = null;
        target.mDescEt = null;
        target.mExpiredTv = null;
        target.mExpiredLl = null;

        // Removing the listener releases the handler's captured activity reference held by the
        // button.
        certPushBtnView.setOnClickListener(null);
        certPushBtnView = null;
    }
}
