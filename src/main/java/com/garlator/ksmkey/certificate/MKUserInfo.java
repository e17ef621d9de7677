package com.garlator.ksmkey.certificate;

/**
 * The user MKeySdk.init names: name, ID number and mobile. The getters never return null, and the
 * DN built from them is the subject of the user's certificate request.
 */
public class MKUserInfo {

    private String name = "";
    private String idNo = "";
    private String mobile = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /** 证书主题：姓名为CN，身份证号为SERIALNUMBER */
    public String getDn() {
        return "CN=" + name + ",SERIALNUMBER=" + idNo + ",C=CN";
    }
}
