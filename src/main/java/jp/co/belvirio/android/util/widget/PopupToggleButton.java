/*
 * A toggle button that, when checked, adds two full-screen translucent windows through the
 * WindowManager and, when unchecked, removes them again. delegateCheckedChanged drives this:
 * checking calls createBackground for a window that takes no touch or focus, then createPopup.
 * createPopup builds a container holding a copy of the button at the same place and the popup view
 * placed above or below it, and layoutArrow points an arrow at the button's centre. Unchecking
 * plays the exit animation for the side recorded in mIsOnTop and removes both windows. The popup
 * view must be set before the button is checked, and the context must be an Activity.
 */
package jp.co.belvirio.android.util.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

/**
 * ポップアップ、ポップダウンのできるトグルボタンです.<br/>
 * ポップするViewを設定でき、Viewをタッチすることによって<br/>
 * ポップ/ポップダウンを行います。<br/>
 * <br/>
 * <response>
 *   <tag name="jp.co.belvirio.android.util" />
 *   <tag name="Android" />
 *   <tag name="ToggleButton" />
 * </response>
 *
 */
public class PopupToggleButton extends ToggleButton {

    /**
     * ポップアップ/ダウン時に処理されるリスナです.
     * 
     */
    public static interface OnPopupListener {

        /**
         * ポップアップ時に実行されます.<br/>
         * 
         * @param popupView ポップアップされるView
         */
        public void onPopup(View popupView);

        /**
         * ポップダウン時に実行されます.<br/>
         * 
         * @param popupView ポップアップされたView
         */
        public void onDismiss(View popupView);

    }

    /** Viewが外側にタッチされたときにdismissするかどうかのフラグ */
    private boolean mTouchPopupOutside;


    /** ボタンが表示されている画面(Window) */
    protected final Window mWindow;

    /** WindowManager<br/> */
    protected final WindowManager mWindowManager;


    /** 背景を設定しているViewのレイアウト格納コンテナ */
    protected ViewGroup mPopupBackgroundView;
    /** 背景のDrawable */
    protected Drawable  mPopupBackgroundDrawable;
    /** 背景Viewのアニメーション設定値 */
    protected int mPopupBackgroundAnimationStyle;

    /** ポップするViewのコンテナ */
    protected CustomFrameLayout mPopupContainer;
    /** ポップするView */
    protected View mPopupView;


    /** ポップアップがボタンの上に表示される時のポップアップアニメーションフラグ */
    protected boolean mHasPopupUpAnimation;
    /** ポップアップがボタンの上に表示される時のポップアップアニメーション(Enter) */
    protected Animation mPopupUpEnterAnimation;
    /** ポップアップがボタンの上に表示される時のポップアップアニメーション(Exit) */
    protected Animation mPopupUpExitAnimation;

    /** ポップアップがボタンの下に表示される時のポップアップアニメーションフラグ */
    protected boolean mHasPopupDownAnimation;
    /** ポップアップがボタンの下に表示される時のポップアップアニメーション(Enter) */
    protected Animation mPopupDownEnterAnimation;
    /** ポップアップがボタンの下に表示される時のポップアップアニメーション(Exit) */
    protected Animation mPopupDownExitAnimation;

    /** ポップアップがこのviewを基準として上にあるかどうかのフラグ */
    protected boolean mIsOnTop;

    /** ポップアップ処理をハンドリングするリスナ */
    private OnPopupListener mOnPopupListener;



    //-----------------------------------------------------------------------
    // Setters
    //-----------------------------------------------------------------------

    /**
     * ポップアップ時のバックグランドView(ボタン等のタッチは受け付けない)で使用する
     * Drawableを設定します。<br/>
     *
     * @param resID ポップアップ時のバックグランドView(ボタン等のタッチは受け付けない)で使用するDrawableのリソースID
     */
    public void setPopupBackgroundDrawable(int resID) {
        // The resource is loaded once here and kept; every later popup reuses the same Drawable
        // object.
        Drawable d = getResources().getDrawable(resID);
        setPopupBackgroundDrawable(d);
    }

    /**
     * ポップアップ時のバックグランドView(ボタン等のタッチは受け付けない)で使用する
     * Drawableを設定します。<br/>
     *
     * @param d ポップアップ時のバックグランドView(ボタン等のタッチは受け付けない)で使用するDrawable
     */
    public void setPopupBackgroundDrawable(Drawable d) {
        // Read by createBackground each time the popup opens; if it is null there, an empty
        // BitmapDrawable is put in its place.
        mPopupBackgroundDrawable = d;
    }

    /**
     * ポップアップ/ダウン時のバックグランドViewのアニメーションを設定します。<br/>
     *
     * @param resID ポップアップ/ダウン時のバックグランドViewのアニメーションのリソースID
     */
    public void setPopupBackgroundAnimationStyle(int resID) {
        // Copied into the background window's windowAnimations field; the default 0 gives that
        // window no window animation.
        mPopupBackgroundAnimationStyle = resID;
    }

    /**
     * ポップアップView(onPopup()メソッドのviewに相当します)を設定します。<br/>
     *
     * @param resID ポップアップViewのリソースID
     */
    public void setPopupView(int resID) {
        // The view is inflated with no parent, so the root layout parameters from the XML are not
        // applied; createPopup gives the view its own FrameLayout parameters.
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView                = layoutInflater.inflate(resID, null);
        setPopupView(popupView);
    }

    /**
     * ポップアップView(onPopup()メソッドのviewに相当します)を設定します。<br/>
     *
     * @param popupView ポップアップView
     */
    public void setPopupView(View popupView) {
        // Must be non-null before the button is checked, or delegateCheckedChanged throws
        // IllegalStateException.
        mPopupView = popupView;
    }

    /**
     * ポップアップViewを取得します。<br/>
     *
     * @return ポップアップView
     */
    public final View getPopupView() {
        return mPopupView;
    }

    /**
     * 上方向にポップアップされる場合のアニメーションのリソースIDを設定します。<br/>
     *
     * @param enterResID ポップアップする時のアニメーションのリソースID(Enter)
     * @param exitResID ポップアップする時のアニメーションのリソースID(Exit)
     */
    public void setPopupUpAnimation(int enterResID, int exitResID) {
        // Both animations are loaded here, so any bad resource ID fails at this call rather than
        // when the popup opens.
        Animation enter = AnimationUtils.loadAnimation(getContext(),  enterResID);
        Animation exit  = AnimationUtils.loadAnimation(getContext(),  exitResID);

        setPopupUpAnimation(enter, exit);
    }

    /**
     * 上方向にポップアップされる場合のアニメーションを設定します。<br/>
     *
     * @param enter ポップアップする時のアニメーション(Enter)
     * @param exit ポップアップする時のアニメーション(Exit)
     */
    public void setPopupUpAnimation(Animation enter, Animation exit) {
        // The flag is set even if an animation passed in is null; a null animation is then skipped
        // and the window is added or removed without one.
        mHasPopupUpAnimation   = true;
        mPopupUpEnterAnimation = enter;
        mPopupUpExitAnimation  = exit;
    }

    /**
     * 下方向にポップアップされる場合のアニメーションのリソースIDを設定します。<br/>
     *
     * @param enterResID ポップアップする時のアニメーションのリソースID(Enter)
     * @param exitResID ポップアップする時のアニメーションのリソースID(Exit)
     */
    public void setPopupDownAnimation(int enterResID, int exitResID) {
        // Same as the upward version, but used when createPopup places the popup below the button.
        Animation enter = AnimationUtils.loadAnimation(getContext(),  enterResID);
        Animation exit  = AnimationUtils.loadAnimation(getContext(),  exitResID);

        setPopupDownAnimation(enter, exit);
    }

    /**
     * 下方向にポップアップされる場合のアニメーションを設定します。<br/>
     *
     * @param enter ポップアップする時のアニメーション(Enter)
     * @param exit ポップアップする時のアニメーション(Exit)
     */
    public void setPopupDownAnimation(Animation enter, Animation exit) {
        // Selected only when mIsOnTop is false, both on opening and on closing.
        mHasPopupDownAnimation   = true;
        mPopupDownEnterAnimation = enter;
        mPopupDownExitAnimation  = exit;
    }

    /**
     * ポップアップ処理をハンドリングするリスナを設定します。<br/>
     *
     * @param listener OnPopupListener
     */
    public void setOnPopupListener(OnPopupListener listener) {
        // May be null; each callback is guarded by a null check before it is called.
        mOnPopupListener = listener;
    }

    /**
     * trueを設定すると、ポップアップの外側がタッチされたときにdismiss()をするようになります。<br/>
     *
     * @param flag 外側のタッチでdismiss()するかどうか
     */
    public void setTouchPopupOutside(boolean flag) {
        // Read only when createPopup builds the container, so a change takes effect from the next
        // popup.
        mTouchPopupOutside = flag;
    }

    //-----------------------------------------------------------------------
    // Constructs
    //-----------------------------------------------------------------------
    /**
     * PopupToggleButtonを生成します.<br/>
     * 
     * @param context Context
     */
    public PopupToggleButton(Context context){
        // With no attributes, the other constructor returns before reading any XML settings.
        this(context, null);
    }

    /**
     * PopupToggleButtonを生成します.<br/>
     * 
     * @param context Context
     * @param attrs 定義されたXMLのatribute
     */
    public PopupToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);

        // The cast throws ClassCastException unless the context is an Activity.
        mWindow           = ((Activity) context).getWindow();
        mWindowManager    = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The super call is needed because this class's own setOnCheckedChangeListener always
        // throws; every check change reaches delegateCheckedChanged.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                delegateCheckedChanged(buttonView, isChecked);
            }
        });

        // Made in code: no attributes to read.
        if (attrs == null) {
            return;
        }

        // The custom attributes are read from the application's own package namespace.
        String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
        
        String popupBackgroundColor = attrs.getAttributeValue(namespace, "popupBackground");
        
        // A value starting with '#' is read as a color literal and wrapped in a ColorDrawable; any
        // other value is read as a resource reference.
        if(popupBackgroundColor != null && '#' == popupBackgroundColor.charAt(0)) {
            int backgroundColor = attrs.getAttributeIntValue(namespace, "popupBackground", 0);
            ColorDrawable drawable = new ColorDrawable(backgroundColor);
            setPopupBackgroundDrawable(drawable);
        } else {
            int popupBackgroundResID = attrs.getAttributeResourceValue(namespace, "popupBackground", 0);
            // 0 is the default passed in, so a positive ID means the attribute is present.
            if (popupBackgroundResID > 0) {
                setPopupBackgroundDrawable(popupBackgroundResID);
            }
        }
        
        int popupBackgroundAnimationResID = attrs.getAttributeResourceValue(namespace, "popupBackgroundAnimation", 0);
        if (popupBackgroundAnimationResID > 0) {
            setPopupBackgroundAnimationStyle(popupBackgroundAnimationResID);
        }

        int popupViewID = attrs.getAttributeResourceValue(namespace, "popup", 0);
        if (popupViewID > 0) {
            setPopupView(popupViewID);
        }

        int popupUpAnimationID = attrs.getAttributeResourceValue(namespace, "popupUpAnimationStyle", 0);
        if (popupUpAnimationID  > 0) {
            // The attribute names an array resource: item 0 is the enter animation and item 1 the
            // exit animation; a missing item gives ID 0.
            TypedArray animation    = getResources().obtainTypedArray(popupUpAnimationID );

            int enterAnimationID    = animation.getResourceId(0, 0);
            int exitAnimationID     = animation.getResourceId(1, 0);

            setPopupUpAnimation(enterAnimationID, exitAnimationID);
        }


        int popupDownAnimationID = attrs.getAttributeResourceValue(namespace, "popupDownAnimationStyle", 0);
        if (popupDownAnimationID  > 0) {
            // Same array layout as the upward style: item 0 enter, item 1 exit.
            TypedArray animation    = getResources().obtainTypedArray(popupDownAnimationID );

            int enterAnimationID    = animation.getResourceId(0, 0);
            int exitAnimationID     = animation.getResourceId(1, 0);

            setPopupDownAnimation(enterAnimationID, exitAnimationID);
        }

    }


    /**
     * ToggleButtonのチェック状態が変わったことを処理するリスナを設定します。<br/>
     * 
     * 
     * 本コンポーネントでは処理の都合上、リスナは独自のリスナへ委譲するため<br/>
     * 使用を禁止します。<br/>
     * 
     * 実行すると{@link IllegalStateException}が発生します。<br/>
     * 
     * 
     * @param listener OnCheckedChangeListener
     * @throws IllegalStateException 実行するとこの例外が発生します。
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Always throws, so callers must use setOnPopupListener instead.
        throw new IllegalStateException("OnCheckedChangeListenerを上書きさせないです。");
    }

    /**
     * On check it requires a popup view, builds the background window and then the popup window,
     * and notifies the listener. On uncheck it picks the exit animation for the side the popup was
     * shown on and removes both windows. The uncheck path uses mPopupContainer and
     * mPopupBackgroundView from the last check.
     */
    protected void delegateCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mPopupView == null) {
                throw new IllegalStateException("ポップアップするViewが設定されていないです。");
            }

            createBackground();
            createPopup();

            if (mOnPopupListener != null) {
                mOnPopupListener.onPopup(mPopupView);
            }

        } else {
            // With no exit animation for the current side, the container window is removed at once
            // in the else branch below.
            Animation anim = null;

            // mIsOnTop was set by the last createPopup, so the exit animation matches the enter
            // animation's side.
            if (mIsOnTop && mHasPopupUpAnimation) {
                anim = mPopupUpExitAnimation;
            } else if (!mIsOnTop && mHasPopupDownAnimation) {
                anim = mPopupDownExitAnimation;
            }

            if (anim != null) {
                // The same Animation object is reused, so each dismiss replaces its listener; the
                // container window is removed only when the animation ends.
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        mWindowManager.removeView(mPopupContainer);
                    }
                });
                mPopupView.startAnimation(anim);

            } else {
                mWindowManager.removeView(mPopupContainer);
            }

            // This runs straight after the animation starts or the window is removed, without
            // waiting for the animation to finish.
            mPopupContainer.removeAllViews();

            // The background window is removed at once, whether or not the popup's exit animation
            // is still running.
            mWindowManager.removeView(mPopupBackgroundView);

            // Called after both removals have been requested, with the same view that was passed
            // to onPopup.
            if (mOnPopupListener != null) {
                mOnPopupListener.onDismiss(mPopupView);
            }
        }
    }

    /**
     * 背景となるViewを作成します。<br/>
     * 
     */
    protected void createBackground() {
        // An empty BitmapDrawable draws nothing, so without a background the window is fully
        // transparent.
        if (mPopupBackgroundDrawable == null) {
            mPopupBackgroundDrawable = new BitmapDrawable();
        }

        // A new view is made for every popup; the field keeps it so that unchecking can remove
        // this exact window.
        mPopupBackgroundView = new FrameLayout(getContext());
        mPopupBackgroundView.setBackgroundDrawable(mPopupBackgroundDrawable);


        WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();

        layoutParam.gravity         = Gravity.NO_GRAVITY;

                                      /* 画面いっぱいまで */
        layoutParam.width           = ViewGroup.LayoutParams.FILL_PARENT;
        layoutParam.height          = ViewGroup.LayoutParams.FILL_PARENT;

                                      /* タッチ・フォーカスは受け付けず、画面点灯を維持する */
        layoutParam.flags           = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                                      /* 透過 */
        layoutParam.format          = PixelFormat.TRANSLUCENT;

        // 0 unless setPopupBackgroundAnimationStyle or the popupBackgroundAnimation attribute gave
        // a style.
        layoutParam.windowAnimations = mPopupBackgroundAnimationStyle;

        // Added before createPopup runs, so the background window exists before the popup window
        // is added.
        mWindowManager.addView(mPopupBackgroundView, layoutParam);
    }

    /**
     * Builds a new container for each popup. The button copy goes at the button's on-screen
     * position, and the popup view goes above the button if it fits, or else below it. The arrow
     * is then placed, the container window added, and the enter animation started.
     */
    private void createPopup() {
        mPopupContainer = new CustomFrameLayout(getContext());

        // The copy stands in for this button inside the popup window, taking its on/off text and
        // background.
        ToggleButton copyToggle = new ToggleButton(getContext());
        copyToggle.setTextOn(getTextOn());
        copyToggle.setTextOff(getTextOff());
        copyToggle.setBackgroundDrawable(getBackground());
        copyToggle.invalidate();
        // Checked before its listener is set, so this call does not reach the listener.
        copyToggle.setChecked(true);
        // Unchecking the copy calls setChecked on this button, which runs delegateCheckedChanged
        // and closes the popup.
        copyToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVisibility(View.VISIBLE);
                setChecked(isChecked);
            }
        });


        Rect rect = new Rect();
        // The visible bounds give the position used for both the copy's margins and the popup's
        // placement.
        getGlobalVisibleRect(rect);

        FrameLayout.LayoutParams copyLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // The container window is full-screen with LEFT|TOP gravity, so these margins put the copy
        // where the original button is drawn.
        copyLayoutParams.leftMargin = rect.left;
        copyLayoutParams.topMargin  = rect.top;

        mPopupContainer.addView(copyToggle, copyLayoutParams);

        FrameLayout.LayoutParams popupLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        mPopupView.setLayoutParams(popupLayoutParams);

        mPopupView.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The measured height decides whether the popup fits above the button.
        int popupHeight = mPopupView.getMeasuredHeight();
        int leftMargin  = 0;
        // Example: rect.top 400 and popupHeight 150 give topMargin 250, so the popup sits above
        // the button.
        int topMargin   = rect.top - popupHeight;

        mIsOnTop = true;
        // Example: popupHeight 500 is more than top margin 400, so the popup moves to rect.bottom,
        // below the button, and mIsOnTop becomes false.
        if (popupHeight > copyLayoutParams.topMargin) {
            topMargin   = rect.bottom;
            mIsOnTop    = false;
        }

        popupLayoutParams.leftMargin = leftMargin;
        popupLayoutParams.topMargin  = topMargin;

        // The arrow is centred on the button: left 100 and width 80 give centre 140.
        layoutArrow(copyLayoutParams.leftMargin + rect.width() / 2);

        mPopupContainer.addView(mPopupView, popupLayoutParams);


        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity      = Gravity.LEFT | Gravity.TOP;

                                      /* 画面いっぱいまで */
        params.width        = ViewGroup.LayoutParams.FILL_PARENT;
        params.height       = ViewGroup.LayoutParams.FILL_PARENT;

        params.flags        = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                                      /* 透過 */
        params.format       = PixelFormat.TRANSLUCENT;

        // No window animation is used; the enter animation is started on the popup view itself
        // after the window is added.
        params.windowAnimations = 0;


        // The container fills the screen, so a click that no child consumes dismisses the popup.
        if (mTouchPopupOutside) {
            mPopupContainer.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The view must be in an attached window before startAnimation is called below.
        mWindowManager.addView(mPopupContainer, params);

        Animation anim = null;

        if (mIsOnTop && mHasPopupUpAnimation) {
            anim = mPopupUpEnterAnimation;
        } else if (!mIsOnTop && mHasPopupDownAnimation) {
            anim = mPopupDownEnterAnimation;
        }

        if (anim != null) {
            mPopupView.startAnimation(anim);
        }
    }

    /**
     * The arrow views are looked up by the names arrow_up and arrow_down in the application
     * package, so popup layouts may leave either one out. A popup above the button shows the down
     * arrow and hides the up arrow; a popup below does the reverse. The arrow that is shown gets a
     * left margin that centres it on the given x.
     */
    private void layoutArrow(int center) {
        int pointArrowUpID      = getResources().getIdentifier("arrow_up",   "id", getContext().getPackageName());
        int pointArrowDownID    = getResources().getIdentifier("arrow_down", "id", getContext().getPackageName());

        View arrowUp        = mPopupView.findViewById(pointArrowUpID);
        View arrowDownView  = mPopupView.findViewById(pointArrowDownID);

        View arrowAdopted;

        if (mIsOnTop) {
            /* Popupが上だったら下向き矢印 */
            if (arrowUp != null) {
                arrowUp.setVisibility(View.GONE);
            }
            if (arrowDownView != null) {
                arrowDownView.setVisibility(View.VISIBLE);
            }
            arrowAdopted = arrowDownView;
        } else {
            /* Popupが下だったら上向き矢印 */
            if (arrowUp != null) {
                arrowUp.setVisibility(View.VISIBLE);
            }
            if (arrowDownView != null) {
                arrowDownView.setVisibility(View.GONE);
            }
            arrowAdopted = arrowUp;
        }

        if (arrowAdopted != null) {
            // The measured width is needed to centre the arrow.
            arrowAdopted.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int arrowWidth = arrowAdopted.getMeasuredWidth();

            // The cast needs the arrow's parent to give it margin-capable layout parameters, or it
            // throws ClassCastException.
            ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrowAdopted.getLayoutParams();
            
            // Example: centre 140 and arrow width 20 give a left margin of 130.
            arrowParams.leftMargin = center - arrowWidth / 2;
        }
    }

    /**
     * ポップダウンさせます。<br/>
     * 
     */
    public void dismiss() {
        // Goes through the same listener path as a user toggle, so the windows are removed and
        // onDismiss is called.
        setChecked(false);
    }

    /**
     * Container for the popup window; it gives the back key the job of closing the popup.
     */
    private class CustomFrameLayout extends FrameLayout {

        public CustomFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // A back key press is tracked from its first down event, and the popup closes only on
            // a tracked, uncancelled up event. Repeated downs and other back events go to the
            // normal dispatch, as do all other keys.
            boolean consumed = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                final KeyEvent.DispatcherState dispatcher = getKeyDispatcherState();

                int action = event.getAction();
                // Tracking starts only on the first down (repeat count 0), and that down is
                // consumed.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dispatcher.startTracking(event, this);
                } else if (action == KeyEvent.ACTION_UP
                        && dispatcher.isTracking(event) && !event.isCanceled()) {
                    dismiss();
                } else {
                    consumed = super.dispatchKeyEvent(event);
                }
            } else {
                consumed = super.dispatchKeyEvent(event);
            }

            return consumed;
        }
    }
}
