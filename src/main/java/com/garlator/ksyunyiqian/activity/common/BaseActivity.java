package com.garlator.ksyunyiqian.activity.common;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.widget.LoadDialog;

/**
 * The base of the app's inner screens: LoginBaseActivity's title bar and hooks (setupLayout, then
 * initViews, then initData), the title with showTitleWithBack and the keyboard with hideKeyboard,
 * plus the loading dialog and the ways out of a screen.
 */
public abstract class BaseActivity extends LoginBaseActivity {

    private LoadDialog loadDialog;

    /** Shows the loading dialog; a second call while it shows changes nothing. */
    public void showLoading() {
        if (loadDialog == null) {
            loadDialog = new LoadDialog(this, R.style.LoadDialog);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.show();
        }
    }

    public void hideLoading() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    /** Closes this screen now (finishDelayed closes it after a short delay). */
    public void close() {
        finish();
    }

    /** Closes this screen and every screen of the app below it in the task. */
    public void exitApp() {
        finishAffinity();
    }
}
