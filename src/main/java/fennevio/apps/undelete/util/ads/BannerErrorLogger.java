package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

/**
 * Logs one presenter's banner failure along with its card name.
 */
final class BannerErrorLogger<T> implements io.b.d.d_2<Throwable> {
  final AdInstance presenter;

  @Override
  public final void a(Throwable e) {
    AdsController.getLog().a("showBanner(): error, presenter: " + presenter.getCard().getName(), e);
  }

  BannerErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
