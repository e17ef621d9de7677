/*
 * Connects the about screen's views to an AboutActivity. The constructor finds the version text
 * and the protocol button in the inflated view tree and stores them in the activity's fields. It
 * also sends clicks on the protocol button and on the update entry to the activity's single
 * onViewClicked handler. unbind then clears those activity fields, and it can succeed only once.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;
    private View protocolBtnView;
    private View appUpdateView;

    /**
     * Every lookup is required: a missing id, or a view of another type, throws
     * IllegalStateException at once, and the quoted text names the field or method in the message.
     */
    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        this.target = target;

        target.mVersionTv = Utils.findRequiredViewAsType(source, R.id.about_version_tv, "field 'mVersionTv'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.about_protocol_btn, "field 'mProtocolBtn' and method 'onViewClicked'");
        target.mProtocolBtn = Utils.castView(view, R.id.about_protocol_btn, "field 'mProtocolBtn'", Button.class);
        protocolBtnView = view;
        // The debouncing listener drops further clicks until the main thread re-enables it, so a
        // fast double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.about_app_update_tv, "method 'onViewClicked'");
        appUpdateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        AboutActivity target = this.target;
        // A null target means unbind has already run, so a second call fails loudly instead of
        // passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVersionTv = null;
        target.mProtocolBtn = null;
    }
}
