/*
 * Keeps one shared pair of OkHttp and Retrofit builders behind a lazily created singleton and uses
 * them to make API service proxies. The constructor sets up OkHttp with a TokenAuthenticator and
 * 30-second timeouts, then sets up Retrofit with the stored base URL, or a fallback host, and Gson
 * conversion. Each createService call builds a new client and Retrofit from the shared builders,
 * so setTimeout, setBaseUrl and rebuild affect only services created after them.
 */
package com.garlator.ksyunyiqian.api.client;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.concurrent.TimeUnit;

public class RetrofitClient {
    /**
     * volatile together with the double-checked lock in getInstance makes other threads see the
     * instance only after it is fully built.
     */
    private static volatile RetrofitClient instance = null;

    private static int timeoutSeconds = 30;
    private Retrofit.Builder retrofitBuilder = null;
    private OkHttpClient.Builder okHttpBuilder = null;

    private RetrofitClient() {
        createRetrofit();
    }

    public static RetrofitClient getInstance() {
        if (null == instance) {
            synchronized (RetrofitClient.class) {
                if (null == instance) {
                    instance = new RetrofitClient();
                }
            }
        }

        // A custom timeout lasts only until the next getInstance call: after setTimeout(60),
        // getInstance resets it to 30 before returning.
        if (timeoutSeconds != 30) {
            instance.setTimeout(30);
        }

        return instance;
    }

    private void initHttpClient() {

        try {
            // The builder is created only once, so a later call from rebuild keeps the existing
            // builder and its timeouts.
            if (okHttpBuilder == null) {
                okHttpBuilder = new OkHttpClient.Builder()
                        .authenticator(new TokenAuthenticator())
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            StringUtil.logDebug(ex.getLocalizedMessage());
        }
    }

    private void createRetrofit() {
        initHttpClient();

        final String baseUrl = BaseUrlStore.getBaseUrl();
        retrofitBuilder = new Retrofit.Builder()
                // 设置主机域名
                .baseUrl(baseUrl.isEmpty() ? "https://center.signing.example" : baseUrl)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

    }

    // 创建接口服务对象
    public <S> S createService(Class<S> tClass) {
        // 重新设置OKHttpClient
        retrofitBuilder.client(okHttpBuilder.build());
        return retrofitBuilder.build().create(tClass);
    }

    public void rebuild() {
        try {
            if (okHttpBuilder != null) {
                if (okHttpBuilder.build().cache() != null) {
                    throw new NullPointerException();
                }
            }
        } catch (Exception ex) {
        }

        initHttpClient();
        // The system DNS resolver is set on the shared builder, so it applies to clients built by
        // later createService calls.
        okHttpBuilder.dns(Dns.SYSTEM);
    }

    public void setTimeout(int seconds) {
        StringUtil.logDebug("...... resetTimeout = " + String.valueOf(seconds));
        // The static field records the change so that getInstance can detect a non-default
        // timeout.
        timeoutSeconds = seconds;
        okHttpBuilder.connectTimeout(seconds, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(seconds, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(seconds, TimeUnit.SECONDS);
    }

    public void setBaseUrl(String baseUrl) {
        retrofitBuilder.baseUrl(baseUrl);
    }
}
