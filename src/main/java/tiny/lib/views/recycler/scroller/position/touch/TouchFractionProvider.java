/*
 * One-method mapping from a touch event to a scroll fraction.
 */
package tiny.lib.views.recycler.scroller.position.touch;

import android.view.MotionEvent;

/**
 * The scroll fraction (0 to 1) a touch stands for.
 */
public interface TouchFractionProvider {
    float fractionFromTouch(MotionEvent event);
}
