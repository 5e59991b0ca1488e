/*
 * Handles touches on the fast-scroller handle. Each event is converted to a fraction by the
 * scroller, which then scrolls the list to that fraction and moves the handle to match. The
 * optional section indicator is shown on press and hidden on release.
 */
package tiny.lib.views.recycler.scroller;

import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import tiny.lib.views.recycler.scroller.sectionindicator.FadingSectionIndicator;

class FastScrollTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewFastScroller scroller;

    public FastScrollTouchListener(final AbsRecyclerViewFastScroller scroller) {
        this.scroller = scroller;
    }

    /**
     * Touch event received -- scroll the RecyclerView to the corresponding position.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        updateIndicator(scroller.getSectionIndicator(), event);
        final float fraction = scroller.getFractionFromTouch(event);
        scroller.scrollToFraction(fraction, true);
        scroller.updateScrollPosition(fraction);
        // Consuming every event keeps the move events of the gesture coming to this listener.
        return true;
    }

    private void updateIndicator(@Nullable FadingSectionIndicator indicator, MotionEvent event) {
        if (indicator == null) {
            return;
        }

        // Only down and up change the alpha; every other action leaves the indicator as it is.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                indicator.setAlpha(1f);
                break;

            case MotionEvent.ACTION_UP:
                indicator.setAlpha(0f);
                break;
        }
    }
}
