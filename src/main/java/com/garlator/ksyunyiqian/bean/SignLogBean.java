/*
 * Mutable holder of eleven String fields for one signing log entry: action, app and business
 * identifiers, certificate serial, algorithm, signature value, description, message, rpNumber, and
 * a second serial and signature value under the sponsor prefix. Each setter stores its argument as
 * given and each getter returns it unchanged, so any field left unset reads as null.
 */
package com.garlator.ksyunyiqian.bean;

public class SignLogBean {
    private String action;
    private String appId;
    private String bizSn;
    private String certSn;
    private String desc;
    private String msg;
    private String rpNumber;
    private String signAlg;
    private String signValue;
    /**
     * The sponsor pair is kept apart from certSn and signValue; nothing here ties the two pairs
     * together or checks that either one is filled.
     */
    private String sponsorCertSn;
    private String sponsorSignValue;

    public String getAction() {
        return action;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizSn() {
        return bizSn;
    }

    public String getCertSn() {
        return certSn;
    }

    public String getDesc() {
        return desc;
    }

    public String getMsg() {
        return msg;
    }

    public String getRpNumber() {
        return rpNumber;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public String getSignValue() {
        return signValue;
    }

    public String getSponsorCertSn() {
        return sponsorCertSn;
    }

    public String getSponsorSignValue() {
        return sponsorSignValue;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBizSn(String bizSn) {
        this.bizSn = bizSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRpNumber(String rpNumber) {
        this.rpNumber = rpNumber;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public void setSignValue(String signValue) {
        this.signValue = signValue;
    }

    public void setSponsorCertSn(String sponsorCertSn) {
        this.sponsorCertSn = sponsorCertSn;
    }

    public void setSponsorSignValue(String sponsorSignValue) {
        this.sponsorSignValue = sponsorSignValue;
    }
}
