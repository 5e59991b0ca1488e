/*
 * Implemented by views that hand their child views to field injection.
 */
package tiny.lib.misc.app;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.List;

public interface ChildViewProvider {
    @NonNull
    List<View> getChildViews();
}
