/*
 * Wires PhoneVerifyActivity's phone label, code input and two buttons to their views, and sends
 * both buttons' clicks to onViewClicked(View). unbind clears those fields and listeners. Unlike
 * the set screen, the phone here sits in a TextView, not an input.
 */
package com.garlator.ksyunyiqian.activity.mine.safe;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class PhoneVerifyActivity_ViewBinding implements Unbinder {
  private PhoneVerifyActivity target;

  private View codeBtnView;

  private View okBtnView;

  public PhoneVerifyActivity_ViewBinding(final PhoneVerifyActivity target, View source) {
    this.target = target;

    View view;
    target.mPhoneTv = Utils.findRequiredViewAsType(source, R.id.safe_verify_phone_tv, "field 'mPhoneTv'", TextView.class);
    // The code button is stored on the activity and also given a listener, so its view is fetched
    // once untyped and then cast separately. The ok button gets only a listener and has no
    // activity field.
    view = Utils.findRequiredView(source, R.id.safe_verify_phone_code_btn, "field 'mCodeBtn' and method 'onViewClicked'");
    target.mCodeBtn = Utils.castView(view, R.id.safe_verify_phone_code_btn, "field 'mCodeBtn'", Button.class);
    codeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mCodeEt = Utils.findRequiredViewAsType(source, R.id.safe_verify_phone_code_et, "field 'mCodeEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.safe_verify_phone_ok_btn, "method 'onViewClicked'");
    okBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    PhoneVerifyActivity target = this.target;
    // Nulling target first means a repeated unbind fails at this check instead of clearing views
    // that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneTv = null;
    target.mCodeBtn = null;
    target.mCodeEt = null;

    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    okBtnView.setOnClickListener(null);
    okBtnView = null;
  }
}
