/*
 * Draws a horizontal slider with a track, a filled progress part and a circular thumb, and maps a
 * float value between min and max to a thumb position in pixels. Attributes set the sizes, colors,
 * range and step once in init. onSizeChanged then lays out the track and places the thumb from the
 * value. Touch moves the pointer, and the pointer turns back into a value through applyValue,
 * which does step rounding, the onValueUpdated hook, listener callbacks and a redraw in that
 * order. setValue, setMin, setMax and setStep take the same applyValue path with fromUser false.
 */
package tiny.lib.views.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.math.BigDecimal;

import tiny.lib.views.R;

public class ExSeekBar extends View {

	/**
	 * Track bounds in view pixels. Its left edge is the origin for pointerPosition, and its width
	 * is the pixel span that min to max maps onto.
	 */
	protected final RectF trackRect = new RectF();
	/**
	 * Filled part of the track, from its left edge to the thumb, with activeBarHeight centered on
	 * the bar. It stays empty until a layout or a touch sets it.
	 */
	private final RectF progressRect = new RectF();

	protected Paint activeBarPaint, disabledActiveBarPaint;
	protected Paint activeThumbPaint;
	protected Paint barPaint, disabledBarPaint;
	protected Paint thumbPaint, disabledThumbPaint;
	protected Paint backActiveThumbPaint, backDisabledThumbPaint;
	protected Paint backThumbPaint;

	protected float value;

	private boolean touching;
	/**
	 * Thumb x in pixels, measured from trackRect.left.
	 */
	private int pointerPosition;

	private int barHeight, activeBarHeight;
	private int thumbRadius, activeThumbRadius, backThumbRadius, backActiveThumbRadius;
	private float min, max;
	private float step;
	private boolean alignThumb;

	private ExSeekBar.OnChangeListener onChangeListener;
	/**
	 * Power of ten matching the decimal places of step, used to trim float error after step
	 * rounding. It is only set while step is non-zero.
	 */
	private long precision;

	public ExSeekBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ExSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ExSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Initialize paints
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backActiveThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		disabledBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		disabledActiveBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		disabledThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backDisabledThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Load styled attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExSeekBar, defStyle, 0);
		final Resources r = getResources();

		barHeight = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_barHeight,
				r.getDimensionPixelSize(R.dimen.esb_default_bar_height));
		activeBarHeight = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_activeBarHeight,
				r.getDimensionPixelSize(R.dimen.esb_default_active_bar_height));
		thumbRadius = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_thumbRadius,
				r.getDimensionPixelSize(R.dimen.esb_default_thumb_radius));
		activeThumbRadius = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_activeThumbRadius,
				r.getDimensionPixelSize(R.dimen.esb_default_active_thumb_radius));
		backThumbRadius = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_backThumbRadius,
				r.getDimensionPixelSize(R.dimen.esb_default_back_thumb_radius));
		backActiveThumbRadius = a.getDimensionPixelSize(R.styleable.ExSeekBar_esb_backActiveThumbRadius,
				r.getDimensionPixelSize(R.dimen.esb_default_back_active_thumb_radius));

		barPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_barColor,
				r.getColor(R.color.esb_default_bar_color)));
		activeBarPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_activeBarColor,
				r.getColor(R.color.esb_default_active_bar_color)));
		disabledBarPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_activeBarColor,
				r.getColor(R.color.esb_default_disabled_bar_color)));
		disabledActiveBarPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_activeBarColor,
				r.getColor(R.color.esb_default_disabled_active_bar_color)));

		thumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_thumbColor,
				r.getColor(R.color.esb_default_thumb_color)));
		activeThumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_activeThumbColor,
				r.getColor(R.color.esb_default_active_thumb_color)));
		disabledThumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_activeThumbColor,
				r.getColor(R.color.esb_default_disabled_thumb_color)));

		backThumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_backThumbColor,
				r.getColor(R.color.esb_default_back_thumb_color)));
		backActiveThumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_backActiveThumbColor,
				r.getColor(R.color.esb_default_back_active_thumb_color)));
		backDisabledThumbPaint.setColor(a.getColor(R.styleable.ExSeekBar_esb_backActiveThumbColor,
				r.getColor(R.color.esb_default_back_disabled_thumb_color)));

		alignThumb = a.getBoolean(R.styleable.ExSeekBar_esb_alignThumb,
				r.getBoolean(R.bool.esb_default_align_thumb));

		min = a.getFloat(R.styleable.ExSeekBar_esb_min, 0.0f);
		max = a.getFloat(R.styleable.ExSeekBar_esb_max, 100.0f);
		value = a.getFloat(R.styleable.ExSeekBar_esb_value, 0.0f);

		// Applied after min, max and value are read, so the initial value is snapped to the step.
		// No listener can be set yet, so nothing is notified.
		setStep(a.getFloat(R.styleable.ExSeekBar_esb_step, 0.f));

		// Runs after every field above is set and before the typed array is recycled, so a
		// subclass can read its own attributes here.
		onInitAttributes(context, attrs, defStyle);

		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		// The inset is the largest of the four thumb radii plus one, so a thumb of any state
		// centered at either end of the track stays inside the padded area.
		int padTrack = Math.max(activeThumbRadius, thumbRadius);
		padTrack = Math.max(padTrack, backThumbRadius);
		padTrack = Math.max(padTrack, backActiveThumbRadius);
		padTrack ++;

		// The bar is centered vertically on the top padding plus the inset, which is the middle of
		// the height onMeasure asks for.
		trackRect.set(getPaddingLeft() + padTrack, getPaddingTop() + padTrack - barHeight / 2,
				w - getPaddingRight() - padTrack, getPaddingTop() + barHeight / 2 + padTrack);

		onTrackBoundsChanged();
		// pointerPosition is relative to the track, so it must be recomputed from value whenever
		// the track moves or resizes.
		updateThumb();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int padTrack = Math.max(activeThumbRadius, thumbRadius);
		padTrack = Math.max(padTrack, backThumbRadius);
		padTrack = Math.max(padTrack, backActiveThumbRadius);
		padTrack ++;
		// Example: radii 8, 12, 0 and 20 give 21, which doubles to 42 pixels, the largest thumb's
		// diameter with a margin.
		padTrack *= 2;

		final int desiredHeight = padTrack + getPaddingTop() + getPaddingBottom();
		final int desiredWidth = padTrack + getPaddingLeft() + getPaddingRight();

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int width;
		// Height always follows the thumb size and ignores the height spec. Width fills an exact
		// spec, is capped by an at-most spec, and otherwise falls back to the desired minimum.
		int height = desiredHeight;

		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(desiredWidth, widthSize);
		} else {
			width = desiredWidth;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		final boolean enabled = isEnabled();

		final float trackHeight = trackRect.height();
		final float trackWidth = trackRect.width();
		// Half the track height, so thumbs are drawn on the vertical center of the bar.
		final float thumbY = trackHeight / 2;

		if (trackHeight > 0 && trackWidth > 0) {
			if (activeBarHeight != 0) {
				final float progressWidth = progressRect.width();
				final float progressHeight = progressRect.height();
				// With an active bar, the plain bar is only drawn to the right of the progress, so
				// the two do not overlap.
				canvas.drawRect(progressRect.right, trackRect.top, trackRect.right, trackRect.bottom,
						enabled ? barPaint : disabledBarPaint);
				if (progressWidth > 0 && progressHeight > 0) {
					canvas.drawRect(progressRect, enabled ? activeBarPaint : disabledActiveBarPaint);
				}
			} else {
				canvas.drawRect(trackRect, enabled ? barPaint : disabledBarPaint);
			}
		}
		// While a finger is down the active radii are used, so the thumb can change size while
		// dragged.
		if (touching) {
			if (backActiveThumbRadius != 0) {
				canvas.drawCircle(pointerPosition + trackRect.left, trackRect.top + thumbY, backActiveThumbRadius,
						enabled ? backActiveThumbPaint : backDisabledThumbPaint);
			}
			if (activeThumbRadius != 0) {
				canvas.drawCircle(pointerPosition + trackRect.left, trackRect.top + thumbY, activeThumbRadius,
						enabled ? thumbPaint : disabledThumbPaint);
			}
		} else {
			if (backThumbRadius != 0) {
				canvas.drawCircle(pointerPosition + trackRect.left, trackRect.top + thumbY, backThumbRadius,
						enabled ? backThumbPaint : backDisabledThumbPaint);
			}
			if (thumbRadius != 0) {
				canvas.drawCircle(pointerPosition + trackRect.left, trackRect.top + thumbY, thumbRadius,
						enabled ? thumbPaint : disabledThumbPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		if (!isEnabled())
			return false;

		// Pointer x relative to the track, clamped so that drags past either end stop at min or
		// max.
		final float x = clamp(event.getX() - trackRect.left, 0, trackRect.width());

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				// Keeps a scrolling parent from taking over the gesture during the drag.
				disallowParentIntercept();
				touching = true;
				setPointerPosition(Math.round(x));
				notifyStartTracking();
				// Returning true on down is what makes the view receive the following move and up
				// events.
				return true;

			case MotionEvent.ACTION_UP:
				// The touching check pairs each onStopTracking with an earlier onStartTracking.
				if (touching) {
					touching = false;
					setPressed(false);
					setPointerPosition(Math.round(x));
					notifyStopTracking();
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				disallowParentIntercept();
				setPointerPosition(Math.round(x));
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (touching) {
					touching = false;
					setPressed(false);
					setPointerPosition(Math.round(x));
					notifyStopTracking();
				}
				return true;
		}

		return true;
	}

	private void disallowParentIntercept() {
		final ViewParent p = getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void setPointerPosition(int position) {
		// Aligned mode turns the position into a value and lets applyValue move the thumb, so the
		// thumb jumps to step positions instead of following the finger.
		if (alignThumb) {
			applyValue((((float) (position) / trackRect.width()) * (this.max - this.min)) + this.min,
					true, true, true, true);
			return;
		}

		this.pointerPosition = position;
		progressRect.set(trackRect.left, trackRect.top + barHeight / 2 - activeBarHeight / 2,
				pointerPosition + trackRect.left, trackRect.bottom - barHeight / 2 + activeBarHeight / 2);

		// Example: position 100 on a 400 pixel track with range 0 to 100 gives 25. Passing
		// ignoreSame true skips callbacks when a move leaves the stepped value unchanged.
		applyValue((((float) (pointerPosition) / trackRect.width()) * (this.max - this.min)) + this.min,
				true, false, true, true);
	}

	protected void updateThumb() {
		// Inverse of the mapping in setPointerPosition: value 25 in range 0 to 100 on a 400 pixel
		// track gives position 100.
		this.pointerPosition = Math.round(((this.value - this.min) / (this.max - this.min)) * this.trackRect.width());
		progressRect.set(trackRect.left, trackRect.top + barHeight / 2 - activeBarHeight / 2,
				pointerPosition + trackRect.left, trackRect.bottom - barHeight / 2 + activeBarHeight / 2);
	}

	protected void onTrackBoundsChanged() { }

	public float getMin() {
		return min;
	}

	public void setMin(float min) {
		this.min = min;
		// setValue does not clamp by itself, so the range is enforced here and by the touch clamp.
		// The change is reported with fromUser false.
		setValue(clamp(this.value, this.min, this.max));
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
		setValue(clamp(this.value, this.min, this.max));
	}

	public float getValue() {
		return value;
	}

	/**
	 * ignoreSame is false, so callbacks and a redraw run even when the value is unchanged.
	 */
	public boolean setValue(float newValue) {
		return applyValue(newValue, false, true, true, false);
	}

	protected boolean applyValue(float newValue, boolean fromUser, boolean updateThumbPosition, boolean notifyChange, boolean ignoreSame) {
		// Snaps to the nearest multiple of step, then rounds through precision. Example: step 0.25
		// gives precision 100, and 3.4 becomes round(13.6) = 14, times 0.25 = 3.5.
		if (step != 0) {
			newValue = (float) Math.round(Math.round(newValue / step) * step * precision) / precision;
		}
		// Returns true when the value was stored. The listener reads the field, so it sees the
		// rounded value.
		if (!(ignoreSame && this.value == newValue)) {
			this.value = newValue;
			if (updateThumbPosition) updateThumb();
			onValueUpdated(this.value);
			if (notifyChange) notifyValueChanged(fromUser);
			invalidate();
			return true;
		}
		return false;
	}

	protected void onValueUpdated(float newValue) {}

	public float getStep() {
		return step;
	}

	public void setStep(float step) {
		// The scale of the step's shortest decimal form gives the number of decimal places. Step
		// 0.25 has scale 2 and precision 100, while 5 and 10 both give precision 1.
		if (step != 0)
			precision = Math.round(Math.pow(10, Math.max(0, new BigDecimal(Float.toString(step)).stripTrailingZeros().scale())));
		this.step = step;
		// Re-applies the current value so that it is snapped to the new step.
		setValue(value);
	}

	public void setAlignThumb(boolean alignThumb) {
		this.alignThumb = alignThumb;
	}

	public ExSeekBar.OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(ExSeekBar.OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	protected void onInitAttributes(Context context, AttributeSet attrs, int defStyleAttr) {}

	private void notifyStartTracking() {
		if (onChangeListener != null) onChangeListener.onStartTracking(this);
	}

	private void notifyStopTracking() {
		if (onChangeListener != null) onChangeListener.onStopTracking(this);
	}

	private void notifyValueChanged(boolean fromUser) {
		if (onChangeListener != null) onChangeListener.onValueChanged(this, value, fromUser);
	}

	/**
	 * Returns min below the range, max above it, and value otherwise.
	 */
	protected static float clamp(float value, float min, float max) {
		return value < min? min : (value > max? max : value);
	}

	/**
	 * On down the value is applied before onStartTracking, so an onValueChanged with fromUser true
	 * can come first. On up or cancel the last value is applied before onStopTracking.
	 */
	public interface OnChangeListener {
		void onStartTracking(ExSeekBar exSeekBar);
		void onStopTracking(ExSeekBar exSeekBar);
		void onValueChanged(ExSeekBar exSeekBar, float value, boolean fromUser);
	}
}
