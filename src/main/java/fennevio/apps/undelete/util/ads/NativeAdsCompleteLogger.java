/*
 * doOnSuccess hook in loadNativeAds that logs the card name of the presenter that delivered native
 * ads, ignoring the list itself. It does not fire when a presenter returns an empty result.
 */
package fennevio.apps.undelete.util.ads;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.functions.Consumer;

import java.util.List;

final class NativeAdsCompleteLogger<T> implements Consumer<List<? extends AdCard>> {
  final AdInstance presenter;

  @Override
  public final void accept(List<? extends AdCard> adCards) {
    AdsController.getLog().info("loadNativeAds(): complete, presenter: " + presenter.getCard().getName());
  }

  NativeAdsCompleteLogger(AdInstance presenter) {
    this.presenter = presenter;
  }
}
