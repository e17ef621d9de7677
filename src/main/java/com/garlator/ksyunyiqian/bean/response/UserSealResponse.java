package com.garlator.ksyunyiqian.bean.response;

/**
 * Reply of GET /user/seal: the seal image as standard Base64, null when none is set.
 */
public class UserSealResponse extends BaseResponse {

    private UserSeal data;

    public UserSeal getData() {
        return data;
    }

    public static class UserSeal {
        private String seal;

        public String getSeal() {
            return seal;
        }
    }
}
