// Stand-in for the app's backend: the signing routes (requests, message box, hand-over of signatures).
package standin;

import com.google.gson.Gson;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/**
 * Stand-in for the signing part of the app's backend, routes at the root of the StandInServer
 * beside Backend's. A business system posts sign and login requests (postSign, postLogin: what
 * runs and tests call, as such a system would use a real backend); a request for a user waits in
 * that user's message box (Backend's messages, which /message/count counts) until it is signed,
 * confirmed or deleted. Each submitted signature is checked against the certificate the key server
 * issued (serial, holder, not revoked) with BouncyCastle's SM2 over the request's own content, so a
 * bad one is refused; the holder is the request's user, or someone who has authorised that user to
 * sign for them (authorisedBy). Form POSTs, replies in the envelope: /sign/query bizSn -> {bizSn, desc, msg};
 * /sign/query/msg bizSn -> the full msg; /sign/redirect bizSn, action ("confirm" when scanned),
 * url, cert, msg, signValue; POST <the request's url> (/biz/sign) bizSn, action, id, cert,
 * signValue; /message/list from, pageSize -> {messages, totalNum}; /message/confirm bizSn;
 * /message/batchdel bizSnList ("a,b,"); /wx/qrcode random (the code-scan link's id) -> the
 * request; /sdk/app appPackageName, packageType, sign (another app, checked with the public key
 * registered for its package). The app URL-encodes cert, msg, url and the signatures once more
 * than the form does. The signature log the app uploads (/sign/log) is BackendMine's.
 */
public final class BackendSign {

    /** Longer content is not put in the code or the message; the app asks /sign/query/msg for it. */
    private static final int MAX_MSG = 256;
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    private final Backend backend;
    private final KeyServer keyServer;
    private final String url;
    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();
    /** For each request: its user's phone ("" when anyone may scan it), its full content, its state. */
    private final Map<String, String[]> books = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> apps = new ConcurrentHashMap<>();
    /** (holder's phone, user's phone): whether the holder's authorisation lets the user sign now. */
    private BiPredicate<String, String> authorised = (holder, user) -> false;

    private BackendSign(Backend backend, KeyServer keyServer, String url) {
        this.backend = backend;
        this.keyServer = keyServer;
        this.url = url;
    }

    public static BackendSign install(StandInServer server, Backend backend, KeyServer keyServer) {
        BackendSign sign = new BackendSign(backend, keyServer, server.url());
        server.route("/sign/query", r -> sign.asUser(r, phone -> sign.query(r, false)));
        server.route("/sign/query/msg", r -> sign.asUser(r, phone -> sign.query(r, true)));
        server.route("/sign/redirect", r -> sign.asUser(r, phone -> sign.submit(r, decoded(r, "cert"), phone)));
        server.route("/biz/sign", r -> sign.submit(r, decoded(r, "cert"), null));
        server.route("/message/list", r -> sign.asUser(r, phone -> sign.list(r, phone)));
        server.route("/message/confirm", r -> sign.asUser(r, phone -> sign.close(phone, r.field("bizSn"), "confirmed")));
        server.route("/message/batchdel", r -> sign.asUser(r, phone -> {
            for (String bizSn : String.valueOf(r.field("bizSnList")).split(",")) {
                sign.close(phone, bizSn, "deleted");
            }
            return ok(null);
        }));
        server.route("/wx/qrcode", r -> sign.asUser(r, phone -> {
            Map<String, Object> request = sign.requests.get(String.valueOf(r.field("random")));
            return request == null ? fail(1201, "二维码已失效") : ok(request);
        }));
        server.route("/sdk/app", r -> sign.asUser(r, phone -> sign.checkApp(r)));
        return sign;
    }

    // ---- what runs and tests call, as a business system would

    /**
     * A sign request for the user with this phone (null: for whoever scans its code). base64: msg
     * is base64 of the bytes to sign (msgWrapper "1"). redirect: the app answers /sign/redirect,
     * else it posts to the request's own url. Returns its bizSn.
     */
    public String postSign(String phone, String desc, String msg, boolean base64, boolean redirect) {
        return post(phone, "sign", desc, msg, base64, redirect);
    }

    /** A website's login request: whoever scans it signs a fresh challenge and is logged in. */
    public String postLogin(boolean redirect) {
        return post(null, "login", "登录确认", UUID.randomUUID().toString(), false, redirect);
    }

    /** The text of the request's QR code, as a website shows it (its JSON, URL-encoded). */
    public String qrText(String bizSn) throws Exception {
        return URLEncoder.encode(new Gson().toJson(requests.get(bizSn)), "UTF-8");
    }

    /** The code-scan link that stands for the request (/wx/qrcode gives it back). */
    public String codeScanLink(String bizSn) {
        return "https://codescan.example/scan/" + bizSn;
    }

    /**
     * "pending", "scanned", "signed", "confirmed" or "deleted"; for a signed request also who
     * signed it: "signed by <phone>".
     */
    public String state(String bizSn) {
        return books.get(bizSn)[2];
    }

    /** Another app that may ask the app to sign: its package and its app key's public half (X.509, base64). */
    public void registerApp(String packageName, String publicKey) throws Exception {
        apps.put(packageName, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey))));
    }

    /** Who may sign for whom besides the holder themself (BackendAuthSeal's authorisations). */
    public void authorisedBy(BiPredicate<String, String> authorised) {
        this.authorised = authorised;
    }

    // ---- routes

    private interface PhoneRoute {
        Object handle(String phone) throws Exception;
    }

    /** Runs the route for the token's user; HTTP 401 without a live token, as Backend does. */
    private Object asUser(Request request, PhoneRoute route) throws Exception {
        String[] user = backend.identity(request.header("token"));
        return user == null ? new StandInServer.Reply(401, "text/plain", new byte[0]) : route.handle(user[2]);
    }

    private String post(String phone, String action, String desc, String msg, boolean base64, boolean redirect) {
        String bizSn = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("bizSn", bizSn);
        request.put("appId", "BIZ-STANDIN");
        request.put("action", action);
        request.put("rpNumber", "RP" + bizSn.substring(0, 8));
        request.put("url", url + "/biz/sign");
        request.put("mode", redirect ? "redirect" : "post");
        request.put("msg", msg.length() > MAX_MSG ? "KSYYQ_MSG_TOO_LONG" : msg);
        request.put("desc", desc);
        request.put("msgWrapper", base64 ? "1" : "0");
        request.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        requests.put(bizSn, request);
        books.put(bizSn, new String[]{phone == null ? "" : phone, msg, "pending"});
        if (phone != null) {
            backend.addMessage(phone, request);
        }
        return bizSn;
    }

    private Object query(Request r, boolean fullMsg) {
        String bizSn = String.valueOf(r.field("bizSn"));
        Map<String, Object> request = requests.get(bizSn);
        if (request == null) return fail(1203, "签名请求不存在");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bizSn", bizSn);
        data.put("desc", request.get("desc"));
        data.put("msg", fullMsg ? books.get(bizSn)[1] : request.get("msg"));
        return ok(data);
    }

    /**
     * A scan ("confirm") or a signature. phone is the token's user (redirect) or null (a post to the
     * request's url, where the certificate tells who signs).
     */
    private Object submit(Request r, String cert, String phone) {
        String bizSn = String.valueOf(r.field("bizSn"));
        String[] book = books.get(bizSn);
        if (book == null || !(book[2].equals("pending") || book[2].equals("scanned"))) {
            return fail(1203, "签名请求不存在或已处理");
        }
        if (phone != null && !book[0].isEmpty() && !book[0].equals(phone)) return fail(1203, "签名请求不存在或已处理");
        if ("confirm".equals(r.field("action"))) {
            book[2] = "scanned";
            return ok(null);
        }
        String[] issued = keyServer.certificate(serialOf(cert));
        if (issued == null || !Arrays.equals(Base64.decode(issued[0]), Base64.decode(cert))) return fail(1102, "证书无效");
        String holder = issued[1];
        if ((phone != null && !signsFor(holder, phone)) || (!book[0].isEmpty() && !signsFor(holder, book[0]))) {
            return fail(1102, "证书无效");
        }
        String signValue = decoded(r, "signValue");
        byte[] content = "1".equals(requests.get(bizSn).get("msgWrapper")) ? Base64.decode(book[1])
                : book[1].getBytes(StandardCharsets.UTF_8);
        if (signValue == null || !verify(issued[0], content, signValue)) return fail(1101, "签名验证失败");
        book[2] = "signed by " + holder;
        if (!book[0].isEmpty()) {
            backend.messages(book[0]).remove(requests.get(bizSn));
        }
        return ok(null);
    }

    private boolean signsFor(String holder, String user) {
        return user.equals(holder) || authorised.test(holder, user);
    }

    private Object list(Request r, String phone) {
        List<Map<String, Object>> all;
        synchronized (backend.messages(phone)) {
            all = new ArrayList<>(backend.messages(phone));
        }
        int from = Math.min(Integer.parseInt(r.field("from")), all.size());
        int to = Math.min(from + Integer.parseInt(r.field("pageSize")), all.size());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("messages", all.subList(from, to));
        data.put("totalNum", all.size());
        return ok(data);
    }

    private Object close(String phone, String bizSn, String state) {
        String[] book = books.get(bizSn);
        if (book != null && book[0].equals(phone) && backend.messages(phone).remove(requests.get(bizSn))) {
            book[2] = state;
        }
        return ok(null);
    }

    private Object checkApp(Request r) throws Exception {
        PublicKey key = apps.get(String.valueOf(r.field("appPackageName")));
        String sign = decoded(r, "sign");
        if (key == null || sign == null) return fail(1301, "应用未注册");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(("appPackageName=" + r.field("appPackageName") + "&packageType=" + r.field("packageType"))
                .getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.decode(sign)) ? ok(null) : fail(1302, "应用签名错误");
    }

    // ---- helpers

    /** A field the app URL-encoded before the form encoding; null when absent. */
    private static String decoded(Request r, String name) {
        try {
            return r.field(name) == null ? null : URLDecoder.decode(r.field(name), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String serialOf(String cert) {
        try {
            return Certificate.getInstance(Base64.decode(cert)).getSerialNumber().getValue().toString(16).toUpperCase();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** SM2 with SM3 and the default user id over the content, the signature base64 of its DER. */
    private static boolean verify(String cert, byte[] content, String signValue) {
        try {
            Certificate certificate = Certificate.getInstance(Base64.decode(cert));
            SM2Signer verifier = new SM2Signer();
            verifier.init(false, new ECPublicKeyParameters(SM2.getCurve().decodePoint(
                    certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), new ECDomainParameters(SM2)));
            verifier.update(content, 0, content.length);
            return verifier.verifySignature(Base64.decode(signValue));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
