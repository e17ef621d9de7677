/*
 * Connects the account details screen to a MineUserActivity. The constructor stores the avatar,
 * the account, name and ID texts, and the real-name info container in the activity's fields. It
 * then attaches debounced click listeners to the avatar row and the logout button. Both send the
 * tapped view to onViewClicked. unbind nulls the five fields and throws if it has already run.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.widget.CircleImageView;

public class MineUserActivity_ViewBinding implements Unbinder {
    private MineUserActivity target;
    private View avatarLayoutView;
    private View logoutView;

    public MineUserActivity_ViewBinding(MineUserActivity target, View source) {
        this.target = target;

        View view;
        // These lookups only fill fields. Any missing id, or a view of the wrong class, stops
        // construction with IllegalStateException.
        target.mAvatarIv = Utils.findRequiredViewAsType(source, R.id.mine_user_avatar_iv, "field 'mAvatarIv'", CircleImageView.class);
        target.mAccountTv = Utils.findRequiredViewAsType(source, R.id.mine_user_account_tv, "field 'mAccountTv'", TextView.class);
        target.mNameTv = Utils.findRequiredViewAsType(source, R.id.mine_user_name_tv, "field 'mNameTv'", TextView.class);
        target.mIdTv = Utils.findRequiredViewAsType(source, R.id.mine_user_id_tv, "field 'mIdTv'", TextView.class);
        target.mRealUserInfoLl = Utils.findRequiredViewAsType(source, R.id.mine_real_user_info_ll, "field 'mRealUserInfoLl'", LinearLayout.class);
        // The avatar row is clickable, but the avatar image inside it is bound only as a field.
        view = Utils.findRequiredView(source, R.id.mine_user_avatar_ll, "method 'onViewClicked'");
        avatarLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Logout shares onViewClicked with the avatar row, so the handler must tell them apart by
        // the view passed in.
        view = Utils.findRequiredView(source, R.id.mine_logout_btn, "method 'onViewClicked'");
        logoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        MineUserActivity target = this.target;
        // Once this.target is null, any further unbind call is rejected here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAvatarIv = null;
        target.mAccountTv = null;
        target.mNameTv = null;
        target.mIdTv = null;
        target.mRealUserInfoLl = null;
    }
}
