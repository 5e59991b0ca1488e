/*
 * doOnError hook in showInterstitial that logs a warning naming the failing presenter's card with
 * the error; the chain still falls back to the next presenter.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import io.reactivex.functions.Consumer;

final class InterstitialErrorLogger<T> implements Consumer<Throwable> {
  final AdInstance presenter;

  @Override
  public final void accept(Throwable e) {
    AdsController.getLog().warn("showInterstitial(): presenter: " + presenter.getCard().getName(), e);
  }

  InterstitialErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
