/*
 * Holds one service-list entry as a mutable bean: its id, category, app and service names, unread
 * count, notification texts, icon URLs, launch targets and the id of the last notification. Most
 * getters turn an unset field into an empty string or a fresh empty list, so callers can use the
 * result without a null check. getServiceName, getTargetUrl and getTargetUrlFallback instead
 * return the raw field and can yield null. SynapseListAdapter reads getId and
 * getLastNotificationId for its shown-event tracking, and getServiceName when it reports a launch.
 */
package com.sybedor.synapse.kddi.android.library;

import java.util.ArrayList;
import java.util.List;

public class SynapseAppItem {

    private String mId;
    private String mCategoryName;
    private String mAppName;
    private String mServiceName;
    /**
     * Stays 0 until set; the setter accepts any int, including negative values.
     */
    private int mUnreadNotificationCount;
    private List<String> mNotificationTextList;
    private String mDarkIconUrl;
    private String mLightIconUrl;
    private String mTargetUrl;
    private String mTargetUrlFallback;
    private String mLastNotificationId;

    public String getId() {
        return (mId == null) ? "" : mId;
    }

    public String getCategoryName() {
        return (mCategoryName == null) ? "" : mCategoryName;
    }

    public String getAppName() {
        return (mAppName == null) ? "" : mAppName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public int getUnreadNotificationCount() {
        return mUnreadNotificationCount;
    }

    public List<String> getNotificationTextList() {
        // When no list has been set, each call returns a new empty list, so additions to it are
        // lost. Once a list is set, that same list object is returned, so changes to it change the
        // item.
        return (mNotificationTextList == null) ? new ArrayList<String>() : mNotificationTextList;
    }

    public String getDarkIconUrl() {
        return (mDarkIconUrl == null) ? "" : mDarkIconUrl;
    }

    public String getLightIconUrl() {
        return (mLightIconUrl == null) ? "" : mLightIconUrl;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public String getTargetUrlFallback() {
        return mTargetUrlFallback;
    }

    public String getLastNotificationId() {
        // Empty when no notification has been recorded. The adapter passes this value to the
        // shown-item analytics event.
        return (mLastNotificationId == null) ? "" : mLastNotificationId;
    }

    public void setLastNotificationId(String lastNotificationId) {
        this.mLastNotificationId = lastNotificationId;
    }

    public void setTargetUrl(String targetUrl) {
        this.mTargetUrl = targetUrl;
    }

    public void setTargetUrlFallback(String targetUrlFallback) {
        this.mTargetUrlFallback = targetUrlFallback;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public void setUnreadNotificationCount(int unreadNotificationCount) {
        this.mUnreadNotificationCount = unreadNotificationCount;
    }

    public void setNotificationTextList(List<String> notificationTextList) {
        this.mNotificationTextList = notificationTextList;
    }

    public void setDarkIconUrl(String darkIconUrl) {
        this.mDarkIconUrl = darkIconUrl;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setLightIconUrl(String lightIconUrl) {
        this.mLightIconUrl = lightIconUrl;
    }
}
