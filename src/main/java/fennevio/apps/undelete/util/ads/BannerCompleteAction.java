package fennevio.apps.undelete.util.ads;

import g.e.b.m;
import g.s;

/**
 * Logs completion of the whole banner chain.
 */
final class BannerCompleteAction extends m implements g.e.a.a_2 {
  public static final BannerCompleteAction INSTANCE = new BannerCompleteAction();

  public final void b() {
    AdsController.getLog().b("showBanner(): Complete");
  }

  BannerCompleteAction() {
    super(0);
  }

  @Override
  public Object a() {
    this.b();
    return s.a;
  }
}
