/*
 * Connects the settings screen's push button to a SettingActivity. The constructor stores the
 * button in mPushBtn and sends its debounced clicks to a no-argument onViewClicked. unbind clears
 * the field, removes the listener and throws if it is called twice.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class SettingActivity_ViewBinding implements Unbinder {
    private SettingActivity target;
    private View pushView;

    public SettingActivity_ViewBinding(SettingActivity target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the typed mPushBtn field and the click listener, so both refer to
        // the same view.
        view = Utils.findRequiredView(source, R.id.setting_push_btn, "field 'mPushBtn' and method 'onViewClicked'");
        target.mPushBtn = Utils.castView(view, R.id.setting_push_btn, "field 'mPushBtn'", Button.class);
        pushView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingActivity target = this.target;
        // A null target means the bindings are already gone, and pushView would then be null too.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPushBtn = null;

        // The listener is removed before the reference is dropped, because afterwards nothing
        // could reach the view to remove it.
        pushView.setOnClickListener(null);
        pushView = null;
    }
}
