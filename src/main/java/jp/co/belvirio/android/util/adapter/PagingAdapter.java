/*
 * Expandable list adapter whose whole data set can be replaced by a new list.
 */
package jp.co.belvirio.android.util.adapter;

import android.widget.ExpandableListAdapter;

import java.util.ArrayList;

public interface PagingAdapter<T> extends ExpandableListAdapter {

    void changeData(ArrayList<T> data);
}
