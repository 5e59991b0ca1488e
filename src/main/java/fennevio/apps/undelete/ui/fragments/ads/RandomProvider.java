/*
 * A shared zero-argument Kotlin function that returns a new java.util.Random on each call;
 * NativeAdAdapter wraps it in a Lazy, so each adapter gets one instance.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import java.util.Random;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RandomProvider
        extends Lambda<Random>
        implements Function0<Random>
{

   public static final RandomProvider INSTANCE = new RandomProvider();

   @Override
   public Random invoke()
   {
      return createRandom();
   }

   public final Random createRandom(){
      return new Random();
   }

   RandomProvider()
   {
      super( 0 );
   }
}
