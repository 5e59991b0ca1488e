/*
 * DialogPreference that lets a caller act on the dialog's view: after the platform binds it in
 * onBindDialogView, the registered DialogViewListener, if any, receives this preference and that
 * view.
 */
package tiny.lib.misc.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class CustomDialogPreference extends DialogPreference {
    public interface DialogViewListener {
        void onDialogViewBound(Preference preference, View view);
    }

    /**
     * At most one listener; setting another replaces it, and null turns the callback off.
     */
    private DialogViewListener listener;

    public CustomDialogPreference(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDialogPreference(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDialogViewListener(DialogViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        // Runs first so the listener sees the view already bound.
        super.onBindDialogView(view);

        if (listener != null) {
            listener.onDialogViewBound(this, view);
        }
    }
}
