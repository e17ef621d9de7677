/*
 * Extends BaseResponse with data as a list of DeptDetail entries directly, not wrapped in an
 * object with a count as the other list payloads here are. Each entry holds six strings: code,
 * ifMarked, logo, name, sdkUrl and url.
 */
package com.garlator.ksyunyiqian.bean.response;

import java.util.List;

public class DeptListResponse extends BaseResponse {

    private List<DeptDetail> data;

    public List<DeptDetail> getData() {
        return data;
    }

    public void setData(List<DeptDetail> data) {
        this.data = data;
    }

    public static class DeptDetail {
        private String code;
        /**
         * A String rather than a boolean, so callers compare its text instead of testing it, and
         * whatever value is set is kept as is.
         */
        private String ifMarked;
        private String logo;
        private String name;
        private String sdkUrl;
        /**
         * Unlike NodeIntranetInfoBean, which holds the same code, name, sdkUrl and url fields,
         * these getters return null rather than "" for unset fields.
         */
        private String url;

        public String getCode() {
            return code;
        }

        public String getIfMarked() {
            return ifMarked;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public String getSdkUrl() {
            return sdkUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setIfMarked(String ifMarked) {
            this.ifMarked = ifMarked;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSdkUrl(String sdkUrl) {
            this.sdkUrl = sdkUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
