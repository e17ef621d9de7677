package com.garlator.ksyunyiqian.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SharedPreferences-backed key/value store for small app settings. Reads infer
 * the target type from the provided default value; writes are applied with
 * apply() when available, falling back to commit().
 */
public class PreferenceUtil {
    /**
     * Retrieves a preference value with the same type as {@code defaultValue}.
     *
     * @param name         key name
     * @param defaultValue typed default (String/Integer/Boolean/Float/Long)
     * @return stored value, or defaultValue if absent; null for unsupported types
     */
    public static Object getPreference(Context context,String name, Object defaultValue){
        // get and put must use the same file name, "share_data", to see each other's values.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "share_data", Context.MODE_PRIVATE);
        // A null default matches no branch and returns null. If the stored value has a different
        // type, the SharedPreferences getter throws ClassCastException.
        if(defaultValue instanceof String){
            return sharedPreferences.getString(name, (String)defaultValue);
        }else if(defaultValue instanceof Integer){
            return sharedPreferences.getInt(name, (Integer)defaultValue);
        }else if(defaultValue instanceof Boolean){
            return sharedPreferences.getBoolean(name, (Boolean)defaultValue);
        }else if(defaultValue instanceof Float){
            return sharedPreferences.getFloat(name, (Float)defaultValue);
        }else if(defaultValue instanceof Long){
            return sharedPreferences.getLong(name, (Long)defaultValue);
        }
        return null;
    }

    /**
     * Persists a preference value according to its type; other types are
     * stored as their toString() text.
     */
    public static void putPreference(Context context, String name, Object setting){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if(setting instanceof  String){
            edit.putString(name, (String)setting);
        }else if(setting instanceof  Integer){
            edit.putInt(name, (Integer)setting);
        }else if(setting instanceof  Boolean){
            edit.putBoolean(name, (Boolean)setting);
        }else if(setting instanceof  Float){
            edit.putFloat(name, (float)setting);
        }else if(setting instanceof  Long){
            edit.putLong(name, (long)setting);
        }else{
            // Other types are stored as text, so reading them back needs a String default. A null
            // setting throws NullPointerException here.
            edit.putString(name, setting.toString());
        }
        EditorApplier.applyOrCommit(edit);
    }

    private static class EditorApplier {

        // SharedPreferences.Editor.apply() looked up by reflection; null where unavailable.
        private static final Method applyMethod = lookupApplyMethod();

        /**
         * apply() is looked up by reflection so this code still runs where Editor lacks that
         * method.
         */
        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }

        /** Uses apply() on supported platforms; falls back to commit(). */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            // apply() writes to disk asynchronously, while commit() writes synchronously. Any
            // reflection failure falls through to commit().
            try {
                if (EditorApplier.applyMethod != null) {
                    EditorApplier.applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }
    }
}
