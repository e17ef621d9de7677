/*
 * Checks the path by which another app gets content signed. setUp gives the user a certificate
 * through MsgBoxTest.userWithCert, registers the caller's RSA public key with StandIn.sign() and
 * keeps the private key as appKey. ask builds SchemeSignActivity from an intent carrying appId,
 * appKey, signSrc and packName. answer waits for the intent that screen starts toward the caller's
 * response activity and returns it. The tests read its errCode and, on success, check the
 * certificate, its serial and an SM2 signature over the content.
 */
package com.garlator.ksyunyiqian.activity.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.msgbox.MsgBoxTest;
import com.garlator.ksyunyiqian.cert.UserSession;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/** Another app asks this one to sign (its app id, its app key, the content, its package) and gets the answer back. */
@RunWith(RobolectricTestRunner.class)
public class SchemeSignTest {

    /**
     * Sent as packName and registered with the public key; the reply must go to YYQRespActivity
     * inside this package.
     */
    private static final String CALLER = "com.example.caller";

    /**
     * Set by setUp before each test; onlyTheRegisteredAppKeyIsTaken overwrites it before asking.
     */
    private String appKey;

    @Before
    public void setUp() throws Exception {
        MsgBoxTest.userWithCert(365);
        // Only the public half is registered for CALLER, and the private half is what the caller
        // sends; both are Base64 of their standard encodings, the private one as PKCS#8.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        StandIn.sign().registerApp(CALLER, Base64.toBase64String(pair.getPublic().getEncoded()));
        appKey = Base64.toBase64String(pair.getPrivate().getEncoded());
    }

    @Test
    public void aWrongAppIdThenAGoodOne() throws Exception {
        // An unknown app id gets errCode 200, and no PIN is typed for it.
        assertEquals("200", answer(ask("ANOTHER_APP_ID")).getStringExtra("errCode"));

        // With the id from UserSession, the screen takes the PIN, and the reply carries errCode 0,
        // the certificate, its serial and the signature.
        SchemeSignActivity screen = ask(UserSession.getAppId());
        StandIn.typePin("123456");
        Intent reply = answer(screen);
        assertEquals("0", reply.getStringExtra("errCode"));
        Certificate cert = Certificate.getInstance(Base64.decode(reply.getStringExtra("cert")));
        // certSn must be the serial number in upper-case hex, so for example a serial of 255 reads
        // FF.
        assertEquals(cert.getSerialNumber().getValue().toString(16).toUpperCase(), reply.getStringExtra("certSn"));
        // The signature is checked as SM2 on sm2p256v1 with the certificate's public key point,
        // over the UTF-8 bytes of the signSrc the request carried, and with SM2Signer's default
        // user ID, since none is set.
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(
                cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), new ECDomainParameters(sm2)));
        byte[] content = "请签署此文件".getBytes(StandardCharsets.UTF_8);
        verifier.update(content, 0, content.length);
        assertTrue(verifier.verifySignature(Base64.decode(reply.getStringExtra("signValue"))));
    }

    @Test
    public void onlyTheRegisteredAppKeyIsTaken() throws Exception {
        // Base64 of bytes that are not a key gives errCode 201, while a well-formed RSA private
        // key that does not match the registered public key gives 202.
        appKey = Base64.toBase64String("not a key".getBytes(StandardCharsets.UTF_8));
        assertEquals("201", answer(ask(UserSession.getAppId())).getStringExtra("errCode"));
        appKey = Base64.toBase64String(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        assertEquals("202", answer(ask(UserSession.getAppId())).getStringExtra("errCode"));
    }

    private SchemeSignActivity ask(String appId) {
        Intent intent = new Intent().putExtra("appId", appId).putExtra("appKey", appKey)
                .putExtra("signSrc", "请签署此文件").putExtra("packName", CALLER);
        return Robolectric.buildActivity(SchemeSignActivity.class, intent).setup().get();
    }

    /** What the screen sends to the caller's response activity. */
    private static Intent answer(SchemeSignActivity screen) throws Exception {
        Intent[] next = new Intent[1];
        // next keeps the intent the polling lambda finds, so it can be checked and returned after
        // the wait.
        StandIn.awaitIdling(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // flattenToString joins the package and the class with a slash, so the reply must target
        // the caller's package with the class com.garlator.activity.YYQRespActivity.
        assertEquals(CALLER + "/com.garlator.activity.YYQRespActivity", next[0].getComponent().flattenToString());
        return next[0];
    }
}
