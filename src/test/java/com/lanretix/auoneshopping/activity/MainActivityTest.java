/*
 * Robolectric tests of the main web-view screen. start builds the activity from a PAGE_MOVE_KEY
 * intent made by route and keeps the controller, activity and WebView in fields that the other
 * helpers read, so each test calls it first. Page loads are read back from the WebView's shadow
 * (loaded), links are handed to the activity's WebViewClient as the WebView would hand them
 * (follow), and keys are sent as down/up pairs (press). Later routes reach the same activity
 * through controller.newIntent, and pause().resume() makes the screen redraw its notification
 * badge from Synapse's cache.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.entity.GoodsBrowseLog;
import com.lanretix.auoneshopping.sql.DBConnection;
import com.sybedor.synapse.kddi.android.library.api.kddi.model.ServiceNotificationList;
import com.sybedor.synapse.kddi.android.library.preference.ServiceNotificationCacheManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class MainActivityTest {

    /**
     * Set by start; the helpers below assume it has run.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        AppTest.begin();
    }

    private void start(int key) {
        controller = Robolectric.buildActivity(MainActivity.class, route(key)).setup();
        AppTest.settle();
        activity = controller.get();
        web = activity.findViewById(R.id.main_webview);
    }

    private Intent route(int key) {
        // Names the component by package and class, and carries only the page key unless a test
        // adds more extras.
        return new Intent().setClassName("com.lanretix.auoneshopping", MainActivity.class.getName())
                .putExtra(BaseActivity.PAGE_MOVE_KEY, key);
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Asks the activity's WebViewClient about a link, as the WebView does when the page follows one. */
    private boolean follow(final String url) {
        // Returns the client's answer: true means the app handled the link itself (another screen,
        // or nothing), false lets the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private void press(int key) {
        // A full press, down then up, as a hardware key sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void eachPageMoveKeyLoadsItsPage() {
        start(BaseActivity.PAGE_MOVE_TOP);
        // The aff value is the stored aff id, then 01, then a five-digit view id;
        // pagesCarryTheStoredAffIdTheVersionAndTheViewId traces it with a stored id of shop0042.
        assertEquals("http://localhost/?aff=app000010101000", loaded());
        Object[][] routes = {
                {route(2).putExtra("viewId", "20303"), "http://localhost/search?aff=app000010120303"},
                {route(3), "http://localhost/favorite?aff=app000010103000"},
                {route(4), "http://localhost/history?aff=app000010100000"},
                {route(5), "http://localhost/mypage?aff=app000010102000"},
                {route(6).putExtra("viewId", "11000"), "http://localhost/cart?aff=app000010111000"},
                {route(7), "https://localhost/point?aff=app000010104000"},
                {route(8).putExtra("GOODS_DETAIL_URL", "http://localhost/item/1000001"), "http://localhost/item/1000001"},
                {route(10).putExtra("CAMPAIGN_URL", "http://localhost/campaign/7"), "http://localhost/campaign/7"},
                {route(11), "http://localhost/help?aff=app000010106000"},
                {route(12).putExtra("general_url", "https://localhost/login/faq"), "https://localhost/login/faq"},
                {route(14), "http://localhost/information?aff=app000010100000"}};
        // Each route reaches the running activity through newIntent. Routes 8, 10 and 12 load the
        // URL given in their extra, while the others build theirs with aff, where the viewId extra
        // replaces the default view digits for search and cart.
        for (Object[] r : routes) {
            controller.newIntent((Intent) r[0]);
            assertEquals(r[1], loaded());
        }
        // Two history entries and one goBack leave a forward entry, so route 9 goes forward once.
        shadowOf(web).pushEntryToHistory("http://localhost/a");
        shadowOf(web).pushEntryToHistory("http://localhost/b");
        web.goBack();
        controller.newIntent(route(9));
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        controller.newIntent(route(13).putExtra("open_data", "<meta charset=shift_jis>ok")
                .putExtra("open_data_base_url", "https://localhost/"));
        // Route 13 loads open_data with the given base URL, and rewrites the shift_jis charset in
        // its meta tag to utf-8.
        assertEquals("<meta charset=utf-8>ok", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("https://localhost/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void linksOpenTheirScreens() {
        start(BaseActivity.PAGE_MOVE_TOP);
        assertTrue(follow("com.lanretix.auoneshopping://xcs/?item_id=1000001&item_image_url=x"));
        Intent xcs = shadowOf(activity).getNextStartedActivity();
        // The app's own xcs scheme opens XcsActivity.
        assertEquals(XcsActivity.class.getName(), xcs.resolveActivity(activity.getPackageManager()).getClassName());

        assertTrue(follow("com.lanretix.auoneshopping://share/1000002"));
        AppTest.settle();
        // The share link opens a chooser whose send intent carries the item URL built from the id
        // in the link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost/item/1000002", send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(follow("http://www.example.org/page"));
        // A page off the site is handed to another app through the intent's data.
        assertEquals(Uri.parse("http://www.example.org/page"), shadowOf(activity).getNextStartedActivity().getData());

        // An item page on the site stays in the WebView and is written to the browse log with the
        // id from its path, the full URL and a thumbnail under /img/item/.
        assertFalse(follow("http://localhost/item/1000001?from=top"));
        AppTest.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        GoodsBrowseLog[] logs = new GoodsBrowseLogDao(activity).find(new int[] {10002});
        assertEquals(1, logs.length);
        assertEquals(1000001, logs[0].goodsID);
        assertEquals("http://localhost/item/1000001?from=top", logs[0].itemURL);
        assertTrue(logs[0].thumbnailURL, logs[0].thumbnailURL.startsWith("http://localhost/img/item/"));
    }

    @Test
    public void basicAuthAsksForTheSiteOnly() {
        start(BaseActivity.PAGE_MOVE_TOP);
        // Filled in by proceed, so the test can read what the dialog passed on.
        final String[] given = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "www.example.org", "shop");
        // A request from another host gets no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "localhost", "shop");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.basic_auth_id)).setText("staff");
        ((EditText) dialog.findViewById(R.id.basic_auth_pwd)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        // The dialog's two fields go to proceed as user and password once the positive button is
        // pressed.
        assertEquals("staff", given[0]);
        assertEquals("secret", given[1]);
    }

    @Test
    public void menuKeyTogglesTheDrawerAndBackClosesItOrGoesBack() {
        start(BaseActivity.PAGE_MOVE_TOP);
        DrawerLayout layout = activity.findViewById(R.id.activity_main_drawer);
        View drawer = activity.findViewById(R.id.activity_main_drawer_container);
        press(KeyEvent.KEYCODE_MENU);
        // The menu key opens the drawer.
        assertTrue(layout.isDrawerOpen(drawer));
        shadowOf(web).setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(layout.isDrawerOpen(drawer));
        // With the drawer open, back only closes it and leaves the page history alone.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        // Back goes back in the page history while it can, and finishes the activity once it
        // cannot.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    private int digit(int id) {
        // The resource id the digit image was made from, compared with R.drawable.badge_digit_N.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void unreadNoticesFromSynapseShowOnTheHamburger() {
        start(BaseActivity.PAGE_MOVE_TOP);
        // Right after start, both hamburger buttons show the single-digit badge with a 3.
        assertEquals(View.VISIBLE, shown(R.id.activity_main_hamburger_button_notification_badge));
        assertEquals(View.VISIBLE, shown(R.id.activity_main_hamburger_close_button_notification_badge));
        assertEquals(View.GONE, shown(R.id.activity_main_hamburger_button_notification_badge_double));
        assertEquals(R.drawable.badge_digit_3, digit(R.id.activity_main_hamburger_button_notification_badge_digit));
        assertEquals(R.drawable.badge_digit_3, digit(R.id.activity_main_hamburger_close_button_notification_badge_digit));
    }

    /** Puts this many unread notices in Synapse's cache, fresh for a minute, and resumes the screen. */
    private void unread(int count) throws Exception {
        JSONArray notices = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Each notice gets its own id, so the count is taken as given.
            notices.put(new JSONObject().put("id", "n" + i).put("service_name", "music").put("text", "t"));
        }
        ServiceNotificationCacheManager cache = new ServiceNotificationCacheManager(activity);
        cache.saveServiceNotificationList(ServiceNotificationList.fromJson(
                new JSONObject().put("service_notifications", notices).toString()));
        cache.saveExpiresAt(System.currentTimeMillis() + 60000);
        // The badge is read again only on resume.
        controller.pause().resume();
        AppTest.settle();
    }

    @Test
    public void theBadgeShowsTwoDigitsFromTenAndNinetyNineFromAHundred() throws Exception {
        start(BaseActivity.PAGE_MOVE_TOP);
        unread(47);
        // 47 switches to the double badge, with 4 in the tens place and 7 in the ones place.
        assertEquals(View.GONE, shown(R.id.activity_main_hamburger_button_notification_badge));
        assertEquals(View.VISIBLE, shown(R.id.activity_main_hamburger_button_notification_badge_double));
        assertEquals(View.VISIBLE, shown(R.id.activity_main_hamburger_close_button_notification_badge_double));
        assertEquals(R.drawable.badge_digit_4, digit(R.id.activity_main_hamburger_button_notification_badge_double_digit10));
        assertEquals(R.drawable.badge_digit_7, digit(R.id.activity_main_hamburger_close_button_notification_badge_double_digit01));
        unread(100);
        // A count of 100 shows 99.
        assertEquals(R.drawable.badge_digit_9, digit(R.id.activity_main_hamburger_button_notification_badge_double_digit10));
        assertEquals(R.drawable.badge_digit_9, digit(R.id.activity_main_hamburger_button_notification_badge_double_digit01));
        new ServiceNotificationCacheManager(activity).deleteAll();
        // With the cache emptied and the stub offline, no count is available and the double badge
        // is hidden on both buttons.
        StubServer.offline = true;
        controller.pause().resume();
        AppTest.settle();
        assertEquals(View.GONE, shown(R.id.activity_main_hamburger_button_notification_badge_double));
        assertEquals(View.GONE, shown(R.id.activity_main_hamburger_close_button_notification_badge_double));
    }

    @Test
    public void pagesCarryTheStoredAffIdTheVersionAndTheViewId() {
        start(BaseActivity.PAGE_MOVE_TOP);
        ContentValues stored = new ContentValues();
        stored.put("aff_id", "shop0042");
        // A null where-clause makes update rewrite aff_id in every row of the table.
        DBConnection.getInstance(activity).getWritableDatabase().update("aff_id", stored, null, null);
        controller.newIntent(route(4).putExtra("viewId", "40107"));
        // shop0042, then 01, then the given view id 40107.
        assertEquals("http://localhost/history?aff=shop00420140107", loaded());
        controller.newIntent(route(3).putExtra("viewId", "40107"));
        // The favorite page keeps its own 03000 and ignores the given view id.
        assertEquals("http://localhost/favorite?aff=shop00420103000", loaded());
    }

    @Test
    public void onlyHostsOutsideTheInternalSitesOpenOutside() {
        start(BaseActivity.PAGE_MOVE_TOP);
        // A subdomain of the site and the facebook plugins stay in the WebView.
        assertFalse(follow("http://img.localhost/banner"));
        assertFalse(follow("https://www.facebook.com/plugins/like"));
        // A file URL is swallowed: it is neither loaded nor passed on.
        assertTrue(follow("file:///sdcard/page.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(follow("https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php"
                + "?external_page_url=http%3A%2F%2Flocalhost%2Fshop%2F501"));
        // The facebook widget link loads its decoded external_page_url in the WebView instead.
        assertEquals("http://localhost/shop/501", loaded());
        assertTrue(follow("mailto:shop@localhost"));
        // mailto and the au ID setting scheme go to other apps.
        assertEquals(Uri.parse("mailto:shop@localhost"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(follow("control-auoneidsetting://setting"));
        assertEquals("control-auoneidsetting", shadowOf(activity).getNextStartedActivity().getScheme());
    }

    @Test
    public void theWidgetOpensOnlyAWebPage() {
        start(BaseActivity.PAGE_MOVE_TOP);
        String home = loaded();
        follow("https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php"
                + "?external_page_url=file%3A%2F%2F%2Fsdcard%2Fpage.html");
        // A widget link whose target is a file URL loads nothing, and the page stays as it was.
        assertEquals(home, loaded());
    }

    @Test
    public void aLinkThatNoAppOpensLeavesThePageAsItIs() {
        start(BaseActivity.PAGE_MOVE_TOP);
        // With checkActivities on, starting an intent that no activity resolves throws; follow
        // still returns true and the activity keeps running, so the failure is caught.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow("http://www.example.org/page"));
        assertTrue(follow("mailto:shop@localhost"));
        assertTrue(follow("control-auoneidsetting://setting"));
        assertFalse(activity.isFinishing());
    }
}
