/*
 * Posts a status-bar notification for a Campaign; tapping it opens MainActivity on the campaign
 * page at the campaign's URL. NotificationFactory creates it when the bar option is chosen, and
 * each posted campaign also records a notification-bar entry in the operation log.
 */
package com.lanretix.auoneshopping.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.BaseActivity;
import com.lanretix.auoneshopping.activity.MainActivity;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.service.OperationLogService;

import java.util.Date;

public class BarNotification extends Notification implements
        BaseNotification {
    private Context mContext;

    public BarNotification(Context context) {
        // Uses no ticker text and the current time as the displayed timestamp.
        this(context, null, System.currentTimeMillis());
    }

    public BarNotification(Context context, CharSequence tickerText,
            long when) {
        super(R.drawable.ic_stat_notify, tickerText, when);
        mContext = context;
    }

    @Override
    public void notify(Campaign entity) {
        // A null campaign is ignored, so nothing is logged or posted.
        if (entity != null) {
            Log.i(LOG, "Bar Notification wakeup! ["
                    + new Date().toString() + "]");
            Log.i(LOG, entity.toString());
            //通知ログ計上
            OperationLogService operationLogService = new OperationLogService(mContext);
            operationLogService.stamp(OperationLogService.OPERATION_LOG_NOTIFICATION_BAR);
            NotificationManager manager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_CAMPAIGN);
            intent.putExtra(BaseActivity.CAMPAIGN_URL, entity.url);

            // The campaign id is the request code, so different campaigns get separate
            // PendingIntents, and FLAG_CANCEL_CURRENT replaces an existing one with the same id so
            // that the new URL extra is delivered.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, entity.id, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            setLatestEventInfo(mContext, entity.title, entity.body, contentIntent);
            flags |= Notification.FLAG_AUTO_CANCEL;

            // Because the campaign id is also the notification id, a notice for that campaign that
            // is still shown gets replaced rather than duplicated.
            manager.notify(entity.id, this);
        }

    }
}
