/*
 * Connects the real-name verification form to a MineAuthActivity. The constructor stores three
 * text inputs in the activity's fields. The ID-type input is also a click target, and so is the
 * submit button. Both clicks go to onViewClicked with the tapped view. unbind clears the fields,
 * detaches both listeners and drops the stored views. A second unbind call throws.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class MineAuthActivity_ViewBinding implements Unbinder {
    private MineAuthActivity target;
    private View idTypeView;
    private View submitView;

    public MineAuthActivity_ViewBinding(MineAuthActivity target, View source) {
        this.target = target;

        target.mNameEt = Utils.findRequiredViewAsType(source, R.id.mine_auth_name_et, "field 'mNameEt'", EditText.class);
        View view;
        // The ID-type input is found once and used twice: it is cast into mIdTypeET, and it gets a
        // click listener. The view is kept in idTypeView so unbind can detach that listener later.
        view = Utils.findRequiredView(source, R.id.mine_auth_id_type_et, "field 'mIdTypeET' and method 'onViewClicked'");
        target.mIdTypeET = Utils.castView(view, R.id.mine_auth_id_type_et, "field 'mIdTypeET'", EditText.class);
        idTypeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mIdEt = Utils.findRequiredViewAsType(source, R.id.mine_auth_id_et, "field 'mIdEt'", EditText.class);
        // The submit button has no activity field; submitView is the only reference unbind can use
        // to remove its listener.
        view = Utils.findRequiredView(source, R.id.mine_auth_submit_btn, "method 'onViewClicked'");
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        MineAuthActivity target = this.target;
        // This check must run before idTypeView and submitView are touched, because a second call
        // would otherwise dereference them after they were nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mNameEt = null;
        target.mIdTypeET = null;
        target.mIdEt = null;

        // After the listeners are removed, a late click on these views can no longer reach the
        // released activity.
        idTypeView.setOnClickListener(null);
        idTypeView = null;
        submitView.setOnClickListener(null);
        submitView = null;
    }
}
