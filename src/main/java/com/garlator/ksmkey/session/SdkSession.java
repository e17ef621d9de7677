package com.garlator.ksmkey.session;

import android.content.Context;

import com.garlator.ksmkey.certificate.MKUserInfo;

/**
 * SDK 会话管理类，单例模式，管理 SDK 运行时上下文。
 * <p>
 * 保存 Context、appId、appSecret、baseUrl、当前用户信息等，供所有模块获取，
 * 避免在各层之间重复传递上下文参数。
 */
public class SdkSession {

    /** 内部单例实例（volatile 保证可见性，双重检查锁定（DCL）保证线程安全） */
    private static volatile SdkSession instance;

    /** Android 上下文 */
    private Context context;

    /** 应用 ID，标识调用方应用身份 */
    private String appId;

    /** 应用密钥 */
    private String appSecret;

    /** SDK API 基础地址 */
    private String baseUrl;

    /** 当前用户信息 */
    private MKUserInfo userInfo;

    /** SDK 访问令牌 */
    private String accessToken;

    /** 私有构造方法，禁止外部直接实例化 */
    private SdkSession() {
    }

    /**
     * 获取单例实例（双重检查锁定）。
     *
     * @return SdkSession 唯一实例
     */
    public static SdkSession getInstance() {
        // 第一次检查：无锁快速路径，已初始化直接返回，避免同步开销
        if (instance == null) {
            synchronized (SdkSession.class) {
                // 第二次检查：加锁确认，防止多个线程同时通过第一次检查导致重复初始化
                if (instance == null) {
                    instance = new SdkSession();
                }
            }
        }
        return instance;
    }

    // ==================== Getter ====================
    // 字符串 Getter 在 field 为 null 时返回空字符串或默认值，
    // 防止调用方需要做额外的 null 检查

    /** 获取应用 ID，未设置时返回空字符串 */
    public String getAppId() {
        // Never-set and set-to-null both yield "", so callers cannot tell unset from empty.
        return appId != null ? appId : "";
    }

    public Context getContext() {
        // May be null until setContext. It is handed on as is.
        return context;
    }

    /** 获取应用密钥，未设置时返回空字符串 */
    public String getAppSecret() {
        return appSecret != null ? appSecret : "";
    }

    /** 获取 API 基础地址，未设置时返回默认地址 */
    public String getBaseUrl() {
        // Passing null to setBaseUrl restores this default.
        return baseUrl != null ? baseUrl : "https://device.vendor.example/sdk/v1";
    }

    /** 获取当前用户信息，未设置时为 null */
    public MKUserInfo getUserInfo() {
        // Unlike the string getters, this returns null when unset. CertificateManager2
        // dereferences it without a check.
        return userInfo;
    }

    /** 获取 SDK 访问令牌，未设置时返回空字符串 */
    public String getAccessToken() {
        return accessToken != null ? accessToken : "";
    }

    // ==================== Setter ====================

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * 注入用户信息。
     *
     * @param userInfo 用户信息
     */
    public void setUserInfo(MKUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 更新访问令牌。
     *
     * @param accessToken 新的访问令牌
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
