package com.garlator.ksyunyiqian.bean.response;

import java.util.List;

/**
 * Reply of /authcert/query/user: the users matching the searched name, phone or UUID, as an array
 * (empty when nobody matches).
 */
public class AuthSignQueryUserResponse extends BaseResponse {

    private List<AuthSignUserInfo> data;

    public List<AuthSignUserInfo> getData() {
        return data;
    }

    public static class AuthSignUserInfo {
        private int userId;
        private String userName;
        private String uuid;
        private String phone;

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUuid() {
            return uuid;
        }

        public String getPhone() {
            return phone;
        }
    }
}
