package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

/**
 * Drops the error from loadAds without logging it.
 */
final class IgnoreErrorAction extends m implements g.e.a.b_2 {
  public static final IgnoreErrorAction INSTANCE = new IgnoreErrorAction();

  public final void a(Throwable it) {
    l_2.b(it, "it");
  }

  IgnoreErrorAction() {
    super(1);
  }

  @Override
  public Object a(Object value) {
    this.a((Throwable) value);
    return s.a;
  }
}
