package com.garlator.ksyunyiqian.activity.cert;

import com.garlator.ksyunyiqian.R;

/**
 * 扫码登录: a website's login request Home scanned (extra "data", the QRCodeBean's JSON, action
 * "login"). It shows the certificate's expiry banner and one button; the login is
 * CertSignActivity's flow, the request's content signed with the certificate and handed to the
 * website, which logs in the certificate's holder.
 */
public class CertLoginActivity extends CertSignActivity {

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_cert_login);
    }

    @Override
    String screenTitle() {
        return "扫码登录";
    }

    /** 1 扫码登录 (CertLogFilterActivity's types). */
    @Override
    String logAction() {
        return "1";
    }

    @Override
    String successText() {
        return "登录成功";
    }
}
