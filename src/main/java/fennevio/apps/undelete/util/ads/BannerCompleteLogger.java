package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

/**
 * Logs that a single presenter finished its banner.
 */
final class BannerCompleteLogger implements io.b.d.a_2 {
  final AdInstance presenter;

  @Override
  public final void a() {
    AdsController.getLog().c("showBanner(): complete, presenter: " + presenter.getCard().getName());
  }

  BannerCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
