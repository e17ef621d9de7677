/*
 * Extends BaseResponse with a SignQuery payload of three strings, bizSn, desc and msg, each stored
 * and returned unchanged. Callers must null-check getData() before reading them, since nothing
 * here creates a SignQuery by default.
 */
package com.garlator.ksyunyiqian.bean.response;

public class SignQueryResponse extends BaseResponse {
    private SignQuery data;

    public SignQuery getData() {
        return data;
    }

    public void setData(SignQuery data) {
        this.data = data;
    }

    public static class SignQuery {
        private String bizSn;
        private String desc;
        private String msg;

        public String getBizSn() {
            return bizSn;
        }

        public String getDesc() {
            return desc;
        }

        public String getMsg() {
            return msg;
        }

        public void setBizSn(String bizSn) {
            this.bizSn = bizSn;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

}
