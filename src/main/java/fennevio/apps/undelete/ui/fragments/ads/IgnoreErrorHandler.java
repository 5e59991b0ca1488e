/*
 * A shared one-argument Kotlin function that takes a Throwable, checks it is not null and drops
 * it; as the error handler for native ad loading, it swallows load failures without any report.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class IgnoreErrorHandler
        extends Lambda<Unit>
        implements Function1<Throwable, Unit>
{
   public static final IgnoreErrorHandler INSTANCE = new IgnoreErrorHandler();

   @Override
   public Unit invoke( Throwable error )
   {
      ignoreError( error );
      return Unit.INSTANCE;
   }

   public final void ignoreError(Throwable it){
      Intrinsics.checkParameterIsNotNull(it, "it");
   }

   IgnoreErrorHandler()
   {
      super( 1 );
   }
}
