/*
 * doOnError hook in loadNativeAds that logs a warning naming the failing presenter's card with the
 * error; the chain still tries the next presenter.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import io.reactivex.functions.Consumer;

final class NativeAdsErrorLogger<T> implements Consumer<Throwable> {
  final AdInstance presenter;

  @Override
  public final void accept(Throwable e) {
    AdsController.getLog().warn("loadNativeAds(): error, presenter: " + presenter.getCard().getName(), e);
  }

  NativeAdsErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
