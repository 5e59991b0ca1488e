/*
 * Holds one shared instance of a no-argument function whose invoke calls an empty method and
 * returns Unit, for use where an end action must be passed.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * End action passed by showCurrentView; runs after the transition, does nothing.
 */
final class ShowCurrentViewEndAction extends Lambda implements Function0 {
    public static final ShowCurrentViewEndAction INSTANCE = new ShowCurrentViewEndAction();

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    ShowCurrentViewEndAction() {
        super(0);
    }

    public final void  doNothing() {
    }
}
