/*
 * Stand-in for com.socdm.d.adgeneration.ADG, the banner view of the ad SDK, whose library Maven
 * Central does not serve. No ad service is asked: the view shows a plain placeholder of the asked
 * frame size and reports to its listener that no ad was received.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ADG extends View {

	/** Colour of the placeholder shown where an ad would be. */
	private static final int PLACEHOLDER_COLOR = Color.LTGRAY;

	/**
	 * Frame sizes of a banner, in dp.
	 */
	public enum AdFrameSize {
		/** A size of the caller's choice, given by setSize. */
		FREE;

		private int width;
		private int height;

		/**
		 * @param w width in dp
		 * @param h height in dp
		 * @return this frame size
		 */
		public AdFrameSize setSize(int w, int h) {
			this.width = w;
			this.height = h;
			return this;
		}
	}

	private AdFrameSize mAdFrameSize;
	private ADGListener mListener;

	public ADG(Context context) {
		super(context);
		setBackgroundColor(PLACEHOLDER_COLOR);
	}

	/**
	 * @param locationId the ad slot this banner would be served for; the placeholder serves none
	 */
	public void setLocationId(String locationId) {
	}

	/**
	 * @param adFrameSize the size this view takes
	 */
	public void setAdFrameSize(AdFrameSize adFrameSize) {
		mAdFrameSize = adFrameSize;
		requestLayout();
	}

	/**
	 * The listener hears once, from the view's handler after the view is attached, that no ad
	 * was received.
	 */
	public void setAdListener(ADGListener listener) {
		mListener = listener;
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onFailedToReceiveAd();
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdFrameSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mAdFrameSize.width * density + 0.5f),
				(int) (mAdFrameSize.height * density + 0.5f));
	}
}
