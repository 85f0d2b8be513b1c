/*
 * Sends a batch of events to the event endpoint as a JSON POST, with the configured menu name as a
 * query parameter. The request runs on a UrlConnectionTask. On HTTP 200 the synapse_kddi_uuid
 * cookie from the response is saved to preferences and the callback gets onReceive(null); any
 * other status goes to onError with an empty message. Without connectivity, onError gets the
 * network-error status at once and no request is made. A null context makes the call return
 * without invoking the callback at all.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.EventBatchSendRequest;
import com.sybedor.synapse.kddi.android.library.http.Request;
import com.sybedor.synapse.kddi.android.library.http.Response;
import com.sybedor.synapse.kddi.android.library.http.TypedJsonString;
import com.sybedor.synapse.kddi.android.library.http.UrlConnectionTask;
import com.sybedor.synapse.kddi.android.library.preference.SynapsePreferenceManager;
import com.sybedor.synapse.kddi.android.library.util.ConnectivityUtils;
import com.sybedor.synapse.kddi.android.library.util.Logr;

import java.net.HttpURLConnection;

public final class EventApi {


    private static final String ENDPOINT_BATCH_SEND = "/api/kddi/events/send.json";

    private EventApi() {
    }

    public static void batchSend(final Context context, EventBatchSendRequest body, final ApiCallback<Void> callback) {
        if (context != null) {

            if (!ConnectivityUtils.isAvailable(context)) {
                // The callback is used without a null check here and in onPostExecute, so it must
                // be non-null whenever the context is.
                callback.onError(Response.STATUS_CODE_NETWORK_ERROR, null);
                return;
            }

            // The body is serialized before the request is built, so later changes to the body
            // object are not sent.
            final String jsonString = EventBatchSendRequest.toJson(body);
            Logr.d("batchSend", "request body = " + jsonString);

            Request batchSendRequest = new SynapseRequestBuilder(context, SynapseRequestBuilder.Method.POST, ENDPOINT_BATCH_SEND)
                    .setBody(new TypedJsonString(jsonString))
                    .addUrlParameter("menu_name", SynapseConfig.getMenuName())
                    .build();

            new UrlConnectionTask() {

                @Override
                protected void onPostExecute(ResponseSet res) {
                    if (res.getResponse().getStatus() == HttpURLConnection.HTTP_OK) {
                        // 受け取った Cookie を保存する
                        SynapsePreferenceManager prefManager = new SynapsePreferenceManager(context);
                        // This runs even when the response carried no cookie. In that case the set
                        // passed here holds an empty uuid and expiry 0.
                        prefManager.saveSynapseUuid(ApiUtils.parseSynapseUuidFromResponse(res.getResponse()));
                        callback.onReceive(null);
                        return;
                    }
                    // Every status other than 200, including other 2xx codes, is reported as an
                    // error.
                    callback.onError(res.getResponse().getStatus(), "");
                }
            }.execute(batchSendRequest);
        }
    }

}
