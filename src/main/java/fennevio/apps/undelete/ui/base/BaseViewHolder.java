/*
 * RecyclerView view holder base that records at construction whether its item can be selected; the
 * flag is fixed for the holder's lifetime.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
   private final boolean selectable;

   public final boolean isSelectable() {
      return this.selectable;
   }

   public BaseViewHolder(View view, boolean selectable) {
      super(view);
      Intrinsics.checkParameterIsNotNull(view, "view");
      this.selectable = selectable;
   }
}
