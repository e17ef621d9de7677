// Stand-in for the app's backend: the seal and authorisation routes (/user/seal, /authcert/*).
package standin;

import com.google.gson.Gson;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.map;
import static standin.StandInServer.ok;

/**
 * Stand-in for the app backend's seal (/user/seal) and authorisation (/authcert/*) routes, beside
 * Backend on the same StandInServer, over Backend's users and tokens (HTTP 401 without a live
 * token). In memory:
 * - each user's seal: GET /user/seal -> {seal} (the Base64 PNG), no data when none is set; POST
 *   /user/seal seal (the app sends the Base64 percent-encoded inside the form field);
 * - each user's "authorisation signing" setting: /authcert/config/open certSN, keyId, key (the
 *   certificate's serial, its key's id at the key server and the client's key part, as the SDK
 *   exports them), /authcert/config/close certSN;
 * - authorisations from one user to another for a span of days: /authcert/add authorizedUserId,
 *   beginTime, endTime (yyyy-MM-dd); /authcert/update authIdList ("12,15"), beginTime, endTime;
 *   /authcert/delete authIdList; /authcert/query -> {totalCount, list} of mine, each with its tip
 *   生效中, 将到期 (ends within EXPIRING_DAYS), 已过期 or 未生效; /authcert/authorized/query needFilter
 *   -> those given to me, isOpenAuth when usable now, else sReason (needFilter "true": usable ones
 *   only); /authcert/query/user userName | uuid | phone -> the other users that match.
 * /authcert/sign authId, msg, msgWrapper signs msg for the user an authorisation was given to, as
 * its authoriser: the key part uploaded at config/open and the KeyServer's part (asked over its
 * routes, as the SDK asks) make a standard SM2 signature -> {signValue (base64 DER), certSN, cert}.
 * authorises(from, to) tells BackendSign whom such a signature may stand for; authSignOn(phone)
 * tells BackendCert whose "authorisation signing" is on.
 */
public final class BackendAuthSeal {

    static final int EXPIRING_DAYS = 3;

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = SM2.getN();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private static final class Config {
        String certSN, keyId;
        BigInteger key;
        boolean open;
    }

    private static final class Auth {
        final int id;
        final String from, to;
        LocalDate begin, end;

        Auth(int id, String from, String to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    private final Backend backend;
    private final KeyServer keyServer;
    private final String keyServerUrl;
    private final Map<String, String> seals = new ConcurrentHashMap<>();
    private final Map<String, Config> configs = new ConcurrentHashMap<>();
    private final Map<Integer, Auth> auths = new TreeMap<>();
    private final AtomicInteger nextAuthId = new AtomicInteger(10);

    private BackendAuthSeal(Backend backend, KeyServer keyServer, String keyServerUrl) {
        this.backend = backend;
        this.keyServer = keyServer;
        this.keyServerUrl = keyServerUrl;
    }

    /** Registers the routes on the server (the KeyServer installed there signs with the authorisers). */
    public static BackendAuthSeal install(StandInServer server, Backend backend, KeyServer keyServer) {
        BackendAuthSeal b = new BackendAuthSeal(backend, keyServer, server.url() + KeyServer.PATH);
        server.route("/user/seal", r -> b.asUser(r, u -> "GET".equals(r.method) ? b.seal(u) : b.setSeal(u, r)));
        server.route("/authcert/config/open", r -> b.asUser(r, u -> b.open(u, r)));
        server.route("/authcert/config/close", r -> b.asUser(r, u -> {
            b.configs.computeIfPresent(id(u), (k, c) -> {
                c.open = false;
                return c;
            });
            return ok(null);
        }));
        server.route("/authcert/query/user", r -> b.asUser(r, u -> b.findUsers(u, r)));
        server.route("/authcert/add", r -> b.asUser(r, u -> b.add(u, r)));
        server.route("/authcert/update", r -> b.asUser(r, u -> b.update(u, r, false)));
        server.route("/authcert/delete", r -> b.asUser(r, u -> b.update(u, r, true)));
        server.route("/authcert/query", r -> b.asUser(r, b::given));
        server.route("/authcert/authorized/query", r -> b.asUser(r, u -> b.received(u, "true".equals(r.field("needFilter")))));
        server.route("/authcert/sign", r -> b.asUser(r, u -> b.sign(u, r)));
        return b;
    }

    // ---- seal

    private Object seal(Map<String, Object> user) {
        String seal = seals.get(id(user));
        return ok(seal == null ? null : map("seal", seal));
    }

    private Object setSeal(Map<String, Object> user, Request r) throws IOException {
        String seal = URLDecoder.decode(String.valueOf(r.field("seal")), "UTF-8");
        if (seal.isEmpty()) {
            return fail(1040, "印章不能为空");
        }
        byte[] png;
        try {
            png = Base64.decode(seal);
        } catch (RuntimeException e) {
            png = new byte[0];
        }
        if (png.length < 8 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            return fail(1042, "印章格式错误");
        }
        seals.put(id(user), seal);
        return ok(null);
    }

    // ---- authorisation signing

    private Object open(Map<String, Object> user, Request r) {
        Config c = new Config();
        c.certSN = r.field("certSN");
        c.keyId = r.field("keyId");
        try {
            c.key = new BigInteger(String.valueOf(r.field("key")), 16);
        } catch (NumberFormatException e) {
            return fail(2007, "授权密钥无效");
        }
        // the key part must be the one the key server knows under keyId
        if (c.certSN == null || c.certSN.isEmpty() || c.key.signum() <= 0 || c.key.compareTo(N) >= 0
                || !KeyServer.keyId(SM2.getG().multiply(c.key.modInverse(N)).normalize()).equals(c.keyId)) {
            return fail(2007, "授权密钥无效");
        }
        c.open = true;
        configs.put(id(user), c);
        return ok(null);
    }

    private Object findUsers(Map<String, Object> user, Request r) {
        String name = field(r, "userName"), uuid = field(r, "uuid"), phone = field(r, "phone");
        if (name.isEmpty() && uuid.isEmpty() && phone.isEmpty()) {
            return fail(2006, "请输入搜索内容");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> other : backend.records()) {
            boolean match = !name.isEmpty() ? name.equals(other.get("userName"))
                    : !uuid.isEmpty() ? uuid.equals(other.get("uuid")) : phone.equals(other.get("phone"));
            if (match && !id(other).equals(id(user))) {
                found.add(map("userId", Integer.parseInt(id(other)), "userName", other.get("userName"),
                        "uuid", other.get("uuid"), "phone", other.get("phone")));
            }
        }
        return ok(found);
    }

    private Object add(Map<String, Object> user, Request r) {
        String to = field(r, "authorizedUserId");
        if (userById(to) == null) {
            return fail(2002, "用户不存在");
        }
        if (to.equals(id(user))) {
            return fail(2003, "不能授权给自己");
        }
        synchronized (auths) {
            for (Auth a : auths.values()) {
                if (a.from.equals(id(user)) && a.to.equals(to)) {
                    return fail(2004, "已授权该用户");
                }
            }
            Auth auth = new Auth(nextAuthId.getAndIncrement(), id(user), to);
            Object bad = setDates(auth, r);
            if (bad == null) {
                auths.put(auth.id, auth);
            }
            return bad != null ? bad : ok(null);
        }
    }

    /** Changes the dates of (or, delete, removes) each listed authorisation; all or none. */
    private Object update(Map<String, Object> user, Request r, boolean delete) {
        synchronized (auths) {
            List<Auth> listed = new ArrayList<>();
            for (String authId : field(r, "authIdList").split(",")) {
                Auth auth = authId.trim().matches("\\d+") ? auths.get(Integer.parseInt(authId.trim())) : null;
                if (auth == null || !auth.from.equals(id(user))) {
                    return fail(2005, "授权不存在");
                }
                listed.add(auth);
            }
            for (Auth auth : listed) {
                if (delete) {
                    auths.remove(auth.id);
                    continue;
                }
                Object bad = setDates(auth, r);
                if (bad != null) {
                    return bad;
                }
            }
            return ok(null);
        }
    }

    /** The authorisations this user gave. */
    private Object given(Map<String, Object> user) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (auths) {
            for (Auth a : auths.values()) {
                Map<String, Object> to = userById(a.to);
                if (a.from.equals(id(user)) && to != null) {
                    list.add(map("authId", a.id, "authorizedUserId", Integer.parseInt(a.to),
                            "authorizedUserName", to.get("userName"), "authorizedUUID", to.get("uuid"),
                            "authorizedPhone", to.get("phone"), "beginTime", a.begin + " 00:00:00",
                            "endTime", a.end + " 23:59:59", "tip", tip(a)));
                }
            }
        }
        return ok(map("totalCount", list.size(), "list", list));
    }

    /** The authorisations given to this user, usable now or with the reason they are not. */
    private Object received(Map<String, Object> user, boolean usableOnly) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (auths) {
            for (Auth a : auths.values()) {
                Map<String, Object> from = userById(a.from);
                String reason = reason(a);
                if (a.to.equals(id(user)) && from != null && (!usableOnly || reason.isEmpty())) {
                    list.add(map("authId", a.id, "authUserId", Integer.parseInt(a.from),
                            "authUserName", from.get("userName"), "authUUID", from.get("uuid"),
                            "authUserPhone", from.get("phone"), "isOpenAuth", reason.isEmpty(), "sReason", reason));
                }
            }
        }
        return ok(map("totalCount", list.size(), "list", list));
    }

    /** Signs msg as the authoriser of authId, for the user it was given to. */
    private Object sign(Map<String, Object> user, Request r) throws IOException {
        Auth auth;
        synchronized (auths) {
            String authId = field(r, "authId");
            auth = authId.matches("\\d+") ? auths.get(Integer.parseInt(authId)) : null;
        }
        if (auth == null || !auth.to.equals(id(user))) {
            return fail(2005, "授权不存在");
        }
        String reason = reason(auth);
        if (!reason.isEmpty()) {
            return fail(2009, reason);
        }
        Config c = configs.get(auth.from);
        Map<String, Object> from = userById(auth.from);
        // the app percent-encodes msg inside the form field; msgWrapper "1" means it is Base64
        String msg = URLDecoder.decode(field(r, "msg"), "UTF-8");
        byte[] message;
        try {
            message = "1".equals(r.field("msgWrapper")) ? Base64.decode(msg) : msg.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return fail(2011, "签名原文格式错误");
        }
        // the key server's token for the authoriser, then its certificate and the server's part
        Map<?, ?> reply = keyServer("/user/auth", null, "appId", keyServer.issueAppId(String.valueOf(from.get("userName")),
                String.valueOf(from.get("idNo")), String.valueOf(from.get("phone"))), "name", String.valueOf(from.get("userName")),
                "idNo", String.valueOf(from.get("idNo")), "mobile", String.valueOf(from.get("phone")));
        if (!isOk(reply)) return relay(reply);
        String token = String.valueOf(((Map<?, ?>) reply.get("data")).get("token"));
        reply = keyServer("/cert/fetch", token, "tsmCN", c.keyId);
        if (!isOk(reply)) return relay(reply);
        String cert = String.valueOf(reply.get("data"));
        ECPoint p = SM2.getCurve().decodePoint(Certificate.getInstance(Base64.decode(cert))
                .getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        BigInteger e = new BigInteger(1, sm3(z(p), message));
        BigInteger k1 = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
        reply = keyServer("/sign/part", token, "certSn", c.certSN,
                "keyId", Base64.toBase64String(c.keyId.getBytes(StandardCharsets.UTF_8)),
                "hash", Hex.toHexString(BigIntegers.asUnsignedByteArray(32, e)),
                "s1", Hex.toHexString(SM2.getG().multiply(k1).getEncoded(true)));
        if (!isOk(reply)) return relay(reply);
        byte[] s2 = Hex.decode(String.valueOf(reply.get("data")));
        BigInteger rr = new BigInteger(1, Arrays.copyOfRange(s2, 0, 32));
        BigInteger server2 = new BigInteger(1, Arrays.copyOfRange(s2, 32, 64));
        BigInteger server3 = new BigInteger(1, Arrays.copyOfRange(s2, 64, 96));
        BigInteger s = c.key.multiply(k1.multiply(server2).add(server3)).subtract(rr).mod(N);
        return ok(map("signValue", Base64.toBase64String(StandardDSAEncoding.INSTANCE.encode(N, rr, s)),
                "certSN", c.certSN, "cert", cert));
    }

    /** Whether the user with this phone has "authorisation signing" on (opened, not closed since). */
    public boolean authSignOn(String phone) {
        Backend.User user = backend.users.get(phone);
        Config c = user == null ? null : configs.get(user.userId);
        return c != null && c.open;
    }

    /** Whether the user with phone from has authorised the one with phone to, usable now. */
    public boolean authorises(String from, String to) {
        synchronized (auths) {
            for (Auth a : auths.values()) {
                Map<String, Object> giver = userById(a.from), taker = userById(a.to);
                if (giver != null && taker != null && from.equals(giver.get("phone")) && to.equals(taker.get("phone"))
                        && reason(a).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- helpers

    private interface UserRoute {
        Object handle(Map<String, Object> user) throws Exception;
    }

    /** Runs the route for the token's user; HTTP 401 without a live token. */
    private Object asUser(Request request, UserRoute route) throws Exception {
        Map<String, Object> user = backend.recordOf(request.header("token"));
        return user == null ? new Reply(401, "text/plain", new byte[0]) : route.handle(user);
    }

    private Map<String, Object> userById(String userId) {
        for (Map<String, Object> user : backend.records()) {
            if (id(user).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /** Empty when the authorisation can be used now, else why not. */
    private String reason(Auth auth) {
        String tip = tip(auth);
        Config c = configs.get(auth.from);
        return "已过期".equals(tip) ? "授权已过期" : "未生效".equals(tip) ? "授权未生效"
                : c == null || !c.open ? "授权人未开启授权签名" : "";
    }

    private static String tip(Auth auth) {
        LocalDate today = LocalDate.now();
        return auth.end.isBefore(today) ? "已过期" : auth.begin.isAfter(today) ? "未生效"
                : auth.end.isBefore(today.plusDays(EXPIRING_DAYS + 1)) ? "将到期" : "生效中";
    }

    /** Sets the dates from beginTime and endTime; null when they hold, else the failure. */
    private static Object setDates(Auth auth, Request r) {
        LocalDate begin, end;
        try {
            begin = LocalDate.parse(field(r, "beginTime"));
            end = LocalDate.parse(field(r, "endTime"));
        } catch (DateTimeParseException e) {
            return fail(2001, "日期格式错误");
        }
        if (end.isBefore(begin)) {
            return fail(2001, "截止时间不能早于起始时间");
        }
        if (end.isBefore(LocalDate.now())) {
            return fail(2001, "截止时间不能早于当前时间");
        }
        auth.begin = begin;
        auth.end = end;
        return null;
    }

    /** A form POST to the key server, its envelope parsed. */
    private Map<?, ?> keyServer(String route, String token, String... fields) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(keyServerUrl + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return GSON.fromJson(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"), Map.class);
        }
    }

    private static boolean isOk(Map<?, ?> reply) {
        return ((Number) reply.get("ret")).intValue() == 0;
    }

    /** The key server's failure, passed on. */
    private static Object relay(Map<?, ?> reply) {
        return fail(((Number) reply.get("ret")).intValue(), String.valueOf(reply.get("msg")));
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xP || yP) with the default ID. */
    private static byte[] z(ECPoint p) {
        byte[] id = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        z.write(id.length * 8 >> 8);
        z.write(id.length * 8);
        z.write(id, 0, id.length);
        for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
                p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger()}) {
            z.write(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        return sm3(z.toByteArray());
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest sm3 = new SM3Digest();
        for (byte[] part : parts) {
            sm3.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    private static String id(Map<String, Object> user) {
        return String.valueOf(user.get("userId"));
    }

    private static String field(Request r, String name) {
        return r.field(name) == null ? "" : r.field(name);
    }
}
