/*
 * A GridView whose items can be reordered by dragging, handled by a DragManager. A drag starts on
 * a long click or on a touch down, depending on mHandlingEvent. The start and drop animations run
 * through the drag callbacks, and on drop the release point is turned into a grid position. A
 * valid drop schedules a layout animation and asks a Sortable adapter to sort.
 * attachLayoutAnimationParameters passes the stored drag and drop positions, with the column count
 * and spacing, to the layout animation.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

import jp.co.belvirio.android.util.adapter.Sortable;
import jp.co.belvirio.android.util.view.DragManager;
import jp.co.belvirio.android.util.view.animation.SortableGridLayoutAnimationController;

/**
 * ソート可能な GridView です。<br/>
 * 
 * ドラッグで対象となる項目を選択することができます。<br/>
 * 
 * 
 * <response>
 * <tag name="jp.co.belvirio.android.util" />
 * <tag name="dragmanager" />
 * <tag name="SortableGridView" />
 * </response>
 */
public class SortableGridView extends GridView implements
        AdapterView.OnItemLongClickListener, DragManager.OnDragListener {

    /** ロガー */
    private static final String LOG = "SortableGridView";

    /** 長押しタッチをドラッグ開始として処理します。 */
    public static final int HANDLE_LONG_CLICK = 0;

    /** タッチのイベントをドラッグ開始として処理します。 */
    public static final int HANDLE_TOUCH = 1;

    /** 無効のアニメーション */
    private static final int INVALID_ANIMATION_ID = Integer.MIN_VALUE;

     /** 横の間隔 */
    private int mHorizontalSpacing;

    /** 縦の間隔 */
    private int mVerticalSpacing;

    /** ドラッグ開始時のアニメーション */
    private Animation mDragStartAnimation;

    /** ドロップ時のアニメーション */
    private Animation mDragDropAnimation;

    /** ドラッグ処理にどのようなイベントに対してハンドリングするかを保持します。 */
    private int mHandlingEvent;

    /** ドラッグやドロップのハンドリング */
    private DragManager mDragManager;

    /** 列数 */
    private int mNumColumns;

    /** 保存するドラッグしている項目位置 */
    private int storeDragPosition = INVALID_POSITION;

    /** 保存するドロップする項目位置 */
    private int storeDropPosition = INVALID_POSITION;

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
    public SortableGridView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        String namespace = "http://schemas.android.com/apk/res/"
                + context.getPackageName();

        // ドラッグ開始時のアニメーション
        int dragStartAnimationID = attrs == null ? INVALID_ANIMATION_ID : attrs.getAttributeResourceValue(namespace,
                "dragStartAnimation", INVALID_ANIMATION_ID);

        // Without an attribute, the default fades the item from full opacity to 0.3 over 250 ms
        // and holds the result.
        if (dragStartAnimationID != INVALID_ANIMATION_ID) {
            // アニメーションが設定されているのでそれを採用
            mDragStartAnimation = AnimationUtils.loadAnimation(context,
                    dragStartAnimationID);
        } else {
            // デフォルトのアニメーション
            mDragStartAnimation = new AlphaAnimation(1f, 0.3f);
            mDragStartAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            mDragStartAnimation.setFillAfter(true);
            mDragStartAnimation.setDuration(250);
        }

        // ドロップ時のアニメーション
        int dragDropAnimationID = attrs == null ? INVALID_ANIMATION_ID : attrs.getAttributeResourceValue(namespace,
                "dragDropAnimation", INVALID_ANIMATION_ID);

        // Without an attribute, the default fades back from 0.3 to full opacity over 250 ms,
        // reversing the start animation.
        if (dragDropAnimationID != INVALID_ANIMATION_ID) {
            // アニメーションが設定されているのでそれを採用
            mDragDropAnimation = AnimationUtils.loadAnimation(context,
                    dragDropAnimationID);
        } else {
            // デフォルトのアニメーション
            mDragDropAnimation = new AlphaAnimation(0.3f, 1f);
            mDragDropAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            mDragDropAnimation.setFillAfter(true);
            mDragDropAnimation.setDuration(250);
        }

        // ドラッグ開始をハンドリングする方法
        mHandlingEvent = attrs == null ? HANDLE_LONG_CLICK : attrs.getAttributeIntValue(namespace, "handle",
                HANDLE_LONG_CLICK);

        // This view registers itself as the drag listener, so onStart and onDrop run on its
        // animations.
        mDragManager = new DragManager(context);
        mDragManager.setOnDragListener(this);
        // Always registered; onItemLongClick decides from mHandlingEvent whether to start a drag.
        setOnItemLongClickListener(this);
    }

    /**
     * ドラッグ処理にどのようなイベントに対してハンドリングするかを設定します。<br/>
     * 
     * 
     * @param method
     *        SortableGridView.HANDLE_LONG_CLICK長押しでドラッグ開始します。<br/>
     *        SortableGridView.HANDLE_TOUCHタッチのイベントをドラッグ開始として処理します。<br/>
     *        デフォルトはSortableGridView.HANDLE_LONG_CLICKです。
     */
    public void setHandleEvent(final int method) {
        // Values other than the two constants start no drag, because both checks compare against
        // one specific constant.
        mHandlingEvent = method;
    }

    @Override
    public void setNumColumns(final int numColumns) {
        // The column count is kept here because attachLayoutAnimationParameters passes it to the
        // layout animation.
        super.setNumColumns(numColumns);
        mNumColumns = numColumns;
    }

    @Override
    public void setHorizontalSpacing(final int horizontalSpacing) {
        // Kept for the same layout-animation use as the column count.
        super.setHorizontalSpacing(horizontalSpacing);
        mHorizontalSpacing = horizontalSpacing;
    }

    @Override
    public void setVerticalSpacing(final int verticalSpacing) {
        // Kept for the same layout-animation use as the column count.
        super.setVerticalSpacing(verticalSpacing);
        mVerticalSpacing = verticalSpacing;
    }

    /**
     * コンストラクタです。<br/>
     * 
     * @param context
     *        context
     */
    public SortableGridView(final Context context) {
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
    public SortableGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** {@inheritDoc} */
    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // In long-click mode it returns false, so the long click is not consumed; in touch mode it
        // returns true, so nothing else handles the long click.
        boolean consumed = false;

        if (mHandlingEvent == HANDLE_LONG_CLICK) {
            // Stored so that onDrop and the layout animation know which item moved.
            storeDragPosition = position;
            mDragManager.startDrag(view, DragManager.POSITION_NONE, View.VISIBLE);
        } else {
            consumed = true;
        }

        return consumed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Only the down event starts a drag; every event is still passed to GridView afterwards.
        if (mHandlingEvent == HANDLE_TOUCH && action == MotionEvent.ACTION_DOWN) {
            int position = eventToPosition(ev);
            // The adapter position counts from the first visible item among the children.
            View itemView = getChildAt(position - getFirstVisiblePosition());
            // A press between items gives no position and starts no drag.
            if (position != INVALID_POSITION) {
                storeDragPosition = position;
                mDragManager.startDrag(itemView, DragManager.POSITION_NONE, View.VISIBLE);
            }
        }
        return super.onTouchEvent(ev);
    }

    /** {@inheritDoc} */
    public void onStart(final View view) {
        // The item view is faded (or given the configured animation) when the drag starts.
        view.startAnimation(mDragStartAnimation);
    }

    /** {@inheritDoc} */
    public void onDrag(final View view, final int viewStartX, final int viewStartY,
            final int x, final int y) {

        // NOP
    }

    /** {@inheritDoc} */
    public void onDrop(final View view, final int startX, final int startY,
            final int endX, final int endY) {
        
        // The drop animation plays even when the release point is not on an item.
        view.startAnimation(mDragDropAnimation);
        Rect thisRect = new Rect();
        // The end coordinates are turned into grid-local ones by subtracting this view's visible
        // top-left corner.
        SortableGridView.this.getGlobalVisibleRect(thisRect);

        storeDropPosition = pointToPosition(
                endX - thisRect.left, endY - thisRect.top);

        Log.d(LOG, "drag position is " + storeDragPosition + ". drop position is " + storeDropPosition + ".");

        // A negative position means the release was not on an item, so nothing is sorted or
        // animated.
        if (storeDropPosition >= 0) {
            // Scheduled before sort so that the relayout after the data change uses the stored
            // drag and drop positions.
            this.scheduleLayoutAnimation();
            sort(storeDragPosition, storeDropPosition);
        }
    }

    /**
     * 指定した終点へと移動後、並び替えの処理を行います。<br/>
     * 
     * @param dragPosition
     *        ドラッグした開始地点
     * @param dropPosition
     *        ドロップした地点
     * @return 成功すればtrueを返します。
     */
    private boolean sort(final int dragPosition, final int dropPosition) {
        // Adapters that do not implement Sortable are left alone, and sort returns false.
        final Adapter adapter = getAdapter();
        boolean success = false;

        if (adapter instanceof Sortable) {
            Sortable sortableAdapter = (Sortable) adapter;
            success = sortableAdapter.sort(dragPosition, dropPosition);
        }

        return success;
    }

    /**
     * Called for each child during a layout animation. It reuses or creates the child's
     * AnimationParameters and fills them from the stored drag and drop positions and the grid
     * settings.
     */
    @Override
    protected void attachLayoutAnimationParameters(final View child,
            final ViewGroup.LayoutParams params, final int index, final int count) {
        SortableGridLayoutAnimationController.AnimationParameters animationParams
            = (SortableGridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;

        if (animationParams == null) {
            animationParams = new SortableGridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = animationParams;
        }

        // Example: drag 2 and drop 7 give a count of 5 positions moved.
        animationParams.count = Math.abs(
                storeDragPosition - storeDropPosition);
        animationParams.index = index;
        animationParams.dragPosition = storeDragPosition;
        animationParams.dropPosition = storeDropPosition;
        animationParams.numColumns = mNumColumns;
        animationParams.horizontalSpacing = mHorizontalSpacing;
        animationParams.verticalSpacing = mVerticalSpacing;
    }

    /**
     * MotionEventを位置情報に変換します。<br/>
     * 
     * @param event
     *        MotionEvent
     * @return event.getX() event.getY()に応じた位置 タッチが外れている場合は-1を返します。
     */
    public int eventToPosition(final MotionEvent event) {
        // The event coordinates are relative to this view, so they go straight to pointToPosition.
        return pointToPosition((int) event.getX(), (int) event.getY());
    }
}
