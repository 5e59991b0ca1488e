package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;

import io.b.d.g_2;

/**
 * Tests the same shared enabled flag. There is no separate native-ad switch.
 */
final class IsNativeAdsEnabledFilter<T> implements g_2<AdsConfig> {
  public static final IsNativeAdsEnabledFilter INSTANCE = new IsNativeAdsEnabledFilter();

  @Override
  public final boolean a(AdsConfig it) {
    l_2.b(it, "it");return (Boolean)it.getEnabled().getValue();
  }
}
