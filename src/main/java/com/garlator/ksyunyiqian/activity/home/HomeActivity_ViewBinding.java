/*
 * Wires eight clickable regions of HomeActivity's layout (scan, mine, and six certificate entries)
 * to one onViewClicked(View) handler, each through its own debouncing listener. No views are
 * written into the activity; each is kept in a private field here only so that unbind() can later
 * remove its listener. unbind() clears target first, so calling it a second time throws.
 */
package com.garlator.ksyunyiqian.activity.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Each of these eight fields holds one view whose listener unbind() must clear. Adding a
   * clickable id means adding a field, a lookup block and a clearing pair.
   */
  private View scanView;

  private View mineView;

  private View certApplyView;

  private View certDetailView;

  private View certRevokeView;

  private View certUpdateView;

  private View certLogView;

  private View certSetView;

  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // Lookups run in order. If an id is missing, findRequiredView throws; the views after it get
    // no listener, while the earlier ones keep theirs.
    view = Utils.findRequiredView(source, R.id.home_scan_rl, "method 'onViewClicked'");
    scanView = view;
    // DebouncingOnClickListener uses a flag shared by every instance, so a tap delivered before
    // its posted re-enable runs is ignored, even on a different region. A quick double tap
    // therefore calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handler receives the clicked view, so one method serves all eight regions.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_mine_btn, "method 'onViewClicked'");
    mineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_apply_rl, "method 'onViewClicked'");
    certApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_detail_rl, "method 'onViewClicked'");
    certDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_revoke_rl, "method 'onViewClicked'");
    certRevokeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_update_rl, "method 'onViewClicked'");
    certUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_log_rl, "method 'onViewClicked'");
    certLogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_cert_set_rl, "method 'onViewClicked'");
    certSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // In each pair the listener is removed before the field is nulled. Swapping the order would
    // lose the reference and leave the listener, and through it the activity, attached to the
    // view.
    scanView.setOnClickListener(null);
    scanView = null;
    mineView.setOnClickListener(null);
    mineView = null;
    certApplyView.setOnClickListener(null);
    certApplyView = null;
    certDetailView.setOnClickListener(null);
    certDetailView = null;
    certRevokeView.setOnClickListener(null);
    certRevokeView = null;
    certUpdateView.setOnClickListener(null);
    certUpdateView = null;
    certLogView.setOnClickListener(null);
    certLogView = null;
    certSetView.setOnClickListener(null);
    certSetView = null;
  }
}
