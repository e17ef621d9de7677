package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;

/**
 * The loading dialog: a spinner and a line of text ("加载中..." until setLoadingText). It stays
 * until its caller dismisses it.
 */
public class LoadDialog extends Dialog {

    private final TextView loadText;

    public LoadDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_load);
        setCancelable(false);
        loadText = findViewById(R.id.load_text);
    }

    public void setLoadingText(String text) {
        loadText.setText(text);
    }
}
