package fennevio.apps.undelete.ui.base.wizard;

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

public abstract interface ShredWizardHost {
   boolean isBusy();

   void setBusy(boolean busy);

   AtomicBoolean getAbortFlag();

   /**
    * Container holding the progress view, which onConfirm removes from it.
    */
   GrowingLayout hasConsentStatus();

   ProgressHolder getProgressView();

   ActionMode getActionMode();

   public static final class ShredAbortGuard {
      /** Asks to confirm aborting while busy; returns true when nothing is running. */
      public static final boolean confirmAbortIfBusy(final ShredWizardHost host) {
         boolean result;
         // The dialog is shown without waiting for an answer. False only means the caller must not
         // go on now; the abort happens later, if the user confirms.
         if(host.isBusy()) {
            DialogSupport.INSTANCE.prepare();
            Dialogs.Builder builder = new Dialogs.Builder();
            int resId = R.string.confirmAbort;
            builder.setTitle(resId);
            resId = R.string.abortShred;
            builder.setMessage(resId);
            final class ShredAbortListener extends m implements g.e.a.b_2 {
               @Override
               public Object a(Object dialog) {
                  this.onConfirm((DialogInterface)dialog);
                  return s.a;
               }

               public final void onConfirm(DialogInterface $receiver) {
                  l_2.b($receiver, "$receiver");
                  // a second abort request removes the progress view right away
                  if(host.getAbortFlag().get()) {
                     host.setBusy(false);
                     host.hasConsentStatus().removeView(host.getProgressView().getView());
                  }

                  // The flag is set after the check above. The first confirmation therefore only
                  // shows the aborting message and marks the abort. A later one also clears busy
                  // and removes the progress view.
                  host.getProgressView().setMessage(R.string.message_aborting);
                  host.getAbortFlag().set(true);
               }

               ShredAbortListener() {
                  super(1);
               }
            }

            builder.setPositiveButton(R.string.abort, (g.e.a.b_2)(new ShredAbortListener()));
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
