/*
 * Binds ForgotActivity's phone, code and password inputs, the code button and the eye icon. Clicks
 * from the code button, the eye icon and the confirm button go to onViewClicked(View). Field
 * binding and listener setup are interleaved in layout order, so a missing id throws
 * IllegalStateException and leaves the views after it unbound. unbind() clears the five fields and
 * the three listeners, and throws if it is repeated.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class ForgotActivity_ViewBinding implements Unbinder {
  private ForgotActivity target;

  private View codeBtnView;

  private View eyeView;

  private View sureBtnView;

  public ForgotActivity_ViewBinding(final ForgotActivity target, View source) {
    this.target = target;

    View view;
    // The phone input is looked up under R.id.register_phone_et, the same id
    // RegisterActivity_ViewBinding uses, so this layout must hold an EditText with that id.
    target.mPhoneEt = Utils.findRequiredViewAsType(source, R.id.register_phone_et, "field 'mPhoneEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.forgot_code_btn, "field 'mCodeBtn' and method 'onViewClicked'");
    target.mCodeBtn = Utils.castView(view, R.id.forgot_code_btn, "field 'mCodeBtn'", Button.class);
    codeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mCodeEt = Utils.findRequiredViewAsType(source, R.id.forgot_code_et, "field 'mCodeEt'", EditText.class);
    // castView requires an ImageView here; any other view type under this id fails at bind time.
    view = Utils.findRequiredView(source, R.id.forgot_eye_iv, "field 'mEyeIv' and method 'onViewClicked'");
    target.mEyeIv = Utils.castView(view, R.id.forgot_eye_iv, "field 'mEyeIv'", ImageView.class);
    eyeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mPasswordEt = Utils.findRequiredViewAsType(source, R.id.forgot_password_et, "field 'mPasswordEt'", EditText.class);
    // The confirm button is never assigned to the activity; only sureBtnView holds it, so that
    // unbind() can remove its listener.
    view = Utils.findRequiredView(source, R.id.forgot_sure_btn, "method 'onViewClicked'");
    sureBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    ForgotActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneEt = null;
    target.mCodeBtn = null;
    target.mCodeEt = null;
    target.mEyeIv = null;
    target.mPasswordEt = null;

    // Listeners are removed before the references are dropped, since these fields are the only
    // path back to the views once target is gone.
    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    eyeView.setOnClickListener(null);
    eyeView = null;
    sureBtnView.setOnClickListener(null);
    sureBtnView = null;
  }
}
