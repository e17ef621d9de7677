/*
 * Binds RegisterActivity's phone, code and password inputs, the code button and the eye icon, and
 * sends clicks from four views (code button, eye icon, server button, register button) to one
 * onViewClicked(View). Lookups follow layout order and throw IllegalStateException on a missing or
 * mistyped view, which leaves the later views unbound. Each clickable view is kept in its own
 * field so that unbind() can detach it. unbind() nulls five activity fields and four listeners,
 * and refuses a second call.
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

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  private View codeBtnView;

  private View eyeView;

  private View serverBtnView;

  private View registerBtnView;

  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    // Requires an EditText under register_phone_et; a missing id or a different class throws at
    // bind time.
    target.mPhoneEt = Utils.findRequiredViewAsType(source, R.id.register_phone_et, "field 'mPhoneEt'", EditText.class);
    // Fetched once and then cast, so the Button stored in mCodeBtn is the same view that gets the
    // listener.
    view = Utils.findRequiredView(source, R.id.register_code_btn, "field 'mCodeBtn' and method 'onViewClicked'");
    target.mCodeBtn = Utils.castView(view, R.id.register_code_btn, "field 'mCodeBtn'", Button.class);
    codeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mCodeEt = Utils.findRequiredViewAsType(source, R.id.register_code_et, "field 'mCodeEt'", EditText.class);
    // The eye icon must be an ImageView; it is stored on the activity and also routed to the
    // shared handler.
    view = Utils.findRequiredView(source, R.id.register_eye_iv, "field 'mEyeIv' and method 'onViewClicked'");
    target.mEyeIv = Utils.castView(view, R.id.register_eye_iv, "field 'mEyeIv'", ImageView.class);
    eyeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mPasswordEt = Utils.findRequiredViewAsType(source, R.id.register_password_et, "field 'mPasswordEt'", EditText.class);
    // The server button is only located, not stored on the activity, so serverBtnView is the only
    // reference unbind() has to it.
    view = Utils.findRequiredView(source, R.id.register_server_btn, "method 'onViewClicked'");
    serverBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Like the server button, the register button reaches the handler only as the v argument and
    // is never assigned to an activity field.
    view = Utils.findRequiredView(source, R.id.register_register_btn, "method 'onViewClicked'");
    registerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    RegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before any field is touched, so a repeated unbind() throws at the check
    // above.
    this.target = null;

    target.mPhoneEt = null;
    target.mCodeBtn = null;
    target.mCodeEt = null;
    target.mEyeIv = null;
    target.mPasswordEt = null;

    // Removing each listener breaks the reference that the anonymous listener holds from the view
    // back to the activity through the captured final target.
    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    eyeView.setOnClickListener(null);
    eyeView = null;
    serverBtnView.setOnClickListener(null);
    serverBtnView = null;
    registerBtnView.setOnClickListener(null);
    registerBtnView = null;
  }
}
