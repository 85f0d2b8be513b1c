package com.sybedor.synapse.kddi.android.library.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body: its MIME type (sent as Content-Type), its length in bytes and the writing of
 * its bytes.
 */
public interface TypedOutput {

    String mimeType();

    long length();

    void writeTo(OutputStream out) throws IOException;
}
