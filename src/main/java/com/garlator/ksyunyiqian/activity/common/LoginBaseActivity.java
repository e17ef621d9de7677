/*
 * Builds a shared activity shell made of a status-bar spacer, a title bar and a content container,
 * and subclasses fill that container with their own layouts. onCreate installs the common layout,
 * sets the spacer to the status bar height and looks up the shared views. It then calls the
 * subclass hooks setupLayout, initViews and initData in that order. setContentView is overridden,
 * so a subclass layout set in setupLayout is inflated into the container and the shell stays in
 * place. Helpers show a back-enabled title or a right button, hide the soft keyboard and finish
 * after a delay.
 */
package com.garlator.ksyunyiqian.activity.common;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.util.DisplayUtil;

public abstract class LoginBaseActivity extends AppCompatActivity {

    public RelativeLayout titleBar;
    public Button backButton;
    public TextView titleText;
    public Button rightButton;

    /**
     * Set by findViews. Both setContentView overrides write into it, so it must be looked up
     * before setupLayout runs.
     */
    protected LinearLayout contentContainer;

    /**
     * Finishes 320 ms after the call instead of at once. It posts through a Handler bound to the
     * calling thread's looper, so that thread needs one, as the main thread has.
     */
    public void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginBaseActivity.this.finish();
            }
        }, 320);
    }

    /**
     * Returns the button so the caller can attach its own click listener. It only works after
     * findViews has run.
     */
    public Button showRightButton(String title){
        rightButton.setText(title);
        rightButton.setVisibility(View.VISIBLE);
        return rightButton;
    }

    /**
     * The hide is skipped when the window's soft input mode equals SOFT_INPUT_STATE_HIDDEN, and
     * nothing happens when no view holds focus.
     */
    public void hideKeyboard() {
        try {
            if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception ignore) {
            // If reading the window attributes throws, the same hide is tried without the mode
            // check.
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    protected void findViews() {
        titleBar = findViewById(R.id.title_bar);
        backButton = findViewById(R.id.btn_back);
        titleText  = findViewById(R.id.tv_title);
        rightButton = findViewById(R.id.btn_right);
        contentContainer = findViewById(R.id.content_container);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override below, which hands this one layout to the superclass. It must
        // come before findViews, or every lookup there returns null.
        setContentView(R.layout.common_base_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayUtil.setStatusBarLightMode(this, false);
        }

        // Makes the spacer exactly as tall as the status bar, so the title bar starts just below
        // it.
        findViewById(R.id.tint_status_view).getLayoutParams().height = DisplayUtil.getStatusBarHeight(this);

        // The shared views must exist before the hooks run, and setupLayout must fill the
        // container before initViews looks up views inside it.
        findViews();
        setupLayout();
        initViews();
        initData();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Under memory pressure the screen closes itself, through the same 320 ms delay.
        finishDelayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showTitleWithBack(String title) {
        titleText.setText(title);
        backButton.setVisibility(View.VISIBLE);
        // A back tap first dismisses any open keyboard, then runs normal back handling.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                onBackPressed();
            }
        });
    }

    // The base layout fills the window; every other layout goes into the content container.
    @Override
    public void setContentView(int layoutResID) {
        // Only the shell layout replaces the window content. Any other layout id is inflated into
        // contentContainer and appended after whatever it already holds.
        if (layoutResID == R.layout.common_base_activity) {
            super.setContentView(layoutResID);
        } else {
            getLayoutInflater().inflate(layoutResID, contentContainer);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike the layout-id overload, this one replaces the container's earlier children.
        contentContainer.removeAllViews();
        contentContainer.addView(view, params);
    }

    protected abstract void initData();

    protected abstract void initViews();

    protected abstract void setupLayout();
}
