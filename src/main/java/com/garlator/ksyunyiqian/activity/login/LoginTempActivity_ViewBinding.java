/*
 * Binds LoginTempActivity's phone and code inputs and sends clicks on its login button to
 * onViewClicked() through a debouncing listener. unbind() nulls both inputs, detaches the button's
 * listener, and throws if it is called twice.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class LoginTempActivity_ViewBinding implements Unbinder {
  private LoginTempActivity target;

  private View loginBtnView;

  public LoginTempActivity_ViewBinding(final LoginTempActivity target, View source) {
    this.target = target;

    View view;
    // Both inputs must exist as EditText under these ids, or the constructor throws
    // IllegalStateException before the button is wired.
    target.mPhoneET = Utils.findRequiredViewAsType(source, R.id.login_temp_phone_et, "field 'mPhoneET'", EditText.class);
    target.mCodeET = Utils.findRequiredViewAsType(source, R.id.login_temp_code_et, "field 'mCodeET'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_temp_login_btn, "method 'onViewClicked'");
    loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handler takes no view argument because this binding wires only the login button to
        // it.
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    LoginTempActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneET = null;
    target.mCodeET = null;

    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
  }
}
