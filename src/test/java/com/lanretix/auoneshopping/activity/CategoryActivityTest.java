/*
 * Tests CategoryActivity as TopActivity starts it and as it starts itself one level deeper: the
 * breadcrumb path, the sub-category rows, the hand-off to ListingActivity, and a promotion area
 * that changes with the category and depth. The static helpers lean on TopActivityTest to find a
 * row's view and read the campaign URL from a started intent, and on CarouselTest to advance
 * frames and tap banners. Expected names, ids and URLs are those the StubServer serves.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.ResolutionUtil;
import com.lanretix.auoneshopping.widget.Carousel;
import com.lanretix.auoneshopping.widget.CarouselTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class CategoryActivityTest {

    @Before
    public void setUp() {
        // Resets the StubServer and the app's singletons; each test then launches its own screens.
        AppTest.begin();
    }

    /** The intent TopActivity's category row sends. */
    static Intent fromTop(int id, String name) {
        // Carries no depth or top-category extras, unlike the starts the screen makes for its own
        // sub-categories.
        return new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("category_category_id", id).putExtra("category_category_name", name)
                .putExtra("category_parent_name", "トップ");
    }

    static String text(CategoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the n-th sub-category row. */
    static void pick(CategoryActivity a, int n) {
        // The tap goes to the row's foreground layout, found through TopActivityTest's row helper.
        TopActivityTest.row((ViewGroup) a.findViewById(R.id.layout_category), n, R.id.layoutForeground).performClick();
    }

    /**
     * Checks the start is a ListingActivity for the given category; the default of -1 makes a
     * missing extra fail. Returns the intent so callers can check more extras.
     */
    static Intent listing(Intent started, int category) {
        assertEquals(ListingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(category, started.getIntExtra("listing_category", -1));
        return started;
    }

    @Test
    public void categoryPageShowsItsPathAndSubsAndListsItsOwnGoods() {
        CategoryActivity sports = (CategoryActivity) AppTest.launch(fromTop(5, "スポーツ・アウトドア"));
        assertEquals("スポーツ・アウトドア", text(sports, R.id.textViewPath));
        // Category 5 has two sub-category rows at the StubServer.
        assertEquals(2, ((ViewGroup) sports.findViewById(R.id.layout_category)).getChildCount());

        pick(sports, 0);
        // follow launches the sub-category screen the tap started.
        CategoryActivity outdoor = (CategoryActivity) AppTest.follow(sports, 1);
        assertEquals("アウトドア", text(outdoor, R.id.textView_title));
        assertEquals("スポーツ・アウトドア > アウトドア", text(outdoor, R.id.textViewPath));
        outdoor.findViewById(R.id.categoryListing).performClick();
        // The listing link on the sub-category page lists category 501's own goods under its own
        // name.
        assertEquals("アウトドア", listing(shadowOf(outdoor).getNextStartedActivity(), 501)
                .getStringExtra("listing_category_name"));
    }

    @Test
    public void subCategoriesGoOneDepthDownThenToTheListingAndALeafGoesStraightThere() {
        CategoryActivity sports = (CategoryActivity) AppTest.launch(fromTop(5, "スポーツ・アウトドア"));
        pick(sports, 0);
        Intent deeper = shadowOf(sports).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), deeper.getComponent().getClassName());
        // The child start carries depth 3 and top category 5, so deeper screens keep track of
        // their root.
        assertEquals(3, deeper.getIntExtra("category_category_depth", 0));
        assertEquals(5, deeper.getIntExtra("category_top_category_id", 0));

        CategoryActivity outdoor = (CategoryActivity) AppTest.launch(deeper);
        pick(outdoor, 1);
        // The second row under アウトドア is a leaf: the tap goes straight to the listing for 50102.
        listing(shadowOf(outdoor).getNextStartedActivity(), 50102);

        CategoryActivity antiques = (CategoryActivity) AppTest.launch(fromTop(6, "アンティーク・コレクション"));
        // A category without sub-categories starts its listing on its own at launch and finishes
        // itself.
        listing(shadowOf(antiques).getNextStartedActivity(), 6);
        assertTrue(antiques.isFinishing());
    }

    /** The width of one carousel page: n banners of the given width, each with 2 dp either side. */
    static int page(CategoryActivity a, int n, int width) {
        // Worked example: if each dp converts to one pixel, two 130 dp banners give 2 * (2 * 2 +
        // 130) = 268. Each dp term is converted separately before the sum.
        return n * (2 * ResolutionUtil.dipToPx(2, a) + ResolutionUtil.dipToPx(width, a));
    }

    /** The campaign page that a tap on the first banner of the carousel's first page opens. */
    static String banner(CategoryActivity a) {
        // Two levels into the carousel reach the first page's row; two more from there reach the
        // first banner's view.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((Carousel) a.findViewById(R.id.carousel_ad)).getChildAt(0)).getChildAt(0);
        CarouselTest.frames(100);
        CarouselTest.tap(a, ((ViewGroup) row.getChildAt(0)).getChildAt(0));
        return TopActivityTest.campaign(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void promotionKindFollowsTheCategoryAndTheBannersItsTopAndDepth() {
        CategoryActivity doubled = (CategoryActivity) AppTest.launch(fromTop(1, "タレント・キャラクターグッズ"));
        View banners = ((Carousel) doubled.findViewById(R.id.carousel_ad)).getChildAt(0);
        // Category 1 lays out two 130 dp banners per page.
        assertEquals(page(doubled, 2, 130), banners.getLayoutParams().width);
        assertEquals("http://localhost/feature/pickup", banner(doubled));

        CategoryActivity text = (CategoryActivity) AppTest.launch(fromTop(2, "音楽・映画・DVD"));
        // Category 2 hides the carousel and shows text promotion rows instead.
        assertEquals(View.GONE, text.findViewById(R.id.carousel_ad).getVisibility());
        ViewGroup promos = (ViewGroup) text.findViewById(R.id.layout_category_promotion);
        assertEquals(1, promos.getChildCount());
        assertEquals("まとめ買いでお得", ((TextView) TopActivityTest.row(promos, 0, R.id.textViewPromotion)).getText().toString());
        TopActivityTest.row(promos, 0, R.id.layoutForeground).performClick();
        // Tapping that promotion row opens its campaign page.
        assertEquals("http://localhost/feature/bulk", TopActivityTest.campaign(shadowOf(text).getNextStartedActivity()));

        // a sub-category of the double-banner top category, one depth down: one banner, its own master
        CategoryActivity single = (CategoryActivity) AppTest.launch(fromTop(101, "キャラクターグッズ")
                .putExtra("category_category_depth", 3).putExtra("category_top_category_id", 1));
        banners = ((Carousel) single.findViewById(R.id.carousel_ad)).getChildAt(0);
        // One 306 dp banner per page, opening its own campaign.
        assertEquals(page(single, 1, 306), banners.getLayoutParams().width);
        assertEquals("http://localhost/feature/ranking", banner(single));
    }
}
