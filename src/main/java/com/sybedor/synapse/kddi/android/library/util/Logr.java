package com.sybedor.synapse.kddi.android.library.util;

import android.util.Log;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;

/**
 * ログ出力クラスです。SDKのデバッグログ用に独自のログ出力処理を使用しています。
 *
 */
public final class Logr {

    /**
     * private コンストラクタ
     */
    private Logr() {
    }

    /**
     * ログを出力します。(LEVEL_DEBUG)
     *
     * @param tag ログのタグとなる文字列です。
     * @param message ログとして出力する文字列です。
     */
    public static void d(final String tag, final String message) {

        // Each method writes only while SynapseConfig.isLogEnabled() is true; otherwise the
        // message is silently dropped.
        if (SynapseConfig.isLogEnabled()) {
            Log.d(tag, message);
        }
    }

    /**
     * ログを出力します。(LEVEL_DEBUG)
     *
     * @param message ログとして出力する文字列です。
     */
    public static void d(final String message) {

        if (SynapseConfig.isLogEnabled()) {
            // The overloads without a tag log under an empty tag.
            Log.d("", message);
        }
    }

    /**
     * ログを出力します。(LEVEL_WARNING)
     *
     * @param tag ログのタグとなる文字列です。
     * @param message ログとして出力する文字列です。
     */
    public static void w(final String tag, final String message) {

        // The warning level follows the same switch as debug, so disabling logs also hides
        // warnings.
        if (SynapseConfig.isLogEnabled()) {
            Log.w(tag, message);
        }
    }

    /**
     * ログを出力します。(LEVEL_WARNING)
     *
     * @param message ログとして出力する文字列です。
     */
    public static void w(final String message) {

        if (SynapseConfig.isLogEnabled()) {
            Log.w("", message);
        }
    }

    /**
     * ログを出力します。(LEVEL_ERROR)
     *
     * @param tag ログのタグとなる文字列です。
     * @param message ログとして出力する文字列です。
     */
    public static void e(final String tag, final String message) {

        // Errors are suppressed too when logging is off.
        if (SynapseConfig.isLogEnabled()) {
            Log.e(tag, message);
        }
    }

    /**
     * ログを出力します。(LEVEL_ERROR)
     *
     * @param message ログとして出力する文字列です。
     */
    public static void e(final String message) {

        if (SynapseConfig.isLogEnabled()) {
            Log.e("", message);
        }
    }
}
