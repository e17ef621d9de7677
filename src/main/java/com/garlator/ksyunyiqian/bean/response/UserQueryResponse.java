/*
 * Holds the parsed reply of /user/query: BaseResponse supplies ret and msg, and data carries one
 * UserRecord. The class has only getters, so every value comes from the reply as parsed; nothing
 * in the app writes to it.
 */
package com.garlator.ksyunyiqian.bean.response;

/**
 * Reply of /user/query: the logged-in user's record. systemVersion is numeric text ("1" turns the
 * authorisation entries on).
 */
public class UserQueryResponse extends BaseResponse {

    /**
     * Read data only after getRet() is 0; on any other ret, msg explains the failure.
     */
    private UserRecord data;

    public UserRecord getData() {
        return data;
    }

    public static class UserRecord {
        /**
         * Text here, while the user search reply carries userId as an int, so comparing the two
         * needs a conversion.
         */
        private String userId;
        private String uuid;
        private String userName;
        private String nickName;
        private String userType;
        private String idNo;
        private String email;
        private String phone;
        private String company;
        private String province;
        private String city;
        private String address;
        private String logo;
        private String industryCode;
        /**
         * The only numeric field of the record; every other value is compared as text.
         */
        private int authStatus;
        private String createTime;
        private String wechatId;
        /**
         * Kept as text, so it is compared with "1" as a string rather than as a number.
         */
        private String systemVersion;

        public String getUserId() {
            return userId;
        }

        public String getUuid() {
            return uuid;
        }

        public String getUserName() {
            return userName;
        }

        public String getNickName() {
            return nickName;
        }

        public String getUserType() {
            return userType;
        }

        public String getIdNo() {
            return idNo;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getCompany() {
            return company;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getAddress() {
            return address;
        }

        public String getLogo() {
            return logo;
        }

        public String getIndustryCode() {
            return industryCode;
        }

        public int getAuthStatus() {
            return authStatus;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getWechatId() {
            return wechatId;
        }

        public String getSystemVersion() {
            return systemVersion;
        }
    }
}
