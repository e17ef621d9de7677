/*
 * Wraps each signing-related server call in a static method that builds the request through
 * RetrofitClient and SignApiService, enqueues it asynchronously and reports the outcome through
 * one callback call that carries an integer code and a message. uploadSignRecord posts to a URL
 * the caller supplies; every other method sends the stored base URL path from BaseUrlStore and the
 * session token from UserSession. Each response handler follows the same steps: check the HTTP
 * status, check for a null body, URL-decode the body text, reject empty text, parse the JSON, then
 * pass on the server's ret and msg. Each local failure gets its own fixed code in the 100xxx
 * range. When ret is 0, sendDyrzCode, verifyDyrz and cancelAuth clear the shared push-sign flag in
 * UserSession, and activateSign sets it. TextDataCallback methods also pass the parsed data
 * object, or null when there is none.
 */
package com.garlator.ksyunyiqian.api;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.bean.SignLogBean;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.bean.response.CertLogDetailResponse;
import com.garlator.ksyunyiqian.bean.response.CertLogListResponse;
import com.garlator.ksyunyiqian.bean.response.SignQueryResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * 签名接口
 */
public class CertSignApi {
    /**
     * 发送实名认证验证码，成功时置为未激活状态
     *
     * @param bizSn     流水号
     * @param mobile    手机号
     * @param businessCode 业务编码
     * @param callback  回调
     */
    public static void sendDyrzCode(String bizSn, String mobile,String businessCode, TextCallback callback) {
        // Sends mobile and businessCode with a signature over them, plus the session token and bizSn.
        // When the server returns ret 0, the certificate is marked as not activated. The outcome
        // is reported only through the callback, which may be null.
        String privateKey="RSA_PRIVATE_KEY_PLACEHOLDER";
        // The signed text joins the two values with "##", so mobile "123" and businessCode "A1"
        // are signed as "123##A1". The server can only check the signature if it rebuilds the text
        // in the same order with the same separator.
        String sign=CryptoUtil.rsaSign(privateKey,mobile+"##"+businessCode);
        // Only the signature is URL-encoded here. mobile and businessCode go as given, and they are
        // the same raw values that were signed.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .sendDyrzCode(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),bizSn,mobile,businessCode, StringUtil.urlEncode(sign))
                .enqueue(new Callback<ResponseBody>() {
                    // Called once the server has answered with any HTTP status. Transport errors
                    // go to onFailure instead.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // isSuccessful is true only for 2xx statuses. Any other status skips body
                        // parsing and is reported as 100100.
                        if (response.isSuccessful()) {
                            try {
                                // A 2xx reply can still have no body, for example an HTTP 204
                                // reply. Without this check, the string() call below would throw a
                                // NullPointerException.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means the HTTP call succeeded but the server sent
                                        // no body.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returning here stops the handler before the body is read, so
                                    // the callback is called once only.
                                    return;
                                }
                                // string() reads the whole response stream and can be called only
                                // once. An IOException while reading, or a failure while
                                // URL-decoding, goes to the catch below as 100411.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Only an empty string after decoding is caught here and reported
                                // as 100430. Text made only of whitespace still goes to the JSON
                                // parser.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // BaseResponse is read here only for ret and msg, and any other
                                // fields in the reply are ignored. A null result from
                                // JsonUtil.fromJson is handled below as 100400.
                                BaseResponse result= JsonUtil.fromJson(body,BaseResponse.class);
                                // All of the result handling sits inside this null check. With a
                                // null callback, a ret of 0 also leaves the push-sign flag
                                // unchanged.
                                if (callback != null) {
                                    if(result!=null) {
                                        // ret 0 is the only value treated as success. Any other
                                        // ret is passed on unchanged and leaves the flag alone.
                                        if(result.getRet()==0) {
                                            // 设置为未激活状态
                                            UserSession.setPushSignEnabled(false);
                                        }
                                        // The server's own ret and msg reach the caller as sent. A
                                        // nonzero ret means the server refused the request, not
                                        // that the local handling failed.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // 100400 means the body was not empty but
                                        // JsonUtil.fromJson returned null.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // The message wraps the exception's localized text in square
                                // brackets, so the caller sees both the fixed text and the cause.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // For example, an HTTP 500 reply gives code 100100 with "[500]" at the
                            // end of the message.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }

                    // Retrofit calls this when no HTTP response arrived at all, such as a network
                    // error or a timeout. It is reported as 100110 with the error text in
                    // brackets.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Called at most once per request, and never together with onResponse.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 提交带签名的实名认证请求，成功时置为未激活状态
     *
     * @param bizSn     流水号
     * @param realName  姓名
     * @param idNo      证件号码
     * @param mobile    手机号
     * @param smsCode   验证码
     * @param businessCode 业务编码
     * @param callback  回调
     */
    public static void verifyDyrz(String bizSn, String realName,String idNo,String mobile, String smsCode, String businessCode, TextCallback callback) {
        // This follows the same flow and result codes as sendDyrzCode, but signs a different
        // set of fields. bizSn, realName and smsCode are sent without being part of the signed
        // text.
        String privateKey="RSA_PRIVATE_KEY_PLACEHOLDER";
        // The three values are joined with "##" in this fixed order, so idNo "X", mobile "123" and
        // businessCode "A1" are signed as "X##123##A1". Changing the order or the fields breaks
        // the check on the server.
        String sign=CryptoUtil.rsaSign(privateKey,idNo+"##"+mobile+"##"+businessCode);
        // Unlike sendDyrzCode, realName is URL-encoded here as well. The signature covers the
        // raw idNo, mobile and businessCode, which are sent as given.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .verifyDyrz(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),bizSn,StringUtil.urlEncode(realName),idNo,mobile,smsCode,businessCode,
						StringUtil.urlEncode(sign))
                .enqueue(new Callback<ResponseBody>() {
                    // Handles the reply exactly as sendDyrzCode does, with the same local codes.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Any non-2xx status goes straight to 100100, and the push-sign flag is
                        // not touched.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would make string()
                                // throw.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means there was no body at all. 100430 below
                                        // means the body was there but empty after decoding.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returning here means the callback gets exactly one result.
                                    return;
                                }
                                // The body is read once and URL-decoded before parsing, as in
                                // sendDyrzCode.
                                String body = StringUtil.urlDecode(response.body().string());
                                // An empty decoded body is reported as 100430 before any parse is
                                // tried.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // Only ret and msg are used. Any other field in the reply has no
                                // effect here.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // With a null callback, the flag update below is skipped along
                                // with the report.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Only a ret of exactly 0 clears the flag. Any other ret
                                        // is just passed on.
                                        if(result.getRet()==0) {
                                            // 设置为未激活状态
                                            UserSession.setPushSignEnabled(false);
                                        }
                                        // The server's msg goes to the caller unchanged, even when
                                        // ret is nonzero.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // Reported as 100400 when JsonUtil.fromJson gives back
                                        // null.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Catches failures from reading, decoding or parsing, and wraps
                                // the exception text in brackets.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status code is added in brackets, so a 404 ends the message
                            // with "[404]".
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }

                    // Transport failures with no HTTP response are reported as 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The throwable's localized message is put in brackets inside the
                            // fixed text.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 获取证书日志详情
     *
     * @param bizSn 	流水号
     * @param callback       回调
     */
    public static void getCertLogDetail(String bizSn, TextDataCallback callback) {
        // Fetches one log entry by bizSn with the session token. The parsed data object goes to
        // the TextDataCallback, and the session state is not changed.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getWxLogDetail(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),bizSn)
                .enqueue(new Callback<ResponseBody>() {
                    // Runs for any HTTP status. Every path below calls the callback at most once.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Non-2xx statuses are reported as 100100 with null data.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string() below.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // Every local failure code is sent with null data, so
                                        // callers must check the code before using the data.
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    // Stops here so the body is never read when it is absent.
                                    return;
                                }
                                // The body text is URL-decoded as a whole before it is parsed as
                                // JSON.
                                String body = StringUtil.urlDecode(response.body().string());
                                // An empty decoded body gives 100430, with null data.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    return;
                                }
                                // Parses into CertLogDetailResponse, which adds a data field to
                                // ret and msg.
                                CertLogDetailResponse result = JsonUtil.fromJson(body, CertLogDetailResponse.class);
                                // Without a callback nothing is reported, and no state is changed
                                // either way.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Data is only passed on when ret is 0.
                                        if(result.getRet()==0){
                                            // A ret of 0 with null data is turned into 100440. As
                                            // a result, code 0 always comes with non-null data.
                                            if(result.getData()==null){
                                                callback.onTextDataChanged(100440,"\u6570\u636e\u4e3a\u7a7a",null);
                                            }else {
                                                // Only this path gives the caller both ret 0 and the
                                                // parsed data.
                                                callback.onTextDataChanged(result.getRet(), result.getMsg(), result.getData());
                                            }
                                        }else {
                                            // For a nonzero ret, the data is dropped even if the
                                            // server sent some, and the caller gets the server's
                                            // ret and msg only.
                                            callback.onTextDataChanged(result.getRet(), result.getMsg(), null);
                                        }
                                    }else{
                                        // 100400 means JsonUtil.fromJson returned null for a
                                        // non-empty body.
                                        callback.onTextDataChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25",null);
                                    }
                                }
                            } catch (Exception ex) {
                                // Read, decode or parse exceptions are reported as 100411 with the
                                // cause in brackets.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]",null);
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets, and data stays null.
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]",null);
                            }
                        }
                    }
                    // Transport failures, where no HTTP response arrived, are reported as 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        // The error text comes from the throwable's localized message.
                        if (callback != null) {
                            // Data is always null on this path.
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]",null);
                        }
                    }
                });
    }

    /**
     * 获取证书日志列表
     *
     * @param pageNum      	        当前页数
     * @param totalNum        		已知总条数
     * @param isFirst         		首次查询标识
     * @param beginTime             日志创建开始时间
     * @param endTime               日志创建结束时间
     * @param action         		日志类型
     * @param callback       		回调
     */
    public static void getCertLogList(int pageNum, int totalNum, Boolean isFirst, String beginTime, String endTime, String action, TextDataCallback callback) {
        // pageNum and totalNum are sent as decimal strings. isFirst is a boxed Boolean, so a
        // null value is sent as the text "null" rather than being left out. The fixed "10" is sent
        // as the page size on every request. The time bounds and action are passed as given.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .listWxLogs(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),String.valueOf(pageNum),String.valueOf(totalNum),String.valueOf(isFirst),"10",
                        beginTime,endTime,action)
                .enqueue(new Callback<ResponseBody>() {
                    // Handles the reply in the same way as getCertLogDetail, but parses the list
                    // type.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // A non-2xx status is reported as 100100 and skips parsing.
                        if (response.isSuccessful()) {
                            try {
                                // This check comes before string(), so a missing body is reported
                                // rather than thrown.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 is sent with null data.
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    // Returning here means the callback is not called a second
                                    // time further down.
                                    return;
                                }
                                // For example, with pageNum 2, totalNum 35 and isFirst false, this
                                // request sent "2", "35", "false" and "10". The decoded reply is
                                // read here.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty text after decoding is reported as 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    return;
                                }
                                // CertLogListResponse holds ret, msg and the page data. Page size
                                // and totals are whatever the server returned for the fixed "10".
                                CertLogListResponse result = JsonUtil.fromJson(body, CertLogListResponse.class);
                                // With a null callback, the parsed result is thrown away.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Only ret 0 can carry data to the caller.
                                        if(result.getRet()==0){
                                            // A missing data object with ret 0 becomes 100440.
                                            // This keeps the rule that code 0 comes with non-null
                                            // data.
                                            if(result.getData()==null){
                                                callback.onTextDataChanged(100440,"\u6570\u636e\u4e3a\u7a7a",null);
                                            }else {
                                                // The server's ret, which is 0 here, its msg and the
                                                // parsed data are passed on.
                                                callback.onTextDataChanged(result.getRet(), result.getMsg(), result.getData());
                                            }
                                        }else {
                                            // A nonzero ret is passed through with null data.
                                            callback.onTextDataChanged(result.getRet(), result.getMsg(), null);
                                        }
                                    }else{
                                        // 100400 means the parser returned null.
                                        callback.onTextDataChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25",null);
                                    }
                                }
                            } catch (Exception ex) {
                                if (callback != null) {
                                    // Any exception while reading, decoding or parsing is reported
                                    // here as 100411.
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]",null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                // The HTTP status is put in brackets in the message.
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]",null);
                            }
                        }
                    }
                    // No HTTP response arrived, for example after a network error, so 100110 is
                    // reported.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Data is null because nothing was received.
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]",null);
                        }
                    }
                });
    }

    /**
     * 取消签名授权
     *
     * @param callback  回调
     */
    public static void cancelAuth(TextCallback callback) {
        // Clears sign trust using only the stored base path and session token. On ret 0, the
        // certificate is marked as not activated, the same as after sendDyrzCode and verifyDyrz.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .cleanSignTrust(BaseUrlStore.getBaseUrlPath(), UserSession.getToken())
                .enqueue(new Callback<ResponseBody>() {
                    // Handles the reply like sendDyrzCode, with the same codes and the same flag
                    // update.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // On a non-2xx status, the flag is left as it was.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, string() would fail on a 2xx reply that has
                                // no body.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means there is no body to read.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returns so the callback is not called twice.
                                    return;
                                }
                                // The URL-decoded body is what gets parsed.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty decoded text gives 100430, and the flag is not changed.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // Only ret and msg are read from the reply.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // The flag is cleared only when a callback is given, because the
                                // update sits inside this check.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Only ret 0 clears the flag. Other values leave it as it
                                        // was.
                                        if(result.getRet()==0) {
                                            // 设置为未激活状态
                                            UserSession.setPushSignEnabled(false);
                                        }
                                        // The server's ret and msg are passed on unchanged.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // 100400 is reported when parsing gives null.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Read, decode or parse failures become 100411.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }

                    // Transport failure is reported as 100110, and the flag is not changed.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The throwable's localized message is wrapped in brackets.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 签名激活上传配置
     *
     * @param certSn    证书序列号
     * @param key       授权密钥
     * @param callback  回调
     */
    public static void activateSign(String certSn, String key, TextCallback callback) {
        // Only key is URL-encoded, while certSn goes as given. The algorithm "SM2" and the fixed
        // "2" are always sent with it.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .uploadSignTrustConfig(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),certSn, StringUtil.urlEncode(key),"SM2","2")
                .enqueue(new Callback<ResponseBody>() {
                    // Handles the reply like cancelAuth, except that a ret of 0 sets the flag to
                    // true instead of false.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // On a non-2xx status the flag stays as it was and 100100 is reported.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail when
                                // read.
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 leaves the flag unchanged.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returns so the callback is not called twice.
                                    return;
                                }
                                // The whole body is read once and URL-decoded.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty text gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // ret and msg decide the outcome, and other fields are not read.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // With a null callback, the flag is not set even when the server
                                // accepted the request.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Only ret 0 counts as activated. The state is then shared
                                        // through UserSession with anything that reads the
                                        // push-sign flag.
                                        if(result.getRet()==0) {
                                            // 设置为激活状态
                                            UserSession.setPushSignEnabled(true);
                                        }
                                        // The server's result is passed on unchanged.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // 100400 means the parse returned null.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions during read, decode or parse are reported as 100411.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }
                    // A transport failure leaves the flag unchanged and reports 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The message holds the throwable's localized text.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 签名日志上传
     *
     * @param signLogBean   签名日志对象
     * @param callback      回调
     */
    public static void submitSignLog(SignLogBean signLogBean,TextCallback callback){
        // The bean's getters are called here, before the request is queued. A null signLogBean
        // throws straight to the caller instead of reaching the callback. Of the bean's fields,
        // only msg, signValue and sponsorSignValue are URL-encoded; the rest are sent as the bean
        // holds them.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .uploadSignLog(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),signLogBean.getBizSn(),signLogBean.getAppId(),signLogBean.getAction(), StringUtil.urlEncode(signLogBean.getMsg()),
                        StringUtil.urlEncode(signLogBean.getSignValue()),signLogBean.getSignAlg(),signLogBean.getCertSn(),signLogBean.getRpNumber(),
                        signLogBean.getSponsorCertSn(),StringUtil.urlEncode(signLogBean.getSponsorSignValue()))
                .enqueue(new Callback<ResponseBody>() {
                    // The reply is checked like in the other methods, but no session state is
                    // changed.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Non-2xx statuses become 100100.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string().
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means there was no body.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returns so the callback is called only once.
                                    return;
                                }
                                // The decoded body text is what gets parsed.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty decoded text gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // Only ret and msg are used from the reply.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // Nothing is reported without a callback.
                                if (callback != null) {
                                    if(result!=null) {
                                        // No ret value is treated specially here. The server's
                                        // result is simply passed on.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // 100400 is reported on a null parse result.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Read, decode or parse exceptions are reported as 100411.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status is added in brackets.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }
                    // Transport failure is reported as 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The message holds the throwable's localized message.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 签名记录上传接口
     *
     * @param url       请求地址
     * @param bizSn     流水号
     * @param action    签名动作
     * @param cert      签名证书，为空时不上传
     * @param signValue 签名值，非空时同时上传签名算法 SM3withSM2
     * @param id        用户标识
     * @param callback  回调
     */
    public static void uploadSignRecord(String url, String bizSn, String action, String cert,  String signValue, String id, TextCallback callback) {
        // Collects the form fields by name. bizSn, action and id are always put in as given,
        // without URL-encoding.
        Map<String, String> map = new HashMap<>();
        map.put("bizSn", bizSn);
        map.put("action", action);
        map.put("id", id);
        // A null or empty cert leaves the "cert" field out completely, instead of sending it
        // empty.
        if (cert != null && !cert.isEmpty()) {
            map.put("cert", StringUtil.urlEncode(cert));
        }
        if (signValue != null && !signValue.isEmpty()) {
            // signAlg is only added together with signValue. With signValue "abc" both fields are
            // sent, and with "" neither is.
            map.put("signAlg", "SM3withSM2");
            map.put("signValue", StringUtil.urlEncode(signValue));
        }
        // Posts to the caller's url as given, so no base path or session token is added here,
        // unlike the other methods.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .postFormUrl(url, map)
                .enqueue(new Callback<ResponseBody>() {
                    // Reply handling is the same as in submitSignLog, with no state changes.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Non-2xx statuses become 100100.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string().
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means the body was missing.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returns so the callback is called only once.
                                    return;
                                }
                                // The whole body is read once and URL-decoded before parsing.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty text after decoding gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // Only ret and msg are read.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // Without a callback, the result is dropped.
                                if (callback != null) {
                                    if(result!=null) {
                                        // ret is passed on with no special case for 0.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // A null parse result gives 100400.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions while reading, decoding or parsing become 100411.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets.
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }

                    // 100110 means no HTTP response arrived.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The message holds the throwable's localized text.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }

    /**
     * 签名查询接口
     *
     * @param bizSn     bizSn
     * @param callback  回调
     */
    public static void querySignResult(String bizSn, TextDataCallback callback) {
        // Sends bizSn with the base path and token to the querySign endpoint. The reply is parsed
        // as SignQueryResponse and its data goes to the TextDataCallback.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .querySign(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),bizSn)
                .enqueue(new Callback<ResponseBody>() {
                    // Reply handling follows getCertLogDetail, with codes 100440 and 100400 for a
                    // missing data object and a failed parse.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // A non-2xx status is reported as 100100 with null data.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string().
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // Local failures always pass null data.
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    // Returns before the body is read.
                                    return;
                                }
                                // The URL-decoded body text is passed to the parser.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty decoded text gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    return;
                                }
                                // Parses into the same response type that querySignStatus uses.
                                // The two methods differ only in the endpoint they call.
                                SignQueryResponse result = JsonUtil.fromJson(body, SignQueryResponse.class);
                                // Nothing is reported without a callback.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Data is forwarded only when ret is 0.
                                        if(result.getRet()==0){
                                            // A ret of 0 with null data is reported as 100440, so
                                            // code 0 always comes with data.
                                            if(result.getData()==null){
                                                callback.onTextDataChanged(100440,"\u6570\u636e\u4e3a\u7a7a",null);
                                            }else {
                                                // Both the server's ret and the data reach the
                                                // caller.
                                                callback.onTextDataChanged(result.getRet(), result.getMsg(), result.getData());
                                            }
                                        }else {
                                            // A nonzero ret is passed on with null data.
                                            callback.onTextDataChanged(result.getRet(), result.getMsg(), null);
                                        }
                                    }else{
                                        // 100400 means JsonUtil.fromJson gave back null.
                                        callback.onTextDataChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25",null);
                                    }
                                }
                            } catch (Exception ex) {
                                // Any exception while reading, decoding or parsing becomes 100411.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]",null);
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets.
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]",null);
                            }
                        }
                    }
                    // No HTTP response arrived, so 100110 is reported with null data.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The message holds the throwable's localized text.
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]",null);
                        }
                    }
                });
    }

    /**
     * 签名结果查询接口
     *
     * @param bizSn     bizSn
     * @param callback  回调
     */
    public static void querySignStatus(String bizSn, TextDataCallback callback) {
        // Same request shape as querySignResult, but sent to the querySignMessage endpoint. The
        // reply is parsed into the same SignQueryResponse type.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .querySignMessage(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),bizSn)
                .enqueue(new Callback<ResponseBody>() {
                    // Reply handling is the same as in querySignResult.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Non-2xx statuses give 100100 with null data.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string().
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 is sent with null data.
                                        callback.onTextDataChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    // Returns so the callback is called at most once.
                                    return;
                                }
                                // The body is read once and URL-decoded.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty decoded text gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextDataChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a",null);
                                    }
                                    return;
                                }
                                // Parsed into SignQueryResponse, the same type used by
                                // querySignResult.
                                SignQueryResponse result = JsonUtil.fromJson(body, SignQueryResponse.class);
                                // Without a callback, the result is dropped.
                                if (callback != null) {
                                    if(result!=null) {
                                        // Only ret 0 can carry data.
                                        if(result.getRet()==0){
                                            // A missing data object with ret 0 becomes 100440.
                                            if(result.getData()==null){
                                                callback.onTextDataChanged(100440,"\u6570\u636e\u4e3a\u7a7a",null);
                                            }else {
                                                // The server's ret, msg and data are passed on.
                                                callback.onTextDataChanged(result.getRet(), result.getMsg(), result.getData());
                                            }
                                        }else {
                                            // A nonzero ret means the data is dropped.
                                            callback.onTextDataChanged(result.getRet(), result.getMsg(), null);
                                        }
                                    }else{
                                        // A null parse result gives 100400.
                                        callback.onTextDataChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25",null);
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions are reported as 100411 with the cause in brackets.
                                if (callback != null) {
                                    callback.onTextDataChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]",null);
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets.
                            if (callback != null) {
                                callback.onTextDataChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]",null);
                            }
                        }
                    }
                    // Transport failure gives 100110.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // Data is always null here.
                            callback.onTextDataChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]",null);
                        }
                    }
                });
    }

    /**
     * 签名跳转
     *
     * @param bizSn     流水号
     * @param appId     应用ID
     * @param action    签名动作
     * @param rpNumber  请求方编号
     * @param url       签署URL
     * @param cert      签名证书，为空时不上传
     * @param msg       原文，为空时不上传
     * @param signValue 签名值，非空时同时上传签名算法 SM3withSM2
     * @param callback  回调
     */
    public static void submitSignAction(String bizSn, String appId, String action, String rpNumber, String url, String cert, String msg, String signValue, TextCallback callback) {
        // Builds the form fields. bizSn, appId, action and rpNumber are always put in, without
        // encoding.
        Map<String, String> map = new HashMap<>();
        map.put("bizSn", bizSn);
        map.put("appId", appId);
        map.put("action", action);
        map.put("rpNumber", rpNumber);
        // url is always included and always URL-encoded. The cert, msg and signValue fields below
        // are added only when they are non-empty.
        map.put("url", StringUtil.urlEncode(url));
        // A null or empty cert leaves the field out.
        if (cert != null && !cert.isEmpty()) {
            map.put("cert", StringUtil.urlEncode(cert));
        }
        // A null or empty msg leaves the field out. A non-empty msg is URL-encoded.
        if (msg != null && !msg.isEmpty()) {
            map.put("msg", StringUtil.urlEncode(msg));
        }
        // signAlg goes with signValue, so both fields are sent or neither is.
        if (signValue != null && !signValue.isEmpty()) {
            map.put("signAlg", "SM3withSM2");
            map.put("signValue", StringUtil.urlEncode(signValue));
        }

        // Unlike uploadSignRecord, this sends the stored base path and session token along with
        // the field map.
        RetrofitClient.getInstance().createService(SignApiService.class)
                .redirectSign(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(),map)
                .enqueue(new Callback<ResponseBody>() {
                    // Reply handling is the same as in uploadSignRecord, and no state is changed.
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // Non-2xx statuses give 100100.
                        if (response.isSuccessful()) {
                            try {
                                // Without this check, a 2xx reply with no body would fail in
                                // string().
                                if (response.body() == null) {
                                    if (callback != null) {
                                        // 100420 means there was no body.
                                        callback.onTextChanged(100420, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    // Returns so the callback is called once.
                                    return;
                                }
                                // The decoded body is what gets parsed.
                                String body = StringUtil.urlDecode(response.body().string());
                                // Empty decoded text gives 100430.
                                if(body.isEmpty()){
                                    if (callback != null) {
                                        callback.onTextChanged(100430, "\u670d\u52a1\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a");
                                    }
                                    return;
                                }
                                // Only ret and msg are read.
                                BaseResponse result=JsonUtil.fromJson(body,BaseResponse.class);
                                // Nothing is reported without a callback.
                                if (callback != null) {
                                    if(result!=null) {
                                        // The server's ret and msg are passed on unchanged.
                                        callback.onTextChanged(result.getRet(), result.getMsg());
                                    }else{
                                        // A null parse result gives 100400.
                                        callback.onTextChanged(100400,"\u54cd\u5e94\u6570\u636e\u89e3\u6790\u5931\u8d25");
                                    }
                                }
                            } catch (Exception ex) {
                                // Read, decode or parse failures give 100411.
                                if (callback != null) {
                                    callback.onTextChanged(100411, "\u54cd\u5e94\u6570\u636e\u5931\u8d25["+ex.getLocalizedMessage()+"]");
                                }
                            }
                        } else {
                            // The HTTP status is put in brackets, for example "[503]".
                            if (callback != null) {
                                callback.onTextChanged(100100, "\u8bf7\u6c42\u5931\u8d25["+response.code()+"]");
                            }
                        }
                    }

                    // No HTTP response arrived, so 100110 is reported.
                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (callback != null) {
                            // The message holds the throwable's localized text.
                            callback.onTextChanged(100110, "\u54cd\u5e94\u9519\u8bef["+t.getLocalizedMessage()+"]");
                        }
                    }
                });
    }
}
