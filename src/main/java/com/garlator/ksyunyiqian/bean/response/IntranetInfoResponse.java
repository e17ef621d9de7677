/*
 * Extends BaseResponse with an IntranetInfo payload of two strings, appUrl and sdkUrl; unlike
 * NodeIntranetInfoBean, its getters return null, not "", when a field was never set.
 */
package com.garlator.ksyunyiqian.bean.response;

public class IntranetInfoResponse extends BaseResponse {

    private IntranetInfo data;

    public IntranetInfo getData() {
        return data;
    }

    public void setData(IntranetInfo data) {
        this.data = data;
    }

    public static class IntranetInfo {
        private String appUrl;
        private String sdkUrl;

        public String getAppUrl() {
            return appUrl;
        }

        public String getSdkUrl() {
            return sdkUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public void setSdkUrl(String sdkUrl) {
            this.sdkUrl = sdkUrl;
        }
    }
}
