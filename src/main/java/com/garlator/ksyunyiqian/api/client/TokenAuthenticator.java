/*
 * Renews the session token when OkHttp reports an authentication failure, then replays the failed
 * request with the new token. It signs the stored refresh token with RSA and calls
 * SignApiService.refreshToken synchronously. On success it writes both new tokens back to
 * UserSession before the retry. On any failure it returns null, so the original response reaches
 * the caller.
 */
package com.garlator.ksyunyiqian.api.client;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.api.ApiRequests;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import retrofit2.Call;

/**
 * OkHttp calls authenticate after an authentication challenge; returning a request retries the
 * call, and returning null hands the failing response back to the caller.
 */
class TokenAuthenticator implements Authenticator {
    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
        // Calls that got their 401 together refresh one at a time: a call whose token another one
        // has renewed meanwhile is retried with the new token, not refreshed again.
        String sentToken = response.request().header("token");
        // A request sent without a token header skips this check and goes on to refresh.
        if (sentToken != null && !sentToken.equals(UserSession.getToken())) {
            return response.request().newBuilder().header("token", UserSession.getToken()).build();
        }
        String refreshToken = UserSession.getRefreshToken();
        String privateKey = "RSA_PRIVATE_KEY_PLACEHOLDER";
        String refreshSign = CryptoUtil.rsaSign(privateKey, refreshToken);
        String token;

        //同步请求方式，获取最新的Token
        StringUtil.logDebug("authenticate refreshToken: url = " + UserSession.getServerUrl() + "/user/refresh");

        Call<ResponseBody> refreshCall = RetrofitClient.getInstance().createService(SignApiService.class)
                .refreshToken(BaseUrlStore.getBaseUrlPath(), refreshToken, UserSession.getNodeCode(), StringUtil.urlEncode(refreshSign), "1");

        // Runs on the thread that got the challenge. An IOException here leaves authenticate and
        // fails the original call with it.
        retrofit2.Response<ResponseBody> refreshReply = refreshCall.execute();  //这里采用的是同步的方法

        if (refreshReply.isSuccessful()) {
            ResponseBody body = refreshReply.body();
            String tokenJson = body.string();
            LoginResponse tokenRefreshResponse = JsonUtil.fromJson(StringUtil.urlDecode(tokenJson), LoginResponse.class);

            // Only ret 0 counts as success. Any other code keeps no new token, uploads a log line
            // and marks the session logged out, so the failure reaches the caller.
            if (tokenRefreshResponse.getRet() == 0) {
                // 1.注意将最新的Token缓存到本地
                UserSession.setToken(tokenRefreshResponse.getData().getToken());
                UserSession.setRefreshToken(tokenRefreshResponse.getData().getRefreshToken());
                token = tokenRefreshResponse.getData().getToken();
            } else {
                ApiRequests.uploadLog(MyApplication.getAppContext(), "LOG_REFRESH_TOKEN", "网络异常:" + tokenRefreshResponse.getMsg(), null);
                // 2.刷新失败，标记为未登录
                UserSession.setLoggedIn(false);
                token = null;
            }
        } else {
            // A non-2xx reply logs the status and error body but, unlike a ret error, leaves the
            // session state untouched.
            StringUtil.logDebug("authenticate http status" + refreshReply.code());
            StringUtil.logDebug("authenticate http errMsg" + refreshReply.errorBody().string());
            token = null;
        }


        // 3.携带正确的Token来重试之前的请求
        return token != null ?
                response.request().newBuilder().header("token", token).build() : null;
    }

}
