package fennevio.apps.undelete.util.ads;

import android.app.Activity;
import android.os.Bundle;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

/**
 * Calls onCreate on one presenter with the activity and bundle captured at construction.
 */
final class PresenterCreateDispatch extends m implements g.e.a.b_2 {
  final Activity activity;
  final Bundle bundle;

  public final void a(AdInstance presenter) {
    l_2.b(presenter, "presenter");
    presenter.onCreate(activity, bundle);
  }

  PresenterCreateDispatch(Activity activity, Bundle bundle) {
    super(1);
    this.activity = activity;
    this.bundle = bundle;
  }

  // Perform bridge transformations.
  @Override
  public Object a(Object value) {
    this.a((AdInstance) value);
    return s.a;
  }
}
