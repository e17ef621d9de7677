package com.garlator.ksyunyiqian.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;

/**
 * The notice Home shows once the session is restored, and About shows from its privacy entry: keep
 * the certificate password and codes to yourself, with links to the user agreement and the privacy
 * policy. "我知道了" closes it; a cancelable one also closes on back or outside.
 */
public class NoticeDialog extends Dialog {

    public NoticeDialog(Context context) {
        this(context, false);
    }

    public NoticeDialog(final Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        setCancelable(cancelable);
        findViewById(R.id.notice_user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(context, "云医签用户服务协议", "https://protocol.example/protocol/yyq_server.html");
            }
        });
        findViewById(R.id.notice_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(context, "云医签隐私保护政策", "https://protocol.example/protocol/yyq_privacy.html");
            }
        });
        findViewById(R.id.notice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static void openPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
