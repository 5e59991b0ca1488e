package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;

import io.b.d.g_2;

/**
 * Tests the same shared enabled flag as the other filters. There is no separate banner switch.
 */
final class IsBannerEnabledFilter<T> implements g_2<AdsConfig> {
  public static final IsBannerEnabledFilter INSTANCE = new IsBannerEnabledFilter();

  @Override
  public final boolean a(AdsConfig it) {
    l_2.b(it, "it");return (Boolean)it.getEnabled().getValue();
  }
}
