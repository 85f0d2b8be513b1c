package com.sybedor.synapse.kddi.android.library.api.kddi;

/**
 * Result of one API call. Exactly one of the two methods is called, on the UI thread, or at once
 * when the answer comes from the cache or the device is offline.
 */
public interface ApiCallback<T> {

    void onReceive(T result);

    /**
     * statusCode is the HTTP status, or -101 (Response.STATUS_CODE_NETWORK_ERROR) when no HTTP
     * exchange completed. message may be null.
     */
    void onError(int statusCode, String message);
}
