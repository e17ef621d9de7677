/*
 * Declares, as a Retrofit interface, the HTTP calls the app makes to its server: login and token
 * refresh, account and password changes, authorization certificates, signing requests and logs,
 * messages, wx binding, SMS codes and identity checks. Each method returns an unexecuted
 * Call<ResponseBody>, so the caller chooses execute or enqueue and parses the raw body itself.
 * Every method except getUrl, postUrl, getUrlWithToken and postFormUrl fills a leading {path}
 * segment from the caller's base path; those four take a complete URL instead. Calls made after
 * login pass the session token in a "token" header, which TokenAuthenticator compares and replaces
 * when it replays a request after a refresh.
 */
package com.garlator.ksyunyiqian.api.client;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Field;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

import java.util.Map;

public interface SignApiService {

    @FormUrlEncoded
    @POST("{path}/user/smslogin")
    Call<ResponseBody> loginBySms(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("sign") String sign
            , @Field("clientType") String clientType
            , @Field("businessCode") String businessCode);

    /**
     * Takes exactly the same fields as loginBySms; the two differ only in the endpoint they post
     * to.
     */
    @FormUrlEncoded
    @POST("{path}/user/login")
    Call<ResponseBody> loginByPhone(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("sign") String sign
            , @Field("clientType") String clientType
            , @Field("businessCode") String businessCode);

    /**
     * TokenAuthenticator runs this call synchronously inside authenticate. It passes the node code
     * as businessCode, an RSA signature of the refresh token already URL-encoded by StringUtil,
     * and clientType "1", then parses the reply as a LoginResponse.
     */
    @FormUrlEncoded
    @POST("{path}/user/refresh")
    Call<ResponseBody> refreshToken(@Path("path") String baseUrlPath
            , @Field("refreshToken") String refreshToken
            , @Field("businessCode") String businessCode
            , @Field("sign") String sign
            , @Field("clientType") String clientType);

    @POST("{path}/user/logout")
    Call<ResponseBody> logout(@Path("path") String baseUrlPath
            , @Header("token") String token);

    /**
     * Carries no token header, so it can be called without a session; phone, code and password are
     * its only inputs.
     */
    @FormUrlEncoded
    @POST("{path}/user/register")
    Call<ResponseBody> registerUser(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("password") String password);

    /**
     * Needs no token and sends no fields, so the request is an empty-bodied POST.
     */
    @POST("{path}/user/configseal")
    Call<ResponseBody> getSealConfig(@Path("path") String baseUrlPath);

    /**
     * The token goes in a header and both passwords go as form fields. Retrofit form-encodes them,
     * so characters such as & or = in a password cannot split the body.
     */
    @FormUrlEncoded
    @POST("{path}/user/changepwd")
    Call<ResponseBody> changePassword(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("oldPassword") String oldPassword
            , @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST("{path}/user/bind")
    Call<ResponseBody> bindAccount(@Path("path") String baseUrlPath
            , @Field("account") String account
            , @Field("password") String password
            , @Field("code") String smsCode);

    /**
     * The organisations (departments) a phone belongs to; the one in use is marked.
     */
    @FormUrlEncoded
    @POST("{path}/dept/list")
    Call<ResponseBody> queryDeptList(@Path("path") String baseUrlPath
            , @Field("phone") String phone);

    @FormUrlEncoded
    @POST("{path}/user/recoverpwd")
    Call<ResponseBody> recoverPassword(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("password") String newPassword);

    /**
     * Only the new phone and its SMS code are in the body; the current account appears only
     * through the token header.
     */
    @FormUrlEncoded
    @POST("{path}/user/changephone")
    Call<ResponseBody> changePhone(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("newPhone") String newPhone
            , @Field("newCode") String newSmsCode);

    @FormUrlEncoded
    @POST("{path}/user/check")
    Call<ResponseBody> checkCert(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("certCode") String certCode);

    /**
     * Like logout, an empty-bodied POST whose only input is the token header.
     */
    @POST("{path}/user/revoke")
    Call<ResponseBody> revokeUser(@Path("path") String baseUrlPath
            , @Header("token") String token);

    @POST("{path}/user/query")
    Call<ResponseBody> getUser(@Path("path") String baseUrlPath
            , @Header("token") String token);

    /**
     * The seal travels as one string field, so any non-text form has to be turned into text by the
     * caller before this call.
     */
    @FormUrlEncoded
    @POST("{path}/user/seal")
    Call<ResponseBody> setSeal(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("seal") String seal);

    @FormUrlEncoded
    @POST("{path}/user/certloginstatus")
    Call<ResponseBody> getCertLoginStatus(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("certSn") String certSn);

    /**
     * beginTime and endTime are plain strings, so their format is set by the caller and reaches
     * the server unchanged apart from form encoding.
     */
    @FormUrlEncoded
    @POST("{path}/authcert/add")
    Call<ResponseBody> addAuthCert(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("authorizedUserId") String authorizedUserId
            , @Field("beginTime") String beginTime
            , @Field("endTime") String endTime);

    @FormUrlEncoded
    @POST("{path}/authcert/query/user")
    Call<ResponseBody> queryAuthCertUser(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("userName") String userName
            , @Field("uuid") String uuid
            , @Field("phone") String phone);

    /**
     * pageSize and needFilter are Strings, not numbers; the caller turns them into text, and a
     * null one is left out of the body.
     */
    @FormUrlEncoded
    @POST("{path}/authcert/authorized/query")
    Call<ResponseBody> queryAuthorizedCerts(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("form") String form
            , @Field("pageSize") String pageSize
            , @Field("needFilter") String needFilter);

    @FormUrlEncoded
    @POST("{path}/authcert/query")
    Call<ResponseBody> queryAuthCerts(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("form") String form
            , @Field("pageSize") String pageSize);

    @FormUrlEncoded
    @POST("{path}/authcert/sign")
    Call<ResponseBody> signAuthCert(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("authId") String authId
            , @Field("msg") String text
            , @Field("msgWrapper") String msgWrapper);

    /**
     * authIdList packs several ids into one form field; whatever separator the caller uses reaches
     * the server as is, inside a single name=value pair.
     */
    @FormUrlEncoded
    @POST("{path}/authcert/update")
    Call<ResponseBody> updateAuthCert(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("authIdList") String authIdList
            , @Field("beginTime") String beginTime
            , @Field("endTime") String endTime);

    @FormUrlEncoded
    @POST("{path}/authcert/delete")
    Call<ResponseBody> deleteAuthCert(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("authIdList") String authIdList);

    @FormUrlEncoded
    @POST("{path}/authcert/config/open")
    Call<ResponseBody> openAuthCertConfig(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("certSN") String certSN
            , @Field("keyId") String keyId
            , @Field("key") String key);

    @FormUrlEncoded
    @POST("{path}/authcert/config/close")
    Call<ResponseBody> closeAuthCertConfig(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("certSN") String certSN);

    @GET
    Call<ResponseBody> getUrl(@Url String url);

    /**
     * A POST with no body parameter to any URL, so Retrofit sends an empty body.
     */
    @POST
    Call<ResponseBody> postUrl(@Url String url);

    @GET
    Call<ResponseBody> getUrlWithToken(@Url String url
            , @Header("token") String token);

    @FormUrlEncoded
    @POST("{path}/sign/trust/config")
    Call<ResponseBody> uploadSignTrustConfig(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("certSn") String certSn
            , @Field("key") String key
            , @Field("alg") String signAlg
            , @Field("algVersion") String algVersion);

    @POST("{path}/sign/trust/clean")
    Call<ResponseBody> cleanSignTrust(@Path("path") String baseUrlPath
            , @Header("token") String token);

    @FormUrlEncoded
    @POST("{path}/sign/redirect")
    Call<ResponseBody> redirectSign(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @FieldMap Map<String, String> data);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> postFormUrl(@Url String url
            , @FieldMap Map<String, String> data);

    @FormUrlEncoded
    @POST("{path}/sign/query")
    Call<ResponseBody> querySign(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn);

    @FormUrlEncoded
    @POST("{path}/sign/query/msg")
    Call<ResponseBody> querySignMessage(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn);

    /**
     * Ten form fields plus the token header. A null argument is dropped from the body rather than
     * sent empty, so sponsorCertSn and sponsorSignValue, for example, can be left out by passing
     * null.
     */
    @FormUrlEncoded
    @POST("{path}/sign/log")
    Call<ResponseBody> uploadSignLog(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn
            , @Field("appId") String appId
            , @Field("action") String action
            , @Field("msg") String msg
            , @Field("signValue") String signValue
            , @Field("signAlg") String signAlg
            , @Field("certSn") String certSn
            , @Field("rpNumber") String rpNumber
            , @Field("sponsorCertSn") String sponsorCertSn
            , @Field("sponsorSignValue") String sponsorSignValue);

    /**
     * getMessageCount takes the same signStatus string, so a count and a page of the list can be
     * asked for with one filter value.
     */
    @FormUrlEncoded
    @POST("{path}/message/list")
    Call<ResponseBody> listMessages(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("from") String from
            , @Field("pageSize") String pageSize
            , @Field("signStatus") String signStatus);

    @FormUrlEncoded
    @POST("{path}/message/count")
    Call<ResponseBody> getMessageCount(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("signStatus") String signStatus);

    @FormUrlEncoded
    @POST("{path}/message/confirm")
    Call<ResponseBody> confirmMessage(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn);

    /**
     * bizSnList, like authIdList, carries several values in a single form field, in whatever
     * format the caller builds.
     */
    @FormUrlEncoded
    @POST("{path}/message/batchdel")
    Call<ResponseBody> deleteMessages(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSnList") String bizSnList);

    @POST("{path}/wx/user/unbind")
    Call<ResponseBody> unbindWx(@Path("path") String baseUrlPath
            , @Header("token") String token);

    @FormUrlEncoded
    @POST("{path}/wx/user/bind")
    Call<ResponseBody> bindWx(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("openId") String openId);

    @FormUrlEncoded
    @POST("{path}/wx/user/register")
    Call<ResponseBody> registerWxUser(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("openId") String openId
            , @Field("businessCode") String businessCode
            , @Field("clientType") String clientType);

    @FormUrlEncoded
    @POST("{path}/wx/qrcode")
    Call<ResponseBody> getWxQrCode(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("random") String random);

    /**
     * Sends no token header; content and sign, with businessCode and clientType, are its only
     * inputs.
     */
    @FormUrlEncoded
    @POST("{path}/wx/token")
    Call<ResponseBody> getWxToken(@Path("path") String baseUrlPath
            , @Field("content") String content
            , @Field("sign") String sign
            , @Field("businessCode") String businessCode
            , @Field("clientType") String clientType);

    /**
     * time is a String field, so its unit and format are whatever the caller writes.
     */
    @FormUrlEncoded
    @POST("{path}/sdk/auth")
    Call<ResponseBody> authSdk(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("time") String time
            , @Field("packageName") String packageName
            , @Field("signAlg") String signAlg
            , @Field("sign") String sign);

    @FormUrlEncoded
    @POST("{path}/sdk/app")
    Call<ResponseBody> getSdkAppInfo(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("appPackageName") String appPackageName
            , @Field("packageType") String packageType
            , @Field("businessCode") String businessCode
            , @Field("sign") String sign);

    /**
     * Seven paging and filter values, all Strings; pageNum, totalNum and isFirst are sent as
     * given, with no conversion here.
     */
    @FormUrlEncoded
    @POST("{path}/wxlog/list")
    Call<ResponseBody> listWxLogs(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("pageNum") String pageNum
            , @Field("totalNum") String totalNum
            , @Field("isFirst") String isFirst
            , @Field("pageSize") String pageSize
            , @Field("beginTime") String beginTime
            , @Field("endTime") String endTime
            , @Field("action") String action);

    @FormUrlEncoded
    @POST("{path}/wxlog/detail")
    Call<ResponseBody> getWxLogDetail(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("logId") String logId);

    /**
     * No token header; the phone travels in the body. verifySmsCode below sends the token and no
     * phone, while checkSmsCode sends the phone and no token.
     */
    @FormUrlEncoded
    @POST("{path}/sms/send")
    Call<ResponseBody> sendSmsCode(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("sign") String sign
            , @Field("smsType") String smsType
            , @Field("businessCode") String businessCode);

    @FormUrlEncoded
    @POST("{path}/sms/verify")
    Call<ResponseBody> verifySmsCode(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("code") String smsCode
            , @Field("smsType") String smsType);

    @FormUrlEncoded
    @POST("{path}/sms/check")
    Call<ResponseBody> checkSmsCode(@Path("path") String baseUrlPath
            , @Field("phone") String phone
            , @Field("code") String smsCode
            , @Field("smsType") String smsType);

    @FormUrlEncoded
    @POST("{path}/base/log")
    Call<ResponseBody> uploadLog(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("logmsg") String msg);

    @FormUrlEncoded
    @POST("{path}/dyrz/send/code")
    Call<ResponseBody> sendDyrzCode(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn
            , @Field("mobile") String mobile
            , @Field("businessCode") String businessCode
            , @Field("sign") String sign);

    /**
     * The realName parameter goes out under the field name "name"; the rest keep their parameter
     * names.
     */
    @FormUrlEncoded
    @POST("{path}/dyrz/verify")
    Call<ResponseBody> verifyDyrz(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("bizSn") String bizSn
            , @Field("name") String realName
            , @Field("idNo") String idNo
            , @Field("mobile") String mobile
            , @Field("mac") String mac
            , @Field("businessCode") String businessCode
            , @Field("sign") String sign);

    @FormUrlEncoded
    @POST("{path}/auth/id")
    Call<ResponseBody> authIdentity(@Path("path") String baseUrlPath
            , @Header("token") String token
            , @Field("userName") String userName
            , @Field("idNo") String idNo
            , @Field("idType") String idType);

    /**
     * An empty-bodied POST with no token and no fields.
     */
    @POST("{path}/lan/query")
    Call<ResponseBody> queryLan(@Path("path") String baseUrlPath);

}
