/*
 * Binds DeveloperActivity's single button into mDevBtn and sends its clicks to onViewClicked()
 * through a debouncing listener. unbind() nulls the field, removes the listener, and throws if it
 * is repeated.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class DeveloperActivity_ViewBinding implements Unbinder {
  private DeveloperActivity target;

  private View devBtnView;

  public DeveloperActivity_ViewBinding(final DeveloperActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent; castView then fails unless the view is a Button.
    view = Utils.findRequiredView(source, R.id.developer_btn, "field 'mDevBtn' and method 'onViewClicked'");
    target.mDevBtn = Utils.castView(view, R.id.developer_btn, "field 'mDevBtn'", Button.class);
    devBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handler takes no argument, which works here because only one view is wired to it.
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    DeveloperActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDevBtn = null;

    devBtnView.setOnClickListener(null);
    devBtnView = null;
  }
}
