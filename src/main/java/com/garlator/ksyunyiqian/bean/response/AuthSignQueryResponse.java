/*
 * Extends BaseResponse with a data payload holding a totalCount and a list of AuthSignUserInfo
 * entries. Each entry carries an authorization id, the authorized user's id, name, phone and UUID,
 * begin and end times as strings, a tip and a boolean selection flag. Callers reach entries
 * through getData().getList(); both data and list stay null until their setters run, so each step
 * needs a null check.
 */
package com.garlator.ksyunyiqian.bean.response;

import java.util.List;

public class AuthSignQueryResponse extends BaseResponse {

    private AuthSignAuthData data;

    public AuthSignAuthData getData() {
        return data;
    }

    public void setData(AuthSignAuthData data) {
        this.data = data;
    }

    public static class AuthSignAuthData {
        /**
         * Nothing links totalCount to the list: setting a list of 3 entries leaves totalCount at
         * whatever was set, 0 by default, so it is not derived from list.size().
         */
        private int totalCount;
        private List<AuthSignUserInfo> list;

        public List<AuthSignUserInfo> getList() {
            return list;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setList(List<AuthSignUserInfo> list) {
            this.list = list;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }

    public static class AuthSignUserInfo {
        private String authorizedPhone;
        private String authorizedUUID;
        private int authorizedUserId;
        private String authorizedUserName;
        /**
         * The int ids read 0 when unset, unlike the String fields, which read null.
         */
        private int authId;
        private String beginTime;
        private String endTime;
        private String tip;
        /**
         * Starts false for each new entry; its accessors are isSel() and setSel(), so the field's
         * is prefix does not appear in the setter name.
         */
        private boolean isSel;

        public int getAuthId() {
            return authId;
        }

        public String getAuthorizedPhone() {
            return authorizedPhone;
        }

        public String getAuthorizedUUID() {
            return authorizedUUID;
        }

        public int getAuthorizedUserId() {
            return authorizedUserId;
        }

        public String getAuthorizedUserName() {
            return authorizedUserName;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTip() {
            return tip;
        }

        public boolean isSel() {
            return isSel;
        }

        public void setAuthId(int authId) {
            this.authId = authId;
        }

        public void setAuthorizedPhone(String authorizedPhone) {
            this.authorizedPhone = authorizedPhone;
        }

        public void setAuthorizedUUID(String authorizedUUID) {
            this.authorizedUUID = authorizedUUID;
        }

        public void setAuthorizedUserId(int authorizedUserId) {
            this.authorizedUserId = authorizedUserId;
        }

        public void setAuthorizedUserName(String authorizedUserName) {
            this.authorizedUserName = authorizedUserName;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setSel(boolean sel) {
            isSel = sel;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }
    }

}
