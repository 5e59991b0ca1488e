package fennevio.apps.undelete.util.ads;

import g.e.b.m;
import g.s;

/**
 * Completion handler for loadAds that does nothing.
 */
final class NoOpAction extends m implements g.e.a.a_2 {
  public static final NoOpAction INSTANCE = new NoOpAction();

  public final void b() {
  }

  NoOpAction() {
    super(0);
  }

  @Override
  public Object a() {
    this.b();
    return s.a;
  }
}
