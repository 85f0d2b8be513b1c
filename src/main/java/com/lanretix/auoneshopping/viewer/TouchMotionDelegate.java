/*
 * Turns raw touch events into three queued step values that another thread polls: a pan step from
 * the movement of the pointers' centroid, a pinch step from the change in the largest pointer
 * distance from that centroid, and a rotation step as a unit complex number averaged over the
 * pointers. Down, pointer-down and pointer-up events only reset the stored baselines, so adding or
 * lifting a finger never shows up as motion. Scale and rotation run only with two or more
 * pointers. The optional wrapped delegate also sees every event, and the results are OR'd
 * together.
 */
package com.lanretix.auoneshopping.viewer;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * TouchMotionDelegateクラス
 * 
 */
public class TouchMotionDelegate extends TouchDelegate {

	TouchMotionStatusHolder listener;
	/**
	 * Centroid from the previous event, the baseline for pan steps.
	 */
	PointF movePre = new PointF();
	// タッチ処理移譲先
	TouchDelegate delegate;

	public TouchMotionDelegate(Rect bounds, View delegateView,
			TouchMotionStatusHolder listener, TouchDelegate delegate) {
		super(bounds, delegateView);
		this.listener = listener;
		this.delegate = delegate;
	}

	public TouchMotionDelegate(Rect bounds, View delegateView,
			TouchMotionStatusHolder listener) {
		this(bounds, delegateView, listener, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		// On the final ACTION_UP the event still reports one pointer, so the count set here is 1,
		// and moveAction then lowers it to 0.
		listener.getTouchMotionStatus().setActionCount(pointerCount);
		boolean ret = false;
		ret |= moveAction(event);
		if (pointerCount >= 2) {
			ret |= scaleAction(event);
			ret |= rotationAction(event);
		}
		if (delegate != null) {
			ret |= delegate.onTouchEvent(event);
		}
		return ret;
	}

	/**
	 * Largest pointer distance from the centroid at the previous event, the baseline for pinch
	 * steps.
	 */
	float scale;

	/**
	 * Unit direction of each pointer from the centroid, indexed as in the previous event.
	 */
	PointF[] rotationPre;

	private boolean moveAction(MotionEvent event) {
		boolean ret = true;
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			// DOWN,MOVE
			PointF cur = getOrigin(event);
			// Down events only reset the baseline. With fingers at (0,0) and (100,0), the centroid
			// is (50,0); a third finger at (50,300) moves it to (50,100) without queuing a pan.
			if (action == MotionEvent.ACTION_MOVE) {
				listener.getTouchMotionStatus()
						.getMoveQueue()
						.add(new TouchMotionStatusHolder.MoveState(cur.x
								- movePre.x, cur.y - movePre.y));
			}
			movePre.set(cur.x, cur.y);
			break;
		case MotionEvent.ACTION_UP:
			// UP
			listener.getTouchMotionStatus().setActionCount(
					listener.getTouchMotionStatus().getActionCount() - 1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// POINT_UP
			cur = getOrigin(event);
			movePre.set(cur.x, cur.y);
			break;
		default:
			ret = false;
		}
		return ret;
	}

	private boolean scaleAction(MotionEvent event) {
		boolean ret = true;
		int pointerCount = event.getPointerCount();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			// POINTER_DOWN,MOVE
			PointF cur = getOrigin(event);
			// Radius is the farthest pointer from the centroid. Moving fingers from (0,0),(100,0)
			// to (0,0),(200,0) grows it from 50 to 100, and 50 is queued.
			float radius2 = 0;
			for (int i = 0; i < pointerCount; i++) {
				float dx = event.getX(i) - cur.x;
				float dy = event.getY(i) - cur.y;
				float rr = dx * dx + dy * dy;
				if (radius2 < rr) {
					radius2 = rr;
				}
			}
			float radius = (float) Math.sqrt(radius2);
			if (action == MotionEvent.ACTION_MOVE) {
				listener.getTouchMotionStatus()
						.getScaleQueue()
						.add(new TouchMotionStatusHolder.ScaleState(radius
								- scale, cur));
			}
			scale = radius;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// POINT_UP
			cur = getOrigin(event);
			// Pointer up only resets the baseline and queues nothing. The lifted pointer is left
			// out, as it is from the next event.
			radius2 = 0;
			for (int i = 0; i < pointerCount; i++) {
				if (i == event.getActionIndex()) {
					continue;
				}
				float dx = event.getX(i) - cur.x;
				float dy = event.getY(i) - cur.y;
				float rr = dx * dx + dy * dy;
				if (radius2 < rr) {
					radius2 = rr;
				}
			}
			radius = (float) Math.sqrt(radius2);
			scale = radius;
			break;
		default:
			ret = false;
		}
		return ret;
	}

	/**
	 * 	複素数を用いて視点の移動を表す PointF 
	 * @param event
	 * @return
	 */
	public boolean rotationAction(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			// point down
			rotationPre = new PointF[pointerCount];
			PointF origin = getOrigin(event);
			for (int i = 0; i < pointerCount; i++) {
				PointF curPoint = new PointF(event.getX(i) - origin.x,
						event.getY(i) - origin.y);
				rotationPre[i] = PointUtil.unit(curPoint);
			}
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			// move current rotation del
			PointF[] rotation = new PointF[pointerCount];
			PointF origin = getOrigin(event);
			for (int i = 0; i < pointerCount; i++) {
				PointF curPoint = new PointF(event.getX(i) - origin.x,
						event.getY(i) - origin.y);
				rotation[i] = PointUtil.unit(curPoint);
			}
			PointF sum = new PointF(0, 0);
			// Multiplying the new direction by the conjugate of the old one gives each pointer's
			// turn; moving from (1,0) to (0,1) gives (0,1), a quarter turn. The turns are
			// averaged, then made unit length.
			for (int i = 0; i < pointerCount; i++) {
				PointF curConj = PointUtil.conjugation(rotationPre[i]);
				PointF curSub = PointUtil.mul(rotation[i], curConj);
				sum.x += curSub.x;
				sum.y += curSub.y;
			}
			sum.x /= pointerCount;
			sum.y /= pointerCount;
			PointF diff = new PointF(sum.x, sum.y);
			diff = PointUtil.unit(diff);
			listener.getTouchMotionStatus().getRotationQueue()
					.add(new TouchMotionStatusHolder.RotationState(diff));
			rotationPre = rotation;
			return true;
		}
		case MotionEvent.ACTION_UP:
			// UP
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// point UP
			if (pointerCount == 2) {
				return true;
			}
			List<PointF> rotList = new ArrayList<PointF>();
			PointF origin = getOrigin(event);
			for (int i = 0; i < pointerCount; i++) {
				if (i == event.getActionIndex()) {
					continue;
				}
				PointF curPoint = new PointF(event.getX(i) - origin.x,
						event.getY(i) - origin.y);
				rotList.add(PointUtil.unit(curPoint));
			}
			// Rebuilt from the pointers that stay down, in the order the next event gives them.
			rotationPre = rotList.toArray(new PointF[rotList.size()]);
			return true;
		}
		return false;
	}

	/**
	 * 指タッチ位置から原点を得る。
	 * 
	 * @param event
	 * @return
	 */
	PointF getOrigin(MotionEvent event) {
		// With pointers (0,0), (100,0) and (50,300) and the third lifted, the origin is (50,0).
		int count = event.getPointerCount();
		// On a pointer up the lifted pointer is left out; a pointer up always leaves one down.
		int lifted = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP
				? event.getActionIndex() : -1;
		float cx = 0;
		float cy = 0;
		for (int i = 0; i < count; i++) {
			if (i == lifted) {
				continue;
			}
			cx += event.getX(i);
			cy += event.getY(i);
		}
		// Mean of the pointers that are down; a MotionEvent always has at least one.
		cx /= lifted < 0 ? count : count - 1;
		cy /= lifted < 0 ? count : count - 1;
		return new PointF(cx, cy);
	}

}
