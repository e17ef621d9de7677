/*
 * Shows a full-screen modal agreement dialog and reports the user's choice. The layout's own
 * protocol text is restyled so the title 《数字证书订户协议》 becomes a blue, 16 dp, underline-free link
 * that opens WebViewActivity. The confirm and cancel buttons pass true or false to the listener
 * and then dismiss. Back-key events with repeat count 0 are consumed and outside touches are
 * ignored, so the buttons are the normal way to close it.
 */
package com.garlator.ksyunyiqian.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class CertProtocolViewDialog {

    /**
     * These view fields are reassigned on every showProtocolDialog call and point at the most
     * recent dialog's views.
     */
    private Context context;
    private TextView protocolText;
    private Button confirmButton;
    private Button cancelButton;

    public interface ProtocolChoiceListener {
        void onChoice(Boolean status);
    }

    public CertProtocolViewDialog(Context context) {
        this.context = context;
    }

    /**
     * Convenience entry point with fixed agree and disagree labels.
     */
    public void showAgreement(ProtocolChoiceListener listener) {
        showProtocolDialog("同意并继续",
                "不同意",
                listener);
    }

    public void showProtocolDialog(String confirmText, String cancelText, ProtocolChoiceListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_protocol_layout, null);
        Dialog dialog = new Dialog(context, R.style.fullScreenDialogStyle);
        dialog.setContentView(view);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming back events with repeat count 0 keeps the back key from closing the
                // dialog. Other events return false and get default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown first; the spans, listeners and window size below are then applied
        // to the live views.
        dialog.show();

        // 服务协议
        protocolText = view.findViewById(R.id.protocol_text_view);
        // The text comes from the layout, so the span position is found at runtime rather than
        // hard-coded.
        String content = protocolText.getText().toString();
        // The spans below cover 10 characters, which is the length of 《数字证书订户协议》 including both
        // brackets. If the title starts at index 5, each span covers 5 to 15.
        int serviceProtocolIndex = content.indexOf("《数字证书订户协议》");
        SpannableStringBuilder protocolStyle=new SpannableStringBuilder(content);
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.primary));
        // EXCLUSIVE_INCLUSIVE means text inserted at the end of the span joins it, while text
        // inserted at the start does not.
        protocolStyle.setSpan(blueSpan,
                serviceProtocolIndex,
                serviceProtocolIndex + 10,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true argument makes 16 a dp size, so it scales with screen density.
        protocolStyle.setSpan(new AbsoluteSizeSpan(16, true),
                serviceProtocolIndex,
                serviceProtocolIndex + 10,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        protocolStyle.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(context,
                                WebViewActivity.class);
                        intent.putExtra("title", "SHECA数字证书订户协议");
                        intent.putExtra("url", "https://protocol.example/cert_agreement.html");
                        context.startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // Removes the default link underline while keeping the blue from the
                        // colour span.
                        ds.setUnderlineText(false);
                    }
                },
                serviceProtocolIndex,
                serviceProtocolIndex + 10,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        );
        // The transparent highlight hides the press flash. LinkMovementMethod is what lets the
        // ClickableSpan receive taps at all.
        protocolText.setHighlightColor(Color.TRANSPARENT);
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        protocolText.setText(protocolStyle);

        confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(true);
                }
                dialog.dismiss();
            }
        });

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(false);
                }
                dialog.dismiss();
            }
        });

        // Window attributes are set after show(): full width, vertically centred.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }
}
