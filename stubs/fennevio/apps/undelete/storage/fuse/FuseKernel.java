package fennevio.apps.undelete.storage.fuse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the kernel's FUSE (/dev/fuse), which a program cannot use here: the files of a
 * file-system server mounted at a folder show there as plain files, so the app's own file calls
 * read them. The server lists its files and gives their bytes; while it is mounted its list is read
 * again every tenth of a second and each listed file not shown yet is written under the mount
 * point, without waiting when the server says its list changed. mount blocks, as a FUSE server's loop
 * does, until the folder is unmounted; unmounting removes the files shown.
 */
public final class FuseKernel {

    /** The file-system server's side. */
    public interface Server {
        /** The files the server holds now, as paths relative to the mount point. */
        Collection<String> list();

        /** The bytes of one listed file. */
        InputStream open(String path) throws IOException;
    }

    private static final int EBUSY = 16;
    private static final int EINVAL = 22;

    private static final Map<String, Mount> mounts = new HashMap<>();

    private FuseKernel() {
    }

    /**
     * Serves server at mountPoint until unmount(mountPoint): 0 then, -EBUSY if something is
     * mounted there already.
     */
    public static int mount(String mountPoint, Server server) {
        Mount mount = new Mount(new File(mountPoint), server);
        synchronized (mounts) {
            if (mounts.containsKey(mount.key())) {
                return -EBUSY;
            }
            mounts.put(mount.key(), mount);
        }
        try {
            do {
                mount.show();
                mount.changes.tryAcquire(100, TimeUnit.MILLISECONDS);
                mount.changes.drainPermits();
            } while (mount.unmounted.getCount() > 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /** The server's list changed: wherever it is mounted, its new files show without waiting. */
    public static void changed(Server server) {
        Mount[] all;
        synchronized (mounts) {
            all = mounts.values().toArray(new Mount[0]);
        }
        for (Mount mount : all) {
            if (mount.server == server) {
                mount.changes.release();
            }
        }
    }

    /** 0, or -EINVAL when nothing is mounted at mountPoint. */
    public static int unmount(String mountPoint) {
        Mount mount;
        synchronized (mounts) {
            mount = mounts.remove(new File(mountPoint).getAbsolutePath());
        }
        if (mount == null) {
            return -EINVAL;
        }
        mount.unmounted.countDown();
        mount.changes.release();
        mount.hide();
        return 0;
    }

    private static final class Mount {
        final File root;
        final Server server;
        final Set<String> shown = new LinkedHashSet<>();
        final CountDownLatch unmounted = new CountDownLatch(1);
        final Semaphore changes = new Semaphore(0);

        Mount(File root, Server server) {
            this.root = root;
            this.server = server;
        }

        String key() {
            return root.getAbsolutePath();
        }

        synchronized void show() {
            if (unmounted.getCount() == 0) {
                return;
            }
            for (String path : server.list()) {
                if (shown.contains(path)) {
                    continue;
                }
                File file = new File(root, path);
                File part = new File(file.getParentFile(), "." + file.getName() + ".part");
                file.getParentFile().mkdirs();
                try (InputStream in = server.open(path); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    part.delete();
                    continue;
                }
                // whole or not at all: a reader never sees a file half written
                part.renameTo(file);
                file.setReadable(true, false);
                shown.add(path);
            }
        }

        synchronized void hide() {
            for (String path : shown) {
                new File(root, path).delete();
            }
            shown.clear();
        }
    }
}
