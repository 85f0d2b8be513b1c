/*
 * Builds a CardWorkspace of three colored, clickable cards in a Robolectric activity, flicks it
 * left with hand-made touch events and checks that it lands on the second card. Touches enter at
 * the decor view. frames runs the clock and draws the window, so scrolling that only advances
 * while a frame is drawn, such as computeScroll, keeps moving.
 */
package jp.co.belvirio.android.util.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanretix.auoneshopping.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(AppRunner.class)
public class CardWorkspaceTest {

    private static void touch(Activity a, long down, long time, int action, float x, float y) {
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** Runs the clock a second, drawing the window each frame as the display does. */
    private static void frames(Activity a) {
        View decor = a.getWindow().getDecorView();
        // An offscreen bitmap the size of the window gives draw a real canvas to paint into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms, about one second, each running the tasks that fall due and then
        // drawing one frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    @Test
    public void aQuickFlingShowsTheNextCard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CardWorkspace cards = new CardWorkspace(activity, null);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            FrameLayout card = new FrameLayout(activity);
            card.setBackgroundColor(color);
            // Clickable cards take the down event themselves, so the workspace must take over the
            // drag from a child that wants the touch.
            card.setClickable(true);
            cards.addView(card);
        }
        activity.setContentView(cards);
        frames(activity);
        assertEquals(0, cards.getCurrentScreen());

        // a quick flick to the left that reveals far less than half of the next card
        float x = cards.getWidth() * 0.6f;
        float y = cards.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, t, t + 10, MotionEvent.ACTION_MOVE, x - 20, y);
        touch(activity, t, t + 20, MotionEvent.ACTION_MOVE, x - 40, y);
        touch(activity, t, t + 30, MotionEvent.ACTION_UP, x - 50, y);
        frames(activity);

        assertEquals(1, cards.getCurrentScreen());
        // Card n sits at scrollX n times the workspace width, so card 1 rests at one width.
        assertEquals(cards.getWidth(), cards.getScrollX());
    }
}
