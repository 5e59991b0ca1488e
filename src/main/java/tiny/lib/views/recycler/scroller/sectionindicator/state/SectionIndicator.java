/*
 * Wraps a view as a section indicator that starts fully transparent, both on screen and in its
 * alpha field.
 */
package tiny.lib.views.recycler.scroller.sectionindicator.state;

import android.view.View;

import tiny.lib.misc.view.animation.compat.ViewAlphaHelper;

public class SectionIndicator {

    private final View view;
    private float alpha = 0f;

    public SectionIndicator(View view) {
        this.view = view;
        ViewAlphaHelper.setAlpha(view, 0f);
    }

}
