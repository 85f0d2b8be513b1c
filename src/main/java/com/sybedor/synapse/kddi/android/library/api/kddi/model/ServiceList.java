/*
 * Represents an identified list of service items and converts it to and from JSON. Each entry is
 * delegated to ServiceListItem.toJson or fromJson, and the results are nested under
 * "service_list_items".
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceList {
    private static final String KEY_ID = "id";
    private static final String KEY_SERVICE_LIST_ITEMS = "service_list_items";

    private String mId;
    private List<ServiceListItem> mServiceListItems;

    public ServiceList() { }

    public String getId() { return mId; }

    public void setId(String mId) { this.mId = mId; }

    public List<ServiceListItem> getServiceListItems() { return mServiceListItems; }

    public void setServiceListItems(List<ServiceListItem> mServiceListItems) { this.mServiceListItems = mServiceListItems; }

    public static String toJson(ServiceList serviceList) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.putOpt(KEY_ID, serviceList.getId());

            JSONArray jsonArary = new JSONArray();
            // Requires a non-null item list. Each item string is reparsed so the array holds
            // objects, and a JSONException here stops the loop before the array is attached.
            for (ServiceListItem serviceListItem : serviceList.getServiceListItems()) {
                JSONObject logJsonObject = new JSONObject(ServiceListItem.toJson(serviceListItem));
                jsonArary.put(logJsonObject);
            }
            jsonObject.put(KEY_SERVICE_LIST_ITEMS, jsonArary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * On unparseable input only the stack trace is printed, and the result has a null id and a
     * null item list.
     */
    public static ServiceList fromJson(String jsonString) {
        ServiceList serviceList = new ServiceList();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return serviceList;
        }
        serviceList.setId(jsonObject.optString(KEY_ID));

        ArrayList<ServiceListItem> itemArrayList = new ArrayList<>();
        // A missing or non-array value gives an empty list, and elements that are not objects are
        // skipped, so [{"id":"a"},5] yields one item.
        JSONArray itemArray = jsonObject.optJSONArray(KEY_SERVICE_LIST_ITEMS);
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject object = itemArray.optJSONObject(i);
                if (object != null) {
                    itemArrayList.add(ServiceListItem.fromJson(object.toString()));
                }
            }
        }
        serviceList.setServiceListItems(itemArrayList);

        return serviceList;
    }
}
