/*
 * Buffers analytics events in one static list shared by all callers and sends them as a batch when
 * enough have accumulated or when the event demands it. A send happens only with connectivity, and
 * it takes a snapshot of the list and empties it under a lock.
 */
package com.sybedor.synapse.kddi.android.library;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.api.kddi.ApiCallback;
import com.sybedor.synapse.kddi.android.library.api.kddi.EventApi;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.Event;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.EventBatchSendRequest;
import com.sybedor.synapse.kddi.android.library.util.ConnectivityUtils;
import com.sybedor.synapse.kddi.android.library.util.Logr;

import java.util.ArrayList;
import java.util.List;

public final class SynapseAnalytics {

    private SynapseAnalytics() {
    }

    /**
     * A send is triggered once 20 events are buffered.
     */
    private static final int EVENT_SEND_THRESHOLD = 20;
    /**
     * Caps the buffer at 40 events; any event arriving while the buffer is full is dropped.
     */
    private static final int EVENT_MAX_SIZE = 40;

    private static final Object sEventListLock = new Object();
    private static List<Event> sEventList = new ArrayList<>();

    public static void trackSideMenuOpenedEvent(final Context context) {
        final Event event = Event.newShowMenuEvent();
        // Menu-open events may repeat, and they are sent only when the threshold is reached.
        storeEventAndSendIfNecessary(context, event, true, false);
    }

    public static void trackServiceListItemShownEvent(final Context context, final String serviceListItemId, String serviceNotificationId) {
        final Event event = Event.newShowServiceListItemEvent(serviceListItemId, serviceNotificationId);
        // Shown events are skipped when an equal Event is already buffered.
        storeEventAndSendIfNecessary(context, event, false, false);
    }

    static void trackServiceListItemClickedEvent(final Context context, final String serviceListItemId, final boolean deeplink,
                                                 final String serviceNotificationId) {
        final Event event = Event.newClickServiceListItemEvent(serviceListItemId, deeplink, serviceNotificationId);
        // Clicks may repeat and force an immediate send.
        storeEventAndSendIfNecessary(context, event, true, true);
    }

    private static void storeEventAndSendIfNecessary(final Context context,
                                                     final Event event,
                                                     final boolean allowDuplicate,
                                                     final boolean forceSend) {
        if (sEventList.size() < EVENT_MAX_SIZE) {
            if (allowDuplicate || !sEventList.contains(event)) {
                synchronized (sEventListLock) {
                    sEventList.add(event);
                }
            }
        }
        // Without connectivity, events stay buffered for a later call. Even a dropped event can
        // trigger a send.
        if ((sEventList.size() >= EVENT_SEND_THRESHOLD || forceSend) && ConnectivityUtils.isAvailable(context)) {
            final EventBatchSendRequest request = new EventBatchSendRequest();
            final List<Event> copiedList;
            synchronized (sEventListLock) {
                // Copies and clears the list in one locked step, so events added later wait for
                // the next batch. Events in a failed send are only logged and are not put back.
                copiedList = new ArrayList<>(sEventList);
                sEventList.clear();
            }
            request.addEvents(copiedList);
            EventApi.batchSend(context, request, new ApiCallback<Void>() {
                @Override
                public void onReceive(final Void v) {
                    Logr.d("Synapse", "events sent.");
                }

                @Override
                public void onError(int statusCode, String message) {
                    Logr.e("Synapse", "failed to send events.");
                }
            });
        }
    }
}
