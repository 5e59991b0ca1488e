/*
 * A dialog preference that edits an integer within a min/max range through a seek bar and a text
 * field kept in step. Attributes set the range, default, prefix and suffix at construction, and
 * onSetInitialValue loads the stored or default value into savedValue and currentValue. While the
 * dialog is open, the seek bar, the text field and the reset button each write currentValue. Only
 * a positive close that the change listener accepts copies it to savedValue and persists it. The
 * seek bar works in offsets from minValue, so progress 0 means minValue.
 */
package tiny.lib.views.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import tiny.lib.views.R;
import tiny.lib.views.util.AttributeReader;

public class SliderPreferenceCompat extends DialogPreference
        implements View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener {

    private String prefix;

    private String suffix;

    private int defaultValue;

    private int maxValue;

    private int minValue;

    /**
     * Last accepted value; the dialog opens showing it and it is what gets persisted.
     */
    private int savedValue;

    /**
     * Value being edited in the open dialog; it is dropped unless the dialog closes positively.
     */
    private int currentValue;

    private SeekBar seekBar;

    private EditText valueEditor;

    public SliderPreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SliderPreferenceCompat(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Example: with no attributes at all the default is 100 and the range is 1 to 199.
     */
    private void readAttributes(final Context context, final AttributeSet attributeSet)
            throws IllegalArgumentException {

        setDialogLayoutResource(R.layout.preference_slider_dialog);
        setWidgetLayoutResource(R.layout.preference_slider_widget);

        // A defaultValue given as a resource reference is read from resources; otherwise it is
        // read as a literal int, falling back to 100.
        final int defaultResId = AttributeReader.getResourceId(attributeSet, "defaultValue", 0);
        final int defaultResolved = defaultResId != 0
                ? context.getResources().getInteger(defaultResId)
                : AttributeReader.getInt(attributeSet, "defaultValue", 100);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.SliderPreferenceCompat);
        if (styledAttrs != null) {
            // sp_default_value, when present, overrides the defaultValue resolved above.
            defaultValue = styledAttrs.getInteger(R.styleable.SliderPreferenceCompat_sp_default_value, defaultResolved);
            minValue = styledAttrs.getInteger(R.styleable.SliderPreferenceCompat_sp_min_value, 1);
            maxValue = styledAttrs.getInteger(R.styleable.SliderPreferenceCompat_sp_max_value, 199);
            prefix = styledAttrs.getString(R.styleable.SliderPreferenceCompat_sp_widget_prefix);
            suffix = styledAttrs.getString(R.styleable.SliderPreferenceCompat_sp_widget_suffix);
            // Both values start at the default so the dialog has something to show before
            // onSetInitialValue runs.
            savedValue = currentValue = defaultValue;
            styledAttrs.recycle();
        }
    }

    @Override
    public void setDefaultValue(final Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // A null default becomes 0, and any non-Integer default throws instead of being converted.
        if (defaultValue == null) {
            this.defaultValue = 0;
        } else if (defaultValue instanceof Integer) {
            this.defaultValue = (Integer) defaultValue;
        } else {
            throw new ClassCastException("default value must be integer");
        }
    }

    @Override
    protected void onBindDialogView(final View dialogView) {
        super.onBindDialogView(dialogView);

        seekBar = (SeekBar) dialogView.findViewById(R.id.library_seek_value);
        // The seek bar range is 0 to max minus min; with min 1 and max 199 it runs 0 to 198, and
        // value 50 is progress 49.
        seekBar.setMax(maxValue - minValue);
        // Resetting from savedValue discards edits left over from a cancelled dialog.
        currentValue = savedValue;
        seekBar.setProgress(savedValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueEditor = (EditText) dialogView.findViewById(R.id.library_edit_value);
        valueEditor.setText(Integer.toString(savedValue));
        valueEditor.setOnKeyListener(this);

        final TextView textPrefix = (TextView) dialogView.findViewById(R.id.library_widget_prefix);
        // A missing prefix or suffix hides its label instead of showing an empty one.
        if (prefix == null) {
            textPrefix.setVisibility(View.GONE);
        } else {
            textPrefix.setText(prefix);
        }

        final TextView textSuffix = (TextView) dialogView.findViewById(R.id.library_widget_suffix);
        if (suffix == null) {
            textSuffix.setVisibility(View.GONE);
        } else {
            textSuffix.setText(suffix);
        }

        dialogView.findViewById(R.id.library_btn_reset).setOnClickListener(this);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A veto from the change listener leaves savedValue and the stored value unchanged.
        if (positiveResult && callChangeListener(currentValue)) {
            savedValue = currentValue;
            if (isPersistent()) {
                persistInt(savedValue);
            }
            notifyChanged();
        }
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // Precedence runs from the field default, to the default passed in, to the persisted value
        // when restoreValue is true; a non-Integer default throws ClassCastException on the cast.
        int currentValue = this.defaultValue;
        if (defaultValue != null) {
            currentValue = (Integer) defaultValue;
        }
        if (restoreValue) {
            currentValue = getPersistedInt(currentValue);
        }
        savedValue = this.currentValue = currentValue;
    }

    /** View.OnClickListener */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.library_btn_reset) {
            currentValue = defaultValue;
            seekBar.setProgress(currentValue - minValue);
            // The text is set here because a programmatic setProgress reports fromUser as false,
            // so onProgressChanged will not update the editor.
            valueEditor.setText(Integer.toString(currentValue));
        }
    }

    /** View.OnKeyListener */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        if (view.getId() == R.id.library_edit_value) {
            try {
                // Parsing runs on every key event. Out-of-range numbers are clamped for
                // currentValue and the seek bar only: typing 250 with max 199 stores 199, but the
                // text still reads 250. Unparsable text such as an empty field keeps the previous
                // currentValue.
                currentValue = Integer.parseInt(valueEditor.getText().toString());
                if (currentValue < minValue) {
                    currentValue = minValue;
                }
                if (currentValue > maxValue) {
                    currentValue = maxValue;
                }
                seekBar.setProgress(currentValue - minValue);
            } catch (final NumberFormatException ex) {
                /** NOP */
            }
        }
        // Returning false lets the EditText still handle the key itself.
        return false;
    }

    /** SeekBar.OnSeekBarChangeListener */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only drags by the user rewrite the text, so seek bar updates from typing do not
        // overwrite the field. The null check covers progress events before the dialog view is
        // bound.
        if (fromUser && valueEditor != null) {
            currentValue = progress + minValue;
            valueEditor.setText(Integer.toString(currentValue));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
