package fennevio.apps.undelete.util.ads;

import android.view.ViewGroup;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

/**
 * Logs the banner error and empties parentView, so no partial ad stays on screen.
 */
final class BannerErrorClearAction extends m implements g.e.a.b_2 {
  final ViewGroup parentView;

  public final void a(Throwable it) {
    l_2.b(it, "it");
    AdsController.getLog().a("showBanner(): Error", it);
    parentView.removeAllViews();
  }

  BannerErrorClearAction(ViewGroup parentView) {
    super(1);
    this.parentView = parentView;
  }

  // Perform bridge transformations.
  @Override
  public Object a(Object value) {
    this.a((Throwable) value);
    return s.a;
  }
}
