/*
 * Binds CertForgotActivity's code input and sends clicks on the forgot button to onViewClicked()
 * through a debouncing listener. The button is kept only in this class, not on the activity, so
 * that unbind() can detach its listener.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertForgotActivity_ViewBinding implements Unbinder {
  private CertForgotActivity target;

  private View forgotBtnView;

  public CertForgotActivity_ViewBinding(final CertForgotActivity target, View source) {
    this.target = target;

    View view;
    target.mCodeET = Utils.findRequiredViewAsType(source, R.id.cert_forgot_et, "field 'mCodeET'", EditText.class);
    // The button is only located, never cast or assigned to the activity, so any View type is
    // accepted under this id.
    view = Utils.findRequiredView(source, R.id.cert_forgot_btn, "method 'onViewClicked'");
    forgotBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CertForgotActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCodeET = null;

    forgotBtnView.setOnClickListener(null);
    forgotBtnView = null;
  }
}
