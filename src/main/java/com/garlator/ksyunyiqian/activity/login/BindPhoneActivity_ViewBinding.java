/*
 * Binds BindPhoneActivity's phone and code inputs and its code button, and sends clicks from the
 * code button, the surrounding layout and the submit button to onClick(View). The three clickable
 * views are also kept here, because unbind() must remove each listener. unbind() nulls the three
 * activity fields, detaches the three listeners, and throws if it is called again.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class BindPhoneActivity_ViewBinding implements Unbinder {
  private BindPhoneActivity target;

  private View codeBtnView;

  private View phoneLayoutView;

  private View submitBtnView;

  public BindPhoneActivity_ViewBinding(final BindPhoneActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException if bind_phone_account_et is missing or is not an EditText.
    target.mPhoneET = Utils.findRequiredViewAsType(source, R.id.bind_phone_account_et, "field 'mPhoneET'", EditText.class);
    target.mCodeET = Utils.findRequiredViewAsType(source, R.id.bind_phone_code_et, "field 'mCodeET'", EditText.class);
    // Fetched once so that the same view instance is both cast into mCodeBtn and given the
    // listener below.
    view = Utils.findRequiredView(source, R.id.bind_phone_code_btn, "field 'mCodeBtn' and method 'onClick'");
    target.mCodeBtn = Utils.castView(view, R.id.bind_phone_code_btn, "field 'mCodeBtn'", Button.class);
    codeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The layout container is clickable as well and shares onClick with both buttons; the handler
    // gets the view, so it can tell which one was clicked.
    view = Utils.findRequiredView(source, R.id.bind_phone_rl, "method 'onClick'");
    phoneLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bind_phone_submit_btn, "method 'onClick'");
    submitBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    BindPhoneActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneET = null;
    target.mCodeET = null;
    target.mCodeBtn = null;

    // Each listener captures the final target, so it has to be removed for the views to stop
    // referencing the activity.
    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    phoneLayoutView.setOnClickListener(null);
    phoneLayoutView = null;
    submitBtnView.setOnClickListener(null);
    submitBtnView = null;
  }
}
