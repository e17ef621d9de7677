/*
 * Each test creates a pending request for a user holding a certificate, scans it from Home and
 * completes it with the PIN, then checks the state the backend records. scan renders the request
 * text as a QR PNG, registers it under a content URI in the shadow content resolver, and drives
 * Home, ScanActivity and the gallery picker step by step. Robolectric does not pass activity
 * results between activities built separately, so scan delivers each result by hand. The Gallery
 * shadow makes MediaStore return the decoded PNG rather than Robolectric's blank picture, and
 * native graphics mode lets the bitmap be drawn and read back pixel by pixel.
 */
package com.garlator.ksyunyiqian.activity.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.cert.CertLoginActivity;
import com.garlator.ksyunyiqian.activity.cert.CertSignActivity;
import com.garlator.ksyunyiqian.activity.msgbox.MsgBoxTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import standin.BackendSign;

/** Scanning a QR picture from Home (picked from the gallery, there is no camera) to sign a request or log in to a website. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanSignTest.Gallery.class)
public class ScanSignTest {

    /**
     * Robolectric's MediaStore shadow hands back a blank 100x100 picture for any URI; the picture
     * is read as on a device instead (the stream the content resolver opens, decoded).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        /**
         * This replaces the static MediaStore method for the whole test class; try-with-resources
         * closes the registered stream, and BitmapFactory returns null when the bytes are not an
         * image.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Handle to the backend's signing side, set in setUp: it posts requests and reports their
     * state by bizSn.
     */
    private BackendSign sign;

    @Before
    public void setUp() throws Exception {
        // The user must hold a certificate before any scan, because both the sign screen and the
        // login screen complete with the certificate's PIN.
        sign = MsgBoxTest.userWithCert(365);
        // All three permissions are granted up front, so neither the scan entry nor the picker
        // stops at a runtime permission request that no one answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void scanASignRequest() throws Exception {
        // postSign returns the request's bizSn, the key that the QR text, the state queries and
        // the final check all use.
        String bizSn = sign.postSign(null, "合同一", "content one", false, false);
        Intent started = scan(sign.qrText(bizSn));
        // The backend marks the request as scanned before the user signs, so the app reports the
        // scan as soon as it decodes the code.
        StandIn.await(() -> "scanned".equals(sign.state(bizSn)));
        assertEquals(CertSignActivity.class.getName(), started.getComponent().getClassName());

        // The intent Home started is launched as-is, so the screen receives the same extras that
        // Home put there.
        CertSignActivity screen = Robolectric.buildActivity(CertSignActivity.class, started).setup().get();
        StandIn.awaitIdling(() -> true);
        screen.findViewById(R.id.cert_sign_btn).performClick();
        StandIn.typePin("123456");
        StandIn.await(screen::isFinishing);
        assertEquals("签名成功", ShadowToast.getTextOfLatestToast());
        // The state names the signing phone, which confirms the signature was made with the
        // logged-in user's certificate.
        assertEquals("signed by " + MsgBoxTest.PHONE, sign.state(bizSn));
    }

    @Test
    public void scanALoginCode() throws Exception {
        String bizSn = sign.postLogin(true);
        // A login request is encoded as a link instead of the QR text used for signing, so Home
        // must tell the two formats apart and route each to its own screen.
        Intent started = scan(sign.codeScanLink(bizSn));
        assertEquals(CertLoginActivity.class.getName(), started.getComponent().getClassName());

        CertLoginActivity screen = Robolectric.buildActivity(CertLoginActivity.class, started).setup().get();
        StandIn.awaitIdling(() -> true);
        screen.findViewById(R.id.cert_login_btn).performClick();
        StandIn.typePin("123456");
        StandIn.await(screen::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("signed by " + MsgBoxTest.PHONE, sign.state(bizSn));
    }

    /**
     * Home -> scan -> "pick from the gallery", which hands back the picture of a QR code with this
     * text as the gallery does (a content URI). Returns the screen Home then starts.
     */
    private Intent scan(String text) throws Exception {
        // ZXing returns a 400x400 module matrix; each cell is copied to one pixel below, with true
        // as black and false as white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoder reads back exactly the pixels drawn; for PNG the quality
        // value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The path only has to look like a gallery content URI; the shadow resolver serves the
        // stream registered for it.
        Uri picture = Uri.parse("content://media/external/images/media/1");
        // A ByteArrayInputStream can be read only once, so each test calls scan once and the
        // picture is decoded a single time.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.llScan).performClick();
        // A one-element array lets the lambdas below store the intent they capture, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Home may start ScanActivity only after posted work runs, so the started intent is polled
        // for rather than read once.
        StandIn.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next[0]).setup().get();
        scan.findViewById(R.id.pickBtn).performClick();
        // The picker is answered as the gallery answers, with RESULT_OK and the picture's URI as
        // data, which leads ScanActivity to read and decode it.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        // ScanActivity's recorded result code and intent are delivered to Home under the original
        // request intent, so Home handles them as its scan result.
        shadowOf(home).receiveResult(next[0], shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The second poll reuses the array: it now waits for the screen Home opens after decoding
        // the code.
        StandIn.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        StandIn.awaitIdling(() -> true);
        return next[0];
    }
}
