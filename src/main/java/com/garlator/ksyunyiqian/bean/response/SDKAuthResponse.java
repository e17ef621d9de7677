package com.garlator.ksyunyiqian.bean.response;

/**
 * Reply of /sdk/auth: the app id under which the SDK's key server knows the logged-in user. The
 * screens pass getCode() to MKeySdk.init.
 */
public class SDKAuthResponse extends BaseResponse {

    private SDKAuth data;

    public SDKAuth getData() {
        return data;
    }

    public static class SDKAuth {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
