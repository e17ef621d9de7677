/*
 * Builds a single-button message dialog through chained calls. build must run first, since it
 * creates the dialog and looks up the message and button views that setMessage, setConfirmButton,
 * setCancelable and show use. The content is sized to 85 percent of the display width, and outside
 * touches do not close the dialog.
 */
package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;

/**
 * 提示弹窗
 */
public class TipDialog {
    private Dialog dialog; // 对话框
    private TextView messageView; // 消息文本控件
    private Button confirmButton; // 确定按钮控件
    private Context context;
    /**
     * Read once in the constructor; build uses its width to size the content.
     */
    private Display display;

    public TipDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public TipDialog build() {
        // 获取dialog_tip布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);

        // 获取对话框中的布局和控件
        LinearLayout contentLayout = view.findViewById(R.id.tip_layout);
        messageView = view.findViewById(R.id.tip_message);
        confirmButton = view.findViewById(R.id.tip_button);

        // 构造对话框
        dialog = new Dialog(context, R.style.TipDialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        // 调整布局大小
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public TipDialog setConfirmButton(String buttonText, final View.OnClickListener onClickListener) {
        // An empty string falls back to the confirm string resource, while null is passed to
        // setText as is.
        if ("".equals(buttonText)) {
            confirmButton.setText(context.getString(R.string.confirm));
        } else {
            confirmButton.setText(buttonText);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClickListener must be non-null. It runs before the dialog closes.
                onClickListener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public TipDialog setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        return this;
    }

    public TipDialog setMessage(String message) {
        // An empty message hides the text view rather than leaving a blank line.
        if ("".equals(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        return this;
    }

    public void show() {
        dialog.show();
    }
}
