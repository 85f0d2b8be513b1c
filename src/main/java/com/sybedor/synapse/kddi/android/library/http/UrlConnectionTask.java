/*
 * Runs one HTTP request off the main thread through AsyncTask. doInBackground takes the first
 * Request, calls executeRequest up to three times, and returns a ResponseSet pairing the Response
 * with its body read as text. executeRequest logs the headers, sends the request through
 * UrlConnectionClient and reads the body line by line; any IOException makes it return null, which
 * triggers another attempt. When every attempt fails or no request is given, the result is a
 * synthetic Response with STATUS_CODE_NETWORK_ERROR and a null body string.
 */
package com.sybedor.synapse.kddi.android.library.http;

import android.os.AsyncTask;

import com.sybedor.synapse.kddi.android.library.util.Logr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UrlConnectionTask extends AsyncTask<Request, Void, UrlConnectionTask.ResponseSet> {
    private static final String TAG = "UrlConnectionTask";
    /**
     * Total attempts, not extra retries: executeRequest runs at most three times, with no delay
     * between calls.
     */
    private static final int RETRY_MAX_COUNT = 3;

    public UrlConnectionTask() {
    }

    protected ResponseSet doInBackground(Request... params) {
        // Only params[0] is used; any further requests passed to execute are ignored.
        if (params != null && params.length >= 1) {
            Request request = params[0];
            ResponseSet receivedResponseSet = null;

            // An attempt fails only when executeRequest returns null. Any HTTP status, including
            // 500, ends the loop.
            for(int i = 0; i < RETRY_MAX_COUNT; ++i) {
                ResponseSet attemptResponseSet = this.executeRequest(request);
                if(attemptResponseSet != null) {
                    receivedResponseSet = attemptResponseSet;
                    break;
                }
                Logr.w(TAG, "loading failed. retry");
            }

            ResponseSet result;
            if(receivedResponseSet != null) {
                result = receivedResponseSet;
            } else {
                // Callers can test getStatus() against STATUS_CODE_NETWORK_ERROR; getBodyString()
                // is null in this case.
                Response defaultResponse = new Response("", Response.STATUS_CODE_NETWORK_ERROR, "", Collections.<Header>emptyList(), null);
                result = new ResponseSet(defaultResponse, null);
            }

            return result;
        } else {
            Response defaultResponse = new Response("", Response.STATUS_CODE_NETWORK_ERROR, "", Collections.<Header>emptyList(), null);
            return new ResponseSet(defaultResponse, null);
        }
    }

    private ResponseSet executeRequest(Request request) {
        ResponseSet responseSet = null;
        if(request != null) {
            List<Header> headerList = request.getHeaders();
            // The header list must not be null, because it is iterated directly.
            Iterator<Header> headerIterator = headerList.iterator();

            while(headerIterator.hasNext()) {
                Header header = headerIterator.next();
                Logr.d(TAG, "name = " + header.getName() + ", value = " + header.getValue());
            }

            Response response = null;

            try {
                UrlConnectionClient client = new UrlConnectionClient();
                response = client.execute(request);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(response != null) {
                Logr.d(TAG, "status code = " + response.getStatus());

                try {
                    // Bytes are decoded with the platform default charset, because no charset is
                    // passed to InputStreamReader.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so each line gets "\n" back. As a
                        // result, "\r\n" endings become "\n", and a final newline is added even if
                        // the body had none.
                        builder.append(line + "\n");
                    }

                    Logr.d(TAG, "response = " + builder.toString());
                    String bodyString = builder.toString();
                    responseSet = new ResponseSet(response, bodyString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseSet;
    }

    /**
     * Declared as an inner class rather than a static one, so constructing it needs an enclosing
     * UrlConnectionTask instance.
     */
    public class ResponseSet {
        private String mBodyString;
        private Response mResponse;

        public ResponseSet(Response response, String bodyString) {
            this.mResponse = response;
            this.mBodyString = bodyString;
        }

        public String getBodyString() {
            return this.mBodyString;
        }

        public Response getResponse() {
            return this.mResponse;
        }
    }
}
