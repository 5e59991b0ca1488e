package fennevio.apps.undelete.ui.base.wizard;

import g.e.b.m;
import g.s;

/**
 * End action passed by showCurrentViewIfNotShown; runs after the transition and does nothing.
 */
final class ShowChildIfHiddenAction extends m implements g.e.a.a_2 {
    public static final ShowChildIfHiddenAction INSTANCE = new ShowChildIfHiddenAction();

    @Override
    public Object a() {
        this.doNothing();
        return s.a;
    }

    ShowChildIfHiddenAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
