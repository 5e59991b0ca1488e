/*
 * A Kotlin no-argument function held as a single shared instance; invoke does nothing and returns
 * Unit, and SlidePresenter starts with it as its end-of-transition action.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultEndAction extends Lambda implements Function0 {
    public static final DefaultEndAction INSTANCE = new DefaultEndAction();

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    DefaultEndAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
