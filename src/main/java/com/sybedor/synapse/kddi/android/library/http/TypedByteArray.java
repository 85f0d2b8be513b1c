/*
 * Wraps an in-memory byte array with a MIME type, so one object can act as a request body that is
 * written to a stream or as a response body that is read back through a fresh stream. Equality
 * compares the contents, not the identity of the array.
 */
package com.sybedor.synapse.kddi.android.library.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TypedByteArray implements TypedInput, TypedOutput {
    private final String mMimeType;
    private final byte[] mBytes;

    public TypedByteArray(String mimeType, byte[] bytes) {
        if(mimeType == null) {
            // A null MIME type falls back to a fixed default, so mimeType() never returns null and
            // equals/hashCode can dereference it without a check.
            mimeType = "application/unknown";
        }

        if(bytes == null) {
            throw new NullPointerException("bytes");
        } else {
            this.mMimeType = mimeType;
            this.mBytes = bytes;
        }
    }

    public byte[] getBytes() {
        return this.mBytes;
    }

    public String mimeType() {
        return this.mMimeType;
    }

    public long length() {
        return this.mBytes.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(this.mBytes);
    }

    public InputStream in() throws IOException {
        // Each call returns a new stream positioned at byte 0, so the body can be read more than
        // once.
        return new ByteArrayInputStream(this.mBytes);
    }

    public boolean equals(Object o) {
        boolean is_equals = true;
        if(this != o) {
            if(o != null && this.getClass() == o.getClass()) {
                TypedByteArray that = (TypedByteArray)o;
                // Arrays.equals compares element by element, so two distinct arrays holding the
                // same bytes are equal.
                if(!Arrays.equals(this.mBytes, that.mBytes)) {
                    is_equals = false;
                } else if(!this.mMimeType.equals(that.mMimeType)) {
                    is_equals = false;
                }
            } else {
                is_equals = false;
            }
        }

        return is_equals;
    }

    public int hashCode() {
        int result = this.mMimeType.hashCode();
        result = 31 * result + Arrays.hashCode(this.mBytes);
        return result;
    }
}
