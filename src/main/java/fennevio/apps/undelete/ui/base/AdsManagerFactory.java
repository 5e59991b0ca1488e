package fennevio.apps.undelete.ui.base;

import fennevio.apps.undelete.util.ads.AdsManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Initializer for BaseAdsActivity's lazy adsManager. One shared INSTANCE serves every activity.
 */
public final class AdsManagerFactory extends Lambda implements Function0 {
  public static final AdsManagerFactory INSTANCE;

  @Override
  public final Object invoke() {
     return l.a.a.a_2.a().a(
            ((l.a.a.a.h_2) new l.a.a.a.a_2<AdsManager>() {}).a()
        );
  }

  public AdsManagerFactory() {
     super(0);
  }

  static {
     AdsManagerFactory instance = new AdsManagerFactory();
     INSTANCE = instance;
  }
}
