/*
 * Connects the security settings screen to a MineSafeActivity. The constructor binds three buttons
 * that are both fields and click targets, plus two rows that are fields only. It also adds
 * click-only listeners for the PIN and phone-change entries. All five clickable views call
 * onViewClicked with the tapped view, and the debouncing listener lets only one click through
 * before it is re-enabled. unbind nulls the five activity fields and can run only once.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class MineSafeActivity_ViewBinding implements Unbinder {
    private MineSafeActivity target;
    private View lockView;
    private View fingerView;
    private View wxChangeView;
    private View pinChangeView;
    private View phoneChangeView;

    public MineSafeActivity_ViewBinding(MineSafeActivity target, View source) {
        this.target = target;

        View view;
        // The lock button is looked up once as a View and then cast to Button for mLockBtn. The
        // same view object gets the click listener, so the field and the click target stay
        // identical.
        view = Utils.findRequiredView(source, R.id.lock_btn, "field 'mLockBtn' and method 'onViewClicked'");
        target.mLockBtn = Utils.castView(view, R.id.lock_btn, "field 'mLockBtn'", Button.class);
        lockView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The fingerprint button follows the same pattern: one lookup serves both the typed field
        // and the listener.
        view = Utils.findRequiredView(source, R.id.finger_btn, "field 'mFingerBtn' and method 'onViewClicked'");
        target.mFingerBtn = Utils.castView(view, R.id.finger_btn, "field 'mFingerBtn'", Button.class);
        fingerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // These two rows are stored without listeners. Their ids must exist in the layout, or
        // construction throws IllegalStateException.
        target.mSafeLockRl = Utils.findRequiredViewAsType(source, R.id.mine_safe_lock_rl, "field 'mSafeLockRl'", RelativeLayout.class);
        target.mSafeFingerRl = Utils.findRequiredViewAsType(source, R.id.mine_safe_finger_rl, "field 'mSafeFingerRl'", RelativeLayout.class);
        // The id safe_wx_change_btn fills the field named mWxBindBtn, so search for the id, not
        // the field name, when editing the layout.
        view = Utils.findRequiredView(source, R.id.safe_wx_change_btn, "field 'mWxBindBtn' and method 'onViewClicked'");
        target.mWxBindBtn = Utils.castView(view, R.id.safe_wx_change_btn, "field 'mWxBindBtn'", Button.class);
        wxChangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The PIN-change and phone-change entries are click targets only, and no activity field
        // refers to them.
        view = Utils.findRequiredView(source, R.id.safe_pin_change_tv, "method 'onViewClicked'");
        pinChangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.safe_phone_change_btn, "method 'onViewClicked'");
        phoneChangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        MineSafeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is nulled before the fields are cleared, so a repeated unbind fails the check
        // above instead of clearing again.
        this.target = null;

        target.mLockBtn = null;
        target.mFingerBtn = null;
        target.mSafeLockRl = null;
        target.mSafeFingerRl = null;
        target.mWxBindBtn = null;
    }
}
