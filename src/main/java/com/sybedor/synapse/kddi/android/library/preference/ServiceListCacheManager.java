/*
 * Caches a service list as raw JSON, plus an expiry time, in the "service_list_cache" preference
 * file. Saves store their inputs verbatim, and getServiceList parses the JSON on every read.
 */
package com.sybedor.synapse.kddi.android.library.preference;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceList;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

public class ServiceListCacheManager extends AbsSharedPreferenceManager {
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_JSON_STRING = "json_string";

    public ServiceListCacheManager(Context context) {
        super(context, "service_list_cache");
    }

    public void saveExpiresAt(long expiresAt) {
        this.saveLong(KEY_EXPIRES_AT, expiresAt);
    }

    public long getExpiresAt() {
        // Defaults to 0 when nothing was saved, which compares as earlier than any positive
        // timestamp.
        return this.getLong(KEY_EXPIRES_AT, 0L);
    }

    public void saveServiceList(String jsonString) {
        this.saveString(KEY_JSON_STRING, jsonString);
    }

    public ServiceList getServiceList() {
        String jsonString = this.getString(KEY_JSON_STRING);
        ServiceList serviceList;
        if(StringUtils.isNullOrEmpty(jsonString)) {
            serviceList = null;
        } else {
            serviceList = ServiceList.fromJson(jsonString);
            // A missing or empty item list is treated like no cache, so callers only ever see null
            // or a list with at least one item.
            if(serviceList.getServiceListItems() == null || serviceList.getServiceListItems().size() <= 0) {
                serviceList = null;
            }
        }

        return serviceList;
    }

    public void deleteAll() {
        super.deleteAll();
    }
}
