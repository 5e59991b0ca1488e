/*
 * An empty FrameLayout subclass; what it shows comes from children added to it, and fading is left
 * to whoever changes its alpha.
 */
package tiny.lib.views.recycler.scroller.sectionindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The bubble a fast scroller shows while it is dragged; it is faded in and out through its alpha.
 */
public class FadingSectionIndicator extends FrameLayout {
    public FadingSectionIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
