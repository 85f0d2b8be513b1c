/*
 * Serves pages from a list of image URLs: the page count is the list size, and each page is
 * fetched through ImageUtil when it is requested.
 */
package com.lanretix.auoneshopping.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.ImageUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * PageProvider汎用実装
 *
 */
public class PageProviderImpl implements PageProvider {
	
	public PageProviderImpl(ArrayList<String> imageUrlList,Resources res) {
		this.imageUrlList = imageUrlList;
	}

	ArrayList<String> imageUrlList ;
	
	@Override
	public int getLength() {
		return imageUrlList.size();
	}

	@Override
	public Bitmap getPageBitmap(int index, Resources res) {
		Bitmap back = null;
		
		// A socket timeout leaves the result null, which TextureManager's loader skips as a failed
		// page.
		try {
			back = ImageUtil.getBitmapImageFromUrl(imageUrlList.get(index),res);
		} catch (SocketTimeoutException e) {
			//通信エラー
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException yields the bundled no-image drawable instead of null.
			back = BitmapFactory.decodeResource(res, R.drawable.image_cache_no_image);
		}

		return back;
	}

	@Override
	public boolean refresh() {
		// Returns false unconditionally, so no refetch is ever offered.
		return false;
	}


}
