package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;

import io.b.d.g_2;

/**
 * Tests the same shared enabled flag. There is no separate interstitial switch.
 */
final class IsInterstitialEnabledFilter<T> implements g_2<AdsConfig> {
  public static final IsInterstitialEnabledFilter INSTANCE = new IsInterstitialEnabledFilter();

  @Override
  public final boolean a(AdsConfig it) {
    l_2.b(it, "it");return (Boolean)it.getEnabled().getValue();
  }
}
