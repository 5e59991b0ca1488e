package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for SuperToasts' SuperActivityToast (com.github.johnpersano:supertoasts, not served by
 * Maven Central): a bar with a text and, for the button type, one button, laid over the bottom of
 * the activity's content for the given duration. Only the members the app calls are here.
 */
public class SuperActivityToast {
    /** Type constants as in SuperToasts' Style: a plain toast, a toast with a button. */
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;

    public interface OnButtonClickListener {
        void onClick(View view, Parcelable token);
    }

    private final Context context;
    private final int type;
    private String text = "";
    private String buttonText = "";
    private int duration = 2000;
    private int frame;
    private Parcelable token;
    private OnButtonClickListener listener;
    private View view;

    protected SuperActivityToast(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public static SuperActivityToast create(Context context, int type) {
        return new SuperActivityToast(context, type);
    }

    /**
     * The tag is ignored in this stub, whereas in SuperToasts it names the listener so it can be
     * restored after the activity is recreated.
     */
    public SuperActivityToast setOnButtonClickListener(String tag, Parcelable token, OnButtonClickListener listener) {
        this.token = token;
        this.listener = listener;
        return this;
    }

    public SuperActivityToast setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public SuperActivityToast setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public SuperActivityToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Stored but never read by show in this stub, whereas in SuperToasts the frame picks the
     * toast's look.
     */
    public SuperActivityToast setFrame(int frame) {
        this.frame = frame;
        return this;
    }

    /** The bar while it is shown, else null. */
    public View getView() {
        return view;
    }

    public boolean isShowing() {
        return view != null && view.getParent() != null;
    }

    public void show() {
        if (!(context instanceof Activity)) return;
        final ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        if (content == null) return;

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xE0323232);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        bar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (type == TYPE_BUTTON) {
            Button button = new Button(context);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) listener.onClick(v, token);
                }
            });
            bar.addView(button);
        }
        view = bar;
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }

    public void dismiss() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
