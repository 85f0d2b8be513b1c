/*
 * Draws a centred row of page dots, one per item set by setItems, with the dot chosen by
 * fullIndicate drawn dark; setItems also asks for a new measure because the width grows with the
 * count.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots for a Workspace: one dot per screen, the current one drawn dark and the
 * others light.
 */
public class WorkspaceIndicator extends View {

	/**
	 * Sizes are in dip and the constructor multiplies them by the screen density, so at density
	 * 1.5 a dot has a 4.5px radius and the gaps are 9px.
	 */
	private static final float DOT_RADIUS_DIP = 3.0f;
	private static final float DOT_SPACING_DIP = 6.0f;
	private static final int COLOR_INDICATED = Color.DKGRAY;
	private static final int COLOR_NOT_INDICATED = Color.LTGRAY;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float spacing;
	private int itemCount;
	private int indicatedIndex;

	public WorkspaceIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float density = context.getResources().getDisplayMetrics().density;
		radius = DOT_RADIUS_DIP * density;
		spacing = DOT_SPACING_DIP * density;
	}

	/**
	 * Sets the number of dots.
	 */
	public void setItems(int count) {
		// A negative count becomes 0.
		itemCount = Math.max(0, count);
		requestLayout();
		invalidate();
	}

	/**
	 * Draws the dot of the given page full.
	 */
	public void fullIndicate(int index) {
		// The index is not clamped; one outside 0 to itemCount-1 leaves every dot light.
		indicatedIndex = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The count times the diameter plus the gaps between dots: 3 dots at density 1.5 give 3*9
		// + 2*9 = 45px before padding.
		final int width = (int) Math.ceil(itemCount * 2 * radius + Math.max(0, itemCount - 1) * spacing)
				+ getPaddingLeft() + getPaddingRight();
		final int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * The dots are centred in the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (itemCount <= 0) {
			return;
		}
		final float rowWidth = itemCount * 2 * radius + (itemCount - 1) * spacing;
		// Starts at the first dot's centre: half of the spare inner width, plus one radius.
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
		final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
		for (int i = 0; i < itemCount; i++) {
			paint.setColor(i == indicatedIndex ? COLOR_INDICATED : COLOR_NOT_INDICATED);
			canvas.drawCircle(cx, cy, radius, paint);
			cx += 2 * radius + spacing;
		}
	}
}
