package com.garlator.ksyunyiqian.bean;

/**
 * A sign request, as a scanned QR code, a pushed message or an entry of the message list carries
 * it. mode "redirect" answers through the backend, any other mode posts to url. sel is the list's
 * own selection mark and is not sent by the server.
 */
public class QRCodeBean {
    private String action;
    private String appId;
    private String bizSn;
    private String createTime;
    private String desc;
    private String mode;
    private String msg;
    private String msgWrapper;
    private String rpNumber;
    private String url;
    private boolean sel;

    public String getAction() {
        return action;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizSn() {
        return bizSn;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMode() {
        return mode;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgWrapper() {
        return msgWrapper;
    }

    public String getRpNumber() {
        return rpNumber;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}
