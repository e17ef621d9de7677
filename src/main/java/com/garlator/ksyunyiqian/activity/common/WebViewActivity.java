package com.garlator.ksyunyiqian.activity.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlator.ksyunyiqian.R;

/**
 * Shows a web page or a bundled asset (file:///android_asset/...) under the title bar. Extras:
 * "title" and "url". Links open in the same view, and back steps back through them first.
 */
public class WebViewActivity extends LoginBaseActivity {

    private WebView webView;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initViews() {
        showTitleWithBack(getIntent().getStringExtra("title"));
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
