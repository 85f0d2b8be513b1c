package jp.co.belvirio.android.util.utils;

/**
 * Utilities for String.
 */
public final class StringUtils {
	
	private StringUtils() {
	}
	
	public static final String EMPTY = "";

	/**
	 * Remove HTML tag from String.<br/>
	 * If String is null, return null.
	 */
	public static final String removeHtml(String str) {
		if (str != null) {
			// The reluctant ".+?" strips each tag on its own: "<b>x</b>" gives "x". An empty "<>"
			// and tags spanning lines are left.
			return str.replaceAll("<.+?>", "");
		}
		return null;
	}
	
	/**
	 * Check String is empty. This equivalent to ( String == null || String.length() < 1 )
	 */
	public static final boolean isEmpty(String str) {
		return str == null || str.length() < 1;
	}
}
