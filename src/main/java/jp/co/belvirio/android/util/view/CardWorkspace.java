/*
 * Shows a row of child cards one at a time and moves between them by drag, fling, arrow-key focus
 * moves or child focus requests. While a drag or snap is in progress it draws bitmap snapshots
 * instead of the live children. The current card's snapshot is scaled into the span
 * currentLeft..currentRight, and the left or right neighbour fills the rest of that card's slot.
 * Touch events flow through onInterceptTouchEvent and onTouchEvent into scrollCard and
 * setCurrentXPosition. On release, setCardFitToScreen picks a target and snapToScreen starts the
 * scroller. computeScroll moves the edges until the animation ends, then commits displayCard,
 * drops the snapshots and scrolls to the new card.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CardWorkspace extends Workspace implements ViewGroup.OnHierarchyChangeListener {

    /**
     * Largest number of historical samples a move event may carry; scrollCard ignores busier
     * events.
     */
    private static final int HISTORY_SIZE = 60;
    /**
     * Maximum number of pixels the first or last card can be squeezed when dragged past the end of
     * the row.
     */
    private static final int BOUND_CARD_MAX_DELTA = 42;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private static final int INVALID_CARD = -1;
    private static final int ADJACENT_LEFT_CARD = -1;
    private static final int ADJACENT_RIGHT_CARD = 1;
	
	/**
	 * Fling threshold in pixels per second, because velocity is computed with a 1000 ms unit.
	 */
	private static final int SNAP_VELOCITY = 100;

	/**
	 * currentLeft and currentRight are the content-space edges the current card's snapshot is
	 * drawn between. At rest they equal displayCard*width and that plus width.
	 */
	private int currentLeft;
	private int currentRight;
    /**
     * Logical card being shown, as opposed to the child index held in currentScreen.
     */
    private int displayCard;
	private int touchState;
	private int cardCount;
	
	private boolean visibleCardChildren = false;
	private boolean cardCacheFlag;
	private boolean changingCard;
	private boolean scrolling;
	private boolean allowLongPress;
	
	private Bitmap currentBitmap;
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	
	private float maximumVelocity;

	private int lastScrollX;
	private boolean firstLayout = true;
	private int nextDisplayCard = INVALID_CARD;
	
	/**
	 * Damped overscroll accumulated at the first or last card. It is kept within -42..42 and reset
	 * to zero by every snap.
	 */
	private float boundCardScroll = 0.0f;

    /**
     * Reused on every draw so dispatchDraw allocates nothing.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Paint paint = new Paint();

	private VelocityTracker velocityTracker;
	
	public CardWorkspace(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setDither(false);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// Half the system touch slop, so horizontal drags are claimed sooner.
		touchSlop = configuration.getScaledTouchSlop() / 2;
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		displayCard = defaultScreen;
        // Listens to child additions and removals so cardCount follows the child list; it stays 0
        // until a child is added.
        setOnHierarchyChangeListener(this);
    }
	
	public CardWorkspace(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		// A request from the current card while no animation runs needs no move. Otherwise the
		// requesting child is translated into a card offset. Moving from child 0 to the last child
		// means one card back, and from the last child to child 0 means one card forward. Any
		// other case shifts by the index difference, so with currentScreen 2 and child 3 the
		// target is displayCard+1.
		int card = indexOfChild(child);
		if(card == currentScreen && scroller.isFinished()) {
			return false;
		} else {
			if (currentScreen == 0 && card == cardCount - 1 && displayCard > 0) {
				snapToScreen(displayCard - 1);
			} else if (currentScreen == cardCount - 1 && card == 0 && displayCard < cardCount - 1) {
				snapToScreen(displayCard + 1);
			} else {
				snapToScreen(displayCard + card - currentScreen);
			}
			return true;
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Without snapshots the live children are drawn. With them, the current card is scaled
		// into left..right. The right neighbour fills the gap when the card is squeezed from the
		// right, and the left neighbour when it is squeezed from the left.
		int left = currentLeft;
		int right = currentRight;
		int displayLeft = displayCard * getWidth();
		int displayRight = displayLeft + getWidth();
		if(currentBitmap == null) {
			super.dispatchDraw(canvas);
		} else {
			drawBitmap(canvas, currentBitmap, left, right);
			if(left == displayLeft && right < displayRight && rightBitmap != null) {
				drawBitmap(canvas, rightBitmap, right, displayRight);
			} else if(left > displayLeft && right == displayRight && leftBitmap != null) {
				drawBitmap(canvas, leftBitmap, displayLeft, left);
			}
		}
	}
	
	/**
	 * The whole bitmap is stretched into the horizontal span; the height is kept at the bitmap's
	 * own height.
	 */
	private void drawBitmap(Canvas canvas, Bitmap bitmap, int left, int right) {
		int sw = bitmap.getWidth();
		int sh = bitmap.getHeight();
		srcRect.set(0, 0, sw, sh);
		dstRect.set(left, 0, right, sh);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}
	
	@Override 
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// Focuses the child being snapped to if a snap is pending, otherwise the current child. It
		// reports false in both cases.
		int focusableCard = (nextScreen != INVALID_CARD) ? nextScreen : currentScreen;
		getChildAt(focusableCard).requestFocus(direction, previouslyFocusedRect);
		return false;
	}
	
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Left and right focus moves that no child can handle flip to the neighbouring card if one
		// exists; otherwise the superclass handles them.
		if (direction == View.FOCUS_LEFT) {
			if (displayCard > 0) {
				scrollLeft();
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (displayCard < cardCount - 1) {
				scrollRight();
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		final int action = ev.getAction();
		final float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Touching during an animation aborts it, so the next computeScroll finds the scroller
			// finished and commits the pending card at once.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_SCROLLING) {
				// Positive when the finger moves left, which squeezes the current card from its
				// right edge.
				int deltaX = (int) (lastMotionX - x);
				int historySize = ev.getHistorySize();
				// An event with too much history is consumed without updating lastMotionX, so its
				// distance is carried into the next move.
				if(scrollCard(historySize, deltaX, cardCacheFlag)) {
					return true;
				}
				// The first move after a down has rebuilt the snapshots; later moves reuse them.
				cardCacheFlag = false;
				lastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				// Velocity is in pixels per second, capped at the system maximum fling velocity.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				setCardFitToScreen(velocityTracker);
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			touchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	/**
	 * Moves the cards by deltaX; at the first and last card the movement is
	 * damped and limited to BOUND_CARD_MAX_DELTA pixels.
	 * Returns true when the event carries too much history to be handled.
	 */
	public boolean scrollCard(int historySize, int deltaX, boolean cardCacheFlag) {
		// At the first card, a rightward drag with the card still touching its right edge is
		// damped by BOUND_CARD_MAX_DELTA/width. With width 480, deltaX -40 gives delta -3.5, and
		// setCurrentXPosition receives the truncated -3. The last card is treated the same way in
		// the other direction.
		if (historySize > HISTORY_SIZE) {
			return true;
		}
		if(cardCacheFlag && deltaX != 0) {
			refreshCardCache();
		}
		int displayLeft = displayCard * getWidth();
		int displayRight = displayLeft + getWidth();
		if (deltaX < 0) {
			if (displayCard == 0 && currentLeft >= displayLeft && currentRight >= displayRight) {
				float delta = (float) (deltaX * BOUND_CARD_MAX_DELTA) / (float) getWidth();
				// Caps the accumulated overscroll so the card is never squeezed past 42 pixels in
				// total.
				if(boundCardScroll + delta < -BOUND_CARD_MAX_DELTA){
					delta = -BOUND_CARD_MAX_DELTA - boundCardScroll;
				}
				boundCardScroll += delta;
				if(-BOUND_CARD_MAX_DELTA <= (int) boundCardScroll) {
					setCurrentXPosition((int)delta);
				}
			} else {
				setCurrentXPosition(deltaX);
			}
		} else if (deltaX > 0) {
			if (displayCard == cardCount - 1 && currentLeft <= displayLeft && currentRight <= displayRight) {		
				float delta = (float) (deltaX * BOUND_CARD_MAX_DELTA) / (float) getWidth();
				if(boundCardScroll + delta > BOUND_CARD_MAX_DELTA){
					delta = BOUND_CARD_MAX_DELTA - boundCardScroll;
				}
				boundCardScroll += delta;
				if((int) boundCardScroll <= BOUND_CARD_MAX_DELTA) {
					setCurrentXPosition((int)delta);
				}
			} else {
				setCurrentXPosition(deltaX);
			}
		}
		return false;
	}
	
	public void setCardFitToScreen(VelocityTracker velocityTracker) {
		velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
		int velocityX = (int) velocityTracker.getXVelocity();
		int screenWidth = getWidth();
		// Card under the scroll position offset by two thirds of a width. With width 480 and
		// scrollX 480, (480+320)/480 gives 1.
		int whichScreen = (getScrollX() + (screenWidth * 2 / 3)) / screenWidth;
		// A rightward fling goes back one card and a leftward fling goes forward one card, each
		// only if that card exists. Slower releases fall back to snapToDestination, which decides
		// by how far the card is squeezed.
		if (velocityX > SNAP_VELOCITY && displayCard > 0) {
			if (whichScreen <= displayCard) {
				snapToScreen(displayCard - 1);
			} else {
				snapToScreen(displayCard);
			}
		} else if (velocityX < -SNAP_VELOCITY && displayCard < getCardCount() - 1) {
			if(whichScreen >= displayCard) {
				snapToScreen(displayCard + 1);
			} else {
				snapToScreen(displayCard);
			}
		} else {
			snapToDestination();
		}
	}
	
	public void scrollLeft() {
		// Ignored while a snap is pending or the scroller is still running, so repeated key
		// presses cannot queue several flips.
		if (nextScreen == INVALID_CARD && displayCard > 0 && scroller.isFinished()) {
			snapToScreen(displayCard - 1);
		}
	}
	
	public void scrollRight() {
		if (nextScreen == INVALID_CARD && displayCard < getCardCount() - 1 && scroller.isFinished()) {
			snapToScreen(displayCard + 1);
		}
	}
	
	@Override
	public void computeScroll() {
		// While the scroller runs, each step's change in X becomes a squeeze delta for
		// setCurrentXPosition, tracked through lastScrollX.
		scrolling = scroller.computeScrollOffset();
		int currX = scroller.getCurrX();
		int currY = scroller.getCurrY();
		if (scrolling) {
			setCurrentXPosition(currX - lastScrollX);
			lastScrollX = currX;
		} else if (nextScreen != INVALID_CARD) {
			// Once the animation ends and a snap is pending, snapshots are dropped so dispatchDraw
			// returns to live children. The target is clamped into 0..cardCount-1 and committed,
			// the edges are reset to the full card slot, and the view scrolls there.
			allClearCardCache();
			if (changingCard) {
				// When changingCard is set, the card two positions away in the direction of travel
				// is emptied by createNewPage.
				if (nextDisplayCard > 0 && nextDisplayCard < displayCard) {
					createNewPage(ADJACENT_LEFT_CARD);
				} else if (nextDisplayCard < cardCount - 1 && nextDisplayCard > displayCard){
					createNewPage(ADJACENT_RIGHT_CARD);
				}
				changingCard = false;
			}
			currentScreen = Math.max(0, Math.min(nextScreen, cardCount - 1));
			displayCard = Math.max(0, Math.min(nextDisplayCard, cardCount - 1));
			nextScreen = INVALID_CARD;
			nextDisplayCard = INVALID_CARD;
			currentLeft = displayCard * getWidth();
			currentRight = currentLeft + getWidth();
			scrollTo(currentLeft, currY);
		}
	}
	
	@Override
	public void snapToScreen(int whichCard) {
		// Requests made while an animation is running are dropped. The target is clamped to the
		// child range and stored as both nextScreen and nextDisplayCard.
		if (scroller.isFinished()) {
			int whichScreen = Math.max(0, Math.min(whichCard, getChildCount() - 1));
			nextScreen = whichScreen;
			nextDisplayCard = whichScreen;
			boundCardScroll = 0.0f;
			// A drag has already built its snapshots in refreshCardCache. Key-driven or
			// focus-driven snaps build them here instead.
			if (touchState != TOUCH_STATE_SCROLLING) {
				changeCardCache();
			}
			super.snapToScreen(whichScreen);
		}
	}
	
	private void snapToDestination() {
		int screenWidth = getWidth();
		int whichCard = displayCard;
		int left = currentLeft;
		int right = currentRight;
		int displayLeft = displayCard * getWidth();
		int displayRight = displayLeft + getWidth();
		// The card changes only when the neighbour covers more than half the slot. With width 480,
		// the current card squeezed to a right edge 230 pixels short moves to the next card, while
		// one 200 pixels short returns.
		if(left == displayLeft && right < displayRight && displayRight - right > screenWidth / 2) {
			whichCard = displayCard + 1;
		} else if(left > displayLeft && right == displayRight && left - displayLeft > screenWidth / 2) {
			whichCard = displayCard - 1;
		}
		snapToScreen(whichCard);
	}
	
	@Override
	public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// Only the displayed card's focusables are offered, and none at all while
		// visibleCardChildren is false.
		if (visibleCardChildren) {
			getChildAt(getCardIndex(displayCard)).addFocusables(views, direction);
		}
	}

	private void createNewPage(int flipDirection) {
		// Card two positions away in flipDirection; its child views are removed and a layout is
		// requested.
		int createPage = displayCard + flipDirection * 2;
		ViewGroup createCard = (ViewGroup) getChildAt(getCardIndex(createPage));
		createCard.removeAllViewsInLayout();
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		int dspCard;
		// Lays out a window of getChildCount() positions around the displayed card, or around the
		// pending target during a snap. The window starts one card before the displayed card, or
		// starts at 0 on the first card and ends on the last card there.
		if (nextDisplayCard == INVALID_CARD) {
			dspCard = displayCard;
		} else {
			dspCard = nextDisplayCard;
		}
		int childStart;
		if (dspCard == 0) {
			childStart = 0;
		} else if (dspCard == cardCount - 1) {
			childStart = dspCard - (count -1);
		} else {
			childStart = dspCard - 1;
		}
		// Positions past the last card wrap through getCardIndex. With 5 cards displaying card 2,
		// positions 1..5 are used and child 0 is laid out at 5*width.
		for (int i = childStart; i < childStart + count; i++) {
			final View child = getChildAt(getCardIndex(i));
			if (child != null) {
				if (child.getVisibility() != View.GONE) {
					int childWidth = child.getMeasuredWidth();
					int childLeft = i * childWidth;
					child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				}
			}
		}
	}
	
	private int getCardIndex(int displayCard) {
		// Negative positions and an empty workspace map to child 0; otherwise positions wrap
		// modulo cardCount.
		if(displayCard < 0 || cardCount == 0) return 0;
		return displayCard % cardCount;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a drag is under way, every move is taken from the children without further checks.
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}				
		velocityTracker.addMovement(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = x;
			lastMotionY = y;
			allowLongPress = true;
			// A touch that lands during an animation is treated as a drag immediately, so it can
			// catch the moving card.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			// Asks the first drag move to rebuild the snapshots.
			cardCacheFlag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - lastMotionX);
			final int yDiff = (int) Math.abs(y - lastMotionY);
			// Only horizontal movement starts a drag, but movement past the slop on either axis
			// cancels a pending long press, once per gesture.
			boolean xMoved = xDiff > touchSlop;
			boolean yMoved = yDiff > touchSlop;
			if (xMoved || yMoved) {
				if (xMoved) {
					touchState = TOUCH_STATE_SCROLLING;
				}
				if (allowLongPress) {
					allowLongPress = false;
					View currentCardView = getChildAt(currentScreen);
					currentCardView.cancelLongPress();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TOUCH_STATE_REST;
			allowLongPress = false;
			break;
		default:
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	private void adjustFirstLayout(int width) {
		// On the first measure, scrolls to the starting card and initialises both edges and
		// lastScrollX, so the first scroller delta is measured from the right origin.
		int left = displayCard * width;
		scrollTo(left, 0);
		currentLeft = left;
		currentRight = left + width;
		lastScrollX = left;
		firstLayout = false;
	}
	
	/**
	 * Moves the visible edge of the current card by deltaX, clamped to the
	 * displayed card's bounds (or BOUND_CARD_MAX_DELTA at the first/last card).
	 */
	private void setCurrentXPosition(int deltaX ) {
		int left = currentLeft;
		int right = currentRight;
		int displayLeft = displayCard * getWidth();
		int displayRight = displayLeft + getWidth();
		// When the card fills its slot, a negative deltaX pushes the left edge right and a
		// positive deltaX pulls the right edge left. Once squeezed, the same edge keeps moving
		// either way. Edges stay inside the slot, or within 42 pixels at the first and last card.
		// With width 480, card 1 and deltaX -30, currentLeft goes from 480 to 510.
		if(left == displayLeft && right == displayRight) {
			if(deltaX < 0) {
				if(displayCard == 0) {
					currentLeft = Math.max(displayLeft, Math.min(displayLeft + BOUND_CARD_MAX_DELTA, currentLeft - deltaX));
				} else {
					currentLeft = Math.max(displayLeft, Math.min(displayRight, currentLeft - deltaX));
				}
			} else if(deltaX > 0) {
				if(displayCard == cardCount - 1) {
					currentRight = Math.min(displayRight, Math.max(displayRight - BOUND_CARD_MAX_DELTA, currentRight - deltaX));
				} else {
					currentRight = Math.min(displayRight, Math.max(displayLeft, currentRight - deltaX));
				}
			}
		} else if(left == displayLeft && right < displayRight){
			if(displayCard == cardCount - 1) {
				currentRight = Math.min(displayRight, Math.max(displayRight - BOUND_CARD_MAX_DELTA, currentRight - deltaX));
			} else {
				currentRight = Math.min(displayRight, Math.max(displayLeft, currentRight - deltaX));
			}
		} else if(left > displayLeft && right == displayRight) {
			if(displayCard == 0) {
				currentLeft = Math.max(displayLeft, Math.min(displayLeft + BOUND_CARD_MAX_DELTA, currentLeft - deltaX));
			} else {
				currentLeft = Math.max(displayLeft, Math.min(displayRight, currentLeft - deltaX));
			}
		}
		invalidate();
	}
	
	private void refreshCardCache() {
		allClearCardCache();
		try {
			View view = getChildAt(getCardIndex(displayCard));
			currentBitmap = getCardCache(view);
			// A missing neighbour at either end is replaced by a transparent bitmap the size of
			// the current card. On out-of-memory all snapshots are dropped and drawing falls back
			// to the live children.
			if (displayCard < cardCount - 1) {
				view = getChildAt(getCardIndex(displayCard + 1));
				rightBitmap = getCardCache(view);
			} else {
				view = getChildAt(getCardIndex(displayCard));
				rightBitmap = getDummyCardCache(view);
			}
			if (displayCard > 0) {
				view = getChildAt(getCardIndex(displayCard - 1));
				leftBitmap = getCardCache(view);
			} else {
				view = getChildAt(getCardIndex(displayCard));
				leftBitmap = getDummyCardCache(view);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			allClearCardCache();
		}
	}
	
	private Bitmap getCardCache(View view) {
		if (view == null) {
            throw new NullPointerException("");
        }
		// ARGB_8888 snapshot drawn from the view at the display's density. A null view throws,
		// which callers catch only in changeCardCache.
		final Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.setDensity(getContext().getResources().getDisplayMetrics().densityDpi);
		final Canvas canvas = new Canvas(bmp);
		view.draw(canvas);	
		return bmp;
	}

	private Bitmap getDummyCardCache(View view) {
		if (view == null) {
            throw new NullPointerException("");
        }
		final Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.setDensity(getContext().getResources().getDisplayMetrics().densityDpi);
		final Canvas canvas = new Canvas(bmp);
		// Left fully transparent, so only the background shows beside a squeezed end card.
		canvas.drawARGB(0, 0, 0, 0);
		return bmp;
	}
	
	private void clearCardCache(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
	
	private void allClearCardCache() {
		// References are nulled after recycling, because dispatchDraw uses a non-null
		// currentBitmap to decide to draw snapshots.
		clearCardCache(currentBitmap);
		clearCardCache(leftBitmap);
		clearCardCache(rightBitmap);
		currentBitmap = null;
		leftBitmap = null;
		rightBitmap = null;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			// Each child is measured with the workspace's own specs, so every card takes the full
			// size.
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
        if (firstLayout) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            adjustFirstLayout(width);
        }	
	}
	
	private void changeCardCache() {
		// Refreshes the current snapshot and only the neighbour on the side of nextDisplayCard.
		// When the target equals displayCard, neither neighbour is rebuilt. Missing children or
		// memory failure drop every snapshot.
		clearCardCache(currentBitmap);
		try {
			currentBitmap = null;
			View view = getChildAt(getCardIndex(displayCard));
			currentBitmap = getCardCache(view);
			if (nextDisplayCard >= 0 && nextDisplayCard < displayCard ) {
				clearCardCache(leftBitmap);
				leftBitmap = null;
				view = getChildAt(getCardIndex(displayCard - 1));
				leftBitmap = getCardCache(view);
			} else if(nextDisplayCard < cardCount && nextDisplayCard > displayCard) {
				clearCardCache(rightBitmap);
				rightBitmap = null;
				view = getChildAt(getCardIndex(displayCard + 1));
				rightBitmap = getCardCache(view);
			}
		} catch (OutOfMemoryError e) {
			allClearCardCache();
		} catch (NullPointerException e) {
			allClearCardCache();
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		updateCardNum();
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		updateCardNum();
	}

	public int getCardCount() {
		return cardCount;
	}
	
	private void updateCardNum() {
		// currentScreen is mapped using the count from before this change, since cardCount is
		// updated afterwards.
		currentScreen = getCardIndex(displayCard);	
		cardCount = getChildCount();
	}
}
