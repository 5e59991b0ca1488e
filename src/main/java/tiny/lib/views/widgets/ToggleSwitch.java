/*
 * Remembers the listener it is given, so setCheckedInternal() can detach it, change the state and
 * attach it again.
 */
package tiny.lib.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.support.v7.widget.SwitchCompat;

/**
 * A switch whose state can also be set without telling its listener.
 */
public class ToggleSwitch extends SwitchCompat {
    private OnCheckedChangeListener listener;

    public ToggleSwitch(Context context) {
        super(context);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept here because CompoundButton offers no way to read its listener back.
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /** Sets the state without notifying the listener. */
    public void setCheckedInternal(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        // Reattached right after, so only this one change goes unreported.
        super.setOnCheckedChangeListener(listener);
    }
}
