/*
 * Models one notification from a service: id, service name, text, creation and expiry times kept
 * as plain strings, an optional Link, and two flags about unread counts per menu and per service.
 * The static toJson and fromJson map it to a JSON object, nesting the Link through Link.toJson and
 * Link.fromJson. equals matches notifications by id alone.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNotification {
    private static final String KEY_ID = "id";
    private static final String KEY_SERVICE_NAME = "service_name";
    private static final String KEY_TEXT = "text";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_LINK = "link";
    private static final String KEY_IGNORE_UNREAD_COUNT_PER_MENU = "ignore_unread_count_per_menu";
    private static final String KEY_IGNORE_UNREAD_COUNT_PER_SERVICE = "ignore_unread_count_per_service";

    private String mId;
    private String mServiceName;
    private String mText;
    /**
     * Timestamps are stored and sent as given; no code here parses or checks their format.
     */
    private String mCreatedAt;
    private String mExpiresAt;
    private Link mLink;
    /**
     * Both flags start false, which is also what fromJson sets when the JSON lacks them.
     */
    private boolean mIgnoreUnreadCountPerMenu = false;
    private boolean mIgnoreUnreadCountPerService = false;

    public ServiceNotification() { }

    /**
     * Returns true only when both ids pass StringUtils.hasNullOrEmpty and are equal strings; text,
     * times, flags and link are not compared.
     */
    @Override
    public boolean equals(Object serviceNotification) {
        if (!(serviceNotification instanceof ServiceNotification)) {
            return false;
        } else {
            if (StringUtils.hasNullOrEmpty(this.getId(), ((ServiceNotification) serviceNotification).getId())) {
                return false;
            } else {
                return this.getId().equals(((ServiceNotification) serviceNotification).getId());
            }
        }
    }


    public String getId() { return mId; }

    public void setId(String mId) { this.mId = mId; }

    public String getServiceName() { return mServiceName; }

    public void setServiceName(String mServiceName) { this.mServiceName = mServiceName; }

    public String getText() { return mText; }

    public void setText(String mText) { this.mText = mText; }

    public Link getLink() { return mLink; }

    public void setLink(Link mLink) { this.mLink = mLink; }

    public String getCreatedAt() { return mCreatedAt; }

    public void setCreatedAt(String mCreatedAt) { this.mCreatedAt = mCreatedAt; }

    public String getExpiresAt() { return mExpiresAt; }

    public void setExpiresAt(String mExpiresAt) { this.mExpiresAt = mExpiresAt; }

    public boolean isIgnoreUnreadCountPerMenu() { return mIgnoreUnreadCountPerMenu; }

    public void setIgnoreUnreadCountPerMenu(boolean mIgnoreUnreadCountPerMenu) { this.mIgnoreUnreadCountPerMenu = mIgnoreUnreadCountPerMenu; }

    public boolean isIgnoreUnreadCountPerService() { return mIgnoreUnreadCountPerService; }

    public void setIgnoreUnreadCountPerService(boolean mIgnoreUnreadCountPerService) { this.mIgnoreUnreadCountPerService = mIgnoreUnreadCountPerService; }

    public static String toJson(ServiceNotification notification) {
        JSONObject jsonObject = new JSONObject();

        try {
            // String fields go through putOpt, so null ones are left out of the JSON.
            jsonObject.putOpt(KEY_ID, notification.getId());
            jsonObject.putOpt(KEY_SERVICE_NAME, notification.getServiceName());
            jsonObject.putOpt(KEY_TEXT, notification.getText());
            jsonObject.putOpt(KEY_CREATED_AT, notification.getCreatedAt());
            jsonObject.putOpt(KEY_EXPIRES_AT, notification.getExpiresAt());
            // The flags are primitives and always written, so a fresh notification serializes with
            // both set to false.
            jsonObject.put(KEY_IGNORE_UNREAD_COUNT_PER_MENU, notification.isIgnoreUnreadCountPerMenu());
            jsonObject.put(KEY_IGNORE_UNREAD_COUNT_PER_SERVICE, notification.isIgnoreUnreadCountPerService());

            Link link = notification.getLink();
            if (link != null) {
                // The link is rebuilt from its JSON string so it nests as an object; without a
                // link the key is absent.
                jsonObject.putOpt(KEY_LINK, new JSONObject(Link.toJson(link)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unparseable input prints the stack trace and returns a notification with null strings, a
     * null link and both flags false.
     */
    public static ServiceNotification fromJson(String jsonString) {
        ServiceNotification notification = new ServiceNotification();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return notification;
        }

        // Missing string keys become "" through optString, so {"id":"n1"} yields service name,
        // text and times of "" and both flags false.
        notification.setId(jsonObject.optString(KEY_ID));
        notification.setServiceName(jsonObject.optString(KEY_SERVICE_NAME));
        notification.setText(jsonObject.optString(KEY_TEXT));
        notification.setCreatedAt(jsonObject.optString(KEY_CREATED_AT));
        notification.setExpiresAt(jsonObject.optString(KEY_EXPIRES_AT));
        notification.setIgnoreUnreadCountPerMenu(jsonObject.optBoolean(KEY_IGNORE_UNREAD_COUNT_PER_MENU, false));
        notification.setIgnoreUnreadCountPerService(jsonObject.optBoolean(KEY_IGNORE_UNREAD_COUNT_PER_SERVICE, false));

        // A missing or non-object link leaves the link null.
        JSONObject linkObject = jsonObject.optJSONObject(KEY_LINK);
        if (linkObject != null) {
            notification.setLink(Link.fromJson(linkObject.toString()));
        }

        return notification;
    }
}
