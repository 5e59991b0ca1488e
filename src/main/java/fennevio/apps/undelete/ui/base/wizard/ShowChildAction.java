package fennevio.apps.undelete.ui.base.wizard;

import g.e.b.m;
import g.s;

/**
 * End action passed by showCurrentView; runs after the transition, does nothing.
 */
final class ShowChildAction extends m implements g.e.a.a_2 {
    public static final ShowChildAction INSTANCE = new ShowChildAction();

    @Override
    public Object a() {
        this.doNothing();
        return s.a;
    }

    ShowChildAction() {
        super(0);
    }

    public final void  doNothing() {
    }
}
