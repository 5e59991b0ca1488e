/*
 * Shows a status label beside a switch in a horizontal bar that starts hidden, with an optional
 * smaller summary line under the label. Clicking anywhere on the bar flips the switch. Each
 * checked change on the switch updates the label and then calls the added listeners in order,
 * followed by the single listener set through setOnSwitchChangeListener. The bar keeps the
 * switch's checked state and its own visibility in SavedState, and it presents itself to
 * accessibility as one Switch.
 */
package tiny.lib.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import tiny.lib.views.R;

public class SwitchBar extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView statusText;
	private ToggleSwitch switchWidget;

	/**
	 * Text style for the summary line, built once and reused on every label rebuild.
	 */
	private final TextAppearanceSpan summaryAppearance;
	private String summary;
	private String labelText;

	private OnSwitchChangeListener switchChangeListener;

	/**
	 * Listeners are called in insertion order. The constructor adds one first, which keeps the
	 * label in step with the switch.
	 */
	private ArrayList<OnSwitchChangeListener> switchListeners = new ArrayList<>();

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SwitchBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Inflates the layout into this bar. The layout must provide the switch_text and
		// switch_widget views looked up below.
		LayoutInflater.from(context).inflate(R.layout.switch_bar, this);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchBar);
		final int switchBarMarginStart = (int) a.getDimension(R.styleable.SwitchBar_switchBarMarginStart, 0);
		final int switchBarMarginEnd = (int) a.getDimension(R.styleable.SwitchBar_switchBarMarginEnd, 0);
		final int switchBarBackgroundColor = a.getColor(R.styleable.SwitchBar_switchBarBackgroundColor, 0);
		a.recycle();

		statusText = (TextView) findViewById(R.id.switch_text);
		// The text is hidden from accessibility because the bar itself reports as a Switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			statusText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		labelText = getResources().getString(R.string.switch_off_text);
		summaryAppearance = new TextAppearanceSpan(getContext(), R.style.TextAppearance_Small_SwitchBar);

		updateLabel();

		// set the text's margin start.
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) statusText.getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			lp.setMarginStart(switchBarMarginStart);
		}

		switchWidget = (ToggleSwitch) findViewById(R.id.switch_widget);
		// The bar saves the checked state in its own SavedState, so the switch does not save it
		// separately.
		switchWidget.setSaveEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			switchWidget.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		final ViewGroup.MarginLayoutParams lpSwitch = (ViewGroup.MarginLayoutParams) switchWidget.getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			lpSwitch.setMarginEnd(switchBarMarginEnd);
		}

		// Using one color on both the bar and the switch makes them read as one surface. The color
		// is 0 when the attribute is missing.
		setBackgroundColor(switchBarBackgroundColor);
		switchWidget.setBackgroundColor(switchBarBackgroundColor);

		switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTextViewLabel(isChecked);
				notifyListeners(isChecked);
			}
		});
		addOnSwitchChangeListener(new OnSwitchChangeListener() {
			@Override
			public void onSwitchChanged(SwitchCompat switchView, boolean isChecked) {
				setTextViewLabel(isChecked);
			}
		});
		setOnClickListener(this);

		// Starts hidden, so a caller has to make the bar visible.
		setVisibility(GONE);
	}

	public SwitchBar(Context context) {
		this(context, null);
	}

	public SwitchBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchBar(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public void setTextViewLabel(boolean isChecked) {
		// Picks the on or off string and rebuilds the text, keeping any summary.
		labelText = getResources().getString(isChecked ? R.string.switch_on_text : R.string.switch_off_text);
		updateLabel();
	}

	public void setSummary(String summary) {
		this.summary = summary;
		updateLabel();
	}

	private void updateLabel() {
		// A null or empty summary shows the label alone. Otherwise the text is the label, a
		// newline, then the summary. Example: label On and summary Ready give a span from 3 to 8
		// that covers only Ready.
		if (TextUtils.isEmpty(summary)) {
			statusText.setText(labelText);
		} else {
			final SpannableStringBuilder ssb = new SpannableStringBuilder(labelText).append('\n');
			final int start = ssb.length();
			ssb.append(summary);
			ssb.setSpan(summaryAppearance, start, ssb.length(), 0);
			statusText.setText(ssb);
		}
	}

	public void setChecked(boolean checked) {
		// The label is set before the switch changes, so it is correct even when the switch does
		// not fire, as happens for an unchanged state.
		setTextViewLabel(checked);
		switchWidget.setChecked(checked);
	}

	public void setCheckedInternal(boolean checked) {
		setTextViewLabel(checked);
		switchWidget.setCheckedInternal(checked);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling also makes the switch visible again. Disabling leaves the switch's visibility
		// as it is.
		if (enabled) {
			switchWidget.setVisibility(VISIBLE);
			super.setEnabled(true);
			statusText.setEnabled(true);
			switchWidget.setEnabled(true);
		} else {
			super.setEnabled(false);
			statusText.setEnabled(false);
			switchWidget.setEnabled(false);
		}
	}

	public final ToggleSwitch getSwitch() {
		return switchWidget;
	}

	public boolean isBarVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		// A click anywhere on the bar flips the switch, which then fires its checked listener.
		setChecked(!switchWidget.isChecked());
	}

	public void notifyListeners(boolean isChecked) {
		// Added listeners run first, in order, and the single listener runs last.
		for (int i = 0, switchListenersSize = switchListeners.size(); i < switchListenersSize; i++) {
			switchListeners.get(i).onSwitchChanged(switchWidget, isChecked);
		}
		if (switchChangeListener != null)
			switchChangeListener.onSwitchChanged(switchWidget, isChecked);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Serves as the switch's listener after a restore. The label still follows through the
		// listener the constructor added.
		notifyListeners(isChecked);
	}

	public void addOnSwitchChangeListener(OnSwitchChangeListener listener) {
		// Adding the same listener twice throws IllegalStateException, so each listener runs once
		// per change.
		if (switchListeners.contains(listener))
			throw new IllegalStateException("Cannot add twice the same OnSwitchChangeListener");

		switchListeners.add(listener);
	}

	public void setOnSwitchChangeListener(@Nullable OnSwitchChangeListener listener) {
		switchChangeListener = listener;
	}

	public interface OnSwitchChangeListener {
		void onSwitchChanged(SwitchCompat switchView, boolean isChecked);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// The checked state is read from the switch because the switch's own state saving is
		// turned off.
		ss.checked = switchWidget.isChecked();
		ss.visible = isBarVisible();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The state must be a SavedState produced by onSaveInstanceState, since any other
		// Parcelable fails the cast.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// The switch is set through setCheckedInternal, and the label is set directly.
		switchWidget.setCheckedInternal(savedState.checked);
		setTextViewLabel(savedState.checked);
		setVisibility(savedState.visible ? View.VISIBLE : View.GONE);
		// Hidden or not, the switch reports to the bar, so a bar shown later still notifies.
		switchWidget.setOnCheckedChangeListener(this);
		requestLayout();
	}

	static class SavedState extends BaseSavedState {
		boolean checked;
		boolean visible;

		/**
		 * Constructor called from {@link SwitchBar#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Values are read in the order writeToParcel writes them: checked, then visible.
			checked = (Boolean) in.readValue(getClass().getClassLoader());
			visible = (Boolean) in.readValue(getClass().getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeValue(checked);
			out.writeValue(visible);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public String toString() {
			return "SwitchBar.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " checked=" + checked
					+ " visible=" + visible + "}";
		}
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Accessibility services treat the whole bar as one Switch.
		return Switch.class.getName();
	}

	@Override
	public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
		// Report events of child views as coming from the bar itself.
		event.setSource(this);
		return true;
	}
}
