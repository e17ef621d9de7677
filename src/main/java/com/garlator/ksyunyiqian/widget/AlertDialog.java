/*
 * Wraps an Android Dialog in a chained builder. The constructor captures the default display, and
 * build() inflates the layout with every part hidden. The setters fill in text and record which
 * parts were supplied, then show() picks visibility and button backgrounds from those flags before
 * displaying. build() must run before any setter or dismiss, because they use the views and dialog
 * it creates. A typical chain is new
 * AlertDialog(ctx).build().setTitle(...).setPositiveButton(...).show().
 */
package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;

public class AlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;
    private TextView dividerView;

    /**
     * Read only by updateViews. They record which setters supplied content, so layout decisions
     * wait until show().
     */
    private boolean hasTitle = false;
    private boolean hasIcon = false;
    private boolean hasMessage = false;
    private boolean hasPositive = false;
    private boolean hasNegative = false;

    /**
     * Used only in build to size the dialog width.
     */
    private Display display;

    public AlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public AlertDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_layout, null);
        LinearLayout dialogLayout = view.findViewById(R.id.dialog_layout);
        titleView = view.findViewById(R.id.title_view);
        // Every part starts hidden; updateViews later reveals just what the flags ask for.
        titleView.setVisibility(View.GONE);
        iconView = view.findViewById(R.id.icon_view);
        iconView.setVisibility(View.GONE);
        messageView = view.findViewById(R.id.message_view);
        messageView.setVisibility(View.GONE);
        negativeButton = view.findViewById(R.id.negative_button);
        negativeButton.setVisibility(View.GONE);
        positiveButton = view.findViewById(R.id.positive_button);
        positiveButton.setVisibility(View.GONE);
        dividerView = view.findViewById(R.id.divider_view);
        dividerView.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.Theme_iOS7Dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // Width is 85% of the display width, truncated to int. For example, a 1080 px display
        // gives (int)918.0 = 918 px. Height follows the content.
        dialogLayout.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public AlertDialog setIcon(int resId) {
        hasIcon = true;
        iconView.setImageResource(resId);
        return this;
    }

    public AlertDialog setMessage(String message) {
        // Only the empty string clears the flag. A null message counts as present because
        // "".equals(null) is false.
        hasMessage = !"".equals(message);
        if ("".equals(message)) {
            messageView.setVisibility(View.GONE);
        } else {
           messageView.setText(message);
        }
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        hasNegative = true;

        // Empty text falls back to the cancel string resource; the positive setter does the same
        // with confirm.
        if ("".equals(text)) {
            negativeButton.setText(context.getString(R.string.cancel));
        } else {
            negativeButton.setText(text);
        }
        // The caller's listener runs before dismissal, so it still sees the dialog open.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        hasPositive = true;

        if ("".equals(text)) {
            positiveButton.setText(context.getString(R.string.confirm));
        } else {
            positiveButton.setText(text);
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public AlertDialog setTitle(String title) {
        hasTitle = !"".equals(title);
        if ("".equals(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        return this;
    }

    private void updateViews() {
        // With neither title nor message, a default title is shown so the dialog never appears
        // blank.
        if (!hasTitle && !hasMessage) {
            titleView.setText(context.getString(R.string.dialog_title));
            titleView.setVisibility(View.VISIBLE);
        }
        if (hasTitle) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (hasIcon) {
            iconView.setVisibility(View.VISIBLE);
        }
        if (hasMessage) {
            messageView.setVisibility(View.VISIBLE);
        }
        // No button was set, so a lone confirm button is shown that only dismisses.
        if (!hasPositive && !hasNegative) {
            positiveButton.setText(context.getString(R.string.confirm));
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // Both buttons are set: they get left and right backgrounds, with the divider between
        // them.
        if (hasPositive && hasNegative) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.alertdialog_right_selector);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(R.drawable.alertdialog_left_selector);
            dividerView.setVisibility(View.VISIBLE);
        }
        // A single button, positive or negative, uses the single-button background and no divider.
        if (hasPositive && !hasNegative) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
        if (!hasPositive && hasNegative) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    /**
     * Visibility is resolved here rather than in the setters, so after build() the setters may be
     * called in any order.
     */
    public void show() {
        updateViews();
        dialog.show();
    }
}
