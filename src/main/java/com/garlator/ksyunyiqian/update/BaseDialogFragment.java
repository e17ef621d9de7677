/*
 * Base dialog fragment that styles, sizes and places its window using position and subclass hooks.
 * onCreate picks a style from position. onCreateView turns off the title, applies the cancel rule
 * from isDismissable, inflates getLayoutId() and hands the view to initView. onStart lays the
 * window out at full width with the chosen gravity, dim and height. setPosition changes the style
 * only if called before onCreate, but gravity is read again at each onStart.
 */
package com.garlator.ksyunyiqian.update;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garlator.ksyunyiqian.R;

public abstract class BaseDialogFragment extends DialogFragment {
    public enum DialogPosition {
        TOP, CENTER, BOTTOM,;
    }

    private DialogPosition position = DialogPosition.BOTTOM;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BOTTOM uses BottomDialog, while TOP and CENTER share CenterDialog. TOP and CENTER differ
        // only by the gravity set in onStart.
        if (position == DialogPosition.BOTTOM) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomDialog);
        } else if (position == DialogPosition.CENTER || position == DialogPosition.TOP) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CenterDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialog = getDialog();
        if (null != dialog) {
            if (null != dialog.getWindow()) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            // One flag controls both outside taps and the back key, so a subclass cannot allow one
            // without the other.
            dialog.setCanceledOnTouchOutside(isDismissable());
            dialog.setCancelable(isDismissable());
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null == dialog) {
            dialog = getDialog();
        }
        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = getDimAmount();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height example: the default getDialogHeight() of -1 gives WRAP_CONTENT, while an
            // override returning 600 fixes the window at 600 pixels.
            if (getDialogHeight() > 0) {
                lp.height = getDialogHeight();
            } else {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            // The window sits at the top, centre or bottom, as position says.
            lp.gravity = position == DialogPosition.BOTTOM ? Gravity.BOTTOM
                    : position == DialogPosition.TOP ? Gravity.TOP : Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    public void v() {
        super.v();
        dismissDialog();
    }

    /**
     * 设置弹出位置
     * @param position position
     */
    public void setPosition(DialogPosition position) {
        this.position = position;
    }

    /**
     * 点击弹窗外是否可消失
     */
    protected abstract boolean isDismissable();

    /**
     * 布局Id
     */
    public abstract int getLayoutId();

    /**
     * 初始化view
     * @param view
     */
    public abstract void initView(View view);

    /**
     * dialog的背景透明度, 默认为0.2f
     */
    public float getDimAmount() {
        return 0.2f;
    }

    /**
     * 小于等于0时, dialog高度随内容控制; 大于0时, 设置固定高度
     */
    public int getDialogHeight() {
        return -1;
    }

    /**
     * 隐藏dialog
     */
    public void dismissDialog() {
        // dialog is nulled only after a real dismiss, so a call while it is hidden keeps the
        // reference for the next onStart.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
