package com.garlator.ksyunyiqian.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Text helpers: URL coding of request fields and reply bodies, masking for display, and the debug
 * log (which goes through LogUtil's switch).
 */
public class StringUtil {

    public static void logDebug(String text) {
        LogUtil.logDebug(text);
    }

    /** UTF-8 URL encoding; null stays null, so Retrofit leaves the field out. */
    public static String urlEncode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** UTF-8 URL decoding; null gives "", and text that is not valid encoding comes back as it is. */
    public static String urlDecode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static String decodeBase64ToString(String base64) {
        if (base64 == null) {
            return "";
        }
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** A request id: 32 hex digits, unique per call. */
    public static String generateBizSn() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String removeWhitespace(String text) {
        return text == null ? "" : text.replaceAll("\\s", "");
    }

    public static byte[] subBytes(byte[] bytes, int start, int length) {
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    /** A phone number with its middle four digits hidden: 138****5678. */
    public static String formatPhone(String phone) {
        if (phone == null || phone.length() != 11) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** Keeps the first and the last four characters (an ID number), hiding the rest. */
    public static String maskMiddle(String text) {
        if (text == null || text.length() <= 8) {
            return text == null ? "" : text;
        }
        return text.substring(0, 4) + stars(text.length() - 8) + text.substring(text.length() - 4);
    }

    /** Hides the first and the last third, keeping the middle third. */
    public static String maskEdges(String text) {
        if (text == null) {
            return "";
        }
        int edge = text.length() / 3;
        return stars(edge) + text.substring(edge, text.length() - edge) + stars(edge);
    }

    private static String stars(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
