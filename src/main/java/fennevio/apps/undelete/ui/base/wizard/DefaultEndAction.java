package fennevio.apps.undelete.ui.base.wizard;

import g.e.b.m;
import g.s;

/**
 * Initial end action, kept until the first showView; it does nothing.
 */
final class DefaultEndAction extends m implements g.e.a.a_2 {
    public static final DefaultEndAction INSTANCE = new DefaultEndAction();

    @Override
    public Object a() {
        this.doNothing();
        return s.a;
    }

    DefaultEndAction() {
        super(0);
    }

    public final void doNothing() {
    }
}
