/*
 * Tests the top screen, launched fresh before each test, by clicking its views and reading the
 * intent it starts next. The areas covered are the keyword box and search button, the category
 * rows, the promotion rows with their keyword links, and the banner carousel. The package-visible
 * static helpers are shared with other tests. row finds a view under the n-th row of a list, and
 * campaign asserts a MainActivity start with PAGE_MOVE_KEY 10 and returns its CAMPAIGN_URL.
 * Carousel frame stepping and gestures go through CarouselTest's static helpers.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.widget.Carousel;
import com.lanretix.auoneshopping.widget.CarouselTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(AppRunner.class)
public class TopActivityTest {

    private TopActivity top;

    @Before
    public void setUp() {
        AppTest.begin();
        // The cast fails if the launched activity is not a TopActivity.
        top = (TopActivity) AppTest.launch(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class));
    }

    /** The row's view that takes the tap, found by id under a list's n-th row. */
    static View row(ViewGroup list, int n, int id) {
        // getChildAt(n) is the n-th row as laid out, and findViewById gives null if that row has
        // no view with the id.
        return list.getChildAt(n).findViewById(id);
    }

    /** The campaign page a tap opened in MainActivity. */
    static String campaign(Intent started) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The int extra is read with a default of 0, so a missing key fails against 10.
        assertEquals(10, started.getIntExtra("PAGE_MOVE_KEY", 0));
        return started.getStringExtra("CAMPAIGN_URL");
    }

    @Test
    public void keywordSearchTellsAnEmptyWordAndOpensTheListingOfAGoodOne() {
        // Pressing search with the box empty shows the LIST1001 message in a dialog and starts
        // nothing.
        top.findViewById(R.id.button_search).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(top.getString(R.string.LIST1001), shadowOf(error).getMessage());
        assertNull(shadowOf(top).getNextStartedActivity());

        EditText box = (EditText) top.findViewById(R.id.editText_keyword);
        box.setText("腕時計");
        // IME_ACTION_SEARCH takes the same path as the keyboard's search key, which must start
        // ListingActivity with the typed keyword.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent listing = shadowOf(top).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("腕時計", listing.getStringExtra("listing_keyword"));
    }

    @Test
    public void topCategoriesFromTheServerOpenTheirCategoryPage() {
        ViewGroup list = (ViewGroup) top.findViewById(R.id.layout_category);
        // The category layout must hold 21 child rows; row 1 is checked by name.
        assertEquals(21, list.getChildCount());
        assertEquals("音楽・映画・DVD", ((TextView) row(list, 1, R.id.textViewCategoryName)).getText().toString());

        row(list, 1, R.id.layoutForeground).performClick();
        // AppTest.follow with a count of 1 reaches the CategoryActivity the tap started, which
        // must show the name both as title and as path.
        CategoryActivity category = (CategoryActivity) AppTest.follow(top, 1);
        assertEquals("音楽・映画・DVD", ((TextView) category.findViewById(R.id.textView_title)).getText().toString());
        assertEquals("音楽・映画・DVD", ((TextView) category.findViewById(R.id.textViewPath)).getText().toString());
    }

    @Test
    public void promotedLinksOpenTheirCampaignAndUpToFourKeywordsTheirListing() {
        ViewGroup links = (ViewGroup) top.findViewById(R.id.layoutInformation);
        // The information layout must hold 3 rows; row 1's promotion opens the point campaign
        // page.
        assertEquals(3, links.getChildCount());
        assertEquals("ポイント10倍 対象ショップはこちら",
                ((TextView) row(links, 1, R.id.textViewPromotion)).getText().toString());
        row(links, 1, R.id.layoutForeground).performClick();
        assertEquals("http://localhost/feature/point", campaign(shadowOf(top).getNextStartedActivity()));

        // There are five promoted keywords but only four word views, so any four distinct words
        // from the five are accepted.
        Set<String> promoted = new HashSet<String>(Arrays.asList("腕時計", "スニーカー", "ヘッドホン", "コーヒー", "ワンピース"));
        Set<String> shown = new HashSet<String>();
        // All four words and the three dividers between them must be visible.
        for (int id : new int[] {R.id.textViewWord1, R.id.textViewWord2, R.id.textViewWord3, R.id.textViewWord4,
                R.id.textViewDivider1, R.id.textViewDivider2, R.id.textViewDivider3}) {
            assertEquals(View.VISIBLE, top.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.textViewWord1, R.id.textViewWord2, R.id.textViewWord3, R.id.textViewWord4}) {
            shown.add(((TextView) top.findViewById(id)).getText().toString());
        }
        // A set size of 4 proves that the shown words are distinct.
        assertEquals(4, shown.size());
        assertTrue(shown.toString(), promoted.containsAll(shown));

        TextView word = (TextView) top.findViewById(R.id.textViewWord3);
        word.performClick();
        Intent listing = shadowOf(top).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals(word.getText().toString(), listing.getStringExtra("listing_keyword"));
    }

    @Test
    public void bannerCarouselPagesByFlingAndOpensTheShownBanner() {
        Carousel carousel = (Carousel) top.findViewById(R.id.carousel_ad);
        // Steps carousel frames through CarouselTest before any child is read.
        CarouselTest.frames(100);
        View banners = carousel.getChildAt(0);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // Child 1 of the carousel must hold 3 children, matching the three banner links allowed
        // below.
        assertEquals(3, ((ViewGroup) carousel.getChildAt(1)).getChildCount());

        CarouselTest.tap(top, banners);
        String first = campaign(shadowOf(top).getNextStartedActivity());
        // A swipe of -100 must move the selection to dot 1.
        CarouselTest.swipe(top, banners, -100);
        assertEquals(1, CarouselTest.selectedDot(carousel));
        CarouselTest.tap(top, banners);
        String second = campaign(shadowOf(top).getNextStartedActivity());

        List<String> links = Arrays.asList("http://localhost/feature/timesale", "http://localhost/feature/free_shipping",
                "http://localhost/item/1000016");
        // Which banner shows first is not fixed, so each link is only checked to be one of the
        // three, and the two must differ.
        assertTrue(first, links.contains(first));
        assertTrue(second, links.contains(second));
        assertNotEquals(first, second);
    }
}
