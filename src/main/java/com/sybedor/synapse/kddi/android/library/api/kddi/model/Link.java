/*
 * Carries a target URL, a fallback URL and an Android package name, converted to and from a flat
 * JSON object by the static toJson and fromJson.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Link {
    private static final String KEY_URL = "url";
    private static final String KEY_FALLBACK_URL = "fallback_url";
    private static final String KEY_ANDROID_PACKAGE_NAME = "android_package_name";

    private String mUrl;
    private String mFallbackUrl;
    private String mAndroidPackageName;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    public void setFallbackUrl(String mFallbackUrl) {
        this.mFallbackUrl = mFallbackUrl;
    }

    public String getAndroidPackageName() {
        return mAndroidPackageName;
    }

    public void setAndroidPackageName(String mAndroidPackageName) {
        this.mAndroidPackageName = mAndroidPackageName;
    }

    public static String toJson(Link link) {
        JSONObject jsonObject = new JSONObject();

        try {
            // putOpt drops null fields, so a Link with only url "a" serializes to {"url":"a"}.
            jsonObject.putOpt(KEY_URL, link.getUrl());
            jsonObject.putOpt(KEY_FALLBACK_URL, link.getFallbackUrl());
            jsonObject.putOpt(KEY_ANDROID_PACKAGE_NAME, link.getAndroidPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Missing keys come back as "" from optString rather than null, so {"url":"a"} yields a
     * fallback URL and package name of "". Input that is not a JSON object returns a Link with all
     * three fields null.
     */
    public static Link fromJson(String jsonString) {
        Link link = new Link();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            return link;
        }

        link.setUrl(jsonObject.optString(KEY_URL));
        link.setFallbackUrl(jsonObject.optString(KEY_FALLBACK_URL));
        link.setAndroidPackageName(jsonObject.optString(KEY_ANDROID_PACKAGE_NAME));

        return link;
    }
}
