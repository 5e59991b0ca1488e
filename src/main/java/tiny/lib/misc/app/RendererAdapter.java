/*
 * Exposes the adapter's renderer as a plain Object, so a caller casts it to the renderer type it
 * expects.
 */
package tiny.lib.misc.app;

/**
 * An adapter that draws its items through a renderer (see ListRenderers).
 */
public interface RendererAdapter {
    Object getRenderer();
}
