/*
 * Exercises the splash screen's start-up checks against the stub server. With a share app and a
 * mail app present and the version check answered, the splash starts MainActivity, or the intent
 * passed in its start_intent extra. Otherwise it shows an error dialog, or moves to the update or
 * maintenance page. Each test sets static StubServer fields and AppTest.phoneApps before
 * launching, then reads the next started activity, the latest dialog and the scheduled alarms. The
 * splash helper builds the launch intent, dialog asserts the dialog on screen by its title, and
 * offlineSplash keeps an ActivityController so lifecycle steps can be replayed.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.content.CampaignDownloadReceiver;
import com.lanretix.auoneshopping.content.CampaignNotificationReceiver;
import com.lanretix.auoneshopping.content.OperationLogUploadReceiver;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.util.AuthUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** The intent InitializedActivity sends once the consents are given. */
    private static Activity splash(Intent startIntent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A null start intent leaves the extra out, which is the home-page case.
        if (startIntent != null) {
            intent.putExtra("start_intent", startIntent);
        }
        return AppTest.launch(intent);
    }

    private static AlertDialog dialog(int title) {
        // The cast means a latest dialog that is not an AlertDialog fails here; isShowing rules
        // out a dialog already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Comparing titles tells the network, version and schema error dialogs apart.
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static ComponentName component(Class<?> type) {
        return new ComponentName(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void splashPreparesTheAppAndOpensTheHomePage() {
        AppTest.phoneApps(true, true);
        Activity activity = splash(null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(component(MainActivity.class), next.getComponent());
        // Reading with a default of 0 makes a missing PAGE_MOVE_KEY extra fail against the
        // expected 1.
        assertEquals(1, next.getIntExtra("PAGE_MOVE_KEY", 0));
        assertTrue(activity.isFinishing());
        // StubServer.queries is keyed by request path, so the version API call is shown by the
        // presence of its key.
        assertTrue(StubServer.queries.containsKey("/api/version"));
        // The user agent must end with a space, the app's user-agent resource string and "/1.0".
        assertTrue(AuthUtils.userAgent.endsWith(" " + activity.getString(R.string.user_agent_string) + "/1.0"));
        // The database was made from assets/sql: the aff_id row exists.
        Cursor c = DBConnection.getInstance(activity).getReadableDatabase().rawQuery("select aff_id from aff_id", null);
        // The aff_id table must hold exactly one row.
        assertEquals(1, c.getCount());
        c.close();
        // The campaign download, the campaign notice and the next log upload each have an alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Targets are collected into a set, so neither the order nor the number of alarms matters,
        // only that each of the three receivers has at least one.
        Set<ComponentName> targets = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent());
        }
        assertTrue(targets.contains(component(CampaignDownloadReceiver.class)));
        assertTrue(targets.contains(component(CampaignNotificationReceiver.class)));
        assertTrue(targets.contains(component(OperationLogUploadReceiver.class)));
        // operationLogs is matched as text for the JSON pair with operationID 10101.
        assertTrue(StubServer.operationLogs.toString().contains("\"operationID\":10101"));
    }

    @Test
    public void aForwardedStartIntentIsStartedInsteadOfTheHomePage() {
        AppTest.phoneApps(true, true);
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("query", "靴");
        Activity activity = splash(search);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The splash starts the forwarded intent itself, and the intent keeps its query extra.
        assertEquals(component(SearchResultActivity.class), next.getComponent());
        assertEquals("靴", next.getStringExtra("query"));
    }

    @Test
    public void aStartIntentForAnotherAppGivesTheHomePage() {
        AppTest.phoneApps(true, true);
        // A component in a package outside this app is not followed; the splash falls back to the
        // home page with the same PAGE_MOVE_KEY.
        Activity activity = splash(new Intent().setClassName("com.example.other", "com.example.other.Inside"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(component(MainActivity.class), next.getComponent());
        assertEquals(1, next.getIntExtra("PAGE_MOVE_KEY", 0));
    }

    @Test
    public void aNewerVersionOnTheServerAsksForTheUpdate() {
        AppTest.phoneApps(true, true);
        // appVersion 2 makes the server report a version newer than the installed app's.
        StubServer.appVersion = 2;
        Activity activity = splash(null);

        AlertDialog dialog = dialog(R.string.text_alert_version_error_title);
        assertEquals("新しいバージョンがあります。アップデートしてください。", shadowOf(dialog).getMessage().toString());
        // The positive button must send a VIEW intent for the app's market URI and finish the
        // splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("market://details?id=com.lanretix.auoneshopping"), next.getData());
        assertTrue(activity.isFinishing());
    }

    /** A splash with no server, showing its network error. */
    private static ActivityController<SplashActivity> offlineSplash() {
        // Both apps are present, so the network is the only thing that fails.
        AppTest.phoneApps(true, true);
        StubServer.offline = true;
        // setup() runs create, start and resume and returns the controller; the tests need it to
        // replay lifecycle steps, while AppTest.launch returns only an Activity.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup();
        AppTest.settle();
        // Fails here unless the network error dialog is showing.
        dialog(R.string.text_alert_network_error_title);
        return controller;
    }

    @Test
    public void aNetworkErrorShowsItsDialogAndTheCheckRunsAgainOnRestart() {
        ActivityController<SplashActivity> controller = offlineSplash();
        // While offline, nothing is started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        StubServer.offline = false;
        // Once the server answers again, a pause, stop, restart, start and resume sequence must
        // make the splash repeat its check and go on to MainActivity.
        controller.pause().stop().restart().start().resume();
        AppTest.settle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(component(MainActivity.class), next.getComponent());
    }

    @Test
    public void aDialogShownWhenTheScreenTurnsIsShownAgain() {
        ActivityController<SplashActivity> controller = offlineSplash();

        // recreate destroys and rebuilds the activity as a screen rotation does; the new instance
        // must show the network dialog again while still offline.
        controller.recreate();
        AppTest.settle();
        dialog(R.string.text_alert_network_error_title);
    }

    @Test
    public void maintenanceOpensTheMaintenancePage() {
        AppTest.phoneApps(true, true);
        StubServer.maintenance = true;
        Activity activity = splash(null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(component(MainActivity.class), next.getComponent());
        assertEquals(12, next.getIntExtra("PAGE_MOVE_KEY", 0));
        // The page URL must begin with the version API path followed by a query string.
        assertTrue(next.getStringExtra("general_url").startsWith("http://localhost/api/version?"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAShareOrMailAppTheSplashEnds() {
        // phoneApps is not called, so the device has neither app, and the share message comes
        // first.
        Activity activity = splash(null);
        AlertDialog dialog = dialog(R.string.text_alert_schema_error_title);
        assertEquals(activity.getString(R.string.text_alert_schema_error_share), shadowOf(dialog).getMessage().toString());
        // Confirming only ends the splash; no activity is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a share app but no mail app, the same dialog shows the mail message instead.
        AppTest.phoneApps(true, false);
        activity = splash(null);
        assertEquals(activity.getString(R.string.text_alert_schema_error_mail),
                shadowOf(dialog(R.string.text_alert_schema_error_title)).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
