package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

/**
 * Logs one presenter's interstitial failure along with its card name.
 */
final class InterstitialErrorLogger<T> implements io.b.d.d_2<Throwable> {
  final AdInstance presenter;

  @Override
  public final void a(Throwable e) {
    AdsController.getLog().a("showInterstitial(): presenter: " + presenter.getCard().getName(), e);
  }

  InterstitialErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
