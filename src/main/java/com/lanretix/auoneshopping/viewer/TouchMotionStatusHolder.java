/*
 * Holds the interface a view implements to expose its TouchMotionStatus, plus the step values
 * TouchMotionDelegate queues on it. MoveState is a pan step, ScaleState a pinch-radius change with
 * its centre, and RotationState a unit complex rotation. TouchMotionStatus keeps the pointer count
 * and one StatusQueue per kind, filled on the touch thread and emptied by poll on the GL side.
 */
package com.lanretix.auoneshopping.viewer;

import android.graphics.PointF;

public interface TouchMotionStatusHolder {

	public static class MoveState {
		public float dx;
		public float dy;

		public MoveState() {

		}

		public MoveState(float dx, float dy) {
			this.dx = dx;
			this.dy = dy;
		}
	}

	public static class ScaleState {
		/**
		 * A difference in pixels of the pinch radius, not a ratio.
		 */
		public float value;
		/**
		 * Centroid of the pointers at the event that produced this step.
		 */
		public PointF o;

		public ScaleState() {

		}

		public ScaleState(float value, PointF origin) {
			this.value = value;
			this.o = origin;
		}

	}

	public static class RotationState {
		/**
		 * Unit vector (cos, sin) of the turn since the previous event.
		 */
		public PointF r;

		public RotationState() {
		}

		public RotationState(PointF rotation) {
			this.r = rotation;
		}
	}

	public TouchMotionStatus getTouchMotionStatus();

	/**
	 * タッチモーションの状態を持つクラス。
	 * <p>
	 * タッチイベントのハンドリングは {@link TouchMotionDelegate} が行う。
	 * <p>
	 * ここで保持される値も{@link TouchMotionDelegate}が変更する。
	 * 　都合、UIスレッドで使う値と、<br>
	 * 　GL10スレッドで使う値が混在するため、
	 * {@link #getMoveQueue()}、{@link #getScaleQueue()}に一度値を貯め込む。
	 * </p>
	 * 
	 */
	public class TouchMotionStatus {

		/**
		 * Pointer count, set on every event and dropped to 0 by the final up.
		 */
		int actionCount;
		StatusQueue<MoveState> moveQueue = new StatusQueue<MoveState>();
		StatusQueue<ScaleState> scaleQueue = new StatusQueue<ScaleState>();
		StatusQueue<RotationState> rotationQueue = new StatusQueue<RotationState>();

		public int getActionCount() {
			return actionCount;
		}

		public void setActionCount(int actionCount) {
			this.actionCount = actionCount;
		}

		public StatusQueue<MoveState> getMoveQueue() {
			return moveQueue;
		}

		public StatusQueue<ScaleState> getScaleQueue() {
			return scaleQueue;
		}

		public StatusQueue<RotationState> getRotationQueue() {
			return rotationQueue;
		}

	}

}
