/*
 * Builds ViewerActivity from a list of image URLs and plays the GL side: it calls the renderer's
 * onSurfaceChanged at 720x1280 with a GL10 proxy whose every call returns null. Touch tests stop
 * the viewer's frame loop first, feed hand-built multi-finger events, then call doFrame themselves
 * and read the pan x or the zoom scale. Paging tests use the next and previous buttons and taps,
 * then read the page label after idling the main looper. The controller field holds the current
 * activity, so tearDown can pause, stop and destroy it, which ends the loop's thread.
 */
package com.lanretix.auoneshopping.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.DetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(AppRunner.class)
public class ViewerActivityTest {

    /**
     * show() overwrites this field. pageArithmetic therefore destroys each viewer before building
     * the next, since otherwise only the last one would be torn down.
     */
    private ActivityController<ViewerActivity> controller;

    @Before
    public void setUp() {
        AppTest.begin();
    }

    /** Stops the viewer's animation loop, which runs on its own thread. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Shows the viewer for the intent and plays the GL side's part: the surface is made 720x1280
     * (a GL10 that does nothing), which creates the texture manager that paging waits for.
     */
    private ViewerActivity show(Intent intent) {
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        ViewerActivity v = controller.get();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        // Renderer is an inner class, so it is created on this viewer instance.
        v.new Renderer().onSurfaceChanged(gl, 720, 1280);
        AppTest.settle();
        return v;
    }

    private static Intent images(int count, int index) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int n = 1; n <= count; n++) {
            // Images are numbered from 1, and image_index counts from 0.
            urls.add("http://localhost/img/item/1000006_" + n + ".png");
        }
        return new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("name", "T")
                .putExtra("image_index", index).putStringArrayListExtra("image_url", urls);
    }

    private static String page(ViewerActivity v) {
        // Idling runs any posted update of the page label before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) v.findViewById(R.id.tv_page)).getText().toString();
    }

    private static void tap(ViewerActivity v, float x) {
        long now = SystemClock.uptimeMillis();
        // The down and up share one time and y = 600. Only x decides the tap's effect, on a
        // surface 720 wide.
        v.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 600, 0));
        v.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 600, 0));
    }

    /** Fingers at the given x, y pairs; the action's own finger is the one at index. */
    private static void fingers(ViewerActivity v, int action, int index, float... xy) {
        // The values come in x, y pairs, giving n fingers with pointer ids 0 to n - 1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The finger index goes into the action's pointer-index bits. For example,
        // ACTION_POINTER_DOWN with index 1 is 5 | (1 << 8) = 261.
        v.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Stops the viewer's frame clock, so the test plays its frames. */
    private static void stopFrames(ViewerActivity v) throws InterruptedException {
        // Waiting up to a second for the executor to end keeps the loop's own thread from running
        // a frame between the test's events and its own doFrame.
        v.loop.stop();
        v.loop.executor.awaitTermination(1, TimeUnit.SECONDS);
    }

    @Test
    public void liftingOneOfTwoFingersLeavesThePanToTheOther() throws Exception {
        ViewerActivity v = show(images(3, 0));
        stopFrames(v);
        // The second finger goes down at x 700 and is lifted, and the first then moves from 100 to
        // 110. The pan must be exactly 10, so the remaining finger carries on without jumping
        // toward the other finger's position.
        fingers(v, MotionEvent.ACTION_DOWN, 0, 100, 600);
        fingers(v, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 600, 700, 600);
        fingers(v, MotionEvent.ACTION_POINTER_UP, 1, 100, 600, 700, 600);
        fingers(v, MotionEvent.ACTION_MOVE, 0, 110, 600);
        v.doFrame(50);
        assertEquals(10f, v.x, 0.01f);
    }

    @Test
    public void liftingOneOfThreeFingersLeavesTheZoomToTheOtherTwo() throws Exception {
        ViewerActivity v = show(images(3, 0));
        stopFrames(v);
        fingers(v, MotionEvent.ACTION_DOWN, 0, 200, 600);
        fingers(v, MotionEvent.ACTION_POINTER_DOWN, 1, 200, 600, 600, 600);
        fingers(v, MotionEvent.ACTION_POINTER_DOWN, 2, 200, 600, 600, 600, 400, 300);
        // The third finger, at (400, 300), is lifted here and plays no part in the move that
        // follows.
        fingers(v, MotionEvent.ACTION_POINTER_UP, 2, 200, 600, 600, 600, 400, 300);
        // The two fingers spread from 400 to 600 apart, their radius from 200 to 300: the zoom grows by 100.
        fingers(v, MotionEvent.ACTION_MOVE, 0, 100, 600, 700, 600);
        v.doFrame(50);
        assertEquals(200f, v.scale, 0.01f);
    }

    @Test
    public void pagesTheItemImages() {
        // Item 1000001 is opened and its image clicked. The intent that DetailActivity starts
        // becomes the viewer's intent, so the title and image list come from the item.
        DetailActivity detail = (DetailActivity) AppTest.launch(new Intent(RuntimeEnvironment.getApplication(),
                DetailActivity.class).putExtra(DetailActivity.EXTRA_DETAIL_ITEM_ID, 1000001));
        detail.findViewById(R.id.ivItemImage).performClick();
        ViewerActivity v = show(shadowOf(detail).getNextStartedActivity());

        assertEquals("ステンレス クロノグラフ 腕時計 10気圧防水", ((TextView) v.findViewById(R.id.textView_title)).getText().toString());
        assertEquals("1/3", page(v));
        v.findViewById(R.id.button_next).performClick();
        assertEquals("2/3", page(v));
        // A tap at x 600, on the right of the 720-wide surface, moves forward one page.
        tap(v, 600);
        assertEquals("3/3", page(v));
        v.findViewById(R.id.button_previous).performClick();
        assertEquals("2/3", page(v));
    }

    @Test
    public void pageArithmetic() throws Exception {
        // portrait: one page a step, held at both ends; a middle tap does nothing
        ViewerActivity v = show(images(3, 2));
        assertEquals("3/3", page(v));
        v.findViewById(R.id.button_next).performClick();
        assertEquals("3/3", page(v));
        // A tap at x 100, on the left, moves back one page.
        tap(v, 100);
        assertEquals("2/3", page(v));
        Thread.sleep(350);
        // The tap at x 360, the middle of 720, leaves the page unchanged.
        tap(v, 360);
        assertEquals("2/3", page(v));
        v.findViewById(R.id.button_previous).performClick();
        // Two presses from page 2 reach page 1, and the second press is held at the first page.
        v.findViewById(R.id.button_previous).performClick();
        assertEquals("1/3", page(v));
        // turned to landscape on the odd last page: it stays in range
        controller.pause().stop().destroy();
        v = show(images(2, 1));
        // The viewer is built in portrait, and the landscape configuration is then delivered by
        // hand. Index 1 with two images must stay 1.
        RuntimeEnvironment.setQualifiers("+land");
        v.onConfigurationChanged(v.getResources().getConfiguration());
        assertEquals(1, v.page);

        // landscape: two pages a step, odd pages round up but never past the last page
        controller.pause().stop().destroy();
        // The landscape qualifier is still set. Index 1 of three images rounds up to the step that
        // ends on page 3, so the label reads 3/3.
        v = show(images(3, 1));
        assertEquals("3/3", page(v));
        controller.pause().stop().destroy();
        // With two images, index 1 shows 2/2. Previous goes to 1/2, and next returns to 2/2, never
        // past the last page.
        v = show(images(2, 1));
        assertEquals("2/2", page(v));
        v.findViewById(R.id.button_previous).performClick();
        assertEquals("1/2", page(v));
        v.findViewById(R.id.button_next).performClick();
        assertEquals("2/2", page(v));
    }
}
