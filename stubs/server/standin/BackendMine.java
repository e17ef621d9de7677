// Stand-in for the app's backend: the "mine" screens' routes and the usage log.
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Backend.Session;
import standin.Backend.User;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.map;
import static standin.StandInServer.ok;

/**
 * Stand-in routes of the "mine" screens and of the usage log, working on the Backend's users and
 * sessions (routes with the header token answer HTTP 401 without a live one):
 * /sms/verify token; code, smsType - the code sent to the user's own phone (smsType 4 then lets the
 * user change the phone once); /user/changephone token; newPhone, newCode; /user/revoke token - the
 * account and its logs go, its tokens stop and its phone logs in as a new user; /wx/user/bind
 * token; openId (the WeChat unionid); /wx/user/unbind token; /wx/token content (the unionid,
 * encoded twice), sign, businessCode, clientType - {token, refreshToken} of the user bound to that
 * WeChat account, both empty when none is; /wx/user/register phone, code, openId, businessCode,
 * clientType - binds the WeChat account to the phone's user (made if new) and logs it in.
 * Usage log: /base/log keeps the line for Backend.logs() and turns the certificate lines
 * (LOG_APPLY_CERT, LOG_UPDATE_CERT, LOG_REVOKE_CERT) into entries of action 0; /sign/log token;
 * bizSn, appId, action, msg, signValue, signAlg, certSn, ... makes an entry of its action (1-9, the
 * log types of CertLogFilterActivity); /wxlog/list token; pageNum, pageSize, beginTime, endTime
 * (yyyy-MM-dd or empty), action ("0" all) - {totalNum, totalpagecount, isHasNext, logs: [{logId,
 * action, actionName, time}]}, newest first; /wxlog/detail token; logId - {actionName, appName,
 * bizSn, time, msg, summary, signAlg, signValue}. install also installs WechatOAuth.
 */
public final class BackendMine {

    private static final String[] ACTION_NAMES = {"", "扫码登录", "扫码签名", "推送签名", "批量签名", "应用签名",
            "授权扫码签名", "授权批量签名", "授权推送签名", "授权扫码登录"};
    private static final Map<String, String> CERT_LOGS = new LinkedHashMap<>();

    static {
        CERT_LOGS.put("LOG_APPLY_CERT", "证书申请");
        CERT_LOGS.put("LOG_UPDATE_CERT", "证书更新");
        CERT_LOGS.put("LOG_REVOKE_CERT", "证书注销");
    }

    /** WeChat's token endpoint, on the same server. */
    public final WechatOAuth wechat;

    private final Backend backend;
    private final List<Map<String, Object>> entries = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final AtomicInteger nextLogId = new AtomicInteger(1);
    /** Users whose own phone was verified (/sms/verify type 4) for one phone change. */
    private final Set<String> phoneVerified = ConcurrentHashMap.newKeySet();

    private BackendMine(StandInServer server, Backend backend) {
        this.backend = backend;
        this.wechat = WechatOAuth.install(server);
    }

    /** Registers the routes on the server, over the backend's state; install after Backend.install. */
    public static BackendMine install(StandInServer server, Backend backend) {
        BackendMine mine = new BackendMine(server, backend);
        server.route("/sms/verify", r -> mine.asUser(r, u -> mine.verifyOwnPhone(r, u)));
        server.route("/user/changephone", r -> mine.asUser(r, u -> mine.changePhone(r, u)));
        server.route("/user/revoke", r -> mine.asUser(r, mine::revoke));
        server.route("/wx/user/bind", r -> mine.asUser(r, u -> mine.bindWechat(r.field("openId"), u)));
        server.route("/wx/user/unbind", r -> mine.asUser(r, u -> {
            u.wechatId = "";
            return ok(null);
        }));
        server.route("/wx/token", mine::wechatLogin);
        server.route("/wx/user/register", mine::wechatRegister);
        server.route("/base/log", mine::baseLog);
        server.route("/sign/log", r -> mine.asUser(r, u -> mine.signLog(r, u)));
        server.route("/wxlog/list", r -> mine.asUser(r, u -> mine.logList(r, u)));
        server.route("/wxlog/detail", r -> mine.asUser(r, u -> mine.logDetail(r, u)));
        return mine;
    }

    // ---- account and phone

    private Object verifyOwnPhone(Request request, User user) {
        if (!backend.takeCode(user.phone, request.field("code"))) {
            return fail(1002, "验证码错误");
        }
        if ("4".equals(request.field("smsType"))) {
            phoneVerified.add(user.userId);
        }
        return ok(null);
    }

    private Object changePhone(Request request, User user) {
        String newPhone = request.field("newPhone");
        if (!phoneVerified.contains(user.userId)) {
            return fail(1006, "请先验证原手机号");
        }
        if (newPhone == null || !newPhone.matches("1\\d{10}")) {
            return fail(1001, "手机号格式错误");
        }
        if (backend.users.containsKey(newPhone)) {
            return fail(1004, "该手机号已注册");
        }
        if (!backend.takeCode(newPhone, request.field("newCode"))) {
            return fail(1002, "验证码错误");
        }
        String oldPhone = user.phone;
        synchronized (backend.users) {
            backend.users.remove(oldPhone);
            user.phone = newPhone;
            backend.users.put(newPhone, user);
        }
        backend.tokens.replaceAll((token, s) -> s.phone.equals(oldPhone) ? new Session(newPhone, s.expiresAt) : s);
        backend.refreshTokens.replaceAll((token, s) -> s.phone.equals(oldPhone) ? new Session(newPhone, s.expiresAt) : s);
        phoneVerified.remove(user.userId);
        return ok(null);
    }

    private Object revoke(User user) {
        backend.users.remove(user.phone);
        backend.tokens.values().removeIf(s -> s.phone.equals(user.phone));
        backend.refreshTokens.values().removeIf(s -> s.phone.equals(user.phone));
        entries.removeIf(e -> user.userId.equals(e.get("userId")));
        return ok(null);
    }

    // ---- WeChat

    private Object bindWechat(String unionid, User user) {
        if (unionid == null || unionid.isEmpty()) {
            return fail(1001, "微信账号无效");
        }
        User owner = wechatUser(unionid);
        if (owner != null && owner != user) {
            return fail(1007, "该微信已绑定其他账号");
        }
        user.wechatId = unionid;
        return ok(null);
    }

    private Object wechatLogin(Request request) throws UnsupportedEncodingException {
        String unionid = decoded(request.field("content"));
        if (unionid == null || unionid.isEmpty()) {
            return fail(1001, "微信账号无效");
        }
        User user = wechatUser(unionid);
        return ok(user == null ? map("token", "", "refreshToken", "") : backend.issueTokens(user.phone));
    }

    private Object wechatRegister(Request request) {
        String phone = request.field("phone");
        String unionid = request.field("openId");
        if (unionid == null || unionid.isEmpty()) {
            return fail(1001, "微信账号无效");
        }
        if (!backend.takeCode(phone, request.field("code"))) {
            return fail(1002, "验证码错误");
        }
        User owner = wechatUser(unionid);
        if (owner != null && !owner.phone.equals(phone)) {
            return fail(1007, "该微信已绑定其他账号");
        }
        backend.userOf(phone).wechatId = unionid;
        return ok(backend.issueTokens(phone));
    }

    private User wechatUser(String unionid) {
        for (User user : backend.users.values()) {
            if (unionid.equals(user.wechatId)) {
                return user;
            }
        }
        return null;
    }

    // ---- usage log

    private Object baseLog(Request request) {
        String line = request.field("logmsg");
        backend.logs.add(line);
        User user = backend.liveUser(request.header("token"));
        int colon = line == null ? -1 : line.indexOf(": ");
        String name = colon < 0 ? null : CERT_LOGS.get(line.substring(0, colon));
        if (user != null && name != null) {
            addEntry(user, 0, name, "", "", line.substring(colon + 2), line.substring(0, colon), "", "");
        }
        return ok(null);
    }

    private Object signLog(Request request, User user) throws UnsupportedEncodingException {
        int action;
        try {
            action = Integer.parseInt(String.valueOf(request.field("action")));
        } catch (NumberFormatException e) {
            action = -1;
        }
        if (action < 1 || action >= ACTION_NAMES.length) {
            return fail(1001, "日志类型错误");
        }
        addEntry(user, action, ACTION_NAMES[action], request.field("appId"), request.field("bizSn"),
                decoded(request.field("msg")), "证书序列号: " + request.field("certSn"), request.field("signAlg"),
                decoded(request.field("signValue")));
        return ok(null);
    }

    private Object logList(Request request, User user) {
        String action = request.field("action");
        String begin = request.field("beginTime");
        String end = request.field("endTime");
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (entries) {
            for (Map<String, Object> entry : entries) {
                String day = ((String) entry.get("time")).substring(0, 10);
                if (user.userId.equals(entry.get("userId"))
                        && (action == null || action.isEmpty() || "0".equals(action) || action.equals(String.valueOf(entry.get("action"))))
                        && (begin == null || begin.isEmpty() || day.compareTo(begin) >= 0)
                        && (end == null || end.isEmpty() || day.compareTo(end) <= 0)) {
                    found.add(0, map("logId", entry.get("logId"), "action", entry.get("action"),
                            "actionName", entry.get("actionName"), "time", entry.get("time")));
                }
            }
        }
        int page = Math.max(1, parse(request.field("pageNum"), 1));
        int size = Math.max(1, parse(request.field("pageSize"), 10));
        int from = Math.min(found.size(), (page - 1) * size);
        int to = Math.min(found.size(), page * size);
        return ok(map("totalNum", found.size(), "totalpagecount", (found.size() + size - 1) / size,
                "isHasNext", to < found.size(), "logs", new ArrayList<>(found.subList(from, to))));
    }

    private Object logDetail(Request request, User user) {
        String logId = request.field("logId");
        synchronized (entries) {
            for (Map<String, Object> entry : entries) {
                if (user.userId.equals(entry.get("userId")) && String.valueOf(entry.get("logId")).equals(logId)) {
                    Map<String, Object> detail = new LinkedHashMap<>(entry);
                    detail.remove("userId");
                    return ok(detail);
                }
            }
        }
        return fail(1005, "日志不存在");
    }

    private void addEntry(User user, int action, String actionName, String appName, String bizSn, String msg,
                          String summary, String signAlg, String signValue) {
        entries.add(map("logId", nextLogId.getAndIncrement(), "userId", user.userId, "action", action,
                "actionName", actionName, "appName", appName, "bizSn", bizSn,
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "msg", msg,
                "summary", summary, "signAlg", signAlg, "signValue", signValue));
    }

    // ---- helpers

    private interface UserRoute {
        Object handle(User user) throws Exception;
    }

    /** Runs the route for the token's user; HTTP 401 without a live token. */
    private Object asUser(Request request, UserRoute route) throws Exception {
        User user = backend.liveUser(request.header("token"));
        return user == null ? new Reply(401, "text/plain", new byte[0]) : route.handle(user);
    }

    /** A field the app URL-encoded before Retrofit encoded it again. */
    private static String decoded(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
