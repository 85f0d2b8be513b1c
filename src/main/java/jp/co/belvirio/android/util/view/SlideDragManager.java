/*
 * Limits DragManager's drag to one axis and caps how far the touch point may travel from the
 * ACTION_DOWN point in each direction. Only duringDrag is overridden; it clamps the coordinates
 * before passing them on, so the first placement made by startDrag is clamped too.
 */
package jp.co.belvirio.android.util.view;

import android.content.Context;

/**
 * <br>
 * <br>
 * <p>
 * DragManagerを拡張し、指定方向にのみ移動可能にします
 * </p>
 * <br>
 */
public class SlideDragManager extends DragManager {
    /** 縦方向のみ移動可能 */
    public static final int VERTICAL = 0;
    /** 横方向のみ移動可能 */
    public static final int HORIZONTAL = 1;
    /** 左方向へ50px以上移動不可 */
    private int mSlideLeftAmount = 50;
    /** 上方向へ50px以上移動不可 */
    private int mSlideTopAmount = 50;
    /** 右方向へ50px以上移動不可 */
    private int mSlideRightAmount = 50;
    /** 下方向へ50px以上移動不可 */
    private int mSlideBottomAmount = 50;
    
    /**
     * Any value other than HORIZONTAL is handled as vertical.
     */
    private int mOrientation = HORIZONTAL;

    private static final String LOG = SlideDragManager.class.getSimpleName(); 

    /**
     * <br>
     * <br>新規作成
     * <br>
     * @param context
     */
    public SlideDragManager(Context context) {
        super(context);
    }

    /**
     * 移動可能な方向を設定します
     * @param orientation VERTICAL / HORIZONTAL
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * 左へドラックした際、最初に選択した場所から最大何px分移動可能か設定します
     * @param amount 移動可能量
     */
    public void setSlideLeftAmount(int amount) {
        mSlideLeftAmount = amount;
    }
    
    /**
     * 上へドラックした際、最初に選択した場所から最大何px分移動可能か設定します
     * @param amount 移動可能量
     */
    public void setSlideTopAmount(int amount) {
        mSlideTopAmount = amount;
    }

    /**
     * 右へドラックした際、最初に選択した場所から最大何px分移動可能か設定します
     * @param amount 移動可能量
     */
    public void setSlideRightAmount(int amount) {
        mSlideRightAmount = amount;
    }
    
    /**
     * 下へドラックした際、最初に選択した場所から最大何px分移動可能か設定します
     * @param amount 移動可能量
     */
    public void setSlideBottomAmount(int amount) {
        mSlideBottomAmount = amount;
    }

    @Override
    protected void duringDrag(int x, int y) {
        
        int currentX = x;
        int currentY = y;
        
        // Example: down x 200, right amount 50, touch x 290 is a move of 90, which is over 50, so
        // x becomes 250; a move of exactly 50 is not clamped, and y stays at the down point.
        if (mOrientation == HORIZONTAL) {
            currentY = mLastestDownY;
            // Y軸変更無しでX軸のみ変更する
            int amendedMoveX = x - mLastestDownX;
            
            // 右へドラッグした場合の処理
            if (amendedMoveX >= 0 && Math.abs(amendedMoveX) > mSlideRightAmount) {
                 currentX = mLastestDownX + mSlideRightAmount;
            }
            // 左へドラッグした場合の処理
            else if (amendedMoveX < 0 && Math.abs(amendedMoveX) > mSlideLeftAmount) {
                currentX = mLastestDownX - mSlideLeftAmount;
            }
        } else {
            // The vertical axis follows the same rule: down y 300, top amount 50, touch y 220 is a
            // move of -80, so y becomes 250.
            currentX = mLastestDownX;
            // X軸変更無しでY軸のみ変更する
            int amendedMoveY = y - mLastestDownY;
            
            // 下へドラッグした場合の処理
            if (amendedMoveY >= 0 && Math.abs(amendedMoveY) > mSlideBottomAmount) {
                currentY = mLastestDownY + mSlideBottomAmount;
            }
            // 上へドラッグした場合の処理
            else if (amendedMoveY < 0 && Math.abs(amendedMoveY) > mSlideTopAmount) {
                currentY = mLastestDownY - mSlideTopAmount;
            }
        }
        // The clamped point goes to the base method, so onDrag listeners also see clamped
        // coordinates.
        super.duringDrag(currentX, currentY);
    }
    
}
