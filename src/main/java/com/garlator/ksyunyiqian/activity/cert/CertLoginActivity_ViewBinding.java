/*
 * Binds a CertLoginActivity to its layout. The constructor fills two expiry-related view fields
 * and sends clicks on the login button to the no-argument onViewClicked(). unbind undoes this.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertLoginActivity_ViewBinding implements Unbinder {
    private CertLoginActivity target;

    /**
     * The login button is held here rather than on the activity, so unbind can still reach it.
     */
    private View certLoginBtnView;

    public CertLoginActivity_ViewBinding(final CertLoginActivity target, View source) {
        this.target = target;

        View view;
        target.mExpiredTv = Utils.findRequiredViewAsType(source, R.id.cert_login_expired_tv, "field 'mExpiredTv'", TextView.class);
        target.mExpiredLl = Utils.findRequiredViewAsType(source, R.id.cert_login_expired_ll, "field 'mExpiredLl'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.cert_login_btn, "method 'onViewClicked'");
        certLoginBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // There is one bound button, so the handler needs no view to tell clicks apart.
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        CertLoginActivity target = this.target;
        // A second unbind throws, because target was set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mExpiredTv = null;
        target.mExpiredLl = null;

        // Detaching the listener lets the button stop holding the activity that the anonymous
        // handler captured.
        certLoginBtnView.setOnClickListener(null);
        certLoginBtnView = null;
    }
}
