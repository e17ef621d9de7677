/*
 * Extends BaseResponse with a CertLogDetail payload of eight strings for one log entry: action and
 * app names, a message, signing algorithm and value, a summary, a time and bizSn. Only getMsg and
 * getSummary substitute "" for null; the other six getters return null for unset fields.
 */
package com.garlator.ksyunyiqian.bean.response;

public class CertLogDetailResponse extends BaseResponse {

    private CertLogDetail data;
    public CertLogDetail getData() {
        return data;
    }

    public void setData(CertLogDetail data) {
        this.data = data;
    }

    public static class CertLogDetail {
        private String actionName;
        private String appName;
        private String msg;
        private String signAlg;
        private String signValue;
        private String summary;
        private String time;
        /**
         * Written through setBinSn and read through getBizSn.
         */
        private String bizSn;

        public String getActionName() {
            return actionName;
        }

        public String getAppName() {
            return appName;
        }

        public String getBizSn() {
            return bizSn;
        }

        /**
         * A detail with no message reads back as "" here, while getSignValue on the same object
         * still returns null.
         */
        public String getMsg() {
            return msg == null ? "" : msg;
        }

        public String getSignAlg() {
            return signAlg;
        }

        public String getSignValue() {
            return signValue;
        }

        public String getSummary() {
            return summary == null ? "" : summary;
        }

        public String getTime() {
            return time;
        }

        public void setActionName(String actionName) {
            this.actionName = actionName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setBinSn(String bizSn) {
            this.bizSn = bizSn;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setSignAlg(String signAlg) {
            this.signAlg = signAlg;
        }

        public void setSignValue(String signValue) {
            this.signValue = signValue;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }
}
