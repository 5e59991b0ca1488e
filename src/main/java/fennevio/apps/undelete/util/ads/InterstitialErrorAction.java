package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

/**
 * Only logs the error. Unlike success, it does not record an interstitial time.
 */
final class InterstitialErrorAction extends m implements g.e.a.b_2 {
  public static final InterstitialErrorAction INSTANCE = new InterstitialErrorAction();

  public final void a(Throwable it) {
    l_2.b(it, "it");AdsController.getLog().a("showInterstitial(): Error", it);
  }

  InterstitialErrorAction() {
    super(1);
  }

  // Perform bridge transformations.
  @Override
  public Object a(Object value) {
    this.a((Throwable) value);
    return s.a;
  }
}
