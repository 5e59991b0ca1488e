/*
 * Error callback for loadAds that checks the throwable is non-null and otherwise does nothing, so
 * initialization failures reaching the subscriber are dropped without logging.
 */
package fennevio.apps.undelete.util.ads;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class IgnoreErrorAction extends Lambda implements Function1 {
  public static final IgnoreErrorAction INSTANCE = new IgnoreErrorAction();

  public final void ignore(Throwable it) {
    Intrinsics.checkParameterIsNotNull(it, "it");
  }

  IgnoreErrorAction() {
    super(1);
  }

  @Override
  public Object invoke(Object value) {
    this.ignore((Throwable) value);
    return Unit.INSTANCE;
  }
}
