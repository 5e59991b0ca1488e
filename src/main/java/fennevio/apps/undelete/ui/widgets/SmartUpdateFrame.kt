/*
 * Passes a layout request up the hierarchy only when none is pending yet, so a burst of requests
 * from children costs one layout pass.
 */
package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame for content that updates often (the results pager, the preview): a layout request made
 * while one is already pending is not passed up again.
 */
class SmartUpdateFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    override fun requestLayout() {
        if (!isLayoutRequested) super.requestLayout()
    }
}
