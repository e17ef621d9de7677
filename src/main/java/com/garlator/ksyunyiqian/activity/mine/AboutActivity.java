/*
 * Shows the about screen with the app name and version, a line of two tappable agreement links,
 * and two tap targets. initViews finds the views and builds the link text, and initData then fills
 * the version line, so the view fields must be set first. Each link opens WebViewActivity with a
 * title and URL, a fast burst of taps on the version row opens CertContListActivity, and the
 * privacy row may open a NoticeDialog.
 */
package com.garlator.ksyunyiqian.activity.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.BaseActivity;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.activity.track.CertContListActivity;
import com.garlator.ksyunyiqian.dialog.NoticeDialog;
import com.garlator.ksyunyiqian.util.AppInfoUtil;
import com.garlator.ksyunyiqian.util.ClickUtil;

/**
 * 类描述： 关于我们Activity
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText;
    private TextView protocolText;

    /**
     * Taps counted in the current burst. The first tap after more than one second resets it to 0,
     * so it runs one behind the real number of taps.
     */
    private Integer clickCount = 0;
    /**
     * Start time of the current burst. It changes only when a burst restarts, not on every tap,
     * and its starting value of 0 makes the very first tap open a new burst.
     */
    private long lastClickTime = 0;

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initViews() {
        showTitleWithBack("关于我们");
        versionText = findViewById(R.id.versionText);
        protocolText = findViewById(R.id.protocolText);
        findViewById(R.id.version).setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);

        setupProtocolLinks();
    }

    @Override
    protected void initData() {
        // If the package lookup throws NameNotFoundException, the trace is printed and versionText
        // keeps whatever the layout gave it.
        try {
            String appName = AppInfoUtil.getAppName(this);
            String versionName = AppInfoUtil.getVersionName(this);
            versionText.setText(appName + "  " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupProtocolLinks() {
        // 创建SpannableStringBuilder  
        SpannableStringBuilder spannableString = new SpannableStringBuilder("《用户协议》和《隐私政策》");

        // 设置文本颜色  
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        // Offsets 0 to 6 cover 《用户协议》 and 7 to 13 cover 《隐私政策》, leaving 和 at index 6 unstyled. The
        // color, size and click spans all reuse these two ranges, so changing the text means
        // changing every offset.
        spannableString.setSpan(colorSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        spannableString.setSpan(colorSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // A second argument of true makes 14 mean density-independent pixels rather than raw
        // pixels.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
        spannableString.setSpan(sizeSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sizeSpan = new AbsoluteSizeSpan(14, true);
        spannableString.setSpan(sizeSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan userProtocolSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", "云医签用户服务协议");
                intent.putExtra("url", "https://center.mkeysec.net/protocol/yyq_server.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // 不显示下划线  
            }
        };

        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", "云医签隐私保护政策");
                intent.putExtra("url", "https://center.mkeysec.net/protocol/yyq_privacy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // 不显示下划线  
            }
        };

        spannableString.setSpan(userProtocolSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links show
        // but never fire. The transparent highlight stops the tapped range from flashing a
        // selection color.
        protocolText.setHighlightColor(Color.TRANSPARENT);
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        protocolText.setText(spannableString);


    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.version:
                // Example: taps at 0, 150, 300, 450, 600, 750 and 900 ms after the burst starts
                // give counts 0 to 6, so the seventh tap opens the list. If that tap came at 1100
                // ms instead, the burst would restart at 0.
                clickCount++;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    // 超过1秒则重置点击次数和最后点击时间  
                    clickCount = 0;
                    lastClickTime = currentTime;
                }
                if (clickCount == 6 && currentTime - lastClickTime <= 1000) {
                    Intent intent = new Intent(this, CertContListActivity.class);
                    startActivity(intent);
                    // 触发连续点击事件  
                }
                break;
            case R.id.privacyPolicy:
                // A repeat tap that ClickUtil counts as fast is dropped before the network check.
                if (ClickUtil.isFastClick()) {
                    return;
                }
                // The dialog opens only when networkState is nonzero; otherwise the tap does
                // nothing.
                if (MyApplication.networkState != 0) {
                    new NoticeDialog(this, true).show();
                }
                break;
            default:
                break;
        }
    }


}
