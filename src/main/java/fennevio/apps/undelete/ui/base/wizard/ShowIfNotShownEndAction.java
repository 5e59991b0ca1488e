/*
 * One shared instance of a no-argument function; invoke calls the empty doNothing and returns
 * Unit, so it can fill an end-action parameter.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * End action passed by showCurrentViewIfNotShown; runs after the transition and does nothing.
 */
final class ShowIfNotShownEndAction extends Lambda implements Function0 {
    public static final ShowIfNotShownEndAction INSTANCE = new ShowIfNotShownEndAction();

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    ShowIfNotShownEndAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
