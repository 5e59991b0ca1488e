/*
 * Builds a horizontal bar in code from a title and an indeterminate spinner. The setters reach
 * those two children, and the home flag only makes the bar itself clickable.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A bar with a title and a progress indicator, to be placed in a layout.
 */
public class ExActionBar extends LinearLayout {
    private final TextView title;
    private final ProgressBar progress;

    public ExActionBar(Context context) {
        this(context, null);
    }

    public ExActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        // Width 0 with weight 1 gives the title all the width the spinner leaves, so a long title
        // is squeezed instead of pushing the spinner off.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /** Whether the bar acts as a home button. */
    public void setHomeEnabled(boolean enabled) {
        setClickable(enabled);
    }

    public void setProgressVisible(boolean visible) {
        // GONE, not INVISIBLE, so the title widens into the freed space.
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
