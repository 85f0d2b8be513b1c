package com.lanretix.auoneshopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.lanretix.auoneshopping.util.AusApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/**
 * What the job tests and the start share: the stand-in server, letting the app's background work
 * settle, the system's part when the app starts one of its own activities, a phone's share and mail
 * apps, and the clock's next whole hour.
 */
public final class AppTest {

    private AppTest() {
    }

    /**
     * Starts the stand-in server (once) and clears what earlier tests left in it and in the
     * app's process-wide singletons, which outlive Robolectric's fresh application per test.
     */
    public static void begin() {
        StubServer.start();
        StubServer.reset();
        clear("com.lanretix.auoneshopping.sql.DBConnection", "dbConnection");
        clear("com.lanretix.auoneshopping.manager.PreferenceManager", "mInstance");
        clear("com.lanretix.auoneshopping.util.AuthUtils", "cookieStore");
        clear("jp.co.belvirio.android.util.view.TemporaryCacheManager", "instance");
    }

    /** A phone has an app that shares text and one that writes mail; registers those asked for as found. */
    public static void phoneApps(boolean share, boolean mail) {
        if (share) {
            installed(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.share");
        }
        if (mail) {
            installed(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")), "com.example.mail");
        }
    }

    private static void installed(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The next time the clock shows this hour on the hour. */
    public static long next(int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    private static void clear(String type, String field) {
        try {
            Field f = Class.forName(type).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper and waits for the app's background threads until neither has work
     * left (at most ten seconds). Delayed messages stay where they are: a test moves the clock.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = busy(AsyncTask.THREAD_POOL_EXECUTOR) || busy(lazyLoadExecutor())
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object lazyLoadExecutor() {
        return ((AusApplication) RuntimeEnvironment.getApplication()).getLazyLoadExecutor();
    }

    private static boolean busy(Object executor) {
        if (!(executor instanceof ThreadPoolExecutor)) {
            return false;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Builds, shows and settles the activity of this app that the intent resolves to. */
    public static Activity launch(Intent intent) {
        ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the system's part for the activity starts the shown activity makes: each start of
     * one of this app's activities is launched, up to the given number of hops.
     */
    public static Activity follow(Activity shown, int hops) {
        for (int i = 0; i < hops && shown != null; i++) {
            Intent next = shadowOf(shown).getNextStartedActivity();
            Activity started = next == null ? null : launch(next);
            if (started == null) {
                break;
            }
            shown = started;
        }
        return shown;
    }
}
