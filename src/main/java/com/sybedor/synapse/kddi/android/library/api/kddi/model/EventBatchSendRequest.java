/*
 * Collects events for one upload together with the menu name and, when present, the Google Play
 * advertising details read from SynapseConfig at construction. Callers fill the event list through
 * addEvent, addEvents or setEvents, then pass the request to the static toJson. toJson writes the
 * scalar fields and nests each event as a JSON object under "events".
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatchSendRequest {
    private static final String KEY_MENU_NAME = "menu_name";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_GOOGLE_PLAY_ADVERTISING_ID = "google_play_advertising_id";
    private static final String KEY_GOOGLE_PLAY_TRACKING_OPT_OUT = "google_play_tracking_opt_out";

    private String mMenuName;
    private List<Event> mEvents;
    private String mGooglePlayAdvertisingId;
    private Boolean mGooglePlayTrackingOptOut;
    private String mServiceUuid;



    public EventBatchSendRequest() {
        mMenuName = SynapseConfig.getMenuName();
        mEvents = new ArrayList<>();
        // Both advertising fields are filled only when SynapseConfig has a non-empty advertising
        // id; otherwise they stay null and toJson leaves both keys out, so the opt-out flag is
        // never sent without an id.
        if (!StringUtils.isNullOrEmpty(SynapseConfig.getPlayAdvertisingId())) {
            mGooglePlayAdvertisingId = SynapseConfig.getPlayAdvertisingId();
            mGooglePlayTrackingOptOut = SynapseConfig.isPlayLimitAdTrackingEnabled();
        }
    }

    public String getMenuName() {
        return mMenuName;
    }

    public void setMenuName(String menuName) {
        this.mMenuName = menuName;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    /**
     * Appends to whichever list is current, so after setEvents it writes into the caller's list.
     */
    public void addEvent(Event event) {
        mEvents.add(event);
    }

    public void addEvents(List<Event> events) {
        mEvents.addAll(events);
    }

    public String getGooglePlayAdvertisingId() {
        return mGooglePlayAdvertisingId;
    }

    public void setGooglePlayAdvertisingId(String googlePlayAdvertisingId) {
        this.mGooglePlayAdvertisingId = googlePlayAdvertisingId;
    }

    public Boolean getGooglePlayTrackingOptOut() {
        return mGooglePlayTrackingOptOut;
    }

    public void setGooglePlayTrackingOptOut(Boolean googlePlayTrackingOptOut) {
        this.mGooglePlayTrackingOptOut = googlePlayTrackingOptOut;
    }

    /**
     * Stores the given list itself, replacing the one built in the constructor.
     */
    public void setEvents(List<Event> events) {
        this.mEvents = events;
    }

    public String getServiceUuid() { return mServiceUuid; }

    public void setServiceUuid(String mServiceUuid) { this.mServiceUuid = mServiceUuid; }


    public static String toJson(EventBatchSendRequest eventBatchSendRequest) {
        JSONObject jsonObject = new JSONObject();
        try {

            // putOpt skips null values, so an unset menu name, advertising id or opt-out flag
            // produces no key at all rather than a JSON null.
            jsonObject.putOpt(KEY_MENU_NAME, eventBatchSendRequest.getMenuName());
            jsonObject.putOpt(KEY_GOOGLE_PLAY_ADVERTISING_ID, eventBatchSendRequest.getGooglePlayAdvertisingId());
            jsonObject.putOpt(KEY_GOOGLE_PLAY_TRACKING_OPT_OUT, eventBatchSendRequest.getGooglePlayTrackingOptOut());

            JSONArray jsonArary = new JSONArray();
            for (Event log : eventBatchSendRequest.getEvents()) {
                // Event.toJson returns a string, so it is parsed back into a JSONObject to nest
                // the event as an object instead of an escaped string. If that parse throws, the
                // catch below is reached before "events" is written, and the output holds only the
                // top-level fields.
                JSONObject logJsonObject = new JSONObject(Event.toJson(log));
                jsonArary.put(logJsonObject);
            }
            jsonObject.put(KEY_EVENTS, jsonArary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
