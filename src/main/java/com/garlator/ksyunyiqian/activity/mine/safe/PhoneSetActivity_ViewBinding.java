/*
 * Binds PhoneSetActivity's phone input, code input and two buttons from a view tree, and sends
 * clicks on both buttons to one onViewClicked(View) handler. unbind undoes all of it. The
 * constructor must run before unbind, and a second unbind throws because the first one nulls
 * target.
 */
package com.garlator.ksyunyiqian.activity.mine.safe;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class PhoneSetActivity_ViewBinding implements Unbinder {
  private PhoneSetActivity target;

  private View codeBtnView;

  private View okBtnView;

  /**
   * Each findRequired lookup throws if its id is missing from source, and the quoted description
   * names the field or method in the message. A layout without any of these four ids therefore
   * fails here at bind time, not later.
   */
  public PhoneSetActivity_ViewBinding(final PhoneSetActivity target, View source) {
    this.target = target;

    View view;
    target.mPhoneEt = Utils.findRequiredViewAsType(source, R.id.safe_set_phone_et, "field 'mPhoneEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.safe_set_phone_code_btn, "field 'mCodeBtn' and method 'onViewClicked'");
    target.mCodeBtn = Utils.castView(view, R.id.safe_set_phone_code_btn, "field 'mCodeBtn'", Button.class);
    codeBtnView = view;
    // The handler gets the clicked view, so onViewClicked can tell the code button from the ok
    // button by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mCodeEt = Utils.findRequiredViewAsType(source, R.id.safe_set_phone_code_et, "field 'mCodeEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.safe_set_phone_ok_btn, "method 'onViewClicked'");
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
    PhoneSetActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneEt = null;
    target.mCodeBtn = null;
    target.mCodeEt = null;

    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    okBtnView.setOnClickListener(null);
    okBtnView = null;
  }
}
