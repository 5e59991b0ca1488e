/*
 * A shared zero-argument Kotlin function that fetches the Picasso image loader from the Injekt
 * registry by its full type; NativeAdAdapter wraps it in a Lazy, so the lookup runs on first use.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import com.squareup.picasso.Picasso;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import uy.kohesive.injekt.InjektKt;
import uy.kohesive.injekt.api.FullTypeReference;

public final class PicassoProvider
        extends Lambda
        implements Function0
{

   public static final PicassoProvider INSTANCE = new PicassoProvider();

   // Looks up the Picasso instance by its full generic type
   @Override
   public final Object invoke()
   {
      return InjektKt.getInjekt().getInstance( new FullTypeReference<Picasso>() {}.getType() );
   }

   public PicassoProvider()
   {
      super( 0 );
   }
}
