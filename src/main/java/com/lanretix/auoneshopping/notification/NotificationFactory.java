/*
 * Chooses how a campaign is announced, based on the stored notification-method setting, and
 * returns either a voice notifier or a status-bar notifier.
 */
package com.lanretix.auoneshopping.notification;

import android.content.Context;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.manager.PreferenceManager;

public class NotificationFactory {
    // 通知Factory
    public static BaseNotification createNotification(Context context) {
        // 設定取得
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        String value = preferenceManager.getNotificationMethod();

        // The stored value is compared with the localized item labels themselves, so the
        // preference must hold exactly one of those strings. Any other value makes this method
        // return null, which callers must check for before calling notify.
        if (value
                .equals(context
                        .getResources()
                        .getString(
                                R.string.label_preference_notification_method_item_voice))) {
            // 音声通知

            return new VoiceNotification(context);
        } else if (value.equals(context.getResources().getString(
                R.string.label_preference_notification_method_item_notification_bar))) {
            // バー通知
            return new BarNotification(context);
        } else {

            return null;
        }

    }
}
