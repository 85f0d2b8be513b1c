/*
 * Tests the related-goods screen opened from an item id and an image URL. It sends an xcs search
 * to the stub server and shows a search animation. After that it lays the related categories
 * across a Workspace of screens, three lists per screen, and opens a detail popup for a tapped
 * goods. open builds the VIEW URI the screen reads, and pass advances the main looper's clock and
 * settles. text and list map a category index to screen index / 3 and slot index % 3 through the
 * TEXTS and LISTS tables. field reads WorkspaceIndicator's private ints by reflection.
 */
package com.lanretix.auoneshopping.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.adapter.XcsGoodsAdapter;
import com.lanretix.auoneshopping.dao.GoodsBrowseLogDao;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.dto.CategoryDto;
import com.lanretix.auoneshopping.dto.SimpleDetailGoodsDto;
import com.lanretix.auoneshopping.entity.Goods;
import com.lanretix.auoneshopping.service.GoodsService;
import com.lanretix.auoneshopping.util.CategoryUtils;

import jp.co.belvirio.android.util.view.Workspace;
import jp.co.belvirio.android.util.view.WorkspaceIndicator;
import jp.co.belvirio.android.util.widget.CacheableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class XcsActivityTest {

    /**
     * The key goods the screen is opened for in most tests.
     */
    private static final int KEY_ID = 1000001;
    private static final String KEY_IMAGE = "http://localhost/img/item/1000001_1.png";
    /**
     * TEXTS and LISTS are indexed by slot 0 to 2 (left, centre, right) of a screen, so their order
     * must match index % 3 in text and list.
     */
    private static final int[] TEXTS = {R.id.xcs_workspace_screen_list_category_text_0,
            R.id.xcs_workspace_screen_list_category_text_1, R.id.xcs_workspace_screen_list_category_text_2};
    private static final int[] LISTS = {R.id.xcs_workspace_screen_left_list,
            R.id.xcs_workspace_screen_center_list, R.id.xcs_workspace_screen_right_list};

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** The start DetailActivity, MainActivity's links and the browse-history grid send. */
    private static XcsActivity open(int itemId, String imageUrl) {
        Uri uri = XcsActivity.XCS_URI.buildUpon().appendQueryParameter("item_id", String.valueOf(itemId))
                .appendQueryParameter("item_image_url", Uri.encode(imageUrl)).build();
        return (XcsActivity) AppTest.launch(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Moves the clock and lets what it starts settle. */
    private static void pass(long millis) {
        // idleFor moves the paused main looper's clock by millis and runs delayed work that falls
        // due. The 2500 ms used after open gets past the search animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppTest.settle();
    }

    private static int field(WorkspaceIndicator indicator, String name) throws Exception {
        Field f = WorkspaceIndicator.class.getDeclaredField(name);
        // setAccessible lets the test read the private int; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        f.setAccessible(true);
        return f.getInt(indicator);
    }

    private static String text(Workspace workspace, int index) {
        // For example, index 4 maps to screen 1, slot 1 (the centre) and index 6 to screen 2, slot
        // 0.
        return ((TextView) workspace.getChildAt(index / 3).findViewById(TEXTS[index % 3])).getText().toString();
    }

    private static ListView list(Workspace workspace, int index) {
        return (ListView) workspace.getChildAt(index / 3).findViewById(LISTS[index % 3]);
    }

    private static String name(int categoryId) {
        // Expected names come from CategoryUtils' resource mapping, not from the server's text.
        return RuntimeEnvironment.getApplication().getString(CategoryUtils.getCategoryNameResId(categoryId));
    }

    @Test
    public void showsTheRelatedGoodsOfTheKeyGoods() {
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);

        // The search request is recorded with item_id and tf=android as its query string.
        assertEquals("item_id=" + KEY_ID + "&tf=android", StubServer.queries.get("/api/xcs/search"));
        assertEquals("関連商品を検索中…", ((TextView) activity.findViewById(R.id.xcs_search_anim_header_text)).getText().toString());
        CacheableImageView header = activity.findViewById(R.id.xcs_header_cell_image);
        // The header image must already be decoded, and the key image must be stored in
        // ImageCacheDao.
        assertTrue(header.getDrawable() instanceof BitmapDrawable);
        assertNotNull(new ImageCacheDao(activity).getCache(KEY_IMAGE));

        pass(2500);
        // After 2500 ms the animation layout is gone from the view hierarchy, so findViewById
        // returns null.
        assertNull(activity.findViewById(R.id.xcs_search_anim_layout));
        Workspace workspace = activity.findViewById(R.id.xcs_workspace);
        assertEquals(View.VISIBLE, workspace.getVisibility());
        // 7 categories: the key goods' own (accessories) in the middle, index 3 on screen 1.
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(name(27), text(workspace, 3));
        Goods goods = (Goods) list(workspace, 3).getAdapter().getItem(0);
        // The first goods in the key category's list must have id 1000002.
        assertEquals(1000002, goods.id);
    }

    @Test
    public void placesOneToNineCategoriesByOrderOnTheirScreens() throws Exception {
        for (int n = 1; n <= 9; n++) {
            // relatedCategories sets how many categories the stub server answers with.
            StubServer.relatedCategories = n;
            XcsActivity activity = open(KEY_ID, KEY_IMAGE);
            pass(2500);
            // Fetches the same answer the screen used, to learn each category's order.
            CategoryDto[] answer = new GoodsService(activity).search(KEY_ID);
            assertEquals(n, answer.length);
            Workspace workspace = activity.findViewById(R.id.xcs_workspace);
            // (n + 2) / 3 rounds up: 7 categories give 3 screens, 3 give 1, and 4 give 2.
            assertEquals((n + 2) / 3, workspace.getChildCount());
            // Order 1 in the middle, then even orders one step further left and odd ones right.
            int center = n / 2;
            for (CategoryDto category : answer) {
                int order = category.category.order;
                // For n = 7 the centre is 3: order 1 goes to 3, 2 to 2, 3 to 4, 4 to 1, 5 to 5, 6
                // to 0 and 7 to 6.
                int index = order == 1 ? center : order % 2 == 0 ? center - order / 2 : center + order / 2;
                assertEquals("n=" + n + " order " + order, name(category.category.id), text(workspace, index));
            }
            // The shown screen is the one holding the centre index.
            int shown = center / 3;
            assertEquals("n=" + n, shown, workspace.getCurrentScreen());
            WorkspaceIndicator indicator = activity.findViewById(R.id.xcs_workspace_indicator);
            // The indicator's itemCount must equal the screen count, and indicatedIndex the shown
            // screen.
            assertEquals(workspace.getChildCount(), field(indicator, "itemCount"));
            assertEquals(shown, field(indicator, "indicatedIndex"));
            // On the shown screen only slots with index < n get an adapter; for n = 2 the centre
            // is 1 on screen 0, so indices 0 and 1 are filled and 2 is not.
            for (int index = shown * 3; index < shown * 3 + 3; index++) {
                assertEquals("n=" + n + " index " + index, index < n, list(workspace, index).getAdapter() != null);
            }
            // Each loop's activity is finished before the screen is reopened with the next n.
            activity.finish();
        }
    }

    @Test
    public void flingsToTheLastScreen() throws Exception {
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);
        pass(2500);
        Workspace workspace = activity.findViewById(R.id.xcs_workspace);
        // Before any movement the third screen's list at index 6 has no adapter; it only gets one
        // after that screen is reached, as the end of the test checks.
        assertNull(list(workspace, 6).getAdapter());

        long t = SystemClock.uptimeMillis();
        // A synthetic drag goes down at x = 250, makes four moves 50 px further left 10 ms apart,
        // and lifts at x = 50 after 50 ms.
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        for (int i = 1; i <= 4; i++) {
            workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 50, 100, 0));
        }
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 100, 0));
        // One second is given for the scroll to come to rest.
        pass(1000);

        // The last of 3 screens holds one category; the listener marks it and fills its one list.
        assertEquals(2, workspace.getCurrentScreen());
        // The scroll must sit exactly two screen widths in, with screen 2 fully in place.
        assertEquals(2 * workspace.getWidth(), workspace.getScrollX());
        assertEquals(2, field((WorkspaceIndicator) activity.findViewById(R.id.xcs_workspace_indicator), "indicatedIndex"));
        View last = workspace.getChildAt(2);
        // The left separator is visible on the last screen and invisible on screen 1.
        assertEquals(View.VISIBLE, last.findViewById(R.id.xcs_workspace_screen_layout_left_separator).getVisibility());
        assertEquals(View.INVISIBLE, workspace.getChildAt(1)
                .findViewById(R.id.xcs_workspace_screen_layout_left_separator).getVisibility());
        assertNotNull(list(workspace, 6).getAdapter());
    }

    @Test
    public void popupViewsTheGoodsOrSearchesAroundIt() {
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);
        pass(2500);
        Workspace workspace = activity.findViewById(R.id.xcs_workspace);
        // Index 4 is the centre slot of screen 1, beside the key category at index 3.
        ListView books = list(workspace, 4);
        String booksName = text(workspace, 4);
        Goods goods = (Goods) books.getItemAtPosition(0);
        // The goods id is passed as the row id; the tap opens the detail popup and requests
        // /api/xcs/detail.
        books.performItemClick(books.getChildAt(0), 0, goods.id);
        AppTest.settle();

        // The popup is found through the application shadow's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View detail = popup.getContentView();
        assertEquals("exhibit_id=" + goods.id + "&tf=android", StubServer.queries.get("/api/xcs/detail"));
        assertFalse(((TextView) detail.findViewById(R.id.xcs_detail_content)).getText().toString().isEmpty());
        assertTrue(((TextView) detail.findViewById(R.id.xcs_detail_price)).getText().toString().endsWith("円"));
        assertTrue(((Workspace) detail.findViewById(R.id.xcs_detail_workspace)).getChildCount() > 0);

        // View: the goods page in MainActivity, and the goods in the browse history.
        detail.findViewById(R.id.xcs_detail_view_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The goods page needs PAGE_MOVE_KEY 8, GOODS_KEY and GOODS_DETAIL_URL, and that same URL
        // and the goods' thumbnail must appear in the browse log.
        assertEquals(8, started.getIntExtra("PAGE_MOVE_KEY", 0));
        assertEquals(goods.id, started.getIntExtra("GOODS_KEY", 0));
        String page = started.getStringExtra("GOODS_DETAIL_URL");
        assertTrue(page, page.endsWith(String.valueOf(goods.id)));
        assertEquals(page, new GoodsBrowseLogDao(activity).get(goods.id).itemURL);
        assertEquals(goods.thumbnailURL, new GoodsBrowseLogDao(activity).get(goods.id).thumbnailURL);

        // Search: a new search around that goods, its category now in the middle.
        detail.findViewById(R.id.xcs_detail_search_button).performClick();
        // Search dismisses the popup at once, before the new results arrive.
        assertFalse(popup.isShowing());
        pass(2500);
        pass(2500);
        assertEquals("item_id=" + goods.id + "&tf=android", StubServer.queries.get("/api/xcs/search"));
        // The tapped goods' category, taken from list index 4 before the search, must now be at
        // the middle index 3 on screen 1.
        assertEquals(booksName, text(workspace, 3));
        assertEquals(1, workspace.getCurrentScreen());

        // The header shows the popup of the key goods, now the searched one.
        activity.findViewById(R.id.xcs_header_cell_image).performClick();
        AppTest.settle();
        // The same PopupWindow is shown again, and the detail query now names the searched goods.
        assertTrue(popup.isShowing());
        assertEquals("exhibit_id=" + goods.id + "&tf=android", StubServer.queries.get("/api/xcs/detail"));
    }

    @Test
    public void aPopupOpenedBeforeTheLastOnesDetailArrivesShowsOnlyItsOwn() throws Exception {
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);
        pass(2500);
        Workspace workspace = activity.findViewById(R.id.xcs_workspace);
        // Two goods are taken from different lists so that their details compete for one popup.
        Goods first = (Goods) list(workspace, 3).getItemAtPosition(0);
        Goods second = (Goods) list(workspace, 4).getItemAtPosition(0);
        list(workspace, 3).performItemClick(list(workspace, 3).getChildAt(0), 0, first.id);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Dismissing and then tapping the second goods without settling leaves both detail
        // downloads running.
        popup.dismiss();
        list(workspace, 4).performItemClick(list(workspace, 4).getChildAt(0), 0, second.id);
        // Both downloads end before either result reaches the screen.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls AsyncTask's pool for up to 250 × 20 ms = 5 s until no task runs or waits, so both
        // results are ready before the main looper delivers either.
        for (int i = 0; i < 250 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
        AppTest.settle();

        View detail = popup.getContentView();
        // The second goods' detail is fetched again as the expectation; the popup must show its
        // title and image count, not the first goods'.
        SimpleDetailGoodsDto shown = new GoodsService(activity).searchSimpleDetail(second.id);
        assertEquals(shown.itemTitle, ((TextView) detail.findViewById(R.id.xcs_detail_content)).getText().toString());
        assertEquals(shown.imageURLs.length, ((Workspace) detail.findViewById(R.id.xcs_detail_workspace)).getChildCount());
    }

    @Test
    public void aPauseRightAfterTheResultsKeepsTheScreen() {
        // Built through a controller so the activity can be paused before the 2500 ms step.
        Uri uri = XcsActivity.XCS_URI.buildUpon().appendQueryParameter("item_id", String.valueOf(KEY_ID))
                .appendQueryParameter("item_image_url", Uri.encode(KEY_IMAGE)).build();
        ActivityController<XcsActivity> controller =
                Robolectric.buildActivity(XcsActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        AppTest.settle();
        // The animation's end falls while the activity is paused; on resume the workspace must
        // have replaced it.
        controller.pause();
        pass(2500);
        controller.resume();

        XcsActivity activity = controller.get();
        assertNull(activity.findViewById(R.id.xcs_search_anim_layout));
        assertNotNull(activity.findViewById(R.id.xcs_workspace));
    }

    @Test
    public void goodsImageDownloadsEndTheirThread() throws Exception {
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);
        pass(2500);
        Object adapter = list((Workspace) activity.findViewById(R.id.xcs_workspace), 3).getAdapter();
        // Reads the adapter's private mDownloadThread field by reflection.
        Field f = XcsGoodsAdapter.class.getDeclaredField("mDownloadThread");
        f.setAccessible(true);
        Thread thread = (Thread) f.get(adapter);
        // Waits up to 5 s; a thread still alive after that fails the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void failedSearchShowsItsDialogAndCloses() {
        // failing makes the stub server fail the search request.
        StubServer.failing = true;
        XcsActivity activity = open(KEY_ID, KEY_IMAGE);
        // The error dialog is expected right after open, with no clock advance.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_xcs_network_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        assertTrue(activity.isFinishing());
    }
}
