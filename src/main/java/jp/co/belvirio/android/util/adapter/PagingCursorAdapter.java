/*
 * Shows count items as pages of mLimit items in an expandable list backed by cursors. The
 * constructor builds an in-memory group cursor with one _id row per page, numbered 0 to
 * mPageCount-1. Each group view is a GridView. Its CursorAdapter reads the cursor that the
 * subclass's getChildrenCursor returns for that page row, and builds its cells through the
 * subclass's newChildView and bindChildView.
 */
package jp.co.belvirio.android.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.GridView;

public abstract class PagingCursorAdapter<T> extends CursorTreeAdapter implements PagingAdapter<T> {

    protected int mPageCount;
    protected int mLimit;
    protected final Context mContext;
    protected final LayoutInflater mInflater;

    public PagingCursorAdapter(Context context, int count, int limit) {
        // Starts with no group cursor; setGroupCursor below supplies one.
        super(null, context);

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLimit = limit;

        int allItemCount = count;
        // Ceiling division: a count of 7 with a limit of 3 gives 2 + 1 = 3 pages. The limit must
        // be nonzero.
        mPageCount = allItemCount / mLimit + ((allItemCount % mLimit > 0) ? 1 : 0);

        MatrixCursor groupCursor = new MatrixCursor(new String[] { "_id" });
        for (int page = 0; page < mPageCount; page++) {
            groupCursor.addRow(new Object[] { page });
        }
        setGroupCursor(groupCursor);
    }

    public int getGroupCount() {
        // Returns the page count fixed at construction, not the group cursor's row count.
        return mPageCount;
    }

    protected void startManagingCursor(Cursor cursor) {
        // Only an Activity context can manage the cursor; with any other context the call does
        // nothing.
        if (mContext instanceof Activity) {
            ((Activity) mContext).startManagingCursor(cursor);
        }
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        GridView gridview = ((GridView) view);
        // A child cursor is requested on every bind, for the page row the group cursor is on.
        Cursor childCursor = getChildrenCursor(cursor);
        gridview.setAdapter(new CursorAdapter(mContext, childCursor) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Passes null as the parent view.
                return newChildView(context, cursor, false, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                bindChildView(view, context, cursor, false);
            }
        });
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        GridView gridView = new GridView(context);

        return gridView;
    }

    @Override
    abstract protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);

    @Override
    abstract protected Cursor getChildrenCursor(Cursor groupCursor);

    @Override
    abstract protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent);
}
