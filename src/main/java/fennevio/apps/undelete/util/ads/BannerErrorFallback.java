package fennevio.apps.undelete.util.ads;

import g.e.b.l_2;

import io.b.d.e_2;

/**
 * Returns the next presenter's banner whatever the error was.
 */
final class BannerErrorFallback<T, R> implements e_2<Throwable, io.b.e_2> {
  final io.b.a_2 fallback;

  @Override
  public final io.b.a_2 a(Throwable it) {
    l_2.b(it, "it");return fallback;
  }

  BannerErrorFallback(io.b.a_2 fallback) {
    this.fallback = fallback;
  }
}
