/*
 * Fetches the service list. While caching is enabled and the stored expiry is still in the future,
 * the cached list is returned; otherwise the list is requested with the menu name as a query
 * parameter. On HTTP 200 the body is parsed and the synapse_kddi_uuid cookie is saved. Only if the
 * list has at least one item are the Expires time and the raw body cached before onReceive is
 * called. An empty or missing item list, or any non-200 status, ends in onError with the HTTP
 * status. No connectivity gives onError with the network-error status, and a null context makes
 * the call return without invoking the callback.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceList;
import com.sybedor.synapse.kddi.android.library.http.Request;
import com.sybedor.synapse.kddi.android.library.http.Response;
import com.sybedor.synapse.kddi.android.library.http.UrlConnectionTask;
import com.sybedor.synapse.kddi.android.library.preference.ServiceListCacheManager;
import com.sybedor.synapse.kddi.android.library.preference.SynapsePreferenceManager;
import com.sybedor.synapse.kddi.android.library.util.ConnectivityUtils;
import com.sybedor.synapse.kddi.android.library.util.Logr;

import java.net.HttpURLConnection;
import java.util.Date;

public final class ServiceListApi {

    private static final String ENDPOINT_SHOW = "/api/kddi/service_lists/show.json";

    private ServiceListApi() {
    }

    public static void show(final Context context, final ApiCallback<ServiceList> callback) {
        if (context != null) {

            if (SynapseConfig.isCacheEnabled()) {
                // first, check in cache
                final ServiceListCacheManager manager = new ServiceListCacheManager(context);
                ServiceList cachedList = manager.getServiceList();
                Date now = new Date();
                // A cache hit needs both a stored list and a current time below the stored expiry.
                // For example, an expiry of 0, saved when a response had no Expires header, always
                // misses.
                if (cachedList != null && now.getTime() < manager.getExpiresAt()) {
                    Logr.d("ServiceListApi", "read from cache");
                    callback.onReceive(cachedList);
                    return;
                }
            }

            // Connectivity is checked only after a cache miss, so a still-valid cached list is
            // served even offline.
            if (!ConnectivityUtils.isAvailable(context)) {
                callback.onError(Response.STATUS_CODE_NETWORK_ERROR, null);
                return;
            }

            Request showServiceListRequest = new SynapseRequestBuilder(context, SynapseRequestBuilder.Method.GET, ENDPOINT_SHOW)
                    .addUrlParameter("menu_name", SynapseConfig.getMenuName())
                    .build();

            new UrlConnectionTask() {

                @Override
                protected void onPostExecute(ResponseSet res) {
                    if (res.getResponse().getStatus() == HttpURLConnection.HTTP_OK) {
                        ServiceList serviceList = ServiceList.fromJson(res.getBodyString());

                        // 受け取った Cookie を保存する
                        SynapsePreferenceManager prefManager = new SynapsePreferenceManager(context);
                        prefManager.saveSynapseUuid(ApiUtils.parseSynapseUuidFromResponse(res.getResponse()));

                        // A successful response with no items is not cached. It reaches onError
                        // with status 200, so callers see an error code that equals HTTP OK.
                        if (serviceList.getServiceListItems() != null && 0 < serviceList.getServiceListItems().size()) {
                            ServiceListCacheManager manager = new ServiceListCacheManager(context);
                            // When the response lacks an Expires header, the saved expiry is 0, so
                            // the next call fetches again despite the list just cached.
                            manager.saveExpiresAt(ApiUtils.parseExpiresFromResponse(res.getResponse()));
                            // Caches the raw body string, whereas ServiceNotificationApi hands its
                            // parsed object to its cache manager.
                            manager.saveServiceList(res.getBodyString());
                            callback.onReceive(serviceList);
                            return;
                        }
                    }
                    callback.onError(res.getResponse().getStatus(), null);
                }
            }.execute(showServiceListRequest);
        }
    }

}
