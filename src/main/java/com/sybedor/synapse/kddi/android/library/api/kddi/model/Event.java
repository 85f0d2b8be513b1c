package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One analytics event: the side menu shown, a service list item shown, or a service list item
 * clicked. The time it happened is taken at creation, as an RFC 3339 string.
 */
public class Event {
    private static final String KEY_TYPE = "type";
    private static final String KEY_SERVICE_LIST_ITEM_ID = "service_list_item_id";
    private static final String KEY_SERVICE_NOTIFICATION_ID = "service_notification_id";
    private static final String KEY_DEEPLINK = "deeplink";
    private static final String KEY_CREATED_AT = "created_at";

    private static final String TYPE_SHOW_MENU = "show_menu";
    private static final String TYPE_SHOW_SERVICE_LIST_ITEM = "show_service_list_item";
    private static final String TYPE_CLICK_SERVICE_LIST_ITEM = "click_service_list_item";

    private final String mType;
    private final String mServiceListItemId;
    private final String mServiceNotificationId;
    /**
     * Set only for click events; null elsewhere, so toJson leaves the key out.
     */
    private final Boolean mDeeplink;
    private final String mCreatedAt;

    private Event(String type, String serviceListItemId, String serviceNotificationId, Boolean deeplink) {
        mType = type;
        mServiceListItemId = serviceListItemId;
        mServiceNotificationId = serviceNotificationId;
        mDeeplink = deeplink;
        mCreatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH).format(new Date());
    }

    public static Event newShowMenuEvent() {
        return new Event(TYPE_SHOW_MENU, null, null, null);
    }

    public static Event newShowServiceListItemEvent(String serviceListItemId, String serviceNotificationId) {
        return new Event(TYPE_SHOW_SERVICE_LIST_ITEM, serviceListItemId, serviceNotificationId, null);
    }

    public static Event newClickServiceListItemEvent(String serviceListItemId, boolean deeplink,
                                                     String serviceNotificationId) {
        return new Event(TYPE_CLICK_SERVICE_LIST_ITEM, serviceListItemId, serviceNotificationId, deeplink);
    }

    /**
     * Events are equal when type, ids and deeplink flag match; the time is not compared, so a
     * "shown" event for the same item and notification counts as a duplicate.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Event that = (Event) o;
        return equal(mType, that.mType)
                && equal(mServiceListItemId, that.mServiceListItemId)
                && equal(mServiceNotificationId, that.mServiceNotificationId)
                && equal(mDeeplink, that.mDeeplink);
    }

    @Override
    public int hashCode() {
        int result = hash(mType);
        result = 31 * result + hash(mServiceListItemId);
        result = 31 * result + hash(mServiceNotificationId);
        result = 31 * result + hash(mDeeplink);
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * A JSON object; null fields are left out.
     */
    public static String toJson(Event event) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(KEY_TYPE, event.mType);
            jsonObject.putOpt(KEY_SERVICE_LIST_ITEM_ID, event.mServiceListItemId);
            jsonObject.putOpt(KEY_SERVICE_NOTIFICATION_ID, event.mServiceNotificationId);
            jsonObject.putOpt(KEY_DEEPLINK, event.mDeeplink);
            jsonObject.putOpt(KEY_CREATED_AT, event.mCreatedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
