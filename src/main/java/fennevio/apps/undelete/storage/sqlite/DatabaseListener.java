package fennevio.apps.undelete.storage.sqlite;

/**
 * Listener type of the storage service's registerListener, which ignores it.
 */
public interface DatabaseListener {
}
