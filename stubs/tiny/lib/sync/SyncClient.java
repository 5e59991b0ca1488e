package tiny.lib.sync;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tiny.lib.kt.ext.app.AppContextHolder;

/**
 * Stand-in for the cloud sync client behind Dropbox and Google Drive (their sign-in and upload
 * services cannot be reached here): what is uploaded is kept in a local store under the app's
 * files folder, sync/&lt;store&gt;/&lt;path&gt;, where it can be read back. As a cloud client does,
 * the work runs on a background thread and the listener hears the results on the main thread.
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
    public void upload(final InputStream input, long length, final String path, final UploadListener listener) {
        background(new Runnable() {
            @Override
            public void run() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStarted(path);
                    }
                });
                try {
                    write(input, new File(getRoot(), path));
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(path);
                        }
                    });
                } catch (IOException e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(path, -1);
                        }
                    });
                }
            }
        });
    }

    /** Runs work on a thread of its own. */
    public void background(Runnable work) {
        new Thread(work, "sync-" + store).start();
    }

    /** Runs block on the main thread. */
    public void onMain(Runnable block) {
        new Handler(Looper.getMainLooper()).post(block);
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
