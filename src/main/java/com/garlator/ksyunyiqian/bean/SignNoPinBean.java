/*
 * Two-level lookup: phoneMap maps a string key to a CertInfo, whose certMap maps a second string
 * key to a CertStatusInfo with two Boolean flags and a signPin string. Reading one status means
 * getPhoneMap().get(k1).getCertMap().get(k2), and either map or entry may be null when never set,
 * so each step needs a check.
 */
package com.garlator.ksyunyiqian.bean;

import java.util.Map;

public class SignNoPinBean {
    private Map<String, CertInfo> phoneMap;

    public Map<String, CertInfo> getPhoneMap() {
        return phoneMap;
    }

    public void setPhoneMap(Map<String, CertInfo> phoneMap) {
        this.phoneMap = phoneMap;
    }

    public static class CertInfo {
        private Map<String, CertStatusInfo> certMap;

        public Map<String, CertStatusInfo> getCertMap() {
            return certMap;
        }

        public void setCertMap(Map<String, CertStatusInfo> certMap) {
            this.certMap = certMap;
        }
    }

    public static class CertStatusInfo {
        /**
         * Boxed Booleans, so an unset flag is null rather than false; unboxing it directly in a
         * condition throws NullPointerException.
         */
        private Boolean localSign;
        private Boolean noPinSign;
        private String signPin;

        public Boolean getLocalSign() {
            return localSign;
        }

        public Boolean getNoPinSign() {
            return noPinSign;
        }

        public String getSignPin() {
            return signPin;
        }

        public void setLocalSign(Boolean localSign) {
            this.localSign = localSign;
        }

        public void setNoPinSign(Boolean noPinSign) {
            this.noPinSign = noPinSign;
        }

        public void setSignPin(String signPin) {
            this.signPin = signPin;
        }
    }
}
