/*
 * Plain holder for the values read from a certificate; every field starts as null and is filled
 * only by its setter. KSCertificate.parseCert calls a setter only for the items the native library
 * returns successfully, so any field may stay null.
 */
package com.garlator.ksmkey.certificate;

public class KSCertInfo {

    private String startDate; //证书开始日期
    private String endDate;   //证书结束日期
    private String certSubject; //证书持有人信息
    private String certIssuer;  //证书颁发者信息
    /**
     * The full certificate string exactly as given to parseCert, kept alongside the values read
     * from it.
     */
    private String cert;
    private String certSn;      //证书号

    public String getCert() { return cert; }

    public String getCertIssuer() {
        return certIssuer;
    }

    public String getCertSn() {
        return certSn;
    }

    public String getCertSubject() {
        return certSubject;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setCert(String cert) { this.cert = cert; }

    public void setCertIssuer(String certIssuer) { this.certIssuer = certIssuer; }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public void setCertSubject(String certSubject) { this.certSubject = certSubject; }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
