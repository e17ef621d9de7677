package com.garlator.ksmkey.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlator.ksmkey.session.SdkSession;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's client for its key server at SdkSession's base URL. Every call is a form POST to
 * baseUrl + path; after authenticateUser each carries the server's token in the header "token".
 * Replies are the app backend's envelope {"ret":0,"msg":"...","data":...}, percent-encoded, and are
 * decoded the same way. Results reach the callbacks on the main thread, because they go on to open
 * the PIN pad. A failed connection is code 10 (网络错误), an unreadable reply code 12.
 */
public class AuthApi {

    public interface AuthCallback {
        void onResult(int code, String message);
    }

    public interface SignCallback {
        void onResult(int code, String message, Object result);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** 用户认证：appId 为应用从后台取得的SDK授权码，成功后保存服务端令牌 */
    public static void authenticateUser(String name, String idNo, String mobile, String appId, final AuthCallback callback) {
        post("/user/auth", new SignCallback() {
            @Override
            public void onResult(int code, String message, Object result) {
                if (result instanceof JSONObject) {
                    SdkSession.getInstance().setAccessToken(((JSONObject) result).optString("token"));
                }
                callback.onResult(code, message);
            }
        }, "name", name, "idNo", idNo, "mobile", mobile, "appId", appId);
    }

    /** 登记证书请求（publicKey 为 PKCS#10，载有客户端公钥部分与DN），tsmCN 为密钥名 */
    public static void registerPublicKey(String publicKey, String tsmCN, AuthCallback callback) {
        post("/key/register", status(callback), "publicKey", publicKey, "tsmCN", tsmCN);
    }

    /** 申请证书：结果为证书（Base64 DER） */
    public static void applyCert(Context context, String tsmCN, String certId, SignCallback callback) {
        post("/cert/apply", callback, "tsmCN", tsmCN, "certId", certId);
    }

    /** 更新证书：以 certSN 的主题为新密钥签发证书 */
    public static void renewCert(Context context, String certSN, String tsmCN, String certId, SignCallback callback) {
        post("/cert/renew", callback, "certSn", certSN, "tsmCN", tsmCN, "certId", certId);
    }

    /** 下载已为该密钥签发的证书 */
    public static void fetchCert(String tsmCN, SignCallback callback) {
        post("/cert/fetch", callback, "tsmCN", tsmCN);
    }

    /** 更新证书状态，"3" 为注销 */
    public static void updateCertStatus(String certSn, String status, AuthCallback callback) {
        post("/cert/status", status(callback), "certSn", certSn, "status", status);
    }

    /** 协同签名服务端部分：送出待签名哈希与S1，结果为S2 */
    public static void requestSign(String certSN, String keyId, String hash, String s1, SignCallback callback) {
        post("/sign/part", callback, "certSn", certSN, "keyId", keyId, "hash", hash, "s1", s1);
    }

    private static SignCallback status(final AuthCallback callback) {
        return new SignCallback() {
            @Override
            public void onResult(int code, String message, Object result) {
                callback.onResult(code, message);
            }
        };
    }

    /** Posts the fields (name, value, name, value, ...) and hands ret, msg and data on. */
    private static void post(String path, final SignCallback callback, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1] != null ? fields[i + 1] : "");
        }
        Request request = new Request.Builder()
                .url(SdkSession.getInstance().getBaseUrl() + path)
                .header("token", SdkSession.getInstance().getAccessToken())
                .post(form.build())
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, 10, "网络错误", null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject reply = new JSONObject(URLDecoder.decode(response.body().string(), "UTF-8"));
                    Object data = reply.isNull("data") ? null : reply.get("data");
                    deliver(callback, reply.getInt("ret"), reply.optString("msg"), data);
                } catch (Exception e) {
                    deliver(callback, 12, "服务返回数据异常", null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final SignCallback callback, final int code, final String message, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, message, data);
            }
        });
    }
}
