/*
 * Describes one service entry: id, service name, category, display name, an optional Link, and
 * optional light- and dark-theme icon Images. toJson and fromJson map it to a JSON object, nesting
 * the Link and Images through their own toJson and fromJson. Equality and hashing depend only on
 * the id, so items are matched by id in lists and hash-based collections.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListItem {
    private static final String KEY_ID = "id";
    private static final String KEY_SERVICE_NAME = "service_name";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_LINK = "link";
    /**
     * The JSON keys are light_theme_icon and dark_theme_icon, while the fields and accessors use
     * the light and dark icon image names.
     */
    private static final String KEY_LIGHT_IMAGE_ICON = "light_theme_icon";
    private static final String KEY_DARK_IMAGE_ICON = "dark_theme_icon";



    private String mId;
    private String mServiceName;
    private String mCategory;
    private String mDisplayName;
    private Link mLink;
    private Image mLightIconImage;
    private Image mDarkIconImage;

    public ServiceListItem() { }

    /**
     * An item equals another only when both ids pass StringUtils.hasNullOrEmpty and match as
     * strings; all other fields, including the link and icons, are ignored.
     */
    @Override
    public boolean equals(Object serviceListItem) {
        if (!(serviceListItem instanceof ServiceListItem)) {
            return false;
        } else {
            if (StringUtils.hasNullOrEmpty(this.getId(), ((ServiceListItem) serviceListItem).getId())) {
                return false;
            } else {
                return this.getId().equals(((ServiceListItem) serviceListItem).getId());
            }
        }
    }

    /**
     * Hashes the id alone, giving 0 for a null id, so two items that equal each other share a hash
     * code.
     */
    @Override
    public int hashCode() { return (mId == null) ? 0 : mId.hashCode(); }

    public String getId() { return mId; }

    public void setId(String mId) { this.mId = mId; }

    public String getServiceName() { return mServiceName; }

    public void setServiceName(String mServiceName) { this.mServiceName = mServiceName; }

    public String getCategory() { return mCategory; }

    public void setCategory(String mCategory) { this.mCategory = mCategory; }

    public String getDisplayName() { return mDisplayName; }

    public void setDisplayName(String mDisplayName) { this.mDisplayName = mDisplayName; }

    public Link getLink() { return mLink; }

    public void setLink(Link mLink) { this.mLink = mLink; }

    public Image getDarkIconImage() { return mDarkIconImage; }

    public void setDarkIconImage(Image mDarkIconImage) { this.mDarkIconImage = mDarkIconImage; }

    public Image getLightIconImage() { return mLightIconImage; }

    public void setLightIconImage(Image mLightIconImage) { this.mLightIconImage = mLightIconImage; }

    public static String toJson(ServiceListItem serviceListItem) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(KEY_ID, serviceListItem.getId());
            jsonObject.putOpt(KEY_SERVICE_NAME, serviceListItem.getServiceName());
            jsonObject.putOpt(KEY_CATEGORY, serviceListItem.getCategory());
            jsonObject.putOpt(KEY_DISPLAY_NAME, serviceListItem.getDisplayName());

            // Nested parts are added only when set, and each is rebuilt as a JSONObject from its
            // string form so it nests as an object. A null link or icon leaves its key absent.
            Link link = serviceListItem.getLink();
            if (link != null) {
                jsonObject.putOpt(KEY_LINK, new JSONObject(Link.toJson(link)));
            }
            Image darkImage = serviceListItem.getDarkIconImage();
            if (darkImage != null) {
                jsonObject.putOpt(KEY_DARK_IMAGE_ICON, new JSONObject(Image.toJson(darkImage)));

            }
            Image lightImage = serviceListItem.getLightIconImage();
            if (lightImage != null) {
                jsonObject.putOpt(KEY_LIGHT_IMAGE_ICON, new JSONObject(Image.toJson(lightImage)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unparseable input prints the stack trace and returns an item with every field null.
     */
    public static ServiceListItem fromJson(String jsonString) {
        ServiceListItem serviceListItem = new ServiceListItem();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return serviceListItem;
        }

        // optString turns a missing key into "". After a round trip, string fields that were unset
        // come back empty, not null.
        serviceListItem.setId(jsonObject.optString(KEY_ID));
        serviceListItem.setServiceName(jsonObject.optString(KEY_SERVICE_NAME));
        serviceListItem.setCategory(jsonObject.optString(KEY_CATEGORY));
        serviceListItem.setDisplayName(jsonObject.optString(KEY_DISPLAY_NAME));

        // Unlike the strings, a missing or non-object link or icon leaves that field null instead
        // of an empty Link or Image.
        JSONObject linkObject = jsonObject.optJSONObject(KEY_LINK);
        if (linkObject != null) {
            serviceListItem.setLink(Link.fromJson(linkObject.toString()));
        }
        JSONObject darkImageObject = jsonObject.optJSONObject(KEY_DARK_IMAGE_ICON);
        if (darkImageObject != null) {
            serviceListItem.setDarkIconImage(Image.fromJson(darkImageObject.toString()));
        }
        JSONObject lightImageObject = jsonObject.optJSONObject(KEY_LIGHT_IMAGE_ICON);
        if (lightImageObject != null) {
            serviceListItem.setLightIconImage(Image.fromJson(lightImageObject.toString()));
        }

        return serviceListItem;
    }
}
