/*
 * Inflates the fragment's view from the layout id that ViewInjector finds for its class, and keeps
 * the builders behind its view properties. When the view is destroyed, each builder forgets its
 * cached view. Property reads after the next onCreateView then find views in the new tree.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.inject.ViewDsl;
import tiny.lib.misc.app.inject.ViewInjector;

/**
 * Base fragment: its view is the layout named by its ContentView annotation, and its view
 * properties (see {@link ViewBuildersKt}) are found again in each new view.
 */
public class ExKtFragment extends RxFragment implements ViewDsl.ViewGroupDsl {
    private final List<ViewDsl.NamedViewBuilder> builders = new ArrayList<>();

    @Override
    public List<ViewDsl.NamedViewBuilder> getBuilders() {
        return builders;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final int layout = ViewInjector.contentLayoutId(getClass());
        // A layout id of 0 means the class has no layout, so the default fragment view is used.
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (ViewDsl.NamedViewBuilder builder : builders) {
            builder.reset();
        }
    }
}
