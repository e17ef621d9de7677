/*
 * Holder for four strings (code, name, sdkUrl, url) whose getters turn a null field into "", so
 * callers can use the result without a null check.
 */
package com.garlator.ksyunyiqian.bean;

public class NodeIntranetInfoBean {
    private String code;
    private String name;
    private String sdkUrl;
    private String url;

    public String getCode() {
        // The substitution happens only on read; the setters store null as given, so the field
        // itself can still be null.
        return code == null ? "" : code;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getSdkUrl() {
        return sdkUrl == null ? "" : sdkUrl;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setCode(String code) {
        this.code = code;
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
