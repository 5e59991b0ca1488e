/*
 * Shared Function0 that does nothing and returns Unit; runWithProgress uses its single instance as
 * the completion handler of the rewarded-video stream.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpAction extends Lambda implements Function0 {
  @Override
  public Object invoke() {
    doNothing();
    return Unit.INSTANCE;
  }

  public static final NoOpAction INSTANCE;

  public final void doNothing() {
  }

  NoOpAction() {
     super(0);
  }

  static {
     NoOpAction instance = new NoOpAction();
     INSTANCE = instance;
  }

}
