/*
 * Attaches a debounced click listener to the update button that calls
 * CertUpdateActivity.onViewClicked(), and removes it in unbind(). No views are written into the
 * activity.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertUpdateActivity_ViewBinding implements Unbinder {
  private CertUpdateActivity target;

  private View updateBtnView;

  public CertUpdateActivity_ViewBinding(final CertUpdateActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException if the layout has no view under this id, so
    // the activity cannot come up without its update button.
    view = Utils.findRequiredView(source, R.id.cert_update_btn, "method 'onViewClicked'");
    updateBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CertUpdateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    updateBtnView.setOnClickListener(null);
    updateBtnView = null;
  }
}
