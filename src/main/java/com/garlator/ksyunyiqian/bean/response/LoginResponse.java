package com.garlator.ksyunyiqian.bean.response;

/**
 * Reply of the logins and of /user/refresh: the access token and the token that renews it.
 */
public class LoginResponse extends BaseResponse {

    private Tokens data;

    public Tokens getData() {
        return data;
    }

    public static class Tokens {
        private String token;
        private String refreshToken;

        public String getToken() {
            return token;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
