package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;

import io.b.d.g_2;

/**
 * Lets the config through only while the shared enabled flag is true.
 */
final class IsAdsEnabledFilter<T> implements g_2<AdsConfig> {
  public static final IsAdsEnabledFilter INSTANCE = new IsAdsEnabledFilter();

  @Override
  public final boolean a(AdsConfig it) {
    l_2.b(it, "it");return (Boolean)it.getEnabled().getValue();
  }
}
