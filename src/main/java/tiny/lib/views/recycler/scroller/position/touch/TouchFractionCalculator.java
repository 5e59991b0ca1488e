/*
 * Turns a touch's y coordinate into a scroll fraction from 0 to 1. Touches at or beyond either
 * bound snap to 0 or 1.
 */
package tiny.lib.views.recycler.scroller.position.touch;

import android.view.MotionEvent;

import tiny.lib.views.recycler.scroller.calculation.ScrollBounds;

public abstract class TouchFractionCalculator implements TouchFractionProvider {

    private final ScrollBounds bounds;

    public TouchFractionCalculator(ScrollBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public float fractionFromTouch(MotionEvent event) {
        final float yTouchVal = event.getY();
        if (yTouchVal <= bounds.getMin()) { // top
            return 0f;
        } else if (yTouchVal >= bounds.getMax()) { // bottom
            return 1f;
        } else {
            // The fraction is y over the maximum, without subtracting the minimum: y 60 with max
            // 110 gives about 0.545.
            return yTouchVal / bounds.getMax();
        }
    }
}
