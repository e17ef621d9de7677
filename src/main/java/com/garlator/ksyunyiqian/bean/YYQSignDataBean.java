/*
 * Serializable holder of four strings: appId, appKey, packName and signSrc, all carried along when
 * an instance is serialized. Every accessor is final, so a subclass can add state but cannot
 * change how these four fields are read or written.
 */
package com.garlator.ksyunyiqian.bean;

import java.io.Serializable;

public class YYQSignDataBean implements Serializable {

    private String appId;
    private String appKey;
    private String packName;
    private String signSrc;

    public final String getAppId() {
        return appId;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getPackName() {
        return packName;
    }

    public final String getSignSrc() {
        return signSrc;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public final void setPackName(String packName) {
        this.packName = packName;
    }

    public final void setSignSrc(String signSrc) {
        this.signSrc = signSrc;
    }
}
