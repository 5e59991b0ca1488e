package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.ActionMode;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.ProgressHolder;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;

import g.e.b.l_2;
import g.e.b.m;
import g.s;

import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.kt.ui.dialogs.DialogSupport;
import tiny.lib.kt.ui.dialogs.Dialogs;

public abstract interface RestoreWizardHost {
   boolean isBusy2();

   void setBusy2(boolean busy);

   AtomicBoolean getAbortFlag2();

   /**
    * Container holding the progress view, which onConfirm removes from it.
    */
   GrowingLayout hasConsentStatus();

   ProgressHolder getProgressView2();

   ActionMode getActionMode();

   Context getContext();

   public static final class RestoreAbortGuard {
      /** Asks to confirm aborting while busy; returns true when nothing is running. */
      public static final boolean confirmAbortIfBusy(final RestoreWizardHost host) {
         boolean result;
         // The dialog is shown without waiting for an answer. False only means the caller must not
         // go on now; the abort happens later, if the user confirms.
         if(host.isBusy2()) {
            DialogSupport.INSTANCE.prepare();
            Dialogs.Builder builder = new Dialogs.Builder();
            int resId = R.string.confirmAbort;
            builder.setTitle(resId);
            resId = R.string.abortRestore;
            builder.setMessage(resId);
            final class RestoreAbortListener extends m implements g.e.a.b_2 {
               @Override
               public Object a(Object dialog) {
                  this.onConfirm((DialogInterface)dialog);
                  return s.a;
               }

               public final void onConfirm(DialogInterface $receiver) {
                  l_2.b($receiver, "$receiver");
                  // a second abort request removes the progress view right away
                  if(host.getAbortFlag2().get()) {
                     host.setBusy2(false);
                     host.hasConsentStatus().removeView(host.getProgressView2().getView());
                  }

                  // The flag is set after the check above. The first confirmation therefore only
                  // shows the aborting message and marks the abort. A later confirmation also
                  // clears busy and removes the progress view.
                  host.getProgressView2().setMessage(R.string.message_aborting);
                  host.getAbortFlag2().set(true);
               }

               RestoreAbortListener() {
                  super(1);
               }
            }

            builder.setPositiveButton(R.string.abort, (g.e.a.b_2)(new RestoreAbortListener()));
            builder.setNegativeButton(R.string.no);
            builder.create().show();
            result = false;
         } else {
            result = true;
         }

         return result;
      }
   }
}
