/*
 * A ListView that wraps around: it works only with a RoopAdapter, which setAdapter and a data
 * observer extend by calling addForwardAndLast with the visible item count. The list starts at
 * position mVisibleItemCount. onScroll jumps back inside the range whenever the first visible item
 * reaches either end of the extended list.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.belvirio.android.util.adapter.RoopAdapter;

/**
 * 無限ループするListViewです。
 *
 */
public class RoopListView extends ListView implements
        AbsListView.OnScrollListener {
    /**
     * The annotation silences the warning for this unused tag.
     */
    @SuppressWarnings("unused")
    private static final String LOG = "RoopListView";

    /** 下方向スクロール時のフラグ */
    private static final int SCROLL_DIRECTION_DOWN = 1;
    /** 上方向スクロール時のフラグ */
    private static final int SCROLL_DIRECTION_UP = -1;

    /**
     * 前回スクロールした時に見えていた最初の項目
     */
    private int mLatestFirstVisibleItem;

    /**
     * スクロール方向
     */
    private int mScrollDirection;

    /**
     * データソースが変更されたときに、前後の余剰アイテムを追加する
     */
    DataSetObserver mDataSetObserver = new DataSetObserver() {

        // Runs on each data change, so the adapter is extended again after every change.
        @Override
        public void onChanged() {
            // 対象が変わったので、改めて新しいアイテムを追加する
            RoopAdapter adapter = ((RoopAdapter) getAdapter());
            // A non-RoopAdapter adapter here throws ClassCastException.
            adapter.addForwardAndLast(mVisibleItemCount);
        }
    };

    /** 見えるアイテムの数 */
    private int mVisibleItemCount;

    /**
     * コンストラクタです。<br/>
     * 
     * @param context
     *        context
     */
    public RoopListView(final Context context) {
        // A null attribute set makes the visible count default to 5.
        this(context, null);
    }

    /**
     * コンストラクタです。<br/>
     * 
     * @param context
     *        context
     * @param attrs
     *        attrs
     */
    public RoopListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタです。<br/>
     * 
     * @param context
     *        context
     * @param attrs
     *        attrs
     * @param defStyle
     *        defStyle
     */
    public RoopListView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        String namespace = "http://schemas.android.com/apk/res/"
                + context.getPackageName();
        // The count defaults to 5 when there are no attributes or the visible_image_count
        // attribute is absent.
        mVisibleItemCount = attrs == null ? 5 : attrs.getAttributeIntValue(namespace,
                "visible_image_count", 5);

        // The list listens to its own scrolling to make the jumps in onScroll.
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Any adapter that is not a RoopAdapter throws ClassCastException here.
        RoopAdapter newAdapter = (RoopAdapter) adapter;
        newAdapter.addForwardAndLast(mVisibleItemCount);
        // Registered before super.setAdapter, so later data changes extend the adapter again.
        newAdapter.registerDataSetObserver(mDataSetObserver);

        super.setAdapter(newAdapter);

        // 最初(無限ループの対象アイテムの最初)のアイテムをセットする
        setSelection(mVisibleItemCount);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // NOP
    }

    /**
     * A smaller first index than last time records DOWN and a larger one records UP; an equal
     * index keeps the previous direction. Example with count 5 and 20 items: UP at first index 15
     * or more jumps to 5; DOWN at index 0 jumps to 20 - 10 + 1 = 11.
     */
    @Override
    public void onScroll(final AbsListView view,
            final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {

        // スクロール方向を取得する
        if (mLatestFirstVisibleItem - firstVisibleItem > 0) {
            mScrollDirection = SCROLL_DIRECTION_DOWN;
        } else if (mLatestFirstVisibleItem - firstVisibleItem < 0) {
            mScrollDirection = SCROLL_DIRECTION_UP;
        }

        mLatestFirstVisibleItem = firstVisibleItem;

        switch (mScrollDirection) {
        case SCROLL_DIRECTION_UP:
            if (firstVisibleItem >= totalItemCount - mVisibleItemCount) {
                // 本来のアイテムの最後に来た場合は、本来のアイテムの最初を表示する
                setSelection(mVisibleItemCount);
            }
            break;
        case SCROLL_DIRECTION_DOWN:
            if (firstVisibleItem == 0) {
                // 最初の余剰アイテムに来た場合は、本来のアイテムの最後につける
                setSelection(totalItemCount - (mVisibleItemCount * 2) + 1);
            }
            break;
        default:
            break;
        }

    }
}
