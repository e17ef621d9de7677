package com.garlator.ksyunyiqian.bean;

/**
 * The certificate as MKeySdk.getCertInfo reports it (JSON keys cert, certSn, certIssuer,
 * certSubject, startDate, endDate); a key the SDK leaves out reads null.
 */
public class CertInfoBean {
    private String cert;
    private String certSn;
    private String certIssuer;
    private String certSubject;
    private String startDate;
    private String endDate;

    public String getCert() {
        return cert;
    }

    public String getCertSn() {
        return certSn;
    }

    public String getCertIssuer() {
        return certIssuer;
    }

    public String getCertSubject() {
        return certSubject;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
