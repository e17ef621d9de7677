/*
 * Shows a developer screen whose single button switches the server URL kept in UserSession between
 * two fixed endpoints, with the button's background image marking the active one. initViews sets
 * the starting image from the current URL, and each accepted click flips both the URL and the
 * image.
 */
package com.garlator.ksyunyiqian.activity.login;

import android.view.View;
import android.widget.Button;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.LoginBaseActivity;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.ClickUtil;

public class DeveloperActivity extends LoginBaseActivity implements View.OnClickListener {
    /**
     * Assigned in initViews, which must run before any click reaches onClick.
     */
    private Button envButton;

    @Override
    public void onClick(View v) {
        // Clicks that ClickUtil reports as too fast are dropped without switching.
        if (ClickUtil.isFastClick()) {
            return;
        }
        // Toggle between the release server and the test server
        if (UserSession.getServerUrl().equals("https://center.server.example/v1")) {
            UserSession.setServerUrl("http://203.0.113.10:8081/v1");
            envButton.setBackgroundResource(R.mipmap.logo_trial);
        } else {
            UserSession.setServerUrl("https://center.server.example/v1");
            envButton.setBackgroundResource(R.mipmap.logo_release);
        }
    }

    @Override
    protected void initViews() {
        showTitleWithBack("开发者模式");
        envButton = findViewById(R.id.buttonEnv);
        findViewById(R.id.buttonEnv).setOnClickListener(this);
        if (UserSession.getServerUrl().equals("https://center.server.example/v1")) {
            envButton.setBackgroundResource(R.mipmap.logo_release);
        } else {
            envButton.setBackgroundResource(R.mipmap.logo_trial);
        }
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_developer);
    }

    @Override
    protected void initData() {
    }
}
