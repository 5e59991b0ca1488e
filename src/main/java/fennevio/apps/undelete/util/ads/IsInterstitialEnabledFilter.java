/*
 * Predicate used by showInterstitial that passes the config only when its enabled value is true;
 * otherwise the request completes without any presenter being asked.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Predicate;

final class IsInterstitialEnabledFilter<T> implements Predicate<AdsConfig> {
  public static final IsInterstitialEnabledFilter INSTANCE = new IsInterstitialEnabledFilter();

  @Override
  public final boolean test(AdsConfig it) {
    Intrinsics.checkParameterIsNotNull(it, "it");return it.getEnabled().getValue();
  }
}
