/*
 * An immutable pair of pixel positions marking the two ends of a scroller handle's travel.
 */
package tiny.lib.views.recycler.scroller.calculation;

/**
 * The range, in pixels, a fast scroller's handle moves in.
 */
public class ScrollBounds {
    private final float min;
    private final float max;

    public ScrollBounds(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
