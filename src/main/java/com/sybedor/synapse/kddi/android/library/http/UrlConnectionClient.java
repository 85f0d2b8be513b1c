package com.sybedor.synapse.kddi.android.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a Request over HttpURLConnection. The whole body is read before the connection is
 * closed, so the Response holds it in memory.
 */
public class UrlConnectionClient {

    public UrlConnectionClient() {
    }

    /**
     * Any HTTP status gives a Response; only a failed exchange throws IOException.
     */
    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setDoInput(true);
            for (Header header : request.getHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            TypedOutput body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", body.mimeType());
                connection.setFixedLengthStreamingMode((int) body.length());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each header value becomes its own Header, so several Set-Cookie lines stay apart. The status
     * line comes with a null name. The body is never null: the error stream for a status of 400
     * and more, and an empty body when the connection has none.
     */
    private Response readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        String reason = connection.getResponseMessage();

        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            for (String value : field.getValue()) {
                headers.add(new Header(field.getKey(), value));
            }
        }

        InputStream stream = (status >= HttpURLConnection.HTTP_BAD_REQUEST)
                ? connection.getErrorStream()
                : connection.getInputStream();
        byte[] bytes = new byte[0];
        if (stream != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                bytes = buffer.toByteArray();
            } finally {
                stream.close();
            }
        }
        TypedInput responseBody = new TypedByteArray(connection.getContentType(), bytes);
        return new Response(connection.getURL().toString(), status, reason, headers, responseBody);
    }
}
