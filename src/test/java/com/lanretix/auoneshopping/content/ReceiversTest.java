/*
 * Drives the app's alarm and boot receivers under Robolectric the way the system would, by sending
 * the boot broadcast or firing a scheduled alarm and then settling background work. Each test then
 * checks the database, what StubServer recorded, the notifications posted and the next alarm the
 * receiver leaves behind. The helpers share one shape: a reserve call schedules an alarm, alarm()
 * finds it by the receiver class its pending intent targets, and fire() fires it and settles.
 * Because alarm() returns null when nothing matches, each test that fires an alarm first reserves
 * one or boots. campaign() builds rows whose notify windows are offsets from the current clock.
 */
package com.lanretix.auoneshopping.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.CallActivity;
import com.lanretix.auoneshopping.activity.MainActivity;
import com.lanretix.auoneshopping.dao.CampaignDao;
import com.lanretix.auoneshopping.dao.OperationLogDao;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.entity.OperationLog;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.CampaignService;
import com.lanretix.auoneshopping.service.OperationLogService;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.lanretix.auoneshopping.util.CipherUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;

import stubserver.StubServer;

/**
 * The four receivers as the system calls them (the boot broadcast and the alarms' broadcasts),
 * against the stand-in server, and the rules of the campaign and operation-log services.
 */
@RunWith(AppRunner.class)
public class ReceiversTest {

    /**
     * One hour in milliseconds, used both for campaign window offsets and for the expected alarm
     * delays.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        AppTest.begin();
        app = RuntimeEnvironment.getApplication();
        // The shadow of this service holds every scheduled alarm, which is the list alarm()
        // searches.
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void bootMakesAffIdAndWakesBothServices() {
        // Settling lets the work started by the broadcast finish, including the upload and the
        // download, before anything is read back.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();

        // Exactly one aff_id row must exist, holding the value of the affid string resource.
        Cursor cursor = DBConnection.getInstance(app).getReadableDatabase().rawQuery("select aff_id from aff_id", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(app.getString(R.string.affid), cursor.getString(0));
        cursor.close();
        // the first boot's log went up at once, and the campaigns came down
        assertEquals(1, StubServer.operationLogs.size());
        assertNotNull(new CampaignDao(app).find("CP001"));
        assertNotNull(alarm(CampaignDownloadReceiver.class));
        // With no notification-time preference set, the alarm sits at AppTest.next(18), the same
        // hour that the evening and unknown choices give in notificationTimeFollowsPreference.
        assertEquals(AppTest.next(18), alarm(CampaignNotificationReceiver.class).getTriggerAtMs());
        assertNotNull(alarm(OperationLogUploadReceiver.class));
    }

    @Test
    public void downloadAlarmStoresCampaignsAndFollowsServerDate() {
        CampaignDao dao = new CampaignDao(app);
        // CP002 and CP003 are stored before the download. Afterwards CP002 carries the server's
        // title and a future begin date, and CP003 is gone. The table therefore matches the
        // download instead of keeping older rows.
        dao.insert(campaign("CP002", -HOUR, HOUR));
        dao.insert(campaign("CP003", -HOUR, HOUR));
        // The download alarm is set an hour out only so that fire() has an alarm to find.
        new CampaignService(app).reserveDownload(new Date(System.currentTimeMillis() + HOUR));

        // The before and after readings bracket the firing, so any time the receiver derives from
        // "now" can be bounded from both sides.
        long before = System.currentTimeMillis();
        fire(CampaignDownloadReceiver.class);
        long after = System.currentTimeMillis();

        Campaign added = dao.find("CP001");
        assertEquals("本日限定タイムセール", added.title);
        assertEquals("人気アイテムが今だけお買い得です。", added.body);
        assertEquals("http://localhost/feature/timesale", added.url);
        assertEquals("1", added.voiceType);
        // CP001's notify window must cover the whole moment of the firing.
        assertTrue(added.notifyBeginDate.getTime() < before && added.notifyEndDate.getTime() > after);
        assertEquals("送料無料キャンペーン予告", dao.find("CP002").title);
        assertTrue(dao.find("CP002").notifyBeginDate.getTime() > after);
        assertNull(dao.find("CP003"));
        assertEquals(2, dao.findAll().size());
        // the server says twelve hours on; its date has whole seconds
        assertBetween(before + 12 * HOUR - 1000, after + 12 * HOUR, alarm(CampaignDownloadReceiver.class).getTriggerAtMs());
    }

    @Test
    public void downloadFailureRetriesAfterErrorInterval() {
        new CampaignService(app).reserveDownload(new Date(System.currentTimeMillis() + HOUR));
        // In the first round the server answers with a failure, and in the second it can't be
        // reached. In both rounds the alarm moves to one hour after the firing, and no campaign is
        // stored. For example, a fire at time T must leave a trigger between T + 3600000 and the
        // end time + 3600000.
        for (int i = 0; i < 2; i++) {
            // Both flags are set in every round, so the second round turns failing off at the same
            // time it turns offline on.
            StubServer.failing = i == 0;
            StubServer.offline = i == 1;
            long before = System.currentTimeMillis();
            fire(CampaignDownloadReceiver.class);
            assertBetween(before + HOUR, System.currentTimeMillis() + HOUR, alarm(CampaignDownloadReceiver.class).getTriggerAtMs());
        }
        assertTrue(new CampaignDao(app).findAll().isEmpty());
    }

    @Test
    public void notificationAlarmPostsBarNoticeThatOpensCampaignPage() throws Exception {
        // Downloading directly and settling puts CP001 in the table before the notification alarm,
        // set for now, fires.
        new CampaignService(app).download();
        settle();
        new CampaignService(app).reserveNotification(new Date());

        fire(CampaignNotificationReceiver.class);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("本日限定タイムセール", shadowOf(notice).getContentTitle().toString());
        assertEquals("人気アイテムが今だけお買い得です。", shadowOf(notice).getContentText().toString());
        // Notifying deletes the campaign row, schedules the next alarm at the 18 o'clock slot and
        // stamps operation 10201 with today's date. The field name opeartionId is used as it
        // stands.
        assertNull(new CampaignDao(app).find("CP001"));
        assertEquals(AppTest.next(18), alarm(CampaignNotificationReceiver.class).getTriggerAtMs());
        assertEquals(10201, new OperationLogDao(app).find(new Date()).get(0).opeartionId);

        // Sending the notice's content intent starts MainActivity. After AppTest.launch brings it
        // up, its web view must have loaded the campaign URL.
        notice.contentIntent.send();
        Activity main = AppTest.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(main instanceof MainActivity);
        assertEquals("http://localhost/feature/timesale",
                shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void notificationTimeFollowsPreference() {
        CampaignService service = new CampaignService(app);
        String[] names = {app.getString(R.string.label_preference_notification_time_item_morning),
                app.getString(R.string.label_preference_notification_time_item_daytime),
                app.getString(R.string.label_preference_notification_time_item_evening), "other"};
        // These are the expected hours per label. The unrecognised label "other" falls back to 18,
        // the same as evening.
        int[] hours = {8, 12, 18, 18};
        for (int i = 0; i < names.length; i++) {
            PreferenceManager.getInstance(app).setNotificationTime(names[i]);
            // The label is the assertion message, so a failure names the choice that went wrong.
            assertEquals(names[i], AppTest.next(hours[i]), service.getNextNotificationDate().getTime());
        }
    }

    @Test
    public void newestCurrentCampaignNotifiedByChosenMethod() {
        CampaignDao dao = new CampaignDao(app);
        dao.insert(campaign("ENDED", -2 * HOUR, -HOUR));
        dao.insert(campaign("OLDER", -HOUR, HOUR));
        dao.insert(campaign("NEWER", -HOUR, HOUR));
        dao.insert(campaign("FUTURE", HOUR, 2 * HOUR));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ids are read before notifying, because notifying deletes the row, and find would
        // then return null. Each notice is posted under its campaign's database id.
        int newer = dao.find("NEWER").id;
        int older = dao.find("OLDER").id;
        // Of the two current campaigns, NEWER, which was inserted later, is notified first and
        // OLDER second. The third call finds no current campaign, so the count stays at 2. ENDED
        // and FUTURE are never notified or deleted.
        notifyNow();
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(shadowOf(manager).getNotification(newer));
        notifyNow();
        assertNotNull(shadowOf(manager).getNotification(older));
        notifyNow();
        assertEquals(2, shadowOf(manager).size());
        assertNotNull(dao.find("ENDED"));
        assertNotNull(dao.find("FUTURE"));

        dao.insert(campaign("VOICE", -HOUR, HOUR));
        PreferenceManager.getInstance(app).setNotificationMethod(
                app.getString(R.string.label_preference_notification_method_item_no_action));
        // With the no-action method, VOICE is neither posted nor deleted.
        notifyNow();
        assertEquals(2, shadowOf(manager).size());
        assertNotNull(dao.find("VOICE"));

        PreferenceManager.getInstance(app).setNotificationMethod(
                app.getString(R.string.label_preference_notification_method_item_voice));
        // With the voice method, CallActivity starts with the campaign as a parcelable extra, and
        // no bar notice is added.
        notifyNow();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("VOICE", ((Campaign) call.getParcelableExtra("campaign")).code);
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void anEarlierBarNoticeStillOpensItsCampaign() throws Exception {
        CampaignDao dao = new CampaignDao(app);
        dao.insert(campaign("FIRST", -HOUR, HOUR));
        int first = dao.find("FIRST").id;
        notifyNow();
        dao.insert(campaign("SECOND", -HOUR, HOUR));
        notifyNow();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        // Two notices exist, each posted under its own campaign id. Sending the first must still
        // open FIRST's URL, so the second notice did not replace the first one's pending intent.
        shadowOf(manager).getNotification(first).contentIntent.send();
        Activity main = AppTest.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("http://localhost/feature/FIRST",
                shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void uploadAlarmSendsStampedLogsAndDeletesWhatServerTook() throws Exception {
        // The phone-state permission and the device and SIM numbers are set because the deviceID
        // sent upstream must decrypt, through CipherUtils, to the two numbers joined.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setSimSerialNumber("8981100000000000001");
        OperationLogService service = new OperationLogService(app);
        // A log stamped with only an id is sent without an "option" object. The stamp with four
        // more numbers sends them as strings under itemId, keyItemId, x_position and y_position.
        service.stamp(20301);
        service.stamp(30101, 123, 456, 7, 8);
        // This log, dated an hour ahead and inserted directly, is neither sent nor deleted. Only
        // logs dated up to the firing go up.
        OperationLog later = new OperationLog();
        later.opeartionId = 20302;
        later.logDate = new Date(System.currentTimeMillis() + HOUR);
        new OperationLogDao(app).insert(later);
        // Reserving for now sets the upload alarm that fire() finds.
        service.reserve(new Date());

        long before = System.currentTimeMillis();
        fire(OperationLogUploadReceiver.class);
        long after = System.currentTimeMillis();

        assertEquals(1, StubServer.operationLogs.size());
        JSONObject request = StubServer.operationLogs.get(0).getJSONObject("requestData");
        assertEquals("android", request.getString("os"));
        assertEquals("356938035643809" + "8981100000000000001", new CipherUtils(app).decrypt(request.getString("deviceID")));
        JSONArray operations = request.getJSONArray("operations");
        assertEquals(2, operations.length());
        assertEquals(20301, operations.getJSONObject(0).getInt("operationID"));
        // logDate travels as text of the form yyyy-MM-dd HH:mm:ss.
        assertTrue(operations.getJSONObject(0).getString("logDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(!operations.getJSONObject(0).has("option"));
        assertEquals("{\"itemId\":\"123\",\"keyItemId\":\"456\",\"x_position\":\"7\",\"y_position\":\"8\"}",
                operations.getJSONObject(1).getJSONObject("option").toString());
        // only the log dated later stays
        Cursor cursor = DBConnection.getInstance(app).getReadableDatabase().rawQuery("select operation_id from operation_logs", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(20302, cursor.getInt(0));
        cursor.close();
        // The next upload comes twelve hours on. The low bound gives up to a second of slack for
        // the server date's whole seconds.
        assertBetween(before + 12 * HOUR - 1000, after + 12 * HOUR, alarm(OperationLogUploadReceiver.class).getTriggerAtMs());
    }

    @Test
    public void uploadRetriesADayAfterNothingAndAnHourAfterFailure() {
        OperationLogService service = new OperationLogService(app);
        // With no logs stored, nothing is sent, and the next try is 24 hours out.
        service.reserve(new Date());
        long before = System.currentTimeMillis();
        fire(OperationLogUploadReceiver.class);
        assertTrue(StubServer.operationLogs.isEmpty());
        assertBetween(before + 24 * HOUR, System.currentTimeMillis() + 24 * HOUR, alarm(OperationLogUploadReceiver.class).getTriggerAtMs());

        // With one log pending, both a failing server and an unreachable one move the alarm to one
        // hour later and keep the log.
        service.stamp(20301);
        for (int i = 0; i < 2; i++) {
            StubServer.failing = i == 0;
            StubServer.offline = i == 1;
            before = System.currentTimeMillis();
            fire(OperationLogUploadReceiver.class);
            assertBetween(before + HOUR, System.currentTimeMillis() + HOUR, alarm(OperationLogUploadReceiver.class).getTriggerAtMs());
            assertEquals(1, new OperationLogDao(app).find(new Date()).size());
        }
    }

    /** The campaign notification alarm set for now and fired. */
    private void notifyNow() {
        new CampaignService(app).reserveNotification(new Date());
        fire(CampaignNotificationReceiver.class);
    }

    /** Fires the alarm set for the receiver as the system would, then lets the work settle. */
    private void fire(Class<?> receiver) {
        shadowOf(alarms).fireAlarm(alarm(receiver));
        settle();
    }

    /**
     * Returns the first scheduled alarm whose pending intent's saved intent names the receiver
     * class, or null when none does.
     */
    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The first upload's TLS start can outlast one settle on a busy machine. */
    private static void settle() {
        AppTest.settle();
        AppTest.settle();
    }

    /**
     * The begin and end values are millisecond offsets from now. For example, (-HOUR, HOUR) gives
     * a window from an hour ago to an hour ahead. The URL ends in the code, which
     * anEarlierBarNoticeStillOpensItsCampaign checks.
     */
    private static Campaign campaign(String code, long begin, long end) {
        Campaign campaign = new Campaign();
        campaign.code = code;
        campaign.title = code + " title";
        campaign.url = "http://localhost/feature/" + code;
        campaign.notifyBeginDate = new Date(System.currentTimeMillis() + begin);
        campaign.notifyEndDate = new Date(System.currentTimeMillis() + end);
        return campaign;
    }

    private static void assertBetween(long low, long high, long value) {
        // Both bounds are inclusive.
        assertTrue(value + " not in [" + low + ", " + high + "]", low <= value && value <= high);
    }
}
