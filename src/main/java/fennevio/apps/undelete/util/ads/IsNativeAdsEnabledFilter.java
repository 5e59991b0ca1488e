package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Predicate;

/**
 * Tests the same shared enabled flag. There is no separate native-ad switch.
 */
final class IsNativeAdsEnabledFilter<T> implements Predicate<AdsConfig> {
  public static final IsNativeAdsEnabledFilter INSTANCE = new IsNativeAdsEnabledFilter();

  @Override
  public final boolean test(AdsConfig it) {
    Intrinsics.checkParameterIsNotNull(it, "it");return (Boolean)it.getEnabled().getValue();
  }
}
