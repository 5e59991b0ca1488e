package fennevio.apps.undelete.ui.base.wizard;

import g.e.b.m;
import g.s;

/**
 * End action used by the two short showView overloads; it does nothing.
 */
final class NoOpEndAction extends m implements g.e.a.a_2 {
    public static final NoOpEndAction INSTANCE = new NoOpEndAction();

    @Override
    public Object a() {
        this.doNothing();
        return s.a;
    }

    NoOpEndAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
