/*
 * Binds a CertFindPwdActivity to its layout. The constructor looks up three text inputs and one
 * button by id, stores them in the activity's fields, and routes clicks on two buttons to
 * onViewClicked(View). unbind reverses all of this and may run once only.
 */
package com.garlator.ksyunyiqian.activity.cert;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertFindPwdActivity_ViewBinding implements Unbinder {
    private CertFindPwdActivity target;

    private View certFindCodeBtnView;

    /**
     * Kept only for unbind: the find-password button has no field on the activity, so this is the
     * only reference to it.
     */
    private View certFindPwdBtnView;

    public CertFindPwdActivity_ViewBinding(final CertFindPwdActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the id is not found under source. The quoted text names the field
        // in that error message.
        target.mCertFindNameEt = Utils.findRequiredViewAsType(source, R.id.cert_find_name_et, "field 'mCertFindNameEt'", EditText.class);
        target.mCertFindStatusEt = Utils.findRequiredViewAsType(source, R.id.cert_find_status_et, "field 'mCertFindStatusEt'", EditText.class);
        view = Utils.findRequiredView(source, R.id.cert_find_code_btn, "field 'mCertFindCodeBtn' and method 'onViewClicked'");
        target.mCertFindCodeBtn = Utils.castView(view, R.id.cert_find_code_btn, "field 'mCertFindCodeBtn'", Button.class);
        certFindCodeBtnView = view;
        // Once a debounced click fires, further debounced clicks are dropped until a re-enable
        // posted to the main thread runs, so a double tap reaches the activity only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The clicked view is passed on because both buttons share this one handler, and
                // the activity must tell them apart by id.
                target.onViewClicked(v);
            }
        });
        target.mCertFindCodeEt = Utils.findRequiredViewAsType(source, R.id.cert_find_code_et, "field 'mCertFindCodeEt'", EditText.class);
        view = Utils.findRequiredView(source, R.id.cert_find_pwd_btn, "method 'onViewClicked'");
        certFindPwdBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        CertFindPwdActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before anything else makes any second call fail at the null check above.
        this.target = null;

        target.mCertFindNameEt = null;
        target.mCertFindStatusEt = null;
        target.mCertFindCodeBtn = null;
        target.mCertFindCodeEt = null;

        // Removing the listeners drops their captured reference to the activity, so the views stop
        // keeping it reachable.
        certFindCodeBtnView.setOnClickListener(null);
        certFindCodeBtnView = null;
        certFindPwdBtnView.setOnClickListener(null);
        certFindPwdBtnView = null;
    }
}
