/*
 * Stores service notifications as a single JSON string, with an expiry time, in the
 * "service_notification_cache" preference file. getServiceNotificationList parses that string on
 * every call; the other methods read through it, change the list and write the whole JSON back.
 * Incoming lists are merged ahead of cached entries, clearing removes one service's entries, and
 * the unread count skips expired or excluded notifications.
 */
package com.sybedor.synapse.kddi.android.library.preference;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotification;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotificationList;
import com.sybedor.synapse.kddi.android.library.util.Logr;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Caches notifications as one JSON string. Merging keeps at most MAX_SIZE (20) entries.
 */
public class ServiceNotificationCacheManager extends AbsSharedPreferenceManager {
    private static final int MAX_SIZE = 20;
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_JSON_STRING = "json_string";

    public ServiceNotificationCacheManager(Context context) {
        super(context, "service_notification_cache");
    }

    public void saveExpiresAt(long expiresAt) {
        this.saveLong(KEY_EXPIRES_AT, expiresAt);
    }

    public long getExpiresAt() {
        return this.getLong(KEY_EXPIRES_AT, 0L);
    }

    public int getAllUnreadCount() {
        ServiceNotificationList serviceNotificationList = this.getServiceNotificationList();
        int result = 0;
        if(serviceNotificationList != null && serviceNotificationList.getServiceNotifications() != null) {
            // Current time in milliseconds since the epoch; expiry values from StringUtils.getTime
            // are compared against it directly.
            long now = (new Date()).getTime();

            for(ServiceNotification notification : serviceNotificationList.getServiceNotifications()) {
                // When the -1 fallback is returned, the expires >= 0 test below never treats that
                // notification as expired.
                long expires = StringUtils.getTime(notification.getExpiresAt(), -1L);
                // Skip expired notifications and those excluded from the unread count
                if((expires >= 0L && now >= expires) || notification.isIgnoreUnreadCountPerMenu()) {
                    continue;
                }
                // Counted only when the notification has no expiry or an expiry still ahead of
                // now, and is not excluded; an expiry equal to now already counts as expired.
                ++result;
            }
        }

        return result;
    }

    public List<ServiceNotification> clearUnreadNotifications(String serviceName) {
        ServiceNotificationList serviceNotificationList = this.getServiceNotificationList();
        List<ServiceNotification> newNotificationList = null;
        if(serviceNotificationList != null && serviceNotificationList.getServiceNotifications() != null) {
            // Removal happens on a copy, because removing from the list being iterated would throw
            // ConcurrentModificationException.
            newNotificationList = new ArrayList<>(serviceNotificationList.getServiceNotifications());

            for(ServiceNotification notification : serviceNotificationList.getServiceNotifications()) {
                if(serviceName.equals(notification.getServiceName())) {
                    newNotificationList.remove(notification);
                }
            }

            serviceNotificationList.setServiceNotifications(newNotificationList);
            Logr.d("clearUnreadNotifications", "new json string = " + ServiceNotificationList.toJson(serviceNotificationList));
            this.saveString(KEY_JSON_STRING, ServiceNotificationList.toJson(serviceNotificationList));
        }

        // Null when nothing was cached, and in that case nothing is written.
        return newNotificationList;
    }

    public List<ServiceNotification> saveServiceNotificationList(ServiceNotificationList serviceNotificationList) {
        List<ServiceNotification> newNotificationList;
        if(serviceNotificationList != null && serviceNotificationList.getServiceNotifications() != null) {
            // Merge example: with 15 new and 10 cached notifications, 3 of which also appear in
            // the new list, the other 7 are appended only while the size is below 20. That adds 5
            // of them, for a total of 20. contains relies on equals.
            ServiceNotificationList savedList = this.getServiceNotificationList();
            if(savedList != null && savedList.getServiceNotifications() != null) {
                List<ServiceNotification> savedNotificationList = new ArrayList<>(savedList.getServiceNotifications());
                newNotificationList = new ArrayList<>(serviceNotificationList.getServiceNotifications());

                // New notifications come first; cached ones are appended up to the size limit
                for(ServiceNotification notification : savedNotificationList) {
                    // The limit caps only the cached items being appended; a new list already
                    // longer than 20 is stored in full.
                    if(!newNotificationList.contains(notification) && newNotificationList.size() < MAX_SIZE) {
                        newNotificationList.add(notification);
                    }
                }

                ServiceNotificationList newList = new ServiceNotificationList();
                newList.setServiceNotifications(newNotificationList);
                this.saveString(KEY_JSON_STRING, ServiceNotificationList.toJson(newList));
                return newNotificationList;
            }

            // Nothing valid was cached, so the incoming list is stored as is, with no size limit
            // applied.
            this.saveString(KEY_JSON_STRING, ServiceNotificationList.toJson(serviceNotificationList));
            newNotificationList = serviceNotificationList.getServiceNotifications();
        } else {
            // A null list, or one whose notifications are null, leaves the cache untouched and
            // returns null.
            newNotificationList = null;
        }

        return newNotificationList;
    }

    public ServiceNotificationList getServiceNotificationList() {
        String jsonString = this.getString(KEY_JSON_STRING);
        ServiceNotificationList serviceNotificationList;
        if(StringUtils.isNullOrEmpty(jsonString)) {
            serviceNotificationList = null;
        } else {
            serviceNotificationList = ServiceNotificationList.fromJson(jsonString);
            // Unlike the service-list cache, an empty notification list is returned as is rather
            // than mapped to null.
            if(serviceNotificationList.getServiceNotifications() == null) {
                serviceNotificationList = null;
            }
        }

        return serviceNotificationList;
    }

    public void deleteAll() {
        super.deleteAll();
    }
}
