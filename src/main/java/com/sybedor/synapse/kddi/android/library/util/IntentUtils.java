package com.sybedor.synapse.kddi.android.library.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Intent を生成する機能を提供します。
 */
public final class IntentUtils {

    /**
     * private コンストラクタ
     */
    private IntentUtils() {
    }

    /**
     * An ACTION_VIEW intent for the URL (a web address or an app's deep link). An empty URL still
     * gives an intent; whether any activity takes it is left to startActivity.
     */
    public static Intent openUrl(final String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
