/*
 * Robolectric tests for the activity the launcher intent opens. It asks three consent questions in
 * order: permissions, terms of use, then push notifications. Answers are kept in the default
 * SharedPreferences, so a later launch skips questions that were already accepted. When all
 * questions pass, it starts SplashActivity, forwarding any start_intent extra, and finishes.
 * Refusing the permissions or the terms finishes the activity without starting anything. Refusing
 * push notices still goes on to the splash screen.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class InitializedActivityTest {

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** The intent the home screen sends, with the start_intent that PartnerActivity adds. */
    private static Intent launcherIntent(Intent startIntent) {
        // Resolving the launcher intent from the package manager tests whichever activity the
        // manifest declares as the launcher, without naming a class.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With a null start intent no extra is added, which the second test checks through
        // hasExtra.
        if (startIntent != null) {
            intent.putExtra("start_intent", startIntent);
        }
        return intent;
    }

    private static AlertDialog dialog(int title) {
        // Reading the latest dialog and matching its title is what fixes the order in which the
        // three questions must appear.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Settling after the click lets the posted work run, so the next dialog exists before
        // dialog() reads it.
        AppTest.settle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstLaunchAsksTheThreeConsentsThenStartsSplashWithTheStartIntent() {
        // The forwarded intent must reach the splash screen unchanged, page code 1 included.
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PAGE_MOVE_KEY", 1);
        Activity activity = AppTest.launch(launcherIntent(main));

        press(dialog(R.string.label_init_uses_permissions_title), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.label_init_terms_of_use_title), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.label_user_confitm_use_push_notify_title), DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SplashActivity.class), next.getComponent());
        Intent forwarded = next.getParcelableExtra("start_intent");
        assertEquals(new ComponentName(activity, MainActivity.class), forwarded.getComponent());
        assertEquals(1, forwarded.getIntExtra("PAGE_MOVE_KEY", 0));
        // The launch activity finishes once it has handed off to the splash screen.
        assertTrue(activity.isFinishing());
        // Accepting push notices stores the notification-bar method under the notification-method
        // key.
        assertEquals(string(R.string.label_preference_notification_method_item_notification_bar),
                prefs().getString(string(R.string.key_preference_notification_method), null));
    }

    @Test
    public void answersAreKeptSoALaterLaunchGoesStraightToSplash() {
        // All three acceptance flags are preset, and commit() writes them synchronously, so they
        // are in place before the launch reads them.
        prefs().edit().putBoolean(string(R.string.key_preference_init_confirmed_uses_permissions), true)
                .putBoolean(string(R.string.key_preference_init_confirmed_terms_of_use), true)
                .putBoolean(string(R.string.key_preference_init_confirmed_uses_push_notify), true).commit();
        Activity activity = AppTest.launch(launcherIntent(null));

        // No dialog was created at all, not merely one that was dismissed.
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SplashActivity.class), next.getComponent());
        // With no start_intent on the launcher intent, the splash intent carries none either.
        assertFalse(next.hasExtra("start_intent"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingFinishesAndTheRefusedQuestionComesBack() {
        Activity activity = AppTest.launch(launcherIntent(null));
        // Refusing the first question finishes the activity, and nothing is started.
        press(dialog(R.string.label_init_uses_permissions_title), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = AppTest.launch(launcherIntent(null));
        // Permissions are accepted this time, so the next refusal comes at the terms of use.
        press(dialog(R.string.label_init_uses_permissions_title), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.label_init_terms_of_use_title), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Permissions were granted, so the next launch starts at the terms of use; declining
        // push notices still goes on to the splash screen and stores the no-action method.
        activity = AppTest.launch(launcherIntent(null));
        press(dialog(R.string.label_init_terms_of_use_title), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.label_user_confitm_use_push_notify_title), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(new ComponentName(activity, SplashActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Declining push notices stores the no-action value under the same preference key.
        assertEquals(string(R.string.label_preference_notification_method_item_no_action),
                prefs().getString(string(R.string.key_preference_notification_method), null));
    }
}
