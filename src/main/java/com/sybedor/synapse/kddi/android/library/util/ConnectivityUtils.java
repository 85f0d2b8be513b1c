/*
 * Answers whether the device currently has a connected network, by asking the system
 * ConnectivityManager.
 */
package com.sybedor.synapse.kddi.android.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続状態のチェックを行う機能を提供します。
 */
public final class ConnectivityUtils {

    /**
     * private コンストラクタ
     */
    private ConnectivityUtils() {
    }

    /**
     * True when the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isAvailable(final Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service there is nothing to ask, so the device counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which also counts as offline.
        return info != null && info.isConnected();
    }
}
