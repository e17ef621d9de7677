package com.garlator.ksyunyiqian.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garlator.ksmkey.widget.MKPinDialog;
import com.garlator.ksmkey.widget.MKPinView;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.login.LoginActivity;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.widget.AlertDialog;

/**
 * Checks and cached flags the screens share.
 */
public class CacheUtil {

    /** Whether the temporary login goes to the intranet node stored in UserSession. */
    public static boolean isIntranet() {
        return Boolean.TRUE.equals(PreferenceUtil.getPreference(MyApplication.getAppContext(), "SP_INTRANET", false));
    }

    public static void setIntranet(boolean intranet) {
        PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP_INTRANET", intranet);
    }

    /** Reports a certificate step: code "0" with its value (a PIN, a cipher, an alias), else a message. */
    public interface CertCallback {
        void onResult(String code, String message, String value);
    }

    /** Whether a user is logged in; otherwise the login screen opens. */
    public static boolean checkLogin(Activity activity) {
        if (UserSession.isLoggedIn()) {
            return true;
        }
        ToastUtil.showShort(activity, "请先登录");
        activity.startActivity(new Intent(activity, LoginActivity.class));
        return false;
    }

    /**
     * Whether the certificate screens can run: a user logged in and loaded by /user/query (the SDK
     * needs the user's name, idNo and mobile). If not, and showDialog is set, a dialog with the given
     * title and message offers the login screen.
     */
    public static boolean checkCertReady(final Activity activity, boolean showDialog, String title, String message) {
        if (UserSession.isLoggedIn() && UserSession.getUserInfo() != null) {
            return true;
        }
        if (showDialog) {
            new AlertDialog(activity).build()
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.apply), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
        return false;
    }

    /**
     * Asks for the certificate password on the SDK's PIN pad before push password-free signing is
     * set up for certSn; the password goes on as the value (the SDK checks it when it fetches the
     * key). Cancelling reports code "1".
     */
    public static void queryFreeSignAuth(Activity activity, String certSn, final CertCallback callback) {
        new MKPinDialog(activity).show("请输入证书密码", new MKPinView.ResultCallback() {
            @Override
            public void onResult(int resultCode, String value) {
                if (resultCode == MKPinView.RESULT_SUBMIT && value != null && !value.isEmpty()) {
                    callback.onResult("0", "成功", value);
                } else {
                    callback.onResult("1", "已取消", "");
                }
            }
        });
    }
}
