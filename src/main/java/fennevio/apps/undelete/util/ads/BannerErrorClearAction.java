/*
 * Error callback for the whole banner request. It logs the throwable as a warning, then removes
 * every child of the parent view it was built with, so a failed request leaves the container
 * empty; invoke casts its argument to Throwable.
 */
package fennevio.apps.undelete.util.ads;

import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class BannerErrorClearAction extends Lambda implements Function1 {
  final ViewGroup parentView;

  public final void clear(Throwable it) {
    Intrinsics.checkParameterIsNotNull(it, "it");
    AdsController.getLog().warn("showBanner(): Error", it);
    parentView.removeAllViews();
  }

  BannerErrorClearAction(ViewGroup parentView) {
    super(1);
    this.parentView = parentView;
  }

  // Perform bridge transformations.
  @Override
  public Object invoke(Object value) {
    this.clear((Throwable) value);
    return Unit.INSTANCE;
  }
}
