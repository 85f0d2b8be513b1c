/*
 * Chooses the API host: the staging URL when the flag is true, otherwise the production URL.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

public final class BaseUrl {

    private static final String BASE_URL_STAGING = "https://api.staging.example";
    private static final String BASE_URL_PRODUCTION = "https://api.production.example";

    private BaseUrl() {
    }

    public static String getBaseUrl(boolean isDebugMode) {
        return isDebugMode ? BASE_URL_STAGING : BASE_URL_PRODUCTION;
    }
}
