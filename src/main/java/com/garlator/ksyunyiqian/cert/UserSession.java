package com.garlator.ksyunyiqian.cert;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.util.JsonUtil;

/**
 * The app's settings and its login session, kept in the same private "PREFERENCES_APP_INFO" file as
 * BaseUrlStore. Strings read "" and flags read false until they are set, unless noted.
 */
public class UserSession {

    // Built-in backend, used by MyApplication.initConfig while no base URL is stored.
    private static final String DEFAULT_BASE_URL = "https://center.signing.example";
    // Built-in key server of the SDK; DeveloperActivity's release server.
    private static final String DEFAULT_KEY_SERVER = "https://center.server.example/v1";

    private static SharedPreferences prefs() {
        return MyApplication.getAppContext().getSharedPreferences("PREFERENCES_APP_INFO", Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static boolean getFlag(String key) {
        return prefs().getBoolean(key, false);
    }

    private static void putFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    // ---- servers and app identity

    public static String getDefaultBaseUrl() {
        return DEFAULT_BASE_URL;
    }

    public static String getDefaultKeyServer() {
        return DEFAULT_KEY_SERVER;
    }

    /** The SDK's key server in use (MKeySdk.setServerUrl); MyApplication stores the default. */
    public static String getServerUrl() {
        return getString("SP_SERVER_URL");
    }

    public static void setServerUrl(String serverUrl) {
        putString("SP_SERVER_URL", serverUrl);
    }

    /**
     * Handed to MKeySdk.setServerUrl as its app secret at start-up, where Home hands getAppKey: the
     * SDK names the certificate's store with it, so both are the app key.
     */
    public static String getKeyServerPath() {
        return getAppKey();
    }

    /**
     * The value HomeActivity hands to the SDK with the key server, which names the SDK's certificate
     * store: the app id, as SchemeSignActivity hands it on and CertContListActivity shows the store.
     */
    public static String getAppKey() {
        return getAppId();
    }

    public static String getAppId() {
        return "APP_ID_PLACEHOLDER";
    }

    /** Shown before "云医签" on Home; this build has no brand prefix. */
    public static String getAppBrand() {
        return "";
    }

    // ---- first launch

    public static boolean isLaunched() {
        return getFlag("SP_LAUNCHED");
    }

    public static boolean isAgreed() {
        return getFlag("SP_AGREED");
    }

    // ---- login session

    public static boolean isLoggedIn() {
        return getFlag("SP_LOGGED_IN");
    }

    public static void setLoggedIn(boolean loggedIn) {
        putFlag("SP_LOGGED_IN", loggedIn);
    }

    public static String getToken() {
        return getString("SP_TOKEN");
    }

    public static void setToken(String token) {
        putString("SP_TOKEN", token);
    }

    public static String getRefreshToken() {
        return getString("SP_REFRESH_TOKEN");
    }

    public static void setRefreshToken(String refreshToken) {
        putString("SP_REFRESH_TOKEN", refreshToken);
    }

    public static void setPhone(String phone) {
        putString("SP_PHONE", phone);
    }

    /** The stored user, or null before the first /user/query. */
    public static UserInfo getUserInfo() {
        return JsonUtil.fromJson(prefs().getString("SP_USER_INFO", null), UserInfo.class);
    }

    public static void setUserInfo(UserInfo userInfo) {
        putString("SP_USER_INFO", JsonUtil.toJson(userInfo));
    }

    /** The stored user's id; the push alias is the digest of the phone and this id. */
    public static String getUserId() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null || userInfo.userId == null ? "" : userInfo.userId;
    }

    // ---- organisation (department) and intranet node

    public static String getDeptName() {
        return getString("SP_DEPT_NAME");
    }

    public static void setDeptName(String deptName) {
        putString("SP_DEPT_NAME", deptName);
    }

    public static String getDeptListJson() {
        return getString("SP_DEPT_LIST");
    }

    public static void setDeptListJson(String deptListJson) {
        putString("SP_DEPT_LIST", deptListJson);
    }

    public static String getNodeName() {
        return getString("SP_NODE_NAME");
    }

    public static void setNodeName(String nodeName) {
        putString("SP_NODE_NAME", nodeName);
    }

    /** The node's code; the backend's businessCode field carries it. */
    public static String getNodeCode() {
        return getString("SP_NODE_CODE");
    }

    public static void setNodeCode(String nodeCode) {
        putString("SP_NODE_CODE", nodeCode);
    }

    public static String getNodeUrl() {
        return getString("SP_NODE_URL");
    }

    public static void setNodeUrl(String nodeUrl) {
        putString("SP_NODE_URL", nodeUrl);
    }

    public static String getNodeSdkUrl() {
        return getString("SP_NODE_SDK_URL");
    }

    public static void setNodeSdkUrl(String nodeSdkUrl) {
        putString("SP_NODE_SDK_URL", nodeSdkUrl);
    }

    // ---- signing settings

    /** Signing (the start-up sync and Home's password-free offer) is on unless switched off. */
    public static boolean isSignEnabled() {
        return prefs().getBoolean("SP_SIGN_ENABLED", true);
    }

    /** The certificate settings show the signing switches unless switched off. */
    public static boolean isSignSettingEnabled() {
        return prefs().getBoolean("SP_SIGN_SETTING_ENABLED", true);
    }

    public static boolean isPinSet() {
        return getFlag("SP_PIN_SET");
    }

    public static String getSignPin() {
        return getString("SP_SIGN_PIN");
    }

    public static boolean getNoPinSign() {
        return getFlag("SP_NO_PIN_SIGN");
    }

    public static boolean getLocalSign() {
        return getFlag("SP_LOCAL_SIGN");
    }

    public static String getSignJson() {
        return getString("SP_SIGN_JSON");
    }

    public static void saveSignJson(String signJson) {
        putString("SP_SIGN_JSON", signJson);
    }

    public static void setSignSynced(boolean synced) {
        putFlag("SP_SIGN_SYNCED", synced);
    }

    /** Push password-free signing: on once the server trusts the certificate (trust 3). */
    public static boolean isPushSignEnabled() {
        return getFlag("SP_PUSH_SIGN");
    }

    public static void setPushSignEnabled(boolean enabled) {
        putFlag("SP_PUSH_SIGN", enabled);
    }

    /** Push messages are on unless switched off. */
    public static boolean isPushEnabled() {
        return prefs().getBoolean("SP_PUSH_ENABLED", true);
    }

    // ---- fingerprint

    public static boolean isFingerprintEnabled() {
        return getFlag("SP_FINGERPRINT_ENABLED");
    }

    public static void setFingerprintEnabled(boolean enabled) {
        putFlag("SP_FINGERPRINT_ENABLED", enabled);
    }

    public static boolean isFingerprintVerified() {
        return getFlag("SP_FINGERPRINT_VERIFIED");
    }

    public static void setFingerprintVerified(boolean verified) {
        putFlag("SP_FINGERPRINT_VERIFIED", verified);
    }

    // ---- first launch answers (LoginActivity's privacy dialog)

    /** Set once the privacy dialog has been answered, either way. */
    public static void setLaunched(boolean launched) {
        putFlag("SP_LAUNCHED", launched);
    }

    public static void setAgreed(boolean agreed) {
        putFlag("SP_AGREED", agreed);
    }

    // ---- the "mine" screens: push switch, app PIN, WeChat's token endpoint

    public static void setPushEnabled(boolean enabled) {
        putFlag("SP_PUSH_ENABLED", enabled);
    }

    /** The app PIN of the safety centre ("" until SafeChangePinActivity sets one). */
    public static String getPin() {
        return getString("SP_PIN");
    }

    /** Stores the app PIN; isPinSet tells whether one is set. */
    public static void setPin(String pin) {
        putString("SP_PIN", pin);
        putFlag("SP_PIN_SET", pin != null && !pin.isEmpty());
    }

    /** WeChat's OAuth access_token endpoint (WechatBroadcastReceiver); WeChat's own address unless set. */
    public static String getWechatTokenUrl() {
        return prefs().getString("SP_WECHAT_TOKEN_URL", "https://api.weixin.qq.com/sns/oauth2/access_token");
    }

    public static void setWechatTokenUrl(String url) {
        putString("SP_WECHAT_TOKEN_URL", url);
    }
}
