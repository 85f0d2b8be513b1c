package com.sybedor.synapse.kddi.android.library;

/**
 * Receives the result of Synapse.loadUnreadNotification: the unread count over all cached
 * notifications, given both after a successful load and after an error.
 */
public interface SynapseNotificationCallback {

    void onLoadingNotificationFinished(int unreadCount);
}
