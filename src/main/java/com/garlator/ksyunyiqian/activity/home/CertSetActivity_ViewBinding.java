/*
 * Binds CertSetActivity's lock container and two buttons, and sends clicks from five views (the
 * lock and free buttons and three PIN rows) to one onViewClicked(View). That method receives the
 * clicked view, which is how it can tell the five apart. Each clicked view is also kept in its own
 * field here, because three of them are never stored on the activity and unbind() needs all five
 * to remove their listeners. A second unbind() throws.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertSetActivity_ViewBinding implements Unbinder {
  private CertSetActivity target;

  private View lockBtnView;

  private View freeBtnView;

  private View pinVerifyView;

  private View pinChangeView;

  private View pinUnlockView;

  public CertSetActivity_ViewBinding(final CertSetActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException if the id is missing or the view is not a LinearLayout.
    target.mLockLL = Utils.findRequiredViewAsType(source, R.id.cert_set_sign_lock_ll, "field 'mLockLL'", LinearLayout.class);
    // The view is fetched once and then cast, so the same instance is stored as mLockBtn and given
    // the listener.
    view = Utils.findRequiredView(source, R.id.cert_set_sign_lock_btn, "field 'mLockBtn' and method 'onViewClicked'");
    target.mLockBtn = Utils.castView(view, R.id.cert_set_sign_lock_btn, "field 'mLockBtn'", Button.class);
    lockBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passing v gives the shared handler the view that was clicked; all five listeners in this
        // constructor call this same method.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cert_set_sign_free_btn, "field 'mFreeBtn' and method 'onViewClicked'");
    target.mFreeBtn = Utils.castView(view, R.id.cert_set_sign_free_btn, "field 'mFreeBtn'", Button.class);
    freeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The PIN rows are only located, not cast, so any View subclass is accepted under these three
    // ids.
    view = Utils.findRequiredView(source, R.id.cert_set_pin_verify, "method 'onViewClicked'");
    pinVerifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cert_set_pin_change, "method 'onViewClicked'");
    pinChangeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cert_set_pin_unlock, "method 'onViewClicked'");
    pinUnlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    CertSetActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLockLL = null;
    target.mLockBtn = null;
    target.mFreeBtn = null;

    // Removing each listener drops the reference that the anonymous listener holds, through the
    // captured final parameter, from the view back to the activity.
    lockBtnView.setOnClickListener(null);
    lockBtnView = null;
    freeBtnView.setOnClickListener(null);
    freeBtnView = null;
    pinVerifyView.setOnClickListener(null);
    pinVerifyView = null;
    pinChangeView.setOnClickListener(null);
    pinChangeView = null;
    pinUnlockView.setOnClickListener(null);
    pinUnlockView = null;
  }
}
