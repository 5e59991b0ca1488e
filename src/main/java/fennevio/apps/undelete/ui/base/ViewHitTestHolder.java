/*
 * Expandable-list view holder that tests whether a point given in the item view's coordinates
 * falls inside a descendant view, by shifting that view's bounds through each ancestor up to the
 * item view.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewParent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewHitTestHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
   public final boolean hitTest(View v, int x, int y) {
      Intrinsics.checkParameterIsNotNull(v, "v");
      // Translation plus 0.5 is added to every edge; for example, a view with left 10, right 50
      // and translationX 2 accepts x from 12.5 to 52.5, with both edges inclusive.
      float translateX = ViewCompat.getTranslationX(v) + 0.5F;
      float translateY = ViewCompat.getTranslationY(v) + 0.5F;
      float left = (float)v.getLeft() + translateX;
      float top = (float)v.getTop() + translateY;
      float right = (float)v.getRight() + translateX;
      float bottom = (float)v.getBottom() + translateY;
      ViewParent parent = v.getParent();

      // Offset the view bounds by each ancestor up to the item view.
      boolean hit;
      // The loop stops at the item view or at a null parent, and parents that are not Views add no
      // offset. hit is always true when the loop ends, so the result depends only on the bounds
      // check.
      while(true) {
         boolean reachedItemView = Intrinsics.areEqual(parent, this.itemView);
         hit = true;
         if(reachedItemView || parent == null) {
            break;
         }

         if(parent instanceof View) {
            View parentView = (View)parent;
            left += (float)parentView.getLeft();
            top += (float)parentView.getTop();
            right += (float)parentView.getLeft();
            bottom += (float)parentView.getTop();
         }

         parent = parent.getParent();
      }

      float fx = (float)x;
      if(fx >= left && fx <= right) {
         float fy = (float)y;
         if(fy >= top && fy <= bottom) {
            return hit;
         }
      }

      return false;
   }

   public ViewHitTestHolder(View view) {
      super(view);
      Intrinsics.checkParameterIsNotNull(view, "view");
   }
}
