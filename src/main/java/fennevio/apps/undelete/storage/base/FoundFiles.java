/*
 * Keeps one table of found files per engine, keyed by each file's path relative to the mount
 * point, and serves that table to FuseKernel. list gives the paths, and open streams a file's
 * bytes through the volume's service.
 */
package fennevio.apps.undelete.storage.base;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.fuse.FuseKernel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engines' FUSE server: the files a volume's scans found, shown under the mount point at the
 * paths FileObject.buildPath gives (fast/INODE_SIZE, deep/BLOCK_OFFSET_SIZE) and read through the
 * volume's file-system service.
 */
public final class FoundFiles implements FuseKernel.Server {
    private static final int EINVAL = 22;
    private static final Map<FileSystem, FoundFiles> tables = new ConcurrentHashMap<>();

    private final fennevio.apps.undelete.storage.FileSystem service;
    private final Map<String, FileObject> files = new ConcurrentHashMap<>();

    private FoundFiles(fennevio.apps.undelete.storage.FileSystem service) {
        this.service = service;
    }

    static FoundFiles of(FileSystem engine, fennevio.apps.undelete.storage.FileSystem service) {
        // computeIfAbsent keeps the first service given for an engine; later calls with another
        // service get the existing table.
        return tables.computeIfAbsent(engine, e -> new FoundFiles(service));
    }

    void add(FileObject file) {
        // buildPath with an empty mount point starts with a slash, which is cut: a deep file
        // becomes deep/12_512_4096. A file with the same path replaces the earlier one.
        files.put(file.buildPath("", null, file.getSize2()).substring(1), file);
        FuseKernel.changed(this);
    }

    /** Serves the files engine's scans found at mountPoint until it is unmounted, as FUSE's loop does. */
    public static int mount(FileSystem engine, String mountPoint) {
        FoundFiles table = tables.get(engine);
        // An engine with no added files has no table, so mounting returns -EINVAL, that is -22.
        return table == null ? -EINVAL : FuseKernel.mount(mountPoint, table);
    }

    @Override
    public Collection<String> list() {
        return files.keySet();
    }

    @Override
    public InputStream open(String path) throws IOException {
        FileObject file = files.get(path);
        if (file == null) {
            throw new IOException("not found: " + path);
        }
        return file.newOperation(service);
    }
}
