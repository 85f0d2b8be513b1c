/*
 * Fetches the service notifications. While caching is enabled and the stored expiry is still in
 * the future, the cached list is returned; otherwise the notifications are requested with the menu
 * name as a query parameter. On HTTP 200 the body is parsed and the synapse_kddi_uuid cookie is
 * saved. Whenever the parsed notification list is present, even empty, it is cached with the
 * Expires time and passed to onReceive. A missing list or any non-200 status ends in onError with
 * the HTTP status. No connectivity gives onError with the network-error status, and a null context
 * makes the call return without invoking the callback.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotificationList;
import com.sybedor.synapse.kddi.android.library.http.Request;
import com.sybedor.synapse.kddi.android.library.http.Response;
import com.sybedor.synapse.kddi.android.library.http.UrlConnectionTask;
import com.sybedor.synapse.kddi.android.library.preference.ServiceNotificationCacheManager;
import com.sybedor.synapse.kddi.android.library.preference.SynapsePreferenceManager;
import com.sybedor.synapse.kddi.android.library.util.ConnectivityUtils;
import com.sybedor.synapse.kddi.android.library.util.Logr;

import java.net.HttpURLConnection;
import java.util.Date;

public final class ServiceNotificationApi {

    private static final String ENDPOINT_INDEX = "/api/kddi/service_notifications.json";

    private ServiceNotificationApi() {
    }

    public static void index(final Context context, final ApiCallback<ServiceNotificationList> callback) {
        if (context != null) {

            if (SynapseConfig.isCacheEnabled()) {
                // first, check in cache
                final ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(context);
                ServiceNotificationList cachedList = manager.getServiceNotificationList();
                Date now = new Date();
                // Same hit rule as the service list: a stored list is required, and the current
                // time must be below the stored expiry, which an expiry of 0 never satisfies.
                if (cachedList != null && now.getTime() < manager.getExpiresAt()) {
                    Logr.d("ServiceNotificationApi", "read from cache");
                    callback.onReceive(cachedList);
                    return;
                }
            }

            // Checked only after a cache miss, so valid cached notifications are returned offline.
            if (!ConnectivityUtils.isAvailable(context)) {
                callback.onError(Response.STATUS_CODE_NETWORK_ERROR, null);
                return;
            }

            Request indexRequest = new SynapseRequestBuilder(context, SynapseRequestBuilder.Method.GET, ENDPOINT_INDEX)
                    .addUrlParameter("menu_name", SynapseConfig.getMenuName())
                    .build();

            new UrlConnectionTask() {

                @Override
                protected void onPostExecute(final ResponseSet res) {
                    if (res.getResponse().getStatus() == HttpURLConnection.HTTP_OK) {
                        ServiceNotificationList notificationList = ServiceNotificationList.fromJson(res.getBodyString());

                        // 受け取った Cookie を保存する
                        SynapsePreferenceManager prefManager = new SynapsePreferenceManager(context);
                        prefManager.saveSynapseUuid(ApiUtils.parseSynapseUuidFromResponse(res.getResponse()));

                        // Unlike ServiceListApi, an empty but present list counts as success and
                        // is cached. Only a missing list falls through to onError with status 200.
                        if (notificationList.getServiceNotifications() != null) {
                            ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(context);
                            // The expiry comes from the Expires header; without one it is 0, which
                            // forces a refetch next time.
                            manager.saveExpiresAt(ApiUtils.parseExpiresFromResponse(res.getResponse()));
                            // Hands the parsed object to the cache manager rather than the raw
                            // body that ServiceListApi stores.
                            manager.saveServiceNotificationList(notificationList);
                            callback.onReceive(notificationList);
                            return;
                        }
                    }
                    // The message is null here, whereas EventApi passes an empty string for the
                    // same case.
                    callback.onError(res.getResponse().getStatus(), null);
                }
            }.execute(indexRequest);
        }
    }

}
