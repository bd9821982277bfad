package com.jalrozo.megacash.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Thin layer over one SharedPreferences file. Every put is applied at once, so callers that never
 * call commit() still see their value on the next read; objects are kept as Gson JSON.
 */
public class PreferencesHelper {

    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;

    private PreferencesHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferencesHelper getInstance(Context context, String name, int mode) {
        return new PreferencesHelper(context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public void putObject(String key, Object object) {
        putString(key, gson.toJson(object));
    }

    /**
     * Writes the file to disk now rather than in the background.
     */
    public boolean commit() {
        return preferences.edit().commit();
    }
}
