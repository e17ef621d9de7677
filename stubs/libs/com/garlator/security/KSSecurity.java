// Stand-in for the SDK's native soft key store (not obtainable here), handed on to BouncyCastle.
package com.garlator.security;

import android.content.Context;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.io.SignerOutputStream;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native soft key store (not obtainable): the members ksmkey/certificate/
 * KSCertificate calls, done with BouncyCastle's lightweight API. Each container path is a folder:
 * cert.cfg (PINs and tries left), cont1/sign.cer (the certificate, DER), cont1/sign.pri (the
 * client's part of the key) and cont1/tmp.pri (a part waiting for its certificate); cert.cfg and
 * the parts are AES-encrypted under SHA-256("CERTCONTINFOENCKEYBYLC")[0..16], the key the app's
 * container viewer decrypts them with. Status 0 is success; 0x802201..0x80220F is a wrong PIN with
 * that many tries left, 0x802210 a locked PIN. Byte outputs are text, their length in outLen[0].
 * <p>
 * Two-party SM2: for the certificate's key d the client keeps d1 and the key server d2, with
 * (1 + d)^-1 = d1 * d2 mod n. makeP10's request carries the client's public part P1 = d1^-1 * G
 * (signed with d1^-1) and the DN; the server completes P = d2^-1 * P1 - G. To sign, the client
 * sends e and Q1 = k1 * G (S1), the server returns r = e + x(k3 * Q1 + k2 * G), s2 = d2 * k3 and
 * s3 = d2 * (r + k2) (S2), and the client finishes s = d1 * (k1 * s2 + s3) - r (S3): a standard
 * SM2 signature (r, s) under P.
 */
public class KSSecurity {

    private static final int MAX_TRIES = 6;
    private static final int ERR_PIN = 0x802200;
    private static final int ERR_PIN_LOCKED = 0x802210;
    private static final int ERR_PARAM = 0x802001;
    private static final int ERR_NOT_LOGGED_IN = 0x802002;
    private static final int ERR_NO_KEY = 0x802003;
    private static final int ERR_NO_CERT = 0x802004;
    private static final int ERR_BUFFER = 0x802005;
    private static final int ERR_DATA = 0x802006;
    private static final int ERR_VERIFY = 0x802007;
    private static final int ERR_IO = 0x802008;
    private static final String KSBASE64 = "KSBASE64:";

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
    private static final BigInteger N = SM2.getN();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] FILE_KEY = Arrays.copyOf(digest(new SHA256Digest(),
            "CERTCONTINFOENCKEYBYLC".getBytes(StandardCharsets.UTF_8)), 16);

    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Part> PARTS = new ConcurrentHashMap<>();

    /** An open store: its folder and who is logged in (-1 nobody, 0 SO, 1 user). */
    private static final class Session {
        final File dir;
        int login = -1;

        Session(File dir) {
            this.dir = dir;
        }
    }

    /** A signature in progress; it outlives the session that began it. */
    private static final class Part {
        final File dir;
        final BigInteger k1;

        Part(File dir, BigInteger k1) {
            this.dir = dir;
            this.k1 = k1;
        }
    }

    public static int initialize(String path, int alg, long[] phSession) {
        if (path == null || path.isEmpty() || alg != 2) return ERR_PARAM;
        long handle = HANDLES.getAndIncrement();
        SESSIONS.put(handle, new Session(new File(path)));
        phSession[0] = handle;
        return 0;
    }

    public static void release(long hSession) {
        SESSIONS.remove(hSession);
    }

    public static void logout(long hSession) {
        Session s = SESSIONS.get(hSession);
        if (s != null) s.login = -1;
    }

    /** type 1 = user PIN, 0 = SO PIN (default "000000"). */
    public static int login(long hSession, String pin, int type) {
        Session s = SESSIONS.get(hSession);
        if (s == null || pin == null) return ERR_PARAM;
        int ret = checkPin(s.dir, readCfg(s.dir), pin, type);
        if (ret == 0) s.login = type;
        return ret;
    }

    /**
     * Sets a PIN (its tries restored) after an SO login; without one only while the container has
     * no certificate yet (it is being enrolled) or to the PIN it already has.
     */
    public static int setPin(long hSession, String cont, String pin, int type) {
        Session s = SESSIONS.get(hSession);
        if (s == null || pin == null || pin.isEmpty()) return ERR_PARAM;
        Properties cfg = readCfg(s.dir);
        boolean enrolling = !new File(s.dir, cont + "/sign.cer").exists();
        if (s.login != 0 && !enrolling && !hash(pin).equals(cfg.getProperty("pin" + type))) return ERR_NOT_LOGGED_IN;
        cfg.setProperty("pin" + type, hash(pin));
        cfg.setProperty("tries" + type, String.valueOf(MAX_TRIES));
        return writeCfg(s.dir, cfg);
    }

    public static int modifyPin(long hSession, String cont, String oldPin, String newPin, int type) {
        Session s = SESSIONS.get(hSession);
        if (s == null || oldPin == null || newPin == null || newPin.isEmpty()) return ERR_PARAM;
        Properties cfg = readCfg(s.dir);
        int ret = checkPin(s.dir, cfg, oldPin, type);
        if (ret != 0) return ret;
        cfg.setProperty("pin" + type, hash(newPin));
        return writeCfg(s.dir, cfg);
    }

    /** type 1 = the signing certificate, as base64 DER. */
    public static int getCert(long hSession, String cont, int type, byte[] cache, int[] outLen) {
        Session s = SESSIONS.get(hSession);
        if (s == null) return ERR_PARAM;
        byte[] der = type == 1 ? read(new File(s.dir, cont + "/sign.cer")) : null;
        return der == null ? ERR_NO_CERT : out(Base64.toBase64String(der), cache, outLen);
    }

    /** Items by the X509 numbers: 2 serial (hex), 8 issuer CN, 17 subject CN, 11/12 validity (UTC, yyyyMMddHHmmssZ). */
    public static int getCertItem(long hSession, String cert, int item, byte[] cache, int[] outLen) {
        if (!SESSIONS.containsKey(hSession)) return ERR_PARAM;
        Certificate c;
        try {
            c = Certificate.getInstance(Base64.decode(cert));
        } catch (RuntimeException e) {
            return ERR_DATA;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        switch (item) {
            case 2:
                return out(c.getSerialNumber().getValue().toString(16).toUpperCase(), cache, outLen);
            case 8:
                return out(commonName(c.getIssuer()), cache, outLen);
            case 17:
                return out(commonName(c.getSubject()), cache, outLen);
            case 11:
                return out(utc.format(c.getStartDate().getDate()), cache, outLen);
            case 12:
                return out(utc.format(c.getEndDate().getDate()), cache, outLen);
            default:
                return ERR_PARAM;
        }
    }

    /** The client's key part, base64 of its hex. */
    public static int getKey(long hSession, String cont, byte[] cache, int[] outLen) {
        BigInteger d1 = keyPart(hSession, cont, "sign.pri");
        return d1 == null ? ERR_NO_KEY : out(Base64.toBase64String(hex(d1).getBytes(StandardCharsets.UTF_8)), cache, outLen);
    }

    /** The client's key part as hex. */
    public static int getKeyEx(long hSession, String cont, byte[] cache, int[] outLen) {
        BigInteger d1 = keyPart(hSession, cont, "sign.pri");
        return d1 == null ? ERR_NO_KEY : out(hex(d1), cache, outLen);
    }

    /** The key's id at the key server (its tsmCN), base64 of its hex. */
    public static int getKeyId(long hSession, String cont, byte[] cache, int[] outLen) {
        BigInteger d1 = keyPart(hSession, cont, "sign.pri");
        return d1 == null ? ERR_NO_KEY : out(Base64.toBase64String(keyId(d1).getBytes(StandardCharsets.UTF_8)), cache, outLen);
    }

    /** e = SM3(Z || M) under the certificate's key, as hex; "KSBASE64:" data is decoded first. */
    public static int hashForSign(long hSession, String cont, String data, byte[] cache, int[] outLen) {
        Session s = SESSIONS.get(hSession);
        if (s == null || data == null) return ERR_PARAM;
        byte[] der = read(new File(s.dir, cont + "/sign.cer"));
        if (der == null) return ERR_NO_CERT;
        byte[] message;
        try {
            message = data.startsWith(KSBASE64) ? Base64.decode(data.substring(KSBASE64.length()))
                    : data.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return ERR_DATA;
        }
        return out(Hex.toHexString(digest(new SM3Digest(), z(publicKey(Certificate.getInstance(der))), message)), cache, outLen);
    }

    /**
     * A new key part (pending until saveCert) and its request; record "SM2|PKCS#10 (base64)|tsmCN|
     * certId", tsmCN being the key's id and certId the request's. Renewal (replace false) needs the
     * certificate it renews.
     */
    public static int makeP10(Context context, long hSession, String pin, String dn, byte[] cache, int[] outLen, boolean replace) {
        Session s = SESSIONS.get(hSession);
        if (s == null || dn == null) return ERR_PARAM;
        if (s.login != 1) return ERR_NOT_LOGGED_IN;
        if (!replace && !new File(s.dir, "cont1/sign.cer").exists()) return ERR_NO_CERT;
        BigInteger d1 = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
        BigInteger x = d1.modInverse(N);
        byte[] request;
        try {
            SubjectPublicKeyInfo part = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), SM2.getG().multiply(x).normalize().getEncoded(false));
            request = new PKCS10CertificationRequestBuilder(new X500Name(dn), part).build(signer(x)).getEncoded();
        } catch (IOException | RuntimeException e) {
            return ERR_DATA;
        }
        if (!write(new File(s.dir, "cont1/tmp.pri"), aes(Cipher.ENCRYPT_MODE, hex(d1).getBytes(StandardCharsets.UTF_8)))) return ERR_IO;
        String certId = Hex.toHexString(digest(new SM3Digest(), request), 0, 16);
        return out("SM2|" + Base64.toBase64String(request) + "|" + keyId(d1) + "|" + certId, cache, outLen);
    }

    public static int MakeP10TmpKeyDelete(long hSession, boolean replace) {
        Session s = SESSIONS.get(hSession);
        if (s == null) return ERR_PARAM;
        new File(s.dir, "cont1/tmp.pri").delete();
        return 0;
    }

    /**
     * Saves the certificate issued for the pending key part, which becomes the container's key. The
     * certificate must name that part (its subject key id is the part's id), and a renewal
     * (replace false) must keep the subject of the certificate it replaces.
     */
    public static int saveCert(Context context, long hSession, String pin, String cont, String certData,
                               String signData, String customerInfo, boolean replace) {
        Session s = SESSIONS.get(hSession);
        if (s == null) return ERR_PARAM;
        if (s.login != 1) return ERR_NOT_LOGGED_IN;
        File pending = new File(s.dir, cont + "/tmp.pri");
        BigInteger d1 = keyPart(hSession, cont, "tmp.pri");
        if (d1 == null) return ERR_NO_KEY;
        byte[] der = read(new File(s.dir, cont + "/sign.cer"));
        try {
            Certificate c = Certificate.getInstance(Base64.decode(certData));
            SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(c.getTBSCertificate().getExtensions());
            if (ski == null || !keyId(d1).equals(Hex.toHexString(ski.getKeyIdentifier()))) return ERR_DATA;
            if (!replace && (der == null || !Certificate.getInstance(der).getSubject().equals(c.getSubject()))) return ERR_DATA;
            if (!write(new File(s.dir, cont + "/sign.cer"), c.getEncoded())) return ERR_IO;
        } catch (IOException | RuntimeException e) {
            return ERR_DATA;
        }
        return write(new File(s.dir, cont + "/sign.pri"), read(pending)) && pending.delete() ? 0 : ERR_IO;
    }

    public static int sm2PartInit(long hSession, String cont, long[] phPartHandle) {
        if (keyPart(hSession, cont, "sign.pri") == null) return ERR_NO_KEY;
        long handle = HANDLES.getAndIncrement();
        PARTS.put(handle, new Part(SESSIONS.get(hSession).dir,
                BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM)));
        phPartHandle[0] = handle;
        return 0;
    }

    /** S1 = k1 * G, compressed, hex. */
    public static int sm2PartSignS1(long hSession, long hPartHandle, byte[] cache, int[] outLen) {
        Session s = SESSIONS.get(hSession);
        Part part = PARTS.get(hPartHandle);
        if (s == null || s.login != 1) return ERR_NOT_LOGGED_IN;
        if (part == null || !part.dir.equals(s.dir)) return ERR_PARAM;
        return out(Hex.toHexString(SM2.getG().multiply(part.k1).getEncoded(true)), cache, outLen);
    }

    /** S2 is r, s2, s3 (64 hex digits each); the result is the signature, base64 of its DER. */
    public static int sm2PartSignS3(long hSession, long hPartHandle, String s2, byte[] cache, int[] outLen) {
        BigInteger d1 = keyPart(hSession, "cont1", "sign.pri");
        if (d1 == null) return ERR_NO_KEY;
        Part part = PARTS.remove(hPartHandle);
        if (part == null || !part.dir.equals(SESSIONS.get(hSession).dir)) return ERR_PARAM;
        try {
            byte[] bytes = Hex.decode(s2);
            if (bytes.length != 96) return ERR_DATA;
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(bytes, 0, 32));
            BigInteger server2 = new BigInteger(1, Arrays.copyOfRange(bytes, 32, 64));
            BigInteger server3 = new BigInteger(1, Arrays.copyOfRange(bytes, 64, 96));
            BigInteger sig = d1.multiply(part.k1.multiply(server2).add(server3)).subtract(r).mod(N);
            if (r.signum() == 0 || r.compareTo(N) >= 0 || sig.signum() == 0) return ERR_DATA;
            return out(Base64.toBase64String(StandardDSAEncoding.INSTANCE.encode(N, r, sig)), cache, outLen);
        } catch (IOException | RuntimeException e) {
            return ERR_DATA;
        }
    }

    /** Verifies a signature (base64 DER) over the hash e (hex) with the public key of inKey, a certificate. */
    public static int sm2Verify(long hSession, String inKey, String hash, String signature) {
        if (!SESSIONS.containsKey(hSession)) return ERR_PARAM;
        try {
            ECPoint p = publicKey(Certificate.getInstance(Base64.decode(inKey)));
            BigInteger e = new BigInteger(1, Hex.decode(hash));
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(N, Base64.decode(signature));
            BigInteger t = rs[0].add(rs[1]).mod(N);
            if (t.signum() == 0) return ERR_VERIFY;
            ECPoint x1 = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), rs[1], p, t).normalize();
            return e.add(x1.getAffineXCoord().toBigInteger()).mod(N).equals(rs[0]) ? 0 : ERR_VERIFY;
        } catch (IOException | RuntimeException e) {
            return ERR_DATA;
        }
    }

    /** Checks a PIN and counts the tries: a wrong one costs a try, a right one restores them. */
    private static int checkPin(File dir, Properties cfg, String pin, int type) {
        String stored = cfg.getProperty("pin" + type, type == 0 ? hash("000000") : null);
        if (stored == null) return ERR_NO_KEY;
        int tries = Integer.parseInt(cfg.getProperty("tries" + type, String.valueOf(MAX_TRIES)));
        if (tries == 0) return ERR_PIN_LOCKED;
        tries = stored.equals(hash(pin)) ? MAX_TRIES : tries - 1;
        cfg.setProperty("tries" + type, String.valueOf(tries));
        int ret = writeCfg(dir, cfg);
        return ret != 0 || tries == MAX_TRIES ? ret : tries == 0 ? ERR_PIN_LOCKED : ERR_PIN + tries;
    }

    /** A key part of the logged-in user's container (sign.pri, or tmp.pri while pending). */
    private static BigInteger keyPart(long hSession, String cont, String name) {
        Session s = SESSIONS.get(hSession);
        if (s == null || s.login != 1) return null;
        byte[] sealed = read(new File(s.dir, cont + "/" + name));
        return sealed == null ? null : new BigInteger(new String(aes(Cipher.DECRYPT_MODE, sealed), StandardCharsets.UTF_8), 16);
    }

    /** The id the key server files a key under: the first 16 bytes of SM3(P1), hex. */
    private static String keyId(BigInteger d1) {
        return Hex.toHexString(digest(new SM3Digest(), SM2.getG().multiply(d1.modInverse(N)).getEncoded(false)), 0, 16);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default ID. */
    private static byte[] z(ECPoint p) {
        byte[] id = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update((byte) (id.length * 8 >> 8));
        sm3.update((byte) (id.length * 8));
        sm3.update(id, 0, id.length);
        ECPoint g = SM2.getG();
        for (ECFieldElement f : new ECFieldElement[]{SM2.getCurve().getA(), SM2.getCurve().getB(),
                g.getAffineXCoord(), g.getAffineYCoord(), p.getAffineXCoord(), p.getAffineYCoord()}) {
            byte[] b = f.getEncoded();
            sm3.update(b, 0, b.length);
        }
        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        return z;
    }

    /** An SM3withSM2 signer over the private scalar, for the request. */
    private static ContentSigner signer(BigInteger key) {
        final SM2Signer sm2 = new SM2Signer();
        sm2.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key, DOMAIN), RANDOM));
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

    private static ECPoint publicKey(Certificate c) {
        return SM2.getCurve().decodePoint(c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    private static String commonName(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }

    private static String hex(BigInteger value) {
        return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, value));
    }

    private static String hash(String pin) {
        return Hex.toHexString(digest(new SM3Digest(), pin.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(org.bouncycastle.crypto.Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    private static int out(String value, byte[] cache, int[] outLen) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > cache.length) return ERR_BUFFER;
        System.arraycopy(bytes, 0, cache, 0, bytes.length);
        outLen[0] = bytes.length;
        return 0;
    }

    private static Properties readCfg(File dir) {
        Properties cfg = new Properties();
        byte[] sealed = read(new File(dir, "cert.cfg"));
        try {
            if (sealed != null) cfg.load(new StringReader(new String(aes(Cipher.DECRYPT_MODE, sealed), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return cfg;
    }

    private static int writeCfg(File dir, Properties cfg) {
        StringWriter text = new StringWriter();
        try {
            cfg.store(text, null);
        } catch (IOException e) {
            return ERR_IO;
        }
        return write(new File(dir, "cert.cfg"), aes(Cipher.ENCRYPT_MODE, text.toString().getBytes(StandardCharsets.UTF_8))) ? 0 : ERR_IO;
    }

    /** AES-CBC with a random IV written before the ciphertext, the form CryptoUtil.aesDecrypt reads. */
    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(mode, new SecretKeySpec(FILE_KEY, "AES"), new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            cipher.init(mode, new SecretKeySpec(FILE_KEY, "AES"), new IvParameterSpec(iv));
            return Arrays.concatenate(iv, cipher.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
