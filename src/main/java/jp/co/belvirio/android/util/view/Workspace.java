package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A horizontal pager of child "screens". Each child is as wide as the workspace and sits at
 * index * width. A horizontal drag beyond the touch slop moves the screens; on release they snap
 * to the nearest screen, or to the next one in the direction of a fling.
 */
public class Workspace extends ViewGroup {

	/**
	 * Called when the scroll has settled on a screen.
	 */
	public interface WorkspaceListener {
		void onScreenChanged(int screenIndex);
	}

	private static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	protected int defaultScreen = 0;
	protected int currentScreen;
	/**
	 * The screen a running snap goes to; INVALID_SCREEN (-1) when none.
	 */
	protected int nextScreen = INVALID_SCREEN;
	protected int touchSlop;
	protected float lastMotionX;
	protected float lastMotionY;
	protected CustomScroller scroller;

	private int touchState = TOUCH_STATE_REST;
	private int minimumVelocity;
	private int maximumVelocity;
	private VelocityTracker velocityTracker;
	private boolean flingable = true;
	/**
	 * Width of the last layout, 0 before the first one.
	 */
	private int layoutWidth;
	private WorkspaceListener workspaceListener;
	/**
	 * Steps the scroll once per frame. It does not wait for a draw to call computeScroll, so a
	 * snap also settles while nothing is drawn.
	 */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			computeScroll();
		}
	};

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new CustomScroller(context);
		currentScreen = defaultScreen;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setWorkspaceListener(WorkspaceListener listener) {
		workspaceListener = listener;
	}

	/**
	 * Turns swiping on or off. Snapping from code works either way.
	 */
	public void setFlingable(boolean flingable) {
		this.flingable = flingable;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	public int getScreenCount() {
		return getChildCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	/**
	 * On the first layout, and whenever the width changes, the scroll is put on the current
	 * screen; this is where a snap asked for before the first layout takes effect.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int width = right - left;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
			}
		}
		if (width != layoutWidth) {
			layoutWidth = width;
			scroller.abortAnimation();
			if (nextScreen != INVALID_SCREEN) {
				currentScreen = nextScreen;
				nextScreen = INVALID_SCREEN;
			}
			scrollTo(currentScreen * width, 0);
		}
	}

	/**
	 * Scrolls to the screen (clamped to the children) and tells the listener once it settles.
	 * Before the first layout the screen is only taken as the current one; the first layout
	 * shows it, without calling the listener.
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (getWidth() == 0) {
			currentScreen = whichScreen;
			return;
		}
		nextScreen = whichScreen;
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0);
		postScrollStep();
	}

	/**
	 * Snaps once the pending layout and touch handling are done.
	 */
	public void dispatchSnapToScreen(final int whichScreen) {
		post(new Runnable() {
			@Override
			public void run() {
				snapToScreen(whichScreen);
			}
		});
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postScrollStep();
		} else if (nextScreen != INVALID_SCREEN) {
			currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));
			nextScreen = INVALID_SCREEN;
			if (workspaceListener != null) {
				workspaceListener.onScreenChanged(currentScreen);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!flingable) {
			return false;
		}
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = x;
			lastMotionY = y;
			// A touch during a snap catches the screens and goes on as a drag.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final float xDiff = Math.abs(x - lastMotionX);
			// Only a mostly horizontal move takes the gesture from the children.
			if (xDiff > touchSlop && xDiff > Math.abs(y - lastMotionY)) {
				touchState = TOUCH_STATE_SCROLLING;
				lastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		default:
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!flingable) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		final float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				touchState = TOUCH_STATE_SCROLLING;
			}
			lastMotionX = x;
			lastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_REST && Math.abs(x - lastMotionX) > touchSlop) {
				touchState = TOUCH_STATE_SCROLLING;
				lastMotionX = x;
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				final int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				final int scrollX = (int) (getScrollX() + lastMotionX - x);
				scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
				lastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				final int velocityX = (int) velocityTracker.getXVelocity();
				// A positive velocity is a fling to the right, toward the previous screen.
				if (velocityX > minimumVelocity && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -minimumVelocity && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToDestination();
				}
			}
			releaseVelocityTracker();
			touchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (touchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			releaseVelocityTracker();
			touchState = TOUCH_STATE_REST;
			break;
		default:
			break;
		}
		return true;
	}

	private void postScrollStep() {
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	/**
	 * Snaps to the screen that covers most of the view.
	 */
	private void snapToDestination() {
		final int width = getWidth();
		if (width > 0) {
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
