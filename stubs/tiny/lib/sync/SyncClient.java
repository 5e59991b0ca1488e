package tiny.lib.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tiny.lib.kt.ext.app.AppContextHolder;

/**
 * Stand-in for the cloud sync client behind Dropbox and Google Drive (their sign-in and upload
 * services cannot be reached here): what is uploaded is kept in a local store under the app's
 * files folder, sync/&lt;store&gt;/&lt;path&gt;, where it can be read back.
 */
public class SyncClient {

    public interface UploadListener {
        void onStarted(String path);

        void onUpdate(String path);

        void onFinished(String path);

        void onError(String path, int code);
    }

    private final String store;

    protected SyncClient(String store) {
        this.store = store;
    }

    /** The local folder that holds this client's uploads. */
    public File getRoot() {
        return new File(AppContextHolder.context.getFilesDir(), "sync/" + store);
    }

    /** Stores length bytes of input as path; the listener hears the start and the end. */
    public void upload(InputStream input, long length, String path, UploadListener listener) {
        listener.onStarted(path);
        try {
            write(input, new File(getRoot(), path));
            listener.onFinished(path);
        } catch (IOException e) {
            listener.onError(path, -1);
        }
    }

    protected static void write(InputStream input, File target) throws IOException {
        if (input == null) throw new IOException("no data");
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
