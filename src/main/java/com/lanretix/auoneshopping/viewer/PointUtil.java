/*
 * Treats PointF as a complex number x + iy: mul multiplies, unit scales to length 1, and
 * conjugation negates y; TouchMotionDelegate combines them to measure rotation.
 */
package com.lanretix.auoneshopping.viewer;

import android.graphics.PointF;

public class PointUtil {

	public static PointF mul(PointF a, PointF b) {
		return new PointF(a.x * b.x - a.y * b.y, a.x * b.y + a.y * b.x);
	}

	public static PointF unit(PointF a) {
		// A zero vector gives 0/0, so both components become NaN.
		double len = Math.sqrt(a.x * a.x + a.y * a.y);
		PointF ret = new PointF((float) (a.x / len), (float) (a.y / len));
		return ret;
	}

	public static PointF conjugation(PointF a) {
		return new PointF(a.x, -a.y);
	}
}
