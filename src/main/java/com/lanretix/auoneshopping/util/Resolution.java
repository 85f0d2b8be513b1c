/*
 * Maps a Display's reported width and height onto one of two fixed 480-wide sizes, with
 * RESOLUTION_UNKNOWN for anything else.
 */
package com.lanretix.auoneshopping.util;

import android.view.Display;

//解像度
public enum Resolution {
	RESOLUTION_480x800(480, 800),
	RESOLUTION_480x854(480, 854),
	RESOLUTION_UNKNOWN(-1, -1);
	
	private int mWidth;
	private int mHeight;
	
	private Resolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	/**
	 * 指定された表示オブジェクトを元に、ディスプレイの解像度を取得します。
	 * @param d 表示オブジェクト
	 * @return ディスプレイの解像度。取得不可の場合は {@link #RESOLUTION_UNKNOWN}
	 */
	public static Resolution getDisplayResolution(Display d) {
		
		Resolution ret = RESOLUTION_UNKNOWN;
		
		if (null != d) {
			int width = d.getWidth();
			int height = d.getHeight();
			
			// Only exact matches count, so a display reporting 854 by 480 falls through to
			// RESOLUTION_UNKNOWN, as does a null display.
			if (width == 480 && height == 854) {
				ret = RESOLUTION_480x854;
			} else if  (width == 480 && height == 800) {
				ret = RESOLUTION_480x800;
			}
		}
		
		return ret;
	}
}
