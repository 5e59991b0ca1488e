/*
 * Declares what a screen running a restore must expose so that one shared helper can guard
 * aborting it: the running flag, an atomic abort flag, the progress container and the progress
 * holder inside it. confirmAbortRestore delegates to RestoreAbortGuard, which returns true at once
 * when no restore runs and otherwise shows a confirmation dialog and returns false. Confirming
 * marks the restore as aborting. Confirming again while the abort flag is already set also clears
 * the running flag and removes the progress view from its container.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.ActionMode;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.base.ProgressHolder;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.kt.ext.app.Dialogs;

public abstract interface RestoreWizardHost {
   boolean getRestoring();

   void setRestoring(boolean restoring);

   AtomicBoolean getRestoreAborted();

   GrowingLayout getProgress();

   ProgressHolder getRestoreProgress();

   ActionMode getActionMode();

   Context getContext();

   StorageVolume getVolume();

   /** Asks to confirm aborting while a restore runs; returns true when nothing is running. */
   default boolean confirmAbortRestore() {
      return RestoreAbortGuard.confirmAbortIfBusy(this);
   }

   public static final class RestoreAbortGuard {
      /** Asks to confirm aborting while busy; returns true when nothing is running. */
      public static final boolean confirmAbortIfBusy(final RestoreWizardHost host) {
         boolean result;
         // With nothing running there is nothing to abort, so the caller may go ahead at once.
         if(host.getRestoring()) {
            Dialogs.INSTANCE.getContext();
            Dialogs.Builder builder = new Dialogs.Builder();
            builder.setTitle(R.string.confirmAbort);
            builder.setMessage(R.string.abortRestore);
            // Positive-button callback that receives the dialog; super(1) gives the Kotlin lambda
            // an arity of one.
            final class RestoreAbortListener extends Lambda<Unit> implements Function1<DialogInterface, Unit> {
               @Override
               public Unit invoke(DialogInterface dialog) {
                  this.onConfirm(dialog);
                  return Unit.INSTANCE;
               }

               public final void onConfirm(DialogInterface $receiver) {
                  Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                  // a second abort request removes the progress view right away
                  if(host.getRestoreAborted().get()) {
                     host.setRestoring(false);
                     host.getProgress().removeView(host.getRestoreProgress().getView());
                  }

                  // This runs on every confirmation. The first one only changes the message and
                  // sets the flag while restoring stays true, so the dialog can be shown again on
                  // the next request.
                  host.getRestoreProgress().setMessage(R.string.message_aborting);
                  host.getRestoreAborted().set(true);
               }

               RestoreAbortListener() {
                  super(1);
               }
            }

            // The negative button gets no callback, so declining leaves every flag and view
            // unchanged.
            builder.setPositiveButton(R.string.abort, new RestoreAbortListener());
            builder.setNegativeButton(R.string.no);
            builder.create().show();
            // False tells the caller to hold off; the abort, if confirmed, happens later inside
            // the button callback.
            result = false;
         } else {
            result = true;
         }

         return result;
      }
   }
}
