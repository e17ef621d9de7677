// Stand-in for WeChat's OAuth token endpoint (a sign-in service, not rebuilt).
package standin;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Stand-in for WeChat's OAuth token endpoint (WeChat is a sign-in service: its app and its OAuth
 * server are not rebuilt). GET /sns/oauth2/access_token?appid&secret&code&grant_type answers in
 * WeChat's own JSON, not the backend's envelope: {access_token, expires_in, refresh_token, openid,
 * scope, unionid} for a code that authorize() handed out, once; a code used before gives errcode
 * 40163, an unknown one 40029. authorize(unionid) plays the WeChat app: its user agrees and the app
 * receives the code it hands to WXEntryActivity.
 */
public final class WechatOAuth {

    public static final String PATH = "/sns/oauth2/access_token";

    private static final Gson GSON = new Gson();

    /** Code -> the unionid of the WeChat user who agreed, until the code is used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> used = new ConcurrentHashMap<>();

    private WechatOAuth() {
    }

    public static WechatOAuth install(StandInServer server) {
        WechatOAuth oauth = new WechatOAuth();
        server.route(PATH, oauth::token);
        return oauth;
    }

    /** The WeChat user unionid agrees to sign in; returns the one-off code the WeChat app hands back. */
    public String authorize(String unionid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, unionid);
        return code;
    }

    private Object token(Request request) {
        String code = String.valueOf(request.field("code"));
        String unionid = codes.remove(code);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (unionid != null) {
            used.put(code, true);
            reply.put("access_token", UUID.randomUUID().toString());
            reply.put("expires_in", 7200);
            reply.put("refresh_token", UUID.randomUUID().toString());
            reply.put("openid", "o" + Integer.toHexString(unionid.hashCode()));
            reply.put("scope", "snsapi_userinfo");
            reply.put("unionid", unionid);
        } else if (used.containsKey(code)) {
            reply.put("errcode", 40163);
            reply.put("errmsg", "code been used");
        } else {
            reply.put("errcode", 40029);
            reply.put("errmsg", "invalid code");
        }
        return new Reply(200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }
}
