/*
 * Checks whether a named package is installed by asking the context's PackageManager for its
 * application info, and treats a lookup failure as not installed. Also exposes a fixed version
 * code.
 */
package com.sybedor.synapse.kddi.android.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * パッケージの使用可能なチェックを行う機能を提供します。
 */
public final class PackageInfoUtils {

    /**
     * private コンストラクタ
     */
    private PackageInfoUtils() {
    }

    /**
     * システムにインストールされていて使用可能かどうかのチェックを行います。
     *
     * @param context    コンテキスト
     * @param packageName チェック対象のパッケージ名
     * @return 使用可能ならば true を、そうでなければ false を返します。
     */
    public static boolean isInstalled(final Context context, final String packageName) {
        // Starts false, so a null PackageManager also gives false.
        boolean result = Boolean.FALSE;
        // コンテキストをチェック
        if (context == null) {
            return Boolean.FALSE;
        }
        // パッケージ名のチェック
        if (StringUtils.isNullOrEmpty(packageName)) {
            return Boolean.FALSE;
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {

            try {
                // Only whether this throws matters: flags 0 request no extra data and the returned
                // info is discarded.
                pm.getApplicationInfo(packageName, 0);
                result = Boolean.TRUE;

            } catch (PackageManager.NameNotFoundException e) {
                result = Boolean.FALSE;
            }
        }

        return result;
    }

    /**
     * バージョンコードを取得します。
     *
     * @return パッケージのバージョンコード
     */
    public static int getVersionCode() {
        // A constant; it is not read from the package manager.
        return 6;
    }
}
