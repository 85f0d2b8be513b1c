/*
 * List adapter with one extra call that takes a dummySize count.
 */
package jp.co.belvirio.android.util.adapter;

import android.widget.ListAdapter;

public interface RoopAdapter extends ListAdapter {

	public void addForwardAndLast(int dummySize);

}
