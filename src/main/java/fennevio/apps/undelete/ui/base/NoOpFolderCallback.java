/*
 * One shared one-argument function object for a folder path: invoke casts its argument to String,
 * checks it and returns Unit.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Default folder callback. It rejects a null path and otherwise does nothing with the value.
 */
final class NoOpFolderCallback extends Lambda implements Function1 {
  @Override
  public Object invoke(Object it) {
    accept((String) it);
    return Unit.INSTANCE;
  }

  public static final NoOpFolderCallback INSTANCE;

  public final void accept(String it) {
     // The null-check exception names the parameter "it"; an argument that is not a String already
     // fails at the cast in invoke.
     Intrinsics.checkParameterIsNotNull(it, "it");
  }

  NoOpFolderCallback() {
     super(1);
  }

  static {
     NoOpFolderCallback instance = new NoOpFolderCallback();
     INSTANCE = instance;
  }

}
