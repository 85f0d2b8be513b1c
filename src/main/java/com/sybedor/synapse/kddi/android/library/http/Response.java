/*
 * Holds the URL, status code, reason phrase, headers and body stream of an HTTP call.
 * UrlConnectionTask also builds one with STATUS_CODE_NETWORK_ERROR when no reply is obtained.
 */
package com.sybedor.synapse.kddi.android.library.http;

import java.util.List;

public class Response {
    /**
     * Negative, so it cannot collide with a real HTTP status. It is paired with an empty URL, an
     * empty reason, an empty header list and a null body.
     */
    public static final int STATUS_CODE_NETWORK_ERROR = -101;
    private final String mUrl;
    private final int mStatus;
    private final String mReason;
    private final List<Header> mHeaders;
    private final TypedInput mBody;

    public Response(String url, int status, String reason, List<Header> headers, TypedInput body) {
        this.mUrl = url;
        this.mStatus = status;
        this.mReason = reason;
        this.mHeaders = headers;
        this.mBody = body;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public String getReason() {
        return this.mReason;
    }

    public List<Header> getHeaders() {
        return this.mHeaders;
    }

    public TypedInput getBody() {
        return this.mBody;
    }
}
