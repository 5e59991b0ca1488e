/*
 * Completion callback for the whole banner request in AdsController.showBanner; it writes one
 * debug line through the shared logger and returns Unit.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class BannerCompleteAction extends Lambda implements Function0 {
  public static final BannerCompleteAction INSTANCE = new BannerCompleteAction();

  public final void run() {
    AdsController.getLog().debug("showBanner(): Complete");
  }

  BannerCompleteAction() {
    super(0);
  }

  @Override
  public Object invoke() {
    this.run();
    return Unit.INSTANCE;
  }
}
