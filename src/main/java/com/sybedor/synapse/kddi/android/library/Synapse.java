/*
 * Static entry points for a service list and its notifications. loadUnreadNotification() calls the
 * notification API and, whether it succeeds or fails, reports the unread count held by
 * ServiceNotificationCacheManager. loadList() reads the cached service list first, then requests a
 * fresh one and converts either the response or the cached items with fromServiceListItems(). That
 * method merges each service with its unexpired cached notifications, newest first. launchApp()
 * opens an item's target or fallback URL, tracks the click, and clears that service's unread
 * notifications in both the cache and the item.
 */
package com.sybedor.synapse.kddi.android.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;

import com.sybedor.synapse.kddi.android.library.api.kddi.ApiCallback;
import com.sybedor.synapse.kddi.android.library.api.kddi.ServiceListApi;
import com.sybedor.synapse.kddi.android.library.api.kddi.ServiceNotificationApi;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceList;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceListItem;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotification;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotificationList;
import com.sybedor.synapse.kddi.android.library.preference.ServiceListCacheManager;
import com.sybedor.synapse.kddi.android.library.preference.ServiceNotificationCacheManager;
import com.sybedor.synapse.kddi.android.library.util.IntentUtils;
import com.sybedor.synapse.kddi.android.library.util.Logr;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class Synapse {

    /**
     * Holds static methods only and cannot be instantiated.
     */
    private Synapse() {
    }

    public static void loadUnreadNotification(final Context context,
                                              final SynapseNotificationCallback callback) {
        // A null argument returns silently, and the callback is never invoked.
        if (context == null || callback == null) {
            return;
        }
        ServiceNotificationApi.index(context, new ApiCallback<ServiceNotificationList>() {

            @Override
            public void onReceive(final ServiceNotificationList serviceNotificationList) {
                final ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(context);
                // The response body is not used. Both outcomes read the count from the cache
                // manager, so the callback runs exactly once either way.
                callback.onLoadingNotificationFinished(manager.getAllUnreadCount());
            }

            @Override
            public void onError(int statusCode, String message) {
                final ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(context);
                callback.onLoadingNotificationFinished(manager.getAllUnreadCount());
            }
        });
    }

    public static void loadList(final Context context,
                                final SynapseListCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        // The cache is read before the request so that the fallback list is ready. A missing or
        // empty cached list becomes an empty list.
        final ServiceListCacheManager manager = new ServiceListCacheManager(context);
        final ServiceList serviceList = manager.getServiceList();
        final List<ServiceListItem> cachedItems =
                (serviceList == null || serviceList.getServiceListItems() == null || serviceList.getServiceListItems().size() < 1)
                        ? Collections.<ServiceListItem>emptyList()
                        : serviceList.getServiceListItems();
        ServiceListApi.show(context, new ApiCallback<ServiceList>() {
            @Override
            public void onReceive(ServiceList serviceList) {
                // A non-empty response is used. An empty response falls back to the cached items,
                // just like an error does.
                if (serviceList.getServiceListItems().size() > 0) {
                    final List<SynapseAppItem> synapseAppItems = fromServiceListItems(context, serviceList.getServiceListItems());
                    callback.onLoadingListFinished(synapseAppItems);
                } else {
                    final List<SynapseAppItem> synapseAppItems = fromServiceListItems(context, cachedItems);
                    callback.onLoadingListFinished(synapseAppItems);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                final List<SynapseAppItem> synapseAppItems = fromServiceListItems(context, cachedItems);
                callback.onLoadingListFinished(synapseAppItems);
            }
        });
    }

    /**
     * Returns the same item with its notification fields reset. Null arguments return it
     * unchanged, and no click is tracked.
     */
    public static SynapseAppItem launchApp(SynapseAppItem synapseAppItem, Activity activity) {
        if (activity == null || synapseAppItem == null) {
            return synapseAppItem;
        }
        boolean launched = false;
        boolean isDeeplink = false;
        final String targetUrl = synapseAppItem.getTargetUrl();
        final String targetUrlFallback = synapseAppItem.getTargetUrlFallback();

        if (!StringUtils.isNullOrEmpty(targetUrl)) {
            isDeeplink = !(targetUrl.startsWith("http://") || targetUrl.startsWith("https://"));
            try {
                activity.startActivity(IntentUtils.openUrl(targetUrl));
                launched = true;
            } catch (ActivityNotFoundException e) {
                // If no activity handles the target, the fallback is tried and the click is
                // recorded as a non-deeplink.
                isDeeplink = false;
            }
        }
        // The fallback is tried when the target is empty or failed. If the fallback also fails,
        // the failure is only logged and the method continues.
        if (!launched) {
            try {
                activity.startActivity(IntentUtils.openUrl(targetUrlFallback));
            } catch (ActivityNotFoundException e) {
                Logr.e("No valid urls to launch app.");
            }
        }
        // The click is tracked whether or not anything launched. This event is always sent at once
        // when connectivity allows.
        SynapseAnalytics.trackServiceListItemClickedEvent(activity,
                synapseAppItem.getId(), isDeeplink, synapseAppItem.getLastNotificationId());
        final ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(activity);
        // Clears this service's unread notifications from the cache, then resets the item so the
        // caller's copy matches it.
        manager.clearUnreadNotifications(synapseAppItem.getServiceName());
        synapseAppItem.setNotificationTextList(new ArrayList<String>());
        synapseAppItem.setLastNotificationId(null);
        synapseAppItem.setUnreadNotificationCount(0);
        return synapseAppItem;
    }

    private static List<SynapseAppItem> fromServiceListItems(Context context,
                                                             List<ServiceListItem> serviceListItems) {
        List<SynapseAppItem> synapseAppItems = new ArrayList<>();
        // A null input gives an empty list.
        if (serviceListItems != null) {
            List<ServiceNotification> serviceNotifications = new ArrayList<>();
            final ServiceNotificationCacheManager manager = new ServiceNotificationCacheManager(context);
            if (manager.getServiceNotificationList() != null
                    && manager.getServiceNotificationList().getServiceNotifications() != null) {
                serviceNotifications = manager.getServiceNotificationList().getServiceNotifications();
            }

            // After sorting, the newest notification comes first. This ordering is why index 0 is
            // taken as the latest notification for an item.
            Collections.sort(serviceNotifications, new ServiceNotificationDescendingComparator());
            SynapseAppItem synapseAppItem;
            for (ServiceListItem serviceListItem : serviceListItems) {
                // The current time is read again for each item and used for the expiry check.
                long now = new Date().getTime();
                String lightIconUrl;
                String darkIconUrl;
                List<ServiceNotification> serviceNotificationsForItem = new ArrayList<>();
                List<String> notifications = new ArrayList<>();
                int unreadNotificationCount = 0;
                for (ServiceNotification serviceNotification : serviceNotifications) {
                    if (serviceListItem.getServiceName().equals(serviceNotification.getServiceName())) {
                        // -1 is the default passed in, and any negative value counts as no expiry.
                        // Otherwise the notification is kept only while now is before expiresAt.
                        long expiresAt = StringUtils.getTime(serviceNotification.getExpiresAt(), -1);
                        if (expiresAt < 0 || now < expiresAt) {
                            serviceNotificationsForItem.add(serviceNotification);
                            notifications.add(serviceNotification.getText());
                            // Flagged notifications still appear in the text list but do not raise
                            // the unread count; for example, three matches with one flagged give a
                            // count of 2.
                            if (!serviceNotification.isIgnoreUnreadCountPerService()) {
                                ++unreadNotificationCount;
                            }
                        }
                    }
                }
                final ServiceNotification latestServiceNotification =
                        (serviceNotificationsForItem.size() > 0)
                                ? serviceNotificationsForItem.get(0)
                                : null;

                {
                    // Missing images or sources become empty strings, never null.
                    darkIconUrl = "";
                    if (serviceListItem.getDarkIconImage() != null) {
                        darkIconUrl = StringUtils.nullToEmpty(serviceListItem.getDarkIconImage().getSrc());
                    }
                    lightIconUrl = "";
                    if (serviceListItem.getLightIconImage() != null) {
                        lightIconUrl = StringUtils.nullToEmpty(serviceListItem.getLightIconImage().getSrc());
                    }
                }

                synapseAppItem = new SynapseAppItem();
                synapseAppItem.setId(serviceListItem.getId());
                synapseAppItem.setCategoryName(serviceListItem.getCategory());
                synapseAppItem.setAppName(serviceListItem.getDisplayName());
                synapseAppItem.setServiceName(serviceListItem.getServiceName());
                synapseAppItem.setUnreadNotificationCount(unreadNotificationCount);
                synapseAppItem.setNotificationTextList(notifications);
                synapseAppItem.setLightIconUrl(lightIconUrl);
                synapseAppItem.setDarkIconUrl(darkIconUrl);
                synapseAppItem.setLastNotificationId((latestServiceNotification == null)
                        ? null :
                        latestServiceNotification.getId());

                String targetUrl =
                        (serviceListItem.getLink() == null)
                                ? null
                                : serviceListItem.getLink().getUrl();
                String targetUrlFallback =
                        (serviceListItem.getLink() == null)
                                ? null
                                : serviceListItem.getLink().getFallbackUrl();
                // The latest notification's link overrides the item's link, with URL and fallback
                // handled separately. For example, an item with URL A and fallback B, plus a
                // notification with URL C and no fallback, gives target C and fallback B.
                if (latestServiceNotification != null) {
                    String notificationUrl =
                            (latestServiceNotification.getLink() == null)
                                    ? null
                                    : latestServiceNotification.getLink().getUrl();
                    if (!StringUtils.isNullOrEmpty(notificationUrl)) {
                        targetUrl = notificationUrl;
                    }
                    String notificationUrlFallback =
                            (latestServiceNotification.getLink() == null)
                                    ? null
                                    : latestServiceNotification.getLink().getFallbackUrl();
                    if (!StringUtils.isNullOrEmpty(notificationUrlFallback)) {
                        targetUrlFallback = notificationUrlFallback;
                    }
                }

                // Nulls become empty strings, which launchApp() checks with isNullOrEmpty.
                synapseAppItem.setTargetUrl(StringUtils.nullToEmpty(targetUrl));
                synapseAppItem.setTargetUrlFallback(StringUtils.nullToEmpty(targetUrlFallback));
                synapseAppItems.add(synapseAppItem);
            }
        }
        return synapseAppItems;
    }

    /**
     * Orders notifications newest first by createdAt.
     */
    private static class ServiceNotificationDescendingComparator implements Comparator<ServiceNotification> {
        @Override
        public int compare(ServiceNotification lhs, ServiceNotification rhs) {
            // A null side compares as equal, so those entries keep their relative order under the
            // stable sort.
            if (lhs == null || lhs.getCreatedAt() == null || rhs == null || rhs.getCreatedAt() == null)
                return 0;
            // Gives the sign of rhs minus lhs. For example, lhs at 2000 ms and rhs at 1000 ms
            // gives -1000, so the result is -1 and lhs sorts first. Unparseable times default to 0
            // and therefore sort last.
            long dist = StringUtils.getTime(rhs.getCreatedAt(), 0) - StringUtils.getTime(lhs.getCreatedAt(), 0);
            return Long.signum(dist);
        }
    }
}
