/*
 * Slide-to-unlock control on a SeekBar with range 0–100. The thumb rests at a start position, and
 * a slide counts only when released at or beyond a stop position, which may lie on either side of
 * start. While the thumb is past stop an animation plays. On release the bar snaps back to start
 * and the listener learns whether the slide succeeded. Touches that begin outside the thumb are
 * refused.
 */
package com.lanretix.auoneshopping.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.lanretix.auoneshopping.R;

/**
 * 画面ロック状態の解除用カスタムウィジェット
 */
public class UnlockWidget extends SeekBar {

	/**
	 * Receives the start of each slide and the result of each release; true means the stop
	 * position was reached.
	 */
	public static  interface OnPhoneListener {
		/**
		 * スライド機能が取り終わった時呼出
		 * @param isLock
		 */
		public void onSlideEnd(boolean isLock);

		/**
		 * スライド開始時呼出
		 */
		public void onSlideStart();
	}

	private static final String LOG = "Phone";

	/**
	 * Used only for the hit test in onTouchEvent, so setThumb must have run before the first
	 * ACTION_DOWN.
	 */
	private Drawable mThumb;
	private Animation mUnLockAnimation;

	/** アンロック起動のスライド開始地点 */
	private int mStartProgress;
	/** アンロック起動のスライド終了地点 */
	private int mStopProgress;

	/** 呼び出しイベント */
	private OnPhoneListener mOnPhoneListener;

	/**
	 * スライダーのオブジェクトを指定
	 */
	@Override
	public void setThumb(Drawable thumb) {
		mThumb = thumb;
		super.setThumb(thumb);
	}

	/**
	 * コンストラクタ
	 * @param context
	 */
	public UnlockWidget(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public UnlockWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * スライダーの各へんしゅ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public UnlockWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setMax(100);

		// 起動のスライド開始地点を取得
		String nameSpace = "http://schemas.android.com/apk/res/" + context.getPackageName();
		// Without attributes, start is 0 and stop is 100, so the thumb must be dragged fully to
		// the right.
		mStartProgress = attrs != null ? attrs.getAttributeIntValue(nameSpace, "start", 0) : 0; // default: 0
		setProgress(mStartProgress);
		mStopProgress = attrs != null ? attrs.getAttributeIntValue(nameSpace, "stop", getMax()) : getMax(); // default: max

		// 起動の左右スライド時のアニメーションを取得
		mUnLockAnimation = AnimationUtils.loadAnimation(context, R.anim.phone_unlock_animation);

		this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mOnPhoneListener != null) {
					mOnPhoneListener.onSlideStart();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				boolean unLock = false;
				int progress = seekBar.getProgress();
				// Progress is read before snapping back; the reset also triggers onProgressChanged
				// with the start value.
				setProgress(mStartProgress);

				// スライドの終了が設定された値を飛び越えしたら
				if (mStartProgress < mStopProgress) {
					if (mStopProgress <= progress) {
						unLock = true;
					}
				} else {
					if (progress <= mStopProgress) {
						unLock = true;
					}
				}

				clearAnimation();

				if (mOnPhoneListener != null) {
					mOnPhoneListener.onSlideEnd(unLock);
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				boolean stopAni = false;
				if (mStartProgress < mStopProgress) {
					if (mStopProgress <= progress) {
						stopAni = true;
					}
				} else {
					if (progress <= mStopProgress) {
						stopAni = true;
					}
				}

				// スライドの終了が設定された値を飛び越えしたら
				if (stopAni) {
					// Called on each progress change while the thumb is past stop, so the
					// animation restarts with every move there.
					startAnimation(mUnLockAnimation);
				} else if (!stopAni) {
					clearAnimation();
				}
			}
		});

	}

	/**
	 * イベントを設定する
	 * @param listener
	 */
	public void setOnPhoneListener(OnPhoneListener listener) {
		mOnPhoneListener = listener;
	}

	/**
	 *タッチイベント動作に実装する
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean result = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Rect r = mThumb.getBounds();
			// The thumb drawable's bounds are compared with the touch point; a miss returns false
			// so the press is not taken.
			if (r.contains((int) event.getX(), (int) event.getY())) {
				result = super.onTouchEvent(event);
			} else {
				result = false;
			}
			break;
		default:
			result = super.onTouchEvent(event);
		}

		return result;
	}
}
