/*
 * Groups the renderer types. A Renderer is attached to an ExListView and is then paused and
 * resumed by its caller, while RendererAware marks a list that accepts renderers.
 */
package tiny.lib.misc.app.renderer;

import tiny.lib.misc.widget.ExListView;

/**
 * Renderers that draw list items and pause while the list flings.
 */
public final class ListRenderers {
    private ListRenderers() {
    }

    /** A list that works with renderers. */
    public interface RendererAware {
    }

    public interface Renderer {
        void attach(ExListView list);

        void pause();

        void resume();
    }
}
