/*
 * Reacts to each rewarded-ad state from the presenter's stream. Loading builds an indeterminate
 * progress dialog, stores it in the shared box and shows it; Showing and Success close it through
 * the DialogDismisser, and Success then runs the pending action. Any other state is ignored.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Dialog;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.ads.api.AdInstance;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import tiny.lib.kt.ext.app.Dialogs;

final class LoadingStateHandler extends Lambda implements Function1 {
  @Override
  public Object invoke(Object state) {
    handleState((AdInstance.AdState) state);
    return Unit.INSTANCE;
  }

  public final void handleState(AdInstance.AdState state) {
     Intrinsics.checkParameterIsNotNull(state, "state");
     switch(state) {
     case Loading: {
        Ref.ObjectRef ref = this.dialogRef;
        Dialogs.INSTANCE.getContext();
        Dialogs.ProgressBuilder builder = new Dialogs.ProgressBuilder();
        builder.setTitle(R.string.working);
        builder.setMessage(R.string.message_preparing_adwert);
        builder.setIndeterminate(true);
        ref.element = (Dialog) builder.create();
        Dialog dialog = (Dialog) this.dialogRef.element;
        if(dialog != null) {
           dialog.show();
        }
        break;
     }
     case Showing:
        this.dismisser.dismissDialog();
        break;
     case Success:
        // The dialog is closed before the action runs, so anything the action shows appears
        // without the progress dialog on top of it.
        this.dismisser.dismissDialog();
        this.action.invoke();
        break;
     default:
        break;
     }
  }

  final DialogDismisser dismisser;

  final Ref.ObjectRef dialogRef;

  final Function0 action;

  LoadingStateHandler(Ref.ObjectRef dialogRef, DialogDismisser dismisser, Function0 action) {
     super(1);
     this.dialogRef = dialogRef;
     this.dismisser = dismisser;
     this.action = action;
  }
}
