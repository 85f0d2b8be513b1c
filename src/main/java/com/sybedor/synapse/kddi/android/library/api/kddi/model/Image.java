/*
 * Holds an image's source and pixel size and converts it to and from a flat JSON object with
 * "src", "width" and "height"; equality looks only at the source.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi.model;

import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {
    private static final String KEY_SRC = "src";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    private String mSrc;
    private int mWidth;
    private int mHeight;

    /**
     * Compares sources only after StringUtils.hasNullOrEmpty checks both; if it flags either
     * source the images are unequal, and width and height never take part.
     */
    @Override
    public boolean equals(Object image) {
        if (!(image instanceof Image)) {
            return false;
        } else {
            if (StringUtils.hasNullOrEmpty(this.getSrc(), ((Image) image).getSrc())) {
                return false;
            } else {
                return this.getSrc().equals(((Image) image).getSrc());
            }
        }
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String mSrc) {
        this.mSrc = mSrc;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public static String toJson(Image image) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(KEY_SRC, image.getSrc());
            // Width and height are ints, so they are always written; an unset size appears as 0.
            jsonObject.put(KEY_WIDTH, image.getWidth());
            jsonObject.put(KEY_HEIGHT, image.getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unparseable input returns an Image with null src and zero size. A parsed object with missing
     * keys yields "" for src and 0 for width or height, so {"src":"a.png"} gives width 0 and
     * height 0.
     */
    public static Image fromJson(String jsonString) {
        Image image = new Image();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            return image;
        }

        image.setSrc(jsonObject.optString(KEY_SRC));
        image.setWidth(jsonObject.optInt(KEY_WIDTH));
        image.setHeight(jsonObject.optInt(KEY_HEIGHT));

        return image;
    }
}
