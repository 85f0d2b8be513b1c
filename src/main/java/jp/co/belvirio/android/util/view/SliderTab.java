/*
 * A horizontal tab strip view that draws evenly spaced text labels over an optional background,
 * with a thumb drawable one tab wide that follows the finger and snaps to the nearest tab on
 * release. Labels and colors come from styled attributes or setLabels. onSizeChanged divides the
 * width into equal tabs and sizes the thumb, and onTouchEvent ignores touches until that has
 * produced a nonzero tab width. Touch handling updates mThumbPos and mCurrentTab, which onDraw
 * reads, and the registered OnScrollListener hears of each change of selected tab.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SliderTab extends View {
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchSlop;
	private Paint mTextPaint;
	private int mSelectedColor;
	private int mUnSelectedColor;
	private Drawable mThumb;
	/**
	 * Horizontal thumb offset in pixels from the left padding; onDraw translates the canvas by it
	 * before drawing the thumb.
	 */
	private int mThumbPos = 0;
	private Tab[] mTabs;
	private int mCurrentTab = 0;
	/**
	 * Width of one tab: view width divided by tab count with integer division, zero until
	 * onSizeChanged runs with labels set.
	 */
	private int mTabWidth;
	private OnScrollListener mOnScrollListener;
	private float mLastMotionX;
	private int mTouchState = TOUCH_STATE_REST;

	private class Tab {
		public String label;
		public float left;
	}

	public SliderTab(Context context) {
		this(context, null);
	}

	public SliderTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SliderTab, defStyle, 0);
		// Attribute indexes follow the SliderTab styleable order used here: 0 thumb, 1 labels, 2
		// selected color, 3 unselected color; the colors default to black and white.
		Drawable thumb = a.getDrawable(0);
		setThumb(thumb);
		CharSequence[] labels = a.getTextArray(1);
		if (labels != null) {
			mTabs = new Tab[labels.length];
			for (int i = 0; i < labels.length; i++) {
				mTabs[i] = new Tab();
				mTabs[i].label = String.valueOf(labels[i]);
				mTabs[i].left = 0;
			}
		}
		mSelectedColor = a.getColor(2, Color.BLACK);
		mUnSelectedColor = a.getColor(3, Color.WHITE);
		a.recycle();
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(24);
		// Sets up the initial touch handling state
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}
	
	public SliderTab(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setLabels(String[] labels) {
		mTabs = new Tab[labels.length];
		for (int i = 0; i < labels.length; i++) {
			mTabs[i] = new Tab();
			mTabs[i].label = String.valueOf(labels[i]);
			mTabs[i].left = 0;
		}
		// Re-runs the size logic with the current size so tab positions and thumb bounds match the
		// new label count; before the first layout the width is zero, so mTabWidth stays zero and
		// touches are ignored.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int dw = 0;
		int dh = 0;
		final Drawable thumb = mThumb;
		int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
		final Drawable d = getBackground();
		if (d != null) {
			dw = d.getIntrinsicWidth();
			dh = d.getIntrinsicHeight();
		}
		// Desired height is the taller of thumb and background, plus padding; resolveSize lets the
		// parent's measure spec cap or override it.
		dh = Math.max(thumbHeight, dh);
		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh,
				heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mThumb != null) {
			canvas.save();
			canvas.translate(getPaddingLeft() + mThumbPos, getPaddingTop());
			mThumb.draw(canvas);
			canvas.restore();
		}
		if (mTabs == null) {
			// No labels yet: only the thumb is drawn.
			return;
		}
		canvas.save();
		for (int i = 0; i < mTabs.length; i++) {
			mTextPaint.setColor(i == mCurrentTab ? mSelectedColor : mUnSelectedColor);
			// The x value is the tab's center, to match CENTER alignment; a baseline at (height +
			// text size) / 2 puts the text roughly mid-height, e.g. height 60 and size 24 give 42.
			canvas.drawText(mTabs[i].label, mTabs[i].left + mTabWidth / 2,
					(getHeight() + mTextPaint.getTextSize()) / 2f, mTextPaint);
		}
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		final Drawable d = getBackground();
		final Drawable thumb = mThumb;
		if (null != mTabs) {
			// Example: width 310 with 3 tabs gives mTabWidth 103 and lefts 0, 103, 206. This has
			// to come before setThumbPos, which sizes the thumb from mTabWidth.
			mTabWidth = w / mTabs.length;
			for (int i = 0; i < mTabs.length; i++) {
				mTabs[i].left = mTabWidth * i;
			}
		}

		final int thumbHeight =
				(thumb == null) ? 0 : thumb.getIntrinsicHeight();

		final int trackHeight = h - getPaddingTop() - getPaddingBottom();

		if (thumbHeight > trackHeight) {
			if (thumb != null) {
				setThumbPos(thumb, 0);
			}
			int gapForCenteringTrack = (thumbHeight - trackHeight) / 2;
			if (d != null) {
				// Background centered vertically against the taller thumb.
				d.setBounds(0, gapForCenteringTrack, w - getPaddingRight()
						- getPaddingLeft(), h - getPaddingBottom()
						- gapForCenteringTrack - getPaddingTop());
			}
		} else {

			if (d != null) {
				// Background fills the whole padded area.
				d.setBounds(0, 0, w - getPaddingRight() - getPaddingLeft(), h
						- getPaddingBottom() - getPaddingTop());
			}

			final int gap = (trackHeight - thumbHeight) / 2;
			if (thumb != null) {
				setThumbPos(thumb, gap);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTabWidth == 0) {
			return false;
		}
		final int action = event.getAction();
		final float x = event.getX();
		int oldSelectedItem = mCurrentTab;
		// The thumb is centered on the finger and clamped inside the view; with width 300 and 3
		// tabs, x 170 gives mThumbPos min(200, max(0, 120)) = 120 and tab (120 + 50) / 100 = 1.
		mThumbPos = Math.min(getWidth() - mTabWidth,
				Math.max(0, (int) x - mTabWidth / 2));
		mCurrentTab = (mThumbPos + mTabWidth / 2) / mTabWidth;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			mLastMotionX = x;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaX = mLastMotionX - x;
			// Once movement from the down position reaches the touch slop, the state becomes
			// scrolling until release resets it.
			if (mTouchState == TOUCH_STATE_REST) {
				if (Math.abs(deltaX) >= mTouchSlop) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}
			} else {
				mLastMotionX = x;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			// On release the thumb snaps to the chosen tab's left edge, e.g. 120 becomes 100 for
			// tab 1.
			final int selectedItem = (mThumbPos + (mTabWidth / 2)) / mTabWidth;
			dispatchSnapToTab(selectedItem);
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// The listener fires on any touch event that changes the tab, including down and move, not
		// only on release.
		if(oldSelectedItem != mCurrentTab) {
			if(null != mOnScrollListener) {
				mOnScrollListener.onScrollFinished(mCurrentTab);
			}
		}
		return true;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable d = mThumb;
		// Passes the pressed state set in onTouchEvent to a stateful thumb so it can change its
		// look.
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
	}

	private void setThumbPos(Drawable thumb, int gap) {
		int top, bottom;
		// The bounds are local to the padded track: onDraw translates by the padding and mThumbPos.
		int thumbPos = 0;
		// Integer.MIN_VALUE keeps the thumb's previous vertical bounds; any other gap gives the
		// full padded height.
		if (gap == Integer.MIN_VALUE) {
			Rect oldBounds = thumb.getBounds();
			top = oldBounds.top;
			bottom = oldBounds.bottom;
		} else {
			top = 0;
			bottom = getHeight() - getPaddingTop() - getPaddingBottom();
		}
		thumb.setBounds(thumbPos, top, mTabWidth + thumbPos, bottom);
	}

	public void setThumb(Drawable thumb) {
		if (thumb != null) {
			// The callback lets the drawable ask this view to redraw.
			thumb.setCallback(this);
		}
		this.mThumb = thumb;
		invalidate();
	}

	public void dispatchSnapToTab(int selectedItem) {
		mCurrentTab = selectedItem;
		// Moves the thumb to the tab's left edge without notifying the listener.
		mThumbPos = mTabWidth * selectedItem;
		invalidate();
	}

	public interface OnScrollListener {
		void onScrollFinished(int selectedTab);
	}
}
