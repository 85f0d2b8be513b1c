/*
 * Animates the grid children that shift when an item is dragged from one position and dropped at
 * another: each moving child slides in from the cell it held before, and every other child gets a
 * still, zero-length animation. The framework asks getDelayForView about each child. That method
 * reads the child's AnimationParameters, builds its TranslateAnimation and installs it through the
 * base setAnimation, then lets the base class compute the delay from getTransformedIndex. Each
 * child's layoutAnimationParameters must be the nested AnimationParameters with the drag, drop,
 * column and spacing values filled in.
 */
package jp.co.belvirio.android.util.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class SortableGridLayoutAnimationController extends LayoutAnimationController {

    private static final String LOG = "CustomGridLayoutAnimationController";

    /**
     * Returned by getTransformedIndex for children outside the moving range; getDelayForView then
     * gives them the still animation.
     */
    private static final int NONE_ANIMATION_INDEX = Integer.MIN_VALUE;

    /**
     * Shared by every instance: zero distance, zero duration and fill-after, so a child that
     * doesn't move stays where it was laid out.
     */
    private static Animation mNoneAnimation;

    static {
        mNoneAnimation = new TranslateAnimation(0, 0, 0, 0);
        mNoneAnimation.setFillAfter(true);
        mNoneAnimation.setDuration(0);
    }

    /**
     * Animations are built per child from its position, so any non-null animation is refused; null
     * is accepted and ignored.
     */
    public void setAnimation(Animation animation) {
        if (animation != null) {
            throw new RuntimeException(
                    "SortableGridLayoutAnimationControllerでは動的に座標を変えたいためAnimationをセットできないです。");
        }
    }

    private int mDuration;

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public SortableGridLayoutAnimationController(float delay) {
        this(delay, 250, new AccelerateDecelerateInterpolator());
    }

    public SortableGridLayoutAnimationController(float delay, int duration, Interpolator interpolator) {
        // Null is the only value the overridden setAnimation accepts.
        super((Animation) null);
        setDelay(delay);
        setDuration(duration);
        setInterpolator(interpolator);
    }

    @Override
    protected long getDelayForView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        AnimationParameters animationParams = (AnimationParameters) params.layoutAnimationParameters;
        int index = getTransformedIndex(animationParams);

        int horizontalDiff = 0;
        int verticalDiff = 0;

        if (NONE_ANIMATION_INDEX == index) {
            super.setAnimation(mNoneAnimation);
        } else {
            // Dragging forward, a moving child takes its next neighbour's old cell, so it starts
            // one cell to the right or, in the last column, at the first column of the next row.
            // With 3 columns, width 100 and spacing 10, index 2 starts at x = -100*2 - 20 = -220
            // and y = height plus vertical spacing.
            if (animationParams.dragPosition < animationParams.dropPosition) {
                if ((animationParams.index + 1) % animationParams.numColumns != 0) {
                    horizontalDiff = view.getWidth() + animationParams.horizontalSpacing;
                } else {
                    horizontalDiff = -1 * view.getWidth() * (animationParams.numColumns - 1)
                            - (animationParams.horizontalSpacing * 2);
                    verticalDiff = view.getHeight() + animationParams.verticalSpacing;
                }
            } else {
                // Dragging backward, the child starts one cell to the left or, in the first
                // column, at the previous row's last column, mirroring the offsets above.
                if ((animationParams.index + 1) % animationParams.numColumns != 1) {
                    horizontalDiff = -1 * view.getWidth() - animationParams.horizontalSpacing;
                } else {
                    horizontalDiff = view.getWidth() * (animationParams.numColumns - 1)
                            + (animationParams.horizontalSpacing * 2);
                    verticalDiff = -1 * view.getHeight() - animationParams.verticalSpacing;
                }
            }
            // The offset is the start point and 0 the end, so the child slides from its old cell
            // into its laid-out position.
            TranslateAnimation animation = new TranslateAnimation(horizontalDiff, 0, verticalDiff, 0);
            animation.setFillAfter(true);
            animation.setInterpolator(mInterpolator);
            animation.setDuration(mDuration);
            super.setAnimation(animation);
        }

        return super.getDelayForView(view);
    }

    /**
     * Orders the moving children and returns the sentinel for all others. A forward drag from 2 to
     * 5 gives indices 2, 3 and 4 the values 3, 2 and 1, so the child nearest the drop counts
     * lowest. A backward drag from 5 to 2 in a list of 10 gives indices 3, 4 and 5 the values 7, 8
     * and 9.
     */
    @Override
    protected int getTransformedIndex(final LayoutAnimationController.AnimationParameters params) {
        AnimationParameters animationParams = (AnimationParameters) params;
        int min = Math.min(animationParams.dragPosition, animationParams.dropPosition);
        int max = Math.max(animationParams.dragPosition, animationParams.dropPosition);
        int index = NONE_ANIMATION_INDEX;
        if (animationParams.dragPosition < animationParams.dropPosition) {
            if (animationParams.index >= min && animationParams.index < max) {
                index = max - animationParams.index;
            }
        } else {
            if (animationParams.index > min && animationParams.index <= max) {
                index = animationParams.count - 1 - (max - animationParams.index);
            }

        }
        return index;
    }

    public static class AnimationParameters extends GridLayoutAnimationController.AnimationParameters {
        public int dragPosition;
        public int dropPosition;
        public int numColumns;
        public int horizontalSpacing;
        public int verticalSpacing;

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("count = ").append(count);
            buffer.append(", index = ").append(index);
            buffer.append(", dragPosition = ").append(dragPosition);
            buffer.append(", dropPosition = ").append(dropPosition);
            buffer.append(", numColumns = ").append(numColumns);
            buffer.append(", horizontalSpacing = ").append(horizontalSpacing);
            buffer.append(", verticalSpacing = ").append(verticalSpacing);
            return buffer.toString();
        }
    }
}
