/*
 * Lets a property delegate look up a view by resource name on its first read and then cache it.
 * The root is the activity's decor view or the fragment's view, and the id comes from
 * Resources.getIdentifier in the app's package. ViewGroupDsl holders keep their builders so they
 * can reset them when their views go away.
 */
package tiny.lib.misc.app.inject;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * View properties of activities and fragments: a property delegated to a {@link NamedViewBuilder}
 * is the view whose id is named like the property (or like the builder's id).
 */
public final class ViewDsl {
    private ViewDsl() {
    }

    /** An activity or fragment that keeps its view builders, to reset them with its views. */
    public interface ViewGroupDsl {
        List<NamedViewBuilder> getBuilders();
    }

    /** Finds the view once and keeps it until {@link #reset()}. */
    public static class NamedViewBuilder<R, T extends View> implements ReadOnlyProperty<R, T> {
        private final String id;
        private T view;

        public NamedViewBuilder(String id) {
            this.id = id;
        }

        /** Forgets the view, so the next read finds it again (in a new view tree). */
        public void reset() {
            view = null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getValue(R thisRef, KProperty<?> property) {
            // A lookup that finds nothing leaves view null, so the next read searches again.
            if (view == null) {
                // For example, a property named title with no explicit id looks up the id resource
                // named title.
                final String name = id != null ? id : property.getName();
                final View root = thisRef instanceof Activity
                        ? ((Activity) thisRef).getWindow().getDecorView()
                        : ((Fragment) thisRef).getView();
                final Context context = root.getContext();
                final int resId = context.getResources().getIdentifier(name, "id", context.getPackageName());
                view = (T) root.findViewById(resId);
            }
            return view;
        }
    }
}
