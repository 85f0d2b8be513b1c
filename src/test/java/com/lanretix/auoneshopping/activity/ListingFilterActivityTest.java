/*
 * Robolectric tests of the listing filter screen, driven through its widgets. fromListing opens
 * the screen from category 27's listing by pressing the filter button, and the type, check and
 * refusal helpers fill in the form before the search button is pressed. Results are read from
 * three places: the query the next listing sent (ListingActivityTest.query), the filter_info extra
 * of the next started activity, and the latest alert dialog's message. Some tests set
 * StubServer.failing before the screen opens so that its deal list fails to load, and the rotation
 * tests recreate the activity through its ActivityController to see which state survives.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.ListingFilterInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class ListingFilterActivityTest {

    @Before
    public void setUp() {
        // Each test starts from AppTest.begin; signInKeepsNoPassword in LoginActivityTest calls it
        // mid-test to start the app again.
        AppTest.begin();
    }

    /** The filter screen as the listing of category 27 opens it. */
    static ListingFilterActivity fromListing() {
        // Category 27 is what the later asserts expect as the preselected spinner item and as the
        // filter_info category id.
        ListingActivity listing = (ListingActivity) AppTest.launch(ListingActivityTest.category(27, "アクセサリー・時計"));
        listing.findViewById(R.id.buttonFilter).performClick();
        // Lets the click's pending work run before follow looks for the activity it started.
        AppTest.settle();
        return (ListingFilterActivity) AppTest.follow(listing, 1);
    }

    static void type(ListingFilterActivity f, int id, String text) {
        ((EditText) f.findViewById(id)).setText(text);
    }

    static void check(ListingFilterActivity f, int id) {
        ((CheckBox) f.findViewById(id)).setChecked(true);
    }

    /**
     * Expected queries carry the Japanese keywords percent-encoded as Shift_JIS bytes, so the
     * expected strings are built the same way rather than typed out.
     */
    static String sjis(String s) throws Exception {
        return URLEncoder.encode(s, "Shift_JIS");
    }

    @Test
    public void filterSearchOpensTheListingWithEveryInput() throws Exception {
        ListingFilterActivity f = fromListing();

        assertEquals(f.getString(R.string.label_listing_filter_title), ((TextView) f.findViewById(R.id.textView_title)).getText());
        // Opened from a listing, the category spinner holds four entries with the listing's own
        // category selected; shortcut mode instead shows more than ten.
        assertEquals(4, f.categoryAdapter.getCount());
        assertEquals("アクセサリー・時計", ((Spinner) f.findViewById(R.id.spinner_category)).getSelectedItem().toString());
        // Six deal entries come from the deal list the screen loads; when that load fails,
        // dealListFailureStillSearches sees zero.
        assertEquals(6, f.dealAdapter.getCount());
        type(f, R.id.editText_keyword, "腕時計");
        type(f, R.id.editText_not_keyword, "レディース");
        ((Spinner) f.findViewById(R.id.spinner_category)).setSelection(1);
        ((Spinner) f.findViewById(R.id.spinner_deal)).setSelection(1);
        type(f, R.id.editText_price_min, "1000");
        type(f, R.id.editText_price_max, "20000");
        check(f, R.id.checkBox_sff);
        check(f, R.id.checkBox_ct);
        check(f, R.id.checkBox_rvcf);
        check(f, R.id.checkBox_st2);
        f.findViewById(R.id.buttonSearch).performClick();
        // Opened from a listing, a search closes the filter screen; in shortcut mode it stays
        // open.
        assertTrue(f.isFinishing());
        ListingActivity listing = (ListingActivity) AppTest.follow(f, 1);

        // Every input shows up in the query: category position 1 gives categ_id=2701, the price
        // fields become clow and chigh, each ticked box adds its own parameter, and deal position
        // 1 gives dt=M.
        assertEquals("srm=Y&non_gr=ex&e_scope=O&categ_id=2701&keyword=" + sjis("腕時計") + "&not_keyword=" + sjis("レディース")
                + "&sff=Y&ct=Y&rvcf=Y&st2=T,IC,SKEY&clow=1000&chigh=20000&dt=M&sort1=ppop30%2CD", ListingActivityTest.query());
        assertEquals("1件", ((TextView) listing.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void shortcutModeSearchesAllCategoriesAndStaysOpen() throws Exception {
        // An intent with no extras opens the screen in shortcut mode, with its own title.
        ListingFilterActivity f = (ListingFilterActivity) AppTest.launch(new Intent(RuntimeEnvironment.getApplication(), ListingFilterActivity.class));

        assertEquals(f.getString(R.string.label_shortcut_menu_search), ((TextView) f.findViewById(R.id.textView_title)).getText());
        // the top categories and "all", which is chosen
        assertEquals(f.getString(R.string.label_filter_category_all), ((Spinner) f.findViewById(R.id.spinner_category)).getSelectedItem().toString());
        assertTrue(f.categoryAdapter.getCount() > 10);
        type(f, R.id.editText_keyword, "時計");
        check(f, R.id.checkBox_ts_scope);
        check(f, R.id.checkBox_r);
        f.findViewById(R.id.buttonSearch).performClick();
        // Unlike the search from a listing, the screen stays open here.
        assertFalse(f.isFinishing());
        AppTest.follow(f, 1);

        // With "all" chosen there is no categ_id, not_keyword is sent empty, checkBox_ts_scope
        // adds ts_scope=O and checkBox_r sets dt=r.
        assertEquals("srm=Y&non_gr=ex&e_scope=O&keyword=" + sjis("時計") + "&not_keyword=&ts_scope=O&dt=r&sort1=ppop30%2CD",
                ListingActivityTest.query());
    }

    /**
     * Fills every text field and the category, presses search, asserts that nothing was started
     * and returns the latest dialog's message. Each call overwrites all four text fields, so
     * successive refusals on one screen never inherit text from earlier ones.
     */
    static String refusal(ListingFilterActivity f, String keyword, String notKeyword, int category, String min, String max) {
        type(f, R.id.editText_keyword, keyword);
        type(f, R.id.editText_not_keyword, notKeyword);
        ((Spinner) f.findViewById(R.id.spinner_category)).setSelection(category);
        type(f, R.id.editText_price_min, min);
        type(f, R.id.editText_price_max, max);
        f.findViewById(R.id.buttonSearch).performClick();
        assertNull(shadowOf(f).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void formRefusesWhatTheServerCannotSearch() {
        ListingFilterActivity f = fromListing();
        // A string of 101 'a' characters: the char array starts as all '\0' and each one is
        // replaced, giving a length the form refuses.
        String longText = new String(new char[101]).replace('\0', 'a');
        // Position 3 of this four-entry spinner is the "all" category.
        int all = 3;

        assertEquals(f.getString(R.string.LIST1002), refusal(f, longText, "", 0, "", ""));
        assertEquals(f.getString(R.string.LIST1003), refusal(f, "a", longText, 0, "", ""));
        // A keyword of only a space is refused when all categories are chosen (LIST1004).
        assertEquals(f.getString(R.string.LIST1004), refusal(f, " ", "", all, "", ""));
        // A price must be plain digits within range: -1, 12a and the 20-digit 10000000000000000000
        // each give LIST1005.
        assertEquals(f.getString(R.string.LIST1005), refusal(f, "", "", 0, "-1", ""));
        assertEquals(f.getString(R.string.LIST1005), refusal(f, "", "", 0, "", "12a"));
        assertEquals(f.getString(R.string.LIST1005), refusal(f, "", "", 0, "", "10000000000000000000"));

        // the largest price, and a category without keyword, are searched
        type(f, R.id.editText_price_max, "9999999999999999999");
        // This last search keeps the leftover state: empty keywords, category position 0 and the
        // 19-digit maximum price.
        f.findViewById(R.id.buttonSearch).performClick();
        ListingFilterInfo info = (ListingFilterInfo) shadowOf(f).getNextStartedActivity().getSerializableExtra("filter_info");
        // Category position 0 is sent as id 27, the listing's category.
        assertEquals(Integer.valueOf(27), info.categoryId);
    }

    @Test
    public void dealListFailureStillSearches() {
        ListingActivity listing = (ListingActivity) AppTest.launch(ListingActivityTest.category(27, "アクセサリー・時計"));
        listing.findViewById(R.id.buttonFilter).performClick();
        AppTest.settle();
        // Turned on after the listing has settled and before follow, so the failure hits the
        // filter screen's requests and not the listing's.
        StubServer.failing = true;
        ListingFilterActivity f = (ListingFilterActivity) AppTest.follow(listing, 1);

        assertEquals(0, f.dealAdapter.getCount());
        f.findViewById(R.id.buttonSearch).performClick();
        ListingFilterInfo info = (ListingFilterInfo) shadowOf(f).getNextStartedActivity().getSerializableExtra("filter_info");
        // The search still starts without a deal list, with dealType left null.
        assertNull(info.dealType);
    }

    @Test
    public void rotationKeepsTheForm() {
        ActivityController<ListingFilterActivity> c = Robolectric.buildActivity(ListingFilterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListingFilterActivity.class)).setup();
        AppTest.settle();
        ListingFilterActivity f = c.get();
        ((Spinner) f.findViewById(R.id.spinner_category)).setSelection(2);
        ((Spinner) f.findViewById(R.id.spinner_deal)).setSelection(3);
        type(f, R.id.editText_keyword, "コーヒー");
        check(f, R.id.checkBox_sff);
        // Cleared so that the asserts after recreate see only the requests made by the new
        // instance.
        StubServer.queries.clear();

        c.recreate();
        AppTest.settle();
        f = c.get();

        // the categories come from the saved state; the deal list is loaded again, the choice kept
        assertNull(StubServer.queries.get("/api/category"));
        assertNotNull(StubServer.queries.get("/api/deal"));
        // The spinner positions, keyword and ticked box all come back after recreate.
        assertEquals(2, ((Spinner) f.findViewById(R.id.spinner_category)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) f.findViewById(R.id.spinner_deal)).getSelectedItemPosition());
        assertEquals("コーヒー", ((EditText) f.findViewById(R.id.editText_keyword)).getText().toString());
        assertTrue(((CheckBox) f.findViewById(R.id.checkBox_sff)).isChecked());
    }

    /** The form for deal type i, whose deal list failed to load. */
    private static ActivityController<ListingFilterActivity> formWithNoDealList() {
        ListingFilterInfo given = new ListingFilterInfo();
        given.setCategoryId(27);
        given.dealType = "i";
        // An empty sub-category list is passed along with a filter whose deal type is i.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingFilterActivity.class)
                .putExtra(ListingFilterActivity.EX_FILTER_INFO, given)
                .putExtra(ListingFilterActivity.EX_SUB_CATEGORY, new java.util.ArrayList<>());
        // Failing only during setup and settle breaks the first deal-list load; switching it off
        // again lets the callers' recreate make requests normally.
        StubServer.failing = true;
        ActivityController<ListingFilterActivity> c = Robolectric.buildActivity(ListingFilterActivity.class, intent).setup();
        AppTest.settle();
        StubServer.failing = false;
        return c;
    }

    @Test
    public void rotationWithNoDealListKeepsTheGivenDealType() {
        ActivityController<ListingFilterActivity> c = formWithNoDealList();

        c.recreate();
        AppTest.settle();
        // Deal type i survives recreation even though no deal list was ever shown to choose it
        // from.
        assertEquals("i", c.get().getFilterInfo().dealType);
    }

    @Test
    public void rotationWithNoDealListKeepsTheTickedR() {
        ActivityController<ListingFilterActivity> c = formWithNoDealList();
        check(c.get(), R.id.checkBox_r);

        c.recreate();
        AppTest.settle();
        // Ticking checkBox_r replaces the given i with r, and that choice also survives
        // recreation.
        assertEquals("r", c.get().getFilterInfo().dealType);
    }
}
