/*
 * Final error callback for showInterstitial that logs the throwable as a warning. It runs when
 * every presenter failed or the timing checks rejected the request, and unlike completion it
 * leaves lastInterstitialTime unchanged.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class InterstitialErrorAction extends Lambda implements Function1 {
  public static final InterstitialErrorAction INSTANCE = new InterstitialErrorAction();

  public final void log(Throwable it) {
    Intrinsics.checkParameterIsNotNull(it, "it");AdsController.getLog().warn("showInterstitial(): Error", it);
  }

  InterstitialErrorAction() {
    super(1);
  }

  // Perform bridge transformations.
  @Override
  public Object invoke(Object value) {
    this.log((Throwable) value);
    return Unit.INSTANCE;
  }
}
