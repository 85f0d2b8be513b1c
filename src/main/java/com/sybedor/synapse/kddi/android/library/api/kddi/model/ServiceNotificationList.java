/*
 * Wraps a list of ServiceNotification objects and converts it to and from JSON shaped as an object
 * with one "service_notifications" array. Each element is delegated to ServiceNotification.toJson
 * or fromJson.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNotificationList {
    private static final String KEY_SERVICE_NOTIFICATIONS = "service_notifications";

    private List<ServiceNotification> mServiceNotifications;

    public List<ServiceNotification> getServiceNotifications() {
        return mServiceNotifications;
    }

    public void setServiceNotifications(List<ServiceNotification> mServiceNotifications) {
        this.mServiceNotifications = mServiceNotifications;
    }

    public static String toJson(ServiceNotificationList notificationList) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArary = new JSONArray();
            // Each notification's JSON string is parsed back into a JSONObject so the array holds
            // objects. A JSONException stops the loop before the array is added, leaving {} as the
            // result.
            for (ServiceNotification item : notificationList.getServiceNotifications()) {
                JSONObject logJsonObject = new JSONObject(ServiceNotification.toJson(item));
                jsonArary.put(logJsonObject);
            }
            jsonObject.put(KEY_SERVICE_NOTIFICATIONS, jsonArary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Input that is not a JSON object returns a list object whose notifications are null rather
     * than empty.
     */
    public static ServiceNotificationList fromJson(String jsonString) {
        ServiceNotificationList notificationList = new ServiceNotificationList();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return notificationList;
        }

        ArrayList<ServiceNotification> list = new ArrayList<>();
        // A missing or non-array key gives an empty list, and elements that are not objects are
        // dropped, so [{"id":"a"},"x"] yields one notification.
        JSONArray itemArray = jsonObject.optJSONArray(KEY_SERVICE_NOTIFICATIONS);
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject object = itemArray.optJSONObject(i);
                if (object != null) {
                    list.add(ServiceNotification.fromJson(object.toString()));
                }
            }
        }
        notificationList.setServiceNotifications(list);

        return notificationList;
    }
}
