/*
 * Splits a flat list into pages of at most mLimit items and shows each page as one group of an
 * expandable list, with that page's items as its children. Each group view must be an AdapterView.
 * bindGroupView gives it a GroupAdapter that calls back into getChildView, getChild and getChildId
 * for that page, so subclasses only create and bind the group and child views. changeData rebuilds
 * the pages in place and notifies observers.
 */
package jp.co.belvirio.android.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

public abstract class PagingArrayAdapter<T> extends BaseExpandableListAdapter implements PagingAdapter<T> {

    /**
     * Pages in order, each inner list holding one page's items. The field is final, so it is
     * cleared and refilled rather than replaced.
     */
    protected final ArrayList<ArrayList<T>> mPageCollection;
    protected final Context mContext;
    /**
     * Page size. It must be nonzero, because splitCollection divides by it.
     */
    private int mLimit;

    /**
     * Presents one page as a plain list adapter. mmGroupPosition is the page index passed back to
     * the outer adapter's child methods.
     */
    class GroupAdapter extends BaseAdapter {
        private int mmGroupPosition;
        private ArrayList<T> mmData;

        public GroupAdapter(int groupPosition, ArrayList<T> data) {
            mmGroupPosition = groupPosition;
            mmData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getChildView(mmGroupPosition, position, false, convertView, parent);
        }

        @Override
        public long getItemId(int position) {
            return getChildId(mmGroupPosition, position);
        }

        @Override
        public Object getItem(int position) {
            return getChild(mmGroupPosition, position);
        }

        @Override
        public int getCount() {
            return mmData.size();
        }
    }

    public PagingArrayAdapter(Context context, ArrayList<T> collection, int limit) {
        mContext = context;
        mLimit = limit;

        mPageCollection = new ArrayList<ArrayList<T>>();

        if (collection != null) {
            splitCollection(collection);
        }
    }

    @Override
    public void changeData(ArrayList<T> data) {
        splitCollection(data);
    }

    /**
     * Needs a non-null list. The constructor skips a null list, but changeData passes its argument
     * straight here.
     */
    private void splitCollection(ArrayList<T> collection) {

        int all = collection.size();

        // Ceiling division: 25 items with a limit of 10 gives 2 + 1 = 3 pages of 10, 10 and 5
        // items. An empty list gives 0 pages.
        int page = (all / mLimit) + ((all % mLimit > 0) ? 1 : 0);

        if (mPageCollection != null) {
            mPageCollection.clear();
        }
        for (int i = 0; i < page; i++) {
            ArrayList<T> subarray = new ArrayList<T>();

            for (int j = 0; j < mLimit; j++) {
                // Flat index of item j on page i. The break ends the last, shorter page early.
                int index = mLimit * i + j;
                if (index >= all) {
                    break;
                }
                subarray.add(collection.get(index));
            }
            mPageCollection.add(subarray);
        }

        // Tells attached views to re-read the rebuilt pages.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mPageCollection != null ? mPageCollection.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<T> group = mPageCollection.get(groupPosition);

        return group != null ? group.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        ArrayList<T> group = mPageCollection.get(groupPosition);

        return group;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<T> group = mPageCollection.get(groupPosition);

        return group != null ? group.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The page index serves as the id. hasStableIds returns false, so ids may refer to
        // different items after changeData.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ArrayList<T> data = mPageCollection.get(groupPosition);
        if (data == null) {
            throw new IllegalStateException("group data is not found.");
        }

        View result = convertView;
        // A recycled view is kept as it is and only rebound to the current page.
        if (result == null) {
            result = newGroupView(mContext, data, parent);
        }
        bindGroupView(result, mContext, groupPosition, data, parent);

        return result;
    }

    protected void bindGroupView(View view, Context context, int groupPosition, ArrayList<T> data, ViewGroup parent) {
        // Views from newGroupView must be AdapterViews, or this cast throws ClassCastException.
        AdapterView<GroupAdapter> v = ((AdapterView<GroupAdapter>) view);

        // Each bind sets a new GroupAdapter, so a recycled inner view shows the page it is now
        // bound to.
        v.setAdapter(new GroupAdapter(groupPosition, data));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // getChild returns an element of the page list, so the cast to T holds.
        T data = (T) getChild(groupPosition, childPosition);

        View result = convertView;

        if (convertView == null) {
            result = newChildView(mContext, data, parent);
        }
        bindChildView(result, mContext, data, isLastChild);

        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    abstract protected View newGroupView(Context context, ArrayList<T> data, ViewGroup parent);

    abstract protected View newChildView(Context context, T data, ViewGroup parent);

    abstract protected void bindChildView(View view, Context context, T data, boolean isLastChild);

}
