package com.lanretix.auoneshopping.util;

import android.content.Context;

/**
 * 画面解像度に関するユーティリティクラス
 *
 */
public final class ResolutionUtil {

	private ResolutionUtil() {
	}

	/**
	 * dipをピクセルに変換する。
	 * <p>Rounds to the nearest pixel: 50dp at density 1.5 gives 75, 3dp at density 1.5 gives 5.
	 *
	 * @param dip dip値
	 * @param context Context
	 * @return ピクセル値
	 */
	public static int dipToPx(int dip, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
