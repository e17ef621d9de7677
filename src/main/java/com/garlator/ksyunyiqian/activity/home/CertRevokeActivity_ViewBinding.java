/*
 * Attaches a debounced click listener to the revoke button that calls
 * CertRevokeActivity.onViewClicked(), and detaches it in unbind(). No views are written into the
 * activity.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class CertRevokeActivity_ViewBinding implements Unbinder {
  private CertRevokeActivity target;

  private View revokeBtnView;

  public CertRevokeActivity_ViewBinding(final CertRevokeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.cert_revoke_btn, "method 'onViewClicked'");
    revokeBtnView = view;
    // The anonymous listener captures the final target, so the button keeps the activity reachable
    // until unbind() removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CertRevokeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    revokeBtnView.setOnClickListener(null);
    revokeBtnView = null;
  }
}
