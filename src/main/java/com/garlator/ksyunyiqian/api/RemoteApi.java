/*
 * Sends the app's account, seal and certificate requests to the signing server and reports each
 * outcome through a callback. Every public method gets a SignApiService from RetrofitClient,
 * passes the path from BaseUrlStore and, in most cases, the token from UserSession, then enqueues
 * the call; no method returns a result directly. Each reply body is read as text, passed through
 * StringUtil.urlDecode, parsed by JsonUtil into a response bean, and reduced to a code, a message
 * and sometimes data. Fixed local codes mark transport, empty-body and parse failures.
 * getCmaStatus and getUserInfo also copy the result into UserSession, preferences, the MKey SDK,
 * CertCache and the push alias.
 */
package com.garlator.ksyunyiqian.api;

import androidx.annotation.NonNull;

import com.garlator.ksmkey.MKeySdk;
import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.bean.response.CMAResponse;
import com.garlator.ksyunyiqian.bean.response.ConfigSealResponse;
import com.garlator.ksyunyiqian.bean.response.UserQueryResponse;
import com.garlator.ksyunyiqian.bean.response.UserSealResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.CertCache;
import com.garlator.ksyunyiqian.cert.UserInfo;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.PreferenceUtil;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 远程业务请求API
 *
 */
public class RemoteApi {

    /**
     * 获取配置的印章信息
     * @param callback 回传数据
     */
    public static void getConfigSeal(TextDataCallback callback) {
        // Unlike the other requests in this class, getSealConfig receives only the base path and
        // no UserSession token. enqueue returns at once, and Retrofit later calls exactly one of
        // the two methods below; every path through them reports to the callback at most once.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getSealConfig(BaseUrlStore.getBaseUrlPath())
                .enqueue(new Callback<ResponseBody>() {
                    // onResponse runs for any HTTP reply, including error statuses, so the success
                    // check below is what separates a usable reply from a server error page.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // isSuccessful is true only for status 200 through 299. A 404, for
                        // example, skips all parsing and goes straight to the 100100 branch, which
                        // carries the HTTP reason phrase.
                        if (response.isSuccessful()) {
                            // Any exception thrown while reading, decoding or parsing the body
                            // lands in the catch below and is reported as 100411 with the
                            // exception's message, so no failure escapes to Retrofit's callback
                            // thread.
                            try {
                                // A 2xx reply can still have no body object; that case is reported
                                // as 100420 before anything is read.
                                if (response.body() != null) {
                                    // string() consumes the body, so it is read only once, here.
                                    // The raw text goes through StringUtil.urlDecode, and only the
                                    // decoded result is checked and parsed.
                                    String res = StringUtil.urlDecode(response.body().string());
                                    // An empty decoded string is reported as 100430 and never
                                    // reaches JsonUtil.
                                    if (!res.isEmpty()) {
                                        // A null result from JsonUtil is reported as 100400 below;
                                        // a thrown parse error goes to 100411 instead.
                                        ConfigSealResponse sealResponse = JsonUtil.fromJson(res, ConfigSealResponse.class);
                                        // Parsing happens even when no callback was given. Every
                                        // report in this method is skipped when callback is null,
                                        // so a null callback simply fires the request and discards
                                        // the outcome.
                                        if (callback != null) {
                                            if (sealResponse != null) {
                                                // A ret of 0 is treated as success. Any other ret is
                                                // forwarded with the server's msg and null data, so
                                                // callers receive server codes and the local 1001xx
                                                // and 1004xx codes through the same callback.
                                                if (sealResponse.getRet() == 0) {
                                                    if (sealResponse.getData() == null) {
                                                        // Success without data is not passed on as success.
                                                        // It becomes 100440, so a caller of this method that
                                                        // sees ret 0 can rely on data being non-null.
                                                        callback.onTextDataChanged(100440, "数据为空", null);
                                                    } else {
                                                        callback.onTextDataChanged(sealResponse.getRet(), sealResponse.getMsg(), sealResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(sealResponse.getRet(), sealResponse.getMsg(), null);
                                                }
                                            } else {
                                                callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "响应数据为空", null);
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    // getLocalizedMessage can return null, in which case the
                                    // message reads 响应数据失败[null].
                                    callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                // response.message() is the HTTP reason phrase and can be empty,
                                // which yields 请求失败[] with nothing between the brackets.
                                callback.onTextDataChanged(100100, "请求失败[" + response.message() + "]", null);
                            }
                        }
                    }

                    // onFailure covers calls that produced no HTTP reply at all, such as a network
                    // error or a cancelled call. It reports 100110 with the throwable's message.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                        }
                    }
                });
    }

    /**
     * 获取用户印章
     * @param callback 回传数据
     */
    public static void getUserSeal(TextDataCallback callback) {
        // The full URL is assembled here rather than inside the service. For example, base B and
        // path p give B/p/user/seal, so neither value should end or start with a slash of its own.
        String url = BaseUrlStore.getBaseUrl() + "/" + BaseUrlStore.getBaseUrlPath() + "/user/seal";
        // getUrlWithToken takes the complete URL and the token read from UserSession at the moment
        // of this call; a token changed afterwards does not affect the request already in flight.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getUrlWithToken(url, UserSession.getToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Reply handling matches getConfigSeal code for code, except for the case
                        // of ret 0 without data.
                        if (response.isSuccessful()) {
                            try {
                                // As in getConfigSeal, a missing body is reported as 100420.
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    // An empty decoded body is reported as 100430 and is never
                                    // parsed.
                                    if (!res.isEmpty()) {
                                        UserSealResponse sealResponse = JsonUtil.fromJson(res, UserSealResponse.class);
                                        if (callback != null) {
                                            if (sealResponse != null) {
                                                if (sealResponse.getRet() == 0) {
                                                    // Here ret 0 with no data is forwarded as ret 0 with
                                                    // the server's msg and null, not as 100440, so
                                                    // callers of this method must check data for null
                                                    // even on success.
                                                    if (sealResponse.getData() == null) {
                                                        callback.onTextDataChanged(sealResponse.getRet(), sealResponse.getMsg(), null);
                                                    } else {
                                                        callback.onTextDataChanged(sealResponse.getRet(), sealResponse.getMsg(), sealResponse.getData());
                                                    }
                                                } else {
                                                    callback.onTextDataChanged(sealResponse.getRet(), sealResponse.getMsg(), null);
                                                }
                                            } else {
                                                // Reached only when JsonUtil returns null rather
                                                // than throwing.
                                                callback.onTextDataChanged(100400, "响应数据解析失败", null);
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "服务返回数据为空", null);
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "响应数据为空", null);
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                // Non-2xx statuses never reach the seal parsing and carry only the
                                // reason phrase.
                                callback.onTextDataChanged(100100, "请求失败[" + response.message() + "]", null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Transport errors report 100110 and null data, just as in
                            // getConfigSeal.
                            callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", null);
                        }
                    }
                });
    }

    /**
     * 实名认证
     * @param userName 姓名，请求前经URL编码
     * @param callback 回传数据
     */
    public static void authIdentity(String userName, String idNo, String idType, TextCallback callback) {
        // userName is URL-encoded here, so callers pass it unencoded; idNo and idType are
        // sent as given. Only ret and msg come back, with the same error codes as getConfigSeal.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .authIdentity(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), StringUtil.urlEncode(userName), idNo, idType)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Only 2xx replies are parsed; any other status becomes 100100.
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        // The reply is parsed into the plain BaseResponse, so any
                                        // data field the server sends is ignored and only ret and
                                        // msg survive.
                                        BaseResponse authResponse = JsonUtil.fromJson(res, BaseResponse.class);
                                        if (callback != null) {
                                            if (authResponse != null) {
                                                // ret is forwarded as is, with no special case for
                                                // 0, so a server rejection reaches the caller
                                                // unchanged next to the local failure codes.
                                                callback.onTextChanged(authResponse.getRet(), authResponse.getMsg());
                                            } else {
                                                // A null parse result becomes 100400.
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            // An empty decoded body becomes 100430.
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // A transport failure becomes 100110, carrying the throwable's
                            // message.
                            callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                        }
                    }
                });
    }

    /**
     * 通过CMA获取用户状态
     * @param certSn 证书序列号
     */
    public static void getCmaStatus(String certSn, TextDataCallback callback) {
        // Asks the server for the user's status by certSn. The result is mirrored into
        // UserSession, preferences, the MKey SDK and CertCache. Error codes follow the scheme of
        // getConfigSeal, with 0 as data on every failure.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getCertLoginStatus(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), certSn)
                .enqueue(new Callback<ResponseBody>() {
                    // Every branch of this method reports an int as data: the trust value on
                    // success and 0 on every failure.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        CMAResponse statusResponse = JsonUtil.fromJson(res, CMAResponse.class);
                                        // All local state changes in this method sit inside this
                                        // check, so calling with a null callback still sends the
                                        // request but updates no session, preference, SDK or cache
                                        // state.
                                        if (callback != null) {
                                            if (statusResponse != null) {
                                                // A nonzero ret changes no local state at all; only
                                                // ret 0 with data reaches the updates below.
                                                if (statusResponse.getRet() == 0) {
                                                    if (statusResponse.getData() == null) {
                                                        // Success without data is reported as 100440 with
                                                        // data 0 and, like the other failure branches,
                                                        // leaves local state untouched.
                                                        callback.onTextDataChanged(100440, "数据为空", 0);
                                                    } else {
                                                        // 信任状态为3时视为已信任
                                                        if (statusResponse.getData().getTrust() != null) {
                                                            // The comparison unboxes trust, which the null check
                                                            // just above keeps from throwing. Any value other
                                                            // than 3, for example 2, turns push signing off, and
                                                            // a missing trust value turns it off as well.
                                                            UserSession.setPushSignEnabled(statusResponse.getData().getTrust() == 3);
                                                        } else {
                                                            UserSession.setPushSignEnabled(false);
                                                        }
                                                        // 写入印章授权状态
                                                        if (statusResponse.getData().getAuthStatus() != null) {
                                                            // An authStatus of 1 stores true and any other
                                                            // non-null value stores false. A null authStatus
                                                            // leaves the stored preference exactly as it was.
                                                            PreferenceUtil.putPreference(MyApplication.getAppContext(), "SP__AUTH_SIGN_STATUS", statusResponse.getData().getAuthStatus() == 1);
                                                        }
                                                        // 状态不为1时，通知SDK更新用户信息并清除证书缓存
                                                        if (statusResponse.getData().getStatus() != null) {
                                                            // A null status skips this block. The SDK user and
                                                            // the certificate cache change only on an explicit
                                                            // status other than 1.
                                                            // The server's status of the certificate is the
                                                            // user's certStatus (SchemeSignActivity reads it).
                                                            UserInfo statusUser = UserSession.getUserInfo();
                                                            // Without a cached user the certStatus write is
                                                            // skipped, but the status check below still runs.
                                                            if (statusUser != null) {
                                                                statusUser.certStatus = statusResponse.getData().getStatus();
                                                                // The updated object is written back through
                                                                // setUserInfo, so the new certStatus goes through
                                                                // the same path as any other user change.
                                                                UserSession.setUserInfo(statusUser);
                                                            }
                                                            // A status of 1 leaves the SDK user and CertCache
                                                            // alone; any other value, for example 0 or 2, resets
                                                            // both.
                                                            if (statusResponse.getData().getStatus() != 1) {
                                                                // The JSON is built by plain concatenation, so the
                                                                // field values go in verbatim. Name A, idNo 1 and
                                                                // mobile 2 give
                                                                // {"name":"A","idNo":"1","mobile":"2"}, and a null
                                                                // field appears as the text null inside quotes.
                                                                String config = "{\"name\":\"" + UserSession.getUserInfo().name + "\",\"idNo\":\"" + UserSession.getUserInfo().idNo + "\",\"mobile\":\"" + UserSession.getUserInfo().mobile + "\"}";
                                                                // The SDK user is updated before CertCache is
                                                                // cleared, and both happen before the callback below
                                                                // fires, so the caller already observes the cleared
                                                                // cache.
                                                                MKeySdk.getInstance(MyApplication.getAppContext(), "", config).updateUser(null);
                                                                CertCache.getInstance().clear();
                                                            }
                                                        }
                                                        // The data passed on is the trust value, or 0 when
                                                        // it is absent, so callers get the same Integer type
                                                        // as on the failure branches. For example, trust 3
                                                        // reports (0, msg, 3) after push signing has been
                                                        // enabled.
                                                        callback.onTextDataChanged(statusResponse.getRet(), statusResponse.getMsg(), statusResponse.getData().getTrust() != null ? statusResponse.getData().getTrust() : 0);
                                                    }
                                                } else {
                                                    // The server's ret and msg are forwarded, with 0 as
                                                    // data.
                                                    callback.onTextDataChanged(statusResponse.getRet(), statusResponse.getMsg(), 0);
                                                }
                                            } else {
                                                // A null parse result is reported as 100400 with
                                                // data 0.
                                                callback.onTextDataChanged(100400, "响应数据解析失败", 0);
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onTextDataChanged(100430, "服务返回数据为空", 0);
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextDataChanged(100420, "响应数据为空", 0);
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    // Any exception above, including one thrown from the SDK or
                                    // cache calls, is reported as 100411. In that case the updates
                                    // that ran before the exception stay in place.
                                    callback.onTextDataChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]", 0);
                                }
                            }
                        } else {
                            if (callback != null) {
                                // Non-2xx replies report 100100 with data 0 and touch no local
                                // state.
                                callback.onTextDataChanged(100100, "请求失败[" + response.message() + "]", 0);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Transport failures report 100110 with data 0.
                            callback.onTextDataChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]", 0);
                        }
                    }
                });
    }

    /**
     * 提交手机号与验证码
     * @param phoneNumber 手机号
     * @param dynamicCode 验证码
     */
    public static void changePhone(String phoneNumber, String dynamicCode, TextCallback callback) {
        // phoneNumber and dynamicCode are sent exactly as given; neither is URL-encoded. This
        // method does not update the phone held in UserSession even on ret 0; within this class
        // only getUserInfo writes it.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .changePhone(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), phoneNumber, dynamicCode)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Handling matches authIdentity: only ret and msg reach the caller.
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        // BaseResponse carries only ret and msg, so any data in
                                        // the reply is dropped.
                                        BaseResponse submitResponse = JsonUtil.fromJson(res, BaseResponse.class);
                                        if (callback != null) {
                                            if (submitResponse != null) {
                                                // Success and server-side rejection both arrive here
                                                // and are told apart only by ret.
                                                callback.onTextChanged(submitResponse.getRet(), submitResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            // An empty decoded body is reported as 100430.
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Reported as 100110 when no HTTP reply arrived.
                            callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                        }
                    }
                });
    }

    /**
     * 校验授权码
     * @param certCode 授权码
     */
    public static void checkAuthCode(String certCode, TextCallback callback) {
        // certCode is sent as given, without the URL-encoding that authIdentity applies. Only ret
        // and msg are reported.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .checkCert(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), certCode)
                .enqueue(new Callback<ResponseBody>() {
                    // No local state is changed for any outcome; the caller decides what a ret of
                    // 0 means for the authorization code.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    // The body is decoded before parsing, as in every other
                                    // request here.
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        BaseResponse submitResponse = JsonUtil.fromJson(res, BaseResponse.class);
                                        if (callback != null) {
                                            if (submitResponse != null) {
                                                // ret and msg from the server are passed through
                                                // unchanged.
                                                callback.onTextChanged(submitResponse.getRet(), submitResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    // Read, decode and parse exceptions all become 100411.
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                // Non-2xx replies become 100100 with the reason phrase.
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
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
     * 获取当前用户信息
     */
    public static void getUserInfo(TextCallback callback) {
        // getUser sends only the path and the current token; a successful reply rebuilds the
        // locally cached user from scratch.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getUser(BaseUrlStore.getBaseUrlPath(), UserSession.getToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        UserQueryResponse userQueryResponse = JsonUtil.fromJson(res, UserQueryResponse.class);
                                        // As in getCmaStatus, all session, preference and push
                                        // writes below happen only when a callback was supplied.
                                        if (callback != null) {
                                            if (userQueryResponse != null) {
                                                if (userQueryResponse.getRet() == 0) {
                                                    if (userQueryResponse.getData() == null) {
                                                        // Success without data is reported as 100440 and
                                                        // leaves the cached user and session flags
                                                        // untouched.
                                                        callback.onTextChanged(100440, "数据为空");
                                                    } else {
                                                        // 解析用户信息写入本地缓存
                                                        UserInfo userInfo = new UserInfo();
                                                        // A fresh UserInfo replaces the cached one, so
                                                        // fields that are not copied here, such as the
                                                        // certStatus written by getCmaStatus, are not
                                                        // carried over to the new object.
                                                        userInfo.userId = userQueryResponse.getData().getUserId();
                                                        userInfo.uuid = userQueryResponse.getData().getUuid();
                                                        userInfo.name = userQueryResponse.getData().getUserName();
                                                        userInfo.nickName = userQueryResponse.getData().getNickName();
                                                        userInfo.userType = userQueryResponse.getData().getUserType();
                                                        userInfo.idNo = userQueryResponse.getData().getIdNo();
                                                        userInfo.email = userQueryResponse.getData().getEmail();
                                                        // The server's phone field becomes mobile. It also
                                                        // feeds UserSession.setPhone and the push alias key
                                                        // below.
                                                        userInfo.mobile = userQueryResponse.getData().getPhone();
                                                        userInfo.company = userQueryResponse.getData().getCompany();
                                                        userInfo.province = userQueryResponse.getData().getProvince();
                                                        userInfo.city = userQueryResponse.getData().getCity();
                                                        userInfo.address = userQueryResponse.getData().getAddress();
                                                        userInfo.logo = userQueryResponse.getData().getLogo();
                                                        userInfo.industryCode = userQueryResponse.getData().getIndustryCode();
                                                        userInfo.authStatus = userQueryResponse.getData().getAuthStatus();
                                                        userInfo.createTime = userQueryResponse.getData().getCreateTime();
                                                        userInfo.wechatId = userQueryResponse.getData().getWechatId();
                                                        // The session is marked logged in and given its
                                                        // phone and user before the alias is computed, and
                                                        // the alias key reads the user id back from
                                                        // UserSession.
                                                        UserSession.setLoggedIn(true);
                                                        UserSession.setPhone(userInfo.mobile);
                                                        UserSession.setUserInfo(userInfo);
                                                        // 系统版本为1时支持印章授权
                                                        String system = userQueryResponse.getData().getSystemVersion();
                                                        // A null or empty systemVersion counts as no seal
                                                        // authorization support.
                                                        if (system != null && !system.isEmpty()) {
                                                            // A non-numeric systemVersion throws here. The catch
                                                            // then reports 100411, but the session fields above
                                                            // have already been written and the preferences
                                                            // below are skipped.
                                                            int ver = Integer.parseInt(system);
                                                            // Only the exact value 1 enables support; for
                                                            // example, 0 or 2 stores false.
                                                            if (ver == 1) {
                                                                PreferenceUtil.putPreference(MyApplication.getInstance(), "SP_SUPPORT_AUTH_SIGN", true);
                                                            } else {
                                                                PreferenceUtil.putPreference(MyApplication.getInstance(), "SP_SUPPORT_AUTH_SIGN", false);
                                                            }
                                                        } else {
                                                            PreferenceUtil.putPreference(MyApplication.getInstance(), "SP_SUPPORT_AUTH_SIGN", false);
                                                        }
                                                        // 初始化认证状态为false
                                                        PreferenceUtil.putPreference(MyApplication.getInstance(), "SP_CERT_AUTH", false);
                                                        // 小米推送别名：手机号加盐后的摘要
                                                        String key = userInfo.mobile + UserSession.getUserId();
                                                        // The key is the mobile text followed by the user
                                                        // id; for example, mobile 555 and id 7 give 5557,
                                                        // and a null mobile contributes the text null. The
                                                        // value returned by CryptoUtil.sha256Base64 for that
                                                        // key is used as the alias.
                                                        String digest = CryptoUtil.sha256Base64(key);
                                                        // The computed alias is written to the debug log.
                                                        StringUtil.logDebug("XMPush alias: " + digest);
                                                        // The same alias is set when push is enabled and
                                                        // unset otherwise, so refetching the user after
                                                        // toggling push moves the device onto or off that
                                                        // alias.
                                                        if (UserSession.isPushEnabled()) {
                                                            MiPushClient.setAlias(MyApplication.getInstance(), digest, null);
                                                        } else {
                                                            MiPushClient.unsetAlias(MyApplication.getInstance(), digest, null);
                                                        }
                                                        // The caller is notified only after the session,
                                                        // both preferences and the alias have been updated,
                                                        // so it can read them at once.
                                                        callback.onTextChanged(userQueryResponse.getRet(), userQueryResponse.getMsg());
                                                    }
                                                } else {
                                                    // A nonzero server ret is forwarded and the cached
                                                    // user is left as it was.
                                                    callback.onTextChanged(userQueryResponse.getRet(), userQueryResponse.getMsg());
                                                }
                                            } else {
                                                // A null parse result becomes 100400 and nothing is
                                                // cached.
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    // Also reached by the parseInt failure above, after a partial
                                    // update of the session.
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                // A non-2xx reply leaves the session exactly as it was.
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // A transport failure leaves the session unchanged as well.
                            callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                        }
                    }
                });
    }

    /**
     * 注销账号
     */
    public static void revokeUser(TextCallback callback) {
        // Revocation only reports ret and msg. This method clears no session, cache or push state
        // itself, even when ret is 0.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .revokeUser(BaseUrlStore.getBaseUrlPath(), UserSession.getToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Only a 2xx reply is parsed; any other status becomes 100100.
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        // Parsed as BaseResponse, so only ret and msg survive.
                                        BaseResponse signResponse = JsonUtil.fromJson(res, BaseResponse.class);
                                        if (callback != null) {
                                            if (signResponse != null) {
                                                // ret is forwarded with no special case for 0.
                                                callback.onTextChanged(signResponse.getRet(), signResponse.getMsg());
                                            } else {
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            // An empty decoded body becomes 100430.
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        // A missing body becomes 100420.
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Reported as 100110 when no HTTP reply was received.
                            callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                        }
                    }
                });
    }

    /**
     * 设置印章
     */
    public static void setSeal(String seal, TextCallback callback) {
        // Sends the seal through setSeal with the current token. The reply is reduced to ret and
        // msg; no local state is touched.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .setSeal(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), seal)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Handling is the same as in revokeUser, with the same local codes.
                        if (response.isSuccessful()) {
                            try {
                                if (response.body() != null) {
                                    String res = StringUtil.urlDecode(response.body().string());
                                    if (!res.isEmpty()) {
                                        // Any data in the reply is discarded by parsing into
                                        // BaseResponse.
                                        BaseResponse signResponse = JsonUtil.fromJson(res, BaseResponse.class);
                                        if (callback != null) {
                                            if (signResponse != null) {
                                                // The server's ret is forwarded as is, whether it
                                                // signals success or rejection.
                                                callback.onTextChanged(signResponse.getRet(), signResponse.getMsg());
                                            } else {
                                                // A null parse result becomes 100400.
                                                callback.onTextChanged(100400, "响应数据解析失败");
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            // An empty decoded body becomes 100430.
                                            callback.onTextChanged(100430, "服务返回数据为空");
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        // A missing body becomes 100420.
                                        callback.onTextChanged(100420, "响应数据为空");
                                    }
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    // Read, decode and parse exceptions become 100411.
                                    callback.onTextChanged(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
                                }
                            }
                        } else {
                            if (callback != null) {
                                // Non-2xx replies become 100100 with the HTTP reason phrase.
                                callback.onTextChanged(100100, "请求失败[" + response.message() + "]");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Transport failures become 100110 with the throwable's message.
                            callback.onTextChanged(100110, "响应错误[" + t.getLocalizedMessage() + "]");
                        }
                    }
                });
    }
}
