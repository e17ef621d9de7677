package com.garlator.ksyunyiqian.bean.response;

/**
 * WeChat's OAuth access_token reply (not the backend's envelope): unionid on success, errcode and
 * errmsg on failure.
 */
public class WechatInfoResponse {

    private String unionid;
    private String errcode;
    private String errmsg;

    public String getUnionid() {
        return unionid;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
