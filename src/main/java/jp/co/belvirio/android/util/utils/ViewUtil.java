package jp.co.belvirio.android.util.utils;

import android.app.Activity;
import android.view.View;

/**
 * Utilities for View.
 */
public final class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Returns {x, y} of the view on the screen less the status bar and the title bar, that is,
	 * relative to the top-left of the window's content area (android.R.id.content).
	 */
	public static int[] getLocationConsiderStatusAndTitle(Activity activity, View view) {
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		final View content = activity.findViewById(android.R.id.content);
		if (content != null) {
			final int[] contentLocation = new int[2];
			content.getLocationOnScreen(contentLocation);
			location[0] -= contentLocation[0];
			location[1] -= contentLocation[1];
		}
		return location;
	}
}
