package com.sybedor.synapse.kddi.android.library.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body: its MIME type, its length in bytes and a stream of its bytes.
 */
public interface TypedInput {

    String mimeType();

    long length();

    InputStream in() throws IOException;
}
