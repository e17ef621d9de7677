/*
 * Extends BaseResponse with a data payload holding a totalCount and a list of AuthSignAuthSelfUser
 * entries. Each entry carries an authorization id, a user id, name, phone and UUID, an open flag
 * and a reason string. Callers reach entries through getData().getList(); both data and list stay
 * null until their setters run, so each step needs a null check.
 */
package com.garlator.ksyunyiqian.bean.response;

import java.util.List;

//自授权查询
public class AuthSignQuerySelfResponse extends BaseResponse {

    private AuthSignAuthSelfData data;

    public AuthSignAuthSelfData getData() {
        return data;
    }

    public void setData(AuthSignAuthSelfData data) {
        this.data = data;
    }

    public static class AuthSignAuthSelfData {
        /**
         * Set independently of list, so it is not derived from list.size(); a list of 3 entries
         * leaves totalCount at 0 unless setTotalCount is also called.
         */
        private int totalCount;
        private List<AuthSignAuthSelfUser> list;

        public List<AuthSignAuthSelfUser> getList() {
            return list;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setList(List<AuthSignAuthSelfUser> list) {
            this.list = list;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }

    public static class AuthSignAuthSelfUser {
        /**
         * The int ids read 0 when unset, while the String fields read null.
         */
        private int authId;
        private String authUserName;
        private String authUserPhone;
        private String authUUID;
        private int authUserId;
        /**
         * Read by isOpenAuth() and written by setOpenAuth(); as a primitive it is false for each
         * new entry.
         */
        private boolean isOpenAuth;
        /**
         * Its accessors are getsReason() and setsReason(), with the lowercase s kept right after
         * get and set.
         */
        private String sReason;

        public int getAuthId() {
            return authId;
        }

        public String getAuthUUID() {
            return authUUID;
        }

        public int getAuthUserId() {
            return authUserId;
        }

        public String getAuthUserName() {
            return authUserName;
        }

        public String getAuthUserPhone() {
            return authUserPhone;
        }

        public String getsReason() {
            return sReason;
        }

        public boolean isOpenAuth() {
            return isOpenAuth;
        }

        public void setAuthId(int authId) {
            this.authId = authId;
        }

        public void setAuthUserName(String authUserName) {
            this.authUserName = authUserName;
        }

        public void setAuthUserPhone(String authUserPhone) {
            this.authUserPhone = authUserPhone;
        }

        public void setAuthUUID(String authUUID) {
            this.authUUID = authUUID;
        }

        public void setAuthUserId(int authUserId) {
            this.authUserId = authUserId;
        }

        public void setOpenAuth(boolean openAuth) {
            isOpenAuth = openAuth;
        }

        public void setsReason(String sReason) {
            this.sReason = sReason;
        }
    }
}
