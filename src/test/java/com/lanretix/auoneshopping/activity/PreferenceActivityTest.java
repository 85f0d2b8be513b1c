/*
 * Drives the preference screen through Robolectric as a user would, tapping rows of its list and
 * acting on the dialogs they open. The private tap helper is the shared path: it clicks a row by
 * position, lets pending work run through AppTest.settle, and returns the latest alert dialog. Row
 * positions 0, 1 and 2 must therefore keep matching the notification method, notification time and
 * clear-history items. Each step then checks its effect on the summary, the stored setting, the
 * operation log, the alarm manager or the browse history.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.content.CampaignNotificationReceiver;
import com.lanretix.auoneshopping.dao.OperationLogDao;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.GoodsBrowseLogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(AppRunner.class)
public class PreferenceActivityTest {

    /**
     * Application context used to resolve resource strings and system services, so expectations
     * compare against resources rather than literal text.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** Taps the row of the preference list, as the user does, and returns the dialog it opens. */
    private static AlertDialog tap(PreferenceActivity preferences, int position) {
        ListView list = preferences.getListView();
        // Passing the row's child view, its position and its adapter id mirrors a real tap, so the
        // list's own click handling opens that item's dialog.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Settling before reading the latest dialog lets work posted by the click finish, so the
        // returned dialog is the one this tap produced.
        AppTest.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void notificationMethodTimeAndClearHistory() {
        PreferenceActivity preferences = (PreferenceActivity) AppTest.launch(new Intent(app, PreferenceActivity.class));
        Preference method = preferences.findPreference(app.getString(R.string.key_preference_notification_method));
        // Before any change the summary must show the default-value label.
        assertEquals(app.getString(R.string.label_preference_notification_method_defaultValue), method.getSummary());

        // The voice call item: the summary shows it, the app reads it and the change is logged.
        String voice = app.getString(R.string.label_preference_notification_method_item_voice);
        // Item 2 of the method list is the voice choice; clickOnItem fires the same listener a
        // touch on that item would.
        shadowOf(tap(preferences, 0)).clickOnItem(2);
        AppTest.settle();
        assertEquals(voice, method.getSummary());
        assertEquals(voice, PreferenceManager.getInstance(app).getNotificationMethod());
        // find with Date(Long.MAX_VALUE) takes entries up to the farthest possible date, and entry
        // 0 must carry operation id 30103 for this change.
        assertEquals(30103, new OperationLogDao(app).find(new Date(Long.MAX_VALUE)).get(0).opeartionId);

        // The morning time: the campaign notice is booked at once at the next 8:00.
        shadowOf(tap(preferences, 1)).clickOnItem(0);
        AppTest.settle();
        // The earliest pending alarm's PendingIntent must target the campaign notification
        // receiver.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(CampaignNotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AppTest.next(8), alarm.getTriggerAtMs());

        // Clear history: cancel keeps the browse history, the positive button empties it.
        GoodsBrowseLogService history = new GoodsBrowseLogService(app);
        // One browse entry is recorded so that the clear action has something to remove.
        history.shown(1000001, "http://localhost/img/item/1000001_1.png", "http://localhost/item/1000001");
        // The negative button is tried first: the history must still hold its one entry
        // afterwards.
        tap(preferences, 2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.settle();
        assertEquals(1, history.getLog(GoodsBrowseLogService.PAGE_DETAIL, 40).length);
        AlertDialog dialog = tap(preferences, 2);
        // A second tap reopens the dialog, and its message must match the history message resource
        // before the positive button is pressed.
        assertEquals(app.getString(R.string.label_preference_history_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        assertEquals(0, history.getLog(GoodsBrowseLogService.PAGE_DETAIL, 40).length);
    }
}
