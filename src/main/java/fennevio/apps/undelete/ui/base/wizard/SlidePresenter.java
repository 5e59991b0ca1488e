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

import g.e.b.l_2;
import g.e.b.p;
import g.e.b.u;
import g.h.g_2;
import g.s;

import tiny.lib.misc.layout.LayoutParamsFactory;

/** Manages showing views as children of this view with animations. */
public class SlidePresenter extends FrameLayout {

    /**
     * Becomes the incoming view when a transition ends, and is removed by the next transition. It
     * is null before the first transition.
     */
    private View outgoingView; // currently shown view, animated out by the next showView
    private View incomingView; // view being animated in
    /**
     * Set by showView and cleared only when an in-animation ends. While it is set, showView
     * refuses new views.
     */
    private boolean animating;
    /**
     * Replaced on every showView call and run once the in-animation ends.
     */
    private g.e.a.a_2<s> endAction = DefaultEndAction.INSTANCE;

    // Not-null delegates backing the animation properties
    private final g.f.d_2 inAnimValue = g.f.a_2.a.a();
    private final g.f.d_2 inAnimReversedValue = g.f.a_2.a.a();
    private final g.f.d_2 outAnimValue = g.f.a_2.a.a();
    private final g.f.d_2 outAnimReversedValue = g.f.a_2.a.a();
    private final g.f.d_2 defInAnimValue = g.f.a_2.a.a();
    private final g.f.d_2 defInAnimReversedValue = g.f.a_2.a.a();
    private final g.f.d_2 defOutAnimValue = g.f.a_2.a.a();
    private final g.f.d_2 defOutAnimReversedValue = g.f.a_2.a.a();

    /**
     * Attached only to the two in-animations, so the in-animation alone marks the end of a
     * transition. Out-animations are never observed.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Children are added invisible, so the incoming view is revealed when its animation
            // starts.
            View v = incomingView;
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Order matters here. The old view is removed before the incoming one is promoted.
            // Animating is cleared last, so a showView called from endAction still returns false.
            View v = outgoingView;
            if (v != null) {
                removeView(v);
            }
            outgoingView = incomingView;
            endAction.a();
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidePresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        l_2.b(context, "context");
        l_2.b(attrs, "attrs");

        // Attribute indexes 0 to 3 are in, reversed in, out and reversed out. Any index left unset
        // falls back to the slide animation given below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidePresenter);

        int inAnimId = a != null ? a.getResourceId(0, R.anim.slide_from_right) : R.anim.slide_from_right;
        int inAnimReversedId = a != null ? a.getResourceId(1, R.anim.slide_from_left) : R.anim.slide_from_left;
        int outAnimId = a != null ? a.getResourceId(2, R.anim.slide_to_left) : R.anim.slide_to_left;
        int outAnimReversedId = a != null ? a.getResourceId(3, R.anim.slide_to_right) : R.anim.slide_to_right;

        Context inContext = getContext();
        if (inContext == null) l_2.a();
        Animation defIn = AnimationUtils.loadAnimation(inContext, inAnimId);
        if (defIn == null) l_2.a();
        setDefInAnimation(defIn);
        Context inReversedContext = getContext();
        if (inReversedContext == null) l_2.a();
        Animation defInReversed = AnimationUtils.loadAnimation(inReversedContext, inAnimReversedId);
        if (defInReversed == null) l_2.a();
        setDefInAnimationReversed(defInReversed);
        Context outContext = getContext();
        if (outContext == null) l_2.a();
        Animation defOut = AnimationUtils.loadAnimation(outContext, outAnimId);
        if (defOut == null) l_2.a();
        setDefOutAnimation(defOut);
        Context outReversedContext = getContext();
        if (outReversedContext == null) l_2.a();
        Animation defOutReversed = AnimationUtils.loadAnimation(outReversedContext, outAnimReversedId);
        if (defOutReversed == null) l_2.a();
        setDefOutAnimationReversed(defOutReversed);

        // Making the defaults current also attaches the end listener to the in-animations.
        setInAnimations(getDefInAnimation(), getDefInAnimationReversed());
        setOutAnimations(getDefOutAnimation(), getDefOutAnimationReversed());
        if (a != null) a.recycle();
    }

    /**
     * Attaches the shared end listener to both animations. An Animation keeps a single listener,
     * so an animation also used elsewhere loses its old listener.
     */
    public final void setInAnimations(Animation normal, Animation reverse) {
        l_2.b(normal, "normal");
        l_2.b(reverse, "reverse");
        setInAnim(normal);
        setInAnimReversed(reverse);
        getInAnim().setAnimationListener(animationListener);
        getInAnimReversed().setAnimationListener(animationListener);
    }

    /**
     * No listener is set on these, so out-animations never end a transition.
     */
    public final void setOutAnimations(Animation normal, Animation reverse) {
        l_2.b(normal, "normal");
        l_2.b(reverse, "reverse");
        setOutAnim(normal);
        setOutAnimReversed(reverse);
    }

    /**
     * Restores the animations loaded in the constructor and reattaches the end listener.
     */
    public final void resetAnimations() {
        setInAnimations(getDefInAnimation(), getDefInAnimationReversed());
        setOutAnimations(getDefOutAnimation(), getDefOutAnimationReversed());
    }

    public final boolean showView(View view) {
        return showView(view, NoOpEndAction.INSTANCE, false, null);
    }

    public final boolean showView(View view, boolean goingBack) {
        return showView(view, NoOpEndAction.INSTANCE, goingBack, null);
    }

    /**
     * Starts a transition to v. Returns false, without queuing, while a transition is still
     * running. goingBack picks the reversed pair. lp is used only when v is not yet a child,
     * falling back to v's own parameters, then a default.
     */
    public final boolean showView(View v, g.e.a.a_2<s> end, boolean goingBack, FrameLayout.LayoutParams lp) {
        l_2.b(v, "view");
        l_2.b(end, "end");
        if (isAnimating()) return false;
        animating = true;

        Animation inAnim = goingBack ? getInAnimReversed() : getInAnim();
        Animation outAnim = goingBack ? getOutAnimReversed() : getOutAnim();

        endAction = end;
        this.incomingView = v;
        // Reset and a start time of -1 (start on first frame) let the same Animation objects be
        // reused for every transition.
        outAnim.reset();
        inAnim.reset();

        // A new view is hidden by addView and an existing child is hidden here, so both cases
        // start invisible.
        if (!l_2.a(v.getParent(), this)) {
            ViewGroup.LayoutParams params = lp != null ? lp : v.getLayoutParams();
            addView(v, params != null ? params : LayoutParamsFactory.getInstance().createDefault());
        } else {
            v.setVisibility(View.INVISIBLE);
        }

        inAnim.setStartTime(-1);
        outAnim.setStartTime(-1);
        // When re-showing the current view, clearing outgoingView keeps onAnimationEnd from
        // removing the view that is coming in.
        if (l_2.a(outgoingView, incomingView)) {
            outgoingView = (View) null;
        } else {
            View out = outgoingView;
            if (out != null) {
                out.setAnimation(outAnim);
            }
        }
        incomingView.setAnimation(inAnim);
        incomingView.setVisibility(View.VISIBLE);
        return true;
    }

    public final void showCurrentView() {
        showCurrentView(false);
    }

    public final void showCurrentView(boolean goingBack) {
        // Child 0 is the oldest child; after a transition ends only the incoming view remains.
        // Expects at least one child. The showView result is dropped, so this does nothing while
        // animating.
        View current = getChildAt(0);
        if (current == null) l_2.a();
        showView(current, ShowChildAction.INSTANCE, goingBack, null);
    }

    public final void showCurrentViewIfNotShown() {
        showCurrentViewIfNotShown(false);
    }

    public final void showCurrentViewIfNotShown(boolean goingBack) {
        View current = getChildAt(0);
        l_2.a(current, "getChildAt(0)");

        // Only a hidden first child is shown again; a visible one is left as it is.
        if (current.getVisibility() != View.VISIBLE) {
            View current2 = getChildAt(0);
            if (current2 == null) l_2.a();
            showView(current2, ShowChildIfHiddenAction.INSTANCE, goingBack, null);
        }
    }

    /**
     * Every ViewGroup addView overload ends here, so each new child starts invisible until
     * showView animates it in.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        l_2.b(child, "child");
        l_2.b(params, "params");

        child.setVisibility(View.INVISIBLE);
        super.addView(child, index, params);
    }

    // Property references for the delegated animation properties
    static final g_2[] animationProperties = {
            u.a(new p(u.a(SlidePresenter.class), "inAnim", "getInAnim()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "inAnimReversed", "getInAnimReversed()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "outAnim", "getOutAnim()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "outAnimReversed", "getOutAnimReversed()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "defInAnimation", "getDefInAnimation()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "defInAnimationReversed", "getDefInAnimationReversed()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "defOutAnimation", "getDefOutAnimation()Landroid/view/animation/Animation;")),
            u.a(new p(u.a(SlidePresenter.class), "defOutAnimationReversed", "getDefOutAnimationReversed()Landroid/view/animation/Animation;"))
    };

    public final boolean isAnimating() {
        return animating;
    }

    /**
     * Indexes 4 to 7 of animationProperties belong to the defaults, 0 to 3 to the current
     * animations; the accessors rely on this order.
     */
    private final Animation getDefInAnimation() {
        return (Animation)this.defInAnimValue.a(this, animationProperties[4]);
    }

    private final Animation getDefInAnimationReversed() {
        return (Animation)this.defInAnimReversedValue.a(this, animationProperties[5]);
    }

    private final Animation getDefOutAnimation() {
        return (Animation)this.defOutAnimValue.a(this, animationProperties[6]);
    }

    private final Animation getDefOutAnimationReversed() {
        return (Animation)this.defOutAnimReversedValue.a(this, animationProperties[7]);
    }

    private final void setDefInAnimation(Animation value) {
        this.defInAnimValue.a(this, animationProperties[4], value);
    }

    private final void setDefInAnimationReversed(Animation value) {
        this.defInAnimReversedValue.a(this, animationProperties[5], value);
    }

    private final void setDefOutAnimation(Animation value) {
        this.defOutAnimValue.a(this, animationProperties[6], value);
    }

    private final void setDefOutAnimationReversed(Animation value) {
        this.defOutAnimReversedValue.a(this, animationProperties[7], value);
    }

    public final Animation getInAnim() {
        return (Animation)this.inAnimValue.a(this, animationProperties[0]);
    }

    public final Animation getInAnimReversed() {
        return (Animation)this.inAnimReversedValue.a(this, animationProperties[1]);
    }

    public final Animation getOutAnim() {
        return (Animation)this.outAnimValue.a(this, animationProperties[2]);
    }

    public final Animation getOutAnimReversed() {
        return (Animation)this.outAnimReversedValue.a(this, animationProperties[3]);
    }

    public final void setInAnim(Animation value) {
        l_2.b(value, "<set-?>");
        this.inAnimValue.a(this, animationProperties[0], value);
    }

    public final void setInAnimReversed(Animation value) {
        l_2.b(value, "<set-?>");
        this.inAnimReversedValue.a(this, animationProperties[1], value);
    }

    public final void setOutAnim(Animation value) {
        l_2.b(value, "<set-?>");
        this.outAnimValue.a(this, animationProperties[2], value);
    }

    public final void setOutAnimReversed(Animation value) {
        l_2.b(value, "<set-?>");
        this.outAnimReversedValue.a(this, animationProperties[3], value);
    }
}
