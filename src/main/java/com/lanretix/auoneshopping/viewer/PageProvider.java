/*
 * Supplies a page count and a Bitmap for each page index; refresh reports whether missing images
 * may be fetched again.
 */
package com.lanretix.auoneshopping.viewer;

import android.content.res.Resources;
import android.graphics.Bitmap;

public interface PageProvider {

   public int getLength();

   public Bitmap getPageBitmap(int index, Resources res);

	/**
	 * 画像の取得状況を更新する。 取得していない画像を再取得する際に使う想定。
	 * 
	 * @return true:取得可、false:取得不可
	 */
	public boolean refresh();

}
