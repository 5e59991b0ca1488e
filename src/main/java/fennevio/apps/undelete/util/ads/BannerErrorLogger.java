/*
 * doOnError hook in showBanner that logs a warning naming the failing presenter's card with the
 * error; it does not stop the fallback to the next presenter.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import io.reactivex.functions.Consumer;

final class BannerErrorLogger<T> implements Consumer<Throwable> {
  final AdInstance presenter;

  @Override
  public final void accept(Throwable e) {
    AdsController.getLog().warn("showBanner(): error, presenter: " + presenter.getCard().getName(), e);
  }

  BannerErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
