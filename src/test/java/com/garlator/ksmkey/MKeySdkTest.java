/*
 * Drives each MKeySdk operation the way the app calls it, against a StandInServer with a KeyServer
 * installed on it, and answers every PIN pad by clicking its grid keys under Robolectric. setUp
 * gives each test its own server and a new user, whose id number comes from a counter shared by
 * the class. The run helper starts one operation, consumes the pads it opens in order, and polls
 * the main looper until the callback fires; apply and certInfo build on it. Tests check result
 * codes and messages, and check signatures and key ids independently with BouncyCastle's SM2 and
 * SM3.
 */
package com.garlator.ksmkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import com.garlator.ksmkey.util.AuthApi;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import standin.KeyServer;
import standin.StandInServer;

/** The SDK's jobs through MKeySdk as the app calls them, the PIN typed on the pad, against the stand-in key server. */
@RunWith(RobolectricTestRunner.class)
public class MKeySdkTest {

    /**
     * Shared by every test in the class, so each setUp builds a different id number: the first
     * gets suffix 1001, giving "110101199003071001", the next 1002.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    private StandInServer server;
    private KeyServer keyServer;
    private Activity activity;
    /**
     * The app id the key server issued for this test's user; every MKeySdk.init call passes it
     * with the user JSON.
     */
    private String appId;
    private String user;
    /**
     * How many shown dialogs earlier steps have already taken; ShadowDialog's list keeps every
     * dialog shown during the test, so the next pad to answer sits at this index, and each helper
     * that takes a pad increments it.
     */
    private int padsUsed;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        keyServer = KeyServer.install(server);
        // Set before any operation starts, so every MKeySdk call in the test reaches this test's
        // server.
        MKeySdk.setServerUrl(server.url() + KeyServer.PATH, "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String idNo = "11010119900307" + (1000 + USERS.incrementAndGet());
        // The same name, id number and mobile go into the user JSON below, so the identity the SDK
        // sends matches the one the app id was issued for.
        appId = keyServer.issueAppId("张三", idNo, "13900000001");
        user = "{\"name\":\"张三\",\"idNo\":\"" + idNo + "\",\"mobile\":\"13900000001\"}";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void applyRefusesADifferentConfirmationThenIssuesAndReadsBack() throws Exception {
        // The two pads get different PINs, so setting and confirming disagree and the operation
        // ends with code 220 instead of issuing; the matching apply that follows shows issuing
        // still works afterwards.
        CallResult mismatch = run((sdk, cb) -> sdk.issueCert(cb), "123456", "654321");
        assertEquals("220", mismatch.getCode());

        apply("123456");
        JSONObject info = certInfo();
        assertEquals("张三", info.getString("certSubject"));
        assertEquals("Stand-in SM2 CA", info.getString("certIssuer"));
        // Only the form is checked: the serial as upper-case hex and the end date as yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(info.getString("certSn").matches("[0-9A-F]+"));
        assertTrue(info.getString("endDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void signatureVerifiesThroughTheSdkAndWithBouncyCastle() throws Exception {
        apply("123456");
        // The SDK gets base64 behind the KSBASE64: prefix, while the BouncyCastle check below
        // feeds the plain UTF-8 bytes, so it passes only if the SDK signed the decoded content.
        String message = "KSBASE64:" + Base64.toBase64String("转账 100 元".getBytes(StandardCharsets.UTF_8));
        CallResult signed = run((sdk, cb) -> sdk.authenticateThenSign(message, "123456", cb));
        assertEquals("签名成功", signed.getMessage());

        assertEquals("0", run((sdk, cb) -> sdk.verifySignature(message, signed.getData(), cb)).getCode());
        // Appending "AA" alters the message, so the same signature must now fail; any non-zero
        // code will do.
        assertNotEquals("0", run((sdk, cb) -> sdk.verifySignature(message + "AA", signed.getData(), cb)).getCode());

        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        Certificate cert = Certificate.getInstance(Base64.decode(certInfo().getString("cert")));
        SM2Signer verifier = new SM2Signer();
        // The public key is rebuilt from the certificate's subject public key bytes, decoded as a
        // point on sm2p256v1, so this check does not depend on the SDK's own verifier.
        verifier.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(
                cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), new ECDomainParameters(sm2)));
        byte[] plain = "转账 100 元".getBytes(StandardCharsets.UTF_8);
        verifier.update(plain, 0, plain.length);
        assertTrue(verifier.verifySignature(Base64.decode(signed.getData())));
    }

    @Test
    public void pinIsVerifiedWrongOnesCountDownAndLockIt() {
        apply("123456");
        CallResult right = run((sdk, cb) -> sdk.unlockKey(cb), "123456");
        assertEquals("0", right.getCode());
        // A correct PIN gives code 0 and the PIN itself as data.
        assertEquals("123456", right.getData());

        CallResult wrong = run((sdk, cb) -> sdk.unlockKey(cb), "111111");
        assertEquals("205", wrong.getCode());
        // The first wrong PIN gives 205, five tries left.
        assertEquals("证书密码验证错误，剩余输入5次", wrong.getMessage());
        assertEquals("0", run((sdk, cb) -> sdk.unlockKey(cb), "123456").getCode());
        // A correct entry in between brings the next wrong one back to 205, so success resets the
        // count rather than it carrying on from five.
        assertEquals("205", run((sdk, cb) -> sdk.unlockKey(cb), "111111").getCode());

        for (int left = 4; left > 0; left--) {
            // Continuing after that 205, four more wrong entries count down as 200 plus the tries
            // left: 204, 203, 202, 201.
            assertEquals(String.valueOf(200 + left), run((sdk, cb) -> sdk.unlockKey(cb), "111111").getCode());
        }
        assertEquals("210", run((sdk, cb) -> sdk.unlockKey(cb), "111111").getCode());
        // The sixth wrong PIN in a row locks the key with 210, and after that even the right PIN
        // gets 210.
        assertEquals("210", run((sdk, cb) -> sdk.unlockKey(cb), "123456").getCode());
    }

    @Test
    public void backKeyOnThePadCancelsOnce() {
        apply("123456");
        int[] results = new int[1];
        // Arrays let the callback count its calls and keep the last result; the count must end at
        // exactly 1, so one back press cannot report twice.
        CallResult[] last = new CallResult[1];
        MKeySdk.init(activity, appId, user).unlockKey(r -> { results[0]++; last[0] = r; });
        waitFor(() -> ShadowDialog.getShownDialogs().size() > padsUsed);
        Dialog pad = ShadowDialog.getShownDialogs().get(padsUsed++);
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A real back press delivers both down and up; idling 250 ms afterwards lets the dismissal
        // and the callback run.
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, results[0]);
        // Cancelling the pad reports code 1.
        assertEquals("1", last[0].getCode());
        assertFalse(pad.isShowing());
    }

    @Test
    public void changedPinReplacesTheOldOne() {
        apply("123456");
        // Three pads: the current PIN, then the new one and its confirmation.
        CallResult changed = run((sdk, cb) -> sdk.changePin(cb), "123456", "246810", "246810");
        assertEquals("修改证书密码成功", changed.getMessage());
        assertEquals("0", run((sdk, cb) -> sdk.unlockKey(cb), "246810").getCode());
        // The old PIN now counts as wrong: 205.
        assertEquals("205", run((sdk, cb) -> sdk.unlockKey(cb), "123456").getCode());
    }

    @Test
    public void soPathSetsANewPinOnALockedKey() {
        apply("123456");
        // Six wrong PINs lock the key, as in the countdown above: 205 down to 201, then 210.
        for (int i = 0; i < 6; i++) {
            run((sdk, cb) -> sdk.unlockKey(cb), "000001");
        }
        // Only the new PIN and its confirmation are asked for, no old PIN, and the key unlocks
        // with it afterwards.
        CallResult reset = run((sdk, cb) -> sdk.resetPin(cb), "135790", "135790");
        assertEquals("设置密码成功", reset.getMessage());
        assertEquals("0", run((sdk, cb) -> sdk.unlockKey(cb), "135790").getCode());
    }

    @Test
    public void renewalGivesANewCertificateWithTheSameSubjectThatSigns() throws Exception {
        apply("123456");
        JSONObject before = certInfo();
        assertEquals("证书更新成功", run((sdk, cb) -> sdk.renewCert(cb), "123456").getMessage());
        JSONObject after = certInfo();
        // The renewed certificate must have a different serial but the same subject, and the same
        // PIN must still sign.
        assertNotEquals(before.getString("certSn"), after.getString("certSn"));
        assertEquals(before.getString("certSubject"), after.getString("certSubject"));
        assertEquals("0", run((sdk, cb) -> sdk.authenticateThenSign("续期后签名", "123456", cb)).getCode());
    }

    @Test
    public void revokedCertificateIsGoneLocallyAndRefusedForSigning() throws Exception {
        apply("123456");
        String certSn = certInfo().getString("certSn");
        // Read before revoking, because the direct request below needs it.
        String keyId = run((sdk, cb) -> sdk.getKeyId("123456", cb)).getData();

        assertEquals("证书注销成功", run((sdk, cb) -> sdk.authenticateThenRevoke(cb)).getMessage());
        // Once revoked, certificate info no longer returns code 0.
        assertNotEquals("0", run((sdk, cb) -> sdk.getCertInfo(cb)).getCode());

        int[] refused = new int[1];
        // Asks the server through AuthApi to sign with the revoked serial and key id; refused
        // starts at 0, so the wait ends only on a non-zero code, and 105 is the refusal.
        AuthApi.requestSign(certSn, keyId, "00", "00", (code, msg, s2) -> refused[0] = code);
        waitFor(() -> refused[0] != 0);
        assertEquals(105, refused[0]);
    }

    @Test
    public void exportedKeyPartsAreTheCertificatesKey() throws Exception {
        apply("123456");
        // Key id and sign part come back as base64 that decodes to hex text.
        String keyId = decode(run((sdk, cb) -> sdk.getKeyId("123456", cb)).getData());
        String part = decode(run((sdk, cb) -> sdk.getSignKey("123456", cb)).getData());
        // getEncryptKey's data is compared, unencoded, with the decoded sign part.
        assertEquals(part, run((sdk, cb) -> sdk.getEncryptKey("123456", cb)).getData());
        // A wrong PIN on export also gives 205.
        assertEquals("205", run((sdk, cb) -> sdk.getEncryptKey("654321", cb)).getCode());

        // the key id names the part (SM3 of P1 = d1^-1 * G) and is the certificate's subject key id
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        // d1 is the exported part read as hex; G times its inverse mod the order n is P1, encoded
        // uncompressed as 65 bytes.
        byte[] p1 = sm2.getG().multiply(new BigInteger(part, 16).modInverse(sm2.getN())).getEncoded(false);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(p1, 0, p1.length);
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);
        // The key id is the first 16 of the 32 digest bytes as lower-case hex, 32 characters.
        assertEquals(Hex.toHexString(digest, 0, 16), keyId);
        Certificate cert = Certificate.getInstance(Base64.decode(certInfo().getString("cert")));
        // The same id must be the certificate's subject key identifier.
        assertEquals(keyId, Hex.toHexString(SubjectKeyIdentifier.fromExtensions(
                cert.getTBSCertificate().getExtensions()).getKeyIdentifier()));
    }

    private void apply(String pin) {
        // The same PIN is typed twice, set then confirmed; any other message fails the test.
        assertEquals("证书申请成功", run((sdk, cb) -> sdk.issueCert(cb), pin, pin).getMessage());
    }

    private JSONObject certInfo() throws Exception {
        CallResult info = run((sdk, cb) -> sdk.getCertInfo(cb));
        // The message is the failure text, so a non-zero code shows why the lookup failed.
        assertEquals(info.getMessage(), "0", info.getCode());
        return new JSONObject(info.getData());
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64), StandardCharsets.UTF_8);
    }

    /** Starts an operation as the app does, types each PIN on the pad it opens, waits for the result. */
    private CallResult run(BiConsumer<MKeySdk, OperationCallback> operation, String... pins) {
        CallResult[] result = new CallResult[1];
        // Each call makes its own MKeySdk.init with this test's activity, app id and user; the
        // callback only stores the result for the wait below.
        operation.accept(MKeySdk.init(activity, appId, user), r -> result[0] = r);
        for (String pin : pins) {
            // Waits for a pad beyond those already used, so an earlier pad is never typed into
            // again.
            waitFor(() -> ShadowDialog.getShownDialogs().size() > padsUsed);
            Dialog pad = ShadowDialog.getShownDialogs().get(padsUsed++);
            GridView keys = pad.findViewById(R.id.keyboard_gv);
            for (char digit : pin.toCharArray()) {
                // Digits 1 to 9 sit at positions 0 to 8 and 0 at 10: "123456" clicks positions 0
                // to 5.
                int position = digit == '0' ? 10 : digit - '1';
                keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
            }
            // 250 ms of looper time lets the pad hand the PIN on and the next step, another pad or
            // a request, begin.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The result may come only after a server reply, so this waits again after the last pad.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper (replies and PIN results arrive there) until the condition holds, 10 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after 10 s of wall-clock time instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms sleep between idles lets request threads post their replies to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
