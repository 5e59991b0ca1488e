package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;
import fennevio.apps.undelete.util.ads.view.AdCard;

import java.util.List;

/**
 * Logs that a presenter returned its cards. The cards themselves are not read.
 */
final class NativeAdsCompleteLogger<T> implements io.b.d.d_2<List<? extends AdCard>> {
  final AdInstance presenter;

  @Override
  public final void a(List<? extends AdCard> adCards) {
    AdsController.getLog().c("loadNativeAds(): complete, presenter: " + presenter.getCard().getName());
  }

  NativeAdsCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
