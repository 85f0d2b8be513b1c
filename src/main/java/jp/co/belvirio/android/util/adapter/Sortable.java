/*
 * Sorts a range between two indices and reports the outcome as a boolean.
 */
package jp.co.belvirio.android.util.adapter;

public interface Sortable {

	public boolean sort(int startIndex, int endIndex);
}
