/*
 * Shows a snapshot image of a view in a separate window and moves it with the finger until
 * release. The constructor swaps the activity window's callback for interceptListener. While
 * mDuringDrag is false, that listener forwards everything to the saved callback and records each
 * ACTION_DOWN point. While it is true, the listener sends moves to duringDrag and up or cancel to
 * stopDrag. startDrag sets the flag, adds the image window and works out the offset between touch
 * point and image corner; duringDrag moves it, stopDrag removes it, and OnDragListener is notified
 * at each step.
 */
package jp.co.belvirio.android.util.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;

import jp.co.belvirio.android.util.utils.BitmapUtil;

/**
 * <br>
 * <br>ドラッグ対象のViewの画像をウィンドウ上に表示し、タッチに合わせて移動させる
 * <br>
 */
public class DragManager {
    /**
     * Sets where the finger holds the image: NONE keeps the grip point from the ACTION_DOWN, and
     * the others centre the image on one or both axes; any other value hits the default branch and
     * centres both.
     */
    public static final int POSITION_NONE = 0;
    public static final int POSITION_CENTER = 1;
    public static final int POSITION_CENTER_HORIZONTAL = 2;
    public static final int POSITION_CENTER_VERTICAL = 3;
    
    private static final String LOG = DragManager.class.getSimpleName(); 
    
    /**
     * onDrag and onDrop receive the image window's top-left as the view-start coordinates and the
     * raw touch point as the current or end coordinates.
     */
    public interface OnDragListener {
        void onStart(View dragSource);
        void onDrag(View dragView, int viewStartX, int viewStartY, int currentX, int currentY);
        void onDrop(View dragSource, int viewStartX, int viewStartY, int endX, int endY);
    }
    
    /**
     * Rebuilt by every startDrag; its x and y hold the image's last placement, which stopDrag
     * reports to onDrop.
     */
    protected WindowManager.LayoutParams mLayoutParams;
    private final WindowManager mWindowManager;
    private final Context mContext;
    private View mDragSource;
    private ImageView mDragView;
    private boolean mDuringDrag;
    /**
     * The activity window's callback saved by the constructor; it receives forwarded calls only
     * while no drag runs.
     */
    private Window.Callback mDefaultCallBack;
    
    private int mPosition = POSITION_CENTER;
    
    /**
     * Updated only while no drag runs, so during a drag it keeps the point where the finger went
     * down.
     */
    protected int mLastestDownX;
    protected int mLastestDownY;
    private Window mWindow;
    
    /**
     * Alpha 0, so the area behind the captured image is fully transparent.
     */
    private int mBitmapBackgroundColor = Color.argb(0, 0, 0, 0);
    
    private OnDragListener mOnDragListener;
    
    /**
     * Distance from the image's top-left to the touch point; duringDrag subtracts it so the image
     * keeps its place under the finger.
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    
    // ドラッグ中はウィンドウへのイベントを横取りし、それ以外は元のCallbackへ渡す
    private Window.Callback interceptListener = new Window.Callback() {
        
        public boolean dispatchTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            boolean result = false;
            if (!mDuringDrag) {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // No break here: after the point is recorded the case falls through, so the
                    // down event still reaches the saved callback.
                    mLastestDownX = x;
                    mLastestDownY = y;
                    default:
                        result = mDefaultCallBack.dispatchTouchEvent(event);
                }
            } else {
                // While dragging, touch events are consumed here and never forwarded, result stays
                // false, and any action other than move, up or cancel is ignored.
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    duringDrag(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopDrag(x, y);
                    break;
                }
            }
            return result;
        }
        
        // Trackball events get the same split as touch events.
        public boolean dispatchTrackballEvent(MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            boolean result = false;
            if (!mDuringDrag) {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastestDownX = x;
                    mLastestDownY = y;
                    default:
                        result = mDefaultCallBack.dispatchTrackballEvent(event);
                }
            } else {
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    duringDrag(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopDrag(x, y);
                    break;
                }
            }
            return result;
        }
        
        public void onWindowFocusChanged(boolean hasFocus) {
            if (!mDuringDrag) {
                mDefaultCallBack.onWindowFocusChanged(hasFocus);
            }
        }
        
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (!mDuringDrag) {
                mDefaultCallBack.onWindowAttributesChanged(attrs);
            }
        }
        
        // Returns false even when the saved callback handled the search request.
        public boolean onSearchRequested() {
            if (!mDuringDrag) {
                mDefaultCallBack.onSearchRequested();
            }
            return false;
        }
        
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            if (!mDuringDrag) {
                return mDefaultCallBack.onPreparePanel(featureId, view, menu);
            }
            return false;
        }
        
        public void onPanelClosed(int featureId, Menu menu) {
            if (!mDuringDrag) {
                mDefaultCallBack.onPanelClosed(featureId, menu);
            }
        }
        
        public boolean onMenuOpened(int featureId, Menu menu) {
            if (!mDuringDrag) {
                return mDefaultCallBack.onMenuOpened(featureId, menu);
            }
            return false;
        }
        
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            if (!mDuringDrag) {
                return mDefaultCallBack.onMenuItemSelected(featureId, item);
            }
            return false;
        }
        
        public void onDetachedFromWindow() {
            if (!mDuringDrag) {
                mDefaultCallBack.onDetachedFromWindow();
            }
        }
        
        public View onCreatePanelView(int featureId) {
            if (!mDuringDrag) {
                return mDefaultCallBack.onCreatePanelView(featureId);
            }
            return null;
        }
        
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            if (!mDuringDrag) {
                return mDefaultCallBack.onCreatePanelMenu(featureId, menu);
            }
            return false;
        }
        
        public void onContentChanged() {
            if (!mDuringDrag) {
                mDefaultCallBack.onContentChanged();
            }
        }
        
        public void onAttachedToWindow() {
            if (!mDuringDrag) {
                mDefaultCallBack.onAttachedToWindow();
            }
        }
        
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            if (!mDuringDrag) {
                return mDefaultCallBack.dispatchPopulateAccessibilityEvent(event);
            }
            return false;
        }
        
        // Returns true during a drag, so the saved callback sees no key events until the drop.
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (!mDuringDrag) {
                return mDefaultCallBack.dispatchKeyEvent(event);
            }
            return true;
        }
    };

    public DragManager(Context context) {
        mContext = context;
        
        // Only an Activity context has a window to hook; the old callback is saved before it is
        // replaced so non-drag events can be handed back.
        if (mContext instanceof Activity) {
            mWindow = ((Activity) mContext).getWindow();
            mDefaultCallBack = mWindow.getCallback();
            mWindow.setCallback(interceptListener);
        }
        
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }
    
    public void setOnDragListener(OnDragListener onDragListener) {
        mOnDragListener = onDragListener;
    }
    
    public final View getDragSource() {
        return mDragSource;
    }
    
    public void startDrag(View dragSource) {
        startDrag(dragSource, POSITION_NONE, View.INVISIBLE);
    }
    
    public void startDrag(View dragSource, int position) {
        startDrag(dragSource, position, View.INVISIBLE);
    }

    public void startDrag(View dragSource, int position, int dragSourceVisibility) {
        // Set first so every later event goes to the drag branch of interceptListener.
        mDuringDrag = true;
        mPosition = position;
        mDragSource = dragSource;
        mDragView = new ImageView(mContext);
        mDragView.setBackgroundColor(mBitmapBackgroundColor);
        // The image shows whatever BitmapUtil.capture returns for the source view.
        mDragView.setImageBitmap(BitmapUtil.capture(mDragSource));
        initializeLayoutParams();
        mLayoutParams.layoutAnimationParameters = new LayoutAnimationController.AnimationParameters();
        // The image becomes its own window, then the source gets the requested visibility, which
        // the shorter overloads set to INVISIBLE.
        mWindowManager.addView(mDragView, mLayoutParams);
        mDragSource.setVisibility(dragSourceVisibility);
        if (mOnDragListener != null) {
            mOnDragListener.onStart(mDragSource);
        }
        
        mDragView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
        final int[] location = new int[2];
        mDragSource.getLocationInWindow(location);
        
        switch (mPosition) {
        case POSITION_NONE:
            // Keeps the grip point: a down at (120, 300) on a source whose window location is
            // (100, 250) gives offset (20, 50), so the image starts right over the source.
            mOffsetX = mLastestDownX - location[0];
            mOffsetY = mLastestDownY - location[1];
            break;
        case POSITION_CENTER_HORIZONTAL:
            // Shifting right by one halves the measured size, e.g. width 80 gives 40, which puts
            // the finger at the image's middle on that axis.
            mOffsetX = mDragView.getMeasuredWidth() >> 1;
            mOffsetY = 0;
            break;
        case POSITION_CENTER_VERTICAL:
            mOffsetX = 0;
            mOffsetY = mDragView.getMeasuredHeight() >> 1;
            break;
        case POSITION_CENTER:
            default:
                mOffsetX = mDragView.getMeasuredWidth() >> 1;
                mOffsetY = mDragView.getMeasuredHeight() >> 1;
        }
        
        final Rect frame = new Rect();
        mWindow.getDecorView().getWindowVisibleDisplayFrame(frame);
        
        // Adding the visible frame's top to the Y offset moves the image up by that much; a frame
        // top of 50 places it 50 px above where the raw touch y alone would.
        mOffsetY += frame.top;
        
        // Places the image at the down point at once, before any move arrives; a subclass override
        // of duringDrag also gets this call.
        duringDrag(mLastestDownX, mLastestDownY);
    }

    protected void duringDrag(int x, int y) {
        // Example: touch (200, 400) with offset (40, 90) puts the image at (160, 310).
        mLayoutParams.x = x - mOffsetX;
        mLayoutParams.y = y - mOffsetY;
        mWindowManager.updateViewLayout(mDragView, mLayoutParams);
        if (mOnDragListener != null) {
            mOnDragListener.onDrag(mDragView, mLayoutParams.x, mLayoutParams.y, x, y);
        }
    }

    protected void stopDrag(int x, int y) {
        // Cleared first so events after this one go back to the saved callback.
        mDuringDrag = false;
        mWindowManager.removeView(mDragView);
        mDragView = null;
        if (mOnDragListener != null) {
            // onDrop gets the position from the last duringDrag, not one computed from the release
            // point.
            mOnDragListener.onDrop(mDragSource, mLayoutParams.x, mLayoutParams.y, x, y);
        }
        // The source is made VISIBLE whatever visibility startDrag gave it, and getDragSource
        // returns null afterwards.
        mDragSource.setVisibility(View.VISIBLE);
        mDragSource = null;
    }

    private void initializeLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE and NOT_TOUCHABLE keep the image window from taking input, so touches
        // still reach the activity window and interceptListener; LAYOUT_NO_LIMITS lets the image
        // sit partly off screen.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                ;
        // TRANSLUCENT lets the transparent background show what lies beneath, and windowAnimations
        // 0 turns off window animation.
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;
    }
}
