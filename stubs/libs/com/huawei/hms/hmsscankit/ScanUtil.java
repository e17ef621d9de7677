/*
 * Stand-in for the Huawei HMS Scan Kit's ScanUtil, written from the app's calls
 * (ScanActivity: ScanUtil.decodeWithBitmap(this, bitmap, options) on a picture picked from the
 * gallery, then the first element's getOriginalValue()).
 *
 * What it does: decodes the QR codes in the bitmap for real with zxing (RGBLuminanceSource,
 * HybridBinarizer, QR code readers) and returns one HmsScan per distinct code found, or an empty
 * array when there is none. Photo mode searches harder and also tries the inverted picture
 * (light code on a dark background).
 */
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanUtil {

    /** Longer side, in pixels, above which the picture is scaled down before decoding. */
    private static final int MAX_DECODE_SIDE = 2048;

    private ScanUtil() {
    }

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return new HmsScan[0];
        }
        boolean photoMode = options != null && options.photoMode;

        Bitmap source = scaleDown(bitmap);
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource luminance = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        if (photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        Set<String> texts = new LinkedHashSet<>();
        decodeInto(luminance, hints, texts);
        if (texts.isEmpty() && photoMode) {
            decodeInto(luminance.invert(), hints, texts);
        }

        List<HmsScan> scans = new ArrayList<>();
        for (String text : texts) {
            scans.add(new HmsScan(text));
        }
        return scans.toArray(new HmsScan[0]);
    }

    /** Adds the text of every QR code found in the picture to texts. */
    private static void decodeInto(LuminanceSource luminance, Map<DecodeHintType, Object> hints, Set<String> texts) {
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(luminance));
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(binary, hints)) {
                if (result.getText() != null) {
                    texts.add(result.getText());
                }
            }
        } catch (ReaderException e) {
            // nothing found by the multi reader; the single reader below is more lenient
        }
        if (texts.isEmpty()) {
            try {
                Result result = new QRCodeReader().decode(binary, hints);
                if (result.getText() != null) {
                    texts.add(result.getText());
                }
            } catch (ReaderException e) {
                // no readable QR code
            }
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_DECODE_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_DECODE_SIDE / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
