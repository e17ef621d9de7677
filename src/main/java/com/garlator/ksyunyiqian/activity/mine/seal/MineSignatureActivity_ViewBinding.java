/*
 * Binds MineSignatureActivity's SignaturePad, a color RadioGroup with black, red and blue buttons,
 * and clear and save buttons. Clear and save share onViewClicked(View), and all three color
 * buttons share onCheckedChanged(CompoundButton, boolean), so the activity tells sources apart by
 * view id. Every view bound here is also stored on the activity. unbind nulls all seven fields,
 * detaches all five listeners, and throws if called a second time.
 */
package com.garlator.ksyunyiqian.activity.mine.seal;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.widget.signature.views.SignaturePad;

public class MineSignatureActivity_ViewBinding implements Unbinder {
  private MineSignatureActivity target;

  private View clearBtnView;

  private View saveBtnView;

  private View blackRbView;

  private View redRbView;

  private View blueRbView;

  public MineSignatureActivity_ViewBinding(final MineSignatureActivity target, View source) {
    this.target = target;

    View view;
    // The lookup casts to SignaturePad, so a layout that declares a different view class at this
    // id fails with an exception naming mSignaturePad.
    target.mSignaturePad = Utils.findRequiredViewAsType(source, R.id.signature_pad, "field 'mSignaturePad'", SignaturePad.class);
    view = Utils.findRequiredView(source, R.id.clear_btn, "field 'mClearBtn' and method 'onViewClicked'");
    target.mClearBtn = Utils.castView(view, R.id.clear_btn, "field 'mClearBtn'", Button.class);
    clearBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.save_btn, "field 'mSaveBtn' and method 'onViewClicked'");
    target.mSaveBtn = Utils.castView(view, R.id.save_btn, "field 'mSaveBtn'", Button.class);
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The group is bound as a field only, with no listener. Color changes are seen through each
    // button's own listener below, not through the group.
    target.mColorRg = Utils.findRequiredViewAsType(source, R.id.color_rg, "field 'mColorRg'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.black_rb, "field 'mBlackRb' and method 'onCheckedChanged'");
    target.mBlackRb = Utils.castView(view, R.id.black_rb, "field 'mBlackRb'", RadioButton.class);
    blackRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.red_rb, "field 'mRedRb' and method 'onCheckedChanged'");
    target.mRedRb = Utils.castView(view, R.id.red_rb, "field 'mRedRb'", RadioButton.class);
    redRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.blue_rb, "field 'mBlueRb' and method 'onCheckedChanged'");
    target.mBlueRb = Utils.castView(view, R.id.blue_rb, "field 'mBlueRb'", RadioButton.class);
    blueRbView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
  }

  @Override
  public void unbind() {
    // The activity is read into a local before the field is nulled, so the rest of unbind can
    // clear its fields while any later call sees null and throws.
    MineSignatureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSignaturePad = null;
    target.mClearBtn = null;
    target.mSaveBtn = null;
    target.mColorRg = null;
    target.mBlackRb = null;
    target.mRedRb = null;
    target.mBlueRb = null;

    clearBtnView.setOnClickListener(null);
    clearBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
    ((CompoundButton) blackRbView).setOnCheckedChangeListener(null);
    blackRbView = null;
    ((CompoundButton) redRbView).setOnCheckedChangeListener(null);
    redRbView = null;
    ((CompoundButton) blueRbView).setOnCheckedChangeListener(null);
    blueRbView = null;
  }
}
