/*
 * A shared zero-argument Kotlin function that does nothing and returns Unit; it is the default
 * callback, so a caller can invoke it without a null check.
 */
package fennevio.apps.undelete.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpAction
        extends Lambda<Unit>
        implements Function0<Unit>
{

   public static final NoOpAction INSTANCE = new NoOpAction();


   @Override
   public Unit invoke()
   {
      doNothing();
      return Unit.INSTANCE;
   }

   public final void doNothing(){}

   NoOpAction()
   {
      super( 0 );
   }

}
