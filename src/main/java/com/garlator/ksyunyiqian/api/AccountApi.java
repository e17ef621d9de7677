/*
 * Sends account requests for SMS codes, password, SMS and WeChat logins, registration, password
 * change, token refresh, account and WeChat binding, user info and WeChat QR codes, each as an
 * asynchronous Retrofit call through a SignApiService obtained from the shared RetrofitClient.
 * Request arguments come from the caller plus values read at call time from BaseUrlStore and
 * UserSession, and some methods first RSA-sign selected fields with PRIVATE_KEY through
 * CryptoUtil. Every response runs through one pipeline: read the body text, URL-decode it with
 * StringUtil, parse it with JsonUtil into a bean, then report a numeric code and message, plus
 * data for TextDataCallback. Only refreshAccessToken writes to UserSession, storing the new token
 * pair before notifying the caller. A null callback is accepted everywhere and simply receives
 * nothing.
 */
package com.garlator.ksyunyiqian.api;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.bean.response.QRCodeWxResponse;
import com.garlator.ksyunyiqian.bean.response.WechatInfoResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.security.MessageDigest;

/**
 * 账号相关接口
 */
public class AccountApi {

    // 请求签名用的 RSA 私钥（PKCS#8, Base64）
    private static final String PRIVATE_KEY = "RSA_PRIVATE_KEY_PLACEHOLDER";

    // 短信验证
    public static void checkSmsCode(String phone, String smsCode, String smsType, final TextCallback callback) {
        // A fresh SignApiService proxy is requested from the RetrofitClient singleton on every
        // call; this class keeps no service instance of its own, so the methods here share no
        // request object.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // The base URL path is read from BaseUrlStore at the moment of the call and passed first.
        // Phone, code and type follow unsigned and without URL encoding, in the order the service
        // method declares them, so swapping two String arguments would compile yet send the wrong
        // values.
        apiService.checkSmsCode(
                BaseUrlStore.getBaseUrlPath(),
                phone,
                smsCode,
                smsType
        ).enqueue(new Callback<ResponseBody>() {
            // Runs once the HTTP exchange finishes with any status code, and turns the outcome
            // into at most one callback call, unless the callback itself throws.
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // These result codes are shared by every call in this class. 100100 means
                // response.isSuccessful() was false, with response.code() in the message. 100110 comes from onFailure.
                // 100420 means response.body() was null, and 100430 means the decoded body was empty.
                // 100400 means JSON parsing gave null, and 100411 covers any exception while
                // handling. Otherwise the server's ret and msg pass through unchanged.
                if (response.isSuccessful()) {
                    // Anything thrown inside this try, including by the callback itself, is
                    // reported as 100411. A callback that throws is therefore called a second
                    // time.
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            // OkHttp's ResponseBody.string() reads the whole body into memory and
                            // consumes it, so the text is taken once here and kept in data.
                            // URL-decoding runs before parsing, so JsonUtil only ever sees the
                            // decoded text.
                            String data = StringUtil.urlDecode(response.body().string());
                            // If urlDecode produced an empty string, no parsing is tried and
                            // 100430 is reported. A body of only spaces is not empty by this test
                            // and goes on to JsonUtil.
                            if (!data.isEmpty()) {
                                // Parsing runs even with a null callback, and its result is then
                                // discarded. Should fromJson return null, the code below reports
                                // 100400; should it throw instead, the catch reports 100411, so
                                // the same unreadable body can give either code depending on
                                // JsonUtil.
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // Whatever ret the server sends, zero or not, is forwarded
                                        // with its msg; this method makes no decision based on
                                        // ret.
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        // The raw body text is not included in this message, so
                                        // the caller cannot see what failed to parse.
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                // Example: a 200 reply whose decoded body text is empty reaches
                                // this branch and produces 100430.
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            // Retrofit returns a null body for a successful 204 or 205 reply, so
                            // such a status ends here as 100420 rather than as 100430.
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            // getLocalizedMessage() may return null, and string concatenation then
                            // puts the text null inside the brackets.
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        // Any status outside 200-299, for example 401 or 500, ends here with that
                        // number in the brackets. The error body is not read, so any server
                        // message in it does not reach the caller.
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            // Retrofit calls onFailure when no HTTP response was obtained, for example on a
            // connection error or timeout, or when the call was cancelled.
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    // The message is built from the Throwable alone; there is no status code in
                    // this path, which is why it uses a code separate from 100100.
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 发送短信验证码
    public static void sendSmsCode(String phone, String smsType, String businessCode, final TextCallback callback) {
        // Only the phone is signed. smsType and businessCode go out unsigned and without URL encoding.
        String signature = CryptoUtil.rsaSign(PRIVATE_KEY, phone);
        // Signing happens before this line and outside any try, so an exception from rsaSign or
        // from building the service propagates to the caller and the callback is never invoked.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // The signature goes through urlEncode while phone, smsType and businessCode do not. If
        // the signature text contains characters such as '+', '/' or '=', encoding keeps them from
        // being changed in a query or form body.
        apiService.sendSmsCode(
                BaseUrlStore.getBaseUrlPath(),
                phone,
                StringUtil.urlEncode(signature),
                smsType,
                businessCode
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // From here on the reply handling matches checkSmsCode code for code; only the
                // request built above differs.
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // On success only ret and msg reach the caller; nothing
                                        // about the sent code is kept in this class.
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 账号密码登录
    public static void loginByPassword(String loginId, String password, final TextDataCallback callback) {
        // The signed text joins loginId and the raw password with "##": loginId "alice" with
        // password "pw123" gives "alice##pw123". The password is signed before URL encoding, so
        // the signature covers the unencoded text while the request carries the encoded one.
        String signature = CryptoUtil.rsaSign(PRIVATE_KEY, loginId + "##" + password);
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // loginByPhone receives, in order, the base URL path, loginId unencoded, the URL-encoded
        // password and signature, the literal "1" and the node code from UserSession.
        apiService.loginByPhone(
                BaseUrlStore.getBaseUrlPath(),
                loginId,
                StringUtil.urlEncode(password),
                StringUtil.urlEncode(signature),
                "1",
                UserSession.getNodeCode()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // The reply is read as LoginResponse instead of BaseResponse so
                                // that its data object can be handed to the caller.
                                LoginResponse signBean = JsonUtil.fromJson(data, LoginResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // Data is passed on only when ret is 0. With the null
                                        // check below, a callback call carrying code 0 from this
                                        // method always has non-null data.
                                        if (signBean.getRet() == 0) {
                                            if (null == signBean.getData()) {
                                                // A success reply without data is reported as 100440
                                                // with a local message, so the server's msg is
                                                // dropped in this case.
                                                callback.onTextDataChanged(100440, "数据为空", null);
                                            } else {
                                                // The data object goes to the caller as is; nothing
                                                // here writes it to UserSession, unlike
                                                // refreshAccessToken.
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData());
                                            }
                                        } else {
                                            // For any non-zero ret the data is replaced by null
                                            // even if the server sent some.
                                            callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                        }
                                    } else {
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        // None of the local codes in this method carries data; the third argument
                        // is null on every path except ret 0 with data present.
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    // 账号验证码登录
    public static void loginByCode(String loginId, String smsCode, final TextDataCallback callback) {
        // Signs loginId and smsCode joined by "##", so loginId "alice" with code "123456" signs
        // "alice##123456", the same key and format as loginByPassword.
        String signature = CryptoUtil.rsaSign(PRIVATE_KEY, loginId + "##" + smsCode);
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // Unlike loginByPassword, the second field, here the SMS code, is sent without URL
        // encoding; only the signature is encoded.
        apiService.loginBySms(
                BaseUrlStore.getBaseUrlPath(),
                loginId,
                smsCode,
                StringUtil.urlEncode(signature),
                "1",
                UserSession.getNodeCode()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                LoginResponse signBean = JsonUtil.fromJson(data, LoginResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // Same ret rules as loginByPassword: ret 0 with data
                                        // passes the data, ret 0 without data becomes 100440, and
                                        // any other ret passes null.
                                        if (signBean.getRet() == 0) {
                                            if (null == signBean.getData()) {
                                                callback.onTextDataChanged(100440, "数据为空", null);
                                            } else {
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData());
                                            }
                                        } else {
                                            callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                        }
                                    } else {
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    // 修改密码(用旧密码)
    public static void changePassword(String oldPassword, String newPassword, final TextCallback callback) {
        // No RSA signature is made here; the request carries the session token read from
        // UserSession when this method runs, so whatever token is stored at that moment is sent.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // Both old and new passwords are URL-encoded before sending. By contrast, register sends a
        // Base64 SHA-256 digest in place of the password.
        apiService.changePassword(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                StringUtil.urlEncode(oldPassword),
                StringUtil.urlEncode(newPassword)
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // Only ret and msg come back, and UserSession is left
                                        // unchanged, so the stored token is the same after this
                                        // call as before it.
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 注册
    public static void register(String phone, String smsCode, String password, final TextCallback callback) {
        // This try only covers work done before enqueue(...) is called: the digest, the encoding and
        // building the call. Failures after that arrive through onResponse or onFailure and use their own codes.
        try {
            // If SHA-256 is not available, getInstance throws NoSuchAlgorithmException, which the
            // outer catch reports as 100410 before any request exists.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // String.getBytes() with no argument uses the platform default charset, UTF-8 on
            // Android, so the digest of a non-ASCII password depends on that encoding. A null
            // password throws NullPointerException here and is reported as 100410.
            byte[] digestedBytes = md.digest(password.getBytes());
            // SHA-256 gives 32 bytes, and Base64 turns 32 bytes into 44 characters ending in one
            // '=' (11 groups of 4, the last one padded). NO_WRAP keeps the result on one line
            // without a trailing newline.
            String SHA256 = Base64.encodeToString(digestedBytes, Base64.NO_WRAP);

            // The service is built inside the try, so a failure while building it is also reported
            // as 100410.
            SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
            // The digest is URL-encoded because Base64 text can contain '+', '/' and '='. Phone
            // and smsCode are sent as given, and no RSA signature is attached.
            apiService.registerUser(
                    BaseUrlStore.getBaseUrlPath(),
                    phone,
                    smsCode,
                    StringUtil.urlEncode(SHA256)
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            //有返回值数据
                            if (null != response.body()) {
                                String data = StringUtil.urlDecode(response.body().string());
                                if (!data.isEmpty()) {
                                    BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                    if (null != callback) {
                                        if (null != signBean) {
                                            // Registration results come back as ret and msg only;
                                            // no token from this reply is kept in UserSession.
                                            callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                        } else {
                                            callback.onTextChanged(100400, "响应数据解析失败");
                                        }
                                    }
                                } else {
                                    if (null != callback) {
                                        callback.onTextChanged(100430, "服务返回数据为空");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100420, "响应数据为空");
                                }
                            }
                        } catch (Exception e) {
                            if (null != callback) {
                                callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                            }
                        }
                    } else {
                        if (null != callback) {
                            callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (null != callback) {
                        callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                    }
                }
            });
        } catch (Exception e) {
            // This is the only path in the class that reports 100410, and it runs synchronously on
            // the calling thread before register returns, while the other outcomes arrive later
            // through the enqueued callbacks.
            if (null != callback) {
                callback.onTextChanged(100410, "请求错误[" + e.getLocalizedMessage() + "]");
            }
        }
    }


    // 刷新访问令牌
    public static void refreshAccessToken(final TextDataCallback callback) {
        // The refresh token is read once, so the same value is both signed and sent even if
        // UserSession changes while the request is being built.
        String refreshToken = UserSession.getRefreshToken();
        // "".equalsIgnoreCase(x) is true only for an empty string, so this tests for null or
        // empty. A token made only of spaces passes and is signed and sent.
        if (null != refreshToken && !"".equalsIgnoreCase(refreshToken)) {
            // Only the refresh token itself is signed, with no separator or other fields, unlike
            // the logins that sign two values joined by "##".
            String signature = CryptoUtil.rsaSign(PRIVATE_KEY, refreshToken);
            SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
            // Argument order differs from the login calls: here the node code comes before the
            // signature and the literal "1" comes last. This order must match the SignApiService
            // declaration.
            apiService.refreshToken(
                    BaseUrlStore.getBaseUrlPath(),
                    refreshToken,
                    UserSession.getNodeCode(),
                    StringUtil.urlEncode(signature),
                    "1"
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            //有返回值数据
                            if (null != response.body()) {
                                String data = StringUtil.urlDecode(response.body().string());
                                if (!data.isEmpty()) {
                                    // Read as LoginResponse because the reply data carries both a
                                    // token and a refresh token.
                                    LoginResponse signBean = JsonUtil.fromJson(data, LoginResponse.class);
                                    // The token update below sits inside this callback check, so
                                    // with a null callback the request is still sent but the new
                                    // tokens are never stored, even on ret 0.
                                    if (null != callback) {
                                        if (null != signBean) {
                                            if (signBean.getRet() == 0) {
                                                // A success reply without data reports 100440 and
                                                // leaves both stored tokens as they were.
                                                if (null == signBean.getData()) {
                                                    callback.onTextDataChanged(100440, "数据为空", null);
                                                } else {
                                                    //刷新token和refreshToken
                                                    UserSession.setToken(signBean.getData().getToken());
                                                    // Values from the reply are stored as they are; if
                                                    // the refresh token in data were null, UserSession
                                                    // would hold null and the next refreshAccessToken
                                                    // call would stop at the code-10 branch without
                                                    // sending anything.
                                                    UserSession.setRefreshToken(signBean.getData().getRefreshToken());
                                                    // Both tokens are saved before the callback runs, so
                                                    // code in the callback already sees the new pair through
                                                    // UserSession. The caller gets only the new token
                                                    // string as data, not the whole data object.
                                                    callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData().getToken());
                                                }
                                            } else {
                                                // Any non-zero ret leaves UserSession as it was and
                                                // gives the caller null data.
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                            }
                                        } else {
                                            callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                        }
                                    }
                                } else {
                                    if (null != callback) {
                                        callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100420, "响应数据为空", null);
                                }
                            }
                        } catch (Exception e) {
                            if (null != callback) {
                                // An exception from either UserSession setter also lands here as
                                // 100411; a token written before the exception stays written.
                                callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                            }
                        }
                    } else {
                        if (null != callback) {
                            callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (null != callback) {
                        callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                    }
                }
            });
        } else {
            if (null != callback) {
                // Without a refresh token nothing is sent: code 10 is reported at once,
                // synchronously on the calling thread, and UserSession is not touched.
                callback.onTextDataChanged(10, "refreshToken为空", null);
            }
        }
    }

    // 校验短信验证码
    public static void verifySmsCode(String smsCode, String smsType, final TextCallback callback) {
        // Unlike checkSmsCode, which sends a phone number, this request identifies the user by the
        // session token from UserSession.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // The token, smsCode and smsType are sent as given, without encoding or signature.
        apiService.verifySmsCode(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                smsCode,
                smsType
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // The result is reported as ret and msg only; nothing is
                                        // written to UserSession.
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 获取个人信息
    public static void fetchUserInfo(final TextCallback callback) {
        // Takes no arguments; the request is built only from the base URL path and the session
        // token read at call time.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        apiService.getUser(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // The body is parsed only as BaseResponse and the callback takes
                                // just ret and msg, so no user fields reach the caller through
                                // this method.
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }


    // 绑定账号
    public static void bindAccount(String user, String pwd, String smsCode, final TextCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // user and pwd are sent as given while only smsCode is URL-encoded; no session token and
        // no signature are included.
        apiService.bindAccount(
                BaseUrlStore.getBaseUrlPath(),
                user,
                pwd,
                StringUtil.urlEncode(smsCode)
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // The binding outcome comes back as ret and msg only, and
                                        // UserSession is not updated.
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 解绑微信
    public static void unbindWechat(final TextCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // The session token is the only argument after the base URL path; no openId is sent,
        // unlike bindWechat.
        apiService.unbindWx(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    // 获取公众号二维码
    public static void getWechatQrCode(String qrCodeId, final TextDataCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // Sends the session token with qrCodeId. On ret 0 the caller receives QRCodeWxResponse's
        // data object, never null.
        apiService.getWxQrCode(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                qrCodeId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // Read as QRCodeWxResponse so that its data object, not the whole
                                // response, can be returned.
                                QRCodeWxResponse signBean = JsonUtil.fromJson(data, QRCodeWxResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        if (signBean.getRet() == 0) {
                                            if (null == signBean.getData()) {
                                                // As with the logins, a ret of 0 without data is
                                                // turned into 100440 with null data.
                                                callback.onTextDataChanged(100440, "数据为空", null);
                                            } else {
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData());
                                            }
                                        } else {
                                            callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                        }
                                    } else {
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    // 微信登录
    public static void loginByWechat(String content, String sign, final TextDataCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // content and sign are URL-encoded, and the client id is attached instead of a token. The
        // result follows the same LoginResponse rules as the other logins.
        apiService.getWxToken(
                BaseUrlStore.getBaseUrlPath(),
                StringUtil.urlEncode(content),
                StringUtil.urlEncode(sign),
                UserSession.getNodeCode(),
                "1"
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // The reply is read as LoginResponse and handled like the other
                                // logins; the returned login data is not written to UserSession
                                // here.
                                LoginResponse signBean = JsonUtil.fromJson(data, LoginResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        if (signBean.getRet() == 0) {
                                            if (null == signBean.getData()) {
                                                callback.onTextDataChanged(100440, "数据为空", null);
                                            } else {
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData());
                                            }
                                        } else {
                                            callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                        }
                                    } else {
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    // 微信登录
    public static void loginByWechatCode(String phone, String smsCode, String openId, final TextDataCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // Unlike loginByWechat, phone and smsCode are sent here without URL encoding. openId and
        // the client id are added.
        apiService.registerWxUser(
                BaseUrlStore.getBaseUrlPath(),
                phone,
                smsCode,
                openId,
                UserSession.getNodeCode(),
                "1"
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // Although the service method is registerWxUser, the reply is read
                                // as LoginResponse and data is passed only for ret 0 with data
                                // present, as in loginByCode.
                                LoginResponse signBean = JsonUtil.fromJson(data, LoginResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        if (signBean.getRet() == 0) {
                                            if (null == signBean.getData()) {
                                                callback.onTextDataChanged(100440, "数据为空", null);
                                            } else {
                                                callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), signBean.getData());
                                            }
                                        } else {
                                            callback.onTextDataChanged(signBean.getRet(), signBean.getMsg(), null);
                                        }
                                    } else {
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    // 绑定微信
    public static void bindWechat(String openId, final TextCallback callback) {
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        // The token and openId are sent as given. Only ret and msg come back to the caller.
        apiService.bindWx(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                openId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                BaseResponse signBean = JsonUtil.fromJson(data, BaseResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        callback.onTextChanged(signBean.getRet(), signBean.getMsg());
                                    } else {
                                        callback.onTextChanged(100400, "响应数据解析失败");
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextChanged(100430, "服务返回数据为空");
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    /**
     * Unlike the other calls, getUrl receives only the url, with no base URL path, token or client
     * id.
     */
    public static void getWechatInfo(String url, final TextDataCallback callback) {
        // No value from BaseUrlStore or UserSession is read anywhere in this method.
        SignApiService apiService = RetrofitClient.getInstance().createService(SignApiService.class);
        apiService.getUrl(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        //有返回值数据
                        if (null != response.body()) {
                            String data = StringUtil.urlDecode(response.body().string());
                            if (!data.isEmpty()) {
                                // The body is read as WechatInfoResponse, and no ret or status
                                // field of it is checked afterwards.
                                WechatInfoResponse signBean = JsonUtil.fromJson(data, WechatInfoResponse.class);
                                if (null != callback) {
                                    if (null != signBean) {
                                        // Any body that parses to a non-null object is reported as
                                        // code 0 with a fixed local message, and the whole parsed
                                        // object, not a nested data field, is passed as data.
                                        callback.onTextDataChanged(0, "成功", signBean);
                                    } else {
                                        // The non-success codes here are the same as in the other
                                        // methods, so a caller can handle them with shared code
                                        // even though the success code 0 is produced locally.
                                        callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                    }
                                }
                            } else {
                                if (null != callback) {
                                    callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                }
                            }
                        } else {
                            if (null != callback) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                        }
                    } catch (Exception e) {
                        if (null != callback) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (null != callback) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }
}
