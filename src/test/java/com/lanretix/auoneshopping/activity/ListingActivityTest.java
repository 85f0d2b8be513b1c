/*
 * Robolectric tests for the goods listing screen, run against StubServer. The last /api/listing
 * query it records is checked by substring. Tests open the screen with the intents that category
 * and keyword searches send, then read the package-visible adapter and gridView directly.
 * StubServer's static pageSize and failing fields are set before a launch to force paging or a
 * failed page. The tests cover the count label, promotion rows, sort order and column layout,
 * paging to the end, races between a page load and a new order, the keyword box, the filter screen
 * and the favorite button's answers.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.ListingFilterInfo;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.service.LoginService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class ListingActivityTest {

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** The intent CategoryActivity sends for a category. */
    static Intent category(int id, String name) {
        // Carries both the category ID and its display name, which becomes the screen title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingActivity.class);
        intent.putExtra(ListingActivity.EXTRA_CATEGORY, id);
        intent.putExtra(ListingActivity.EXTRA_CATEGORY_NAME, name);
        return intent;
    }

    /** The intent TopActivity sends for a keyword. */
    static Intent keyword(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingActivity.class);
        intent.putExtra(ListingActivity.EXTRA_KEYWORD, word);
        return intent;
    }

    static String query() {
        // Only the most recent query to this path is kept, so each assertion sees the request made
        // last.
        return StubServer.queries.get("/api/listing");
    }

    /** Lets the grid lay out (drawing the trailing row asks for the next page) and the loads settle. */
    static void draw() {
        // Five rounds of 20 ms main-looper idling plus settling give a fixed budget for chained
        // loads: layout asks for a page, the answer is applied, and the grid lays out again.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AppTest.settle();
        }
    }

    static String text(ListingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryListingShowsItsGoodsAndOpensOne() {
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));

        assertEquals("アクセサリー・時計", text(a, R.id.textView_title));
        assertEquals("5件", text(a, R.id.tvCount));
        assertEquals(5, a.adapter.getCount());
        // The category ID must appear as a query parameter.
        assertTrue(query().contains("&categ_id=27"));
        // The row is built straight from the adapter rather than taken from the laid-out grid, and
        // its click must open DetailActivity with that goods' exhibit ID.
        View row = a.adapter.getView(0, null, a.gridView);
        row.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(a.adapter.getItem(0).seqExhibitId, detail.getIntExtra(DetailActivity.EXTRA_DETAIL_ITEM_ID, 0));

        // The question button opens the help page in MainActivity with page code 12.
        a.findViewById(R.id.buttonQuestion).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(12, help.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals("http://localhost/help/icon", help.getStringExtra("general_url"));
    }

    @Test
    public void keywordSortAndLayoutAreSentAndShown() throws Exception {
        ListingActivity a = (ListingActivity) AppTest.launch(keyword("腕時計"));

        // The keyword is sent Shift_JIS-encoded, and the query is the failure message so a
        // mismatch shows what was sent.
        assertTrue(query(), query().contains("&keyword=" + URLEncoder.encode("腕時計", "Shift_JIS")));
        assertEquals("3件", text(a, R.id.tvCount));
        // the keyword promotion heads the list, and leaves it in the grid
        assertTrue(a.adapter.getItem(0).promotionFlag);
        a.findViewById(R.id.toggleButtonColumns).performClick();
        draw();
        // The toggle switches to two columns and removes the promotion row. Toggling back puts it
        // at the head again.
        assertEquals(2, a.gridView.getNumColumns());
        assertFalse(a.adapter.getItem(0).promotionFlag);
        a.findViewById(R.id.toggleButtonColumns).performClick();
        assertTrue(a.adapter.getItem(0).promotionFlag);
        a.adapter.getView(0, null, a.gridView).performClick();
        // Tapping the promotion row opens its feature page through a general URL, not a detail
        // screen.
        assertEquals("http://localhost/feature/watch", shadowOf(a).getNextStartedActivity().getStringExtra("general_url"));

        a.findViewById(R.id.buttonOrder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the order dialog is price ascending. The button label changes to match, and
        // the query ends with sort1=price,A with the comma encoded as %2C.
        shadowOf(dialog).clickOnItem(2);
        draw();
        assertEquals(a.getString(R.string.sort_price_a), text(a, R.id.buttonOrder));
        assertTrue(query(), query().endsWith("&sort1=price%2CA"));
        // Prices rise from row 1 to row 3 after the reorder.
        assertEquals("9,800円", a.adapter.getItem(1).currentPrice);
        assertEquals("19,800円", a.adapter.getItem(3).currentPrice);
    }

    @Test
    public void pagingLoadsEveryPageThenStops() {
        // Five goods at two per page make three pages (2 + 2 + 1), so the last request must ask
        // for page 3. The loop allows at most five scrolls and stops as soon as hasMore is false.
        StubServer.pageSize = 2;
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));
        for (int i = 0; i < 5 && a.adapter.hasMore; i++) {
            // the user scrolls to the last row
            a.gridView.setSelection(a.adapter.getCount() - 1);
            draw();
        }

        assertTrue(query(), query().contains("&page=3"));
        // Once the last page has come, getCount equals getRawCount at 5.
        assertEquals(5, a.adapter.getRawCount());
        assertEquals(5, a.adapter.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.tv_listing_nodata).getVisibility());
    }

    @Test
    public void anOrderChosenWhileAPageLoadsIsTheOneListed() {
        // Three per page leaves two of the five goods on a second page, so hasMore is true after
        // launch.
        StubServer.pageSize = 3;
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));
        assertTrue(a.adapter.hasMore);

        // the user reaches the last row, then chooses an order before the next page has come
        a.adapter.getView(a.adapter.getCount() - 1, null, a.gridView);
        a.findViewById(R.id.buttonOrder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        draw();
        assertTrue(query(), query().contains("&sort1=price%2CA"));
        // The cheapest item heads the list, so the listing comes from the new order and not from
        // the page that was loading.
        assertEquals("4,980円", a.adapter.getItem(0).currentPrice);
    }

    @Test
    public void aFailedPageStillLetsANewOrderLoad() {
        // Only the launch's first page fails; the flag is cleared so the reorder request can
        // succeed.
        StubServer.failing = true;
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));
        StubServer.failing = false;

        a.findViewById(R.id.buttonOrder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        draw();
        // The new order loads all five goods despite the earlier failure.
        assertEquals("5件", text(a, R.id.tvCount));
    }

    @Test
    public void noHitsShowTheNoDataView() {
        ListingActivity a = (ListingActivity) AppTest.launch(keyword("存在しない品物"));

        assertEquals("0件", text(a, R.id.tvCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_listing_nodata).getVisibility());
        assertEquals(View.GONE, a.gridView.getVisibility());
    }

    @Test
    public void keywordBoxValidatesThenSearchesInPlace() throws Exception {
        // Built with an ActivityController rather than AppTest.launch, so the same instance can
        // later receive onNewIntent.
        ActivityController<ListingActivity> c = Robolectric.buildActivity(ListingActivity.class, category(27, "アクセサリー・時計")).setup();
        AppTest.settle();
        ListingActivity a = c.get();

        // An empty keyword box shows the LIST1001 alert and starts nothing.
        a.findViewById(R.id.button_search).performClick();
        assertEquals(a.getString(R.string.LIST1001), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        ((EditText) a.findViewById(R.id.editText_keyword)).setText("リング");
        a.findViewById(R.id.button_search).performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), again.getComponent().getClassName());
        // The new search keeps the current category ID alongside the keyword.
        assertEquals(27, again.getIntExtra(ListingActivity.EXTRA_CATEGORY, -1));
        // singleTop: the system hands the intent to the shown screen
        c.newIntent(again);
        AppTest.settle();
        // The keyword becomes the title, and the query carries both the category and the keyword.
        assertEquals("リング", text(a, R.id.textView_title));
        assertEquals("1件", text(a, R.id.tvCount));
        assertTrue(query().contains("&categ_id=27&keyword=" + URLEncoder.encode("リング", "Shift_JIS")));
    }

    @Test
    public void filterButtonPassesTheSubCategories() {
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));

        a.findViewById(R.id.buttonFilter).performClick();
        AppTest.settle();
        // The filter intent carries the current category and the two subcategories the stub
        // returns for category 27.
        Intent filter = shadowOf(a).getNextStartedActivity();
        assertEquals(ListingFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(Integer.valueOf(27), ((ListingFilterInfo) filter.getSerializableExtra("filter_info")).categoryId);
        assertEquals(2, ((ArrayList<?>) filter.getSerializableExtra("subcategory")).size());
    }

    @Test
    public void filterButtonOpensAfterAFailedPage() {
        StubServer.failing = true;
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));
        StubServer.failing = false;

        a.findViewById(R.id.buttonFilter).performClick();
        AppTest.settle();
        Intent filter = shadowOf(a).getNextStartedActivity();
        // A failed first page must not leave the filter button dead.
        assertNotNull(filter);
        assertEquals(ListingFilterActivity.class.getName(), filter.getComponent().getClassName());
    }

    /**
     * Builds the row, clicks its favorite button, settles the request, and returns the resource ID
     * the button's background was created from, which shows the server's answer.
     */
    static int favorite(ListingActivity a, int position) {
        View row = a.adapter.getView(position, null, a.gridView);
        View button = row.findViewById(R.id.buttonFavorite);
        button.performClick();
        AppTest.settle();
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void favouriteAnswersAreShown() throws Exception {
        ListingActivity a = (ListingActivity) AppTest.launch(category(27, "アクセサリー・時計"));

        // signed out: the sign-in screen, nothing sent
        favorite(a, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StubServer.favorites.isEmpty());

        // signed in as LoginActivity does it
        LoginService login = new LoginService();
        // The token from loginRequest is passed to login, as the sign-in flow does.
        String token = login.loginRequest(a.getResources()).token;
        assertEquals(LoginService.LoginApiResultType.OK, login.login(a.getResources(), "testuser", "testpass1", token, false).type);
        // Sets the app's own signed-in flag, since the server session alone is not enough for this
        // test.
        PreferenceManager.getInstance(a).setLoginStatus(true);

        // The server now holds exactly goods 0's exhibit ID for this user.
        assertEquals(R.drawable.btn_favorite_added_l, favorite(a, 0));
        assertEquals(Arrays.asList(a.adapter.getItem(0).seqExhibitId), new ArrayList<>(StubServer.favorites.get("testuser")));
        // Adding goods 1 on the server first makes the server answer that it is already a
        // favorite.
        StubServer.favorites.get("testuser").add(a.adapter.getItem(1).seqExhibitId);
        assertEquals(R.drawable.btn_favorite_already_l, favorite(a, 1));
        // an item the server no longer has: the button stays usable
        a.adapter.getItem(2).seqExhibitId = 999;
        View row = a.adapter.getView(2, null, a.gridView);
        row.findViewById(R.id.buttonFavorite).performClick();
        AppTest.settle();
        assertTrue(row.findViewById(R.id.buttonFavorite).isEnabled());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // the server's session ended: the sign-in screen
        login.logout(a.getResources());
        favorite(a, 3);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
