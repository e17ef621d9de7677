/*
 * Connects CertApplyActivity to its inflated layout. The constructor finds three text views and
 * the apply button by resource id, stores them in the activity's fields, and sends button clicks
 * to onViewClicked() through a debouncing listener. unbind() undoes this by clearing the fields
 * and removing the listener, and it may run only once per binding.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertApplyActivity_ViewBinding implements Unbinder {
  private CertApplyActivity target;

  /**
   * Held apart from target.mApplyBtn so that unbind() can still reach the button and remove its
   * listener after the activity's fields are nulled.
   */
  private View applyBtnView;

  public CertApplyActivity_ViewBinding(final CertApplyActivity target, View source) {
    this.target = target;

    View view;
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.cert_apply_name_tv, "field 'mNameTv'", TextView.class);
    target.mPhoneTv = Utils.findRequiredViewAsType(source, R.id.cert_apply_phone_tv, "field 'mPhoneTv'", TextView.class);
    target.mIdTv = Utils.findRequiredViewAsType(source, R.id.cert_apply_id_tv, "field 'mIdTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cert_apply_btn, "field 'mApplyBtn' and method 'onViewClicked'");
    target.mApplyBtn = Utils.castView(view, R.id.cert_apply_btn, "field 'mApplyBtn'", Button.class);
    applyBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CertApplyActivity target = this.target;
    // The first unbind() nulls target, so a second call fails here instead of touching views that
    // were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameTv = null;
    target.mPhoneTv = null;
    target.mIdTv = null;
    target.mApplyBtn = null;

    applyBtnView.setOnClickListener(null);
    applyBtnView = null;
  }
}
