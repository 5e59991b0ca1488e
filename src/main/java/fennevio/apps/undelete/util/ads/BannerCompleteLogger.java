/*
 * Per-presenter doOnComplete hook in showBanner that logs at info level the card name of the
 * presenter that served the banner.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import io.reactivex.functions.Action;

final class BannerCompleteLogger implements Action {
  final AdInstance presenter;

  @Override
  public final void run() {
    AdsController.getLog().info("showBanner(): complete, presenter: " + presenter.getCard().getName());
  }

  BannerCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
