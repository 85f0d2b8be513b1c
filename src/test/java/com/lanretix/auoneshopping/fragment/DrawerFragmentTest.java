/*
 * Opens MainActivity with PAGE_MOVE_KEY set to 1, finds the drawer fragment by its tag and checks
 * that it sits in the drawer container. The tests then drive the drawer's list. It holds three
 * header rows (the panel whose first child is an ADG view, the menu and the partner-app header)
 * followed by the partner apps, which come from a wrapped adapter fed by StubServer. Each check
 * opens the drawer with the hamburger button, clicks a row, and reads the web view's last URL, the
 * next started activity, the latest dialog or StubServer's recorded events.
 */
package com.lanretix.auoneshopping.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.MainActivity;
import com.lanretix.auoneshopping.activity.PreferenceActivity;
import com.socdm.d.adgeneration.ADG;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class DrawerFragmentTest {

    private MainActivity activity;
    private WebView web;
    private ListView list;

    @Before
    public void setUp() {
        AppTest.begin();
        activity = (MainActivity) AppTest.launch(new Intent(Intent.ACTION_VIEW).setClassName(
                "com.lanretix.auoneshopping", MainActivity.class.getName()).putExtra("PAGE_MOVE_KEY", 1));
        web = activity.findViewById(R.id.main_webview);
        View fragment = activity.getFragmentManager().findFragmentByTag("drawer_fragment").getView();
        // The fragment's view must be attached directly to the drawer fragment container.
        assertEquals(R.id.activity_main_drawer_fragment_container, ((View) fragment.getParent()).getId());
        list = fragment.findViewById(R.id.fragment_drawer_listview);
    }

    private boolean open() {
        // Asks the DrawerLayout whether its drawer container is open. The menu tests use this to
        // check that each click closes the drawer.
        return ((DrawerLayout) activity.findViewById(R.id.activity_main_drawer))
                .isDrawerOpen(activity.findViewById(R.id.activity_main_drawer_container));
    }

    private void openDrawer() {
        activity.findViewById(R.id.activity_main_hamburger_button).performClick();
        // Settling lets the open finish before open() is asserted.
        AppTest.settle();
        assertTrue(open());
    }

    /** The list row at a position: the ad panel, the app menu, the Synapse header, the apps. */
    private View row(int position) {
        // For header positions, HeaderViewListAdapter hands back the header view itself. Clicks
        // and visibility reads on rows 0 to 2 therefore act on the live views in the list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void menuRowsRouteThroughTheActivity() {
        assertTrue(((ViewGroup) row(0)).getChildAt(0) instanceof ADG);
        View menu = row(1);
        // Each menu id is paired with the URL the web view must load, including its aff parameter.
        // Several items share one aff value.
        Object[][] rows = {
                {R.id.side_menu_top, "http://localhost/?aff=app000010101000"},
                {R.id.side_menu_search, "http://localhost/search?aff=app000010100000"},
                {R.id.side_menu_mypage, "http://localhost/mypage?aff=app000010102000"},
                {R.id.side_menu_favorite, "http://localhost/favorite?aff=app000010103000"},
                {R.id.side_menu_history, "http://localhost/history?aff=app000010100000"},
                {R.id.side_menu_cart, "http://localhost/cart?aff=app000010111000"},
                {R.id.side_menu_information, "http://localhost/information?aff=app000010100000"},
                {R.id.side_menu_help, "http://localhost/help?aff=app000010106000"}};
        for (Object[] r : rows) {
            // The drawer is reopened in every round, because each of these items closes it, as the
            // loop asserts.
            openDrawer();
            menu.findViewById((Integer) r[0]).performClick();
            assertEquals(r[1], shadowOf(web).getLastLoadedUrl());
            assertFalse(open());
        }
        // The last four items are clicked without reopening the drawer. Refresh reloads the page
        // once instead of loading a URL, settings starts PreferenceActivity, and the two last
        // items each show a dialog that contains its link label.
        menu.findViewById(R.id.side_menu_reflesh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu.findViewById(R.id.side_menu_preference).performClick();
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.side_menu_opensource).performClick();
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing() && licence.findViewById(R.id.label_dialog_opensource_link) != null);
        menu.findViewById(R.id.side_menu_privacy).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing() && privacy.findViewById(R.id.label_dialog_privacy_link) != null);
    }

    @Test
    public void partnerAppsComeFromSynapseAndLaunch() throws Exception {
        openDrawer();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // StubServer supplies three partner apps unless a test changes that.
        assertEquals(3, adapter.getWrappedAdapter().getCount());
        // Position 3 is the first app, which follows the three header rows.
        View music = row(3);
        assertEquals("ミュージック", ((TextView) music.findViewById(R.id.list_item_synapse_app_name)).getText());
        assertEquals("今週のランキングを発表",
                ((TextView) music.findViewById(R.id.list_item_synapse_notification_text)).getText());
        assertEquals(View.VISIBLE, music.findViewById(R.id.sidebar_notification_badge).getVisibility());
        // The badge digit image must be the one created from badge_digit_2.
        assertEquals(R.drawable.badge_digit_2, shadowOf(((ImageView) music.findViewById(
                R.id.sidebar_notification_badge_digit)).getDrawable()).getCreatedFromResId());
        // Clicking the app starts an activity whose data is the app's link, closes the drawer, and
        // sends both the show_menu and the click_service_list_item events.
        music.performClick();
        AppTest.settle();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://localhost/partner/music/ranking"), launched.getData());
        assertFalse(open());
        // Only the latest recorded request is inspected. Its events array must contain both names.
        JSONArray events = StubServer.synapseEvents.get(StubServer.synapseEvents.size() - 1).getJSONArray("events");
        String sent = events.toString();
        assertTrue(sent, sent.contains("\"show_menu\"") && sent.contains("\"click_service_list_item\""));
    }

    @Test
    public void anEmptyListHidesTheHeaderAndAOneItemListShows() {
        // The header is fetched before any opening. Since header rows are the live views, later
        // reads of its visibility follow the list's state.
        View header = row(2).findViewById(R.id.list_item_synapse_header_text);
        // With the server unreachable, the list is empty and the header is hidden.
        StubServer.offline = true;
        openDrawer();
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(View.GONE, header.getVisibility());
        // The drawer is closed and the server restored, so the next openDrawer is a fresh open.
        // After it, a single app is enough to show the header again.
        activity.findViewById(R.id.activity_main_drawer_drawer_closer).performClick();
        StubServer.offline = false;
        StubServer.synapseServices = 1;
        openDrawer();
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(View.VISIBLE, header.getVisibility());
    }
}
