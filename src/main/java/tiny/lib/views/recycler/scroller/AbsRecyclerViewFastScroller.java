/*
 * Base of fast scrollers: the constructor makes the view its own touch handler through
 * FastScrollTouchListener. Subclasses supply fraction mapping, list scrolling, handle placement
 * and an optional section indicator.
 */
package tiny.lib.views.recycler.scroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import tiny.lib.views.recycler.scroller.sectionindicator.FadingSectionIndicator;

/**
 * A fast scroller: touches on it scroll a list to the fraction they stand for.
 */
public abstract class AbsRecyclerViewFastScroller extends FrameLayout {
    public AbsRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so a subclass that calls setOnTouchListener itself replaces it.
        setOnTouchListener(new FastScrollTouchListener(this));
    }

    /** The indicator shown while dragging, or null. */
    public abstract FadingSectionIndicator getSectionIndicator();

    public abstract float getFractionFromTouch(MotionEvent event);

    /** Scrolls the list to the fraction (0 to 1) of its length. */
    public abstract void scrollToFraction(float fraction, boolean fromTouch);

    /** Moves the handle to the fraction (0 to 1) of the bounds. */
    public abstract void updateScrollPosition(float fraction);
}
