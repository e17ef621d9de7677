package com.garlator.ksyunyiqian.cert;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Changing 1L makes copies serialized under the old
 * value unreadable. Every String field may be null.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public String userId;
    public String idNo;
    public String name;
    public String userType;
    public String wechatId;
    public String mobile;
    public String email;
    public String company;
    public String address;
    public String logo;
    public String nickName;
    public String createTime;
    public int authStatus;
    public String algVersion;
    public String industryCode;
    public String city;
    public String province;
    public String uuid;
    public String account;
    public int certStatus;
}
