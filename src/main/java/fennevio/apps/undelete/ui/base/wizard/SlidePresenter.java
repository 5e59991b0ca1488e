/*
 * Runs animated transitions between the child views of a FrameLayout. showView adds or reuses the
 * incoming child, starts an in-animation on it and an out-animation on the previously shown child,
 * and refuses new requests until that transition ends. One shared listener on the in-animations
 * does the cleanup when the incoming animation finishes: it removes the old child, records the new
 * one as current, runs the caller's end action and clears the busy flag. Four animations, normal
 * and reversed for in and out, are loaded from styled attributes at construction and kept as
 * defaults. They can be swapped out and later restored with resetAnimations.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.misc.layout.LayoutParamsFactory;

/** Manages showing views as children of this view with animations. */
public class SlidePresenter extends FrameLayout {

    private View outgoingView; // currently shown view, animated out by the next showView
    private View incomingView; // view being animated in
    /**
     * True from an accepted showView until the incoming animation ends; while it is set, showView
     * returns false and changes nothing.
     */
    private boolean animating;
    /**
     * Callback run once the incoming animation ends; each accepted showView call replaces it.
     */
    private Function0<Unit> endAction = DefaultEndAction.INSTANCE;

    // Not-null delegates backing the animation properties
    private final ReadWriteProperty inAnimValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty inAnimReversedValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty outAnimValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty outAnimReversedValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty defInAnimValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty defInAnimReversedValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty defOutAnimValue = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty defOutAnimReversedValue = Delegates.INSTANCE.notNull();

    /**
     * setInAnimations attaches this only to the in-animations, so these callbacks follow the
     * incoming view's animation and never the outgoing one.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Reveals the incoming child, which addView or showView left invisible.
            View v = incomingView;
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removes the child that was animated out; this is null on the first transition or
            // when the shown view was already current.
            View v = outgoingView;
            if (v != null) {
                removeView(v);
            }
            // The view just shown becomes the one the next transition animates out.
            outgoingView = incomingView;
            endAction.invoke();
            // Cleared only after endAction runs, so a showView call made from inside the end
            // action still sees a running transition and returns false.
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidePresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");

        // Reads custom animation resource ids from XML; each one falls back to a built-in slide
        // resource when the attribute is missing or the array is null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidePresenter);

        int inAnimId = a != null ? a.getResourceId(R.styleable.SlidePresenter_slideIn, R.anim.slide_from_right) : R.anim.slide_from_right;
        int inAnimReversedId = a != null ? a.getResourceId(R.styleable.SlidePresenter_slideInReversed, R.anim.slide_from_left) : R.anim.slide_from_left;
        int outAnimId = a != null ? a.getResourceId(R.styleable.SlidePresenter_slideOut, R.anim.slide_to_left) : R.anim.slide_to_left;
        int outAnimReversedId = a != null ? a.getResourceId(R.styleable.SlidePresenter_slideOutReversed, R.anim.slide_to_right) : R.anim.slide_to_right;

        // Each animation is loaded as its own instance. An Animation carries its own start time
        // and listener, and an in-animation and an out-animation run together on two views.
        Context inContext = getContext();
        if (inContext == null) Intrinsics.throwNpe();
        Animation defIn = AnimationUtils.loadAnimation(inContext, inAnimId);
        if (defIn == null) Intrinsics.throwNpe();
        setDefInAnimation(defIn);
        Context inReversedContext = getContext();
        if (inReversedContext == null) Intrinsics.throwNpe();
        Animation defInReversed = AnimationUtils.loadAnimation(inReversedContext, inAnimReversedId);
        if (defInReversed == null) Intrinsics.throwNpe();
        setDefInAnimationReversed(defInReversed);
        Context outContext = getContext();
        if (outContext == null) Intrinsics.throwNpe();
        Animation defOut = AnimationUtils.loadAnimation(outContext, outAnimId);
        if (defOut == null) Intrinsics.throwNpe();
        setDefOutAnimation(defOut);
        Context outReversedContext = getContext();
        if (outReversedContext == null) Intrinsics.throwNpe();
        Animation defOutReversed = AnimationUtils.loadAnimation(outReversedContext, outAnimReversedId);
        if (defOutReversed == null) Intrinsics.throwNpe();
        setDefOutAnimationReversed(defOutReversed);

        // Installs the defaults as the current animations, which is also where the in-animations
        // get the shared listener; the notNull delegates throw if read before they are set.
        setInAnimations(getDefInAnimation(), getDefInAnimationReversed());
        setOutAnimations(getDefOutAnimation(), getDefOutAnimationReversed());
        // Recycled only after all ids are read, since a recycled TypedArray must not be used
        // again.
        if (a != null) a.recycle();
    }

    /**
     * The shared listener attached here removes the old view and clears the busy flag, so a custom
     * in-animation still completes transitions.
     */
    public final void setInAnimations(Animation normal, Animation reverse) {
        Intrinsics.checkParameterIsNotNull(normal, "normal");
        Intrinsics.checkParameterIsNotNull(reverse, "reverse");
        setInAnim(normal);
        setInAnimReversed(reverse);
        getInAnim().setAnimationListener(animationListener);
        getInAnimReversed().setAnimationListener(animationListener);
    }

    /**
     * Out-animations get no listener, so their end has no effect on transition state.
     */
    public final void setOutAnimations(Animation normal, Animation reverse) {
        Intrinsics.checkParameterIsNotNull(normal, "normal");
        Intrinsics.checkParameterIsNotNull(reverse, "reverse");
        setOutAnim(normal);
        setOutAnimReversed(reverse);
    }

    /**
     * Puts back the animations loaded in the constructor and attaches the listener to the default
     * in-animations again.
     */
    public final void resetAnimations() {
        setInAnimations(getDefInAnimation(), getDefInAnimationReversed());
        setOutAnimations(getDefOutAnimation(), getDefOutAnimationReversed());
    }

    /**
     * Forward transition with a no-op end action; returns false when a transition is already
     * running.
     */
    public final boolean showView(View view) {
        return showView(view, NoOpEndAction.INSTANCE, false, null);
    }

    /**
     * Same as the single-argument form, except that goingBack picks the reversed pair of
     * animations.
     */
    public final boolean showView(View view, boolean goingBack) {
        return showView(view, NoOpEndAction.INSTANCE, goingBack, null);
    }

    /**
     * Starts a transition to v and returns true, or returns false without side effects while one
     * is running. end runs after the incoming animation ends, and lp is used only when v is not
     * yet a child.
     */
    public final boolean showView(View v, Function0<Unit> end, boolean goingBack, FrameLayout.LayoutParams lp) {
        Intrinsics.checkParameterIsNotNull(v, "view");
        Intrinsics.checkParameterIsNotNull(end, "end");
        if (isAnimating()) return false;
        animating = true;

        // goingBack selects the reversed animation for both the incoming and the outgoing view.
        Animation inAnim = goingBack ? getInAnimReversed() : getInAnim();
        Animation outAnim = goingBack ? getOutAnimReversed() : getOutAnim();

        endAction = end;
        this.incomingView = v;
        // Reset so that animation instances reused across transitions start from the beginning
        // rather than in their finished state.
        outAnim.reset();
        inAnim.reset();

        // A new child is added with lp, else its own layout params, else the factory default, and
        // the addView override hides it; an existing child is hidden here instead.
        if (!Intrinsics.areEqual(v.getParent(), this)) {
            ViewGroup.LayoutParams params = lp != null ? lp : v.getLayoutParams();
            addView(v, params != null ? params : LayoutParamsFactory.getInstance().createDefault());
        } else {
            v.setVisibility(View.INVISIBLE);
        }

        // -1 is Animation.START_ON_FIRST_FRAME, so both animations begin on the next drawn frame
        // and stay in step.
        inAnim.setStartTime(-1);
        outAnim.setStartTime(-1);
        // When showing the view that is already current, drop it as outgoing so onAnimationEnd
        // does not remove the view just animated in.
        if (Intrinsics.areEqual(outgoingView, incomingView)) {
            outgoingView = null;
        } else {
            View out = outgoingView;
            if (out != null) {
                out.setAnimation(outAnim);
            }
        }
        // Attaching the in-animation arms the shared listener for this transition; if nothing was
        // shown before, this is the only animation that runs.
        incomingView.setAnimation(inAnim);
        incomingView.setVisibility(View.VISIBLE);
        return true;
    }

    public final void showCurrentView() {
        showCurrentView(false);
    }

    /**
     * Animates the first child in again; throws when there are no children and does nothing while
     * a transition runs.
     */
    public final void showCurrentView(boolean goingBack) {
        View current = getChildAt(0);
        if (current == null) Intrinsics.throwNpe();
        showView(current, ShowCurrentViewEndAction.INSTANCE, goingBack, null);
    }

    public final void showCurrentViewIfNotShown() {
        showCurrentViewIfNotShown(false);
    }

    /**
     * Animates the first child only when it is not VISIBLE, for example right after addView hid
     * it; throws if there are no children.
     */
    public final void showCurrentViewIfNotShown(boolean goingBack) {
        View current = getChildAt(0);
        Intrinsics.checkExpressionValueIsNotNull(current, "getChildAt(0)");

        if (current.getVisibility() != View.VISIBLE) {
            View current2 = getChildAt(0);
            if (current2 == null) Intrinsics.throwNpe();
            showView(current2, ShowIfNotShownEndAction.INSTANCE, goingBack, null);
        }
    }

    /**
     * ViewGroup routes its other addView overloads to this one, so every child, whether inflated
     * from layout or added by showView, starts INVISIBLE until an animation shows it.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        Intrinsics.checkParameterIsNotNull(child, "child");
        Intrinsics.checkParameterIsNotNull(params, "params");

        child.setVisibility(View.INVISIBLE);
        super.addView(child, index, params);
    }

    // Property references for the delegated animation properties
    static final KProperty[] animationProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "inAnim", "getInAnim()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "inAnimReversed", "getInAnimReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "outAnim", "getOutAnim()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "outAnimReversed", "getOutAnimReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defInAnimation", "getDefInAnimation()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defInAnimationReversed", "getDefInAnimationReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defOutAnimation", "getDefOutAnimation()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defOutAnimationReversed", "getDefOutAnimationReversed()Landroid/view/animation/Animation;"))
    };

    /**
     * True while a transition is in progress; see showView for when it is set and cleared.
     */
    public final boolean isAnimating() {
        return animating;
    }

    /**
     * The defaults at property indexes 4 to 7 are set once in the constructor and afterwards only
     * read, there and by resetAnimations.
     */
    private final Animation getDefInAnimation() {
        return (Animation)this.defInAnimValue.getValue(this, animationProperties[4]);
    }

    private final Animation getDefInAnimationReversed() {
        return (Animation)this.defInAnimReversedValue.getValue(this, animationProperties[5]);
    }

    private final Animation getDefOutAnimation() {
        return (Animation)this.defOutAnimValue.getValue(this, animationProperties[6]);
    }

    private final Animation getDefOutAnimationReversed() {
        return (Animation)this.defOutAnimReversedValue.getValue(this, animationProperties[7]);
    }

    private final void setDefInAnimation(Animation value) {
        this.defInAnimValue.setValue(this, animationProperties[4], value);
    }

    private final void setDefInAnimationReversed(Animation value) {
        this.defInAnimReversedValue.setValue(this, animationProperties[5], value);
    }

    private final void setDefOutAnimation(Animation value) {
        this.defOutAnimValue.setValue(this, animationProperties[6], value);
    }

    private final void setDefOutAnimationReversed(Animation value) {
        this.defOutAnimReversedValue.setValue(this, animationProperties[7], value);
    }

    /**
     * The current animations sit at indexes 0 to 3; reading one before it is set throws, and the
     * constructor sets all four first.
     */
    public final Animation getInAnim() {
        return (Animation)this.inAnimValue.getValue(this, animationProperties[0]);
    }

    public final Animation getInAnimReversed() {
        return (Animation)this.inAnimReversedValue.getValue(this, animationProperties[1]);
    }

    public final Animation getOutAnim() {
        return (Animation)this.outAnimValue.getValue(this, animationProperties[2]);
    }

    public final Animation getOutAnimReversed() {
        return (Animation)this.outAnimReversedValue.getValue(this, animationProperties[3]);
    }

    /**
     * Stores the value only and attaches no listener; setInAnimations is the method that also
     * attaches it.
     */
    public final void setInAnim(Animation value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.inAnimValue.setValue(this, animationProperties[0], value);
    }

    public final void setInAnimReversed(Animation value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.inAnimReversedValue.setValue(this, animationProperties[1], value);
    }

    /**
     * Stores the outgoing animation for forward transitions; no listener is involved for
     * out-animations.
     */
    public final void setOutAnim(Animation value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.outAnimValue.setValue(this, animationProperties[2], value);
    }

    public final void setOutAnimReversed(Animation value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.outAnimReversedValue.setValue(this, animationProperties[3], value);
    }
}
