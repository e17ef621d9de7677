/*
 * Extends BaseResponse with a ConfigSeal payload holding one primitive boolean, seal, which reads
 * false whenever it was never set.
 */
package com.garlator.ksyunyiqian.bean.response;

public class ConfigSealResponse extends BaseResponse {

    private ConfigSeal data;

    public ConfigSeal getData() {
        return data;
    }

    public void setData(ConfigSeal data) {
        this.data = data;
    }

    public static class ConfigSeal {
        private boolean seal;

        public boolean isSeal() {
            return seal;
        }

        public void setSeal(boolean seal) {
            this.seal = seal;
        }
    }
}
