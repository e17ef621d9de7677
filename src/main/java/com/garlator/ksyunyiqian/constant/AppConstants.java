package com.garlator.ksyunyiqian.constant;

public class AppConstants {

    /** UserInfo.authStatus of a user whose real name is verified. */
    public static final int CERTIFIED = 1;

    /** UserInfo.certStatus of a certificate in force. */
    public static final int STATUS_ACTIVE = 1;
}
