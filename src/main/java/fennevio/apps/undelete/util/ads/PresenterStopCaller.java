/*
 * Per-presenter action for notifyStop, also reached from attach once the chosen lifecycle event
 * arrives; it calls onStop with the captured activity on each presenter in turn.
 */
package fennevio.apps.undelete.util.ads;

import android.app.Activity;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class PresenterStopCaller extends Lambda implements Function1 {
  final Activity activity;

  public final void dispatch(AdInstance presenter) {
    Intrinsics.checkParameterIsNotNull(presenter, "presenter");

    presenter.onStop(activity);
  }

  PresenterStopCaller(Activity activity) {
    super(1);
    this.activity = activity;
  }

  // Perform bridge transformations.
  @Override
  public Object invoke(Object value) {
    this.dispatch((AdInstance) value);
    return Unit.INSTANCE;
  }
}
