package fennevio.apps.undelete.util.ads;

import android.app.Activity;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

/**
 * Calls onStop on one presenter with the activity captured at construction.
 */
final class PresenterStopCaller extends m implements g.e.a.b_2 {
  final Activity activity;

  public final void a(AdInstance presenter) {
    l_2.b(presenter, "presenter");

    presenter.onStop(activity);
  }

  PresenterStopCaller(Activity activity) {
    super(1);
    this.activity = activity;
  }

  // Perform bridge transformations.
  @Override
  public Object a(Object value) {
    this.a((AdInstance) value);
    return s.a;
  }
}
