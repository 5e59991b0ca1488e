/*
 * Completion callback for loadAds that does nothing and returns Unit; paired with
 * IgnoreErrorAction, the subscription has no visible outcome.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class NoOpAction extends Lambda implements Function0 {
  public static final NoOpAction INSTANCE = new NoOpAction();

  public final void run() {
  }

  NoOpAction() {
    super(0);
  }

  @Override
  public Object invoke() {
    this.run();
    return Unit.INSTANCE;
  }
}
