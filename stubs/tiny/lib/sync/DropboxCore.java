package tiny.lib.sync;

/**
 * Stand-in for the Dropbox client (see SyncClient): uploads go to the local store sync/dropbox/.
 */
public final class DropboxCore extends SyncClient {
    private static DropboxCore instance;

    private DropboxCore() {
        super("dropbox");
    }

    public static synchronized DropboxCore get() {
        if (instance == null) instance = new DropboxCore();
        return instance;
    }
}
