/*
 * Supplies the AdsManager on demand: this stateless singleton Function0 asks the global Injekt
 * registry for the instance registered under the AdsManager type. BaseAdsActivity's lazy delegate
 * calls it on first access.
 */
package fennevio.apps.undelete.ui.base;

import fennevio.apps.undelete.util.ads.AdsManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import uy.kohesive.injekt.InjektKt;
import uy.kohesive.injekt.api.FullTypeReference;

public final class AdsManagerFactory extends Lambda implements Function0 {
  public static final AdsManagerFactory INSTANCE;

  @Override
  public final Object invoke() {
     return InjektKt.getInjekt().getInstance(
            new FullTypeReference<AdsManager>() {}.getType()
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
