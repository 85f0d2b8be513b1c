/*
 * Holds an outgoing HTTP call's method, URL, header list and body in final fields.
 * UrlConnectionTask iterates the headers for logging and hands the whole request to
 * UrlConnectionClient.
 */
package com.sybedor.synapse.kddi.android.library.http;

import java.util.List;

public class Request {
    private final String mMethod;
    private final String mUrl;
    private final List<Header> mHeaders;
    private final TypedOutput mBody;

    public Request(String method, String url, List<Header> headers, TypedOutput body) {
        this.mMethod = method;
        this.mUrl = url;
        // The list is stored as given, so later changes by the caller show through getHeaders.
        this.mHeaders = headers;
        this.mBody = body;
    }

    public String getMethod() {
        return this.mMethod;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public List<Header> getHeaders() {
        return this.mHeaders;
    }

    public TypedOutput getBody() {
        return this.mBody;
    }
}
