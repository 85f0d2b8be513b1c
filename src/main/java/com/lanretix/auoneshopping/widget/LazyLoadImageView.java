/*
 * An ImageView that shows an optional loading drawable until BitmapDownloader hands it a result
 * through onDownloadComplete, then shows the bitmap or a failure image.
 */
package com.lanretix.auoneshopping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.BitmapDownloader;

public class LazyLoadImageView extends ImageView implements BitmapDownloader.BitmapDownloadListener {

	public LazyLoadImageView(Context context) {
		super(context);
	}

	public LazyLoadImageView(Context context, Drawable loadingImage, Drawable failedImage) {
		super(context);
		this.loadingImage = loadingImage;
		this.failedImage = failedImage;
		if(null != loadingImage) {
			setImageDrawable(loadingImage);
		}
	}

	public LazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyLoadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onDownloadComplete(Bitmap bitmap) {
		// Returns true only when a bitmap arrived. A null bitmap shows failedImage, or the
		// transparent resource when none is set.
		boolean downloaded = false;
		if(null != bitmap) {
			setImageBitmap(bitmap);
			downloaded = true;
		} else {
			if(null != failedImage) {
				setImageDrawable(failedImage);
			} else {
				setImageResource(R.drawable.transparent);
			}
		}
		return downloaded;
	}

	/**
	 * Replaces the failed image given to the constructor; Carousel calls it right after
	 * construction.
	 */
	public void setFailedImage(Drawable failedImage){
		this.failedImage = failedImage;
	}

	Drawable loadingImage = null;
	Drawable failedImage = null;
}
