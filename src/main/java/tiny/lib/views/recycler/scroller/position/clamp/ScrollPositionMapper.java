package tiny.lib.views.recycler.scroller.position.clamp;

import tiny.lib.views.recycler.scroller.calculation.ScrollBounds;

/**
 * Maps a scroll fraction to a position, clamped between the minimum and maximum of the bounds.
 */
public class ScrollPositionMapper {

    private final ScrollBounds bounds;

    public ScrollPositionMapper(ScrollBounds bounds) {
        this.bounds = bounds;
    }

    public float toScrollPosition(float scrollFraction) {
        // The fraction is scaled by the max, then clamped to [min, max]. With max 400, 0.5 gives
        // 200 and 1.2 gives 400.
        return Math.max(bounds.getMin(), Math.min(scrollFraction * bounds.getMax(), bounds.getMax()));
    }
}
