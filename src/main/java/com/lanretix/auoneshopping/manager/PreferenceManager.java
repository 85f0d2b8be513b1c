/*
 * Keeps the app's user settings and login session in the default SharedPreferences, each entry
 * stored under a key read from a string resource. One shared instance is built on the first
 * getInstance call and reused after that. Every getter supplies its own fallback value, and every
 * setter writes one entry and commits it at once, so a value can be read back straight after it is
 * set.
 */
package com.lanretix.auoneshopping.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanretix.auoneshopping.R;

public class PreferenceManager {
    /**
     * Taken from the first context passed in, and used only to resolve key and default strings.
     */
    private Resources mResources;
    private SharedPreferences mPreferences;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PreferenceManager mInstance;

    private PreferenceManager(Context context) {
        mResources = context.getResources();
        mPreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    /**
     * Only the first call's context builds the instance, so a later call with a different context
     * still gets the resources and preferences bound on that first call.
     */
    public static final PreferenceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceManager(context);
        }
        return mInstance;
    }

    /**
     * 通知方式取得
     */
    public String getNotificationMethod() {
        String key = mResources.getString(R.string.key_preference_notification_method);
        // The fallback is a label from resources, which NotificationFactory compares against its
        // voice and bar item labels.
        String defaultValue = mResources
                .getString(R.string.label_preference_notification_method_defaultValue);
        String value = this.mPreferences.getString(key, defaultValue);
        return value;
    }

    /**
     * 通知方式設定
     */
    public void setNotificationMethod(String value) {
        String key = mResources.getString(R.string.key_preference_notification_method);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so the value is persisted before the
        // method returns; its boolean success result is not checked.
        editor.commit();
    }

    /**
     * 通知時間取得
     */
    public String getNotificationTime() {
        String key = mResources.getString(R.string.key_preference_notification_time);
        // As with the method, the fallback time comes from a string resource rather than a
        // literal.
        String defaultValue = mResources
                .getString(R.string.label_preference_notification_time_defaultValue);
        String value = this.mPreferences.getString(key, defaultValue);
        return value;
    }

    /**
     * 通知時間設定
     */
    public void setNotificationTime(String value) {
        String key = mResources.getString(R.string.key_preference_notification_time);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * ログイン状態取得
     */
    public boolean getLoginStatus() {
        String key = mResources.getString(R.string.key_preference_login_status);
        // Reads false until setLoginStatus(true) has been stored.
        boolean value = this.mPreferences.getBoolean(key, false);
        return value;
    }

    /**
     * ログイン状態設定
     */
    public void setLoginStatus(boolean value) {
        String key = mResources.getString(R.string.key_preference_login_status);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * ユーザ名取得
     */
    public String getLoginUserName() {
        String key = mResources.getString(R.string.key_preference_login_user);
        // Returns an empty string, not null, when no user name has been saved; the password getter
        // below follows the same rule.
        String value = this.mPreferences.getString(key, "");
        return value;
    }

    /**
     * ユーザ名設定
     */
    public void setLoginUserName(String value) {
        String key = mResources.getString(R.string.key_preference_login_user);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * パスワード取得
     */
    public String getLoginPassword() {
        String key = mResources.getString(R.string.key_preference_login_password);
        String value = this.mPreferences.getString(key, "");
        return value;
    }

    /**
     * パスワード設定
     */
    public void setLoginPassword(String value) {
        String key = mResources.getString(R.string.key_preference_login_password);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * クッキー取得
     */
    public String getCookie() {
        String key = mResources.getString(R.string.key_preference_cookie_);
        // Unlike the other string getters, a missing cookie yields null, so callers must test for
        // null rather than for an empty string.
        String defaultValue = null;
        String value = this.mPreferences.getString(key, defaultValue);
        return value;
    }

    /**
     * クッキー設定
     */
    public void setCookie(String value) {
        String key = mResources.getString(R.string.key_preference_cookie_);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
