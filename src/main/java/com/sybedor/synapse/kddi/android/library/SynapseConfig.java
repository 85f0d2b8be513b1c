/*
 * Process-wide settings held in static fields that the API classes read. The menu name is sent as
 * the menu_name query parameter on every request shown here. The cache flag decides whether
 * ServiceListApi and ServiceNotificationApi consult their caches first. The fields are neither
 * volatile nor locked, so setting them before any request starts keeps requests from reading an
 * older value.
 */
package com.sybedor.synapse.kddi.android.library;

public final class SynapseConfig {

    private static String sMenuName = "";
    private static String sPlayAdvertisingId = "";
    private static boolean sIsPlayLimitAdTrackingEnabled = false;
    private static boolean sIsEnglishLocale = false;
    private static boolean sIsDebugMode = false;
    private static boolean sLogEnabled = false;
    /**
     * Caching is on by default. Setting it to false makes both list APIs skip the cache lookup and
     * go straight to the connectivity check and the network.
     */
    private static boolean sCacheEnabled = true;

    private SynapseConfig() {
    }

    public static void setMenuName(String menuName) {
        sMenuName = menuName;
    }

    public static String getMenuName() {
        return sMenuName;
    }

    public static void setEnglishLocale(boolean isEnglish) {
        sIsEnglishLocale = isEnglish;
    }

    public static boolean isEnglishLocale() {
        return sIsEnglishLocale;
    }

    public static String getPlayAdvertisingId() {
        return sPlayAdvertisingId;
    }

    /**
     * The advertising id and the limit-ad-tracking flag are stored in one call, so they are always
     * updated as a pair.
     */
    public static void setPlayAdvertisingId(String playAdvertisingId, boolean isLimitAdTrackingEnabled) {
        sPlayAdvertisingId = playAdvertisingId;
        sIsPlayLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public static boolean isPlayLimitAdTrackingEnabled() {
        return sIsPlayLimitAdTrackingEnabled;
    }

    public static boolean isDebugMode() {
        return sIsDebugMode;
    }

    public static void setDebugMode(boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }

    public static boolean isLogEnabled() {
        return sLogEnabled;
    }

    public static void setLogEnabled(boolean enable) {
        sLogEnabled = enable;
    }

    public static void setCacheEnabled(boolean enable) {
        sCacheEnabled = enable;
    }

    public static boolean isCacheEnabled() {
        return sCacheEnabled;
    }

}
