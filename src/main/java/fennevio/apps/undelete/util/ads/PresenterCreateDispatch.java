/*
 * Per-presenter action for AdsController.notifyCreate and attach. It holds the activity and bundle
 * given once and calls onCreate on each presenter that forEachPresenter hands it, so every
 * presenter receives the same Bundle reference.
 */
package fennevio.apps.undelete.util.ads;

import android.app.Activity;
import android.os.Bundle;

import fennevio.apps.undelete.util.ads.api.AdInstance;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class PresenterCreateDispatch extends Lambda implements Function1 {
  final Activity activity;
  final Bundle bundle;

  public final void dispatch(AdInstance presenter) {
    Intrinsics.checkParameterIsNotNull(presenter, "presenter");
    presenter.onCreate(activity, bundle);
  }

  PresenterCreateDispatch(Activity activity, Bundle bundle) {
    super(1);
    this.activity = activity;
    this.bundle = bundle;
  }

  // Perform bridge transformations.
  @Override
  public Object invoke(Object value) {
    this.dispatch((AdInstance) value);
    return Unit.INSTANCE;
  }
}
