/*
 * Drives CallActivity through the start that VoiceNotification makes for a campaign, then checks
 * what each outcome leaves behind: vibration and a wake lock while ringing, voice playback and the
 * campaign page on accept, a status-bar notification on reject, and the keyguard restored on
 * close. setUp resets the app and hooks ShadowMediaPlayer so each player the app creates reports a
 * three-second clip and is recorded in players, in creation order. Sliders move through synthetic
 * touch events in slide, and time advances through the main looper's idleFor, so delayed steps run
 * without real waiting.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.notification.VoiceNotification;
import com.lanretix.auoneshopping.widget.UnlockWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The voice call screen as the voice notice starts it: ringing or vibration, slide to accept or
 * reject.
 */
@RunWith(AppRunner.class)
public class CallActivityTest {

    /**
     * The campaign page; accepting and rejecting must both carry it through to MainActivity.
     */
    private static final String URL = "http://localhost/feature/timesale";

    private Application app;
    private Vibrator vibrator;
    /**
     * Filled by the create listener in the order players are made; JUnit makes a new test instance
     * per test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppTest.begin();
        app = RuntimeEnvironment.getApplication();
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // the voice clip lasts three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records the shadow of each MediaPlayer as it is created, which lets the tests check
        // players the activity keeps to itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void acceptStopsVibrationPlaysVoiceThenOpensCampaignPage() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate ringer mode the screen must vibrate and hold a wake lock as soon as it opens.
        Activity call = AppTest.launch(voiceNotice());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        UnlockWidget allow = (UnlockWidget) call.findViewById(R.id.lock_allow);
        ViewSwitcher control = (ViewSwitcher) call.findViewById(R.id.control);

        // halfway is not far enough
        slide(allow, allow.getWidth() / 2);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The switcher stays on child 0, the view shown before the call is accepted.
        assertEquals(0, control.getDisplayedChild());

        // Width minus 1 releases the thumb just inside the widget's right edge, the far end of the
        // track.
        slide(allow, allow.getWidth() - 1);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(1, control.getDisplayedChild());
        // The first recorded player must be playing once the slide is accepted.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Four seconds passes the three-second clip set in setUp, so the steps that follow its end
        // run; idleFor moves the looper's clock instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(call.isFinishing());
        // follow plays the system's part for the one start the finishing screen made, which must
        // be MainActivity loading the campaign URL.
        Activity main = AppTest.follow(call, 1);
        assertTrue(main instanceof MainActivity);
        assertEquals(URL, shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void cancellingTheVoiceTwiceOpensTheCampaignPage() {
        Activity call = AppTest.launch(voiceNotice());
        UnlockWidget allow = (UnlockWidget) call.findViewById(R.id.lock_allow);
        slide(allow, allow.getWidth() - 1);
        // the voice's player (the last made) throws once released, as on a phone
        players.get(players.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // The second cancel meets a released player; the screen must still finish and start
        // MainActivity.
        call.findViewById(R.id.voice_cancel).performClick();
        call.findViewById(R.id.voice_cancel).performClick();
        assertTrue(call.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectPostsBarNoticeAndCloses() {
        Activity call = AppTest.launch(voiceNotice());
        UnlockWidget reject = (UnlockWidget) call.findViewById(R.id.lock_reject);

        // x of 1 releases the reject thumb at the widget's left edge.
        slide(reject, 1);

        assertTrue(call.isFinishing());
        // Rejecting starts nothing; the test looks the notice up under 7, the campaign id set in
        // voiceNotice.
        assertNull(shadowOf(call).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(7);
        assertEquals("本日限定タイムセール", shadowOf(notice).getContentTitle().toString());
        Intent page = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        // PAGE_MOVE_KEY 10 and CAMPAIGN_URL are the extras MainActivity receives when the notice
        // is tapped.
        assertEquals(10, page.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals(URL, page.getStringExtra("CAMPAIGN_URL"));
    }

    @Test
    public void theLockScreenComesBackWhenTheCallScreenCloses() {
        // Built directly rather than through launch so the test can drive pause, stop and destroy
        // itself.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, voiceNotice()).setup();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        // While the call screen is up the keyguard lock must be disabled.
        assertFalse(lock.isEnabled());

        slide((UnlockWidget) controller.get().findViewById(R.id.lock_reject), 1);
        // Only after the full teardown must the lock be enabled again.
        controller.pause().stop().destroy();
        assertTrue(lock.isEnabled());
    }

    @Test
    public void silentModeOnlyShowsAndNoCampaignCloses() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity call = AppTest.launch(voiceNotice());
        assertFalse(call.isFinishing());
        // In silent mode the screen opens and stays, but does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());

        // Clearing earlier wake locks makes the null check below prove this second start took
        // none.
        ShadowPowerManager.clearWakeLocks();
        // A start without the campaign the notice adds: the screen must finish at once and take no
        // wake lock.
        call = AppTest.launch(new Intent(app, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(call.isFinishing());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    /** The call screen's start, as the voice notice sends it for a current campaign. */
    private Intent voiceNotice() {
        Campaign campaign = new Campaign();
        campaign.id = 7;
        campaign.code = "CP001";
        campaign.voiceType = "1";
        // Both notify dates are the current time, making this the current campaign the method's
        // comment speaks of.
        campaign.notifyBeginDate = new Date();
        campaign.notifyEndDate = new Date();
        campaign.url = URL;
        campaign.title = "本日限定タイムセール";
        campaign.body = "人気アイテムが今だけお買い得です。";
        // notify starts the call screen from the application, so the intent is read from the
        // application's shadow, not an activity's.
        new VoiceNotification(app).notify(campaign);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails here, before any screen is built, if notify started nothing.
        assertNotNull(intent);
        return intent;
    }

    /** Drags the slider's thumb to x and lets go. */
    private static void slide(UnlockWidget widget, int x) {
        // The down event lands on the thumb's centre; the move and the release keep that y and
        // change only x.
        Rect thumb = widget.getThumb().getBounds();
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t with event times 10 ms apart, so the widget sees them
        // as one gesture.
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY(), 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, thumb.centerY(), 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, thumb.centerY(), 0));
    }
}
