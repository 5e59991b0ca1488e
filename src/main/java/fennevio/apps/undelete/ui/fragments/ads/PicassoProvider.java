package fennevio.apps.undelete.ui.fragments.ads;

import com.squareup.picasso.Picasso;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import l.a.a.a.h_2;

/**
 * Initializer for NativeAdAdapter's picasso lazy; one shared instance serves every adapter.
 */
public final class PicassoProvider
        extends Lambda
        implements Function0
{

   public static final PicassoProvider INSTANCE = new PicassoProvider();

   // Looks up the Picasso instance by its full generic type
   @Override
   public final Object invoke()
   {
      return l.a.a.a_2.a().a( ( (h_2)new l.a.a.a.a_2<Picasso>() {} ).a() );
   }

   public PicassoProvider()
   {
      // 0 is the arity of Function0.
      super( 0 );
   }
}
