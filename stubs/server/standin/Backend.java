// Stand-in for the app's backend: the session's routes (SMS, users, tokens, user record).
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.map;
import static standin.StandInServer.ok;

/**
 * Stand-in for the app's backend (SignApiService, the api/ wrappers), routes at the root of the
 * StandInServer. In memory: the SMS codes it would have sent (lastCode), the users (one is made at
 * its first SMS login), access tokens that expire and refresh tokens that renew them, the
 * organisations, the seal setting, each user's pending sign requests and the uploaded log lines.
 * Form POSTs, replies in the envelope with the app's bean field names: /sms/send phone, smsType;
 * /sms/check phone, code; /user/smslogin phone, code -> {token, refreshToken}; /user/register
 * phone, code, password (the app's URL-encoded Base64 SHA-256, kept); /user/login phone, code (the
 * password, URL-encoded) -> {token, refreshToken} (the WeChat routes /wx/* are BackendMine's);
 * /user/refresh refreshToken -> {token, refreshToken} (a new access token; the refresh token stays
 * usable until it expires, however often it is used, as the app refreshes each 401 on its own);
 * /user/query -> the user record (authStatus 1 once setIdentity gave a real name); /user/logout;
 * /user/configseal -> {seal}; /user/certloginstatus certSn -> {trust, authStatus, status}; /message/count -> {count};
 * /dept/list phone -> [{code, name, ifMarked, ...}]; /base/log logmsg. Routes that take the header
 * token answer HTTP 401 when it is missing, unknown or expired. The sign fields are made with
 * placeholder keys, so they are not verified.
 */
public final class Backend {

    private static final long TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L;
    private static final long REFRESH_LIFETIME_MS = 30 * 24 * 60 * 60 * 1000L;

    static final class User {
        final String userId;
        final String uuid = UUID.randomUUID().toString();
        String phone;
        final String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String deptCode;
        String name = "", idNo = "";
        String passwordHash;
        String wechatId = "";
        final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

        User(String userId, String phone, String deptCode) {
            this.userId = userId;
            this.phone = phone;
            this.deptCode = deptCode;
        }
    }

    static final class Session {
        final String phone;
        final long expiresAt;

        Session(String phone, long expiresAt) {
            this.phone = phone;
            this.expiresAt = expiresAt;
        }

        /** A session (of an access or a refresh token) that is there and not expired. */
        static boolean live(Session session) {
            return session != null && session.expiresAt > System.currentTimeMillis();
        }
    }

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Session> tokens = new ConcurrentHashMap<>();
    final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> depts = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextUserId = new AtomicInteger(1000);
    private final Random random = new Random();
    private volatile boolean refuseRefresh;
    private volatile boolean sealRequired;

    private Backend() {
        depts.put("default", "默认机构");
    }

    /** Registers the backend's routes on the server; a later install replaces them with fresh state. */
    public static Backend install(StandInServer server) {
        Backend backend = new Backend();
        server.route("/sms/send", backend::sendCode);
        server.route("/sms/check", r -> backend.takeCode(r.field("phone"), r.field("code")) ? ok(null) : fail(1002, "验证码错误"));
        server.route("/user/smslogin", backend::smsLogin);
        server.route("/user/register", backend::register);
        server.route("/user/login", backend::passwordLogin);
        server.route("/user/refresh", backend::refresh);
        server.route("/user/query", r -> backend.asUser(r, backend::record));
        server.route("/user/logout", r -> backend.asUser(r, u -> {
            backend.tokens.remove(r.header("token"));
            return null;
        }));
        server.route("/user/configseal", r -> ok(map("seal", backend.sealRequired)));
        server.route("/user/certloginstatus", r -> backend.asUser(r, u -> certStatus(r.field("certSn"))));
        server.route("/message/count", r -> backend.asUser(r, u -> map("count", u.messages.size())));
        server.route("/dept/list", backend::deptList);
        server.route("/base/log", r -> {
            backend.logs.add(r.field("logmsg"));
            return ok(null);
        });
        return backend;
    }

    // ---- what runs and tests read or set

    /** The last code "sent" to the phone, null if none is waiting. */
    public String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Every access token handed out so far stops working; refresh tokens still renew them. */
    public void expireTokens() {
        for (Map.Entry<String, Session> entry : tokens.entrySet()) {
            entry.setValue(new Session(entry.getValue().phone, 0));
        }
    }

    /** While set, /user/refresh refuses every refresh token. */
    public void refuseRefresh(boolean refuse) {
        this.refuseRefresh = refuse;
    }

    /** Whether password-free signing needs a seal first (/user/configseal). */
    public void requireSeal(boolean required) {
        this.sealRequired = required;
    }

    /** Adds a pending sign request for the user with this phone (a QRCodeBean's fields). */
    public void addMessage(String phone, Map<String, Object> message) {
        users.get(phone).messages.add(message);
    }

    /** Adds an organisation a user can be moved to. */
    public void addDept(String code, String name) {
        depts.put(code, name);
    }

    /** Moves the user with this phone to another organisation. */
    public void moveUser(String phone, String deptCode) {
        users.get(phone).deptCode = deptCode;
    }

    /** The log lines the app uploaded, oldest first. */
    public List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The user with this phone has proved this real name and ID number (/user/query returns them). */
    public void setIdentity(String phone, String name, String idNo) {
        User user = userOf(phone);
        user.name = name;
        user.idNo = idNo;
    }

    /** {name, idNo, phone} of the live token's user, null without one (for the other parts' routes). */
    String[] identity(String token) {
        User user = liveUser(token);
        return user == null ? null : new String[]{user.name, user.idNo, user.phone};
    }

    /** The user of a live (not expired) token, or null. */
    User liveUser(String token) {
        Session session = tokens.get(String.valueOf(token));
        return Session.live(session) ? users.get(session.phone) : null;
    }

    /** The pending sign requests of the user with this phone (the list /message/count counts), live. */
    public List<Map<String, Object>> messages(String phone) {
        return users.get(phone).messages;
    }

    // ---- routes

    private Object sendCode(Request request) {
        String phone = request.field("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail(1001, "手机号格式错误");
        }
        // smsType 1 is the registration code
        if ("1".equals(request.field("smsType")) && users.containsKey(phone)) {
            return fail(1004, "该手机号已注册");
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private Object smsLogin(Request request) {
        String phone = request.field("phone");
        if (!takeCode(phone, request.field("code"))) {
            return fail(1002, "验证码错误");
        }
        return ok(issueTokens(userOf(phone).phone));
    }

    private Object register(Request request) throws Exception {
        String phone = request.field("phone");
        if (users.containsKey(phone)) {
            return fail(1004, "该手机号已注册");
        }
        if (!takeCode(phone, request.field("code"))) {
            return fail(1002, "验证码错误");
        }
        userOf(phone).passwordHash = URLDecoder.decode(String.valueOf(request.field("password")), "UTF-8");
        return ok(null);
    }

    private Object passwordLogin(Request request) throws Exception {
        User user = users.get(String.valueOf(request.field("phone")));
        String password = URLDecoder.decode(String.valueOf(request.field("code")), "UTF-8");
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        if (user == null || !hash.equals(user.passwordHash)) {
            return fail(1005, "账号或密码错误");
        }
        return ok(issueTokens(user.phone));
    }

    private Object refresh(Request request) {
        String refreshToken = String.valueOf(request.field("refreshToken"));
        Session session = refreshTokens.get(refreshToken);
        if (refuseRefresh || !Session.live(session)) {
            return fail(1003, "登录已失效，请重新登录");
        }
        return ok(map("token", accessToken(session.phone), "refreshToken", refreshToken));
    }

    private Object deptList(Request request) {
        User user = users.get(String.valueOf(request.field("phone")));
        String marked = user != null ? user.deptCode : depts.keySet().iterator().next();
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (depts) {
            for (Map.Entry<String, String> dept : depts.entrySet()) {
                list.add(map("code", dept.getKey(), "name", dept.getValue(), "ifMarked",
                        dept.getKey().equals(marked) ? "1" : "0", "logo", "", "url", "", "sdkUrl", ""));
            }
        }
        return ok(list);
    }

    private Map<String, Object> record(User user) {
        return map("userId", user.userId, "uuid", user.uuid, "userName", user.name, "nickName", "", "userType", "1",
                "idNo", user.idNo, "email", "", "phone", user.phone, "company", "", "province", "", "city", "",
                "address", "", "logo", "", "industryCode", "", "authStatus", user.name.isEmpty() ? 0 : 1, "createTime", user.createTime,
                "wechatId", user.wechatId, "systemVersion", "1");
    }

    /** trust 3 would be a certificate the server already trusts; a new certificate is offered it (1). */
    private static Map<String, Object> certStatus(String certSn) {
        return map("trust", certSn == null || certSn.isEmpty() ? 0 : 1, "authStatus", 0, "status", 1);
    }

    // ---- helpers

    private interface UserRoute {
        Object handle(User user) throws Exception;
    }

    /** Runs the route for the token's user; HTTP 401 without a live token. */
    private Object asUser(Request request, UserRoute route) throws Exception {
        User user = liveUser(request.header("token"));
        return user == null ? new Reply(401, "text/plain", new byte[0]) : ok(route.handle(user));
    }

    boolean takeCode(String phone, String code) {
        return code != null && phone != null && codes.remove(phone, code);
    }

    User userOf(String phone) {
        return users.computeIfAbsent(phone, p -> new User(String.valueOf(nextUserId.incrementAndGet()), p,
                depts.keySet().iterator().next()));
    }

    Map<String, Object> issueTokens(String phone) {
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new Session(phone, System.currentTimeMillis() + REFRESH_LIFETIME_MS));
        return map("token", accessToken(phone), "refreshToken", refreshToken);
    }

    private String accessToken(String phone) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Session(phone, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return token;
    }

    /** The record (as /user/query answers it) of the user with this live access token, else null. */
    public Map<String, Object> recordOf(String token) {
        User user = liveUser(token);
        return user == null ? null : record(user);
    }

    /** The records of all users, oldest first. */
    public List<Map<String, Object>> records() {
        List<User> all = new ArrayList<>(users.values());
        all.sort((a, b) -> Integer.parseInt(a.userId) - Integer.parseInt(b.userId));
        List<Map<String, Object>> records = new ArrayList<>();
        for (User user : all) {
            records.add(record(user));
        }
        return records;
    }
}
