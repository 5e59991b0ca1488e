/*
 * A Kotlin no-argument function held as a single shared instance that does nothing and returns
 * Unit; the short showView overloads pass it when the caller gives no end action.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpEndAction extends Lambda implements Function0 {
    public static final NoOpEndAction INSTANCE = new NoOpEndAction();

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    NoOpEndAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
