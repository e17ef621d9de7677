/*
 * Extends BaseResponse with a CMAStatus payload of three Integer codes: status, trust and
 * authStatus.
 */
package com.garlator.ksyunyiqian.bean.response;

public class CMAResponse extends BaseResponse {

    private CMAStatus data;

    public CMAStatus getData() {
        return data;
    }

    public void setData(CMAStatus data) {
        this.data = data;
    }

    public static class CMAStatus {
        /**
         * Boxed Integers, so an absent code reads as null; comparing one with == to an int literal
         * unboxes it and throws NullPointerException when it is null.
         */
        private Integer status;
        private Integer trust;
        private Integer authStatus;

        public Integer getAuthStatus() {
            return authStatus;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getTrust() {
            return trust;
        }

        public void setAuthStatus(Integer authStatus) {
            this.authStatus = authStatus;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setTrust(Integer trust) {
            this.trust = trust;
        }
    }
}
