/*
 * Shows a modal agreement dialog whose message text comes from the layout. In that text, the user
 * agreement and privacy policy titles become colored, enlarged, tappable links that open
 * WebViewActivity. The back key and outside touches do not close the dialog, so it ends only
 * through one of its two buttons. Each button reports true or false to the callback and then
 * dismisses. The message is read after show, rebuilt as a SpannableStringBuilder and set back, and
 * the window is then stretched to full width.
 */
package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;

/**
 * 隐私弹窗
 */
public class PrivacyDialog {
    private Context context;
    /**
     * Reassigned on every show call, so these fields hold the views of the latest dialog only.
     */
    private TextView messageView;
    private Button positiveButton; // 确定按钮
    private Button negativeButton; // 取消按钮

    /**
     * Receives true from the confirm button and false from the cancel button.
     */
    public interface PrivacyResultCallback {
        void onResult(Boolean isAgreed);
    }

    public PrivacyDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds a new dialog on each call. positiveText and negativeText only set the button labels.
     * callback may be null, in which case the buttons just dismiss.
     */
    public void show(String positiveText, String negativeText, PrivacyResultCallback callback) {
        // 获取Dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_agreement, null);

        // 设置Dialog样式并绑定视图
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(view);
        // Returning true consumes back-key events whose repeat count is zero, so a normal back
        // press does not cancel the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 防止物理返回键关闭弹窗
                return keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0;
            }
        });

        // 防止点击空白处关闭弹窗
        dialog.setCanceledOnTouchOutside(false);

        // 显示弹窗
        dialog.show();

        // 设置提示信息显示
        messageView = view.findViewById(R.id.dialog_message);
        // The spans are applied to the text already in the layout, so the titles must appear in
        // that text exactly as searched for here.
        String message = messageView.getText().toString();
        // indexOf returns -1 when a title is absent, and setSpan would then be handed a negative
        // start, so the layout text must contain both titles.
        int startUserPos = message.indexOf("《用户协议》");
        int startPrivacyPos = message.indexOf("《隐私政策》");
        // 文本中每个协议名各出现两次，查找第二次出现的位置
        int secondUserPos = message.indexOf("《用户协议》", startUserPos + "《用户协议》".length());
        int secondPrivacyPos = message.indexOf("《隐私政策》", startPrivacyPos + "《隐私政策》".length());
        // The builder holds the message so that spans can be attached by character range before it
        // replaces the TextView text.
        SpannableStringBuilder style = new SpannableStringBuilder(message);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a title from taking its
        // style. The text is not edited afterwards, so only these ranges matter.
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                secondUserPos, secondUserPos + "《用户协议》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                startPrivacyPos, startPrivacyPos + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                secondPrivacyPos, secondPrivacyPos + "《隐私政策》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置字号大小
        style.setSpan(new AbsoluteSizeSpan(16, true),
                startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(16, true),
                secondUserPos, secondUserPos + "《用户协议》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(16, true),
                startPrivacyPos, startPrivacyPos + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(16, true),
                secondPrivacyPos, secondPrivacyPos + "《隐私政策》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置点击事件
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // WebViewActivity receives the page heading under the extra "title" and the
                // address under "url".
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "云医签用户服务协议");
                intent.putExtra("url", "https://protocol.example/protocol/yyq_server.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "云医签用户服务协议");
                intent.putExtra("url", "https://protocol.example/protocol/yyq_server.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, secondUserPos, secondUserPos + "《用户协议》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "云医签隐私保护政策");
                intent.putExtra("url", "https://protocol.example/protocol/yyq_privacy.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, startPrivacyPos, startPrivacyPos + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "云医签隐私保护政策");
                intent.putExtra("url", "https://protocol.example/protocol/yyq_privacy.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, secondPrivacyPos, secondPrivacyPos + "《隐私政策》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight keeps a colored block from flashing over a title when it is
        // tapped.
        messageView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the titles would not
        // respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(style);

        // 设置确定按钮文字和点击事件
        positiveButton = view.findViewById(R.id.dialog_confirm_button);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(true);
                }
                // The callback runs before dismissal, and both buttons dismiss whether or not a
                // callback was given.
                dialog.dismiss();
            }
        });

        // 设置取消按钮文字和点击事件
        negativeButton = view.findViewById(R.id.dialog_cancel_button);
        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(false);
                }
                dialog.dismiss();
            }
        });

        // 设置弹窗大小
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }
}
