/*
 * Preference whose row shows no title: after normal binding it hides the android.R.id.title view.
 */
package tiny.lib.misc.preference;

import android.content.Context;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class SummaryPreference extends Preference {
    public SummaryPreference(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SummaryPreference(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onBindView(@NonNull final View view) {
        super.onBindView(view);

        final View title = view.findViewById(android.R.id.title);
        if (title != null) {
            // GONE rather than INVISIBLE, so the title takes no space; a layout without that id is
            // left as it is.
            title.setVisibility(View.GONE);
        }
    }
}
