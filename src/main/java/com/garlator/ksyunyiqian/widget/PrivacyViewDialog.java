/*
 * Shows a modal agreement dialog from its own layout. In that layout's text, one occurrence each
 * of the user agreement and privacy policy titles is colored, sized to 16 dip and made to open
 * WebViewActivity. Back presses and outside touches do not close the dialog. Its confirm and
 * cancel buttons report true or false to the callback and dismiss it. show supplies fixed button
 * labels and delegates to showDialog, which does all the work.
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
public class PrivacyViewDialog {
    private Context context;
    /**
     * Reassigned by each showDialog call.
     */
    private TextView messageView;
    private Button positiveButton; // 确定按钮
    private Button negativeButton; // 取消按钮

    /**
     * Receives true for the confirm button and false for cancel.
     */
    public interface PrivacyViewResultCallback {
        void onResult(Boolean isAgreed);
    }

    public PrivacyViewDialog(Context context) {
        this.context = context;
    }

    /**
     * Uses fixed Chinese labels for the two buttons; call showDialog directly for other labels.
     */
    public void show(PrivacyViewResultCallback callback) {
        showDialog("同意并继续", "不同意", callback);
    }

    /**
     * A new Dialog is built and shown on every call. A null callback leaves both buttons only
     * dismissing.
     */
    public void showDialog(String positiveText, String negativeText, PrivacyViewResultCallback callback) {
        // 获取Dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_agreement_view, null);

        // 设置Dialog样式并绑定视图
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(view);
        // Consuming back-key events with a zero repeat count keeps a normal back press from
        // cancelling the dialog.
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
        messageView = view.findViewById(R.id.dialog_view_message);
        // The text comes from the inflated layout, so the searched titles must be present there. A
        // missing title gives -1, and setSpan would then be handed a negative start.
        String message = messageView.getText().toString();
        // Only the first occurrence of each title is found, so any later repeats stay plain text.
        int startUserPos = message.indexOf("《用户协议》");
        int startPrivacyPos = message.indexOf("《隐私政策》");
        // Each six-character title range gets a color span, a size span and a click span. A title
        // found at index 20 covers indices 20 up to 26.
        SpannableStringBuilder style = new SpannableStringBuilder(message);
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                startPrivacyPos, startPrivacyPos + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置字号大小
        style.setSpan(new AbsoluteSizeSpan(16, true),
                startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(16, true),
                startPrivacyPos, startPrivacyPos + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置点击事件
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
        }, startUserPos, startUserPos + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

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

        // The transparent highlight avoids a colored flash over a tapped title. LinkMovementMethod
        // is what delivers taps to the ClickableSpans.
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(style);

        // 设置确定按钮文字和点击事件
        positiveButton = view.findViewById(R.id.dialog_view_confirm_button);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(true);
                }
                // The dialog closes after the callback, and it closes even when no callback was
                // given.
                dialog.dismiss();
            }
        });

        // 设置取消按钮文字和点击事件
        negativeButton = view.findViewById(R.id.dialog_view_cancel_button);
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
