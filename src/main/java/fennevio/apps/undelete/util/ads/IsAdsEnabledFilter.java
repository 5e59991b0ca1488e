/*
 * Predicate for the config in loadNativeAds that passes it only when its enabled value is true; a
 * false value leaves the request empty.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Predicate;

final class IsAdsEnabledFilter<T> implements Predicate<AdsConfig> {
  public static final IsAdsEnabledFilter INSTANCE = new IsAdsEnabledFilter();

  @Override
  public final boolean test(AdsConfig it) {
    Intrinsics.checkParameterIsNotNull(it, "it");return it.getEnabled().getValue();
  }
}
