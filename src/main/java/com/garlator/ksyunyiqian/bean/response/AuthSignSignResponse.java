/*
 * Extends BaseResponse with a data payload of three strings: a signature value, a certificate
 * serial under certSN, and the certificate itself under cert. getData() returns null until setData
 * is called, so callers check it before reading the fields.
 */
package com.garlator.ksyunyiqian.bean.response;

public class AuthSignSignResponse extends BaseResponse {

    private AuthSignSignInfo data;

    public AuthSignSignInfo getData() {
        return data;
    }

    public void setData(AuthSignSignInfo data) {
        this.data = data;
    }

    public static class AuthSignSignInfo {
        private String signValue;
        private String certSN;
        private String cert;

        public String getCert() {
            return cert;
        }

        public String getCertSN() {
            return certSN;
        }

        public String getSignValue() {
            return signValue;
        }

        public void setCert(String cert) {
            this.cert = cert;
        }

        public void setCertSN(String certSN) {
            this.certSN = certSN;
        }

        public void setSignValue(String signValue) {
            this.signValue = signValue;
        }
    }


}
