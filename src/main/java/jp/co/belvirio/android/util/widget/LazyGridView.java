/*
 * A GridView that acts as its own scroll listener and passes a load level to every
 * CacheableImageView nested anywhere in its attached children. Scroll state changes choose the
 * level: a fling switches to ROAD_LEVEL_TEMPORARY, while touch scrolling and the return to idle
 * use ROAD_LEVEL_STORAGE. Each onScroll that arrives while not idle walks the children with the
 * current level. An observer on the adapter only raises a flag, and the next onLayout consumes it
 * by walking the freshly laid-out children at ROAD_LEVEL_STORAGE. addItems and clear forward to
 * the adapter only when it implements Addable.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Collection;

import jp.co.belvirio.android.util.adapter.Addable;

/**
 * {@link GridView}を継承したレイアウトです。<br>
 * {@link CacheableImageView}を子要素に持つ場合は画像のキャッシュを行います。<br>
 * <p>
 * {@link LazyGridView}が持つ{@link ListAdapter}に{@link Addable}を実装しているものを{@link #setAdapter(ListAdapter)}でセットしている場合は<br>
 * {@link #addItems(Collection)} {@link #clear()}を使用することができます。<br>
 * </p>
 */
public class LazyGridView extends GridView implements AbsListView.OnScrollListener {
    private static final String LOG = "LazyGridView";
    /**
     * Last state passed to onScrollStateChanged; it starts at 0, which is SCROLL_STATE_IDLE, so
     * onScroll loads nothing until a scroll begins.
     */
    private int mScrollState;
    /**
     * Level used by onScroll; a fling sets ROAD_LEVEL_TEMPORARY, and touch scrolling or returning
     * to idle after a scroll sets ROAD_LEVEL_STORAGE again.
     */
    private int mCacheLevel;
    private DataSetObserver mDataSetObserver;
    /**
     * Raised by setAdapter and by the observer, cleared in onLayout, so loading waits until rows
     * for the new data exist.
     */
    private boolean mDataSetChanged;

    public LazyGridView(Context context) {
        this(context, null);
    }

    public LazyGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // AbsListView keeps a single scroll listener, so a caller that sets its own replaces this
        // one and scroll-driven loading stops.
        setOnScrollListener(this);
        mCacheLevel = CacheableImageView.ROAD_LEVEL_STORAGE;
    }

    public void addItems(Collection collection) {
        Adapter adapter = getAdapter();
        // With no adapter, or one that does not implement Addable, nothing happens; instanceof is
        // false for null.
        if (adapter instanceof Addable) {
            ((Addable) adapter).addItems(collection);
        }
    }

    public void clear() {
        Adapter adapter = getAdapter();
        if (adapter instanceof Addable) {
            ((Addable) adapter).clear();
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.AbsListView#setAdapter(android.widget.ListAdapter)
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Raised here because the new adapter has not yet notified the observer, yet its rows
        // still need loading after the next layout.
        mDataSetChanged = true;
        if (mDataSetObserver != null && adapter != null) {
            // Unregistering an observer the adapter does not hold throws IllegalStateException,
            // which is ignored.
            try {
                adapter.unregisterDataSetObserver(mDataSetObserver);
            } catch (IllegalStateException e) {

            }
        }
        // A fresh observer for each adapter; with a null adapter it stays unregistered.
        mDataSetObserver = new DataSetObserver();
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        super.setAdapter(adapter);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.AbsListView#onLayout(boolean, int, int, int, int)
     */
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(LOG, "++ onLayoutだよ ++");
        // super positions the children first, so loadImages sees the views bound to the current
        // data.
        super.onLayout(changed, l, t, r, b);
        if (mDataSetChanged) {
            Log.d(LOG, "++ データが変更されたのでイメージをロードしてね ++");
            // Cleared before loading, so only the first layout after a change walks the children
            // and later layouts skip it.
            mDataSetChanged = false;
            loadImages(CacheableImageView.ROAD_LEVEL_STORAGE);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: touch, fling, then idle sets ROAD_LEVEL_STORAGE, then ROAD_LEVEL_TEMPORARY,
        // then ROAD_LEVEL_STORAGE with one extra pass, because rows shown during the fling were
        // only given the temporary level.
        if (scrollState == SCROLL_STATE_FLING) {
            mCacheLevel = CacheableImageView.ROAD_LEVEL_TEMPORARY;
        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mCacheLevel = CacheableImageView.ROAD_LEVEL_STORAGE;
        } else if (scrollState == SCROLL_STATE_IDLE && mScrollState == SCROLL_STATE_FLING) {
            mCacheLevel = CacheableImageView.ROAD_LEVEL_STORAGE;
            loadImages(mCacheLevel);
        } else if (scrollState == SCROLL_STATE_IDLE && mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mCacheLevel = CacheableImageView.ROAD_LEVEL_STORAGE;
        }

        // Saved after the branches, because they compare against the previous state.
        mScrollState = scrollState;

    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Calls made while idle, such as those AbsListView makes around layout, are skipped; data
        // changes are covered by onLayout.
        if (mScrollState != SCROLL_STATE_IDLE) {
            loadImages(mCacheLevel);
        }
    }

    /*
     * 対象のViewのイメージをキャッシュします。
     * 
     * @param loadLevel
     */
    private void loadImages(int loadLevel) {
        // Only attached children, the rows currently on screen, are visited.
        int count = getChildCount();
        Log.d(LOG, "++ イメージをロードするよ ++ [count=" + count + ", level=" + loadLevel + "]");
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            applyCacheImage(child, loadLevel);
        }
    }

    /*
     * 指定したキャッシュレベルで、そのViewとすべての子要素のイメージをキャッシュします。
     * 
     * @param view
     * @param level
     */
    private void applyCacheImage(View view, int level) {
        // The CacheableImageView test comes first, so such a view is not searched further; other
        // ViewGroups are walked depth-first and plain views are ignored.
        if (view instanceof CacheableImageView) {
            CacheableImageView cacheImage = (CacheableImageView) view;
            // The drawing cache is switched on for each image before notify is called with the
            // chosen level.
            cacheImage.setDrawingCacheEnabled(true);
            cacheImage.notify(level);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View inner = viewGroup.getChildAt(i);
                applyCacheImage(inner, level);
            }
        }
    }

    /**
     * データセットの更新通知
     * 
     */
    private class DataSetObserver extends android.database.DataSetObserver {

        /*
         * (非 Javadoc)
         * 
         * @see android.database.DataSetObserver#onChanged()
         */
        @Override
        public void onChanged() {
            Log.d(LOG, "++ データが変更されたよ ++");
            // Only records the change; loading waits for the next onLayout, when rows for the new
            // data are in place.
            mDataSetChanged = true;
        }

    }
}
