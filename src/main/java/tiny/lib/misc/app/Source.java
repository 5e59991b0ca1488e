package tiny.lib.misc.app;

/**
 * Marker for a source of items handed to an ItemAdapter.
 */
public interface Source<T> {}
