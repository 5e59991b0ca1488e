/*
 * Has the shape Observable.onErrorResumeNext takes, a Function from Throwable to Observable:
 * whatever the error, apply returns the fallback given at construction and drops the throwable.
 * The raw fallback becomes Observable<AdState> unchecked at return.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance.AdState;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Ignores the error and returns the next presenter's rewarded video stream.
 */
public final class RewardedVideoErrorFallback implements Function<Throwable, Observable<AdState>> {
  final Observable fallback;

  @Override
  public Observable<AdState> apply(Throwable t) {
    Intrinsics.checkParameterIsNotNull(t, "t");
    return fallback;
  }

  RewardedVideoErrorFallback(Observable fallback) {
    this.fallback = fallback;
  }
}
