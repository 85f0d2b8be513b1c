/*
 * A RelativeLayout that shows a PagingAdapter's data as pages, each a GridView placed as a screen
 * in a Workspace, with optional left and right views that move one screen and hide at the ends.
 * The child ids come from unprefixed attributes read in the constructor and are resolved in
 * onFinishInflate, so the view expects XML inflation with the container id set. Data flows from
 * changeData to the adapter and back through mDataSetObserver, which rebuilds every page from
 * getGroupView, passes the item listeners down and snaps to the first screen. setAdapter must come
 * before changeData, screen changes or button presses, since enabledPageControl reads the adapter.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.belvirio.android.util.adapter.PagingAdapter;
import jp.co.belvirio.android.util.view.Workspace;

/**
 * ページングするGridViewです。<br>
 */
public class PagingGridView<T> extends RelativeLayout {

    private static final String TAG = "PagingGridView";
    /**
     * Default for each attribute lookup below when the attribute is absent.
     */
    private static final int INVALID_ID = Integer.MIN_VALUE;
    protected Workspace mPageContainer;
    protected View mMoveLeftBtn;
    protected View mMoveRightBtn;
    protected View mMoveTopBtn;
    protected View mMoveBottomBtn;
    protected PagingAdapter<T> mPageAdapter;
    private int pageContainerID = INVALID_ID;
    private int moveLeftID = INVALID_ID;
    private int moveRightID = INVALID_ID;
    private int moveTopID = INVALID_ID;
    private int moveBottomID = INVALID_ID;

    /**
     * Read only when pages are rebuilt, so these listeners must be set before the data changes to
     * reach the GridViews.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = null;
    protected AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
    DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // All pages are dropped first, so every change rebuilds the whole set instead of
            // updating pages in place.
            mPageContainer.removeAllViewsInLayout();
            if (mPageAdapter == null || mPageAdapter.isEmpty() == true) {
                // nop.
            } else {
                // One group per page; for example 3 groups give screens 0 to 2.
                int pageCount = mPageAdapter.getGroupCount();
                for (int i = 0; i < pageCount; i++) {
                    // No view is offered for reuse, and the cast fails unless the adapter returns
                    // a GridView.
                    GridView view = (GridView) mPageAdapter.getGroupView(i, false, null, null);
                    view.setOnItemClickListener(mOnItemClickListener);
                    view.setOnItemLongClickListener(mOnItemLongClickListener);
                    mPageContainer.addView(view);
                }
            }
            // Also runs for an empty adapter; if it then reports 0 groups, both buttons hide,
            // since 0 > 0 and 0 < -1 are false.
            mPageContainer.dispatchSnapToScreen(0);
            enabledPageControl(0);
        }

    };

    public PagingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // A null namespace matches unprefixed attributes; a value that is not a resource
            // reference yields INVALID_ID.
            pageContainerID = attrs.getAttributeResourceValue(null, "paging_container", INVALID_ID);
            moveLeftID = attrs.getAttributeResourceValue(null, "paging_left", INVALID_ID);
            moveRightID = attrs.getAttributeResourceValue(null, "paging_right", INVALID_ID);
            moveTopID = attrs.getAttributeResourceValue(null, "paging_top", INVALID_ID);
            moveBottomID = attrs.getAttributeResourceValue(null, "paging_bottom", INVALID_ID);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.ViewGroup#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolved here and not in the constructor because the children exist only after
        // inflation; the container is required, the buttons optional.
        mPageContainer = (Workspace) findViewById(pageContainerID);
        if (mPageContainer == null) {
            throw new RuntimeException("need <Workspace id='paging_grid_container'/>");
        }
        mMoveLeftBtn = findViewById(moveLeftID);
        mMoveRightBtn = findViewById(moveRightID);
        mMoveTopBtn = findViewById(moveTopID);
        mMoveBottomBtn = findViewById(moveBottomID);
        // Swipes reported by the Workspace keep the buttons in step with the screen shown.
        mPageContainer.setWorkspaceListener(new Workspace.WorkspaceListener() {

            @Override
            public void onScreenChanged(int screenIndex) {
                enabledPageControl(screenIndex);
            }
        });
        if (mMoveLeftBtn != null) {
            mMoveLeftBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    snapToPrev();
                }
            });
        }
        if (mMoveRightBtn != null) {
            mMoveRightBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    snapToNext();
                }
            });
        }
    }

    private void snapToNext() {
        // Example: on screen 1 of 3, the target is 2, and the right button hides because 2 < 3 - 1
        // is false.
        int nextScreen = mPageContainer.getCurrentScreen() + 1;
        mPageContainer.dispatchSnapToScreen(nextScreen);
        enabledPageControl(nextScreen);
    }

    private void snapToPrev() {
        int prevScreen = mPageContainer.getCurrentScreen() - 1;
        mPageContainer.dispatchSnapToScreen(prevScreen);
        enabledPageControl(prevScreen);
    }

    /**
     * Left shows on any screen after the first and right on any before the last; INVISIBLE keeps
     * their space in the layout.
     */
    private void enabledPageControl(int whichScreen) {
        int pageCount = mPageAdapter.getGroupCount();
        Log.d(TAG, "page " + (whichScreen + 1) + " / " + pageCount);
        if (mMoveLeftBtn != null) {
            mMoveLeftBtn.setVisibility((whichScreen > 0) ? VISIBLE : INVISIBLE);
        }
        if (mMoveRightBtn != null) {
            mMoveRightBtn.setVisibility((whichScreen < pageCount - 1) ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Registering does not trigger the observer, so no pages exist until the adapter notifies a
     * change.
     */
    public void setAdapter(PagingAdapter<T> adapter) {
        mPageAdapter = adapter;
        mPageAdapter.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Only delegates; pages appear once the adapter notifies its observers.
     */
    public void changeData(ArrayList<T> data) {
        if (mPageAdapter == null) {
            throw new RuntimeException("undefined adapter.");
        }
        mPageAdapter.changeData(data);
    }

}
