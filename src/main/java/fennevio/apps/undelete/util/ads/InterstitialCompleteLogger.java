/*
 * Per-presenter doOnComplete hook in showInterstitial that logs at info level the card name of the
 * presenter whose interstitial completed.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import io.reactivex.functions.Action;

final class InterstitialCompleteLogger implements Action {
  final AdInstance presenter;

  @Override
  public final void run() {
    AdsController.getLog().info("showInterstitial(): complete, presenter: " + presenter.getCard().getName());
  }

  InterstitialCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
