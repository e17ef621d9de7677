package com.garlator.ksyunyiqian.api.client;

import d.b0;
import d.s;

import g.u;

import com.garlator.ksyunyiqian.cert.BaseUrlStore;
import com.garlator.ksyunyiqian.util.StringUtil;

import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton. The base URL is fixed when the instance is built unless setBaseUrl is
 * called later.
 */
public class RetrofitClient {
    /**
     * volatile is required for the double-checked locking below, so that another thread never sees
     * a partly constructed instance.
     */
    private static volatile RetrofitClient instance = null;

    private static int timeoutSeconds = 30;
    private u.b_2 retrofitBuilder = null;
    private b0.a_2 okHttpBuilder = null;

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

        // Every getInstance call puts the timeout back to 30 seconds. A value from setTimeout
        // therefore holds only until the next getInstance call.
        if (timeoutSeconds != 30) {
            instance.setTimeout(30);
        }

        return instance;
    }

    private void initHttpClient() {

        try {
            if (okHttpBuilder == null) {
                okHttpBuilder = new b0.a_2()
                        .a(new TokenAuthenticator())
                        .c(30L, TimeUnit.SECONDS)
                        .L(30L, TimeUnit.SECONDS)
                        .J(30L, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            StringUtil.logDebug(ex.getLocalizedMessage());
        }
    }

    private void createRetrofit() {
        initHttpClient();

        // BaseUrlStore is read only here, once. An empty value falls back to the built-in host,
        // and later changes to the store need setBaseUrl.
        final String baseUrl = BaseUrlStore.getBaseUrl();
        retrofitBuilder = new u.b_2()
                // 设置主机域名
                .b(baseUrl.isEmpty() ? "https://center.signing.example" : baseUrl)
                .a(g.z.a.a_2.f());

    }

    // 创建接口服务对象
    public <S> S createService(Class<S> tClass) {
        // 重新设置OKHttpClient
        retrofitBuilder.f(okHttpBuilder.b());
        return retrofitBuilder.d().b(tClass);
    }

    public void rebuild() {
        try {
            if (okHttpBuilder != null) {
                if (okHttpBuilder.b().e() != null) {
                    throw new NullPointerException();
                }
            }
        } catch (Exception ex) {
        }

        initHttpClient();
        okHttpBuilder.d(s.a);
    }

    public void setTimeout(int seconds) {
        StringUtil.logDebug("...... resetTimeout = " + String.valueOf(seconds));
        // The static field only records the last value so that getInstance can detect a change
        // from 30.
        timeoutSeconds = seconds;
        okHttpBuilder.c(seconds, TimeUnit.SECONDS);
        okHttpBuilder.L(seconds, TimeUnit.SECONDS);
        okHttpBuilder.J(seconds, TimeUnit.SECONDS);
    }

    public void setBaseUrl(String baseUrl) {
        retrofitBuilder.b(baseUrl);
    }
}
