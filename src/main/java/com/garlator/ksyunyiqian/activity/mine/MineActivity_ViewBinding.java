/*
 * Connects the profile screen's views to a MineActivity. The constructor first finds the avatar,
 * which is both a field and a click target, and then the name, phone and badge views. It then
 * attaches debounced click listeners to six more entries. All seven click targets call the same
 * onViewClicked with the tapped view, so that one handler must tell them apart. unbind clears the
 * six activity fields it set and throws if it runs again.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.widget.CircleImageView;

public class MineActivity_ViewBinding implements Unbinder {
    private MineActivity target;
    private View avatarView;
    private View deptView;
    private View authView;
    private View safeView;
    private View sealView;
    private View msgView;
    private View aboutView;

    public MineActivity_ViewBinding(MineActivity target, View source) {
        this.target = target;

        View view;
        // The avatar is looked up as a plain View and then cast separately, so one lookup serves
        // both the click listener and the typed field. A failed cast names the field in its error.
        view = Utils.findRequiredView(source, R.id.mine_avatar_iv, "field 'mAvatarIV' and method 'onViewClicked'");
        target.mAvatarIV = Utils.castView(view, R.id.mine_avatar_iv, "field 'mAvatarIV'", CircleImageView.class);
        avatarView = view;
        // Passing v lets the shared handler tell the avatar apart from the other click targets,
        // which all use this same handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // These five lookups only fill fields and attach no listener. Each one throws
        // IllegalStateException if its id is missing or its view is not the expected type.
        target.mNickTV = Utils.findRequiredViewAsType(source, R.id.mine_nick_tv, "field 'mNickTV'", TextView.class);
        target.mPhoneRzIV = Utils.findRequiredViewAsType(source, R.id.mine_phone_rz_iv, "field 'mPhoneRzIV'", ImageView.class);
        target.mAuthRzIV = Utils.findRequiredViewAsType(source, R.id.mine_auth_rz_iv, "field 'mAuthRzIV'", ImageView.class);
        target.mPhoneTV = Utils.findRequiredViewAsType(source, R.id.mine_phone_tv, "field 'mPhoneTV'", TextView.class);
        target.mDeptTv = Utils.findRequiredViewAsType(source, R.id.mine_dept_tv, "field 'mDeptTv'", TextView.class);
        // The department row is a click target only. No activity field holds it, so only the local
        // variable and deptView keep the reference.
        view = Utils.findRequiredView(source, R.id.mine_dept_rl, "method 'onViewClicked'");
        deptView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mine_auth_tv, "method 'onViewClicked'");
        authView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mine_safe_tv, "method 'onViewClicked'");
        safeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mine_seal_tv, "method 'onViewClicked'");
        sealView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mine_msg_tv, "method 'onViewClicked'");
        msgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The about entry is the last of the seven click targets, and all of them call
        // onViewClicked with the tapped view.
        view = Utils.findRequiredView(source, R.id.mine_about_tv, "method 'onViewClicked'");
        aboutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        MineActivity target = this.target;
        // Clearing this.target before the fields are nulled makes any later unbind call hit this
        // check and throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the six fields the constructor assigned are nulled here, in the same order they
        // were set.
        target.mAvatarIV = null;
        target.mNickTV = null;
        target.mPhoneRzIV = null;
        target.mAuthRzIV = null;
        target.mPhoneTV = null;
        target.mDeptTv = null;
    }
}
