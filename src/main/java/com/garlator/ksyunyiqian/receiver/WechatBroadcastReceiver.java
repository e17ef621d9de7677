/*
 * Turns a WeChat login broadcast into a token lookup. onReceive takes the wechat_code extra from a
 * WECHAT_LOGIN_BROADCAST intent, and requestAccessToken builds the token URL from UserSession's
 * configured endpoint and sends it through AccountApi. The callback then reports exactly one
 * outcome to the LoginResultListener given at construction. Success carries the unionid; every
 * failure carries a message and an empty unionId.
 */
package com.garlator.ksyunyiqian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlator.ksyunyiqian.api.AccountApi;
import com.garlator.ksyunyiqian.bean.response.WechatInfoResponse;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.UserSession;

public class WechatBroadcastReceiver extends BroadcastReceiver {
    /**
     * Must be non-null: every branch of the callback calls it without a check.
     */
    private LoginResultListener listener;

    public interface LoginResultListener {
        void onResult(boolean status, String message, String unionId);
    }

    public WechatBroadcastReceiver(LoginResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("WECHAT_LOGIN_BROADCAST".equals(intent.getAction())) {
            // If the extra is missing, this is null, and string concatenation puts the text "null"
            // into the code parameter.
            String wechatCode = intent.getStringExtra("wechat_code");
            // 获取微信access token
            requestAccessToken(wechatCode);
        }
    }

    /**
     * 根据微信code获取access token
     *
     * @param code
     */
    private void requestAccessToken(String code) {
        // The code is single-use, exchanged through the WeChat OAuth access_token endpoint with
        // grant_type=authorization_code.
        // The endpoint is a setting (UserSession.getWechatTokenUrl), WeChat's own address by default.
        AccountApi.getWechatInfo(UserSession.getWechatTokenUrl() + "?appid=" +
                "YOUR_WECHAT_APP_ID" +
                "&secret=" +
                "YOUR_WECHAT_APP_SECRET" +
                "&code=" +
                code +
                "&grant_type=authorization_code",
                new TextDataCallback() {
                    @Override
                    public void onTextDataChanged(int code, String message, Object response) {
                        // A code of 0 means the request itself completed. The body can still hold
                        // a WeChat error, so it is inspected before reporting success.
                        if (code == 0) {
                            WechatInfoResponse wechatInfo = (WechatInfoResponse) response;
                            // A unionid means success, whatever errcode says.
                            if (wechatInfo != null && wechatInfo.getUnionid() != null) {
                                listener.onResult(true, "成功", wechatInfo.getUnionid());
                            } else if (wechatInfo.getErrcode() != null && !wechatInfo.getErrcode().equals("40163")) {
                                listener.onResult(false, "微信登录失败", "");
                            } else {
                                listener.onResult(false, wechatInfo.getErrmsg(), "");
                            }
                        } else {
                            // Request-level failure: the callback's message is passed on
                            // unchanged.
                            listener.onResult(false, message, "");
                        }
                    }
                });
    }
}
