package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Default folder callback. It rejects a null path and otherwise does nothing with the value.
 */
final class EmptyStringCallback extends Lambda implements Function1 {
  @Override
  public Object invoke(Object it) {
    accept((String) it);
    return Unit.INSTANCE;
  }

  public static final EmptyStringCallback INSTANCE;

  public final void accept(String it) {
     Intrinsics.checkParameterIsNotNull(it, "it");
  }

  EmptyStringCallback() {
     super(1);
  }

  static {
     EmptyStringCallback instance = new EmptyStringCallback();
     INSTANCE = instance;
  }

}
