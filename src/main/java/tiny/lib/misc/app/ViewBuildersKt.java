package tiny.lib.misc.app;

import android.view.View;

import kotlin.properties.ReadOnlyProperty;

import tiny.lib.misc.app.inject.ViewDsl;

public final class ViewBuildersKt {
    // Default-argument overload: when bit 0 of the mask is set, id is replaced with null
    public static ReadOnlyProperty createView(ViewDsl.ViewGroupDsl dsl, String id, int mask, Object unused) {
        if((mask & 1) != 0) {
            id = null;
        }

        return createView(dsl, id);
    }

    /**
     * The builder is added to the dsl's list before it is returned, so it stays registered even if
     * the caller ignores the result.
     */
    public static final <R, T extends View> ReadOnlyProperty<R, T> createView(ViewDsl.ViewGroupDsl dsl, String id) {
        ViewDsl.NamedViewBuilder builder = new ViewDsl.NamedViewBuilder(id);
        dsl.getBuilders().add(builder);
        return builder;
    }
}
