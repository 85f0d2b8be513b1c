package jp.co.belvirio.android.util.view;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * This class encapsulates scrolling and flinging.
 *
 * Make sure you invoke either {@link #startScroll} or {@link #fling} to
 * start scrolling operation.  Those methods return immediately.
 * Use {@link #isFinished()} to know when current scrolling operation has completed.
 * {@link #getCurrX()} and {@link #getCurrY()} gives the current scroll position
 * 
 * Then, call {@link #computeScrollOffset()} to check for a new position. If new values
 * have been calculated, {@code computeScrollOffset} will return {@code true},
 * and you can retrive the new position using {@link #getCurrX()} and {@link #getCurrY()}.
 *
 */
public class CustomScroller {
    private int mode;
    private static final int DEFAULT_DURATION = 250;
    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private boolean finished;
    private Interpolator interpolator;
    private float viscousFluidScale;
    private float viscousFluidNormalize;
    private final float deceleration;

    private float coeffX = 0.0f;
    private float coeffY = 1.0f;
    private float velocity;

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public CustomScroller(Context context, Interpolator interpolator) {
        // A new scroller starts finished, so computeScrollOffset returns false until startScroll
        // or fling is called.
        finished = true;
        this.interpolator = interpolator;
        // Deceleration in pixels per second squared: gravity in m/s² times inches per meter times
        // pixels per inch, scaled by the platform scroll friction. A density of 2.0 gives 320
        // pixels per inch.
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        deceleration = SensorManager.GRAVITY_EARTH   // g (m/s^2)
                     * 39.37f               // inch/meter
                     * ppi                  // pixels per inch
                     * ViewConfiguration.getScrollFriction();
    }

    public CustomScroller(Context context) {
        this(context, null);
    }

    /**
     *
     * Returns whether the scroller has finished scrolling.
     *
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Force the finished field to a particular value.
     *
     * @param finished The new finished value.
     */
    public final void forceFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Returns how long the scroll event will take, in milliseconds.
     *
     * @return The duration of the scroll in milliseconds.
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return currX;
    }

    /**
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return currY;
    }

    /**
     * Returns the current velocity.
     *
     * @return The original velocity less the deceleration. Result may be
     * negative.
     */
    public float getCurrVelocity() {
        return velocity - deceleration * timePassed() / 2000.0f;
    }

    /**
     * Returns the start X offset in the scroll.
     *
     * @return The start X offset as an absolute distance from the origin.
     */
    public final int getStartX() {
        return startX;
    }

    /**
     * Returns the start Y offset in the scroll.
     *
     * @return The start Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return startY;
    }

    /**
     * Returns the final X offset in the scroll.
     *
     * @return The final X offset as an absolute distance from the origin.
     */
    public final int getFinalX() {
        return finalX;
    }

    /**
     * Returns the final Y offset in the scroll.
     *
     * @return The final Y offset as an absolute distance from the origin.
     */
    public final int getFinalY() {
        return finalY;
    }

    /**
     * Call this when you want to know the new location.  Returns false if the
     * scroller had already finished; otherwise the current position is updated
     * and true is returned.
     */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);

        // Once the elapsed time reaches the duration, the position snaps to the final values, so
        // rounding or an interpolator that does not end at 1 can't leave it short.
        if (timePassed < duration) {
        	
        	switch (mode) {
        	case SCROLL_MODE: {
        		// Fraction of the duration elapsed, from 0 up to just under 1. With duration 250
        		// and 125 ms passed it is 0.5 before interpolation.
        		float sc = timePassed * durationReciprocal;
        		
        		if (interpolator == null)
        			sc = viscousFluid(sc); 
        		else 
        			sc = interpolator.getInterpolation(sc);
        		
        		currX = startX + Math.round(sc * deltaX);
        		currY = startY + Math.round(sc * deltaY);
        		
        		// A scroll can finish before its duration runs out when both rounded coordinates
        		// already equal the target.
        		if (currX == finalX && currY == finalY) {
        			finished = true;
        		}
        		
        		break;
        	}
        	case FLING_MODE: {
        		final float t = (float) timePassed / 1000;
        		// Distance along the fling direction under constant deceleration, v*t - a*t²/2, in
        		// pixels.
        		final float distance = velocity * t - deceleration * t * t / 2.0f;
        		
        		// coeffX and coeffY split the distance between the axes. Each axis is then clamped
        		// to the bounds given to fling.
        		currX = startX + Math.round(coeffX * distance);
        		currX = Math.min(currX, maxX);
        		currX = Math.max(currX, minX);
        		currY = startY + Math.round(coeffY * distance);
        		currY = Math.min(currY, maxY);
        		currY = Math.max(currY, minY);
        		
        		// finalX and finalY are clamped the same way, so a fling that hits a bound can
        		// finish as soon as both axes reach the clamped end.
        		if (currX == finalX && currY == finalY) {
        			finished = true;
        		}
        		
        		break;
        	}
        	}

        } else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        // This is also true on the call that snaps to the final position, so the caller applies
        // that last position once.
        return true;
    }
    
    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    	mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // With duration 0 this is infinity, but computeScrollOffset then normally takes the
        // elapsed branch and jumps straight to the end.
        durationReciprocal = 1.0f / (float) this.duration;
        viscousFluidScale = 8.0f;
        viscousFluidNormalize = 1.0f;
        // The normalizer must be 1 while viscousFluid(1) is evaluated, or a value left from an
        // earlier scroll would skew it. The result makes viscousFluid(1) return 1.
        viscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, 
    				  int minX, int maxX, int minY, int maxY) {
    	mode = FLING_MODE;
        finished = false;

        final float velocity = (float) Math.hypot(velocityX, velocityY);

        this.velocity = velocity;
        // Time to reach zero speed at constant deceleration is v / a seconds, stored in
        // milliseconds. With v = 2000 px/s and a = 4000 px/s² it is 500 ms.
        duration = (int)(1000.0f * velocity / deceleration); // Duration are in millis
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // Unit direction of the fling. A zero velocity would divide 0 by 0, so both coefficients
        // become 1 instead, and the total distance is 0 anyway.
        coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        coeffY = velocity == 0 ? 1.0f : velocityY / velocity;
        
        // Stopping distance v²/(2a). For the numbers above, 2000² / 8000 = 500 px.
        int totalDistance = (int) ((velocity * velocity) / (2 * deceleration));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        finalX = Math.round(totalDistance * coeffX) + startX;
        // Pin to minX <= finalX <= maxX
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = Math.round(totalDistance * coeffY) + startY;
        // Pin to minY <= finalY <= maxY
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    /**
     * Viscous curve on 0..1, with the input scaled by viscousFluidScale. Below 1 it follows x - (1
     * - e^-x); above 1 it approaches 1 exponentially. Both branches give 1/e at the scaled value
     * 1, so the curve is continuous there.
     */
    private float viscousFluid(float x) 
    {
        x *= viscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            final float start = 0.36787944117f;   // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= viscousFluidNormalize;
        return x;
    }

    /**
     * Stops the animation. Contrary to {@link #forceFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     *
     * @see #forceFinished(boolean)
     */
    public void abortAnimation() {
        // Unlike forceFinished, this also moves the current position to the target.
        currX = finalX;
        currY = finalY;
        finished = true;
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll
     * further and longer, when used with {@link #setFinalX(int)} or {@link #setFinalY(int)}.
     *
     * @param extend Additional time to scroll in non-negative milliseconds
     *
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    public void extendDuration(int extend) {
        // duration counts from the original start time, so it becomes elapsed time plus the
        // extension: 100 ms passed and extend 200 gives 300. The reciprocal is refreshed because
        // scroll mode reads it.
        int passed = timePassed();
        duration = passed + extend;
        durationReciprocal = 1.0f / duration;
        finished = false;
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     *
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    /**
     * Sets the final position (X) for this scroller.
     *
     * @param newX The new X offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalY(int)
     */
    public void setFinalX(int newX) {
        finalX = newX;
        // Only scroll mode reads deltaX, and it reaches the new target from the original start
        // within the remaining duration. In fling mode finalX is used only by the finish check and
        // the final snap.
        deltaX = finalX - startX;
        finished = false;
    }

    /**
     * Sets the final position (Y) for this scroller.
     *
     * @param newY The new Y offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalX(int)
     */
    public void setFinalY(int newY) {
        finalY = newY;
        deltaY = finalY - startY;
        finished = false;
    }

    /**
     * Sets a new interpolator.
     * @param interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
    	this.interpolator = interpolator;
    }
}
