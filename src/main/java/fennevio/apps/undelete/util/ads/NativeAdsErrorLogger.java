package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

/**
 * Logs one presenter's native-ad failure along with its card name.
 */
final class NativeAdsErrorLogger<T> implements io.b.d.d_2<Throwable> {
  final AdInstance presenter;

  @Override
  public final void a(Throwable e) {
    AdsController.getLog().a("loadNativeAds(): error, presenter: " + presenter.getCard().getName(), e);
  }

  NativeAdsErrorLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
