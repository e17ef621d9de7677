// Stand-in for the SDK's key server (ksmkey/util/AuthApi): keys, certificates, two-party signing.
package standin;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.io.SignerOutputStream;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Request;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/**
 * Stand-in for the SDK's key server (ksmkey/util/AuthApi talks to it), routes under PATH on the
 * StandInServer. In memory: the app ids handed out (each for one user), the users' tokens, each
 * registered key (the client's public part from its PKCS#10, the server's part d2, the joint public
 * key) and the certificates its own SM2 CA issued over those keys, with their status ("3" revoked).
 * It takes its part of each two-party SM2 signature (see KSSecurity) for a valid certificate only.
 * Form POSTs (fields -> data): /user/auth appId, name, idNo, mobile -> {"token"}; /key/register
 * publicKey (the PKCS#10), tsmCN; /cert/apply tsmCN, certId -> certificate (base64 DER);
 * /cert/renew certSn, tsmCN, certId -> certificate; /cert/fetch tsmCN -> certificate; /cert/status
 * certSn, status; /sign/part certSn, keyId, hash, s1 -> S2. All but /user/auth need the header token.
 */
public final class KeyServer {

    public static final String PATH = "/sdk/v1";

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
    private static final BigInteger N = SM2.getN();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X500Name CA = new X500Name("CN=Stand-in SM2 CA,O=Security,C=CN");

    private final BigInteger caKey = random();
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, Cert> certs = new ConcurrentHashMap<>();
    private volatile long validDays = 365;

    private static final class Key {
        String idNo, requestId, certSn;
        X500Name subject;
        BigInteger d2;
        ECPoint publicKey;
    }

    private static final class Cert {
        String idNo, tsmCN, der;
        X500Name subject;
        String status = "1";
    }

    public static KeyServer install(StandInServer server) {
        KeyServer keyServer = new KeyServer();
        server.route(PATH + "/user/auth", keyServer::authenticate);
        server.route(PATH + "/key/register", keyServer::register);
        server.route(PATH + "/cert/apply", r -> keyServer.issue(r, null));
        server.route(PATH + "/cert/renew", r -> keyServer.issue(r, r.field("certSn")));
        server.route(PATH + "/cert/fetch", keyServer::fetch);
        server.route(PATH + "/cert/status", keyServer::status);
        server.route(PATH + "/sign/part", keyServer::sign);
        return keyServer;
    }

    /** An app id (the SDK auth code the app backend's /sdk/auth hands out) for this user. */
    public String issueAppId(String name, String idNo, String mobile) {
        String appId = Hex.toHexString(BigIntegers.asUnsignedByteArray(8, new BigInteger(64, RANDOM)));
        apps.put(appId, new String[]{name, idNo, mobile});
        return appId;
    }

    /**
     * The certificate with this serial (hex, as the key server writes it) and its holder's mobile:
     * {base64 DER, mobile}; null when it was never issued or is revoked.
     */
    public String[] certificate(String certSn) {
        Cert cert = certs.get(String.valueOf(certSn).toUpperCase());
        if (cert == null || "3".equals(cert.status)) return null;
        for (String[] user : apps.values()) {
            if (user[1].equals(cert.idNo)) return new String[]{cert.der, user[2]};
        }
        return null;
    }

    private Object authenticate(Request r) {
        String[] user = apps.get(String.valueOf(r.field("appId")));
        if (user == null) return fail(14, "应用鉴权失败");
        if (!user[0].equals(r.field("name")) || !user[1].equals(r.field("idNo")) || !user[2].equals(r.field("mobile"))) {
            return fail(13, "用户鉴权失败");
        }
        String token = Hex.toHexString(BigIntegers.asUnsignedByteArray(32, random()));
        tokens.put(token, user[1]);
        return ok(Collections.singletonMap("token", token));
    }

    /** Keeps the client's public part from the request (signature checked) and completes the key. */
    private Object register(Request r) {
        String idNo = tokens.get(String.valueOf(r.header("token")));
        if (idNo == null) return fail(13, "用户未认证");
        String tsmCN = r.field("tsmCN");
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(r.field("publicKey")));
            ECPoint part = SM2.getCurve().decodePoint(request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
            SM2Signer verifier = new SM2Signer();
            verifier.init(false, new ECPublicKeyParameters(part, DOMAIN));
            byte[] info = request.toASN1Structure().getCertificationRequestInfo().getEncoded();
            verifier.update(info, 0, info.length);
            if (!verifier.verifySignature(request.getSignature()) || !keyId(part).equals(tsmCN) || keys.containsKey(tsmCN)) {
                return fail(1050, "证书请求无效");
            }
            Key key = new Key();
            key.idNo = idNo;
            key.requestId = Hex.toHexString(sm3(request.getEncoded()), 0, 16);
            key.subject = request.getSubject();
            key.d2 = random();
            key.publicKey = part.multiply(key.d2.modInverse(N)).subtract(SM2.getG()).normalize();
            keys.put(tsmCN, key);
            return ok(null);
        } catch (Exception e) {
            return fail(1050, "证书请求无效");
        }
    }

    /** Certificates issued from now on are valid for this many days (a year until set). */
    public void validFor(long days) {
        validDays = days;
    }

    /** Apply (renewed null) or renew: a certificate over the registered key, for validDays. */
    private Object issue(Request r, String renewed) throws Exception {
        String idNo = tokens.get(String.valueOf(r.header("token")));
        if (idNo == null) return fail(13, "用户未认证");
        Key key = keys.get(String.valueOf(r.field("tsmCN")));
        if (key == null || !key.idNo.equals(idNo) || !key.requestId.equals(r.field("certId")) || key.certSn != null) {
            return fail(1050, "证书请求无效");
        }
        X500Name subject = key.subject;
        if (renewed != null) {
            Cert old = certs.get(renewed);
            if (old == null || !old.idNo.equals(idNo)) return fail(104, "证书不存在");
            if ("3".equals(old.status)) return fail(105, "证书已注销");
            subject = old.subject;
        }
        BigInteger serial = new BigInteger(64, RANDOM).setBit(63);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA, serial, new Date(now - 60000L),
                new Date(now + validDays * 24 * 3600 * 1000), subject, new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), key.publicKey.getEncoded(false)));
        builder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(Hex.decode(r.field("tsmCN"))));
        Cert cert = new Cert();
        cert.idNo = idNo;
        cert.tsmCN = r.field("tsmCN");
        cert.subject = subject;
        cert.der = Base64.toBase64String(builder.build(caSigner()).getEncoded());
        key.certSn = serial.toString(16).toUpperCase();
        certs.put(key.certSn, cert);
        return ok(cert.der);
    }

    private Object fetch(Request r) {
        String idNo = tokens.get(String.valueOf(r.header("token")));
        if (idNo == null) return fail(13, "用户未认证");
        Key key = keys.get(String.valueOf(r.field("tsmCN")));
        if (key == null || !key.idNo.equals(idNo) || key.certSn == null) return fail(104, "证书不存在");
        return ok(certs.get(key.certSn).der);
    }

    private Object status(Request r) {
        String idNo = tokens.get(String.valueOf(r.header("token")));
        if (idNo == null) return fail(13, "用户未认证");
        Cert cert = certs.get(String.valueOf(r.field("certSn")));
        if (cert == null || !cert.idNo.equals(idNo)) return fail(104, "证书不存在");
        if ("3".equals(cert.status)) return fail(105, "证书已注销");
        cert.status = r.field("status");
        return ok(null);
    }

    /** The server's part: r, s2 = d2 * k3 and s3 = d2 * (r + k2) for the client's e and Q1. */
    private Object sign(Request r) {
        String idNo = tokens.get(String.valueOf(r.header("token")));
        if (idNo == null) return fail(13, "用户未认证");
        Cert cert = certs.get(String.valueOf(r.field("certSn")));
        if (cert == null || !cert.idNo.equals(idNo)
                || !cert.tsmCN.equals(new String(Base64.decode(r.field("keyId")), StandardCharsets.UTF_8))) {
            return fail(104, "证书不存在");
        }
        if ("3".equals(cert.status)) return fail(105, "证书已注销");
        BigInteger d2 = keys.get(cert.tsmCN).d2;
        BigInteger e = new BigInteger(1, Hex.decode(r.field("hash")));
        ECPoint q1 = SM2.getCurve().decodePoint(Hex.decode(r.field("s1")));
        BigInteger k2, k3, rr;
        do {
            k2 = random();
            k3 = random();
            rr = e.add(q1.multiply(k3).add(SM2.getG().multiply(k2)).normalize().getAffineXCoord().toBigInteger()).mod(N);
        } while (rr.signum() == 0);
        return ok(hex(rr) + hex(d2.multiply(k3).mod(N)) + hex(d2.multiply(rr.add(k2)).mod(N)));
    }

    private ContentSigner caSigner() {
        SM2Signer sm2 = new SM2Signer();
        sm2.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(caKey, DOMAIN), RANDOM));
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            }

            @Override
            public OutputStream getOutputStream() {
                return new SignerOutputStream(sm2);
            }

            @Override
            public byte[] getSignature() {
                try {
                    return sm2.generateSignature();
                } catch (CryptoException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** The id of a client's key part (its tsmCN): the first 16 bytes of SM3(P1), hex. */
    static String keyId(ECPoint part) {
        return Hex.toHexString(sm3(part.getEncoded(false)), 0, 16);
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    private static BigInteger random() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    private static String hex(BigInteger value) {
        return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, value));
    }
}
