/*
 * Binds MineSealActivity's seal image and its management button, and forwards that button's clicks
 * to onViewClicked(View). unbind detaches the listener, clears both activity fields, and throws if
 * run twice.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class MineSealActivity_ViewBinding implements Unbinder {
  private MineSealActivity target;

  private View sealMgrBtnView;

  public MineSealActivity_ViewBinding(final MineSealActivity target, View source) {
    this.target = target;

    View view;
    target.mSealIv = Utils.findRequiredViewAsType(source, R.id.seal_iv, "field 'mSealIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.seal_mgr_btn, "field 'mSealMgrBtn' and method 'onViewClicked'");
    target.mSealMgrBtn = Utils.castView(view, R.id.seal_mgr_btn, "field 'mSealMgrBtn'", Button.class);
    sealMgrBtnView = view;
    // The debouncing listener ignores a repeat click that arrives before the main thread
    // re-enables clicks. A quick double tap therefore reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    MineSealActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSealIv = null;
    target.mSealMgrBtn = null;

    sealMgrBtnView.setOnClickListener(null);
    sealMgrBtnView = null;
  }
}
