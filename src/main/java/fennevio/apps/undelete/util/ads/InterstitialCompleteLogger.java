package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

/**
 * Logs that a single presenter finished its interstitial.
 */
final class InterstitialCompleteLogger implements io.b.d.a_2 {
  final AdInstance presenter;

  @Override
  public final void a() {
    AdsController.getLog().c("showInterstitial(): complete, presenter: " + presenter.getCard().getName());
  }

  InterstitialCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
