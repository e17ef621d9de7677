/*
 * Shows one certificate usage log entry. initData starts a spinning loading indicator, reads the
 * log id from the launching intent and asks CertSignApi for that entry. On success the callback
 * fills the six text views and reveals the scroll view. On any other code it toasts the server
 * message and closes the screen.
 */
package com.garlator.ksyunyiqian.activity.home.CertLog;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.api.CertSignApi;
import com.garlator.ksyunyiqian.bean.response.CertLogDetailResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.util.ToastUtil;

public class CertLogDetailActivity extends BaseActivity {
    private ScrollView scrollView;
    private TextView actionNameView;
    private TextView appNameView;
    private TextView bizSnView;
    private TextView timeView;
    private TextView msgView;
    private TextView summaryView;
    private ImageView loadingView;

    private void loadDetail(String logId) {
        CertSignApi.getCertLogDetail(logId, new TextDataCallback() {
            @Override
            public void onTextDataChanged(int code, String message, Object data) {
                // The indicator is stopped and hidden on both outcomes, so it never keeps spinning
                // after a reply.
                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);

                // Code 0 is the success case, and only then is data cast to the detail bean, so no
                // other code reaches this cast.
                if (code == 0) {
                    CertLogDetailResponse.CertLogDetail certLogDetail = (CertLogDetailResponse.CertLogDetail) data;
                    actionNameView.setText(certLogDetail.getActionName());
                    appNameView.setText(certLogDetail.getAppName());
                    bizSnView.setText(certLogDetail.getBizSn());
                    timeView.setText(certLogDetail.getTime());
                    msgView.setText(certLogDetail.getMsg());
                    summaryView.setText(certLogDetail.getSummary());

                    // The content stays hidden until here, so a failed request never shows empty
                    // fields.
                    scrollView.setVisibility(View.VISIBLE);

                } else {
                    ToastUtil.showShortAppContext(message);
                    // On failure the activity finishes right after the toast instead of leaving a
                    // blank screen.
                    finish();
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        setContentView(2131427371);
    }

    @Override
    protected void initData() {
        // This uses loadingView, so initViews must already have run.
        Animation loadingAnimation = AnimationUtils.loadAnimation(this, 2130771998);
        loadingView.startAnimation(loadingAnimation);
        loadingView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // The id arrives as a string because the list screen passes it through String.valueOf; a
        // missing extra would pass null on to the request.
        String logId = intent.getStringExtra("logId");
        loadDetail(logId);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("使用记录详情");

        loadingView = findViewById(R.id.loadingView);
        scrollView = findViewById(R.id.scrollView);
        actionNameView = findViewById(R.id.actionNameView);
        appNameView = findViewById(R.id.appNameView);
        bizSnView = findViewById(R.id.bizSnView);
        timeView = findViewById(R.id.timeView);
        msgView = findViewById(R.id.msgView);
        summaryView = findViewById(R.id.summaryView);
    }
}
