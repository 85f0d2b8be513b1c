/*
 * Common contract for the ways a Campaign can be announced to the user.
 */
package com.lanretix.auoneshopping.notification;

import com.lanretix.auoneshopping.entity.Campaign;

public interface BaseNotification {
    public static final String LOG = "Notification";
    public static final String INTENT_KEY = "campaign";

    
    public void notify(Campaign entity);

}
