/*
 * Describes an icon by URL and view size and builds a LazyLoadImageView for it. The view is handed
 * to BitmapDownloader.orderDownloadBitmap with the URL, using the Resources given to the first
 * constructor.
 */
package com.lanretix.auoneshopping.entity;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.lanretix.auoneshopping.util.BitmapDownloader;
import com.lanretix.auoneshopping.util.ResolutionUtil;
import com.lanretix.auoneshopping.widget.LazyLoadImageView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * アイコン画像クラス
 * 
 */
public class DownloadableIcon {

	/** アイコンURL */
	public String url;
	/** viewの幅 */
	public Integer width;
	/** viewの高さ */
	public Integer height;
	private Resources resources;

	/** コンストラクタ */
	public DownloadableIcon(Resources resources) {
		this.resources = resources;
	}

	/** コンストラクタ */
	public DownloadableIcon(String url, Integer width, Integer height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	/**
	 * iconUrl情報からimageViewを作成
	 * 
	 * @param context
	 * @return imageView
	 */
	public LazyLoadImageView createLazyLoadImageView(Context context) {

		LazyLoadImageView iconImageView = null;
		URL iconImageURL;
		try {
			// A null or malformed url makes new URL throw, and the method then returns null
			// without creating a view.
			iconImageURL = new URL(url);
		} catch (MalformedURLException e1) {
			return iconImageView;
		}

		iconImageView = new LazyLoadImageView(context);
		// width and height are unboxed for the dip-to-pixel conversion, so both must be non-null.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResolutionUtil.dipToPx(
				width, context), ResolutionUtil.dipToPx(height, context));
		// The margin is passed to setMargins as raw pixels, without the conversion applied to the
		// size.
		int margin = 3;
		params.setMargins(margin, margin, margin, margin);
		iconImageView.setLayoutParams(params);
		BitmapDownloader.getInstance(resources).orderDownloadBitmap(iconImageURL, iconImageView);

		return iconImageView;
	}
}
