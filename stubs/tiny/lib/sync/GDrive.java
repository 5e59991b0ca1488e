package tiny.lib.sync;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Google Drive client (see SyncClient): folders and files go to the local store
 * sync/gdrive/; a Drive file's id is its path in that store.
 */
public final class GDrive extends SyncClient {
    private static GDrive instance;

    private GDrive() {
        super("gdrive");
    }

    public static synchronized GDrive get() {
        if (instance == null) instance = new GDrive();
        return instance;
    }

    /** The text shown for an upload error code. */
    public static String errorText(int code) {
        return "Google Drive error " + code;
    }

    /** Finds or makes the folder path (folders separated by '/'). */
    public File folder(String path) throws IOException {
        java.io.File dir = new java.io.File(getRoot(), path);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + path);
        return new File().setId(path).setName(dir.getName()).setMimeType("application/vnd.google-apps.folder");
    }

    /** Stores input as name in the folder parentId (the store's top when null). */
    public File upload(InputStream input, String name, String parentId) throws IOException {
        String id = parentId == null ? name : parentId + "/" + name;
        write(input, new java.io.File(getRoot(), id));
        return new File().setId(id).setName(name);
    }
}
