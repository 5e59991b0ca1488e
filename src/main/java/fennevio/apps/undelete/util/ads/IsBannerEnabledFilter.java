/*
 * Predicate used by showBanner that passes the config only when its enabled value is true;
 * otherwise the banner request completes with nothing shown.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Predicate;

final class IsBannerEnabledFilter<T> implements Predicate<AdsConfig> {
  public static final IsBannerEnabledFilter INSTANCE = new IsBannerEnabledFilter();

  @Override
  public final boolean test(AdsConfig it) {
    Intrinsics.checkParameterIsNotNull(it, "it");return it.getEnabled().getValue();
  }
}
