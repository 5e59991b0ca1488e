/*
 * onErrorResumeNext handler for showInterstitial that discards the error and returns the stored
 * Completable, so a failed interstitial attempt passes to the next presenter.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

final class InterstitialErrorFallback<T, R> implements Function<Throwable, CompletableSource> {
  final Completable fallback;

  @Override
  public final Completable apply(Throwable it) {
    Intrinsics.checkParameterIsNotNull(it, "it");return fallback;
  }

  InterstitialErrorFallback(Completable fallback) {
    this.fallback = fallback;
  }
}
