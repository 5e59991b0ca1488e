/*
 * Closes the progress dialog held in a shared Ref box if it is showing. The box is read at call
 * time, so the dismisser acts on the dialog LoadingStateHandler stored last, does nothing while
 * the box is empty, and ignores failures.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class DialogDismisser extends Lambda implements Function0 {
  @Override
  public Object invoke() {
    dismissDialog();
    return Unit.INSTANCE;
  }

  public final void dismissDialog() {
     try {
        Dialog dialog = (Dialog) this.dialogRef.element;
        if(dialog != null && dialog.isShowing()) {
           dialog = (Dialog) this.dialogRef.element;
           if(dialog != null) {
              dialog.dismiss();
           }
        }
     } catch (Exception ignored) {
        // failures while dismissing are ignored
     }
  }

  final Ref.ObjectRef dialogRef;

  DialogDismisser(Ref.ObjectRef dialogRef) {
     super(0);
     this.dialogRef = dialogRef;
  }
}
