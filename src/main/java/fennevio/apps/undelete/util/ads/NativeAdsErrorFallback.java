package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance.AdState;

import g.e.b.l_2;

import io.b.d.e_2;
import io.b.n;

/**
 * Ignores the error and returns the next presenter's native ad stream.
 */
public final class NativeAdsErrorFallback implements e_2<Throwable, n<AdState>> {
  final n fallback;

  @Override
  public n<AdState> a(Throwable t) {
    l_2.b(t, "t");
    return fallback;
  }

  NativeAdsErrorFallback(n fallback) {
    this.fallback = fallback;
  }
}
