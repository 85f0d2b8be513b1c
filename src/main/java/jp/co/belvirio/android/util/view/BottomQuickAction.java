/*
 * Shows an inflated layout in a popup above its anchor view, centred on it when it fits and
 * clamped to the left or right screen edge when not. An arrow view inside the layout is shifted by
 * its left margin so it stays under the anchor's centre. The popup registers itself as its own
 * dismiss listener. On dismiss it unchecks a CompoundButton anchor and then forwards the event to
 * any listener the caller set.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

/**
 * An QuickAction Item that is only controlled by a PopupWindow.
 */
public class BottomQuickAction extends CustomPopupWindow implements PopupWindow.OnDismissListener {
    protected View mRoot;
    protected PopupWindow.OnDismissListener mDismissListener;

    View mArrow;

	/**
	 * Constructor. It only gives the anchor for the PopupWindow. Passed
	 * layout ID load the item view.
	 * 
	 * @param anchor
	 *            of PopupWindow
	 * @param resId
	 *            of the layout
	 */
	public BottomQuickAction(View anchor, int resId) {
		super(anchor);

		LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mRoot = inflater.inflate(resId, null);
		// The layout must contain a view with id arrow_down whose layout params are
		// MarginLayoutParams, since show casts them.
		mArrow = mRoot.findViewById(R.id.arrow_down);
		
		setContentView(mRoot);
		// The popup itself receives dismiss events, and the overridden setOnDismissListener only
		// stores the caller's listener for onDismiss to call.
		super.setOnDismissListener(this);
	}
	
	@Override
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mDismissListener = listener;
    }
	
	public final PopupWindow.OnDismissListener getOnDismissListener() {
        return mDismissListener;
    }
	
	/**
	 * Show the Bottom QuickAction
	 */
	public void show () {
		preShow();
		
		int xPos, yPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        mRoot.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measuring first gives the root and arrow widths needed to place the popup.
        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth       = mRoot.getMeasuredWidth();
        int rootHeight      = mRoot.getMeasuredHeight();

        int screenWidth     = windowManager.getDefaultDisplay().getWidth();
        //auto size
        xPos = anchorRect.left + ((anchorRect.width() - rootWidth) >> 1);
        // The popup's bottom edge sits on the anchor's top edge.
        yPos  = anchorRect.top - rootHeight;

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mArrow.getLayoutParams();

        //display on left
        if (xPos <= 0) {
            xPos = anchorRect.left;

            param.leftMargin = (anchorRect.width() >> 1) - (mArrow.getMeasuredWidth() >> 1);

        } else if (xPos + rootWidth > screenWidth) {//display on right
            xPos = anchorRect.right - rootWidth;

            // Places the arrow under the anchor's centre when the popup is right-aligned:
            // rootWidth 200, arrow 20, anchor 50 gives 200 - 10 - 25 = 165.
            param.leftMargin = (rootWidth - (mArrow.getMeasuredWidth() / 2) - (anchorRect.width() / 2));

        } else {// display on center
            param.leftMargin = (rootWidth - mArrow.getMeasuredWidth()) >> 1;
        }
        
        window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	@Override
	public void onDismiss() {
		if ( anchor instanceof CompoundButton ) {
			((CompoundButton)anchor).setChecked(false);
		}
		if ( mDismissListener != null ) {
			mDismissListener.onDismiss();
		}
	}
}
