/*
 * Binds MineSealDealActivity's seal preview, threshold slider, slider label and four controls.
 * Check changes on the three color radio buttons all go to onCheckedChanged(CompoundButton,
 * boolean), and clicks on the ok button go to onViewClick(View). Only the black button is stored
 * on the activity. Red and blue are held here only to carry listeners, so the activity must
 * identify them by the buttonView id. unbind clears the four stored fields and detaches all four
 * listeners.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class MineSealDealActivity_ViewBinding implements Unbinder {
  private MineSealDealActivity target;

  private View blackRbView;

  private View redRbView;

  private View blueRbView;

  private View sealOkBtnView;

  public MineSealDealActivity_ViewBinding(final MineSealDealActivity target, View source) {
    this.target = target;

    View view;
    target.mSealIv = Utils.findRequiredViewAsType(source, R.id.seal_iv, "field 'mSealIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.black_rb, "field 'mBlackRb' and method 'onCheckedChanged'");
    target.mBlackRb = Utils.castView(view, R.id.black_rb, "field 'mBlackRb'", RadioButton.class);
    blackRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    // The slider and its label are bound as fields only and get no listener here, so the activity
    // must watch the slider's changes itself.
    target.mThresholdSb = Utils.findRequiredViewAsType(source, R.id.threshold_sb, "field 'mThresholdSb'", SeekBar.class);
    target.mThresholdTv = Utils.findRequiredViewAsType(source, R.id.threshold_tv, "field 'mThresholdTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.red_rb, "method 'onCheckedChanged'");
    redRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.blue_rb, "method 'onCheckedChanged'");
    blueRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.seal_ok_btn, "method 'onViewClick'");
    sealOkBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MineSealDealActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSealIv = null;
    target.mBlackRb = null;
    target.mThresholdSb = null;
    target.mThresholdTv = null;

    ((CompoundButton) blackRbView).setOnCheckedChangeListener(null);
    blackRbView = null;
    ((CompoundButton) redRbView).setOnCheckedChangeListener(null);
    redRbView = null;
    ((CompoundButton) blueRbView).setOnCheckedChangeListener(null);
    blueRbView = null;
    sealOkBtnView.setOnClickListener(null);
    sealOkBtnView = null;
  }
}
