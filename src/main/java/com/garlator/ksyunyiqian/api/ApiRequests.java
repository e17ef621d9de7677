package com.garlator.ksyunyiqian.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garlator.ksyunyiqian.api.client.RetrofitClient;
import com.garlator.ksyunyiqian.api.client.SignApiService;
import com.garlator.ksyunyiqian.bean.response.BaseResponse;
import com.garlator.ksyunyiqian.bean.response.DeptListResponse;
import com.garlator.ksyunyiqian.bean.response.SDKAuthResponse;
import com.garlator.ksyunyiqian.callback.TextCallback;
import com.garlator.ksyunyiqian.callback.TextDataCallback;
import com.garlator.ksyunyiqian.util.CryptoUtil;
import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.util.JsonUtil;
import com.garlator.ksyunyiqian.util.StringUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Backend calls shared by several screens. Replies follow the other wrappers: the server's ret and
 * msg, or the local codes 100100 (HTTP error), 100110 (no reply), 100400/100411/100420/100430.
 */
public class ApiRequests {

    /** Uploads a client log line ("type: msg") to /base/log; callers pass no callback. */
    public static void uploadLog(Context context, String type, String msg, TextCallback callback) {
        RetrofitClient.getInstance().createService(SignApiService.class)
                .uploadLog(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), type + ": " + msg)
                .enqueue(new Reply(callback, BaseResponse.class));
    }

    /**
     * Asks which organisations the phone belongs to. On success the list and the marked
     * organisation's name are stored in UserSession (MineActivity compares that name).
     */
    public static void queryDeptList(Context context, String phone, TextCallback callback) {
        RetrofitClient.getInstance().createService(SignApiService.class)
                .queryDeptList(BaseUrlStore.getBaseUrlPath(), phone)
                .enqueue(new Reply(callback, DeptListResponse.class) {
                    @Override
                    void onSuccess(String json, BaseResponse bean) {
                        DeptListResponse depts = (DeptListResponse) bean;
                        UserSession.setDeptListJson(json);
                        if (depts.getData() != null) {
                            for (DeptListResponse.DeptDetail dept : depts.getData()) {
                                if ("1".equals(dept.getIfMarked())) {
                                    UserSession.setDeptName(dept.getName());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Asks the backend for the SDK app id of the logged-in user (/sdk/auth). On success the data is
     * the SDKAuthResponse.SDKAuth whose code the screens pass to MKeySdk.init.
     */
    public static void fetchSdkAuth(TextDataCallback callback) {
        String time = String.valueOf(System.currentTimeMillis());
        String packageName = "com.garlator.ksyunyiqian";
        RetrofitClient.getInstance().createService(SignApiService.class)
                .authSdk(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), time, packageName, "SHA256withRSA",
                        CryptoUtil.rsaSign("RSA_PRIVATE_KEY_PLACEHOLDER", "packageName=" + packageName + "&time=" + time))
                .enqueue(new Reply(callback, SDKAuthResponse.class));
    }

    private static class Reply implements Callback<ResponseBody> {
        private final TextCallback callback;
        private final TextDataCallback dataCallback;
        private final Class<? extends BaseResponse> type;
        private Object data;

        Reply(TextCallback callback, Class<? extends BaseResponse> type) {
            this.callback = callback;
            this.dataCallback = null;
            this.type = type;
        }

        /** For calls whose caller reads the reply's data (ret 0 with no data is 100440). */
        Reply(TextDataCallback dataCallback, Class<? extends BaseResponse> type) {
            this.callback = null;
            this.dataCallback = dataCallback;
            this.type = type;
        }

        /** Runs before the callback when ret is 0. */
        void onSuccess(String json, BaseResponse bean) {
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (!response.isSuccessful()) {
                report(100100, "请求失败[" + response.code() + "]");
                return;
            }
            try {
                if (response.body() == null) {
                    report(100420, "响应数据为空");
                    return;
                }
                String json = StringUtil.urlDecode(response.body().string());
                if (json.isEmpty()) {
                    report(100430, "服务返回数据为空");
                    return;
                }
                BaseResponse bean = JsonUtil.fromJson(json, type);
                if (bean == null) {
                    report(100400, "响应数据解析失败");
                    return;
                }
                if (bean.getRet() == 0 && dataCallback != null) {
                    data = type.getMethod("getData").invoke(bean);
                    if (data == null) {
                        report(100440, "数据为空");
                        return;
                    }
                }
                if (bean.getRet() == 0) {
                    onSuccess(json, bean);
                }
                report(bean.getRet(), bean.getMsg());
            } catch (Exception e) {
                report(100411, "响应数据失败[" + e.getLocalizedMessage() + "]");
            }
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            report(100110, "响应错误[" + t.getLocalizedMessage() + "]");
        }

        private void report(int code, String msg) {
            if (callback != null) {
                callback.onTextChanged(code, msg);
            }
            if (dataCallback != null) {
                dataCallback.onTextDataChanged(code, msg, code == 0 ? data : null);
            }
        }
    }

    /**
     * Has the backend check another app that asks this one to sign (/sdk/app): its package and
     * its signature over "appPackageName=<pkg>&packageType=1" made with its app key. 0 = the app
     * is known and the signature is its own.
     */
    public static void getSdkAppInfo(String packName, String appId, String sign, TextCallback callback) {
        RetrofitClient.getInstance().createService(SignApiService.class)
                .getSdkAppInfo(BaseUrlStore.getBaseUrlPath(), UserSession.getToken(), packName, "1", appId,
                        StringUtil.urlEncode(sign))
                .enqueue(new Reply(callback, BaseResponse.class));
    }
}
