/*
 * Binds LoginActivity's phone and code inputs, the code button, a server tip label, a WeChat
 * container and its icon. Seven views (the code button, WeChat icon, login button, agreement row,
 * whole login layout, logo and more icon) send clicks to one onViewClicked(View) through separate
 * debouncing listeners. Each clickable view is also kept in a field here so that unbind() can
 * detach it. unbind() nulls six activity fields and seven listeners, and throws if it runs twice.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garlator.ksyunyiqian.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View codeBtnView;

  private View wechatView;

  private View loginBtnView;

  private View agreeView;

  private View loginLayoutView;

  private View logoView;

  private View moreView;

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException if login_phone_et is missing or is not an EditText.
    target.mPhoneET = Utils.findRequiredViewAsType(source, R.id.login_phone_et, "field 'mPhoneET'", EditText.class);
    // Looked up once and then cast, so mLoginCodeBtn and the view given the listener are the same
    // instance.
    view = Utils.findRequiredView(source, R.id.login_code_btn, "field 'mLoginCodeBtn' and method 'onViewClicked'");
    target.mLoginCodeBtn = Utils.castView(view, R.id.login_code_btn, "field 'mLoginCodeBtn'", Button.class);
    codeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mLoginCodeET = Utils.findRequiredViewAsType(source, R.id.login_code_et, "field 'mLoginCodeET'", EditText.class);
    // mServerTip and mWechatLL are bound as fields only; this binding sets no listener on either
    // of them.
    target.mServerTip = Utils.findRequiredViewAsType(source, R.id.login_server_tip, "field 'mServerTip'", TextView.class);
    target.mWechatLL = Utils.findRequiredViewAsType(source, R.id.login_wechat_ll, "field 'mWechatLL'", LinearLayout.class);
    // The WeChat icon must be an ImageView, and it is both stored on the activity and clickable.
    view = Utils.findRequiredView(source, R.id.login_wechat_iv, "field 'mWechatIV' and method 'onViewClicked'");
    target.mWechatIV = Utils.castView(view, R.id.login_wechat_iv, "field 'mWechatIV'", ImageView.class);
    wechatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The login button is only located, not cast or stored on the activity, so loginBtnView is the
    // one reference used to detach it.
    view = Utils.findRequiredView(source, R.id.login_login_btn, "method 'onViewClicked'");
    loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_agree_ll, "method 'onViewClicked'");
    agreeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The whole login layout region is clickable and goes to the same handler as the buttons, so
    // the handler must tell them apart using the view it is passed.
    view = Utils.findRequiredView(source, R.id.layout_login_rl, "method 'onViewClicked'");
    loginLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_app_logo_iv, "method 'onViewClicked'");
    logoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The last lookup; if any earlier id is missing, the constructor throws before this listener
    // is set.
    view = Utils.findRequiredView(source, R.id.login_more_iv, "method 'onViewClicked'");
    moreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before any field, so a repeated unbind() throws at the check above instead
    // of nulling fields twice.
    this.target = null;

    target.mPhoneET = null;
    target.mLoginCodeBtn = null;
    target.mLoginCodeET = null;
    target.mServerTip = null;
    target.mWechatLL = null;
    target.mWechatIV = null;

    // Every listener captured the final target, so each must be removed for the views to stop
    // holding the activity.
    codeBtnView.setOnClickListener(null);
    codeBtnView = null;
    wechatView.setOnClickListener(null);
    wechatView = null;
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    agreeView.setOnClickListener(null);
    agreeView = null;
    loginLayoutView.setOnClickListener(null);
    loginLayoutView = null;
    logoView.setOnClickListener(null);
    logoView = null;
    moreView.setOnClickListener(null);
    moreView = null;
  }
}
