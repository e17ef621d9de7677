/*
 * Sends four message requests asynchronously: the message count, a page of signing messages,
 * delete, and confirm. Each method gets a new service from RetrofitClient and passes the base URL
 * path from BaseUrlStore and the token from UserSession. It then reads the reply as text,
 * URL-decodes it, parses it as JSON into a response bean, and reports an int code and message
 * through a callback that may be null. Local failures use 100xxx codes: 100100 for an HTTP error
 * status, 100110 for a transport failure, 100400 for a parse failure, 100411 for an exception
 * while reading, 100420 for a null body, 100430 for empty text and 100440 for missing data.
 */
package com.garlator.ksyunyiqian.api;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.bean.response.MsgCountResponse;
import com.garlator.ksyunyiqian.bean.response.MsgSignListResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers only, with no fields, so the calls share no state here beyond what
 * RetrofitClient, BaseUrlStore and UserSession hold.
 */
public class MessageApi {
    /**
     * 获取消息数量
     */
    public static void fetchMsgCount(TextDataCallback callback) {
        // A new service is built on each call, so a timeout, base URL or DNS change made in
        // RetrofitClient beforehand applies to this request.
        SignApiService service = RetrofitClient.getInstance().createService(SignApiService.class);
        // The trailing "1" is a constant sent on every call, and fetchSignList sends the same
        // value.
        Call<ResponseBody> call = service.getMessageCount(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                "1");
        // enqueue returns at once and the method returns nothing, so the caller learns each
        // outcome, errors included, only through the callback.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // The body is inspected only when response.isSuccessful() holds. Otherwise the caller gets
                // 100100 with response.code() inside the brackets.
                if (response.isSuccessful()) {
                    try {
                        // A successful status with no body is reported as 100420, and the method
                        // returns before any read is attempted.
                        if (response.body() == null) {
                            if (callback != null) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                            return;
                        }
                        // The whole body is read into a string, and an OkHttp body can be read
                        // only once. An IOException here goes to the catch as 100411. The
                        // URL-decoded text, not the raw body, is what gets parsed.
                        String resp = StringUtil.urlDecode(response.body().string());
                        // Empty decoded text gives 100430 instead of being passed to the JSON
                        // parser.
                        if (resp.isEmpty()) {
                            if (callback != null) {
                                callback.onTextDataChanged(100430, "服务返回数据为空", null);
                            }
                            return;
                        }

                        // A null result from the parser leads to 100400 below, and if the parser
                        // throws, the catch reports 100411.
                        MsgCountResponse bean = JsonUtil.fromJson(resp, MsgCountResponse.class);
                        if (callback != null) {
                            if (bean != null) {
                                // A ret of 0 is the only success value. With ret 0 and null data,
                                // the caller gets 100440 instead, so a callback that sees code 0
                                // always receives non-null data.
                                if (bean.getRet() == 0) {
                                    if (bean.getData() != null) {
                                        callback.onTextDataChanged(bean.getRet(), bean.getMsg(), bean.getData());
                                    } else {
                                        callback.onTextDataChanged(100440, "数据为空", null);
                                    }
                                } else {
                                    // Server codes other than 0 are forwarded unchanged with the
                                    // server's message and null data, in the same int parameter as
                                    // the local 100xxx codes, so callers can tell them apart only
                                    // by value.
                                    callback.onTextDataChanged(bean.getRet(), bean.getMsg(), null);
                                }
                            } else {
                                // Reached when the parsed bean is null, for example after JsonUtil
                                // gives no object for the decoded text.
                                callback.onTextDataChanged(100400, "响应数据解析失败", null);
                            }
                        }
                    } catch (Exception e) {
                        // The try also covers the callback calls above. If the callback throws, it
                        // is called a second time here with 100411.
                        if (callback != null) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                }else{
                    if (callback != null) {
                        // The HTTP status goes inside the brackets, so a 404 reply produces
                        // "请求失败[404]".
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Transport-level failures, such as no connection or a timeout, arrive here
                // instead of onResponse, and the throwable's message goes inside the brackets.
                if (callback != null) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    /**
     * 分页获取签署消息列表
     */
    public static void fetchSignList(int from, int pageSize, TextDataCallback callback) {
        // from and pageSize are sent as decimal strings without range checks. The reply
        // handling and codes match fetchMsgCount, with MsgSignListResponse as the parsed type.
        SignApiService service = RetrofitClient.getInstance().createService(SignApiService.class);
        // Each int becomes its decimal text, so from 20 and pageSize 10 are sent as "20" and "10".
        Call<ResponseBody> call = service.listMessages(
                BaseUrlStore.getBaseUrlPath(),
                UserSession.getToken(),
                String.valueOf(from),
                String.valueOf(pageSize),
                "1");
        // As in fetchMsgCount, every outcome reaches the caller only through the callback.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        if (response.body() == null) {
                            if (callback != null) {
                                callback.onTextDataChanged(100420, "响应数据为空", null);
                            }
                            return;
                        }
                        String resp = StringUtil.urlDecode(response.body().string());
                        if (resp.isEmpty()) {
                            if (callback != null) {
                                callback.onTextDataChanged(100430, "服务返回数据为空", null);
                            }
                            return;
                        }

                        MsgSignListResponse bean = JsonUtil.fromJson(resp, MsgSignListResponse.class);
                        if (callback != null) {
                            if (bean != null) {
                                if (bean.getRet() == 0) {
                                    if (bean.getData() != null) {
                                        // On success the list response's data object goes to the
                                        // caller as it is, together with the server's message.
                                        callback.onTextDataChanged(bean.getRet(), bean.getMsg(), bean.getData());
                                    } else {
                                        callback.onTextDataChanged(100440, "数据为空", null);
                                    }
                                } else {
                                    callback.onTextDataChanged(bean.getRet(), bean.getMsg(), null);
                                }
                            } else {
                                callback.onTextDataChanged(100400, "响应数据解析失败", null);
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                        }
                    }
                }else{
                    if (callback != null) {
                        callback.onTextDataChanged(100100, "请求失败[" + response.code() + "]", null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (callback != null) {
                    callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                }
            }
        });
    }

    /**
     * Unlike the fetch calls, the server's ret is passed through without testing for 0 and no data
     * is returned, so the caller must check the code itself. Local failure codes match
     * fetchMsgCount, and bizSnList is forwarded without any check.
     */
    public static void deleteMessages(String bizSnList, TextCallback callback) {
        SignApiService service = RetrofitClient.getInstance().createService(SignApiService.class);

        // bizSnList goes out as a single string, so joining several serial numbers is left to the
        // caller.
        Call<ResponseBody> call = service.deleteMessages(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), bizSnList);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        if (response.body() == null) {
                            if (callback != null) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                            return;
                        }
                        String resp = StringUtil.urlDecode(response.body().string());
                        if (resp.isEmpty()) {
                            if (callback != null) {
                                callback.onTextChanged(100430, "服务返回数据为空");
                            }
                            return;
                        }
                        // Only ret and msg are read from the parsed BaseResponse, so any payload
                        // in the reply is not passed on.
                        BaseResponse bean = JsonUtil.fromJson(resp, BaseResponse.class);

                        if (callback != null) {
                            if (bean != null) {
                                // A ret of 0 and a nonzero ret both take this path, so success is
                                // decided by the caller's own check of the code.
                                callback.onTextChanged(bean.getRet(), bean.getMsg());
                            } else {
                                callback.onTextChanged(100400, "响应数据解析失败");
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (callback != null) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }

    /**
     * Reply handling and codes are the same as deleteMessages, and bizSn is forwarded without any
     * check.
     */
    public static void confirmMessage(String bizSn, TextCallback callback) {
        SignApiService service = RetrofitClient.getInstance().createService(SignApiService.class);

        // bizSn names the one message to confirm and is sent as the third argument after the path
        // and token.
        Call<ResponseBody> call = service.confirmMessage(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), bizSn);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        if (response.body() == null) {
                            if (callback != null) {
                                callback.onTextChanged(100420, "响应数据为空");
                            }
                            return;
                        }
                        String resp = StringUtil.urlDecode(response.body().string());
                        if (resp.isEmpty()) {
                            if (callback != null) {
                                callback.onTextChanged(100430, "服务返回数据为空");
                            }
                            return;
                        }
                        BaseResponse bean = JsonUtil.fromJson(resp, BaseResponse.class);

                        if (callback != null) {
                            if (bean != null) {
                                // As in deleteMessages, the server's ret and msg go to the caller
                                // as they are, with no test for 0.
                                callback.onTextChanged(bean.getRet(), bean.getMsg());
                            } else {
                                callback.onTextChanged(100400, "响应数据解析失败");
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onTextChanged(100100, "请求失败[" + response.code() + "]");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (callback != null) {
                    callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                }
            }
        });
    }
}
