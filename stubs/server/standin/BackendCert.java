// Stand-in for the app's backend: the certificate routes (/sdk/auth, /dyrz/*, /user/check, /sign/trust/*).
package standin;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.map;
import static standin.StandInServer.ok;

/**
 * Stand-in for the app backend's certificate routes (the certificate screens, CertAuthActivity,
 * CertFindPwdActivity), beside Backend on the same StandInServer and for Backend's logged-in users
 * (header token, HTTP 401 without a live one). In memory: the real-name SMS codes it would have sent
 * (smsCode), the authorisation codes an administrator hands out for PIN recovery (issueAuthCode)
 * and the certificate each user trusts for push password-free signing, with its key.
 * Form POSTs: /sdk/auth -> {code}, the app id the key server knows the user under;
 * /dyrz/send/code bizSn, mobile; /dyrz/verify bizSn, name (sent URL-encoded once more), idNo,
 * mobile, mac; /user/check certCode; /sign/trust/config certSn, key (URL-encoded once more), alg,
 * algVersion; /sign/trust/clean; /user/certloginstatus certSn -> {trust (3 when that certificate is
 * trusted), authStatus (1 while the user's "authorisation signing" is on, as authSignBy tells),
 * status}, which replaces Backend's route of that path.
 */
public final class BackendCert {

    private final Backend backend;
    private final KeyServer keyServer;
    private final Random random = new Random();
    /** bizSn -> {phone, code} of each real-name code sent. */
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();
    /** phone -> {certSn, key} of the trusted certificate. */
    private final Map<String, String[]> trusted = new ConcurrentHashMap<>();
    /** Whether the user with this phone has "authorisation signing" on (BackendAuthSeal). */
    private Predicate<String> authSignOn = phone -> false;

    private BackendCert(Backend backend, KeyServer keyServer) {
        this.backend = backend;
        this.keyServer = keyServer;
    }

    public static BackendCert install(StandInServer server, Backend backend, KeyServer keyServer) {
        BackendCert cert = new BackendCert(backend, keyServer);
        server.route("/sdk/auth", r -> cert.asUser(r, cert::sdkAuth));
        server.route("/dyrz/send/code", r -> cert.asUser(r, u -> cert.sendCode(r, u)));
        server.route("/dyrz/verify", r -> cert.asUser(r, u -> cert.verify(r, u)));
        server.route("/user/check", r -> cert.asUser(r, u -> cert.authCodes.remove(u[2], String.valueOf(r.field("certCode")))
                ? ok(null) : fail(1201, "授权码错误")));
        server.route("/sign/trust/config", r -> cert.asUser(r, u -> cert.trust(r, u)));
        server.route("/sign/trust/clean", r -> cert.asUser(r, u -> {
            cert.trusted.remove(u[2]);
            return ok(null);
        }));
        server.route("/user/certloginstatus", r -> cert.asUser(r, u -> ok(cert.status(u, r.field("certSn")))));
        return cert;
    }

    // ---- what runs and tests read or set

    /** The real-name code "sent" to this phone, null if none is waiting. */
    public String smsCode(String phone) {
        for (String[] sent : smsCodes.values()) {
            if (sent[0].equals(phone)) return sent[1];
        }
        return null;
    }

    /** A new authorisation code for the user with this phone, good for one PIN recovery. */
    public String issueAuthCode(String phone) {
        String code = String.format("%08d", random.nextInt(100000000));
        authCodes.put(phone, code);
        return code;
    }

    /** The serial of the certificate the user trusts for push password-free signing, null if none. */
    public String trustedCert(String phone) {
        String[] entry = trusted.get(phone);
        return entry == null ? null : entry[0];
    }

    /** Tells whose "authorisation signing" is on, for /user/certloginstatus's authStatus. */
    public void authSignBy(Predicate<String> authSignOn) {
        this.authSignOn = authSignOn;
    }

    // ---- routes

    private Object sdkAuth(String[] user) {
        if (user[0].isEmpty() || user[1].isEmpty()) {
            return fail(1101, "用户未实名认证");
        }
        return ok(map("code", keyServer.issueAppId(user[0], user[1], user[2])));
    }

    private Object sendCode(Request r, String[] user) {
        if (!user[2].equals(r.field("mobile"))) {
            return fail(1001, "手机号与账号不符");
        }
        smsCodes.values().removeIf(sent -> sent[0].equals(user[2]));
        smsCodes.put(String.valueOf(r.field("bizSn")), new String[]{user[2], String.format("%06d", random.nextInt(1000000))});
        return ok(null);
    }

    private Object verify(Request r, String[] user) throws Exception {
        String[] sent = smsCodes.get(String.valueOf(r.field("bizSn")));
        if (sent == null || !sent[0].equals(r.field("mobile")) || !sent[1].equals(r.field("mac"))) {
            return fail(1002, "验证码错误");
        }
        if (!user[0].equals(URLDecoder.decode(String.valueOf(r.field("name")), "UTF-8")) || !user[1].equals(r.field("idNo"))) {
            return fail(1103, "身份信息不符");
        }
        smsCodes.remove(String.valueOf(r.field("bizSn")));
        return ok(null);
    }

    private Object trust(Request r, String[] user) throws Exception {
        String certSn = r.field("certSn");
        String key = URLDecoder.decode(String.valueOf(r.field("key")), "UTF-8");
        if (certSn == null || certSn.isEmpty() || key.isEmpty() || !"SM2".equals(r.field("alg"))) {
            return fail(1301, "参数错误");
        }
        trusted.put(user[2], new String[]{certSn, key});
        return ok(null);
    }

    private Map<String, Object> status(String[] user, String certSn) {
        int trust = certSn == null || certSn.isEmpty() ? 0 : certSn.equalsIgnoreCase(trustedCert(user[2])) ? 3 : 1;
        return map("trust", trust, "authStatus", authSignOn.test(user[2]) ? 1 : 0, "status", 1);
    }

    // ---- helpers

    private interface UserRoute {
        Object handle(String[] user) throws Exception;
    }

    /** Runs the route for the token's user {name, idNo, phone}; HTTP 401 without a live token. */
    private Object asUser(Request request, UserRoute route) throws Exception {
        String[] user = backend.identity(request.header("token"));
        return user == null ? new Reply(401, "text/plain", new byte[0]) : route.handle(user);
    }
}
