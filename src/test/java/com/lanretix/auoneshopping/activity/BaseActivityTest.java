/*
 * Tests the options menu, link dialogs and error dialogs that BaseActivity gives its screens,
 * using a ListingActivity opened for a keyword as the subject. Each test starts from
 * AppTest.begin, so the StubServer and the app's singletons are reset before the screen is
 * launched and settled. Menu choices go through pick, which builds a real menu on the activity and
 * reads back the intent the activity then asked to start. The dialog checks read ShadowDialog's
 * latest dialog, so each check depends on the dialog just shown being the newest one.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class BaseActivityTest {

    /**
     * launch returns null when the intent does not resolve to an activity of this app, so a failed
     * start shows up here as a NullPointerException in the tests.
     */
    private BaseActivity activity;

    @Before
    public void setUp() {
        AppTest.begin();
        // The cast holds only while ListingActivity is a BaseActivity; launch has already settled
        // the screen's startup work when setUp returns.
        activity = (BaseActivity) AppTest.launch(new Intent().setClassName("com.lanretix.auoneshopping",
                ListingActivity.class.getName()).putExtra("listing_keyword", "時計"));
    }

    /** Picks an options menu item as the user does. */
    private Intent pick(int item) {
        // A fresh RoboMenu on each call keeps picks from sharing menu state; onCreateOptionsMenu
        // must fill it first, or findItem has nothing to find.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
        // getNextStartedActivity also removes the intent from the shadow's queue, so each pick
        // sees only the start it caused.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachOptionsMenuItemOpensItsPage() {
        // Each row pairs a menu item id with the PAGE_MOVE_KEY value MainActivity must receive;
        // the cart row, for example, expects 6. The rows are Object, so the expected value is an
        // Integer and is compared by equals with the boxed result of getIntExtra.
        Object[][] routes = {
                {R.id.option_menu_top, 1}, {R.id.option_menu_shopping_cart, 6}, {R.id.option_menu_mypage, 5},
                {R.id.option_menu_favorite, 3}, {R.id.option_menu_point, 7}, {R.id.option_menu_information, 14},
                {R.id.option_menu_help, 11}};
        for (Object[] r : routes) {
            Intent main = pick((Integer) r[0]);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // 0 is the default, so a start without the extra fails every row, since none expects
            // 0.
            assertEquals(r[1], main.getIntExtra(BaseActivity.PAGE_MOVE_KEY, 0));
        }
        // History and preferences open their own activities instead of going through MainActivity.
        assertEquals(HistoryActivity.class.getName(), pick(R.id.option_menu_history).getComponent().getClassName());
        assertEquals(PreferenceActivity.class.getName(), pick(R.id.option_menu_preference).getComponent().getClassName());

        Intent cart = pick(R.id.option_menu_shopping_cart);
        // The cart start is launched for real to check the URL MainActivity's WebView loads: the
        // StubServer host with the aff parameter appended.
        MainActivity main = (MainActivity) AppTest.launch(cart);
        assertEquals("http://localhost/cart?aff=app000010111000",
                shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void privacyAndLicenceDialogsLinkOut() {
        // Privacy opens a dialog; its link label must start an activity whose data is the policy
        // page.
        pick(R.id.option_menu_privacy);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.label_dialog_privacy_link).performClick();
        assertEquals(Uri.parse("http://www.policy.example/app-policy/android/app-policy.html"),
                shadowOf(activity).getNextStartedActivity().getData());
        pick(R.id.option_menu_opensource);
        Dialog licence = ShadowDialog.getLatestDialog();
        licence.findViewById(R.id.label_dialog_opensource_link).performClick();
        assertEquals(Uri.parse("http://www.apache.org/licenses/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void errorDialogsCloseTheSpinnerAndOnlyTheTopScreenFinishes() {
        activity.showProgressDialog();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A second showProgressDialog must reuse the spinner: the first stays showing and no newer
        // dialog appears.
        activity.showProgressDialog();
        assertTrue(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        // Showing an error dismisses the spinner before the alert with the given message appears.
        activity.showErrorDialog("通信に失敗しました");
        assertFalse(progress.isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("通信に失敗しました", shadowOf(error).getMessage());

        activity.showDialog(BaseActivity.DIALOG_NETWORK_ERROR);
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        // On this ListingActivity the network error's positive button leaves the screen open.
        assertFalse(activity.isFinishing());
        BaseActivity top = (BaseActivity) AppTest.launch(new Intent().setClassName("com.lanretix.auoneshopping",
                TopActivity.class.getName()));
        top.showDialog(BaseActivity.DIALOG_NETWORK_ERROR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        // The same button on TopActivity finishes it.
        assertTrue(top.isFinishing());

        // The help dialog takes its title from the label_internal_help_title string.
        activity.showDialog(BaseActivity.DIALOG_INTERNAL_HELP);
        assertEquals(activity.getString(R.string.label_internal_help_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void secondNetworkErrorClosesTheSpinnerToo() {
        // After one network error has been dismissed, a second must still close a spinner shown in
        // between.
        activity.showDialog(BaseActivity.DIALOG_NETWORK_ERROR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        activity.showProgressDialog();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        activity.showDialog(BaseActivity.DIALOG_NETWORK_ERROR);
        AppTest.settle();
        assertFalse(progress.isShowing());
        // the next load shows the spinner again
        activity.showProgressDialog();
        // The same ProgressDialog instance is shown again rather than a new one made.
        assertTrue(progress.isShowing());
    }
}
