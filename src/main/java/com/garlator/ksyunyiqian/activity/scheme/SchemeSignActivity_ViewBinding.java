/*
 * Binds SchemeSignActivity's content input, expiry label and expiry row, and sends taps on the
 * sign button to onViewClicked(). unbind clears those three fields and the button's listener.
 */
package com.garlator.ksyunyiqian.activity.scheme;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class SchemeSignActivity_ViewBinding implements Unbinder {
  private SchemeSignActivity target;

  private View signBtnView;

  public SchemeSignActivity_ViewBinding(final SchemeSignActivity target, View source) {
    this.target = target;

    View view;
    target.mContentEt = Utils.findRequiredViewAsType(source, R.id.scheme_sign_content_et, "field 'mContentEt'", EditText.class);
    target.mExpiredTV = Utils.findRequiredViewAsType(source, R.id.scheme_sign_expired_tv, "field 'mExpiredTV'", TextView.class);
    target.mExpiredLL = Utils.findRequiredViewAsType(source, R.id.scheme_sign_expired_ll, "field 'mExpiredLL'", LinearLayout.class);
    // The sign button is looked up only for its listener and is stored in no activity field. The
    // handler takes no argument, so the clicked view is dropped instead of passed on.
    view = Utils.findRequiredView(source, R.id.scheme_sign_btn, "method 'onViewClicked'");
    signBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SchemeSignActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields releases the activity's view references, so the activity must not read
    // them after unbind.
    target.mContentEt = null;
    target.mExpiredTV = null;
    target.mExpiredLL = null;

    signBtnView.setOnClickListener(null);
    signBtnView = null;
  }
}
