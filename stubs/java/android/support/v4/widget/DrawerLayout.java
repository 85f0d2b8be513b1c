/*
 * Stand-in for android.support.v4.widget.DrawerLayout of the Android support library (support-v4),
 * which is served only as an AAR. A small working drawer layout: the children without a horizontal
 * android:layout_gravity are the content and fill the layout; a child with layout_gravity
 * start/left (or end/right) is a drawer that lies over the content, off screen while closed and
 * against its edge while open. Opening and closing are immediate (no animation, no drag gestures,
 * no scrim): the listener hears the state go to SETTLING, one slide to the end offset, opened or
 * closed, and the state back to IDLE.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

	/** The drawer is at rest, fully open or fully closed. */
	public static final int STATE_IDLE = 0;
	/** The drawer is moving to its open or closed place. */
	public static final int STATE_SETTLING = 2;

	/**
	 * Hears the moves of the drawers.
	 */
	public interface DrawerListener {
		/**
		 * @param drawerView the drawer that moved
		 * @param slideOffset how far it is open, from 0 (closed) to 1 (open)
		 */
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		/**
		 * @param newState STATE_IDLE or STATE_SETTLING
		 */
		void onDrawerStateChanged(int newState);
	}

	private DrawerListener mListener;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens the drawer at once. The listener hears SETTLING, a slide to 1, opened and IDLE; an
	 * open drawer is left as it is.
	 */
	public void openDrawer(View drawerView) {
		moveDrawer(drawerView, true);
	}

	/**
	 * Closes the drawer at once. The listener hears SETTLING, a slide to 0, closed and IDLE; a
	 * closed drawer is left as it is.
	 */
	public void closeDrawer(View drawerView) {
		moveDrawer(drawerView, false);
	}

	public boolean isDrawerOpen(View drawerView) {
		return ((LayoutParams) drawerView.getLayoutParams()).open;
	}

	private void moveDrawer(View drawerView, boolean open) {
		LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
		if (lp.open == open) {
			return;
		}
		lp.open = open;
		drawerView.setVisibility(open ? VISIBLE : INVISIBLE);
		requestLayout();
		if (mListener != null) {
			mListener.onDrawerStateChanged(STATE_SETTLING);
			mListener.onDrawerSlide(drawerView, open ? 1f : 0f);
			if (open) {
				mListener.onDrawerOpened(drawerView);
			} else {
				mListener.onDrawerClosed(drawerView);
			}
			mListener.onDrawerStateChanged(STATE_IDLE);
		}
	}

	/**
	 * @return Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for a content child
	 */
	private int getDrawerEdge(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return (edge == Gravity.LEFT || edge == Gravity.RIGHT) ? edge : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childHeightSpec = MeasureSpec.makeMeasureSpec(
					height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
			int childWidthSpec;
			if (getDrawerEdge(child) == 0) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(
						width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
			} else {
				childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
						lp.leftMargin + lp.rightMargin, lp.width);
			}
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int edge = getDrawerEdge(child);
			int left;
			if (edge == 0) {
				left = lp.leftMargin;
			} else {
				// A closed drawer lies just outside its edge and is not shown.
				if (edge == Gravity.LEFT) {
					left = lp.open ? 0 : -childWidth;
				} else {
					left = lp.open ? width - childWidth : width;
				}
				child.setVisibility(lp.open ? VISIBLE : INVISIBLE);
			}
			child.layout(left, lp.topMargin, left + childWidth, lp.topMargin + child.getMeasuredHeight());
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof LayoutParams) {
			return new LayoutParams((LayoutParams) p);
		}
		return (p instanceof MarginLayoutParams) ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Layout parameters of a child: margins and android:layout_gravity, which marks a drawer.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		private static final int[] LAYOUT_ATTRS = new int[] { android.R.attr.layout_gravity };

		public int gravity = Gravity.NO_GRAVITY;

		/** Whether this child, a drawer, is open. */
		boolean open;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
			this.gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(LayoutParams source) {
			super(source);
			this.gravity = source.gravity;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}
	}
}
