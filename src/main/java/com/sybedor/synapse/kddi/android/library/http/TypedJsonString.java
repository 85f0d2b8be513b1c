package com.sybedor.synapse.kddi.android.library.http;

import java.nio.charset.Charset;

/**
 * A JSON text as a request body, encoded in UTF-8.
 */
public class TypedJsonString extends TypedByteArray {

    public TypedJsonString(String json) {
        super("application/json; charset=UTF-8", json.getBytes(Charset.forName("UTF-8")));
    }
}
