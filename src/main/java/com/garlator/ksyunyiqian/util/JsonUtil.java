package com.garlator.ksyunyiqian.util;

import java.lang.reflect.Type;

/**
 * JSON helpers with null-safe output and exception-free parsing into a
 * requested Type.
 */
public class JsonUtil {
    /** Serialises a bean to JSON; returns an empty string if the object is null. */
    public static String toJson(Object obj) {
        com.google.gson.Gson gson = new com.google.gson.Gson();

        // A null object gives an empty string rather than JSON text.
        return obj != null ? gson.toJson(obj) : "";
    }

    /**
     * Deserialises a JSON string into a typed object, returning null on any error
     * instead of throwing.
     *
     * @param value JSON string
     * @param type  target type
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String value, Type type) {

        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Null input, empty input and any parse error all return null, so callers cannot tell
            // them apart.
            if(value == null || value.isEmpty()) return null;
            return (T) gson.fromJson(value, type);
        } catch (Exception ex) {
            return null;
        }
    }
}
