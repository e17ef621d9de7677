/*
 * Wraps each authorization-signing request in a static method that gets a SignApiService from
 * RetrofitClient, adds the current base URL path from BaseUrlStore and the session token from
 * UserSession, and queues the call asynchronously. Every reply takes the same path: the body is
 * read as text, URL-decoded with StringUtil, parsed by JsonUtil into a response type, and reduced
 * to a code and a message. The query and sign methods also pass a data object. Methods taking a
 * TextCallback report only ret and msg. Those taking a TextDataCallback also pass data, which is
 * non-null only when ret is 0. Local failures use fixed codes: 100100 for a non-2xx status, 100110
 * for a transport failure, and 100400 to 100440 for body, read and parse problems.
 */
package com.garlator.ksyunyiqian.api;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.bean.response.AuthSignQueryResponse;
import com.garlator.ksyunyiqian.bean.response.AuthSignQuerySelfResponse;
import com.garlator.ksyunyiqian.bean.response.AuthSignQueryUserResponse;
import com.garlator.ksyunyiqian.bean.response.AuthSignSignResponse;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

/**
 * 授权签名类
 */
public class AuthSignApi {

    /**
     * 修改授权的起止时间
     *
     * @param authIdList 授权标识,多个以逗号分隔
     * @param beginTime  起始日期 yyyy-MM-dd
     * @param endTime    截止日期 yyyy-MM-dd
     * @param callback   回调对象
     */
    public static void updateAuthSign(String authIdList, String beginTime, String endTime, final TextCallback callback) {
        // The token and base path are read when this call is built, not when the reply arrives.
        // The request is queued asynchronously and this method returns at once, so the only way to
        // get the outcome is the callback. The ids (for example "12,15") and the dates are sent
        // as given, with no URL encoding, unlike the data in signAuth.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .updateAuthCert(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), authIdList, beginTime, endTime)
                .enqueue(new Callback<ResponseBody>() {
                    // Retrofit calls this for any HTTP reply, error statuses included, so the
                    // status check below decides between parsing the body and reporting 100100.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // isSuccessful is true only for status codes 200 to 299. A 404, for
                        // example, skips to the else branch and is reported as 100100 with "[404]"
                        // appended to the message.
                        if (response.isSuccessful()) {
                            // The try covers reading, decoding and parsing, so an exception from
                            // any of them becomes a 100411 report. The callback calls are inside
                            // the try too, so an exception thrown by the callback itself also
                            // lands in this catch.
                            try {
                                // A successful status can still arrive with no body object. That
                                // case is reported as 100420 before anything is read.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                } else {
                                    // string() reads the whole body into memory and can only be
                                    // done once per response, so the decoded text is kept in a
                                    // local. The raw body is URL-decoded before it is treated as
                                    // JSON.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    // A body that decodes to an empty string is reported as 100430
                                    // and never reaches the JSON parser.
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                        }
                                    } else {
                                        // Only getRet and getMsg are read from the parsed
                                        // BaseResponse; nothing else in the reply reaches the
                                        // caller.
                                        BaseResponse baseResponse = JsonUtil.fromJson(text, BaseResponse.class);
                                        if (callback != null) {
                                            // A null from JsonUtil.fromJson counts as a parse
                                            // failure and is reported as 100400. Otherwise the
                                            // server's ret, whether zero or not, goes to the
                                            // caller untouched, so the caller has to check it.
                                            if (baseResponse != null) {
                                                callback.onTextChanged(baseResponse.getRet(), baseResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // The exception's localized message goes inside brackets after the
                                // fixed text. If the exception has no message, Java string
                                // concatenation puts the word "null" there.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            // The HTTP status code is appended in brackets; a 500 reply, for
                            // example, ends the message with "[500]".
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]");
                            }
                        }
                    }

                    // Retrofit calls this instead of onResponse when no HTTP reply was obtained,
                    // such as after a network error or a cancelled call. It is reported as 100110
                    // with the throwable's message in brackets.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]");
                        }
                    }

                });
    }

    /**
     * 申请免审批签名
     *
     * @param certSn   证书序列号
     * @param keyId    密钥标识
     * @param key      密钥
     * @param callback 回调对象
     */
    public static void applyAuth(String certSn, String keyId, String key, final TextCallback callback) {
        // Result handling is the same as in updateAuthSign: one callback call per outcome, with
        // the server's ret and msg passed on unchanged. certSn, keyId and key are sent as given,
        // with no checks or encoding here.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .openAuthCertConfig(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), certSn, keyId, key)
                .enqueue(new Callback<ResponseBody>() {
                    // Same mapping as updateAuthSign's onResponse: a non-2xx status gives 100100,
                    // a null body 100420, empty decoded text 100430, a failed parse 100400, and a
                    // thrown exception 100411. In every other case the server's ret and msg are
                    // passed on.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                } else {
                                    // Only the reply is URL-decoded here; the request side does no
                                    // matching encoding for this method.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                        }
                                    } else {
                                        BaseResponse baseResponse = JsonUtil.fromJson(text, BaseResponse.class);
                                        if (callback != null) {
                                            if (baseResponse != null) {
                                                // A parsed reply with a non-zero ret is passed
                                                // through as it is, not mapped to a local code, so
                                                // any failure from the server reaches the caller in
                                                // the server's own terms.
                                                callback.onTextChanged(baseResponse.getRet(), baseResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]");
                            }
                        }
                    }

                    // Transport failures report 100110 here, as in the other TextCallback methods,
                    // so callers can share one handler for the codes from all of them.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]");
                        }
                    }

                });
    }


    /**
     * 取消免审批签名(关闭本人证书的授权签名)
     *
     * @param id       证书序列号
     * @param callback 回调对象
     */
    public static void cancelAuthSign(String id, final TextCallback callback) {
        // Sends id, which the doc comment calls a certificate serial number, unchanged along with
        // the current base path and token. The outcome comes back only through callback. With a
        // null callback the request is still sent, but its result is dropped.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .closeAuthCertConfig(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), id)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                // Like every branch below, this one calls the callback at most
                                // once, and only after checking that the callback is not null.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                } else {
                                    // The text is decoded before the empty check, so a body that
                                    // is empty only after decoding still gives 100430.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                        }
                                    } else {
                                        BaseResponse baseResponse = JsonUtil.fromJson(text, BaseResponse.class);
                                        if (callback != null) {
                                            if (baseResponse != null) {
                                                // ret and msg come straight from the server's JSON;
                                                // no local code is substituted when ret is non-zero.
                                                callback.onTextChanged(baseResponse.getRet(), baseResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]");
                            }
                        }
                    }

                    // Called when no response was received, so there is no status code to report,
                    // only the throwable's message.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]");
                        }
                    }

                });
    }

    /**
     * 移除免审批签名(解除授权)
     *
     * @param id       授权标识,多个以逗号分隔
     * @param callback 回调对象
     */
    public static void revokeAuth(String id, final TextCallback callback) {
        // id may hold several authorization ids joined by commas, for example "3,7". The string is
        // forwarded as one value, with no splitting or checking.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .deleteAuthCert(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), id)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                } else {
                                    // Same read, decode and parse order as the other methods.
                                    // Reading happens first because parsing needs the decoded
                                    // text.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                        }
                                    } else {
                                        BaseResponse baseResponse = JsonUtil.fromJson(text, BaseResponse.class);
                                        if (callback != null) {
                                            if (baseResponse != null) {
                                                // The server's ret and msg are forwarded whether the
                                                // removal succeeded or not.
                                                callback.onTextChanged(baseResponse.getRet(), baseResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]");
                            }
                        }
                    }

                    // A network failure or cancelled call arrives here rather than in onResponse,
                    // and is reported as 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]");
                        }
                    }

                });
    }

    /**
     * 查询已配置免审批签名配置的用户列表
     *
     * @param callback      回调对象
     */
    public static void queryAuthSigns(final TextDataCallback callback) {
        // The fixed strings "0" and "500" are sent on every call, so a caller cannot ask for any
        // other values.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .queryAuthCerts(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), "0", "500")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a", null);
                                    }
                                } else {
                                    // Decoding comes before parsing, so the JSON parser only sees
                                    // the decoded text.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", null);
                                        }
                                    } else {
                                        // Parsed into AuthSignQueryResponse, whose data object is
                                        // handed to the caller as it is, with no copying or
                                        // filtering here.
                                        AuthSignQueryResponse queryResponse = JsonUtil.fromJson(text, AuthSignQueryResponse.class);
                                        if (callback != null) {
                                            if (queryResponse != null) {
                                                // Data is forwarded only when ret is 0. With a
                                                // non-zero ret, the server's code and message go out
                                                // with null data, even if the reply carried data.
                                                if (queryResponse.getRet() == 0) {
                                                    // A ret of 0 with no data is turned into the local
                                                    // code 100440. A TextDataCallback that receives 0
                                                    // can therefore count on data being non-null.
                                                    if (queryResponse.getData() == null) {
                                                        callback.onTextDataChanged(100440, "\u6570\u636e\u4e3a\u7a7a", null);
                                                    } else {
                                                        callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), queryResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), null);
                                                }

                                            } else {
                                                // Every error path in this method passes null as
                                                // data, so callers should read data only after
                                                // checking the code.
                                                callback.onTextDataChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25", null);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    // A read or decode exception, or one thrown while building or
                                    // delivering the result, ends here with null data.
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]", null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]", null);
                            }
                        }
                    }

                    // No HTTP reply was obtained, so the result is 100110 with null data.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]", null);
                        }
                    }

                });
    }

    /**
     * 查询自己给其它用户配置的免审批签名列表
     *
     * @param needFilter    以字符串形式提交的标志
     * @param callback      回调对象
     */
    public static void querySelfAuthSigns(final boolean needFilter, final TextDataCallback callback) {
        // needFilter is sent as the string "true" or "false". The same fixed "0" and "500" as in
        // queryAuthSigns go with it.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .queryAuthorizedCerts(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), "0", "500", String.valueOf(needFilter))
                .enqueue(new Callback<ResponseBody>() {
                    // Handled like queryAuthSigns, but the reply is parsed into
                    // AuthSignQuerySelfResponse.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a", null);
                                    }
                                } else {
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", null);
                                        }
                                    } else {
                                        // If JsonUtil.fromJson returns null for this type, the
                                        // caller gets 100400 with null data.
                                        AuthSignQuerySelfResponse queryResponse = JsonUtil.fromJson(text, AuthSignQuerySelfResponse.class);
                                        if (callback != null) {
                                            if (queryResponse != null) {
                                                // Only a server ret of exactly 0 can carry data to
                                                // the caller; any other value, negative ones
                                                // included, takes the null-data branch.
                                                if (queryResponse.getRet() == 0) {
                                                    // A successful ret with missing data is reported as
                                                    // 100440 rather than 0, which keeps the rule that
                                                    // code 0 always comes with non-null data.
                                                    if (queryResponse.getData() == null) {
                                                        callback.onTextDataChanged(100440, "\u6570\u636e\u4e3a\u7a7a", null);
                                                    } else {
                                                        callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), queryResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), null);
                                                }
                                            } else {
                                                callback.onTextDataChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25", null);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                // Reached for any exception in the try above, including one thrown
                                // by the callback during delivery.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]", null);
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]", null);
                            }
                        }
                    }

                    // Transport failures give 100110 with null data, as in the other
                    // TextDataCallback methods.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]", null);
                        }
                    }
                });
    }

    /**
     * 查询免审批签名配置
     *
     * @param name     姓名
     * @param idNo     身份证
     * @param phone    手机号
     * @param callback 回调对象
     */
    public static void queryUserAuthSigns(String name, String idNo, String phone, final TextDataCallback callback) {
        // name, idNo and phone are passed as given. None of them is encoded or checked for null or
        // empty here, unlike msg in signAuth.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .queryAuthCertUser(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), name, idNo, phone)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a", null);
                                    }
                                } else {
                                    // The reply is URL-decoded, although none of the three lookup
                                    // values was encoded on the way out.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", null);
                                        }
                                    } else {
                                        // Parsed into AuthSignQueryUserResponse. Only ret, msg and
                                        // data are read from it.
                                        AuthSignQueryUserResponse queryResponse = JsonUtil.fromJson(text, AuthSignQueryUserResponse.class);
                                        if (callback != null) {
                                            if (queryResponse != null) {
                                                // A non-zero ret from the server, such as a failed
                                                // lookup, is passed through with null data.
                                                if (queryResponse.getRet() == 0) {
                                                    // A ret of 0 without data becomes 100440, so code 0
                                                    // always arrives with a data object.
                                                    if (queryResponse.getData() == null) {
                                                        callback.onTextDataChanged(100440, "\u6570\u636e\u4e3a\u7a7a", null);
                                                    } else {
                                                        callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), queryResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(queryResponse.getRet(), queryResponse.getMsg(), null);
                                                }
                                            } else {
                                                callback.onTextDataChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25", null);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                // The localized exception message is wrapped in brackets after the
                                // fixed text, as in the other methods.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]", null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]", null);
                            }
                        }
                    }

                    // A failure with no HTTP response gives 100110 and null data.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]", null);
                        }
                    }
                });
    }

    /**
     * 添加授权
     *
     * @param userId    被授权用户标识
     * @param beginTime 起始日期 yyyy-MM-dd
     * @param endTime   截止日期 yyyy-MM-dd
     * @param callback  回调对象
     */
    public static void addAuthCert(int userId, String beginTime, String endTime, final TextCallback callback) {
        // userId is turned into its decimal string, so 42 becomes "42" and -1 becomes "-1"; no
        // range check is made. beginTime and endTime are sent as strings without any check on the
        // yyyy-MM-dd format.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .addAuthCert(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), String.valueOf(userId), beginTime, endTime)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                } else {
                                    // Read and decoded in the same order as the other methods. A
                                    // body that is empty after decoding gives 100430.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                        }
                                    } else {
                                        // Parsed as a plain BaseResponse, so only ret and msg come
                                        // back from adding an authorization.
                                        BaseResponse responseResult = JsonUtil.fromJson(text, BaseResponse.class);
                                        if (callback != null) {
                                            if (responseResult != null) {
                                                // The server's ret and msg pass through unchanged,
                                                // zero or not.
                                                callback.onTextChanged(responseResult.getRet(), responseResult.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                            }
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]");
                                }
                            }

                        } else {
                            // A non-2xx status is reported as 100100 with the status in brackets,
                            // and the body is not read.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]");
                            }
                        }
                    }

                    // Reached when no HTTP response exists, for example after a network error.
                    // Reported as 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]");
                        }
                    }

                });
    }

    /**
     * 免审批方式提交印章签名
     *
     * @param authId   授权标识
     * @param msg      待签名数据,提交前进行URL编码
     * @param msgWrapper 待签名数据的编码方式
     * @param callback 回调对象
     */
    public static void signAuth(int authId, String msg, String msgWrapper, final TextDataCallback callback) {
        // msg is URL-encoded before it is sent, and the reply is URL-decoded before parsing, so
        // both directions go through StringUtil. authId goes out as its decimal string, for example
        // 1 becomes "1".
        RetrofitClient.getInstance().createService(SignApiService.class)
                .signAuthCert(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), String.valueOf(authId), StringUtil.urlEncode(msg), msgWrapper)
                .enqueue(new Callback<ResponseBody>() {
                    // Same outcome mapping as the query methods: data reaches the caller only with
                    // ret 0, and every other path passes null.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() == null) {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a", null);
                                    }
                                } else {
                                    // The reply is URL-decoded before parsing, matching the
                                    // URL-encoding applied to msg when the request was built.
                                    String text = StringUtil.urlDecode(response.body().string());
                                    if (text.isEmpty()) {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", null);
                                        }
                                    } else {
                                        // Parsed into AuthSignSignResponse, whose data is
                                        // forwarded to the caller without further checks.
                                        AuthSignSignResponse signResponse = JsonUtil.fromJson(text, AuthSignSignResponse.class);
                                        if (callback != null) {
                                            if (signResponse != null) {
                                                // A non-zero ret from the server is reported with
                                                // the server's message and null data.
                                                if (signResponse.getRet() == 0) {
                                                    // A ret of 0 with no data becomes 100440, so a
                                                    // caller that sees 0 can use the data without a null
                                                    // check.
                                                    if (signResponse.getData() == null) {
                                                        callback.onTextDataChanged(100440, "\u6570\u636e\u4e3a\u7a7a", null);
                                                    } else {
                                                        callback.onTextDataChanged(signResponse.getRet(), signResponse.getMsg(), signResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(signResponse.getRet(), signResponse.getMsg(), null);
                                                }
                                            } else {
                                                callback.onTextDataChanged(100400, "\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25", null);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                // Any exception while reading, decoding, parsing or delivering the
                                // result is reported as 100411 with null data.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25[" + ex.getLocalizedMessage() + "]", null);
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25[" + response.code() + "]", null);
                            }
                        }
                    }

                    // Called when the signing request got no HTTP response at all. It gives 100110
                    // and null data.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                        if (callback != null) {
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef[" + throwable.getLocalizedMessage() + "]", null);
                        }
                    }
                });

    }
}
