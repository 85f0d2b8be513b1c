/*
 * Base class that gives subclasses typed read and write access to one private SharedPreferences
 * file chosen by name. Each save or delete builds its own editor and calls commit, which writes
 * synchronously, so several saves in a row are separate writes. Getters without a default return
 * fixed fallbacks: -1 for numbers, an empty string for strings and true for booleans.
 */
package com.sybedor.synapse.kddi.android.library.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public abstract class AbsSharedPreferenceManager {
    /**
     * Returned by getInt(String) when the key is absent, so a stored -1 cannot be told apart from
     * a missing value.
     */
    public static final int INT_DEFAULT = -1;
    public static final long LONG_DEFAULT = -1L;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    protected AbsSharedPreferenceManager(Context context, String preferenceName) {
        this.mContext = context;
        // The file name is the fixed prefix, a dot and the subclass name, e.g.
        // "com.sybedor.synapse.android.library.preferences.service_list_cache". MODE_PRIVATE
        // limits it to this app.
        this.mSharedPreferences = this.mContext.getSharedPreferences("com.sybedor.synapse.android.library.preferences" + "." + preferenceName, Context.MODE_PRIVATE);
    }

    protected Context getContext() {
        return this.mContext;
    }

    protected void deleteAll() {
        // Removes every key in this subclass's file only, not in any other preference file.
        this.mSharedPreferences.edit().clear().commit();
    }

    protected void delete(String key) {
        this.mSharedPreferences.edit().remove(key).commit();
    }

    protected void saveBoolean(String key, boolean value) {
        this.mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    protected boolean getBoolean(String key) {
        // An absent key reads as true, not false.
        return this.getBoolean(key, true);
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return this.mSharedPreferences.getBoolean(key, defValue);
    }

    protected void saveString(String key, String value) {
        this.mSharedPreferences.edit().putString(key, value).commit();
    }

    protected void saveInt(String key, int value) {
        this.mSharedPreferences.edit().putInt(key, value).commit();
    }

    protected void saveLong(String key, long value) {
        this.mSharedPreferences.edit().putLong(key, value).commit();
    }

    protected String getString(String key) {
        // A missing key yields "", so callers test for empty rather than null.
        return this.mSharedPreferences.getString(key, "");
    }

    protected int getInt(String key) {
        return this.mSharedPreferences.getInt(key, INT_DEFAULT);
    }

    protected int getInt(String key, int defValue) {
        return this.mSharedPreferences.getInt(key, defValue);
    }

    protected long getLong(String key) {
        return this.mSharedPreferences.getLong(key, LONG_DEFAULT);
    }

    protected long getLong(String key, long defValue) {
        return this.mSharedPreferences.getLong(key, defValue);
    }

    protected Map<String, ?> getAll() {
        return this.mSharedPreferences.getAll();
    }
}
