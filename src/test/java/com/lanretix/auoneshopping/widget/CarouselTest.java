/*
 * Drives a Carousel inside a Robolectric activity with synthetic touch events, then checks its
 * paging, its indicator dots and its item clicks. setUp builds a three-item carousel and runs the
 * clock so that row, the HorizontalScrollView the tests scroll, has a width. The static helpers
 * touch, swipe, tap, frames and selectedDot are public so other tests can use them. Touches enter
 * at the window's decor view, so they take the same dispatch path as real input. The last test
 * opens DetailActivity and checks its thumbnail carousel when image loads finish out of order.
 */
package com.lanretix.auoneshopping.widget;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.DetailActivity;
import com.lanretix.auoneshopping.util.BitmapDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class CarouselTest {

    private Activity activity;
    private Carousel carousel;
    private HorizontalScrollView row;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        carousel = new Carousel(activity);
        List<Carousel.CarouselItem> items = new ArrayList<Carousel.CarouselItem>();
        for (int i = 0; i < 3; i++) {
            items.add(item(R.drawable.image_cache_no_image, new int[1]));
        }
        carousel.initUrlChildren(items, 1, 100, 40);
        activity.setContentView(carousel);
        // Until the clock runs the carousel is not laid out, so row.getWidth(), used as the page
        // size, would still be 0.
        frames(100);
        // Child 0 of the carousel is the scrolling row and child 1 the dot strip, as selectedDot
        // and the tests read them.
        row = (HorizontalScrollView) carousel.getChildAt(0);
    }

    /** An item showing the resource (none when null) that counts its clicks in clicks[0]. */
    private static Carousel.CarouselItem item(Integer resource, final int[] clicks) {
        // Both image callbacks return null, so a slot shows only its resource; a null resource
        // gives a slot that the third test expects to take no clicks.
        return new Carousel.CarouselResourceItem(resource) {
            @Override
            public Drawable getLoadingImage() {
                return null;
            }

            @Override
            public Drawable getFailedImage() {
                return null;
            }

            @Override
            public void onClick() {
                clicks[0]++;
            }
        };
    }

    /** Runs the clock: layout, the page animation's frames and the snap-back ticks. */
    public static void frames(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs each task that falls
        // due on the way, so animation frames and delayed posts finish within the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(Activity a, long down, long time, int action, float x, float y) {
        // A meta state of 0 means no modifier keys, and parents along the dispatch path get their
        // chance to intercept.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** A quick swipe of dx pixels across the middle of the view, as the system hands it to the window. */
    public static void swipe(Activity a, View v, int dx) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(a, t, t, MotionEvent.ACTION_DOWN, x, y);
        // With dx = -60 the finger is at x - 30 after 10 ms and lifts at x - 60 after 20 ms, about
        // 3 px per ms, a quick move the tests rely on being read as a fling.
        touch(a, t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, y);
        touch(a, t, t + 20, MotionEvent.ACTION_UP, x + dx, y);
        // A full second lets the page animation and any snap-back end before the caller reads
        // getScrollX.
        frames(1000);
    }

    /** A tap on the middle of the view. */
    public static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(a, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Down and up come 50 ms apart at one point with no move, and nothing runs the clock
        // afterwards, so posted work waits for the caller's frames or settle.
        touch(a, t, t + 50, MotionEvent.ACTION_UP, x, y);
    }

    /** The index of the dot that shows the selected indicator, -1 if none. */
    public static int selectedDot(Carousel c) {
        LinearLayout dots = (LinearLayout) c.getChildAt(1);
        // Drawables loaded from the same resource share one ConstantState, so comparing it by
        // identity tells whether a dot shows the selected image.
        Drawable.ConstantState on = c.getResources().getDrawable(R.drawable.xcs_indicator_dot_selected).getConstantState();
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (((ImageView) dots.getChildAt(i)).getDrawable().getConstantState() == on) {
                // The first match records its index and a second turns the result into -2, so a
                // test catches two marked dots as well as none.
                selected = selected == -1 ? i : -2;
            }
        }
        return selected;
    }

    @Test
    public void aFlingMovesOnePageAndItsDot() {
        // One page is the row's visible width, so page n sits at scrollX n * page.
        int page = row.getWidth();
        assertEquals(3, ((LinearLayout) carousel.getChildAt(1)).getChildCount());
        assertEquals(0, selectedDot(carousel));

        swipe(activity, row, -60);
        assertEquals(page, row.getScrollX());
        assertEquals(1, selectedDot(carousel));
        swipe(activity, row, 60);
        assertEquals(0, row.getScrollX());
        assertEquals(0, selectedDot(carousel));
    }

    @Test
    public void aFlingPastAnEndReachedByDraggingStaysAtThatEnd() {
        int page = row.getWidth();
        // where a slow drag to the last banner leaves the row, the marked page still the first
        row.scrollTo(2 * page, 0);
        // Flinging further left from the last page must not pass 2 * page, yet the dot must catch
        // up to 2; the mirror case below starts at 0 and flings right.
        swipe(activity, row, -60);
        assertEquals(2 * page, row.getScrollX());
        assertEquals(2, selectedDot(carousel));

        row.scrollTo(0, 0);
        swipe(activity, row, 60);
        assertEquals(0, row.getScrollX());
        assertEquals(0, selectedDot(carousel));
    }

    @Test
    public void aTapOnASlotWithoutItemClicksNone() {
        final int[] clicks = new int[1];
        List<Carousel.CarouselItem> items = new ArrayList<Carousel.CarouselItem>();
        for (Integer resource : new Integer[] {R.drawable.image_cache_no_image, null}) {
            items.add(item(resource, clicks));
        }
        // Calling initUrlChildren again on the laid-out carousel replaces its three items with
        // these two, both read below from the first page.
        carousel.initUrlChildren(items, 2, 100, 40);
        frames(100);
        LinearLayout page = (LinearLayout) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
        tap(activity, page.getChildAt(0));
        assertEquals(1, clicks[0]);
        frames(400);
        // the second slot has no image, so it records no item
        tap(activity, page.getChildAt(1));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void aThumbnailTappedWhileAnotherLoadsKeepsItsImage() {
        AppTest.begin();
        // a fresh downloader, its pool empty of what earlier tests loaded
        BitmapDownloader.getInstance(activity.getResources()).cancelDownload();
        Activity detail = AppTest.launch(new Intent(activity, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_DETAIL_ITEM_ID, 1000001));
        Carousel thumbnails = detail.findViewById(R.id.carouselThambnail);
        LinearLayout page = (LinearLayout) ((LinearLayout) ((HorizontalScrollView) thumbnails.getChildAt(0))
                .getChildAt(0)).getChildAt(0);
        ImageView image = detail.findViewById(R.id.ivItemImage);
        // the page scrolls down to the thumbnails, as a user does before tapping them
        thumbnails.requestRectangleOnScreen(new Rect(0, 0, thumbnails.getWidth(), thumbnails.getHeight()), true);
        tap(detail, page.getChildAt(0));
        AppTest.settle();
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // the second image is still loading when the first is tapped again
        tap(detail, page.getChildAt(1));
        tap(detail, page.getChildAt(0));
        AppTest.settle();
        // assertSame compares identity, so even reloading the first picture into a new Bitmap
        // would fail.
        assertSame(first, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
